/*
 * Converts the image loader's own priority enum into Glide's Priority, each constant to its
 * same-named counterpart, with null treated as NORMAL.
 */
package com.zalrolix.imageloader.glide.support;

import com.bumptech.glide.Priority;
import com.zalrolix.imageloader.DisplayOptions;

/**
 * Maps a DisplayOptions priority to Glide's.
 */
public final class PriorityMapper {
    private PriorityMapper() {
    }

    public static Priority toGlidePriority(DisplayOptions.Priority priority) {
        if (priority == null) {
            return Priority.NORMAL;
        }
        switch (priority) {
            case LOW:
                return Priority.LOW;
            case HIGH:
                return Priority.HIGH;
            case IMMEDIATE:
                return Priority.IMMEDIATE;
            case NORMAL:
            // The default label also sends any constant that has no case of its own to NORMAL, so
            // every input reaches a return.
            default:
                return Priority.NORMAL;
        }
    }
}
