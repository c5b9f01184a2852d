/*
 * Lets concurrent downloads of one path share an outcome: the first caller registers a lock under
 * the path, and later callers block in getResult until setResult stores the result and wakes them.
 * Both static methods use the class monitor.
 */
package com.talritor.game.darkworld.download;

import java.util.HashMap;

class AsyncLock{
	
	private static HashMap<String,AsyncLock> lockInstMap = new HashMap<String,AsyncLock>();
	
	private DownloadAsync async = null;
	private boolean result = false;
	private boolean done = false;

	public synchronized void setResult(boolean result) {
		this.result = result;
		done = true;
		notifyAll();
	}
	
	/**
	 * Blocks until setResult has been called, then returns the value it set.
	 */
	public synchronized boolean getResult(){
		try {
			while (!done) {
				wait();
			}
		} catch (Exception e) {
		}
		return result;
	}
	
	
	public void setPercent(float percent) {
		if(async!=null){
			async.setDownloadPercent(percent);
		}
	}
	
	/**
	 * Returns {lock, "Y"} when the path is already registered; otherwise it registers a new lock
	 * and returns {lock, ""}.
	 */
	public static Object[] setDowningFile(String path, DownloadAsync async) {
		synchronized (AsyncLock.class) {
			AsyncLock al = lockInstMap.get(path);
			Object[] result;
			if (al != null) {
				if (al.async == null) {
					al.async = async;
				}
				result = new Object[] { al, "Y" };
			} else {
				al = new AsyncLock();
				al.async = async;
				lockInstMap.put(path, al);
				result = new Object[] { al, ""};
			}
			return result;
		}
	}
	
	public static synchronized void removeAsync(String path){
		lockInstMap.remove(path);
	}
	
}
