/*
 * Holds the user the address book serves: ShippingAddressBuilder fills one instance, which
 * ShippingAddressManager keeps, and the static getters read that instance on each call. It also
 * holds one shared Navigator for the prison-address flow.
 */
package com.jallator.shippingaddress;

import com.jallator.shippingaddress.view.pages.Navigator;
import com.jallator.shippingaddress.view.pages.PrisonAddressPage;

/**
 * The user the address book works for, built with ShippingAddressBuilder and handed to
 * ShippingAddressManager.setUserInfo. The static getters read the manager's current user.
 */
public class ShippingAddressUtils {
    private static boolean isNewUser;
    /**
     * Created once when the class loads and shared by every caller of getWorkflow.
     */
    private static final Navigator workflow = new PrisonAddressPage();

    private String firstName;
    private String lastName;
    String email;
    private boolean supportHorizontal = true;

    private ShippingAddressUtils() {
    }

    /**
     * Each getter asks the manager again, so a later setUserInfo takes effect without caching
     * here.
     */
    private static ShippingAddressUtils current() {
        return ShippingAddressManager.getInstance().getUserInfo();
    }

    public static String getUserEmail() {
        // With no user set, the name and email getters return null.
        return current() == null ? null : current().email;
    }

    public static String getUserFirstName() {
        return current() == null ? null : current().firstName;
    }

    public static String getUserLastName() {
        return current() == null ? null : current().lastName;
    }

    public static boolean supportHorizontal() {
        // With no user set, horizontal layout counts as supported.
        return current() == null || current().supportHorizontal;
    }

    public static void setIsNewUser(boolean newUser) {
        isNewUser = newUser;
    }

    public static Navigator getWorkflow() {
        return workflow;
    }

    public static class ShippingAddressBuilder {
        /**
         * The builder fills this single instance, and build returns it without copying, so setters
         * called after build still change it.
         */
        private final ShippingAddressUtils info = new ShippingAddressUtils();

        public ShippingAddressBuilder setUserInfo(String firstName, String lastName, String email) {
            info.firstName = firstName;
            info.lastName = lastName;
            info.email = email;
            return this;
        }

        public ShippingAddressBuilder setSupportHorizontal(boolean supportHorizontal) {
            info.supportHorizontal = supportHorizontal;
            return this;
        }

        public ShippingAddressUtils build() {
            return info;
        }
    }
}
