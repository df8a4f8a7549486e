package com.alnoro.jallator.workflow.pages.edit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.jallator.Cart;

/**
 * Places a photo in a print frame shown at viewSize. The photo is scaled to cover the frame, then
 * zoomed by the meta's relativeZoom and moved by relativeOffsetX/Y (fractions of the frame's width
 * and height from the centred position), never so far that the frame shows an edge of the photo.
 * updateEditMeta turns those relative values into the meta's scale and translation in view pixels.
 * A face, from the cart item's stored face ratio or from the face rect, is centred in the frame
 * when the meta is still at its defaults.
 */
public class PhotoEditHelper {

    /**
     * Width over height between these bounds counts as almost square.
     */
    static final float SQUARE_MIN_RATIO = 0.9f;
    static final float SQUARE_MAX_RATIO = 1.1f;

    /** Pixel size of a photo. */
    public static class ImageInfo {
        private final int width;
        private final int height;

        public ImageInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * How a photo is edited for one size. The relative values are what the cart stores and sends;
     * scale and translateX/Y are worked out from them for the current frame by updateEditMeta.
     */
    public static class ImageMeta implements Parcelable {
        public static final int FILTER_NONE = 0;
        public static final int FILTER_GRAY = 1;

        public float relativeZoom = 1f;
        public float rotate = 0f;
        public float relativeOffsetX = 0f;
        public float relativeOffsetY = 0f;
        public boolean flipped = false;
        public int filterEffect = FILTER_NONE;
        public float border = 0f;
        public EditSize frameSize;
        public float scale = 1f;
        public float translateX = 0f;
        public float translateY = 0f;

        public ImageMeta() {
        }

        protected ImageMeta(Parcel in) {
            relativeZoom = in.readFloat();
            rotate = in.readFloat();
            relativeOffsetX = in.readFloat();
            relativeOffsetY = in.readFloat();
            flipped = in.readInt() != 0;
            filterEffect = in.readInt();
            border = in.readFloat();
            if (in.readInt() != 0) {
                frameSize = new EditSize(in.readFloat(), in.readFloat());
            }
            scale = in.readFloat();
            translateX = in.readFloat();
            translateY = in.readFloat();
        }

        /**
         * True while nothing was edited: no zoom, rotation, flip, filter or border. With
         * ignoreOffsets the offsets do not count, since a face-centred default crop has some.
         */
        public boolean isDefaultValue(boolean ignoreOffsets) {
            boolean edited = Math.abs(relativeZoom - 1f) > 0.001f || Math.abs(rotate) > 0.001f || flipped
                    || filterEffect != FILTER_NONE || Math.abs(border) > 0.001f;
            if (!ignoreOffsets) {
                edited = edited || Math.abs(relativeOffsetX) > 0.001f || Math.abs(relativeOffsetY) > 0.001f;
            }
            return !edited;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(relativeZoom);
            dest.writeFloat(rotate);
            dest.writeFloat(relativeOffsetX);
            dest.writeFloat(relativeOffsetY);
            dest.writeInt(flipped ? 1 : 0);
            dest.writeInt(filterEffect);
            dest.writeFloat(border);
            dest.writeInt(frameSize != null ? 1 : 0);
            if (frameSize != null) {
                dest.writeFloat(frameSize.width);
                dest.writeFloat(frameSize.height);
            }
            dest.writeFloat(scale);
            dest.writeFloat(translateX);
            dest.writeFloat(translateY);
        }

        public static final Creator<ImageMeta> CREATOR = new Creator<ImageMeta>() {
            @Override
            public ImageMeta createFromParcel(Parcel in) {
                return new ImageMeta(in);
            }

            @Override
            public ImageMeta[] newArray(int size) {
                return new ImageMeta[size];
            }
        };
    }

    protected EditSize viewSize;
    protected EditSize printSize;
    protected RectF faceRect;
    protected String sizeName;
    protected ImageInfo imageInfo;
    protected Cart.CartItem faceItem;
    protected ImageMeta imageMeta = new ImageMeta();
    /** Face centre as fractions of the photo's width and height, null when no face is known. */
    private float[] faceCenter;

    public static boolean isAlmostSquareBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        float ratio = (float) width / height;
        return ratio >= SQUARE_MIN_RATIO && ratio <= SQUARE_MAX_RATIO;
    }

    public static boolean isAlmostSquareBitmap(Bitmap bitmap) {
        return bitmap != null && isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight());
    }

    public void setViewSize(EditSize viewSize) {
        this.viewSize = viewSize;
    }

    public void setPrintSize(EditSize printSize) {
        this.printSize = printSize;
    }

    public void setFaceRect(RectF faceRect) {
        this.faceRect = faceRect;
    }

    public void setSizeName(String sizeName) {
        this.sizeName = sizeName;
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    public void setFaceItem(Cart.CartItem faceItem) {
        this.faceItem = faceItem;
    }

    public ImageMeta getImageMeta() {
        return imageMeta;
    }

    /**
     * Takes the face to centre on: the cart item's stored face ratio when it has one, else the
     * centre of a non-empty face rect (in photo pixels).
     */
    public void detectFaces() {
        faceCenter = null;
        if (faceItem != null && faceItem.hasFace() && faceItem.getFaceX() >= 0 && faceItem.getFaceY() >= 0) {
            faceCenter = new float[]{(float) faceItem.getFaceX(), (float) faceItem.getFaceY()};
        } else if (faceRect != null && !faceRect.isEmpty() && imageInfo != null
                && imageInfo.getWidth() > 0 && imageInfo.getHeight() > 0) {
            faceCenter = new float[]{faceRect.centerX() / imageInfo.getWidth(), faceRect.centerY() / imageInfo.getHeight()};
        }
    }

    /**
     * Works out the meta's scale and translation for the frame. Without a photo or frame size only
     * the frame size is recorded.
     */
    public void updateEditMeta() {
        imageMeta.frameSize = printSize;
        if (viewSize == null || imageInfo == null || imageInfo.getWidth() <= 0 || imageInfo.getHeight() <= 0
                || viewSize.width <= 0 || viewSize.height <= 0) {
            return;
        }
        float coverScale = Math.max(viewSize.width / imageInfo.getWidth(), viewSize.height / imageInfo.getHeight());
        imageMeta.scale = coverScale * imageMeta.relativeZoom;
        float scaledWidth = imageInfo.getWidth() * imageMeta.scale;
        float scaledHeight = imageInfo.getHeight() * imageMeta.scale;
        float centredX = (viewSize.width - scaledWidth) / 2f;
        float centredY = (viewSize.height - scaledHeight) / 2f;
        if (faceCenter != null && imageMeta.isDefaultValue(true)) {
            float faceX = viewSize.width / 2f - faceCenter[0] * scaledWidth;
            float faceY = viewSize.height / 2f - faceCenter[1] * scaledHeight;
            imageMeta.relativeOffsetX = (clamp(faceX, viewSize.width - scaledWidth) - centredX) / viewSize.width;
            imageMeta.relativeOffsetY = (clamp(faceY, viewSize.height - scaledHeight) - centredY) / viewSize.height;
        }
        imageMeta.translateX = clamp(centredX + imageMeta.relativeOffsetX * viewSize.width, viewSize.width - scaledWidth);
        imageMeta.translateY = clamp(centredY + imageMeta.relativeOffsetY * viewSize.height, viewSize.height - scaledHeight);
    }

    /**
     * Keeps a translation between min (photo's far edge on the frame's far edge) and 0.
     */
    private static float clamp(float translate, float min) {
        return Math.max(Math.min(translate, 0f), Math.min(min, 0f));
    }

    /**
     * Photo-to-frame transform of meta: flip, scale, rotation about the photo's centre, then the
     * translation.
     */
    public Matrix getMatrix(ImageMeta meta) {
        Matrix matrix = new Matrix();
        float width = imageInfo != null ? imageInfo.getWidth() : 0;
        float height = imageInfo != null ? imageInfo.getHeight() : 0;
        if (meta.flipped) {
            matrix.postScale(-1f, 1f, width / 2f, height / 2f);
        }
        matrix.postScale(meta.scale, meta.scale);
        matrix.postRotate(meta.rotate, width * meta.scale / 2f, height * meta.scale / 2f);
        matrix.postTranslate(meta.translateX, meta.translateY);
        return matrix;
    }
}
