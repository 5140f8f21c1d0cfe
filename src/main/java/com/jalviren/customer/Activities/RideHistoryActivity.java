/*
 * Shows the user's ride history in a ViewPager whose adapter holds a single RideHistoryFragment
 * page. The intent's required "tag" extra picks the starting page. The tab strip is wired to the
 * pager but kept hidden, and its first tab gets a custom title view.
 */
package com.jalviren.customer.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalviren.customer.Fragments.RideHistoryFragment;
import com.jalviren.customer.R;
import com.jalviren.customer._base.BaseActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

import org.json.JSONObject;

/**
 * <h1>RideHistoryActivity</h1>
 * <p>this activity is used to show the history of the user</p>
 */

public class RideHistoryActivity extends BaseActivity {

    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_history);
        super.onCreate(savedInstanceState);
        ViewPager mViewPager = findViewById(R.id.viewpager);

        //tabLayout
        tabLayout = findViewById(R.id.sliding_tabs);
        // The tab strip is linked before the adapter is set; TabLayout rebuilds its tabs when the
        // pager's adapter changes, so tab 0 exists by the time setupTabIcons runs.
        tabLayout.setupWithViewPager(mViewPager);
        tabLayout.setVisibility(View.GONE);

        // requireNonNull throws if the activity starts without extras; a null tag leaves the pager
        // on page 0.
        String tag = Objects.requireNonNull(getIntent().getExtras()).getString("tag");

        String[] tabTitles = {getResources().getString(R.string.past_trips), getResources().getString(R.string.upcoming_trips)};

        mViewPager.setAdapter(new SampleFragmentPagerAdapter(tabTitles, getSupportFragmentManager()));

        if (null != tag) {
            if (tag.equalsIgnoreCase("past"))
                mViewPager.setCurrentItem(0);
            else
                mViewPager.setCurrentItem(1);
        }

        setupTabIcons();
    }


    // Sets a custom view for the first tab
    private void setupTabIcons() {
        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getResources().getString(R.string.past_trips));
        Objects.requireNonNull(tabLayout.getTabAt(0)).setCustomView(tabOne);
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.history);
    }

    @Override
    public void refreshTokenResponse(JSONObject result) {

    }

    public static class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Only one page is reported, so only the first of the two titles is ever read.
         */
        final int PAGE_COUNT = 1;
        private final String[] tabTitles;

        public SampleFragmentPagerAdapter(String[] tabTitles, FragmentManager fragmentManager) {
            super(fragmentManager);
            this.tabTitles = tabTitles;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // Every position gets a new RideHistoryFragment with no arguments.
            return new RideHistoryFragment();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

}
