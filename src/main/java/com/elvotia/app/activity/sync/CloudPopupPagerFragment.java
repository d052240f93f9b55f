/*
 * Runs the sync setup popup as a two-page pager that users cannot swipe: a login page first, then
 * an auto-sync settings page. The login mode depends on the install date: on the install day it is
 * kPopup, and on any later day it is kPopupNew, which adds the new-feature label. A successful
 * connection moves to the settings page. The close button, not-now and the settings Finish button
 * all end the popup through the same Done callback, and more-info is passed up unchanged. Pages
 * that the child fragment manager restores get this fragment as their listener in
 * onAttachFragment.
 */
package com.elvotia.app.activity.sync;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.elvotia.app.PSSettings;
import com.elvotia.app.R;
import com.elvotia.app.util.FormatUtil;

import java.util.Date;

public class CloudPopupPagerFragment extends Fragment implements
        CloudLoginFragment.CloudLoginFragmentListener,
        CloudSettingsFragment.CloudSettingsFragmentListener {
    
    // Listener
	public interface CloudPopupPagerFragmentListener {
        void onCloudPopupPagerFragmentDone();
        void onCloudPopupPagerFragmentMoreInfo();
	}
	
	// Classes
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Order matters: index 0 is the login page and index 1 the settings page that
         * onCloudLoginFragmentConnected moves to.
         */
        private Fragment[] childFragments;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);

            CloudLoginFragment loginFragment = new CloudLoginFragment();
            loginFragment.setListener(CloudPopupPagerFragment.this);
            Bundle loginArguments = new Bundle();

            // A missing install date counts as now, which makes it today and so selects kPopup.
            Date firstDate = PSSettings.sharedInstance().installDate;
            if (firstDate == null) {
                firstDate = new Date();
            }

            loginArguments.putSerializable("mode", FormatUtil.isToday(firstDate.getTime())
                    ? CloudLoginFragment.CloudLoginFragmentMode.kPopup
                    : CloudLoginFragment.CloudLoginFragmentMode.kPopupNew);
            loginFragment.setArguments(loginArguments);
            
            CloudSettingsFragment settingsFragment = new CloudSettingsFragment();
            settingsFragment.setListener(CloudPopupPagerFragment.this);

            childFragments = new Fragment[] {
                loginFragment,
                settingsFragment,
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
            String fullName = getItem(position).getClass().getName();
            // Uses the page's simple class name as its title.
            return fullName.subSequence(fullName.lastIndexOf(".") + 1, fullName.length()).toString();
        }
    }

    // Views
	private CustomViewPager pager;
	private ImageButton btnClose;

	private CloudPopupPagerFragmentListener listener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_cloud_popup_pager,
				container, false);

		/* Start ViewPager presentation */
		pager = (CustomViewPager) rootView.findViewById(R.id.cloud_pager);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        pager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
        // The page only changes through setCurrentItem in onCloudLoginFragmentConnected.
        pager.setPagingDisabled(true);

        /* End ViewPager presentation */
		
		btnClose = (ImageButton) rootView.findViewById(R.id.btnClose);
		
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCloudPopupPagerFragmentDone();
				}
			}
		});

		return rootView;
	}

	/**
	 * Pages the child fragment manager restores (after a rotation or process recreation) are not
	 * the adapter's new ones, so they get their listener here.
	 */
	@Override
	public void onAttachFragment(Fragment childFragment) {
		if (childFragment instanceof CloudLoginFragment) {
			((CloudLoginFragment) childFragment).setListener(this);
		} else if (childFragment instanceof CloudSettingsFragment) {
			((CloudSettingsFragment) childFragment).setListener(this);
		}
	}

	public void setListener(CloudPopupPagerFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Start CloudLoginFragmentListener implementation
	 */
    @Override
    public void onCloudLoginFragmentConnected() {
        // The one-argument setCurrentItem animates the move to the settings page once the pager
        // has been laid out.
        pager.setCurrentItem(1);
    }

    @Override
    public void onCloudLoginFragmentNotNow() {
        if (listener != null) {
            listener.onCloudPopupPagerFragmentDone();
        }
    }

    @Override
    public void onCloudLoginFragmentMoreInfo() {
    	if (listener != null) {
    		listener.onCloudPopupPagerFragmentMoreInfo();
        }
    }

	/**
	 * Start CloudSettingsFragmentListener implementation
	 */
	@Override
	public void onCloudSettingsFragmentFinish() {
		if (listener != null) {
            listener.onCloudPopupPagerFragmentDone();
        }
	}
}
