/*
 * Streams a file as an OkHttp request body labelled image/png and reports upload progress to a
 * listener on the Android main thread. The constructor calls onStart at once. writeTo then copies
 * the file in 2048-byte chunks. After each chunk it posts a ProgressRunnable, which turns the
 * running byte count into a percentage and calls onComplete at 100 or onProgress below it.
 */
package com.beldevio.android.appexe.core;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class ProgressFileBody extends RequestBody {

    private File file;
    private ProgressListener listener;

    public ProgressFileBody(File file, ProgressListener listener) {
        this.file = file;
        this.listener = listener;
        listener.onStart();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("image/png");
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    /**
     * Example: a 5000-byte file is written as 2048, 2048 and 904 bytes, which posts 40, 81 and
     * then 100; the 100 calls onComplete. The file length is read once, before the loop.
     */
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        long fileLength = file.length();
        byte[] buffer = new byte[2048];
        FileInputStream in = new FileInputStream(file);
        long transferred = 0;
        try {
            int read;
            Handler handler = new Handler(Looper.getMainLooper());
            while ((read = in.read(buffer)) != -1) {
                transferred += read;
                sink.write(buffer, 0, read);
                handler.post(new ProgressRunnable(transferred, fileLength));
            }
            // An empty file posts no progress runnables, so onComplete is posted here instead.
            if (transferred == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete();
                    }
                });
            }
        } finally {
            in.close();
        }

    }

    private class ProgressRunnable implements Runnable {
        private long bytesWritten;
        private long totalBytes;

        public ProgressRunnable(long bytesWritten, long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        @Override
        public void run() {
            try {
                // The division truncates. A zero totalBytes throws ArithmeticException, which is
                // reported through onError.
                int progress = (int) ( bytesWritten * 100L / totalBytes);
                if (progress == 100) {
                    listener.onComplete();
                } else {
                    listener.onProgress(progress);
                }
            } catch (ArithmeticException e) {
                listener.onError();
                e.printStackTrace();
            }

        }
    }

    public interface ProgressListener {
        void onComplete();
        void onError();
        void onStart();
        void onProgress(int progress);
    }
}
