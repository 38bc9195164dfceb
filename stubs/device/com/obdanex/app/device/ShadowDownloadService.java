/*
 * Stand-in for the download service behind DownloadManager, which Robolectric lacks: an enqueued
 * request is fetched from its URL into its destination file on a background thread, at a modest
 * network speed (32 KiB a second) so that progress can be watched, and queries report each
 * download's id, URL, title, status and byte counts, and its local URI once the file is complete,
 * as the service does.
 */
package com.obdanex.app.device;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unlike the platform, queries here ignore any status filter set on the query and match only by
 * id, and the cursor carries only the seven columns listed below, fewer than the platform
 * provides.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService {
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "download-service");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Long, Download> downloads = new TreeMap<>();
    private long nextId = 1;

    private static final class Download {
        final long id;
        final String uri;
        final Uri destination;
        final String title;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytes;
        volatile long total = -1;
        volatile boolean removed;

        Download(long id, String uri, Uri destination, String title) {
            this.id = id;
            this.uri = uri;
            this.destination = destination;
            this.title = title;
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Uri uri = ReflectionHelpers.getField(request, "mUri");
        CharSequence title = ReflectionHelpers.getField(request, "mTitle");
        Download download;
        synchronized (downloads) {
            download = new Download(nextId++, uri.toString(), ReflectionHelpers.getField(request, "mDestinationUri"), title == null ? null : title.toString());
            downloads.put(download.id, download);
        }
        FETCHER.execute(() -> fetch(download));
        return download.id;
    }

    private static void fetch(Download download) {
        download.status = DownloadManager.STATUS_RUNNING;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(download.uri).openConnection();
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            download.total = connection.getContentLengthLong();
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(new File(download.destination.getPath()))) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) >= 0 && !download.removed; ) {
                    output.write(buffer, 0, read);
                    download.bytes += read;
                    Thread.sleep(read * 1000L / (32 * 1024));
                }
            }
            download.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException | InterruptedException error) {
            download.status = DownloadManager.STATUS_FAILED;
        }
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        synchronized (downloads) {
            for (long id : ids) {
                Download download = downloads.remove(id);
                if (download != null) {
                    // Removing stops the copy at its next buffer but leaves the partial file on
                    // disk, unlike the platform, which deletes a removed download's file.
                    download.removed = true;
                    removed++;
                }
            }
        }
        return removed;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[] {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
        });
        synchronized (downloads) {
            for (Download download : downloads.values()) {
                if (ids != null && java.util.Arrays.stream(ids).noneMatch(id -> id == download.id)) {
                    continue;
                }
                boolean complete = download.status == DownloadManager.STATUS_SUCCESSFUL;
                cursor.addRow(new Object[] {
                    download.id, download.uri, complete ? download.destination.toString() : null, download.title,
                    download.status, download.bytes, download.total,
                });
            }
        }
        return cursor;
    }
}
