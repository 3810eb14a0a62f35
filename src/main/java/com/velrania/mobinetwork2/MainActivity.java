/*
 * Builds the start screen. It locks portrait when the resources ask for it, sets up the toast and
 * vibrator helpers, starts the periodic connectivity check and the sync service, and then ties a
 * three-page ViewPager to three action-bar tabs. Two listeners keep tabs and pages in step:
 * selecting a tab moves the pager, and swiping selects the tab at the same index. The order of the
 * addTab calls must therefore match the adapter's positions 0 to 2.
 */
package com.velrania.mobinetwork2;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velrania.mobinetwork2.managers.ToastManager;
import com.velrania.mobinetwork2.managers.VibratorManager;
import com.velrania.mobinetwork2.tools.Tools;

/**
 * Start screen: the scan, contact and setting tabs over a ViewPager.
 */
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock the screen in portrait mode when the resources require it
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_main);

		// Both helpers are initialised before the pager and its fragments are created below.
		ToastManager.init(getApplicationContext(), getWindow().getDecorView().findViewById(android.R.id.content));
		VibratorManager.init(getApplicationContext());

		// Runs on every onCreate, so a recreated activity calls it again; AppTestBase resets the
		// Tools timer fields around each test for this reason.
		Tools.startConnectivityCheckerTimer();
		startService(new Intent(this, SyncService.class));

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// FragmentPagerAdapter calls getItem only when it holds no fragment for that position. Any
		// position above 1 yields the settings page, and getCount limits positions to 0, 1 and 2.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new ScanFragment();
				case 1:
					return new ContactListFragment();
				default:
					return new SettingFragment();
				}
			}

			@Override
			public int getCount() {
				return 3;
			}
		});
		// Swiping between pages selects the matching tab
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Selecting the tab calls onTabSelected, which sets the pager to the page it
				// already shows.
				actionBar.setSelectedNavigationItem(position);
			}
		});

		// Tabs are added only after viewPager is assigned, because selecting a tab calls
		// onTabSelected, which dereferences it.
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_scan).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_contact).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText(R.string.tab_setting).setTabListener(this));
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tab position is used directly as the page index, so the tab order and the adapter
		// order must agree.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Sets a view's margins, in pixels, when its layout has margins.
	 */
	public static void setMargins(View view, int left, int top, int right, int bottom) {
		// Views whose layout params carry no margins are left unchanged. requestLayout is needed
		// for new margins to take effect.
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
			view.requestLayout();
		}
	}
}
