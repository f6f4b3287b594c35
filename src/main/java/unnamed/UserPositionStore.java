/*
 * Caches, per level mode, a stored position and a selected flag in front of the private uis_pos
 * preferences file. Positions sit in a two-level SparseArray keyed by mode ordinal and then by a
 * sub-key that is the parent only for IS_L2. Reads fill the cache lazily from preferences with
 * per-mode defaults, and writes update the cache and persist only on a change. getState creates a
 * mode's inner array on first use, and getPosition and setPosition rely on that before they store
 * into it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

public final class UserPositionStore {
    private static final int vocabularyGameType = Game.GameType.GAMETYPE_VOCABULARY.ordinal();
    private final SparseArray<SparseArray<PositionState>> positionsByType;
    private final SparseBooleanArray selectedFlags;
    private final SharedPreferences prefs;

    public UserPositionStore(Context context) {
        this.prefs = context.getSharedPreferences("uis_pos", Context.MODE_PRIVATE);
        this.positionsByType = new SparseArray<SparseArray<PositionState>>(Course.LevelMode.values().length);
        this.selectedFlags = new SparseBooleanArray(Course.LevelMode.values().length);
    }

    /**
     * Preference key for a mode's selected flag. Only the three listed modes get a key.
     */
    private static String sectionKey(Course.LevelMode type) {
        String out = "";
        switch (type) {
            case IS_L1: {
                out = "l1s";
                break;
            }
            case IS_L2: {
                out = "l2s";
                break;
            }
            case IS_L3: {
                out = "l3s";
            }
        }
        return out;
    }

    /**
     * Returns the cached state or null, but always leaves an inner array for the mode so callers
     * can put into it right after.
     */
    private PositionState getState(Course.LevelMode type, int parent) {
        SparseArray<PositionState> byParent = this.positionsByType.get(type.ordinal());
        if (byParent == null) {
            byParent = new SparseArray<>();
            this.positionsByType.put(type.ordinal(), byParent);
        }
        return byParent.get(parent);
    }

    /**
     * Only IS_L2 keeps separate positions per parent. Other modes share sub-key 0, so their parent
     * argument does not affect caching.
     */
    private static int subKey(Course.LevelMode type, int parent) {
        return type != Course.LevelMode.IS_L2 ? 0 : parent;
    }

    /**
     * Mirrors subKey. IS_L2 appends the parent (parent 5 gives "l2p5"), and the other modes use
     * one fixed key each.
     */
    private static String positionKey(Course.LevelMode type, int parent) {
        String out = "";
        switch (type) {
            case IS_L1: {
                out = "l1p";
                break;
            }
            case IS_L2: {
                out = "l2p" + parent;
                break;
            }
            case IS_L3: {
                out = "l3p";
            }
        }
        return out;
    }

    /**
     * On a cache miss it reads the stored int, falling back to a per-mode default, and caches it
     * under the sub-key. Later calls return the cached value without reading preferences.
     */
    public final int getPosition(Course.LevelMode type, int parent) {
        int subKey = UserPositionStore.subKey(type, parent);
        PositionState state = this.getState(type, subKey);
        if (state == null) {
            String key = UserPositionStore.positionKey(type, parent);
            int fallback = -1;
            switch (type) {
                case IS_L1: {
                    fallback = 8;
                    break;
                }
                case IS_L2: {
                    fallback = 17;
                    break;
                }
                case IS_L3: {
                    fallback = vocabularyGameType;
                }
            }
            int stored = this.prefs.getInt(key, fallback);
            state = new PositionState(type, parent, stored);
            this.positionsByType.get(type.ordinal()).put(subKey, state);
        }
        return state.position;
    }

    /**
     * A cache miss counts as a change, so the first call for a mode and sub-key always writes,
     * even if preferences already hold the same value.
     */
    public final void setPosition(Course.LevelMode type, int parent, int position) {
        boolean changed = false;
        int subKey = UserPositionStore.subKey(type, parent);
        PositionState state = this.getState(type, subKey);
        if (state == null) {
            state = new PositionState(type, parent, position);
            this.positionsByType.get(type.ordinal()).put(subKey, state);
            changed = true;
        } else if (state.position != position) {
            state.position = position;
            changed = true;
        }
        if (changed) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putInt(UserPositionStore.positionKey(type, parent), position);
            editor.apply();
        }
    }

    /**
     * It writes when nothing was cached for the mode or the value differs. Either way the cache is
     * updated first.
     */
    public final void setSelected(Course.LevelMode type, boolean selected) {
        boolean changed = this.selectedFlags.indexOfKey(type.ordinal()) < 0 || selected != this.selectedFlags.get(type.ordinal());
        this.selectedFlags.put(type.ordinal(), selected);
        if (changed) {
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putBoolean(UserPositionStore.sectionKey(type), selected);
            editor.apply();
        }
    }

    /**
     * It loads lazily on first call and caches the result. A missing key reads as true for IS_L1,
     * IS_L2 and IS_L3, and false for any other mode.
     */
    public final boolean isSelected(Course.LevelMode type) {
        boolean fallback;
        boolean selected;
        if (this.selectedFlags.indexOfKey(type.ordinal()) < 0) {
            String key = UserPositionStore.sectionKey(type);
            switch (type) {
                case IS_L1:
                case IS_L2:
                case IS_L3: {
                    fallback = true;
                    break;
                }
                default: {
                    fallback = false;
                }
            }
            selected = this.prefs.getBoolean(key, fallback);
            this.selectedFlags.put(type.ordinal(), selected);
        } else {
            selected = this.selectedFlags.get(type.ordinal());
        }
        return selected;
    }

    /**
     * Immutable snapshot of a category, subcategory and game type. The constructor sets all three
     * selected flags to true.
     */
    public static final class UserPosition {
        public final int categoryId;
        public final int subCategoryId;
        public final Game.GameType gameType;
        public final boolean categorySelected;
        public final boolean subCategorySelected;
        public final boolean gameSelected;

        public UserPosition(int cSet, int sCSet, Game.GameType gSet) {
            this.categoryId = cSet;
            this.subCategoryId = sCSet;
            this.gameType = gSet;
            this.categorySelected = true;
            this.subCategorySelected = true;
            this.gameSelected = true;
        }

        @Override
        public final String toString() {
            return "UserISPosition [catID_=" + this.categoryId + ", sCatID_=" + this.subCategoryId + ", gameType_=" + this.gameType + ", catSel_=" + this.categorySelected + ", sCatSel_=" + this.subCategorySelected + ", gameSel_=" + this.gameSelected + "]";
        }
    }

    /**
     * Cache entry whose position is mutable, so setPosition updates it in place without replacing
     * the entry.
     */
    static final class PositionState {
        public final Course.LevelMode frameType;
        public final int parent;
        public int position;

        public PositionState(Course.LevelMode frType, int parent, int pos) {
            this.frameType = frType;
            this.parent = parent;
            this.position = pos;
        }

        @Override
        public final String toString() {
            return "ISState [frType_=" + this.frameType + ", parent=" + this.parent + ", pos=" + this.position + "]";
        }
    }

}
