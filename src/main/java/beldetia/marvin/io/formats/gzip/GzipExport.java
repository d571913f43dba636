/*
 * Turns each molecule into one complete gzip stream that holds a whole document of the inner
 * format. convert runs the inner module's open, convert and close, joins the non-null parts as
 * text, encodes them with Encoding.DEFAULT and compresses the result. open and close give empty
 * arrays, so nothing lies between the records.
 */
package beldetia.marvin.io.formats.gzip;

import beldetia.marvin.io.Encoding;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Writes each molecule as compressed data of another format: that format's header, record and
 * footer. Header and footer are empty.
 */
public class GzipExport extends MolExportModule {
    private final MolExportModule inner;
    private final String innerFormat;

    public GzipExport(MolExportModule inner, String innerFormat) {
        this.inner = inner;
        this.innerFormat = innerFormat;
    }

    public Object open(String format) {
        return new byte[0];
    }

    public Object convert(Molecule mol) throws MolExportException {
        StringBuilder sb = new StringBuilder();
        // The array elements are evaluated left to right, which keeps the open, convert, close
        // order; because the inner module is reopened for every molecule, with MrvExport inside
        // each record's molecule is m1.
        for (Object part : new Object[] {inner.open(innerFormat), inner.convert(mol), inner.close()})
            if (part != null)
                sb.append(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the GZIPOutputStream before toByteArray runs, and that close writes
        // the last compressed data and the gzip trailer.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(sb.toString().getBytes(Encoding.DEFAULT));
        } catch (IOException e) {
            throw new MolExportException("Cannot compress: " + e.getMessage());
        }
        return out.toByteArray();
    }

    public Object close() {
        return new byte[0];
    }
}
