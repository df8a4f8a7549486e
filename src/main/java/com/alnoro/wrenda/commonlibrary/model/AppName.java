package com.alnoro.wrenda.commonlibrary.model;

/**
 * The app a build of the shared library runs in. It decides the client id sent to the server and
 * which app-specific screens and links are shown.
 */
public enum AppName {
    JallaTor,
    PhotoBooks,
    PhotoTitles,
    EasyTitle,
    FPCards,
    InkCards,
    Postagram,
    Gifts
}
