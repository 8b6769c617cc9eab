/*
 * Receives a measure number together with an integer-to-integer map of values.
 */
package renrevel.library.sheetplayer;

import java.util.Map;

public interface IMeasureCallback {
    void onMeasure(int measure, Map<Integer, Integer> values);
}
