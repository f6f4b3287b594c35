package unnamed;

/**
 * Game-wide constants: the game types, the order a session plays them in, the media kinds of the
 * resource packs and the store placements.
 */
public final class Game {

	private Game() {
	}

	/**
	 * The ordinals are stored (word stats, player stats columns, the "gType" extra, game ids in the
	 * word database), so the order must not change. GAMETYPE_INVALID stays first: PlayerStats and
	 * Goal count the real types as values().length - 1 and use ordinal() - 1 as a column.
	 */
	public enum GameType {
		GAMETYPE_INVALID,
		GAMETYPE_VOCABULARY,
		GAMETYPE_CHOOSE_WORD,
		GAMETYPE_LISTEN_CHOOSE,
		GAMETYPE_MATCH_WORDS,
		GAMETYPE_LISTEN_WRITE,
		GAMETYPE_WRITE_WORD,
		GAMETYPE_FIND_IMAGE
	}

	/**
	 * Play order of the game types, one entry per GameType. Callers read it both ways:
	 * TYPE_ORDER[type.ordinal()] is the position of a type in the session, and
	 * TYPE_ORDER[position] is the ordinal of the type played at that position, so the table is its
	 * own inverse. Position 0 is GAMETYPE_INVALID (skipped by the callers) and position 1 is
	 * vocabulary, which starts every session; hasNextGame relies on both. The games follow in
	 * declaration order.
	 */
	public static final int[] TYPE_ORDER = {0, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * The media kind of a resource pack.
	 */
	public enum CategoryType {
		IMAGE,
		SOUND
	}

	/**
	 * Pack keys. Each names the directory the downloaded files of its kind are kept in, the raw
	 * resource pack of that kind and the part of a file name that picks the files of a pack.
	 * PRIMARY holds the sounds (.mp3), SECONDARY the images (.jpg).
	 */
	public static final String PRIMARY = "mp3";
	public static final String SECONDARY = "jpg";

	/**
	 * Byte sizes of the downloadable image packs, by [level - 1][version] (the number after '_' in
	 * "data2_1.jpg"); ManifestFetcher adds them up for the space check and the download dialog.
	 */
	public static final int[][] JPG_SIZE = {{0, 0}, {0, 2820}, {0, 2817}};
	public static final int[][] JPG_PATCH_SIZE = {{0, 0}, {0, 0}, {0, 0}};

	/**
	 * Where a store visit was started from. StoreActivity receives it as the ordinal in the
	 * "pSource" extra and logs its name with the purchase.
	 */
	public enum PlacementType {
		SETTINGS,
		DIALOG,
		UNLOCK_DIALOG,
		BANNER,
		NATIVE_AD,
		VOCAB_OUR_AD
	}
}
