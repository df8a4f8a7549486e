/*
 * Gives the module's resources stable names: each nested holder copies an R value or fixed number
 * into a static field, so views and pages refer to AppIds instead of R directly. Page ids are
 * plain numbers, while the other holders hold Android resource ids.
 */
package com.jallator.shippingaddress;

/**
 * The module's resource ids under the names its views and pages use.
 */
public final class AppIds {
    /**
     * A private constructor keeps this a holder of constants only.
     */
    private AppIds() {
    }

    /**
     * Plain numbers, not resource ids, that tell the address page from the prison-address page.
     */
    public static final class PageIds {
        public static final int address = 0;
        public static final int prisonAddress = 1;
    }

    /**
     * View ids read from R, grouped by what the address form and list item use.
     */
    public static final class ViewIds {
        public static final int zipField = R.id.zip_code;
        public static final int saveButton = R.id.save_button;
        public static final int cancelButton = R.id.cancel_button;
        public static final int firstAddressField = R.id.address1_field;
        public static final int secondAddressField = R.id.address2_field;
        public static final int cityField = R.id.city_field;
        public static final int firstNameField = R.id.first_name_field;
        public static final int lastNameField = R.id.last_name_field;
        public static final int phoneField = R.id.phone_field;
        public static final int fieldContainer = R.id.field_container;
        public static final int countrySpinner = R.id.country_spinner;
        public static final int knowFromSpinner = R.id.know_from_spinner;
        public static final int textInputEndIcon = R.id.text_input_end_icon;
        public static final int deliveryPointText = R.id.delivery_point_text;
        public static final int lineSeparator = R.id.line_separator;
        public static final int address_text = R.id.address_text;
        public static final int name_text = R.id.name_text;
        public static final int selected_icon = R.id.selected_icon;
        public static final int ship_to_button = R.id.ship_to_button;
        public static final int edit_button = R.id.edit_button;
        public static final int delete_button = R.id.delete_button;
        /**
         * The confirm menu item uses the layout's action_next id.
         */
        public static final int menu_confirm = R.id.action_next;
        public static final int smartStreetInmateAddress = R.id.inmate_address_fragment;
        /**
         * This name and smartStreetNeedEdit hold the same id, so a lookup by either finds the same
         * fragment view.
         */
        public static final int smartStreetNeedSelect = R.id.verify_address_fragment;
        public static final int smartStreetNeedEdit = R.id.verify_address_fragment;
        public static final int smartStreetEdit = R.id.edit_address_fragment;
    }

    /**
     * Layouts inflated for the address form, the delivery-point row and the manage-address row.
     */
    public static final class LayoutIds {
        public static final int addressForm = R.layout.address_form;
        public static final int deliveryPointItem = R.layout.delivery_point_item;
        public static final int item_manage_address = R.layout.item_manage_address;
    }

    /**
     * Colors for error text, highlighted text and normal text on the form.
     */
    public static final class ColorIds {
        public static final int errorText = R.color.address_error_text;
        public static final int highlight_color = R.color.address_highlight;
        public static final int normalText = R.color.address_normal_text;
    }

    public static final class DrawableIds {
        public static final int phoneInfo = R.drawable.ic_phone_info;
    }

    /**
     * Strings for the delete-address dialog, the phone info dialog, the state hint and the
     * verify-address messages.
     */
    public static final class StringIds {
        public static final int address2_hint = R.string.address2_hint;
        public static final int delete_address_cancel = R.string.delete_address_cancel;
        public static final int delete_address_confirm = R.string.delete_address_confirm;
        public static final int delete_address_message = R.string.delete_address_message;
        public static final int ok = R.string.dialog_ok;
        public static final int phoneInfoMessage = R.string.phone_info_message;
        public static final int phoneInfoTitle = R.string.phone_info_title;
        public static final int state_hint = R.string.address_state;
        public static final int verify_address_error_message = R.string.verify_address_error_message;
        public static final int verify_address_highlight = R.string.verify_address_highlight;
        public static final int verify_address_message = R.string.verify_address_message;
    }

    public static final class StyleableIds {
        /**
         * The attribute array to pass when reading AddressEditView attributes;
         * AddressEditView_optional is the index of the optional flag within the TypedArray that
         * comes back.
         */
        public static final int[] AddressEditView = R.styleable.AddressEditView;
        public static final int AddressEditView_optional = R.styleable.AddressEditView_optional;
    }
}
