/*
 * Defines NFC status codes and turns them into localized messages. The codes sit in separate
 * bands: 0 is success, 1 to 33 cover init, parameter, tag and connection errors, 256 to 261 cover
 * service results, 512 is an unexpected mcode type, and 65536 and up are app-side refusals.
 * getErrorMsg maps a code to a string resource, and isError treats every nonzero code as a
 * failure.
 */
package kr.co.alrotor.ts.ktnfc;

import android.content.Context;
import android.content.res.Resources;

import kr.co.alrotor.ts.R;

public class NFCErrorCode {
	public static final int NFC_SUCCESS          = 0;
	public static final int NFC_ERR_INIT         = 1;
	public static final int NFC_ERR_PARAM        = 2;
	public static final int NFC_ERR_UNSUPPORTED  = 16;
	public static final int NFC_ERR_NDEF_TAG     = 17;
	public static final int NFC_ERR_READONLY     = 18;
	public static final int NFC_ERR_FORMATABLE   = 19;
	public static final int NFC_ERR_TAG_LOST     = 20;
	public static final int NFC_ERR_CONNECT      = 32;
	public static final int NFC_ERR_LINKAGE      = 33;
	public static final int NFC_STAR_TIMEOUT     = 256;
	public static final int NFC_STAR_NOTREGISTERED=257;
	public static final int NFC_STAR_FAILREGISTER =258;
	public static final int NFC_STAR_NOCONTENTS  = 259;
	public static final int NFC_STAR_EXPIRED     = 260;
	public static final int NFC_STAR_UNKNOWNTAG	 = 261;

	public static final int NFC_ERR_MCODE_TYPE   = 512; // MCODE TYPE이 예상치 못한 타입

	/**
	 * The app-level codes start at 65536, above every lower band, so they cannot clash with those
	 * values.
	 */
	public static final int NFC_APP_EMPTY_USERINFO = 65536; // 유저정보 없을 때.
	public static final int NFC_APP_REJECTED_REQUEST = 65537;
	public static final int NFC_APP_SUPPORT_ONLY_TOUCHSTAR = 65538; // 터치 기기외에는 구동 불가.

	/**
	 * Needs the Context only to reach Resources. Any code without its own case falls to the
	 * default and gets the nfc_err_unknown string; this includes NFC_SUCCESS, so getErrorMsg(ctx,
	 * 0) returns the unknown-error text. A new constant added without a case here gives the same
	 * result.
	 */
	public static String getErrorMsg(Context context, int code) {
		String msg = null;
		Resources res = context.getResources();

		switch (code) {
			case NFC_ERR_INIT:
			msg = res.getString(R.string.nfc_err_init);
			break;
			
			case NFC_ERR_PARAM:
			msg = res.getString(R.string.nfc_err_param);
			break;
			
			case NFC_ERR_UNSUPPORTED:
			msg = res.getString(R.string.nfc_err_unsupported);
			break;
			
			case NFC_ERR_NDEF_TAG:
			msg = res.getString(R.string.nfc_err_ndef_tag);
			break;
			
			case NFC_ERR_READONLY:
			msg = res.getString(R.string.nfc_err_readonly);
			break;
			
			case NFC_ERR_FORMATABLE:
			msg = res.getString(R.string.nfc_err_formatable);
			break;
			
			case NFC_ERR_TAG_LOST:
			msg = res.getString(R.string.nfc_err_tag_lost);
			break;
			
			case NFC_ERR_CONNECT:
			msg = res.getString(R.string.nfc_err_connect);
			break;
			
			case NFC_ERR_LINKAGE:
			msg = res.getString(R.string.nfc_err_linkage);			
			break;
			
			case NFC_STAR_TIMEOUT:
			msg = res.getString(R.string.nfc_star_timeout);
			break;	
			
			case NFC_STAR_NOTREGISTERED:
			msg = res.getString(R.string.nfc_star_notregistrered);	
			break;	
			
			case NFC_STAR_FAILREGISTER:
			msg = res.getString(R.string.nfc_star_failregister);
			break;	
			
			case NFC_STAR_NOCONTENTS:
			msg = res.getString(R.string.nfc_star_nocontents);
			break;	
			
			case NFC_STAR_EXPIRED:
			msg = res.getString(R.string.nfc_star_expired);
			break;	
			
			case NFC_STAR_UNKNOWNTAG:
			msg = res.getString(R.string.nfc_star_unknowntag);
			break;
			
			case NFC_ERR_MCODE_TYPE:
			msg = res.getString(R.string.nfc_err_mcode_type);
			break;
			
			case NFC_APP_EMPTY_USERINFO:
			msg = res.getString(R.string.nfc_app_empty_userinfo);
			break;
			
			case NFC_APP_REJECTED_REQUEST:
			msg = res.getString(R.string.nfc_app_rejected_request);
			break;
			
			case NFC_APP_SUPPORT_ONLY_TOUCHSTAR:
			msg = res.getString(R.string.support_only_touchstar);
			break;			
			
			default:
			msg = res.getString(R.string.nfc_err_unknown);
		}

		return msg;
	}

	/**
	 * Compares only against NFC_SUCCESS: isError(0) is false, while isError(16) and an undefined
	 * value such as 999 both return true.
	 */
	public static boolean isError(int code) {
		boolean isError = false;

		if (NFC_SUCCESS != code) {
			isError = true;
		}

		return isError;
	}
}
