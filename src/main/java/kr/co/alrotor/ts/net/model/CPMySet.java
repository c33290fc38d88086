/*
 * Request model for the CP MySet call; writeJSON produces the JSON that HTTPManager encodes and
 * posts, and nothing is parsed back into it.
 */
package kr.co.alrotor.ts.net.model;

import kr.co.alrotor.ts.net.CPElement;
import kr.co.alrotor.ts.trace.Tracer;

import org.json.JSONException;
import org.json.JSONObject;

public class CPMySet extends BaseModel {
    public String mcode = "";
    public String secure_id = "";
    public String token_id = "";
    /**
     * These defaults are sent unless the caller overwrites them.
     */
    public String push_set_yn = "Y";
    public String device_type = "2";

    @Override
    public String writeJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(CPElement.MCODE, mcode);
            json.put(CPElement.SECURE_ID, secure_id);
            json.put(CPElement.TOKEN_ID, token_id);
            json.put(CPElement.PUSH_SET_YN, push_set_yn);
            json.put(CPElement.DEVICE_TYPE, device_type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Tracer.d("writeJSON : " + json.toString());
        // JSONObject.put with a null value removes the key, so a field set to null is left out of
        // the body instead of sent as null.
        return json.toString();
    }

    @Override
    public void parseJSON(JSONObject json) {

    }
}
