package com.zebra.mpact.mpactclient.JSON;

/**
 * One item of a feature list: a tag (tagsInSite, cvlInSite), the site found for tags
 * (siteForTagsProc), or the device config (DeviceConfig).
 */
public class SiteTag
{
	public JsonTag tag;
	public Site site;
	public Attributes attributes;

	public static class Site
	{
		public String id;
	}

	public static class Attributes
	{
		public ConfigData config;
	}
}
