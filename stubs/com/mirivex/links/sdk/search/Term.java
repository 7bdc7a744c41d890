// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk.search;

/*
 * One condition of a SearchRequest. type is "STRING" or "NUMERICAL", match "MATCH_EXACT".
 * field is "id", a property name, or a property name after "properties.".
 */
public class Term {
	public final String type;
	public final String field;
	public final String match;
	public final String value;

	public Term(String type, String field, String match, String value) {
		this.type = type;
		this.field = field;
		this.match = match;
		this.value = value;
	}
}
