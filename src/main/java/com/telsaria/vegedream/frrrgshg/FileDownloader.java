/*
 * Downloads one URL per request on the IntentService worker thread. Each request is written to a
 * .part file beside the target, which is renamed into place only when complete. A CANCEL is
 * recorded in onStartCommand, which runs on the main thread, so it can stop a download already
 * under way. Every broadcast copies the request's extras so receivers can match it to the request.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and tells of it by local broadcasts that
 * carry the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), DOWNLOADED,
 * CANCELLED, or ERROR with ERROR_MESSAGE. CANCEL stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.telsaria.vegedream.frrrgshg.FileDownloader.";
    private static final String EXTRA = "com.telsaria.vegedream.frrrgshg.extra.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /** Source URIs to stop: CANCEL marks them on the main thread, the worker checks them. */
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marking here rather than in onHandleIntent is what lets a CANCEL act at once. Queued
        // behind the running download, it would arrive only after the download had ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void reply(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The CANCEL intent itself still reaches the queue and is skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a .part file means the target path exists only for a finished download. An
        // error or cancel deletes the partial file.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                // Media-type parameters are cut off, so "audio/mpeg; charset=x" is checked as
                // "audio/mpeg". A missing type becomes the string "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException(type);
                }
                reply("DOWNLOADING", intent);
                // This is -1 when the server sends no length. bytes never equals it then, so
                // progress comes only in 64 KiB steps.
                long total = connection.getContentLengthLong();
                long bytes = 0;
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        // Cancellation is checked once per 16 KiB read. remove() both tests and
                        // consumes the mark.
                        if (cancelled.remove(from)) {
                            part.delete();
                            reply("CANCELLED", intent);
                            return;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Progress goes out after each 65536 new bytes and at the end. With 100000
                        // bytes in 16 KiB reads, reports come at 65536 and at 100000.
                        if (bytes - reported >= 65536 || bytes == total) {
                            reported = bytes;
                            reply("PROGRESS", new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
                if (!part.renameTo(target)) {
                    throw new IOException(target.getPath());
                }
                // Clears a CANCEL that came after the last read, so it can't stop a later download
                // of the same URI.
                cancelled.remove(from);
                reply("DOWNLOADED", intent);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any failure, including a refused type, a non-200 status or a failed rename, removes
            // the partial file. The ERROR carries the URI and the exception's message.
            part.delete();
            reply("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE",
                    getString(R.string.unable_to_download, from, e.getMessage())));
        }
    }
}
