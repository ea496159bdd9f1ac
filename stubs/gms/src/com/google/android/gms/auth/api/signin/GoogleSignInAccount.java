package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the sign-in service's account, which can't be had here: the account as its stored
 * JSON describes it.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String email;

    private GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    /** Reads a stored account; JSON without an id is refused. */
    public static GoogleSignInAccount w(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        return new GoogleSignInAccount(object.getString("id"), object.optString("email", null));
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }
}
