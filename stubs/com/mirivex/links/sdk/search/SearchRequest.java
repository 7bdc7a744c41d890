// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk.search;

/*
 * types: bit 1 searches items, bit 32 searches shapes. text (ignored when null) keeps objects with
 * a property value containing it, ignoring case. query is an OR of rows, each an AND of Terms; a
 * null query matches everything. sort rows are {field, "asc"|"desc"}. offset and bucketSize
 * (no limit when 0 or less) then cut the list.
 */
public class SearchRequest {
	public final short types;
	public final String text;
	public final Term[][] query;
	public final String[][] sort;
	public final int offset;
	public final int bucketSize;

	public SearchRequest(short types, String text, Term[][] query, String[][] sort, int offset, int bucketSize) {
		this.types = types;
		this.text = text;
		this.query = query;
		this.sort = sort;
		this.offset = offset;
		this.bucketSize = bucketSize;
	}
}
