/*
 * Holds one MeasurementItem per numbered species entry, keyed by id in insertion order.
 * getSelection turns the items, or the keys of speciesMTaks when that map is set, into per-species
 * counts. setSelection rebuilds the items from such counts and keeps the old item for any id that
 * stays selected.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Measurement extends SpeciesDataCollection<MeasurementItem> implements Serializable{
	private static final long serialVersionUID = -6103540503422667563L;

	public boolean intensity = false;
	public boolean locationRequested = false;

	public HashMap<String, Integer> speciesMTaks=null; 
	public Area area;

	public Measurement(Area area){ this.area = area; }

	
	/**
	 * With speciesMTaks set, a species counts 1 when its caption is a key and 0 otherwise; without
	 * it, the count is how many items share the species' speciesId.
	 */
	public List<SpeciesSelection> getSelection(List<Species> species){
		if(speciesMTaks!=null){
			
			List<SpeciesSelection> selIt = new ArrayList<SpeciesSelection>();

			int selCount = species.size();
			for (int i = 0; i < selCount; i++) {
				Species selSpecies = species.get(i);

				SpeciesSelection sf = new SpeciesSelection(selSpecies, 0); 		

				if(speciesMTaks.containsKey(selSpecies.caption))
				{				
					sf.selection++;
				};

				selIt.add(sf);
			}
			return selIt;
		}
		else{
			List<MeasurementItem> it = getItems();

			int len = it.size();

			List<SpeciesSelection> selIt = new ArrayList<SpeciesSelection>();

			int selCount = species.size();
			for (int i = 0; i < selCount; i++) {
				Species selSpecies = species.get(i);

				SpeciesSelection sf = new SpeciesSelection(selSpecies, 0); 		

				for (int j = 0; j < len; j++) {
					MeasurementItem item = it.get(j);
					if (item.species.speciesId == selSpecies.speciesId)
						sf.selection++;
				}

				selIt.add(sf);
			}
			return selIt;
		}
	}

	public boolean setSelection(List<SpeciesSelection> selection, Map<String, Float> sRel) {
		// Old items are kept aside so an id that is still selected keeps its entered values; ids
		// no longer selected drop out of items.
		Map<String, MeasurementItem> oldItems = items;
		items = new LinkedHashMap<String, MeasurementItem>();

		int selCount = selection.size();

		int selSum = 0;

		for (int i = 0; i < selCount; i++) {
			SpeciesSelection sf = selection.get(i);

			selSum += sf.selection; 

			for (int j = 0; j < sf.selection; j++) {
				// Ids are the code plus a 1-based index, e.g. a count of 2 for code AB gives AB1
				// and AB2.
				String caption = sf.species.speciesCode + Integer.toString(j + 1);
				MeasurementItem item = oldItems.get(caption); 
				if (item == null){ 			

					item = new MeasurementItem(sf.species.clone(caption));
				}
				// Heights in sRel, keyed by the same id, override the item's height, for reused
				// items too.
				if (sRel != null){
					Float h = sRel.get(caption);
					if (h != null){
						item.height = h;
					}
				}

				// Adding index 1 before higher indexes matters: addItem looks up the code-plus-1
				// entry whenever it adds any other.
				addItem(item.species, item);
			}

		}

		if(selSum>0)
			return true;
		else return false;

	}

	public int size() { return items.size();};


	/*ids of all items*/
	public List<String> getCaptions(){
		return new ArrayList<String>(items.keySet());
	}

	public ArrayList<MeasurementItem> getItems() { return new ArrayList<MeasurementItem>(items.values()); }

	/*sum of the thickness of all items*/
	public int getThicknessSum() {
		float sum = 0;

		for (MeasurementItem m : items.values()){
			sum =sum+m.thickness;  		
		}		
		return Math.round(sum);		
	}

	/**
	 * Counts amount2 too, as getItemsWithValues does.
	 */
	public boolean hasItemsWithValues(){
		for (MeasurementItem m : items.values()){
			if(m.amount>0|| m.amount2>0) return true;  		
		}		
		return false;
	}


	public ArrayList<MeasurementItem> getItemsWithValues() {
		ArrayList<MeasurementItem> ret = new ArrayList<MeasurementItem>();
		for (MeasurementItem m : items.values()){
			if(m.amount>0|| m.amount2>0){ret.add(m);}
		}
		return ret;		
	}


	/**
	 * Only the two amounts are cleared; height, thickness and intensity stay.
	 */
	public void resetAll(){
		for (MeasurementItem m : items.values()){
			m.amount=0;
			m.amount2=0;		
		}			
	}
}
