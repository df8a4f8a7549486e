package com.zalrolix.fplib.workflow.edit;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * What the photo editor works on and hands back (under "photoeditinfo").
 */
public class PhotoEditHelperBase {

    /**
     * How a photo is placed in its frame: zoom and offsets relative to the frame (offsets are
     * fractions of its width and height from the centred position), rotation in degrees, mirroring,
     * filter and border.
     */
    public static class ImageMeta implements Parcelable, Serializable {
        public static final int FILTER_NONE = 0;
        public static final int FILTER_GRAY = 1;

        public float relativeZoom = 1f;
        public float rotate = 0f;
        public float relativeOffsetX = 0f;
        public float relativeOffsetY = 0f;
        public boolean flipped = false;
        public boolean flippedV = false;
        public int filterEffect = FILTER_NONE;
        public float border = 0f;

        public ImageMeta() {
        }

        protected ImageMeta(Parcel in) {
            relativeZoom = in.readFloat();
            rotate = in.readFloat();
            relativeOffsetX = in.readFloat();
            relativeOffsetY = in.readFloat();
            flipped = in.readInt() != 0;
            flippedV = in.readInt() != 0;
            filterEffect = in.readInt();
            border = in.readFloat();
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
            dest.writeInt(flippedV ? 1 : 0);
            dest.writeInt(filterEffect);
            dest.writeFloat(border);
        }
    }
}
