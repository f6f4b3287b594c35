package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.base.ui.search.SearchWordsRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adapter over a flat row list of category headers, words and locked placeholders, shown through
 * the visibleIndices position map.
 */
public final class SearchResultsAdapter extends RecyclerView.Adapter {

	public static final class WordViewHolder extends RecyclerView.ViewHolder {
		final View itemView;
		final View touchArea;

		final TextView wordText;
		final TextView tagText;
		final TextView translationText;

		final View detailsView;
		final ImageButton gameButton;
		final ImageButton favoriteButton;
		final ImageButton soundButton;

		final ImageView soundIcon;
		final ImageView favoriteIcon;

		final View header;

		final SearchResultsAdapter adapter;

		/**
		 * Read once per holder, so a language change only affects holders created afterwards.
		 */
		final boolean isEnglish = AppGlobal.getInstance().preferences.getLangCode().equals("en");

		public Word item = null;
		public boolean expanded;

		static final class ViewState {
			public static final int COLLAPSED = 1;
			public static final int LOCKED = 2;
			public static final int EXPANDED = 3;
			public static final int PLAIN = 4;

			private static final int[] ALL = new int[]{
					COLLAPSED,
					LOCKED,
					EXPANDED,
					PLAIN
			};

			protected ViewState() {
			}
		}

		int state = ViewState.COLLAPSED;

		/**
		 * Maps difficulty 1..3 to its icon; any other level gives 0.
		 */
		static int iconRes(int level) {
			return level == 1 ?
					R.drawable.favorite_level_1 :
					level == 2 ?
							R.drawable.favorite_level_2 :
							level == 3 ?
									R.drawable.favorite_level_3 :
									0;
		}

		/**
		 * Reads back the holder stored on the touch area as a WeakReference, so the view tag never
		 * holds the holder strongly. Returns null for any other tag.
		 */
		public static WordViewHolder fromView(View v) {
			Object tag = v.getTag();

			if((tag != null) && (tag instanceof WeakReference)) {
				WeakReference vref = (WeakReference)tag;

				if(vref != null) {
					return (WordViewHolder)vref.get();
				}
			}

			return null;
		}

		/**
		 * Updates the icons, based on the model item.
		 */
		final void updateIcons() {
			// Do not modify if locked
			if((state == ViewState.LOCKED) || (state == ViewState.PLAIN)) {
				return;
			}

			// Both icons follow item.hidden. Callers must have bound item first, since it is not
			// null-checked here.
			boolean isFavorite = item.hidden;
			soundIcon.setImageResource(isFavorite ? R.drawable.ic_sound_disable : R.drawable.ic_sound);
			favoriteButton.setImageResource( isFavorite ? R.drawable.ic_remove_favorite : R.drawable.ic_favorite_bar );
		}

		/**
		 * Highlights a search {@code query} in the specified {@code target} text. 
		 * 
		 * @param target	The target text view to receive highlight
		 * @param text		The source text
		 * @param query		The needle text
		 * @param localized	Localized search?
		 * @param tinted	Use the highlight text colors?
		 */
		final void highlightText(final TextView target, String text, String query, boolean localized, boolean tinted) {
			if(text == null) {
				return;
			}

			// Matching is done on lower-cased text, with accents stripped where possible.
			String ntext = AndroidUtils.stripAccents(text);
			String nquery = AndroidUtils.stripAccents(query);

			// Start offsets of the matches in the lower-cased text. The spans are later applied at
			// these offsets to the original text.
			List<Integer> matches = new ArrayList<Integer>();
			String atext, aquery;
			int querySize;

			// The stripped versions are only used when stripping kept the length,
			// so that match positions still fit the original text.
			if(ntext.length() == text.length()) {
				// Un-accented case
				atext = localized ? AndroidUtils.toLowerCaseForLocale(ntext) : AndroidUtils.toLowerCaseEn(ntext);
				aquery= localized ? AndroidUtils.toLowerCaseForLocale(nquery) : AndroidUtils.toLowerCaseEn(nquery);

				// Span length comes from the lower-cased query, so it only lines up with the
				// original text while lower-casing keeps lengths.
				querySize = aquery.length();
			} else {
				// Accented case
				atext = localized ? AndroidUtils.toLowerCaseForLocale(text) : AndroidUtils.toLowerCaseEn(text);
				aquery= localized ? AndroidUtils.toLowerCaseForLocale(query) : AndroidUtils.toLowerCaseEn(query);

				querySize = aquery.length();
			}

			int cursor = 0;

			// Only search when there is a query
			if((query != null) && !query.isEmpty()) {
				// Perform matching
				do {
					cursor = atext.indexOf(aquery, cursor);

					if(cursor >= 0) {
						matches.add(cursor);

						cursor += querySize;
					}

				} while(cursor >= 0);
			}

			// Enable the highlight
			int tColor = AndroidUtils.getCompatColor(adapter.context, 
					tinted ? 
							localized ? 
									R.color.translation_text_highlight : 
									R.color.word_text_highlight 
							: R.color.word_text);

			target.setTextColor(tColor);

			Spannable body = new SpannableString(text);

			int colorHighlight = AndroidUtils.getCompatColor(adapter.context, R.color.search_highlight);

			for(int i = 0; i < matches.size(); i++) {

				ForegroundColorSpan highlight = new ForegroundColorSpan(colorHighlight);

				int ntstart = matches.get(i);
				int ntend = ntstart + querySize;

				body.setSpan(highlight, ntstart, ntend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			target.setText(body);
		}

		/**
		 * Plain rows (a bound item that is not reversed) never change state. With no item bound,
		 * as in the constructor, the collapsed or expanded look is still applied.
		 */
		public void setExpanded(boolean expand, boolean playSound) {

			// A bound item that is not reversed does not change state.
			if((item != null) && !item.reversed) {
				return;
			}

			// If this is locked and should expand, notify the locked difficulty instead
			if((state == ViewState.LOCKED) && expand) {
				adapter.notifyLockedDiffSelected(item.level);
				return;
			} 

			// The state is set before the selection set and sound are updated, so listeners see
			// the new state.
			state = expand ? ViewState.EXPANDED : ViewState.COLLAPSED;
			expanded = expand;

			// The tag is only shown when the interface is not English
			tagText.setVisibility(expand && !isEnglish ? View.VISIBLE : View.GONE);
			detailsView.setVisibility( expand ? View.VISIBLE : View.GONE );

			if(item != null) {

				// Persist the selected state?
				if(adapter.selectionMode) { 
					if(expand) {
						adapter.selectedIds.add(item.wordId);
					} else {
						adapter.selectedIds.remove(item.wordId);
					}
				}

				if(expanded && playSound) {
					adapter.playWordSound(item, false);
				}
			}
		}

		public WordViewHolder(View itemView, SearchResultsAdapter adapter) {
			super(itemView);

			final View gestureView;

			this.adapter = adapter;
			this.itemView = itemView;

			// Find some views
			wordText = (TextView) itemView.findViewById(R.id.wordText);
			translationText = (TextView) itemView.findViewById(R.id.translationText);
			header = itemView.findViewById(R.id.lblCategoryTitle);
			touchArea = itemView.findViewById(R.id.wordArea);
			gestureView = itemView.findViewById(R.id.linearWord);

			// Forwards each touch to the inner word layout before the touch area handles it, so
			// both views react to the same gesture.
			touchArea.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					gestureView.onTouchEvent(event);
					return touchArea.onTouchEvent(event);
				}
			});

			tagText = (TextView) itemView.findViewById(R.id.lblTag);

			gameButton = (ImageButton) itemView.findViewById(R.id.btnGame);
			favoriteButton = (ImageButton) itemView.findViewById(R.id.btnFavorite);
			soundButton = (ImageButton) itemView.findViewById(R.id.btnSound);

			detailsView = itemView.findViewById(R.id.details);

			soundIcon = (ImageView) itemView.findViewById(R.id.soundIcon);
			favoriteIcon = (ImageView) itemView.findViewById(R.id.presentIcon);

			// Collapsed by default
			setExpanded( false, false );

			// Needed by fromView in the shared expandListener to find this holder again.
			touchArea.setTag(new WeakReference(this));

			gameButton.setOnClickListener( new View.OnClickListener() {
				public void onClick( View view ) {
					if((item != null)) {
						if((adapter.listenerRef != null) && (adapter.listenerRef.get() != null)) {
							// Find the header of the word's category
							Word categoryHeader = Word.WordListUtils.findById(adapter.headers, item.category);

							adapter.listenerRef.get().onStartVocabularyGame(item, categoryHeader.category);
						}
					}
				}
			} );

			// Shared by the favorite button and the header. A locked row reports the locked level
			// instead, and a plain row ignores the click.
			View.OnClickListener toggle_fav_listener = new View.OnClickListener() {
				public void onClick( View view ) {
					if( (item == null) ) {
						return;
					}

					if(state == ViewState.LOCKED) {
						adapter.notifyLockedDiffSelected(item.level);
						return;
					}

					if((state == ViewState.PLAIN)) { 
						return;
					}

					// The item is flipped before the listener is called, so the listener sees the
					// new value.
					item.hidden = !item.hidden;

					// Notify the listener of the favorite status change
					if((adapter.listenerRef != null) && (adapter.listenerRef.get() != null)) {
						adapter.listenerRef.get().onFavoriteStatusChanged(item);
					}

					updateIcons();
				}
			};

			favoriteButton.setOnClickListener( toggle_fav_listener );
			header.setOnClickListener( toggle_fav_listener );

			soundButton.setOnClickListener( new View.OnClickListener() {
				public void onClick( View view ) {
					if( item != null ) {
						adapter.playWordSound(item, true);
					}
				}
			} );

		}

	}

	final Context context;

	public List<Word> words;
	public List<Word> headers;
	public List<Word> rows;
	public List<Integer> visibleIndices = new ArrayList<Integer>();

	public List<Word> pendingItems = new ArrayList<Word>();

	public SparseIntArray headerPositions = new SparseIntArray();

	public String query;

	public boolean selectionMode;
	public Set<Integer> selectedIds;

	WeakReference<WordViewHolder> selectedHolderRef;
	WeakReference<Listener> listenerRef;

	public final int splitThreshold;

	public interface Listener {
		void onFavoriteStatusChanged(Word word);
		void onLockeDiffSelected(int level);
		void onPlayWordSound(Word word, boolean showMessage);
		void onStartVocabularyGame(Word item, int category);
	}

	/**
	 * Notifies any listener, that a locked (more demanding) difficulty was selected
	 */
	final void notifyLockedDiffSelected(int level) {
		if((listenerRef == null) || (listenerRef.get() == null)) {
			return;
		}

		listenerRef.get().onLockeDiffSelected(level);
	}

	/**
	 * Notifies any listener, that a word item should be played. 
	 *   
	 * @param showMessage whether to show message or other mean of confirmation
	 */
	final void playWordSound(Word item, boolean showMessage)  {
		if((listenerRef == null) || (listenerRef.get() == null)) {
			return;
		}

		listenerRef.get().onPlayWordSound(item, showMessage);
	}

	/**
	 * The listener is held weakly, so callers must keep their own reference for callbacks to
	 * arrive.
	 */
	public SearchResultsAdapter(Context context, Listener listener, List<Word> headers, List<Word> source, int faultWordCount) {
		this.context = context;
		this.splitThreshold = faultWordCount;
		this.selectedHolderRef = new WeakReference<WordViewHolder>(null);
		this.listenerRef = new WeakReference<Listener>(listener);

		setHasStableIds(true);

		// Headers, as is
		this.headers = headers;

		// "Expand" the items, based on the split threshold
		this.rebuildRows(source);

		this.query = "";
		this.selectionMode = false;

		// Created after rebuildRows. Binding reads it, so nothing may bind before construction
		// finishes.
		this.selectedIds = new HashSet<Integer>();
	}

	/**
	 * Example with splitThreshold 1 and levels [1,2,2,3]: the rows become the level-1 word, one
	 * placeholder counting 2 and one counting 1. A run is any consecutive items of the same level,
	 * whatever their category, and the placeholder takes the first item's category.
	 */
	private void rebuildRows(List<Word> source) {
		int i, cursor;
		int level, category;

		this.words = source;
		this.rows = new ArrayList<Word>(words.size());

		for(cursor = 0; cursor < words.size(); ) {
			Word item = words.get(cursor);

			// If within allowed difficulty level, 
			// simply copy the item to the (expanded) list 
			if(item.level <= splitThreshold) {
				rows.add(item);

				cursor++;

				continue;
			}

			// Fold the following words of this level into one locked row

			level = item.level;
			category = item.category;

			// Count how many consecutive items have this {&level}
			for(i = 0, cursor = cursor; 
					(cursor < words.size()) && (words.get(cursor).level == level); 
					i++, cursor++);

			// The result is {i}
			// This is by definition the number of words locked
			// We place a simple item with the category data (locked category id)
			Word placeholder = new Word(i, category, null, null, level, false, true);  

			rows.add(placeholder);
		}

		// Insert the header rows
		headerPositions.clear();

		// Each header goes in front of the rows whose category equals its wordId. This assumes
		// rows are grouped by category in header order. Later headers are inserted after earlier
		// ones, so recorded positions stay valid.
		for(i = 0, cursor = 0; i < headers.size(); i++) {
			Word header = headers.get(i);

			rows.add(cursor, header);

			headerPositions.append(cursor, header.wordId);

			// The next insertion point is after the entire cat. range 
			cursor++;
			while((cursor < rows.size()) && (rows.get(cursor).category == header.wordId)) {
				cursor++;
			}
		}

		// By default all rows are visible, and in order.
		visibleIndices = new ArrayList<Integer>();

		for(i = 0; i < rows.size(); i++) {
			visibleIndices.add(i);
		}
	}

	public final void restoreState(Bundle savedInstanceState) {

		// Restores the selected items form a bundle
		ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList("siEW");

		if(selected != null) {
			selectedIds = new HashSet<Integer>(selected);
		} else {
			selectedIds = new HashSet<Integer>();
		}

	}

	/**
	 * With stable ids on, the id must be unique per row. Example: category 3 and wordId 42 give
	 * 300042. This holds only while wordId stays below 100000. The product is computed as an int
	 * before widening to long.
	 */
	@Override
    public final long getItemId(int position) {
    	// Adapter positions go through visibleIndices into rows.
    	int actualPosition = visibleIndices.get(position);
        Word entry = rows.get(actualPosition);
        return entry.category*100000 + entry.wordId;
    }

	@Override
	public final int getItemCount() {
		return visibleIndices.size();
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// One layout serves headers, words and locked rows; binding switches the look.
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_card, parent, false);

		WordViewHolder vh = new WordViewHolder(itemLayoutView, this);

		// Force the entire view to receive the effect
		vh.touchArea.setOnClickListener( expandListener );

		return vh;
	}

	private final View.OnClickListener expandListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the row and plays its sound on expand. The holder is remembered weakly as
			// the last selected one.
			WordViewHolder holder = WordViewHolder.fromView(v);

			if (holder != null) {

				// Make the change to the data model
				holder.setExpanded(!holder.expanded, true);

				selectedHolderRef = new WeakReference<WordViewHolder>(holder);
			}

		}
	};

	@Override
	public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		this.recyclerView = (SearchWordsRecyclerView) recyclerView;
	}

	public SearchWordsRecyclerView recyclerView = null;

	@Override
	public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);

		this.recyclerView = null;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		WordViewHolder vh = (WordViewHolder) viewHolder;

		// Map the position through the search level index
		int actualPosition = visibleIndices.get(position);

		Word row = rows.get(actualPosition);

		// The new row and a plain state are in place before the selection state is applied
		vh.item = null;
		vh.state = WordViewHolder.ViewState.COLLAPSED;
		vh.setExpanded( false, false );
		vh.item = row;
		vh.setExpanded( selectedIds.contains(row.wordId), false );

		String highlightQuery = query;

		// This state is provisional; the branches below override it with PLAIN or LOCKED. LOCKED
		// is checked last, so it wins.
		vh.state = vh.expanded ? WordViewHolder.ViewState.EXPANDED : WordViewHolder.ViewState.COLLAPSED;

		if(row != null) {

			if(!(row.reversed)) {

				// Is this purely a search result item (view state changes radically when not reverse flag)
				vh.translationText.setVisibility(View.GONE);
				vh.wordText.setBackgroundResource(R.color.translation_bg);
				vh.wordText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
				
				((RelativeLayout.LayoutParams)vh.wordText.getLayoutParams()).width = RelativeLayout.LayoutParams.MATCH_PARENT;

				vh.soundIcon.setVisibility(View.GONE);
				vh.favoriteIcon.setVisibility(View.GONE);
				
				vh.state = WordViewHolder.ViewState.PLAIN;

			} else {
				((RelativeLayout.LayoutParams)vh.wordText.getLayoutParams()).width = RelativeLayout.LayoutParams.WRAP_CONTENT;

				vh.soundIcon.setVisibility(View.VISIBLE);
				vh.favoriteIcon.setVisibility(View.VISIBLE);

				// Restore some values
				vh.translationText.setVisibility(View.VISIBLE);

				// Restore the collapsed look while the details are hidden
				if(vh.detailsView.getVisibility() == View.GONE) {
					vh.setExpanded(vh.expanded, false);

					vh.soundIcon.setImageResource(row.hidden ? R.drawable.ic_sound_disable : R.drawable.ic_sound);
					vh.wordText.setBackgroundResource(R.color.word_text_area);
				}
			}

			// Rows above the threshold are the locked placeholders built in rebuildRows.
			if(row.level > splitThreshold) {
				vh.state = WordViewHolder.ViewState.LOCKED;

				// The translation text will contain the word id of the locked item
				String wordCode = String.format( AndroidUtils.getCurrentLocale(), context.getString(R.string.secret_item_word_id), Integer.toString(row.wordId) );

				// The word text will tell which difficulty is locked
				int text = 0;

				// Levels outside 1..3 leave text at 0.
				switch(row.level) {
					case 1: text = R.string.strc_blocked_easy; break;
					case 2: text = R.string.strc_blocked_medium; break;
					case 3: text = R.string.strc_blocked_hard; break;
				}

				vh.highlightText(vh.wordText, context.getString(text), "", true, false);
				vh.highlightText(vh.translationText, wordCode, "", false, false);
				
				vh.soundIcon.setImageResource(R.drawable.ic_sound_locked);
			} else {
				// Cache the resources
				Resources resources = context.getResources();

				// Plain items get no highlight
				if(vh.state == WordViewHolder.ViewState.PLAIN) {
					highlightQuery = "";
				}

				vh.highlightText(vh.wordText, row.translation, highlightQuery, true, true);

				// If language is english
				if(vh.isEnglish) {
					vh.highlightText(vh.translationText, row.tag, highlightQuery, false, true);
					vh.translationText.setTextSize( TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.word_area_translation_text_size_normal));
				} else {
					if(vh.isEnglish && row.reversed) {
						vh.translationText.setVisibility(View.INVISIBLE);
					} else {
						vh.highlightText(vh.translationText, row.word, highlightQuery, false, true); 
						vh.translationText.setTextSize( TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.word_area_translation_text_size_little_bigger));
					}
				}
			}

			// Set the favorite icon
			vh.favoriteIcon.setImageResource( WordViewHolder.iconRes(vh.item.level) );

			vh.tagText.setText(row.tag); 
			vh.updateIcons();
		}
	}
}
