// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk.search;

import java.util.List;

/*
 * What Searches.searchObjects returns.
 */
public class SearchResponse {
	public List<SearchResult> searchResults;
}
