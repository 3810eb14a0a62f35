package com.velrania.mobinetwork2;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startsWithThreeTabsAndTheScanPageShowingTheContactCount() {
        MainActivity main = startMain();

        ActionBar actionBar = main.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Scan", actionBar.getTabAt(0).getText());
        assertEquals("Contacts", actionBar.getTabAt(1).getText());
        assertEquals("Settings", actionBar.getTabAt(2).getText());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("0 contact", ((TextView) main.findViewById(R.id.nbContactTextView)).getText().toString());

        actionBar.selectTab(actionBar.getTabAt(2));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }
}
