package com.valvafen.orcatv.data;

import io.paperdb.Paper;

/**
 * What the last authentication stored: the access token and the user info.
 */
public enum Session {
    INSTANCE;

    public String getToken() {
        return Paper.book().read("tkn");
    }

    public UserInfo getUserInfo() {
        return Paper.book().read("OPTIONS");
    }
}
