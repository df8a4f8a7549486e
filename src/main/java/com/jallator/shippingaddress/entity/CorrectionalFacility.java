package com.jallator.shippingaddress.entity;

import java.util.List;

/**
 * The inmate-address screen's settings: title, banner, the check points to tick, and whether the
 * check-point step is shown (switch_setting 1).
 */
public class CorrectionalFacility {
    public String title;
    public int switch_setting;
    public Banner banner;
    public List<String> check_points;

    public static class Banner {
        public String content;
        public String color;
        public String background_color;
    }
}
