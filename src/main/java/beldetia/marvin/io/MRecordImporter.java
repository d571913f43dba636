package beldetia.marvin.io;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.formats.cml.MrvImport;
import beldetia.marvin.io.formats.mdl.MolImport;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.marvin.io.formats.xyz.XyzImport;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * Reads the records of molecule data one by one, each into a document.
 */
public class MRecordImporter {
    private final MRecordReader reader;
    /** The reader of the records' own format: inside compressed data, the inner one. */
    private final MRecordReader innermost;
    private final String format;

    /**
     * @param options the format's options, or null for those of the stream's format; for gzip
     *                the inner format
     */
    public MRecordImporter(MolInputStream in, String options) throws IOException {
        reader = createReader(in, options);
        MRecordReader r = reader;
        // Walks down the wrappers, so format is the records' own, such as "sdf" rather than
        // "gzip".
        while (r.getEncapsulatedReader() != null)
            r = r.getEncapsulatedReader();
        innermost = r;
        format = r.getRecognizedFormat();
    }

    private static MRecordReader createReader(MolInputStream in, String options)
            throws IOException {
        String[] fo = MFileFormatUtil.splitFormatAndOptions(in.getFormat());
        Charset charset = Charset.forName(in.getEncoding());
        switch (fo[0]) {
        case "gzip":
            // The options override the inner format. With both null, the inner format is told from
            // the data, with no path for the extension.
            MolInputStream inner = new MolInputStream(new GZIPInputStream(in),
                    options != null ? options : fo[1], in.getEncoding(), null);
            // Compressed data inside compressed data gives nested readers.
            return new GzipRecordReader(createReader(inner, null));
        case "mrv":
            return new MrvRecordReader(in, charset);
        case "mol":
        case "sdf":
        case "smiles":
        case "xyz":
            return new LineRecordReader(in, charset, fo[0]);
        default:
            throw new MolFormatException("Cannot read " + fo[0] + " format");
        }
    }

    /**
     * @return the next record's document, or null at the end
     * @throws MRecordParseException when the record can't be read
     */
    public MDocument readDoc() throws IOException {
        String text = reader.nextRecord();
        if (text == null)
            return null;
        Molecule mol;
        try {
            mol = parse(text);
        } catch (MolFormatException | RuntimeException e) {
            throw new MRecordParseException("Cannot read " + format + " record: "
                                            + e.getMessage());
        }
        // The innermost format, as in "sdf" for gzip data.
        mol.setInputFormat(format);
        return new MDocument(mol);
    }

    private Molecule parse(String text) throws MolFormatException {
        switch (format) {
        case "mrv":
            return MrvImport.parseMolecule(text);
        case "smiles":
            // Only the first whitespace-separated token is parsed: "CCO ethanol" gives "CCO".
            return SmilesImport.parse(text.trim().split("\\s", 2)[0]);
        case "xyz":
            return XyzImport.parse(text);
        default:
            // Both mol and sdf records are molfiles.
            return MolImport.parse(text);
        }
    }

    public MRecordReader getRecordReader() {
        return reader;
    }

    /**
     * @return the propertyList of mrv data before its first molecule, or null
     */
    public MPropertyContainer getGlobalProperties() throws MolFormatException {
        // Only an innermost mrv reader has properties; any other format gives null.
        String props = innermost instanceof MrvRecordReader
                       ? ((MrvRecordReader)innermost).properties : null;
        return props == null ? null : MrvImport.parseProperties(props);
    }
}
