/*
 * Holds the state of the game being played: its pager, the Course data, the type, the level and
 * unit ids, and the question and item positions. createGame picks a pager subclass for the type
 * and keeps it in currentGame until stopGame releases it. hasNextGame steps through
 * Game.TYPE_ORDER using questionIndex. hasNextQuestion and getCurrentItem walk the unit's word
 * list from dataManager.wordStore, so dataManager must be set before they are called.
 * recordGameResult is static and writes the chosen category, subcategory and type to
 * UserPositionStore.
 */
package unnamed;

import java.util.List;

public final class GameSession {
    public GamePager<?> currentGame;

    public Course dataManager;

    public Game.GameType gameType;
    /**
     * -1 until set; getCurrentItem compares levelId with word ids, and unitId selects the words.
     */
    public int levelId, unitId;
    public int questionIndex;
    public int itemIndex;

    public GameSession() {
        currentGame = null;
        dataManager = null;

        gameType = Game.GameType.GAMETYPE_INVALID;
        levelId = -1;
        unitId = -1;

        questionIndex = 0;
        itemIndex = 0;
    }

    /**
     * Example: category 3, subcategory 5 and a type of ordinal 2 give setPosition(IS_L1, 0, 3),
     * setPosition(IS_L2, 3, 5), setPosition(IS_L2, 0, 5) and setPosition(IS_L3, 5, 2). Each level
     * also stores its selected flag from UserPosition.
     */
    public static void recordGameResult(int categoryId, int subCategoryId, Game.GameType gameType) {
        UserPositionStore mStatsManager = AppGlobal.getInstance().statsManager;

        UserPositionStore.UserPosition mPosition = new UserPositionStore.UserPosition(categoryId, subCategoryId, gameType);

        mStatsManager.setPosition(Course.LevelMode.IS_L1, 0, mPosition.categoryId);
        mStatsManager.setSelected(Course.LevelMode.IS_L1, mPosition.categorySelected);

        mStatsManager.setPosition(Course.LevelMode.IS_L2, mPosition.categoryId, mPosition.subCategoryId);
        mStatsManager.setPosition(Course.LevelMode.IS_L2, 0, mPosition.subCategoryId);
        mStatsManager.setSelected(Course.LevelMode.IS_L2, mPosition.subCategorySelected);

        mStatsManager.setPosition(Course.LevelMode.IS_L3, mPosition.subCategoryId, mPosition.gameType.ordinal());
        mStatsManager.setSelected(Course.LevelMode.IS_L3, mPosition.gameSelected);
    }

    /**
     * Types without a case, such as GAMETYPE_INVALID, set currentGame to null and throw. unitId
     * goes into the pager's startIndex, not into this session's unitId.
     */
    public final GamePager<? extends BaseGameController> createGame(Game.GameType gameType, int itemIndex, int unitId) {
        IndexLoader gameResources = AppGlobal.getInstance().gameResources;
        GamePager<?> pager = null;

        switch (gameType) {
            case GAMETYPE_VOCABULARY:
                pager = new AutoScrollPager(itemIndex, gameResources);
                break;
            case GAMETYPE_CHOOSE_WORD:
                pager = new MinSizePager(itemIndex, gameResources);
                break;
            case GAMETYPE_LISTEN_CHOOSE:
                pager = new MaxSizeTimedPager(itemIndex, gameResources);
                break;
            case GAMETYPE_MATCH_WORDS:
                pager = new DisabledStartPager(itemIndex, gameResources);
                break;
            case GAMETYPE_LISTEN_WRITE:
                pager = new MinSizeSecondPager(itemIndex, gameResources);
                break;
            case GAMETYPE_WRITE_WORD:
                pager = new MinSizeThirdPager(itemIndex, gameResources);
                break;
            case GAMETYPE_FIND_IMAGE:
                pager = new MaxSizePager(itemIndex, gameResources);
                break;
        }

        currentGame = pager;

        if (currentGame == null)
            throw new IllegalStateException("No game created");

        currentGame.startIndex = unitId;
        return currentGame;
    }

    public final boolean hasNextGame() {
        boolean hasNext = true;

        // Example with 8 types: questionIndex 0 to 5 gives true, 7 or more gives false. At 6 the
        // answer depends on the type at (TYPE_ORDER[current] + 7) % 8, and it is false only
        // when that is GAMETYPE_INVALID.
        if (questionIndex + 1 < Game.GameType.values().length) {
            if (questionIndex + 2 < Game.GameType.values().length)
                hasNext = true;
            else {
                int type = (Game.TYPE_ORDER[gameType.ordinal()] + questionIndex + 1) % Game.GameType.values().length;

                if (Game.GameType.values()[type] == Game.GameType.GAMETYPE_INVALID)
                    hasNext = false;
            }
        } else
            hasNext = false;
        return hasNext;
    }

    public final boolean hasNextQuestion() {
        List<Word> questions = dataManager.wordStore.getWords(unitId, 2, true);
        // Example: 5 words give true for itemIndex 0 to 3 and false at 4; an empty list gives
        // false.
        return itemIndex < questions.size() - 1;
    }

    /**
     * Finds the word whose id equals levelId and returns the one itemIndex places after it,
     * wrapping around; e.g. with 5 words, a match at 3 and itemIndex 4 give position (4 + 3) % 5 =
     * 2. No match, including an empty list, returns null.
     */
    public final Word getCurrentItem() {
        List<Word> questions = dataManager.wordStore.getWords(unitId, 2, true);

        int selected;

        for (selected = 0; selected < questions.size(); selected++) {
            if (questions.get(selected).wordId == levelId)
                break;
        }

        if (selected == questions.size())
            return null;

        return questions.get((itemIndex + selected) % questions.size());
    }

    /**
     * A second call does nothing, because currentGame is cleared.
     */
    public final void stopGame() {
        if (currentGame != null) {
            currentGame.release();
            currentGame = null;
        }
    }
}
