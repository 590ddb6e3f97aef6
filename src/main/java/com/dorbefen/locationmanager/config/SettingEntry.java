package com.dorbefen.locationmanager.config;

// One setting that Settings reads, writes and applies to its field of the same key.
public class SettingEntry {
    // 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSONObject, 6 JSONArray
    public int type;
    public String key;
    public Object defaultValue;
    // Name of a Settings method that converts the value, or null.
    public String converter;
    public Object minValue;
    public boolean readOnly;
    public boolean persistent;
}
