package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * One entry of the address validation map: what to do for a footnote code, and which fields it
 * flags. Actions and options are sent by the server as indexes.
 */
public class AddressError {
    public final ValidationAction action;
    public final ArrayList<ValidationOption> options;

    public AddressError(ValidationAction action, ArrayList<ValidationOption> options) {
        this.action = action;
        this.options = options;
    }

    public enum ValidationAction {
        NONE,
        CORRECT_AND_NOTICE,
        CORRECT_ERROR_MESSAGE,
        CORRECT_ERROR_MESSAGE_LOOP;

        /**
         * An index out of range reads as NONE.
         */
        public static ValidationAction getAction(int index) {
            if (index < 0 || index >= values().length) {
                return NONE;
            }
            return values()[index];
        }
    }

    public enum ValidationOption {
        OPTION_INDEX_ADDRESS1,
        OPTION_INDEX_ADDRESS2,
        OPTION_INDEX_ADDRESS2_EXISTING,
        OPTION_INDEX_ADDRESS2_REQUIRED,
        OPTION_INDEX_CITY,
        OPTION_INDEX_STATE,
        OPTION_INDEX_ZIPCODE,
        OPTION_INDEX_INUMTE;

        /**
         * Indexes count from 1 in the server's map; one out of range reads as null.
         */
        public static ValidationOption getOption(int index) {
            if (index < 1 || index > values().length) {
                return null;
            }
            return values()[index - 1];
        }
    }
}
