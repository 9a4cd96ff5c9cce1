/*
 * Mutable holder for one track row; its fields are public so a list can change selected in place.
 */
package com.beldeza.FileManager;

/**
 * One track of the online collection: its name, whether its row is selected and its duration in
 * milliseconds.
 */
public class AudioRecord {

	public String name;
	public boolean selected;
	public int duration;

	public AudioRecord(String name, boolean selected, int duration, int length) {
		this.name = name;
		this.selected = selected;
		this.duration = duration;
	}
}
