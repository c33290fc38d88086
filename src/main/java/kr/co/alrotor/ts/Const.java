/*
 * Shared constants for the app: request codes, API paths, preference keys, locale codes, screen
 * ids and intent action names. Most are compile-time literals. The two base URLs and the cipher
 * key are mutable statics that stay null until initData reads them from string resources, so
 * initData must run before any code that uses them. LOCALE_LANGUAGES is filled once by the static
 * initializer when the class loads.
 */
package kr.co.alrotor.ts;

import android.content.Context;
import android.content.res.Resources;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kr.co.alrotor.ts.utils.ByteUtils;
import kr.co.alrotor.ts.utils.CryptUtils;

public class Const {
	public static final String WEB_JAVASCRIPT_INTERFACE_NAME = "TouchStarExt";
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_TERM_MODE = "term_mode";

	public static final int HTTP_STATUS_OK                       = 200;
	public static final String UTF8 = "UTF-8";
	
	/**
	 * Distinct integer codes for the request types; the CP group takes 3000 to 3003.
	 */
	public static final int HTTP_OPG_AndroidAppInstall = 2000;

	public static final int HTTP_SIMPLE_TEST                        = 1000;

	public static final int HTTP_CP_SERVICE_REG = 3000;
	public static final int HTTP_CP_MYSET       = 3001;
	public static final int HTTP_CP_SERVICE_REG2= 3002;
	public static final int HTTP_CP_MYSET2      = 3003;

	public static final String HTTP_CP_TOUCHSTAR_AUTH = "TOUCHSTAR-AUTH"    ;
	public static final String HTTP_CP_TOUCHSTAR_SECUREID = "TOUCHSTAR-SECUREID";
	public static final String HTTP_CP_TOUCHSTAR_MCODE = "TOUCHSTAR-MCODE";
	public static final String HTTP_CP_TOUCHSTAR_VER = "TOUCHSTAR-VER";		
	public static final int HTTP_CP_RANDOM_MIN = 1;
	public static final int HTTP_CP_RANDOM_MAX = 9999999;
	
	public final static String HTTP_CP_API_SERVICE_REG = "/rest/customer/servicereg";
	public final static String HTTP_CP_API_MYSET = "/rest/customer/myset";
	public final static String HTTP_OPG_SVCBEAN_AndroidAppInstall = "AndroidAppInstall";

	/**
	 * initData passes the algorithm name to CryptUtils.generateKey; the transformation string
	 * gives the full mode and padding for the cipher itself.
	 */
	public final static String HTTP_CP_CIPHER_ALGORITHM      = "DES";
	public final static String HTTP_CP_CIPHER_TRANSFORMATION = "DES/ECB/PKCS7Padding";
	
	public static Key HTTP_CP_CIPHER_KEY;
	/**
	 * initData fills both from the opg_base and cp_base string resources.
	 */
	public static String HTTP_OPG_BASEURL;
	public static String HTTP_CP_BASEURL;

	/**
	 * Stored values are looked up by these exact strings, so renaming a key leaves values saved
	 * under the old name unread.
	 */
	public static final String PREF_TOUCHSTAR = "TouchStar";
	public static final String KEY_TS_IS_FIRST    = "TouchStar_is_first";
	public static final String KEY_TS_AGREE_TERMS = "TouchStar_agree_terms";
	public static final String KEY_TS_PUSH        = "TouchStar_push";
	public static final String KEY_TS_SEC_ID      = "TouchStar_sec_id";
	public static final String KEY_TS_REG_ID      = "TouchStar_reg_id";
	public static final String KEY_TS_LATEST_MCODE= "TouchStar_latest_mcode";
	public static final String KEY_TS_IS_OPG_INSTALL = "TouchStar_is_opg_install";
	public static final String KEY_TS_TOUCH_LOCALE = "TouchStar_locale";
	public static final String KEY_TS_TOUCH_LOCALE_SAVED = "TouchStar_locale_saved";

	public static final String KEY_TS_REG_USER     = "TouchStar_reg_user"     ;
	public static final String KEY_TS_REG_USER_AGE = "TouchStar_reg_user_age" ;
	public static final String KEY_TS_REG_USER_EMAIL="TouchStar_reg_user_email" ;
	public static final String KEY_TS_REG_USER_PW  = "TouchStar_reg_user_pw"  ;
	public static final String KEY_TS_REG_USER_LOC = "TouchStar_reg_user_loc" ;
	public static final String KEY_TS_REG_USER_NICK= "TouchStar_reg_user_nick";
	public static final String KEY_TS_REG_USER_SEX = "TouchStar_reg_user_sex" ;
	
	public static final String LOCALE_STR_ENGLISH       = "en";
	public static final String LOCALE_STR_KOREA         = "ko";
	public static final String LOCALE_STR_JAPAN         = "ja";
	public static final String LOCALE_STR_CHINA         = "ch";
	public static final String DEFAULT_LOCALE_LANGUAGE  = LOCALE_STR_ENGLISH;
	public static final Locale DEFAULT_LOCALE           = Locale.ENGLISH;
	/**
	 * Keys are full Locale objects, so a lookup matches on both language and country. Locale.KOREA
	 * is ko_KR, so a Locale of plain "ko" with no country returns null. Locale.ENGLISH has no
	 * country, so it matches only plain "en".
	 */
	public static final Map<Locale, String> LOCALE_LANGUAGES = new HashMap<Locale, String>();
	public static final boolean isZXing     = false;
	public static final boolean isPortrait  = true;

	static
	{
		LOCALE_LANGUAGES.put(Locale.ENGLISH, LOCALE_STR_ENGLISH);
		LOCALE_LANGUAGES.put(Locale.JAPAN  , LOCALE_STR_JAPAN);
		LOCALE_LANGUAGES.put(Locale.KOREA  , LOCALE_STR_KOREA);
		LOCALE_LANGUAGES.put(Locale.CHINA  , LOCALE_STR_CHINA);
	}


	/**
	 * Screen identifiers 0 to 8; each value must stay unique so callers can tell the screens
	 * apart.
	 */
	public static final int ACTIVITY_APP_INTRO = 0;
	public static final int ACTIVITY_SPLASH = 1;
	public static final int ACTIVITY_AGREE_TERM = 2;
	public static final int ACTIVITY_USER_REGIST = 3;
	public static final int ACTIVITY_HOME = 4;
	public static final int ACTIVITY_QR = 5;
	public static final int ACTIVITY_SETTING = 6;
	public static final int ACTIVITY_WEB = 7;
	public static final int ACTIVITY_SUBWEB = 8;



	/**
	 * Each action name is prefixed with the app package, which keeps it distinct from other apps'
	 * actions.
	 */
	public static final String INTENT_PNS_NOTICE = "kr.co.alrotor.ts.pns.NOTICE";
	public static final String INTENT_FINISH_ALL = "kr.co.alrotor.ts.FINISH_ALL";
	public static final String INTENT_NEED_SPLASH= "kr.co.alrotor.ts.NEED_SPLASH";
	public static final String INTENT_RESTART    = "kr.co.alrotor.ts.RESTART"       ;

	/**
	 * Reads the two base URLs first, then builds the key. The cp_key string resource goes through
	 * ByteUtils.toBytes with argument 16, and the result goes with the algorithm name to
	 * CryptUtils.generateKey. The URLs are assigned before the try, so a key failure still leaves
	 * them set.
	 */
	public static void initData(Context context) {
		Const.HTTP_OPG_BASEURL = context.getResources().getString(R.string.opg_base);
		Const.HTTP_CP_BASEURL  = context.getResources().getString(R.string.cp_base);
		
		// Each failure is only printed and then swallowed, so startup goes on and
		// HTTP_CP_CIPHER_KEY stays null; code that uses the key must handle null.
		try {
			Const.HTTP_CP_CIPHER_KEY = CryptUtils.generateKey(
					Const.HTTP_CP_CIPHER_ALGORITHM, 
					ByteUtils.toBytes(context.getResources().getString(R.string.cp_key), 16));
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch(Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
}
