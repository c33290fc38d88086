/*
 * Contract for network models: write themselves as JSON text and read their fields from JSON.
 */
package kr.co.alrotor.ts.net.model;

import org.json.JSONObject;

public abstract class BaseModel {
    public abstract String writeJSON();

    public abstract void parseJSON(JSONObject json);
}
