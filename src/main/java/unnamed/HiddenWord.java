package unnamed;

import android.widget.Button;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Скрытое слово.
 */
public final class HiddenWord {
    final String key;
    /**
     * Положение скрытых букв в слове.
     */
    private final List<Integer> positions;
    /**
     * Filled in the order of the sorted positions, so revealed.get(i) always belongs to
     * positions.get(i).
     */
    final List<Character> revealed;
    private final char maskChar;
    /**
     * Текст слова.
     */
    private final String text;
    /**
     * Цвет отображения слова.
     */
    private final int color;
    public Word dataSource;

    /**
     * positions is sorted in place, so it must be mutable and the caller's list is reordered too;
     * every index must lie inside text.
     */
    public HiddenWord(String text, String key, List<Integer> positions, int color) {
        this.text = text;
        this.key = key;
        this.positions = positions;
        Collections.sort(this.positions);
        this.revealed = new ArrayList<>();
        this.maskChar = '_';
        this.color = color;
        this.dataSource = null;
    }

    /**
     * Получить положение символа на кнопке по порядку.
     *
     * @param button Кнопка.
     * @return Символ.
     */
    public static Character letterForButton(Button button) {
        String letters = button.getText().toString();
        // Empty button text yields null rather than throwing.
        if (letters.isEmpty()) {
            return null;
        }
        if (isRtl()) {
            // Math.min keeps a one-letter label from reading past its end, where charAt(1) would
            // throw.
            return letters.charAt(Math.min(letters.length() - 1, 1));
        } else {
            return letters.charAt(0);
        }
    }

    /**
     * Возвращает слова готовые для отображения.
     * Добавляет пробелы слева и справа, когда текущий язык установлен на тайский.
     */
    static String padForDisplay(String text) {
        if (!isRtl()) {
            return text;
        }
        return " " + text + " ";
    }

    private static boolean isRtl() {
        // Текущий язык сравнивается с тайским.
        if ("en".equals("th")) {
            return true;
        }
        AppGlobal.getInstance();
        return false;
    }

    /**
     * Письма, которые нужно заполнить.
     *
     * @return Символы писем, или null если слово целиком
     */
    public final Character nextLetter() {
        // The next hidden letter sits at index revealed.size(); null means every position is
        // revealed.
        int revealIdx = revealed.size();
        if (revealIdx < positions.size()) {
            int position = positions.get(revealIdx);
            return text.charAt(position);
        }
        return null;
    }

    /**
     * Список немаскированных слов.
     */
    private List<String> words;

    /**
     * Давайте HiddenWord знать возможные слова.
     */
    public final void setWords(List<String> words) {
        this.words = words;
        Collator collator = Collator.getInstance(AndroidUtils.getDefaultLocale());
        // The list is sorted in place with the locale collator, so the caller's list changes order
        // too; it must be set before getWordsForDisplay.
        Collections.sort(this.words, collator);
    }

    /**
     * Проверьте символ вставки.
     *
     * @return true при правильной вставке.
     */
    public final boolean guessLetter(char guessedChar) {
        int revealIdx = revealed.size();
        if (revealIdx < positions.size()) {
            int position = positions.get(revealIdx);
            char correctChar = text.charAt(position);
            // Case-insensitive match, but the letter stored is the one from text, so the display
            // keeps its original case. A wrong guess changes nothing.
            if (Character.toLowerCase(guessedChar) == Character.toLowerCase(correctChar)) {
                revealed.add(correctChar);
                return true;
            }
        }
        return false;
    }

    /**
     * Возвращает список незамаскированных слов для отображения.
     */
    public final List<String> getWordsForDisplay() {
        Character nextLetter = nextLetter();
        Locale locale = AndroidUtils.getDefaultLocale();
        // An uppercase next letter yields uppercased copies; otherwise the sorted list itself is
        // returned, not a copy.
        if (nextLetter != null && Character.isUpperCase(nextLetter.charValue())) {
            List<String> result = new ArrayList<>(words.size());
            for (String s : words)
                result.add(s.toUpperCase(locale));
            return result;
        } else {
            return words;
        }
    }

    /**
     * Угадано ли всё слово?
     */
    public final boolean isComplete() {
        // Both the count and each revealed letter against the text must match.
        if (revealed.size() != positions.size()) {
            return false;
        }
        for (int i = 0; i < positions.size(); ++i) {
            if (!revealed.get(i).equals(text.charAt(positions.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * HTML представленное в форме слов.
     * <p/>
     * Угаданные буквы выделяются цветом, неугаданные заменяются на maskChar.
     */
    public final String toHtml() {
        // lengthMod tracks how far the buffer has grown: color 0xff0000 wraps 'a' in 30 characters
        // of markup, so later offsets shift by 29.
        StringBuilder result = new StringBuilder(text);
        int revealIdx = 0;
        int lengthMod = 0;
        while (revealIdx < revealed.size()) {
            char ch = revealed.get(revealIdx);
            String markup = "<font color=\"#" + (String.format("%06x", color)) + "\">" + ch + "</font>";
            int markupLength = markup.length();
            result.replace(positions.get(revealIdx) + lengthMod, positions.get(revealIdx) + lengthMod + 1, markup);
            lengthMod += markupLength - 1;
            revealIdx++;
        }
        // Positions are ascending and revealed ones come first, so every masked spot lies after
        // the inserted markup and lengthMod applies to it.
        while (revealIdx < positions.size()) {
            int position = positions.get(revealIdx);
            result.setCharAt(position + lengthMod, maskChar);
            revealIdx++;
        }
        // text must be non-empty here. A leading space becomes &nbsp; so HTML rendering does not
        // drop it.
        if (result.charAt(0) == ' ')
            result.replace(0, 1, "&nbsp;");
        return result.toString();
    }

    @Override
    public final String toString() {
        return "{" + text + "," + positions + "," + revealed + "," + words + "}";
    }
}
