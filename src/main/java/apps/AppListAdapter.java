package apps;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Rows of the app list: the row layout is a TextView, which shows the app's name.
 */
public class AppListAdapter extends ArrayAdapter<AppItem> {
    public AppListAdapter(Context context, int resource, List<AppItem> apps) {
        super(context, resource, apps);
    }
}
