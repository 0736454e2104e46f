package com.tallevo.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    
    public static final String APPLICATION_ID = "com.tallevo.app";
    
    public static final String BUILD_TYPE = "debug";
    
    public static final int VERSION_CODE = 30;
    
    public static final String VERSION_NAME = "1.9.2";
    
    // The system property tallevo.apiBaseUrl points the app at another backend (the local stand-in
    // for runs and tests); the value below stays the default.
    public static final String API_BASE_URL = System.getProperty("tallevo.apiBaseUrl", "https://api.example");
}
