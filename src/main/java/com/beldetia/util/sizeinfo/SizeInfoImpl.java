/*
 * Holds the registered plugins and an optional skip predicate. Shallow sizing goes straight to
 * ShallowSizeCalculator, while each deep size call builds a fresh DeepSizeCalculator. Plugins
 * arrive from ServiceLoader at construction and from addPlugin, and both paths place them in one
 * set. A priority-sorted list of that set is built lazily and dropped whenever the set changes.
 */
package com.beldetia.util.sizeinfo;

import com.beldetia.util.sizeinfo.plugins.AbstractNameBasedSizeInfoPlugin;
import com.beldetia.util.sizeinfo.plugins.SizeInfoPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Predicate;

/**
 * {@link SizeInfo} implementation.
 */
final class SizeInfoImpl implements SizeInfo {

    private static final System.Logger LOG = System.getLogger(SizeInfoImpl.class.getName());
    private static final System.Logger.Level LOG_LEVEL = System.Logger.Level.WARNING;

    private final Set<SizeInfoPlugin> plugins = new HashSet<>();
    /**
     * only filled on demand during {@link #getPlugins()}
     */
    private List<SizeInfoPlugin> sortedPlugins = null;
    private Predicate<Object> skipValue = null;

    /**
     * Create an instance with plugins loaded via {@link ServiceLoader}.
     */
    SizeInfoImpl() {
        ServiceLoader.load(SizeInfoPlugin.class)
                .stream()
                .map(SizeInfoImpl::loadPlugin)
                .filter(Objects::nonNull)
                .forEach(plugins::add);
    }

    private static SizeInfoPlugin loadPlugin(ServiceLoader.Provider<SizeInfoPlugin> pluginProvider) {
        try {
            return pluginProvider.get();
        } catch (ServiceConfigurationError e) {
            // Only name-based plugins may fail to construct quietly: they are logged at WARNING
            // and removed by the null filter. Any other provider failure aborts construction.
            if (AbstractNameBasedSizeInfoPlugin.class.isAssignableFrom(pluginProvider.type())) {
                LOG.log(LOG_LEVEL, "Name based size info plugin cannot be instantiated.", e);
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public void skipValueTraversal(Predicate<Object> skipValue) throws IllegalStateException, NullPointerException {
        if (this.skipValue != null) {
            throw new IllegalStateException("Skip value predicate is already set.");
        }
        if (skipValue == null) {
            throw new NullPointerException();
        }
        this.skipValue = skipValue;
    }

    @Override
    public long shallowSizeOf(Object object) {
        return ShallowSizeCalculator.shallowSizeOf(object);
    }

    @Override
    public long deepSizeOf(Object object) {
        // Because a new calculator starts with empty visited marks, only-once counting holds
        // within one call and not across calls.
        return new DeepSizeCalculator(getPlugins(), skipValue).deepSizeOf(object);
    }

    @Override
    public boolean addPlugin(SizeInfoPlugin plugin) {
        var changed = plugins.add(Objects.requireNonNull(plugin));
        if (changed) {
            // Clearing the cache makes the next deepSizeOf re-sort the plugins with the new one
            // included.
            sortedPlugins = null;
        }
        return changed;
    }

    List<SizeInfoPlugin> getPlugins() {
        if (sortedPlugins == null) {
            this.sortedPlugins = new ArrayList<>(plugins);
            SizeInfoUtils.partialSort(this.sortedPlugins, SizeInfoImpl::hasHigherPriority);
        }

        return this.sortedPlugins;
    }

    /**
     * p1 goes first when its target type is a strict subtype of p2's, or when both share a target
     * and p1 has the higher priorityAmongEquals. For example, a plugin for ArrayList sorts ahead
     * of one for List, so the calculator's first-match loop picks the more specific plugin.
     */
    private static boolean hasHigherPriority(SizeInfoPlugin p1, SizeInfoPlugin p2) {
        Class<?> class1 = p1.targetType();
        Class<?> class2 = p2.targetType();
        return (class1 == class2)
                ? p1.priorityAmongEquals() > p2.priorityAmongEquals()
                : class2.isAssignableFrom(class1);
    }
}
