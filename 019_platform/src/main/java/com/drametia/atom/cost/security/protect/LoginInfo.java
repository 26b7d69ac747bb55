package com.drametia.atom.cost.security.protect;

public class LoginInfo {
}
