package com.zalrolix.repository;

import android.text.TextUtils;

/**
 * The signed-in user as the app passes it to the library (MyDealsFacade.loginUser).
 */
public class AccountRepository {
    private static AccountRepository instance;

    public static class Account {
        public String userId;
        /** The first name, used to greet the user. */
        public String name;
        public String fullName;
        public String email;
        public String jwtToken;
    }

    private final Account account = new Account();
    private boolean ready;

    public static AccountRepository getInstance() {
        if (instance == null) {
            synchronized (AccountRepository.class) {
                if (instance == null) {
                    instance = new AccountRepository();
                }
            }
        }
        return instance;
    }

    /**
     * Never null; its fields are null until setUserInfo.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * An empty userId means signed out.
     */
    public void setUserInfo(String userId, String fullName, String firstName, String email, String jwtToken) {
        account.userId = userId;
        account.name = firstName;
        account.fullName = fullName;
        account.email = email;
        account.jwtToken = jwtToken;
        ready = true;
    }

    /**
     * True once the app has passed the user, signed in or not.
     */
    public boolean isReady() {
        return ready;
    }

    public boolean hasLogin() {
        return !TextUtils.isEmpty(account.userId);
    }

    /**
     * The token that signs the user in on the web pages the library opens.
     */
    public String getAutoLoginHash() {
        return account.jwtToken;
    }
}
