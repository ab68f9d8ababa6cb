package com.jalmebex.timeout;

import com.jalmebex.common.settings.PrimarySetting;

/**
 * Setting for the main timeout
 */
public class PrimaryTimeoutSetting extends PrimarySetting {

    /**
     * Constructs a PrimaryTimeoutSetting object.
     */
    public PrimaryTimeoutSetting(String s) {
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
