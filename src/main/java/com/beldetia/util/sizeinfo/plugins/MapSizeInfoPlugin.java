package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.Map;

public final class MapSizeInfoPlugin extends AbstractSizeInfoPlugin<Map<?, ?>> {

    private final long multiplier;
    private final long divider;

    public MapSizeInfoPlugin() {
        // Defaults to three references per entry for the backing structure.
        this(3L, 1L);
    }

    /**
     * Creates a new plugin.
     *
     * @param multiplier The multiplier for the size of the underlying backing data structure.
     * @param divider The divisor for the size of the underlying backing data structure.
     */
    public MapSizeInfoPlugin(long multiplier, long divider) {
        this.multiplier = multiplier;
        this.divider = divider;
    }

    @Override
    public Class<? extends Map> targetType() {
        return Map.class;
    }

    @Override
    public long calculateDeepSizeOf(Map<?, ?> map, PluginExecutor executor) {
        return executor.shallowSizeOf(map)
                + SizeConstants.REFERENCE_SIZE * map.size() * multiplier / divider
                + sumOfDeepSizeOf(map.keySet(), executor)
                + sumOfDeepSizeOf(map.values(), executor);
    }
}
