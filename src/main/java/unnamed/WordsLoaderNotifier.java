/*
 * Runnable that replays the owner's last finished word list to its listener, if that listener is
 * still alive, with null as the second argument.
 */
package unnamed;

public final class WordsLoaderNotifier implements Runnable
{
	final WordsLoader owner;

	public WordsLoaderNotifier(WordsLoader ownerClass)
	{
		owner = ownerClass;
	}

	@Override
	public final void run()
	{
		if (owner.listener != null && owner.listener.get() != null)
		{
			owner.listener.get().onLoadingWordsFinished(owner.words, null);
		}
	}
}
