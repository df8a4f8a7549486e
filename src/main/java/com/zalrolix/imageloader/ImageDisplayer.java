package com.zalrolix.imageloader;

/**
 * The plain displayer: the loaded image is shown as it is, with no animation or rounding.
 * DisplayOptions carries it; Glide draws the image.
 */
public class ImageDisplayer {
}
