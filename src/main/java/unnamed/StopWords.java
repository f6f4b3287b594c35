package unnamed;

/**
 * Short function words (articles, the infinitive "to") that may follow a ',' or '/' in a word's
 * text. TextHelper keeps their letters from being hidden in the write games.
 */
final class StopWords {
    static final String[] words = {"the", "an", "a", "to"};

    private StopWords() {
    }
}
