/*
 * Starts MainActivity under Robolectric in two cases. Offline, it checks that the root view shows
 * the component name and that the update check logs its end. Against the local update server, it
 * checks that the offer dialog shows the served update text.
 */
package com.welvedor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * After each test the rule clears the proxy properties and, if launch ran, stops the server.
     */
    @Rule
    public final UpdateServerRule update = new UpdateServerRule();

    @Test
    public void startShowsTheMainComponentAndEndsTheUpdateCheckWhenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityUtils.isConnected returns false. The check is then
        // expected to end at once and log its completion as the first line under its tag.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("Huar", ((TextView) content.getChildAt(0)).getText().toString());
        assertEquals("autoUpdate is complete!", ShadowLog.getLogsForTag("Huar Update").get(0).msg);
    }

    @Test
    public void startOffersTheVersionThatTheUpdateServerServes() throws Exception {
        update.launch(4, "修复了一些问题");

        // The dialog is expected only once the request and its response have been delivered on the
        // main looper, so the test polls instead of checking right after launch.
        UpdateServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("修复了一些问题", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
