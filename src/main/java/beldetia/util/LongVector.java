/*
 * A growable array of primitive long values that offers Vector-style methods, including alias
 * names such as elementAt and addElement, without boxing. Only elementData[0..elementCount) holds
 * live elements, and the rest is spare capacity. Every insertion that overflows the array goes
 * through grow, which enlarges it by capacityIncrement or by half plus one, and setExpectedSize
 * can cap that growth. sort orders the live range in place with a three-way quicksort.
 */
package beldetia.util;

import java.io.Serializable;
import java.util.NoSuchElementException;

public final class LongVector implements Serializable, Cloneable {
    /**
     * Public and shared with callers; indices at or past elementCount may hold stale values,
     * because clear only resets the count.
     */
    public long[] elementData;
    /**
     * Zero or less means no cap, since grow checks expectedSize > 0.
     */
    private int expectedSize = 0;
    protected int elementCount;
    /**
     * When positive, growth is linear by this amount; otherwise grow uses 1.5 times plus one.
     */
    protected int capacityIncrement;

    public LongVector(int initialCapacity, int capacityIncrement) {
	super();
	elementData = new long[initialCapacity];
	this.capacityIncrement = capacityIncrement;
    }

    public LongVector(int initialCapacity) {
	this(initialCapacity, 0);
    }

    public LongVector() {
	this(10);
    }

    public LongVector(long[] a) {
	this(a.length);
	System.arraycopy(a, 0, elementData, 0, a.length);
	elementCount = a.length;
    }

    public final void copyInto(long[] anArray) {
	// Copies from the last element down; anArray must hold at least elementCount slots or an
	// ArrayIndexOutOfBoundsException is thrown.
	for (int i = elementCount; i-- > 0;) {
	    anArray[i] = elementData[i];
	}
    }

    public final long[] toArray() {
	long[] rv = new long[elementCount];
	copyInto(rv);
	return rv;
    }

    public final void trimToSize() {
	int oldCapacity = elementData.length;
	if (elementCount < oldCapacity) {
	    long oldData[] = elementData;
	    elementData = new long[elementCount];
	    System
		    .arraycopy(oldData, 0, elementData, 0,
			    elementCount);
	}
    }

    public final void ensureCapacity(int minCapacity) {

	if (minCapacity > elementData.length) {
	    grow(minCapacity);
	}
    }

    /**
     * A parameter which helps predict the number of elements in the vector.
     * When growing would exceed the expected size while the required
     * capacity still fits in it, the capacity is limited to the expected size.
     */
    public void setExpectedSize(int size) {
	expectedSize = size;
    }

    private void grow(int minCapacity) {

	int oldCapacity = elementData.length;
	long[] oldData = elementData;
	// Example: capacity 10 with increment 0 gives 10*3/2+1 = 16; with increment 4 it gives 14.
	int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement)
		: ((oldCapacity * 3) / 2 + 1);
	if (newCapacity < minCapacity)
	    newCapacity = minCapacity;

	// Example: expectedSize 12, capacity 10, minCapacity 11 gives 16 from the formula, which is
	// then capped to 12; with minCapacity 13 the cap is skipped so the request still fits.
	if (expectedSize > 0 && newCapacity > expectedSize
		&& minCapacity <= expectedSize) {
	    newCapacity = expectedSize;
	}

	elementData = new long[newCapacity];
	System.arraycopy(oldData, 0, elementData, 0, elementCount);
    }

    public final void setSize(int newSize) {
	// When shrinking, the dropped slots are zeroed before the count is cut; slots added by grow
	// are already zero in the new array.
	if (newSize > elementCount && newSize > elementData.length) {
	    grow(newSize);
	} else {
	    for (int i = newSize; i < elementCount; i++) {
		elementData[i] = 0;
	    }
	}
	elementCount = newSize;
    }

    public final int capacity() {
	return elementData.length;
    }

    public final int size() {
	return elementCount;
    }

    public final boolean isEmpty() {
	return elementCount == 0;
    }

    public final boolean contains(long o) {
	return indexOf(o, 0) >= 0;
    }

    public final int indexOf(long o) {
	return indexOf(o, 0);
    }

    public final int indexOf(long o, int index) {
	for (int i = index; i < elementCount; i++)
	    if (o == elementData[i])
		return i;
	return -1;
    }

    public final int lastIndexOf(long o) {
	return lastIndexOf(o, elementCount - 1);
    }

    public final int lastIndexOf(long o, int index) {
	for (int i = index; i >= 0; i--)
	    if (o == elementData[i])
		return i;
	return -1;
    }

    public final long get(int index) {
	if (index >= elementCount)
	    throw new ArrayIndexOutOfBoundsException(index + " >= "
		    + elementCount);

	// A negative index passes the check above, fails on the array access and is rethrown with a "<
	// 0" message.
	try {
	    return elementData[index];
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new ArrayIndexOutOfBoundsException(index + " < 0");
	}
    }

    public final void set(int index, long element) {
	if (index >= elementCount)
	    throw new ArrayIndexOutOfBoundsException(index + " >= "
		    + elementCount);

	elementData[index] = element;
    }

    public final void add(long element) {
	int newCount = elementCount + 1;
	if (newCount > elementData.length)
	    grow(newCount);
	elementData[elementCount++] = element;
    }

    public final void add(int index, long element) {
	int newCount = elementCount + 1;
	// An index equal to elementCount is allowed and appends at the end.
	if (index >= newCount)
	    throw new ArrayIndexOutOfBoundsException(index + " > "
		    + elementCount);
	if (newCount > elementData.length)
	    grow(newCount);
	// Shifts the tail right by one before writing; arraycopy handles the overlapping source and
	// target correctly.
	System.arraycopy(elementData, index, elementData, index + 1,
		elementCount - index);
	elementData[index] = element;
	elementCount++;
    }

    public boolean addAll(LongVector lv) {
	if ((lv == null) || (lv.size() == 0)) {
	    return false;
	}
	// Reserving the whole amount once stops the add calls below from growing the array repeatedly.
	ensureCapacity(elementCount + lv.elementCount);
	// The count is taken once, since lv may be this vector.
	int count = lv.elementCount;
	for (int i = 0; i < count; i++) {
	    add(lv.elementData[i]);
	}

	return true;
    }

    public final long remove(int index) {
	if (index >= elementCount)
	    throw new ArrayIndexOutOfBoundsException(index + " >= "
		    + elementCount);
	else if (index < 0)
	    throw new ArrayIndexOutOfBoundsException(index);
	long oldValue = elementData[index];
	int numMoved = elementCount - index - 1;
	if (numMoved > 0)
	    System.arraycopy(elementData, index + 1, elementData, index,
		    numMoved);
	elementCount--;
	return oldValue;
    }

    public final void clear() {
	elementCount = 0;
    }

    public final long elementAt(int index) {
	return get(index);
    }

    public final long firstElement() {
	if (elementCount == 0)
	    throw new NoSuchElementException();
	return elementData[0];
    }

    public final long lastElement() {
	if (elementCount == 0)
	    throw new NoSuchElementException();
	return elementData[elementCount - 1];
    }

    public final void setElementAt(long obj, int index) {
	set(index, obj);
    }

    public final void removeElementAt(int index) {
	remove(index);
    }

    public final void insertElementAt(long obj, int index) {
	add(index, obj);
    }

    public final void addElement(long obj) {
	add(obj);
    }

    public final boolean removeElement(long obj) {
	int i = indexOf(obj);
	if (i >= 0) {
	    removeElementAt(i);
	    return true;
	}
	return false;
    }

    public final void removeAllElements() {
	clear();
    }

    public Object clone() throws CloneNotSupportedException {
	LongVector v = (LongVector) super.clone();
	// The copy's array is sized to elementCount, so its capacity equals its size; expectedSize and
	// capacityIncrement are carried over by super.clone.
	v.elementData = new long[elementCount];
	System.arraycopy(elementData, 0, v.elementData, 0, elementCount);
	return v;
    }

    /**
     * The int value is widened to long, and only live elements are overwritten.
     */
    public void fill(int value) {
	for (int i = 0; i < elementCount;) {
	    elementData[i++] = value;
	}
    }

    public void sort() {
	if (elementCount > 1)
	    sortRange(elementData, 0, elementCount);
    }

    /**
     * Sorts a[off..off+len); runs shorter than 7 use insertion sort, and longer runs are
     * partitioned around a pivot taken as the median of 3 or, above 40 elements, a median of three
     * medians.
     */
    private static void sortRange(long[] a, int off, int len) {
	// Insertion sort on smallest arrays
	if (len < 7) {
	    for (int i = off; i < len + off; i++)
		for (int j = i; j > off && (a[j - 1] > a[j]); j--)
		    swap(a, j, j - 1);
	    return;
	}

	// Choose a partition element, v
	int m = off + (len >> 1); // Small arrays, middle element
	if (len > 7) {
	    int l = off;
	    int n = off + len - 1;
	    if (len > 40) { // Big arrays, pseudomedian of 9
		int s = len / 8;
		l = med3(a, l, l + s, l + 2 * s);
		m = med3(a, m - s, m, m + s);
		n = med3(a, n - 2 * s, n - s, n);
	    }
	    m = med3(a, l, m, n); // Mid-size, med of 3
	}
	long v = a[m];

	// Establish Invariant: v* (<v)* (>v)* v*
	int a2 = off, b = a2, c = off + len - 1, d = c;
	// b scans up over keys <= v and c scans down over keys >= v; keys equal to v are parked at the
	// left end via a2 and the right end via d, and then one out-of-place pair is swapped.
	while (true) {
	    while (b <= c && a[b] <= v) {
		if (a[b] == v)
		    swap(a, a2++, b);
		b++;
	    }
	    while (c >= b && a[c] >= v) {
		if (a[c] == v)
		    swap(a, c, d--);
		c--;
	    }
	    if (b > c)
		break;
	    swap(a, b++, c--);
	}

	// Swap partition elements back to middle
	int s, n = off + len;
	// Swapping the shorter of the two adjacent blocks is enough to move the equal keys next to the
	// pivot area; example: off 0, a2 2, b 5 gives 2 equal keys and 3 smaller keys, so s = 2
	// elements are swapped.
	s = Math.min(a2 - off, b - a2);
	swapRange(a, off, b - s, s);
	s = Math.min(d - c, n - d - 1);
	swapRange(a, b, n - s, s);

	// Recursively sort non-partition-elements
	if ((s = b - a2) > 1)
	    sortRange(a, off, s);
	// Keys equal to the pivot are already in place, so only the strictly smaller and strictly
	// larger runs are sorted again.
	if ((s = d - c) > 1)
	    sortRange(a, n - s, s);
    }

    private static void swap(long[] a, int i, int j) {
	long t = a[i];
	a[i] = a[j];
	a[j] = t;
    }

    private static void swapRange(long[] a, int a2, int b, int n) {
	for (int i = 0; i < n; i++, a2++, b++)
	    swap(a, a2, b);
    }

    /**
     * Returns the index, not the value, of the median of a[a2], a[b] and a[c].
     */
    private static int med3(long[] a, int a2, int b, int c) {
	return (a[a2] < a[b] ? (a[b] < a[c] ? b : a[a2] < a[c] ? c : a2)
		: (a[b] > a[c] ? b : a[a2] > a[c] ? c : a2));
    }

    public String toString() {
	// Starts from a guess of 3 characters per element; the output looks like [1,2,3], and an empty
	// vector gives [].
	StringBuffer sb = new StringBuffer(size() * 3);

	sb.append('[');
	for (int i = 0; i < size(); i++) {
	    if (i > 0)
		sb.append(',');
	    sb.append(get(i));
	}
	sb.append(']');

	return sb.toString();
    }
}
