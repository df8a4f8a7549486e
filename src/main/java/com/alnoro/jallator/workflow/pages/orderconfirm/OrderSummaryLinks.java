/*
 * Stores up to five order-summary URLs, one per link kind, and opens them on request. Callers fill
 * slots with setLink, check them with hasLink or getLink, and reset them with clear. openLink
 * reads the same slots, records an analytics event for the kind, then hands the URL to whichever
 * app handles a view intent. The only state is the five string fields, where an empty or null
 * string means no link.
 */
package com.alnoro.jallator.workflow.pages.orderconfirm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoro.jallator.utilities.networking.JallaTorApi;

public class OrderSummaryLinks {
    /**
     * Every slot starts as an empty string, so hasLink is false for all kinds until setLink stores
     * a non-empty URL.
     */
    private String ptUrl = "";
    private String pbUrl = "";
    private String fcUrl = "";
    private String inkUrl = "";
    private String giftUrl = "";

    public enum LinkType {
        FP,
        PB,
        PT,
        FC,
        INK,
        GIFT
    }

    public OrderSummaryLinks() {
    }

    /**
     * True when at least one of the five backed slots is non-empty; FP is not checked because no
     * field backs it.
     */
    public boolean hasAnyLink() {
        return hasLink(OrderSummaryLinks.LinkType.PB) || hasLink(OrderSummaryLinks.LinkType.PT) || hasLink(OrderSummaryLinks.LinkType.FC) || hasLink(LinkType.INK) || hasLink(LinkType.GIFT);
    }

    /**
     * A slot counts as present only when its string is neither null nor empty, so setLink(type,
     * null) and setLink(type, "") both make this false. FP and a null type match no branch and
     * reach the final false.
     */
    public boolean hasLink(OrderSummaryLinks.LinkType type) {
        if (type == OrderSummaryLinks.LinkType.FC) {
            return TextUtils.isEmpty(this.fcUrl) ? false : true;
        } else if (type == OrderSummaryLinks.LinkType.PT) {
            return TextUtils.isEmpty(this.ptUrl) ? false : true;
        } else if (type == OrderSummaryLinks.LinkType.PB) {
            return TextUtils.isEmpty(this.pbUrl) ? false : true;
        } else if (type == OrderSummaryLinks.LinkType.INK) {
            return TextUtils.isEmpty(this.inkUrl) ? false : true;
        } else if (type == OrderSummaryLinks.LinkType.GIFT) {
            return TextUtils.isEmpty(this.giftUrl) ? false : true;
        }

        return false;
    }

    /**
     * A null type is ignored, and so is FP since no branch matches it; the URL is stored exactly
     * as given, null included.
     */
    public void setLink(OrderSummaryLinks.LinkType type,String url) {
        if (type == null) {
            return;
        }

        if (type == OrderSummaryLinks.LinkType.PB) {
            this.pbUrl = url;
        } else if (type == OrderSummaryLinks.LinkType.PT) {
            this.ptUrl = url;
        } else if (type == OrderSummaryLinks.LinkType.FC) {
            this.fcUrl = url;
        } else if (type == LinkType.INK) {
            this.inkUrl = url;
        } else if (type == LinkType.GIFT) {
            this.giftUrl = url;
        }
    }

    /**
     * Leaves the object in the same state as a new instance.
     */
    public void clear() {
        this.fcUrl = "";
        this.ptUrl = "";
        this.pbUrl = "";
        this.inkUrl = "";
        this.giftUrl="";
    }

    /**
     * Returns the stored string, which is null if setLink stored null; FP and a null type fall
     * through to the empty string.
     */
    public String getLink(OrderSummaryLinks.LinkType type) {
        if (type == OrderSummaryLinks.LinkType.PB) {
            return this.pbUrl;
        } else if (type == OrderSummaryLinks.LinkType.PT) {
            return this.ptUrl;
        } else if (type == OrderSummaryLinks.LinkType.FC) {
            return this.fcUrl;
        } else if (type == LinkType.INK) {
            return this.inkUrl;
        }else if (type == LinkType.GIFT) {
            return this.giftUrl;
        }
        return "";
    }

    public void openLink(Context context, OrderSummaryLinks.LinkType type) {
        if (type == null || context == null) {
            return;
        }

        String url = getLink(type);
        // Nothing is logged or launched for an empty slot, e.g. openLink(ctx, GIFT) right after
        // clear() returns here.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String event = "";
        switch (type) {
            case PB:
                event = "click_pb_order_summary";
                break;
            case PT:
                event = "click_pt_order_summary";
                break;
            case FC:
                event = "click_fc_order_summary";
                break;
            case INK:
                event = "click_ink_order_summary";
                break;
            case GIFT:
                event = "click_gift_order_summary";
                break;
            default:
                break;
        }

        if (!TextUtils.isEmpty(event)) {
            // The event is recorded before the launch, so a click is counted even when no app can
            // open the URL.
            JallaTorApi.getsInstance().marketCollect(event, null, null);
        }

        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK is required when the context passed in is not an Activity, such as the
            // application context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            // A failed launch, such as ActivityNotFoundException when no installed app handles the
            // URI, is printed and otherwise ignored.
            ex.printStackTrace();
        }

    }
}
