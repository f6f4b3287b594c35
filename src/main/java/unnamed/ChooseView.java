/*
 * Runs a picture-choice round. ChooseAdapter orders the level's words by a weighted shuffle and
 * builds, for each word, a list of candidate words in which the right answer appears among
 * distractors. bindItems stamps each candidate's word id onto its image, text switcher and card,
 * shows the translations, restores picks recorded in idsByPosition and registers the image views
 * so onImageLoaded can fill them. The skip button's tag carries the target word id, which loadItem
 * and refreshText read back, so bindItems must run on a fragment before either of them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class ChooseView extends BaseGameController implements GameModel.BitmapListener
{
	public final ChooseAdapter adapter;
	/**
	 * Keyed by word id, not page position; weak references let a discarded view be collected while
	 * its bitmap is still pending.
	 */
	private final SparseArray<Set<WeakReference<ImageView>>> viewsByPosition=new SparseArray<Set<WeakReference<ImageView>>>();
	/**
	 * Keyed by fragment position; each set holds word ids already picked on that page, which
	 * bindItems shows as selected, disabled cards.
	 */
	public final SparseArray<Set<Integer>> idsByPosition=new SparseArray<Set<Integer>>();
	private boolean loading=false;
	public boolean dirty=false;
	
	@Override
	public void bindSession(GameFragment f)
	{
		TextChoiceFragment fragment=(TextChoiceFragment)f;
		if(fragment!=null)
		{
			loadItem(fragment,false,false);
		}
	}
	
	@Override
	protected Word getItem(int pos)
	{
		// The page position is mapped through the shuffled order to a word index; out-of-range
		// positions or an unloaded session give null.
		Word item=null;
		if(session.loaded&&(pos>=0)&&(pos<adapter.words.size()))
		{
			item=adapter.words.get(adapter.order.get(pos));
		}
		return item;
	}
	
	public ChooseView(GamePager<ChooseView> parent,Context context,int levelId,IndexLoader indexLoader,int topLevel)
	{
		// Images are cached only when the snapshot setting is not HIGH, and offline mode is on for
		// HIGH or MEDIUM; topLevel is passed as the seed.
		super(parent,new ChooseAdapter(new GameModel.GameConfig.Builder(context)
			.setWispManager(indexLoader)
			.setWordList(levelId,false).enableWordStats()
			.enableImages(GameModel.GameMode.SINGLE,parent.pageWidth,parent.pageHeight)
			.setCacheImages(AppGlobal.getInstance().snapshotClient!=BitmapUtils.CacheSize.HIGH)
			.setOfflineMode((AppGlobal.getInstance().snapshotClient==BitmapUtils.CacheSize.HIGH)||(AppGlobal.getInstance().snapshotClient==BitmapUtils.CacheSize.MEDIUM))
			.enableSound().setSeed(topLevel).config));
		
		this.adapter=(ChooseAdapter)session;
	}
	
	@Override
	public void onPageSelected(ViewPager pager,int position)
	{
		// Taken before super.onPageSelected runs, so it compares against the position held until
		// this call; the item is saved only on a real page change.
		boolean relocated=position!=super.position;
		super.onPageSelected(pager,position);
		TextChoiceFragment fragment=(TextChoiceFragment)setup.getPage(position);
		if(relocated&&(fragment!=null)&&(fragment.fragmentPosition>=0))
		{
			loadItem(fragment,false,false);
		}
	}
	
	/**
	 * Shows the word whose id is the switcher's id.
	 */
	public void updateText(TextSwitcher view)
	{
		int vId=view.getId();
		
		final String text;
		{
			Word word=Word.WordListUtils.findById(adapter.words,vId);
			// Shows the word itself, replacing the translation that bindItems put on the switcher.
			text=word.word;
		}
		view.setText(text);
	}
	
	/**
	 * @return the choices for the fragment's position
	 */
	public List<Word> bindItems(TextChoiceFragment fragment)
	{
		final Pair<Word,List<Word>> dataSource=adapter.getOrderedPair(fragment.fragmentPosition);
		if(loaded)
		{
			final Word target=dataSource.first;
			// loadItem and refreshText parse the target id back out of this tag.
			fragment.skipButton.setTag(Integer.valueOf(target.wordId));
			fragment.hintView.setText("[ "+target.tag+" ]");
			
			// Each choice list holds exactly choiceCount entries after padding, so the fragment
			// must not have more image views than that.
			for(int i=0;i<fragment.imageViews.size();i++)
			{
				Word had=dataSource.second.get(i);
				
				ImageView imageView=fragment.imageViews.get(i);
				TextSwitcher switcher=fragment.textSwitchers.get(i);
				View button=fragment.cardViews.get(i);
				
				// All three views take the candidate's word id as their Android id, which is how
				// updateText, refreshText and the selection lookup below find them again.
				imageView.setId(had.wordId);
				switcher.setId(had.wordId);
				button.setId(had.wordId);
				switcher.setText(had.translation);
				Set<Integer> selected=idsByPosition.get(fragment.fragmentPosition);
				if(selected!=null&&selected.contains(switcher.getId()))
				{
					RippleCardController controller=TextChoiceFragment.findControllerById(switcher,fragment.cardControllers);
					View btn=TextChoiceFragment.findMatchingView(switcher,fragment.cardViews);
					controller.setSelectedState(true);
					AndroidUtils.setViewEnabled(btn,false);
				}
				registerView(imageView,had.wordId,dataSource.second);
			}
		}
		return dataSource.second;
	}
	
	private void registerView(ImageView view,int index,List<Word> bindList)
	{
		Set<WeakReference<ImageView>> views=viewsByPosition.get(index);
		if(views==null)
		{
			views=new HashSet<WeakReference<ImageView>>(bindList.size());
			viewsByPosition.put(index,views);
		}
		views.add(new WeakReference<ImageView>(view));
		
		// Requests every candidate on the page, not just this image's word, with this controller
		// as the listener.
		final List<Integer> indices=new ArrayList<Integer>(bindList.size());
		for(int i=0;i<bindList.size();i++)
		{
			indices.add(bindList.get(i).wordId);
		}
		session.loadWordsByIds(indices,this);
	}
	
	@Override
	public void onImageLoaded(int pos,Bitmap bitmap)
	{
		Set<WeakReference<ImageView>> views=viewsByPosition.get(pos);
		if(views!=null)
		{
			if(views.isEmpty())
			{
				viewsByPosition.delete(pos);
			}
			else
			{
				// Each reference is removed once served, so a registration is filled at most once;
				// an emptied set is deleted on the next call for that id.
				for(Iterator<WeakReference<ImageView>> itr=views.iterator();itr.hasNext();)
				{
					WeakReference<ImageView> item=itr.next();
					if(item!=null)
					{
						itr.remove();
						if(item.get()!=null)
						{
							item.get().setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}
	
	public static final class ChooseAdapter extends GameModel
	{
		final static Game.GameType MODE=Game.GameType.GAMETYPE_LISTEN_CHOOSE;
		int choiceCount=4;
		List<Integer> order=null;
		private List<List<Word>> choices=null;
		private List<Integer> sortedIds=null;
		private Random random=null;
		
		public ChooseAdapter(GameConfig config)
		{
			super(config);
		}
		
		public Pair<Word,List<Word>> getOrderedPair(int position)
		{
			// order maps the page to a word index, and choices shares that index with words;
			// requires onWordsReady to have run.
			final int index=order.get(position);
			return new Pair<Word,List<Word>>(words.get(index),choices.get(index));
		}
		
		@Override
		protected void onWordsReady()
		{
			this.random=createRandomSeed(false);
			
			int len=words.size();
			
			order=new ArrayList<Integer>(len);
			for(int i=0;i<len;i++)
			{
				order.add(Integer.valueOf(i));
			}
			// Weights are recomputed only when missing or sized for another word count; a matching
			// list set through onImageIdsReady is used as is.
			if((sortedIds==null)||(sortedIds.size()!=len))
			{
				sortedIds=new ArrayList<Integer>(len);
				for(int i=0;i<len;i++)
				{
					Word word=words.get(i);
					WordStat.StatState s=getWordState(word.wordId);
					sortedIds.add(Integer.valueOf(BaseGameController.pickWeight(s,random)));
				}
			}
			AndroidUtils.weightedShuffle(order,sortedIds,random);
			buildChoices(choiceCount);
		}
		
		@Override
		protected void onImageIdsReady(List<Integer> sortedIds)
		{
			this.sortedIds=sortedIds;
		}
		
		@Override
		protected List<Integer> getWordIds()
		{
			return sortedIds;
		}
		
		@Override
		public Game.GameType getGameMode()
		{
			return MODE;
		}
		
		private void buildChoices(int choiceCount)
		{
			choices=new ArrayList<List<Word>>(words.size());
			
			List<Integer> positions=new ArrayList<Integer>(words.size());
			
			for(int i=0;i<words.size();i++)
			{
				positions.add(Integer.valueOf(i));
			}
			
			for(int i=0;i<words.size();i++)
			{
				List<Word> options=new ArrayList<Word>(choiceCount);
				
				// positions is reshuffled for each word and scanned from the front; the answer
				// itself and words sharing its translation are skipped.
				AndroidUtils.shuffle(positions,random);
				Word item=words.get(i);
				options.add(item); // first is right answer
				int pos=0;
				while((options.size()<choiceCount)&&(pos<words.size()))
				{
					int alt=positions.get(pos);
					Word cmp=words.get(alt);
					if((alt!=i)&&!cmp.translation.equals(item.translation))
					{
						options.add(words.get(alt));
					}
					pos++;
				}
				// Happens when no other word has a different translation, e.g. a one-word list;
				// nextInt(size-1) in the padding below needs at least two entries.
				if(options.size()==1)
				{
					// duplicate the only option
					options.add(options.get(0));
				}
				pos=options.size();
				while(pos<this.choiceCount)
				{
					// nextInt(size-1)+1 never picks index 0, so padding repeats distractors, not
					// the answer. Example: choiceCount 4 and options [answer, a, b] gain one more
					// a or b.
					options.add(options.get(random.nextInt(options.size()-1)+1));
					pos++;
				}
				AndroidUtils.shuffle(options,random);
				
				choices.add(options);
			}
		}
	}

	@Override
	public void reload()
	{
		// Cleared before super.reload so registrations and selections from the old data do not
		// carry over.
		viewsByPosition.clear();
		idsByPosition.clear();
		super.reload();
	}
	
	public void refreshText(TextChoiceFragment fragment)
	{
		int wordId=((Integer)fragment.skipButton.getTag()).intValue();
		// index of the image showing the word, or 0 if none does
		int cnt=0;
		while(true)
		{
			if(cnt>=fragment.imageViews.size())
			{
				cnt=0;
				break;
			}
			if(fragment.imageViews.get(cnt).getId()==wordId)
			{
				break;
			}
			cnt++;
		}
		Word word=Word.WordListUtils.findById(adapter.words,wordId);
		String text=word.word;
		fragment.textSwitchers.get(cnt).setText(text);
	}
	
	@Override
	public void onLoadComplete(boolean hasLoaded)
	{
		super.onLoadComplete(hasLoaded);
		if(loading)
		{
			loading=false;
		}
	}
	
	public void loadItem(TextChoiceFragment fragment,boolean polite,boolean show)
	{
		// Expects bindItems to have stored the target id in the tag already.
		int fId=((Integer)fragment.skipButton.getTag()).intValue(); // word id
		
		adapter.saveWordIfAllowed(fId,polite,show);
	}
	
	@Override
	public void prepareLevel(GamePager.PageState page)
	{
		super.prepareLevel(page);
	}
}
