/*
 * Orders Channel objects by ascending click count; if a cast or read throws, the pair is treated
 * as equal.
 */
package com.galrotec.util;

import com.galrotec.Channel;

import java.util.Comparator;

/**
 * 用于按点击数对频道进行排序
 */
public class ChannelComparatorUseRatio implements Comparator {

	@Override
	public int compare(Object channel1, Object channel2) {
		int ret = 0;
		try {
			ret = ((Channel) channel1).getClickNum()
					- ((Channel) channel2).getClickNum();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
