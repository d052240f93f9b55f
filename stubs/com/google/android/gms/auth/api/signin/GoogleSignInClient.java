// Stand-in for Google sign-in (see GoogleSignIn): the client of the one local account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public GoogleSignInOptions getApiOptions() {
        return options;
    }

    /** The sign-in screen's intent, already holding the local account (none when no account is set). */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        String email = GoogleSignIn.setting(context, GoogleSignIn.EMAIL_SETTING);
        if (email != null) {
            String name = GoogleSignIn.setting(context, GoogleSignIn.NAME_SETTING);
            ArrayList<String> scopes = new ArrayList<>();
            for (Scope scope : options.getScopeArray()) {
                scopes.add(scope.getScopeUri());
            }
            intent.putExtra(GoogleSignIn.EXTRA_EMAIL, email)
                    .putExtra(GoogleSignIn.EXTRA_NAME, name != null ? name : email)
                    .putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, scopes);
        }
        return intent;
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // This does the same as signOut in this stub; the library's revokeAccess also withdraws
        // the app's granted scopes, not only the local sign-in.
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
