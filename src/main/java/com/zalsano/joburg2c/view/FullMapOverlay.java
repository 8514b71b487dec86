package com.zalsano.joburg2c.view;

import android.content.Context;

import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Focus overlay over the given items; taps go to aOnItemTapListener, with a resource proxy built
 * from ctx.
 */
public class FullMapOverlay extends ItemizedOverlayWithFocus<OverlayItem> {

    public FullMapOverlay(Context ctx, List<OverlayItem> aList, OnItemGestureListener<OverlayItem> aOnItemTapListener) {
        // ItemizedOverlay refuses a null default marker: osmdroid's own is used for items without one.
        super(aList, new DefaultResourceProxyImpl(ctx).getDrawable(ResourceProxy.bitmap.marker_default), null, -1,
                aOnItemTapListener, new DefaultResourceProxyImpl(ctx));
    }
}
