/*
 * Downloads a file whose location and MD5 hash come from a JSON info URL passed in the "url"
 * extra, then opens the update screen if the hash matches. onCreate starts a thread that runs
 * StartDownload, which fetches the JSON with "path" and "hash" and starts DownloadThread.
 * DownloadThread saves the file to a fixed name under Consts.INCOMING_DIR and reports progress to
 * the handler. The handler updates the progress views and calls DownloadFinish once, either when
 * the download is complete or when a negative code arrives. DownloadFinish checks the MD5 and
 * opens MdbUpdateActivity on a match or MdbUpdateSelectActivity otherwise.
 */
package com.ixvonia.hifimanremote.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvonia.devices.Device;
import com.ixvonia.hifimanremote.R;
import com.ixvonia.utils.App;
import com.ixvonia.utils.Consts;
import com.ixvonia.utils.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity  extends AppCompatActivity {
    private static final String TAG = "DNLD";
    /**
     * Static flag that is reset in StartDownload and set in DownloadFinish, so extra completion
     * messages do not call DownloadFinish again.
     */
    private static Boolean DownloadFinished = false;
    /**
     * Bound to the constructing thread's looper, so progress messages are handled on the main
     * thread where views can be updated.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // arg1 is the amount downloaded, arg2 the total and what a status code.
            int downloadSize = msg.arg1;
            int totalSize = msg.arg2;
            int progressCode = msg.what;
            ProgressBar progressBar;
            progressBar = findViewById(R.id.pbDownload);
            progressBar.setMin(0);
            progressBar.setMax(totalSize);
            progressBar.setProgress(downloadSize);
            TextView downloadStatus = findViewById(R.id.tvDownloadStatus);
            downloadStatus.setText(String.format(context.getString(R.string.download_process),downloadSize, totalSize));
            // A message counts as the end if a positive amount has reached the total, or if the
            // code is negative. For example, 0 of 0 is not the end, 500 of 500 is, and what = -1
            // ends the download whatever the sizes are.
            if((downloadSize>=totalSize && downloadSize>0) || progressCode < 0)
            {
                Log.d(TAG,"Handler :"+downloadSize+" , "+totalSize);
                if(!DownloadFinished)
                {
                    DownloadFinish();
                }
            }
        }};
    private String infoUrl ="";
    private String fileUrl ="";
    private String fileHash ="";
    private final Context context = this;

    public DownloadActivity()
    {

    }
    private void StartDownload()
    {
        Log.d(TAG,"Start Download : " + infoUrl);
        DownloadFinished =false;
        // Runs on the background thread started in onCreate. If the JSON lacks "path" or "hash",
        // the exception is only printed and no download thread starts.
        String result = HttpUtil.HttpGet(infoUrl);
        try {
            JSONObject jsonObjectPost = new JSONObject( result);
            fileUrl = jsonObjectPost.getString("path");
            fileHash=jsonObjectPost.getString("hash");
            new Thread(new DownloadThread()).start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public class DownloadThread implements Runnable
    {
        @Override
        public void run() {

            // The handler is passed in so HttpUtil can send the progress messages handled above.
            HttpUtil.HttpGet(fileUrl,Consts.INCOMING_DIR+"IXVONIA0.DAT", handler);

        }
    }
    private void DownloadFinish()
    {
        DownloadFinished =true;
        Log.d(TAG,"Download Finished : "+ infoUrl);
        Log.d(TAG,"Expect Hash: " + fileHash);
        Log.d(TAG,"Get Hash: " + fileMD5(new File(Consts.INCOMING_DIR+"IXVONIA0.DAT")));
        // Exact string match against fileMD5's lowercase hex, so the hash in the JSON must use the
        // same format.
        if(fileHash.equals(fileMD5(new File(Consts.INCOMING_DIR+"IXVONIA0.DAT"))))
        {
            Toast.makeText(this.context, context.getString(R.string.download_success), Toast.LENGTH_LONG).show();
            Intent i = new Intent(context, MdbUpdateActivity.class);
            // Marks the update as manual and clears the error flag before MdbUpdateActivity reads
            // them.
            App.ConnectedDevice.mdbUpdateType = Device.UpdateType.Manual;
            App.ConnectedDevice.mdbUpdatingError =false;
            context.startActivity(i);
        }
        else
        {
            Toast.makeText(this.context, context.getString(R.string.download_failed), Toast.LENGTH_LONG).show();
            Intent i = new Intent(context, MdbUpdateSelectActivity.class);
            context.startActivity(i);
        }
        // Drops any queued progress messages so none are handled after finish.
        handler.removeCallbacksAndMessages(null);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        infoUrl=getIntent().getStringExtra("url");
        // The info request runs on a thread of its own, off the main thread.
        if (!infoUrl.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    StartDownload();
                }
            }).start();}

    }
    public static String fileMD5(File file) {
        // Reads the file in 8192-byte chunks, so it never loads the whole file into memory.
        int bufferSize = 8192;
        String ret = "";

        MessageDigest messageDigest = null;
        try {
            byte[] buffer = new byte[bufferSize];
            // 获取MD5摘要对象
            messageDigest = MessageDigest.getInstance("MD5");
            // 输入流
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                int len = 0;
                while ((len = fileInputStream.read(buffer)) != -1) {
                    messageDigest.update(buffer,0,len);
                }
            }
            byte[] results = messageDigest.digest();

            // 将摘要转换为十六进制字符串
            StringBuilder stringBuilder = new StringBuilder(2*results.length);
            for (byte result : results) {
                // Masks the signed byte to 0..255, and values under 16 get a leading zero; for
                // example, 0x0A becomes "0a", so the 16-byte MD5 always gives 32 characters.
                int value = (int) result & 0xff;
                if (value < 16) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(value));
            }
            ret = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is rethrown unchecked, while a read error is printed and the
            // method returns an empty string.
            throw new RuntimeException("NoSuchAlgorithmException",e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UnsupportedEncodingException",e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

}
