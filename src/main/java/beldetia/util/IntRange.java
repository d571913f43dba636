package beldetia.util;

import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * A set of positive integers given as text, such as "5, -3, 4-7, 2-": single values and ranges,
 * "-3" from 1 and "2-" without end. The values come in ascending order without repeats.
 */
public class IntRange {
    private final TreeSet<Integer> values = new TreeSet<Integer>();
    /** First value of the range without end, or 0 for none. */
    private int openFrom = 0;
    /**
     * The value next() returned last, 0 before the first call; values are positive, so higher(0)
     * finds the smallest.
     */
    private int last = 0;

    public IntRange(String text) {
        StringTokenizer st = new StringTokenizer(text.replace(" ", ""), ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int dash = token.indexOf('-');
            if (dash < 0) {
                values.add(Integer.parseInt(token));
                continue;
            }
            // A leading dash starts the range at 1, so negative values cannot be given.
            int from = dash == 0 ? 1 : Integer.parseInt(token.substring(0, dash));
            if (dash == token.length() - 1) {
                // Of several open ranges the lowest start wins: "4-, 2-" gives 2.
                openFrom = (openFrom == 0) ? from : Math.min(openFrom, from);
                continue;
            }
            int to = Integer.parseInt(token.substring(dash + 1));
            // A range with from greater than to adds nothing.
            for (int i = from; i <= to; i++)
                values.add(i);
        }
    }

    public boolean hasNext() {
        // With an open range this never becomes false.
        return openFrom > 0 || values.higher(last) != null;
    }

    public int next() {
        Integer closed = values.higher(last);
        int open = (openFrom > 0) ? Math.max(openFrom, last + 1) : Integer.MAX_VALUE;
        // The smaller of both wins, and an equal value is returned once: for "5, 2-" the calls
        // give 2, 3, 4, 5, 6.
        last = (closed != null && closed < open) ? closed : open;
        return last;
    }

    /**
     * The number of values; Integer.MAX_VALUE when a range has no end.
     */
    public int size() {
        return openFrom > 0 ? Integer.MAX_VALUE : values.size();
    }
}
