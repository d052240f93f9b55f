// Stand-in for Google sign-in (see GoogleSignIn): a signed-in local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;
    final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, String displayName, Set<Scope> grantedScopes) {
        this.email = email;
        this.displayName = displayName;
        this.grantedScopes = grantedScopes;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** A local account has no photo. */
    public Uri getPhotoUrl() {
        return null;
    }

    /**
     * Play services returns null for a null email; this stub always builds an Account.
     */
    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
