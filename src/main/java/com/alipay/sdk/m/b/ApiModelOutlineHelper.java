/*
 * Static helpers, each wrapping one constructor call or field assignment on an Android or java.nio
 * type; they keep no state and need no call order.
 */
package com.alipay.sdk.m.b;

import android.os.Binder;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.nio.file.FileSystemException;
import java.util.Map;

public final class ApiModelOutlineHelper {

    public static void noop() {
    }

    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static Binder createBinder(String descriptor) {
        return new Binder(descriptor);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        // Assigns the array reference itself, not a copy, so later edits to the caller's array
        // show through.
        info.contentMimeTypes = contentMimeTypes;
    }
}
