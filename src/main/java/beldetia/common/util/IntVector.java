/*
 * Keeps ints in an array that doubles when full; count tells how many leading slots hold values.
 */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntVector {
    private int[] data = new int[10];
    private int count = 0;

    public void add(int value) {
        // When the array is full, its capacity doubles: 10, then 20, then 40.
        if (count == data.length)
            data = Arrays.copyOf(data, count * 2);
        data[count++] = value;
    }

    public int size() {
        return count;
    }

    public int get(int index) {
        if (index >= count)
            throw new ArrayIndexOutOfBoundsException(index + " >= " + count);
        return data[index];
    }
}
