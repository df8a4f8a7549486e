package com.alnoro.jallator;

/**
 * The user's shopping session across app starts: the cart chosen last, with its photos and
 * sizes, kept in preferences.
 */
public class SessionController {
    private static SessionController instance;

    public static synchronized SessionController sharedController() {
        if (instance == null) {
            instance = new SessionController();
        }
        return instance;
    }

    /**
     * Loads the current cart from preferences at launch, so the screens find the session the
     * user left.
     */
    public void restoreSession() {
        Cart.getInstance();
    }
}
