/*
 * Writes a debug-level log line through android.util.Log after rejecting null arguments, with a
 * second entry point that fills in a default tag from the context's class when bit 2 of the mask
 * is set.
 */
package com.example.daliynotification;

import android.content.Context;
import android.util.Log;
import kotlin.jvm.internal.Intrinsics;

public abstract class LogKt {
    public static final void LOGD(Context context, String message, String tag) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(tag, "tag");
        Log.d(tag, message);
    }

    public static void LOGD$default(Context context, String message, String tag, int mask, Object handler) {
        // When the tag argument was omitted, use the context's class name
        if ((mask & 2) != 0) {
            tag = context.getClass().getSimpleName();
            Intrinsics.checkExpressionValueIsNotNull(tag, "this.javaClass.simpleName");
        }
        // Other mask bits are not checked, so context and message always pass through as given.
        LOGD(context, message, tag);
    }
}
