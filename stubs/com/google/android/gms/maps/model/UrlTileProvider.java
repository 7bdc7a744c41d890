// Stand-in for Google Maps: a tile provider that names each tile's URL, see README.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
	// Tile size in pixels; nothing here draws tiles, so it is not kept.
	public UrlTileProvider(int width, int height) {
	}

	// Null when there is no tile.
	public abstract URL getTileUrl(int x, int y, int zoom);
}
