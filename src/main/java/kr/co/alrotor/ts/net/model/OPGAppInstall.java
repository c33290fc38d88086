/*
 * Parameter holder for the OPG app-install request; HTTPManager reads seven of its fields into
 * form parameters, and it does no JSON conversion.
 */
package kr.co.alrotor.ts.net.model;

import org.json.JSONObject;

/**
 OPG 앱 설치 등록 요청 파라미터
 */
public class OPGAppInstall extends BaseModel {
    public String CP_ID;
    public String AUTH_KEY;
    public String SVCBEAN;
    public String APP_ID;
    public String USER_ID;
    public String DEVICE_ID;
    public String PUSH_TYPE;
    public String IMEI;
    public String DUPL_YN;
    public String RESV_DATA;
    public String CTN;

    @Override
    public String writeJSON() {
        return null;
    }

    @Override
    public void parseJSON(JSONObject json) {

    }
}
