package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
 * Splits molecule data into records and tells where each record lies in the data.
 */
public abstract class MRecordReader {
    /**
     * Reads to the end.
     * @param lines gets each record's first line number (0-based) when not null
     * @return the byte offsets of the records, start and end of each
     */
    public abstract LongVector detectRecordPositions(IntVector lines) throws IOException;

    /**
     * @return the name of the format this reader reads
     */
    public abstract String getRecognizedFormat();

    /**
     * @return the reader of the data inside compressed data, or null
     */
    public MRecordReader getEncapsulatedReader() {
        // Null means the records are read from the data as it stands, not through an inner reader.
        return null;
    }

    /**
     * Makes the next record read start at a byte offset ahead.
     * @param pos the record's byte offset, from detectRecordPositions
     * @param line the record's first line number
     * @param index the record's index
     */
    public abstract void seek(long pos, int line, int index) throws IOException;

    /**
     * @return the next record's text, or null at the end
     */
    public abstract String nextRecord() throws IOException;
}
