/*
 * Static argument checks that fail fast. checkArgument throws IllegalArgumentException on false,
 * and both null checks return their argument so they can be used inline in assignments.
 */
package com.syrenex.app.ui.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/** 通用参数校验工具类。 */
public final class Preconditions {

    /**
     * 简单校验方法，如果条件不满足则抛出 {@link IllegalArgumentException}。
     *
     * @param expression 条件表达式，为 true 时通过校验
     * @param errorMessage 条件不满足时使用的异常信息
     */
    public static void checkArgument(boolean expression, @NonNull String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * 校验对象非空，如果为 {@code null} 则抛出 {@link NullPointerException}。
     *
     * @param object 需要校验的对象
     * @return 返回原始对象，方便链式调用
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T object) {
        // The message is fixed, so a failure does not say which argument was null.
        return checkNotNullWithMessage(object, "Argument must not be null");
    }

    /**
     * 校验对象非空，如果为 {@code null} 则抛出带自定义信息的
     * {@link NullPointerException}。
     *
     * @param object 需要校验的对象
     * @param errorMessage 如果非空校验失败，使用的异常信息
     * @return 返回原始对象
     */
    @NonNull
    public static <T> T checkNotNullWithMessage(
            @Nullable T object, @NonNull String errorMessage) {
        // Objects.requireNonNull throws NullPointerException carrying errorMessage when object is
        // null, and otherwise returns the same reference.
        return Objects.requireNonNull(object, errorMessage);
    }
}
