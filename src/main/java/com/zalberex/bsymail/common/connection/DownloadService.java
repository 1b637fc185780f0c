package com.zalberex.bsymail.common.connection;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update named by the "URL" extra into the download folder and hands the file to
 * the package installer, then stops.
 */
public class DownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent == null ? null : intent.getStringExtra("URL");
        if (url == null || url.equals("")) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final File apk = download(url);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (apk != null) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(install);
                        }
                        stopSelf(startId);
                    }
                });
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * Returns the saved file, or null when the server does not answer 200.
     */
    private File download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(40000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            String name = new File(new URL(url).getPath()).getName();
            File file = new File(dir, name.equals("") ? "update.apk" : name);
            DoPost.saveStream(conn.getInputStream(), file);
            return file;
        } catch (Exception e) {
            Log.e("DownloadService", "download failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
