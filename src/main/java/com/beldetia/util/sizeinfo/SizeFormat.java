package com.beldetia.util.sizeinfo;

import java.util.Locale;

/**
 * Formats a byte count as a readable size in 1024-based units, e.g. 1536 with one fraction digit
 * gives "1.5 KB".
 */
final class SizeFormat {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private final int fractionDigits;

    SizeFormat(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    String format(long size) {
        double value = size;
        var unit = 0;
        // Math.abs lets negative sizes scale too; the unit bound keeps the index inside UNITS.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps the decimal separator a dot under any default locale.
        return String.format(Locale.ROOT, "%." + fractionDigits + "f %s", value, UNITS[unit]);
    }
}
