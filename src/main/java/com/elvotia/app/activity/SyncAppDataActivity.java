/*
 * Hosts the cloud sync screen as a two-page pager that users cannot swipe: page 0 is the Drive
 * login page and page 1 is the connected page. On creation, and again after a disconnect, it asks
 * the shared auth manager whether Drive is signed in and shows the matching page. It also receives
 * the callbacks from both page fragments. A successful login moves to the connected page. Sync now
 * returns a result to the caller and finishes. Disconnect signs out, clears the stored sync status
 * and falls back to the login page. The info menu item and the more-info link both open a
 * full-screen help popup.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvotia.app.R;
import com.elvotia.app.activity.sync.CloudConnectedFragment;
import com.elvotia.app.activity.sync.CloudLoginFragment;
import com.elvotia.app.activity.sync.CloudLoginFragment.CloudLoginFragmentMode;
import com.elvotia.app.activity.sync.CustomViewPager;
import com.elvotia.app.analytics.FirebaseAppEvent;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.google.PSGoogleAuthManager;

public class SyncAppDataActivity extends BaseActivity implements
		CloudLoginFragment.CloudLoginFragmentListener,
		CloudConnectedFragment.CloudConnectedFragmentListener {

	// Views
	private CustomViewPager pager;

	/**
	 * Set the first time the tutorial is shown, and replaced by a new window on each later
	 * showing. onBackPressed checks it so that Back closes the popup before leaving the screen.
	 */
	private PopupWindow mPopupWindow;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_app_data);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The pager must get its adapter before updatePresentState runs, because the switch
        // methods call pager.getAdapter().
        pager = (CustomViewPager) this.findViewById(R.id.cloud_pager);
        pager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
        // With swiping disabled, the page only changes through switchToCloudConnectedView and
        // switchToCloudLoginView.
        pager.setPagingDisabled(true);

        updatePresentState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.nav_backup_info:
			onSyncInfoClicked();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// The first Back press closes an open tutorial popup, and a second press leaves the
		// activity.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	private void onSyncInfoClicked() {
		showSyncTutorial();
	}

	private void showSyncTutorial() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(
				R.layout.content_backup_tutorial, null);
		
		mPopupWindow = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		// Elevation is for showing a shadow around the popup window
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mPopupWindow.setElevation(5.0f);
		}

		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		ImageButton btnClose = (ImageButton) popupView.findViewById(R.id.ib_close);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss the popup window
				mPopupWindow.dismiss();
			}
		});

		webView = (WebView) popupView.findViewById(R.id.webView);
		// Used when the string resource lookup throws. Otherwise the localized backup help file
		// name is reused with every "backup" replaced by "sync", so a value of backup_fr.html
		// would load sync_fr.html.
		String filename = "sync.html";
		try {
			filename = getString(R.string.NAL_backup_help_file).replace("backup", "sync");
		} catch (Exception e) {
			// not found filename, using default
		}
		// Help pages are read from the app's assets under the sync folder.
		webView.loadUrl("file:///android_asset/sync/" + filename);
		webView.getSettings().setDefaultFontSize(16);

		// Finally, show the popup window at the specified location
		mPopupWindow.showAtLocation((View) findViewById(R.id.cloud_pager), Gravity.CENTER, 0, 0);
	}

    /* Start ViewPager presentation */

    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order matters: index 0 is the login page and index 1 the connected page, which are the
         * indices the switch methods pass to setCurrentItem.
         */
        private Fragment[] childFragments;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            CloudLoginFragment loginFragment = new CloudLoginFragment();
            loginFragment.setListener(SyncAppDataActivity.this);
            Bundle loginArguments = new Bundle();
            // kEmbed hides the login page's not-now button and keeps its more-info link.
            loginArguments.putSerializable("mode", CloudLoginFragmentMode.kEmbed);
            loginFragment.setArguments(loginArguments);

            CloudConnectedFragment connectedFragment = new CloudConnectedFragment();
            connectedFragment.setListener(SyncAppDataActivity.this);

            childFragments = new Fragment[]{
                    loginFragment,
                    connectedFragment,
            };
        }

        @Override
        public Fragment getItem(int position) {
            return childFragments[position];
        }

        @Override
        public int getCount() {
            return childFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is the simple class name, e.g.
            // "com.elvotia.app.activity.sync.CloudLoginFragment" becomes "CloudLoginFragment".
            String fullName = getItem(position).getClass().getName();
            return fullName.subSequence(fullName.lastIndexOf(".")+1, fullName.length())
                    .toString();
        }

        /**
         * Returning POSITION_NONE makes each notifyDataSetChanged treat every page as removed. The
         * pager then re-adds the pages and rebuilds their views, which lets the connected page
         * recompute its account and storage details after a switch.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    private void switchToCloudConnectedView() {
		pager.getAdapter().notifyDataSetChanged();
		// Passing false changes the page instantly, without a scroll animation.
		pager.setCurrentItem(1, false);
	}

	private void switchToCloudLoginView() {
		pager.getAdapter().notifyDataSetChanged();
		pager.setCurrentItem(0, false);
	}

	private boolean isDriveSignedIn() {
		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();
		return drive.isDriveSignedIn();
	}

	private void updatePresentState() {
		boolean isDriveSignedIn = isDriveSignedIn();

		if (isDriveSignedIn) {
			switchToCloudConnectedView();
		} else {
			switchToCloudLoginView();
		}
	}

	/* Start CloudLoginFragmentListener implementation */

	@Override
	public void onCloudLoginFragmentConnected() {
		// Logs the cloud setup event before showing the connected page.
		FirebaseAppEvent.logDoSyncCloudSetup(mFirebaseAnalytics);
		switchToCloudConnectedView();
	}

	/**
	 * Nothing to do here, since kEmbed mode hides the not-now button on this screen.
	 */
	@Override
	public void onCloudLoginFragmentNotNow() {
		// do nothing
	}

	@Override
	public void onCloudLoginFragmentMoreInfo() {
		showSyncTutorial();
	}

	/* Start CloudConnectedFragmentListener implementation */

	@Override
	public void onCloudConnectedFragmentSyncNow() {
		// The caller gets RESULT_OK with an extra named "bundle" holding request_sync_now=true, so
		// it can read the sync request from its activity result.
		Intent result = new Intent();
		
		Bundle resultData = new Bundle();
		resultData.putBoolean("request_sync_now", true);
		result.putExtra("bundle", resultData);
		
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	public void onCloudConnectedFragmentSyncSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onCloudConnectedFragmentDisConnected() {
		PSGoogleAuthManager drive = PSGoogleAuthManager.sharedInstance();
		// Signs out with no callback, then deletes all stored sync status records.
		// updatePresentState then re-checks the sign-in state to pick the page.
		drive.signOut(this, null);

		PSStorage.defaultStorage().dbService().deleteAllPSSyncStatus();

		updatePresentState(); // back to the login page
	}

}
