package referrer;

/**
 * Stand-in for the install referrer details: no referrer and no click, only the install time.
 */
public class ReferrerDetails {
    private final long installTime;

    ReferrerDetails(long installTime) {
        this.installTime = installTime;
    }

    public String getReferrerUrl() {
        return null;
    }

    public long getReferrerClickTime() {
        return 0;
    }

    public long getInstallTime() {
        return installTime;
    }

    public boolean isInstantExperienceLaunched() {
        return false;
    }
}
