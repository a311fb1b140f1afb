/*
 * Drives the update flow through MainActivity and the local update server. The cases are a version
 * that is not newer, a missing field, declining, continuing off Wi-Fi, installing or deleting the
 * download by its signature, and skipping a version. Progress is observed through dialogs, the
 * count of log lines under the update tag, the saved file and whether the process was killed.
 */
package com.welvedor.update;

import static com.welvedor.UpdateServerRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.welvedor.MainActivity;
import com.welvedor.UpdateServerRule;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateManagerTest {
    @Rule
    public final UpdateServerRule update = new UpdateServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The tests expect the download to be saved here, in the directory that
     * StorageUtils.getCacheDirectory returns.
     */
    private final File apk = new File(context.getCacheDir(), "app-release.apk");

    /**
     * The flow logs one line under this tag each time it ends, so the count says how often it has
     * ended; 0 means it is still running.
     */
    private static int done() {
        return ShadowLog.getLogsForTag("Huar Update").size();
    }

    /**
     * Matching the message as well as the dialog's presence matters: the latest dialog stays the
     * earlier one until the next one appears.
     */
    private static AlertDialog awaitDialog(String message) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checking the label and visibility first makes a missing or wrong button fail the test rather
     * than clicking something else.
     */
    private static void click(AlertDialog dialog, int which, String label) {
        Button button = dialog.getButton(which);
        assertEquals(label, button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
    }

    /**
     * A connected Wi-Fi network skips the non-Wi-Fi prompt. The installed package gets signature
     * 0a0b and the archive gets the passed one, so "0a0b" matches and any other value does not.
     */
    private void onWifiWithApkSignedBy(String signature) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageManager packageManager = context.getPackageManager();
        shadowOf(packageManager).getInternalMutablePackageInfo("com.welvedor").signatures =
                new Signature[] {new Signature("0a0b")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.welvedor";
        archive.signatures = new Signature[] {new Signature(signature)};
        shadowOf(packageManager).setPackageArchiveInfo(apk.getPath(), archive);
    }

    @Test
    public void aVersionThatIsNotNewerEndsTheUpdate() throws Exception {
        // Unlike the 4 served elsewhere, 3 is expected to end the check with one log line and no
        // dialog.
        update.launch(3, "无");
        await(() -> done() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aMissingFieldEndsTheUpdate() throws Exception {
        // A null content leaves VersionUpdateContent out of the server's JSON, which must end the
        // check the same way.
        update.launch(4, null);
        await(() -> done() == 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void decliningEndsTheUpdate() throws Exception {
        update.launch(4, "新版本");
        click(awaitDialog("新版本"), AlertDialog.BUTTON_NEGATIVE, "取消");
        await(() -> done() == 1);
    }

    @Test
    public void continuingOnAnotherNetworkDownloads() throws Exception {
        // No Wi-Fi is set up here, so confirming the offer leads to the prompt for downloading on
        // another network.
        update.launch(4, "新版本");
        click(awaitDialog("新版本"), AlertDialog.BUTTON_POSITIVE, "更新");
        click(awaitDialog("您目前的网络不是Wifi,是否继续下载?"), AlertDialog.BUTTON_POSITIVE, "继续");

        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消", progress.getButton(ProgressDialog.BUTTON_NEGATIVE).getText().toString());
        // Done once on continuing, and once more as the unsigned download is refused.
        await(() -> done() == 2);
    }

    @Test
    public void aDownloadSignedLikeThisAppIsInstalled() throws Exception {
        // With matching signatures the download is expected to be kept, an install intent started
        // and the process killed.
        onWifiWithApkSignedBy("0a0b");
        MainActivity activity = update.launch(4, "新版本");
        click(awaitDialog("新版本"), AlertDialog.BUTTON_POSITIVE, "更新");
        await(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The saved file must hold exactly the bytes the server served.
        assertArrayEquals(UpdateServerRule.APK, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The intent names the saved file through a file URI, with the APK MIME type.
        assertEquals(Uri.parse("file://" + apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aDownloadSignedOtherwiseIsDeleted() throws Exception {
        onWifiWithApkSignedBy("0c0d");
        update.launch(4, "新版本");
        click(awaitDialog("新版本"), AlertDialog.BUTTON_POSITIVE, "更新");
        // One log line marks the refused download; the file is removed and the process keeps
        // running.
        await(() -> done() == 1);

        assertFalse(apk.exists());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void skippingRemembersTheServedVersion() throws Exception {
        MainActivity activity = update.launch(5, "新版本");
        // This second manager runs beside the one the activity started, so two offer dialogs show,
        // and the test then answers through this manager directly.
        AutoUpdateManager manager = new AutoUpdateManager(activity);
        manager.beginUpdate(activity);
        await(() -> ShadowDialog.getShownDialogs().size() == 2);

        // The neutral choice stores the served 5 as the version to skip and ends the flow with a
        // single log line.
        manager.onClick(null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(5, SharedPreferencesUtils.getInstance(activity).getJumpVersionCode());
        assertEquals(1, done());
    }
}
