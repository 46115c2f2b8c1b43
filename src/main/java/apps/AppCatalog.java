/*
 * Reads two string arrays from the context's resources on each getApps call and pairs them by
 * index into AppItem objects, in array order.
 */
package apps;

import android.content.Context;

import com.cyredor.microscope.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The publisher's apps, from the string arrays app_names and app_packages, paired by index.
 */
public class AppCatalog {
    private final Context context;

    public AppCatalog(Context context) {
        this.context = context;
    }

    public List<AppItem> getApps() {
        String[] names = context.getResources().getStringArray(R.array.app_names);
        String[] packages = context.getResources().getStringArray(R.array.app_packages);
        List<AppItem> apps = new ArrayList<>();
        // The names array sets the count, so app_packages needs at least as many entries as
        // app_names.
        for (int i = 0; i < names.length; i++) {
            apps.add(new AppItem(names[i], packages[i]));
        }
        return apps;
    }
}
