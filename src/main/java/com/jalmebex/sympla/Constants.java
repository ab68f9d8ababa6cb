/*
 * Holds one shared int constant, FILL_INFO_NO_CONNECTION, set to 1.
 */
package com.jalmebex.sympla;

public class Constants {

    public static final int FILL_INFO_NO_CONNECTION = 1;
}
