/*
 * Exposes one constant array of four integer ids.
 */
package com.telbevan.screenedgelighthemeapp;

public final class ThemeColorIds {

    public static final int[] colorIds = {2130903092, 2130903093, 2130903305, 2130903344};
}
