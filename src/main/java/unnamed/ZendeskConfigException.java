package unnamed;

/**
 * <p>Exception thrown when the Zendesk SDK is configured incorrectly.</p>
 */
public final class ZendeskConfigException extends RuntimeException {

    /**
     * Package-private, so callers outside this package must supply a message.
     */
    ZendeskConfigException() {
        super("Zendesk configuration error occurred");
    }

    public ZendeskConfigException(String message) {
        super(message);
    }
}
