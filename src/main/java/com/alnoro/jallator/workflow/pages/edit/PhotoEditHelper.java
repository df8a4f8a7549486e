package com.alnoro.jallator.workflow.pages.edit;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.jallator.Cart;
import com.alnoro.jallator.ProductController;

/**
 * Places a photo in a print frame. The frame is the whole viewSize, or, once padding is set, the
 * print's shape (printSize) fitted into the view inside the padding, less the white border of a
 * print type that has one (retro). The photo, turned by the meta's rotate, is scaled to cover the
 * frame, then zoomed by relativeZoom and moved by relativeOffsetX/Y (fractions of the frame's
 * width and height from the centred position), never so far that the frame shows an edge of the
 * photo. updateEditMeta turns those relative values into the meta's scale and the view position
 * (translateX/Y) of the turned photo's top left corner.
 * A face, from the cart item's stored face ratio or from the face rect, is centred in the frame
 * when the meta is still at its defaults.
 */
public class PhotoEditHelper {

    /**
     * Width over height between these bounds counts as almost square.
     */
    static final float SQUARE_MIN_RATIO = 0.9f;
    static final float SQUARE_MAX_RATIO = 1.1f;
    /** Colour of the border of a print type that has one. */
    public static final int FRAME_COLOR = Color.WHITE;
    /** Width of that border as a fraction of the print's width. */
    static final float PHOTO_FRAME_RATIO = 0.05f;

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

        /**
         * A copy to edit, leaving the original as it was.
         */
        public ImageMeta(ImageMeta other) {
            relativeZoom = other.relativeZoom;
            rotate = other.rotate;
            relativeOffsetX = other.relativeOffsetX;
            relativeOffsetY = other.relativeOffsetY;
            flipped = other.flipped;
            filterEffect = other.filterEffect;
            border = other.border;
            frameSize = other.frameSize;
            scale = other.scale;
            translateX = other.translateX;
            translateY = other.translateY;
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
    protected RectF padding;
    protected String productType;
    protected boolean photoFrameEnabled;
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

    public void setImageMeta(ImageMeta imageMeta) {
        this.imageMeta = imageMeta;
    }

    /** Starts over from an unedited meta. */
    public void initImageMeta() {
        this.imageMeta = new ImageMeta();
    }

    /** Space kept free around the print in the view, in view pixels. */
    public void setPadding(RectF padding) {
        this.padding = padding;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /** Retro prints have a white border around the photo. */
    public boolean hasPhotoFrame() {
        return ProductController.TYPE_RETRO.equals(productType);
    }

    public void setPhotoFrameEnabled(boolean enabled) {
        this.photoFrameEnabled = enabled;
    }

    public float getPhotoFrameWidth() {
        return getCellRect().width() * PHOTO_FRAME_RATIO;
    }

    /**
     * The print in view pixels: the whole view without padding, else printSize's shape as large
     * as fits inside the padding, centred.
     */
    public RectF getCellRect() {
        float width = viewSize != null ? viewSize.width : 0;
        float height = viewSize != null ? viewSize.height : 0;
        if (padding == null || printSize == null || printSize.width <= 0 || printSize.height <= 0) {
            return new RectF(0, 0, width, height);
        }
        float availableWidth = width - padding.left - padding.right;
        float availableHeight = height - padding.top - padding.bottom;
        float scale = Math.min(availableWidth / printSize.width, availableHeight / printSize.height);
        float cellWidth = printSize.width * scale;
        float cellHeight = printSize.height * scale;
        float left = padding.left + (availableWidth - cellWidth) / 2f;
        float top = padding.top + (availableHeight - cellHeight) / 2f;
        return new RectF(left, top, left + cellWidth, top + cellHeight);
    }

    /** Where the photo shows: the print less its border when the border is on. */
    public RectF getContentRect() {
        RectF rect = getCellRect();
        if (photoFrameEnabled) {
            float inset = getPhotoFrameWidth();
            rect.inset(inset, inset);
        }
        return rect;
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
        RectF frame = getContentRect();
        float[] turned = turnedPhotoSize(imageMeta);
        float photoWidth = turned[0];
        float photoHeight = turned[1];
        float coverScale = Math.max(frame.width() / photoWidth, frame.height() / photoHeight);
        imageMeta.scale = coverScale * imageMeta.relativeZoom;
        float scaledWidth = photoWidth * imageMeta.scale;
        float scaledHeight = photoHeight * imageMeta.scale;
        float centredX = (frame.width() - scaledWidth) / 2f;
        float centredY = (frame.height() - scaledHeight) / 2f;
        if (faceCenter != null && imageMeta.isDefaultValue(true)) {
            float faceX = frame.width() / 2f - faceCenter[0] * scaledWidth;
            float faceY = frame.height() / 2f - faceCenter[1] * scaledHeight;
            imageMeta.relativeOffsetX = (clamp(faceX, frame.width() - scaledWidth) - centredX) / frame.width();
            imageMeta.relativeOffsetY = (clamp(faceY, frame.height() - scaledHeight) - centredY) / frame.height();
        }
        imageMeta.translateX = frame.left + clamp(centredX + imageMeta.relativeOffsetX * frame.width(), frame.width() - scaledWidth);
        imageMeta.translateY = frame.top + clamp(centredY + imageMeta.relativeOffsetY * frame.height(), frame.height() - scaledHeight);
    }

    /**
     * Moves the photo by dx, dy view pixels, as far as the frame allows.
     */
    public void moveBy(float dx, float dy) {
        RectF frame = getContentRect();
        if (imageInfo == null || frame.width() <= 0 || frame.height() <= 0) {
            return;
        }
        imageMeta.relativeOffsetX += dx / frame.width();
        imageMeta.relativeOffsetY += dy / frame.height();
        // A moved photo is placed by its offsets, no longer centred on the face.
        faceCenter = null;
        updateEditMeta();
        // Keep only what the clamp let through, so a move back starts from the edge.
        float[] turned = turnedPhotoSize(imageMeta);
        imageMeta.relativeOffsetX = (imageMeta.translateX - frame.left - (frame.width() - turned[0] * imageMeta.scale) / 2f) / frame.width();
        imageMeta.relativeOffsetY = (imageMeta.translateY - frame.top - (frame.height() - turned[1] * imageMeta.scale) / 2f) / frame.height();
    }

    /**
     * Zooms by factor, never below covering the frame.
     */
    public void zoomBy(float factor) {
        imageMeta.relativeZoom = Math.max(1f, imageMeta.relativeZoom * factor);
        updateEditMeta();
    }

    /**
     * The photo's width and height once turned by meta's rotation (swapped at 90 and 270).
     */
    private float[] turnedPhotoSize(ImageMeta meta) {
        float width = imageInfo != null ? imageInfo.getWidth() : 0;
        float height = imageInfo != null ? imageInfo.getHeight() : 0;
        boolean quarterTurn = Math.round(meta.rotate / 90f) % 2 != 0;
        return quarterTurn ? new float[]{height, width} : new float[]{width, height};
    }

    /**
     * Keeps a translation between min (photo's far edge on the frame's far edge) and 0.
     */
    private static float clamp(float translate, float min) {
        return Math.max(Math.min(translate, 0f), Math.min(min, 0f));
    }

    /**
     * Photo-to-view transform of meta: flip and rotation about the photo's centre, the scale, then
     * the turned photo's top left corner placed at translateX/Y.
     */
    public Matrix getMatrix(ImageMeta meta) {
        Matrix matrix = new Matrix();
        float width = imageInfo != null ? imageInfo.getWidth() : 0;
        float height = imageInfo != null ? imageInfo.getHeight() : 0;
        float[] turned = turnedPhotoSize(meta);
        float turnedWidth = turned[0];
        float turnedHeight = turned[1];
        matrix.postTranslate(-width / 2f, -height / 2f);
        if (meta.flipped) {
            matrix.postScale(-1f, 1f);
        }
        matrix.postRotate(meta.rotate);
        matrix.postScale(meta.scale, meta.scale);
        matrix.postTranslate(meta.translateX + turnedWidth * meta.scale / 2f, meta.translateY + turnedHeight * meta.scale / 2f);
        return matrix;
    }
}
