package com.jalneren.missedcalllib;

/**
 * One logged event: its text, its time string and its coordinates, where 0/0 elsewhere means no
 * location.
 */
public class LogEntry 
{ 
	public String event;	
	public String time;
	public double lat;
	public double lon;
}
