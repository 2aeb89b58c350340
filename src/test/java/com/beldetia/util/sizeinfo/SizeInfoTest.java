/*
 * Checks the reflective core: shallow sizes derived from SizeConstants and roundUp, deep sizes
 * that count shared and cyclic objects once, array elements, @NoSize fields, the skip filter, and
 * the exception raised for a field that cannot be read.
 */
package com.beldetia.util.sizeinfo;

import static com.beldetia.util.sizeinfo.SizeConstants.ARRAY_HEADER_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.INT_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.LONG_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.OBJECT_HEADER_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.REFERENCE_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.roundUp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class SizeInfoTest {

    static class Base {
        /**
         * Static, so it adds nothing to Node's instance size.
         */
        static long counter;
        int id;
    }

    static class Node extends Base {
        long value;
        Node left;
        Node right;
    }

    static class Holder {
        @NoSize
        Node ignored;
        Node counted;
    }

    static class Money {
        BigDecimal amount = BigDecimal.TEN;
    }

    private final SizeInfo sizeInfo = SizeInfo.newInstance();

    /**
     * Counts the header, the inherited int id, the long and the two references. For example, a
     * 12-byte header with 4-byte references sums to 12+4+8+8 = 32 before rounding.
     */
    private static final long NODE_SIZE = roundUp(OBJECT_HEADER_SIZE + INT_SIZE + LONG_SIZE + 2L * REFERENCE_SIZE);

    @Test
    void shallowSizeOfObjectsAndArrays() {
        assertEquals(NODE_SIZE, sizeInfo.shallowSizeOf(new Node()));
        assertEquals(roundUp(ARRAY_HEADER_SIZE + 3L * INT_SIZE), sizeInfo.shallowSizeOf(new int[3]));
        assertEquals(roundUp(ARRAY_HEADER_SIZE + 5L * REFERENCE_SIZE), sizeInfo.shallowSizeOf(new Node[5]));
    }

    @Test
    void deepSizeOfCountsEachObjectOnce() {
        var root = new Node();
        var shared = new Node();
        root.left = new Node();
        root.right = new Node();
        root.left.left = shared;
        root.right.left = shared;
        // The shared node is reached twice, and its right field points back to root, making a
        // cycle. The expected value is still four distinct nodes.
        shared.right = root;

        assertEquals(4 * NODE_SIZE, sizeInfo.deepSizeOf(root));
        assertEquals(0, sizeInfo.deepSizeOf(null));
    }

    @Test
    void deepSizeOfFollowsArrayElements() {
        var array = new Node[] {new Node(), null, new Node()};

        // The null slot costs only its reference slot, which shallowSizeOf already includes.
        assertEquals(sizeInfo.shallowSizeOf(array) + 2 * NODE_SIZE, sizeInfo.deepSizeOf(array));
    }

    @Test
    void noSizeFieldAddsNothing() {
        var holder = new Holder();
        holder.ignored = new Node();
        holder.counted = new Node();

        // The ignored node adds nothing, though the reference to it still counts in the holder's
        // shallow size.
        assertEquals(sizeInfo.shallowSizeOf(holder) + NODE_SIZE, sizeInfo.deepSizeOf(holder));
    }

    @Test
    void skipValueTraversal() {
        var root = new Node();
        root.left = new Node();
        root.right = new Node();
        root.right.value = 1;
        sizeInfo.skipValueTraversal(value -> value instanceof Node node && node.value == 1);

        // Only root and left are counted, because the skipped node contributes nothing, not even
        // its shallow size.
        assertEquals(2 * NODE_SIZE, sizeInfo.deepSizeOf(root));
        // Once a filter is set and a size has been computed, registering another filter on this
        // instance throws.
        assertThrows(IllegalStateException.class, () -> sizeInfo.skipValueTraversal(value -> false));
        assertThrows(NullPointerException.class, () -> SizeInfo.newInstance().skipValueTraversal(null));
    }

    @Test
    void unreachableFieldIsNamedInException() {
        var e = assertThrows(SizeInfo.SizeCalculationRequiresIllegalAccessException.class,
                () -> sizeInfo.deepSizeOf(new Money()));

        // The message names where the walk stopped, as "At: " followed by the holder class and the
        // field name.
        assertTrue(e.getMessage().contains("At: " + Money.class.getName() + ".amount"), e.getMessage());
    }
}
