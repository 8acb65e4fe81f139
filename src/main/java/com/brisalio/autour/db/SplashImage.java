/*
 * Chooses a drawable resource ID whose stored aspect ratio is nearest a requested ratio, from a
 * map of IDs to ratios.
 */
package com.brisalio.autour.db;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

public class SplashImage {
	private Map<Integer, Float> resources = Maps.newTreeMap();
	
	public SplashImage(Map<Integer, Float> resources) {
		super();
		this.resources = resources;
	}
	
	
	/**
	 * Stops at the first exact match; otherwise keeps the first entry with the smallest
	 * difference. With {a: 1.33, b: 1.78} and 1.6, the differences are 0.27 and 0.18, so b is
	 * returned.
	 */
	public int getDrawableByAspectRatio (float ratio){
		Integer target_id = null;
		Float min_diff = null;
		Iterator<Map.Entry<Integer, Float>> it = resources.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Float> entry = it.next();
			// if found matching ratio then set it as target
			if (entry.getValue() == ratio) {
				target_id = entry.getKey();
				break;
			}
			// otherwise, find drawable with closest aspect ratio
			float diff = Math.abs(entry.getValue() - ratio);
			if (min_diff == null || diff < min_diff) {
				target_id = entry.getKey();
				min_diff = diff;
			}
		}
		
		return target_id;
	}
}
