// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk.search;

/*
 * One hit of a search: an Item (from the items) or a Shape (from the shapes). The object is a
 * copy, so changing it does not change the store.
 */
public abstract class SearchResult {

	public static class Item extends SearchResult {
		private final com.mirivex.links.sdk.Item object;

		public Item(com.mirivex.links.sdk.Item object) {
			this.object = object;
		}

		public com.mirivex.links.sdk.Item getObject() {
			return object;
		}
	}

	public static class Shape extends SearchResult {
		private final com.mirivex.links.sdk.Shape object;

		public Shape(com.mirivex.links.sdk.Shape object) {
			this.object = object;
		}

		public com.mirivex.links.sdk.Shape getObject() {
			return object;
		}
	}
}
