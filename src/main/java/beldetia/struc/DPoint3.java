/*
 * Holds a mutable 3D point; the second constructor copies another point's coordinates.
 */
package beldetia.struc;

/**
 * A point in 3D space.
 */
public class DPoint3 {
    public double x;
    public double y;
    public double z;

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }
}
