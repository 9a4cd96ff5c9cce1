/*
 * Sorts collection items into pending and normal groups by appending to collections the caller
 * supplies, and hands items back in the same order for the main view.
 */
package com.beldeza.api;

import java.util.Collection;

public class ApiUtils {
	public static void divideWithPending(Collection<CollectionItem> inputItems, Collection<CollectionItem> pendingItems, Collection<CollectionItem> normalItems) {
		for (CollectionItem item : inputItems) {
			if (item.isPending()) {
				pendingItems.add(item);
			} else {
				normalItems.add(item);
			}
		}
	}

	public static Collection<CollectionItem> sortForMainView(Collection<CollectionItem> items) {
		return items;
	}
}
