/*
 * Splits on commas and trims each item, and null or empty input gives no items. Java's split drops
 * trailing empty items, so "a,b," gives two items while "a,,b" gives three.
 */
package parser;

import java.util.ArrayList;
import java.util.List;

/** Splits a comma-separated string into its items. */
public final class StringListParser {
    private final List<String> items;

    private StringListParser(List<String> items) {
        this.items = items;
    }

    public static StringListParser parse(String str) {
        List<String> items = new ArrayList<>();
        if (str != null && !str.isEmpty()) {
            for (String item : str.split(",")) {
                items.add(item.trim());
            }
        }
        return new StringListParser(items);
    }

    public String[] toArray() {
        return items.toArray(new String[0]);
    }
}
