/*
 * Describes one font a template offers and finds its face. getFilePath, isDownloaded and
 * getTypeface all try the bundled asset path first, then fall back to the file that getFaceFile
 * names under the app's files folder. Items are made through BaseTemplateItemBuilder, whose build
 * hands back the very instance it filled, so later setter calls on that builder change an item
 * already returned. The read typeface sits in a transient field, so it is not serialized and is
 * read again after deserialization.
 */
package com.zalrolix.screens.mydeals.upsell.base.basetemplate.model;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;

import java.io.File;

/**
 * A font a template offers: its names, where its face comes from (a bundled asset path such as
 * "fonts/Alata-Regular.ttf", or a face url whose file is downloaded into the app's font folder),
 * its sort order and the drawing tweaks the template gives for it.
 */
public class BaseTemplateItem implements java.io.Serializable {
    /**
     * Folder under the app's files where downloaded faces are kept.
     */
    public static final String FONT_FOLDER = "fonts";

    /**
     * Stands in for an empty face in getId and an empty display name in getDisplayName.
     */
    private String name;
    private String displayName;
    private String fontFamily;
    private String face;
    /**
     * When fileName is unset, the last path segment of this url names the downloaded file.
     */
    private String faceUrl;
    private String faceUrlSmall;
    /**
     * A non-empty value is read as an asset path and wins over any downloaded file.
     */
    private String filePath;
    /**
     * When set, this overrides the url's last segment as the downloaded file's name.
     */
    private String fileName;
    private int sort;
    private int textTracking;
    /**
     * Stays 1.0 unless the builder sets it.
     */
    private float textScale = 1.0f;
    private float textTopOffset;
    private int editFontSize;
    private float textSpacing;
    private float lineSpacing;
    private float textPaddingScale;
    private String charRanges;
    private transient Typeface typeface;

    /**
     * The face when it is non-empty, else the name, which may itself be null.
     */
    public String getId() {
        return TextUtils.isEmpty(face) ? name : face;
    }

    public String getName() { return name; }
    public String getDisplayName() { return TextUtils.isEmpty(displayName) ? name : displayName; }
    public String getFontFamily() { return fontFamily; }
    public String getFace() { return face; }
    public String getFaceUrl() { return faceUrl; }
    public String getFaceUrlSmall() { return faceUrlSmall; }
    public int getSort() { return sort; }
    public int getTextTracking() { return textTracking; }
    public float getTextScale() { return textScale; }
    public float getTextTopOffset() { return textTopOffset; }
    public int getEditFontSize() { return editFontSize; }
    /**
     * Returns the same value as getEditFontSize.
     */
    public int getFontSize() { return editFontSize; }
    public float getTextSpacing() { return textSpacing; }
    public float getLineSpacing() { return lineSpacing; }
    public float getTextPaddingScale() { return textPaddingScale; }
    public String getCharRanges() { return charRanges; }

    /**
     * The bundled asset path, or the path of the downloaded face file.
     */
    public String getFilePath() {
        if (!TextUtils.isEmpty(filePath)) {
            return filePath;
        }
        // Null when there is neither a file name nor a face url, or no application object.
        File file = getFaceFile();
        return file != null ? file.getAbsolutePath() : null;
    }

    /**
     * Where the face of the face url is downloaded to; null without a url.
     */
    public File getFaceFile() {
        // An explicit fileName wins. Otherwise a url ending in /faces/Foo.ttf gives Foo.ttf.
        String fileName = !TextUtils.isEmpty(this.fileName) ? this.fileName
                : (TextUtils.isEmpty(faceUrl) ? null : Uri.parse(faceUrl).getLastPathSegment());
        // Without the application there is no files folder to resolve against.
        if (TextUtils.isEmpty(fileName) || AppConfig.getApplication() == null) {
            return null;
        }
        // Points to <files>/fonts/<name>; nothing here creates the folder or checks the file.
        return new File(new File(AppConfig.getApplication().getFilesDir(), FONT_FOLDER), fileName);
    }

    /**
     * A bundled face is always there; a downloaded one once its file exists.
     */
    public boolean isDownloaded() {
        // A bundled asset counts as present without any check.
        if (!TextUtils.isEmpty(filePath)) {
            return true;
        }
        File file = getFaceFile();
        // The file's existence is checked on each call, not remembered.
        return file != null && file.exists();
    }

    public boolean isFaceCached() {
        return isDownloaded();
    }

    /**
     * The face as a typeface, read once; the default typeface while it is not there.
     */
    public Typeface getTypeface() {
        // Only a face that was read is kept; after a failure the field stays null, so the next
        // call tries again.
        if (typeface != null) {
            return typeface;
        }
        try {
            if (!TextUtils.isEmpty(filePath) && AppConfig.getApplication() != null) {
                typeface = Typeface.createFromAsset(AppConfig.getApplication().getAssets(), filePath);
            } else if (isDownloaded()) {
                typeface = Typeface.createFromFile(getFaceFile());
            }
        } catch (RuntimeException e) {
            typeface = null;
        }
        return typeface != null ? typeface : Typeface.DEFAULT;
    }

    /**
     * Each setter writes straight into one shared item and returns the builder for chaining.
     */
    public static class BaseTemplateItemBuilder {
        private final BaseTemplateItem item = new BaseTemplateItem();

        public BaseTemplateItemBuilder setName(String name) { item.name = name; return this; }
        public BaseTemplateItemBuilder setDisplayName(String displayName) { item.displayName = displayName; return this; }
        public BaseTemplateItemBuilder setFontFamily(String fontFamily) { item.fontFamily = fontFamily; return this; }
        public BaseTemplateItemBuilder setFace(String face) { item.face = face; return this; }
        public BaseTemplateItemBuilder setFaceUrl(String faceUrl) { item.faceUrl = faceUrl; return this; }
        public BaseTemplateItemBuilder setFaceUrlSmall(String faceUrlSmall) { item.faceUrlSmall = faceUrlSmall; return this; }
        public BaseTemplateItemBuilder setFilePath(String filePath) { item.filePath = filePath; return this; }
        public BaseTemplateItemBuilder setFileName(String fileName) { item.fileName = fileName; return this; }
        public BaseTemplateItemBuilder setSort(int sort) { item.sort = sort; return this; }
        public BaseTemplateItemBuilder setTextTracking(int textTracking) { item.textTracking = textTracking; return this; }
        public BaseTemplateItemBuilder setTextScale(float textScale) { item.textScale = textScale; return this; }
        public BaseTemplateItemBuilder setTextTopOffset(float textTopOffset) { item.textTopOffset = textTopOffset; return this; }
        public BaseTemplateItemBuilder setEditFontSize(int editFontSize) { item.editFontSize = editFontSize; return this; }
        public BaseTemplateItemBuilder setTextSpacing(float textSpacing) { item.textSpacing = textSpacing; return this; }
        public BaseTemplateItemBuilder setLineSpacing(float lineSpacing) { item.lineSpacing = lineSpacing; return this; }
        public BaseTemplateItemBuilder setTextPaddingScale(float textPaddingScale) { item.textPaddingScale = textPaddingScale; return this; }
        public BaseTemplateItemBuilder setCharRanges(String charRanges) { item.charRanges = charRanges; return this; }

        /**
         * Each call returns the same instance, not a copy.
         */
        public BaseTemplateItem build() {
            return item;
        }
    }
}
