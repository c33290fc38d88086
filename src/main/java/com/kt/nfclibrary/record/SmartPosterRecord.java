/*
 * Holds a smart poster's title and URL. The constructor takes the title first, then the URL.
 */
package com.kt.nfclibrary.record;

public class SmartPosterRecord {
	public String posterTitle;
	public String posterUrl;
	
	public String getPosterUrl() {
		return posterUrl;
	}
	public String getPosterTitle() {
		return posterTitle;
	}
	
	public SmartPosterRecord(String posterTitle, String posterUrl) {
		this.posterTitle = posterTitle;
		this.posterUrl = posterUrl;
	}
}
