package com.beldetia.util.sizeinfo;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class SizeInfoUtils {

    private SizeInfoUtils() {
        // no instance
    }

    /**
     * Subclass fields first, then superclass fields up to Object. Shadowed fields appear once per
     * declaring class.
     */
    static List<Field> getAllFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> cls = type; cls != null; cls = cls.getSuperclass()) {
            fields.addAll(Arrays.asList(cls.getDeclaredFields()));
        }
        return fields;
    }

    /**
     * sorts an input list topologically given a partial order.
     * if partial order is broken (ie. there are circular relations),
     * the elements that cannot be ordered are left out of the list.
     * <p>
     * Simple, inefficient implementation, suited for small-sized lists.
     *
     * @param <T>    type of list
     * @param list   mutable list to be sorted
     * @param isLess partial order defining less than relation
     */
    static <T> void partialSort(List<T> list, BiPredicate<T, T> isLess) {
        // Edge i to j means element i must come before element j.
        List<List<Integer>> edges
                = IntStream.range(0, list.size())
                .mapToObj(i -> new ArrayList<Integer>())
                .collect(Collectors.toList());
        var inDegree = new int[list.size()];

        for (var i = 0; i < list.size(); i++) {
            // Quadratic in list size, which is fine only for the few plugins expected here.
            for (var j = 0; j < list.size(); j++) {
                if (i != j && isLess.test(list.get(i), list.get(j))) {
                    edges.get(i).add(j);
                    ++inDegree[j];
                }
            }
        }

        Queue<Integer> sources = new ArrayDeque<>();
        IntStream.range(0, list.size())
                .filter(i -> inDegree[i] == 0)
                .forEachOrdered(sources::add);

        var copy = new ArrayList<>(list);
        // Elements on a cycle never reach in-degree 0 and are silently dropped from the list.
        list.clear();

        while (!sources.isEmpty()) {
            int index = sources.remove();
            list.add(copy.get(index));
            edges.get(index).forEach(next -> {
                if (--inDegree[next] == 0) {
                    sources.add(next);
                }
            });
        }
    }
}
