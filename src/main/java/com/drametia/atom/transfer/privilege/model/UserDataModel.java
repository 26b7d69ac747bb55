package com.drametia.atom.transfer.privilege.model;

/** The signed-in user as the sign-in service describes it (held by UserInfo; no field of it is read). */
public class UserDataModel {
}
