// Stand-in for the Links client SDK: a small in-memory store, see README.
package com.mirivex.links.sdk;

import com.mirivex.links.sdk.search.SearchRequest;
import com.mirivex.links.sdk.search.SearchResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/*
 * Client of a Links store. Every OYMLinks made with the same URL shares one in-memory store
 * (a "file:" URL loads it from a JSON file on first use). Every call but login throws
 * Exception("session expired") when its session is not open.
 */
public class OYMLinks {
	public final Users Users;
	public final Shapes Shapes;
	public final Items Items;
	public final Searches Searches;

	private final Store store;

	public OYMLinks(String url) {
		this.store = Store.forUrl(url);
		this.Users = new Users();
		this.Shapes = new Shapes();
		this.Items = new Items();
		this.Searches = new Searches();
	}

	// ISO 8601 in UTC with milliseconds, e.g. 2026-12-16T02:12:18.000Z
	public static String getIso8601UTCDateString(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	public class Users {
		public String login(String user, String password) throws Exception {
			return store.login(user, password);
		}

		public void logout(String session) throws Exception {
			store.logout(session);
		}

		public void refresh(String session) throws Exception {
			store.refresh(session);
		}
	}

	public class Shapes {
		public List<Shape> get(String session, List<String> ids) throws Exception {
			return store.getShapes(session, ids);
		}

		public void createOrUpdate(String session, Shape shape) throws Exception {
			store.putShape(session, shape);
		}
	}

	public class Items {
		public void createOrUpdate(String session, Item item) throws Exception {
			store.putItem(session, item);
		}

		public void delete(String session, String id) throws Exception {
			store.deleteItem(session, id);
		}

		public void liveDataUpdate(String session, String id, LiveXY xy, Map<String, LiveValue> values, boolean b) throws Exception {
			store.liveDataUpdate(session, id, xy, values);
		}
	}

	public class Searches {
		public SearchResponse searchObjects(String session, SearchRequest req) throws Exception {
			return store.search(session, req);
		}
	}
}
