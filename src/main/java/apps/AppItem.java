package apps;

/**
 * One of the publisher's apps; a list row shows its name.
 */
public class AppItem {
    private final String name;
    private final String packageName;

    public AppItem(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        return name;
    }
}
