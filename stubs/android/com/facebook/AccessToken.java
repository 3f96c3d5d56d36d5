// Stand-in for the Facebook SDK's AccessToken: stands for the signed-in account, whose Graph "me" object it carries.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    final JSONObject me;

    public AccessToken(JSONObject me) {
        this.me = me;
    }
}
