/*
 * Computes an object's deep size by walking its reference graph, adding the shallow size of each
 * distinct object it reaches. Arrays add their own shallow size plus, for reference arrays, each
 * element. Other objects are first walked by reflection over their fields and their superclasses'
 * fields. If a field cannot be read, the marks from that partial walk are rolled back and the
 * first plugin that targets the object sizes it instead. Throughout, visitedObjects and visitOrder
 * are shared state that ensure each object is counted once.
 */
package com.beldetia.util.sizeinfo;

import com.beldetia.util.sizeinfo.plugins.SizeInfoPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class DeepSizeCalculator implements SizeInfoPlugin.PluginExecutor {

    private static final System.Logger LOG = System.getLogger(DeepSizeCalculator.class.getName());
    private static final System.Logger.Level LOG_LEVEL = System.Logger.Level.DEBUG;

    private final List<SizeInfoPlugin> plugins;
    private final Predicate<Object> skipValue;
    /**
     * Keyed by identity rather than equals. Two equal but distinct objects are both counted, while
     * one object reached twice is counted once. Marks last as long as this calculator does.
     */
    private final Map<Object, Void> visitedObjects = new IdentityHashMap<>();
    /**
     * Visit order, so the marks of an abandoned reflection walk can be taken back.
     */
    private final List<Object> visitOrder = new ArrayList<>();

    DeepSizeCalculator(List<SizeInfoPlugin> plugins, Predicate<Object> skipValue) {
        this.plugins = plugins;
        this.skipValue = skipValue;
    }

    @Override
    public long shallowSizeOf(Object object) {
        return ShallowSizeCalculator.shallowSizeOf(object);
    }

    @Override
    public long deepSizeOf(Object object) {
        return deepSizeOf(object, 0);
    }

    private long deepSizeOf(Object object, int depth) {
        if (object == null) {
            if (LOG.isLoggable(LOG_LEVEL)) {
                LOG.log(LOG_LEVEL, "null object found");
            }
            return 0;
        }

        // Returning 0 here stops cycles and shared references. For example, an Object[] holding
        // the same object twice costs the array's shallow size plus that object's size once.
        if (visitedObjects.containsKey(object)) {
            if (LOG.isLoggable(LOG_LEVEL)) {
                LOG.log(LOG_LEVEL, "Object already counted: " + debugString(object));
            }
            return 0;
        }

        // The object is marked before its fields are walked, so a reference back to it from below
        // returns 0 instead of recursing forever.
        visitedObjects.put(object, null);
        visitOrder.add(object);

        var size = calculateDeepSizeOfObject(object, depth);
        if (LOG.isLoggable(LOG_LEVEL)) {
            LOG.log(LOG_LEVEL, String.format("Deep size: %d (%s) of object: %s",
                    size, new SizeFormat(1).format(size), debugString(object)));
        }
        return size;
    }

    private long calculateDeepSizeOfObject(Object object, int depth) {
        if (object.getClass().isArray()) {
            return calculateDeepSizeOfArray(object, depth);
        } else {
            // The current visitOrder length is recorded so the rollback below removes only marks
            // made while walking this object's fields. The object itself stays marked.
            var visitedBefore = visitOrder.size();
            var sizeWithReflection = calculateDeepSizeOfObjectWithReflection(object, depth);
            if (sizeWithReflection != -1) {
                return sizeWithReflection;
            }
            // Objects walked before the closed field are unmarked, so the plugin counts them.
            while (visitOrder.size() > visitedBefore) {
                visitedObjects.remove(visitOrder.remove(visitOrder.size() - 1));
            }
            // The plugin receives this calculator as its executor, so any deepSizeOf calls it
            // makes share the same visited marks.
            var sizeWithPlugins = calculateDeepSizeOfObjectWithPlugins(object);
            if (sizeWithPlugins != -1) {
                return sizeWithPlugins;
            }
        }
        // Reached only when reflection failed and no plugin targets the object. Each field on the
        // way back up adds itself to the exception's chain.
        throw new SizeInfo.SizeCalculationRequiresIllegalAccessException(object);
    }

    private long calculateDeepSizeOfArray(Object object, int depth) {
        long size = shallowSizeOf(object);

        // Primitive arrays have all their content in the shallow size, so only reference arrays
        // recurse into their elements.
        if (object instanceof Object[] array) {
            for (var o : array) {
                size += deepSizeOf(o, depth + 1);
            }
        }

        return size;
    }

    private long calculateDeepSizeOfObjectWithReflection(Object object, int depth) {
        long size = 0;

        for (var field : SizeInfoUtils.getAllFields(object.getClass())) {
            var fieldSize = calculateDeepSizeOfFieldWithReflection(field, object, depth);
            if (fieldSize == -1) {
                return fieldSize;
            } else {
                size += fieldSize;
            }
        }

        // The field sizes cover only the referenced objects. The reference slots themselves and
        // the primitive values are already priced in the shallow size.
        return size + shallowSizeOf(object);
    }

    private long calculateDeepSizeOfFieldWithReflection(Field field, Object object, int depth) {
        if (LOG.isLoggable(LOG_LEVEL)) {
            LOG.log(LOG_LEVEL, "Process declared field: " + field.getName());

        }

        // Static fields belong to the class, primitive values are already counted in the shallow
        // size, and fields annotated NoSize are opted out.
        if (Modifier.isStatic(field.getModifiers())
                || field.getType().isPrimitive()
                || field.getAnnotation(NoSize.class) != null) {
            logSkippedField(field, object);
            return 0;
        }

        // Returning -1 tells the caller to abandon reflection for the whole object and try the
        // plugins.
        if (!field.trySetAccessible()) {
            return -1;
        }

        Object fieldValue;
        try {
            fieldValue = field.get(object);
        } catch (Exception e) {
            return -1;
        }

        if (skipValue != null && skipValue.test(fieldValue)) {
            logSkippedField(field, object);
            return 0;
        }

        // A failure deeper down is not turned into -1. It is rethrown with this field added, so
        // the parent is never offered to the plugins and the whole calculation ends.
        try {
            return deepSizeOf(fieldValue, depth + 1);
        } catch (SizeInfo.SizeCalculationRequiresIllegalAccessException e) {
            e.registerParent(field, object);
            throw e;
        }
    }

    private static void logSkippedField(Field field, Object object) {
        if (LOG.isLoggable(LOG_LEVEL)) {
            LOG.log(LOG_LEVEL, "Field " + field.getName() + " is skipped, object: " + debugString(object));
        }
    }

    private long calculateDeepSizeOfObjectWithPlugins(Object object) {
        for (var plugin : plugins) {
            if (plugin.isTarget(object)) {
                return plugin.deepSizeOf(object, this);
            }
        }
        return -1;
    }

    private static String debugString(Object object) {
        return object.getClass().getCanonicalName() + "@" + System.identityHashCode(object);
    }
}
