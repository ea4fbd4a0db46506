/*
 * Stand-in for the app-store service's Util (not available here): there is no app store, so
 * jumpToAppStore always answers false and the caller falls back to the web page.
 */
package com.google.dmservice;

import java.util.HashMap;

public class Util {
    public static boolean jumpToAppStore(HashMap<String, String> params) {
        return false;
    }
}
