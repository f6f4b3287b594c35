package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("FieldCanBeLocal")
public final class LanguageDialogFragment extends DialogFragment implements Language.GameTypeUtil.GameTypeMarker {

	public interface LanguageDialogListener {

		void onLangActive(String language);

		/**
		 * Called when the user selects a language or Cancels out of dialog.
		 *
		 * @param language the lang code of the language, or null if the user did
		 *                 not select anything.
		 */
		void onLangSelected(String language);

		void onLangError();
	}
	private List<Language> languages;
	private boolean cancelDisabled;
	WeakReference<LanguageDialogFragment.LanguageDialogListener> listenerRef;
	private ListView listView;
	LanguageDialogFragment.LanguageAdapter adapter;
	int selectedId;
	Button confirmButton;
	private Button cancelButton;

	/**
	 * Holds one holder slot per position so that a selection change can update every visible row
	 * without a full refresh.
	 */
	public static final class LanguageAdapter extends BaseAdapter {
		private final Context context;
		final List<Language> items;
		private WeakReference<Language.GameTypeUtil.GameTypeMarker> listenerRef;
		List<LanguageViewHolder> holders;
		int selectedId;
		LanguageViewHolder selectedHolder;

		public LanguageAdapter(
				Context context,
				List<Language> items,
				int selectedId,
				Language.GameTypeUtil.GameTypeMarker marker) {
			this.items = items;
			this.context = context;
			this.selectedId = selectedId;
			selectedHolder = null;
			listenerRef = new WeakReference<>(marker);
			// Null slots stand for positions that currently have no row on screen.
			holders = new ArrayList<>(items.size());
			for (int i = 0; i < items.size(); i++)
				holders.add(null);
		}

		final void updateHolders(final Language gameType) {
			for (final LanguageViewHolder viewHolder: holders) {
				if (viewHolder != null)
					viewHolder.showDetail(gameType);
			}
		}

		@Override
		public final int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public final Object getItem(int position) {
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		static final class LanguageViewHolder {

			final View rootView;
			final ImageView flagView;
			final TextView nameView;
			private final TextView detailView;
			private final CheckedTextView checkView;
			Language item;
			private Language boundItem;

			public LanguageViewHolder(final View rootView) {
				this.rootView = rootView;
				flagView = (ImageView) rootView.findViewById(R.id.lang_flag);
				nameView = (TextView) rootView.findViewById(R.id.lang_name);
				detailView = (TextView) rootView.findViewById(R.id.lang_details);
				checkView = (CheckedTextView) rootView.findViewById(R.id.lang_check_mark);
				checkView.setChecked(false);
			}

			/**
			 * Sets the language details view to this item's name as given
			 * for the active language.
			 *
			 * @param active the language that should be used to display the
			 *               details.
			 */
			public final void showDetail(final Language active) {
				// Shows this row's language name as written in the active language. localizedNames
				// is keyed by the active language's id.
				boundItem = active;
				if (active != null && item != null)
					detailView.setText(
							item.localizedNames == null ? null : item.localizedNames.get(active.id)
					);
			}

			public final void setChecked(boolean checked) {
				checkView.setChecked(checked);
			}
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final LanguageViewHolder holder;
			if (convertView != null) {
				// A recycled view may now show a different language, so it stops being the
				// selected holder. Otherwise later check-mark changes would hit the wrong row.
				if (selectedHolder != null && selectedHolder.rootView == convertView &&
						selectedHolder.item != null && selectedHolder.item.id != items.get(position).id)
					selectedHolder = null;
				// Clears the slot of the holder that last used this view, so updateHolders only
				// reaches rows that are bound now.
				for (int i = 0; i < holders.size(); i++) {
					if (holders.get(i) != null && holders.get(i).rootView == convertView) {
						holders.set(i, null);
					}
				}
			} else {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(2130968620, parent, false);
			}
			holder = new LanguageViewHolder(convertView);
			final Language item = items.get(position);
			holder.item = item;
			if (item == null) {
				holder.flagView.setImageDrawable(null);
				holder.nameView.setText("");
			} else {
				// Keys with no flag entry, or with a negative value, set no image.
				Integer flagResource = flagByLocale.get(item.key);
				if (flagResource != null) {
					if (flagResource >= 0)
						holder.flagView.setImageResource(flagResource);
				}
				holder.nameView.setText(item.label);
			}
			holders.set(position, holder);

			// Finds the selected language by linear scan, so the detail text uses its localized
			// name.
			if (selectedId >= 0) {
				Language active = null;
				if (this.items != null) {
					for (final Language candidate : this.items) {
						if (candidate.id == selectedId) {
							active = candidate;
							break;
						}
					}
				}
				holder.showDetail(active);
			}
			if (this.items.get(position).id == selectedId) {
				holder.setChecked(true);
				selectedHolder = holder;
			} else {
				holder.setChecked(false);
			}
			return (convertView);
		}
	}

	public static void show(final FragmentActivity activity, final String toSelect, final boolean noCancelAllowed) {
		// The tag check keeps a second dialog from opening while one is already shown.
		if (activity.getSupportFragmentManager().findFragmentByTag("SLFragment") == null) {
			final LanguageDialogFragment dialog = new LanguageDialogFragment();
			Bundle args = dialog.getArguments();
			if (args == null) {
				args = new Bundle();
				dialog.setArguments(args);
			}
			args.putString("aLang", toSelect);
			args.putBoolean("noCancel", noCancelAllowed);
			dialog.show(activity.getSupportFragmentManager(), "SLFragment");
		}
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		try {
			// The host activity must implement the listener. It is held weakly so the dialog does
			// not keep it alive.
			listenerRef = new WeakReference<>((LanguageDialogFragment.LanguageDialogListener) context);
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnLangSelectedListener");
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		dismiss();
		if (listenerRef != null && listenerRef.get() != null)
			listenerRef.get().onLangSelected(null); // user cancel
	}

	@Override
	public final void onDismiss(final DialogInterface dialog) {
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<Language> allLangs = AppGlobal.getInstance().profileManager.languages;

		// With no language list, the fragment reports an error and closes. languages stays null,
		// and onCreateView checks for that.
		if (allLangs == null) {
			if (listenerRef != null && listenerRef.get() != null)
				listenerRef.get().onLangError();
			this.dismissAllowingStateLoss();
			return;
		}
		languages = new ArrayList<>(allLangs);
		// The list is a sorted copy, so the shared list in profileManager is left untouched. Null
		// entries compare as equal.
		Collections.sort(languages, new Comparator<Language>() {
			@Override
			public int compare(Language lhs, Language rhs) {
				if (lhs == null || rhs == null) return 0;
				return lhs.key.compareTo(rhs.key);
			}
		});
		final Bundle arguments = getArguments();
		final String selectedLang = arguments.getString("aLang");
		cancelDisabled = arguments.getBoolean("noCancel");

		// A fresh start picks the requested language first, then the device language. After a
		// restore, the saved id wins over both.
		if (savedInstanceState == null) {
			int idx = Language.GameTypeUtil.indexOfKey(languages, selectedLang);
			if (idx >= 0)
				selectedId = languages.get(idx).id;
			else
				selectedId = -1;
			if (selectedId < 0) {
				String currentLang = AndroidUtils.normalizeLocale(Locale.getDefault().getLanguage());
				if (currentLang != null) {
					idx = Language.GameTypeUtil.indexOfKey(languages, currentLang);
					if (idx >= 0)
						selectedId = languages.get(idx).id;
				}
			}
		} else {
			selectedId = savedInstanceState.getInt("lIDX");
		}
		// Assumes at least one language. The catch-all entry is added after sorting so it always
		// stays last, and the check stops it from being added twice.
		if (languages.get(languages.size() - 1).id != 99999) {
			languages.add(new Language(99999, "n/a", "Other", 0, 3, false, "n/a", "n/a", false));// catch-all entry for unlisted languages
		}
		setStyle(STYLE_NO_TITLE, 2131427630);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View newView = inflater.inflate(2130968689, container, false);
		if (languages == null) {
			if (listenerRef != null && listenerRef.get() != null)
				listenerRef.get().onLangError();
			this.dismissAllowingStateLoss();
			return newView;
		}
		listView = (ListView) newView.findViewById(R.id.list_data);
		adapter = new LanguageAdapter(getActivity(), languages, selectedId, this);
		listView.setAdapter(adapter);
		confirmButton = (Button) newView.findViewById(R.id.confirm_button);
		cancelButton = (Button) newView.findViewById(R.id.cancel_button);

		// The click handler tells the buttons apart by tag: 1 confirms and anything else cancels.
		confirmButton.setTag(1);
		cancelButton.setTag(2);
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int idx = (Integer) v.getTag();
				// The dialog is dismissed before the listener is told, on every path.
				LanguageDialogFragment.this.dismiss();
				if (idx != 1) {
					if (listenerRef != null && listenerRef.get() != null)
						listenerRef.get().onLangSelected(null); // user Cancel
					return;
				}
				// Reads the adapter's selection, which row taps keep up to date.
				final Language selected = adapter.selectedId >= 0 ?
						adapter.items.get(Language.GameTypeUtil.indexOfId(adapter.items, adapter.selectedId)) :
						null;
				if (selected == null) {
					if (listenerRef != null && listenerRef.get() != null)
						listenerRef.get().onLangSelected(null); // user Cancel
					return;
				}

				AppGlobal.getInstance().preferences.languageChosen = true;
				final String sel = selected.key;
				Analytics.tracker.send(new AnalyticsEvent.EventBuilder()
						.setCategory("user-preferences")
						.setAction("upref-language")
						.setLabel(sel)
						.build());
				// The catch-all entry is reported as English, although analytics above records its
				// own key.
				final String langCode = selected.id == 99999 ? "en" : sel;
				if (listenerRef != null && listenerRef.get() != null)
					listenerRef.get().onLangSelected(langCode);
			}
		};

		confirmButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		// Without a cancel option, the dialog also ignores touches outside it.
		if (cancelDisabled)
			cancelButton.setVisibility(View.GONE);
		this.getDialog().setCanceledOnTouchOutside(!cancelDisabled);
		// With no selection, confirm stays off until a row is tapped. The list scrolls to the
		// device language without marking it.
		if (selectedId < 0) {
			confirmButton.setEnabled(false);
			String currentLang = AndroidUtils.normalizeLocale(Locale.getDefault().getLanguage());
			if (currentLang != null) {
				final int idx = Language.GameTypeUtil.indexOfKey(languages, currentLang);
				listView.setSelection(idx);
				listView.setSelected(false);
			}
		} else {
			// Posted so the scroll runs after the list has taken its adapter.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					final int idx = Language.GameTypeUtil.indexOfId(languages, selectedId);
					if (idx >= 0)
						listView.setSelection(idx);
				}
			});
		}
		newView.findViewById(R.id.dialog_title);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Language selected = null;
				if (adapter != null) {
					if (position >= 0 && position < adapter.items.size()) {
						final Language item = adapter.items.get(position);
						if (item != null) {
							adapter.selectedId = item.id;
							if (adapter.selectedHolder != null)
								adapter.selectedHolder.setChecked(false);
							// The tapped row's holder may be null if the row is off screen. Then
							// only selectedId changes, and getView draws the check later.
							adapter.selectedHolder = adapter.holders.get(position);
							if (adapter.selectedHolder != null)
								adapter.selectedHolder.setChecked(true);
							// Every visible row's detail text switches to names in the tapped
							// language.
							adapter.updateHolders(item);
							selected = item;
						}
					}
					if (selected != null) {
						selectedId = selected.id;
						if (listenerRef != null && listenerRef.get() != null)
							listenerRef.get().onLangActive(selected.key);
						confirmButton.setEnabled(true);
						adapter.updateHolders(selected);
					}
				}
			}
		});
		return newView;
	}

	@Override
	public final void onDestroyView() {
		if (listView != null) {
			// Detaches the adapter and click listener so the list no longer refers to them after
			// the view is destroyed.
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		adapter = null;
		super.onDestroyView();
	}

	@SuppressWarnings("ReuseOfLocalVariable")
	private static final Map<String, Integer> flagByLocale;

	static {
		// Keys match Language.key. "n/a" is the key of the catch-all entry.
		flagByLocale = new HashMap<>();
		flagByLocale.put("af", 2130837671);
		flagByLocale.put("sq", 2130837735);
		flagByLocale.put("ar", 2130837673);
		flagByLocale.put("az", 2130837674);
		flagByLocale.put("eu", 2130837693);
		flagByLocale.put("bn", 2130837677);
		flagByLocale.put("be", 2130837675);
		flagByLocale.put("bg", 2130837676);
		flagByLocale.put("ca", 2130837680);
		flagByLocale.put("zh", 2130837750);
		flagByLocale.put("tw", 2130837744);
		flagByLocale.put("hr", 2130837701);
		flagByLocale.put("cs", 2130837681);
		flagByLocale.put("da", 2130837683);
		flagByLocale.put("nl", 2130837726);
		flagByLocale.put("en", 2130837686);
		flagByLocale.put("eo", 2130837688);
		flagByLocale.put("et", 2130837692);
		flagByLocale.put("tl", 2130837742);
		flagByLocale.put("fi", 2130837695);
		flagByLocale.put("fr", 2130837696);
		flagByLocale.put("gl", 2130837698);
		flagByLocale.put("ka", 2130837711);
		flagByLocale.put("de", 2130837684);
		flagByLocale.put("el", 2130837685);
		flagByLocale.put("gu", 2130837699);
		flagByLocale.put("ht", 2130837702);
		flagByLocale.put("iw", 2130837708);
		flagByLocale.put("hi", 2130837700);
		flagByLocale.put("hu", 2130837703);
		flagByLocale.put("is", 2130837706);
		flagByLocale.put("in", 2130837705);
		flagByLocale.put("ga", 2130837697);
		flagByLocale.put("it", 2130837707);
		flagByLocale.put("ja", 2130837709);
		flagByLocale.put("kn", 2130837714);
		flagByLocale.put("ko", 2130837715);
		flagByLocale.put("la", 2130837717);
		flagByLocale.put("lv", 2130837719);
		flagByLocale.put("lt", 2130837718);
		flagByLocale.put("mk", 2130837720);
		flagByLocale.put("ms", 2130837722);
		flagByLocale.put("mt", 2130837723);
		flagByLocale.put("no", 2130837727);
		flagByLocale.put("fa", 2130837694);
		flagByLocale.put("pl", 2130837729);
		flagByLocale.put("pt", 2130837730);
		flagByLocale.put("ro", 2130837731);
		flagByLocale.put("ru", 2130837732);
		flagByLocale.put("sr", 2130837736);
		flagByLocale.put("sk", 2130837733);
		flagByLocale.put("sl", 2130837734);
		flagByLocale.put("es", 2130837689);
		flagByLocale.put("sw", 2130837738);
		flagByLocale.put("sv", 2130837737);
		flagByLocale.put("ta", 2130837739);
		flagByLocale.put("te", 2130837740);
		flagByLocale.put("th", 2130837741);
		flagByLocale.put("tr", 2130837743);
		flagByLocale.put("uk", 2130837745);
		flagByLocale.put("ur", 2130837746);
		flagByLocale.put("vi", 2130837747);
		flagByLocale.put("cy", 2130837682);
		flagByLocale.put("yi", 2130837748);
		flagByLocale.put("br", 2130837678);
		flagByLocale.put("am", 2130837672);
		flagByLocale.put("bs", 2130837679);
		flagByLocale.put("ku", 2130837716);
		flagByLocale.put("mn", 2130837721);
		flagByLocale.put("ig", 2130837704);
		flagByLocale.put("kk", 2130837712);
		flagByLocale.put("ne", 2130837725);
		flagByLocale.put("my", 2130837724);
		flagByLocale.put("jv", 2130837710);
		flagByLocale.put("km", 2130837713);
		flagByLocale.put("es-rUS", 2130837691);
		flagByLocale.put("es-rMX", 2130837690);
		flagByLocale.put("yo", 2130837749);
		flagByLocale.put("zu", 2130837751);
		flagByLocale.put("en-rUS", 2130837687);
		flagByLocale.put("n/a", 2130837728);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected language id, not a list index, and onCreate reads it back after a
		// restore.
		outState.putInt("lIDX", selectedId);
	}
}
