package unnamed;

import java.util.List;

final class TextHelper {

    /**
     * @return number of positions removed from highlights
     */
    static int removeMatchingWords(List<Integer> highlights, String text) {
        // For every stop word that follows ',' or '/', optionally after one space, removes the
        // highlight positions it covers. Matching is by prefix, so a stop word also matches the
        // start of a longer word.
        int count = 0;
        for (int i = 0; i < StopWords.words.length; i++) {
            String word = StopWords.words[i];
            // Stopping two short of the end keeps charAt(pos + 1) in range.
            for (int pos = 0; pos < text.length() - 2; pos++) {
                if (",/".indexOf(text.charAt(pos)) >= 0) {
                    // a word separator was found: skip a following space and
                    // check whether the next characters match the word
                    pos += (text.charAt(pos + 1) == ' ' ? 1 : 0);
                    // For example, in "a, the" with the stop word "the", positions 3 to 5 are
                    // removed.
                    if (text.substring(pos + 1).startsWith(word)) {

                        for (int index = pos + 1; index < text.length()
                                && index < (word.length() + pos + 1); index++) {

                            final int indexFound = highlights
                                    .indexOf(index);

                            if (indexFound >= 0) {

                                highlights.remove(indexFound);
                                count++;
                            }
                        }
                        pos += word.length();
                    }
                }
            }
        }
        return count;
    }

    /**
     * @return false for separators and punctuation characters
     */
    static boolean isWordChar(char letter) {
        return (" /,-()[];!:°\"'").indexOf(letter) == -1;
    }
}
