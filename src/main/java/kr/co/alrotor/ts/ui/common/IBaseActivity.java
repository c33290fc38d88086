/*
 * Contract for moving between screens by id, restarting the app, or exiting it, optionally after
 * confirmation.
 */
package kr.co.alrotor.ts.ui.common;

public interface IBaseActivity {

	// methods ***********************************************

	void moveToScene(int scene, Object data, long waitTime,
			boolean popPrevActivity);

	void applicationRestart();

	void applicationExit(final boolean confirm);

}
