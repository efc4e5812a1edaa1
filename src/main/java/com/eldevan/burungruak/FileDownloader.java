/*
 * Downloads one HTTP resource per queued intent on the IntentService worker thread into a ".part"
 * file, then renames it to the target, sending a local broadcast at each stage. Cancel requests
 * are recorded by source URI in a concurrent set by onStartCommand, which runs on the main thread
 * before the intent is queued. The worker checks that set before starting and after each read.
 * Every broadcast copies the request's extras, so receivers can tell which FROM_URI and TO_PATH it
 * concerns.
 */
package com.eldevan.burungruak;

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
 * IntentService that downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras back. CANCEL for a FROM_URI acts in onStartCommand, on a download running or
 * still queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.eldevan.burungruak.FileDownloader.";
    private static final String EXTRA = "com.eldevan.burungruak.extra.";

    /**
     * URIs asked to stop; remove both tests and clears the mark, so one CANCEL stops at most one
     * download of that URI.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, not in onHandleIntent, because the worker handles one intent at a time
        // and would reach the CANCEL only after the download it targets.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                cancelled.add(from);
            }
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent broadcast(Intent request, String what) {
        Intent i = new Intent(PREFIX + "broadcast." + what);
        // CATEGORY_DEFAULT is added so that receivers whose filters name that category match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        return i;
    }

    private void send(Intent i) {
        localBroadcastManager.sendBroadcast(i);
    }

    private void progress(Intent request, long done, long total) {
        send(broadcast(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        if (from == null || to == null) {
            // A missing source or target gives ERROR with a fixed message and no network use.
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "Nothing to download"));
            return;
        }
        if (cancelled.remove(from)) {
            send(broadcast(intent, "CANCELLED"));
            return;
        }
        File target = new File(to);
        // Without OVERWRITE an existing target counts as done: DOWNLOADED is sent and nothing is
        // fetched.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            send(broadcast(intent, "DOWNLOADED"));
            return;
        }
        send(broadcast(intent, "DOWNLOADING"));
        // Written beside the target and renamed at the end, so a file at TO_PATH is always whole.
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 ends in the catch below, with a message such as HTTP 404
            // for the URI.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            String type = connection.getContentType();
            // Parameters are cut off, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a missing
            // header gives "" and is compared as it is.
            type = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable type " + type + " for " + from);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per read, so a cancel takes effect within one 16384-byte
                    // buffer; the stream is closed before the delete, and the second close by
                    // try-with-resources does nothing more.
                    if (cancelled.remove(from)) {
                        out.close();
                        part.delete();
                        send(broadcast(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress at most once per 65536 bytes: with full 16384-byte reads that is
                    // every fourth read, at 65536, then 131072 and so on.
                    if (done - reported >= 65536) {
                        reported = done;
                        progress(intent, done, total);
                    }
                }
            }
            // The rename comes after both streams are closed; if it fails, the catch deletes the
            // part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            // A last PROGRESS with the full count comes before DOWNLOADED, since the loop reports
            // only in 64 KiB steps.
            progress(intent, done, total);
            send(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // A bad URL, a network failure, an HTTP error, a refused type or a failed rename all
            // end here: the part file is removed and ERROR carries the exception message.
            part.delete();
            send(broadcast(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
