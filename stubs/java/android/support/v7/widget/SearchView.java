// Library replacement for appcompat's SearchView: the framework SearchView, with a support CursorAdapter of suggestions.
package android.support.v7.widget;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SearchView extends android.widget.SearchView {
    /** The framework's close button, named as callers look it up by reflection. */
    private final ImageView mCloseButton;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCloseButton = findViewById(getResources().getIdentifier("search_close_btn", "id", "android"));
    }

    /** With a suggestion authority in the info, the suggestions come from that provider. */
    @Override
    public void setSearchableInfo(SearchableInfo searchable) {
        super.setSearchableInfo(searchable);
        if (searchable != null && searchable.getSuggestAuthority() != null) {
            setSuggestionsAdapter(new SuggestionsAdapter(getContext(), searchable));
        }
    }

    @Override
    public CursorAdapter getSuggestionsAdapter() {
        return (CursorAdapter) super.getSuggestionsAdapter();
    }

    /** Shows the first text column of the provider's suggestion rows. */
    private static class SuggestionsAdapter extends SimpleCursorAdapter {
        private final SearchableInfo mySearchable;

        SuggestionsAdapter(Context context, SearchableInfo searchable) {
            // Only the first text line is shown; the library's adapter also shows the second line
            // and the icons.
            super(context, android.R.layout.simple_dropdown_item_1line, null,
                    new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0);
            mySearchable = searchable;
        }

        /**
         * Queries content://authority[/path]/search_suggest_query, with the text as the selection
         * argument when the info has a selection, else as the last path segment.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            String query = constraint == null ? "" : constraint.toString();
            Uri.Builder uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                    .authority(mySearchable.getSuggestAuthority());
            if (mySearchable.getSuggestPath() != null) {
                uri.appendEncodedPath(mySearchable.getSuggestPath());
            }
            uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
            String selection = mySearchable.getSuggestSelection();
            String[] args = null;
            if (selection != null) {
                args = new String[]{query};
            } else {
                uri.appendPath(query);
            }
            return mContext.getContentResolver().query(uri.build(), null, selection, args, null);
        }
    }
}
