package com.zalrolix.screens.mydeals.upsell.base.basetemplate.model;

/**
 * The fonts bundled with the app.
 */
public final class BaseTemplateFonts {

    private BaseTemplateFonts() {
    }

    /**
     * A bundled font: its name, the name shown, its face, the asset path of its file and the file's
     * name.
     */
    public static BaseTemplateItem createWDFontObject(String name, String displayName, String face, String assetPath, String fileName) {
        return new BaseTemplateItem.BaseTemplateItemBuilder()
                .setName(name)
                .setDisplayName(displayName)
                .setFontFamily(name)
                .setFace(face)
                .setFilePath(assetPath)
                .setFileName(fileName)
                .build();
    }
}
