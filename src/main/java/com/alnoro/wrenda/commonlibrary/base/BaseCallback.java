package com.alnoro.wrenda.commonlibrary.base;

/**
 * A callback a flow keeps to hand back to the screen that started it. It has no methods of its
 * own: the holder casts it to the callback interface the screen implements.
 */
public interface BaseCallback {
}
