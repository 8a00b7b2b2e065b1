/*
 * The category tracker keeps these in hash sets, so equality and the hash are based on both
 * fields. Both go through String.valueOf, so null fields compare as text.
 */
package com.zebra.mpact.mpactclient;

/**
 * One value of a category that tags carry, e.g. category "Department", value "Shoes".
 */
public class MPactCategoryValue
{
	private final String name;
	private final String value;

	public MPactCategoryValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof MPactCategoryValue)) return false;
		MPactCategoryValue other = (MPactCategoryValue) o;
		// A null name equals another null name, and it also equals a name that is the literal text
		// "null".
		return String.valueOf(name).equals(String.valueOf(other.name)) && String.valueOf(value).equals(String.valueOf(other.value));
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(name).hashCode() * 31 + String.valueOf(value).hashCode();
	}

	@Override
	public String toString()
	{
		return name + "=" + value;
	}
}
