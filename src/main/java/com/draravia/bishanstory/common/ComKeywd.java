package com.draravia.bishanstory.common;

/**
 * Holds shared constants; static final fields are read without an instance.
 */
public class ComKeywd {

    /**
     * 网站域名(正式)
     */
    public static final String WEB_URL = "https://www.app-host.example";
}
