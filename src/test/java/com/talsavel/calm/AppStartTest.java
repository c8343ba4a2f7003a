package com.talsavel.calm;

import android.content.pm.ActivityInfo;

import com.talsavel.calm.ui.home.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import relaxstub.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * A new server for each test, started before the launch and stopped after it.
     */
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void launcherOpensMainWithFiveTabsAndTheServersSections() throws Exception {
        MainActivity main = AppHost.launch();
        String screen = AppHost.describe(main);
        // The describe text is passed as the assertion message, so a failing check prints the
        // whole screen.
        assertTrue(screen, screen.startsWith("Tabs: [Home] [Sleep] [Meditate] [Music] [More]"));
        assertTrue(screen, screen.contains("Sleep sections: [All] [Nature] [Stories] [Favorites] [Downloads]"));
        assertTrue(screen, screen.contains("albums: [Piano Dreams]"));
        // the main screen keeps static tab pages: it is not recreated by a turn of the phone
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).screenOrientation);
    }
}
