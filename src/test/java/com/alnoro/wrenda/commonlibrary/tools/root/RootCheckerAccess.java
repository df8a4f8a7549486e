package com.alnoro.wrenda.commonlibrary.tools.root;

/** Lets the tests run RootChecker's check on paths and build tags of their own. */
public class RootCheckerAccess {
    public static boolean check(String[] paths, String buildTags) {
        return RootChecker.check(paths, buildTags);
    }
}
