/*
 * Holds one process-wide login state: a flag and the member JSON, set independently, with getters
 * that fall back to an empty string or 0 while no data is held, and release resetting both.
 */
package com.drararia.westore;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The logged-in member: the login state and the member object of the last login reply
 * (member_id, uname, point, mobile, cardid, desc).
 */
public class UserInfo {
    private static UserInfo instance;

    private boolean loggedIn;
    private JSONObject data;

    public static synchronized UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * null clears the member data.
     */
    public void setData(JSONObject data) {
        this.data = data;
    }

    private String get(String key) {
        // optString also yields an empty string for a missing key.
        return data == null ? "" : data.optString(key);
    }

    private void put(String key, String value) {
        try {
            // Creates the object so setMobile and setCardId work before any member data has been
            // set.
            if (data == null) {
                data = new JSONObject();
            }
            data.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getMemberId() {
        return get("member_id");
    }

    public String getUname() {
        return get("uname");
    }

    public int getPoint() {
        // optInt returns 0 when the key is missing or not a number.
        return data == null ? 0 : data.optInt("point");
    }

    public String getMobile() {
        return get("mobile");
    }

    public void setMobile(String mobile) {
        put("mobile", mobile);
    }

    public boolean isMobileBound() {
        // True once mobile holds any non-empty text.
        return !TextUtils.isEmpty(getMobile());
    }

    public String getCardId() {
        return get("cardid");
    }

    public void setCardId(String cardId) {
        put("cardid", cardId);
    }

    public String getSignature() {
        return get("desc");
    }

    public void release() {
        // Afterwards every getter returns an empty value until setData is called again.
        loggedIn = false;
        data = null;
    }
}
