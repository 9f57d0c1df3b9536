package com.zendavel.qmusic.downloadfoldermanager.search;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Keeps the queries submitted on the local search screen (the framework's recent suggestions
 * table) and serves them as search history.
 */
public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {

    private static final String AUTHORITY = "com.zendavel.qmusic.downloadfoldermanager.search.SearchHistoryProvider";

    public SearchHistoryProvider() {
        setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
    }
}
