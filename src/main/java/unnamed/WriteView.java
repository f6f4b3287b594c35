/*
 * Runs a spelling round in which the player fills in hidden letters of a word from a set of letter
 * buttons. WriteAdapter orders words by a weighted shuffle, moving the parent word first when one
 * is set, and splits each word into chunks of at most 10 distinct characters. loadItems turns each
 * chunk of a page's word into a HiddenWord with hidden positions and offered letters, and
 * bindQuestion binds the first unfinished one. itemsByPosition keeps those items per page so
 * returning to a page resumes them, and takeCharacter, isComplete, refreshButtons and refreshText
 * all act on the first unfinished item.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.Button;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class WriteView extends BaseGameController implements GameModel.BitmapListener
{
	public final WriteAdapter adapter;
	/**
	 * Keyed by word id with one view each; a later bind for the same word replaces the earlier
	 * view.
	 */
	private final SparseArray<WeakReference<ImageView>> pendingViews=new SparseArray<WeakReference<ImageView>>();
	private boolean loading=false;
	/**
	 * Keyed by fragment position; each list holds one HiddenWord per chunk of that page's word, in
	 * chunk order.
	 */
	public final SparseArray<List<HiddenWord>> itemsByPosition=new SparseArray<List<HiddenWord>>();
	public boolean dirty=false;
	
	@Override
	protected Word getItem(int pos)
	{
		Word item=null;
		if(session.loaded&&(pos>=0)&&(pos<adapter.words.size()))
		{
			item=adapter.words.get(adapter.positions.get(pos));
		}
		return item;
	}

	@Override
	/**
	 * called each time a new image is ready
	 */
	public void onImageLoaded(int wordId,Bitmap bitmap)
	{
		WeakReference<ImageView> refView=pendingViews.get(wordId);
		if(refView!=null)
		{
			// The entry is deleted even when the view has been collected, so each request is
			// served at most once.
			if(refView.get()!=null)
			{
				refView.get().setImageBitmap(bitmap);
			}
			pendingViews.delete(wordId);
		}
	}
	
	@Override
	public void bindSession(GameFragment f)
	{
		WriteFragment fragment=(WriteFragment)f;
		if(fragment!=null)
		{
			loadAnswer(fragment,false,false);
		}
	}
	
	public WriteView(GamePager<WriteView> parent,Context context,int listId,IndexLoader indexLoader,int topLevel)
	{
		super(parent,new WriteAdapter(new GameModel.GameConfig.Builder(context)
				.setWispManager(indexLoader)
				.setWordList(listId,true)
				.enableSound()
				.enableImages(GameModel.GameMode.SINGLE,parent.pageWidth,parent.pageHeight)
				.enableWordStats()
				.setSeed(topLevel)
				.config));
		this.adapter=(WriteAdapter)session;
	}
	
	@Override
	public void onPageSelected(ViewPager pager,int position)
	{
		// Taken before super.onPageSelected runs; the answer is saved only when the page actually
		// changes.
		boolean relocated=position!=super.position;
		super.onPageSelected(pager,position);
		WriteFragment fragment=(WriteFragment)setup.getPage(position);
		if(relocated&&(fragment!=null)&&(fragment.fragmentPosition>=0))
		{
			loadAnswer(fragment,false,false);
		}
	}
	
	public final static class WriteAdapter extends GameModel
	{
		public final static Game.GameType MODE=Game.GameType.GAMETYPE_LISTEN_WRITE;
		
		private Random random=null;
		final List<Integer> positions=new ArrayList<Integer>();
		/**
		 * Lowercased characters of every word, built once and reused on later loads as the source
		 * of decoy letters.
		 */
		private Set<Character> charPool=null;
		private List<Integer> order=null;
		/**
		 * One list per word index holding the end offsets of its chunks; the last offset is the
		 * word length.
		 */
		final List<List<Integer>> wordBreaks=new ArrayList<List<Integer>>();
		private int totalLength=0;
		
		public WriteAdapter(GameConfig config)
		{
			super(config);
		}
		
		public int getPosition(int index)
		{
			return positions.get(index);
		}
		
		static List<Integer> findSpaces(String item)
		{
			List<Integer> spaces=new ArrayList<Integer>();
			{
				// Indices of all characters TextHelper counts as word characters go to
				// TextHelper.removeMatchingWords with the text, which may drop some; getSegment
				// hands the rest to HiddenWord and pickLetters.
				for(int pos=0;pos<item.length();pos++)
				{
					if(TextHelper.isWordChar(item.charAt(pos)))
					{
						spaces.add(Integer.valueOf(pos));
					}
				}
				TextHelper.removeMatchingWords(spaces,item);
			}
			return spaces;
		}
		
		@Override
		protected void onWordsReady()
		{
			this.random=createRandomSeed(false);
			// Built only on the first call, so words from a later load add no characters to the
			// pool.
			if(charPool==null)
			{
				charPool=new HashSet<Character>();
				for(Word word:words)
				{
					for(int i=0;i<word.word.length();i++)
					{
						charPool.add(AndroidUtils.toLowerCaseEn(word.word).charAt(i));
					}
				}
			}
			
			// checkAllLoaded uses the random source created above; computeChunks must run here so
			// loadItems finds a break list for every word index.
			checkAllLoaded();
			computeChunks();
			
			totalLength=0;
			for(int i=0;i<words.size();i++)
			{
				totalLength+=words.get(i).word.length();
			}
		}
		
		private void computeChunks()
		{
			wordBreaks.clear();
			
			for(int w=0;w<words.size();w++)
			{
				String word=words.get(w).word;
				List<Integer> breaks=new ArrayList<Integer>();
				wordBreaks.add(breaks);

				// split the word into chunks of at most 10 distinct characters
				int pos=0;
				// Example: 12 distinct letters give breaks [10,12]. Repeated characters do not
				// count toward the 10, so a chunk can run past 10 characters. An empty word still
				// gets one break, 0, because the body runs once.
				do
				{
					Set<Character> chunk=new HashSet<Character>(word.length()-pos);
					int inc=0;
					while((chunk.size()<10)&&(pos+inc<word.length()))
					{
						char c=word.charAt(pos+inc);
						chunk.add(c);
						inc++;
					}
					pos+=inc;
					breaks.add(Integer.valueOf(pos));
				}
				while(pos<word.length());
			}
		}
		
		private void checkAllLoaded()
		{
			positions.clear();
			int len=words.size();
			for(int i=0;i<len;i++)
			{
				positions.add(Integer.valueOf(i));
			}
			
			// Weights are recomputed only when missing or sized for another word count; otherwise
			// the list from onImageIdsReady is used.
			if((order==null)||(order.size()!=len))
			{
				order=new ArrayList<Integer>();
				for(int i=0;i<len;i++)
				{
					Word word=words.get(i);
					WordStat.StatState s=getWordState(word.wordId);
					order.add(Integer.valueOf(BaseGameController.pickWeight(s,random)));
				}
			}
			AndroidUtils.weightedShuffle(positions,order,random);
			
			// When a parent word is set and found, its index is swapped into the first slot.
			// Example: positions [2,0,1] with the parent at index 1 become [1,0,2].
			if(parentId!=-1)
			{
				Word parent=Word.WordListUtils.findById(words,parentId);
				int idx=words.indexOf(parent);
				if(idx>=0)
				{
					int pos=positions.indexOf(idx);
					if(pos>=0&&positions.size()>0)
					{
						int firstItem=positions.get(0);
						positions.set(0,idx);
						positions.set(pos,firstItem); // swap with the first
					}
				}
			}
		}
		
		/**
		 * Picks the characters at the given positions plus random word characters from the pool, up to 10 in all.
		 * @return the picked characters as strings
		 */
		final List<String> pickLetters(String text,List<Integer> spaces)
		{
			// Lowercased so the letters line up with the lowercased pool.
			text=AndroidUtils.toLowerCaseEn(text);
			Set<Character> word=new HashSet<Character>(10);
			{
				for(int i=0;i<spaces.size();i++)
				{
					word.add(text.charAt(spaces.get(i).intValue()));
				}
				
				// computeChunks keeps at most 10 distinct characters per chunk, so at most 10
				// letters come from hidden positions and count is never negative.
				int count=10-word.size();
				int n=0;
				List<Character> pool=new ArrayList<Character>(charPool);
				pool.remove(word);
				
				// Each draw removes a pool entry, so the loop ends when the pool runs out even if
				// fewer than count letters were added; non-word characters and letters already
				// present are dropped.
				while((n<count)&&(pool.size()>0))
				{
					int pos=random.nextInt(pool.size());
					Character remove=pool.remove(pos);
					if(TextHelper.isWordChar(remove.charValue()))
					{
						if(word.add(remove))
						{
							n++;
						}
					}
				}
				
			}
			
			List<String> processed=new ArrayList<String>();
			for(Character item:word)
			{
				processed.add(Character.toString(item.charValue()));
			}
			return processed;
		}
		
		@Override
		protected List<Integer> getWordIds()
		{
			return order;
		}
		
		@Override
		public Game.GameType getGameMode()
		{
			return MODE;
		}
		
		@Override
		protected void onImageIdsReady(List<Integer> sortedIds)
		{
			this.order=sortedIds;
		}
	}

	@Override
	public void reload()
	{
		pendingViews.clear();
		itemsByPosition.clear();
		super.reload();
	}
	
	public void refreshText(WriteFragment fragment)
	{
		final int pos=fragment.fragmentPosition;
		List<HiddenWord> items=itemsByPosition.get(pos);
		if(items!=null)
		{
			// Joins every item's HTML in chunk order behind the first item's prefix; loadItems
			// always adds at least one item, so get(0) has an element.
			String html="";
			for(int i=0;i<items.size();i++)
			{
				html+=items.get(i).toHtml();
			}
			html=items.get(0).dataSource.prefix+html;
			fragment.text.setText(AndroidUtils.htmlToSpanned(html));
		}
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
	
	/**
	 * Binds the first unanswered item to the fragment: requests its image, fills the letter buttons and shows the text.
	 */
	@SuppressLint("SetTextI18n")
	private void bindQuestion(WriteFragment fragment,List<HiddenWord> items)
	{
		// Callers pass either a freshly built list or one known to hold an unfinished item.
		HiddenWord item=findUnanswered(items);
		
		WeakReference<ImageView> ref=new WeakReference<ImageView>(fragment.image);
		pendingViews.put(item.dataSource.wordId,ref);
		// The view is registered before the request so onImageLoaded can find it when the bitmap
		// arrives.
		session.loadWordsAround(item.dataSource.wordId,adapter.positions,this);
		
		List<String> charList=item.getWordsForDisplay();
		
		// Buttons beyond the offered letters are blanked and disabled so letters from an earlier
		// bind do not linger.
		for(int i=0;i<fragment.buttons.size();i++)
		{
			Button button=fragment.buttons.get(i);
			if(i<charList.size())
			{
				button.setBackgroundResource(R.drawable.circle_empty_template);
				button.setText(HiddenWord.padForDisplay(charList.get(i)));
				WriteFragment.setButtonEnabled(button,true);
			}
			else
			{
				button.setBackgroundResource(R.drawable.circle_invisible_template);
				button.setText("");
				WriteFragment.setButtonEnabled(button,false);
			}
		}
		
		String answer="";
		for(int i=0;i<items.size();i++)
		{
			answer+=items.get(i).toHtml();
		}
		fragment.text.setText(AndroidUtils.htmlToSpanned(item.dataSource.prefix+answer));
		
	}

	public static HiddenWord findUnanswered(List<HiddenWord> items)
	{
		if(items!=null)
		{
			int pos=0;
			while(pos<items.size())
			{
				if(!items.get(pos).isComplete())
				{
					return items.get(pos);
				}
				pos++;
			}
		}
		return null;
	}

	/**
	 * Builds the items for the fragment's word when none is left unanswered, then binds the current one.
	 */
	public void loadItems(WriteFragment fragment)
	{
		final int pos=fragment.fragmentPosition;
		if(loaded)
		{
			List<HiddenWord> items=itemsByPosition.get(pos);
			HiddenWord unfinished=findUnanswered(items);
			// Null both when the page has no items yet and when all are complete; either way a new
			// list replaces the old one, so a finished page starts over.
			if(unfinished==null)
			{
				if(loaded)
				{
					items=new ArrayList<HiddenWord>();
					// SparseArray.append falls back to put for a key not above the largest, so an
					// existing list for this position is replaced.
					itemsByPosition.append(pos,items);
					
					final int limit=adapter.wordBreaks.get(adapter.getPosition(pos)).size();
					int used=0;
					while(used<limit)
					{
						// Each chunk spans from the previous break to its own; breaks [10,12] give
						// segments [0,10) and [10,12).
						int start=(used==0)?0:adapter.wordBreaks.get(adapter.getPosition(pos)).get(used-1).intValue();
						int end=adapter.wordBreaks.get(adapter.getPosition(pos)).get(used).intValue();
	
						Pair<Pair<Integer,String>,Pair<List<Integer>,List<String>>> pair=getSegment(pos,start,end,adapter);
						// Hidden positions come from the segment, while the translation is that of
						// the whole word.
						HiddenWord item=new HiddenWord(pair.first.second,adapter.words.get(pair.first.first.intValue()).translation,pair.second.first,0);
						item.dataSource=adapter.words.get(pair.first.first.intValue());
						item.setWords(pair.second.second);
						items.add(item);
						used++;
					}
					bindQuestion(fragment,itemsByPosition.get(pos));
				}
			}
			else
			{
				// restore the game on re-entry
				bindQuestion(fragment,itemsByPosition.get(pos));
			}
		}
	}
	
	public void loadAnswer(WriteFragment fragment,boolean polite,boolean show)
	{
		final int pos=fragment.fragmentPosition;
		
		// Nothing is saved when the page has no unfinished item.
		HiddenWord item=findUnanswered(itemsByPosition.get(pos));
		if((item!=null)&&(item.dataSource!=null))
		{
			adapter.saveWordIfAllowed(item.dataSource.wordId,polite,show);
		}
	}
	
	private static Pair<Pair<Integer,String>,Pair<List<Integer>,List<String>>> getSegment(int index,int start,int end,WriteAdapter adapter)
	{
		if(!adapter.loaded)
		{
			throw new IllegalStateException("data is not loaded yet");
		}
		else
		{
			// The result nests as ((word index, segment), (hidden positions, offered letters)).
			int pos=adapter.getPosition(index);
			Word word=adapter.words.get(pos);
			String segment=word.word.substring(start,end);
			List<Integer> spaces=WriteAdapter.findSpaces(segment);
			List<String> letters=adapter.pickLetters(segment,spaces);
			
			Pair<Integer,String> dataSrc=new Pair<Integer,String>(pos,segment);
			Pair<List<Integer>,List<String>> answer=new Pair<List<Integer>,List<String>>(spaces,letters);
			Pair<Pair<Integer,String>,Pair<List<Integer>,List<String>>> item=new Pair<Pair<Integer,String>,Pair<List<Integer>,List<String>>>(dataSrc,answer);
			
			return item;
		}
	}

	public Character takeCharacter(WriteFragment fragment)
	{
		Character ret;
		HiddenWord item=findUnanswered(itemsByPosition.get(fragment.fragmentPosition));
		if(item==null)
		{
			ret=null;
		}
		else
		{
			ret=item.nextLetter();
			// An answer is recorded for the word only when a letter was actually handed out.
			if(ret!=null)
			{
				recordAnswer(item.dataSource.wordId,false);
			}
		}
		return ret;
	}
	
	public boolean isComplete(WriteFragment fragment)
	{
		final int pos=fragment.fragmentPosition;
		List<HiddenWord> items=itemsByPosition.get(pos);
		if(items!=null)
		{
			HiddenWord item=findUnanswered(items);
			// True only when an unfinished item exists and its revealed collection is empty; false
			// with no items or when every item is complete.
			if((item!=null)&&(item.revealed.size()==0))
			{
				return true;
			}
		}
		return false;
	}

	public void refreshButtons(WriteFragment fragment)
	{
		final int pos=fragment.fragmentPosition;
		List<HiddenWord> items=itemsByPosition.get(pos);
		if(items!=null)
		{
			HiddenWord item=findUnanswered(items);
			if(item!=null)
			{
				// Same button layout as bindQuestion, without requesting the image or rewriting
				// the text.
				List<String> charList=item.getWordsForDisplay();
				
				for(int i=0;i<fragment.buttons.size();i++)
				{
					Button button=fragment.buttons.get(i);
					if(i<charList.size())
					{
						button.setBackgroundResource(R.drawable.circle_empty_template);
						button.setText(HiddenWord.padForDisplay(charList.get(i)));
						WriteFragment.setButtonEnabled(button,true);
					}
					else
					{
						button.setBackgroundResource(R.drawable.circle_invisible_template);
						button.setText("");
						WriteFragment.setButtonEnabled(button,false);
					}
				}
			}
		}
	}
	
	@Override
	public void prepareLevel(GamePager.PageState page)
	{
		super.prepareLevel(page);
	}
}
