package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class WordDatabase {
	private DatabaseOpener database;
	private volatile int openCount;
	private final String languageCode;
	static final class Holder {
		static final WordDatabase instance = new WordDatabase();
	}
	private volatile boolean initialized = false;

	private WordDatabase() {
		this.initialized = false;
		this.languageCode = "en";
	}

	// Arguments are inlined textually in place of each '?', so they must already be quoted where needed.
	private Cursor query(String rawQuery, String[] args) throws SQLException {
		StringBuilder query = new StringBuilder(rawQuery);
		int argIdx = 0;
		int searchFrom = 0;
		while (true) {
			if (args != null && argIdx < args.length) {
				int nextArg = query.indexOf("?", searchFrom);
				if (nextArg >= 0) {
					query.replace(nextArg, nextArg + 1, args[argIdx]);
					searchFrom = nextArg + args[argIdx].length();
					++argIdx;
					continue;
				}
			}

			try {
				Cursor cursor = this.database.getReadableDatabase().rawQuery(
						query.toString(), null);
				return cursor;
			} catch (SQLException e) {
				throw e;
			}
		}
	}

	private static String formatIdSet(Set<Integer> ids) {
		StringBuilder stringBuilder = new StringBuilder("( ");

		for (Integer id : ids)
			stringBuilder.append(id).append(",");


		stringBuilder.setCharAt(stringBuilder.length() - 1, ')');
		return stringBuilder.toString();
	}

	private static String decodeText(byte[] bytes) {
		String res;
		try {
			res =  bytes != null ? new String(bytes, "UTF-8") : "null";
		} catch (UnsupportedEncodingException ignored) {
			ignored.printStackTrace();
			res = "null";
		}
		if (!res.isEmpty() && res.charAt(res.length() - 1) == '\u0000')
			return res.substring(0, res.length() - 1);
		else
			return res;
	}

	// The two flags tell whether the media has no grandchildren and whether it has no children.
	private Word readMedia(Cursor cursor, boolean includeTag) {
		Word word = new Word(cursor.getInt(0), cursor.getInt(1),
				decodeText(cursor.getBlob(2)),
				decodeText(cursor.getBlob(3)),
				cursor.getInt(4),
				queryFirstString
                ("SELECT MID3 FROM (SELECT Media.MediaID AS MID3, Media.ParentID as PID3 FROM Media)" +
                "    JOIN (SELECT MID2 FROM Media" +
                "       JOIN (SELECT Media.MediaID AS MID2, Media.ParentID as PID2 FROM Media)" +
                " ON PID2 = Media.MediaID" +
                "          WHERE Media.MediaID = ? LIMIT 1)" +
                "    ON PID3 = MID2 LIMIT 1 ",
                        new String[] {Integer.toString(cursor.getInt(0))}) == null,
				queryFirstString
                ("SELECT Media.MediaID FROM Media WHERE Media.ParentID = ? LIMIT 1 ",
						new String[] {Integer.toString(cursor.getInt(0))}) == null);
		if (includeTag) {
			String hexString = decodeText(cursor.getBlob(5));
			AppGlobal.getInstance();
			word.tag = hexString;
		}
		return word;
	}

	public static synchronized WordDatabase getInstance(Context context) {
		if (!Holder.instance.initialized) {
			if (context == null) {
				throw new IllegalStateException
						("database initialization attempt with null context");
			}
			Holder.instance.initialized = true;
			Holder.instance.openCount = 0;
			context = context.getApplicationContext();

			try {
				Holder.instance.database = new DatabaseOpener(context, "FELData.db");
			} catch (SQLException e) {
				throw e;
			}
		}
		return Holder.instance;
	}

	private String queryFirstString(String query, String[] args) {
		String res = null;

		Cursor cursor = query(query, args);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				res = cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	private List<Word> loadGames(int parentId) {
		List<Word> words;

		Cursor cursor = query(
				"SELECT GamesT.GameType, GamesT.GameName, GamesN.GameName FROM " +
						"   (SELECT * FROM Games WHERE Games.LangCode = ?) AS GamesT " +
						"   JOIN " +
						"   (SELECT * FROM Games WHERE Games.LangCode = ?) AS GamesN " +
						"   ON GamesT.GameType = GamesN.GameType " +
						"ORDER BY(GamesT.GameType) ASC ",
				new String[] {DatabaseUtils.sqlEscapeString(languageCode),
						DatabaseUtils.sqlEscapeString(currentLanguageCode())});

		try {
			if (cursor.getCount() == 0) {
				return null;
			}

			words = new ArrayList<Word>(cursor.getCount());

			cursor.moveToFirst();
			do {
				String titleTo = decodeText(cursor.getBlob(1));
				String titleFrom = decodeText(cursor.getBlob(2));
				words.add(new Word(cursor.getInt(0), parentId,
						titleTo, titleFrom, 0, true, false));
			} while(cursor.moveToNext());
		} finally {
			cursor.close();
		}

		return words;
	}

	private static int currentLanguageId() {
		return AppGlobal.getInstance().preferences.getDifficulty();
	}

	private SparseArray<String> loadTranslations(int languageId) {
		Cursor cursor;
		SparseArray<String> res = new SparseArray<String>();

		cursor = query("SELECT LangIDTo, LangTitle FROM LangTrans " +
				"WHERE LangIDFrom = ?", new String[] { Integer.toString(languageId) });

		if (cursor != null) {
			try {
				cursor.moveToFirst();
				do {
					res.append(cursor.getInt(0), cursor.getString(1));
				} while (cursor.moveToNext());
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return res;
	}

	private static String currentLanguageCode() {
		return AppGlobal.getInstance().preferences.getLangCode();
	}



	public final SparseIntArray countLevels(int parentId) {

		SparseIntArray levels = new SparseIntArray();
		int idx = 1;
		Cursor cursor = query
				("SELECT Count(Media.MediaId) FROM Media " +
						"WHERE Media.LevelDifficulty > 0 " +
						"and ParentId = ? " +
						"GROUP BY Media.LevelDifficulty",
						new String[] {Integer.toString(parentId)});

		if (cursor != null) {
			try {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					levels.put(idx, cursor.getInt(0));
					++idx;
					cursor.moveToNext();
					levels.put(idx, cursor.getInt(0));
					++idx;
					cursor.moveToNext();
					levels.put(idx, cursor.getInt(0));
					return levels;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}

	public final List<Word> loadWords(int parentId, int hintsOn) {


		List<Word> res;

		String codeTo = languageCode;
		Language itemTo = Language.GameTypeUtil.findByKey(
				AppGlobal.getInstance().profileManager.languages, codeTo);
		String nativeCode = itemTo != null ? Integer.toString(itemTo.id) : "";

		codeTo = AppGlobal.getInstance().preferences.getLangCode();
		Language langItem = Language.GameTypeUtil.findByKey(
				AppGlobal.getInstance().profileManager.languages, codeTo);
		codeTo = langItem != null ? Integer.toString(langItem.id) : "";

		Cursor cursor = query("SELECT Media.MediaID, Media.ParentID, WordsT.Word, " +
						"WordsN.Word, Media.LevelDifficulty, WordsT.Phoneme " +
						"FROM (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsT " +
						"   JOIN (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsN " +
						"ON WordsT.MediaID = WordsN.MediaID " +
						"   JOIN Media ON WordsT.MediaID = Media.MediaID " +
						"WHERE Media.ParentID = ? AND Media.LevelDifficulty <= ? AND Media.LevelDifficulty >= 0",
				new String[] { nativeCode, codeTo, Integer.toString(parentId),
						Integer.toString(hintsOn)});
		if (cursor == null || cursor.getCount() == 0)
			return new ArrayList<Word>();

		try {
			res = new ArrayList<Word>(cursor.getCount());
			cursor.moveToFirst();
			do {
				Word word = new Word(cursor.getInt(0), cursor.getInt(1),
						decodeText(cursor.getBlob(2)),
						decodeText(cursor.getBlob(3)),
						cursor.getInt(4), false, true);
				String hexwhy = decodeText(cursor.getBlob(5));
				AppGlobal.getInstance();
				word.tag = hexwhy;
				word.tag = "[ " + word.tag + " ]";
				res.add(word);
			} while (cursor.moveToNext());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	public final List<Word> loadMedia(int parentId, boolean isRandomUnknown, boolean isLevels) {
		List<Word> words;

		if (parentId == -2) {
			return loadGames(parentId);
		}

		final String query;
		if (isLevels) {
			query = "SELECT Media.MediaID, Media.ParentID, WordsT.Word, WordsN.Word, " +
					"Media.LevelDifficulty, WordsT.Phoneme " +
					"FROM (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsT " +
					"   JOIN (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsN " +
					"ON WordsT.MediaID = WordsN.MediaID " +
					"   JOIN Media ON WordsT.MediaID = Media.MediaID " +
					"WHERE Media.ParentID = ? AND Media.LevelDifficulty == ? ";
		} else {
			query = "SELECT Media.MediaID, Media.ParentID, WordsT.Word, WordsN.Word, " +
					"Media.LevelDifficulty, WordsT.Phoneme " +
					"FROM (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsT " +
					"   JOIN (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsN " +
					"ON WordsT.MediaID = WordsN.MediaID " +
					"   JOIN Media ON WordsT.MediaID = Media.MediaID " +
					"WHERE Media.ParentID = ? AND Media.LevelDifficulty <= ? AND Media.LevelDifficulty >= 0";
		}

		String[] queryIds = {
				queryFirstString("SELECT Languages.LanguageID FROM Languages" +
						" WHERE Languages.LanguageCode = ? ", new String[] { DatabaseUtils.sqlEscapeString(languageCode) }),
				queryFirstString("SELECT Languages.LanguageID FROM Languages" +
						" WHERE Languages.LanguageCode = ? ", new String[] { DatabaseUtils.sqlEscapeString(currentLanguageCode()) }),
				Integer.toString(parentId), Integer.toString(currentLanguageId())};

		Cursor cursor = query(query, queryIds);
		words = new ArrayList<Word>();
		if (cursor == null) {
			if (cursor != null)
				cursor.close();
		} else {
			try {
				if (cursor.getCount() == 0) {
					cursor.close();
				} else {

					cursor.moveToFirst();
					do {
						words.add(readMedia(cursor, isRandomUnknown));
					} while (cursor.moveToNext());

				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return words;
	}

	public final List<Pair<Word, Integer>> loadNotifications(String codeTo,
			                                                 String codeFrom,
			                                                 int difficulty)
	{
		List<Pair<Word, Integer>> words = new ArrayList<Pair<Word, Integer>>();
		Cursor cursor = query("SELECT N.MediaID, M.ParentID, WN.Word, WT.Word, " +
						"M.LevelDifficulty, WT.Phoneme FROM Notifications AS N " +
						"JOIN Media AS M ON N.MediaID = M.MediaID JOIN Words AS WT ON M.MediaID = WT.MediaID AND " +
						"WT.LanguageID = ? " +
						"JOIN Words AS WN ON WT.MediaID = WN.MediaID AND " +
						"WN.LanguageID = ? " +
						"WHERE M.LevelDifficulty = ? ",
				new String[] {queryFirstString
						("SELECT Languages.LanguageID FROM Languages" +
								" WHERE Languages.LanguageCode = ? ", new String[] { DatabaseUtils.sqlEscapeString(codeFrom) }),
						queryFirstString("SELECT Languages.LanguageID FROM Languages" +
								" WHERE Languages.LanguageCode = ? ", new String[] { DatabaseUtils.sqlEscapeString(codeTo) }),
						Integer.toString(difficulty)});

		try {
			if (cursor.getCount() == 0) {
				return words;
			} else {
				cursor.moveToFirst();

				do {
					Word currentWord = new Word(cursor.getInt(0),
							cursor.getInt(1),
							decodeText(cursor.getBlob(3)),
							decodeText(cursor.getBlob(2)),
							cursor.getInt(4),
							true, false);
					Integer parentId = Integer.valueOf(this.queryFirstString
							("SELECT ParentID FROM Media WHERE MediaID = ? ",
									new String[]{Integer.toString(cursor.getInt(1))}));
					words.add(new Pair<Word, Integer>(currentWord, parentId));
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return words;
	}

	public final List<Word> loadMediaByIds(Set<Integer> ids,
	                                       boolean isRandomUnknown,
	                                       boolean isLevels,
	                                       boolean isRanking)
	{

		Cursor cursor;
		List<Word> words;
		cursor = query(
				isLevels ?
						"SELECT Media.MediaID, Media.ParentID, WordsT.Word, WordsN.Word, " +
								"Media.LevelDifficulty, WordsT.Phoneme " +
								"FROM (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsT " +
								"   JOIN (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsN " +
								"ON WordsT.MediaID = WordsN.MediaID " +
								"   JOIN Media ON WordsT.MediaID = Media.MediaID " +
								"WHERE Media.LevelDifficulty = ? AND Media.MediaID IN ?" :
						"SELECT Media.MediaID, Media.ParentID, WordsT.Word, WordsN.Word, " +
								"Media.LevelDifficulty, WordsT.Phoneme " +
								"FROM (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsT " +
								"   JOIN (SELECT * FROM Words WHERE Words.LanguageID = ?) AS WordsN " +
								"ON WordsT.MediaID = WordsN.MediaID " +
								"   JOIN Media ON WordsT.MediaID = Media.MediaID " +
								"WHERE Media.LevelDifficulty <= ? AND Media.LevelDifficulty >= 0 AND Media.MediaID IN ?",
				new String[] { queryFirstString("SELECT Languages.LanguageID FROM Languages" +
						" WHERE Languages.LanguageCode = ? ",
		                new String[] { DatabaseUtils.sqlEscapeString(languageCode) }),
                queryFirstString("SELECT Languages.LanguageID FROM Languages" +
		                " WHERE Languages.LanguageCode = ? ",
                        new String[] { DatabaseUtils.sqlEscapeString(currentLanguageCode()) }),
                Integer.toString(isRanking ?
		                3 :
		                currentLanguageId()),
                formatIdSet(ids)});

		words = new ArrayList<Word>();

		if (cursor == null) {
			if (cursor != null)
				cursor.close();
		} else {
			try {
				if (cursor.getCount() == 0) {
					cursor.close();
				} else {
					cursor.moveToFirst();
					do {
						words.add(readMedia(cursor, isRandomUnknown));
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return words;
	}

	public final boolean isReady() {
		close();
		return this.database.checkDatabase();
	}

	public final List<Language> loadLanguages() {
		Cursor cursor = null;
		List<Language> infos = null;
		cursor = this.query("SELECT LanguageID, LanguageCode, LanguageName, LanguageSupport, MinSearchChars, IsRTL, " +
				"       LanguageCodeAndroid, LanguageCodeSpeech, VoiceRecognition FROM Languages WHERE LanguageSupport " +
				"> 0 ORDER BY LanguageName ASC ", null);

		try {
			if (cursor.getCount() == 0) {
				return null;
			}

			infos = new ArrayList<Language>(cursor.getCount());

			cursor.moveToFirst();
			do {
				Language lang = new Language(cursor.getInt(0), cursor.getString(1),
						decodeText(cursor.getBlob(2)), cursor.getInt(3), cursor.getInt(4),
						cursor.getInt(5) != 0, cursor.getString(6), cursor.getString(7),
						cursor.getInt(8) != 0);
				infos.add(lang);
				lang.localizedNames = loadTranslations(cursor.getInt(0));
			} while(cursor.moveToNext());
		} finally {
			cursor.close();
		}

		return infos;
	}

	public final List<Word> loadWordsWithChildren(int parentId) {
		List<Word> res;
		Cursor cursor;

		if (parentId == -2) {
			return null;
		}
		cursor = query("SELECT M.MediaID, M.ParentID, M.LevelDifficulty, WT.Word, WN.Word " +
				"FROM ( " +
				"   SELECT MediaID, ParentID, LevelDifficulty " +
				"     FROM MEDIA AS M1 " +
				"     WHERE M1.ParentID IN " +
				"     ( " +
				"     SELECT ? " +
				"           UNION " +
				"           SELECT MediaID FROM MEDIA WHERE ParentID = ? " +
				"     ) " +
				") AS M INNER JOIN ( " +
				"     SELECT Word, MediaID " +
				"       FROM Words AS W1 " +
				"       WHERE W1.LanguageID = ? " +
				") AS WT ON M.MediaID = WT.MediaID INNER JOIN ( " +
				"     SELECT Word, MediaID " +
				"       FROM Words " +
				"       WHERE LanguageID = ? " +
				") AS WN ON WT.MediaID = WN.MediaID " +
				"WHERE M.LevelDifficulty <= ? AND M.LevelDifficulty >= 0",
				new String[] {Integer.toString(parentId),
						Integer.toString(parentId),
						queryFirstString
                        ("SELECT Languages.LanguageID FROM Languages" +
                                " WHERE Languages.LanguageCode = ? ", new String[] {DatabaseUtils.sqlEscapeString(this.languageCode)}),
                        queryFirstString("SELECT Languages.LanguageID FROM Languages" +
                                " WHERE Languages.LanguageCode = ? ", new String[] {DatabaseUtils.sqlEscapeString(currentLanguageCode())}),
                        Integer.toString(currentLanguageId())
        });
		res = new ArrayList<Word>();
		try {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					res.add(new Word(cursor.getInt(0),
							cursor.getInt(1),
                            decodeText(cursor.getBlob(3)),
                            decodeText(cursor.getBlob(4)),
                            cursor.getInt(2),
                            true, false));
				} while(cursor.moveToNext());
				List<Word> games = loadGames(-2);
				if (games != null) {
					res.addAll(games);
				}
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	public final List<Integer> loadChildIds(int parentId) {
		List<Integer> childIds = new ArrayList<Integer>();
		Cursor cursor = this.query("SELECT Media.MediaID FROM Media" +
				" WHERE Media.ParentID = ?", new String[] {Integer.toString(parentId)});

		try {
			if (cursor.getCount() == 0) {
				return childIds;
			} else {
				cursor.moveToFirst();
				do {
					childIds.add(Integer.valueOf(cursor.getInt(0)));
				} while(cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return childIds;
	}

	public final synchronized boolean open() throws SQLException {
		this.openCount++;
		return database.getReadableDatabase() != null;
	}

	public final void close() {
		synchronized (this) {
			--this.openCount;
			if (this.openCount <= 0) {
				database.close();
				this.openCount = 0;
			}
		}
	}
}
