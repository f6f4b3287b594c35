/*
 * Caches GameFragment instances for one game type at a time, keyed by unit id and held through
 * weak references, so the garbage collector can drop any of them. Switching type in get2 or put
 * empties the cache, and clear() resets it to no type.
 */
package unnamed;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public final class GameCache {
    public final SparseArray<WeakReference<GameFragment<?>>> entries;
    public Game.GameType currentType;

    public GameCache() {
        entries = new SparseArray<>();
        currentType = Game.GameType.GAMETYPE_INVALID;
    }

    /**
     * Example: with the cache on MATCH_WORDS, get2(VOCABULARY, 3) clears, switches and returns
     * null; a later get2(VOCABULARY, 3) returns the fragment put for unit 3, or null if none was
     * put or it was collected.
     */
    public final GameFragment<?> get2(Game.GameType gameType, int unitId) {
        if (currentType == Game.GameType.GAMETYPE_INVALID || currentType != gameType) {
            currentType = gameType;
            entries.clear();
            return null;
        }

        GameFragment<?> fragment = null;

        if (entries.get(unitId) != null)
            fragment = entries.get(unitId).get();
        return fragment;
    }

    public final void clear() {
        entries.clear();
        currentType = Game.GameType.GAMETYPE_INVALID;
    }

    /**
     * Like get2, a put of another type switches the cache to that type and drops the entries.
     */
    public final void put(Game.GameType gameType, int unitId, GameFragment<?> fragment) {
        if (currentType == Game.GameType.GAMETYPE_INVALID || currentType != gameType) {
            entries.clear();
            currentType = gameType;
        }

        entries.append(unitId, new WeakReference<GameFragment<?>>(fragment));
    }
}
