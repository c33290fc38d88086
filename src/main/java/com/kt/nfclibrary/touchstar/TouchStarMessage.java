package com.kt.nfclibrary.touchstar;

import com.kt.nfclibrary.data.UserData;
import com.kt.nfclibrary.net.CryptoService;
import com.kt.nfclibrary.record.McodeRecord;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * CREATE TOUCHSTAR MESSAGES
 *
 */
public class TouchStarMessage {

	private CryptoService cs = new CryptoService();

    /**
     * CREATE REGISTRATION MESSAGE
     * @param mcode
     * @param phoneNumber
     * @param userData
     * @return 터치스타 등록 메시지
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     */
    protected String createRegistrationMessage(McodeRecord mcode, String phoneNumber, UserData userData) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    	StringBuilder builder = new StringBuilder();
    	builder.append("{")
    		.append("\"code_id\": \"").append(escape(parseMcode(mcode))).append("\", ")
    		.append("\"secure_id\": \"").append(cs.getHash(phoneNumber)).append("\", ")
    		.append("\"pkg_version\": \"1.0.5\", ")
    		.append("\"name\": \"").append(escape(userData.name)).append("\", ")
    		.append("\"nickname\": \"").append(escape(userData.nickName)).append("\", ")
    		.append("\"region\": \"").append(escape(userData.area)).append("\", ")
    		.append("\"age\": \"").append(escape(userData.age)).append("\", ")
    		.append("\"email\": \"").append(escape(userData.email)).append("\", ")
    		.append("\"sex\": \"").append(escape(userData.sex)).append("\", ")
    		.append("\"password\": \"").append(cs.getHash(userData.password)).append("\"}");

        return builder.toString();
    }

    /**
     * CREATE CONFIRM MEASSGE
     * @param mcode
     * @param phoneNumber
     * @return TouchStar user confirm message
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    
    protected String createConfirmMessage(McodeRecord mcode, String phoneNumber) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    	StringBuilder builder = new StringBuilder();
    	builder.append("{")
    		.append("\"code_id\": \"").append(escape(parseMcode(mcode))).append("\", ")
    		.append("\"secure_id\": \"").append(cs.getHash(phoneNumber)).append("\", ")
    		.append("\"pkg_version\": \"1.0.5\"}");

        return builder.toString();
    }

    /**
     * GET MCODE ID (the part after "urn:mcode:id:")
     * @param mcode
     * @return mcode id, or null if the record holds no mcode URN
     */
    private String parseMcode(McodeRecord mcode) {
        String mCode = null;
        if (mcode.mcode != null && mcode.mcode.startsWith("urn:mcode:id:")) {
            mCode = mcode.mcode.substring(13);
        }
        
        return mCode;
    }

    /**
     * Escapes a value for use inside a JSON string literal (null becomes "null").
     */
    private String escape(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
