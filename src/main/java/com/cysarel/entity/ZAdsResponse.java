/*
 * Holds the data of one ad as plain fields: video and landing page URLs with their cache paths,
 * values for click handling and button timing, download URLs, an app name, and one list of
 * tracking URLs for each reported event. Setters and add methods only store what they are given;
 * nothing is checked or parsed here. AdTracker starts each tracker with an empty instance and can
 * replace it through updateAdvertising.
 */
package com.cysarel.entity;

import android.text.TextUtils;

import java.util.ArrayList;

public class ZAdsResponse{
	
	private String videoUrl;
	/**
	 * The constructor replaces these null initializers with empty lists, so every tracker list,
	 * clickTrackers included, is non-null after construction.
	 */
	private ArrayList<String> videoStartPlayingTrackers = null;
	private ArrayList<String> videoEndedPlayingTrackers = null;	
	private String videoHtmlCachePath;

	private String landingPageUrl;
	private ArrayList<String> landingPagePresentedTrackers = null;
	private ArrayList<String> landingPageDismissedTrackers = null;	
	private ArrayList<String> downloadStartTrackers = null;
	private ArrayList<String> downloadFinishedTrackers = null;
	private ArrayList<String> appLaunchedTrackers = null;	
	private String landingPageCachePath;

	private ArrayList<String> clickTrackers;

	/**
	 * String values that callers can pass to getDownloadEnd as its state; this class does not
	 * check them.
	 */
	public static final String DOWNLOAD_OK = "ok";
	public static final String DOWNLOAD_CACHE = "cache";
	public static final String DOWNLOAD_ERROR = "error";
	/**
	 * Query key that getDownloadEnd appends; it is private, so only that method uses it.
	 */
	private static final String DOWNLOAD_STATE = "download_state";

	private String clickAction;
	private String clickActionUrl;
	
	private String clickTargetUrl;

	/**
	 * All three start at 0: the first two are set in the constructor, and showForceCloseBtn keeps
	 * Java's int default.
	 */
	private int showCloseBtn;
	private int showGotoStoreBtn;
	private int showForceCloseBtn;
	private String downloadStart;
	private String downloadEnd;
	private String forceClose;
	private String appName;
	
	
	public ZAdsResponse(){
		videoStartPlayingTrackers = new ArrayList<String>();
		videoEndedPlayingTrackers = new ArrayList<String>();
		
		landingPagePresentedTrackers = new ArrayList<String>();
		landingPageDismissedTrackers = new ArrayList<String>();
		downloadFinishedTrackers = new ArrayList<String>();
		appLaunchedTrackers = new ArrayList<String>();
		
		downloadStartTrackers = new ArrayList<String>();
		clickTrackers = new ArrayList<String>();

    	showCloseBtn = 0;
		showGotoStoreBtn = 0;
	}
	
	public void setVideoUrl(String url){
		videoUrl = url;
	}
	
	public void addVideoStartPlayingTracker(String url){
		videoStartPlayingTrackers.add(url);
	}
	
	public void addVideoEndedPlayingTracker(String url){
		videoEndedPlayingTrackers.add(url);
	}
	
	public void setVideoHtmlCachePath(String path){
		videoHtmlCachePath = path;
	}
	
	public void setLandingPageUrl(String url){
		landingPageUrl = url;
	}
	
	public void addLandingPagePresentedTracker(String url){
		landingPagePresentedTrackers.add(url);
	}
	
	public void addLandingPageDismissedTracker(String url){
		landingPageDismissedTrackers.add(url);
	}
		
	public void addDownloadFinishedTracker(String url){
		downloadFinishedTrackers.add(url);
	}
	
	public ArrayList<String> getDownloadStartTrackers() {
		return downloadStartTrackers;
	}

	public void addDownloadStartTracker(String url){
		downloadStartTrackers.add(url);
	}
	
	public void addAppLaunchedTracker(String url){
		appLaunchedTrackers.add(url);
	}

	public void setLandingPageCachePath(String path){
		landingPageCachePath = path;
	}

	public void setClickAction(String action){
		clickAction = action;
	}
	
	public void setClickActionUrl(String url){
		clickActionUrl = url;
	}	
	
	public void addClickTracker(String url){
		clickTrackers.add(url);
	}
	
	/**
	 * Returns the live list, so a caller's changes are seen by every later reader of this
	 * response; the other list getters behave the same way.
	 */
	public ArrayList<String> getClickTrackers(){
		return clickTrackers;
	}
	
	/********************** 一些getter方法 **********************/
	public String getVideoUrl(){
		return videoUrl;
	}
	
	public ArrayList<String> getVideoStartPlayingTrackers(){
		return videoStartPlayingTrackers;
	}
	
	public ArrayList<String> getVideoEndedPlayingTrackers(){
		return videoEndedPlayingTrackers;
	}
	
	public String getVideoHtmlCachePath(){
		return videoHtmlCachePath;
	}
	
	public String getLandingPageUrl(){
		return landingPageUrl;
	}
	
	public ArrayList<String> getLandingPagePresentedTrackers(){
		return landingPagePresentedTrackers;
	}
	
	public ArrayList<String> getLandingPageDismissedTrackers(){
		return landingPageDismissedTrackers;
	}
		
	public ArrayList<String> getDownloadFinishedTrackers(){
		return downloadFinishedTrackers;
	}
		
	public ArrayList<String> getAppLaunchedTrackers(){
		return appLaunchedTrackers;
	}
	
	public String getLandingPageCachePath(){
		return landingPageCachePath;
	}
	
	public String getClickActionUrl(){
		return clickActionUrl;
	}
	
	public String getAppName(){
		return appName;
	}
	
	public void setAppName(String appName){
		this.appName = appName;
	}
    
	/**
	 * True only when clickAction equals builtin_system exactly; a null or unset action gives
	 * false. clickAction has no getter, so this check is its only read.
	 */
	public boolean isBuiltinSystem() {
		return TextUtils.equals(clickAction, "builtin_system");
	}
	
	public void setClickTargetUrl(String clickTargetUrl) {
		this.clickTargetUrl = clickTargetUrl;
	}
	
	public String getClickTargetUrl() {
		return this.clickTargetUrl;
	}

	public int getShowCloseBtn() {
		return showCloseBtn;
	}

	public void setShowCloseBtn(int second) {
		this.showCloseBtn = second;
	}

	public int getShowGotoStoreBtn() {
		return showGotoStoreBtn;
	}

	public void setShowGotoStoreBtn(int second) {
		this.showGotoStoreBtn = second;
	}

	public int getShowForceCloseBtn() {
		return showForceCloseBtn;
	}

	public void setShowForceCloseBtn(int second) {
		this.showForceCloseBtn = second;
	}

	public void setDownloadStart(String url) {
		this.downloadStart = url;
	}

	public String getDownloadStart() {
		return this.downloadStart;
	}
	
	public void setDownloadEnd(String url) {
		this.downloadEnd = url;
	}

	/**
	 * Appends the state without encoding: with downloadEnd a?b=1 and state DOWNLOAD_OK the result
	 * is a?b=1&download_state=ok. If setDownloadEnd was never called, the result starts with null.
	 */
	public String getDownloadEnd(String state) {
		return this.downloadEnd + "&" + DOWNLOAD_STATE + "=" + state;
	}
	
	public void setForceClose(String forceClose) {
		this.forceClose = forceClose;
	}
	
	public String getForceClose() {
		return this.forceClose;
	}
	
}
