/*
 * Keeps app settings and the registered user's profile as key/value pairs in one private
 * SharedPreferences file named "TouchStar", read and written through paired static getters and
 * setters that share nothing but that file and its key strings. Getters return "" or false for a
 * key that was never written, so callers cannot tell an unset value from a stored empty or false
 * one. Setters write with commit, so the value is stored before the method returns. The two locale
 * pairs store a language string rather than a Locale and map it back through
 * Const.LOCALE_LANGUAGES, falling back to Const.DEFAULT_LOCALE when no entry matches.
 */
package kr.co.alrotor.ts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.kt.nfclibrary.data.UserData;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kr.co.alrotor.ts.Const;
import kr.co.alrotor.ts.trace.Tracer;

/**
 * @brief Private Preferences Getter & Setter Utilities
 * 
 */
public class Prefs {

	/**
	 * @brief getSecID
	 * @param context
	 * @return security code
	 */
	public static String getSecID( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    // The key is read twice, once for the trace and once for the return value; both use the same
    // "" default.
    Tracer.d ("getSecID : " + _pref.getString ("TouchStar_sec_id", ""));

    return _pref.getString ("TouchStar_sec_id", "");

	}

	/**
	 * @brief setSecID
	 * @param context
	 * @param _secID - security code
	 */
	public static void setSecID( Context context, String _secID) {

    Tracer.d ("setSecID : " + _secID);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putString ("TouchStar_sec_id", _secID);
    // commit writes on the calling thread before returning, so a getSecID right after this call
    // sees the new value.
    _editor.commit ();

	}

	/**
	 * @brief getRegID
	 * @param context
	 * @return reg Id
	 */
	public static String getRegID( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("getRegID : " + _pref.getString ("TouchStar_reg_id", ""));

    // Defaults to "", the same value returned after setRegID stored an empty string.
    return _pref.getString ("TouchStar_reg_id", "");

	}

	/**
	 * @brief setRegID
	 * @param context
	 * @param _regID - regId
	 */
	public static void setRegID( Context context, String _regID) {

    Tracer.d ("setRegID : " + _regID);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putString ("TouchStar_reg_id", _regID);
    _editor.commit ();

	}

	/**
	 * @brief isOPGAppInstall
	 * @param context
	 * @return is OPG Application installed
	 */
	public static boolean isOPGAppInstall( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("isOPGAppInstall : " + _pref.getBoolean ("TouchStar_is_opg_install", false));

    // Defaults to false, so a fresh install reports false here until setOPGAppInstall(context,
    // true) has run.
    return _pref.getBoolean ("TouchStar_is_opg_install", false);

	}

	/**
	 * @brief setOPGAppInstall
	 * @param context
	 * @param _is - is installed
	 */
	public static void setOPGAppInstall( Context context, boolean _is) {

    Tracer.d ("setOPGAppInstall : " + _is);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putBoolean ("TouchStar_is_opg_install", _is);
    _editor.commit ();

	}

	/**
	 * @brief isFirst
	 * @param context
	 * @return is first launching
	 */
	public static boolean isFirst( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("isFirst : " + _pref.getBoolean ("TouchStar_is_first", false));

    // Also defaults to false, so a fresh install does not read as a first launch by itself; a
    // caller has to store true with setFirst for this to return true.
    return _pref.getBoolean ("TouchStar_is_first", false);

	}

	/**
	 * @brief setFirst
	 * @param context
	 * @param _is - is first launching
	 */
	public static void setFirst( Context context, boolean _is ) {

    Tracer.d ("setFirst : " + _is);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putBoolean ("TouchStar_is_first", _is);
    _editor.commit ();

	}

	/**
	 * @brief isAgreeTerms
	 * @param context
	 * @return is agree terms
	 */
	public static boolean isAgreeTerms( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("isAgreeTerms : " + _pref.getBoolean ("TouchStar_agree_terms", false));

    // Stays false until setAgreeTerms(context, true) is committed, so consent must be stored
    // explicitly.
    return _pref.getBoolean ("TouchStar_agree_terms", false);

	}

	/**
	 * @brief setAgreeTerms
	 * @param context
	 * @param _is - is agree terms
	 */
	public static void setAgreeTerms( Context context, boolean _is ) {

    Tracer.d ("setAgreeTerms : " + _is);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putBoolean ("TouchStar_agree_terms", _is);
    _editor.commit ();

	}

	/**
	 * @brief isRegUser
	 * @param context
	 * @return is registed user
	 */
	public static boolean isRegUser( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("isRegUser : " + _pref.getBoolean ("TouchStar_reg_user", false));

    // Defaults to false, so an unregistered device and one where setRegUser(false) was called look
    // the same.
    return _pref.getBoolean ("TouchStar_reg_user", false);

	}

	/**
	 * @brief setRegUser
	 * @param context
	 * @param _is - is registed user
	 */
	public static void setRegUser( Context context, boolean _is ) {

    Tracer.d ("setRegUser : " + _is);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putBoolean ("TouchStar_reg_user", _is);
    _editor.commit ();

	}

	/**
	 * @brief getUserInfo
	 * @param context
	 * @return return user information if registered yet
	 */
	public static UserData getUserInfo( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("getUserInfo : Name = " + _pref.getString ("TouchStar_reg_user_name", ""));
    Tracer.d ("getUserInfo : Nick = " + _pref.getString ("TouchStar_reg_user_nick", ""));
    Tracer.d ("getUserInfo : Email= " + _pref.getString ("TouchStar_reg_user_email", ""));
    Tracer.d ("getUserInfo : Area = " + _pref.getString ("TouchStar_reg_user_loc", ""));
    Tracer.d ("getUserInfo : Age  = " + _pref.getString ("TouchStar_reg_user_age", ""));
    Tracer.d ("getUserInfo : Sex  = " + _pref.getString ("TouchStar_reg_user_sex", ""));

    // Each field falls back to "" on its own, so a partly written profile yields a UserData with
    // empty strings in the missing fields rather than nulls.
    UserData _user = new UserData();
    _user.name = _pref.getString ("TouchStar_reg_user_name", "");
    _user.nickName = _pref.getString ("TouchStar_reg_user_nick", "");
    _user.email = _pref.getString ("TouchStar_reg_user_email", "");
    _user.area = _pref.getString ("TouchStar_reg_user_loc", "");
    _user.age = _pref.getString ("TouchStar_reg_user_age", "");
    _user.sex = _pref.getString ("TouchStar_reg_user_sex", "");
    // The password is loaded into the returned object but left out of the traces above.
    _user.password = _pref.getString ("TouchStar_reg_user_pw", "");

    return _user;

	}

	/**
	 * @brief setUserInfo
	 * @param context
	 * @param name - user name
	 * @param nick - user nick name
	 * @param email - user eamil
	 * @param loc - user location
	 * @param age - user age
	 * @param sex - user sex
	 * @param pw - user password
	 */
	public static void setUserInfo( Context context, String name, String nick, String email, String loc, String age, String sex, String pw ) {

    // Six of the seven fields are traced; the password is not.
    Tracer.d ("setUserInfo : ");
    Tracer.d ("\tname : " + name);
    Tracer.d ("\tnick : " + nick);
    Tracer.d ("\temail : " + email);
    Tracer.d ("\tloc : " + loc);
    Tracer.d ("\tage : " + age);
    Tracer.d ("\tsex : " + sex);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    // All seven keys go through one editor and one commit, so they are stored as one write rather
    // than one key at a time.
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putString ("TouchStar_reg_user_name", name);
    _editor.putString ("TouchStar_reg_user_nick", nick);
    _editor.putString ("TouchStar_reg_user_email", email);
    _editor.putString ("TouchStar_reg_user_loc", loc);
    _editor.putString ("TouchStar_reg_user_age", age);
    _editor.putString ("TouchStar_reg_user_sex", sex);
    _editor.putString ("TouchStar_reg_user_pw", pw);
    _editor.commit ();

	}

	/**
	 * @brief getMCode
	 * @param context
	 * @return latest member code
	 */
	public static String getMCode( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("getMCode : " + _pref.getString ("TouchStar_latest_mcode", ""));

    // Defaults to "" when no member code has been stored yet.
    return _pref.getString ("TouchStar_latest_mcode", "");

	}

	/**
	 * @brief setMCode
	 * @param context
	 * @param mcode - member code
	 */
	public static void setMCode( Context context, String mcode ) {

    Tracer.d ("setMCode : " + mcode);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putString ("TouchStar_latest_mcode", mcode);
    _editor.commit ();

	}

	/**
	 * @brief isPush
	 * @param context
	 * @return is push setting on
	 */
	public static boolean isPush( Context context ) {

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    Tracer.d ("isPush : " + _pref.getBoolean ("TouchStar_push", false));

    // Defaults to false, so push reads as off until setPush(context, true) is stored.
    return _pref.getBoolean ("TouchStar_push", false);

	}

	/**
	 * @brief setPush
	 * @param context
	 * @param _is - is push setting on
	 */
	public static void setPush( Context context, boolean _is ) {

    Tracer.d ("setPush : " + _is);

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    _editor.putBoolean ("TouchStar_push", _is);
    _editor.commit ();

	}

	/**
	 * @brief getTouchLocale
	 * @param context
	 * @return stored locale, or the default locale if none matches
	 */
	public static Locale getTouchLocale( Context context ) {

    // Resolution order: a stored "TouchStar_locale" language wins; otherwise the device default
    // locale's language from Const.LOCALE_LANGUAGES; otherwise "en" when the default locale is
    // null.
    String _language = "en";
    Locale _locale = Locale.getDefault ();

    if ( null != _locale ) {

      Tracer.d ("Locale.getDefault : " + _locale.getCountry());
      // Map.get returns null when the device locale is not a key, and that null then becomes the
      // fallback passed to getString below.
      _language = Const.LOCALE_LANGUAGES.get(_locale);
      Tracer.d ("Locale.getDefault Language : " + _language);

    }

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    // A previously stored language overrides whatever was derived from the device locale.
    _language = _pref.getString("TouchStar_locale", _language);

    Iterator<Map.Entry<Locale, String>> iterator = Const.LOCALE_LANGUAGES.entrySet().iterator();

    _locale = null;
    // Reverse lookup by value: the first entry, in the map's iteration order, whose language
    // equals _language is used; if _language is null, equals is false for every entry and nothing
    // matches.
    while ( iterator.hasNext() ) {

      Map.Entry<Locale, String> _entry = iterator.next();

      if ( _entry.getValue().equals(_language) ) {

        Tracer.d ("find getTouchLocale : " + _entry.getKey());
        _locale = _entry.getKey();
        break;

      }

    }

    // Reached when the language string has no entry in the map, for example when both the stored
    // key and the device-derived lookup gave null.
    if ( null == _locale ) {

      Tracer.d ("getTouchLocale : " + Const.DEFAULT_LOCALE);
      _locale = Const.DEFAULT_LOCALE;

    }

    return _locale;

	}

	/**
	 * @brief setTouchLocale
	 * @param context
	 * @param locale
	 */
	public static void setTouchLocale( Context context, Locale locale ) {

    Tracer.d ("setTouchLocale : " + Const.LOCALE_LANGUAGES.get(locale));

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    // For a locale missing from LOCALE_LANGUAGES, get returns null and putString with null removes
    // the key, so getTouchLocale then falls back to the device-derived language.
    _editor.putString ("TouchStar_locale",  Const.LOCALE_LANGUAGES.get(locale));
    _editor.commit ();

	}

	/**
	 * @brief getTouchLocaleSaved
	 * @param context
	 * @return saved locale, or the default locale if none matches
	 */
	public static Locale getTouchLocaleSaved( Context context ) {

    String _language = "en";
    // The fallback comes from getTouchLocale, so the chain is the stored "TouchStar_locale_saved"
    // value, then the current touch locale's language, then Const.DEFAULT_LOCALE.
    Locale _locale = getTouchLocale(context);

    if ( null != _locale ) {

      // If getTouchLocale returned a DEFAULT_LOCALE that is not a key in the map, this gives null
      // and the scan below ends at DEFAULT_LOCALE again.
      _language = Const.LOCALE_LANGUAGES.get ( _locale );

    }

    SharedPreferences _pref = context.getSharedPreferences("TouchStar", Context.MODE_PRIVATE);
    // "TouchStar_locale_saved" is a separate key from "TouchStar_locale"; each is written only by
    // its own setter, so the two can hold different languages.
    _language = _pref.getString("TouchStar_locale_saved", _language);

    Iterator<Map.Entry<Locale, String>> _iterator = Const.LOCALE_LANGUAGES.entrySet().iterator();

    _locale = null;

    while ( true == _iterator.hasNext () ) {

      Map.Entry<Locale, String> _entry = _iterator.next ();

      // Same first-match reverse lookup as in getTouchLocale; a null _language matches no entry.
      if ( _entry.getValue ().equals ( _language ) ) {

        Tracer.d ("getTouchLocaleSaved : " + _entry.getKey ());
        _locale = _entry.getKey ();
        break;

      }

    }

    if ( null == _locale ) {

      Tracer.d ("getTouchLocaleSaved : " + Const.DEFAULT_LOCALE);
      _locale = Const.DEFAULT_LOCALE;

    }

    return _locale;

	}

	/**
	 * @brief setTouchLocaleSaved
	 * @param context
	 * @param locale
	 */
	public static void setTouchLocaleSaved( Context context, Locale locale ) {

    Tracer.d ("setTouchLocaleSaved : " + Const.LOCALE_LANGUAGES.get(locale));

    SharedPreferences _pref = context.getSharedPreferences ("TouchStar", Context.MODE_PRIVATE);
    SharedPreferences.Editor _editor = _pref.edit ();
    // As in setTouchLocale, a locale with no map entry stores null, which removes this key and
    // makes the getter fall back to the current touch locale.
    _editor.putString ("TouchStar_locale_saved",  Const.LOCALE_LANGUAGES.get(locale));
    _editor.commit ();

	}

}
