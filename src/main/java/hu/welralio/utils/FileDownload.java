/*
 * Downloads a list of files over HTTP on an AsyncTask, trying each task's mirror URLs in turn
 * (optionally a .gz variant first) and reporting the outcome to a Listener. Callers fill tasks,
 * set listener, tag and autoGzip, then call execute. The worker opens connections through
 * makeConnection, reads through LoggingInput, writes a temporary file beside the target, checks
 * small results and moves good ones into place. Progress flows via publishProgress to a
 * ProgressDialog and a notification, while the volatile stopped flag, set by the dialog's cancel
 * button, is polled by the loop to abort.
 */
package hu.welralio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import hu.welralio.humap.MainActivity;
import hu.welralio.humap.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FileDownload {

    /**
     * Handed to the listener in place of a real error when the user stopped the download with the
     * dialog's cancel button.
     */
    public static class CanceledException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Called on the UI thread from onPostExecute: error is null on success, a CanceledException
     * after a user stop, or the exception from the last option of the last mirror of a failing
     * non-optional task.
     */
    public interface Listener {
        void onFinishDownload(Object tag, Exception error);
    }

    /**
     * Returns the text after the last '/', e.g. "maps/hu/area.zip" gives "area.zip"; with no '/'
     * lastIndexOf gives -1, so the whole string is returned.
     */
    public static String getUrlFilename(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * Builds the read chain for one connection: the raw stream, a LoggingInputStream kept as
     * logger, then any gzip and buffering layers, with stream always pointing at the outermost
     * layer.
     */
    public static class LoggingInput {

        public LoggingInputStream logger;
        public InputStream stream;
        // Set when a gzip layer decompresses the body, which can then only be read again from
        // its start.
        public boolean gzip;

        public LoggingInput(HttpURLConnection conn, boolean decompress)
                throws IOException {
            stream = conn.getInputStream();
            // The logger sits directly on the connection stream, below every gzip layer, so what
            // it counts is the transferred body, the same measure as Content-Length.
            stream = logger = new LoggingInputStream(stream);
            // Transport compression announced by the server in the Content-Encoding header.
            if (decompress && "gzip".equals(conn.getContentEncoding())) {
                stream = new GZIPInputStream(stream);
                gzip = true;
            }
            //unwrap content that is still gzip-compressed, detected by its header
            if (decompress) {
                // Each pass wraps a fresh BufferedInputStream so mark and reset work on top of a
                // GZIPInputStream, peeks three bytes and adds a gzip layer while they form a gzip
                // header; a .gz file sent with Content-Encoding gzip is thus unwrapped twice. An
                // empty stream reads -1 and ends the loop.
                for (;;) {
                    stream = new BufferedInputStream(stream);
                    stream.mark(3);
                    int a = stream.read();
                    int b = stream.read();
                    int c = stream.read();
                    stream.reset();
                    // 0x1f 0x8b are the gzip magic bytes; the third byte is the compression
                    // method, 8 being deflate.
                    if (a == 0x1f && b == 0x8b && c <= 8) { //gzip file header
                        stream = new GZIPInputStream(stream);
                        gzip = true;
                    } else {
                        break;
                    }
                }
            }
        }

        /**
         * Closing the outermost layer also closes the wrapped streams down to the connection
         * stream, as the java.io filter streams do.
         */
        public void close() throws IOException {
            stream.close();
        }

    }

	/**
	 * Returns a connected HttpURLConnection whose status is below 300, or null on any failure; it
	 * never throws, because every exception, including a Context that is not an Activity failing
	 * the cast, is caught and turned into null.
	 */
	public static HttpURLConnection makeConnection(Context context, String url, int continueFrom) {
		try {
			Log.d("humap", "HTTP connect: "+url);
			if (!Android.all(Android.hasPermission((Activity)context,
					new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
					context.getString(R.string.permission_internet_needed)))) {
				Android.showToast((Activity) context, context.getString(R.string.permission_internet_needed));
				return null;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Caching is switched off so a repeated download fetches the file anew.
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			// Lets the server compress the body; LoggingInput undoes it when decompression is
			// asked for.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("Cache-Control", "no-cache");
			// Resumes a transfer, e.g. continueFrom 5000 sends "bytes=5000-"; a server that
			// honours it answers 206 Partial Content.
			if (continueFrom != 0) {
				connection.setRequestProperty("Range", "bytes="+continueFrom+"-");
			}
			connection.connect();
			int code = connection.getResponseCode();
			// Redirect and error statuses alike count as failure here.
			if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
				Log.d("humap", "HTTP "+code+" for "+url);
				try {
					connection.disconnect();
				} catch (Exception e) {
					Log.w("humap", "Exception while disconnecting", e);
				}
				return null;
			}
			return connection;
		} catch (Exception e) {
			Log.d("humap", "makeConnection("+url+")", e);
			return null;
		}
	}

	/**
	 * Called unconditionally in onPostExecute, so it has to be set before execute.
	 */
	public Listener listener;
    public boolean autoGzip; //if set, each URL is first tried with .gz appended
    public Object tag; //passed to listener

    /**
     * Filled by the caller before execute and processed in list order; each task gives its mirror
     * urls, target filename, optional validityRegex and optional flag.
     */
    public final List<DownloadTask> tasks;
    public final Context context;
    /**
     * When false, no dialog or notification is shown and only the wake lock is taken.
     */
    public final boolean visible;
    protected final int notificationId;

	public FileDownload(Context context, boolean visibleProgress) {
        this.context = context;
        tasks = new ArrayList<>();
        visible = visibleProgress;
		// Mixes time and instance identity so parallel downloads get distinct notification ids;
		// int arithmetic may wrap, which only changes the value.
		notificationId = (int)System.currentTimeMillis() + System.identityHashCode(this);
        autoGzip = false;
        listener = null;
        tag = null;
	}

    /**
     * Each call starts a new AsyncTask over the current tasks list: onPreExecute, onProgressUpdate
     * and onPostExecute run on the UI thread, doInBackground on a worker thread.
     */
    public void execute() {

        new AsyncTask<Void, Integer, Exception>() {
            String currentURL;
            int currentProgress;
            int totalLength;
            // Written by the cancel button on the UI thread and polled by the worker thread, hence
            // volatile.
            volatile boolean stopped = false;
            ProgressDialog pd;
            NotificationManager notifyManager;
            NotificationCompat.Builder notificationBuilder;
            Notification notification;
            PowerManager.WakeLock wakeLock;

            // Progress runs from 0 to 1000; the transfer itself fills 0 to 980, leaving the last 2
            // percent for the checks and move after it.
            static final int MAX_PROGRESS = 1000;
            static final int MAX_DL_PROGRESS = MAX_PROGRESS * 98 / 100;
            // Only files below this many bytes are read back as text for the 404 and regex checks.
            static final int SMALL_FILE_SIZE = 20000;

            @Override
            protected void onPreExecute() {
                if (visible) {
                    pd = new ProgressDialog(context);
                    pd.setIndeterminate(false);
                    pd.setMax(MAX_PROGRESS);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setMessage(context.getString(R.string.FileDownload_preparing));
                    pd.setButton(context.getString(R.string.FileDownload_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopped = true;
                        }
                    });
                    // Back key and outside touches cannot dismiss the dialog, so the cancel button
                    // is the only way to stop.
                    pd.setCancelable(false);
                    pd.setCanceledOnTouchOutside(false);
                    pd.show();

                    notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notifyManager != null) {
                        Android.registerNotificationChannel(context);
                        notificationBuilder = new NotificationCompat.Builder(context, Android.NOTIFICATION_CHANNEL_ID)
                                .setContentTitle("HuMap")
                                .setContentText(context.getString(R.string.FileDownload_preparing))
                                .setTicker("")
                                .setOngoing(true)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setOnlyAlertOnce(true);
                        // Tapping the notification opens MainActivity, reusing it when it is
                        // already on top.
                        final Intent intent = new Intent(context, MainActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                        notificationBuilder.setContentIntent(pendingIntent);
                        notification = notificationBuilder.build();
                        notifyManager.notify(notificationId, notification);
                    }
                }
                // The lock keeps the screen on, dimmed, during the download and is released in
                // onPostExecute.
                if (Android.all(Android.hasPermission((Activity)context,
                        new String[]{Manifest.permission.WAKE_LOCK}, ""))) {
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "humap:Download lock");
                    wakeLock.acquire();
                }
            }

            @Override
            protected Exception doInBackground(Void... params) {
                // Tasks run one after another; a non-optional task that fails on every mirror ends
                // the whole run with that exception.
                for (DownloadTask task : tasks) {
                    mirrors:
                    for (int k1 = 0, cnt1 = task.urls.length; k1 < cnt1; k1++) {
                        // With autoGzip k2 runs 1 then 0, so the .gz variant is tried first;
                        // otherwise only k2 = 0, the URL as given.
                        options:
                        for (int k2 = autoGzip ? 1 : 0; k2 >= 0; k2--) {
                            //with autoGzip, the URL with .gz appended is tried first, then the URL as given
                            boolean isLastOption = (k2 == 0);
                            Exception ex = null;
                            try {
                                final String mirrorUrl = task.urls[k1];
                                // A URL that already ends in .gz is stored compressed; every other
                                // response, including a .gz variant of a plain URL, is
                                // decompressed.
                                final boolean decompress = !mirrorUrl.endsWith(".gz");
                                currentURL = mirrorUrl;
                                if (!isLastOption) {
                                    currentURL += ".gz";
                                }
                                // Setting -1 makes the following publishProgress(0) differ from
                                // it, so the message switches to the new URL even when progress
                                // was already 0.
                                currentProgress = -1;
                                publishProgress(0);
                                // open connection and check if it succeeded
                                HttpURLConnection conn = makeConnection(context, currentURL, 0);
                                if (conn == null) {
                                    Log.d("humap", "Could not make HTTP connection");
                                    throw new Exception(context.getString(R.string.FileDownload_http_error));
                                }
                                LoggingInput inputWrap = new LoggingInput(conn, decompress);
                                boolean gzip = inputWrap.gzip;
                                // getContentLength gives -1 when the server sends no length;
                                // progress then stays at 0 with an unknown size note.
                                totalLength = conn.getContentLength();
                                Log.d("humap", "Content length: " + totalLength);
                                if (stopped) {
                                    Log.d("humap", "FileDownload stopped");
                                    return null;
                                }
                                int len, byteCount = 0;
                                // Data goes to "<name>.tmpdownload" beside the target, so the
                                // target file only changes after a complete, valid download.
                                File tmpFile = new File(task.filename.getParentFile(), task.filename.getName() + ".tmpdownload");
                                OutputStream output = new FileOutputStream(tmpFile);
                                byte[] buf = new byte[16384];
                                boolean eof = false;
                                while (!stopped && !eof) {
                                    boolean ok = false;
                                    //read one chunk, reconnecting from the current position on failure
                                    for (int k3 = 0; k3 < 5; k3++) {
                                        if (stopped) {
                                            ok = true;
                                            break;
                                        }
                                        // Attempts 1 to 4 wait a second, drop the old stream and
                                        // reconnect; the counter restarts for every chunk, so each
                                        // read may reconnect up to four times.
                                        if (k3 > 0) {
                                            Log.d("humap", "Reconnecting, attempt #" + k3 + "...");
                                            Thread.sleep(1000);
                                            if (inputWrap != null) {
                                                inputWrap.close();
                                                inputWrap = null;
                                            }
                                            // With a gzip layer, byteCount counts decompressed
                                            // bytes, which are no offset into the compressed body,
                                            // so the transfer restarts from 0 instead of sending a
                                            // Range.
                                            conn = makeConnection(context, currentURL, gzip ? 0 : byteCount);
                                            if (conn == null) {
                                                continue;
                                            }
                                            // Anything but a partial answer is the whole file again.
                                            if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                                                // E.g. the server ignored "bytes=5000-" and answered
                                                // 200: the temporary file is reopened empty and
                                                // byteCount starts again at 0.
                                                output.close();
                                                output = new FileOutputStream(tmpFile);
                                                byteCount = 0;
                                            }
                                            inputWrap = new LoggingInput(conn, decompress);
                                            gzip = inputWrap.gzip;
                                        }
                                        try {
                                            len = inputWrap.stream.read(buf);
                                        } catch (Exception e) {
                                            Log.d("humap", "input.stream.read", e);
                                            continue;
                                        }
                                        if (len < 0) {
                                            eof = true;
                                            ok = true;
                                            break;
                                        }
                                        byteCount += len;
                                        if (totalLength <= 0) { //probably moving progress bar
                                            publishProgress(0);
                                        } else {
                                            // E.g. 50000 raw bytes read of a 100000-byte
                                            // Content-Length gives 0.5 * 980 = 490.
                                            double prg = (double)inputWrap.logger.bytesRead() / totalLength * MAX_DL_PROGRESS;
                                            publishProgress((int)Math.round(prg));
                                        }
                                        output.write(buf, 0, len);
                                        ok = true;
                                        break;
                                    } //for
                                    // Five failed attempts for one chunk fail this option, and the
                                    // catch below decides whether another mirror is tried.
                                    if (!ok) {
                                        throw new Exception(context.getString(R.string.FileDownload_http_error));
                                    }
                                } //while
                                Log.d("humap", "FileDownload finished, stopped=" + stopped);
                                output.flush();
                                output.close();
                                if (inputWrap != null) {
                                    inputWrap.close();
                                }
                                inputWrap = null;
                                // Marks the transfer as fully done before the checks run.
                                publishProgress(MAX_DL_PROGRESS);
                                if (stopped) {
                                    tmpFile.delete();
                                    return null;
                                }
                                // A result is rejected when it is empty, or, if shorter than
                                // SMALL_FILE_SIZE, looks like an HTML page containing "404" or
                                // fails to match validityRegex.
                                boolean invalid = false;
                                long flength = tmpFile.length();
                                if (flength <= 0) {
                                    Log.d("humap", "0-length file: " + currentURL);
                                    invalid = true;
                                } else if (flength < SMALL_FILE_SIZE) {
                                    FileInputStream fis = new FileInputStream(tmpFile);
                                    String text;
                                    try {
                                        final FileChannel channel = fis.getChannel();
                                        final MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
                                        text = Charset.defaultCharset().decode(buffer).toString();
                                    } finally {
                                        fis.close();
                                    }
                                    if (text.indexOf("<html>") >= 0 && text.indexOf("404") >= 0) {
                                        Log.d("humap", "404 detected: " + currentURL);
                                        invalid = true;
                                    }
                                    if (task.validityRegex != null && !task.validityRegex.matcher(text).find()) {
                                        Log.d("humap", "Regex failed: " + currentURL);
                                        invalid = true;
                                    }
                                }
                                if (!invalid) {
                                    Log.d("humap", tmpFile + " -> " + task.filename);
                                    CopyMoveFile.moveFile(tmpFile, task.filename);
                                }
                                // The temporary file is deleted whether or not it was moved.
                                tmpFile.delete();
                                if (!invalid) {
                                    break mirrors;
                                }
                                // A rejected file raises no exception, so the next option or
                                // mirror is tried; when none is left the loop moves on to the next
                                // task without returning an error.
                                continue options;
                            } catch (final Exception ex2) {
                                ex = ex2;
                            }
                            // An exception only ends the run on the last option of the last mirror
                            // of a non-optional task; otherwise it is logged and the next option,
                            // mirror or task follows.
                            if (k1 < cnt1 - 1 || !isLastOption || task.optional) {
                                //there are mirrors, try next mirror
                                Log.d("humap", "Exception occurred, trying next mirror", ex);
                            } else {
                                //last mirror, last option - exception happened
                                Log.d("humap", "FileDownload exception", ex);
                                return ex;
                            }

                        } //k2
                    } //k1
                }
                return null;
            }

            @Override
            public void onProgressUpdate(Integer... values) {
                // Unchanged values are skipped, so the dialog and notification are rebuilt only
                // when the progress number moves.
                if (currentProgress != values[0]) {
                    currentProgress = values[0];
                    String fn = getUrlFilename(currentURL);
                    String msg = String.format(context.getString(R.string.FileDownload_downloading), fn);
                    if (totalLength <= 0) {
                        msg += " (" + context.getString(R.string.FileDownload_unknown_size) + ")";
                    }
                    if (pd != null) {
                        pd.setMessage(msg);
                        pd.setProgress(values[0]);
                    }
                    if (notificationBuilder != null) {
                        notificationBuilder.setContentText(msg);
                        notificationBuilder.setProgress(MAX_PROGRESS, values[0], false);
                        notification = notificationBuilder.build();
                        notifyManager.notify(notificationId, notification);
                    }
                }
            }

            @Override
            public void onPostExecute(Exception e) {
                Log.d("humap", "FileDownload: onPostExecute");
                if (wakeLock != null) {
                    wakeLock.release();
                }
                if (pd != null) {
                    try {
                        pd.dismiss();
                    } catch (Exception e2) {
                        Log.d("humap", "Cannot dismiss ProgressDialog", e2);
                    }
                }
                if (notifyManager != null && notificationBuilder != null) {
                    String fn = getUrlFilename(currentURL);
                    // The ongoing progress notification is removed; a finished notification that
                    // the user can dismiss is posted only on success.
                    notifyManager.cancel(notificationId);
                    if (!stopped && e == null) {
                        String msg = context.getString(stopped ? R.string.FileDownload_download_canceled : R.string.FileDownload_download_finished) + ": " + fn;
                        notificationBuilder
                                .setContentText(msg)
                                .setProgress(0, 0, false)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .setAutoCancel(true)
                                .setOngoing(false);
                        notification = notificationBuilder.build();
                        notifyManager.notify(notificationId, notification);
                    }
                }

                Listener tmpListener = listener;
                // A user stop is reported as CanceledException even though doInBackground returned
                // null.
                if (stopped) {
                    try {
                        Android.showToast((Activity) context, context.getString(R.string.FileDownload_download_canceled));
                    } catch (Exception ex) { }
                    tmpListener.onFinishDownload(tag, new CanceledException());
                } else {
                    tmpListener.onFinishDownload(tag, e);
                }
            }

        }.execute();

    }

}
