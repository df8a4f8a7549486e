package com.alnoro.jallator;

import android.text.TextUtils;

import com.alnoro.jallator.info.Price;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The print sizes the shop sells. The catalogue below lists every size the app knows; a size is
 * offered once the server's price table (Price) has a price for it. refresh() rebuilds the offered
 * list after new prices arrive, reset() drops it (e.g. on a country change).
 */
public class ProductController {

    public static final String TYPE_PHOTO = "photo";
    public static final String TYPE_WALLET = "wallet";
    public static final String TYPE_EASEL = "easel";
    public static final String TYPE_RETRO = "retro";

    /** The size the free prints are given in, and the one preselected. */
    private static final String FREE_SIZE_KEY = "4x6";
    private static final int DEFAULT_FREE_COUNT = 10;

    /** One print size: its key, what it is called, and its print dimensions in inches. */
    public static class SizeController {
        /** Local size key, e.g. "4x6", "easel_5x7", "3.5x4" (sizeName is the same key). */
        public String size;
        public String sizeName;
        /** Product type sent to the server for this size (the same as the key). */
        public String productType;
        /** TYPE_PHOTO, TYPE_WALLET, TYPE_EASEL or TYPE_RETRO. */
        public String type;
        public String displayName;
        public String sizeTitle;
        public String menuName;
        /** Whole inches of the short and long side, used for the resolution check. */
        public int width;
        public int height;
        /** Exact print dimensions in inches. */
        public float printWidth;
        public float printHeight;
        /** Pixels per inch a photo needs to print well. */
        public int dpi;

        SizeController(String size, String type, float printWidth, float printHeight, int dpi, String displayName) {
            this.size = size;
            this.sizeName = size;
            this.productType = size;
            this.type = type;
            this.printWidth = printWidth;
            this.printHeight = printHeight;
            this.width = (int) printWidth;
            this.height = (int) printHeight;
            this.dpi = dpi;
            this.displayName = displayName;
            this.sizeTitle = displayName;
            this.menuName = displayName;
        }

        public boolean isSquare() {
            return printWidth == printHeight;
        }
    }

    private static ProductController sharedInstance;

    private final List<SizeController> catalogue = new ArrayList<>();
    private final List<SizeController> offered = new ArrayList<>();
    private String currentProduct = FREE_SIZE_KEY;

    public static synchronized ProductController sharedController() {
        if (sharedInstance == null) {
            sharedInstance = new ProductController();
        }
        return sharedInstance;
    }

    private ProductController() {
        catalogue.add(new SizeController("4x6", TYPE_PHOTO, 4, 6, 100, "4\u00D76"));
        catalogue.add(new SizeController("4x4", TYPE_PHOTO, 4, 4, 100, "4\u00D74"));
        catalogue.add(new SizeController("5x5", TYPE_PHOTO, 5, 5, 100, "5\u00D75"));
        catalogue.add(new SizeController("5x7", TYPE_PHOTO, 5, 7, 100, "5\u00D77"));
        catalogue.add(new SizeController("8x8", TYPE_PHOTO, 8, 8, 80, "8\u00D78"));
        catalogue.add(new SizeController("8x10", TYPE_PHOTO, 8, 10, 80, "8\u00D710"));
        catalogue.add(new SizeController("wallet", TYPE_WALLET, 2.5f, 3.5f, 150, "Wallet 2.5\u00D73.5"));
        catalogue.add(new SizeController("3.5x4", TYPE_RETRO, 3.5f, 4, 120, "Retro 3.5\u00D74"));
        catalogue.add(new SizeController("easel_5x5", TYPE_EASEL, 5, 5, 100, "5\u00D75 Easel"));
        catalogue.add(new SizeController("easel_5x7", TYPE_EASEL, 5, 7, 100, "5\u00D77 Easel"));
        catalogue.add(new SizeController("easel_8x10", TYPE_EASEL, 8, 10, 80, "8\u00D710 Easel"));
        refresh();
    }

    // ---- size key rules ----

    public static boolean isWalletType(String size) {
        return size != null && size.toLowerCase(Locale.US).startsWith(TYPE_WALLET);
    }

    public static boolean isEaselType(String size) {
        return size != null && size.toLowerCase(Locale.US).startsWith(TYPE_EASEL);
    }

    public static boolean isRetroType(String size) {
        return size != null && (size.equals("3.5x4") || size.toLowerCase(Locale.US).startsWith(TYPE_RETRO));
    }

    public static boolean isSize8x10(String size) {
        return "8x10".equalsIgnoreCase(size);
    }

    /**
     * Maps a size name as the server writes it to the local key: lower case, no spaces, and
     * dimensions without a trailing ".0" ("4.0x6.0" gives "4x6", "Easel_5X7" gives "easel_5x7").
     */
    public static String convertFromResponseSizeKey(String serverKey) {
        if (serverKey == null) {
            return null;
        }
        String key = serverKey.trim().replace(" ", "").toLowerCase(Locale.US);
        key = key.replaceAll("(\\d)\\.0(?=x|$)", "$1");
        if (key.equals(TYPE_RETRO)) {
            key = "3.5x4";
        }
        return key;
    }

    // ---- the offered list ----

    /** Rebuilds the offered sizes from the price table; with no prices yet every size is kept. */
    public synchronized void refresh() {
        offered.clear();
        boolean pricesKnown = Price.isReady();
        for (SizeController sc : catalogue) {
            if (!pricesKnown || Price.hasPrice(sc.size)) {
                offered.add(sc);
            }
        }
    }

    public synchronized void reset() {
        currentProduct = FREE_SIZE_KEY;
        offered.clear();
        offered.addAll(catalogue);
    }

    public synchronized List<SizeController> getSizeControllers() {
        return new ArrayList<>(offered);
    }

    public synchronized List<String> getSupportedSizeList() {
        List<String> keys = new ArrayList<>();
        for (SizeController sc : offered) {
            keys.add(sc.size);
        }
        return keys;
    }

    /** The size known under key (offered or not), or null. */
    public synchronized SizeController findSize(String key) {
        if (key == null) {
            return null;
        }
        for (SizeController sc : catalogue) {
            if (sc.size.equalsIgnoreCase(key)) {
                return sc;
            }
        }
        return null;
    }

    public SizeController getSizeController(String key) {
        return findSize(key);
    }

    public SizeController getSizeInfo(String key) {
        return findSize(key);
    }

    /** The size of the free prints. */
    public SizeController getSizeController() {
        return findSize(FREE_SIZE_KEY);
    }

    public SizeController getFreeSizeController() {
        return findSize(FREE_SIZE_KEY);
    }

    public String getFreeSizeKey() {
        return FREE_SIZE_KEY;
    }

    public String getFreeProductType() {
        return findSize(FREE_SIZE_KEY).productType;
    }

    public String getDefaultSize() {
        return FREE_SIZE_KEY;
    }

    /** Free prints a new customer gets: the free size's free count in the price table, else 10. */
    public int getDefaultFreeCount() {
        int free = Price.getFreeNumbers(FREE_SIZE_KEY, 1);
        return free > 0 ? free : DEFAULT_FREE_COUNT;
    }

    /** The size the current photo selection is printed in. */
    public synchronized String getCurrentProduct() {
        return currentProduct;
    }

    /** Sizes whose prints are glossy unless the user picks matte: the plain photo prints. */
    public synchronized List<String> getGlossySizes() {
        List<String> keys = new ArrayList<>();
        for (SizeController sc : offered) {
            if (TYPE_PHOTO.equals(sc.type)) {
                keys.add(sc.size);
            }
        }
        return keys;
    }

    public String getDisplayName(String key) {
        SizeController sc = findSize(key);
        return sc != null ? sc.displayName : key;
    }

    public String getSizeTitle(String key) {
        SizeController sc = findSize(key);
        return sc != null ? sc.sizeTitle : key;
    }

    public String getEaselName(String key) {
        SizeController sc = findSize(key);
        return sc != null ? sc.displayName : key;
    }

    public String getMenuName(String key) {
        SizeController sc = findSize(key);
        return sc != null ? sc.menuName : key;
    }

    /** The key of the size shown in menus as menuName, or null. */
    public synchronized String getSizeForMenuName(String menuName) {
        for (SizeController sc : offered) {
            if (TextUtils.equals(sc.menuName, menuName)) {
                return sc.size;
            }
        }
        return null;
    }

    /** Menu names of the offered sizes; with squareOnly just the square ones. */
    public synchronized List<String> getMenuNames(boolean squareOnly) {
        List<String> names = new ArrayList<>();
        for (SizeController sc : offered) {
            if (!squareOnly || sc.isSquare()) {
                names.add(sc.menuName);
            }
        }
        return names;
    }

    /** Keys of the offered sizes; withEasel false leaves the easel sizes out. */
    public synchronized List<String> getSizeKeys(boolean withEasel) {
        List<String> keys = new ArrayList<>();
        for (SizeController sc : offered) {
            if (withEasel || !TYPE_EASEL.equals(sc.type)) {
                keys.add(sc.size);
            }
        }
        return keys;
    }

    public synchronized List<String> getSizeNames(boolean withEasel) {
        List<String> names = new ArrayList<>();
        for (SizeController sc : offered) {
            if (withEasel || !TYPE_EASEL.equals(sc.type)) {
                names.add(sc.displayName);
            }
        }
        return names;
    }

    public List<String> getSizeTypeKeys(boolean withEasel) {
        return getSizeKeys(withEasel);
    }

    public List<String> getSizeTypeNames(boolean withEasel) {
        return getSizeNames(withEasel);
    }
}
