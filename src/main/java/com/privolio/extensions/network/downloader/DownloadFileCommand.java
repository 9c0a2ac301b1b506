/*
 * execute opens an HTTP connection, creates the folder and copies the body in 8 KiB blocks,
 * sending RESULT_PROGRESS each time the whole percentage changes. It ends with RESULT_FINISHED
 * unless it was cancelled, or with RESULT_FAILED on any IOException, and the payload of either is
 * null. A cancel stops the copy at the next block without any final result, and the bytes written
 * so far stay in the file.
 */
package com.privolio.extensions.network.downloader;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.privolio.extensions.helpers.serviceHelper.BaseCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into destFolder/fileName, reporting progress as a percentage of fileSize.
 */
public class DownloadFileCommand extends BaseCommand {

    private final String mUrl;
    private final String mDestFolder;
    private final String mFileName;
    /**
     * The expected size in bytes; progress is computed against it, not against the response's own
     * length.
     */
    private final long mFileSize;

    public DownloadFileCommand(String url, String destFolder, String fileName, long fileSize) {
        mUrl = url;
        mDestFolder = destFolder;
        mFileName = fileName;
        mFileSize = fileSize;
    }

    @Override
    public void execute(ResultReceiver receiver) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
            try {
                File folder = new File(mDestFolder);
                // mkdirs' result isn't checked; if the folder can't be made, FileOutputStream
                // throws FileNotFoundException, which ends in RESULT_FAILED.
                folder.mkdirs();
                // HttpURLConnection throws an IOException here for an error status such as 404, so
                // that also ends in RESULT_FAILED.
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(new File(folder, mFileName));
                try {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    int lastProgress = -1;
                    int count;
                    // Cancellation is checked before each read, so a cancel takes effect within
                    // one block.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        downloaded += count;
                        // The multiplication happens first, in long: 4096 of 10000 bytes gives
                        // 409600 / 10000 = 40, whereas dividing first would give 0.
                        int progress = (int) (downloaded * 100 / mFileSize);
                        // lastProgress starts at -1, so the first block always reports, and a 10
                        // MB file of about 1280 blocks sends at most about 101 reports.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            Bundle payload = new Bundle();
                            payload.putInt(EXTRA_PROGRESS, progress);
                            receiver.send(RESULT_PROGRESS, payload);
                        }
                    }
                } finally {
                    // Both streams are closed whether the copy ends normally, by cancel or by an
                    // exception.
                    out.close();
                    in.close();
                }
            } finally {
                // In the outer finally, so the connection is released even when creating the
                // folder or the streams fails.
                connection.disconnect();
            }
            // After a cancel no final result is sent; ServiceHelper has already removed the
            // request.
            if (!isCancelled()) {
                receiver.send(RESULT_FINISHED, null);
            }
        } catch (IOException e) {
            receiver.send(RESULT_FAILED, null);
        }
    }
}
