/*
 * Describes a species entry: id and caption, numeric speciesId, code, group, color and ordinal.
 * The shorter constructor uses the code as id, and clone copies the rest under a new id.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;

public class Species implements Serializable{

	private static final long serialVersionUID = 5598470539551901366L;

	public String id;
	public String caption;
	public long speciesId;
	public String speciesCode;
	public String speciesGroup;
	public int color;
	public int ordinal;

	public Species(String id, long speciesId, String speciesCode, String speciesGroup, int color, int ordinal) {
        this.id = id;
        caption = id;
		this.speciesId = speciesId;
		this.speciesCode = speciesCode;
		this.speciesGroup = speciesGroup;
		// The top byte is forced to 0xff, so 0x336699 is stored as 0xff336699.
		this.color = 0xff000000 | color;
		this.ordinal = ordinal;
	}

    public Species(long speciesId, String speciesCode, String speciesGroup, int color, int ordinal) {
        this.id = speciesCode;
        caption = speciesCode;
        this.speciesId = speciesId;
        this.speciesCode = speciesCode;
        this.speciesGroup = speciesGroup;
        this.color = 0xff000000 | color;
        this.ordinal = ordinal;
    }

	/**
	 * Caption starts equal to the new id; SpeciesDataCollection.addItem may change it later.
	 */
	public Species clone(String id){

		return new Species(id, speciesId, speciesCode, speciesGroup, color, ordinal);
	}


	@Override
	public String toString() {
		return caption;
	}
}
