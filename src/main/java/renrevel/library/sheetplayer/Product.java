/*
 * Sixteen product identifiers, each carrying an int idx from 0 to 15 that equals its ordinal and
 * is read through getIdx; getEntries lists them in declaration order. Code that stores idx rather
 * than the name depends on these numbers staying fixed when constants are added or reordered.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Product {
    NONE(0),
    CCPIANO(1),
    CCPIANOHD(2),
    CCJIANPU(3),
    CCGUITAR(4),
    YINJI(5),
    YINJITEACHER(6),
    RYPEILIAN(7),
    CCPEILIAN(8),
    ADULT(9),
    KAOLAAIPEILIAN(10),
    GROUPLESSONPURE(11),
    SAMPLE(12),
    EASYPIANONOTATION(13),
    SHEETREADER(14),
    LEBAOER(15);

    private final int idx;

    Product(int idx) {
        this.idx = idx;
    }

    public final int getIdx() {
        return idx;
    }

    public static EnumEntries<Product> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
