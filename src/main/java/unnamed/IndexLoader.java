/*
 * Indexes resource packs for every game category and forwards the outcome to registered
 * IndexListeners. A CompositeLoader starts one ResourceLoader per source and reports to this
 * loader as its parent: progress passes straight through, an error is forwarded as it happens, and
 * onError(null) signals that every source finished. This loader then marks itself indexed,
 * notifies its listeners and drops them. getSource hands out a CombinedSource that reads each id
 * from the first source whose pack for that category holds it.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IndexLoader implements ResourceLoader.LoadListener {
    private final Context context;
    private final List<WeakReference<IndexListener>> listeners;
    public boolean indexed;
    public boolean running;
    public CompositeLoader loader;

    public IndexLoader(Context application) {
        listeners = new ArrayList<>();
        loader = null;
        context = application;
        indexed = false;
        running = false;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    public final ResourcePack getSource(Game.CategoryType category) {
        // loader must be assigned first. The map has an entry for every CategoryType, so a valid
        // category does not return null.
        return loader.sourceByCategory.get(category);
    }

    @Override
    public final void onProgress(int loaded, int total) {
        // The loop calls get() without a null check, so it depends on removeClearedRefs having
        // dropped every cleared reference.
        AndroidUtils.removeClearedRefs(listeners);
        for (int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).get().onISPIndexProgress(loaded, total);
        }
    }

    @Override
    public final void onError(Exception ex) {
        // Set on success and on error alike, so indexed means indexing ended, not that it worked.
        indexed = true;
        running = false;
        AndroidUtils.removeClearedRefs(listeners);
        if (ex == null) {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).get().onISPIndexFinished();
            }
        } else {
            for (int i = 0; i < listeners.size(); ++i) {
                listeners.get(i).get().onISPIndexException(ex);
            }
        }
        // Listeners hear only one outcome. After an error, the later onError(null) from
        // CompositeLoader finds an empty list, so nobody is told that indexing finished.
        listeners.clear();
    }

    /**
     * Matches by identity; i becomes -1 only when no live reference already points to this
     * listener, and only then is a new one added.
     */
    public final void addListener(IndexListener listener) {
        int i = 0;
        while (true) {
            if (i >= listeners.size()) {
                // not registered yet
                i = -1;
                break;
            }
            if (listeners.get(i) != null && listeners.get(i).get() == listener) {
                break;
            }
            ++i;
        }
        if (i < 0) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static final class CompositeLoader implements ResourceLoader.LoadListener {
        final Map<Game.CategoryType, CombinedSource> sourceByCategory;
        final ResourceLoader.LoadListener parent;
        final List<ResourceLoader<? extends ResourcePack>> sources;
        private int finishedCount;

        /**
         * Source order sets lookup priority: data, raw resources, then file packs. revision 3
         * gives four loaders, and revision 1 or lower gives two.
         */
        public CompositeLoader(ResourceLoader.LoadListener listener, ManifestFetcher.DownloadManifest manifest, int revision) {
            int index;
            parent = listener;
            finishedCount = 0;
            sources = new ArrayList<>();
            sources.add(new ResourceLoader<>(this, new DataSourceBuilder("data")));
            sources.add(new ResourceLoader<>(this, new RawResourceFiles.Factory()));
            if (revision > 1) {
                sources.add(new ResourceLoader<>(this, new FilePackSource.FilePackSourceFactory(manifest, 2)));
            }
            if (revision > 2) {
                sources.add(new ResourceLoader<>(this, new FilePackSource.FilePackSourceFactory(manifest, 3)));
            }
            Map<Game.CategoryType, CombinedSource> temp = new HashMap<>();
            for (index = 0; index < Game.CategoryType.values().length; ++index) {
                Game.CategoryType gameId = Game.CategoryType.values()[index];
                temp.put(gameId, new CombinedSource(sources, gameId));
            }
            sourceByCategory = temp;
        }

        @Override
        public final Context getContext() {
            return parent.getContext();
        }

        @Override
        public final void onProgress(int loaded, int total) {
            parent.onProgress(loaded, total);
        }

        @Override
        public final void onError(Exception ex) {
            // Every call counts one source as finished, with or without an error. An error goes up
            // at once, and when the count reaches the number of sources the parent gets
            // onError(null), so a failing source produces both calls.
            ++finishedCount;
            if (ex != null) {
                // Notify the listener with the error
                parent.onError(ex);
            }
            if (finishedCount >= sources.size()) {
                // Completed
                parent.onError(null);
            }
        }

        public final void startLoading() {
            for (final ResourceLoader<? extends ResourcePack> loader : sources) {
                // Each loader runs in its own LoadTask, with its type names as the arguments.
                new ResourceLoader.LoadTask<>(loader).execute(loader.types.toArray(new String[loader.types.size()]));
            }
        }

        static final class CombinedSource extends ResourcePack {
            private final List<ResourceLoader<? extends ResourcePack>> sources;
            private final Game.CategoryType category;

            public CombinedSource(List<ResourceLoader<? extends ResourcePack>> sources, Game.CategoryType category) {
                this.sources = sources;
                this.category = category;
            }

            /**
             * True when any source's pack for this category holds the id.
             */
            @Override
            public final boolean contains(int id) {
                boolean found = false;
                for (final ResourceLoader<? extends ResourcePack> loader : sources) {
                    if (loader.getPack(category).contains(id)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }

            @Override
            public final InputStream openStream(int id) throws IOException {
                // Returns null when no source holds the id; openStream and getDescriptor take the
                // first match in sources order.
                InputStream stream = null;
                for (final ResourceLoader<? extends ResourcePack> loader : sources) {
                    if (loader.getPack(category).contains(id)) {
                        stream = loader.getPack(category).openStream(id);
                        break;
                    }
                }
                return stream;
            }

            @Override
            public final ResourceEntry getDescriptor(int id) throws IOException {
                ResourceEntry entry = null;
                for (final ResourceLoader<? extends ResourcePack> loader : sources) {
                    if (loader.getPack(category).contains(id)) {
                        entry = loader.getPack(category).getDescriptor(id);
                        break;
                    }
                }
                return entry;
            }
        }
    }

    public interface IndexListener {
        void onISPIndexFinished();

        void onISPIndexException(Exception ex);

        void onISPIndexProgress(int loaded, int total);
    }
}
