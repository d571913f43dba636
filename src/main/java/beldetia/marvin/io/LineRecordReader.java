package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Records of the line formats: a molfile (the whole data), molfiles each closed by a "$$$$" line
 * (sdf), one SMILES a line, and xyz blocks (count line, comment line, one line an atom). Blank
 * lines before a smiles or xyz record are skipped.
 */
class LineRecordReader extends TextRecordReader {
    private final String format;

    LineRecordReader(InputStream in, Charset charset, String format) {
        super(in, charset);
        this.format = format;
    }

    public String getRecognizedFormat() {
        return format;
    }

    public String nextRecord() throws IOException {
        // Only smiles and xyz skip blank lines. In mol and sdf records, blank lines belong to the
        // record.
        boolean skipBlank = format.equals("smiles") || format.equals("xyz");
        String l;
        do {
            // Called before each line tried, so skipped blank lines stay out of the record.
            begin();
            if ((l = readLine()) == null)
                return null;
        } while (skipBlank && l.trim().isEmpty());

        if (format.equals("xyz")) {
            int count;
            try {
                count = Integer.parseInt(l.trim());
            } catch (NumberFormatException e) {
                throw new MolFormatException("Not an xyz count line: " + l);
            }
            // Reads count + 1 lines, the comment and the atoms: a count of "3" reads 4 more lines.
            // It stops early at the end of the data.
            for (int i = 0; i <= count && readLine() != null; i++)
                ;
        } else if (!format.equals("smiles")) {
            boolean sdf = format.equals("sdf");
            boolean content = false;
            // An sdf record ends with its "$$$$" line. A mol record runs to the end of the data.
            while (l != null && !(sdf && l.trim().equals("$$$$"))) {
                content |= !l.trim().isEmpty();
                l = readLine();
            }
            // Blank lines after the last record give the end instead of an empty record.
            if (l == null && !content)
                return null;
        }
        return finish();
    }
}
