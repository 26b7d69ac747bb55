package com.drametia.atom.constants.application;

public class VersionInfo {
}
