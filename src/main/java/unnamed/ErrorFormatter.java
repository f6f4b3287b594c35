package unnamed;

/**
 * Turns an exception into the one-line-per-frame text sent with error reports.
 */
public interface ErrorFormatter {
	String format(String tag, Throwable exception);
}
