// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResponse;
import com.mirivex.links.sdk.search.SearchResult;
import com.mirivex.links.sdk.search.Term;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/*
 * The users, open sessions, shapes and items behind one URL. One Store per URL string, shared by
 * every OYMLinks made with it; all access is synchronized on the Store. A "file:" URL names a
 * JSON file read on first use:
 * {"users": {name: password}, "shapes": [{id, properties, acl, geometry}], "items": [{id, properties, acl}]}
 * Writes stay in memory.
 */
class Store {
	private static final String EXPIRED = "session expired";
	private static final Map<String, Store> STORES = new HashMap<String, Store>();

	private final String url;
	private boolean loaded;
	private final Map<String, String> users = new HashMap<String, String>();
	private final Set<String> sessions = new HashSet<String>();
	private final Map<String, Shape> shapes = new LinkedHashMap<String, Shape>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();

	private Store(String url) {
		this.url = url;
	}

	static Store forUrl(String url) {
		synchronized (STORES) {
			Store s = STORES.get(url);
			if (s == null) {
				s = new Store(url);
				STORES.put(url, s);
			}
			return s;
		}
	}

	// Sessions

	synchronized String login(String user, String password) throws Exception {
		load();
		String p = users.get(user);
		if (user == null || p == null || !p.equals(password)) {
			throw new Exception("wrong user or password");
		}
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return session;
	}

	synchronized void logout(String session) throws Exception {
		check(session);
		sessions.remove(session);
	}

	synchronized void refresh(String session) throws Exception {
		check(session);
	}

	// Shapes and items

	synchronized List<Shape> getShapes(String session, List<String> ids) throws Exception {
		check(session);
		List<Shape> res = new ArrayList<Shape>();
		if (ids != null) {
			for (String id : ids) {
				Shape s = shapes.get(id);
				if (s != null) {
					res.add(copyShape(s));
				}
			}
		}
		return res;
	}

	synchronized void putShape(String session, Shape shape) throws Exception {
		check(session);
		Shape s = copyShape(shape);
		if (s.id == null || s.id.isEmpty()) {
			s.id = UUID.randomUUID().toString();
		}
		shapes.put(s.id, s);
	}

	synchronized void putItem(String session, Item item) throws Exception {
		check(session);
		Item it = copyItem(item);
		if (it.id == null || it.id.isEmpty()) {
			it.id = UUID.randomUUID().toString();
		}
		// live data is recorded apart: an update that brings none keeps what was recorded
		Item old = items.get(it.id);
		if (old != null) {
			if (it.liveXY == null) {
				it.liveXY = old.liveXY;
			}
			Map<String, LiveValue> live = new HashMap<String, LiveValue>(old.liveValues);
			live.putAll(it.liveValues);
			it.liveValues = live;
		}
		items.put(it.id, it);
	}

	synchronized void deleteItem(String session, String id) throws Exception {
		check(session);
		if (items.remove(id) == null) {
			throw new Exception("no item " + id);
		}
	}

	synchronized void liveDataUpdate(String session, String id, LiveXY xy, Map<String, LiveValue> values) throws Exception {
		check(session);
		Item it = items.get(id);
		if (it == null) {
			throw new Exception("no item " + id);
		}
		if (xy != null) {
			it.liveXY = xy;
		}
		if (values != null) {
			it.liveValues.putAll(values);
		}
	}

	// Search

	synchronized SearchResponse search(String session, SearchRequest req) throws Exception {
		check(session);
		List<Item> found = new ArrayList<Item>();
		if ((req.types & 1) != 0) {
			for (Item it : items.values()) {
				if (matches(it, req)) {
					found.add(it);
				}
			}
		}
		if ((req.types & 32) != 0) {
			for (Shape s : shapes.values()) {
				if (matches(s, req)) {
					found.add(s);
				}
			}
		}
		if (req.sort != null) {
			found.sort((x, y) -> compare(x, y, req.sort));
		}
		int from = Math.max(req.offset, 0);
		int to = found.size();
		if (req.bucketSize > 0 && (long) from + req.bucketSize < to) {
			to = from + req.bucketSize;
		}
		SearchResponse resp = new SearchResponse();
		resp.searchResults = new ArrayList<SearchResult>();
		for (int i = from; i < to; i++) {
			Item it = found.get(i);
			if (it instanceof Shape) {
				resp.searchResults.add(new SearchResult.Shape(copyShape((Shape) it)));
			} else {
				resp.searchResults.add(new SearchResult.Item(copyItem(it)));
			}
		}
		return resp;
	}

	private static boolean matches(Item it, SearchRequest req) {
		if (req.text != null) {
			String text = req.text.toLowerCase();
			boolean found = false;
			for (String v : it.properties.values()) {
				if (v != null && v.toLowerCase().contains(text)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		if (req.query == null) {
			return true;
		}
		for (Term[] row : req.query) {
			if (row != null && matchesAll(it, row)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesAll(Item it, Term[] row) {
		for (Term t : row) {
			if (t == null || !matches(it, t)) {
				return false;
			}
		}
		return true;
	}

	private static boolean matches(Item it, Term t) {
		String v = field(it, t.field);
		if (v == null || t.value == null || !"MATCH_EXACT".equals(t.match)) {
			return false;
		}
		if ("STRING".equals(t.type)) {
			return v.equals(t.value);
		}
		if ("NUMERICAL".equals(t.type)) {
			Double a = number(v);
			Double b = number(t.value);
			return a != null && b != null && a.doubleValue() == b.doubleValue();
		}
		return false;
	}

	// "id" is the object's id; "properties.name" and "name" are the property "name"
	private static String field(Item it, String field) {
		if (field == null) {
			return null;
		}
		if (field.equals("id")) {
			return it.id;
		}
		if (field.startsWith("properties.")) {
			field = field.substring("properties.".length());
		}
		return it.properties.get(field);
	}

	private static Double number(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static int compare(Item x, Item y, String[][] sort) {
		for (String[] row : sort) {
			if (row == null || row.length == 0) {
				continue;
			}
			String a = field(x, row[0]);
			String b = field(y, row[0]);
			int c;
			if (a == null || b == null) {
				c = (a == null ? 1 : 0) - (b == null ? 1 : 0); // nulls last, either way
			} else {
				Double na = number(a);
				Double nb = number(b);
				c = (na != null && nb != null) ? Double.compare(na, nb) : a.compareTo(b);
				if (row.length > 1 && "desc".equalsIgnoreCase(row[1])) {
					c = -c;
				}
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	// Copies

	static Item copyItem(Item from) {
		Item to = new Item();
		copy(from, to);
		return to;
	}

	static Shape copyShape(Shape from) {
		Shape to = new Shape();
		copy(from, to);
		to.geometry = from.geometry;
		return to;
	}

	private static void copy(Item from, Item to) {
		to.id = from.id;
		if (from.properties != null) {
			to.properties.putAll(from.properties);
		}
		if (from.acl != null) {
			to.acl.putAll(from.acl);
		}
		to.liveXY = from.liveXY;
		if (from.liveValues != null) {
			to.liveValues.putAll(from.liveValues);
		}
	}

	// Sessions and loading

	private void check(String session) throws Exception {
		load();
		if (session == null || !sessions.contains(session)) {
			throw new Exception(EXPIRED);
		}
	}

	// Reads a "file:" URL's JSON on first use; a failed read throws and is tried again next time.
	private void load() throws Exception {
		if (loaded) {
			return;
		}
		if (url != null && url.startsWith("file:")) {
			String path = url.substring("file:".length());
			if (path.startsWith("//")) {
				path = path.substring(2); // file:///tmp/x.json
			}
			JsonNode root;
			try {
				root = new ObjectMapper().readTree(new File(path));
			} catch (Exception e) {
				throw new Exception("cannot read " + url + ": " + e.getMessage(), e);
			}
			if (root == null) {
				throw new Exception("cannot read " + url + ": empty file");
			}
			users.putAll(strings(root.get("users")));
			JsonNode list = root.get("shapes");
			if (list != null) {
				for (JsonNode n : list) {
					Shape s = new Shape();
					read(n, s);
					s.geometry = text(n.get("geometry"));
					if (s.id != null) {
						shapes.put(s.id, s);
					}
				}
			}
			list = root.get("items");
			if (list != null) {
				for (JsonNode n : list) {
					Item it = new Item();
					read(n, it);
					if (it.id != null) {
						items.put(it.id, it);
					}
				}
			}
		}
		loaded = true;
	}

	private static void read(JsonNode n, Item it) {
		it.id = text(n.get("id"));
		it.properties.putAll(strings(n.get("properties")));
		it.acl.putAll(strings(n.get("acl")));
	}

	// A JSON object as a map of strings (numbers and booleans as text, nulls left out).
	private static Map<String, String> strings(JsonNode n) {
		Map<String, String> m = new HashMap<String, String>();
		if (n != null && n.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> fields = n.getFields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> e = fields.next();
				String v = text(e.getValue());
				if (v != null) {
					m.put(e.getKey(), v);
				}
			}
		}
		return m;
	}

	private static String text(JsonNode n) {
		if (n == null || n.isNull()) {
			return null;
		}
		return n.isValueNode() ? n.asText() : n.toString();
	}
}
