package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings. Each one is handed back as it is: nothing is decoded here.
 */
public class Application {

    /**
     * b and decode both return their argument unchanged.
     */
    public static String b(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }
}
