package com.veltatra.client.ads.internals.constants;

/**
 * Extra keys shared by the code that puts an ad into an Intent and the code that reads it.
 */
public class IntentKeys {
    /** Key of the Bundle extra that carries a parcelled ad. */
    public static final String BUNDLE = "bundle";
}
