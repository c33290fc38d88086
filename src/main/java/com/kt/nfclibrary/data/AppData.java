package com.kt.nfclibrary.data;

import java.util.Map;

/**
 * <pre>
 * AppData
 * </pre>
 * */
public class AppData {

	private String appName;			// - 사용자정의 앱 이름
	private String appPackage;		// - app package name
	private String appClass;		// - app class path
	private String ollehmarketUrl;	// - 올레마켓 URL
	private String marketUrl;		// - 플레이스토어 URL
	private String pid;				// - pid
	private Map<String, String> param; // - 파라미터
	
	/**
	 * @return appName
	 */
	public String getAppName() {
		return appName;
	}
	/**
	 * @return appPackage
	 */
	public String getAppPackage() {
		return appPackage;
	}
	/**
	 * @return appClass
	 */
	public String getAppClass() {
		return appClass;
	}
	/**
	 * @return ollehmarketUrl
	 */
	public String getOllehmarketUrl() {
		return ollehmarketUrl;
	}
	/**
	 * @return marketUrl
	 */
	public String getMarketUrl() {
		return marketUrl;
	}
	/**
	 * @return pid
	 */
	public String getPid() {
		return pid;
	}
	/**
	 * @return param
	 */
	public Map<String, String> getParam() {
		return param;
	}
	
	/**
	 * @param name
	 * @param packageName
	 * @param className
	 * @param ollehUrl
	 * @param marketUrl
	 * @param pid
	 * @param param
	 */
	public AppData(String name, String packageName, String className, String ollehUrl,
			String marketUrl, String pid, Map<String, String> param) {
		// Fields are set only here and have no setters.
		this.appName = name;
		this.appPackage = packageName;
		this.appClass = className;
		this.ollehmarketUrl = ollehUrl;
		this.marketUrl = marketUrl;
		this.pid = pid;
		// The map is stored as passed, and getParam returns that same map, so caller changes show
		// through.
		this.param = param;
	}
	
	
}
