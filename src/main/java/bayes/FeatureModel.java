/*
 * Keeps, for one feature column, smoothed probabilities of each feature value given each class.
 * train resets all state, then countPairs tallies class-to-value counts and collects the distinct
 * values before computeConditionals turns them into probabilities. probability reads that table or
 * falls back for unseen values.
 */
package bayes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureModel {
	private final int valueIndex;
	private final int labelIndex;
	private HashMap conditionals = new HashMap();
	private final HashMap classCounts = new HashMap();
	private final ArrayList labels = new ArrayList();

	public FeatureModel(int valueIndex, int labelIndex) {
		this.valueIndex = valueIndex;
		this.labelIndex = labelIndex;
	}

	private HashMap computeConditionals(HashMap featureCounts,
			HashMap labelCounts) {
		HashMap result = new HashMap();
		Set entrySet = labelCounts.entrySet();
		Iterator iterator = entrySet.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			Map.Entry entry = (Map.Entry) iterator.next();
			HashMap featureLabelCounts = (HashMap) featureCounts.get(entry
					.getKey());
			int labelCount = ((Integer) labelCounts.get(entry.getKey()))
					.intValue();
			classCounts.put((String) entry.getKey(), Integer
					.valueOf(labelCount));
			HashMap valueProbabilities = new HashMap();
			result.put((String) entry.getKey(), valueProbabilities);
			Iterator labelIterator = labels.iterator();
			while (true) {
				if (!labelIterator.hasNext()) {
					break;
				}
				String label = (String) labelIterator.next();
				Integer count = (Integer) featureLabelCounts.get(label);
				// A value never seen with this class counts as 0. With 4 distinct values and a
				// class count of 10, it gets (1.25 + 0) / 15 ≈ 0.083, and a value seen 3 times
				// gets 4.25 / 15 ≈ 0.283.
				if (count == null) {
					count = Integer.valueOf(0);
				}
				// smoothed estimate
				valueProbabilities.put(label, Float
						.valueOf((5.0f / labels.size() + count.intValue())
								/ (5 + labelCount)));
			}
		}
		return result;
	}

	private HashMap countPairs(List instances) {
		HashMap result = new HashMap();
		Iterator iterator = instances.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			String[] row = (String[]) iterator.next();
			String v = row[valueIndex];
			String label = row[labelIndex];
			// labels collects the distinct values at labelIndex, and its size drives the
			// smoothing, so countPairs must run before computeConditionals.
			if (labels.contains(label) == false) {
				labels.add(label);
			}
			HashMap m = (HashMap) result.get(v);
			if (m == null) {
				m = new HashMap();
				result.put(v, m);
			}
			Integer labelCount = (Integer) m.get(label);
			if (labelCount == null) {
				labelCount = Integer.valueOf(0);
			}
			m.put(label, Integer.valueOf(labelCount.intValue() + 1));
		}
		return result;
	}

	public int getLabelIndex() {
		return labelIndex;
	}

	public float probability(String label, String value) {
		try {
			return ((Float) ((HashMap) conditionals.get(label)).get(value))
					.floatValue();
		} catch (NullPointerException ex) {
			int count = ((Integer) classCounts.get(label)).intValue();
			return 5.0f / (5 + count);
		}
	}

	public void train(List instances, HashMap classCounts) {
		conditionals.clear();
		labels.clear();
		this.classCounts.clear();
		HashMap conditionalCounts = countPairs(instances);
		conditionals = computeConditionals(conditionalCounts, classCounts);
	}
}
