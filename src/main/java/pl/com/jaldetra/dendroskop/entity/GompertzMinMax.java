/*
 * Plain holder pairing an age range with one float value.
 */
package pl.com.jaldetra.dendroskop.entity;

public class GompertzMinMax {
	public int ageMin;
	public int ageMax;
	public float value;
	}
