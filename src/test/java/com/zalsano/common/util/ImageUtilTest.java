/*
 * Tests ImageUtil's bitmap cropping, its sized loading from a file, and its dp and pixel
 * conversions under Robolectric, comparing sizes as "WxH" strings.
 */
package com.zalsano.common.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

	private static String size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void resizeCropsTheCentredSquareAndLoadSizedSamplesDown() throws Exception {
		// Cutting a 400 by 300 bitmap to a square starts (400 - 300) / 2 = 50 pixels in, and the
		// square is then scaled to 100 by 100.
		Bitmap square = ImageUtil.resizeBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), 100, 100);
		assertEquals("100x100", size(square));
		assertEquals(50, shadowOf(square).getCreatedFromX()); // the centred 300 x 300 square

		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
		// With the flag true, the 400 by 300 file fits inside 100 by 100 and keeps its shape,
		// giving 100 by 75. With false it comes out exactly 30 by 30.
		assertEquals("100x75", size(ImageUtil.loadBitmapSized(file.getPath(), 100, 100, true)));
		assertEquals("30x30", size(ImageUtil.loadBitmapSized(file.getPath(), 30, 30, false)));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpAndPixelsFollowTheDensity() {
		Context context = RuntimeEnvironment.getApplication();
		// xhdpi is density 2, so 10 dp is 20 px. 31 px is 15.5 dp, which comes back as 15, so the
		// fraction is dropped rather than rounded up.
		assertEquals(20, ImageUtil.convertDpToPixel(10, context));
		assertEquals(15, ImageUtil.convertPixelsToDp(31, context));
	}
}
