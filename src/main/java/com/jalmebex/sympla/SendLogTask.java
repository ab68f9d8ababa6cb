/*
 * Zips the participants database and the log files into the cache directory in the background,
 * posts the archive to the log server, and reports success or failure with a toast. onPreExecute
 * hides the send button behind the updating layout, and showSendResult reverses that once the
 * result arrives. sendLogFile returns 1 only when zipping succeeded and the upload finished
 * without an exception. zipLogFiles returns 1 once the archive is closed, even if some inputs were
 * missing.
 */
package com.jalmebex.sympla;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.jalmebex.sympla.R;

import com.jalmebex.sympla.logging.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SendLogTask extends AsyncTask<String, Void, Integer> {

    final HelpActivity activity;

    public SendLogTask(HelpActivity helpActivity) {
        this.activity = helpActivity;
    }

    public int sendLogFile() {
        // Stays 0 unless the upload below finishes, and showSendResult reports 0 as an error.
        int result = 0;
        final Context context = activity.getApplicationContext();
        File filesDir = context.getFilesDir();
        final File zipDir = context.getCacheDir();
        final String logFileOnFileSystem = zipDir + "/SYMPLA_LOG.zip";

        // Files are added in the order listed and a missing one is skipped, so the archive can
        // hold anywhere from none to all four entries.
        int r = zipLogFiles(
                new String[] {
                        "/data/data/br.com.jalmebex.sympla/databases/PARTICIPANTS",
                        filesDir + "/SYMPLA_LOG02.TXT",
                        filesDir + "/SYMPLA_LOG01.TXT",
                        filesDir + "/SYMPLA_LOG.TXT"
                },
                logFileOnFileSystem
        );
        if (r > 0) {
            File logSympla = new File(zipDir, "SYMPLA_LOG.zip");
            try {
                HttpClient http = new DefaultHttpClient();
                // The server base comes from the logs.server system property when it is set, with
                // a built-in fallback.
                HttpPost httpPost = new HttpPost(System.getProperty("logs.server", "https://logs.example") + "/backend/site/receiveCheckinAppLog");
                // This header carries the archive name the server sees, built from the current
                // local time and the logger's device id.
                httpPost.setHeader("FILE_NAME", "SYMPLA_LOG_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(new Date()) + "_" + Logger.getDeviceId() + ".zip");
                // A length of -1 means unknown, so with chunked transfer the file is streamed
                // without a declared size.
                InputStreamEntity reqEntity = new InputStreamEntity(new FileInputStream(logSympla), -1);
                reqEntity.setContentType("binary/octet-stream");
                reqEntity.setChunked(true); // Send in multiple parts if needed
                httpPost.setEntity(reqEntity);
                HttpResponse response = http.execute(httpPost);
                HttpEntity responseEntity = response.getEntity();
                String respStr = EntityUtils.toString(responseEntity).trim();
                // The zip is deleted only after a response arrives; on an exception it stays in
                // the cache until the next send overwrites it.
                logSympla.delete();
                Logger.logMessage("response received=" + respStr);
                result = 1;
            } catch (Exception e) {
                Logger.logException("Error sending log file to acme ", e);
            }
        }
        return result;
    }

    //método para compactar
    public int zipLogFiles(String[] _files, String zipFileName) {
        // Writes each existing path as one entry, copying 2048 bytes at a time. A file that fails
        // to open or read is logged and skipped. The method returns 0 only when the zip file
        // cannot be created or closed.
        FileOutputStream dest = null;
        try {
            dest = new FileOutputStream(zipFileName);
        } catch (FileNotFoundException e) {
            Logger.logException("Error creating zip file", e);
            return 0;
        }
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte data[] = new byte[2048];
        for (int i = 0; i < _files.length; i++) {
            try {
                if (new File(_files[i]).exists()) {
                    FileInputStream fi = new FileInputStream(_files[i]);
                    Logger.logMessage("opening file=" + _files[i]);

                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                    // The entry name is the text after the last slash, so ".../SYMPLA_LOG01.TXT"
                    // becomes "SYMPLA_LOG01.TXT".
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            } catch (Exception e) {
                Logger.logException("Error opening file=" + _files[i], e);
            }
        }
        try {
            // Closing writes the zip's central directory; if that fails the archive is unusable,
            // so 0 is returned.
            out.close();
        } catch (IOException e) {
            Logger.logException("Error closing file=" + zipFileName, e);
            return 0;
        }
        Logger.logMessage("finish!!=" + zipFileName);
        return 1;
    }

    @Override
    protected Integer doInBackground(String ... useless) {
        return sendLogFile();
    }

    @Override
    protected void onPostExecute(Integer result) {
        showSendResult(result);
    }

    protected void showSendResult(int result) {
        Button btSend = (Button) activity.findViewById(R.id.buttonSendLog);
        LinearLayout updatingLayout = (LinearLayout) activity.findViewById(R.id.layoutLogUpdating);

        updatingLayout.setVisibility(View.GONE);
        btSend.setVisibility(View.VISIBLE);
        // The result is 0 or 1 here, and 0 gives the error toast.
        if (result <= 0) {
            Toast.makeText(activity.getApplicationContext(), "Error!!!!.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity.getApplicationContext(), "Arquivo enviado com sucesso!.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPreExecute() {
        Button btSend = (Button) activity.findViewById(R.id.buttonSendLog);
        //get the loading layout.
        LinearLayout updatingLayout = (LinearLayout) activity.findViewById(R.id.layoutLogUpdating);

        updatingLayout.setVisibility(View.VISIBLE);
        btSend.setVisibility(View.GONE);
    }
}
