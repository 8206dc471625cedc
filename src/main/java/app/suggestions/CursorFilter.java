package app.suggestions;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import app.widget.SuggestionsAdapter;

/**
 * Filter that runs suggestion queries off the UI thread and hands the resulting cursor to the
 * adapter; the client must be a SuggestionsAdapter, since every method casts it to that type.
 */
public final class CursorFilter extends Filter {
    /**
     * The client interface that must be implemented to support cursor filtering.
     */
    public interface CursorFilterClient {

    }

    public final CursorFilterClient client;

    public CursorFilter(CursorFilterClient client) {
        this.client = client;
    }

    @Override
    public final CharSequence convertResultToString(Object resultValue) {
        return ((SuggestionsAdapter) client).convertToString((Cursor) resultValue);
    }

    @Override
    public final FilterResults performFiltering(CharSequence constraint) {
        // A null constraint is queried as an empty string, so clearing the field still asks for
        // suggestions.
        String query = constraint == null ? "" : constraint.toString();

        SuggestionsAdapter clientCompat = (SuggestionsAdapter) client;

        Cursor cursor = null;
        // Only query while the search view and its window are visible.
        View view = clientCompat.searchView;
        // When the view or its window is hidden, no query runs and the results carry a null cursor
        // with count 0.
        if (view.getVisibility() == View.VISIBLE && view.getWindowVisibility() == View.VISIBLE) {
            try {
                cursor = clientCompat.getSuggestions(clientCompat.searchable, query);
                if (cursor != null) {
                    // Makes the query run here, before the results are published.
                    cursor.getCount();
                }
            } catch (RuntimeException e) {
                Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                // A failing query counts as no results rather than ending the filter.
                cursor = null;
            }
        }

        FilterResults results = new FilterResults();
        if (cursor != null) {
            // The count read after the earlier getCount() call is the forced one, so this read
            // runs no query.
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }

    @Override
    public final void publishResults(CharSequence constraint, FilterResults results) {
        CursorFilterClient client = this.client;
        Cursor oldCursor = ((CursorAdapter) client).cursor;
        // Publishing the same cursor again, or no cursor, leaves the adapter's current cursor in
        // place; an empty or failed query never clears the old suggestions.
        if (results.values != oldCursor && results.values != null) {
            ((SuggestionsAdapter) client).changeCursor((Cursor) results.values);
        }
    }
}
