/*
 * Downloads a URL at most once at a time into a cache file named by the URL's MD5. Concurrent
 * requests for the same URL share one background download whose listeners all hear the result.
 * State is changed from downLoad's calling thread and from tasks posted to the main looper; the
 * worker thread itself only posts. Data is written to a .part file and renamed when complete, so a
 * present cache file is a whole download. After an APK arrives its listeners are kept under the
 * APK's package name, the system installer is started, and a receiver registered once tells
 * APKDownListener ones about installs and removals.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fenvirix.appunion.sdk.Md5Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads ad videos (type 0) and APKs (type 1) into the cache, once per URL, off the main thread;
 * listeners are called on the main thread. A downloaded APK goes to the system installer through
 * ApkProvider, and its listeners hear when that package is installed or removed.
 */
public class DownLoader {
    private static final String TAG = "VigameDownLoader";
    /**
     * Eager singleton: its maps and receiver live as long as the process.
     */
    private static final DownLoader INSTANCE = new DownLoader();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * URL to the listeners of a download in progress; a key is present only while that download
     * runs and is removed when the result is posted.
     */
    private final Map<String, List<DownListener>> mDownloading = new HashMap<>();
    /**
     * Package name read from a downloaded APK to the listeners waiting for its install or removal;
     * lists only grow, except through removeListener.
     */
    private final Map<String, List<DownListener>> mInstallWatch = new HashMap<>();
    /**
     * One per URL; a later call replaces it, and nothing here removes it.
     */
    private final Map<String, ProgressListener> mProgressListeners = new HashMap<>();
    /**
     * Set by each downLoad; until the first one, setVideoDownloadFailed does nothing.
     */
    private Context mContext;
    private BroadcastReceiver mPackageReceiver;

    public static DownLoader getInstance() {
        return INSTANCE;
    }

    public interface DownListener {
        void onDownloadFail(String msg);

        void onDownloading(int progress);

        /**
         * finished passes each listener itself as downListener.
         */
        void onDownloadSuccess(String filePath, DownListener downListener);
    }

    public interface APKDownListener extends DownListener {
        void installed(String packageName);

        void uninstalled(String packageName);
    }

    public interface ProgressListener {
        void onProgress(int progress);
    }

    /**
     * @param type 0 video, 1 apk. A file already downloaded is answered at once from the cache; a
     *             download of the same URL under way takes the listener on.
     */
    public void downLoad(final Context context, final String url, final int type, final DownListener listener) {
        // Keeping the application context rather than the caller's keeps the singleton from
        // holding an activity.
        mContext = context.getApplicationContext();
        final File file = cacheFile(url, type);
        // A cache hit is still posted, so the listener is called later on the main thread and
        // never inside downLoad; for an APK, finished starts the installer again.
        if (file.exists()) {
            mHandler.post(() -> finished(url, type, file, Collections.singletonList(listener)));
            return;
        }
        List<DownListener> listeners = mDownloading.get(url);
        // A download of this URL is already running and will call this listener too.
        if (listeners != null) {
            listeners.add(listener);
            return;
        }
        listeners = new ArrayList<>();
        listeners.add(listener);
        mDownloading.put(url, listeners);
        // One thread per distinct URL in progress.
        new Thread(() -> download(url, type, file)).start();
    }

    /**
     * Follows the progress of url's download while no DownListener of its own is registered.
     */
    public void setDownloadProgressListener(String url, ProgressListener listener) {
        // Used by progress only while the URL has no DownListener, for example after
        // removeListener emptied its list.
        mProgressListeners.put(url, listener);
    }

    /**
     * Takes the listener out of the running download and out of every install watch list, so it
     * hears neither progress nor installs.
     */
    public void removeListener(String url, DownListener listener) {
        List<DownListener> listeners = mDownloading.get(url);
        if (listeners != null) listeners.remove(listener);
        for (List<DownListener> watching : mInstallWatch.values()) {
            watching.remove(listener);
        }
    }

    /**
     * Drops the cached video of url, so the next load downloads it again.
     */
    public void setVideoDownloadFailed(String url) {
        if (mContext != null && !cacheFile(url, 0).delete()) {
            Log.i(TAG, "No cached video for " + url);
        }
    }

    private File cacheFile(String url, int type) {
        File dir = cacheDir(mContext);
        dir.mkdirs();
        // String.valueOf turns a null url into "null". Type 1 gives "<32 hex digits>.apk" and any
        // other type ".mp4", so the same URL under two types maps to two files.
        return new File(dir, Md5Utils.encode(String.valueOf(url)) + (type == 1 ? ".apk" : ".mp4"));
    }

    private static File cacheDir(Context context) {
        return new File(context.getCacheDir(), "vigame");
    }

    private void download(final String url, final int type, final File file) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            // Thrown so a non-200 response takes the same failure path as a network error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length.
            long length = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int last = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: length 200000 and 8192 bytes done gives 8192*100/200000 = 4. With
                    // no length progress stays -1, and since -1 > -1 is false, nothing is posted.
                    final int progress = length > 0 ? (int) (done * 100 / length) : -1;
                    // Posting only when the percentage rises caps progress posts at 101 (0 to 100)
                    // per download.
                    if (progress > last) {
                        last = progress;
                        mHandler.post(() -> progress(url, progress));
                    }
                }
            }
            connection.disconnect();
            // The final name appears only now, so downLoad's exists() check never sees a partial
            // file.
            if (!part.renameTo(file)) {
                throw new IOException("Can not save " + file);
            }
            // Removing inside the main-thread task means a downLoad call that arrives before it
            // runs still joins the list and is notified.
            mHandler.post(() -> finished(url, type, file, mDownloading.remove(url)));
        } catch (final Exception e) {
            // The partial file is dropped so the next attempt starts from zero.
            part.delete();
            mHandler.post(() -> {
                // Removing the URL here lets the next downLoad of it start a new attempt.
                for (DownListener listener : mDownloading.remove(url)) {
                    listener.onDownloadFail("Download failed," + e);
                }
            });
        }
    }

    /**
     * Iterates over a copy so a listener may call removeListener from inside onDownloading.
     */
    private void progress(String url, int progress) {
        List<DownListener> listeners = mDownloading.get(url);
        if (listeners != null && !listeners.isEmpty()) {
            for (DownListener listener : new ArrayList<>(listeners)) {
                listener.onDownloading(progress);
            }
        } else if (mProgressListeners.get(url) != null) {
            mProgressListeners.get(url).onProgress(progress);
        }
    }

    private void finished(String url, int type, File file, List<DownListener> listeners) {
        for (DownListener listener : listeners) {
            listener.onDownloadSuccess(file.getPath(), listener);
        }
        // Videos are done here; only APKs go on to install.
        if (type != 1) return;
        // Reads the package name from the APK file; null when it cannot be parsed, and then nobody
        // is watched but the installer is still started.
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (info != null) {
            List<DownListener> watching = mInstallWatch.get(info.packageName);
            if (watching == null) {
                watching = new ArrayList<>();
                mInstallWatch.put(info.packageName, watching);
            }
            watching.addAll(listeners);
        }
        registerPackageReceiver();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the app's package plus ".vigame.apk" and the path is the file name;
        // ApkProvider maps that name back into the cache directory.
        intent.setDataAndType(Uri.parse("content://" + mContext.getPackageName() + ".vigame.apk/" + file.getName()),
                "application/vnd.android.package-archive");
        // NEW_TASK is needed because mContext is the application context, not an activity; the
        // read grant lets the installer open the file through ApkProvider.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.i(TAG, "No installer for " + file);
        }
    }

    private void registerPackageReceiver() {
        // Registered once, on the application context, and never unregistered here.
        if (mPackageReceiver != null) return;
        mPackageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
                // An update removes the old version first; that is no uninstall.
                if (!added && intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                // The data is "package:<name>", so the scheme-specific part is the package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                List<DownListener> watching = mInstallWatch.get(packageName);
                if (watching == null) return;
                // Iterates over a copy so a callback may call removeListener; plain DownListeners
                // stay in the list but are skipped.
                for (DownListener listener : new ArrayList<>(watching)) {
                    if (!(listener instanceof APKDownListener)) continue;
                    if (added) {
                        ((APKDownListener) listener).installed(packageName);
                    } else {
                        ((APKDownListener) listener).uninstalled(packageName);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
    }

    /**
     * Hands a downloaded APK to the installer as a content:// Uri, as Android 7 and later require.
     */
    public static class ApkProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only the last path segment is used, so the file is always looked up directly in the
            // cache directory, and it is opened read-only whatever mode asks for.
            File file = new File(cacheDir(getContext()), new File(uri.getPath()).getName());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/vnd.android.package-archive";
        }

        /**
         * Only openFile and getType serve the installer; the other operations answer null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
