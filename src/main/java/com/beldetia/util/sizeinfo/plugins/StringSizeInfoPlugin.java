/*
 * Estimates a String as its shallow size plus a byte array of one byte per char if every char fits
 * in Latin-1, otherwise two.
 */
package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

public final class StringSizeInfoPlugin extends AbstractSizeInfoPlugin<String> {

    @Override
    public Class<?> targetType() {
        return String.class;
    }

    @Override
    public long calculateDeepSizeOf(String string, PluginExecutor executor) {
        return executor.shallowSizeOf(string) + SizeConstants.sizeOfArray(byte.class, getByteArraySize(string));
    }

    /**
     * "abc" gives 3 bytes; three chars with any one above 255 give 6.
     */
    private static int getByteArraySize(String string) {
        return canEncodeInLatin1(string)
                ? string.length()
                : string.length() << 1;
    }

    private static boolean canEncodeInLatin1(String string) {
        int len = string.length();
        for (int i = 0; i < len; i++) {
            if (!canEncodeInLatin1(string.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean canEncodeInLatin1(char c) {
        // A char fits only when its high byte is zero, meaning a value of 0 to 255.
        return (c >>> 8) == 0;
    }
}
