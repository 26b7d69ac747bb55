package com.drametia.atom.transfer.privilege.model;

public class UserDataModel {
}
