package com.jalmebex.common.settings;

/**
 * A main setting, kept as the text it was given.
 */
public abstract class PrimarySetting {

    private final String rawValue;

    protected PrimarySetting(String rawValue) {
        this.rawValue = rawValue;
    }

    protected String getRawValue() {
        return rawValue;
    }

    public abstract String getValue();
}
