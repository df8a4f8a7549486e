package kotlin.e.b

import java.lang.reflect.Type

/**
 * Adds to KType a way to get a java.lang.reflect.Type through C_.
 */
public interface m : kotlin.reflect.KType {
    fun C_(): Type
}
