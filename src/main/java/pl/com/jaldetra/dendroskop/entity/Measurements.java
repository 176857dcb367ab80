/*
 * Groups MeasurementItems by species id, each species holding a SparseArray keyed by item ordinal,
 * while maxOrdinal tracks the largest ordinal added. Per-species averages are read from these
 * arrays, getMeasurementSpecies builds a Measurement with one fresh item per species, and
 * getEvaluations builds an Evaluation per species from its average height, average thickness and
 * the area's age.
 */
package pl.com.jaldetra.dendroskop.entity;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.Map;

/* measurements per species
 * item here is array of measurement items keyed by ordinal
 */
public class Measurements extends SpeciesDataCollection<SparseArray<MeasurementItem>>{


	/**
	 * The thickness and intensity averages divide by this value across all species, e.g.
	 * thicknesses 10 and 20 with maxOrdinal 3 average to 10.
	 */
	public int maxOrdinal = 0;

	public Measurements(Area area){ this.area = area; }

	public Area area;
	private static final long serialVersionUID = -3664793878910237503L;

	public void addItem(Species species, MeasurementItem item){

		// The first item of a species creates its array and registers it through the parent
		// addItem; later items go into that array.
		SparseArray<MeasurementItem> ar = items.get(species.id);
		if (ar == null) {
			ar = new SparseArray<MeasurementItem>();
			super.addItem(species, ar);
		}

		// A repeated ordinal replaces the earlier item in the array.
		ar.append(item.ordinal, item);
		maxOrdinal = Math.max(maxOrdinal, item.ordinal);
	}

	public MeasurementItem getItem(String species, int ordinal){
		SparseArray<MeasurementItem> ar = items.get(species);

		return ar != null ? ar.get(ordinal) : null; // null when the species has no measurements
	}

	public int getAverageThickness(String species){
		float ret = 0;

		SparseArray<MeasurementItem> ar = items.get(species);
		// The id must be a key of items, as ar is used without a null check.
		int len = ar.size();

		if (len > 0) {
			for (int i = 0; i < len; i++)
				ret += ar.valueAt(i).thickness;
			ret = ret / maxOrdinal;
		}

		return Math.round(ret);
	}

	public int getAverageIntensity(String species){
		float ret = 0;

		SparseArray<MeasurementItem> ar = items.get(species);
		int len = ar.size();

		if (len > 0) {
			for (int i = 0; i < len; i++)
				ret += ar.valueAt(i).intensity;

			ret = ret / maxOrdinal;
		}

		return Math.round(ret);
	}

	/*average height over the items with amount > 0, rounded*/
	public float getAverageHeight(String species){
		float ret = 0;

		SparseArray<MeasurementItem> ar = items.get(species);
		int len = ar.size();        
		if (len > 0) {
			float sum = 0;
			int count=0;
			for (int i = 0; i < len; i++) {
				MeasurementItem item = ar.valueAt(i);
				if (item.amount > 0) 
				{
					sum = sum + item.height;
					count++;
				}
			}
			// With no positive amount, 0f/0 gives NaN, which Math.round turns into 0.
			ret = sum /count;
		}
		return Math.round(ret);
	}

	/**
	 * Returns a Measurement with a new measurement item for each species.
	 * 
	 * @param hSort heights by species id, may be null
	 * @return Measurement Object
	 */
	public Measurement getMeasurementSpecies(Map<String, Float> hSort){
		Measurement m = new Measurement(area);

		for (Species species: this.species.values()){
			MeasurementItem mi = new MeasurementItem(species);


			if (hSort != null){
				Float h = hSort.get(species.id);
				if (h != null){
					mi.height = h;
				}
			}


			m.addItem(species, mi);
		}

		return m;
	}

	public Evaluations getEvaluations(Area area, GompertzFactors gompertzFactors) {
		Evaluations ret = new Evaluations();

		Iterator<String> iter = items.keySet().iterator();
		while (iter.hasNext()) { 
			String id = iter.next();
			Species species = this.species.get(id);
			Evaluation evaluation = new Evaluation(species,getAverageHeight(id),getAverageThickness(id));
			// Species missing from area.ages get age 0.
			evaluation.setAge(area.ages.containsKey(id) ? area.ages.get(id) : 0, gompertzFactors); 

			ret.addItem(species, evaluation);
		}
		ret.sort();
		return ret;
	}

}
