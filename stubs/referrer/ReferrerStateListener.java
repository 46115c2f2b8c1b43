package referrer;

/**
 * Stand-in for the install referrer service's connection listener.
 */
public interface ReferrerStateListener {
    void onSetupFinished(int responseCode);

    void onServiceDisconnected();
}
