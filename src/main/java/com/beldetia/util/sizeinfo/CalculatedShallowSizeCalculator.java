package com.beldetia.util.sizeinfo;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Instances of this class calculates the shallow sizes of objects by checking 
 * the internal structure of the objects.
 */
final class CalculatedShallowSizeCalculator implements ShallowSizeCalculator {

    /** The logger used in this class for messages. */
    private static final Log LOG = LogFactory.getLog(CalculatedShallowSizeCalculator.class);

    @Override
    public long shallowSizeOf(final Object object) {
        // A null object fails here with a NullPointerException on getClass.
        long size;
        if (object.getClass().isArray()) {
            size = sizeOfArray(object);
        } else {
            size = SizeConstants.OBJECT_HEADER_SIZE;
            // Includes fields inherited from superclasses, so a subclass pays for every field up
            // its hierarchy.
            List<Field> fields = SizeInfoUtils.getAllFields(object.getClass());
            if (LOG.isDebugEnabled()) {
                LOG.debug("Object header: " + size + ", field count: " + fields.size());
            }
            for (final Field field : fields) {
                // Skip the static fields for measuring the shallow size. 
                if (Modifier.isStatic(field.getModifiers()) == false) {
                    size += SizeConstants.sizeOfField(field.getType());
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Field found: " + field.getName() + ", size so far: " + size);
                }
            }
        }
        // Only the object branch sums raw field sizes, so rounding is needed there; array sizes
        // from SizeConstants pass through the same rounding as well.
        return SizeConstants.roundUp(size);
    }

    /**
     * Returns the shallow size of an array object.
     * @param object object with array type, must not be {@code null}
     * @return the amount of bytes taken up by the array
     */
    private static long sizeOfArray(final Object object) {
        // Element objects are not followed; only slots of the component type count, making this a
        // shallow measure.
        int length = Array.getLength(object);
        long size = SizeConstants.sizeOfArray(object.getClass().getComponentType(), length);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Array header: %d, length: %d, size: %d",
                    SizeConstants.ARRAY_HEADER_SIZE, length, size));
        }
        return size;
    }

}
