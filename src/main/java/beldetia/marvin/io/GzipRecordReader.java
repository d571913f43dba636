package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.util.LongVector;

import java.io.IOException;

/**
 * Records of compressed data: those of the reader of the data inside, with offsets in that data.
 */
class GzipRecordReader extends MRecordReader {
    private final MRecordReader inner;

    /**
     * Positions and records come from the inner reader, in the decompressed data.
     */
    GzipRecordReader(MRecordReader inner) {
        this.inner = inner;
    }

    public LongVector detectRecordPositions(IntVector lines) throws IOException {
        return inner.detectRecordPositions(lines);
    }

    public String getRecognizedFormat() {
        return "gzip";
    }

    /**
     * Returning inner lets MRecordImporter reach the records' own format under "gzip".
     */
    public MRecordReader getEncapsulatedReader() {
        return inner;
    }

    public void seek(long pos, int line, int index) throws IOException {
        inner.seek(pos, line, index);
    }

    public String nextRecord() throws IOException {
        return inner.nextRecord();
    }
}
