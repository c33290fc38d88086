/*
 * Actions a web screen offers its navigation bar and script bridge.
 */
package kr.co.alrotor.ts.ui.scenes.web;

public interface IWebContainer {

	void setScreenMode(boolean on);
	
	void goBack();
	
	void goForward();
	
	void goHome();
	
	void reload();
	
	void setting();
	
	void moveToSubWeb(String url);
}
