/*
 * Builds a floor record from an Item, reading its building id, type and floor number, and gives it
 * a map tile provider of 256-pixel tiles. Each tile request becomes a query on TILE_SERVER_URL
 * carrying the floor id and the tile coordinates. The provider hands that URL to the map only
 * after probing it: the server must answer 200 with a non-empty first line.
 */
package com.mirivex.indoor;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.mirivex.links.sdk.Item;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

public class Floor {
    public static final String TYPE = "FLOOR";
    public static final String KEY_TYPE = "type";
    public static final String KEY_FLOOR = "floornumber";
    public static final String KEY_BUILDING = "building";
    /**
     * Address of the tile server that getTileUrl asks.
     */
    public static String TILE_SERVER_URL = "https://maps.example/indoor/getTiles.php";
    
    private String id;
    private String building;
    private String type;
    private int floor;
    private UrlTileProvider tileProvider;
    
    public Floor(Item item) {
        Map<String, String> props = item.getProperties();
        id = item.getId();
        building = props.get(KEY_BUILDING);
        type = props.get(KEY_TYPE);
        // Integer.parseInt throws NumberFormatException when floornumber is missing or not an
        // integer, so such an Item cannot become a Floor.
        floor = Integer.parseInt(props.get(KEY_FLOOR));
        tileProvider =  new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                // Flips the row index to count from the other edge of the grid: at zoom 2 there
                // are 4 rows, so y=0 becomes 3 and y=3 becomes 0.
                y = (int) (Math.pow(2, zoom)- y - 1);
                String phpS = String.format(Locale.ENGLISH, TILE_SERVER_URL + "?l=%s&x=%d&y=%d&z=%d",
                        id, x, y, zoom);
                try {
                URL php = new URL(phpS);
                HttpURLConnection conn = (HttpURLConnection)php.openConnection();
                
                // The server is queried once here, on the thread asking for the tile. A non-200
                // answer, an empty body or any exception gives null, so no URL is handed back for
                // that tile.
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));
                    String line = r.readLine();
                    r.close();
                    if (line == null)
                        return null;
                    else {
                       return php;
                    }
                } else {
                    conn.disconnect();
                    return null;
                }
                } catch (Exception e) {
                    return null;
                }
            }
        };
    }
    
    public String getId() {
        return id;
    }
    
    public String getBuilding() {
        return building;
    }
    
    public int getFloor() {
        return floor;
    }
    
    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}
