/*
 * Static registry that keys Responder subclasses by getName and dispatches string requests to
 * them; init must supply the Activity before handlers use mContext.
 */
package com.k3k.lib.responder;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Responder {
    private static final Map<String, Responder> RESPONDERS = new HashMap<String, Responder>();

    protected static Activity mContext;

    public static void init(Activity context) {
        mContext = context;
    }

    public static void register(Responder responder) {
        // A later responder with the same name replaces the earlier one.
        RESPONDERS.put(responder.getName(), responder);
    }

    // The host app's call: routes a numbered request to the responder of that name
    public static String request(String name, int type, String params) {
        Responder responder = RESPONDERS.get(name);
        if (responder == null) {
            return "false";
        }

        try {
            // Null or empty params become an empty object, while malformed JSON such as a bare
            // udid=abc makes the request answer "false", just like an unknown name.
            JSONObject json = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);
            return responder.handleRequest(type, json);
        } catch (JSONException e) {
            return "false";
        }
    }

    protected abstract String getName();

    public abstract String handleRequest(int type, JSONObject params);
}
