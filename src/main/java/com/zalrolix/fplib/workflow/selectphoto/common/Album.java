package com.zalrolix.fplib.workflow.selectphoto.common;

/**
 * A folder of photos, shown in the picker's grid as a cell of its own.
 */
public class Album extends Photo {
    @Override
    public boolean isAlbum() {
        return true;
    }
}
