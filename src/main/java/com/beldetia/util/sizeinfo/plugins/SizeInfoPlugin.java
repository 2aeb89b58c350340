package com.beldetia.util.sizeinfo.plugins;

/**
 * <p>A special extension point to provide deep memory consumption estimation of specific classes.</p>
 */
public interface SizeInfoPlugin {

    /**
     * The type that this plugin targets.
     *
     * @return The type targeted by this plugin.
     */
    Class<?> targetType();

    /**
     * Checks whether the given object is the target of this extension point.
     *
     * @param object The object to test.
     * @return A boolean result that is true if the given object is the target of this extension point, false otherwise.
     */
    default boolean isTarget(Object object) {
        // Matches subclasses and implementations too, so several plugins can target the same
        // object.
        return targetType().isInstance(object);
    }

    /**
     * Calculates the deep estimate memory consumption of the given object.
     *
     * @param object The object to estimate.
     * @param executor The executor to use to delegate size estimation to other plugins or shallow size to the default.
     * @return The deep memory consumption estimate of the given object.
     */
    long deepSizeOf(Object object, PluginExecutor executor);

    /**
     * The priority to use in case of many plugins have the same target type.
     * The default implementation returns zero for all, which means all plugins are considered equally.
     *
     * @return The priority for this plugin.
     */
    default long priorityAmongEquals() {
        return 0L;
    }

    /**
     * Given to plugins so that nested objects can be sized by whichever plugin matches them.
     */
    interface PluginExecutor {

        /**
         * Size of the object itself, excluding what it references.
         */
        long shallowSizeOf(Object object);

        /**
         * Full estimate including referenced objects, delegated to matching plugins.
         */
        long deepSizeOf(Object object);
    }
}
