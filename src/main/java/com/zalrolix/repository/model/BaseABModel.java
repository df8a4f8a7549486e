package com.zalrolix.repository.model;

import com.google.gson.annotations.SerializedName;

/**
 * What an AB test entry gives every model built from it: the experiment's name and the group the
 * user is in ("A", "B"...).
 */
public class BaseABModel {
    @SerializedName("experiment_name")
    private String experimentName;
    @SerializedName("ab_result")
    private String abResult;

    public String getExperimentName() {
        return experimentName;
    }

    public void setExperimentName(String experimentName) {
        this.experimentName = experimentName;
    }

    public String getAbResult() {
        return abResult;
    }

    public void setAbResult(String abResult) {
        this.abResult = abResult;
    }
}
