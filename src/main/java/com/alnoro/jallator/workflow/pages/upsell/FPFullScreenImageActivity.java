/*
 * Shows one full-screen upsell page chosen by the "INTENT_PARAM_SRCEEN" number: 0 is the
 * holiday-card welcome, 19 the ink-stamp welcome, 2 to 18 and 20 to 22 are product mock-ups, and
 * any other number is a single tappable no-thanks image. A product's show method stores the
 * background's pixel size, photo rect, corner offsets, rotation and piece rects in fields and
 * sizes the background view. It then loads the background and, in the load callback, draws a cart
 * photo through loadPhotoIntoView. Those callbacks read the fields later, so the fields must be
 * set before loading starts. The buttons lead to personalization, the next chained upsell, order
 * confirmation, or an order submission that handlePayResponse finishes.
 */
package com.alnoro.jallator.workflow.pages.upsell;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.network.ResponseKeys;
import com.alnoro.jallator.Cart;
import com.alnoro.jallator.FBYActivity;
import com.alnoro.jallator.PurpleRainApp;
import com.zalrolix.screens.mydeals.upsell.UpsellSizeDescriptions;
import com.alnoro.jallator.info.AccountManager;
import com.alnoro.jallator.tools.ErrorReporter;
import com.alnoro.jallator.tools.PreferenceStore;
import com.alnoro.jallator.tools.AlertDialogHelper;
import com.alnoro.jallator.tools.JsonUtils;
import com.alnoro.jallator.utilities.networking.JallaTorApi;
import com.alnoro.jallator.workflow.pages.edit.EditSize;
import com.alnoro.jallator.workflow.pages.edit.PhotoEditHelper;
import com.alnoro.jallator.workflow.pages.home.HomeState;
import com.alnoro.jallator.workflow.pages.orderconfirm.OrderConfirmActivity;
import com.alnoro.jallator.workflow.pages.payment.checkout.CheckoutFactory;
import com.zalrolix.views.CustomPhotoView;
import com.alnoro.jallator.workflow.pages.shoppingcart.OrderSummary;
import com.alnoro.jallator.workflow.pages.upsell.UpsellManager;
import com.alnoro.jallator.workflow.pages.upsell.ink_stamp.config.StampConfig;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;
import com.zalrolix.screens.mydeals.upsell.UpsellSession;
import com.zalrolix.common.ImageLoader;
import com.zalrolix.imageloader.DisplayOptions;
import com.zalrolix.imageloader.ImageScaleType;
import com.zalrolix.imageloader.ImageSize;
import com.zalrolix.imageloader.core.ImageViewAware;
import com.zalrolix.imageloader.core.ImageViewTarget;
import com.zalrolix.imageloader.ImageDisplayer;
import com.zalrolix.imageloader.ImageLoadListener;
import com.zalrolix.mydeaslib.MyDealsSource;
import com.zalrolix.repository.FPABTestRepository;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.UpsellSource;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.config.HolidayCardConfig;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.InkStampTracking;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampCardCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.template.InkStampTemplateManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.screens.mydeals.upsell.puzzle.PuzzleLayout;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.TextCapWordsButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;


/**
 * The page is left through its buttons or its tap target. onBackPressed has an empty body, so the
 * back key does not close it, and onNewIntent rebuilds the page when a new screen number arrives.
 */
public class FPFullScreenImageActivity extends FBYActivity {
    private static final String TAG = "FPFullScreenImageActivity";
    // background image sizes per device type
    private static int PHONE_WIDTH = 750;
    /**
     * PHONE_WIDTH and PHONE_HEIGHT are the regular-phone background size in pixels, and every Rect
     * below uses that pixel space. The show methods map it to the screen with scale = screen width
     * / imageWidth. On a 1080-px-wide phone the scale is 1080 / 750 = 1.44, so a rect left edge of
     * 153 lands at about 220 px.
     */
    private static int PHONE_HEIGHT = 1334;
    /**
     * Pad background size for DeviceType.PAD_3x4. setupDefaultImageSize uses it, and so do the
     * journal, grocery, magnet, puzzle, tile and blanket screens on a pad instead of
     * product-specific sizes.
     */
    private static int PAD_WIDTH = 1536;
    private static int PAD_HEIGHT = 2048;
    /**
     * Background size for DeviceType.PHONE_1x2. Every product show method except showTShirt uses
     * it on such phones, and setupDefaultImageSize does too.
     */
    private static int LONG_PHONE_WIDTH = 1440;
    private static int LONG_PHONE_HEIGHT = 2960;
    /**
     * T-shirt backgrounds have their own sizes on all three device types, and only showTShirt
     * reads them. The long-phone pair differs from LONG_PHONE_* in height: 2400 against 2960.
     */
    private static int TSHIRT_LONG_PHONE_WIDTH = 1440;
    private static int TSHIRT_LONG_PHONE_HEIGHT = 2400;
    private static int TSHIRT_PAD_WIDTH = 936;
    private static int TSHIRT_PAD_HEIGHT = 1046;
    private static int TSHIRT_PHONE_WIDTH = 750;
    private static int TSHIRT_PHONE_HEIGHT = 1110;
    // photo area and corner offsets inside the background image, per product and device type
    public static final Rect TSHIRT_PHONE_RECT_US = new Rect(224, 454, 535, 765);
    /**
     * Each corner array holds eight values. loadPhotoIntoView multiplies them by the same scale as
     * the rect and passes them, with the rotation, to CustomPhotoView.setPhoto. The T-shirt arrays
     * are all zero.
     */
    public static final int[] TSHIRT_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rect values are left, top, right, bottom in background pixels. This pad rect is 343 wide and
     * 344 tall, so loadPhotoIntoView treats it as portrait when deciding whether to swap the
     * template's orientation.
     */
    public static final Rect TSHIRT_PAD_RECT_US = new Rect(292, 416, 635, 760);
    public static final int[] TSHIRT_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * This long-phone rect is 648 by 648. With width equal to height neither swap condition in
     * loadPhotoIntoView holds, so the template keeps its own width-then-height order.
     */
    public static final Rect TSHIRT_LONG_PHONE_RECT_US = new Rect(392, 912, 1040, 1560);
    public static final int[] TSHIRT_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Non-US T-shirt rects are taller than the US ones, and showTShirt picks between them with
     * LocaleUtils.isUS().
     */
    public static final Rect TSHIRT_PHONE_RECT = new Rect(224, 454, 535, 818);
    /**
     * The non-US pad rect is 344 by 401. A template whose pixel width exceeds its pixel height is
     * swapped for it.
     */
    public static final Rect TSHIRT_PAD_RECT = new Rect(294, 416, 638, 817);
    public static final Rect TSHIRT_LONG_PHONE_RECT = new Rect(422, 896, 1004, 1702);
    /**
     * The pillow pad size repeats the numbers of PAD_WIDTH and PAD_HEIGHT in separate fields, and
     * only showPillow reads them.
     */
    private static int PILLOW_PAD_WIDTH = 1536;
    private static int PILLOW_PAD_HEIGHT = 2048;
    public static final Rect PILLOW_PHONE_RECT = new Rect(20, 430, 740, 1100);
    /**
     * Unlike the T-shirt arrays, these offsets are non-zero. At a phone scale of 1.44 the first
     * value, 116, reaches setPhoto as 167.04, and -59 arrives as -84.96.
     */
    public static final int[] PILLOW_PHONE_CORNERS = {116, 0, 0, 26, -59, 0, 0, -70};
    public static final Rect PILLOW_PAD_RECT = new Rect(205, 755, 1256, 1725);
    public static final int[] PILLOW_PAD_CORNERS = {180, 0, 0, 40, -87, 0, 0, -99};
    public static final Rect PILLOW_LONG_PHONE_RECT = new Rect(10, 944, 1450, 2384);
    public static final int[] PILLOW_LONG_PHONE_CORNERS = {230, 84, 0, 136, -144, 0, 0, -146};
    /**
     * The mask constants repeat the pillow numbers exactly but are separate arrays, so showMask's
     * geometry can be edited without changing the pillow's.
     */
    private static int MASK_PAD_WIDTH = 1536;
    private static int MASK_PAD_HEIGHT = 2048;
    public static final Rect MASK_PHONE_RECT = new Rect(20, 430, 740, 1100);
    public static final int[] MASK_PHONE_CORNERS = {116, 0, 0, 26, -59, 0, 0, -70};
    public static final Rect MASK_PAD_RECT = new Rect(205, 755, 1256, 1725);
    public static final int[] MASK_PAD_CORNERS = {180, 0, 0, 40, -87, 0, 0, -99};
    public static final Rect MASK_LONG_PHONE_RECT = new Rect(10, 944, 1450, 2384);
    public static final int[] MASK_LONG_PHONE_CORNERS = {230, 84, 0, 136, -144, 0, 0, -146};
    /**
     * Plate and frame pads use a 1592 by 2123 background instead of the 1536 by 2048 most products
     * use. On a 1536-px-wide pad the scale is 1536 / 1592 ≈ 0.965 and the view height is 1536 *
     * 2123 / 1592 = 2048 after integer truncation.
     */
    private static int PLATE_PAD_WIDTH = 1592;
    private static int PLATE_PAD_HEIGHT = 2123;
    /**
     * The phone plate rect is a 497 by 497 square, so the template orientation is never swapped
     * for it.
     */
    public static final Rect PLATE_PHONE_RECT = new Rect(127, 534, 624, 1031);
    public static final int[] PLATE_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect PLATE_PAD_RECT = new Rect(342, 821, 1241, 1722);
    public static final int[] PLATE_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect PLATE_LONG_PHONE_RECT = new Rect(256, 1158, 1210, 2112);
    public static final int[] PLATE_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int FRAME_PAD_WIDTH = 1592;
    private static int FRAME_PAD_HEIGHT = 2123;
    /**
     * The phone frame rect is 308 wide and 392 tall. showFrame uses it through its own background
     * load rather than loadBackgroundWithPhoto.
     */
    public static final Rect FRAME_PHONE_RECT = new Rect(216, 558, 524, 950);
    public static final int[] FRAME_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect FRAME_PAD_RECT = new Rect(544, 890, 1030, 1509);
    public static final int[] FRAME_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect FRAME_LONG_PHONE_RECT = new Rect(460, 1212, 1014, 1905);
    public static final int[] FRAME_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int POSTER_PAD_WIDTH = 1536;
    private static int POSTER_PAD_HEIGHT = 2048;
    /**
     * The poster rects and sizes also serve the mug screen, because showMug assigns the POSTER_*
     * values for every device type.
     */
    public static final Rect POSTER_PHONE_RECT = new Rect(206, 338, 565, 874);
    public static final int[] POSTER_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect POSTER_PAD_RECT = new Rect(452, 460, 1128, 1464);
    public static final int[] POSTER_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect POSTER_LONG_PHONE_RECT = new Rect(354, 828, 1110, 1962);
    public static final int[] POSTER_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int TOTE_US_PAD_WIDTH = 1536;
    private static int TOTE_US_PAD_HEIGHT = 2048;
    /**
     * showTote uses the TOTE_US_* set when LocaleUtils.isUS() is true and the TOTE_* set
     * otherwise. The pad sizes of both sets equal the general pad size.
     */
    public static final Rect TOTE_US_PHONE_RECT = new Rect(94, 420, 692, 1021);
    public static final int[] TOTE_US_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_US_PAD_RECT = new Rect(338, 646, 1256, 1570);
    public static final int[] TOTE_US_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_US_LONG_PHONE_RECT = new Rect(225, 878, 1317, 2165);
    public static final int[] TOTE_US_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int TOTE_PAD_WIDTH = 1536;
    private static int TOTE_PAD_HEIGHT = 2048;
    /**
     * The non-US phone tote rect is 619 by 557, wider than tall. The US phone rect is 598 by 601,
     * so the two locales can take opposite branches of the orientation swap.
     */
    public static final Rect TOTE_PHONE_RECT = new Rect(65, 352, 684, 909);
    public static final int[] TOTE_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_PAD_RECT = new Rect(346, 733, 1172, 1476);
    public static final int[] TOTE_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect TOTE_LONG_PHONE_RECT = new Rect(126, 966, 1256, 1983);
    public static final int[] TOTE_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int EASEL_PAD_WIDTH = 1536;
    private static int EASEL_PAD_HEIGHT = 2048;
    public static final Rect EASEL_PHONE_RECT = new Rect(190, 365, 598, 936);
    /**
     * Easel corners mix positive and negative values. Like every corner array they are multiplied
     * by the scale before setPhoto receives them, so -49 becomes -70.56 at scale 1.44.
     */
    public static final int[] EASEL_PHONE_CORNERS = {0, 6, -18, 0, 0, -49, 20, -29};
    public static final Rect EASEL_PAD_RECT = new Rect(486, 559, 1109, 1431);
    public static final int[] EASEL_PAD_CORNERS = {0, 11, -26, 0, 0, -70, 27, -40};
    public static final Rect EASEL_LONG_PHONE_RECT = new Rect(310, 810, 1214, 2076);
    public static final int[] EASEL_LONG_PHONE_CORNERS = {0, 12, -42, 0, 0, -104, 42, -60};
    private static int CANVAS_PAD_WIDTH = 1536;
    private static int CANVAS_PAD_HEIGHT = 2048;
    public static final Rect CANVAS_PHONE_RECT = new Rect(153, 335, 580, 867);
    public static final int[] CANVAS_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect CANVAS_PAD_RECT = new Rect(444, 514, 1098, 1331);
    public static final int[] CANVAS_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect CANVAS_LONG_PHONE_RECT = new Rect(242, 730, 1204, 1938);
    public static final int[] CANVAS_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    private static int ORNAMENT_PAD_WIDTH = 1536;
    private static int ORNAMENT_PAD_HEIGHT = 2048;
    /**
     * The ornament rects are the smallest single photo areas here; the phone one is 206 by 294.
     * For ornaments, loadPhotoIntoView builds the edit helper from the view size rather than the
     * print size.
     */
    public static final Rect ORNAMENT_PHONE_RECT = new Rect(317, 741, 523, 1035);
    public static final int[] ORNAMENT_PHONE_CORNERS = {0, 6, -33, 0, 0, -59, 31, -36};
    public static final Rect ORNAMENT_PAD_RECT = new Rect(688, 1111, 1012, 1573);
    public static final int[] ORNAMENT_PAD_CORNERS = {0, 11, -52, 0, 0, -93, 48, -58};
    public static final Rect ORNAMENT_LONG_PHONE_RECT = new Rect(633, 1530, 1061, 2141);
    public static final int[] ORNAMENT_LONG_PHONE_CORNERS = {0, 16, -66, 0, 0, -115, 62, -66};
    private static int WOODEN_HEART_PAD_WIDTH = 1536;
    private static int WOODEN_HEART_PAD_HEIGHT = 2048;
    /**
     * Wooden-heart geometry is shared by showWoodenHeart and showWoodenHeartVariant, which are
     * screens 20 and 21.
     */
    public static final Rect WOODEN_HEART_PHONE_RECT = new Rect(84, 550, 657, 1081);
    public static final int[] WOODEN_HEART_PHONE_CORNERS = {9, 4, 9, 4, -38, 4, -41, 4};
    public static final Rect WOODEN_HEART_PAD_RECT = new Rect(320, 804, 1221, 1638);
    public static final int[] WOODEN_HEART_PAD_CORNERS = {16, 8, 16, 8, -56, 8, -58, 8};
    public static final Rect WOODEN_HEART_LONG_PHONE_RECT = new Rect(150, 1263, 1280, 2318);
    public static final int[] WOODEN_HEART_LONG_PHONE_CORNERS = {19, 4, 25, 4, -78, 4, -71, 4};
    /**
     * Journal and grocery have no size constants of their own. Their show methods pair these rects
     * with the PHONE_*, PAD_* or LONG_PHONE_* sizes.
     */
    public static final Rect JOURNAL_PHONE_RECT = new Rect(120, 440, 600, 1092);
    public static final int[] JOURNAL_PHONE_CORNERS = {-37, 0, 0, -25, 30, 0, 0, 28};
    public static final Rect JOURNAL_PAD_RECT = new Rect(350, 650, 1116, 1694);
    public static final int[] JOURNAL_PAD_CORNERS = {-60, 0, 0, -45, 50, 0, 0, 44};
    public static final Rect JOURNAL_LONG_PHONE_RECT = new Rect(209, 983, 1204, 2339);
    public static final int[] JOURNAL_LONG_PHONE_CORNERS = {-74, 0, 0, -52, 64, 0, 0, 57};
    public static final Rect GROCERY_PHONE_RECT = new Rect(171, 699, 532, 1131);
    public static final int[] GROCERY_PHONE_CORNERS = {0, 0, -27, 13, -15, -12, 0, -29};
    public static final Rect GROCERY_PAD_RECT = new Rect(417, 1043, 1092, 1790);
    public static final int[] GROCERY_PAD_CORNERS = {0, 0, -48, 21, -48, -24, 0, -51};
    public static final Rect GROCERY_LONG_PHONE_RECT = new Rect(260, 1516, 1108, 2456);
    public static final int[] GROCERY_LONG_PHONE_CORNERS = {0, 0, -40, 24, -40, 0, 0, -56};
    /**
     * These are the puzzle rotations. Index 0 goes to the large piece, which showPuzzlePieces
     * places first with the whole photo. Indices 1 to 6 go to the pieces cut from the cropped
     * photo. Each PUZZLE_*_PIECES array also has seven rects, indexed the same way.
     */
    public static final float[] PUZZLE_PIECE_ROTATIONS = {19.0F, -68.0F, 53.0F, -18.0F, 0.0F, -51.5F, 50.5F};
    /**
     * The phone puzzle rect starts at x = -1, one pixel left of the background's edge. After the
     * bleed shift and scaling, the photo view's left margin is therefore negative.
     */
    public static final Rect PUZZLE_PHONE_RECT = new Rect(-1, 648, 604, 1122);
    public static final int[] PUZZLE_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The first piece rect is large, 325 by 246, and the other six are 54 by 52. showPuzzlePieces
     * relies on index 0 being the big piece.
     */
    public static final Rect[] PUZZLE_PHONE_PIECES = {new Rect(431, 529, 756, 775), new Rect(421, 1092, 475, 1144),
            new Rect(533, 1077, 587, 1129), new Rect(637, 1031, 691, 1083), new Rect(687, 1006, 741, 1058),
            new Rect(646, 964, 700, 1016), new Rect(656, 911, 710, 963)};
    public static final Rect PUZZLE_PAD_RECT = new Rect(288, 1013, 1140, 1680);
    public static final int[] PUZZLE_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] PUZZLE_PAD_PIECES = {new Rect(907, 838, 1348, 1190), new Rect(888, 1640, 963, 1721),
            new Rect(1045, 1617, 1120, 1689), new Rect(1192, 1553, 1267, 1625), new Rect(1260, 1519, 1335, 1591),
            new Rect(1205, 1457, 1280, 1529), new Rect(1219, 1382, 1294, 1454)};
    public static final Rect PUZZLE_LONG_PHONE_RECT = new Rect(29, 1416, 1158, 2303);
    public static final int[] PUZZLE_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] PUZZLE_LONG_PHONE_PIECES = {new Rect(842, 1190, 1440, 1665), new Rect(819, 2251, 928, 2356),
            new Rect(1028, 2217, 1137, 2322), new Rect(1224, 2129, 1333, 2234), new Rect(1317, 2083, 1426, 2188),
            new Rect(1238, 2003, 1347, 2108), new Rect(1257, 1905, 1366, 2010)};
    /**
     * Three rotations, one per magnet. showMagnet loops over this array's length and indexes
     * MAGNET_*_RECTS with the same index, so each rect array needs at least three entries; all
     * three arrays here have exactly three.
     */
    public static final float[] MAGNET_ROTATIONS = {-7.2F, 4.6F, 6.1F};
    public static final int[] MAGNET_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each magnet rect gets its own CustomPhotoView. The third phone rect is 303 by 202, wider
     * than tall, while the first two are taller than wide, so orientation swaps can differ between
     * magnets.
     */
    public static final Rect[] MAGNET_PHONE_RECTS = {new Rect(259, 440, 474, 765), new Rect(567, 610, 776, 908),
            new Rect(217, 844, 520, 1046)};
    public static final int[] MAGNET_PAD_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] MAGNET_PAD_RECTS = {new Rect(553, 565, 906, 1090), new Rect(1015, 616, 1358, 1114),
            new Rect(503, 1192, 1107, 1531)};
    public static final int[] MAGNET_LONG_PHONE_CORNERS = {0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect[] MAGNET_LONG_PHONE_RECTS = {new Rect(417, 788, 903, 1510), new Rect(993, 987, 1456, 1668),
            new Rect(373, 1750, 1064, 2216)};
    /**
     * Background image view. Every product show method and setupDefaultImageSize set its width to
     * the screen width and its height to keep the background's aspect ratio.
     */
    private ImageView fullImageView;
    /**
     * bannerImageView is the banner view for most screens. bannerNoMarginImageView serves image
     * banners on the mug screen and all banners on the journal, grocery, puzzle, tile and blanket
     * screens. resizeBanner adds a top margin only when the current upsell defines one.
     */
    private ImageView bannerImageView;
    private ImageView bannerNoMarginImageView;
    /**
     * Read from the "PayMethod" extra in onCreate, and null when that extra is absent. It is only
     * used when handlePayResponse forwards a successful payment to OrderConfirmActivity.
     */
    protected CheckoutFactory.PaymentMethod payMethod;
    /**
     * Options for the photos that loadPhotoIntoView decodes, built once in onCreate. The
     * background and banner loads go through other calls with their own settings.
     */
    DisplayOptions displayOptions;
    /**
     * Assigned only in the product branch of onCreate, before the show-method switch. That order
     * is what lets every product show method set the button's text and tint.
     */
    TextCapWordsButton personalizeButton;
    TextView noThanksText;
    /**
     * Parent of the live banner that showPlate builds. loadLiveBanner adds its banner to
     * frame_layout instead.
     */
    private RelativeLayout bannerLayout;
    private CustomPhotoView photoView;
    /**
     * Receives the CustomPhotoViews created at run time for the magnets and the puzzle pieces.
     */
    private FrameLayout pieceFrameLayout;
    private View controlsLayout;
    /**
     * Pixel size of the current background. Each show method and setupDefaultImageSize set it, and
     * it is the divisor for both the view height and the photo scale, so it must be non-zero
     * before either is computed.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * Shared geometry for loadPhotoIntoView. The show method sets it synchronously, and the
     * background's load callback reads it later.
     */
    private Rect photoRect;
    private int[] cornerOffsets;
    /**
     * Set only by showMagnet and showPuzzle. showPuzzlePieces reads entries 0 onward, and
     * showMagnet reads entries 0 to 2.
     */
    private Rect[] pieceRects;
    /**
     * Created lazily by showProgressDialog and reset to null by hideProgressDialog, so each
     * submission gets a fresh dialog.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Overwritten in onCreate from the extra, which defaults to -1. Several click handlers read it
     * again later to pick targets or tracking.
     */
    private int screenType = 0;
    /**
     * Stays CHECKOUT unless the holiday-card or stamp welcome reads an "INTENT_PARAM_FROM" extra.
     * In those two welcomes, LEFT_DRAWER makes a decline simply finish.
     */
    private UpsellSource source = UpsellSource.CHECKOUT;
    /**
     * Read from "INTENT_PARAM_FROM_MYDEALS" and forwarded to the next activities. In
     * goToNextUpsell it makes a product other than the card or stamp finish instead of showing the
     * next upsell.
     */
    protected boolean fromMyDeals = false;
    /**
     * Filled from the default display in onCreate before any sizing. widthPixels is the screen
     * width every show method lays the background out to.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Rotation given to the main photo. It stays 0 except on the puzzle screen, where showPuzzle
     * sets -12.
     */
    private float photoRotation = 0.0F;

    /**
     * Reads the extras, finds the views and builds displayOptions, then branches once on
     * screenType. The holiday-card and no-thanks branches wire their controls inline. The product
     * branch exits early without a current upsell, wires personalize and no-thanks, and runs the
     * product's show method. Only after that does it apply the template button colour and text, so
     * those take precedence over the show method's.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalrolix.fpfr.R.layout.fp_activity_holidaycard_fullscreen_image);
        // Returns false so touches still reach the child views. Each first finger down only
        // re-hides the status bar through JsonUtils.
        findViewById(com.zalrolix.fpfr.R.id.root_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    Logger.d(TAG, "onBackground image touch DOWN");
                    JsonUtils.hideStatusBar(FPFullScreenImageActivity.this);
                }
                return false;
            }
        });
        if (getIntent() != null) {
            // The extra is cast to PaymentMethod and stays null when it is absent.
            payMethod = (CheckoutFactory.PaymentMethod) getIntent().getSerializableExtra("PayMethod");
        }
        // A missing extra yields -1. That is outside 0, 19 and the product numbers, so it lands in
        // the no-thanks image branch.
        this.screenType = getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        fullImageView = (ImageView) findViewById(com.zalrolix.fpfr.R.id.image_full_screen);
        bannerImageView = (ImageView) findViewById(com.zalrolix.fpfr.R.id.image_banner);
        bannerNoMarginImageView = (ImageView) findViewById(com.zalrolix.fpfr.R.id.image_banner_nomargintop);
        bannerLayout = (RelativeLayout) findViewById(com.zalrolix.fpfr.R.id.banner_layout);
        photoView = (CustomPhotoView) findViewById(com.zalrolix.fpfr.R.id.image_photo);
        // Both views start hidden. Product show methods make the photo or banner visible as
        // needed, and the tile, blanket and magnet screens leave the main photo hidden.
        bannerImageView.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        controlsLayout = findViewById(com.zalrolix.fpfr.R.id.layout_ctrls);
        pieceFrameLayout = (FrameLayout) findViewById(com.zalrolix.fpfr.R.id.piece_frame_layout);
        // This must run before setupDefaultImageSize or any show method, because they all read
        // displayMetrics.widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, and
        // IN_SAMPLE_POWER_OF_2 decodes at a power-of-two subsample. Nothing is cached on disk.
        // showFrame's background load uses separate ARGB_8888 options.
        displayOptions = new DisplayOptions.Builder().showImageOnLoading(com.zalrolix.fpfr.R.drawable.ic_empty)
                .showImageOnFail(com.zalrolix.fpfr.R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(false)
                .considerExifParams(false).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new ImageDisplayer()).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
        if (screenType == 0) {
            // A missing extra leaves source at CHECKOUT.
            Serializable serializableExtra = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
            if (serializableExtra != null) {
                this.source = (UpsellSource) serializableExtra;
            }
            // The notice preference is set to true only when the string lookup returns null and
            // the page did not come from the left drawer. A left-drawer visit writes false
            // instead, so the two writes never both happen on one visit.
            if (PreferenceStore.instance().getString("holidaycard_notice", null) == null
                    && UpsellSource.LEFT_DRAWER != this.source) {
                PreferenceStore.instance().putBoolean("holidaycard_notice", true);
            }
            if (UpsellSource.LEFT_DRAWER == this.source) {
                PreferenceStore.instance().putBoolean("holidaycard_notice", false);
            }
            // Only a checkout visit counts as a shown upsell here. The product branch marks every
            // visit.
            if (source != null && source == UpsellSource.CHECKOUT) {
                UpsellManager.getInstance().markUpsellShown();
            }
            // Records that the welcome was shown and stores 4 as the last click for the current
            // holiday id. Declining later overwrites that value with 1.
            HomeState.setCheckoutClicked(true);
            MDCardCacheManager.getInstance().setPCUShown(true);
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
            setupDefaultImageSize();
            int width = this.imageWidth;
            int height = this.imageHeight;
            // Halving applies only to the requested decode size, not to the view size. A long
            // phone asks for 720 by 1480 instead of 1440 by 2960.
            if (PurpleRainApp.useHalfSizeImages) {
                width /= 2;
                height /= 2;
            }
            // The local hcpcu_screen0 drawable goes in the argument slot where the other load
            // calls pass -1.
            ImageLoader.getInstance()
                    .loadImage(HolidayCardConfig.getPcu_infoImageUrl(),
                    new ImageSize(width, height), fullImageView, com.zalrolix.fpfr.R.drawable.hcpcu_screen0, null);
            controlsLayout.setVisibility(View.VISIBLE);
            Button button = (Button) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.button_personalize);
            // Config colours are applied only when non-empty; otherwise the layout's own tint and
            // text colour stay.
            if (!TextUtils.isEmpty(HolidayCardConfig.getPcu_welcome_btn_color())) {
                ViewCompat.setBackgroundTintList(button,
                        ColorStateList.valueOf(JsonUtils.colorWithHexString(HolidayCardConfig.getPcu_welcome_btn_color())));
            }
            if (!TextUtils.isEmpty(HolidayCardConfig.getPcu_welcome_btn_text_color())) {
                button.setTextColor(JsonUtils.colorWithHexString(HolidayCardConfig.getPcu_welcome_btn_text_color()));
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the card editor with INTENT_PARAM_HAS_SCREEN_0 set and the original
                    // source and MyDeals flag. It then finishes, so this welcome page does not
                    // stay underneath.
                    Intent intent = new Intent(FPFullScreenImageActivity.this, MDHolidayCardActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", FPFullScreenImageActivity.this.source);
                    intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", FPFullScreenImageActivity.this.fromMyDeals);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    FPFullScreenImageActivity.this.startActivity(intent);
                    FPFullScreenImageActivity.this.finish();
                }
            });
            noThanksText = (TextView) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.txt_nothanks);
            if (!TextUtils.isEmpty(HolidayCardConfig.getPcu_welcome_no_thanks_color())) {
                noThanksText.setTextColor(JsonUtils.colorWithHexString(HolidayCardConfig.getPcu_welcome_no_thanks_color()));
            }
            // Paint.setFlags replaces every flag with the underline flag, which clears
            // anti-aliasing. The next call turns anti-aliasing back on, so these two lines must
            // stay in this order.
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The checks run in order. A left-drawer visit just closes, and an enabled
                        // chain with another upsell moves on. Otherwise the decline is recorded
                        // and the first cart order opens in OrderConfirmActivity.
                        if (FPFullScreenImageActivity.this.source == UpsellSource.LEFT_DRAWER) {
                            FPFullScreenImageActivity.this.finish();
                        } else if (UpsellSession.getInstance().isChainEnabled()
                                && UpsellManager.getInstance().hasNextUpsell()) {
                            FPFullScreenImageActivity.this.goToNextUpsell();
                        } else {
                            MDCardCacheManager.getInstance()
                                    .setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);
                            // Same notice rule as on entry: the flag is written only if still
                            // unset and the visit is not from the drawer.
                            if (PreferenceStore.instance().getString("holidaycard_notice", null) == null
                                    && FPFullScreenImageActivity.this.source != UpsellSource.LEFT_DRAWER) {
                                PreferenceStore.instance().putBoolean("holidaycard_notice", true);
                            }
                            try {
                                String shippingMethod = Cart.getInstance().getShippingMethod();
                                LinkedList<Cart.OrderEntry> list = Cart.getInstance().getOrderList();
                                // With no order in the cart the click returns without finishing,
                                // so the page stays up.
                                if (list == null || list.size() <= 0) {
                                    return;
                                }
                                Cart.OrderEntry order = list.get(0);
                                Intent intent = new Intent(FPFullScreenImageActivity.this, OrderConfirmActivity.class);
                                intent.putExtra("orderInfo", order.getOrderInfo());
                                intent.putExtra("OrderSummary", order.getShoppingCart());
                                intent.putExtra("ShippingMethod", shippingMethod);
                                intent.putExtra("PayMethod", order.getPayMethod());
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                FPFullScreenImageActivity.this.startActivity(intent);
                                // The transition is set right after startActivity so it applies to
                                // that launch.
                                FPFullScreenImageActivity.this.overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right,
                                        com.zalrolix.fpfr.R.anim.no_animation);
                                FPFullScreenImageActivity.this.finish();
                            } catch (Exception ex) {
                                ErrorReporter.sendExceptionToGA(ex);
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception in the handler is reported through ErrorReporter, and the
                        // page stays open.
                        ErrorReporter.sendExceptionToGA(ex);
                    }
                }
            });
            // Called from the main thread, runOnUiThread runs the runnable immediately, so the
            // dialog opens during onCreate. It is skipped for MyDeals visits, drawer visits and
            // entries that are not normal.
            if (!fromMyDeals && this.source != UpsellSource.LEFT_DRAWER
                    && UpsellSource.isNormal(UpsellManager.getInstance().getEntry())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpsellManager.showConfirmationDlg(FPFullScreenImageActivity.this);
                    }
                });
            }
        } else if (screenType == 19) {
            // Screen 19 has its own setup method, which follows the same structure as screen 0.
            showStampWelcome();
        } else if (screenType != 2 && screenType != 3 && screenType != 4 && screenType != 5 && screenType != 6
                && screenType != 8 && screenType != 9 && screenType != 10 && screenType != 11
                && screenType != 12 && screenType != 20 && screenType != 21 && screenType != 13 && screenType != 14
                && screenType != 15 && screenType != 16 && screenType != 18
                && screenType != 7 && screenType != 17 && screenType != 22) {
            // Reached for any screen number other than 0, 19, 2 to 18 and 20 to 22, such as the -1
            // default or the -1 that screenOf returns for unlisted products.
            setupDefaultImageSize();
            // INVISIBLE keeps the controls' layout space but hides them, leaving the image as the
            // only tap target.
            controlsLayout.setVisibility(View.INVISIBLE);
            // This branch requests a fixed 750 by 1334, or 375 by 667 at half size, on every
            // device. The view itself was sized for the device type by setupDefaultImageSize just
            // above.
            int width = 750;
            int height = 1334;
            if (PurpleRainApp.useHalfSizeImages) {
                width = 375;
                height = 667;
            }
            ImageLoader.getInstance()
                    .loadImage(HolidayCardConfig.getPcu_nothanksImageUrl(),
                    new ImageSize(width, height), fullImageView, -1, null);
            fullImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drawer visits close. Every other source goes to confirmation for the first
                    // cart order, or stays put if there is none.
                    if (FPFullScreenImageActivity.this.source == UpsellSource.LEFT_DRAWER) {
                        FPFullScreenImageActivity.this.finish();
                    } else {
                        try {
                            String shippingMethod = Cart.getInstance().getShippingMethod();
                            LinkedList<Cart.OrderEntry> list = Cart.getInstance().getOrderList();
                            if (list == null || list.size() <= 0) {
                                return;
                            }
                            Cart.OrderEntry order = list.get(0);
                            Intent intent = new Intent(FPFullScreenImageActivity.this, OrderConfirmActivity.class);
                            intent.putExtra("orderInfo", order.getOrderInfo());
                            intent.putExtra("OrderSummary", order.getShoppingCart());
                            intent.putExtra("ShippingMethod", shippingMethod);
                            intent.putExtra("PayMethod", order.getPayMethod());
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            FPFullScreenImageActivity.this.startActivity(intent);
                            FPFullScreenImageActivity.this.overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right,
                                    com.zalrolix.fpfr.R.anim.no_animation);
                            FPFullScreenImageActivity.this.finish();
                        } catch (Exception ex) {
                            ErrorReporter.sendExceptionToGA(ex);
                        }
                    }
                }
            });
        } else {
            // Every later call in this branch dereferences getCurrentUpsell(). Without a current
            // upsell the activity closes before touching any view.
            if (UpsellManager.getInstance().getCurrentUpsell() == null) {
                finish();
                return;
            }
            findViewById(com.zalrolix.fpfr.R.id.frame_layout).setBackgroundColor(16645630);
            personalizeButton = (TextCapWordsButton) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.button_personalize);
            // Word capitalisation is turned off for NL, BE and FR, and for US with Spanish; every
            // other locale keeps the button's default.
            if (!LocaleUtils.isNL() && !LocaleUtils.isBE() && !LocaleUtils.isFR()) {
                if (LocaleUtils.isUS() && LocaleUtils.isLaunguageES()) {
                    personalizeButton.setTextCapWords(false);
                }
            } else {
                personalizeButton.setTextCapWords(false);
            }
            personalizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Screens 3, 10 and 13 open FPUpsellTemplateActivity, and all other product
                    // screens open FPUpsellActivity; for example, screen 2 goes to
                    // FPUpsellActivity. The order info, summary, pay method and product extras
                    // pass unchanged from this activity's intent. The shipping method is read
                    // fresh from Cart.
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    int currentScreen = FPFullScreenImageActivity.this.screenType;
                    Intent intent;
                    if (currentScreen != 3) {
                        if (currentScreen != 10 && currentScreen != 13) {
                            intent = new Intent(FPFullScreenImageActivity.this, FPUpsellActivity.class);
                        } else {
                            intent = new Intent(FPFullScreenImageActivity.this, FPUpsellTemplateActivity.class);
                        }
                    } else {
                        intent = new Intent(FPFullScreenImageActivity.this, FPUpsellTemplateActivity.class);
                    }
                    intent.putExtra("orderInfo", FPFullScreenImageActivity.this.getIntent().getStringExtra("orderInfo"));
                    intent.putExtra("OrderSummary",
                            FPFullScreenImageActivity.this.getIntent().getSerializableExtra("OrderSummary"));
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", FPFullScreenImageActivity.this.fromMyDeals);
                    intent.putExtra("PayMethod",
                            FPFullScreenImageActivity.this.getIntent().getSerializableExtra("PayMethod"));
                    intent.putExtra("INTENT_PARAM_PRODUCT",
                            FPFullScreenImageActivity.this.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    FPFullScreenImageActivity.this.startActivity(intent);
                    FPFullScreenImageActivity.this.finish();
                }
            });
            noThanksText = (TextView) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.txt_nothanks);
            // The colour comes from the first template and is applied only when the template list
            // exists, is non-empty and that template has a colour.
            if (UpsellManager.getInstance().getCurrentUpsell().getTemplates() != null
                    && UpsellManager.getInstance().getCurrentUpsell().getTemplates().size() > 0
                    && !TextUtils.isEmpty(UpsellManager.getInstance().getCurrentUpsell().getTemplates().get(0)
                    .getNoThanksColor())) {
                noThanksText.setTextColor(JsonUtils.colorWithHexString(UpsellManager.getInstance()
                        .getCurrentUpsell().getTemplates().get(0).getNoThanksColor()));
            }
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A mug decline is tracked first, before any navigation. The reply is only
                        // logged, and errors are ignored.
                        if (FPFullScreenImageActivity.this.screenType == 10) {
                            JallaTorApi.getsInstance()
                                    .trackMugs("no_thanks", new JallaTorApi.ApiCallback() {
                                @Override
                                public void onSuccess(JSONObject object) {
                                    Logger.d("urlTrackMugs", object != null ? object.toString() : "");
                                }

                                @Override
                                public void onError(JSONObject object) {}
                            });
                        }
                        // A chained session with another upsell moves on; otherwise the entry type
                        // decides. A null type throws NullPointerException from the string switch,
                        // and the outer catch reports it.
                        if (UpsellSession.getInstance().isChainEnabled() && UpsellManager.getInstance().hasNextUpsell()) {
                            FPFullScreenImageActivity.this.goToNextUpsell();
                        } else {
                            String entryType = UpsellManager.getInstance().getEntry().getType();
                            switch (entryType) {
                                case "deeplink":
                                    // A deep-link decline clears the pending upsell and closes the
                                    // page. On the mug, magnet and blanket screens only, it first
                                    // removes the upsell items and saves the cart when the cart
                                    // holds that product.
                                    UpsellManager.getInstance().clearPendingUpsell();
                                    if (FPFullScreenImageActivity.this.screenType == 10
                                            && Cart.getInstance().containsProduct(
                                            UpsellManager.getInstance().getProduct(ProductType.MUG))) {
                                        Cart.getInstance().removeUpsellItems();
                                        Cart.getInstance().saveCart();
                                    }
                                    if (FPFullScreenImageActivity.this.screenType == 16
                                            && Cart.getInstance().containsProduct(
                                            UpsellManager.getInstance().getProduct(ProductType.MAGNET))) {
                                        Cart.getInstance().removeUpsellItems();
                                        Cart.getInstance().saveCart();
                                    }
                                    if (FPFullScreenImageActivity.this.screenType == 18
                                            && Cart.getInstance().containsProduct(
                                            UpsellManager.getInstance().getProduct(ProductType.BLANKET))) {
                                        Cart.getInstance().removeUpsellItems();
                                        Cart.getInstance().saveCart();
                                    }
                                    FPFullScreenImageActivity.this.finish();
                                    break;
                                case "drawer":
                                case "normal":
                                    // Drawer and normal entries look at orderInfo.orderID in the
                                    // first cart order. An empty id sends the order straight to
                                    // OrderConfirmActivity; any other value submits through
                                    // UpsellManager. Malformed or incomplete JSON throws, and the
                                    // outer catch reports it.
                                    String shippingMethod = Cart.getInstance().getShippingMethod();
                                    LinkedList<Cart.OrderEntry> list = Cart.getInstance().getOrderList();
                                    if (list == null || list.size() <= 0) {
                                        return;
                                    }
                                    Cart.OrderEntry order = list.get(0);
                                    if (TextUtils.isEmpty(new JSONObject(order.getOrderInfo()).getJSONObject("orderInfo")
                                            .getString("orderID"))) {
                                        Intent intent = new Intent(FPFullScreenImageActivity.this,
                                                OrderConfirmActivity.class);
                                        intent.putExtra("orderInfo", order.getOrderInfo());
                                        intent.putExtra("OrderSummary", order.getShoppingCart());
                                        intent.putExtra("ShippingMethod", shippingMethod);
                                        intent.putExtra("PayMethod", order.getPayMethod());
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        FPFullScreenImageActivity.this.startActivity(intent);
                                        FPFullScreenImageActivity.this.overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right,
                                                com.zalrolix.fpfr.R.anim.no_animation);
                                        FPFullScreenImageActivity.this.finish();
                                    } else {
                                        // The callback shows the progress dialog in onComplete. In
                                        // onResult it hides the dialog before handlePayResponse
                                        // reads the reply.
                                        UpsellManager.getInstance().submitOrder(new UpsellManager.UpsellCallback() {
                                            @Override
                                            public void onComplete() {
                                                FPFullScreenImageActivity.this.showProgressDialog();
                                            }

                                            @Override
                                            public void onResult(JSONObject object) {
                                                FPFullScreenImageActivity.this.hideProgressDialog();
                                                FPFullScreenImageActivity.this.handlePayResponse(object);
                                            }
                                        });
                                    }
                                    break;
                                // Any other entry type does nothing, and the page remains.
                                default:
                                    break;
                            }
                        }
                    } catch (Exception ex) {
                        ErrorReporter.sendExceptionToGA(ex);
                    }
                }
            });
            // Runs after personalizeButton and noThanksText are wired, because the show methods
            // set the button's text and tint.
            switch (this.screenType) {
                case 2:
                    showTShirt();
                    break;
                case 3:
                    showPillow();
                    break;
                case 4:
                    showPlate();
                    break;
                case 5:
                    showFrame();
                    break;
                case 6:
                    showPoster();
                    break;
                case 7:
                    showTote();
                    break;
                case 8:
                    showEasel();
                    break;
                case 9:
                    showCanvas();
                    break;
                case 10:
                    showMug();
                    break;
                case 11:
                    break;
                case 12:
                    showOrnament();
                    break;
                case 13:
                    showJournal();
                    break;
                case 14:
                    showGrocery();
                    break;
                case 15:
                    showPuzzle();
                    break;
                case 16:
                    showMagnet();
                    break;
                case 17:
                    showTile();
                    break;
                case 18:
                    showBlanket();
                    break;
                case 20:
                    showWoodenHeart();
                    break;
                case 21:
                    showWoodenHeartVariant();
                    break;
                case 22:
                    showMask();
                    break;
                default:
                    setupDefaultImageSize();
                    break;
            }
            // Runs after the show method, so a template button colour or text replaces the show
            // method's. Screen 2 is excluded and keeps the T-shirt text and tint.
            if (UpsellManager.getInstance().getCurrentUpsell().getTemplates() != null
                    && UpsellManager.getInstance().getCurrentUpsell().getTemplates().size() > 0 && this.screenType != 2) {
                String buttonColor = UpsellManager.getInstance().getCurrentUpsell().getTemplates().get(0)
                        .getButtonColor();
                if (!TextUtils.isEmpty(buttonColor)) {
                    ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(JsonUtils.colorWithHexString(buttonColor)));
                }
                String buttonText = UpsellManager.getInstance().getCurrentUpsell().getTemplates().get(0)
                        .getButtonText();
                if (!TextUtils.isEmpty(buttonText)) {
                    personalizeButton.setText(buttonText);
                }
            }
            // Unlike screen 0, this checks neither fromMyDeals nor the source before opening the
            // dialog.
            if (UpsellSource.isNormal(UpsellManager.getInstance().getEntry())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpsellManager.showConfirmationDlg(FPFullScreenImageActivity.this);
                    }
                });
            }
            // Every product visit that gets this far is marked as shown.
            UpsellManager.getInstance().markUpsellShown();
        }
    }

    /**
     * Mirrors the holiday-card welcome for the ink stamp. It reads the source, marks the upsell
     * and the cache, loads the stamp info image and picks an A/B banner. Personalize opens
     * MDSelfInkStampActivity, and the no-thanks path also loads the next upsell.
     */
    private void showStampWelcome() {
        Serializable serializableExtra = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
        if (serializableExtra != null) {
            this.source = (UpsellSource) serializableExtra;
        }
        if (source != null && source == UpsellSource.CHECKOUT) {
            UpsellManager.getInstance().markUpsellShown();
        }
        HomeState.setCheckoutClicked(true);
        InkStampCardCache.getInstance().setPCUShown(true);
        InkStampCardCache.getInstance()
                .setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
        setupDefaultImageSize();
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        ImageLoader.getInstance()
                .loadImage(StampConfig.getPcu_infoImageUrl(),
                new ImageSize(width, height), fullImageView, -1, null);
        controlsLayout.setVisibility(View.VISIBLE);
        String stampBannerUrl;
        // The baseline variation of "stamp_price" shows banner A; any other variation shows banner
        // B.
        if (FPABTestRepository.isVariationBaseline("stamp_price")) {
            stampBannerUrl = StampConfig.getBannerAUrl();
        } else {
            stampBannerUrl = StampConfig.getBannerBUrl();
        }
        if (!TextUtils.isEmpty(stampBannerUrl)) {
            // Every "%@" in the configured URL becomes "_welcome", so a URL ending in
            // "banner%@.png" becomes one ending in "banner_welcome.png".
            String bannerUrl = stampBannerUrl.replace("%@", "_welcome");
            // A URL ending in jpg, jpeg or png is loaded as an image, and anything else is fetched
            // as live-banner JSON. The check is case-sensitive, so ".PNG" takes the live path.
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
                bannerImageView.setVisibility(View.GONE);
                bannerNoMarginImageView.setVisibility(View.GONE);
                loadLiveBanner(bannerUrl);
            } else {
                bannerImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance()
                        .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                        (url, view, bitmap) -> onStampBannerLoaded(url, view, bitmap));
            }
        }
        Button button = (Button) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.button_personalize);
        // The stamp label replaces the layout's text before the config colours are applied.
        button.setText(com.zalrolix.fpfr.R.string.TEXT_PERSONALIZE_INK_STAMP);
        if (!TextUtils.isEmpty(StampConfig.getPcu_welcome_btn_color())) {
            ViewCompat.setBackgroundTintList(button,
                    ColorStateList.valueOf(JsonUtils.colorWithHexString(StampConfig.getPcu_welcome_btn_color())));
        }
        if (!TextUtils.isEmpty(StampConfig.getPcu_welcome_btn_text_color())) {
            button.setTextColor(JsonUtils.colorWithHexString(StampConfig.getPcu_welcome_btn_text_color()));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FPFullScreenImageActivity.this, MDSelfInkStampActivity.class);
                intent.putExtra("INTENT_PARAM_FROM", FPFullScreenImageActivity.this.source);
                intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                intent.putExtra("INTENT_PARAM_FROM_MYDEALS", FPFullScreenImageActivity.this.fromMyDeals);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                FPFullScreenImageActivity.this.startActivity(intent);
                FPFullScreenImageActivity.this.finish();
            }
        });
        noThanksText = (TextView) controlsLayout.findViewById(com.zalrolix.fpfr.R.id.txt_nothanks);
        if (!TextUtils.isEmpty(StampConfig.getPcu_welcome_no_thanks_color())) {
            noThanksText.setTextColor(JsonUtils.colorWithHexString(StampConfig.getPcu_welcome_no_thanks_color()));
        }
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Same order as screen 0's decline, but with the stamp cache and a notice key
                    // mapped through InkStampTracking.
                    if (FPFullScreenImageActivity.this.source == UpsellSource.LEFT_DRAWER) {
                        FPFullScreenImageActivity.this.finish();
                    } else if (UpsellSession.getInstance().isChainEnabled() && UpsellManager.getInstance().hasNextUpsell()) {
                        FPFullScreenImageActivity.this.goToNextUpsell();
                    } else {
                        InkStampCardCache.getInstance().setLastClicked(InkStampTemplateManager.getHolidayId(), 1);
                        // The stamp flow keeps its notice flag under a key mapped by
                        // InkStampTracking, apart from the holiday card's key.
                        if (PreferenceStore.instance()
                                .getString(InkStampTracking.getInstance()
                                .getKey("holidaycard_notice"), null) == null && FPFullScreenImageActivity.this.source
                                != UpsellSource.LEFT_DRAWER) {
                            PreferenceStore.instance()
                                    .putBoolean(InkStampTracking.getInstance()
                                    .getKey("holidaycard_notice"), true);
                        }
                        try {
                            String shippingMethod = Cart.getInstance().getShippingMethod();
                            LinkedList<Cart.OrderEntry> list = Cart.getInstance().getOrderList();
                            // An empty order list returns from the handler here, so loadNextUpsell
                            // below is skipped. An exception in this block is reported, and
                            // loadNextUpsell still runs.
                            if (list == null || list.size() <= 0) {
                                return;
                            }
                            Cart.OrderEntry order = list.get(0);
                            Intent intent = new Intent(FPFullScreenImageActivity.this, OrderConfirmActivity.class);
                            intent.putExtra("orderInfo", order.getOrderInfo());
                            intent.putExtra("OrderSummary", order.getShoppingCart());
                            intent.putExtra("ShippingMethod", shippingMethod);
                            intent.putExtra("PayMethod", order.getPayMethod());
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            FPFullScreenImageActivity.this.startActivity(intent);
                            FPFullScreenImageActivity.this.overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right,
                                    com.zalrolix.fpfr.R.anim.no_animation);
                            FPFullScreenImageActivity.this.finish();
                        } catch (Exception ex) {
                            ErrorReporter.sendExceptionToGA(ex);
                        }
                        // Runs after the confirmation screen has been started, with a null
                        // argument.
                        UpsellManager.getInstance().loadNextUpsell(null);
                    }
                } catch (Exception ex) {
                    ErrorReporter.sendExceptionToGA(ex);
                }
            }
        });
        // Same dialog conditions as the holiday-card welcome: not from MyDeals, not from the
        // drawer, and a normal entry.
        if (!fromMyDeals && this.source != UpsellSource.LEFT_DRAWER
                && UpsellSource.isNormal(UpsellManager.getInstance().getEntry())) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpsellManager.showConfirmationDlg(FPFullScreenImageActivity.this);
                }
            });
        }
    }

    /**
     * Hands the loaded stamp banner to resizeBanner so it spans the screen width.
     */
    private void onStampBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * setIntent makes getIntent return the new extras, and recreate runs onCreate again with them.
     * Without setIntent, the recreated page would still read the old screen number.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /**
     * Sets the device's default background size and sizes fullImageView to the screen width. The
     * height is the integer width * imageHeight / imageWidth: a 1080-px phone gets 1080 * 1334 /
     * 750 = 1920, truncated from 1920.96.
     */
    private void setupDefaultImageSize() {
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                imageWidth = PAD_WIDTH;
                imageHeight = PAD_HEIGHT;
                break;
            case PHONE_1x2:
                imageWidth = LONG_PHONE_WIDTH;
                imageHeight = LONG_PHONE_HEIGHT;
                break;
            default:
                imageWidth = PHONE_WIDTH;
                imageHeight = PHONE_HEIGHT;
                break;
        }
        // The cast needs fullImageView to sit in a FrameLayout; any other parent's params throw
        // ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * imageHeight / imageWidth;
        fullImageView.setLayoutParams(layoutParams);
    }

    /**
     * Decodes the cart item's photo at the rect's on-screen size. When it arrives, the view is
     * fitted to the rect plus print bleed, an edit helper is built from the first template's print
     * size, and the corners are scaled before everything goes to setPhoto. On screen 15 it then
     * cuts the puzzle pieces from the same bitmap.
     */
    private void loadPhotoIntoView(Cart.CartItem item, CustomPhotoView view, float scale, Rect rect, int[] corners,
            float rotation) {
        // The target size is the rect scaled to the screen. The phone canvas rect, 427 by 532,
        // requests 614 by 766 at scale 1.44.
        ImageSize size = new ImageSize((int) (rect.width() * scale), (int) (rect.height() * scale));
        ImageViewTarget target = new ImageViewTarget(size, ImageViewAware.fromImageView(view));
        // Uses the imageloader library's own ImageLoader with displayOptions, not the
        // com.zalrolix.common ImageLoader that loads backgrounds and banners.
        com.zalrolix.imageloader.ImageLoader.getInstance().displayImage(item.getUri(), target, displayOptions, new ImageLoadListener() {
            @Override
            public void onLoadingComplete(String uri, View loadedView, Bitmap bitmap) {
                // A null bitmap returns here, leaving the view as displayImage left it.
                if (bitmap == null) {
                    return;
                }
                // Template data is read when the photo arrives, not when loading started. An empty
                // template list throws IndexOutOfBoundsException inside this callback.
                List<UpsellTemplate> templates = UpsellManager.getInstance().getCurrentUpsell().getTemplates();
                int index = 0;
                UpsellTemplate template = templates.get(0);
                // Template width and height are strings parsed as floats, while pixel size and
                // bleed are numbers. The bleed is doubled to cover both sides.
                float secondSide = Float.parseFloat(template.getWidth());
                float heightValue = Float.parseFloat(template.getHeight());
                float pixelWidth = (float) template.getPixelWidth();
                float pixelHeight = (float) template.getPixelHeight();
                float bleedWidth = (float) (template.getBleedWidth() * 2.0);
                float bleedHeight = (float) (template.getBleedHeight() * 2.0);
                float firstSide;
                // swap the template orientation when it does not match the photo area
                if (rect.width() > rect.height() && pixelWidth < pixelHeight
                        || rect.width() < rect.height() && pixelWidth > pixelHeight) {
                    // Take a 427 by 532 portrait rect and a 3000 by 2000 template. firstSide takes
                    // the template height, the pixel sizes become 2000 by 3000, and the bleeds
                    // swap too. In both branches firstSide ends up as the side lying along the
                    // rect's width.
                    firstSide = heightValue;
                    float swappedPixel = pixelHeight;
                    pixelHeight = pixelWidth;
                    pixelWidth = swappedPixel;
                    float swappedBleed = bleedHeight;
                    bleedHeight = bleedWidth;
                    bleedWidth = swappedBleed;
                } else {
                    firstSide = secondSide;
                    secondSide = heightValue;
                }
                float bleedX;
                // A zero pixel size gives no bleed rather than the Infinity that float division
                // would produce.
                if (pixelWidth == 0.0F) {
                    bleedX = 0.0F;
                } else {
                    // Bleed is converted from template pixels to background pixels. A 427-wide
                    // rect with pixelWidth 2000 and a doubled bleed of 60 gets bleedX = 427 / 2000
                    // * 60 = 12.81.
                    bleedX = rect.width() / pixelWidth * bleedWidth;
                }
                float bleedY;
                if (pixelHeight == 0.0F) {
                    bleedY = 0.0F;
                } else {
                    bleedY = rect.height() / pixelHeight * bleedHeight;
                }
                // A view without layout params gets new wrap-content FrameLayout params, which the
                // next lines then fill.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                }
                // The view grows by the bleed and moves left and up by half of it, so the bleed is
                // split evenly. With left 153, bleedX 12.81 and scale 1.44, the width is (427 +
                // 12.81) * 1.44, truncated to 633. The left margin is (153 - 6.405) * 1.44,
                // truncated to 211.
                layoutParams.width = (int) ((rect.width() + bleedX) * scale);
                layoutParams.height = (int) ((rect.height() + bleedY) * scale);
                layoutParams.leftMargin = (int) ((rect.left - bleedX / 2.0F) * scale);
                layoutParams.topMargin = (int) ((rect.top - bleedY / 2.0F) * scale);
                view.setLayoutParams(layoutParams);
                // The size description takes the template's size name, the truncated area, and
                // both rounded and exact sides, in firstSide then secondSide order.
                UpsellSizeDescriptions.SizeDescription description = UpsellSizeDescriptions.createSizeDescription(template.getSizeName(),
                        (int) (firstSide * secondSide), Math.round(firstSide), Math.round(secondSide), firstSide,
                        secondSide, 105);
                float printWidth = description.width;
                float printHeight = description.height;
                // Journal, ornament and wooden heart pass the view size as both sizes to
                // createEditHelper. All other products pass the description's print size first.
                PhotoEditHelper helper = UpsellManager.getInstance().getCurrentUpsell().getProductType()
                        != ProductType.JOURNAL
                        && UpsellManager.getInstance().getCurrentUpsell().getProductType() != ProductType.ORNAMENT
                        && UpsellManager.getInstance().getCurrentUpsell().getProductType() != ProductType.WOODENHEART
                        ? item.createEditHelper(description.name, new EditSize(printWidth, printHeight),
                        new EditSize(layoutParams.width,
                        layoutParams.height), new PhotoEditHelper.ImageInfo(bitmap.getWidth(), bitmap.getHeight()), false)
                        : item.createEditHelper(description.name,
                        new EditSize(layoutParams.width,
                        layoutParams.height),
                        new EditSize(layoutParams.width,
                        layoutParams.height), new PhotoEditHelper.ImageInfo(bitmap.getWidth(), bitmap.getHeight()), false);
                // Copies each corner value multiplied by scale. The while loop with its break
                // covers every index of corners once, like a plain indexed for loop.
                float[] scaledCorners = new float[corners.length];
                while (true) {
                    int[] values = corners;
                    if (index >= values.length) {
                        break;
                    }
                    scaledCorners[index] = values[index] * scale;
                    index++;
                }
                // The photo fills the whole view, from 0,0 to its width and height, in FRAME_MODE
                // with the given rotation.
                view.setPhoto(helper, bitmap, new RectF(0.0F, 0.0F, layoutParams.width, layoutParams.height), rotation,
                        scaledCorners, CustomPhotoView.PhotoViewMode.FRAME_MODE);
                // Only the puzzle screen goes on to pieces. It reuses this helper and the bleed,
                // still in background pixels.
                if (FPFullScreenImageActivity.this.screenType == 15) {
                    FPFullScreenImageActivity.this.showPuzzlePieces(item, helper, new PointF(bleedX, bleedY), scale, bitmap);
                }
            }
        });
    }

    /**
     * Adds the large piece with the whole bitmap, then crops the bitmap to the region the main
     * photo shows. It cuts one small bitmap per PuzzleLayout.PIECE_ORIGINS entry from that crop.
     * Each piece goes in its own view at pieceRects[piece] with PUZZLE_PIECE_ROTATIONS[piece].
     * Those arrays have seven entries, so PIECE_ORIGINS may hold at most six.
     */
    private void showPuzzlePieces(Cart.CartItem item, PhotoEditHelper helper, PointF bleed, float scale, Bitmap bitmap) {
        pieceFrameLayout.setVisibility(View.VISIBLE);
        CustomPhotoView view = new CustomPhotoView(this);
        pieceFrameLayout.addView(view);
        // The big piece keeps the main photo's bleed and uses the template-based size description,
        // since isPiece is false.
        showPuzzlePiece(item, view, scale, pieceRects[0], new int[]{0, 0, 0, 0, 0, 0, 0, 0}, PUZZLE_PIECE_ROTATIONS[0],
                bleed, bitmap, false);
        PhotoEditHelper.ImageMeta meta = helper.getImageMeta();
        Matrix matrix = new Matrix(helper.getMatrix(meta));
        // The crop size is the photo view size minus the scaled bleed, divided by meta.scale. A
        // 633-px-wide view with 18.45 px of bleed and meta.scale 0.5 gives (633 - 18.45) / 0.5,
        // truncated to 1229.
        int cropWidth = (int) ((photoView.getLayoutParams().width - bleed.x * scale) / meta.scale);
        int cropHeight = (int) ((photoView.getLayoutParams().height - bleed.y * scale) / meta.scale);
        // The crop origin is the helper's translation less half the scaled bleed, divided by
        // meta.scale and made positive with Math.abs.
        int cropX = (int) Math.abs((meta.translateX - bleed.x * scale / 2.0F) / meta.scale);
        int cropY = (int) Math.abs((meta.translateY - bleed.y * scale / 2.0F) / meta.scale);
        // An origin beyond the bitmap resets to 0, and a size running past the edge is cut to what
        // remains. The helper's matrix is applied to the subset with filtering on.
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX > bitmap.getWidth() ? 0 : cropX,
                cropY > bitmap.getHeight() ? 0 : cropY,
                cropWidth + cropX > bitmap.getWidth() ? bitmap.getWidth() - cropX : cropWidth,
                cropHeight + cropY > bitmap.getHeight() ? bitmap.getHeight() - cropY : cropHeight, matrix, true);
        // The usable area is PIECE_FRAMES[2] less its width and height insets. The ratio maps
        // PuzzleLayout units onto the cropped bitmap by comparing their widths.
        float usableWidth = PuzzleLayout.PIECE_FRAMES[2].width()
                - PuzzleLayout.PIECE_WIDTH_INSETS[2];
        float usableHeight = PuzzleLayout.PIECE_FRAMES[2].height()
                - PuzzleLayout.PIECE_HEIGHT_INSETS[2];
        float pieceWidth = PuzzleLayout.PIECE_SIZE.x;
        float pieceHeight = PuzzleLayout.PIECE_SIZE.y;
        float ratio = croppedBitmap.getWidth() / PuzzleLayout.PIECE_FRAMES[2].width();
        for (int piece = 1; piece <= PuzzleLayout.PIECE_ORIGINS.length; piece++) {
            Point[] origins = PuzzleLayout.PIECE_ORIGINS;
            int originIndex = piece - 1;
            float originX = origins[originIndex].x;
            float originY = PuzzleLayout.PIECE_ORIGINS[originIndex].y;
            int width = (int) (pieceWidth * ratio);
            int height = (int) (pieceHeight * ratio);
            // Each piece is centred within the usable area, offset by its origin, then scaled by
            // the ratio and made non-negative.
            int left = (int) Math.abs((originX + (usableWidth - pieceWidth) / 2.0F) * ratio);
            int top = (int) Math.abs((originY + (usableHeight - pieceHeight) / 2.0F) * ratio);
            // A start past the crop falls back to 0. A piece overrunning the right or bottom edge
            // is shortened to the distance from left or top to that edge. createBitmap throws
            // IllegalArgumentException when the resulting width or height is zero or less.
            int x = left > croppedBitmap.getWidth() ? 0 : left;
            int y = top > croppedBitmap.getHeight() ? 0 : top;
            if (width + left > croppedBitmap.getWidth()) {
                width = croppedBitmap.getWidth() - left;
            }
            if (height + top > croppedBitmap.getHeight()) {
                height = croppedBitmap.getHeight() - top;
            }
            Bitmap pieceBitmap = Bitmap.createBitmap(croppedBitmap, x, y, width, height);
            CustomPhotoView pieceView = new CustomPhotoView(this);
            pieceFrameLayout.addView(pieceView);
            // Cut pieces get no bleed and isPiece true, which gives them the placeholder size
            // description.
            showPuzzlePiece(item, pieceView, scale, pieceRects[piece], new int[]{0, 0, 0, 0, 0, 0, 0, 0},
                    PUZZLE_PIECE_ROTATIONS[piece], new PointF(0.0F, 0.0F), pieceBitmap, true);
        }
    }

    /**
     * Lays out one puzzle view at the rect plus bleed and gives it the already-decoded bitmap. It
     * runs synchronously and skips the orientation swap that loadPhotoIntoView does.
     */
    private void showPuzzlePiece(Cart.CartItem item, CustomPhotoView view, float scale, Rect rect, int[] corners,
            float rotation, PointF bleed, Bitmap bitmap, boolean isPiece) {
        List<UpsellTemplate> templates = UpsellManager.getInstance().getCurrentUpsell().getTemplates();
        int index = 0;
        UpsellTemplate template = templates.get(0);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        // Same layout rule as loadPhotoIntoView: the size grows by the bleed and the margins move
        // back by half of it, all multiplied by scale.
        layoutParams.width = (int) ((rect.width() + bleed.x) * scale);
        layoutParams.height = (int) ((rect.height() + bleed.y) * scale);
        layoutParams.leftMargin = (int) ((rect.left - bleed.x / 2.0F) * scale);
        layoutParams.topMargin = (int) ((rect.top - bleed.y / 2.0F) * scale);
        view.setLayoutParams(layoutParams);
        UpsellSizeDescriptions.SizeDescription description;
        // The big piece parses the template width and height again to build its description. Each
        // Float.valueOf throws NumberFormatException on a non-numeric value.
        if (!isPiece) {
            description = UpsellSizeDescriptions.createSizeDescription(template.getSizeName(),
                    (int) (Float.valueOf(template.getWidth()).floatValue() * Float.valueOf(template.getHeight()).floatValue()),
                    Math.round(Float.valueOf(template.getWidth()).floatValue()),
                    Math.round(Float.valueOf(template.getHeight()).floatValue()),
                    Float.valueOf(template.getWidth()).floatValue(), Float.valueOf(template.getHeight()).floatValue(), 105);
        } else {
            // Pieces get a description with an empty name and sides of 1.
            description = UpsellSizeDescriptions.createSizeDescription("", 1, 1, 1, 1.0F, 1.0F, 105);
        }
        float printWidth = description.width;
        float printHeight = description.height;
        PhotoEditHelper helper = item.createEditHelper(description.name, new EditSize(printWidth, printHeight),
                new EditSize(layoutParams.width, layoutParams.height),
                new PhotoEditHelper.ImageInfo(bitmap.getWidth(), bitmap.getHeight()), false);
        float[] scaledCorners = new float[corners.length];
        // Both callers pass corner arrays of eight zeros, so every scaled value is zero.
        for (; index < corners.length; index++) {
            scaledCorners[index] = corners[index] * scale;
        }
        view.setPhoto(helper, bitmap, new RectF(0.0F, 0.0F, layoutParams.width, layoutParams.height), rotation,
                scaledCorners, CustomPhotoView.PhotoViewMode.FRAME_MODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Calls AlertDialogHelper.close() on every pause, including the pause caused by starting the
     * next activity.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AlertDialogHelper.close();
    }

    /**
     * Sets the canvas geometry for the device type, sizes the background to the screen width, and
     * loads the banner as an image. It then loads the background through loadBackgroundWithPhoto
     * with the first plain cart item and labels the button. Most product show methods repeat this
     * shape with their own constants, banner handling and item choice.
     */
    private void showCanvas() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        // DeviceUtils classes the device as PAD_3x4, PHONE_1x2 or something else, and any other
        // type gets the regular phone geometry.
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = CANVAS_PAD_WIDTH;
                this.imageHeight = CANVAS_PAD_HEIGHT;
                photoRect = CANVAS_PAD_RECT;
                cornerOffsets = CANVAS_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = CANVAS_LONG_PHONE_RECT;
                cornerOffsets = CANVAS_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = CANVAS_PHONE_RECT;
                cornerOffsets = CANVAS_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        // The integer height keeps the background's aspect ratio: on a 1080-px phone, 1080 * 1334
        // / 750 = 1920.
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        // Only the requested decode size is halved. The scale still comes from the full
        // imageWidth, because the rects are in full-size background pixels.
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        // Pads crop the background to fill the view instead of using the layout's default scaling.
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        // Banners are requested at 1500 by 311, and resizeBanner then stretches them to the screen
        // width.
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        // Passes layoutParams so that loadBackgroundWithPhoto derives the scale from the width
        // just set.
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_CREATE_MY_CANVAS);
    }

    /**
     * Same sequence as showCanvas with the easel geometry. A banner URL not ending in jpg, jpeg or
     * png is loaded as a live banner instead.
     */
    private void showEasel() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = EASEL_PAD_WIDTH;
                this.imageHeight = EASEL_PAD_HEIGHT;
                photoRect = EASEL_PAD_RECT;
                cornerOffsets = EASEL_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = EASEL_LONG_PHONE_RECT;
                cornerOffsets = EASEL_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = EASEL_PHONE_RECT;
                cornerOffsets = EASEL_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Needs a non-null banner URL, because endsWith on null throws NullPointerException before
        // the photo loads.
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            bannerImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                    (url, view, bitmap) -> onEaselBannerLoaded(url, view, bitmap));
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_CREATE_MY_EASEL);
    }

    private void onEaselBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * Fetches JSON from the URL. When the reply carries a "value" object, it hides bannerImageView
     * and adds a LiveBannerView with match-parent width to frame_layout. An empty URL does
     * nothing, and errors or replies without "value" leave the page without a banner.
     */
    private void loadLiveBanner(String url) {
        if (!TextUtils.isEmpty(url)) {
            JallaTorApi.getsInstance()
                    .fetchContent(url, new JallaTorApi.ApiCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    // FrameLayout params match frame_layout, the parent this view is added to.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    LiveBannerView view = new LiveBannerView(FPFullScreenImageActivity.this);
                    if (object == null) {
                        return;
                    }
                    JSONObject value = object.optJSONObject("value");
                    if (value != null) {
                        FPFullScreenImageActivity.this.bannerImageView.setVisibility(View.GONE);
                        view.setBannerData(value);
                        view.setLayoutParams(params);
                        ((ViewGroup) FPFullScreenImageActivity.this.findViewById(com.zalrolix.fpfr.R.id.frame_layout))
                                .addView(view);
                    }
                }

                @Override
                public void onError(JSONObject object) {}
            });
        }
    }

    /**
     * Like showCanvas, but the geometry set depends first on LocaleUtils.isUS() and then on the
     * device type, and the photo comes from toteItem.
     */
    private void showTote() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        if (LocaleUtils.isUS()) {
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    this.imageWidth = TOTE_US_PAD_WIDTH;
                    this.imageHeight = TOTE_US_PAD_HEIGHT;
                    photoRect = TOTE_US_PAD_RECT;
                    cornerOffsets = TOTE_US_PAD_CORNERS;
                    break;
                case PHONE_1x2:
                    this.imageWidth = LONG_PHONE_WIDTH;
                    this.imageHeight = LONG_PHONE_HEIGHT;
                    photoRect = TOTE_US_LONG_PHONE_RECT;
                    cornerOffsets = TOTE_US_LONG_PHONE_CORNERS;
                    break;
                default:
                    this.imageWidth = PHONE_WIDTH;
                    this.imageHeight = PHONE_HEIGHT;
                    photoRect = TOTE_US_PHONE_RECT;
                    cornerOffsets = TOTE_US_PHONE_CORNERS;
                    break;
            }
        } else {
            switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
                case PAD_3x4:
                    this.imageWidth = TOTE_PAD_WIDTH;
                    this.imageHeight = TOTE_PAD_HEIGHT;
                    photoRect = TOTE_PAD_RECT;
                    cornerOffsets = TOTE_PAD_CORNERS;
                    break;
                case PHONE_1x2:
                    this.imageWidth = LONG_PHONE_WIDTH;
                    this.imageHeight = LONG_PHONE_HEIGHT;
                    photoRect = TOTE_LONG_PHONE_RECT;
                    cornerOffsets = TOTE_LONG_PHONE_CORNERS;
                    break;
                default:
                    this.imageWidth = PHONE_WIDTH;
                    this.imageHeight = PHONE_HEIGHT;
                    photoRect = TOTE_PHONE_RECT;
                    cornerOffsets = TOTE_PHONE_CORNERS;
                    break;
            }
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        // toteItem picks a near-square photo outside the UK and Ireland and a wide one inside
        // them, falling back to the first item.
        loadBackgroundWithPhoto(backgroundUrl, width, height, toteItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_TOTE);
    }

    /**
     * Canvas sequence with the poster geometry and an image banner.
     */
    private void showPoster() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = POSTER_PAD_WIDTH;
                this.imageHeight = POSTER_PAD_HEIGHT;
                photoRect = POSTER_PAD_RECT;
                cornerOffsets = POSTER_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = POSTER_LONG_PHONE_RECT;
                cornerOffsets = POSTER_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = POSTER_PHONE_RECT;
                cornerOffsets = POSTER_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_POSTER);
    }

    /**
     * Frame geometry with an image banner. The background is loaded here, with its own options and
     * a larger request, instead of through loadBackgroundWithPhoto.
     */
    private void showFrame() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = FRAME_PAD_WIDTH;
                this.imageHeight = FRAME_PAD_HEIGHT;
                photoRect = FRAME_PAD_RECT;
                cornerOffsets = FRAME_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = FRAME_LONG_PHONE_RECT;
                cornerOffsets = FRAME_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = FRAME_PHONE_RECT;
                cornerOffsets = FRAME_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        Cart.CartItem item = firstPlainItem();
        // The scale and item are fixed now and captured by the callback. The rect, corners and
        // rotation are still read from the fields when the background arrives.
        float scale = layoutParams.width * 1.0F / this.imageWidth;
        // ARGB_8888 keeps four bytes per pixel and ImageScaleType.NONE skips subsampling, unlike
        // displayOptions.
        DisplayOptions options = new DisplayOptions.Builder().cacheInMemory(true).considerExifParams(false)
                .imageScaleType(ImageScaleType.NONE).bitmapConfig(Bitmap.Config.ARGB_8888)
                .resetViewBeforeLoading(true).displayer(new ImageDisplayer()).build();
        // The request is 1.5 times the background size. 750 by 1334 becomes 1125 by 2001, or 562
        // by 1000 at half size.
        ImageLoader.getInstance().loadImageWithOptions(backgroundUrl,
                new ImageSize((int) (width * 1.5F), (int) (height * 1.5F)), fullImageView, -1, options,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                // With an empty cart only the background shows.
                if (item != null) {
                    loadPhotoIntoView(item, photoView, scale, photoRect, cornerOffsets, photoRotation);
                }
            }
        });
        personalizeButton.setText(getString(com.zalrolix.fpfr.R.string.TXT_FRAME_MY_PHOTO));
    }

    /**
     * Stretches a banner view to the screen width, keeping the bitmap's aspect, and sets FIT_XY. A
     * 1500 by 311 bitmap on a 1080-px screen gets a height of 1080 * 311 / 1500 = 223. A null
     * bitmap leaves the size unchanged but still reapplies the params and scale type. The view
     * must be an ImageView carrying FrameLayout params.
     */
    public void resizeBanner(View view, Bitmap bitmap) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (bitmap != null) {
            layoutParams.width = JsonUtils.getScreenWidth(this);
            layoutParams.height = JsonUtils.getScreenWidth(this) * bitmap.getHeight() / bitmap.getWidth();
            // The top margin comes from the current upsell only when it defines one; otherwise the
            // existing margin stays.
            if (UpsellManager.getInstance().getCurrentUpsell() != null
                    && UpsellManager.getInstance().getCurrentUpsell().hasBannerMargin()) {
                layoutParams.topMargin = UpsellManager.getInstance().getCurrentUpsell().getBannerMargin();
            }
        }
        view.setLayoutParams(layoutParams);
        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Plate geometry with a banner that is skipped when its URL is empty. A live banner goes into
     * bannerLayout, and an image banner becomes visible only once it has loaded. The photo comes
     * from the first cart item, whatever its shape.
     */
    private void showPlate() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PLATE_PAD_WIDTH;
                this.imageHeight = PLATE_PAD_HEIGHT;
                photoRect = PLATE_PAD_RECT;
                cornerOffsets = PLATE_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = PLATE_LONG_PHONE_RECT;
                cornerOffsets = PLATE_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = PLATE_PHONE_RECT;
                cornerOffsets = PLATE_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (!TextUtils.isEmpty(bannerUrl)) {
            if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
                JallaTorApi.getsInstance()
                        .fetchContent(bannerUrl, new JallaTorApi.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject object) {
                        // RelativeLayout params match bannerLayout, unlike the FrameLayout params
                        // in loadLiveBanner.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView view = new LiveBannerView(FPFullScreenImageActivity.this);
                        if (object != null) {
                            JSONObject value = object.optJSONObject("value");
                            if (value != null) {
                                FPFullScreenImageActivity.this.bannerImageView.setVisibility(View.GONE);
                                view.setBannerData(value);
                                view.setLayoutParams(params);
                                FPFullScreenImageActivity.this.bannerLayout.addView(view);
                            }
                        }
                    }

                    @Override
                    public void onError(JSONObject object) {}
                });
            } else {
                ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                        new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                        // bannerImageView has stayed hidden since onCreate, so the image banner
                        // appears only when this callback runs.
                        FPFullScreenImageActivity.this.bannerImageView.setVisibility(View.VISIBLE);
                        FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
                    }
                });
            }
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstCartItem(), layoutParams);
        personalizeButton.setText(getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_PLATE));
    }

    /**
     * Canvas sequence with the pillow geometry and corner offsets and an image banner. The photo
     * is the first cart item rather than the first plain one.
     */
    private void showPillow() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PILLOW_PAD_WIDTH;
                this.imageHeight = PILLOW_PAD_HEIGHT;
                photoRect = PILLOW_PAD_RECT;
                cornerOffsets = PILLOW_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = PILLOW_LONG_PHONE_RECT;
                cornerOffsets = PILLOW_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = PILLOW_PHONE_RECT;
                cornerOffsets = PILLOW_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstCartItem(), layoutParams);
        personalizeButton.setText(getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_PILLOW));
    }

    /**
     * Same steps as showPillow, but reads the MASK_* constants and sets the mask label.
     */
    private void showMask() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = MASK_PAD_WIDTH;
                this.imageHeight = MASK_PAD_HEIGHT;
                photoRect = MASK_PAD_RECT;
                cornerOffsets = MASK_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = MASK_LONG_PHONE_RECT;
                cornerOffsets = MASK_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = MASK_PHONE_RECT;
                cornerOffsets = MASK_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstCartItem(), layoutParams);
        personalizeButton.setText(getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MASK));
    }

    /**
     * Uses the T-shirt sizes on every device type and a rect chosen by US locale. onCreate leaves
     * the button text and tint alone afterwards, because screen 2 is excluded from the template
     * override.
     */
    private void showTShirt() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = TSHIRT_PAD_WIDTH;
                this.imageHeight = TSHIRT_PAD_HEIGHT;
                photoRect = LocaleUtils.isUS() ? TSHIRT_PAD_RECT_US : TSHIRT_PAD_RECT;
                cornerOffsets = TSHIRT_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = TSHIRT_LONG_PHONE_WIDTH;
                this.imageHeight = TSHIRT_LONG_PHONE_HEIGHT;
                photoRect = LocaleUtils.isUS() ? TSHIRT_LONG_PHONE_RECT_US : TSHIRT_LONG_PHONE_RECT;
                cornerOffsets = TSHIRT_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = TSHIRT_PHONE_WIDTH;
                this.imageHeight = TSHIRT_PHONE_HEIGHT;
                photoRect = LocaleUtils.isUS() ? TSHIRT_PHONE_RECT_US : TSHIRT_PHONE_RECT;
                cornerOffsets = TSHIRT_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(getString(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_TSHIRT));
    }

    /**
     * Tracks the welcome view, then lays out with the poster geometry. The button takes the first
     * template's product title when there is one, though onCreate may still replace it with the
     * template's button text.
     */
    private void showMug() {
        JallaTorApi.getsInstance()
                .trackMugs("welcome_page", new JallaTorApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject object) {
                Logger.d("urlTrackMugs", object != null ? object.toString() : "");
            }

            @Override
            public void onError(JSONObject object) {}
        });
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = POSTER_PAD_WIDTH;
                this.imageHeight = POSTER_PAD_HEIGHT;
                photoRect = POSTER_PAD_RECT;
                cornerOffsets = POSTER_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = POSTER_LONG_PHONE_RECT;
                cornerOffsets = POSTER_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = POSTER_PHONE_RECT;
                cornerOffsets = POSTER_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Non-image URLs hide both banner views and use loadLiveBanner. The same non-null URL
        // requirement as in showEasel applies.
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            bannerNoMarginImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            // Image banners for the mug go to the no-margin view, leaving bannerImageView hidden.
            bannerImageView.setVisibility(View.GONE);
            bannerNoMarginImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                    (url, view, bitmap) -> onMugBannerLoaded(url, view, bitmap));
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        List<UpsellTemplate> templates = UpsellManager.getInstance().getCurrentUpsell().getTemplates();
        if (templates != null && templates.size() > 0) {
            personalizeButton.setText(templates.get(0).getProductTitle());
        } else {
            personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_MUG);
        }
    }

    private void onMugBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * Ornament geometry with a live or image banner as in showEasel, plus a red button tint.
     * onCreate's template button colour replaces that tint when one is set.
     */
    private void showOrnament() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = ORNAMENT_PAD_WIDTH;
                this.imageHeight = ORNAMENT_PAD_HEIGHT;
                photoRect = ORNAMENT_PAD_RECT;
                cornerOffsets = ORNAMENT_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = ORNAMENT_LONG_PHONE_RECT;
                cornerOffsets = ORNAMENT_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = ORNAMENT_PHONE_RECT;
                cornerOffsets = ORNAMENT_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            bannerNoMarginImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            bannerImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                    (url, view, bitmap) -> onOrnamentBannerLoaded(url, view, bitmap));
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_ORNAMENT);
        ViewCompat.setBackgroundTintList(personalizeButton,
                ContextCompat.getColorStateList(this, com.zalrolix.fpfr.R.color.btn_ornament_red_color));
    }

    private void onOrnamentBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * Wooden-heart geometry with a blue button tint; the banner and photo steps match
     * showOrnament.
     */
    private void showWoodenHeart() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = WOODEN_HEART_PAD_WIDTH;
                this.imageHeight = WOODEN_HEART_PAD_HEIGHT;
                photoRect = WOODEN_HEART_PAD_RECT;
                cornerOffsets = WOODEN_HEART_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = WOODEN_HEART_LONG_PHONE_RECT;
                cornerOffsets = WOODEN_HEART_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = WOODEN_HEART_PHONE_RECT;
                cornerOffsets = WOODEN_HEART_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            bannerNoMarginImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            bannerImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                    (url, view, bitmap) -> onWoodenHeartBannerLoaded(url, view, bitmap));
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_WOODEN_HEART);
        ViewCompat.setBackgroundTintList(personalizeButton,
                ContextCompat.getColorStateList(this, com.zalrolix.fpfr.R.color.btn_woodenheart_blue_color));
    }

    private void onWoodenHeartBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * Same body as showWoodenHeart, reached through screen 21; only the banner callback method
     * differs.
     */
    private void showWoodenHeartVariant() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = WOODEN_HEART_PAD_WIDTH;
                this.imageHeight = WOODEN_HEART_PAD_HEIGHT;
                photoRect = WOODEN_HEART_PAD_RECT;
                cornerOffsets = WOODEN_HEART_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = WOODEN_HEART_LONG_PHONE_RECT;
                cornerOffsets = WOODEN_HEART_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = WOODEN_HEART_PHONE_RECT;
                cornerOffsets = WOODEN_HEART_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            bannerNoMarginImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            bannerImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                    (url, view, bitmap) -> onWoodenHeartVariantBannerLoaded(url, view, bitmap));
        }
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_WOODEN_HEART);
        ViewCompat.setBackgroundTintList(personalizeButton,
                ContextCompat.getColorStateList(this, com.zalrolix.fpfr.R.color.btn_woodenheart_blue_color));
    }

    private void onWoodenHeartVariantBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    /**
     * Journal rects with the general PHONE_*, PAD_* or LONG_PHONE_* sizes. The banner always loads
     * as an image into the no-margin view, and loadPhotoIntoView gives journals a view-sized edit
     * helper.
     */
    private void showJournal() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                photoRect = JOURNAL_PAD_RECT;
                cornerOffsets = JOURNAL_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = JOURNAL_LONG_PHONE_RECT;
                cornerOffsets = JOURNAL_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = JOURNAL_PHONE_RECT;
                cornerOffsets = JOURNAL_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_JOURNAL);
    }

    /**
     * Same as showJournal, with the grocery rects and label.
     */
    private void showGrocery() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                photoRect = GROCERY_PAD_RECT;
                cornerOffsets = GROCERY_PAD_CORNERS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = GROCERY_LONG_PHONE_RECT;
                cornerOffsets = GROCERY_LONG_PHONE_CORNERS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = GROCERY_PHONE_RECT;
                cornerOffsets = GROCERY_PHONE_CORNERS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstPlainItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_GROCERY);
    }

    /**
     * Sets the magnet rects instead of a single photo rect and hides the main photo view. When the
     * background arrives, it adds one CustomPhotoView per rotation to pieceFrameLayout, and
     * loadPhotoIntoView fills each one.
     */
    private void showMagnet() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                cornerOffsets = MAGNET_PAD_CORNERS;
                pieceRects = MAGNET_PAD_RECTS;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                cornerOffsets = MAGNET_LONG_PHONE_CORNERS;
                pieceRects = MAGNET_LONG_PHONE_RECTS;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                cornerOffsets = MAGNET_PHONE_CORNERS;
                pieceRects = MAGNET_PHONE_RECTS;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (!bannerUrl.endsWith("jpg") && !bannerUrl.endsWith("jpeg") && !bannerUrl.endsWith("png")) {
            bannerImageView.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        } else {
            bannerImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance()
                    .loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageView, -1,
                    (url, view, bitmap) -> onMagnetBannerLoaded(url, view, bitmap));
        }
        float scale = layoutParams.width * 1.0F / this.imageWidth;
        photoView.setVisibility(View.GONE);
        pieceFrameLayout.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(backgroundUrl, new ImageSize(width, height), fullImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                // getMagnetItems is rebuilt on each pass. When it is empty the whole cart is used,
                // and when the cart is empty too no magnet is added.
                for (int index = 0; index < FPFullScreenImageActivity.MAGNET_ROTATIONS.length; index++) {
                    List list = FPFullScreenImageActivity.this.getMagnetItems();
                    if (list == null || list.size() == 0) {
                        list = Cart.getInstance().getItems();
                    }
                    if (list.size() > 0) {
                        // An index past the end of the list repeats the last item, so with one
                        // item all three magnets show it.
                        Cart.CartItem item = (Cart.CartItem) list.get(index < list.size() ? index : list.size() - 1);
                        CustomPhotoView magnetView = new CustomPhotoView(FPFullScreenImageActivity.this);
                        FPFullScreenImageActivity.this.pieceFrameLayout.addView(magnetView);
                        UpsellTemplate template = UpsellManager.getInstance()
                                .getCurrentUpsell().getTemplates().get(0);
                        // Each magnet reuses the shared cornerOffsets and the scale computed
                        // before loading, with its own rect and rotation. screenType is 16 here,
                        // so no puzzle pieces follow.
                        FPFullScreenImageActivity.this.loadPhotoIntoView(item, magnetView, scale, FPFullScreenImageActivity.this.pieceRects[index],
                                FPFullScreenImageActivity.this.cornerOffsets,
                                FPFullScreenImageActivity.MAGNET_ROTATIONS[index]);
                    }
                }
            }
        });
        // Orange tint, which onCreate replaces when the template has a button colour.
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_MAGNET);
        ViewCompat.setBackgroundTintList(personalizeButton,
                ContextCompat.getColorStateList(this, com.zalrolix.fpfr.R.color.btn_default_orange_color));
    }

    private void onMagnetBannerLoaded(String url, View view, Bitmap bitmap) {
        resizeBanner(view, bitmap);
    }

    // three items: plain ones first, one item of the other kind last when both kinds are in the cart
    private List<Cart.CartItem> getMagnetItems() {
        // Sorts the cart items into plain and wide lists by isWide. One plain and two wide items
        // give plain[0], plain[0] (index 1 is clamped to the last plain item) and wide[0]. An
        // empty cart gives an empty list.
        ArrayList plainItems = new ArrayList<>();
        ArrayList largeItems = new ArrayList<>();
        List cartItems = new ArrayList<>();
        cartItems.addAll(Cart.getInstance().getItems());
        int index = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            Cart.CartItem item = (Cart.CartItem) cartItems.get(i);
            if (!item.isWide()) {
                plainItems.add(item);
            } else {
                largeItems.add(item);
            }
        }
        List result = new ArrayList<>();
        // When only one kind is present, the result is that kind's first three items, repeating
        // the last when there are fewer.
        if (!plainItems.isEmpty() && largeItems.isEmpty()) {
            for (; index < 3; index++) {
                result.add(plainItems.get(index < plainItems.size() ? index : plainItems.size() - 1));
            }
        } else if (plainItems.isEmpty() && !largeItems.isEmpty()) {
            for (; index < 3; index++) {
                result.add(largeItems.get(index < largeItems.size() ? index : largeItems.size() - 1));
            }
        } else if (!plainItems.isEmpty() && !largeItems.isEmpty()) {
            // When both kinds are present, the result is two plain items, the first repeated if
            // there is only one, then the first wide item.
            for (int i = 0; i < 2; i++) {
                result.add(plainItems.get(i < plainItems.size() ? i : plainItems.size() - 1));
            }
            result.add(largeItems.get(0));
        }
        return result;
    }

    /**
     * Puzzle geometry plus a -12 rotation and the piece rects. The banner always loads into the
     * no-margin view, and the photo is the first cart item. When the photo loads,
     * loadPhotoIntoView sees screen 15 and continues into showPuzzlePieces.
     */
    private void showPuzzle() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                photoRect = PUZZLE_PAD_RECT;
                cornerOffsets = PUZZLE_PAD_CORNERS;
                // photoRotation is a field, so the value set here reaches the background callback
                // later.
                photoRotation = -12.0F;
                pieceRects = PUZZLE_PAD_PIECES;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                photoRect = PUZZLE_LONG_PHONE_RECT;
                cornerOffsets = PUZZLE_LONG_PHONE_CORNERS;
                photoRotation = -12.0F;
                pieceRects = PUZZLE_LONG_PHONE_PIECES;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                photoRect = PUZZLE_PHONE_RECT;
                cornerOffsets = PUZZLE_PHONE_CORNERS;
                photoRotation = -12.0F;
                pieceRects = PUZZLE_PHONE_PIECES;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.VISIBLE);
        loadBackgroundWithPhoto(backgroundUrl, width, height, firstCartItem(), layoutParams);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_MY_PUZZLE);
    }

    /**
     * Sets only the device size. The tile shows the background and a no-margin banner without any
     * cart photo, with a light button tint.
     */
    private void showTile() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.GONE);
        ImageLoader.getInstance().loadImage(backgroundUrl, new ImageSize(width, height), fullImageView, -1, null);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_GET_MY_FREE_TILE);
        ViewCompat.setBackgroundTintList(personalizeButton,
                ContextCompat.getColorStateList(this,
                com.zalrolix.fpfr.R.color.btn_default_holo_light_color));
    }

    /**
     * Like showTile without the tint: only the background and the no-margin banner.
     */
    private void showBlanket() {
        fullImageView.setVisibility(View.VISIBLE);
        String backgroundUrl = UpsellManager.getInstance().getCurrentUpsell().getBackgroundUrl();
        String bannerUrl = UpsellManager.getInstance().getCurrentUpsell().getBannerUrl();
        switch (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())) {
            case PAD_3x4:
                this.imageWidth = PAD_WIDTH;
                this.imageHeight = PAD_HEIGHT;
                break;
            case PHONE_1x2:
                this.imageWidth = LONG_PHONE_WIDTH;
                this.imageHeight = LONG_PHONE_HEIGHT;
                break;
            default:
                this.imageWidth = PHONE_WIDTH;
                this.imageHeight = PHONE_HEIGHT;
                break;
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fullImageView.getLayoutParams();
        layoutParams.width = displayMetrics.widthPixels;
        layoutParams.height = layoutParams.width * this.imageHeight / this.imageWidth;
        fullImageView.setLayoutParams(layoutParams);
        int width = this.imageWidth;
        int height = this.imageHeight;
        if (PurpleRainApp.useHalfSizeImages) {
            width /= 2;
            height /= 2;
        }
        if (DeviceUtils.checkDeviceType(PurpleRainApp.getLastInstance())
                == DeviceUtils.DeviceType.PAD_3x4) {
            fullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        bannerImageView.setVisibility(View.GONE);
        bannerNoMarginImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerNoMarginImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String url, View view, Bitmap bitmap) {
                FPFullScreenImageActivity.this.resizeBanner(view, bitmap);
            }
        });
        photoView.setVisibility(View.GONE);
        ImageLoader.getInstance().loadImage(backgroundUrl, new ImageSize(width, height), fullImageView, -1, null);
        personalizeButton.setText(com.zalrolix.fpfr.R.string.TXT_MAKE_BLANKET);
    }

    /**
     * Holiday-card and stamp sessions move on only when their cache's source is MyDealsSource.pcu;
     * otherwise they close. Other products close when opened from MyDeals and otherwise ask
     * UpsellManager to show the next upsell.
     */
    public final void goToNextUpsell() {
        if (UpsellSession.getInstance().getCurrentProduct() == ProductType.HOLIDAY_CARD) {
            if (MDCardCacheManager.getInstance().getHolidaySource() == MyDealsSource.pcu) {
                UpsellManager.getInstance().showNext(this);
            } else {
                finish();
            }
        } else if (UpsellSession.getInstance().getCurrentProduct() == ProductType.STAMP) {
            if (InkStampCardCache.getInstance().getSource()
                    == MyDealsSource.pcu) {
                UpsellManager.getInstance().showNext(this);
            } else {
                finish();
            }
        } else if (fromMyDeals) {
            finish();
        } else {
            UpsellManager.getInstance().showNext(this);
        }
    }

    /**
     * Creates the dialog once and configures and shows it only when it is not already showing, so
     * repeated calls do nothing. The user cannot cancel it, and any Throwable is swallowed.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setTitle(com.zalrolix.fpfr.R.string.TXT_PAYPAL_SUBMITTING);
                progressDialog.setMessage(LocaleUtils.getString(com.zalrolix.fpfr.R.string.TXT_GETTING_HISTORY_MSG));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Dismisses and drops the dialog so the next show builds a new one. A dialog that is not
     * showing is left alone.
     */
    private void hideProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null reply shows a network-error toast. A true "result" updates the account, converts the
     * reply into an OrderSummary and opens OrderConfirmActivity with the reply as orderInfo and
     * this activity's payMethod. It then clears the pending upsell without finishing this
     * activity. A false "result" with a false status shows the reply's message, and a missing key
     * throws JSONException, which is reported without a toast.
     */
    private void handlePayResponse(JSONObject object) {
        try {
            if (object == null) {
                ToastMaker.makeText(this,
                        LocaleUtils.getString(com.zalrolix.fpfr.R.string.DLG_TEXT_NETWORK_ERROR_PAYMENT),
                        Toast.LENGTH_LONG).show();
            } else if (object.getBoolean("result")) {
                AccountManager.updateDirectly(object.optJSONObject("customerInfo"));
                OrderSummary orderSummary = new OrderSummary();
                OrderSummary.convertPayResponseToOrderInfo(object, orderSummary);
                try {
                    String shippingMethod = Cart.getInstance().getShippingMethod();
                    Intent intent = new Intent(this, OrderConfirmActivity.class);
                    intent.putExtra("orderInfo", object.toString());
                    intent.putExtra("OrderSummary", orderSummary);
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("PayMethod", payMethod);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    overridePendingTransition(com.zalrolix.fpfr.R.anim.slide_in_right,
                            com.zalrolix.fpfr.R.anim.no_animation);
                    UpsellManager.getInstance().clearPendingUpsell();
                } catch (Exception ex) {
                    ErrorReporter.sendExceptionToGA(ex);
                }
            } else if (!object.getBoolean(ResponseKeys.KEY_STATUS)) {
                ToastMaker.makeText(this,
                        object.optString(ResponseKeys.KEY_MESSAGE), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ErrorReporter.sendExceptionToGA(ex);
        }
    }

    /**
     * Returns null for a null or empty cart, otherwise the first item whatever its shape.
     */
    private Cart.CartItem firstCartItem() {
        if (Cart.getInstance().getItems() != null && Cart.getInstance().getItems().size() > 0) {
            return Cart.getInstance().getItems().get(0);
        }
        return null;
    }

    /**
     * Returns the first item that is neither wide nor near-square, or the first item when none
     * qualifies. [wide, near-square, plain] gives the plain one, [wide, wide] gives the first wide
     * one, and an empty cart gives null.
     */
    private Cart.CartItem firstPlainItem() {
        if (Cart.getInstance().getItems() != null && Cart.getInstance().getItems().size() > 0) {
            Cart.CartItem item = Cart.getInstance().getItems().get(0);
            for (Cart.CartItem cartItem : Cart.getInstance().getItems()) {
                if (!cartItem.isWide() && !cartItem.isNearSquare()) {
                    item = cartItem;
                    break;
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Returns the first wide item for UK and IE locales and the first near-square item elsewhere.
     * When the loop runs out it falls back to the first item, and an empty cart gives null.
     */
    private Cart.CartItem toteItem() {
        if (Cart.getInstance().getItems() != null && Cart.getInstance().getItems().size() > 0) {
            Cart.CartItem item = Cart.getInstance().getItems().get(0);
            Cart.CartItem cartItem;
            if (!LocaleUtils.isUK() && !LocaleUtils.isIE()) {
                Iterator<Cart.CartItem> iterator = Cart.getInstance().getItems().iterator();
                do {
                    if (!iterator.hasNext()) {
                        return item;
                    }
                    cartItem = iterator.next();
                } while (!cartItem.isNearSquare());
            } else {
                Iterator<Cart.CartItem> iterator = Cart.getInstance().getItems().iterator();
                do {
                    if (!iterator.hasNext()) {
                        return item;
                    }
                    cartItem = iterator.next();
                } while (!cartItem.isWide());
            }
            item = cartItem;
            return item;
        }
        return null;
    }

    /**
     * The scale is computed now from params.width and the current imageWidth, so callers must set
     * imageWidth first; width and height are only the decode request. The rect, corners and
     * rotation fields are read when the background arrives, and a null item skips the photo.
     */
    private void loadBackgroundWithPhoto(String url, int width, int height, Cart.CartItem item,
            FrameLayout.LayoutParams params) {
        float scale = params.width * 1.0F / imageWidth;
        ImageLoader.getInstance().loadImage(url, new ImageSize(width, height), fullImageView, -1,
                new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String loadedUrl, View view, Bitmap bitmap) {
                if (item != null) {
                    loadPhotoIntoView(item, photoView, scale, photoRect, cornerOffsets, photoRotation);
                }
            }
        });
    }

    /**
     * The screen ("INTENT_PARAM_SRCEEN") that shows a product's upsell, as the deal flow numbers
     * its welcome pages; -1 (the no-thanks image) for a product without one.
     */
    public static int screenOf(ProductType productType) {
        // No product maps to 1 or 21, and ACRYLIC maps to 11. A null productType throws
        // NullPointerException from the enum switch.
        switch (productType) {
            case HOLIDAY_CARD: return 0;
            case TSHIRT: return 2;
            case PILLOW: return 3;
            case PLATE: return 4;
            case WALLFRAME: return 5;
            case POSTER: return 6;
            case TOTE: return 7;
            case EASEL: return 8;
            case CANVAS_SHIP: return 9;
            case MUG: return 10;
            case ACRYLIC: return 11;
            case ORNAMENT: return 12;
            case JOURNAL: return 13;
            case GROCERY: return 14;
            case PUZZLE: return 15;
            case MAGNET: return 16;
            case TILE: return 17;
            case BLANKET: return 18;
            case STAMP: return 19;
            case WOODENHEART: return 20;
            case MASK: return 22;
            default: return -1;
        }
    }

    /**
     * The empty body means the back key does nothing on this page, so the user leaves only through
     * its controls.
     */
    @Override
    public void onBackPressed() {}
}
