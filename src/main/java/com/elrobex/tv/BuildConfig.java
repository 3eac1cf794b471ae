package com.elrobex.tv;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.elrobex.tv";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 128;
    public static final String VERSION_NAME = "1.9.30";
    public static final String DEFAULT_HUB_URL = "https://hub.example";
    public static final String TV_USERNAME = "tv";
    public static final String TV_PASSWORD = "<TV_PASSWORD>";
}
