/*
 * Classifies the device maker from Build.MANUFACTURER, matching "samsung" case-insensitively
 * anywhere in it, and gives each maker a string prefix.
 */
package app.api;

import android.os.Build;

public enum DeviceManufacturer {

    SAMSUNG("samsung_"),
    OTHER("");

    public final String prefix;

    DeviceManufacturer(String prefix) {
        this.prefix = prefix;
    }

    public static DeviceManufacturer detect() {

        return Build.MANUFACTURER.toLowerCase().contains("samsung")
                ? SAMSUNG
                : OTHER;

    }
}
