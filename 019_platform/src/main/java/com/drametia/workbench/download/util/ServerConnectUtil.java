package com.drametia.workbench.download.util;

public class ServerConnectUtil {
}
