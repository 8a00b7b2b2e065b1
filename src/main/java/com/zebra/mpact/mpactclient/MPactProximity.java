package com.zebra.mpact.mpactclient;

/**
 * How close a tag must be to count: under 0.5 m, under 4 m, or any distance.
 */
public enum MPactProximity
{
	Immediate, Near, Far
}
