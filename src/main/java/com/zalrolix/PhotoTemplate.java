package com.zalrolix;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.list.DynamicLayoutGroup;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.template.SlotLayout;

import java.util.List;

/**
 * Photo Template for draw it on the product page
 */
public class PhotoTemplate {
    public static final ArrayMap<String, Integer> drawableIds = new ArrayMap<>();

    static {
        drawableIds.put("us_is_new", MyDealsResources.DrawableRes.usIsNew);
        drawableIds.put("0-overlay-panel_models", MyDealsResources.DrawableRes.overlayPanelModels);
        drawableIds.put("panel_overlay_test.png", MyDealsResources.DrawableRes.panelOverlayTest);
        drawableIds.put("FPUS_mydeals_pouch.png", MyDealsResources.DrawableRes.pouch);
        drawableIds.put("FPUS_mydeals_pouch_sample", MyDealsResources.DrawableRes.pouchSample);
        drawableIds.put("50-overlay-model_socks", MyDealsResources.DrawableRes.overlayModelSocks);

        drawableIds.put("0-overlay-models_ornament.png", MyDealsResources.DrawableRes.overlayModelsOrnament);
        drawableIds.put("0-overlay-models_image_ornament", MyDealsResources.DrawableRes.overlayModelsImageOrnament);
        drawableIds.put("0-overlay-models_mousepad.png", MyDealsResources.DrawableRes.overlayModelsMousepad);

        drawableIds.put("0-overlay-models_image_mousepad", MyDealsResources.DrawableRes.overlayModelsImageMousepad);
        drawableIds.put("15-overlay-models_sticker", MyDealsResources.DrawableRes.overlayModelsSticker);
        drawableIds.put("FPUS_mydeals_acrylic.png", MyDealsResources.DrawableRes.acrylic);
        drawableIds.put("FPUS_mydeals_acrylic_sample", MyDealsResources.DrawableRes.acrylicSample);

        drawableIds.put("keychain_mydeal_banner_v1", MyDealsResources.DrawableRes.keychainBanner);
        drawableIds.put("0-overlay-models_coaster", MyDealsResources.DrawableRes.overlayModelsCoaster);
        drawableIds.put("FPUS_mydeals_charger", MyDealsResources.DrawableRes.charger);
        drawableIds.put("FPUS_mydeals_playingcard.png", MyDealsResources.DrawableRes.playingCard);
        drawableIds.put("FPUS_mydeals_playingcard_sample", MyDealsResources.DrawableRes.playingCardSample);
    }

    /**
     * Maps integer product codes to title drawables; codes 35 and 41 both map to photoTileTitle,
     * and -10 is an ordinary key like the others.
     */
    public static final ArrayMap<Integer, Integer> typeDrawableIds = new ArrayMap<>();

    static {
        typeDrawableIds.put(5, MyDealsResources.DrawableRes.printTitle);
        typeDrawableIds.put(16, MyDealsResources.DrawableRes.frameTitle);
        typeDrawableIds.put(2, MyDealsResources.DrawableRes.canvasTitle);
        typeDrawableIds.put(10, MyDealsResources.DrawableRes.easelTitle);
        // isUS() is read once, when the class is initialised, so this entry keeps that first
        // answer and does not follow later results of isUS().
        typeDrawableIds.put(19, RegionUtils.isUS() ? MyDealsResources.DrawableRes.shirtUsTitle : MyDealsResources.DrawableRes.shirtUkTitle);
        typeDrawableIds.put(20, MyDealsResources.DrawableRes.pillowTitle);
        typeDrawableIds.put(21, MyDealsResources.DrawableRes.plateTitle);
        typeDrawableIds.put(23, MyDealsResources.DrawableRes.wallframeTitle);
        typeDrawableIds.put(-10, MyDealsResources.DrawableRes.posterTitle);
        typeDrawableIds.put(25, MyDealsResources.DrawableRes.mugTitle);
        typeDrawableIds.put(30, MyDealsResources.DrawableRes.ornamentTitle);
        typeDrawableIds.put(29, MyDealsResources.DrawableRes.journalTitle);
        typeDrawableIds.put(31, MyDealsResources.DrawableRes.groceryTitle);
        typeDrawableIds.put(32, MyDealsResources.DrawableRes.puzzleProduct);
        typeDrawableIds.put(37, MyDealsResources.DrawableRes.magnetTitle);
        typeDrawableIds.put(27, MyDealsResources.DrawableRes.blanketProduct);
        typeDrawableIds.put(48, MyDealsResources.DrawableRes.maskProduct);
        typeDrawableIds.put(49, MyDealsResources.DrawableRes.popsocketProduct);
        typeDrawableIds.put(42, MyDealsResources.DrawableRes.woodenHeartTitle);
        typeDrawableIds.put(47, MyDealsResources.DrawableRes.photoBundleProduct);
        typeDrawableIds.put(13, MyDealsResources.DrawableRes.stampProduct);
        typeDrawableIds.put(18, MyDealsResources.DrawableRes.boxUkTitle);
        typeDrawableIds.put(24, MyDealsResources.DrawableRes.toteUkTitle);
        typeDrawableIds.put(35, MyDealsResources.DrawableRes.photoTileTitle);
        typeDrawableIds.put(36, MyDealsResources.DrawableRes.type36Title);
        typeDrawableIds.put(41, MyDealsResources.DrawableRes.photoTileTitle);
    }

    /**
     * Never null on a returned template: the string factory falls back to PRINT and the dynamic
     * factory sets DYNAMIC.
     */
    public ProductType productType;
    /**
     * Set by both factories from checkPhotoSize; the string factory uses it to choose the
     * landscape, portrait or square suffix.
     */
    public PhotoOrientation orientation;
    public String imageName;
    public Bitmap photo;
    /**
     * From the string factory this is the RectF object held in productRects, not a copy, so
     * editing its coordinates edits the table for every later template of that type; the dynamic
     * factory builds a new RectF.
     */
    public RectF frameRect;
    /**
     * Eight values per row. The string factory stores the productOffsets row itself, so writes
     * through this field change the shared table; the dynamic factory stores the layout's own
     * array.
     */
    public int[] offsets;
    /**
     * Set only for phototile, mug and magnet product strings, otherwise null; photoRects[i] pairs
     * with photoOffsets[i].
     */
    public RectF[] photoRects;
    public int[][] photoOffsets;
    /**
     * The string factory always sets 684 here, whatever width and height it was given; the dynamic
     * factory copies the layout's size.
     */
    public int width;
    public int height;
    /**
     * Filled only by the string factory from productNameIds; a dynamic template keeps the default
     * 0.
     */
    public int nameResId;
    /**
     * Dynamic templates always get printTitle; string templates read productTitleIds at the type's
     * ordinal.
     */
    public int titleResId;
    /**
     * Dynamic factory only; falls back to the layout's image name and gets the same drawable
     * rewrite as imageName.
     */
    public String label;
    /**
     * Left null when the group's element list is empty, so readers must check for null rather than
     * for an empty list.
     */
    public List<DynamicLayoutGroup.Element> elements;
    // frame rect per ProductType ordinal
    public static final RectF[] productRects = {
            new RectF(24, 75, 658, 546), new RectF(0, 0, 0, 0),
            new RectF(0, 0, 0, 0), new RectF(117, 191, 566, 613),
            new RectF(0, 0, 0, 0), new RectF(38, 338, 463, 524),
            new RectF(48, 322, 446, 587),
            new RectF(172, 47, 513, 475),
            new RectF(181, 71, 497, 494),
            new RectF(135, 201, 578, 539),
            new RectF(200, 111, 515, 574),
            new RectF(204, 160, 488, 448),
            new RectF(205, 160, 488, 495),
            new RectF(46, 75, 642, 630),
            new RectF(0, 0, 0, 0),
            new RectF(92, 102, 579, 588),
            new RectF(158, 198, 519, 482),
            new RectF(193, 153, 478, 516),
            new RectF(115, 143, 614, 477),
            new RectF(177, 59, 514, 560),
            new RectF(146, 225, 520, 598),
            new RectF(61, 104, 618, 606),
            new RectF(358, 196, 627, 483), new RectF(289, 280, 489, 566),
            new RectF(149, 60, 548, 604),
            new RectF(160, 278, 494, 648),
            new RectF(0, 0, 0, 0), new RectF(173, 197, 382, 484),
            new RectF(0, 0, 0, 0), new RectF(0, 0, 0, 0),
            new RectF(0, 0, 0, 0), new RectF(0, 0, 0, 0),
            new RectF(0, 0, 0, 0), new RectF(0, 0, 0, 0),
            new RectF(0, 0, 0, 0),
            new RectF(76, 164, 611, 492)
    };

    /**
     * One eight-value row per ProductType ordinal, 36 rows for 36 constants, read at the same
     * index as productRects. Example: PRINT, ordinal 0, gets frame (24, 75, 658, 546) and row {0,
     * 101, -68, 0, 0, -96, 74, 0}; MUG, ordinal 22, gets (358, 196, 627, 483) and {0, 100, -114,
     * 0, 0, -94, 112, 0}. Adding or reordering an enum constant shifts every lookup, so this
     * array, productRects, productNameIds and productTitleIds must change together; a short array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[][] productOffsets = {
            new int[] {
                    0, 101, -68,
                    0, 0, -96, 74, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    20, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 5, -14,
                    0, 0, -15, 14, 0
            },
            new int[] {
                    0, 13, -5,
                    0, 0, -29, 9, 0
            },
            new int[] {
                    0, 3, -14,
                    0, 0, -23, 18, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    96, 0, 0,
                    20, -49, 0, 0, -58
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    40, 0, -32,
                    25, -25, 0, 25, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 100, -114,
                    0, 0, -94, 112, 0
            },
            new int[] {
                    0, 8, -31,
                    0, 0, -58, 31, -32
            },
            new int[] {
                    31, 0, 0,
                    21, -25, 0, 0, -22
            },
            new int[] {
                    0, 0, -14,
                    11, -14, 0, 0, -8
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 28, -30,
                    0, 0, -20, 38, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            },
            new int[] {
                    0, 0, 0,
                    0, 0, 0, 0, 0
            }
    };

    /**
     * Four slot rectangles, each paired by index with a slotOffsets row; as instance fields these
     * arrays are created anew for every PhotoTemplate, unlike the static tables.
     */
    public final RectF[] slotRects = {
            new RectF(89, 78, 430, 327),
            new RectF(311, 243, 673, 546), new RectF(159, 324, 344, 559), new RectF(32, 355, 202, 587)
    };

    /**
     * Four rows of eight values, the same row length as productOffsets.
     */
    public final int[][] slotOffsets = {
            { 24, 0, 0, 14, -14, 0, 0, -16 }, { 0, 64, -52, 0, -2, -69, 49, 0 }, { 0, 31, -45, 0, 0, -30, 45, 0 },
            { 0, 29, -45, 0, 0, -29, 37, 0 }
    };

    /**
     * Four photo slots assigned when the rewritten product string starts with the lower-cased
     * PHOTOTILE value; slot i uses phototileOffsets[i].
     */
    public static final RectF[] phototileRects = {
            new RectF(113, 48, 361, 315), new RectF(374, 73, 589, 319),
            new RectF(117, 332, 363, 592), new RectF(376, 340, 596, 585)
    };

    public static final int[][] phototileOffsets = {
            { 5, 0, 2, -57, -3, -3, 0, 21 }, { 0, 1, 2, -4, -1, -2, -1, 19 },
            { 1, 0, 4, 0, -2, -10, -4, 7 }, { 2, 3, 5, -1, -2, -8, -4, 3 }
    };

    /**
     * Three mug slots, paired by index with mugOffsets, which is declared after magnetRects.
     */
    public static final RectF[] mugRects = {
            new RectF(62, 52, 201, 211), new RectF(239, 131, 417, 321),
            new RectF(85, 93, 183, 274)
    };

    /**
     * Three magnet slots, paired by index with magnetOffsets.
     */
    public final static RectF[] magnetRects = { new RectF(185, 190, 362, 438),
            new RectF(385, 89, 619, 257), new RectF(397, 312, 572, 550) };

    public final static int[][] mugOffsets = { { 0, 17, 103, 18, -1, -8, 14, 0 }, { 0, 66, -75, 0, 0, -66, 72, 0 },
            { 34, 0, 0, 29, -32, 0, 0, -35 } };

    public final static int[][] magnetOffsets = { { 0, 23, -29, 0, -3, -3, 0, 21 }, { 18, 0, 0, 22, -19, 0, 0, -31 },
            { 0, 35, 0, 24, -40, 0, 0, -28 } };

    /**
     * Read only at index 0. Every rectangle in productRects and in the phototile, mug and magnet
     * tables lies within 0 to 684 on both axes, so it fits this canvas.
     */
    public final static int[] defaultWidth = { 684 };

    /**
     * Equal to defaultWidth, so every string-factory template is a 684 by 684 square.
     */
    public static final int[] defaultHeight = { 684 };

    /**
     * 36 name drawables in ProductType order, six per source row; for example ordinal 22, MUG,
     * gives mugProduct, and ordinal 30, DYNAMIC, holds printProduct.
     */
    public final static int[] productNameIds = {
            MyDealsResources.DrawableRes.printProduct, MyDealsResources.DrawableRes.holidayCardProduct, MyDealsResources.DrawableRes.stampProduct, MyDealsResources.DrawableRes.woodenHeartProduct, MyDealsResources.DrawableRes.photoBundleProduct, MyDealsResources.DrawableRes.boxProduct,
            MyDealsResources.DrawableRes.boxUkProduct, MyDealsResources.DrawableRes.canvasProduct, MyDealsResources.DrawableRes.easelProduct, MyDealsResources.DrawableRes.frameLandscapeProduct, MyDealsResources.DrawableRes.framePortraitProduct, MyDealsResources.DrawableRes.shirtUsProduct,
            MyDealsResources.DrawableRes.shirtUkProduct, MyDealsResources.DrawableRes.pillowProduct, MyDealsResources.DrawableRes.maskProduct, MyDealsResources.DrawableRes.plateProduct, MyDealsResources.DrawableRes.wallframeLandscapeProduct, MyDealsResources.DrawableRes.wallframePortraitProduct,
            MyDealsResources.DrawableRes.posterLandscapeProduct, MyDealsResources.DrawableRes.posterPortraitProduct, MyDealsResources.DrawableRes.toteUsProduct, MyDealsResources.DrawableRes.toteUkProduct, MyDealsResources.DrawableRes.mugProduct, MyDealsResources.DrawableRes.ornamentProduct,
            MyDealsResources.DrawableRes.journalProduct, MyDealsResources.DrawableRes.groceryProduct, MyDealsResources.DrawableRes.puzzleProduct, MyDealsResources.DrawableRes.magnetProduct, MyDealsResources.DrawableRes.blanketProduct, MyDealsResources.DrawableRes.popsocketProduct,
            MyDealsResources.DrawableRes.printProduct, MyDealsResources.DrawableRes.photoTileProduct, MyDealsResources.DrawableRes.inkCardsProduct, MyDealsResources.DrawableRes.fcProduct, MyDealsResources.DrawableRes.giftProduct, MyDealsResources.DrawableRes.photoBookProduct };

    /**
     * Parallel to productNameIds. The landscape and portrait constants of frame, wall frame and
     * poster each share one title, and ordinal 35, PHOTO_BOOK, maps to printTitle.
     */
    public static final int[] productTitleIds = {
            MyDealsResources.DrawableRes.printTitle, MyDealsResources.DrawableRes.holidayCardTitle, MyDealsResources.DrawableRes.stampProduct, MyDealsResources.DrawableRes.woodenHeartTitle, MyDealsResources.DrawableRes.photoBundleProduct, MyDealsResources.DrawableRes.boxTitle,
            MyDealsResources.DrawableRes.boxUkTitle, MyDealsResources.DrawableRes.canvasTitle, MyDealsResources.DrawableRes.easelTitle, MyDealsResources.DrawableRes.frameTitle, MyDealsResources.DrawableRes.frameTitle, MyDealsResources.DrawableRes.shirtUsTitle,
            MyDealsResources.DrawableRes.shirtUkTitle, MyDealsResources.DrawableRes.pillowTitle, MyDealsResources.DrawableRes.maskProduct, MyDealsResources.DrawableRes.plateTitle, MyDealsResources.DrawableRes.wallframeTitle, MyDealsResources.DrawableRes.wallframeTitle,
            MyDealsResources.DrawableRes.posterTitle, MyDealsResources.DrawableRes.posterTitle, MyDealsResources.DrawableRes.toteUsTitle, MyDealsResources.DrawableRes.toteUkTitle, MyDealsResources.DrawableRes.mugTitle, MyDealsResources.DrawableRes.ornamentTitle,
            MyDealsResources.DrawableRes.journalTitle, MyDealsResources.DrawableRes.groceryTitle, MyDealsResources.DrawableRes.puzzleProduct, MyDealsResources.DrawableRes.magnetTitle, MyDealsResources.DrawableRes.blanketProduct, MyDealsResources.DrawableRes.popsocketProduct,
            MyDealsResources.DrawableRes.printProduct, MyDealsResources.DrawableRes.photoTileTitle, MyDealsResources.DrawableRes.inkCardsTitle, MyDealsResources.DrawableRes.fcProduct, MyDealsResources.DrawableRes.giftProduct, MyDealsResources.DrawableRes.printTitle };

    /**
     * A 236 by 236 square: 630 - 394 and 333 - 97.
     */
    public static final RectF defaultRect = new RectF(394, 97, 630, 333);

    /**
     * 840 wide by 477 high, larger than the 684 default canvas.
     */
    public static final RectF wideRect = new RectF(92, 508, 932, 985);

    /**
     * 1377 wide by 186 high, a long thin strip.
     */
    public static final RectF panoramaRect = new RectF(107, 279, 1484, 465);

    // photo orientations
    public enum PhotoOrientation {
        /**
         * checkPhotoSize returns exactly one of these three for any input.
         */
        PHOTO_SQUARE, PHOTO_VERTICAL, PHOTO_HORIZONTAL
    }

    /**
     * Resolves a product string to a ProductType and fills the template from the ordinal-indexed
     * tables; width and height are used only when photo is null, to find the orientation.
     */
    public static PhotoTemplate createTemplate(Bitmap photo, int width, int height, String productType) {
        // Null or empty input returns null before any template exists, so callers must handle a
        // null result.
        if (productType == null || productType.isEmpty()) {
            return null;
        }

        PhotoTemplate template = new PhotoTemplate();
        // The orientation is needed first because it picks the suffix appended to the product
        // string below.
        template.orientation = checkPhotoSize(photo, width, height);

        // Gift-box strings and "exp_shipping_up" go straight to BOX_UK, skipping orientation and
        // region handling; because the giftbox test runs first, the next branch catches only the
        // exact string "gift".
        if (productType.equals("giftbox") || productType.startsWith("giftbox")
                || productType.equals("exp_shipping_up")) {
            template.productType = ProductType.BOX_UK;
        } else if (productType.equals("gift")) {
            template.productType = ProductType.GIFT;
        } else {
            // the poster print size differs by region
            if (productType.startsWith(RegionUtils.isUS() ? "print_20x30m" : "print_24x36m")) {
                // The string now begins with the POSTER value, so the square case below sends it
                // to portrait like any poster.
                productType = com.zalrolix.screens.mydeals.upsell.ProductType.POSTER.getValue();
            }

            // Each case rebuilds the string as the text before the first underscore plus a suffix:
            // "canvas_8x10" with a horizontal photo becomes "canvas_landscape", which fromString
            // resolves to CANVAS by prefix, and "frame_8x10" with a vertical photo becomes
            // "frame_portrait", giving FRAME_PORTRAIT. Text without an underscore keeps its whole
            // text as the base.
            switch (template.orientation) {
            case PHOTO_HORIZONTAL:
                productType = productType.split("_")[0] + "_landscape";
                break;
            case PHOTO_VERTICAL:
                productType = productType.split("_")[0] + "_portrait";
                break;
            case PHOTO_SQUARE:
                // Square photos: shirts get "_square", wall frames and posters are treated as
                // portrait, and any other product keeps its string unchanged.
                if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TSHIRT.getValue())) {
                    productType = productType.split("_")[0] + "_square";
                } else if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.WALLFRAME.getValue())
                        || productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.POSTER.getValue())) {
                    productType = productType.split("_")[0] + "_portrait";
                } else {
                    productType = productType + "";
                }
                break;
            default:
                productType = productType + "";
                break;
            }

            // uk/us change
            if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TOTE.getValue())) {
                productType = RegionUtils.isUS() ? "tote_us" : "tote_uk";
            } else if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TSHIRT.getValue())) {
                productType = RegionUtils.isUS() ? "tshirt_us" : "tshirt_uk";
            }
            // Returns null when no constant's value matches; the null is replaced just below.
            template.productType = ProductType.fromString(productType);
        }
        template.photo = photo;

        // The fallback keeps the ordinal lookups below from failing: a string that matches no
        // value ends as PRINT with frame (24, 75, 658, 546).
        if (template.productType == null) {
            template.productType = ProductType.PRINT;
        }

        // All four lookups use one ordinal and store the table entries themselves, not copies.
        template.frameRect = productRects[template.productType.ordinal()];
        template.offsets = productOffsets[template.productType.ordinal()];

        // The size is fixed; the caller's width and height only helped decide the orientation.
        template.width = defaultWidth[0];
        template.height = defaultHeight[0];
        template.nameResId = productNameIds[template.productType.ordinal()];
        template.titleResId = productTitleIds[template.productType.ordinal()];
        // Set rects and offsets for multi-slot products
        if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.PHOTOTILE.getValue().toLowerCase())) {
            // The test reads the rewritten local string, not template.productType; for the
            // gift-box and gift branches that string is still the caller's original. Only the
            // PHOTOTILE value is lower-cased before comparing.
            template.photoRects = phototileRects;
            template.photoOffsets = phototileOffsets;
        } else if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.MUG.getValue())) {
            // Mug strings get three slots from the mug tables.
            template.photoRects = mugRects;
            template.photoOffsets = mugOffsets;
        } else if (productType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.MAGNET.getValue())) {
            // Magnet strings get three slots; every other product leaves photoRects and
            // photoOffsets null.
            template.photoRects = magnetRects;
            template.photoOffsets = magnetOffsets;
        }

        return template;
    }

    /**
     * Builds a DYNAMIC template from one SlotLayout of the group, taking size, frame and offsets
     * from it and rewriting image names into drawable references where possible.
     */
    public static PhotoTemplate createTemplate(Bitmap photo, int width, int height,
                                               DynamicLayoutGroup dynamicLayouts) {
        // Orientation, photo, type and title are set before the group is checked; on an empty
        // group this partly built template is discarded.
        PhotoTemplate template = new PhotoTemplate();
        template.orientation = checkPhotoSize(photo, width, height);

        template.photo = photo;
        template.productType = ProductType.DYNAMIC;
        template.titleResId = MyDealsResources.DrawableRes.printTitle;
        // A null group, a null layout list or an empty list yields null.
        if (dynamicLayouts == null || dynamicLayouts.getLayouts() == null || dynamicLayouts.getLayouts().isEmpty()) {
            return null;
        }
        // The default layout stays in use unless a photo is present and the group has exactly two
        // layouts.
        SlotLayout currentLayout = dynamicLayouts.getDefaultLayout();

        // With exactly two layouts and a photo, the layout is picked by name: "landscape" for
        // horizontal photos, "portrait" for square and vertical ones. One layout, three or more,
        // or no photo keeps the default even if width and height are given.
        if (photo != null && dynamicLayouts.getLayouts().size() == 2) {
            switch (template.orientation) {
            case PHOTO_HORIZONTAL:
                currentLayout = dynamicLayouts.getLayout("landscape");
                break;
            case PHOTO_SQUARE:
            case PHOTO_VERTICAL:
                currentLayout = dynamicLayouts.getLayout("portrait");
                break;
            }
        }

        // The cast narrows to int, dropping any fractional part.
        template.width = (int) currentLayout.width;
        template.height = (int) currentLayout.height;
        // A new RectF built from the layout's edges, so the template owns its frame rectangle.
        template.frameRect = new RectF(currentLayout.left, currentLayout.top, currentLayout.right, currentLayout.bottom);
        // The layout's own array is stored, so changes through template.offsets are seen by the
        // layout too.
        template.offsets = currentLayout.offsets;

        // The layout's image name must be non-null here, since contains is called on it in the
        // loop.
        template.imageName = currentLayout.imageName;
        // The first key contained in the name wins and the loop stops; with no match the name is
        // kept as is.
        for (String key : drawableIds.keySet()) {
            if (template.imageName.contains(key)) {
                template.imageName = "drawable://" + String.valueOf(drawableIds.get(key));
                break;
            }
        }

        // TextUtils.isEmpty treats null and "" alike. The fallback uses the layout's original
        // image name, not the rewritten one, so the next loop matches it afresh; since that name
        // was already required non-null, label is non-null here.
        if (TextUtils.isEmpty(currentLayout.label)) {
            template.label = currentLayout.imageName;
        } else {
            template.label = currentLayout.label;
        }
        // Same substring rewrite as for imageName, applied independently to the label.
        for (String key : drawableIds.keySet()) {
            if (template.label.contains(key)) {
                template.label = "drawable://" + String.valueOf(drawableIds.get(key));
                break;
            }
        }
        // getElements() must return a non-null list; an empty list leaves elements null.
        if (dynamicLayouts.getElements().size() > 0) {
            template.elements = dynamicLayouts.getElements();
        }
        return template;
    }

    /**
     * Declaration order fixes each constant's ordinal, which indexes productRects, productOffsets,
     * productNameIds and productTitleIds, so new constants must be added at matching positions in
     * all four.
     */
    public enum ProductType {
        PRINT("print"), HOLIDAY_CARD("holidaycard"), SELF_INK_STAMP("stamp"), WOODEN_HEART("woodenheart"), PHOTOBUNDLE(
            "photobundle"), BOX("giftbox"), BOX_UK("giftbox_uk"), CANVAS("canvas"), EASEL("easel"), FRAME_LANDSCAPE(
                "frame_landscape"), FRAME_PORTRAIT(
                        "frame_portrait"), SHIRT_US("tshirt_us"), SHIRT_UK("tshirt_uk"), PILLOW(
                                "pillow"), MASK("mask"), PLATE("plate"), WALLFRAME_LANDSCAPE(
                                        "wallframe_landscape"), WALLFRAME_PORTRAIT(
                                                "wallframe_portrait"), POSTER_LANDSCAPE(
                                                        "poster_landscape"), POSTER_PORTRAIT(
                                                                "poster_portrait"), TOTE_US(
                                                                        "tote_us"), TOTE_UK(
                                                                                "tote_uk"), MUG("mug"), ORNAMENT(
                                                                                        "ornament"), JOURNAL(
                                                                                                "journal"), GROCERY(
                                                                                                        "grocery"), PUZZLE(
                                                                                                                "puzzle"), MAGNET(
                                                                                                                        "magnet"), BLANKET(
                                                                                                                                "blanket"), POPSOCKET(
                                                                                                                                        "popsocket"), DYNAMIC(
                                                                                                                                                "dynamic"), PHOTO_TILE(
                                                                                                                                                        "phototiles"), INK_CARDS(
                                                                                                                                                                "inkcards"), FC(
                                                                                                                                                                        "fc"), GIFT(
                                                                                                                                                                                "gift"), PHOTO_BOOK(
                                                                                                                                                                                        "photobook");

        /**
         * Lower-case key used by fromString for both equality and prefix matching.
         */
        private String value;

        ProductType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Scans constants in declaration order and returns the first whose value equals the input
         * ignoring case or is a case-sensitive prefix of it; returns null for null or no match. So
         * "giftbox_uk" resolves to BOX, declared before BOX_UK, and "frame_portrait" skips
         * FRAME_LANDSCAPE. "MUG" matches by equality, but "MUG_11OZ" matches nothing.
         */
        public static ProductType fromString(String value) {
            if (value != null) {
                for (ProductType type : ProductType.values()) {
                    if (value.equalsIgnoreCase(type.value) || value.startsWith(type.value)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Classifies orientation from the bitmap when there is one, else from the given size; the
     * result is never null.
     */
    static public PhotoOrientation checkPhotoSize(Bitmap photo, int width, int height) {
        if (photo == null) {
            // Without a bitmap the given size decides: 500x500 is square, 400x600 vertical,
            // 600x400 horizontal.
            if (width == height) {
                return PhotoOrientation.PHOTO_SQUARE;
            } else if (height > width) {
                return PhotoOrientation.PHOTO_VERTICAL;
            } else {
                return PhotoOrientation.PHOTO_HORIZONTAL;
            }
        }
        // We treat an almost square bitmap as square
        if (MDPhotoEditHelper.isAlmostSquareBitmap(photo))
            return PhotoOrientation.PHOTO_SQUARE;
        // With a bitmap the width and height arguments are ignored. After the almost-square check,
        // a taller bitmap is vertical; anything else, including equal sides the helper does not
        // report as square, is horizontal.
        if (photo.getHeight() > photo.getWidth())
            return PhotoOrientation.PHOTO_VERTICAL;
        else
            return PhotoOrientation.PHOTO_HORIZONTAL;
    }
}
