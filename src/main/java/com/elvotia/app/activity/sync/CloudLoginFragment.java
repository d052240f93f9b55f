/*
 * Shows the Drive login page in one of three modes, read from the "mode" argument, which decide
 * which optional views are visible. Connect starts Google sign-in with this fragment as host. The
 * sign-in result comes back through onActivityResult to the shared auth manager, which then
 * reports success or failure to the callback given in onConnectClicked. Not-now, more-info and a
 * successful connection are forwarded to the listener when one is set.
 */
package com.elvotia.app.activity.sync;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.google.PSGoogleAuthManager;

public class CloudLoginFragment extends Fragment {
	
	// Listener
	public interface CloudLoginFragmentListener {
		void onCloudLoginFragmentConnected();
		void onCloudLoginFragmentNotNow();
		void onCloudLoginFragmentMoreInfo();
	}

	// Listener
	private CloudLoginFragmentListener listener;
	
	public enum CloudLoginFragmentMode {
		kPopup,
		kPopupNew,
		kEmbed
	}
	/**
	 * The default when the fragment has no arguments.
	 */
	private CloudLoginFragmentMode mode = CloudLoginFragmentMode.kEmbed;

	// Views
	private TextView txtNewFeature;
	private Button btnConnect;
	private Button btnNotnow;
	private TextView txtMore;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			// A bundle without the mode key yields null. Null hides both the new-feature label and
			// the more-info link, and keeps the not-now button.
			mode = (CloudLoginFragmentMode) getArguments().getSerializable("mode");
		}

		View rootView = inflater.inflate(R.layout.fragment_cloud_login, container, false);

        txtNewFeature = (TextView) rootView.findViewById(R.id.txtNewFeature);
		btnConnect = (Button) rootView.findViewById(R.id.btnConnect);
		btnNotnow = (Button) rootView.findViewById(R.id.btnNotnow);
		txtMore = (TextView) rootView.findViewById(R.id.txtMore);

		String localized = PSGlobal.PSLocalizedString(R.string.button_more_info);
		SpannableString content = new SpannableString(localized);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txtMore.setText(content);

        // kPopupNew shows the new-feature label and not-now. kPopup shows only not-now. kEmbed
        // shows only the more-info link.
        if (mode != CloudLoginFragmentMode.kPopupNew) {
            txtNewFeature.setVisibility(View.GONE);
        }

		if (mode != CloudLoginFragmentMode.kEmbed) {
			txtMore.setVisibility(View.GONE);
		}

		if (mode == CloudLoginFragmentMode.kEmbed) {
			btnNotnow.setVisibility(View.GONE);
		}

		btnConnect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onConnectClicked();
			}
		});

		btnNotnow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onNotNowClicked();
			}
		});

		txtMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onMoreInfoClicked();
			}
		});

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();
		// Forwarding the result lets the auth manager finish the sign-in started in
		// onConnectClicked and call its listener.
		drive.onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	public void setListener(CloudLoginFragmentListener listener) {
		this.listener = listener;
	}
	
	/* Connect to Google Drive */

	private void onConnectClicked() {
		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();
		// Request code 1 tags the sign-in result. On failure the error is only logged and the
		// login page stays as it is.
		drive.signIn(CloudLoginFragment.this, 1, new PSGoogleAuthManager.PSGoogleAuthListener() {
			@Override
			public void onSuccess() {
				if (listener != null) {
					listener.onCloudLoginFragmentConnected();
				}
			}

			@Override
			public void onFailure(Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	private void onNotNowClicked() {
		if (listener != null) {
			listener.onCloudLoginFragmentNotNow();
		}
	}
	
	private void onMoreInfoClicked() {
		if (listener != null) {
			listener.onCloudLoginFragmentMoreInfo();
		}
	}
}
