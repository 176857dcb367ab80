/*
 * Collects per-species evaluations and keeps a running thickness sum as items are added. sort
 * gives each item its participation in tenths of the total and, when flooring leaves the total
 * below ten, adds one tenth to the largest shares in turn. It then rebuilds items in descending
 * participation order. getStandDensitySum adds up the stand densities of all items.
 */
package pl.com.jaldetra.dendroskop.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Evaluations extends SpeciesDataCollection<Evaluation> implements Serializable {
	private static final long serialVersionUID = 4758557615328500996L;

	/**
	 * Sum of the thickness of every added evaluation; the divisor for participation.
	 */
	private int sum;

	public Evaluations() {
		sum = 0;
	}

	@Override
	public void addItem(Species species, Evaluation evaluation) {
		super.addItem(species, evaluation);
		sum += evaluation.thickness;
	}

	public void sort() {
		int totalPercentage = 0;

		// Participation is expressed in tenths of the total thickness
		for (String key : items.keySet()) {
			Evaluation evaluation = items.get(key);
			// Integer division floors the share: thicknesses 5, 3, 2 (sum 10) give 5, 3, 2, while
			// 4, 4, 4 (sum 12) give 3, 3, 3, which totals 9.
			evaluation.participation = (sum > 0) ? (evaluation.thickness * 10) / sum : 0;
			totalPercentage += evaluation.participation;
		}

		// With zero total thickness every participation stays 0 and the order is unchanged.
		if (sum == 0) {
			return;
		}

		List<Map.Entry<String, Evaluation>> list = new ArrayList<Map.Entry<String, Evaluation>>(items.entrySet());
		Collections.sort(list, new PercentageComparator());

		// Adjust percentage values
		final int adjustment = (totalPercentage < 10) ? 1 : (totalPercentage > 10) ? -1 : 0;
		int length = list.size();
		// Adds one tenth per item, from the largest share down, until the total reaches 10; in the
		// 3, 3, 3 example the first item becomes 4.
		if (adjustment > 0) {
			for (int i = 0; i < length; i++) {
				if (totalPercentage >= 10) {
					break;
				}
				list.get(i).getValue().participation++;
				totalPercentage++;
			}
		} else if (adjustment < 0) {
			for (int i = length - 1; i > -1; i++) {
				if (totalPercentage <= 10) {
					break;
				}
				list.get(i).getValue().participation--;
				totalPercentage--;
			}
		}

		// A LinkedHashMap so that iteration follows the sorted order.
		items = new LinkedHashMap<String, Evaluation>();
		for (int i = 0; i < length; i++) {
			Map.Entry<String, Evaluation> item = list.get(i);
			items.put(item.getKey(), item.getValue());
		}
	}

	public float getStandDensitySum() {
		float result = 0;
		for (String key : items.keySet()) {
			result += items.get(key).standDensity;
		}
		return result;
	}

	private final class PercentageComparator implements Comparator<Map.Entry<String, Evaluation>>, Serializable {
		private static final long serialVersionUID = -7986504819171408999L;

		@Override
		public int compare(Map.Entry<String, Evaluation> lhs, Map.Entry<String, Evaluation> rhs) {
			// Arguments are reversed so the largest participation sorts first.
			return Integer.valueOf(rhs.getValue().participation).compareTo(lhs.getValue().participation);
		}
	}
}
