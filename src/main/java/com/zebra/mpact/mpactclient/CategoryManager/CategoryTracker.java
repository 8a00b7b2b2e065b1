package com.zebra.mpact.mpactclient.CategoryManager;

import com.zebra.mpact.mpactclient.JSON.JsonTag;
import com.zebra.mpact.mpactclient.JSON.SiteTag;
import com.zebra.mpact.mpactclient.MPactCategoryValue;
import com.zebra.mpact.mpactclient.MPactClientNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Knows which category values each tag of the site carries, and tells the notifier when a value
 * comes into range (state 1) or leaves it (state 0), once a ranging cycle. cvlInSite names a tag
 * by its major and minor (the minor's low byte being the battery level), not by its taMac.
 */
public class CategoryTracker
{
	private Map<String, List<MPactCategoryValue>> categoriesByTag = new HashMap<>();
	private Set<MPactCategoryValue> inRange = new HashSet<>();
	private Set<MPactCategoryValue> inRangeThisCycle = new HashSet<>();
	private MPactClientNotifier clientNotifier;
	private boolean tracking;

	private static String key(JsonTag tag)
	{
		if (tag.major == null || tag.minor == null)
			return null;
		return tag.major + ":" + (Integer.parseInt(tag.minor) >> 8);
	}

	/** From cvlInSite: one item for each category value a tag carries. */
	public synchronized void setSiteTags(SiteTag[] tags)
	{
		Map<String, List<MPactCategoryValue>> categories = new HashMap<>();
		if (tags != null) {
			for (SiteTag siteTag : tags) {
				JsonTag tag = siteTag.tag;
				if (tag == null || key(tag) == null || tag.categoryValue == null)
					continue;
				List<MPactCategoryValue> values = categories.get(key(tag));
				if (values == null) {
					values = new ArrayList<>();
					categories.put(key(tag), values);
				}
				values.add(new MPactCategoryValue(tag.categoryName, tag.categoryValue));
			}
		}
		categoriesByTag = categories;
	}

	public synchronized List<MPactCategoryValue> getCategories(JsonTag tag)
	{
		List<MPactCategoryValue> values = categoriesByTag.get(key(tag));
		return values == null ? new ArrayList<MPactCategoryValue>() : values;
	}

	public synchronized void addTagInRange(JsonTag tag)
	{
		if (tag != null) {
			inRangeThisCycle.addAll(getCategories(tag));
		}
	}

	public void endRangingCycle()
	{
		List<MPactCategoryValue> entered = new ArrayList<>();
		List<MPactCategoryValue> left = new ArrayList<>();
		MPactClientNotifier notifier;
		synchronized (this) {
			if (tracking) {
				for (MPactCategoryValue value : inRangeThisCycle) {
					if (!inRange.contains(value)) entered.add(value);
				}
				for (MPactCategoryValue value : inRange) {
					if (!inRangeThisCycle.contains(value)) left.add(value);
				}
				inRange = inRangeThisCycle;
			}
			inRangeThisCycle = new HashSet<>();
			notifier = clientNotifier;
		}
		if (notifier != null) {
			for (MPactCategoryValue value : entered) notifier.didDetermineState(1, value);
			for (MPactCategoryValue value : left) notifier.didDetermineState(0, value);
		}
	}

	public synchronized void start()
	{
		tracking = true;
	}

	/** Stops tracking; the values in range are forgotten, so the next start reports them again. */
	public synchronized void stop()
	{
		tracking = false;
		inRange = new HashSet<>();
	}

	public synchronized void setClientNotifier(MPactClientNotifier notifier)
	{
		clientNotifier = notifier;
	}
}
