/*
 * Checks that IntRange merges comma-separated numbers and spans into one ascending stream, reports
 * Integer.MAX_VALUE as the size when a span has no end, counts overlapping values once, and
 * rejects a part that is not a number.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class IntRangeTest {

    @Test
    void openRangeYieldsAscendingWithoutEnd() {
        IntRange r = new IntRange("5, -3, 4-7, 2-");
        // Here "-3", "4-7" and the open "2-" together cover every integer from 1 upward, so each
        // of the first twelve calls must yield the next one.
        for (int i = 1; i <= 12; i++) {
            assertTrue(r.hasNext());
            assertEquals(i, r.next());
        }
        assertEquals(Integer.MAX_VALUE, r.size());
    }

    @Test
    void closedRangeCountsAndEnds() {
        IntRange r = new IntRange("5,1-3, 2");
        assertEquals(4, r.size());
        int[] expected = { 1, 2, 3, 5 };
        for (int e : expected)
            assertEquals(e, r.next());
        assertFalse(r.hasNext());
        assertThrows(NumberFormatException.class, () -> new IntRange("1,x"));
    }
}
