/*
 * Stand-in for com.pushwoosh.notification.PushMessage (Pushwoosh SDK): an arrived push, built
 * from its payload bundle.
 */
package com.pushwoosh.notification;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {
    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle toBundle() {
        return pushBundle;
    }

    /** The payload's keys and values as JSON, e.g. {"title":"..","u":"{\"cate_no\":12}"}. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (String key : pushBundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(pushBundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
