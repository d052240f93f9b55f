/*
 * Shows the connected Drive account's email, the time of its last sync and the free storage, and
 * forwards the Sync now, Disconnect and Sync settings taps to its listener. The account details
 * come from the shared auth manager and the local database each time the view is created. Storage
 * is fetched by an asynchronous task whose callbacks fill the storage line later. Taps do nothing
 * while no listener is set.
 */
package com.elvotia.app.activity.sync;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.PSGoogleAuthManager;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.sync.PSSyncAccount;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.task.io.PSGetStorageInfoTask;
import com.elvotia.app.task.io.PSGetStorageInfoTask.PSGetStorageInfoTaskListener;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;

import org.apache.commons.io.FileUtils;

public class CloudConnectedFragment extends Fragment implements PSGetStorageInfoTaskListener {

	// Listener
	public interface CloudConnectedFragmentListener {
		void onCloudConnectedFragmentSyncNow();
        void onCloudConnectedFragmentSyncSettings();
        void onCloudConnectedFragmentDisConnected();
	}

	// Listener
	private CloudConnectedFragmentListener listener;
	
	// Views
	private TextView txtAccountInfo;
	private TextView txtStorageInfo;
	private TextView txtLastSync;
	private View btnSyncNow;
    private TextView txtSyncNow;
    private View btnDisconnect;
	private TextView btnSyncSettings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(
                R.layout.fragment_cloud_connected, container, false);

		txtAccountInfo = (TextView) rootView.findViewById(R.id.txtAccountInfo);
		txtStorageInfo = (TextView) rootView.findViewById(R.id.txtStorageInfo);
		txtLastSync = (TextView) rootView.findViewById(R.id.txtLastSync);
		btnSyncNow = rootView.findViewById(R.id.btnSyncNow);
		txtSyncNow = (TextView) rootView.findViewById(R.id.txtSyncNow);
        btnDisconnect = rootView.findViewById(R.id.btnDisconnect);
        btnSyncSettings = (TextView) rootView.findViewById(R.id.btnSyncSettings);

        // Underlines the whole settings label, with a span from 0 to the text length, so it reads
        // as a link.
        String localized = PSGlobal.PSLocalizedString(R.string.button_sync_settings);
        SpannableString content = new SpannableString(localized);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        btnSyncSettings.setText(content);

		btnSyncNow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSyncNowClicked();
			}
		});

        // Places the sync icon to the left of the Sync now label.
        Context ctx = this.getContext();
		Drawable drawable = AppCompatResources.getDrawable(ctx, R.drawable.baseline_sync_24);
		txtSyncNow.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        btnDisconnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnectClicked();
            }
        });

        btnSyncSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSyncSettingsClicked();
            }
        });

        // Starts the asynchronous storage query. Its result arrives in onGetStorageInfoSucceed or
        // onGetStorageInfoFailed after this method has returned.
        getDriveStorageInfo();
	
		// Runs on every view creation, so a rebuilt page always shows the current account.
		updatePresentState();

		return rootView;
	}
	
	public void setListener(CloudConnectedFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * When Drive is not signed in, or there is no account object, the account and last-sync lines
	 * keep their inflated text.
	 */
	private void updatePresentState() {
		boolean isDriveSignedIn = isDriveSignedIn();
		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();

		if (isDriveSignedIn) {
			txtAccountInfo.setText(String.format("%s: %s",
					PSGlobal.PSLocalizedString(R.string.label_account),
					drive.getEmail()));

			// Last sync
            PSSyncAccount account = drive.getAccount();
            if (account != null) {
                PSSyncHistory lastSyncHistory = PSStorage.defaultStorage().dbService().getLastSync(account);
                // An account with no sync history hides the last-sync line rather than showing an
                // empty value.
                if (lastSyncHistory != null) {
                    txtLastSync.setVisibility(View.VISIBLE);
                    txtLastSync.setText(String.format("%s: %s",
                            PSGlobal.PSLocalizedString(R.string.label_drive_last_sync),
                            FormatUtil.formatDateTime(lastSyncHistory.dateEnd)));
                } else {
                    txtLastSync.setVisibility(View.GONE);
                }
            }
		}
	}

	private boolean isDriveSignedIn() {
		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();
		return drive.isDriveSignedIn();
	}

	private void getDriveStorageInfo() {
		PSGetStorageInfoTask task = new PSGetStorageInfoTask(this);
		task.go();
	}

	private void onSyncNowClicked() {
		if (listener != null) {
			listener.onCloudConnectedFragmentSyncNow();
		}
	}
	
	private void onDisconnectClicked() {
		if (listener != null) {
			listener.onCloudConnectedFragmentDisConnected();
		}
	}

    private void onSyncSettingsClicked() {
        if (listener != null) {
            listener.onCloudConnectedFragmentSyncSettings();
        }
    }

	/* Start PSGetStorageInfoTaskListener implementation */

	@Override
	public void onGetStorageInfoSucceed(final PSSyncableStorage.PSStorageInfo storageInfo) {
		final long total = storageInfo.storageQuota;
		final long available = storageInfo.storageAvailable;

		// Multiplying by a float keeps (total - available) * 100 from overflowing a long. Example:
		// a quota of 15,000,000,000 bytes with 5,000,000,000 available gives used 66.67, which
		// rounds to 67, so percent is 33, the share still free.
		float used = (total - available) * 100.0f / total;
		final int percent = 100 - Math.round(used);

		// byteCountToDisplaySize rounds down to whole units, so 5,000,000,000 bytes displays as "4
		// GB".
		String info = String.format("%s (%d%%)",
				FileUtils.byteCountToDisplaySize(available), percent);
		txtStorageInfo.setText(String.format("%s: %s",
				PSGlobal.PSLocalizedString(R.string.label_drive_storage_available), info));
	}
	@Override
	public void onGetStorageInfoFailed(final PSException e) {
		// A failure is only logged, and the storage line keeps its inflated text.
		e.printStackTrace();
	}
}
