// Stand-in for Google sign-in (play-services-auth needs Play services on a device): one local
// account, its e-mail and name from the system property (or Settings.Global string)
// "googlesignin.email" / "googlesignin.name". The sign-in intent carries that account as if the
// account picker had chosen it; a signed-in account is kept in the "com.google.android.gms.signin"
// preferences until sign-out or revocation.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    public static final String EMAIL_SETTING = "googlesignin.email";
    public static final String NAME_SETTING = "googlesignin.name";

    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_NAME = "name";
    static final String EXTRA_SCOPES = "scopes";

    private static Context appContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Unlike the library, this stub keeps the application context here for
        // getSignedInAccountFromIntent, which takes no Context, so that method needs getClient to
        // have been called first.
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(context, options);
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.grantedScopes.containsAll(Arrays.asList(scopes));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = prefs(context);
        String email = p.getString(EXTRA_EMAIL, null);
        if (email == null) {
            return null;
        }
        return new GoogleSignInAccount(email, p.getString(EXTRA_NAME, ""), scopes(p.getStringSet(EXTRA_SCOPES, new HashSet<>())));
    }

    /** The account the sign-in screen returned; it becomes the last signed-in account. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        ArrayList<String> scopeUris = data.getStringArrayListExtra(EXTRA_SCOPES);
        Set<String> uris = new HashSet<>(scopeUris != null ? scopeUris : new ArrayList<>());
        String name = data.getStringExtra(EXTRA_NAME);
        prefs(appContext).edit().putString(EXTRA_EMAIL, email).putString(EXTRA_NAME, name).putStringSet(EXTRA_SCOPES, uris).commit();
        return Tasks.forResult(new GoogleSignInAccount(email, name, scopes(uris)));
    }

    static String setting(Context context, String key) {
        String value = System.getProperty(key);
        if (value == null || value.isEmpty()) {
            value = Settings.Global.getString(context.getContentResolver(), key);
        }
        return value == null || value.isEmpty() ? null : value;
    }

    static void forget(Context context) {
        prefs(context).edit().clear().commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    private static Set<Scope> scopes(Set<String> uris) {
        Set<Scope> scopes = new HashSet<>();
        for (String uri : uris) {
            scopes.add(new Scope(uri));
        }
        return scopes;
    }
}
