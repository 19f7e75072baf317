package com.valvafen.orcatv.data;

import java.io.Serializable;

/**
 * The account the backend reported at authentication.
 */
public class UserInfo implements Serializable {

    private String username;
    private String message;
    private String expireDate;
    private String macAddress;

    public String getUsername() {
        return username;
    }

    public String getMessage() {
        return message;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public static class Builder {
        private final UserInfo userInfo = new UserInfo();

        public Builder username(String username) {
            userInfo.username = username;
            return this;
        }

        public Builder message(String message) {
            userInfo.message = message;
            return this;
        }

        public Builder expireDate(String expireDate) {
            userInfo.expireDate = expireDate;
            return this;
        }

        public Builder macAddress(String macAddress) {
            userInfo.macAddress = macAddress;
            return this;
        }

        public UserInfo build() {
            return userInfo;
        }
    }
}
