/*
 * Mutable holder for a registration result: the user info struct, whether the user is new, and
 * whether registration succeeded. All three are filled through setters after the no-argument
 * constructor.
 */
package com.galrivia.emojidom.models;

import com.galrivia.emojidom.models.structs.UserInfoStruct;

public class UserRegistrationResponse {

    /**
     * Null until setUserInfoStruct is called; both flags start false.
     */
    private UserInfoStruct mUserInfoStruct;
    private boolean mUserNew;
    private boolean mSuccess;

    public UserRegistrationResponse() {

    }

    public UserInfoStruct getUserInfoStruct() {
        return mUserInfoStruct;
    }

    public void setUserInfoStruct(final UserInfoStruct userInfoStruct) {
        mUserInfoStruct = userInfoStruct;
    }

    public boolean isUserNew() {
        return mUserNew;
    }

    public void setUserNew(final boolean userNew) {
        mUserNew = userNew;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public void setSuccess(final boolean success) {
        mSuccess = success;
    }

}
