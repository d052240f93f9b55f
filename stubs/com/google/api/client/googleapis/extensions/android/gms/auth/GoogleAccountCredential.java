// Stand-in for google-api-client-android's GoogleAccountCredential, whose tokens come from Play
// services on a device: the selected local account (see the GoogleSignIn stand-in) is sent as the
// bearer token, which the local Drive server (LocalDriveServer) requires.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private Account selectedAccount;

    private GoogleAccountCredential() {
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        this.selectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        // Sends the account name as the token; the library fetches an OAuth2 access token for the
        // scopes.
        request.getHeaders().setAuthorization("Bearer " + selectedAccount.name);
    }
}
