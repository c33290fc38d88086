package com.kt.nfclibrary.data;

/**
 * <pre>
 * WebData
 * </pre>
 * */
public class WebData {

	/**
	 * Set only by the constructor. There is no setter.
	 */
	private String url;

	/**
	 * @return url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 */
	public WebData(String url) {
		this.url = url;
	}
	
	
}
