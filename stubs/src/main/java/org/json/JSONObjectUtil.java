package org.json;

public class JSONObjectUtil {
}
