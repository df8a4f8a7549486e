package com.alnoro.jallator.workflow.pages.rewards;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One reward (perk) of the account, as the rewards list returns it. The code is the perk name
 * that deep links use.
 */
public class RewardItem implements Serializable {

    public enum RewardStatus {
        LOCKED,
        EARNED,
        REDEEMED
    }

    private String id;
    private String code;
    private String title;
    private String description;
    private String imageUrl;
    private String url;
    private RewardStatus status = RewardStatus.LOCKED;

    /**
     * A null object gives null. An unknown or missing status reads as LOCKED.
     */
    public static RewardItem convertRewards(JSONObject json) {
        if (json == null) {
            return null;
        }
        RewardItem item = new RewardItem();
        item.id = json.optString("id");
        item.code = json.optString("code");
        item.title = json.optString("title");
        item.description = json.optString("description");
        item.imageUrl = json.optString("image_url");
        item.url = json.optString("url");
        String status = json.optString("status");
        if ("earned".equalsIgnoreCase(status)) {
            item.status = RewardStatus.EARNED;
        } else if ("redeemed".equalsIgnoreCase(status)) {
            item.status = RewardStatus.REDEEMED;
        }
        return item;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public RewardStatus getStatus() {
        return status;
    }
}
