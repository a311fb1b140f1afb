/*
 * Checks a remote server for a newer build, asks the user, downloads the APK into the cache
 * directory and hands it to the system installer. beginUpdate starts a chain of callbacks: the
 * Volley response feeds parseJsonData, which may show the update dialog, and its positive button
 * leads through the Wi-Fi check to a background thread running run(). That thread streams the file
 * and posts DOWN_UPDATE, DOWN_OVER or DOWN_FAILED to mHandler, which updates the progress dialog
 * or calls installApk. Paths that stop short of installing report to the AfterUpdate callback,
 * which beginUpdate stores before anything else runs.
 */
package com.welvedor.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateManager implements DialogInterface.OnClickListener, Runnable {
    private static final String AUTO_UPDATE_SERVER_ADDRESS = "http://www.update-server.example/api/apk";
    /**
     * Message codes passed from the download thread to mHandler in the what field.
     */
    private static final int DOWN_OVER = 1;
    private static final int DOWN_UPDATE = 0;
    private static final int DOWN_FAILED = 2;
    /**
     * Keys read from the server's JSON response by parseJsonData.
     */
    private static final String VERSION_CODE = "VersionCode";
    private static final String VERSION_NAME = "VersionName";
    private static final String VERSION_UPDATE_ADDRESS = "FilePath";
    private static final String VERSION_UPDATE_CONTENT = "VersionUpdateContent";
    private AfterUpdate afterUpdate;
    private Context context;
    /**
     * Set by the progress dialog's cancel button and checked by the download loop after each chunk
     * is written.
     */
    private boolean mInterruptFlag;
    private RequestQueue mRequestQueue;
    /**
     * These four fields hold the values parsed from the last server response;
     * Version_Update_Address is the URL that run() downloads from.
     */
    private int Version_Code;
    private String Version_Name;
    private String Version_Update_Content;
    private String Version_Update_Address;
    /**
     * Percentage written by the download thread and read by mHandler when a DOWN_UPDATE message
     * arrives, or -1 when the size is unknown.
     */
    private int mProgress;
    private ProgressDialog mProgressDialog;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, so
     * the dialog changes and installApk run there rather than on the download thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    // A negative mProgress means the server sent no content length, so the bar
                    // switches to indeterminate mode.
                    AutoUpdateManager.this.mProgressDialog.setIndeterminate(AutoUpdateManager.this.mProgress < 0);
                    AutoUpdateManager.this.mProgressDialog.setProgress(AutoUpdateManager.this.mProgress);
                    return;
                case DOWN_OVER:
                    AutoUpdateManager.this.installApk();
                    return;
                case DOWN_FAILED:
                    // A failed download removes the partial file so that a later installApk cannot
                    // pick it up.
                    new File(StorageUtils.getCacheDirectory(AutoUpdateManager.this.context), "app-release.apk").delete();
                    AutoUpdateManager.this.afterUpdate.toDoAfterUpdate();
                    return;
                default:
                    return;
            }
        }
    };

    public interface AfterUpdate {
        void toDoAfterUpdate();
    }

    public AutoUpdateManager(Context context) {
        this.context = context;
    }

    /**
     * The callback is stored first because the later steps report to it. Without a connection the
     * check is skipped and the callback fires at once.
     */
    public void beginUpdate(AfterUpdate afterUpdate) {
        this.afterUpdate = afterUpdate;
        if (ConnectivityUtils.isConnected(this.context)) {
            pullUpdateInfo();
        } else {
            afterUpdate.toDoAfterUpdate();
        }
    }

    private void pullUpdateInfo() {
        // Passing null as the body makes Volley send a GET, and both listeners are delivered on
        // the main thread.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(AUTO_UPDATE_SERVER_ADDRESS, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AutoUpdateManager.this.parseJsonData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                AutoUpdateManager.this.afterUpdate.toDoAfterUpdate();
            }
        });
        jsonObjectRequest.setTag(AUTO_UPDATE_SERVER_ADDRESS);
        // The queue is created once and reused by any later call.
        if (this.mRequestQueue == null) {
            this.mRequestQueue = Volley.newRequestQueue(this.context);
        }
        this.mRequestQueue.add(jsonObjectRequest);
    }

    private boolean isNeedUpdate() {
        boolean result = false;
        try {
            // Only a server code above 3 triggers the dialog; for example, 3 gives no update and 4
            // shows it.
            if (this.Version_Code > 3) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void parseJsonData(JSONObject response) {
        // getString and getInt throw JSONException when a key is missing or has the wrong type,
        // which ends the check through the catch below.
        try {
            this.Version_Name = response.getString(VERSION_NAME);
            this.Version_Code = response.getInt(VERSION_CODE);
            this.Version_Update_Content = response.getString(VERSION_UPDATE_CONTENT);
            this.Version_Update_Address = response.getString(VERSION_UPDATE_ADDRESS);
            if (this.Version_Update_Content.equals("")) {
                this.Version_Update_Content = "";
            }
            if (isNeedUpdate()) {
                showUpdateDialog();
            } else {
                this.afterUpdate.toDoAfterUpdate();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            this.afterUpdate.toDoAfterUpdate();
        }
    }

    private void showUpdateDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle("");
            builder.setMessage(this.Version_Update_Content);
            builder.setPositiveButton("更新", this);
            builder.setNegativeButton("取消", this);
            AlertDialog dialog = builder.create();
            // Disabling outside taps makes the user pick one of the two buttons.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // If the dialog cannot be built or shown, the update is dropped and the callback runs
            // instead.
            this.afterUpdate.toDoAfterUpdate();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A neutral press records Version_Code through setJumpVersionCode before continuing. A
        // negative press just continues, and a positive press starts the download path.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                SharedPreferencesUtils.getInstance(this.context).setJumpVersionCode(this.Version_Code);
                this.afterUpdate.toDoAfterUpdate();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                this.afterUpdate.toDoAfterUpdate();
                return;
            case DialogInterface.BUTTON_POSITIVE:
                toUpdateUtils();
                return;
            default:
                return;
        }
    }

    private void toUpdateUtils() {
        // On Wi-Fi the download starts directly; on other networks the user is asked first.
        if (ConnectivityUtils.isWifiConnected(this.context)) {
            toDownloadApk();
        } else {
            showNotWifiDialog();
        }
    }

    private void showNotWifiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle("");
        builder.setMessage("您目前的网络不是Wifi,是否继续下载?");
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Continuing starts the download and then reports to afterUpdate right away, while
                // the download thread keeps running.
                AutoUpdateManager.this.toDownloadApk();
                AutoUpdateManager.this.afterUpdate.toDoAfterUpdate();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoUpdateManager.this.afterUpdate.toDoAfterUpdate();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void toDownloadApk() {
        // The progress dialog is created before the thread starts, so mProgressDialog exists
        // before run() or mHandler touch it.
        Thread updateThread = new Thread(this);
        showDownloadProgressBar();
        updateThread.start();
    }

    private void showDownloadProgressBar() {
        this.mProgressDialog = new ProgressDialog(this.context);
        this.mProgressDialog.setMessage("");
        this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AutoUpdateManager.this.mProgressDialog.dismiss();
                // Raising the flag stops the copy loop after its current chunk. No DOWN_OVER is
                // posted then, so nothing is installed.
                AutoUpdateManager.this.mInterruptFlag = true;
                AutoUpdateManager.this.afterUpdate.toDoAfterUpdate();
            }
        });
        this.mProgressDialog.setCanceledOnTouchOutside(false);
        this.mProgressDialog.setProgress(0);
        // A maximum of 100 matches the percentage scale that run() computes.
        this.mProgressDialog.setMax(100);
        this.mProgressDialog.show();
    }

    @Override
    public void run() {
        if (this.Version_Update_Address != null) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(this.Version_Update_Address);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // getContentLength returns -1 when the server gives no length, and the progress
                // formula below turns that into -1.
                int length = conn.getContentLength();
                is = conn.getInputStream();
                File apkFile = new File(StorageUtils.getCacheDirectory(this.context), "app-release.apk");
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buf = new byte[1024];
                // Copy until the stream ends or the user cancels the download
                do {
                    // read returns -1 at the end of the stream, the only point where DOWN_OVER is
                    // posted.
                    int ch = is.read(buf);
                    if (ch == -1) {
                        this.mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    count += ch;
                    // For example, 1024 bytes read of 4096 gives 25; the float division avoids
                    // integer truncation to 0 before the multiply.
                    this.mProgress = length > 0 ? (int) ((((float) count) / length) * 100.0f) : -1;
                    this.mHandler.sendEmptyMessage(DOWN_UPDATE);
                    fos.write(buf, 0, ch);
                } while (!this.mInterruptFlag);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                this.mHandler.sendEmptyMessage(DOWN_FAILED);
            } catch (IOException e) {
                e.printStackTrace();
                this.mHandler.sendEmptyMessage(DOWN_FAILED);
            } finally {
                // Runs on every exit from the copy, including cancel and failure. Each stream is
                // closed in its own try, so a failure closing one does not skip the other.
                this.mProgressDialog.dismiss();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void installApk() {
        // If the file is missing, nothing happens here and no callback runs.
        File apkfile = new File(StorageUtils.getCacheDirectory(this.context), "app-release.apk");
        if (apkfile.exists()) {
            // A file whose package name or signatures differ from the installed app is deleted
            // instead of installed.
            if (!isSignedLikeThisApp(apkfile)) {
                apkfile.delete();
                this.afterUpdate.toDoAfterUpdate();
                return;
            }
            Intent i = new Intent("android.intent.action.VIEW");
            try {
                // The cache file is made world-readable so the installer, running in another
                // process, can open it; a failure to run chmod is ignored.
                new ProcessBuilder("chmod", "644", apkfile.toString()).start();
            } catch (IOException e) {
            }
            // ACTION_VIEW with the package-archive MIME type and a file URI opens the system
            // installer on the downloaded file.
            i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            this.context.startActivity(i);
            // The app's own process ends right after the file is handed to the installer.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = this.context.getPackageManager();
        String packageName = this.context.getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // The archive must parse, carry at least one signature and declare this app's package
        // name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the signature arrays element by element in order, so both
            // must hold the same signatures in the same order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app cannot find its own package info, it is treated as a mismatch.
            return false;
        }
    }
}
