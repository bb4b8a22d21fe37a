/*
 * Naive Bayes classification over string rows, each holding featureCount feature values followed
 * by the class label at index featureCount. train counts the classes, trains one FeatureModel per
 * feature column and stores class frequencies as priors. classify only works after train, and
 * multiplies each prior by the per-feature probabilities.
 */
package bayes;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BayesClassifier {

	private FeatureModel[] models;
	private final int featureCount;
	private HashMap priors = new HashMap();
	private boolean trained = false;

	public BayesClassifier(int n) {
		featureCount = n;
		this.models = new FeatureModel[featureCount];
		for (int i = 0; i < featureCount; i++) {
			// The model gets the class column featureCount as its first argument and feature
			// column i as its second, which it returns from getLabelIndex.
			models[i] = new FeatureModel(featureCount, i);
		}
	}

	public Map.Entry classify(String[] features) {
		if (trained == false) {
			return null;
		}
		Set entries = priors.entrySet();
		Iterator iterator = entries.iterator();

		String bestLabel = "";
		float bestScore = 0.0f;
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			Map.Entry entry = (Map.Entry) iterator.next();
			float score = ((Float) entry.getValue()).floatValue();
			for (int i = 0; i < models.length; i++) {
				String value = features[models[i].getLabelIndex()];
				// A null feature value is skipped and leaves the score unchanged.
				if (value != null) {
					score *= models[i].probability((String) entry.getKey(),
							value);
				}
			}
			// The strict comparison keeps the first class met in HashMap order on ties; if no
			// score exceeds 0, the result is the empty label with score 0.
			if (bestScore < score) {
				bestScore = score;
				bestLabel = (String) entry.getKey();
			}
		}
		return new AbstractMap.SimpleEntry(bestLabel, Float.valueOf(bestScore));
	}

	public boolean isTrained() {
		return trained;
	}

	/**
	 * Each prior is the class frequency, for example 3 of 12 rows gives 0.25. An empty list leaves
	 * no priors but still marks the classifier trained.
	 */
	public void train(List instances) {
		priors.clear();
		HashMap classCounts = new HashMap();
		Iterator iterator = instances.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				break;
			}
			String[] instance = (String[]) iterator.next();
			String label = instance[featureCount];
			Integer c = (Integer) classCounts.get(label);
			if (c == null) {
				c = Integer.valueOf(0);
			}
			classCounts.put(label, Integer.valueOf(c.intValue() + 1));
		}
		for (int i = 0; i < featureCount; i++) {
			models[i].train(instances, classCounts);
		}
		Set entries = classCounts.entrySet();
		iterator = entries.iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			priors.put((String) entry.getKey(), Float
					.valueOf(((Integer) entry.getValue()).intValue() / ((float) instances
							.size())));
		}
		trained = true;
	}
}
