package initialization;

/**
 * Stand-in for the ads library's initialisation status.
 */
public class InitStatus {
}
