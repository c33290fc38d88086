/*
 * Holds the RESULT and MSG values read from the plain-text OPG reply, one key per line.
 */
package kr.co.alrotor.ts.net.model;

import kr.co.alrotor.ts.net.OPGElement;
import kr.co.alrotor.ts.trace.Tracer;

import org.json.JSONObject;

public class OPGResult extends BaseModel {
    public String RESULT;
    public String MSG;

    @Override
    public String writeJSON() {
        return null;
    }

    @Override
    public void parseJSON(JSONObject json) {

    }

    public void parseResult(String result) {
        Tracer.d("parseResult : " + result);
        String[] params = result.split("\\r?\\n");

        for (int ii = 0; ii < params.length; ii++) {
            if(params[ii].startsWith(OPGElement.RESULT)) {
                // Strips the key plus one separator character, so RESULT=OK gives OK; a later
                // matching line overwrites an earlier one, and a bare RESULT line throws.
                RESULT = params[ii].substring(OPGElement.RESULT.length()+1);
            } else if(params[ii].startsWith(OPGElement.MSG)) {
                MSG = params[ii].substring(OPGElement.MSG.length()+1);
            }
        }
    }
}
