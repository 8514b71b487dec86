package com.zalsano.joburg2c;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Lets ZoomButtonsController run its own code. Robolectric's shadow skips its constructor, so the
 * zoom controls are never made and osmdroid's MapView, which enables them on every zoom change,
 * fails. Registered in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ZoomButtonsControllerShadow {
}
