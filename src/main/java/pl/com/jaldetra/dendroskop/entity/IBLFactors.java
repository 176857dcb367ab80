package pl.com.jaldetra.dendroskop.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* IBLFactors - factors keyed by regime and species (tp),
 * each factor valid for an age range (ageMin..ageMax).
 */
public class IBLFactors {

	
	/**
	 * Map from regime to species tp to age-range factors in the order they were added.
	 */
	private Map<String, Map<String, List<IBLFactor>>> factors;


	public IBLFactors() {
		factors = new HashMap<String, Map<String, List<IBLFactor>>>();
	}

	/**
	 * Creates the nested entries on first use. Overlapping ranges are allowed, but only the
	 * earliest added one is ever matched.
	 */
	public void addFactor(String regime, String tp, IBLFactor factor){
		Map<String, List<IBLFactor>> item = factors.get(regime);
		if (item == null) {
			item = new HashMap<String, List<IBLFactor>>();
			factors.put(regime, item);
		}

		List<IBLFactor> fcts = item.get(tp);
		if (fcts == null){
			fcts = new ArrayList<IBLFactor>();
			item.put(tp, fcts);
		}
		fcts.add(factor);
	}
	
	
	/*
	 * mass multiplied by the factor of the age range containing age (0 when none matches)
	 */
	public float getLargeTimber(String regime, String tp, int age, int mass){
		// Stays 0 for an unknown regime or an uncovered age, so the result is 0.
		float ret = 0;

		Map<String, List<IBLFactor>> factorsRegime = factors.get(regime);
		
		if (factorsRegime != null)
		{
			List<IBLFactor> factorsSpecies = factorsRegime.get(tp);

			int cnt = factorsSpecies != null ? factorsSpecies.size() : 0;
			for (int i = 0; i < cnt; i++)
			{
				IBLFactor fctr = factorsSpecies.get(i);
				if(age>=fctr.ageMin && age<=fctr.ageMax)
				{
					ret=fctr.factor;
					break;
				}
			}
		}
		
		float massResault=(mass*ret);
		// Example: mass 250 with factor 0.37 gives 92.5.
		return Math.round(massResault* 10) / 10f; // round to one decimal place
	}
}
