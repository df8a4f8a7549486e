/*
 * Re-exports the module's generated R identifiers as static int fields, in one nested holder per
 * resource type: strings, colors, drawables, view ids, layouts, animations, integers, arrays and
 * styles. Each field takes its value from the R field it names. The holders are separate classes,
 * so using a color never touches the drawable table. Nothing here is mutable and no call order
 * matters. String, color, drawable, animation, integer, array and style entries read resources
 * named mdr_ followed by the field name. View-id and layout entries use the resource name exactly
 * as the field spells it.
 */
package com.zalrolix.mydeaslib;

/**
 * The resources of the my-deals screens, by role: the screens read ids from here rather than from R.
 */
public final class MyDealsResources {
    /**
     * The private constructor keeps the outer class a pure namespace: only its nested holders
     * carry values, and no other class can create a MyDealsResources.
     */
    private MyDealsResources() {
    }

    /**
     * String ids, each equal to R.string.mdr_ followed by the field's exact name, keeping the
     * resource's mixed camelCase and snake_case spelling, as in alertMessage beside add_text.
     * Adding a string means declaring mdr_<name> in the string resources and adding a line here.
     * If that resource is missing, compilation fails in this holder rather than in the screen that
     * reads it. The values are ids for Resources.getString or TextView.setText(int), not text.
     * Like every generated id they can differ between builds, so a persisted copy is only good for
     * the build that wrote it.
     */
    public static final class MyDealsStringIds {
        /**
         * Entries follow plain character order, where uppercase letters sort before the underscore
         * and the underscore before lowercase letters. So alertTitle comes after
         * alertPositiveButton, and ink_stamp_pcu_name precedes ink_stamp_pcu_name_single. A new
         * line goes at its sorted place so the list stays searchable.
         */
        public static final int add_text = R.string.mdr_add_text;
        public static final int alertMessage = R.string.mdr_alertMessage;
        public static final int alertPositiveButton = R.string.mdr_alertPositiveButton;
        public static final int alertTitle = R.string.mdr_alertTitle;
        public static final int background_picker_button = R.string.mdr_background_picker_button;
        public static final int change_photo = R.string.mdr_change_photo;
        public static final int choose_quantity_title = R.string.mdr_choose_quantity_title;
        public static final int confirm_message = R.string.mdr_confirm_message;
        public static final int confirm_negative = R.string.mdr_confirm_negative;
        public static final int confirm_positive = R.string.mdr_confirm_positive;
        /**
         * continue_default and continue_from_deeplink are two independent strings; which one a
         * screen shows is decided where they are read, not in this holder.
         */
        public static final int continue_default = R.string.mdr_continue_default;
        public static final int continue_from_deeplink = R.string.mdr_continue_from_deeplink;
        public static final int count_picker_title = R.string.mdr_count_picker_title;
        public static final int count_unit_plural = R.string.mdr_count_unit_plural;
        public static final int count_unit_single = R.string.mdr_count_unit_single;
        public static final int depth_dialog_title = R.string.mdr_depth_dialog_title;
        public static final int depth_first_option_title = R.string.mdr_depth_first_option_title;
        public static final int depth_subtitle_suffix = R.string.mdr_depth_subtitle_suffix;
        public static final int dialog_positive_button = R.string.mdr_dialog_positive_button;
        public static final int discount_prefix = R.string.mdr_discount_prefix;
        public static final int discount_suffix = R.string.mdr_discount_suffix;
        public static final int done = R.string.mdr_done;
        public static final int edit_text = R.string.mdr_edit_text;
        public static final int file_too_large_message = R.string.mdr_file_too_large_message;
        public static final int file_too_large_title = R.string.mdr_file_too_large_title;
        public static final int free = R.string.mdr_free;
        public static final int hc_pcu_dialog_title = R.string.mdr_hc_pcu_dialog_title;
        public static final int hc_pcu_name = R.string.mdr_hc_pcu_name;
        /**
         * The help dialog's title, message and two button labels are four separate strings, and
         * the journal_confirm group below has its own. Changing one dialog's wording therefore
         * leaves every other dialog's text as it is.
         */
        public static final int help_dialog_message = R.string.mdr_help_dialog_message;
        public static final int help_dialog_negative = R.string.mdr_help_dialog_negative;
        public static final int help_dialog_positive = R.string.mdr_help_dialog_positive;
        public static final int help_dialog_title = R.string.mdr_help_dialog_title;
        public static final int highlighted_option_title = R.string.mdr_highlighted_option_title;
        public static final int ink_stamp_dialog_title = R.string.mdr_ink_stamp_dialog_title;
        public static final int ink_stamp_pcu_name = R.string.mdr_ink_stamp_pcu_name;
        public static final int ink_stamp_pcu_name_single = R.string.mdr_ink_stamp_pcu_name_single;
        public static final int invalid_caption_message = R.string.mdr_invalid_caption_message;
        public static final int invalid_caption_title = R.string.mdr_invalid_caption_title;
        public static final int journal_confirm_checkout = R.string.mdr_journal_confirm_checkout;
        public static final int journal_confirm_message = R.string.mdr_journal_confirm_message;
        public static final int journal_confirm_negative = R.string.mdr_journal_confirm_negative;
        public static final int journal_confirm_positive = R.string.mdr_journal_confirm_positive;
        public static final int journal_confirm_title = R.string.mdr_journal_confirm_title;
        public static final int journal_link_text = R.string.mdr_journal_link_text;
        public static final int keep_photo = R.string.mdr_keep_photo;
        /**
         * loadingMessage is a single string id and is a different resource from the
         * loading_messages array under ArrayRes.
         */
        public static final int loadingMessage = R.string.mdr_loadingMessage;
        public static final int low_resolution_message = R.string.mdr_low_resolution_message;
        public static final int low_resolution_title = R.string.mdr_low_resolution_title;
        public static final int low_resolution_warning = R.string.mdr_low_resolution_warning;
        public static final int ok = R.string.mdr_ok;
        public static final int pcaDefaultCtaName = R.string.mdr_pcaDefaultCtaName;
        public static final int pcuDefaultCtaName = R.string.mdr_pcuDefaultCtaName;
        public static final int photo_slot_text = R.string.mdr_photo_slot_text;
        public static final int progressMessage = R.string.mdr_progressMessage;
        public static final int progressTitle = R.string.mdr_progressTitle;
        public static final int qty_square_title = R.string.mdr_qty_square_title;
        public static final int quantity_dialog_title = R.string.mdr_quantity_dialog_title;
        public static final int ra_name = R.string.mdr_ra_name;
        public static final int replace_photo = R.string.mdr_replace_photo;
        public static final int select_blanket_photo_description = R.string.mdr_select_blanket_photo_description;
        public static final int select_dynamic_photo_description = R.string.mdr_select_dynamic_photo_description;
        public static final int select_photo_description = R.string.mdr_select_photo_description;
        public static final int select_photo_title = R.string.mdr_select_photo_title;
        public static final int select_pillow_photo_description = R.string.mdr_select_pillow_photo_description;
        public static final int sentiment_button_text = R.string.mdr_sentiment_button_text;
        public static final int size_dialog_title = R.string.mdr_size_dialog_title;
        public static final int size_unit = R.string.mdr_size_unit;
        public static final int slot_warning = R.string.mdr_slot_warning;
        public static final int warning_dialog_title = R.string.mdr_warning_dialog_title;
        public static final int warning_message = R.string.mdr_warning_message;
        public static final int warning_title = R.string.mdr_warning_title;
    }

    /**
     * Color ids, each reading R.color.mdr_ plus the field name. They are ids, not ARGB values.
     * Handed straight to a method that takes a color int, such as View.setBackgroundColor or
     * TextView.setTextColor(int), one paints whatever color its bits happen to encode. Each must
     * first be resolved with ContextCompat.getColor or Resources.getColor, which also applies the
     * current theme and night-mode variant of the resource.
     */
    public static final class ColorRes {
        public static final int add_text_default = R.color.mdr_add_text_default;
        public static final int alertButtonText = R.color.mdr_alertButtonText;
        public static final int background_picker_button = R.color.mdr_background_picker_button;
        public static final int caption_background = R.color.mdr_caption_background;
        public static final int dialog_button_color = R.color.mdr_dialog_button_color;
        public static final int dialog_button_text = R.color.mdr_dialog_button_text;
        public static final int highlighted_option_text = R.color.mdr_highlighted_option_text;
        public static final int item_border_hidden = R.color.mdr_item_border_hidden;
        public static final int layer_background = R.color.mdr_layer_background;
        public static final int option_text = R.color.mdr_option_text;
        public static final int photo_slot_color = R.color.mdr_photo_slot_color;
        public static final int photo_view_background = R.color.mdr_photo_view_background;
        public static final int pressedBackground = R.color.mdr_pressedBackground;
        public static final int primaryText = R.color.mdr_primaryText;
        public static final int qty_label_text = R.color.mdr_qty_label_text;
        /**
         * Enabled and disabled variants are separate resources with no link between them here;
         * code that switches a control's state picks one id or the other itself.
         */
        public static final int rotate_button_disabled = R.color.mdr_rotate_button_disabled;
        public static final int rotate_button_enabled = R.color.mdr_rotate_button_enabled;
        public static final int rotate_text_disabled = R.color.mdr_rotate_text_disabled;
        public static final int rotate_text_enabled = R.color.mdr_rotate_text_enabled;
        public static final int secondaryText = R.color.mdr_secondaryText;
        /**
         * A color resource may be declared as a single value or as a state list, and whether one
         * of these border ids resolves to one color or a selector depends on that declaration, not
         * on this field.
         */
        public static final int selectedBorderColor = R.color.mdr_selectedBorderColor;
        public static final int sentiment_button_text_color = R.color.mdr_sentiment_button_text_color;
        public static final int slot_default_background = R.color.mdr_slot_default_background;
        public static final int slot_page_background = R.color.mdr_slot_page_background;
        public static final int slot_warning_text = R.color.mdr_slot_warning_text;
        public static final int square_unit_selected_bg = R.color.mdr_square_unit_selected_bg;
        public static final int text_disabled = R.color.mdr_text_disabled;
        public static final int unselectedBorderColor = R.color.mdr_unselectedBorderColor;
        public static final int wd_dim_text = R.color.mdr_wd_dim_text;
    }

    /**
     * Drawable ids, each reading R.drawable.mdr_ plus the field name, in the same character order
     * as the strings. Reading a field yields only an int, and no image is decoded at that point.
     * Decoding happens when a view's setImageResource, ContextCompat.getDrawable or an image
     * loader resolves the id against the current configuration, which is where density and
     * night-mode variants get picked.
     */
    public static final class DrawableRes {
        /**
         * Many items have both a Product and a Title entry, such as mugProduct and mugTitle, but
         * not all do: maskProduct and puzzleProduct have no Title partner. Code that builds a
         * lookup by this pattern has to check the holder first.
         */
        public static final int acrylic = R.drawable.mdr_acrylic;
        public static final int acrylicSample = R.drawable.mdr_acrylicSample;
        public static final int bg_square_unit_normal = R.drawable.mdr_bg_square_unit_normal;
        public static final int bg_square_unit_selected = R.drawable.mdr_bg_square_unit_selected;
        public static final int blanketProduct = R.drawable.mdr_blanketProduct;
        public static final int boxProduct = R.drawable.mdr_boxProduct;
        public static final int boxTitle = R.drawable.mdr_boxTitle;
        public static final int boxUkProduct = R.drawable.mdr_boxUkProduct;
        public static final int boxUkTitle = R.drawable.mdr_boxUkTitle;
        public static final int buttonNormal = R.drawable.mdr_buttonNormal;
        public static final int buttonSelected = R.drawable.mdr_buttonSelected;
        public static final int canvasProduct = R.drawable.mdr_canvasProduct;
        public static final int canvasTitle = R.drawable.mdr_canvasTitle;
        public static final int caption_wrapper_background = R.drawable.mdr_caption_wrapper_background;
        public static final int charger = R.drawable.mdr_charger;
        public static final int easelProduct = R.drawable.mdr_easelProduct;
        public static final int easelTitle = R.drawable.mdr_easelTitle;
        public static final int fcProduct = R.drawable.mdr_fcProduct;
        /**
         * Landscape and portrait forms are separate ids, as with the poster and wallframe entries
         * further down; nothing in this holder chooses one by orientation, so that choice belongs
         * to the caller.
         */
        public static final int frameLandscapeProduct = R.drawable.mdr_frameLandscapeProduct;
        public static final int framePortraitProduct = R.drawable.mdr_framePortraitProduct;
        public static final int frameTitle = R.drawable.mdr_frameTitle;
        public static final int giftProduct = R.drawable.mdr_giftProduct;
        public static final int groceryProduct = R.drawable.mdr_groceryProduct;
        public static final int groceryTitle = R.drawable.mdr_groceryTitle;
        public static final int holidayCardProduct = R.drawable.mdr_holidayCardProduct;
        public static final int holidayCardTitle = R.drawable.mdr_holidayCardTitle;
        public static final int ic_size_first = R.drawable.mdr_ic_size_first;
        public static final int ic_size_other = R.drawable.mdr_ic_size_other;
        public static final int ic_size_second = R.drawable.mdr_ic_size_second;
        public static final int ic_thick = R.drawable.mdr_ic_thick;
        public static final int ic_thin = R.drawable.mdr_ic_thin;
        public static final int ic_warning = R.drawable.mdr_ic_warning;
        public static final int image_load_failed = R.drawable.mdr_image_load_failed;
        public static final int image_loading = R.drawable.mdr_image_loading;
        public static final int inkCardsProduct = R.drawable.mdr_inkCardsProduct;
        public static final int inkCardsTitle = R.drawable.mdr_inkCardsTitle;
        public static final int item_selected_bg = R.drawable.mdr_item_selected_bg;
        public static final int item_unselected_bg = R.drawable.mdr_item_unselected_bg;
        public static final int journalProduct = R.drawable.mdr_journalProduct;
        public static final int journalTitle = R.drawable.mdr_journalTitle;
        public static final int journal_left_page = R.drawable.mdr_journal_left_page;
        public static final int journal_page_placeholder = R.drawable.mdr_journal_page_placeholder;
        public static final int journal_right_page = R.drawable.mdr_journal_right_page;
        public static final int keychainBanner = R.drawable.mdr_keychainBanner;
        public static final int low_res_warning_background = R.drawable.mdr_low_res_warning_background;
        public static final int magnetProduct = R.drawable.mdr_magnetProduct;
        public static final int magnetTitle = R.drawable.mdr_magnetTitle;
        public static final int maskProduct = R.drawable.mdr_maskProduct;
        public static final int mugProduct = R.drawable.mdr_mugProduct;
        public static final int mugTitle = R.drawable.mdr_mugTitle;
        public static final int option_normal_bg = R.drawable.mdr_option_normal_bg;
        public static final int option_selected_bg = R.drawable.mdr_option_selected_bg;
        public static final int ornamentProduct = R.drawable.mdr_ornamentProduct;
        public static final int ornamentTitle = R.drawable.mdr_ornamentTitle;
        /**
         * overlayModelSocks sorts ahead of the overlayModels entries because uppercase S precedes
         * lowercase s. Its R reference must match the resource's spelling letter for letter, or
         * this line does not compile.
         */
        public static final int overlayModelSocks = R.drawable.mdr_overlayModelSocks;
        public static final int overlayModelsCoaster = R.drawable.mdr_overlayModelsCoaster;
        public static final int overlayModelsImageMousepad = R.drawable.mdr_overlayModelsImageMousepad;
        public static final int overlayModelsImageOrnament = R.drawable.mdr_overlayModelsImageOrnament;
        public static final int overlayModelsMousepad = R.drawable.mdr_overlayModelsMousepad;
        public static final int overlayModelsOrnament = R.drawable.mdr_overlayModelsOrnament;
        public static final int overlayModelsSticker = R.drawable.mdr_overlayModelsSticker;
        public static final int overlayPanelModels = R.drawable.mdr_overlayPanelModels;
        public static final int pager_background = R.drawable.mdr_pager_background;
        public static final int panelOverlayTest = R.drawable.mdr_panelOverlayTest;
        public static final int photoBookProduct = R.drawable.mdr_photoBookProduct;
        public static final int photoBundleProduct = R.drawable.mdr_photoBundleProduct;
        public static final int photoTileProduct = R.drawable.mdr_photoTileProduct;
        public static final int photoTileTitle = R.drawable.mdr_photoTileTitle;
        public static final int photo_bundle_warning_icon = R.drawable.mdr_photo_bundle_warning_icon;
        public static final int photo_placeholder = R.drawable.mdr_photo_placeholder;
        public static final int pillowProduct = R.drawable.mdr_pillowProduct;
        public static final int pillowTitle = R.drawable.mdr_pillowTitle;
        public static final int plateProduct = R.drawable.mdr_plateProduct;
        public static final int plateTitle = R.drawable.mdr_plateTitle;
        public static final int playingCard = R.drawable.mdr_playingCard;
        /**
         * Sample entries exist only for acrylic, playingCard and pouch, each beside a drawable
         * with the base name.
         */
        public static final int playingCardSample = R.drawable.mdr_playingCardSample;
        public static final int popsocketProduct = R.drawable.mdr_popsocketProduct;
        public static final int posterLandscapeProduct = R.drawable.mdr_posterLandscapeProduct;
        public static final int posterPortraitProduct = R.drawable.mdr_posterPortraitProduct;
        public static final int posterTitle = R.drawable.mdr_posterTitle;
        public static final int pouch = R.drawable.mdr_pouch;
        public static final int pouchSample = R.drawable.mdr_pouchSample;
        public static final int printProduct = R.drawable.mdr_printProduct;
        public static final int printTitle = R.drawable.mdr_printTitle;
        public static final int puzzleProduct = R.drawable.mdr_puzzleProduct;
        public static final int rotate_button_background = R.drawable.mdr_rotate_button_background;
        public static final int shirtUkProduct = R.drawable.mdr_shirtUkProduct;
        public static final int shirtUkTitle = R.drawable.mdr_shirtUkTitle;
        public static final int shirtUsProduct = R.drawable.mdr_shirtUsProduct;
        public static final int shirtUsTitle = R.drawable.mdr_shirtUsTitle;
        public static final int slot_fg_background = R.drawable.mdr_slot_fg_background;
        public static final int stampProduct = R.drawable.mdr_stampProduct;
        public static final int tab_selected_background = R.drawable.mdr_tab_selected_background;
        public static final int toteUkProduct = R.drawable.mdr_toteUkProduct;
        public static final int toteUkTitle = R.drawable.mdr_toteUkTitle;
        public static final int toteUsProduct = R.drawable.mdr_toteUsProduct;
        public static final int toteUsTitle = R.drawable.mdr_toteUsTitle;
        public static final int type36Title = R.drawable.mdr_type36Title;
        public static final int usIsNew = R.drawable.mdr_usIsNew;
        public static final int wallframeLandscapeProduct = R.drawable.mdr_wallframeLandscapeProduct;
        public static final int wallframePortraitProduct = R.drawable.mdr_wallframePortraitProduct;
        public static final int wallframeTitle = R.drawable.mdr_wallframeTitle;
        public static final int woodenHeartProduct = R.drawable.mdr_woodenHeartProduct;
        public static final int woodenHeartTitle = R.drawable.mdr_woodenHeartTitle;
    }

    /**
     * View ids for findViewById, named exactly as in R.id with no mdr_ prefix. Android merges ids
     * across the app and its libraries, so any layout elsewhere that declares the same @+id name
     * gets the same int. findViewById returns the first matching view in the hierarchy it
     * searches, which is not necessarily one from these screens' layouts. Searching from the
     * narrowest container that holds the wanted view keeps a shared name from matching the wrong
     * one.
     */
    public static final class IdRes {
        /**
         * The ids used by the select-background, custom-background and check-box binding classes,
         * such as cancel_button and view_color, are not repeated here; those classes read R.id
         * directly.
         */
        public static final int action_button = R.id.action_button;
        public static final int add_image_icon = R.id.add_image_icon;
        public static final int add_image_text = R.id.add_image_text;
        public static final int banner_container = R.id.banner_container;
        public static final int banner_image = R.id.banner_image;
        public static final int bottom_sheet_back = R.id.bottom_sheet_back;
        public static final int bottom_sheet_close = R.id.bottom_sheet_close;
        public static final int bottom_sheet_content = R.id.bottom_sheet_content;
        public static final int bottom_sheet_footer = R.id.bottom_sheet_footer;
        public static final int bottom_sheet_title = R.id.bottom_sheet_title;
        public static final int caption_list = R.id.caption_list;
        public static final int caption_scroll = R.id.caption_scroll;
        public static final int choose_photo_layout = R.id.choose_photo_layout;
        public static final int choose_quantity = R.id.choose_quantity;
        public static final int choose_quantity_layout = R.id.choose_quantity_layout;
        public static final int choose_quantity_text = R.id.choose_quantity_text;
        public static final int continue_button = R.id.continue_button;
        public static final int controls_layout = R.id.controls_layout;
        public static final int count_row = R.id.count_row;
        public static final int count_text = R.id.count_text;
        public static final int count_unit_text = R.id.count_unit_text;
        public static final int crop_progress = R.id.crop_progress;
        public static final int designer_preview = R.id.designer_preview;
        public static final int editor_frame = R.id.editor_frame;
        public static final int image_frame = R.id.image_frame;
        public static final int journal_container = R.id.journal_container;
        public static final int journal_recycler_view = R.id.journal_recycler_view;
        public static final int left_link_text = R.id.left_link_text;
        public static final int left_preview_container = R.id.left_preview_container;
        public static final int left_tab = R.id.left_tab;
        public static final int left_tab_background = R.id.left_tab_background;
        public static final int link_text = R.id.link_text;
        public static final int loading_bar = R.id.loading_bar;
        public static final int loading_progress = R.id.loading_progress;
        public static final int low_res_warning_icon = R.id.low_res_warning_icon;
        public static final int low_res_warning_layout = R.id.low_res_warning_layout;
        public static final int next_button = R.id.next_button;
        public static final int option_highlight = R.id.option_highlight;
        public static final int option_icon = R.id.option_icon;
        public static final int option_subtitle = R.id.option_subtitle;
        public static final int option_title = R.id.option_title;
        public static final int overlay_layout = R.id.overlay_layout;
        public static final int page_image = R.id.page_image;
        public static final int page_view = R.id.page_view;
        public static final int photo_container = R.id.photo_container;
        public static final int photo_frame_layout = R.id.photo_frame_layout;
        public static final int placeholder_image = R.id.placeholder_image;
        public static final int preview_container = R.id.preview_container;
        public static final int previous_button = R.id.previous_button;
        public static final int product_frame = R.id.product_frame;
        public static final int product_image = R.id.product_image;
        public static final int product_preview = R.id.product_preview;
        public static final int promo_close_button = R.id.promo_close_button;
        public static final int promo_container = R.id.promo_container;
        public static final int promo_content_layout = R.id.promo_content_layout;
        public static final int promo_web_view = R.id.promo_web_view;
        public static final int qty = R.id.qty;
        public static final int right_link_text = R.id.right_link_text;
        public static final int right_preview_container = R.id.right_preview_container;
        public static final int right_tab = R.id.right_tab;
        public static final int right_tab_background = R.id.right_tab_background;
        /**
         * Short names such as rv, tv and qty are kept exactly as the layouts declare them.
         * Removing such an id from every layout removes its R.id field, and this line then stops
         * compiling.
         */
        public static final int rv = R.id.rv;
        public static final int size_qty_divider = R.id.size_qty_divider;
        public static final int subtitle = R.id.subtitle;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int template_hint = R.id.template_hint;
        public static final int thumbnail = R.id.thumbnail;
        public static final int touch_image_view = R.id.touch_image_view;
        public static final int tv = R.id.tv;
        public static final int tv_cancel = R.id.tv_cancel;
        public static final int tv_confirm = R.id.tv_confirm;
        public static final int view_pager = R.id.view_pager;
        public static final int warning_detail = R.id.warning_detail;
        public static final int warning_icon = R.id.warning_icon;
    }

    /**
     * Layout ids for LayoutInflater.inflate or setContentView, also without the mdr_ prefix, so
     * each name is the layout file's own name. fragment_select_background, item_custom_background
     * and long_title_check_box are absent; their binding classes inflate them directly.
     */
    public static final class LayoutRes {
        /**
         * These layout names and the bottom_sheet view ids in IdRes live in different R classes,
         * so a layout and a view id with the same words never collide.
         */
        public static final int bottom_sheet_text_picker = R.layout.bottom_sheet_text_picker;
        public static final int dialog_base_bottom_sheet = R.layout.dialog_base_bottom_sheet;
        public static final int dialog_web_promo = R.layout.dialog_web_promo;
        public static final int fragment_dynamic_text_edit = R.layout.fragment_dynamic_text_edit;
        public static final int fragment_journal = R.layout.fragment_journal;
        public static final int fragment_journal_view_pager = R.layout.fragment_journal_view_pager;
        public static final int item_caption_edit = R.layout.item_caption_edit;
        public static final int item_journal_page = R.layout.item_journal_page;
        public static final int item_option = R.layout.item_option;
        public static final int item_option_list = R.layout.item_option_list;
        public static final int journal_help_button = R.layout.journal_help_button;
        public static final int journal_loading = R.layout.journal_loading;
        public static final int journal_placeholder = R.layout.journal_placeholder;
        public static final int loading_layout = R.layout.loading_layout;
        public static final int pcu_add_image = R.layout.pcu_add_image;
        public static final int pcu_loading = R.layout.pcu_loading;
        public static final int pcu_select_quantity_view = R.layout.pcu_select_quantity_view;
        public static final int pcu_warning = R.layout.pcu_warning;
        public static final int upsell_image_page = R.layout.upsell_image_page;
        public static final int upsell_size_image_page = R.layout.upsell_size_image_page;
    }

    /**
     * Animation ids read from R.anim.mdr_enter and R.anim.mdr_exit. They are the kind of anim
     * resource that overridePendingTransition and FragmentTransaction.setCustomAnimations accept,
     * and both of those calls take the entering animation as their first argument.
     */
    public static final class MyDealsAnimIds {
        public static final int enter = R.anim.mdr_enter;
        public static final int exit = R.anim.mdr_exit;
    }

    /**
     * Holds the id of an integer resource, not the number. The value comes from
     * Resources.getInteger(products_cache_version), and changing it means editing the resource,
     * not this field.
     */
    public static final class MyDealsIntegerIds {
        public static final int products_cache_version = R.integer.mdr_products_cache_version;
    }

    /**
     * Id of an array resource. Whether it is read with getStringArray, getIntArray or
     * obtainTypedArray depends on how the array is declared, which this holder does not record.
     */
    public static final class ArrayRes {
        public static final int loading_messages = R.array.mdr_loading_messages;
    }

    /**
     * Style ids read from R.style.mdr_ names, usable wherever a theme or style resource id is
     * expected, such as a dialog's theme argument.
     */
    public static final class StyleRes {
        /**
         * None of the fields in these holders carries a resource-type annotation, so the compiler
         * accepts a style id where a string id belongs, or the reverse; only the holder a value
         * came from shows its kind.
         */
        public static final int bottomSheetDialogTheme = R.style.mdr_bottomSheetDialogTheme;
        public static final int promo_dialog = R.style.mdr_promo_dialog;
    }
}
