package com.zalrolix.screens.mydeals.upsell.menu;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.model.BaseTemplateItem;

/**
 * What the caption menu tells the caption editor, and what it asks it for the caption being
 * edited.
 */
public interface CaptionMenuCallback {
    void onCaptionMenuOpened();

    void onFontChanged(BaseTemplateItem templateFont, BaseTemplateItem textViewFont);

    void onColorChanged(String color);

    void onAlignChanged(MDBaseCaption.Alignment align);

    void onStyleChanged(MDBaseCaption.TextStyle textStyle);

    void onCaptionMenuClosed();

    String getCaptionColor();

    MDBaseCaption.TextStyle getTextStyle();

    MDBaseCaption.Alignment getCaptionAlign();

    BaseTemplateItem getCaptionFont();
}
