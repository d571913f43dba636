package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Writes molecules in one format: a header, one record for each molecule, then a footer. Text
 * formats give Strings, binary ones byte arrays.
 */
public abstract class MolExportModule {
    /**
     * @param format the format with its options, as "fmt:options"
     * @return the header, or null for none
     */
    public abstract Object open(String format) throws MolExportException;

    /**
     * @return the molecule's record
     */
    public abstract Object convert(Molecule mol) throws MolExportException;

    /**
     * @return the footer, or null for none
     */
    public abstract Object close() throws MolExportException;
}
