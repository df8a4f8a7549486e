package com.zalrolix.imageloader;

import java.util.Locale;

/**
 * Uri schemes the image loader reads from.
 */
public class ImageScheme {
    public enum ImageSource {
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

        private final String scheme;
        private final String uriPrefix;

        ImageSource(String scheme) {
            this.scheme = scheme;
            uriPrefix = scheme + "://";
        }

        /**
         * The source whose prefix starts the uri (case ignored); UNKNOWN for null or any other.
         */
        public static ImageSource ofUri(String uri) {
            if (uri != null) {
                for (ImageSource source : values()) {
                    if (source != UNKNOWN && source.belongsTo(uri)) {
                        return source;
                    }
                }
            }
            return UNKNOWN;
        }

        private boolean belongsTo(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(uriPrefix);
        }

        /** "file" and "/a.jpg" give "file:///a.jpg". */
        public String wrap(String path) {
            return uriPrefix + path;
        }

        /** The uri less this source's prefix. */
        public String crop(String uri) {
            if (!belongsTo(uri)) {
                throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
            }
            return uri.substring(uriPrefix.length());
        }
    }
}
