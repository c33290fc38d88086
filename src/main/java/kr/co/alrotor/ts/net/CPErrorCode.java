/*
 * Maps CP result codes, a one-letter prefix followed by a number, to localized message strings and
 * tells success from error; only the exact code G000 counts as success.
 */
package kr.co.alrotor.ts.net;

import android.content.Context;
import android.content.res.Resources;

import kr.co.alrotor.ts.R;

public class CPErrorCode {
    public static final int CP_SUCCESS = 0;
    public static final String HTTP_CP_SUCCESS = "G000";

    public static final String HTTP_CP_ERR_PREFIX_CLIENT = "C";
    public static final String HTTP_CP_ERR_PREFIX_SERVER = "G";
    public static final String HTTP_CP_ERR_PREFIX_HUB = "N";

    public static final int CP_ERR_NOT_REGIST_USER = 301;  // 등록되지 않은 회원

    public static final int CP_ERR_FAILED_REQUEST = 399;  // 처리할 수 없는 서비스 요청

    public static String getErrorMsg(Context context, String code) {
        Resources res = context.getResources();

        if (HTTP_CP_SUCCESS.equals(code)) {
            return res.getString(R.string.cp_success);
        }

        // Drops the prefix letter and parses the rest, so G301 gives 301; a null or empty code, or
        // a non-numeric tail, throws here.
        int err = Integer.parseInt(code.substring(1));

        if (code.startsWith(HTTP_CP_ERR_PREFIX_SERVER)) {
            switch (err) {
                case CP_ERR_NOT_REGIST_USER:
                    return res.getString(R.string.cp_err_g301);

                case CP_ERR_FAILED_REQUEST:
                    return res.getString(R.string.cp_err_g399);
            }

        } else if (code.startsWith(HTTP_CP_ERR_PREFIX_CLIENT)) {

        } else if (code.startsWith(HTTP_CP_ERR_PREFIX_HUB)) {

        }

        // Any prefix or number without a case above, such as G302 or C301, falls through to the
        // unknown-error message.
        return res.getString(R.string.cp_err_unknown);
    }

    /**
     * True for every code except exactly G000, including null.
     */
    public static boolean isError(String code) {
        if (HTTP_CP_SUCCESS.equals(code)) {
            return false;
        }

        return true;
    }
}
