/*
 * Exercises LongVector growth, positional insert and remove, bounds checking, self-append and
 * ascending sort, including input with many repeated values.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LongVectorTest {

    @Test
    void growsInsertsRemovesAndSorts() {
        LongVector v = new LongVector(2);
        v.setExpectedSize(12);
        for (long i = 0; i < 12; i++)
            v.add(100 - i);
        assertEquals(12, v.size());
        // After setExpectedSize(12), the twelve adds fill the vector exactly, so capacity equals
        // size.
        assertEquals(12, v.capacity());
        v.add(0, 7L);
        v.add(v.size(), 5L);
        assertEquals(7L, v.get(0));
        assertEquals(5L, v.lastElement());
        assertEquals(7L, v.remove(0));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> v.get(13));
        v.sort();
        // Once 7 is removed, the twelve values 100 down to 89 and the appended 5 remain, and sort
        // puts them in ascending order.
        assertArrayEquals(new long[] {5, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100}, v.toArray());
        LongVector w = new LongVector();
        w.add(1L);
        w.add(2L);
        // Appending the vector to itself adds its two values once, giving 1, 2, 1, 2.
        assertTrue(w.addAll(w));
        assertArrayEquals(new long[] {1, 2, 1, 2}, w.toArray());
    }

    @Test
    void sortsLargeArraysWithRepeats() {
        LongVector v = new LongVector();
        for (int i = 0; i < 60; i++)
            v.add((i * 37) % 13);
        v.sort();
        for (int i = 1; i < v.size(); i++)
            assertEquals(true, v.get(i - 1) <= v.get(i));
    }
}
