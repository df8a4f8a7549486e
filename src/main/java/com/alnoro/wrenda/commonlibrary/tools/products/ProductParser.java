package com.alnoro.wrenda.commonlibrary.tools.products;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ProductParser {

    /**
     * The product names of a deep link's "products" value, comma separated: "mug, pillow,,mask"
     * gives [mug, pillow, mask]. Empty or null text gives an empty array.
     */
    public static String[] parseProducts(String products) {
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(products)) {
            for (String p : products.split(",")) {
                String name = p.trim();
                if (!name.isEmpty())
                    list.add(name);
            }
        }
        return list.toArray(new String[0]);
    }
}
