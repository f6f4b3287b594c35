package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvotix.base.ui.ISRecyclerView;
import com.norvotix.base.ui.components.ISImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One carousel of the main screen's level selector (ISGroupFragment): IS_L1 shows the categories,
 * IS_L2 the subcategories of the category chosen in IS_L1 (its parent), IS_L3 the game types for
 * the subcategory chosen in IS_L2. The chosen item (a word id) and whether it is checked are kept
 * in UserPositionStore, as GameSession.recordGameResult does after a game.
 */
public final class ISChildFragment extends Fragment implements LevelCarouselAdapter.Callback
{
	public interface ISChildListener
	{
		void onLevelGameChanged(Course.LevelMode type, Word word);
		void onGameUpdated(Course.LevelMode type, Word word, int position, boolean animate);
		void registerChild(ISChildFragment child, Course.LevelMode type);
	}

	/**
	 * Position of an item id in this carousel (relative to the adapter offset), or
	 * Integer.MIN_VALUE when the carousel does not hold it.
	 */
	public static final class Indexer
	{
		private final SparseIntArray positions = new SparseIntArray();

		void setItems(List<Word> items)
		{
			positions.clear();
			for (int i = 0; i < items.size(); i++)
				positions.put(items.get(i).wordId, i);
		}

		public int indexOf(int wordId)
		{
			return positions.get(wordId, Integer.MIN_VALUE);
		}
	}

	private static final int VISIBLE_COUNT = 3;

	/** The difficulty (1..3) whose progress the carousel shows. */
	public int position;
	public LevelCarouselAdapter list;
	/** The course whose items the carousel shows. */
	private Course course;
	public final Indexer indexer = new Indexer();

	private Course.LevelMode type;
	private int parent;
	private ISRecyclerView recycler;
	private WeakReference<ISChildListener> listener;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		listener = new WeakReference<>((ISChildListener)getParentFragment());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		type = Course.LevelMode.values()[args.getInt("type")];
		position = AppGlobal.getInstance().preferences.getDifficulty();
		parent = savedInstanceState != null ? savedInstanceState.getInt("parent") : storedParent();
		if (listener.get() != null)
			listener.get().registerChild(this, type);
	}

	/**
	 * The parent of a fresh carousel is the item last chosen one level up.
	 */
	private int storedParent()
	{
		UserPositionStore store = AppGlobal.getInstance().statsManager;
		int category = store.getPosition(Course.LevelMode.IS_L1, 0);
		switch (type)
		{
			case IS_L2:
				return category;
			case IS_L3:
				return store.getPosition(Course.LevelMode.IS_L2, category);
			default:
				return 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_ischild, container, false);
		recycler = (ISRecyclerView)view.findViewById(R.id.is_recycler);
		list = new LevelCarouselAdapter(getActivity(), this, type);
		list.level = position;
		setItems(loadItems());
		recycler.setAdapter(list);
		if (savedInstanceState == null)
			selectStored();
		recycler.setLayoutManager(new SnapLayoutManager(getActivity(), VISIBLE_COUNT));
		recycler.setCentralItemChecked(AppGlobal.getInstance().statsManager.isSelected(type));
		return view;
	}

	/** After a reload (another language) the course is new: its items replace the old ones. */
	@Override
	public void onResume()
	{
		super.onResume();
		if (list != null && course != AppGlobal.getInstance().gameSettings.dataManager)
		{
			setItems(loadItems());
			selectStored();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		recycler = null;
		list = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("parent", parent);
	}

	private List<Word> loadItems()
	{
		course = AppGlobal.getInstance().gameSettings.dataManager;
		switch (type)
		{
			case IS_L1:
				return course.wordStore.getWords(0, 1, false);
			case IS_L2:
				return course.wordStore.getWords(parent, 2, false);
			default:
				// The game types, as GameActivity lists them. Copies, because setItems gives them
				// this carousel's subcategory as category and the course keeps its own.
				List<Word> items = new ArrayList<>();
				for (Word w : course.wordStore.getWords(0, 3, true))
					items.add(new Word(w.wordId, w.category, w.word, w.translation, w.level, w.isCompound, w.reversed));
				return items;
		}
	}

	private void setItems(List<Word> items)
	{
		list.selectedPosition = -1;
		list.setItems(items);
		// IS_L3 shows the same game types for every subcategory: the items carry the subcategory
		// as their category, which their scores are read for.
		if (type == Course.LevelMode.IS_L3)
			list.setItemOffset(parent);
		indexer.setItems(items);
	}

	/**
	 * Centres the item last chosen for this parent when the carousel holds it, else its first.
	 */
	private void selectStored()
	{
		int wordId = AppGlobal.getInstance().statsManager.getPosition(type, parent);
		if (indexer.indexOf(wordId) != Integer.MIN_VALUE)
			recycler.setPendingPositionWordId(wordId);
		else if (recycler.getLayoutManager() != null)
			recycler.setCurrentCentralItem(0, false);
	}

	@Override
	public void onItemSelected(int itemIndex, Word item, boolean singleSelect, int direction)
	{
		UserPositionStore store = AppGlobal.getInstance().statsManager;
		store.setPosition(type, parent, item.wordId);
		store.setSelected(type, singleSelect);

		boolean animate = direction != LevelCarouselAdapter.Direction.NONE;
		if (listener.get() != null)
		{
			if (animate)
				listener.get().onLevelGameChanged(type, item);
			listener.get().onGameUpdated(type, item, position, animate);
		}
	}

	@Override
	public void onIconSet(ISImageView icon, int wordId)
	{
		AppGlobal.getInstance().gameSettings.dataManager.wordStore.loadImage(wordId, icon);
	}

	/**
	 * A new parent (the item chosen one level up) reloads the items and centres the one last
	 * chosen for it. Before the view exists only the values are kept.
	 */
	public void updateWord(int wordId, int position, boolean animate)
	{
		this.position = position;
		boolean changed = parent != wordId;
		parent = wordId;
		if (list == null)
			return;
		list.level = position;
		if (changed)
		{
			setItems(loadItems());
			selectStored();
		}
		refresh();
	}

	public void refresh()
	{
		if (list == null)
			return;
		list.level = position;
		recycler.refreshVisibleItems();
	}

	public Word currentWord()
	{
		return list.selectedPosition >= 0 ? list.getItem(list.selectedPosition) : null;
	}

	public void scrollTo(int index)
	{
		if (recycler != null)
			recycler.setCurrentCentralItem(index, true);
	}

	/**
	 * Collapsed means the centre item is checked (chosen). A sibling's first selection may ask
	 * before onCreate has run: the type is then read from the arguments.
	 */
	public boolean isCollapsed()
	{
		return list != null ? list.singleSelect : AppGlobal.getInstance().statsManager.isSelected(Course.LevelMode.values()[getArguments().getInt("type")]);
	}

	public void collapse()
	{
		if (recycler != null)
			recycler.setCentralItemChecked(true);
	}

	/**
	 * Unchecks the centre item; false when nothing changed (IS_L1 stays checked).
	 */
	public boolean expand()
	{
		if (recycler == null)
			return false;
		boolean was = list.singleSelect;
		recycler.setCentralItemChecked(false);
		return was != list.singleSelect;
	}
}
