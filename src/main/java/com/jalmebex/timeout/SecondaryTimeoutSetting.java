package com.jalmebex.timeout;

import com.jalmebex.common.settings.SecondarySetting;

/**
 * Setting for the secondary timeout value
 */
public class SecondaryTimeoutSetting extends SecondarySetting {

    /**
     * Constructs a SecondaryTimeoutSetting object
     */
    public SecondaryTimeoutSetting(String s) {
        super(s);
    }

    /**
     * Returns the raw value unchanged; this class adds no conversion of its own.
     */
    @Override
    public String getValue() {
        return this.getRawValue();
    }

}
