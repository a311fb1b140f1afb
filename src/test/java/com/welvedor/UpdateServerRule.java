/*
 * For each test, writes a temporary APK, starts an update server for it, routes the JVM's HTTP
 * through that server and builds the activity. After the test it clears the properties, stops the
 * server and deletes the file. await lets tests poll for results that arrive asynchronously.
 */
package com.welvedor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import updateserver.UpdateServer;

// Launches MainActivity against the update-server stand-in, which the JVM's proxy settings point the app at.
public class UpdateServerRule extends ExternalResource {
    /**
     * Tests compare the downloaded file against these bytes.
     */
    public static final byte[] APK = "the served APK".getBytes();
    private File apk;
    private UpdateServer server;

    public MainActivity launch(int versionCode, String updateContent) throws IOException {
        this.apk = File.createTempFile("huar", ".apk");
        Files.write(this.apk.toPath(), APK);
        this.server = new UpdateServer(this.apk, versionCode, "1.1", updateContent);
        // Requests keep their original host, which the server echoes into FilePath, while the
        // proxy port carries them to the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(this.server.getPort()));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Runs the main looper, where Volley and the download deliver, until the condition holds.
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // Idles once before the first check and again after each pause. The 10000 ms deadline and
        // the 10 ms parks bound the wait, which fails with "timed out".
        for (shadowOf(Looper.getMainLooper()).idle(); !condition.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            LockSupport.parkNanos(10000000);
        }
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // server stays null when launch was never called, as in the offline test.
        if (this.server != null) {
            this.server.close();
            this.apk.delete();
        }
    }
}
