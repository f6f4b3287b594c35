/*
 * Holds the user's settings and counters in memory and copies each change into the private
 * "UserPreferences" shared preferences. Setters update a field and write the matching key with
 * apply(), so the disk write happens asynchronously. Most getters load lazily: while a field still
 * holds its constructor default they read the stored key, and once it moves off that default they
 * stop reading. The level-lock and like-prompt checks consult AppGlobal's lesson manager, so
 * AppGlobal must be set up before they run. Static helpers build file-name keys and a yyyyMMdd day
 * number.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class UserPrefs
{
    /**
     * Integer codes for the stages of the rate prompt; setRatePrompt treats STAGE_TWO specially.
     */
    public static final class Stage
    {
        public static final int STAGE_ONE = 1;
        public static final int STAGE_TWO = 2;
        public static final int STAGE_THREE = 3;

        private static final int[] STAGES =
        {
            STAGE_ONE,
            STAGE_TWO,
            STAGE_THREE,
        };

        protected Stage()
        {
        }
    }

    private static final String MD5_SUFFIX = "MD5";

    /**
     * Returns the part after the last File.separator, or the whole string when there is none. With
     * "/" as the separator, "cache/words.zip" gives "words.zip", and "a/" gives "".
     */
    public static String getFileName(String string)
    {
        int index = string.lastIndexOf(File.separator);
        if (index >= 0)
        {
            return string.substring(index + 1, string.length());
        }
        return string;
    }

    // Today's date as a yyyyMMdd number
    public static long todayKey()
    {
        GregorianCalendar ca = new GregorianCalendar();
        // Calendar.MONTH counts from 0, hence the +1, so January becomes month 1 and the result
        // sorts in date order as a plain number.
        return ca.get(Calendar.YEAR) * 10000 + (ca.get(Calendar.MONTH) + 1) * 100
                + ca.get(Calendar.DATE);
    }

    /**
     * Backing store for every persisted field. Each setter opens its own editor and applies it.
     */
    public final SharedPreferences prefs;
    /**
     * In-memory copy of saved MD5 values, keyed the same way saveMd5 keys the preferences.
     */
    public final HashMap<String, String> md5Cache;

    private String langCode;
    private int difficulty;
    private boolean soundOn;
    private int pendingRate;
    public boolean rated;
    public String userTag;
    private boolean fbLiked;
    private boolean unusedFlag;

    public boolean ratePromptShown;

    public boolean notificationOptout;
    public String notificationStats;
    public String lastVersion;
    public boolean languageChosen;
    public int launchCount;
    public boolean notificationsOff;
    public String pendingUpdate;
    public boolean prevDiff;
    private boolean upFlag;
    public int adsShown;
    public int lastInterstitial;
    public boolean rateDone;
    private boolean usePhonemes;
    private boolean phonemeDialogShown;

    /**
     * Random per-install id. The constructor replaces the empty default.
     */
    public String uid = "";

    public UserPrefs(Context context)
    {
        prefs = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        md5Cache = new HashMap<String, String>();
        langCode = null;
        difficulty = 0;
        soundOn = true;
        pendingRate = -1;
        rated = false;
        userTag = "";
        fbLiked = false;
        unusedFlag = false;
        ratePromptShown = false;
        notificationOptout = false;
        notificationStats = null;
        lastVersion = "";
        languageChosen = false;
        launchCount = 0;
        notificationsOff = false;
        pendingUpdate = null;
        prevDiff = true;
        upFlag = false;
        adsShown = 0;
        lastInterstitial = 0;
        rateDone = false;
        usePhonemes = false;
        phonemeDialogShown = true;

        // An empty stored uid means first launch. A random id is stored once, so later instances
        // read the same value.
        String id = prefs.getString("uid", "");
        if (id.isEmpty())
        {
            id = AndroidUtils.randomString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("uid", id);
            edit.apply();
        }

        uid = id;
        // These fields are declared below the constructor but are given their starting values
        // here. The true defaults for plusPending and likePending make their getters read the
        // stored key.
        promoShown = false;
        lastNotificationTime = 0;
        lastPromoTime = 0;
        hsiFlag = false;
        adFreeEndTime = 0;
        inAppEndTime = 0;
        plusPending = true;
        likePending = true;
        reviewCount = 0;
        extraText = "";
        firstRun = true;
        uluFlag = false;
        uarFlag = false;
        hoaFlag = false;
        reservedFlag = false;
        gameLaunches = 0;
        optionFlag = false;
        ushsCount = 0;
        trial = false;
    }

    public boolean promoShown;
    public long lastNotificationTime;
    public long lastPromoTime;
    private boolean hsiFlag;
    private long adFreeEndTime;
    private long inAppEndTime;
    private boolean plusPending;

    public boolean likePending;

    public int reviewCount;
    String extraText;
    public boolean firstRun;

    public boolean uluFlag;
    private boolean uarFlag;
    public boolean hoaFlag;
    public boolean reservedFlag;
    public int gameLaunches;
    public boolean optionFlag;
    private int ushsCount;

    public boolean trial;

    public final void markTrial()
    {
        trial = true;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("trial", trial);
        e.apply();
    }

    public final void markPromoShown()
    {
        promoShown = true;
        SharedPreferences.Editor e = prefs.edit();
        // Records the day number (yyyyMMdd), not a millisecond time, under "lPromo".
        e.putLong("lPromo", todayKey());
        e.apply();
    }

    public final String getLangCode()
    {
        // A cached null falls through to the stored "uLangCode". With nothing stored, the result
        // is null, meaning no language chosen.
        if (langCode != null)
            return langCode;
        if (prefs.contains("uLangCode"))
        {
            return prefs.getString("uLangCode", null);
        }
        else
        {
            return null;
        }
    }

    public final void setDifficulty(int difficulty)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("uDiff", difficulty);
        e.apply();
        this.difficulty = difficulty;
    }

    public final void setRatePrompt(int stage, int appRev)
    {
        SharedPreferences.Editor e = prefs.edit();
        // The app revision is stored only for STAGE_TWO; any other stage stores -1.
        e.putInt("ratePromt", stage == Stage.STAGE_TWO ? appRev : -1);
        e.apply();
        ratePromptShown = true;
    }

    public final void setLangCode(String langCode)
    {
        // The code is normalized before being stored and cached, so both copies always hold the
        // same normalized form.
        langCode = AndroidUtils.normalizeLocale(langCode);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("uLangCode", langCode);
        e.apply();
        this.langCode = langCode;
    }

    public final void saveMd5(String url, String md5)
    {
        // The key is the file name plus "MD5", so "dl/words.zip" becomes "words.zipMD5". URLs that
        // end in the same file name share one entry.
        url = getFileName(url);
        SharedPreferences.Editor e = prefs.edit();
        url += MD5_SUFFIX;

        e.putString(url, md5);
        md5Cache.put(url, md5);

        e.apply();
    }

    public final void setSound(boolean soundOn)
    {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("uSound", soundOn);
        e.apply();
        this.soundOn = soundOn;
    }

    public final int getDifficulty()
    {
        // 0 means not loaded yet. When nothing is stored, difficulty 1 is the default.
        if (difficulty != 0)
            return difficulty;
        if (prefs.contains("uDiff"))
        {
            return prefs.getInt("uDiff", 0);
        }
        else
        {
            return 1;
        }
    }

    public final void setUpdateFlag(boolean value)
    {
        upFlag = value;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("up", upFlag);
        e.apply();
    }

    public final void setUsePhonemes(boolean value)
    {
        usePhonemes = value;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("usePhonemes", usePhonemes);
        e.apply();
    }

    public final boolean isSoundOn()
    {
        // A false field short-circuits. Otherwise the stored "uSound" wins, and it defaults to on.
        if (!soundOn)
            return false;
        if (prefs.contains("uSound"))
        {
            return prefs.getBoolean("uSound", true);
        }
        else
        {
            return true;
        }
    }

    public final void setHsi(boolean value)
    {
        hsiFlag = value;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("hsi", hsiFlag);
        e.apply();
    }

    public final boolean isFbLiked()
    {
        return fbLiked || prefs.getBoolean("fbLike", false);
    }

    public final void setFacebookLiked()
    {
        fbLiked = true;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("fbLike", fbLiked);
        e.apply();
    }

    public final void setUar(boolean value)
    {
        uarFlag = value;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("uar", uarFlag);
        e.apply();
    }

    public final boolean isNotificationOptout()
    {
        // The in-memory opt-out takes precedence, without reading storage.
        if (notificationsOff)
            return true;
        return prefs.getBoolean("notificationOptout", false);
    }

    public final long getLastNotificationTime()
    {
        // 0 means not loaded, so a stored 0 is re-read on every call.
        if (lastNotificationTime == 0)
        {
            lastNotificationTime = prefs.getLong("lnt", 0);
        }
        return lastNotificationTime;
    }

    public final boolean isPrevDiff()
    {
        // Storage is read only while the field is true, so once it is false it stays false in
        // memory without rereading.
        if (prevDiff)
            prevDiff = prefs.getBoolean("prevDiff", true);
        return prevDiff;
    }

    public final boolean isUpdateFlag()
    {
        // With nothing stored, "up" defaults to true. The field is re-read only while it is false,
        // so a true value sticks for the life of this object.
        if (!upFlag)
            upFlag = prefs.getBoolean("up", true);
        return upFlag;
    }

    /**
     * Whole days left in the ad-free period, counted with the current partial day. For example, 30
     * hours left gives 30/24 = 1, plus 1 = 2 days, and one hour left gives 1 day. An end time at
     * or before now gives 0.
     */
    public final int getAdFreeDaysLeft()
    {
        if (adFreeEndTime == 0)
            adFreeEndTime = prefs.getLong("aet", 0);
        if (adFreeEndTime <= System.currentTimeMillis())
            return 0;
        GregorianCalendar ca = new GregorianCalendar();
        GregorianCalendar ca1 = new GregorianCalendar();
        ca1.setTimeInMillis(adFreeEndTime);
        long mis = (ca1.getTimeInMillis() - ca.getTimeInMillis());
        int hours = (int) (mis / (1000L * 60 * 60));
        int days = hours / 24;
        return days + 1;
    }

    /**
     * Adds five days (120 hours) to the ad-free period. The extension stacks on an end time still
     * in the future, or starts from now once the period has lapsed.
     */
    public final void extendAdFree()
    {
        long tm = System.currentTimeMillis();
        if (adFreeEndTime < tm)
            adFreeEndTime = tm;
        GregorianCalendar ca = new GregorianCalendar();
        ca.setTimeInMillis(adFreeEndTime);
        ca.add(Calendar.HOUR, 5 * 24);
        adFreeEndTime = ca.getTimeInMillis();
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("aet", adFreeEndTime);
        e.apply();
    }

    public final boolean isPlusPending()
    {
        // Defaults to pending. Once false, the stored key is not read again.
        if (plusPending)
            plusPending = prefs.getBoolean("plusp", true);
        return plusPending;
    }

    public final void disablePlus()
    {
        plusPending = false;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("plusp", plusPending);
        e.apply();
    }

    public final void disablePhonemeDialog()
    {
        // Stores false under "dlgPhoneme"; nothing in this class reads that key back.
        phonemeDialogShown = false;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("dlgPhoneme", phonemeDialogShown);
        e.apply();
    }

    public final boolean isHsi()
    {
        // True if either the field or the stored "hsi" is true; this getter never updates the
        // field.
        return hsiFlag || prefs.getBoolean("hsi", false);
    }

    public final boolean isUlu()
    {
        // The flags below follow one pattern: storage is read only while the field is false, so a
        // true result is cached.
        if (!uluFlag)
            uluFlag = prefs.getBoolean("ulu", false);
        return uluFlag;

    }

    public final boolean isUar()
    {
        if (!uarFlag)
            uarFlag = prefs.getBoolean("uar", false);
        return uarFlag;
    }

    public final boolean isHoa()
    {
        if (!hoaFlag)
            hoaFlag = prefs.getBoolean("hoa", false);
        return hoaFlag;
    }

    public final int getGameLaunches()
    {
        // A zero count counts as unloaded, so an unused counter hits storage on each call.
        if (gameLaunches == 0)
            gameLaunches = prefs.getInt("game_launches", 0);
        return gameLaunches;
    }

    public final void incrementGameLaunches()
    {
        // Loads the stored count first, as incrementUshs does.
        if (gameLaunches == 0)
            getGameLaunches();
        gameLaunches++;
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("game_launches", gameLaunches);
        e.apply();
    }

    public final boolean hasSeenIntro()
    {
        // "ivid" is written by the loading screen once the intro video has been shown.
        if (!reservedFlag)
            reservedFlag = prefs.getBoolean("ivid", false);
        return reservedFlag;
    }

    /**
     * No setting shows hidden words, so they are always left out of loaded lists.
     */
    public final boolean hidesHiddenWords()
    {
        return true;
    }

    /**
     * Whether the highest difficulty is still locked for this user.
     */
    public final boolean isLevelLocked()
    {
        // Locked until the recommended level reaches 3. Any of that method's early returns of 3
        // (update flag, "ulu", ad-free days) unlocks it.
        return AppGlobal.getInstance().lessonManager.recommendedLevel() < 3;
    }

    /**
     * The last level an unlocked highest difficulty reaches; nothing stores such a limit in this
     * version, so it is 0 (no limit).
     */
    public final int getLevelLimit()
    {
        return 0;
    }

    public final void incrementUshs()
    {
        // Loads the stored count before incrementing, so a fresh instance continues the stored
        // total instead of writing 1.
        if (ushsCount == 0)
            getUshs();
        ushsCount++;
        SharedPreferences.Editor e = prefs.edit();
        e.putInt("ushs", ushsCount);
        e.apply();
    }

    public final int getUshs()
    {
        if (ushsCount == 0)
            ushsCount = prefs.getInt("ushs", 0);
        return ushsCount;
    }

    /**
     * Same whole-day count as getAdFreeDaysLeft, using the "iet" end time.
     */
    public final int getInAppDaysLeft()
    {
        if (inAppEndTime == 0)
            inAppEndTime = prefs.getLong("iet", 0);
        if (inAppEndTime <= System.currentTimeMillis())
            return 0;
        GregorianCalendar ca = new GregorianCalendar();
        GregorianCalendar ca1 = new GregorianCalendar();
        ca1.setTimeInMillis(inAppEndTime);
        long mis = (ca1.getTimeInMillis() - ca.getTimeInMillis());
        int hours = (int) (mis / (1000L * 60 * 60));
        int days = hours / 24;
        return days + 1;
    }

    /**
     * Adds seven days (168 hours), stacking on a future end time or starting from now.
     */
    public final void extendInApp()
    {
        long tm = System.currentTimeMillis();
        if (inAppEndTime < tm)
            inAppEndTime = tm;
        GregorianCalendar ca = new GregorianCalendar();
        ca.setTimeInMillis(inAppEndTime);
        ca.add(Calendar.HOUR, 7 * 24);
        inAppEndTime = ca.getTimeInMillis();
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("iet", inAppEndTime);
        e.apply();
    }

    public final boolean shouldShowLikePrompt()
    {
        // The checks run in this order, and any one can veto the prompt. Because isUpdateFlag
        // defaults to true when "up" was never stored, the prompt stays hidden until that key
        // holds false.
        if (likePending)
            likePending = prefs.getBoolean("likep", true);
        if (!likePending)
            return false;
        if (isFbLiked())
            return false;
        if (AppGlobal.getInstance().preferences.isUpdateFlag())
            return false;
        if (AppGlobal.getInstance().preferences.isUlu())
            return false;
        // Users already recommended level 2 or higher are not asked.
        if (AppGlobal.getInstance().lessonManager.recommendedLevel() >= 2)
            return false;
        return true;
    }

    public final void disableLikePrompt()
    {
        likePending = false;
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean("likep", likePending);
        e.apply();
    }
}
