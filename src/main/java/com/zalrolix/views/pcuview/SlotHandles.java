package com.zalrolix.views.pcuview;

/**
 * The drag handles of a slot.
 */
public final class SlotHandles {
    private SlotHandles() {
    }

    /**
     * Which edges of a slot sit against another slot's edge.
     */
    public static class EdgeFlags {
        public boolean snapLeft;
        public boolean snapTop;
        public boolean snapRight;
        public boolean snapBottom;

        public void reset() {
            snapLeft = false;
            snapTop = false;
            snapRight = false;
            snapBottom = false;
        }
    }
}
