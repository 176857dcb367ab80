/*
 * Per-species stand evaluation that holds measured height and thickness; setAge derives
 * bonitation, stand density and growth from GompertzFactors.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;

final public class Evaluation implements Serializable {
	private static final long serialVersionUID = -2268737261075865441L;

	public Species species;
	public int thickness;
	public float height;
	public int age;
	public String bonitation;
	public float standDensity;
	public float growth;
	public int participation;
	public float largeTimber;

	public Evaluation(Species species, float height, int thickness) {
		this.species = species;
		this.thickness = thickness;
		this.height = height;
	}

	/**
	 * participation must be set before this call, because growth uses it. With no bonitation
	 * found, stand density is 0 and the null bonitation is still passed to the growth calculation.
	 * Growth is the result times 80, rounded, divided by 10: 0.537 gives 42.96, then 43, then 4.3.
	 */
	public void setAge(int age, GompertzFactors factors) {
		this.age = age;
		bonitation = factors.getBonitation(species.speciesGroup, age, height);
		standDensity = (bonitation != null) ? factors.getStandDensity(
				species.speciesGroup, bonitation, age, thickness) : 0;
		growth = Math.round(factors.calcSpeciesGrowth(
				species.speciesGroup, bonitation, age, thickness,
				participation, standDensity) * 80.0) / 10.0F;
	}
}
