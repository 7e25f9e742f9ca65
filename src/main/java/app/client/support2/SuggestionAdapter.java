package app.client.support2;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.taldalio.util.JobListTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Job title suggestions for the create-user form. A title is suggested when it contains the typed
 * text anywhere, ignoring case, the same rule JobTitleTextWatcher uses to mark a title as known.
 */
public final class SuggestionAdapter extends ArrayAdapter<String> {

    /** All titles the suggestions are taken from. */
    public final List<String> values;
    /** The field whose text the suggestions complete. */
    public final JobListTextView textView;
    public final List<String> suggestions = new ArrayList<>();

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> found = new ArrayList<>();
            if (constraint != null && constraint.length() > 0) {
                String typed = constraint.toString().toLowerCase(Locale.getDefault());
                for (String value : values) {
                    if (value.toLowerCase(Locale.getDefault()).contains(typed)) {
                        found.add(value);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            suggestions.clear();
            if (results != null && results.values != null) {
                suggestions.addAll((List<String>) results.values);
            }
            if (suggestions.isEmpty()) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    };

    public SuggestionAdapter(Context context, int resource, String[] values, JobListTextView textView) {
        super(context, resource);
        this.values = Arrays.asList(values);
        this.textView = textView;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public String getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
