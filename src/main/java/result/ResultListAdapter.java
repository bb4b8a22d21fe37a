package result;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The list of search results: each row shows the values of the given keys of its map. The
 * caller changes the list in place; reset forgets the rows shown before it is filled again.
 */
public class ResultListAdapter extends SimpleAdapter {
    public ResultListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    public void reset() {
        notifyDataSetInvalidated();
    }
}
