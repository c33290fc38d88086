/*
 * OPG names: the first seven are form parameter names HTTPManager sends, while RESULT and MSG are
 * line prefixes OPGResult looks for in the reply.
 */
package kr.co.alrotor.ts.net;

public class OPGElement {
    public static final String CP_ID = "CP_ID";
    public static final String AUTH_KEY = "AUTH_KEY";
    public static final String SVCBEAN = "SVCBEAN";
    public static final String APP_ID = "APP_ID";

    public static final String USER_ID = "USER_ID";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String PUSH_TYPE = "PUSH_TYPE";

    public static final String RESULT = "RESULT";
    public static final String MSG = "MSG";
}
