package com.alnoro.jallator.workflow.pages.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Matrix;

import com.alnoro.jallator.Cart;
import com.zalrolix.fplib.mode.WDFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where a cart photo stands in a product's slot, as the product preview asks the cart item for it
 * (CartItem.createEditHelper): covering the slot, centred or on the photo's face, never showing an
 * edge.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPlacementTest {

    private static float[] mapped(PhotoEditHelper helper, float... points) {
        Matrix matrix = helper.getMatrix(helper.getImageMeta());
        matrix.mapPoints(points);
        return points;
    }

    private static PhotoEditHelper placeInSquareSlot(Cart.CartItem item) {
        return item.createEditHelper("8x8", new EditSize(8, 8), new EditSize(400, 400),
                new PhotoEditHelper.ImageInfo(3000, 2000), false);
    }

    @Test
    public void aLandscapePhotoCoversASquareSlotCentred() {
        PhotoEditHelper helper = placeInSquareSlot(new Cart.CartItem());
        PhotoEditHelper.ImageMeta meta = helper.getImageMeta();
        assertEquals(0.2f, meta.scale, 1e-4f);
        assertEquals(-100f, meta.translateX, 1e-3f);
        assertEquals(0f, meta.translateY, 1e-3f);
        assertArrayEquals(new float[]{-100, 0, 500, 400}, mapped(helper, 0, 0, 3000, 2000), 1e-2f);
    }

    @Test
    public void aFaceIsCentredAsFarAsThePhotosEdgesAllow() {
        Cart.CartItem item = new Cart.CartItem();
        item.setFace(new WDFace(1800, 1000, 100, 1));
        item.setFaceX(0.6);
        item.setFaceY(0.5);
        PhotoEditHelper helper = placeInSquareSlot(item);
        // The face, at 0.6 of the photo's 600 view pixels, comes to the slot's centre.
        assertArrayEquals(new float[]{200, 200}, mapped(helper, 1800, 1000), 1e-2f);
        assertEquals(-0.15f, helper.getImageMeta().relativeOffsetX, 1e-4f);

        // A face near the left edge would pull the photo's edge into the slot: it stops there.
        item.setFaceX(0.05);
        helper = placeInSquareSlot(item);
        assertEquals(0f, helper.getImageMeta().translateX, 1e-3f);
        assertArrayEquals(new float[]{0, 0}, mapped(helper, 0, 0), 1e-2f);
    }
}
