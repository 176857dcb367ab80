/*
 * A factor with the height up to which SpeciesFactors.getThickness applies it.
 */
package pl.com.jaldetra.dendroskop.entity;

public class SpeciesFactor {
	public int height;
	public float factor;
	
	public SpeciesFactor(int height, float factor) {
		this.height = height;
		this.factor = factor;
	}
}
