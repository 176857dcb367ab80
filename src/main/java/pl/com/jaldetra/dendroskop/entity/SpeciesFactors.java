package pl.com.jaldetra.dendroskop.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeciesFactors {

	/**
	 * Map species key: species, value: list of factors with the height up to which each applies
	 */
	private Map<String, List<SpeciesFactor>> items;

	/* relascope factor
	 * 
	 */
	private float cylarelFactor;

	public SpeciesFactors(float cylarelFactor){
		items = new HashMap<String, List<SpeciesFactor>>();
		this.cylarelFactor = cylarelFactor;
	}

	/**
	 * 
	 * @param species species key
	 * @return list of factors stored under the key
	 */
	public List<SpeciesFactor> getSpeciesFactors(String species){
		return items.get(species);
	}

	/**
	 * 
	 * @param species species key
	 * @param factors factors of the species
	 */
	public void addSpeciesFactors(String species, List<SpeciesFactor> factors){

		// Replaces any earlier list for the species. The list is stored as passed, so it must be
		// ordered by rising height.
		items.put(species, factors);
	}


	/** calculate thickness
	 * 
	 * @param species species key
	 * @param dia value compared with the factor heights
	 * @param m2 multiplier
	 * @param m1 multiplier
	 * @return rounded thickness
	 *
	 * uses the first factor whose height is not below dia, otherwise the last one
	 */
	public int getThickness(String species, float dia, float m2, float m1){
		// Uses the first factor whose height is at least dia, else the last. Factors (20, 0.5) and
		// (30, 0.6) with dia 25 give 0.6. An empty list gives 0.
		List<SpeciesFactor> sf = items.get(species);
		int len = sf.size();
		float factor = 0;
		for (int i = 0; i < len; i++) 
		{
			SpeciesFactor f = sf.get(i);
			factor = f.factor;
			if (dia <= f.height)  
				break;
		}
		// Example: factor 0.6, cylarelFactor 2, dia 25, m2 = m1 = 1 gives 30.
		return Math.round(factor * (cylarelFactor * dia * m2 * m1)); 
	}
}
