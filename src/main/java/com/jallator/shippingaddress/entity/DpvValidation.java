package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * One entry of the DPV validation map: the action for a DPV match code and, for JUDGE, the rule
 * code sets that decide it.
 */
public class DpvValidation {
    public final DpvAction action;
    public final ArrayList<DpvActionEntry> entries;

    public DpvValidation(DpvAction action, ArrayList<DpvActionEntry> entries) {
        this.action = action;
        this.entries = entries;
    }

    public enum DpvAction {
        ACTION_INDEX_PASS,
        ACTION_INDEX_LOOP,
        ACTION_INDEX_JUDGE;

        /**
         * An index out of range reads as PASS.
         */
        public static DpvAction getAction(int index) {
            if (index < 0 || index >= values().length) {
                return ACTION_INDEX_PASS;
            }
            return values()[index];
        }
    }

    public static class DpvActionEntry {
        public final ArrayList<String> ruleCodes;
        public final DpvAction action;

        public DpvActionEntry(ArrayList<String> ruleCodes, DpvAction action) {
            this.ruleCodes = ruleCodes;
            this.action = action;
        }
    }
}
