/*
 * Presents a single-choice list of languages taken from the profile manager, sorted by key, with a
 * catch-all entry appended, and reports the outcome to the host activity through
 * LanguageDialogListener. Tapping a row updates the check marks and detail texts held by
 * LanguageAdapter and tells the host which language is active. Confirm sends the chosen key, while
 * cancel sends null. The chosen id is kept in both the fragment and the adapter and survives
 * recreation through the saved instance state. onCreate expects the arguments that show puts in
 * place.
 */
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
	/**
	 * This is the fragment's own copy of the profile manager's list, so sorting it and appending
	 * the catch-all entry leave the shared list unchanged.
	 */
	private List<Language> languages;
	private boolean cancelDisabled;
	WeakReference<LanguageDialogFragment.LanguageDialogListener> listenerRef;
	private ListView listView;
	LanguageDialogFragment.LanguageAdapter adapter;
	/**
	 * Id of the chosen Language, or -1 when there is none. A tap copies it into
	 * adapter.selectedId, and it is saved under lIDX.
	 */
	int selectedId;
	Button confirmButton;
	private Button cancelButton;

	/**
	 * Keeps in holders, by position, the holder currently bound at each index, with null for
	 * unbound positions. selectedHolder points at the row showing the check mark, so a tap can
	 * clear that mark without rebinding the list.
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
			// Pre-filled with nulls so that holders.set(position, ...) in getView is valid for
			// every position.
			holders = new ArrayList<>(items.size());
			for (int i = 0; i < items.size(); i++)
				holders.add(null);
		}

		/**
		 * Redisplays the detail of every bound row in the given language; rows bound later get
		 * their detail from getView through selectedId.
		 */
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
			// Returns null for positions past the end instead of throwing; negative positions
			// still throw.
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * Wraps one inflated item_language row, and item is the Language it shows. getView makes a
		 * fresh holder on every call, even when the row view is recycled.
		 */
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
				// The detail text is left unchanged when either language is missing, and it is
				// cleared when item has no localizedNames.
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

		/**
		 * On a recycled view, stale references go first. selectedHolder is dropped if it wrapped
		 * this view for a different language, and any holders slot still pointing at the view is
		 * set to null, so one view is never tracked under two positions. The new holder is stored
		 * at its position, shows details in the selected language, and becomes selectedHolder when
		 * its id matches selectedId.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			final LanguageViewHolder holder;
			if (convertView != null) {
				if (selectedHolder != null && selectedHolder.rootView == convertView &&
						selectedHolder.item != null && selectedHolder.item.id != items.get(position).id)
					selectedHolder = null;
				for (int i = 0; i < holders.size(); i++) {
					if (holders.get(i) != null && holders.get(i).rootView == convertView) {
						holders.set(i, null);
					}
				}
			} else {
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_language, parent, false);
			}
			holder = new LanguageViewHolder(convertView);
			final Language item = items.get(position);
			holder.item = item;
			if (item == null) {
				holder.flagView.setImageDrawable(null);
				holder.nameView.setText("");
			} else {
				Integer flagResource = flagByLocale.get(item.key);
				if (flagResource != null) {
					if (flagResource >= 0)
						holder.flagView.setImageResource(flagResource);
				}
				holder.nameView.setText(item.label);
			}
			holders.set(position, holder);

			// With no selection the detail is not touched. Otherwise the active Language is found
			// by scanning items for the id; if none matches, showDetail gets null and changes
			// nothing.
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

	/**
	 * A call does nothing while a fragment tagged SLFragment is already found. aLang is the key to
	 * preselect, and noCancel hides the cancel button.
	 */
	public static void show(final FragmentActivity activity, final String toSelect, final boolean noCancelAllowed) {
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
			// The host must implement LanguageDialogListener, or the cast failure is rethrown with
			// the host's description in the message; only a weak reference to the host is kept.
			listenerRef = new WeakReference<>((LanguageDialogFragment.LanguageDialogListener) context);
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnLangSelectedListener");
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Dismisses first, then reports null, so the host sees a cancel as no selection.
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

		// Without a language list, the host is told through onLangError and the dialog closes;
		// languages stays null, and onCreateView checks for that.
		if (allLangs == null) {
			if (listenerRef != null && listenerRef.get() != null)
				listenerRef.get().onLangError();
			this.dismissAllowingStateLoss();
			return;
		}
		languages = new ArrayList<>(allLangs);
		// Sorted by key, and null entries compare equal to everything instead of throwing.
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

		// On first creation the aLang key is tried first and then the device language normalized
		// by AndroidUtils, and after recreation the saved id is used. For example, if aLang
		// matches nothing and the device language is de and present, selectedId becomes the id of
		// the de entry; if neither matches, it stays -1.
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
		// The catch-all entry is appended after sorting, so it stays last; it is skipped when the
		// last entry already has id 99999.
		if (languages.get(languages.size() - 1).id != 99999) {
			languages.add(new Language(99999, "n/a", "Other", 0, 3, false, "n/a", "n/a", false));// catch-all entry for unlisted languages
		}
		setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_Alert);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View newView = inflater.inflate(R.layout.fragment_language_dialog, container, false);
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

		// The tags let the single click listener below tell confirm (1) from cancel (2).
		confirmButton.setTag(1);
		cancelButton.setTag(2);
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final int idx = (Integer) v.getTag();
				// On every path the dialog is dismissed before the host is notified.
				LanguageDialogFragment.this.dismiss();
				if (idx != 1) {
					if (listenerRef != null && listenerRef.get() != null)
						listenerRef.get().onLangSelected(null); // user Cancel
					return;
				}
				// The chosen Language is looked up in adapter.items by adapter.selectedId, which
				// row taps keep current.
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
				// The catch-all entry reports en to the host, although the analytics event above
				// records its n/a key.
				final String langCode = selected.id == 99999 ? "en" : sel;
				if (listenerRef != null && listenerRef.get() != null)
					listenerRef.get().onLangSelected(langCode);
			}
		};

		confirmButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		// With cancelDisabled the cancel button is hidden and a touch outside no longer cancels.
		if (cancelDisabled)
			cancelButton.setVisibility(View.GONE);
		this.getDialog().setCanceledOnTouchOutside(!cancelDisabled);
		// With nothing preselected, confirm stays disabled until a row is tapped, and the list is
		// only scrolled toward the row for the device language.
		if (selectedId < 0) {
			confirmButton.setEnabled(false);
			String currentLang = AndroidUtils.normalizeLocale(Locale.getDefault().getLanguage());
			if (currentLang != null) {
				final int idx = Language.GameTypeUtil.indexOfKey(languages, currentLang);
				listView.setSelection(idx);
				listView.setSelected(false);
			}
		} else {
			// Scrolling to the preselected row is posted to this thread's looper, so it runs after
			// onCreateView returns and the adapter is attached.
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
			// A tap moves the check mark from selectedHolder to the holder bound at the tapped
			// position, which may be null. It then switches the detail of every row to the tapped
			// language, records the id in both the adapter and the fragment, tells the host that
			// language is active and enables confirm.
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
							adapter.selectedHolder = adapter.holders.get(position);
							if (adapter.selectedHolder != null)
								adapter.selectedHolder.setChecked(true);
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
		// Detaches the adapter and the click listener from the list; the next onCreateView builds
		// a new adapter.
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
		}
		adapter = null;
		super.onDestroyView();
	}

	/**
	 * getView applies a flag only when the key is present and the stored resource id is
	 * non-negative.
	 */
	@SuppressWarnings("ReuseOfLocalVariable")
	private static final Map<String, Integer> flagByLocale;

	static {
		// Keys match Language.key. "n/a" is the key of the catch-all entry.
		flagByLocale = new HashMap<>();
		flagByLocale.put("af", R.drawable.flag_af);
		flagByLocale.put("sq", R.drawable.flag_sq);
		flagByLocale.put("ar", R.drawable.flag_ar);
		flagByLocale.put("az", R.drawable.flag_az);
		flagByLocale.put("eu", R.drawable.flag_eu);
		flagByLocale.put("bn", R.drawable.flag_bn);
		flagByLocale.put("be", R.drawable.flag_be);
		flagByLocale.put("bg", R.drawable.flag_bg);
		flagByLocale.put("ca", R.drawable.flag_ca);
		flagByLocale.put("zh", R.drawable.flag_zh);
		flagByLocale.put("tw", R.drawable.flag_tw);
		flagByLocale.put("hr", R.drawable.flag_hr);
		flagByLocale.put("cs", R.drawable.flag_cs);
		flagByLocale.put("da", R.drawable.flag_da);
		flagByLocale.put("nl", R.drawable.flag_nl);
		flagByLocale.put("en", R.drawable.flag_en);
		flagByLocale.put("eo", R.drawable.flag_eo);
		flagByLocale.put("et", R.drawable.flag_et);
		flagByLocale.put("tl", R.drawable.flag_tl);
		flagByLocale.put("fi", R.drawable.flag_fi);
		flagByLocale.put("fr", R.drawable.flag_fr);
		flagByLocale.put("gl", R.drawable.flag_gl);
		flagByLocale.put("ka", R.drawable.flag_ka);
		flagByLocale.put("de", R.drawable.flag_de);
		flagByLocale.put("el", R.drawable.flag_el);
		flagByLocale.put("gu", R.drawable.flag_gu);
		flagByLocale.put("ht", R.drawable.flag_ht);
		flagByLocale.put("iw", R.drawable.flag_iw);
		flagByLocale.put("hi", R.drawable.flag_hi);
		flagByLocale.put("hu", R.drawable.flag_hu);
		flagByLocale.put("is", R.drawable.flag_is);
		flagByLocale.put("in", R.drawable.flag_in);
		flagByLocale.put("ga", R.drawable.flag_ga);
		flagByLocale.put("it", R.drawable.flag_it);
		flagByLocale.put("ja", R.drawable.flag_ja);
		flagByLocale.put("kn", R.drawable.flag_kn);
		flagByLocale.put("ko", R.drawable.flag_ko);
		flagByLocale.put("la", R.drawable.flag_la);
		flagByLocale.put("lv", R.drawable.flag_lv);
		flagByLocale.put("lt", R.drawable.flag_lt);
		flagByLocale.put("mk", R.drawable.flag_mk);
		flagByLocale.put("ms", R.drawable.flag_ms);
		flagByLocale.put("mt", R.drawable.flag_mt);
		flagByLocale.put("no", R.drawable.flag_no);
		flagByLocale.put("fa", R.drawable.flag_fa);
		flagByLocale.put("pl", R.drawable.flag_pl);
		flagByLocale.put("pt", R.drawable.flag_pt);
		flagByLocale.put("ro", R.drawable.flag_ro);
		flagByLocale.put("ru", R.drawable.flag_ru);
		flagByLocale.put("sr", R.drawable.flag_sr);
		flagByLocale.put("sk", R.drawable.flag_sk);
		flagByLocale.put("sl", R.drawable.flag_sl);
		flagByLocale.put("es", R.drawable.flag_es);
		flagByLocale.put("sw", R.drawable.flag_sw);
		flagByLocale.put("sv", R.drawable.flag_sv);
		flagByLocale.put("ta", R.drawable.flag_ta);
		flagByLocale.put("te", R.drawable.flag_te);
		flagByLocale.put("th", R.drawable.flag_th);
		flagByLocale.put("tr", R.drawable.flag_tr);
		flagByLocale.put("uk", R.drawable.flag_uk);
		flagByLocale.put("ur", R.drawable.flag_ur);
		flagByLocale.put("vi", R.drawable.flag_vi);
		flagByLocale.put("cy", R.drawable.flag_cy);
		flagByLocale.put("yi", R.drawable.flag_yi);
		flagByLocale.put("br", R.drawable.flag_br);
		flagByLocale.put("am", R.drawable.flag_am);
		flagByLocale.put("bs", R.drawable.flag_bs);
		flagByLocale.put("ku", R.drawable.flag_ku);
		flagByLocale.put("mn", R.drawable.flag_mn);
		flagByLocale.put("ig", R.drawable.flag_ig);
		flagByLocale.put("kk", R.drawable.flag_kk);
		flagByLocale.put("ne", R.drawable.flag_ne);
		flagByLocale.put("my", R.drawable.flag_my);
		flagByLocale.put("jv", R.drawable.flag_jv);
		flagByLocale.put("km", R.drawable.flag_km);
		flagByLocale.put("es-rUS", R.drawable.flag_es_us);
		flagByLocale.put("es-rMX", R.drawable.flag_es_mx);
		flagByLocale.put("yo", R.drawable.flag_yo);
		flagByLocale.put("zu", R.drawable.flag_zu);
		flagByLocale.put("en-rUS", R.drawable.flag_en_us);
		flagByLocale.put("n/a", R.drawable.flag_none);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the fragment is recreated, and it takes precedence over the
		// aLang argument.
		outState.putInt("lIDX", selectedId);
	}
}
