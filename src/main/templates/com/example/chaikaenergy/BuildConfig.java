package com.example.chaikaenergy;

/**
 * Generated at build time from src/main/templates (values from local.properties). The URL and key
 * fields are static but not final, so that tests can point them at a local MockWebServer.
 */
public final class BuildConfig {
    public static String OPENROUTER_API_KEY = "${OPENROUTER_API_KEY}";
    public static String OPENROUTER_BASE_URL = "${OPENROUTER_BASE_URL}";
    public static String PRICE_CSV_URL = "${PRICE_CSV_URL}";

    private BuildConfig() {}
}
