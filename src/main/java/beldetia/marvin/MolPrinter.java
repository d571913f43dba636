package beldetia.marvin;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * Provides a convenient way for printing and previewing molecules.
 *
 * @see   MolDisplay
 */

public class MolPrinter {

    private MolPainter painter;
    /**
     * Every constructor reassigns this, so the initializer only matters before the constructor
     * body runs.
     */
    private MDocument document = new MDocument(new RgMolecule());
	
	/**
     * Creates a MolPrinter object with an empty molecule document.
     */

    public MolPrinter() {
        this((MDocument)null);
    }

    /**
     * Creates a MolPrinter object for a molecule document.
     *
     * @param mol		the molecule to display
     */

    public MolPrinter(MoleculeGraph mol) {
        // A molecule that already belongs to a document is shown with that whole document;
        // otherwise it is wrapped in a new one. A null molecule leads to an empty document.
        this(mol != null ? (mol.getDocument()!=null ? mol.getDocument() : new MDocument(mol))
			                : null);
    }

    /**
     * Creates a MolPrinter object for a molecule document.
     *
     * @param docum		the MDocument to display
     */

    public MolPrinter(MDocument docum) {
		painter = new MolPainter(new MolPainterCommon());
		painter.setCentralized(true);
		// The empty default document is not given bounds here.
		if (docum == null){
			document = new MDocument(new RgMolecule());
        }else{		
			// The clone, not the argument, is what prepareDocument contracts and cleans and what
			// gets painted.
			document = docum.cloneDocument();
			// Preparation must come before setBoundsFor: a molecule with no coordinates only gets
			// 2D coordinates in prepareDocument, and the bounds are taken from those coordinates.
			prepareDocument();
			painter.setBoundsFor(document);
        }		
    }
	
    /**
     * Returns the actual display options.
     *
     * @return		display options (bit masks)
     *		bit[2]		explicit H atoms
     *		bit[10]		atom symbols
     *		bits[14..15]	chirality support
     *		bit[16]		E/Z labels
     */

    public int getDispopts() {
        return painter.getCommon().getDispopts();
    }

    /**
     * Sets the display options.
     *
     * @see #getDispopts
     */

    public void setDispopts(int dispopts) {
		painter.getCommon().setDispopts(dispopts);
		// The single-flag setters below all route through here, so each of them also recomputes
		// the bounds for the new options.
		if (document != null)
        	painter.setBoundsFor(document);
    }

    /**
     * Sets the display options bits.
     * @param bits the new bits
     * @param mask the mask specifying which bits should be overwritten
     */

    public void setDispopts(int bits, int mask) {
		// Bits outside mask keep their current value. For example, with current options 0x404,
		// bits 0 and mask 0x400, the result is 0x004, which hides atom symbols and keeps explicit
		// H.
		setDispopts((getDispopts() & ~mask) | (bits & mask));
    }

    /**
     * Returns the actual scale (defined in screen pixels / Angstrom).
     */

    public double getScale() {
        return painter.getScale();
    }

    /**
     * Sets the scale (screen pixels / Angstrom).
     */

    public void setScale(double scale) {
        painter.setScale(scale);
    }

	/**
     * Returns the maximum scale that fits to rectangle.
     */
	public double maxScale(Rectangle rect){
		// Only the width and height are used; the rectangle's position is ignored.
		return painter.maxScale(new Dimension(rect.width, rect.height));
	}
	/**
     * Returns the maximum scale that fits to dimension.
     */
	public double maxScale(Dimension dim){
		return painter.maxScale(dim);
	}
	
    /**
     * Returns the bounding rectangle of the given molecules
     * at the actual scale.
     */

    public Rectangle getBoundingRectangle(MoleculeGraph[] moleculeGraph) {
		// The result depends on the current scale, so set the scale first.
		return painter.getBoundsFor(moleculeGraph, getScale());
    }

    /**
     * Returns the actual atom size in Angstrom units
     * (alias for {@link #getAtomSize()}).
     *
     * @see #setAtomSize
     */

    public double getAtomsize() {
		return getAtomSize();
    }
    
    /**
     * Returns the actual atom size in Angstrom units.
     * (atom radius, ball radius, etc.)
     * Convert the value into screen pixels by multiplying it with the scale.
     *
     * @see #setAtomSize
     */

    public double getAtomSize() {
        return painter.getAtomSize();
    }

    /**
     * Sets the atom size in Angstrom units
     * (alias for {@link #setAtomSize(double)}).
     *
     * @see #getAtomSize
     */

    public synchronized void setAtomsize(double size) {
		setAtomSize(size);
    }
    
    /**
     * Sets the atom size in Angstrom units.
     *
     * @see #getAtomSize
     */

    public synchronized void setAtomSize(double size) {
        painter.setAtomSize(size);
    }

    /**
     * Returns the actual bond spacing as the fraction of the bond length.
	 * This parameter determines single bonds width, 
	 * inter bond spacings in thick, wedge and tripple bonds.
     */

    public double getBondSpacing() {
        return painter.getCommon().getBondSpacing();
    }

    /**
     * Returns the radius of balls in ball and ball and stick representation.
     */

    public double getBallRadius() {
		return painter.getCommon().getBallRadius();
    }

    /**
     * Sets the radius of balls in ball and ball and stick representation.
     */

    public void setBallRadius(double rad) {
		painter.getCommon().setBallRadius(rad);
    }

    /**
     * Returns the thickness of sticks in ball and ball and stick representation.
     */

    public double getStickThickness() {
		return painter.getCommon().getStickThickness();
    }

    /**
     * Sets the thickness of sticks in ball and ball and stick representation.
     */

    public void setStickThickness(double th) {
		painter.getCommon().setStickThickness(th);
    }

    /**
     * Returns the thickness of sticks in wire frame representation.
     */

    public double getWireThickness() {
		return painter.getCommon().getWireThickness();
    }

    /**
     * Sets the thickness of sticks in wire frame representation.
     */

    public void setWireThickness(double th) {
		painter.getCommon().setWireThickness(th);
    }

    /**
     * Sets the bond spacing as the fraction of the bond length.
	 * This parameter determines single bonds width, 
	 * inter bond spacings in thick, wedge and tripple bonds.
     */

    public void setBondSpacing(double bw) {
    	painter.getCommon().setBondSpacing(bw);
    }

    /**
     * Returns the implicit H atoms setting.
     */

    public String getImplicitH() {
		return painter.getCommon().getImplicitH();
    }

    /**
     * Sets the implicit H atoms setting.
     *
     * @see #getImplicitH
     */

    public void setImplicitH(String h) {
		painter.getCommon().setImplicitH(h);
    }

    /**
     * Returns the default coloring scheme of the display.
     */

    public String getColorScheme() {
		return painter.getCommon().getColorScheme();
    }

    /**
     * Sets the default coloring scheme of the display.
     *
     * @param colorScheme	the coloring scheme
     */

    public void setColorScheme(String colorScheme) {
		painter.getCommon().setColorScheme(colorScheme);
    }

    /**
     * Gets the setColoring flag.
     * The flag determines how individual SET colors (on MolAtom and MolBond)
     * are drawn.
     *
     * @see #setSetColoringEnabled
     */

    public boolean isSetColoringEnabled() {
		return painter.getCommon().isSetColoringEnabled();
    }

    /**
     * Sets the setColoring flag.
     * If the flag is false, SET colors are ignored, and atoms are drawn
     * with the default coloring scheme.
     * If the flag is true, atom and bond colors are deduced from SET colors.
     *
     * @see #isSetColoringEnabled
     */

     public void setSetColoringEnabled(boolean enable) {
		painter.getCommon().setSetColoringEnabled(enable);
     }

    /**
     * Returns the rendering mode of molecules.
     */

    public String getRendering() {
        return painter.getCommon().getRendering();
    }

    /**
     * Sets the rendering mode of molecules.
     *
     * @param rendering	the rendering mode
     */

    public void setRendering(String rendering) {
		painter.getCommon().setRendering(rendering);
    }

    /**
     * Returns the background color of the display.
     */

    public Color getBackgroundColor() {
        return painter.getBackground();
    }

    /**
     * Sets the background color of the display.
     */

    public void setBackgroundColor(Color c) {
        painter.setBackground(c);
    }

    /**
     * Tells whether the atom symbols are drawn.
     *
     * @see #setAtomSymbolsVisible
     */

    public boolean isAtomSymbolsVisible() {
		// 0x400 is bit 10, atom symbols.
		return (getDispopts() & 0x400) != 0;
    }

    /**
     * Sets whether the atom symbols are drawn.
     *
     * @see #isAtomSymbolsVisible
     */

    public void setAtomSymbolsVisible(boolean b) {
		int flag = b ? 0x400 : 0;
		setDispopts((getDispopts() & ~0x400) | flag);
    }

    /**
     * Returns the value of the explicit H visibility property (alias for {@link #isExplicitHVisible()}). 
     *
     * @see #setExplicitH
     */

    public boolean getExplicitH() {
		return isExplicitHVisible();
    } 

    /**
     * Sets the explicit H visibility (alias for {@link #setExplicitHVisible(boolean)}).
     *
     * @param b specifies whether explicit hydrogen atoms should be visible
     * @see #getExplicitH
     */

    public void setExplicitH(boolean b) {
		setExplicitHVisible(b); 	
    } 

    /**
     * Tells whether explicit H atoms are visible.
     *
     * @see #getExplicitH
     */

    public boolean isExplicitHVisible() {
		return painter.getCommon().isExplicitHVisible();
    } 

    /**
     * Sets the explicit H visibility.
     *
     * @see #setExplicitH
     */

    public void setExplicitHVisible(boolean b) {
		// 0x4 is bit 2, explicit H. The getter reads the flag through the painter settings rather
		// than from this bit.
		int flag = b ? 0x4 : 0;
		setDispopts((getDispopts() & ~0x4) | flag);
    }

    /**
     * Returns the actual chirality visualization mode.
     *
     * @return the chirality visualization mode
     * @see #setChiralitySupport
     */

    public int getChiralitySupport() {
		return painter.getCommon().getChiralitySupport();
    }

    /**
     * Sets the visualization mode of molecular chirality.
     *
     * @param cs the chirality visualization mode, stored in bits 14..15
     *           of the display options
     * @see #getChiralitySupport
     */

    public synchronized void setChiralitySupport(int cs) {
		// The chirality mode is shifted into bits 14..15 without masking, so cs must be 0..3. A
		// larger value spills into bit 16 (the E/Z labels) and above; for example cs = 2 gives
		// 0x8000, but cs = 4 gives 0x10000.
		setDispopts((getDispopts() & ~0xc000) | (cs<<14));
    }

    /**
     * Tells whether E/Z labels are displayed
     * (alias for {@link #isEZLabelsVisible()}).
     *
     * @see #setEzVisible
     */

    public boolean isEzVisible() {
		return isEZLabelsVisible();
    }

    /**
     * Sets the visibility of E/Z labels
     * (alias for {@link #setEZLabelsVisible(boolean)}).
     * 
     * @see #isEzVisible
     */

    public void setEzVisible(boolean a) {
		setEZLabelsVisible(a);
    }

    /**
     * Tells whether E/Z labels are displayed.
     *
     * @see #setEZLabelsVisible
     */

    public boolean isEZLabelsVisible() {
		// 0x10000 is bit 16, E/Z labels.
		return (getDispopts() & 0x10000) != 0;
    }

    /**
     * Sets the visibility of E/Z labels.
     *
     * @see #isEZLabelsVisible
     */

    public void setEZLabelsVisible(boolean a) {
		int flag = a ? 0x10000 : 0;
		setDispopts((getDispopts() & ~0x10000) | flag);
    }

    /**
     * Tells whether lone pairs are drawn.
     *
     * @see #setLonePairsVisible
     */

    public boolean isLonePairsVisible() {
		return painter.getCommon().areLonePairsVisible();
    }

    /**
     * Sets whether lone pairs are drawn.
     *
     * @see #isLonePairsVisible
     */

    public void setLonePairsVisible(boolean b) {
		painter.getCommon().setLonePairsVisible(b);
    }

    /**
     * Tells whether the number of lone pairs is determined automatically.
     * @see #setLonePairsAutoCalculated
     */

    public boolean isLonePairsAutoCalculated() {
		return painter.getCommon().areLonePairsAutoCalc();
    }

    /**
     * Sets whether the number of lone pairs are determined automatically.
     *
     * @see #isLonePairsAutoCalculated
     */

    public synchronized void setLonePairsAutoCalculated(boolean b) {
		painter.getCommon().setLonePairsAutoCalc(b);
    }

    /**
     * Returns the carbon drawing mode.
     */

    public String getCarbonVisibility() {
        return painter.getCommon().getCarbonVisibility();
    }

    /**
     * Sets the carbon drawing mode.
     *
     * @param mode	the carbon drawing mode
     */

    public void setCarbonVisibility(String mode) {
		painter.getCommon().setCarbonVisibility(mode);
    }

    /**
     * Returns whether the background gets transparent when printing/printpreviewing.
     */

    public boolean isTransparent() {
		return painter.isTransparent();
    }

    /**
     * Sets background transparency when printing/print previewing.
     */

    public void setTransparent(boolean set) {
		painter.setTransparent(set);
    }
	
    /**
     * Sets a molecule object to display.
     */

    public void setMol(Molecule mol) {
        // A null molecule resets to an empty document, and bounds are not recomputed on this
        // branch.
        if (mol == null)
        	document = new MDocument(new RgMolecule());
        else{
        	// A molecule that belongs to a document is displayed together with the rest of that
        	// document, through setDoc.
        	if (mol.getDocument()!= null){
        		setDoc(mol.getDocument());
        	}else{
    			// The clone is wrapped and prepared, so mol itself is not passed to
    			// prepareDocument.
				document = new MDocument(mol.cloneMolecule());
				prepareDocument();
				painter.setBoundsFor(document);
        		}
        	}
        }

    /**
     * Sets a molecule object to display.
     * @param s molecule to display, specified in mol format
     * 	(actual encoding depends on system)
     * @exception MolFormatException if error occured during parsing mol string
     */

    public void setMol(String s) throws MolFormatException {
		// The string is turned into bytes with the platform default charset. If parsing throws
		// MolFormatException, the assignment never happens and the previous document stays. Unlike
		// the other setters, this path does not run prepareDocument, so the imported document is
		// neither contracted nor cleaned. A null string throws NullPointerException.
		document = MolImporter.importDoc(s.getBytes());
		if (document == null)
			document = new MDocument(new RgMolecule());
        painter.setBoundsFor(document);
    }

    /**
     * Sets an MDocument object to display.
     */

    public void setDoc(MDocument doc) {
        if(doc == null)
        	document = new MDocument(new RgMolecule());
        else {
			document = doc.cloneDocument();
			prepareDocument();
			painter.setBoundsFor(document);
        }
    }

    // Contracts S-groups of the main molecule and cleans it in 2D if it has no coordinates.
    private void prepareDocument() {
        // This works on the document field, so every caller assigns document before calling it.
        MoleculeGraph mol = document.getMainMoleculeGraph();
    
        // Only Molecule instances are checked for S-groups. Any other MoleculeGraph skips
        // contraction but can still be cleaned below.
        if (mol instanceof Molecule){
        	Molecule rmol = (Molecule) mol;
			if(rmol.getSgroupCount()!=0)
         	    rmol.setGUIContracted(true);
        }
    
        if (mol.getDim() == 0){
            mol.clean(2, null);
        }
    }

	/**************************************************************************
	 *    Printing
	 *************************************************************************/
   	/**
   	 * Paint the display.
	 * 
     * @param g The graphics context in which to paint
     * @param r the area where the drawing was done
	 */
	public void paint(Graphics g, Rectangle r){
        // Graphics contexts that are not Graphics2D draw nothing.
        if (g instanceof Graphics2D) {
            paint((Graphics2D)g, r);
        }
    }

   	/**
   	 * Paint the display.
	 * 
     * @param g The graphics context in which to paint
     * @param r the area where the drawing was done
	 */
	public void paint(Graphics2D g, Rectangle r){
   		// The origin is moved to the corner of r so the painter draws into a zero-based area of
   		// r's size.
   		g.translate(r.x, r.y);
		Dimension d = new Dimension(r.width, r.height);
		painter.setScreen(d);

        if (g.getClip() == null) {
            g.setClip(0, 0, r.width, r.height);
        }
		painter.paintDocument(g, document, null);
		// Restores the caller's origin.
		g.translate(-r.x,-r.y);
    }

   	/**
   	 * Paint the display.
	 * 
     * @param g The graphics context in which to paint
     * @param dim the size of the area where the drawing is done
	 */
	public void paint(Graphics2D g, Dimension dim){
		// No translation is applied; drawing starts at g's current origin.
		painter.setScreen(dim);
		painter.paintDocument(g, document, null);
    }
	
    /**
     * Returns the bond width (alias for {@link #getBondSpacing() getBondSpacing}).
     */

    public double getBondWidth() {
		return getBondSpacing();
    }

    /**
     * Sets the bond width (alias for {@link #setBondSpacing(double) setBondSpacing}).
     *
     * @param d bond width
     */

    public void setBondWidth(double d) {
		setBondSpacing(d);
    }

    /**
     * Converts molecular coordinates into screen coordinates.
	 * The coordinate determination considers the actual rotation and scale properties.
	 * 
     * @param mol the coordinate of a point in Angstrom
     * @param scr the result in screen pixels
     */

    public void molToScreenCoords(DPoint3 mol, Point2D scr) {
    	DPoint3 scrCoords = new DPoint3(mol);
		// calcGP rewrites the point it is given, so it works on a copy and mol is left unchanged.
		// Only x and y are passed on; z is dropped.
		painter.calcGP(scrCoords);
		scr.setLocation(scrCoords.x, scrCoords.y);
    }
}
