/*
 * Fetches game resource files over HTTP on a background thread and reports to Lua through the
 * cocos2d-x bridge. Each file is downloaded and, if it is a zip archive, unpacked. An empty ".chk"
 * marker file then lets later requests skip it. AsyncLock joins concurrent requests for one path,
 * so only the first downloads and the rest wait for its result. Failed attempts are retried by
 * recursion. Progress and completion reach Lua on the GL thread, and only when an activity was
 * given.
 */
package com.talritor.game.darkworld.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class DownloadAsync extends AsyncTask<String, String, Boolean> {

	private DecimalFormat percentFormat = new DecimalFormat("#.######");

	private Cocos2dxActivity activity = null;
	private String[] paths;
	private String path;
	private boolean showProgress = false;
	
	/**
	 * Batch mode: with no activity there are no Lua callbacks, and doInBackground downloads every
	 * listed path.
	 */
	public DownloadAsync(String[] paths) {
		this.paths = paths;
	}

	/**
	 * Single-file mode: the path comes from execute's first argument, and showProgress decides
	 * whether progress percentages are forwarded.
	 */
	public DownloadAsync(Cocos2dxActivity activity,boolean showProgress) {
		this.activity = activity;
		this.showProgress = showProgress;
	}
	
	public void setDownloadPercent(float percent) {
		// Example: 0.25 formats as "0.25", with at most six decimal places kept; publishProgress
		// hands the string to onProgressUpdate on the main thread.
		this.publishProgress(percentFormat.format(percent));
	}

	
	@Override
	protected Boolean doInBackground(String... params) {
		
		if (activity == null) {
			String destFileRoot = params[0];
			String urlFileRoot = params[1];
			for (String path : paths) {
				downloadOneFile(path, destFileRoot, urlFileRoot, null,0);
			}
			// Batch mode reports true whatever the per-file results were.
			return true;
		} else {
			path = params[0];
			// Params here are path, destination root and URL pattern, in that order; passing this
			// routes progress through the shared lock.
			return downloadOneFile(path, params[1], params[2], showProgress?this:null,0);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (activity != null) {
			final String percent = values[0];
			// The Lua bridge is called on the GL thread, and any exception it throws is dropped.
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onFileDownloadProgress", percent);
					} catch (Exception e) {
						
					}
				}
			});
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (activity != null) {
			final String callFunc = result ? "onFileDownLoadSucc" : "onFileDownLoadFail";
			activity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					try {
						// path is the value set in doInBackground, so Lua learns which file
						// finished.
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(callFunc, path);
					} catch (Exception e) {
						
					}
				}
			});
		}
	}
	
	private static boolean isInsideDir(File file, String canonicalDir) throws IOException {
		String filePath = file.getCanonicalPath();
		// The separator suffix keeps a sibling such as /data/ab from matching the directory
		// /data/a.
		String dirPrefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
		return filePath.equals(canonicalDir) || filePath.startsWith(dirPrefix);
	}

	/**
	 * Returns true when the file is already marked or was fetched. failTimes counts earlier
	 * attempts and the method gives up once it exceeds 3, so at most five attempts run (0 through
	 * 4).
	 */
	private static boolean downloadOneFile(String path, String destFileRoot, String urlFileRoot, DownloadAsync da, int failTimes) {

		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream fo = null;
		File outFile = null;
		ZipInputStream zis = null;
		ArrayList<File> canDelete = new ArrayList<File>();
		
		String newPath = path;
		String writePath = destFileRoot;
		if (!writePath.endsWith("/")) {
			writePath = writePath + "/";
		}
		// The marker uses the requested path, not the rewritten zip path, so an archive is marked
		// under the name that was asked for.
		File checkFile = new File(writePath + path + ".chk");
		if(checkFile.exists()){
			return true;
		}
		Object[] downingResult = AsyncLock.setDowningFile(newPath, da);
		AsyncLock inst = (AsyncLock)downingResult[0];
		// Another caller is already fetching this path, so wait for its result and return it.
		if(downingResult[1]=="Y"){
			return inst.getResult();
		}
		try {
			// Example: "ui/hero/hero.ExportJson" becomes "ui/hero.zip", so the archive of the
			// parent directory is fetched instead.
			if (newPath.endsWith(".ExportJson")) {
				newPath = newPath.substring(0, newPath.lastIndexOf("/"));
				newPath += ".zip";
			}
			// urlFileRoot is a format pattern whose %s receives the relative path.
			String url = String.format(urlFileRoot, newPath);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.setDoInput(true);
			conn.connect();
			int length = conn.getContentLength();
			if(length==0)
				length = 1;
			in = conn.getInputStream();
			outFile = new File(writePath + newPath);
			if (!outFile.exists()) {
				outFile.getParentFile().mkdirs();
			}
			fo = new FileOutputStream(outFile);
			byte[] buf = new byte[1024];
			int len = 0;
			float count = 0;
			while ((len = in.read(buf)) != -1) {
				fo.write(buf, 0, len);
                count+=len;
                // An unknown length (-1) gives no fraction to report.
                if (length > 0) {
                	inst.setPercent(count / length);
                }
			}
			fo.close();
			fo = null;
			in.close();
			in = null;
			conn.disconnect();
			conn = null;
			if (newPath.endsWith(".zip")) {
				// Entries are unpacked next to the archive, so "ui/hero.zip" fills ui/ under the
				// destination root.
				String unZipDir = outFile.getParent();
				if (!unZipDir.endsWith(File.separator)) {
					unZipDir += File.separator;
				}
				String unZipRoot = new File(unZipDir).getCanonicalPath();
				zis = new ZipInputStream(new FileInputStream(outFile));
				ZipEntry entry = zis.getNextEntry();
				while (entry != null) {
					File outZisFile = new File(unZipDir + entry.getName());
					// Entry names are resolved against the canonical unpack root, and an entry
					// that resolves outside it aborts this attempt.
					if (!isInsideDir(outZisFile, unZipRoot)) {
						throw new IOException("Zip entry outside of target directory: " + entry.getName());
					}
					if (entry.isDirectory()) {
						outZisFile.mkdirs();
					} else {
						try {
							File pf = outZisFile.getParentFile();
							if (!pf.exists()) {
								pf.mkdirs();
							}
							fo = new FileOutputStream(outZisFile);
							while ((len = zis.read(buf)) != -1) {
								fo.write(buf, 0, len);
							}
							fo.flush();
						} finally {
							if (fo != null) {
								fo.close();
							}
							fo = null;
						}
						canDelete.add(outZisFile);
					}
					zis.closeEntry();
					entry = zis.getNextEntry();
				}
				zis.close();
				zis = null;
			} else {
				// A plain file stays where it was fetched; only an unpacked archive is removed below.
				outFile = null;
			}
			// Wakes any callers waiting on this path before the marker is written.
			inst.setResult(true);
			try {
				// marks the file as downloaded
				checkFile.createNewFile();
			} catch (Exception e) {
			}
			return true;
		} catch (Exception e) {
			// failures are retried below
		} finally {
			// Runs on success and failure alike. Removing the entry lets the retry below register
			// a fresh lock, and the delete removes a zip after unpacking or a partial download
			// after a failure.
			AsyncLock.removeAsync(path);
			if (outFile != null) {
				outFile.delete();
			}
			if (fo != null) {
				try {
					fo.close();
				} catch (Exception e) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Only reached after an exception: files already unpacked by the failed attempt are
		// removed.
		for(File file : canDelete){
			try {
				file.delete();
			} catch (Exception e) {
			}
		}
		if(failTimes>3){
			inst.setResult(false);
			return false;
		}else{
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
			// The retry's result is also stored on this attempt's lock, so callers waiting on it
			// are woken.
			boolean retried = downloadOneFile(path, destFileRoot, urlFileRoot,da, failTimes + 1);
			inst.setResult(retried);
			return retried;
		}
	}
}
