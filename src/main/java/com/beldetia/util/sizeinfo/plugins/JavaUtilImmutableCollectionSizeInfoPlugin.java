/*
 * Sizes the JDK's immutable collections, found by class name, as shallow size plus an Object array
 * estimate plus each element's deep size.
 */
package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.Collection;
import java.util.List;

public final class JavaUtilImmutableCollectionSizeInfoPlugin extends AbstractNameBasedSizeInfoPlugin<Collection<?>> {

    public JavaUtilImmutableCollectionSizeInfoPlugin() {
        super("java.util.ImmutableCollections$AbstractImmutableCollection");
    }

    @Override
    public long calculateDeepSizeOf(Collection<?> collection, PluginExecutor executor) {
        // Sizes 1 and 2 add no array. Other sizes do: a List of 5 counts 5 slots, while a non-list
        // of 5 counts 10.
        long arraySize = collection.size() != 1 && collection.size() != 2
                ? SizeConstants.sizeOfArray(Object.class, getArrayLength(collection))
                : 0L;
        return executor.shallowSizeOf(collection)
                + arraySize
                + sumOfDeepSizeOf(collection, executor);
    }

    private static int getArrayLength(Collection<?> collection) {
        return collection instanceof List
                ? collection.size()
                : collection.size() << 1;
    }
}
