package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.Collection;

public final class CollectionSizeInfoPlugin extends AbstractSizeInfoPlugin<Collection<?>> {

    private final long multiplier;
    private final long divider;

    public CollectionSizeInfoPlugin() {
        // Defaults to 3/2 references per element for the backing structure.
        this(3L, 2L);
    }

    /**
     * Creates a new plugin.
     *
     * @param multiplier The multiplier for the size of the underlying backing data structure.
     * @param divider The divisor for the size of the underlying backing data structure.
     */
    public CollectionSizeInfoPlugin(long multiplier, long divider) {
        this.multiplier = multiplier;
        this.divider = divider;
    }

    @Override
    public Class<? extends Collection> targetType() {
        return Collection.class;
    }

    @Override
    public long calculateDeepSizeOf(Collection<?> collection, PluginExecutor executor) {
        return executor.shallowSizeOf(collection)
                + SizeConstants.REFERENCE_SIZE * collection.size() * multiplier / divider
                + sumOfDeepSizeOf(collection, executor);
    }
}
