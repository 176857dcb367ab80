/*
 * Holds a density index and a brutto flag, set by the constructor.
 */
package pl.com.jaldetra.dendroskop.entity;

public class GrowthsSettings {
	public int densityIndex;
	public boolean brutto;

	public GrowthsSettings(int densityIndex , boolean brutto) {
		this.densityIndex = densityIndex;
		this.brutto = brutto;
	}
}
