package com.alnoro.jallator.facedetect;

import android.graphics.PointF;

import com.alnoro.jallator.Cart;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;

/**
 * Takes the face-detection result of a photo (reported after the photo was added) and puts it on
 * the cart items made from that photo, as Cart does when it reads a cached result on load.
 */
public class FaceResultStore {

    private static FaceResultStore sInstance;

    public static synchronized FaceResultStore getsInstance() {
        if (sInstance == null) {
            sInstance = new FaceResultStore();
        }
        return sInstance;
    }

    public void save(WDFaceResult result, Photo photo) {
        if (result == null || photo == null) {
            return;
        }
        String itemId = Cart.CartItem.getItemIDByPhoto(photo);
        for (Cart.CartItem item : Cart.getInstance().getItems()) {
            if (item.getItemId() != null && item.getItemId().equals(itemId)) {
                PointF faceRatio = result.getFacesCenter();
                if (faceRatio != null) {
                    item.setFaceX(faceRatio.x);
                    item.setFaceY(faceRatio.y);
                } else {
                    item.setFaceX(-1);
                    item.setFaceY(-1);
                }
                item.setFaces(result.getFaces());
                item.setFace(result.getMainFace());
            }
        }
    }
}
