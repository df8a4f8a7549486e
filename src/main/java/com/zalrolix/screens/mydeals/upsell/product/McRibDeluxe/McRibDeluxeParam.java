package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

/**
 * What a canvas deal link asks for: which of the McRib and deluxe activities matched, whether the
 * deluxe activity gives a free canvas and whether the link came from a user.
 */
public class McRibDeluxeParam {
    private final boolean mcRibExp;
    private final boolean mcRibNew;
    private final boolean deluxeExp;
    private final boolean deluxeNew;
    private final boolean hasFreeDeluxeCanvas;
    private final boolean fromUser;

    public McRibDeluxeParam(boolean mcRibExp, boolean mcRibNew, boolean deluxeExp, boolean deluxeNew, boolean hasFreeDeluxeCanvas, boolean fromUser) {
        this.mcRibExp = mcRibExp;
        this.mcRibNew = mcRibNew;
        this.deluxeExp = deluxeExp;
        this.deluxeNew = deluxeNew;
        this.hasFreeDeluxeCanvas = hasFreeDeluxeCanvas;
        this.fromUser = fromUser;
    }

    /**
     * Usable when at least one of the four activities matched.
     */
    public boolean isValid() {
        return mcRibExp || mcRibNew || deluxeExp || deluxeNew;
    }
}
