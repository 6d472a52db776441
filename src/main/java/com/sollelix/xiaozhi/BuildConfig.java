package com.sollelix.xiaozhi;

/**
 * 常量，在编译时产生，随构建变体变化。
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.sollelix.xiaozhi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    // Custom build fields
    public static final String UPDATE_CHANNEL = "direct";
}
