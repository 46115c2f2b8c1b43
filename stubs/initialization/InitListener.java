package initialization;

/**
 * Stand-in for the ads library's initialisation listener.
 */
public interface InitListener {
    void onInitialized(InitStatus status);
}
