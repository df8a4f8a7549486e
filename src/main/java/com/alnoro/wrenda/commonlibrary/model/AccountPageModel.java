package com.alnoro.wrenda.commonlibrary.model;

import android.os.Bundle;

/**
 * One page of a tabbed pager: the fragment class to create, its arguments and its tab title.
 */
public class AccountPageModel {
    public final Class<?> fragmentClass;
    public final Bundle args;
    public final String title;

    public AccountPageModel(Class<?> fragmentClass, Bundle args, String title) {
        this.fragmentClass = fragmentClass;
        this.args = args;
        this.title = title;
    }
}
