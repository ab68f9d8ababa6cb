package com.jalmebex.common.settings;

/**
 * A secondary setting, kept as the text it was given.
 */
public abstract class SecondarySetting {

    private final String rawValue;

    protected SecondarySetting(String rawValue) {
        this.rawValue = rawValue;
    }

    protected String getRawValue() {
        return rawValue;
    }

    public abstract String getValue();
}
