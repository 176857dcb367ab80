/*
 * One factor valid for ages ageMin to ageMax inclusive, as IBLFactors.getLargeTimber matches it.
 */
package pl.com.jaldetra.dendroskop.entity;

public class IBLFactor {
	public int ageMin;
	public int ageMax;
	public float factor;
	
	public IBLFactor(int ageMin, int ageMax, float factor) {
		this.ageMin = ageMin;
		this.ageMax = ageMax;
		this.factor = factor;
	}
}
