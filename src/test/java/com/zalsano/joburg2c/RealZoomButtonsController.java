package com.zalsano.joburg2c;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own ZoomButtonsController shadow skips the constructor and leaves the zoom controls
 * null, so osmdroid's MapView.setBuiltInZoomControls throws. This shadow lets the real class run.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
}
