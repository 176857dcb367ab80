package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SpeciesDataCollection<T> implements Serializable {

	private static final long serialVersionUID = 4826107647464303846L;

	protected Map<String, Species> species = new LinkedHashMap<String, Species>();
	protected Map<String, T> items = new LinkedHashMap<String, T>();

	public void addItem(Species species, T item){
		
		// Caption rule: the entry with id code+"1" is shown by the bare code. Adding any other id
		// of that code turns the code+"1" entry's caption back to its full id, so that entry must
		// already be present.
		String firstId=species.speciesCode + "1";
		if(species.id.equals(firstId))
		{
			species.caption=species.speciesCode; // a single entry is shown by its code
		}
		else
		{

		Species species_temp;

		species_temp=this.species.get(firstId);

		species_temp.caption=species_temp.id; // more entries: the first one shows its full id
		}

		// The same id replaces both the species and its item.
		this.species.put(species.id, species);
		items.put(species.id, item);
	}
	/**
	 * Returns a list of the keys of the items.
	 *
	 * @return List of species ID (eg "s1.s2..")
	 */
	public List<String> getKeys(){
		return new ArrayList<String>(items.keySet());
	}

	/**
	 * get item for species id (eg "s1.s2..")
	 * @param id species id (eg "s1.s2..")
	 * @return item or null
	 */
	public T get(String id){
		return items.get(id);
	}

	/**
	 * get species for species id
	 * @param id (eg "s1.s2..")
	 * @return species or null
	 */
	public Species getSpecies(String id){
		return species.get(id);
	}

	/**
	 * check species listing as available (eg "s1.s2..")
	 * @param id (eg "s1.s2..")
	 * @return true if the species is present
	 */
	public boolean contains(String id){
		return species.containsKey(id);
	}
}
