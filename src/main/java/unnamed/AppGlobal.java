/*
 * Keeps one process-wide AppGlobal that owns the app's service objects, the shared typefaces and
 * the version name. init(Context) builds everything on its first call and returns the same
 * instance, unchanged, on every later call. getInstance() throws IllegalStateException until init
 * has run. Both methods are synchronized on the class, and the instance itself comes from the
 * InstanceHolder idiom.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.Log;

import com.norvotix.base.global.FileDownload;
import com.norvotix.base.global.Notifications;

public final class AppGlobal {
    /**
     * Set once by init and never cleared; it is the only thing getInstance checks.
     */
    private boolean initialized;

    /**
     * The Context from the first init call; contexts passed to later calls are ignored, and the
     * static instance keeps this one referenced.
     */
    private Context context;

    public GameSession gameSettings;
    public IndexLoader gameResources;
    public UserPrefs preferences;
    public ContentUpdateManager profileManager;
    public FileDownload fileDownload;
    public BannerAdManager adManager;
    public Notifications notifications;
    public BillingManager soundManager;

    public WordLoader contentManager;
    public WordsLoader progressManager;

    public String versionName;
    private boolean resumed;

    public GameCache cacheManager;
    public UserProgress lessonManager;
    public UserPositionStore statsManager;
    public BitmapUtils.CacheSize snapshotClient;

    public ManifestFetcher networkManager;
    public GameServicesManager gamesManager;
    public AchievementsManager stateManager;
    public FeedbackManager timerManager;
    public StatisticsManager trackingManager;

    public TutorialManager crashReporter;

    private AppGlobal() {
        initialized = false;
        gameSettings = null;
        gameResources = null;
        preferences = null;
        profileManager = null;
        fileDownload = null;
        adManager = null;
        notifications = null;
        soundManager = null;
        contentManager = null;
        progressManager = null;
        resumed = false;
        cacheManager = null;
        lessonManager = null;
        networkManager = null;
        stateManager = null;
        timerManager = null;
        trackingManager = null;
        crashReporter = null;
    }

    /**
     * Requires a prior init; without it this throws rather than hand out an instance whose fields
     * are all null.
     */
    public static synchronized AppGlobal getInstance() {
        if (!InstanceHolder.instance.initialized) {
            throw new IllegalStateException("no context provided");
        }
        return InstanceHolder.instance;
    }

    public static synchronized AppGlobal init(Context c) {
        if (!InstanceHolder.instance.initialized) {
            // The flag is set before the managers are built. A constructor below that calls
            // getInstance() on this thread therefore succeeds, since the class lock is reentrant,
            // but it sees only the fields assigned before it; e.g. preferences exists while
            // BannerAdManager is being built, stateManager does not.
            InstanceHolder.instance.initialized = true;

            AppGlobal app = InstanceHolder.instance;
            app.context = c;

            app.gameSettings = new GameSession();
            app.preferences = new UserPrefs(c);
            app.profileManager = new ContentUpdateManager(c);
            app.gameResources = new IndexLoader(c);
            app.fileDownload = new FileDownload(c);
            app.adManager = new BannerAdManager(c);
            app.notifications = new Notifications(c);
            app.soundManager = new BillingManager(c);
            app.contentManager = new WordLoader(c);
            app.progressManager = new WordsLoader(c);

            app.cacheManager = new GameCache();
            app.lessonManager = new UserProgress();
            app.statsManager = new UserPositionStore(c);
            app.snapshotClient = BitmapUtils.pickCacheSize(c);

            app.networkManager = new ManifestFetcher(c);
            app.gamesManager = new GameServicesManager(c);
            app.stateManager = new AchievementsManager(c);
            app.timerManager = new FeedbackManager(c);
            app.trackingManager = new StatisticsManager(c);

            app.crashReporter = new TutorialManager(c);

            // setup global shared Font
            Fonts.normalFont = Typeface.createFromAsset(c.getAssets(), "font.ttf");

            // The game font is optional: an exception here falls back to the normal font, and the
            // null check below covers a null result. font.ttf above has no such fallback, so an
            // exception from it propagates out of init.
            try {
                Fonts.gameFont = Typeface.createFromAsset(c.getAssets(), "font_game.ttf");
            } catch (Exception e) {
                Fonts.gameFont = Fonts.normalFont;
            }

            if (Fonts.gameFont == null)
                Fonts.gameFont = Fonts.normalFont;

            // Starts as "" so versionName has a value if the package lookup below fails.
            app.versionName = "";

            //get app version
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                app.versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("AppGlobal", "setupUIElements >> package name not found");
            }
        }
        return InstanceHolder.instance;
    }

    /**
     * Static typefaces filled by init; they stay null until init has run.
     */
    public static final class Fonts {
        public static Typeface normalFont;
        public static Typeface gameFont;
    }

    /**
     * Class-initialisation holder: the JVM creates instance once, on first access, with
     * thread-safe class initialisation, so the private constructor runs once.
     */
    static final class InstanceHolder {
        static final AppGlobal instance = new AppGlobal();
    }
}
