/*
 * Mutable holder whose public fields mirror the stored index; it has no logic of its own.
 */
package com.beldeza.api.json;

import com.beldeza.api.CollectionItem;

import java.util.ArrayList;

/**
 * The ".names" file of ApiService: a format version and the collection items.
 */
public class JsonFileData {
	public int version;
	public ArrayList<CollectionItem> items;
}
