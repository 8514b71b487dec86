/*
 * Callback through which a component asks its listener to request a permission under a given
 * request code.
 */
package com.zalsano.joburg2c.listener;

public interface OnRequestPermissionListener {
	void onRequestPermission(String permission , int requestCode);
}
