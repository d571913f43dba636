/*
 * Wraps one molecule graph and points the graph's document field back to itself; cloneDocument
 * copies the graph into a new document.
 */
package beldetia.struc;

/**
 * A document holding one molecule graph.
 */
public class MDocument {
    private final MoleculeGraph main;

    public MDocument(MoleculeGraph main) {
        this.main = main;
        main.document = this;
    }

    public MDocument cloneDocument() {
        return new MDocument(main.cloneGraph());
    }

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    /**
     * Throws ClassCastException when the main graph is not a Molecule.
     */
    public Molecule getPrimaryMolecule() {
        return (Molecule)main;
    }
}
