/*
 * Checks the deep sizes that the plugins give for strings, collections, maps, entries, immutable
 * collections, bit sets and byte buffers, and how plugins combine with the reflective field walk.
 * Expected values are built from shallowSizeOf and the SizeConstants helpers rather than fixed
 * byte counts. Other tests add plugins or swap the context class loader. JUnit Jupiter creates a
 * new test instance for each method by default, so the sizeInfo field starts fresh in every test.
 */
package com.beldetia.util.sizeinfo;

import static com.beldetia.util.sizeinfo.SizeConstants.ARRAY_HEADER_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.REFERENCE_SIZE;
import static com.beldetia.util.sizeinfo.SizeConstants.sizeOfArray;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldetia.util.sizeinfo.plugins.AbstractNameBasedSizeInfoPlugin;
import com.beldetia.util.sizeinfo.plugins.SizeInfoPlugin;

import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SizeInfoPluginsTest {

    static class Leaf {
        long value;
    }

    static class Person {
        String name = "Ada";
        List<Leaf> items = new ArrayList<>(List.of(new Leaf()));
    }

    static class TaggedList extends ArrayList<Leaf> {
        Leaf tag = new Leaf();
    }

    /**
     * Registered in the services file under missing-plugin/; its target class does not exist, so it
     * is dropped.
     */
    public static final class MissingClassPlugin extends AbstractNameBasedSizeInfoPlugin<Object> {

        public MissingClassPlugin() {
            super("com.beldetia.util.sizeinfo.NoSuchClass");
        }

        @Override
        protected long calculateDeepSizeOf(Object object, PluginExecutor executor) {
            return 0;
        }
    }

    /**
     * Reports the same size for any object it is given; the record's accessors stand in for the
     * plugin's target type and its tie-break among plugins for the same type.
     */
    private record FixedPlugin(Class<?> targetType, long size, long priorityAmongEquals) implements SizeInfoPlugin {

        @Override
        public long deepSizeOf(Object object, PluginExecutor executor) {
            return size;
        }
    }

    private final SizeInfo sizeInfo = SizeInfo.newInstance();
    /**
     * Leaf holds only a primitive, so its deep size equals this shallow size, which serves as the
     * cost of each element.
     */
    private final long leafSize = sizeInfo.shallowSizeOf(new Leaf());

    /**
     * Expects the String object plus its backing byte array of the given length; callers pass one
     * byte per char for Latin-1 text and two bytes per char otherwise.
     */
    private long stringSize(String string, int bytes) {
        return sizeInfo.shallowSizeOf(string) + sizeOfArray(byte.class, bytes);
    }

    /**
     * The backing array is expected at 1.5 reference slots per element, with no array header. For
     * example, with 4-byte references and 2 elements this gives 4*2*3/2 = 12 bytes. The 3L keeps
     * the product in long arithmetic, and multiplying before dividing keeps odd counts exact.
     */
    private long listSize(List<?> list) {
        return sizeInfo.shallowSizeOf(list) + REFERENCE_SIZE * list.size() * 3L / 2 + list.size() * leafSize;
    }

    @Test
    void stringsFollowTheirEncoding() {
        assertEquals(stringSize("hello", 5), sizeInfo.deepSizeOf("hello"));
        assertEquals(stringSize("h\u0100llo", 10), sizeInfo.deepSizeOf("h\u0100llo"));
    }

    @Test
    void collectionsMapsAndEntries() {
        var list = new ArrayList<>(List.of(new Leaf(), new Leaf()));
        assertEquals(listSize(list), sizeInfo.deepSizeOf(list));

        var map = new HashMap<Leaf, Leaf>();
        map.put(new Leaf(), new Leaf());
        map.put(new Leaf(), new Leaf());
        // Each of the two entries costs three reference slots, and the two keys and two values add
        // four Leaf sizes.
        assertEquals(sizeInfo.shallowSizeOf(map) + REFERENCE_SIZE * 2L * 3 + 4 * leafSize, sizeInfo.deepSizeOf(map));

        var entry = Map.entry(new Leaf(), new Leaf());
        assertEquals(sizeInfo.shallowSizeOf(entry) + 2 * leafSize, sizeInfo.deepSizeOf(entry));
    }

    @Test
    void immutableCollectionsPrecedeCollections() {
        var list = List.of(new Leaf(), new Leaf(), new Leaf());
        // Three elements are expected in an Object[3], and each Leaf is counted once.
        assertEquals(sizeInfo.shallowSizeOf(list) + sizeOfArray(Object.class, 3) + 3 * leafSize,
                sizeInfo.deepSizeOf(list));

        var set = Set.of(new Leaf(), new Leaf(), new Leaf());
        // The set expects an Object[6], twice its element count.
        assertEquals(sizeInfo.shallowSizeOf(set) + sizeOfArray(Object.class, 6) + 3 * leafSize,
                sizeInfo.deepSizeOf(set));

        var single = List.of(new Leaf());
        // With a single element no backing array is expected, only the list object and its Leaf.
        assertEquals(sizeInfo.shallowSizeOf(single) + leafSize, sizeInfo.deepSizeOf(single));
    }

    @Test
    void bitSetsAndBuffers() {
        var bitSet = new BitSet(128);
        // The 128 bits fit in two longs, which is 16 bytes of data after the array header.
        assertEquals(sizeInfo.shallowSizeOf(bitSet) + ARRAY_HEADER_SIZE + 128 / Byte.SIZE,
                sizeInfo.deepSizeOf(bitSet));

        var heap = ByteBuffer.allocate(10);
        // A heap buffer adds its backing byte array at that array's shallow size.
        assertEquals(sizeInfo.shallowSizeOf(heap) + sizeInfo.shallowSizeOf(heap.array()), sizeInfo.deepSizeOf(heap));

        var direct = ByteBuffer.allocateDirect(10);
        // A direct buffer has no heap array, so its 10-byte capacity is priced as if it were a
        // byte[10].
        assertEquals(sizeInfo.shallowSizeOf(direct) + sizeOfArray(byte.class, 10), sizeInfo.deepSizeOf(direct));
    }

    @Test
    void reflectionAndPluginsMeet() {
        var person = new Person();

        assertEquals(sizeInfo.shallowSizeOf(person) + stringSize("Ada", 3) + listSize(person.items),
                sizeInfo.deepSizeOf(person));

        // The own field is walked before ArrayList's closed fields hand the list to the plugin.
        var tagged = new TaggedList();
        // The tag is now both a field and the only element. The expected value counts one Leaf, so
        // the field walk and the plugin must share the record of objects already counted.
        tagged.add(tagged.tag);
        assertEquals(listSize(tagged), sizeInfo.deepSizeOf(tagged));
    }

    @Test
    void addPlugin() {
        var plugin = new FixedPlugin(BigDecimal.class, 100, 0);

        assertTrue(sizeInfo.addPlugin(plugin));
        // Adding the same instance again returns false.
        assertFalse(sizeInfo.addPlugin(plugin));
        // The plugin's fixed 100 replaces whatever BigDecimal.ONE would otherwise measure.
        assertEquals(100, sizeInfo.deepSizeOf(BigDecimal.ONE));
        assertThrows(NullPointerException.class, () -> sizeInfo.addPlugin(null));
    }

    @Test
    void pluginPrecedence() {
        sizeInfo.addPlugin(new FixedPlugin(Number.class, 1, 5));
        sizeInfo.addPlugin(new FixedPlugin(BigDecimal.class, 2, 0));
        sizeInfo.addPlugin(new FixedPlugin(BigDecimal.class, 3, 1));

        // The result is 3. The Number plugin loses despite its higher tie-break value, because the
        // BigDecimal plugins match the type more closely. Between the two BigDecimal plugins, the
        // higher tie-break value (1 over 0) wins.
        assertEquals(3, sizeInfo.deepSizeOf(BigDecimal.ONE));
    }

    @Test
    void nameBasedPluginWithMissingClassIsDropped() throws Exception {
        var thread = Thread.currentThread();
        var original = thread.getContextClassLoader();
        // newInstance discovers plugins through the context class loader, so that loader is
        // swapped for one that also sees the services file under this directory.
        var url = getClass().getResource("/missing-plugin/");
        try (var loader = new URLClassLoader(new URL[] {url}, original)) {
            thread.setContextClassLoader(loader);
            var withMissing = SizeInfo.newInstance();

            // Equal plugin counts show that the plugin whose target class is missing was not
            // added. The cast reaches getPlugins, which the public interface lacks.
            assertEquals(((SizeInfoImpl) sizeInfo).getPlugins().size(), ((SizeInfoImpl) withMissing).getPlugins().size());
            assertEquals(stringSize("x", 1), withMissing.deepSizeOf("x"));
        } finally {
            // Restores the loader so later tests discover only the normal plugins.
            thread.setContextClassLoader(original);
        }
    }
}
