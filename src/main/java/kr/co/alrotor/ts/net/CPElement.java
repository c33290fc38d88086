/*
 * JSON key names for CP messages: CPMySet writes the request keys into its body, and CPResult
 * reads Result and Reason_err from the decoded reply.
 */
package kr.co.alrotor.ts.net;

public class CPElement {
    public static final String RESULT = "Result";
    public static final String REASON_ERR = "Reason_err";
    public static final String MCODE = "mcode";
    public static final String SECURE_ID = "secure_id";
    public static final String TOKEN_ID = "token_id";
    public static final String PUSH_SET_YN = "push_set_yn";
    public static final String DEVICE_TYPE = "device_type";
}
