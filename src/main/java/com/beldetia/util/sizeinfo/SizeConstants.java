package com.beldetia.util.sizeinfo;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;

/**
 * Container of some size related constant and calculations.
 */
public class SizeConstants {

    private static final System.Logger LOG = System.getLogger(SizeConstants.class.getName());
    private static final System.Logger.Level LOG_LEVEL = System.Logger.Level.DEBUG;

    public static final int BYTE_SIZE = 1;
    public static final int BOOLEAN_SIZE = 1;
    public static final int CHAR_SIZE = 2;
    public static final int SHORT_SIZE = 2;
    public static final int INT_SIZE = 4;
    public static final int FLOAT_SIZE = 4;
    public static final int LONG_SIZE = 8;
    public static final int DOUBLE_SIZE = 8;

    public static int REFERENCE_SIZE;
    public static int OBJECT_HEADER_SIZE;
    public static final int ARRAY_HEADER_SIZE;

    /**
     * Object and array sizes are rounded up to a multiple of this many bytes.
     */
    public static final int SIZE_GRANULARITY = 8;

    static {
        if (LOG.isLoggable(LOG_LEVEL)) {
            LOG.log(LOG_LEVEL, "Java VM bit representation: " + System.getProperty("sun.arch.data.model"));
        }
        // Throws when the property is absent or not numeric, which fails class initialization.
        var jvm64bit = Integer.parseInt(System.getProperty("sun.arch.data.model")) == 64;

        if (jvm64bit) {
            REFERENCE_SIZE = isCompressedOops() ? 4 : 8;
        } else {
            REFERENCE_SIZE = 4;
        }

        if (jvm64bit) {
            // On a 64-bit JVM the header is taken as 12 bytes whether or not references are
            // compressed.
            OBJECT_HEADER_SIZE = 12;
        } else {
            OBJECT_HEADER_SIZE = 8;
        }

        // The extra int holds the array length.
        ARRAY_HEADER_SIZE = OBJECT_HEADER_SIZE + INT_SIZE;
    }

    /**
     * Example: 20 becomes 24, 24 stays 24, 0 stays 0.
     */
    public static long roundUp(long size) {
        return (long) Math.ceil(size / (double) SIZE_GRANULARITY)
                * SIZE_GRANULARITY;
    }

    public static long sizeOfArray(Class<?> componentType, int length) {
        // Not rounded here; callers round. Example on 64-bit with compressed refs: int[3] gives 16
        // + 4*3 = 28. The long cast keeps large lengths from overflowing int.
        return ARRAY_HEADER_SIZE + (long) sizeOfField(componentType) * length;
    }

    /**
     * Returns the expected size of the given class.
     *
     * @param cl the class whose size should be computed
     * @return the size of the class in bytes
     */
    public static int sizeOfField(Class<?> cl) {
        return cl.isPrimitive()
                ? sizeOfPrimitiveField(cl)
                : REFERENCE_SIZE;
    }

    /**
     * Returns the exact size of a primitive class
     *
     * @param cl the class whose size should be computed
     * @return the size of the class in bytes
     */
    public static int sizeOfPrimitiveField(Class<?> cl) {
        if (!cl.isPrimitive()) {
            throw new IllegalArgumentException("Primitive field is expected, but found: " + cl.getCanonicalName());
        }

        if (cl.equals(byte.class)) {
            return BYTE_SIZE;
        }
        if (cl.equals(boolean.class)) {
            return BOOLEAN_SIZE;
        }
        if (cl.equals(char.class)) {
            return CHAR_SIZE;
        }
        if (cl.equals(short.class)) {
            return SHORT_SIZE;
        }
        if (cl.equals(int.class)) {
            return INT_SIZE;
        }
        if (cl.equals(float.class)) {
            return FLOAT_SIZE;
        }
        if (cl.equals(long.class)) {
            return LONG_SIZE;
        }
        if (cl.equals(double.class)) {
            return DOUBLE_SIZE;
        }
        throw new IllegalStateException("Unknown primitive field: " + cl.getCanonicalName());
    }

    /**
     * try to deduce if Jvm Compressed Oops enabled using the HotSpotDiagnosticMXBean class.
     *
     * @return {@code true} if Compressed Oops enabled or the option cannot be queried
     */
    private static boolean isCompressedOops() {
        // Reflection keeps this class from depending on the HotSpot-specific interface at compile
        // time.
        try {
            var beanClazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
            var hotSpotBean = ManagementFactory.newPlatformMXBeanProxy(
                    ManagementFactory.getPlatformMBeanServer(),
                    "com.sun.management:type=HotSpotDiagnostic",
                    beanClazz);
            Method getVMOptionMethod = hotSpotBean.getClass().getMethod("getVMOption", String.class);
            var vmOption = getVMOptionMethod.invoke(hotSpotBean, "UseCompressedOops");
            Method getValueMethod = vmOption.getClass().getMethod("getValue");
            return Boolean.parseBoolean(getValueMethod.invoke(vmOption).toString());
        } catch (Exception e) {
            // If the option cannot be queried, compressed oops are assumed to be enabled.
            return true;
        }
    }
}
