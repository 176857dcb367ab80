/*
 * Plain value holder for one relascope factor: an integer factor, preference and calibration
 * strings, and a default width, all set by the constructor and publicly mutable.
 */
package pl.com.jaldetra.dendroskop;

public class RelascopeFactor {
    public int factor;
    public String preference;
    public String calibration;
    public int defaultWidth;

    public RelascopeFactor(int factor, String preference, String calibration, int defaultWidth) {
        super();
        this.factor = factor;
        this.preference = preference;
        this.calibration = calibration;
        this.defaultWidth = defaultWidth;
    }
}
