package unnamed;

/**
 * Fixed values shared by the word code.
 */
public final class Constants {
	/**
	 * Leading words of an English entry that are not part of the word itself (articles and the
	 * infinitive marker); Word.stripPrefix removes the first one that matches and keeps it in
	 * Word.prefix.
	 */
	public static final String[] WORD_PREFIXES = { "the ", "an ", "a ", "to " };

	private Constants() {
	}
}
