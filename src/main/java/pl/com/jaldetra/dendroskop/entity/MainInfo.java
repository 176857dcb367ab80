/*
 * A plain mutable holder with no checks: each setter stores its argument unchanged and each getter
 * returns it. The ints start at 0 and name starts at null until they are set.
 */
package pl.com.jaldetra.dendroskop.entity;

/**
 * One exported area: its id, address, mean thickness and number of measurements.
 */
public class MainInfo {

	private int id;
	private String name;
	private int thickness;
	private int quantity;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getThickness() {
		return thickness;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
