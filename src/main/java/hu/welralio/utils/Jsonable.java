/*
 * Contract for objects that write their state to a JSONObject and rebuild it from one.
 */
package hu.welralio.utils;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {

    JSONObject toJson();

    void fromJson(JSONObject json) throws JSONException;

}
