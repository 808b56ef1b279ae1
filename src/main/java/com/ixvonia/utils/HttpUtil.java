/*
 * Fetches HTTP resources with GET in two ways: streaming a URL into a local file while reporting
 * progress to an Android Handler, or returning the whole body as a string. getConnection opens an
 * already-connected GET connection, and the file download calls it twice: once to read the
 * declared length, then again for the body. Progress messages carry bytes read so far in arg1 and
 * the declared length in arg2. The string variant sets timeouts and returns "" when the status is
 * not 200 or the request fails.
 */
package com.ixvonia.utils;

import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * Connects before returning, so the request is sent when this returns; the caller must
	 * disconnect.
	 */
	public static HttpURLConnection getConnection(String url) throws Exception {
		HttpURLConnection con = null;
		URL u = new URL(url);
		con = (HttpURLConnection) u.openConnection();
		con.setRequestMethod("GET");
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("User-Agent", "IXVONIA REMOTE 1.06B");
		con.setDoOutput(false);
		con.setDoInput(true);
		con.setRequestProperty("Connection", "Keep-Alive");
		con.connect();
		return con;
	}

	/**
	 * Opens two connections: one only to read the declared length, then a second for the body. A
	 * length of -1 (unknown) or 32 bytes or less writes no file. On an error the file is deleted
	 * and the handler gets a message with what = -1.
	 */
	public static void HttpGet(String url, String localpath, Handler handler) {
		System.out.println("start download from :" + url);
		System.out.println("save to :" + localpath);
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		try {
			HttpURLConnection lenCon = HttpUtil.getConnection(url);
			int conLen = lenCon.getContentLength();
			// Only the length was needed from this connection, so the body is read from a second
			// connection opened below.
			lenCon.disconnect();
			System.out.println("文件的大小是:" + conLen);

			// Only download when the server reports more than 32 bytes
			if (conLen > 32) {
				InputStream is = HttpUtil.getConnection(url).getInputStream();
				bis = new BufferedInputStream(is);
				FileOutputStream fos = new FileOutputStream(localpath);
				bos = new BufferedOutputStream(fos);

				byte[] data = new byte[1024];
				int len;
				int totalRead = 0;
				// For a 2500-byte body read in full 1024-byte chunks, the handler gets arg1 =
				// 1024, 2048, then 2500, each with arg2 = 2500.
				while ((len = bis.read(data)) != -1) {
					totalRead += len;
					bos.write(data, 0, len);
					// Flushed before the progress message, since the handler checks the file once the
					// length is reached.
					bos.flush();

					if (handler != null) {
						Message msg = new Message();
						msg.arg1 = totalRead;
						msg.arg2 = conLen;
						handler.sendMessage(msg);
					}
				}
				System.out.println("下载的文件的大小是----------------------------------------------:" + conLen);
				// Repeats the final totals after end of stream, so the last values arrive twice;
				// with an empty body this is the only message, with arg1 = 0.
				if (handler != null) {
					Message msg = new Message();
					msg.arg1 = totalRead;
					msg.arg2 = conLen;
					handler.sendMessage(msg);
				}
			}

		} catch (Exception e) {
			System.out.println("下载错误：" + e.getMessage());
			e.printStackTrace();
			// Removes whatever part of the file was written, so a failed download leaves no file
			// at localpath.
			new File(localpath).delete();
			if (handler != null) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		} finally {
			// Closing bos also closes the FileOutputStream it wraps.
			try {
				if (bis != null) {
					bis.close();
				}

				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Returns "" in three cases: a non-200 status, any exception, or a body of one character or
	 * less. Otherwise it returns the body without its first character.
	 */
	public static String HttpGet(String URL1) 
	{
		String ret = "";
		System.out.println("IXVONIA:URL   "+URL1);
    	HttpURLConnection connection=null;
    	InputStream is=null;
		try 
		{
			// permitAll turns off StrictMode checks for the calling thread, so a call from the
			// main thread does not throw on network use; the policy stays set after this returns.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			URL url = new URL(URL1);
			connection = (HttpURLConnection)url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "IXVONIA REMOTE 1.06B");
			connection.setReadTimeout(25000); //milliseconds
			connection.setConnectTimeout(20000); // milliseconds
			// Starts the query
			 
			int responseCode=connection.getResponseCode();
			if(responseCode==HttpURLConnection.HTTP_OK)
			{	
				System.out.println("IXVONIA:Connected   "+URL1);
			    is = connection.getInputStream();
			    System.out.println("IXVONIA:Received   "+URL1);
				String Result = getStringFromInputStream(is);				    
				// The first character of the response is dropped
				if(Result.length() > 1)
				{
					ret=Result.substring(1);
				}			    
			}

			return ret;
		  } 
		  catch (Exception e) 
		  {
			e.printStackTrace();
		  }
		finally
		  {
			// Runs on the success and the exception path alike, after the return value is chosen.
			if (connection != null) connection.disconnect();
		  }
		  
		  // Reached only after an exception was caught above.
		  return "";
	}


	 /**
	  * Reads the stream to its end, closes it, and decodes the bytes with the platform default
	  * charset.
	  */
	 private static String getStringFromInputStream(InputStream is) throws IOException {

	   	ByteArrayOutputStream os = new ByteArrayOutputStream();

	     byte[] buffer = new byte[1024];
	     int len;
	     while ((len = is.read(buffer)) != -1) 
	          os.write(buffer, 0, len);
			   
		 is.close();
		 String state = os.toString();
		 os.close();
		 return state;
	 }
}
