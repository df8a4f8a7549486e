package com.alnoro.wrenda.commonlibrary.model;

/**
 * Which backend the app talks to. CUSTOM uses the server URL stored by ServerConfig.
 */
public enum ServerKind {
    LIVE,
    STAGE,
    PRE,
    CUSTOM
}
