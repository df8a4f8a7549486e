package com.jallator.shippingaddress.entity;

import java.util.ArrayList;

/**
 * A UK postcode lookup result, read by Gson from the lookup reply's "info".
 */
public class Crafty {
    public String postcode;
    public String town;
    public int delivery_point_count;
    public ArrayList<DeliverPoint> delivery_points = new ArrayList<>();

    public static class DeliverPoint {
        public String organisation_name;
        public String department_name;
        public String line_1;
        public String line_2;
    }
}
