/*
 * Estimates the deep memory size of an object graph by adding each object's shallow size, supplied
 * by the subclass's shallowSizeOf, to the sizes of its array elements or of its non-static,
 * non-primitive field values, found by recursion. The two public entry points differ in how
 * repeated references are handled: deepSizeOf tracks visited objects by identity, so shared or
 * cyclic references are counted once, while the no-check variant tracks nothing and relies on a
 * depth limit to stop. An optional skip predicate, which can be set only once, prunes field values
 * from the walk.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for {@code SizeInfo} implementations providing the deep memory size calculation
 * logic.
 */
abstract class SizeInfoBase implements SizeInfo {

    private static final Log LOG = LogFactory.getLog(SizeInfoBase.class);

    /**
     * A null value means no filtering. The predicate is consulted only for field values, never for
     * array elements.
     */
    private Predicate<Object> skipValue = null;

    @Override
    public void skipValueTraversal(final Predicate<Object> skipValue) throws IllegalStateException, NullPointerException {
        if (this.skipValue != null) {
            throw new IllegalStateException("Skip value predicate is already set.");
        }
        if (skipValue == null) {
            throw new NullPointerException();
        }
        this.skipValue = skipValue;
    }

    @Override
    public long deepSizeOf(final Object object) {
        // Identity comparison means two equal but distinct objects are both counted, and equals or
        // hashCode overrides do not affect the walk. Only the keys matter; every value stays null.
        final Map<Object, Object> doneObj = new IdentityHashMap<>();
        return deepSizeOf(object, doneObj, 0, Integer.MAX_VALUE);
    }

    @Override
    public long deepSizeOfWithNoVisitedReferenceCheck(final Object object, final int maxDepth) throws IllegalArgumentException {
        if (maxDepth < 0) {
            throw new IllegalArgumentException("Invalid max depth: " + maxDepth);
        }

        // Without the visited map, a cycle recurses until the depth limit is passed and then
        // throws. For example, with maxDepth 0, any object that has a reference field or an
        // Object[] element throws, because its children are visited at depth 1.
        return deepSizeOf(object, null, 0, maxDepth);
    }

    /**
     * Calculates the estimated memory size in bytes.
     *
     * @param visitedObjOrNull The objects skipped in the calculation. Pass {@code null} to
     *                         disable checking.
     */
    private long deepSizeOf(
            final Object object, final Map<Object, Object> visitedObjOrNull, final int depth, final int maxDepth
    ) throws IllegalArgumentException {
        // The limit is checked before the null test, so even a null child beyond maxDepth throws
        // instead of returning 0.
        if (depth > maxDepth) {
            throw new IllegalArgumentException("Max depth (" + maxDepth + ") is exceeded: " + depth);
        }

        if (object == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("null object found");
            }
            return 0L;
        } else if (visitedObjOrNull != null && visitedObjOrNull.containsKey(object)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Object already counted: " + debugString(object));
            }
            return 0L;
        }

        long size = shallowSizeOf(object);
        if (visitedObjOrNull != null) {
            // The object is recorded before its children are visited, so a reference back to it
            // from below returns 0 instead of looping.
            visitedObjOrNull.put(object, null);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Shallow size: " + size + " of object: " + debugString(object));
        }

        // asserting the object not to be null
        if (object instanceof Object[]) {
            final Object[] array = (Object[]) object;
            for (final Object o : array) {
                size += deepSizeOf(o, visitedObjOrNull, depth + 1, maxDepth);
            }
        } else {
            // Primitive arrays are not Object[] and reach this branch. Array classes declare no
            // fields, so only their shallow size is counted.
            final List<Field> fields = getAllFields(new ArrayList<Field>(), object.getClass());
            for (final Field field : fields) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Process declared field: " + field.getName());
                }
                field.setAccessible(true);
                final Object obj;
                try {
                    obj = field.get(object);
                } catch (final IllegalArgumentException e) {
                    throw new IllegalStateException(e);
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }

                // Primitive fields are already part of the shallow size, and static fields belong
                // to the class rather than to the instance. The value was read before this test,
                // so the predicate may receive null.
                if (Modifier.isStatic(field.getModifiers())
                        || field.getType().isPrimitive()
                        || (field.getAnnotation(NoSize.class) != null)
                        || (skipValue != null && skipValue.test(obj))) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Field " + field.getName() + " is skipped, object: " + debugString(object));
                    }
                    continue;
                }

                size += deepSizeOf(obj, visitedObjOrNull, depth + 1, maxDepth);

            }

        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(
                    String.format(
                            "Deep size: %d (%s) of object: %s",
                            size, new SizeFormat(1).format(size), debugString(object))
            );
        }

        return size;
    }

    /**
     * Returns the object's class canonical name and identity hashcode.
     */
    private String debugString(final Object object) {
        // getCanonicalName returns null for anonymous and local classes, which gives "null@hash".
        return object.getClass().getCanonicalName() + "@" + System.identityHashCode(object);
    }

    /**
     * Gets all the
     * {@link Class#getDeclaredFields() declared fields}
     * of a class, including the fields declared in parent classes. If a field is overridden
     * by a subclass, then both children and parent's instance is in the returning list.
     *
     * @param fields starts with an empty list
     * @param type   class to reflect
     */
    static List<Field> getAllFields(final List<Field> fields, final Class<?> type) {
        // Subclass fields come first, followed by each superclass in turn. The recursion ends at
        // Object, whose superclass is null.
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        if (type.getSuperclass() != null) {
            getAllFields(fields, type.getSuperclass());
        }
        return fields;
    }

}
