/*
 * Pairs an optional AppData with an optional WebData through plain getters and setters; either
 * stays null until it is set.
 */
package com.kt.nfclibrary.data;

/**
 * <pre>
 * MCodeData
 * </pre>
 * */
public class MCodeData {

	private AppData appData;
	private WebData webData;
	
	
	public AppData getAppData() {
		return appData;
	}
	public void setAppData(AppData appData) {
		this.appData = appData;
	}
	public WebData getWebData() {
		return webData;
	}
	public void setWebData(WebData webData) {
		this.webData = webData;
	}
}
