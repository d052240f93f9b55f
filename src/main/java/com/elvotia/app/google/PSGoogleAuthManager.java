/*
 * Keeps one process-wide Google sign-in state for Drive access. onConnected builds the signed-in
 * account and a Drive client together, and onDisconnected clears them together, so isDriveSignedIn
 * holds only while both are set. The constructor restores the last signed-in account. signIn
 * starts the interactive flow, and the caller must pass its activity result to onActivityResult,
 * which matches the stored request code and notifies the pending listener. isSigning and
 * signInListener are shared by signIn, silentSignIn and onActivityResult, and each path that
 * completes a pending sign-in clears both before calling the listener.
 */
package com.elvotia.app.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.util.PSException;

import java.util.Collections;

public class PSGoogleAuthManager {
    private String LOGGING_TAG = "PSAuthManager:";

    /**
     * The no-argument Handler binds to the looper of the thread that first calls sharedInstance,
     * and signIn's posted callbacks run on that thread.
     */
    private Handler handler;

    private GoogleSignInClient signInClient;
    /**
     * Set by signIn. onActivityResult ignores results carrying any other request code.
     */
    private int signInRequestCode;
    /**
     * Stays true while an interactive or asynchronous silent sign-in is outstanding. While it is
     * set, signIn only replaces the listener and returns.
     */
    private boolean isSigning;
    /**
     * Only one listener is held at a time, so a later signIn call overwrites an earlier caller's
     * listener before it is notified.
     */
    private PSGoogleAuthListener signInListener;
    private GoogleSignInAccount signInAccount;
    private Drive driveService;

    public interface PSGoogleAuthListener {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * volatile makes the double-checked locking below publish a fully constructed instance.
     */
    private static volatile PSGoogleAuthManager sharedInstance;
    public static PSGoogleAuthManager sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSGoogleAuthManager.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSGoogleAuthManager();
                }
            }
        }
        return sharedInstance;
    }

    private PSGoogleAuthManager() {
        this.handler = new Handler();

        Context context = PSApplication.getAppContext();

        // hasPermissions later checks accounts against this same scope array, so a scope added
        // here becomes a requirement for being connected.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestProfile()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();
        this.signInClient = GoogleSignIn.getClient(context, signInOptions);

        //Already signed in
        alreadySignedIn(context);
    }

    /**
     * A null account counts as lacking permission. Otherwise this is true only when the account
     * has granted every scope in the client's options.
     */
    private boolean hasPermissions(GoogleSignInAccount signInAccount) {
        return (signInAccount != null) &&
                GoogleSignIn.hasPermissions(signInAccount, this.signInClient.getApiOptions().getScopeArray());
    }

    /**
     * Either throws or leaves both the Drive client and the account set. Every caller catches the
     * exception and calls onDisconnected, so a failure never leaves half-connected state.
     */
    private void onConnected(Context context, GoogleSignInAccount signInAccount)
        throws Exception {

        //Manage errors
        if (signInAccount == null)
            throw new PSException("Failed from signing in to Google Drive");
        PSGlobal.PSLog(LOGGING_TAG + "Signed in as " + signInAccount.getEmail());

        if (!this.hasPermissions(signInAccount)) {
            // An account missing the Drive scope has its access revoked before the exception, so
            // it is not kept as a partial grant.
            this.signInClient.revokeAccess();

            throw new PSException("Your account is unable to manage Google Drive.");
        }

        //Create Google Drive Service
        GoogleAccountCredential credential =
            GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        // Ties the credential to the signed-in account, so tokens are requested for that account
        // with only the DRIVE_FILE scope.
        credential.setSelectedAccount(signInAccount.getAccount());

        Drive.Builder builder =
            new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName(PSGlobal.PSLocalizedString(R.string.app_name));
        // A Drive server other than Google's (e.g. the local stand-in) is named by the system
        // property or Settings.Global string "drive.rootUrl".
        String rootUrl = System.getProperty("drive.rootUrl");
        // The system property wins. The global setting is read only when the property is null or
        // empty, and if both are unset the builder keeps its default root URL.
        if (rootUrl == null || rootUrl.isEmpty()) {
            rootUrl = Settings.Global.getString(context.getContentResolver(), "drive.rootUrl");
        }
        if (rootUrl != null && !rootUrl.isEmpty()) {
            builder.setRootUrl(rootUrl);
        }
        this.driveService = builder.build();
        // The account is stored only after the client is built, so an exception anywhere above
        // leaves signInAccount as it was.
        this.signInAccount = signInAccount;

    }

    /**
     * Clears only local state and makes no call to Google, so isDriveSignedIn becomes false at
     * once.
     */
    private void onDisconnected() {
        this.signInAccount = null;
        this.driveService = null;
    }

    /**
     * When no account was signed in before, getLastSignedInAccount yields null, onConnected
     * throws, and the catch leaves a clean signed-out state.
     */
    private void alreadySignedIn(Context context) {
        if (isDriveSignedIn()) return;

        PSGlobal.PSLog(LOGGING_TAG + "alreadySignedIn");

        try {
            onConnected(context, GoogleSignIn.getLastSignedInAccount(context));
        } catch (Exception e) {
            onDisconnected();
        }
    }

    private void silentSignIn(Activity activity) {
        if (this.isSigning) return;
        if (this.isDriveSignedIn()) return;

        PSGlobal.PSLog(LOGGING_TAG + "silentSignIn");

        // The task may already be complete from cached credentials, in which case it is handled
        // inline. Otherwise isSigning blocks re-entry until the listener runs.
        Task<GoogleSignInAccount> signInTask = this.signInClient.silentSignIn();
        if (signInTask.isSuccessful()) {
            try {
                onConnected(activity,signInTask
                        .getResult(ApiException.class));
            } catch (Exception e) {
                onDisconnected();
            }
        } else {
            this.isSigning = true;
            // Registering with the activity scopes the callback to that activity's lifecycle.
            signInTask.addOnCompleteListener(activity, completedTask -> {
                // The listener is captured and the shared fields are cleared before any callback,
                // so a listener that calls signIn again starts a new attempt.
                PSGoogleAuthListener listener = signInListener;
                this.isSigning = false;
                this.signInListener = null;

                if (completedTask.isSuccessful()) {
                    PSGlobal.PSLog(LOGGING_TAG + "silentSignIn: success");

                    try {
                        GoogleSignInAccount signInAccount = completedTask.getResult(ApiException.class);
                        this.onConnected(activity, signInAccount);

                        if (listener != null) listener.onSuccess();
                    } catch (Exception e) {
                        onDisconnected();
                        if (listener != null) listener.onFailure(e);
                    }
                } else {
                    // On failure the captured listener has already been cleared and gets no
                    // callback.
                    PSGlobal.PSLog(LOGGING_TAG + "silentSignIn: failure");
                }
            });
        }
    }

    public boolean isSigning() {
        return this.isSigning;
    }

    public boolean isDriveSignedIn() {
        return  this.signInAccount != null &&
                this.driveService != null;
    }

    /**
     * object is used only as an Activity or androidx Fragment to launch the sign-in intent.
     */
    public void signIn(Object object, int requestCode, PSGoogleAuthListener listener) {
        if (this.isDriveSignedIn()) {
            if (listener != null) {
                // When already connected, success is posted to the handler instead of being called
                // inline, so the callback always arrives after signIn returns, with isSigning true
                // until then.
                this.isSigning = true;
                this.signInListener = listener;

                this.handler.post(() -> {
                    // The field is read when the post runs, so a listener that replaced it before
                    // then receives this success.
                    PSGoogleAuthListener pendingListener = this.signInListener;
                    this.isSigning = false;
                    this.signInListener = null;

                    if (pendingListener != null) pendingListener.onSuccess();
                });
            }

            return;
        }

        // The listener is stored even when a sign-in is already in flight, so the newest caller
        // receives that attempt's outcome.
        this.signInListener = listener;

        if (this.isSigning) return;

        PSGlobal.PSLog(LOGGING_TAG + "signIn");

        this.isSigning = true;
        this.signInRequestCode = requestCode;

        Intent intent = this.signInClient.getSignInIntent();
        if (object instanceof Activity) {
            ((Activity)object).startActivityForResult(intent, requestCode);
        } else if (object instanceof Fragment) {
            ((Fragment)object).startActivityForResult(intent, requestCode);
        }
    }

    public void signOut(Activity context, PSGoogleAuthListener listener) {
        // Local state is dropped before the remote sign-out completes. onSuccess follows only a
        // successful task, and the failure listener reports errors.
        this.onDisconnected();

        this.signInClient.signOut()
            .addOnCompleteListener(context, completedTask -> {
                if (listener != null && completedTask.isSuccessful()) listener.onSuccess();
            }).addOnFailureListener(context, e -> {
                if (listener != null) listener.onFailure(e);
            });
    }

    public void revokeAccess() {
        this.onDisconnected();

        // Local state is cleared first, and the result of the revocation task is not observed.
        this.signInClient.revokeAccess();
    }

    /**
     * Returns an empty string, not null, when no account is held.
     */
    public String getEmail() {
        if (this.signInAccount == null) {
            return "";
        }

        return this.signInAccount.getEmail();
    }

    public String getDisplayName() {
        if (this.signInAccount == null) {
            return "";
        }

        return this.signInAccount.getDisplayName();
    }

    public Uri getPhotoUrl() {
        if (this.signInAccount == null) {
            return null;
        }

        return this.signInAccount.getPhotoUrl();
    }

    /**
     * Returns null unless both the account and the Drive client exist. accountPhotoUrl stays unset
     * when the account has no photo.
     */
    public PSSyncAccount getAccount() {
        if (isDriveSignedIn()) {
            PSSyncAccount account = new PSSyncAccount();
            account.syncCloudType = PSSyncAccount.SyncCloudType.GoogleDrive;
            account.accountId = this.getEmail();
            account.accountDisplayName = this.getDisplayName();

            Uri url = getPhotoUrl();
            if (url != null) {
                account.accountPhotoUrl = url.toString();
            }

            return account;
        }

        return null;
    }

    public Drive getDriveService() {
        return this.driveService;
    }

    /**
     * Returns true when the result belongs to the pending sign-in. For example, signIn with code 5
     * accepts a result with code 5, while any other code returns false and leaves the state
     * untouched.
     */
    public boolean onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        if (this.isSigning && (requestCode == this.signInRequestCode)) {
            PSGoogleAuthListener listener = this.signInListener;
            this.isSigning = false;
            this.signInListener = null;

            // A cancelled or failed result still clears the pending state and returns true, but
            // the listener gets no callback.
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                try {
                    this.onConnected(context, task.getResult(ApiException.class));

                    if (listener != null) listener.onSuccess();

                } catch (Exception e) {
                    this.onDisconnected();

                    if (listener != null) listener.onFailure(e);
                }
            } else {
                PSGlobal.PSLog(LOGGING_TAG + "signIn: user cancel or console settings not correct");
            }

            return true;
        } else return false;
    }
}
