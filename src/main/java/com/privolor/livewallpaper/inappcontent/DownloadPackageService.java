/*
 * Runs wallpaper package downloads as a started service. onStartCommand turns away a package
 * already queued or running; otherwise one worker thread checks the target folder, fetches the zip
 * into the cache, unzips it and broadcasts each state. DownloadStateHandler passes those
 * broadcasts for one package to a caller until it unregisters. downloadAndUnzip also works without
 * the service, as ThemeDownloadHelper uses it, and reports through ProgressListener instead of
 * broadcasts.
 */
package com.privolor.livewallpaper.inappcontent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a wallpaper package zip and unzips it into destDir/packageName on a worker thread.
 * Its states go out as broadcasts, which DownloadStateHandler hands over as Bundles:
 * "package_status" (download_started, download_progress, zip_success, download_error,
 * no_download), "package_progress" (0-100) and "package_duplicate" (a download of that package was
 * already running).
 */
public class DownloadPackageService extends Service {

    private static final String TAG = "DownloadPackageService";
    /**
     * One action serves every package; receivers tell downloads apart by the package_name extra.
     */
    private static final String ACTION_STATE = "com.privolor.livewallpaper.inappcontent.DOWNLOAD_STATE";
    private static final String EXTRA_PACKAGE = "package_name";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_DEST_DIR = "dest_dir";

    /**
     * A single thread, so downloads run one after another in the order they were started.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds packages that are queued or running; it is filled on the main thread and emptied on
     * the worker, hence synchronized.
     */
    private final Set<String> running = Collections.synchronizedSet(new HashSet<>());

    /** Receives the progress of one package's download. */
    public interface StateListener {
        void onState(Bundle data);
    }

    public static class DownloadStateHandler {
        private final String packageName;
        private final StateListener listener;
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents for this handler's package reach the listener, carrying every
                // extra, package_name included.
                if (packageName.equals(intent.getStringExtra(EXTRA_PACKAGE))) {
                    listener.onState(intent.getExtras());
                }
            }
        };

        public DownloadStateHandler(Context context, String packageName, StateListener listener) {
            this.packageName = packageName;
            this.listener = listener;
            IntentFilter filter = new IntentFilter(ACTION_STATE);
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts out; older
            // versions register without the flag.
            if (Build.VERSION.SDK_INT >= 33) {
                context.getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
        }

        /**
         * Must be called once after the constructor; Android throws IllegalArgumentException when
         * the receiver is not registered.
         */
        public void unregister(Context context) {
            context.getApplicationContext().unregisterReceiver(receiver);
        }
    }

    /** Downloads baseUrl + (zipFileNameKey, else packageName) + ".zip". */
    public static void doStartDownload(Context context, String packageName, String baseUrl, String destDir, String zipFileNameKey) {
        // For example, baseUrl "base/" and package "rain" fetch "base/rain.zip", or
        // "base/rain_hd.zip" with key "rain_hd"; the folder is still named after the package.
        String zipName = zipFileNameKey != null ? zipFileNameKey : packageName;
        doStartDownloadWithFullUrl(context, packageName, baseUrl + zipName + ".zip", destDir, zipFileNameKey);
    }

    public static void doStartDownloadWithFullUrl(Context context, String packageName, String url, String destDir, String zipFileNameKey) {
        Intent intent = new Intent(context, DownloadPackageService.class)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_DEST_DIR, destDir);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE);
        String url = intent.getStringExtra(EXTRA_URL);
        File packageDir = new File(intent.getStringExtra(EXTRA_DEST_DIR), packageName);
        // add() fails for a package already queued or running, so the repeat is answered at once
        // with download_started, progress 0 and package_duplicate true, and nothing is queued.
        if (!running.add(packageName)) {
            sendState(packageName, "download_started", 0, true);
            return START_NOT_STICKY;
        }
        worker.execute(() -> {
            try {
                // A non-empty folder counts as installed: it reports no_download at 100 and
                // fetches nothing, so a newer package needs the folder emptied first.
                String[] present = packageDir.list();
                if (present != null && present.length > 0) {
                    sendState(packageName, "no_download", 100, false);
                    return;
                }
                sendState(packageName, "download_started", 0, false);
                File zip = new File(getCacheDir(), packageName + ".zip");
                downloadAndUnzip(url, zip, packageDir, progress -> sendState(packageName, "download_progress", progress, false));
                sendState(packageName, "zip_success", 100, false);
            } catch (IOException e) {
                Log.e(TAG, "download " + url, e);
                sendState(packageName, "download_error", 0, false);
            } finally {
                // Runs on every path, so the package can be requested again; stopSelf(startId)
                // stops the service only when no newer start has arrived.
                running.remove(packageName);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void sendState(String packageName, String status, int progress, boolean duplicate) {
        // setPackage keeps delivery within this app.
        Intent intent = new Intent(ACTION_STATE).setPackage(getPackageName())
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra("package_status", status)
                .putExtra("package_progress", progress)
                .putExtra("package_duplicate", duplicate);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued jobs finish but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Progress of a download in whole percent, reported when it changes. */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    /**
     * Fetches url into zip, then unzips it into dir (a failed unzip leaves no partial dir). Blocks:
     * call it on a worker thread.
     */
    public static void downloadAndUnzip(String url, File zip, File dir, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request; any status other than 200, such as 206 or 404,
            // fails before the zip file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // This is -1 when the server sends no length; percent then stays 0 and the listener
            // hears 0 at most once.
            long total = connection.getContentLengthLong();
            zip.getParentFile().mkdirs();
            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 OutputStream out = new FileOutputStream(zip)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // done is a long, so done * 100 cannot overflow for big files; for example,
                    // 8192 of 200000 bytes gives 4, and only a change in the whole percent reaches
                    // the listener.
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(percent);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        try {
            unzip(zip, dir);
        } catch (IOException e) {
            // Removes the whole folder, including files an earlier install left there, then
            // rethrows.
            deleteRecursively(dir);
            throw e;
        } finally {
            // The zip is deleted whether unzip succeeds or fails, so the unzipped folder is the
            // only lasting copy.
            zip.delete();
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        // The trailing separator makes the prefix test exact: with dir /x/pkg, entries resolving
        // to /x/pkg2/a or /x/a fail, while sub/a lands under /x/pkg/ and passes.
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            ZipEntry entry;
            int count = 0;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Entry outside the package: " + entry.getName());
                }
                // Folders are created but not counted, so a zip holding only folders is rejected
                // below.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // zip.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                count++;
            }
            // Data that is not a zip yields no entry at all, so it also fails here.
            if (count == 0) {
                throw new IOException("Not a package zip: " + zip);
            }
        }
    }

    private static void deleteRecursively(File file) {
        // listFiles is null for a plain or missing file, which ends the recursion; children go
        // first because File.delete fails on a non-empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
