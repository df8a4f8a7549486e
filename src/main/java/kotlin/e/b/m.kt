package kotlin.e.b

import java.lang.reflect.Type

/**
 * Adds to q a way to get a java.lang.reflect.Type through C_.
 */
public interface m : kotlin.reflect.q {
    fun C_(): Type
}
