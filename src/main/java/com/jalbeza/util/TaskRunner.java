/*
 * Downloads one file at a time on a dedicated thread, resumes partial downloads, optionally unzips
 * the result, and reports each step to a single DownloadListener on the main thread. Callers fill
 * downloadUrl, filePath, fileName and needUnZip on the shared instance, set a listener, then call
 * doInBackground. That call stops any running download, then runs downloadFile and postExecute on
 * a new thread. Each status reaches the listener as an array whose first element is a DOWNLOAD_
 * constant, and cancelTask both raises a flag checked after each chunk and cancels the call.
 */
package com.jalbeza.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalbeza.audio.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TaskRunner {
    // Set by downloadFile and read by postExecute
    private boolean downloadSuccess;

    /**
     * The first element of each status array. DOWNLOAD_PROGRESS carries a percent as the second
     * element and DOWNLOAD_ERROR a Throwable, while DOWNLOAD_FINISH is sent with the file name.
     */
    public static final int DOWNLOAD_START = 1;
    public static final int DOWNLOAD_PROGRESS = 2;
    public static final int DOWNLOAD_ERROR = 3;
    public static final int DOWNLOAD_SUCCESS = 4;
    public static final int DOWNLOAD_FILE_EXIST = 5;
    public static final int DOWNLOAD_FINISH = 6;


    /**
     * This class only ever sets it to 0: on cancel, on an existing file and on each error path.
     */
    public AtomicInteger downloadIndex = new AtomicInteger(0);
    public AtomicBoolean isDownloading = new AtomicBoolean(false);
    /**
     * Checked only for names ending in ".zip", and cleared whenever such a file reaches the unzip
     * step, so a request to unzip covers one download.
     */
    public AtomicBoolean needUnZip = new AtomicBoolean(false);
    public final Map<String, Object> paramMap = new HashMap<>();

    /**
     * Created eagerly, and the private constructor leaves getInstance as the only way to reach it.
     */
    private static TaskRunner instance = new TaskRunner();
    private AtomicReference<DownloadListener> downloadListenerAtomicReference;

    private TaskRunner() {

    }

    public static synchronized TaskRunner getInstance() {
        if (instance == null) {
            instance = new TaskRunner();
        }
        return instance;
    }

    /**
     * The holder is created on the first call, and until then publishProgress and postExecute drop
     * every update. Later calls swap the listener, and updates already queued go to whichever
     * listener is set when they run.
     */
    public synchronized void setDownloadListener(DownloadListener downloadListener) {
        if (downloadListenerAtomicReference == null) {
            downloadListenerAtomicReference = new AtomicReference<>(downloadListener);
        } else {
            downloadListenerAtomicReference.set(downloadListener);
        }
    }

    // Delivers a status update to the listener on the main thread
    protected void publishProgress(Object... args) {
        if (downloadListenerAtomicReference != null) {
            // The listener is looked up when the main thread runs the post, not when the status
            // was published.
            handler.post(()-> downloadListenerAtomicReference.get().onDownloadStatus(args));
        }
    }

    public AtomicBoolean isCancelling = new AtomicBoolean(false);

    /**
     * With nothing running it still leaves isCancelling set, and doInBackground clears it before
     * starting a thread. Cancelling the OkHttp call makes a blocking execute or read throw, which
     * downloadFile reports as DOWNLOAD_ERROR. A cancel caught through the flag instead ends the
     * loop without a status, and in both cases the .tmp file stays for a later resume.
     */
    public void cancelTask() {
        isCancelling.set(true);
        downloadIndex.set(0);
        if (downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
        }
        if (theDownloadThread != null) {
            theDownloadThread.interrupt();
        }
    }

    /**
     * Read by downloadFile when it starts. The final file is filePath/fileName, and the partial
     * one has the same name plus ".tmp".
     */
    public String downloadUrl;
    public String filePath;
    public String fileName;
    /**
     * The in-flight call and its thread, kept so cancelTask can stop them. downloadCall still
     * holds the last call after the download ends.
     */
    public Call downloadCall;
    public Thread theDownloadThread;

    /**
     * Runs on the download thread after downloadFile, whatever the outcome, but sends
     * DOWNLOAD_FINISH only after success.
     */
    protected void postExecute() {
        isDownloading.set(false);
        theDownloadThread = null;
        if (downloadListenerAtomicReference != null && downloadSuccess) {
            // The name is copied now because the posted code runs later on the main thread, by
            // which time a new download may have replaced fileName.
            String finishedName = fileName;
            handler.post(()-> {
                Object[] args = {DOWNLOAD_FINISH, finishedName};
                downloadListenerAtomicReference.get().onDownloadStatus(args);
            });
        }
    }

    /**
     * Bound to the main looper, so every listener call runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The download itself runs on a new thread. Example: called while A is downloading, it cancels
     * A and blocks the calling thread until A's thread ends, then starts a thread for the current
     * fields.
     */
    public void doInBackground() {
        // A running download is cancelled and waited for before a new thread starts, and a cancel
        // that no download consumed does not stop the new one.
        Thread running = theDownloadThread;
        if (running != null) {
            cancelTask();
            try {
                running.join();
            } catch (InterruptedException e) {
                Log.e("utilkit", "join error:" + fileName, e);
            }
        }
        // Cleared only after the old thread has ended, so the flag set by cancelTask cannot stop
        // the new download.
        isCancelling.set(false);
        theDownloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFile();
                postExecute();
                // postExecute cleared the reference; a newer thread may hold it by now.
                if (theDownloadThread == Thread.currentThread()) theDownloadThread = null;
            }
        });
        theDownloadThread.start();
    }

    /**
     * An existing final file is kept, unzipped or deleted. Otherwise bytes are appended to
     * fileName.tmp, a Range header asks the server for the rest, and the .tmp file is renamed to
     * fileName only once all bytes have arrived.
     */
    private void downloadFile() {
        isDownloading.set(true);
        downloadSuccess = false;
        FileOutputStream fos = null;
        try {
            long downloadedBytes = 0;
            File file = new File(filePath, fileName);
            boolean exists = file.exists();
            if (exists) {
                // Only a file that Util accepts as mp3 or zip is kept; anything else is deleted
                // and downloaded again.
                if (Util.isMp3File(filePath, fileName) || Util.isZipFile(filePath, fileName)) {
                    downloadIndex.set(0);
                    // When needUnZip is set, an existing zip is unzipped into filePath, and a
                    // failed unzip deletes the zip so the next attempt downloads it again.
                    if (fileName.endsWith(".zip") && needUnZip.get()) {
                        needUnZip.set(false);
                        File des = new File(filePath);
                        List<File> fileList = null;
                        try {
                            fileList = ZipUtils.unzipFile(file, des);
                        } catch (IOException e) {
                            Log.e("utilkit", "unzip error:" + fileName, e);
                        }
                        if (fileList == null) {
                            boolean success = file.delete();
                            if (!success) Log.e("utilkit", "delete error:" + fileName);
                            publishProgress(DOWNLOAD_ERROR, new Exception("Unzip file error."));
                            return;
                        } else {
                            publishProgress(DOWNLOAD_SUCCESS);
                            downloadSuccess = true;
                        }
                    } else {
                        publishProgress(DOWNLOAD_FILE_EXIST);
                    }
                    // Both outcomes for an existing file stop here, without DOWNLOAD_START.
                    return;
                } else {
                    boolean success = file.delete();
                    if (!success) Log.e("utilkit", "delete error:" + fileName);
                }
            }

            publishProgress(DOWNLOAD_START);

            File f = new File(filePath);
            if (!f.exists()) {
                boolean success = f.mkdirs();
                if (!success) {
                    Log.e("utilkit", "mkdirs error:" + fileName);
                }
            }
            // Resume into an existing temporary file when there is one
            File tmpFile = new File(filePath, fileName + ".tmp");
            // A leftover .tmp file marks a partial download, and its length becomes the resume
            // point: 400 bytes gives the header "bytes=400-".
            boolean fileExists = tmpFile.exists();
            if (fileExists) {
                downloadedBytes = tmpFile.length();
            } else {
                boolean success = tmpFile.createNewFile();
                if (!success) {
                    downloadIndex.set(0);
                    Log.e("utilkit", "createNewFile error:" + fileName);
                    publishProgress(DOWNLOAD_ERROR, new Exception("create file path:" + filePath + " error."));
                    return;
                }
            }
            // Opened in append mode so new bytes follow the partial ones.
            fos = new FileOutputStream(tmpFile, true);
            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder()
                    .url(downloadUrl)
                    .tag("audio");
            if (downloadedBytes > 0) {
                builder.addHeader("Range", "bytes=" + downloadedBytes
                        + "-");
            }

            Request request = builder.build();
            downloadCall = client.newCall(request);
            Response response = downloadCall.execute();
            int statusCode = response.code();
            // A server that ignores the range answers 200 with the whole file: start the file over.
            if (statusCode == 200 && downloadedBytes > 0) {
                // After truncating an append-mode stream to 0, the next writes start at the
                // beginning.
                fos.getChannel().truncate(0);
                downloadedBytes = 0;
            }
            if (statusCode >= 200 && statusCode < 300 && response.body() != null) {
                // The total size is the resume point plus the remaining bytes. Example: 400 bytes
                // on disk and a 600-byte reply give 1000, so after a first 100-byte chunk the
                // percent is 500 * 100 / 1000 = 50.
                long fileLength = downloadedBytes + response.body().contentLength();
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[4096];
                int count = -1;
                int percent = 0;
                while ((count = in.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                    downloadedBytes += count;
                    percent = (int) (downloadedBytes * 100 / fileLength);
                    publishProgress(DOWNLOAD_PROGRESS, percent);
                    // getAndSet consumes the cancel, so it stops only this loop. The short read
                    // keeps downloadedBytes below fileLength, so no status is sent.
                    if (isCancelling.getAndSet(false)) {
                        fos.flush();
                        fos.close();
                        in.close();
                        downloadCall.cancel();
                        isDownloading.set(false);
                        break;
                    }
                }
                fos.flush();
                fos.close();
                in.close();
                // Only a complete download goes on from here; a cancelled one leaves fileName.tmp
                // for the next call to resume.
                if (downloadedBytes >= fileLength) {
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (!success) {
                            Log.e("utilkit", "delete error:" + fileName);
                        }
                    }
                    // Any older file with this name was deleted just before, so the rename takes
                    // its place.
                    boolean completed = tmpFile.renameTo(file);
                    // getAndSet clears needUnZip whether or not the rename worked, and a failed
                    // rename and a failed unzip both count as failure.
                    if (fileName.endsWith(".zip") && needUnZip.getAndSet(false)) {
                        List<File> fileList = null;
                        if (completed) {
                            File des = new File(filePath);
                            try {
                                fileList = ZipUtils.unzipFile(file, des);
                            } catch (IOException e) {
                                Log.e("utilkit", "unzip error:" + fileName, e);
                            }
                        }
                        if (fileList == null) {
                            completed = false;
                        }
                    }
                    if (completed) {
                        publishProgress(DOWNLOAD_SUCCESS);
                        downloadSuccess = true;
                    } else {
                        // A failed rename leaves the .tmp file on disk, and a failed unzip leaves
                        // the zip.
                        downloadIndex.set(0);
                        publishProgress(DOWNLOAD_ERROR, new Exception("Rename file error."));
                    }
                }

            } else {
                response.close();
                // Any non-2xx reply, such as 416 for a range past the end, is reported as an
                // error, and the .tmp file stays as it was.
                downloadIndex.set(0);
                publishProgress(DOWNLOAD_ERROR, new Exception("audio server error:" + statusCode));
            }
        } catch (Throwable e) {
            // Any Throwable, including the IOException from a cancelled call, ends as
            // DOWNLOAD_ERROR.
            downloadIndex.set(0);
            Log.e("utilkit", filePath + "/" + fileName, e);
            publishProgress(DOWNLOAD_ERROR, e);
        } finally {
            // Closing again after the chunk loop closed it does nothing.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
    }
}
