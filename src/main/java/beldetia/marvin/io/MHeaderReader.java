package beldetia.marvin.io;

/**
 * A record reader of XML data, which knows what stands before the records.
 */
public interface MHeaderReader {
    /**
     * @return the "&lt;?xml ...?&gt;" declaration, or null
     */
    String getXmlDeclarationHeader();

    /**
     * @return the name of the element holding the records, or null when they stand at top level
     */
    String getRootElement();
}
