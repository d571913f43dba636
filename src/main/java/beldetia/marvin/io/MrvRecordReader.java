package beldetia.marvin.io;

import beldetia.formats.MolFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Records of mrv data: the molecule elements. Before the first one it notes the XML
 * declaration, the root element and the propertyList element.
 */
class MrvRecordReader extends TextRecordReader implements MHeaderReader {
    private String declaration = null;
    private String root = null;
    private boolean rootSeen = false;
    private boolean moleculeSeen = false;
    /** The text of the propertyList element before the first molecule, or null. */
    String properties = null;

    MrvRecordReader(InputStream in, Charset charset) {
        super(in, charset);
    }

    public String getRecognizedFormat() {
        return "mrv";
    }

    public String getXmlDeclarationHeader() {
        return declaration;
    }

    public String getRootElement() {
        return root;
    }

    public String nextRecord() throws IOException {
        // Every byte up to the next '<' is skipped, including the text between elements.
        for (int c; (c = read()) >= 0; ) {
            if (c != '<')
                continue;
            // The record starts before the tag is read, so its kept bytes begin with '<' and
            // include the whole tag.
            beginTag();
            String tag = readTag();
            String name = name(tag);
            // Only the first XML declaration is kept.
            if (tag.startsWith("?xml") && declaration == null) {
                declaration = "<" + tag + ">";
            } else if (!tag.startsWith("?") && !tag.startsWith("!") && !tag.startsWith("/")) {
                if (!rootSeen) {
                    rootSeen = true;
                    // With no wrapping element, where the data opens with a molecule, the root
                    // stays null.
                    root = name.equals("molecule") ? null : name;
                }
                if (name.equals("molecule")) {
                    moleculeSeen = true;
                    readElement(name, tag);
                    return finish();
                }
                // Only the first propertyList before any molecule is noted, and it is not returned
                // as a record.
                if (name.equals("propertyList") && !moleculeSeen && properties == null) {
                    readElement(name, tag);
                    properties = finish();
                }
            }
        }
        return null;
    }

    /**
     * Reads to the end of the element whose start tag was read.
     */
    private void readElement(String name, String startTag) throws IOException {
        // A self-closing tag such as "molecule/" is already complete, so nothing more is read.
        int depth = startTag.endsWith("/") ? 0 : 1;
        while (depth > 0) {
            int c = read();
            if (c < 0)
                throw new MolFormatException("Unclosed <" + name + "> element");
            if (c != '<')
                continue;
            String tag = readTag();
            // Only tags with the same name count. Nested molecules give the depths 1, 2, 1, 0.
            if (name(tag).equals(name) && tag.startsWith("/"))
                depth--;
            else if (name(tag).equals(name) && !tag.endsWith("/"))
                depth++;
        }
    }

    /**
     * @return the text between the '&lt;' just read and the next '&gt;'
     */
    private String readTag() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = read()) >= 0 && c != '>'; )
            b.write(c);
        // Tag text is decoded as UTF-8 whatever charset the reader has.
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * @return the element name of a tag's text
     */
    private static String name(String tag) {
        // Examples: "/molecule" and "molecule molID=\"m1\"" give "molecule", and "atom/" gives
        // "atom".
        return tag.replaceFirst("^/", "").split("[\\s/>]", 2)[0];
    }
}
