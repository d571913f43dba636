package beldetia.formats;

import beldetia.marvin.io.Encoding;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Buffered molecule data that knows its format. Without a given format it is told from the
 * data: gzip magic, '&lt;' (mrv), a "$$$$" line (sdf), an "M  END" line (mol), a count line
 * (xyz); else from the path's extension, else smiles. Gzip data gets its inner format the same
 * way, as "gzip:fmt".
 */
public class MolInputStream extends FilterInputStream {
    /** Bytes looked at to tell the format. */
    private static final int PEEK = 1 << 20;
    private static final Pattern SDF_END = Pattern.compile("^\\$\\$\\$\\$\\s*$", Pattern.MULTILINE);
    private static final Pattern MOL_END = Pattern.compile("^M  END", Pattern.MULTILINE);

    private final String format;
    private final String encoding;

    /**
     * @param format the format with its options, or null to tell it from the data
     * @param encoding the charset name of the text, or null for UTF-8
     * @param path the file's path, or null
     */
    public MolInputStream(InputStream in, String format, String encoding, String path)
            throws IOException {
        // Buffered so that peek can mark and reset even when the given stream can't.
        super(new BufferedInputStream(in));
        this.encoding = encoding != null ? encoding : Encoding.DEFAULT.name();
        // A plain "gzip" still peeks, to tell the inner format. A format like "gzip:sdf" is used
        // as given.
        if (format == null || format.equals("gzip")) {
            byte[] head = peek();
            if (format == null)
                format = detect(head, path);
            // The extension fallback for the inner data uses the path without ".gz", so "a.smi.gz"
            // becomes "gzip:smiles".
            if (format.equals("gzip"))
                format = "gzip:" + detect(gunzip(head), path == null ? null
                                          : path.replaceFirst("(?i)\\.gz$", ""));
        }
        this.format = format;
    }

    /**
     * @return the format, with its options after ':'
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the charset name of the text
     */
    public String getEncoding() {
        return encoding;
    }

    private byte[] peek() throws IOException {
        // The mark limit equals the bytes read, so reset returns to the start of the data.
        in.mark(PEEK);
        // Returns fewer bytes at the end of the data, and an empty array for empty data.
        byte[] head = in.readNBytes(PEEK);
        in.reset();
        return head;
    }

    /**
     * @return as much of the compressed head's content as it holds
     */
    private static byte[] gunzip(byte[] head) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(head))) {
            byte[] buf = new byte[8192];
            // Stops once PEEK bytes are out; the last read can pass PEEK by up to 8191 bytes.
            for (int r; out.size() < PEEK && (r = gz.read(buf)) > 0; )
                out.write(buf, 0, r);
        } catch (IOException e) {
            // the head ends inside the compressed data: keep what it gave
        }
        return out.toByteArray();
    }

    private static String detect(byte[] head, String path) {
        if (head.length >= 2 && (head[0] & 0xff) == 0x1f && (head[1] & 0xff) == 0x8b)
            return "gzip";
        // ISO-8859-1 maps every byte to one char, so binary or UTF-8 data never fails to decode.
        // The patterns are ASCII.
        String text = new String(head, StandardCharsets.ISO_8859_1);
        String trimmed = text.trim();
        if (trimmed.startsWith("<"))
            return "mrv";
        // Checked before "M  END", since every sdf record also holds that line.
        if (SDF_END.matcher(text).find())
            return "sdf";
        if (MOL_END.matcher(text).find())
            return "mol";
        // The first non-blank line must be all digits. Empty data gives "" here and falls through
        // to the extension.
        if (trimmed.split("\\R", 2)[0].trim().matches("\\d+"))
            return "xyz";
        String ext = path == null ? null : MFileFormatUtil.getFileExtensionLC(path);
        String fmt = ext == null ? null : MFileFormatUtil.getMostLikelyMolFormat("." + ext);
        MFileFormat mf = fmt == null ? null : MFileFormatUtil.getFormat(fmt);
        // An extension counts only for readable formats. "a.name" and unknown extensions give
        // smiles.
        return mf != null && (mf.getFlags() & 0x2L) != 0 ? fmt : "smiles";
    }
}
