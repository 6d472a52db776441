/*
 * Three width classes, declared in order from narrowest to widest.
 */
package com.sollelix.xiaozhi

enum class AppWindowWidthClass {
    COMPACT,
    MEDIUM,
    EXPANDED
}
