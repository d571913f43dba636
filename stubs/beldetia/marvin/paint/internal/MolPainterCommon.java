/*
 * STAND-IN for the renderer's settings holder: no renderer can be had here. It holds the settings
 * that MolPrinter reads and writes and hands them back.
 */
package beldetia.marvin.paint.internal;

/**
 * The display settings of a {@link MolPainter}.
 */
public class MolPainterCommon {
    private int dispopts = 0x400;
    private double bondSpacing = 0.18;
    private double ballRadius = 0.5;
    private double stickThickness = 0.1;
    private double wireThickness = 0.064;
    private String implicitH = "heteros";
    private String colorScheme = "cpk";
    private boolean setColoringEnabled = true;
    private String rendering = "wireframe";
    private boolean lonePairsVisible = false;
    private boolean lonePairsAutoCalc = true;
    private String carbonVisibility = "heteros";

    /** Display option bits: 0x4 explicit H, 0x400 atom symbols, 14..15 chirality, 0x10000 E/Z. */
    public int getDispopts() {
        return dispopts;
    }

    public void setDispopts(int dispopts) {
        this.dispopts = dispopts;
    }

    /** The space between the lines of a multiple bond, as the fraction of the bond length. */
    public double getBondSpacing() {
        return bondSpacing;
    }

    public void setBondSpacing(double bondSpacing) {
        this.bondSpacing = bondSpacing;
    }

    public double getBallRadius() {
        return ballRadius;
    }

    public void setBallRadius(double ballRadius) {
        this.ballRadius = ballRadius;
    }

    public double getStickThickness() {
        return stickThickness;
    }

    public void setStickThickness(double stickThickness) {
        this.stickThickness = stickThickness;
    }

    public double getWireThickness() {
        return wireThickness;
    }

    public void setWireThickness(double wireThickness) {
        this.wireThickness = wireThickness;
    }

    public String getImplicitH() {
        return implicitH;
    }

    public void setImplicitH(String implicitH) {
        this.implicitH = implicitH;
    }

    /** "mono" draws labels black, any other scheme in element colours. */
    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public boolean isSetColoringEnabled() {
        return setColoringEnabled;
    }

    public void setSetColoringEnabled(boolean setColoringEnabled) {
        this.setColoringEnabled = setColoringEnabled;
    }

    public String getRendering() {
        return rendering;
    }

    public void setRendering(String rendering) {
        this.rendering = rendering;
    }

    public boolean isExplicitHVisible() {
        return (dispopts & 0x4) != 0;
    }

    public boolean areLonePairsVisible() {
        return lonePairsVisible;
    }

    public void setLonePairsVisible(boolean lonePairsVisible) {
        this.lonePairsVisible = lonePairsVisible;
    }

    public boolean areLonePairsAutoCalc() {
        return lonePairsAutoCalc;
    }

    public void setLonePairsAutoCalc(boolean lonePairsAutoCalc) {
        this.lonePairsAutoCalc = lonePairsAutoCalc;
    }

    /** "on" labels carbon atoms too; any other mode leaves them out. */
    public String getCarbonVisibility() {
        return carbonVisibility;
    }

    public void setCarbonVisibility(String carbonVisibility) {
        this.carbonVisibility = carbonVisibility;
    }

    /** The chirality mode, bits 14..15 of the display options. */
    public int getChiralitySupport() {
        return (dispopts >> 14) & 3;
    }
}
