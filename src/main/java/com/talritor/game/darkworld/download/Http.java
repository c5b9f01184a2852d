/*
 * Posts a parameter string to a server and passes the reply to a callback. The parameter is
 * XXTEA-encrypted, Base64-encoded and sent as a transData form field. From the reply, the first
 * eight characters are skipped and the rest is decrypted. SubJsonString pulls one field's value
 * out of a JSON-like string by plain text scanning.
 */
package com.talritor.game.darkworld.download;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xxtea.XXTEA;

public class Http {
	public static void GetDataFromServer(String param, HttpCallback cb) {
		// Uses a fixed default server address.
		GetDataFromServer(param, cb, "http://server.example:11000");
	}

	/**
	 * param is sent as the request parameter; reqUrl is the address. The callback runs on the main
	 * thread and gets null on any failure.
	 */
	public static void GetDataFromServer(final String param, final HttpCallback cb, final String reqUrl) {

		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... params) {
				
				InputStream in 							 = null;
				OutputStream out 						 = null;
				ByteArrayOutputStream bai = null;
				try {
					URL url = new URL(reqUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.connect();
					out = conn.getOutputStream();
					// params[0] is the param given to execute.
					String content = transParam(params[0]);
					out.write(content.getBytes("UTF-8"));
					out.flush();
					
					//将返回的输入流转换成字符串
					in = conn.getInputStream();
					byte[] buf = new byte[2048];
					bai = new ByteArrayOutputStream();
					int len = 0;  
					while ((len = in.read(buf)) != -1) {  
						bai.write(buf, 0, len);
					} 
					String buffer = bai.toString("UTF-8");
					bai.close();
					bai = null;
					// A reply shorter than the eight-character prefix gives null.
					if(buffer.length()<8){
						return null;
					}else{
						return XXTEA.decryptBase64StringToString(buffer.substring(8), "XXTEA_KEY_PLACEHOLDER");
					}		
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					if(bai!=null){
						try { bai.close();} catch (Exception e) {}
					}
					if(out!=null){
						try { out.close();} catch (Exception e) {}
					}
					if(in!=null){
						try { in.close();} catch (Exception e) {}
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				cb.onComplete(s);
			}
		}.execute(param);
	}

	private static String transParam(String param) throws Exception {
		int paramLength = param.length();
		if (paramLength == 0){
			return "";
		}else{
			String transParam = XXTEA.encryptToBase64String(param.getBytes("UTF-8"), "XXTEA_KEY_PLACEHOLDER");
			// Example: a 12-character param gives "transData=00000012" followed by the Base64
			// ciphertext; the length counts chars, not bytes.
			transParam = String.format("transData=%08d%s", paramLength, transParam);
			return transParam;
		}
			
	}

	/**
	 * Returns the text after "target": up to the first comma with quotes stripped, or a whole
	 * braced object; a missing key or a value with no later comma gives "".
	 */
	public static String SubJsonString(String str, String target) {
		int s = 0;
		String t = "\"" + target + "\":";
		int ti = str.indexOf(t);
		if (ti >= 0) {
			String temp = str.substring(ti + t.length());
			if (temp.charAt(0) == '{') {
				int len = temp.length();
				int plusL = 0;
				// plusL tracks nesting depth: a '}' at depth 0 closes the object, and if none is
				// found the whole remainder is returned.
				for (int i = 1; i < len; ++i) {
					if (plusL == 0 && temp.charAt(i) == '}') {
						temp = temp.substring(0, i + 1);
						s = 1;
						break;
					} else if (temp.charAt(i) == '{') {
						plusL++;
					} else if (temp.charAt(i) == '}') {
						plusL--;
					}
				}
				return temp;
			}
			int len = temp.length();
			for (int i = 1; i < len; ++i) {
				if (temp.charAt(i) == ',') {
					if (temp.charAt(0) == '"') {
						s = 1;
					}
					// Example: for "abc",... the comma is at 5 and s is 1, giving abc; for 42,...
					// the result is 42.
					temp = temp.substring(s, i - s);
					return temp;
				}
			}
			return "";
		}
		return "";
	}
}
