/*
 * Holds the current user in a static field that any caller can set or read for the whole process.
 */
package com.drametia.mole.project.user;

import com.drametia.atom.transfer.privilege.model.UserDataModel;

/**
 * 用户信息 <br>
 */
public class UserInfo {

    /**
     * Null until setUser is called, and it can be reset to null.
     */
    private static UserDataModel user = null;

    /**
     * @return the user
     */
    public static UserDataModel getUser() {
        return user;
    }

    /**
     * @param curUser the user to set
     */
    public static void setUser(UserDataModel curUser) {
        user = curUser;
    }

}
