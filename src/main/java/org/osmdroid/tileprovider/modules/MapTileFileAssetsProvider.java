package org.osmdroid.tileprovider.modules;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.tilesource.AssetsTileSource;

/**
 * Loads the tiles of an AssetsTileSource from the assets. Assets are always there, so it listens
 * for no storage being mounted or removed.
 */
public class MapTileFileAssetsProvider extends MapTileAssetsProvider {

	private static final IRegisterReceiver NO_RECEIVER = new IRegisterReceiver() {
		@Override
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			return null;
		}

		@Override
		public void unregisterReceiver(BroadcastReceiver receiver) {
		}
	};

	public MapTileFileAssetsProvider(AssetsTileSource tileSource) {
		super(NO_RECEIVER, tileSource.getAssets(), tileSource);
	}
}
