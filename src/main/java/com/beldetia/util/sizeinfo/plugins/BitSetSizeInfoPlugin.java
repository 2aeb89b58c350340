/*
 * Estimates a BitSet as its shallow size plus one array header and its size() bits counted as
 * bytes, so a size() of 128 adds 16 bytes.
 */
package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.BitSet;

public final class BitSetSizeInfoPlugin extends AbstractSizeInfoPlugin<BitSet> {

    @Override
    public Class<?> targetType() {
        return BitSet.class;
    }

    @Override
    public long calculateDeepSizeOf(BitSet bitSet, SizeInfoPlugin.PluginExecutor executor) {
        return executor.shallowSizeOf(bitSet)
                + SizeConstants.ARRAY_HEADER_SIZE
                + bitSet.size() / Byte.SIZE;
    }
}
