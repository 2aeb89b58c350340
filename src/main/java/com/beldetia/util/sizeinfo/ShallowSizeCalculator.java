/*
 * Estimates the bytes an object occupies by itself, without following references. Arrays are
 * priced from their component type and length. Other objects get a header plus each instance
 * field, from the class and all superclasses, priced as a primitive width or one reference, and
 * the total is rounded up to a multiple of 8. For example, on a 64-bit VM with compressed oops,
 * one int and one reference field give 12+4+4=20, rounded to 24.
 */
package com.beldetia.util.sizeinfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

final class ShallowSizeCalculator {

    private static final System.Logger LOG = System.getLogger(ShallowSizeCalculator.class.getName());
    private static final System.Logger.Level LOG_LEVEL = System.Logger.Level.DEBUG;

    static long shallowSizeOf(Object object) {
        long size;
        if (object.getClass().isArray()) {
            size = sizeOfArray(object);
        } else {
            size = SizeConstants.OBJECT_HEADER_SIZE;
            List<Field> fields = SizeInfoUtils.getAllFields(object.getClass());

            if (LOG.isLoggable(LOG_LEVEL)) {
                LOG.log(LOG_LEVEL, "Object header: " + size + ", field count: " + fields.size());
            }

            for (var field : fields) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    size += SizeConstants.sizeOfField(field.getType());
                }
                if (LOG.isLoggable(LOG_LEVEL)) {
                    LOG.log(LOG_LEVEL, "Field found: " + field.getName() + ", size so far: " + size);
                }
            }
        }
        return SizeConstants.roundUp(size);
    }

    /**
     * Element width times length plus the array header. For example, int[3] on a 64-bit VM is
     * 16+3*4=28, which shallowSizeOf then rounds to 32.
     */
    private static long sizeOfArray(Object object) {
        var length = Array.getLength(object);
        var size = SizeConstants.sizeOfArray(object.getClass().getComponentType(), length);
        if (LOG.isLoggable(LOG_LEVEL)) {
            LOG.log(LOG_LEVEL, String.format("Array header: %d, length: %d, size: %d",
                    SizeConstants.ARRAY_HEADER_SIZE, length, size));
        }
        return size;
    }
}
