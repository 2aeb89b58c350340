/*
 * Builds an Order, a string and a small HashMap, then prints each one's simple class name with the
 * shallow and deep byte sizes that one shared SizeInfo instance reports.
 */
import com.beldetia.util.sizeinfo.SizeInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Prints the shallow and the deep size of a few values.
 */
public class SizeInfoExample {

    static class Order {
        String customer = "Ada Lovelace";
        List<Integer> quantities = List.of(1, 2, 3);
    }

    public static void main(String[] args) {
        var sizeInfo = SizeInfo.newInstance();
        var prices = new HashMap<String, Integer>();
        prices.put("apple", 120);
        prices.put("pear", 95);

        // List.of rejects null elements, so every value here is non-null and getClass() cannot
        // fail.
        for (var value : List.of(new Order(), "Hello, sizes!", prices)) {
            System.out.printf("%s: shallow %d bytes, deep %d bytes%n", value.getClass().getSimpleName(),
                    sizeInfo.shallowSizeOf(value), sizeInfo.deepSizeOf(value));
        }
    }
}
