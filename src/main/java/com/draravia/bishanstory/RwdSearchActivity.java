package com.draravia.bishanstory;

/**
 * The site's search page; RwdActivity shows it for the type "search".
 */
public class RwdSearchActivity extends RwdActivity {
}
