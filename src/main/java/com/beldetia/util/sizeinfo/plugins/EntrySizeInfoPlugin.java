/*
 * Sizes a map entry as its own shallow size plus the deep sizes of its key and its value, each
 * delegated back to the executor.
 */
package com.beldetia.util.sizeinfo.plugins;

import java.util.Map;

public final class EntrySizeInfoPlugin extends AbstractSizeInfoPlugin<Map.Entry<?, ?>> {

    @Override
    public Class<?> targetType() {
        return Map.Entry.class;
    }

    @Override
    public long calculateDeepSizeOf(Map.Entry<?, ?> entry, PluginExecutor executor) {
        return executor.shallowSizeOf(entry)
                + executor.deepSizeOf(entry.getKey())
                + executor.deepSizeOf(entry.getValue());
    }
}
