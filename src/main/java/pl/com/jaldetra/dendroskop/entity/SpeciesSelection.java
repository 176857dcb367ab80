/*
 * Pairs a species with a count; setSelection in Measurement creates that many numbered items for
 * the species.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;

public class SpeciesSelection implements Serializable{

private static final long serialVersionUID = -7164043089191716429L;
	
	public Species species;
	public int selection;
	
	public SpeciesSelection(Species species, int selection) {
		this.species = species;
		this.selection = selection;
	}
}
