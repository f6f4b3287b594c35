/*
 * Shows a list of suggestion strings and colors the words in each one that match the current
 * query. A host registered through setHost supplies the query state and is told when the clear
 * button is pressed. setResults then rebuilds the adapter over the shared results list, and can
 * first put the entry of a new list that is closest to the query at the front. The results list
 * survives recreation through the saved instance state. setResults does nothing until setHost has
 * supplied a state.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;

/**
 * Fragment showing a list of suggestions with the words of the current query highlighted.
 */
public final class SuggestFragment extends Fragment {
    
    /**
     * Callback the hosting component implements: getState provides the object whose word field is
     * the query text, and onSuggestionClear is invoked from the clear button.
     */
    public interface SuggestHost {
        void onSuggestionClear();
        Word getState();
    }
    
    private VocabularyView          controller = null;
    /**
     * Position read from the "arg0" fragment argument in onCreate and passed to the controller's
     * getItem.
     */
    private int                     index      = -1;
    /**
     * Backing list handed to each new adapter; setResults may replace it with a fresh list, and it
     * is saved under "arg1".
     */
    private ArrayList<String>       results;
    private ListView                resultsList;
    private HighlightAdapter        adapter;
    private Button                  clearButton;
    private Word                    state;
    /**
     * Held weakly so the fragment does not keep the host alive; cleared in onDestroy and by
     * setHost(null).
     */
    private WeakReference<SuggestHost> listenerRef;
    
    /**
     * Binds each suggestion string to a text row and colors every word that also appears in the
     * query, ignoring case and diacritics.
     */
    static final class HighlightAdapter extends BaseAdapter {
        
        private ArrayList<String> items;
        private Word              suggestState;
        private int               highlightColor;
        
        public HighlightAdapter(Context context, ArrayList<String> res, Word state) {
            this.items = res;
            this.suggestState = state;
            this.highlightColor = AndroidUtils.getCompatColor(context, R.color.highlight);
        }
        
        /**
         * Decomposes the string with NFKD and strips the combining diacritical marks that this
         * separates out, so an accented letter compares equal to its base letter.
         */
        private static String normalizeText(String str) {
            str = Normalizer.normalize(str, Normalizer.Form.NFKD).replaceAll(
                    "[\\p{InCombiningDiacriticalMarks}]", "");
            if ("en".equals("ar")) {
                // remove the remaining Arabic marks
                str = str.replaceAll("[\\p{M}]", "");
            }
            return str;
        }
        
        @Override
        public int getCount() {
            // A null list is shown as zero rows rather than failing.
            return items == null ? 0 : items.size();
        }
        
        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Inflates a new row only when the list view has no recycled one to reuse.
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(parent.getContext());
                view = li.inflate(R.layout.suggest_entry, parent, false);
            }
            TextView textView = (TextView) view;
            
            String text = items.get(position);
            String toHighlight = suggestState.word;
            Spannable highlighted = new SpannableString(text);
            // Both the suggestion and the query are split on runs of non-word characters, so
            // punctuation and spaces never take part in a match.
            String[] textWords = text.split("\\W+");
            String[] wordsToHighlight = toHighlight.split("\\W+");
            
            if (textWords != null && wordsToHighlight != null) {
                int lastWordPos = 0;
                for (String wordToHighlight : textWords) {
                    
                    for (String word : wordsToHighlight) {
                        if (wordToHighlight != null && word != null) {
                            if (normalizeText(wordToHighlight).equalsIgnoreCase(normalizeText(word))) {
                                // Searching from the end of the last colored word makes a repeated
                                // word color its next occurrence instead of the first one again;
                                // for text "New York" and query "york", "York" is found at 4 and
                                // colored over 4 to 8, and later searches start at 8.
                                int wordPos = text.indexOf(wordToHighlight, lastWordPos);
                                if (wordPos >= 0) {
                                    ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
                                    highlighted.setSpan(span, wordPos,
                                            wordPos + wordToHighlight.length(),
                                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    lastWordPos = wordPos + wordToHighlight.length();
                                }
                            }
                        }
                    }
                }
            }
            
            textView.setText(highlighted);
            return view;
        }
    }
    
    /**
     * Scores every entry of newList against the query word and inserts the highest scoring one at
     * the front of results; a null or empty list is only logged.
     */
    private void addBestMatch(ArrayList<String> newList, String word) {
        // compute word distances
        if (newList == null || newList.size() == 0) {
            Log.w("PGF", "ur >> invalid results");
            return;
        }
        
        int index = 0;
        // Only a strictly higher ratio replaces the pick, so ties keep the earlier entry, and if
        // no entry scores above 0 the first one is used.
        double best = 0;
        for (int i = 0; i < newList.size(); i++) {
            String str = newList.get(i);
            
            double ratio;
            if (word.equalsIgnoreCase(str)) {
                ratio = 1;
            } else {
                int distance = SuggestFragment.computeLevenshteinDistance(word, str);
                // The ratio is the share of the candidate's length left after the edits; for word
                // "cat" and candidate "cart" the distance is 1, so the ratio is (4 - 1) / 4 =
                // 0.75.
                ratio = (str.length() - distance) * 1.0 / str.length();
                
                // A candidate whose first letter differs from the query's, ignoring case, scores
                // at most 0.3; "bat" against "cat" would otherwise score 2/3.
                if (Character.toLowerCase(word.charAt(0)) != Character.toLowerCase(str.charAt(0))) {
                    ratio = Math.min(ratio, 0.3);
                }
                
                // The distance can exceed the candidate's length, as with "elephant" against "el",
                // where it is 6 and the raw ratio is (2 - 6) / 2 = -2, so the ratio is clamped
                // into 0..1.
                ratio = Math.max(0, Math.min(ratio, 1));
            }
            if (ratio > best) {
                best = ratio;
                index = i;
            }
        }
        // The pick goes into the displayed results list; newList itself is left unchanged.
        results.add(0, newList.get(index));
    }
    
    /**
     * Edit distance, counting the single-character insertions, deletions and substitutions that
     * turn str1 into str2; "kitten" and "sitting" give 3.
     */
    private static int computeLevenshteinDistance(CharSequence str1, CharSequence str2) {
        if (str1 == null || str2 == null) {
            throw new IllegalArgumentException("Strings must not be null");
        }
        // Cell [i][j] holds the distance between the first i characters of str1 and the first j of
        // str2; row 0 and column 0 are the cost of building or deleting a whole prefix.
        int[][] distance = new int[str1.length() + 1][str2.length() + 1];
        
        for (int i = 0; i <= str1.length(); i++) {
            distance[i][0] = i;
        }
        for (int j = 0; j <= str2.length(); j++) {
            distance[0][j] = j;
        }
        
        for (int i = 1; i <= str1.length(); i++) {
            for (int j = 1; j <= str2.length(); j++) {
                if (str1.charAt(i - 1) == str2.charAt(j - 1)) {
                    // Matching characters carry the diagonal cost over unchanged, while the else
                    // branch adds 1 for a substitution; the comparison is case-sensitive.
                    distance[i][j] = Math.min(Math.min(distance[i - 1][j] + 1, distance[i][j - 1] + 1),
                            distance[i - 1][j - 1]);
                } else {
                    distance[i][j] = Math.min(Math.min(distance[i - 1][j] + 1, distance[i][j - 1] + 1),
                            distance[i - 1][j - 1] + 1);
                }
            }
        }
        return distance[str1.length()][str2.length()];
    }
    
    /**
     * Optionally replaces results with an empty list, optionally adds the best match from newList,
     * then attaches a fresh adapter over results so the list redraws with the current query
     * highlighting.
     */
    public final void setResults(final ArrayList<String> newList, boolean appendBestMatch, boolean emptyList) {
        // Without a state from setHost there is no query to highlight or score against, so the
        // call does nothing.
        if (state != null) {
            if (emptyList) {
                results = new ArrayList<>();
            }
            if (appendBestMatch) {
                addBestMatch(newList, state.word);
            }
            
            adapter = null;
            if (adapter == null) {
                adapter = new HighlightAdapter(getActivity(), results, state);
                resultsList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * The query state is captured here once and not re-read later.
     */
    public final void setHost(SuggestHost host) {
        if (host == null) {
            listenerRef = null;
        } else {
            listenerRef = new WeakReference<>(host);
            this.state = host.getState();
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Expects the fragment to be created with arguments; a missing "arg0" reads as 0.
        index = getArguments().getInt("arg0");
        if (savedInstance != null) {
            results = savedInstance.getStringArrayList("arg1");
        } else {
            results = new ArrayList<>();
        }
        // The current game held in the global settings must be a VocabularyView, or the cast
        // fails.
        controller = (VocabularyView) AppGlobal.getInstance().gameSettings.currentGame.game;
        controller.getItem(index);
    }
    
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstace) {
        
        View view = inflater.inflate(R.layout.suggestions, container, false);
        resultsList = (ListView) view.findViewById(R.id.suggests);
        clearButton = (Button) view.findViewById(R.id.clear_input);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host may have been collected or cleared, so the reference is checked before
                // calling it.
                if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onSuggestionClear();
                }
            }
        });
        resultsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Rebinds the list kept across recreation without clearing it or adding a best match; with
        // no state yet, this shows nothing.
        setResults(results, false, false);
        return view;
    }
    
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops the controller and host references so the destroyed fragment holds neither.
        controller = null;
        listenerRef = null;
    }
    
    @Override
    public final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stores results under the same "arg1" key that onCreate reads back.
        state.putStringArrayList("arg1", results);
    }
    
}
