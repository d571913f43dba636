package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads records byte by byte, counting byte offsets and lines.
 */
abstract class TextRecordReader extends MRecordReader {
    private final InputStream in;
    private final Charset charset;
    private long pos = 0;
    private int line = 0;
    /** The bytes of the record being read, or null. */
    private ByteArrayOutputStream kept = null;
    /** Byte offset and first line of the record being read. */
    private long start;
    private int startLine;
    /** Byte offset after the record last read. */
    private long end;

    TextRecordReader(InputStream in, Charset charset) {
        this.in = in;
        this.charset = charset;
    }

    /**
     * This consumes every remaining record, leaving the stream at its end. Positions come in start
     * and end pairs.
     */
    public LongVector detectRecordPositions(IntVector lines) throws IOException {
        LongVector positions = new LongVector();
        while (nextRecord() != null) {
            positions.add(start);
            positions.add(end);
            if (lines != null)
                lines.add(startLine);
        }
        return positions;
    }

    public void seek(long p, int l, int index) throws IOException {
        // The stream only goes forward, so an offset before the current one is refused.
        if (p < pos)
            throw new IOException("Cannot seek back to " + p);
        while (pos < p) {
            long n = in.skip(p - pos);
            // skip may return 0 before the end. Reading one byte tells the end of the data from a
            // short skip.
            if (n <= 0) {
                if (in.read() < 0)
                    throw new EOFException("Cannot seek to " + p);
                n = 1;
            }
            pos += n;
        }
        // Skipped bytes aren't scanned for newlines, so the line number comes from the caller.
        line = l;
    }

    /**
     * @return the next byte, or -1 at the end
     */
    int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            pos++;
            // Only '\n' counts, so "\r\n" adds one line and a lone '\r' adds none.
            if (b == '\n')
                line++;
            if (kept != null)
                kept.write(b);
        }
        return b;
    }

    /**
     * Starts a record at the current offset.
     */
    void begin() {
        start = pos;
        startLine = line;
        kept = new ByteArrayOutputStream();
    }

    /**
     * Starts a record at the '&lt;' just read.
     */
    void beginTag() {
        begin();
        // The '<' was read before kept existed. If it sat at offset 10, pos is 11 here, so start
        // goes back to 10 and the byte is added by hand.
        start--;
        kept.write('<');
    }

    /**
     * Ends the record at the current offset.
     * @return its text
     */
    String finish() {
        end = pos;
        // Clearing kept stops bytes read between records from being stored.
        String text = new String(kept.toByteArray(), charset);
        kept = null;
        return text;
    }

    /**
     * @return the next line without its line ending, or null at the end
     */
    String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = read()) >= 0 && c != '\n')
            b.write(c);
        // A last line that is empty and has no '\n' gives null; an empty line ending in '\n' gives
        // "".
        if (c < 0 && b.size() == 0)
            return null;
        String s = new String(b.toByteArray(), charset);
        // The '\r' of a CRLF ending is dropped, so CRLF and LF lines come out the same.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
