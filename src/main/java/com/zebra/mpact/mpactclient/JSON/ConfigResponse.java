package com.zebra.mpact.mpactclient.JSON;

/**
 * The server's answer to a feature list request: {"result": {"data": {"items": [...]}}}.
 */
public class ConfigResponse
{
	public Result result;

	public static class Result
	{
		public Data data;
	}

	public static class Data
	{
		public SiteTag[] items;
	}
}
