/*
 * Runs background work on one shared pool of four threads and sends tracking requests whose
 * results are not used. Each report is its own queued task: it opens the URL with a two second
 * connect timeout, triggers the request, disconnects without reading a body, and only logs
 * failures. The list form sends each URL in turn and does nothing for a null or empty list.
 */
package com.cysarel.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncTaskTool {
	private static String TAG = "AsyncTaskTool";
	private Executor mExecutor;
	private static AsyncTaskTool instance;
	
	public static synchronized AsyncTaskTool getInstance(){
		if(instance == null){
			instance = new AsyncTaskTool();
		}
		return instance;
	}
	
	private AsyncTaskTool(){
		mExecutor = Executors.newFixedThreadPool(4);
	}
	
	public void execute(Runnable runnable){
		mExecutor.execute(runnable);
	}
	
	public void reportURL(List<String> tpReportUrls) {
		if (tpReportUrls == null || tpReportUrls.isEmpty()) {
			return;
		}
		for (String tpReportUrl : tpReportUrls) {
			reportURL(tpReportUrl);
		}
	}
	
	public void reportURL(String tpReportUrl) {
		// The timestamp is added on the calling thread before queuing, so it records when the
		// report was asked for. The URL is assumed to have a query already: a?x=1 becomes
		// a?x=1&client_timestamp=<millis>.
		final String thirdUrlWithTimestamp = tpReportUrl + "&client_timestamp=" + System.currentTimeMillis();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(thirdUrlWithTimestamp);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(2 * 1000);
					// No body is read. getContentLength() is what makes the request actually go
					// out (with doInput off, the JVM's HttpURLConnection never sends it).
					conn.getContentLength();//触发实际的网络请求
					conn.disconnect();
				} catch (Exception e) {
					PALog.d(TAG, "third part report error:", e);
				}
			}
		});
	}
	
	public void reportAppsflyer(String tpReportUrl, final String userAgent) {
		final String thirdUrlWithTimestamp = tpReportUrl + "&client_timestamp=" + System.currentTimeMillis();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(thirdUrlWithTimestamp);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					// Same request as reportURL except that it sends the caller's User-Agent
					// header.
					conn.setRequestProperty("User-Agent", userAgent);
					conn.setInstanceFollowRedirects(true);
					conn.setConnectTimeout(2 * 1000);
					conn.getContentLength();//触发实际的网络请求
					conn.disconnect();
				} catch (Exception e) {
					PALog.d(TAG, "report appsflyer error:", e);
				}
			}
		});
	}
}
