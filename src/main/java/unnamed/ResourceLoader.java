/*
 * Creates resource packs on a BackgroundTask, one per extension string, and keeps the list for
 * lookup by category. doInBackground asks the factory for each pack and reports (index, count)
 * after each one. On success the list is stored in items and onError(null) is called; on failure
 * the exception goes to onError. getPack maps IMAGE to the position of SECONDARY in types and
 * SOUND to that of PRIMARY. Extensions must therefore be passed to the task in the same order as
 * types.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ResourceLoader<T extends ResourcePack> {

	public interface LoadListener {
		void onProgress(int pos, int count);

		void onError(Exception ex);

		Context getContext();

	}

	public final List<String> types;
	private final ResourcePack.ResourcePackFactory factory;
	final LoadListener loader;

	public ResourceLoader(LoadListener listener, ResourcePack.ResourcePackFactory factory) {
		this.factory = factory;
		this.loader = listener;
		types = new ArrayList<>();
		types.add(Game.SECONDARY);
		types.add(Game.PRIMARY);
	}

	/**
	 * Synchronized, so factory calls through one loader never overlap.
	 */
	final synchronized ResourcePack createPack(Context context, String extension) throws IOException {
		return factory.create(context, extension);
	}

	public static final class LoadTask<T extends ResourcePack> extends BackgroundTask {

		private final ResourceLoader<T> loader;

		public LoadTask(ResourceLoader<T> loader) {
			this.loader = loader;
		}

		private List<T> loadAll(String... extension) {
			List<T> res = new ArrayList<>(extension.length);
			for (int i = 0; i < extension.length; i++) {
				try {
					T pack = (T) loader.createPack(loader.loader.getContext(), extension[i]);
					res.add(pack);
					// Indices start at zero; with two extensions this publishes (0, 2), then (1,
					// 2).
					publishProgress(new Integer[]{i, extension.length});
				} catch (IOException ex) {
					// Rethrown unchecked because doInBackground declares no checked exceptions.
					throw new RuntimeException(ex);
				}
			}
			return res;
		}

		@Override
		public void onFailed(Exception ex) {
			super.onFailed(ex);
			loader.loader.onError(ex);
		}

		@Override
		public void onResult(Object object) {
			List<T> pack = (List<T>) object;
			super.onResult(pack);
			loader.items = pack;
			// A null argument marks successful completion.
			loader.loader.onError(null);
		}

		@Override
		public void onProgressUpdate(Object[] iprogress) {
			Integer[] progress = (Integer[]) iprogress;
			super.onProgressUpdate(progress);
			loader.loader.onProgress(progress[0], progress[1]);
		}

		@Override
		public Object doInBackground(Object[] objects) {
			String[] extension = (String[]) objects;
			return loadAll(extension);
		}

	}

	/**
	 * Null until a LoadTask succeeds, so getPack returns null before then.
	 */
	List<T> items = null;

	public final ResourcePack getPack(Game.CategoryType type) {
		int index = -1;
		switch (type) {
			case IMAGE:
				index = types.indexOf(Game.SECONDARY);
				break;
			case SOUND:
				index = types.indexOf(Game.PRIMARY);
				break;
		}
		return (index >= 0 && items != null && items.size() > index) ? items.get(index) : null;
	}
}
