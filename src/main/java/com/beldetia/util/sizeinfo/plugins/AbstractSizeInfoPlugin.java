/*
 * Adapts the untyped plugin contract to a typed one: deepSizeOf casts the object to T and passes
 * it, with the same executor, to the subclass's calculateDeepSizeOf.
 */
package com.beldetia.util.sizeinfo.plugins;

public abstract class AbstractSizeInfoPlugin<T> implements SizeInfoPlugin {

    @Override
    public abstract Class<?> targetType();

    protected abstract long calculateDeepSizeOf(T object, PluginExecutor executor);

    @Override
    @SuppressWarnings("unchecked")
    public final long deepSizeOf(Object object, PluginExecutor executor) {
        return calculateDeepSizeOf((T) object, executor);
    }

    /**
     * Adds the executor's deep size of each child, so nested elements are sized by their own
     * plugins; an empty iterable gives 0.
     */
    public static long sumOfDeepSizeOf(Iterable<?> children, PluginExecutor executor) {
        long size = 0L;
        for (Object o : children) {
            size += executor.deepSizeOf(o);
        }
        return size;
    }
}
