package com.draravia.bishanstory.common;

/**
 * Shared constants.
 */
public class ComKeywd {

    /**
     * 网站域名(正式)
     */
    public static final String WEB_URL = "https://www.app-host.example";
}
