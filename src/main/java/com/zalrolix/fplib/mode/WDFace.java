/*
 * Value object for one detected face that can travel either as a Parcel or through Java
 * serialization. The Parcel constructor reads the four floats in the same order that writeToParcel
 * writes them (x, y, eyesDistance, confidence), so changing one order without the other would swap
 * values silently.
 */
package com.zalrolix.fplib.mode;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One face found in a photo: its centre and eye distance as fractions of the photo's width and
 * height, and the detector's confidence.
 */
public class WDFace implements Parcelable, Serializable {
    public float x;
    public float y;
    public float eyesDistance;
    public float confidence;

    public WDFace(float x, float y, float eyesDistance, float confidence) {
        this.x = x;
        this.y = y;
        this.eyesDistance = eyesDistance;
        this.confidence = confidence;
    }

    protected WDFace(Parcel in) {
        x = in.readFloat();
        y = in.readFloat();
        eyesDistance = in.readFloat();
        confidence = in.readFloat();
    }

    /**
     * Android looks up this static CREATOR field to rebuild WDFace objects from a Parcel.
     */
    public static final Creator<WDFace> CREATOR = new Creator<WDFace>() {
        @Override
        public WDFace createFromParcel(Parcel in) {
            return new WDFace(in);
        }

        @Override
        public WDFace[] newArray(int size) {
            return new WDFace[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeFloat(eyesDistance);
        dest.writeFloat(confidence);
    }
}
