package com.zalrolix.fplib.constants;

/**
 * Keys of the library's server answers.
 */
public final class ApiConstants {
    /** The boolean telling whether the call succeeded. */
    public static final String CALLBACK_RESULT = "result";

    private ApiConstants() {
    }
}
