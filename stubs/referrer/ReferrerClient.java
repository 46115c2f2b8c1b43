package referrer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the install referrer service. There is no app store here: it connects at once,
 * on the main thread after the call has returned, and answers with what the device knows.
 */
public class ReferrerClient {
    public static final int OK = 0;
    private final Context context;

    ReferrerClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public ReferrerClient build() {
            return new ReferrerClient(context);
        }
    }

    public void startConnection(final ReferrerStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(OK);
            }
        });
    }

    /**
     * The install time is the package manager's first install time, in milliseconds.
     */
    public ReferrerDetails getInstallReferrer() throws PackageManager.NameNotFoundException {
        return new ReferrerDetails(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
    }

    public void endConnection() {
    }
}
