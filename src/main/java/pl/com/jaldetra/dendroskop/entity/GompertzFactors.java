package pl.com.jaldetra.dendroskop.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* GompertzFactors - factors keyed by regime and species (tp):
 *  H - height parameters
 *  V - volume parameters
 *  S - growth parameters
 * Each species holds a list of factors, one per bonitation.
 * Curve value: A * exp(-B * exp(-C * age)) + D
 */
public class GompertzFactors {
	public class AgeMinMaxValue 
	{
		public int ageMin;
		public int ageMax;
		public double value;
	}
	
	/**
	 * Map from regime ("H", "V", "S") to species tp to factors in the order they were added; the
	 * order matters to getBonitation.
	 */
	private Map<String, Map<String, List<GompertzFactor>>> factors;


	public GompertzFactors() {
		factors = new HashMap<String, Map<String, List<GompertzFactor>>>();
	}

	/**
	 * Creates the regime and tp entries on first use. Duplicates are appended, and getFactor only
	 * ever finds the first one for a bonitation.
	 */
	public void addFactor(String regime, String tp, GompertzFactor factor){
		Map<String, List<GompertzFactor>> item = factors.get(regime);
		if (item == null) {
			item = new HashMap<String, List<GompertzFactor>>();
			factors.put(regime, item);
		}

		List<GompertzFactor> fcts = item.get(tp);
		if (fcts == null){
			fcts = new ArrayList<GompertzFactor>();
			item.put(tp, fcts);
		}
		fcts.add(factor);
	}

	/**
	 * First factor of the regime and tp whose bonitation matches, or null when the tp has no list
	 * or nothing matches.
	 */
	private GompertzFactor getFactor(String regime, String tp, String bonitation){
		GompertzFactor ret = null;

		List<GompertzFactor> fcts = factors.get(regime).get(tp);
		if (fcts != null){
			int len = fcts.size();
			for (int i = 0; i < len; i++) {
				GompertzFactor f = fcts.get(i);
				if (f.bonitation.equals(bonitation)){
					ret = f;
					break;
				}
			}
		}

		return ret;
	}

	/* volume curve value at the age clamped to the factor's age range */
	private AgeMinMaxValue getFactorAge(String tp, String bonitation, int age){
		AgeMinMaxValue ret = null;

		GompertzFactor gf = getFactor("V", tp, bonitation);
		if (gf != null){

			ret = new AgeMinMaxValue();
			ret.ageMin=gf.ageMin;
			ret.ageMax=gf.ageMax;

			if(age<ret.ageMin) {
				age=ret.ageMin;			
				ret.value=(float)(gf.factorA*Math.exp(-gf.factorB*Math.exp(-gf.factorC*age))+gf.factorD);
			} else if(age>ret.ageMax) {
				age=ret.ageMax;
				ret.value=gf.factorA*Math.exp(-gf.factorB*Math.exp(-gf.factorC*age))+gf.factorD;
			} else ret.value=gf.factorA*Math.exp(-gf.factorB*Math.exp(-gf.factorC*age))+gf.factorD;
		}

		return ret;
	}
	
	/**
	 * Returns 0 when there is no factor or age is outside ageMin..ageMax, so callers read 0 as "no
	 * value".
	 */
	private double getValue(String regime, String tp, String bonitation, int age){
		double ret = 0;

		GompertzFactor gf = getFactor(regime, tp, bonitation);
		if (gf != null){
			if (age >= gf.ageMin && age <= gf.ageMax)
				ret = (gf.factorA*Math.exp(-gf.factorB*Math.exp(-gf.factorC*age))+gf.factorD);
		}

		return ret;
	}
	

	/* picks the bonitation whose height curve lies closest to the measured height */
	public String getBonitation(String tp, int age, float measuredH)
	{
		String ret = null;
		// Walks the height factors in stored order and stops once measuredH is above the midpoint
		// between the previous and current curve heights. With curves 20 then 16 and measured 19,
		// 19 > 18, so the previous bonitation is kept.
		List<GompertzFactor> fctrs = factors.get("H").get(tp);
		if (fctrs != null) {
			double tmpH;
			double prevH = 100000;
			int len = fctrs.size();
			for (int i = 0; i < len; i++) {
				GompertzFactor f = fctrs.get(i);
				// The clamp overwrites age, so later factors use the age clamped by earlier ones.
				if (age > f.ageMax) 
					age = f.ageMax;
				tmpH = (f.factorA*Math.exp(-f.factorB*Math.exp(-f.factorC*age))+f.factorD);   

				if (measuredH > (prevH + tmpH)/2){
					break;
				}
				prevH = tmpH;
				// A bonitation counts only when ageMin is positive and age has reached it,
				// otherwise the result resets to null.
				if (f.ageMin > 0 && age >= f.ageMin)
					ret = f.bonitation;
				else
					ret = null;

			}
		}
		return ret;
	}

	
	

	/*
	* getStandDensity: area divided by the volume curve value for the species, bonitation and age
	* (age clamped to ageMax; 0 below ageMin).
	*/
	public float getStandDensity(String tp, String bonitation, int age, int area){
		double ret = 0;
		double value = 0;

		// Example: area 100 and curve value 40 give 2.5. No factor, or an age below ageMin, gives
		// 0.
		GompertzFactor gf = getFactor("V", tp, bonitation);
		if (gf != null){
			int tmpAge = age;
			if (tmpAge > gf.ageMax) 
				tmpAge = gf.ageMax;

			if (tmpAge >= gf.ageMin)
				value = (gf.factorA*Math.exp(-gf.factorB*Math.exp(-gf.factorC*tmpAge))+gf.factorD);
		}

		if (value != 0)
			ret = (area / value);

		return Math.round(ret * 10) / 10f;      // round to one decimal place
	}

	
	
	/*
	 * Growth of the species over deltaYear years.
	 * From ageMin on it uses the ten-year increment of the growth curve relative to the volume curve;
	 * within ten years below ageMin the volume at ageMin is spread proportionally.
	 */
	public double calcSpeciesGrowth(String tp, String bonitation, int age, int deltaYear, int species_area, float bonitation_general)
	{
		double ret = 0;
		
		AgeMinMaxValue speciesAge = getFactorAge(tp, bonitation, age);
		if (speciesAge != null)
		{
			// With no elapsed years the value is re-read at ageMin.
			if(deltaYear==0)
			{
				speciesAge = getFactorAge(tp, bonitation, speciesAge.ageMin);
			}

			if (age >= speciesAge.ageMin && deltaYear != 0)
			{	
				double speciesGrowthH = 0;				
				int age_temp=age;
				int age_cut=age;
				// Keeps age_temp + 10 within ageMax. With ageMax 120 and age 115 the increment is
				// taken over 110..120.
				if (age>=speciesAge.ageMax-10) {
					age_temp=speciesAge.ageMax-10; // start of the last ten-year range
					if (age>=speciesAge.ageMax) age_cut=speciesAge.ageMax;
				}			
				double Hi=getValue("S", tp, bonitation, age_temp+10);
				double H0=getValue("S", tp, bonitation, age_temp);
				double GH=getValue("V", tp, bonitation, age_temp);
				
				if(age!=0&&GH!=0) 
					speciesGrowthH=((double)deltaYear/(double)age)*((Hi-H0)/10)*((double)age_cut/GH);

				ret=speciesGrowthH;
			}
			else if (age > speciesAge.ageMin-10)
			{
				// Within ten years below ageMin, the volume at ageMin is spread over ten years, or
				// five when ageMin is 5. Any other ageMin gives 0.
				if(speciesAge.ageMin>=10)
				{
					ret = ((speciesAge.value / 10) * ((double)species_area / 10f))* (double)bonitation_general;					
				}
				else if(speciesAge.ageMin==5)
				{
					ret = ((speciesAge.value / 5) * ((double)species_area / 10f))* (double)bonitation_general;					
				}
			}
		}
		return ret;
	}
}
