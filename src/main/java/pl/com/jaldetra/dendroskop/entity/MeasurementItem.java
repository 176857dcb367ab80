/*
 * One measured entry of a species with two amounts, height, thickness, intensity, a measurement id
 * and an ordinal. The one-argument constructor starts a new entry with measurementId -1 and zeroed
 * values; the other sets every field.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;

public class MeasurementItem implements Serializable{

	private static final long serialVersionUID = -8294418073523436785L;

	public MeasurementItem(Species species){
		measurementId = -1;
		ordinal = 0;
		amount = 0;
		amount2 = 0;
		height = 0;
		thickness = 0;
		intensity = 0;
		this.species = species;
	}

	public MeasurementItem(Species species, long measurementId, int ordinal,
			float amount, float amount2, float height, int thickness, int intensity) {
		this.species = species;
		this.measurementId = measurementId;
		this.ordinal = ordinal;
		this.amount = amount;
		this. amount2 = amount2;
		this.height = height;
		this.thickness = thickness;
		this.intensity = intensity;
	}

	public long measurementId;

	public int ordinal;

	public float amount;
	public float amount2;




	public float height;

	public int thickness;

	public int intensity;

	/*formats the value, using a dot as decimal separator*/
	public static String format(String format, float value){ 
		// String.format uses the default locale, which may write a comma as decimal separator; the
		// replace turns it into a dot.
		String ret = String.format(format, value);

		return ret.replace(',', '.');
	}


	public Species species;

	@Override
	public String toString() {
		return species.caption;
	}
}
