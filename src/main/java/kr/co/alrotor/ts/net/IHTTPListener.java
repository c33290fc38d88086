/*
 * Callbacks HTTPManager invokes on the main thread before and after each request.
 */
package kr.co.alrotor.ts.net;

public interface IHTTPListener {
    public void onHTTPRequestStart();
    public void onHTTPResult(int command, Object result);
}
