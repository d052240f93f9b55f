/*
 * Shows two auto-sync check boxes and a Finish button. The boxes start from the shared settings,
 * and each toggle writes its field back and saves at once. Finish only tells the listener, which
 * decides what happens next.
 */
package com.elvotia.app.activity.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.elvotia.app.PSSettings;
import com.elvotia.app.R;

public class CloudSettingsFragment extends Fragment {

	// Listener
	public interface CloudSettingsFragmentListener {
		void onCloudSettingsFragmentFinish();
	}

	// Listener
	private CloudSettingsFragmentListener listener;

	// Views
	private CheckBox chkEnableAutoSync;
	private CheckBox chkAutoSyncWifiOnly;
	private Button btnFinish;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cloud_settings,
				container, false);

        chkEnableAutoSync = (CheckBox) rootView.findViewById(R.id.chkEnableAutoSync);
		chkAutoSyncWifiOnly = (CheckBox) rootView.findViewById(R.id.chkAutoSyncWifiOnly);
		btnFinish = (Button) rootView.findViewById(R.id.btnFinish);
		
		PSSettings settings = PSSettings.sharedInstance();

		// The boxes are set before their listeners are attached, so these initial setChecked calls
		// do not trigger a save.
		chkEnableAutoSync.setChecked(settings.autoSyncEnabled);
		chkAutoSyncWifiOnly.setChecked(settings.autoSyncWifiOnly);
		
        chkEnableAutoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Every toggle saves immediately, so leaving the page without pressing Finish
            	// still keeps the change.
            	settings.autoSyncEnabled = isChecked;
				settings.save();
            }
        });
		
		chkAutoSyncWifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	settings.autoSyncWifiOnly = isChecked;
				settings.save();
            }
        });

		btnFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onFinishClicked();
			}
		});

		return rootView;
	}

	public void setListener(CloudSettingsFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Ignored while no listener is set.
	 */
	private void onFinishClicked() {
		if (listener != null) {
			listener.onCloudSettingsFragmentFinish();
		}
	}
}
