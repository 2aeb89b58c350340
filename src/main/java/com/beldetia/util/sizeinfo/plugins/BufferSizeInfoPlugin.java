/*
 * Estimates a NIO buffer as its shallow size plus its storage. An accessible backing array is
 * sized deeply through the executor. Otherwise estimateSize derives an array size from the element
 * type and the capacity.
 */
package com.beldetia.util.sizeinfo.plugins;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public final class BufferSizeInfoPlugin extends AbstractSizeInfoPlugin<Buffer> {

    @Override
    public Class<?> targetType() {
        return Buffer.class;
    }

    @Override
    public long calculateDeepSizeOf(Buffer buffer, PluginExecutor executor) {
        // hasArray is false for direct and read-only buffers, so array() is only called when it
        // returns an accessible array instead of throwing.
        return executor.shallowSizeOf(buffer)
                + (buffer.hasArray() ? executor.deepSizeOf(buffer.array()) : estimateSize(buffer));
    }

    /**
     * Matches the buffer subclass to its primitive array type and sizes capacity elements of it,
     * so a LongBuffer of capacity 4 becomes sizeOfArray(long.class, 4); any other subtype throws.
     */
    private static long estimateSize(Buffer buffer) {
        if (buffer instanceof ByteBuffer) {
            return SizeConstants.sizeOfArray(byte.class, buffer.capacity());
        }
        if (buffer instanceof CharBuffer) {
            return SizeConstants.sizeOfArray(char.class, buffer.capacity());
        }
        if (buffer instanceof ShortBuffer) {
            return SizeConstants.sizeOfArray(short.class, buffer.capacity());
        }
        if (buffer instanceof IntBuffer) {
            return SizeConstants.sizeOfArray(int.class, buffer.capacity());
        }
        if (buffer instanceof FloatBuffer) {
            return SizeConstants.sizeOfArray(float.class, buffer.capacity());
        }
        if (buffer instanceof LongBuffer) {
            return SizeConstants.sizeOfArray(long.class, buffer.capacity());
        }
        if (buffer instanceof DoubleBuffer) {
            return SizeConstants.sizeOfArray(double.class, buffer.capacity());
        }
        throw new IllegalArgumentException("Unknown buffer type: " + buffer.getClass());
    }
}
