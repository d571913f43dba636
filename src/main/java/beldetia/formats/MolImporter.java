package beldetia.formats;

import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ProgressMonitor;

/**
 * Reads the molecules of a file or stream in any readable format, one record after the other.
 */
public class MolImporter {
    /** The file, reopened to go back; null for a stream. */
    private final String path;
    private MolInputStream in;
    private MRecordImporter importer;
    /** Index of the next record. */
    private int next = 0;

    /**
     * Opens a file; its format is told from its data or extension.
     */
    public MolImporter(String path) throws IOException {
        this.path = path;
        // With no format given, it is told from the data. The path gives the extension for the
        // fallback.
        open(new MolInputStream(new FileInputStream(path), null, null, path));
    }

    /**
     * @param in the data; a MolInputStream is used as it is
     * @param format the format with its options, or null to tell it from the data
     */
    public MolImporter(InputStream in, String format) throws IOException {
        path = null;
        // A MolInputStream keeps its own format, and the format argument is then ignored.
        open(in instanceof MolInputStream ? (MolInputStream)in
             : new MolInputStream(in, format, null, null));
    }

    private void open(MolInputStream mis) throws IOException {
        in = mis;
        importer = MolLoader.createImporter(mis, null, 0);
        // Reset because a reopened stream starts again at record 0.
        next = 0;
    }

    /**
     * @return the next record's document, or null at the end
     * @throws MRecordParseException when the record can't be read
     */
    public MDocument nextDoc() throws IOException {
        try {
            MDocument doc = importer.readDoc();
            if (doc != null)
                next++;
            return doc;
        } catch (MRecordParseException e) {
            // A record that fails is still consumed, so next stays the index of the following
            // record.
            next++;
            throw e;
        }
    }

    /**
     * @return the next molecule, or null at the end
     * @throws MRecordParseException when the record can't be read
     */
    public Molecule read() throws IOException {
        MDocument doc = nextDoc();
        return doc == null ? null : doc.getPrimaryMolecule();
    }

    /**
     * @return false at the end
     */
    public boolean skipRecord() throws IOException {
        // Reads the raw record without parsing it, so a bad record can still be skipped.
        if (importer.getRecordReader().nextRecord() == null)
            return false;
        next++;
        return true;
    }

    /**
     * Makes the next record read the one at index, going back by reopening the file.
     * @param index 0-based
     * @param monitor shows the records skipped, or null
     */
    public void seekRecord(int index, ProgressMonitor monitor) throws IOException {
        // Only a smaller index reopens the file. An equal index does nothing, and a larger one
        // skips forward.
        if (index < next) {
            if (path == null)
                throw new IOException("Cannot go back in a stream");
            close();
            // Passes the format found on first opening, so a reopened file is not told again from
            // its data.
            open(new MolInputStream(new FileInputStream(path), in.getFormat(), null, path));
        }
        // Stops silently at the end of the data, so next can stay below index. The progress shown
        // is the count of records passed.
        while (next < index && skipRecord())
            if (monitor != null)
                monitor.setProgress(next);
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * @param data a molfile or data of any readable format
     * @return the first record's document, or null when there is none
     */
    public static MDocument importDoc(byte[] data) throws MolFormatException {
        try {
            // No format and no path, so the format comes from the data alone, with smiles as the
            // last resort.
            MolImporter mi = new MolImporter(new ByteArrayInputStream(data), null);
            MDocument doc = mi.nextDoc();
            mi.close();
            return doc;
        } catch (MolFormatException e) {
            // A MolFormatException passes as it is. Other IOExceptions keep only their message.
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage());
        }
    }
}
