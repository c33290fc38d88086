/*
 * Builds a TouchStar confirm or registration request body from an mcode record and the device's
 * line-1 number, posts it as JSON to an endpoint picked from isConfirm and isReal, and reports the
 * result through HubCallback. Callers first get a body from touchStarRegistration or
 * touchStarConfirm, then pass it to touchStartStart with the matching isConfirm flag. A status of
 * "200" in the reply ends in hubData(null), any other status in hubError with a mapped code, and
 * any I/O failure in NFC_STAR_TIMEOUT. The writer and reader are fields so the finally block can
 * close them.
 */
package com.kt.nfclibrary.touchstar;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kt.nfclibrary.HubCallback;
import com.kt.nfclibrary.NFCConst;
import com.kt.nfclibrary.data.UserData;
import com.kt.nfclibrary.record.McodeRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TOUCHSTAR NETWORK CONNECTOR
 *
 */
public class TouchStarNetwork {

    /**
     * Milliseconds, applied separately to connecting and to reading, so each phase may wait up to
     * 10 seconds.
     */
    private static final int TIME_OUT = 10000;

    private static final String CONFIRM_REAL_URL = "https://openapi.nfc.example/ts/user/check";
    private static final String CONFIRM_TEST_URL = "https://openapi-test.nfc.example/ts/user/check";
    private static final String REGISTRATION_REAL_URL = "https://openapi.nfc.example/ts/user/add";
    private static final String REGISTRATION_TEST_URL = "https://openapi-test.nfc.example/ts/user/add";

    
    private HubCallback hubCallback;
    private String phoneNumber;
    /**
     * True selects the production URLs in getSpec, false the test URLs.
     */
    private boolean isReal;
    
    private TouchStarMessage touchStarMessage = new TouchStarMessage();
    private BufferedReader bufferedReader;
    private OutputStreamWriter outputStreamWriter;

    /**
     * TouchStarNetwork Class Initializer (Constructor)
     * @param context Context
     * @param hubCallback HubServiceCallback
     * @param isReal Real or Fake Server
     */
    public TouchStarNetwork(Context context, HubCallback hubCallback, boolean isReal) {
        this.hubCallback = hubCallback;
        this.isReal = isReal;
        // The number is read once here and reused for every message, where TouchStarMessage hashes
        // it into secure_id.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = tm.getLine1Number();
    }

    /**
     * TOUCHSTART REGISTRATION
     * @param mcode
     * @param userData
     * @return registration message
     */
    public String touchStarRegistration(McodeRecord mcode, UserData userData)
    {
        // Stays null when building the message throws; the exception is only logged, so callers
        // must handle a null body.
        String registerMessage = null;
        try {
            registerMessage = touchStarMessage.createRegistrationMessage(mcode, phoneNumber, userData);
        } catch (UnsupportedEncodingException e) {
            Log.e("NFCLibrary", "", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("NFCLibrary", "", e);
        }

        return registerMessage;
    }

    /**
     * CONFIRM REGISTRATION
     * @param mcode
     * @return connfirm registration message
     */
    public String touchStarConfirm(McodeRecord mcode) {
        // Null when hashing or encoding fails, as in touchStarRegistration.
        String confirmMessage = null;

        try {
            confirmMessage = touchStarMessage.createConfirmMessage(mcode, phoneNumber);
        } catch (UnsupportedEncodingException e) {
            Log.e("NFCLibrary", "", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("NFCLibrary", "", e);
        }

        return confirmMessage;
    }

    /**
     * START TOUCHSTAR COMMUNICATION
     * @param message
     * @param isConfirm
     */
    public void touchStartStart(String message, boolean isConfirm) {
        try {
            URL url = new URL(getSpec(isConfirm));

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            
            // hubConnected fires as soon as a connection object exists, before anything is sent,
            // so a later hubError can follow it for the same call.
            if (conn != null) {
            	hubCallback.hubConnected();
            }
            
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept-Type", "application/json");

            // The body must be written before getInputStream, which completes the request; an HTTP
            // error status makes getInputStream throw IOException, which lands in networkFail.
            outputStreamWriter = new OutputStreamWriter(conn.getOutputStream());
            outputStreamWriter.write(message);
            outputStreamWriter.flush();
            
            bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            // Lines are joined without separators, which leaves a JSON reply parseable.
            while ((line = bufferedReader.readLine()) != null) {
            	builder.append(line);
            }
            parseJson(builder.toString());
            
        } catch (SocketTimeoutException e) {
        	// Timeouts and all other I/O errors report the same NFC_STAR_TIMEOUT code.
        	networkFail();
        } catch (IOException e) {
        	networkFail();
        } finally {
			// Errors while closing are ignored so they cannot trigger a second callback.
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
			}
		}
    }

    private void networkFail() {
        hubCallback.hubError(NFCConst.NFC_STAR_TIMEOUT);
    }

    private String getSpec(boolean isConfirm) {
        String spec;

        if (isConfirm) {
            spec = isReal ? CONFIRM_REAL_URL : CONFIRM_TEST_URL;
        } else {
            spec = isReal ? REGISTRATION_REAL_URL : REGISTRATION_TEST_URL;
        }

        return spec;
    }

	/**
	 * A reply without "status" or with invalid JSON makes getString or the constructor throw,
	 * which reports -1.
	 */
	private void parseJson(String str) {
		try {
			JSONObject jsonObj = new JSONObject(str);
			String status = jsonObj.getString("status");
			if ("200".equals(status)) {// TouchStar puts the HTTP success code into the json status
				hubCallback.hubData(null);
			} else {
				checkStatus(jsonObj);
			}
		} catch (JSONException e) {
			Log.e("NFCLibrary", "", e);
			hubCallback.hubError(-1L);
		} catch (NumberFormatException e) {
			Log.e("NFCLibrary", "", e);
			hubCallback.hubError(-1L);
		}
	}

	/**
	 * A non-numeric status throws NumberFormatException from parseInt, caught in parseJson as -1;
	 * a numeric status not listed, such as "4000", keeps errCode at -1. For example "5102" reports
	 * NFC_STAR_EXPIRED.
	 */
	private void checkStatus(JSONObject jsonObj) throws JSONException, NumberFormatException {
		String status = jsonObj.optString("status");
		long errCode = -1L;
		if (status != null) {
			switch (Integer.parseInt(status)) {
			case 5001:
				errCode = NFCConst.NFC_STAR_NOTREGISTERED;
				break;
			case 5002:
				errCode = NFCConst.NFC_STAR_FAILREGISTER;
				break;
			case 5101:
				errCode = NFCConst.NFC_STAR_NOCONTENTS;
				break;
			case 5102:
				errCode = NFCConst.NFC_STAR_EXPIRED;
				break;
			case 5000:
				errCode = NFCConst.NFC_STAR_ERR_CONNECT;
				break;
			case 3201:
				errCode = NFCConst.NFC_STAR_UNKNOWNTAG;
				break;
			}
		}
		hubCallback.hubError(errCode);
	}
}
