/*
 * Response model for CP calls, holding the result code and error reason read from the decoded JSON
 * reply.
 */
package kr.co.alrotor.ts.net.model;

import kr.co.alrotor.ts.net.CPElement;
import kr.co.alrotor.ts.trace.Tracer;

import org.json.JSONException;
import org.json.JSONObject;

public class CPResult extends BaseModel {
    public String Result;
    public String Reason_err;

    @Override
    public String writeJSON() {
        return null;
    }

    @Override
    public void parseJSON(JSONObject json) {
        Tracer.d("parseJSON : " + json.toString());

        try {
            // getString throws on a missing key, so without Result both fields stay null, and
            // without Reason_err only Result is set.
            Result = json.getString(CPElement.RESULT);
            Reason_err = json.getString(CPElement.REASON_ERR);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
