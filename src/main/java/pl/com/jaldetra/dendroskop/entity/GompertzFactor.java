/*
 * Plain data holder for four Gompertz curve coefficients that apply to one bonitation within the
 * age range from ageMin to ageMax; the constructor only copies its arguments.
 */
package pl.com.jaldetra.dendroskop.entity;

public class GompertzFactor {
	public String bonitation;
	public int ageMin;
	public int ageMax;
	public double factorA;
	public double factorB;
	public double factorC;
	public double factorD;

	public GompertzFactor(String bonitation, int ageMin, int ageMax, double factorA, double factorB, double factorC, double factorD) {
		this.bonitation = bonitation;
		this.ageMin = ageMin;
		this.ageMax = ageMax;
		this.factorA = factorA;
		this.factorB = factorB;
		this.factorC = factorC;
		this.factorD = factorD;
	}
}
