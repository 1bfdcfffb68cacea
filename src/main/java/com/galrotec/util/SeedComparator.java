package com.galrotec.util;

import com.galrotec.RssSeed;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorts RssSeeds according to their counts, fewest first. <br>
 * A seed without a count is treated as having a count of 0.
 */
public class SeedComparator implements Comparator {
	private HashMap<String /* Seed URL */, Integer /* count */> seedCounts = null;
	
	public SeedComparator(HashMap<String, Integer> seedCounts) {
		this.seedCounts = seedCounts;
	}
	
	@Override
	public int compare(Object seed1, Object seed2) {
		int ret = 0;
		try {
			RssSeed rssseed1 = (RssSeed) seed1;
			RssSeed rssseed2 = (RssSeed) seed2;
			int seed1count = seedCounts.get(rssseed1.getXmlUrl()) == null ? 0 :  seedCounts.get(rssseed1.getXmlUrl());
			int seed2count = seedCounts.get(rssseed2.getXmlUrl()) == null ? 0 :  seedCounts.get(rssseed2.getXmlUrl());
			ret = seed1count - seed2count; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
