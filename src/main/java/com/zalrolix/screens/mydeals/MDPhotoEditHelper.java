package com.zalrolix.screens.mydeals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.edit.PhotoEditHelperBase;

import java.io.Serializable;

/**
 * Places a photo in a slot: the photo (image dimensions) is scaled to fill (or fit) the slot view,
 * aligned, then zoomed, moved, rotated and flipped by its edit meta. The meta is kept relative to
 * the view (zoom over the base scale, offsets as fractions of the view size), so it carries over to
 * any view size of the same slot.
 */
public class MDPhotoEditHelper {
    public enum AlignMode { VCenter, VTop }

    public enum ScaleMode { Fit, Fill }

    /**
     * Sides whose ratio is within this of 1 count as square.
     */
    private static final float SQUARE_TOLERANCE = 0.05f;

    public static class ImageDimensions implements Serializable {
        public int width;
        public int height;

        public ImageDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /**
     * The edit of one photo: zoom and offsets relative to the view, rotation (rotate in degrees,
     * rotation in radians), flips, border and filter.
     */
    public static class MDImageMeta implements Parcelable, Serializable {
        public static final int FILTER_NONE = 0;
        public static final int FILTER_GRAYED = 1;

        public float relativeZoom = 1.0f;
        public float relativeOffsetX = 0f;
        public float relativeOffsetY = 0f;
        public int rotate = 0;
        public float rotation = 0f;
        public float scale = 1.0f;
        public boolean flipped = false;
        public boolean flippedV = false;
        public boolean bdr = false;
        public int filterEffect = FILTER_NONE;
        public ImageDimensions frameDimensions;

        public MDImageMeta() {
        }

        public MDImageMeta(MDImageMeta other) {
            if (other == null) {
                return;
            }
            relativeZoom = other.relativeZoom;
            relativeOffsetX = other.relativeOffsetX;
            relativeOffsetY = other.relativeOffsetY;
            rotate = other.rotate;
            rotation = other.rotation;
            scale = other.scale;
            flipped = other.flipped;
            flippedV = other.flippedV;
            bdr = other.bdr;
            filterEffect = other.filterEffect;
            frameDimensions = other.frameDimensions == null ? null
                    : new ImageDimensions(other.frameDimensions.width, other.frameDimensions.height);
        }

        protected MDImageMeta(Parcel in) {
            relativeZoom = in.readFloat();
            relativeOffsetX = in.readFloat();
            relativeOffsetY = in.readFloat();
            rotate = in.readInt();
            rotation = in.readFloat();
            scale = in.readFloat();
            flipped = in.readInt() != 0;
            flippedV = in.readInt() != 0;
            bdr = in.readInt() != 0;
            filterEffect = in.readInt();
            if (in.readInt() != 0) {
                frameDimensions = new ImageDimensions(in.readInt(), in.readInt());
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(relativeZoom);
            dest.writeFloat(relativeOffsetX);
            dest.writeFloat(relativeOffsetY);
            dest.writeInt(rotate);
            dest.writeFloat(rotation);
            dest.writeFloat(scale);
            dest.writeInt(flipped ? 1 : 0);
            dest.writeInt(flippedV ? 1 : 0);
            dest.writeInt(bdr ? 1 : 0);
            dest.writeInt(filterEffect);
            dest.writeInt(frameDimensions != null ? 1 : 0);
            if (frameDimensions != null) {
                dest.writeInt(frameDimensions.width);
                dest.writeInt(frameDimensions.height);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MDImageMeta> CREATOR = new Creator<MDImageMeta>() {
            @Override
            public MDImageMeta createFromParcel(Parcel in) {
                return new MDImageMeta(in);
            }

            @Override
            public MDImageMeta[] newArray(int size) {
                return new MDImageMeta[size];
            }
        };

        /**
         * True when the meta moves, zooms, turns or flips the photo.
         */
        public boolean isEdited() {
            return Math.abs(relativeZoom - 1.0f) > 0.001f || Math.abs(relativeOffsetX) > 0.001f
                    || Math.abs(relativeOffsetY) > 0.001f || rotate % 360 != 0 || flipped || flippedV;
        }

        @Override
        public String toString() {
            return "zoom=" + relativeZoom + " offset=" + relativeOffsetX + "," + relativeOffsetY
                    + " rotate=" + rotate + " flipped=" + flipped + "/" + flippedV;
        }
    }

    private String sizeKey;
    private float productWidth;
    private float productHeight;
    private float viewWidth;
    private float viewHeight;
    private float visibleWidth;
    private float visibleHeight;
    private RectF viewBounds = new RectF();
    private RectF margin = new RectF();
    private String layoutSize;
    private ImageDimensions imageDimensions;
    private ImageDimensions frameDimensions;
    private MDCart.MDCartItem cartItem;
    private boolean detectFaces = false;
    private MDImageMeta imageMeta = new MDImageMeta();
    private final Matrix matrix = new Matrix();

    public MDPhotoEditHelper() {
    }

    /**
     * @param slotSize   size of the slot view in pixels
     * @param photoSize  size the photo is shown at in pixels
     * @param image      dimensions of the photo bitmap
     */
    public MDPhotoEditHelper(String sizeKey, SizeF slotSize, SizeF photoSize, RectF margin, ImageDimensions image) {
        this.sizeKey = sizeKey;
        if (slotSize != null) {
            productWidth = slotSize.getWidth();
            productHeight = slotSize.getHeight();
        }
        if (photoSize != null) {
            setViewSize(photoSize);
        }
        setMargin(margin);
        setImageDimensions(image);
    }

    /**
     * @param productWidth  width of the product in its own unit (inches...), for the aspect
     * @param productHeight height of the product in the same unit
     * @param viewSize      size of the view in pixels
     */
    public MDPhotoEditHelper(String sizeKey, float productWidth, float productHeight, SizeF viewSize, RectF margin, ImageDimensions image) {
        this.sizeKey = sizeKey;
        this.productWidth = productWidth;
        this.productHeight = productHeight;
        if (viewSize != null) {
            setViewSize(viewSize);
        }
        setMargin(margin);
        setImageDimensions(image);
    }

    protected AlignMode getAlignMode() {
        return AlignMode.VCenter;
    }

    protected ScaleMode getScaleMode() {
        return ScaleMode.Fill;
    }

    public static boolean isAlmostSquareBitmap(int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        float ratio = (float) width / (float) height;
        return Math.abs(ratio - 1.0f) <= SQUARE_TOLERANCE;
    }

    public static boolean isAlmostSquareBitmap(Bitmap bitmap) {
        return bitmap != null && isAlmostSquareBitmap(bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * The photo editor's edit as slot meta; null for null.
     */
    public static MDImageMeta convertEditInfo(PhotoEditHelperBase.ImageMeta info) {
        if (info == null) {
            return null;
        }
        MDImageMeta meta = new MDImageMeta();
        meta.relativeZoom = info.relativeZoom;
        meta.relativeOffsetX = info.relativeOffsetX;
        meta.relativeOffsetY = info.relativeOffsetY;
        meta.rotate = Math.round(info.rotate);
        meta.rotation = (float) Math.toRadians(meta.rotate);
        meta.flipped = info.flipped;
        meta.flippedV = info.flippedV;
        meta.filterEffect = info.filterEffect == PhotoEditHelperBase.ImageMeta.FILTER_GRAY
                ? MDImageMeta.FILTER_GRAYED : MDImageMeta.FILTER_NONE;
        meta.bdr = info.border > 0f;
        return meta;
    }

    /**
     * Slot meta as the photo editor's edit; null for null.
     */
    public static PhotoEditHelperBase.ImageMeta convertEditInfo(MDImageMeta meta) {
        if (meta == null) {
            return null;
        }
        PhotoEditHelperBase.ImageMeta info = new PhotoEditHelperBase.ImageMeta();
        info.relativeZoom = meta.relativeZoom;
        info.relativeOffsetX = meta.relativeOffsetX;
        info.relativeOffsetY = meta.relativeOffsetY;
        info.rotate = meta.rotate;
        info.flipped = meta.flipped;
        info.flippedV = meta.flippedV;
        info.filterEffect = meta.filterEffect == MDImageMeta.FILTER_GRAYED
                ? PhotoEditHelperBase.ImageMeta.FILTER_GRAY : PhotoEditHelperBase.ImageMeta.FILTER_NONE;
        info.border = meta.bdr ? 1f : 0f;
        return info;
    }

    public void setSizeKey(String sizeKey) {
        this.sizeKey = sizeKey;
    }

    public String getSizeKey() {
        return sizeKey;
    }

    public void setViewSize(SizeF size) {
        viewWidth = size.getWidth();
        viewHeight = size.getHeight();
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            visibleWidth = viewWidth;
            visibleHeight = viewHeight;
        }
    }

    public void setCanvasSize(SizeF size) {
        setViewSize(size);
    }

    public void setFrameSize(SizeF size) {
        setViewSize(size);
    }

    /**
     * The photo's size in pixels.
     */
    public void setImageSize(SizeF size) {
        setImageDimensions(new ImageDimensions(Math.round(size.getWidth()), Math.round(size.getHeight())));
    }

    public void setSlotSize(SizeF size) {
        productWidth = size.getWidth();
        productHeight = size.getHeight();
    }

    public void setVisibleSize(SizeF size) {
        visibleWidth = size.getWidth();
        visibleHeight = size.getHeight();
    }

    public void setPreviewSize(SizeF size) {
        setVisibleSize(size);
    }

    public void setViewBounds(RectF bounds) {
        viewBounds = bounds != null ? new RectF(bounds) : new RectF();
    }

    public void setMargin(RectF margin) {
        this.margin = margin != null ? new RectF(margin) : new RectF();
    }

    public void setLayoutSize(String layoutSize) {
        this.layoutSize = layoutSize;
    }

    public String getLayoutSize() {
        return layoutSize;
    }

    public void setImageDimensions(ImageDimensions dimensions) {
        this.imageDimensions = dimensions;
        if (frameDimensions == null) {
            frameDimensions = dimensions;
        }
    }

    public ImageDimensions getImageDimensions() {
        return imageDimensions;
    }

    public ImageDimensions getFrameDimensions() {
        return frameDimensions;
    }

    public void setCartItem(MDCart.MDCartItem item) {
        this.cartItem = item;
    }

    public void attachItem(MDCart.MDCartItem item) {
        setCartItem(item);
    }

    public MDCart.MDCartItem getCartItem() {
        return cartItem;
    }

    /**
     * Asks the default placement to keep the detected face of the attached item in view.
     */
    public void detectFaces() {
        detectFaces = true;
    }

    /**
     * Starts the edit from the default placement, keeping the frame dimensions in the meta.
     */
    public void initEditor() {
        resetImageMeta();
        applyDefaultTransform();
        finishSetup();
    }

    public void setImageMeta(MDImageMeta meta) {
        imageMeta = meta != null ? new MDImageMeta(meta) : new MDImageMeta();
        updateMatrix();
    }

    public void applyMeta(MDImageMeta meta) {
        setImageMeta(meta);
    }

    public void applyImageMeta(MDImageMeta meta) {
        setImageMeta(meta);
    }

    public MDImageMeta getImageMeta() {
        return imageMeta;
    }

    public MDImageMeta getMeta() {
        return imageMeta;
    }

    public MDImageMeta getEditInfo() {
        return new MDImageMeta(imageMeta);
    }

    public MDImageMeta getEditData() {
        return imageMeta;
    }

    public MDImageMeta getRelativeMeta() {
        return imageMeta;
    }

    public void setRelativeMeta(MDImageMeta meta) {
        setImageMeta(meta);
    }

    public void resetRelativeMeta() {
        resetImageMeta();
    }

    public void resetImageMeta() {
        imageMeta = new MDImageMeta();
        imageMeta.frameDimensions = frameDimensions;
    }

    /**
     * The default placement: no zoom or turn; with face detection on and a face known for the
     * item, the photo is moved so the face sits as near the middle as the fill allows.
     */
    public void applyDefaultTransform() {
        imageMeta.relativeZoom = 1.0f;
        imageMeta.relativeOffsetX = 0f;
        imageMeta.relativeOffsetY = 0f;
        if (detectFaces && cartItem != null && cartItem.hasFace() && imageDimensions != null && viewWidth > 0 && viewHeight > 0) {
            float base = baseScale();
            float overflowX = Math.max(0f, imageDimensions.width * base - viewWidth) / viewWidth;
            float overflowY = Math.max(0f, imageDimensions.height * base - viewHeight) / viewHeight;
            // face position is relative (0..1) to the photo; move it towards the middle
            float dx = (0.5f - (float) cartItem.getFaceX()) * imageDimensions.width * base / viewWidth;
            float dy = (0.5f - (float) cartItem.getFaceY()) * imageDimensions.height * base / viewHeight;
            imageMeta.relativeOffsetX = clamp(dx, -overflowX / 2f, overflowX / 2f);
            imageMeta.relativeOffsetY = clamp(dy, -overflowY / 2f, overflowY / 2f);
        }
        updateMatrix();
    }

    public void fitImage() {
        applyDefaultTransform();
    }

    public void finishSetup() {
        imageMeta.frameDimensions = frameDimensions;
        updateCurrentMeta();
    }

    /**
     * Brings rotation, scale and frame of the meta in line with its zoom and turn.
     */
    public void updateCurrentMeta() {
        imageMeta.rotation = (float) Math.toRadians(imageMeta.rotate);
        imageMeta.scale = baseScale() * imageMeta.relativeZoom;
        updateMatrix();
    }

    public void refresh() {
        updateCurrentMeta();
    }

    public boolean isEdited() {
        return imageMeta.isEdited();
    }

    public void updateMatrix() {
        matrix.set(computeMatrix(imageMeta));
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * The scale that makes the photo fill (or fit) the view, turned photos measured on their turned
     * sides.
     */
    private float baseScale() {
        return baseScale(imageMeta.rotate);
    }

    private float baseScale(int rotate) {
        if (imageDimensions == null || imageDimensions.width <= 0 || imageDimensions.height <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return 1.0f;
        }
        boolean turned = (Math.abs(rotate) / 90) % 2 == 1;
        float w = turned ? imageDimensions.height : imageDimensions.width;
        float h = turned ? imageDimensions.width : imageDimensions.height;
        float sx = viewWidth / w;
        float sy = viewHeight / h;
        return getScaleMode() == ScaleMode.Fit ? Math.min(sx, sy) : Math.max(sx, sy);
    }

    /**
     * The matrix that draws the photo into the view for the given meta.
     */
    public Matrix computeMatrix(MDImageMeta meta) {
        Matrix m = new Matrix();
        if (imageDimensions == null || meta == null) {
            return m;
        }
        float iw = imageDimensions.width;
        float ih = imageDimensions.height;
        float scale = baseScale(meta.rotate) * meta.relativeZoom;

        // photo centred on the origin, flipped, turned and scaled
        m.postTranslate(-iw / 2f, -ih / 2f);
        m.postScale(meta.flipped ? -1f : 1f, meta.flippedV ? -1f : 1f);
        m.postRotate(meta.rotate);
        m.postScale(scale, scale);

        boolean turned = (Math.abs(meta.rotate) / 90) % 2 == 1;
        float shownHeight = (turned ? iw : ih) * scale;
        float cx = margin.left + viewBounds.left + viewWidth / 2f;
        float cy = margin.top + viewBounds.top + viewHeight / 2f;
        if (getAlignMode() == AlignMode.VTop) {
            cy = margin.top + viewBounds.top + Math.min(viewHeight, shownHeight) / 2f;
            if (shownHeight > viewHeight) {
                cy = margin.top + viewBounds.top + shownHeight / 2f;
            }
        }
        m.postTranslate(cx + meta.relativeOffsetX * viewWidth, cy + meta.relativeOffsetY * viewHeight);
        return m;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
