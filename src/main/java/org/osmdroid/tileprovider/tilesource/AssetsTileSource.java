package org.osmdroid.tileprovider.tilesource;

import android.content.res.AssetManager;

import org.osmdroid.ResourceProxy;

/**
 * A tile source whose tiles lie in the app's assets, as <name>/<zoom>/<x>/<y><ending>.
 */
public class AssetsTileSource extends BitmapTileSourceBase {

	private final AssetManager assets;

	public AssetsTileSource(AssetManager assets, String name, ResourceProxy.string resourceId,
			int minZoom, int maxZoom, int tileSizePixels, String imageFilenameEnding) {
		super(name, resourceId, minZoom, maxZoom, tileSizePixels, imageFilenameEnding);
		this.assets = assets;
	}

	public AssetManager getAssets() {
		return assets;
	}
}
