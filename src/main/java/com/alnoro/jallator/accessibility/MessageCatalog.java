/*
 * Holds a shared table of accessibility announcement texts keyed by integers, for lookup either by
 * a view's R.id value or by a fixed event key. The constructor resolves every text through
 * LocaleUtils and stores it in a static map, and getMessage reads from that map. getInstance
 * creates the single instance lazily, so the table is filled before the first lookup made through
 * it.
 */
package com.alnoro.jallator.accessibility;

import com.alnoro.jallator.LocaleUtils;
import com.zalrolix.fpfr.R;

import java.util.HashMap;

public class MessageCatalog {
    private static MessageCatalog instance;

    /**
     * Event keys for announcements that belong to no single view; they share one map with R.id
     * values, so each must differ from every view ID put below or one entry would replace the
     * other.
     */
    public static final Integer countryPromptKey = 500001;
    public static final Integer languagePromptKey = 500002;
    public static final Integer emailNotificationKey = 500003;
    public static final Integer grayToColorKey = 500004;
    public static final Integer colorToGrayKey = 500005;
    public static final Integer quantityIncreasedKey = 50006;
    public static final Integer quantityDecreasedKey = 50007;

    /**
     * Static, so every instance reads and writes this same map; constructing another instance puts
     * every entry again with texts resolved at that moment, replacing the earlier ones.
     */
    private static HashMap<Integer, String> messages = new HashMap<>();

    public static MessageCatalog getInstance() {
        if (instance == null) {
            instance = new MessageCatalog();
        }
        return instance;
    }

    /**
     * Texts are looked up once here, so the stored strings stay fixed at the values LocaleUtils
     * returned during construction until a new instance is built.
     */
    public MessageCatalog() {
        messages.put(R.id.shopping_cart_title_visa, LocaleUtils.getString(R.string.TXT_SUPPORT_PAYMENT_METHODS));
        messages.put(countryPromptKey, LocaleUtils.getString(R.string.TXT_PLEASE_SELECT_COUNTRY));
        messages.put(languagePromptKey, LocaleUtils.getString(R.string.TXT_PLEASE_SELECT_LANGUAGE));
        messages.put(R.id.welcome_product_info, LocaleUtils.getString(R.string.TXT_WHERE_GET_FREE));

        messages.put(R.id.welcome_action_bar_branding, LocaleUtils.getString(R.string.TXT_FREE_PRINTS_MESSAGE));
        messages.put(R.id.earn_bonus_layout, LocaleUtils.getString(R.string.TXT_EARN_BONUS_PRINTS));
        messages.put(R.id.welcome_drawer_button, LocaleUtils.getString(R.string.TXT_MENU_BUTTON));

        messages.put(R.id.image_close, LocaleUtils.getString(R.string.TXT_CLOSE_PROMO_OVERLAY));
        messages.put(emailNotificationKey, LocaleUtils.getString(R.string.TXT_EMAIL_NOTIFICATION));

        messages.put(R.id.btnCreditCardPay, LocaleUtils.getString(R.string.strPay));
        messages.put(R.id.root_layout, LocaleUtils.getString(R.string.TXT_TAP_TO_GET_START));
        messages.put(R.id.iv_invite_question, LocaleUtils.getString(R.string.TXT_INVITE_CODE_HELP));
        messages.put(R.id.purplerain_subtotal_bar_sub_title_info, LocaleUtils.getString(R.string.TXT_SUB_TOTAL_INFO));
        messages.put(R.id.leftButton, LocaleUtils.getString(R.string.TXT_PREVIOUS_INFO));
        messages.put(R.id.rightButton, LocaleUtils.getString(R.string.TXT_NEXT_INFO));
        messages.put(R.id.image_edit, LocaleUtils.getString(R.string.TXT_EDIT_ADDRESS_INFO));

        messages.put(R.id.leftArrow, LocaleUtils.getString(R.string.TXT_PREVIOUS_SIZE_LISE));
        messages.put(R.id.rightArrow, LocaleUtils.getString(R.string.TXT_NEXT_SIZE));

        messages.put(R.id.increment, LocaleUtils.getString(R.string.TXT_INCREASE_QUANTITY));
        messages.put(R.id.decrement, LocaleUtils.getString(R.string.TXT_DECREASE_QUANTITY));

        messages.put(R.id.menuRotate, LocaleUtils.getString(R.string.TXT_IMAGE_ROTATED_LEFT));
        messages.put(R.id.menuFlip, LocaleUtils.getString(R.string.TXT_IMAGE_FLIPPED));

        messages.put(grayToColorKey, LocaleUtils.getString(R.string.TXT_IMAGE_GRAY_2_COLOR));
        messages.put(colorToGrayKey, LocaleUtils.getString(R.string.TXT_IMAGE_COLOR_2_GRAY));

        messages.put(quantityIncreasedKey, LocaleUtils.getString(R.string.TXT_QUANTITY_INCREASED));
        messages.put(quantityDecreasedKey, LocaleUtils.getString(R.string.TXT_QUANTITY_DECREASED));
    }

    /**
     * Returns null for any key the constructor did not put, such as a view ID without an
     * announcement, so callers must check for null before announcing.
     */
    public String getMessage(Integer key) {
        if (messages.containsKey(key)) {
            return messages.get(key);
        } else {
            return null;
        }
    }
}
