/*
 * Serializable record of one measured area: its parsed address, thickness, measurement count and
 * last measurement date, plus a selection flag and an age map keyed by string. Equality compares
 * only the address text.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Area implements Serializable {
	private static final long serialVersionUID = 4622281254244689866L;

	public long id;
	public Address address;
	public float thickness;
	public int measurements;
	public Date lastMeasurement;

	public boolean selected = false;
	public Map<String, Integer> ages = new HashMap<String, Integer>();

	public Area(long id, String address, float thickness, int measurements, Date lastMeasurement) {
		super();
		this.id = id;
		// The raw string is parsed here, so the address object is never null.
		this.address = new Address(address);
		this.thickness = thickness;
		this.measurements = measurements;
		this.lastMeasurement = lastMeasurement;
	}

	@Override
	public boolean equals(Object object) {
		return address.address.equals(((Area) object).address.address);
	}
}
