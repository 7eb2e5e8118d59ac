/*
 * Runs a card-solitaire game on Android as one Activity. It swaps page layouts (logo, main menu,
 * game, records, settings) inside a single surface, embeds a GameView for play, and answers that
 * view's callbacks for bitmaps, sounds, undo and game over. User choices go through child
 * activities started for a result, and onActivityResult turns each request code's result into
 * state changes and a redraw. Settings, per-variant saved games, best scores and the player's
 * record are kept in the activity's private SharedPreferences under the SETTING_* keys. High
 * scores are fetched and submitted on a background thread that posts REFRESH or NEW_RECORD
 * messages to AppHandler, and refresh(int) is the dispatcher that rebinds the current page.
 */
package com.torvitra.solitaires.klondike2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.files.FileUtils;
import cat.lib.math.RandomEx;
import cat.lib.tcpIP.HttpUtils;
import cat.lib.utils.NumberToString;
import cat.lib.utils.StreamUtils;
import cat.lib.utils.StringUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.torvitra.solitaires.klondike2.classes.ApiTransport;
import com.torvitra.solitaires.klondike2.classes.Record;
import com.torvitra.solitaires.klondike2.utils.AppUtils;
import com.notyx.solitaire.GameView;
import com.notyx.solitaire.MainInterface;
import com.notyx.solitaire.classes.GameConfig;
import com.notyx.solitaire.classes.PartidaKlondike;
import com.notyx.solitaire.classes.PartidaMemory;
import com.notyx.solitaire.classes.PartidaSpider;
import com.qcervol.mypubli.jdk.AppParams;
import com.qcervol.mypubli.jdk.PubliInterface;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * All state lives in instance fields shared by the UI thread and the thread started in
 * onGetRecords; only records, currentRecord and recordsWorking are volatile, because that thread
 * writes them and refreshRecords reads them on the UI side.
 */
public class MainActivity extends Activity implements AppActivity,
        PubliInterface, MainInterface {
    /**
     * Identifiers passed unchanged to appParams in onCreate, together with STARTAPP_ID just below.
     */
    private final String ADMOB_APP_ID = "ADMOB_APP_ID_PLACEHOLDER";
    private final String ADMOB_BANNER_ID = "ADMOB_BANNER_ID_PLACEHOLDER";
    private final String ADMOB_POPUP_ID = "ADMOB_POPUP_ID_PLACEHOLDER";
    private final String ADMOB_REWARDED_ID = "";
    private final String STARTAPP_ID = "STARTAPP_ID_PLACEHOLDER";
    /**
     * Game id that onCreate writes into game after reading SETTING_CURRENT_GAME, so the stored id
     * never decides which variant start-up opens.
     */
    private final int EXCLUSIVE_GAME = 1;

    /**
     * Decide which main-menu entries refreshMainMenu shows; an entry whose flag is false is set to
     * GONE and gets no touch or click listener.
     */
    private final boolean KLONDIKE_VISIBILITY = false;
    private final boolean PYRAMID_VISIBILITY = false;
    private final boolean FREECELL_VISIBILITY = false;
    private final boolean SPIDER_VISIBILITY = true;
    private final boolean MEMORY_VISIBILITY = false;

    /**
     * Result codes checked for REQUEST_VOTAR; VOTAR and JA_HE_VOTAT both mark the app as voted and
     * stop the prompt, any other value leaves it active.
     */
    public final static int GOOGLE_PLAY_VOTAR = 1;
    public final static int GOOGLE_PLAY_UN_ALTRE_DIA = 2;
    public final static int GOOGLE_PLAY_JA_HE_VOTAT = 3;
    /**
     * Page ids kept in page; changePage maps each to a layout, except PAGE_GAME, whose surface is
     * filled by refreshGame with the GameView itself.
     */
    public final static int PAGE_LOGO = 1;
    public final static int PAGE_MAIN_MENU = 2;
    public final static int PAGE_GAME = 3;
    public final static int PAGE_RECORDS = 4;
    public final static int RECORD_DONT_SAVE = 0;
    public final static int RECORD_SAVE = 1;
    public final static int PAGE_CONFIG = 5;
    /**
     * onActivityResult ignores RETURN_NONE entirely; the choice pickers reuse resultCode as a
     * zero-based option index, so there 0 means the first option rather than cancel.
     */
    public final static int RETURN_NONE = -1;
    public final static int RETURN_CANCEL = 0;
    public final static int RETURN_ACCEPT = 1;
    /**
     * Request codes for startActivityForResult; each selects exactly one branch in
     * onActivityResult, so a new dialog needs both a code here and a branch there.
     */
    public final static int REQUEST_GAME_SCORE = 3;
    public final static int REQUEST_CHANGE_USERNAME = 4;
    public final static int REQUEST_IDIOMA = 5;
    public final static int REQUEST_VOTAR = 6;
    public final static int REQUEST_QUERY_EXIT = 7;
    public final static int REQUEST_WAIT_NEW_GAME = 8;
    public final static int REQUEST_GAME_OVER = 10;
    public final static int REQUEST_SKIN_BACKGROUND = 11;
    public final static int REQUEST_SKIN_CARTES = 12;
    public final static int REQUEST_REVERS_CARTES = 13;
    public final static int REQUEST_KLONDIKE = 14;
    public final static int REQUEST_SPIDER = 15;
    public final static int REQUEST_MEMORY = 16;
    public final static int SCORE_TYPE_NONE = 0;
    public final static int SCORE_TYPE_STANDART = 1;
    public final static int SCORE_TYPE_VEGAS = 2;
    public final static String APP_PACKAGE = "com.torvitra.solitario.klondike2";
    /**
     * Store link template; shareToSocialApps and refreshConfig replace #PACKAGE# with
     * getPackageName() before using it.
     */
    public final static String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=#PACKAGE#";
    public final static String TORVITRA_GOOGLE_PLAY = "https://play.google.com/store/search?q=cardgamesstudio&c=apps";
    public final static String NOTYX_FACEBOOK = "https://www.facebook.com/cardgamesstudio";
    /**
     * Base address of the records API, taken from the records.url system property when set;
     * onGetRecords appends the apis folder to it.
     */
    public final static String RECORDS_URL = System.getProperty("records.url", "https://cardgames.example/recordsweb2");
    /**
     * Indexes of the language options, in the same order as CODI_IDIOMES and the list built by
     * openIdioma.
     */
    public final static int IDIOMA_CATALA = 0;
    public final static int IDIOMA_ESPANYOL = 1;
    public final static int IDIOMA_ANGLES = 2;
    public final static int IDIOMA_ITALIA = 3;
    public final static int IDIOMA_FRANCES = 4;
    public final static int IDIOMA_PORTUGUES = 5;
    /**
     * Help pages opened by the how-to-play row in refreshConfig, picked by game id; URL_SOLITARIO
     * is used when game is -1.
     */
    public final static String URL_SOLITARIO = "https://cardgames.example/web/docs/solitario.xml";
    public final static String URL_SOLITARIO_KLONDIKE = "https://cardgames.example/web/docs/solitario_klondike.xml";
    public final static String URL_SOLITARIO_PYRAMID = "https://cardgames.example/web/docs/solitario_pyramid.xml";
    public final static String URL_SOLITARIO_FREECELL = "https://cardgames.example/web/docs/solitario_freecell.xml";
    public final static String URL_SOLITARIO_SPIDER = "https://cardgames.example/web/docs/solitario_spider.xml";
    public final static String URL_SOLITARIO_MEMORY = "https://cardgames.example/web/docs/solitario_memory.xml";
    /**
     * SharedPreferences keys. SETTING_MY_RECORD and SETTING_MAX_SCORE are prefixes completed with
     * "_" plus the current record code, giving one entry per variant.
     */
    public final static String SETTING_IDIOMA = "com.torvitra.solitario.klondike2.language";
    public final static String SETTING_CONTADOR_PARTIDES = "com.torvitra.solitario.klondike2.partides";
    public final static String SETTING_GOOGLE_PLAY_VOTED = "com.torvitra.solitario.klondike2.votat";
    public final static String SETTING_ID_USER = "com.torvitra.solitario.klondike2.idUser";
    public final static String SETTING_MY_RECORD = "com.torvitra.solitario.klondike2.myrecord";
    public final static String SETTING_MAX_SCORE = "com.torvitra.solitario.klondike2.maxScore";
    public final static String SETTING_SOUNDS_ON = "com.torvitra.solitario.klondike2.soundsOn";
    public final static String SETTING_SKIN_BACKGROUND = "com.torvitra.solitario.klondike2.skinBackground";
    public final static String SETTING_SKIN_FRONTAL = "com.torvitra.solitario.klondike2.skinFrontal";
    public final static String SETTING_SKIN_REVERS = "com.torvitra.solitario.klondike2.skinRevers";
    public final static String SETTING_CURRENT_GAME = "com.torvitra.solitario.klondike2.currentGame";
    public final static String SETTING_1_CARD  = "com.torvitra.solitario.klondike2.1Card";
    public final static String SETTING_INFINITY_CYCLES  = "com.torvitra.solitario.klondike2.infinityCycles";
    public final static String SETTING_LEFT_HANDED  = "com.torvitra.solitario.klondike2.leftHanded";
    public final static String SETTING_CLICK_MOVE  = "com.torvitra.solitario.klondike2.clickMove";
    public final static String SETTING_SHOW_SCORE  = "com.torvitra.solitario.klondike2.showScore";
    public final static String SETTING_CLICK_UNDO  = "com.torvitra.solitario.klondike2.clickUndo";
    public final static String SETTING_SHOW_HINTS  = "com.torvitra.solitario.klondike2.showHints";
    /**
     * Saved-game keys, one per game id 0 to 9; saveGame and getJsonGame must keep the same
     * id-to-key table so a stored game is restored into the matching variant.
     */
    public final static String SETTING_PARTIDA_KLONDIKE_VEGAS = "com.torvitra.solitario.klondike2.partida.klondike.vegas";
    public final static String SETTING_PARTIDA_KLONDIKE_NORMAL = "com.torvitra.solitario.klondike2.partida.klondike.normal";
    public final static String SETTING_PARTIDA_PYRAMID = "com.torvitra.solitario.klondike2.partida.pyramid";
    public final static String SETTING_PARTIDA_FREE_CELL = "com.torvitra.solitario.klondike2.partida.free_cell";
    public final static String SETTING_PARTIDA_SPIDER_1PAL = "com.torvitra.solitario.klondike2.partida.spider.1pal";
    public final static String SETTING_PARTIDA_SPIDER_2PALS = "com.torvitra.solitario.klondike2.partida.spider.2pals";
    public final static String SETTING_PARTIDA_SPIDER_4PALS = "com.torvitra.solitario.klondike2.partida.spider.4pals";
    public final static String SETTING_PARTIDA_MEMORY_EASY = "com.torvitra.solitario.klondike2.partida.memory.easy";
    public final static String SETTING_PARTIDA_MEMORY_NORMAL = "com.torvitra.solitario.klondike2.partida.memory.normal";
    public final static String SETTING_PARTIDA_MEMORY_DIFFICULT = "com.torvitra.solitario.klondike2.partida.memory.difficult";
    /**
     * Drawable base names looked up by name through getIdentifier, indexed by skinBackground; in
     * landscape "_land" is appended, so index 2 becomes foto03_land.
     */
    public final static String[] BACKGROUND_RESOURCES = {"foto01",
            "foto02",
            "foto03",
            "foto04",
            "foto05",
            "foto06",
            "foto07",
            "foto08",
            "foto09",
            "foto10"};
    /**
     * Card-back drawable names indexed by skinRevers 0 to 6; when skinRevers is -1 getReversBitmap
     * picks one at random on every call.
     */
    public final static String[] REVERS_BITMAPS = {"revers1",
            "revers2",
            "revers3",
            "revers4",
            "revers5",
            "revers6",
            "revers7"};
    /**
     * Card-face name prefixes indexed by skinFrontal; getFrontalBitmap appends rank and suit, so
     * prefix carta with rank 1 and suit 1 gives carta_as_cors.
     */
    public final static String[] FRONTAL_BITMAPS = {"carta",
            "carta2"};

    /**
     * Language codes indexed by the REQUEST_IDIOMA result; refreshLanguage compares them
     * case-insensitively with idioma, which is stored lowercased.
     */
    public final String[] CODI_IDIOMES = {"CA", "ES", "EN", "IT", "FR", "PT"};
    public final int[] IDIOMES_DRAWABLE = {R.drawable.idioma_ca, R.drawable.idioma_es, R.drawable.idioma_en, R.drawable.idioma_it, R.drawable.idioma_fr, R.drawable.idioma_de, R.drawable.idioma_pt};

    /**
     * Indexes into SOUNDS and sounds; playSound expects one of these values.
     */
    public final static int SOUND_WINNER = 0;
    public final static int SOUND_CARTA = 1;
    public final static int SOUND_REMENA = 2;
    public final static int SOUND_LOSER = 3;
    public final static int SOUND_ERROR = 4;
    /**
     * Raw resources loaded into soundPool in onCreate in this order, so each entry's position must
     * match its SOUND_* constant.
     */
    private final int[] SOUNDS = {R.raw.winner, R.raw.carta, R.raw.remena, R.raw.loser, R.raw.error};
    /**
     * Rank and suit name fragments; index 0 is blank so a rank 1 to 13 and a suit 1 to 4 index
     * them directly.
     */
    public final String[] NUMS = {"", "as", "2", "3", "4", "5", "6", "7", "8", "9", "10", "j", "q", "k"};
    public final String[] PALS = {"", "cors", "diamants", "trebols", "piques"};
    /**
     * Container whose children changePage removes on every page change and refills.
     */
    private LinearLayout surface = null;
    private LinearLayout publiSurfaceTop = null;
    private LinearLayout publiSurfaceBottom = null;
    /**
     * Portrait or landscape backdrop chosen once in onCreate and reused as background by the logo,
     * menu, records and config pages.
     */
    private Drawable backgroundDrawable = null;
    /**
     * Self-reference used inside anonymous listeners and by saveRecord when it runs on the records
     * thread.
     */
    private MainActivity activity = null;
    private GameView gameView = null;
    private AppHandler handler = null;
    private SharedPreferences settings = null;
    private Gson json = null;
    private AppParams appParams = null;
    private SoundPool soundPool = null;
    private int[] sounds = null;
    /**
     * Current game id: -1 means none, 0 to 9 select a variant and its saved-game key; refreshGame
     * builds a new gameView whenever this differs from gameView.getGame().
     */
    private int game = -1;
    /**
     * True between onResume and onPause; reported by isInFront.
     */
    private boolean appFocused = false;
    /**
     * Current page id; starts at -1 so the first refresh(int) always counts as a page change and
     * inflates a layout.
     */
    private int page = -1;
    /**
     * Launch counter, incremented once per onCreate and written by saveConfig.
     */
    private int partides = 0;
    private String idioma = "es";
    /**
     * records is null while a request runs and becomes an empty array rather than null once it
     * ends; currentRecord holds the player's entry returned by the server, if any.
     */
    private volatile Record[] records = null;
    private volatile Record currentRecord = null;
    /**
     * The player's record for the current record code, reloaded from preferences whenever that
     * code may have changed.
     */
    private Record myRecord = null;
    private boolean googlePlayVoted = false;
    /**
     * Random UUID created on first launch, sent with every records request and compared with each
     * record's id to tint the player's own rows.
     */
    private String idUser = null;
    /**
     * Set true by every method that opens a child activity or the share sheet and reset at the end
     * of onActivityResult.
     */
    private boolean openingPopup = false;
    /**
     * Session cookie from the last records response, sent back with the next request.
     */
    private String sessionIdRecords = null;
    /**
     * True while a records request runs; refreshRecords shows the progress view instead of the
     * list during that time.
     */
    private volatile boolean recordsWorking = false;
    private boolean soundsOn = true;
    /**
     * Index into FRONTAL_BITMAPS, 0 or 1.
     */
    private int skinFrontal = 0;
    /**
     * -1 means a random card back on each request, otherwise an index into REVERS_BITMAPS.
     */
    private int skinRevers = -1;
    /**
     * -1 means a random background, otherwise an index into BACKGROUND_RESOURCES.
     */
    private int skinBackground = -1;
    /**
     * Set in onActivityResult when a skin choice differs from the current one and consumed by
     * changeConfig, which then reloads only the changed images in gameView.
     */
    private boolean onSkinFrontalChanged = false;
    private boolean onSkinBackgroundChanged = false;
    private boolean onSkinReversChanged = false;
    /**
     * Orientation captured in onCreate; it selects the backdrop drawable and the "_land"
     * background names.
     */
    private boolean landscape = false;

    /**
     * Builds everything in a fixed order: window and layout, Gson, preferences, views, appParams,
     * user id, language, sounds, then the first page. appParams must exist before setIdioma, which
     * forwards the language to it, and settings must be loaded before any saveConfig call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        this.activity = this;
        landscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (landscape) {
            this.backgroundDrawable = getResources().getDrawable(R.drawable.fons_horitzontal2);
        } else {
            this.backgroundDrawable = getResources().getDrawable(R.drawable.fons_vertical2);
        }

        // Only fields marked @Expose are read or written, so fields of Record and ApiTransport
        // without that annotation are skipped both in saved preferences and in server replies.
        this.json = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();


        // Starts from the device language and falls back to en when it is not one of the seven
        // codes listed; a language already stored under SETTING_IDIOMA still wins.
        Locale locale = getResources().getConfiguration().locale;
        String lang = StringUtils.toLowerCase(locale.getLanguage());
        if (!lang.equals("es") &&
                !lang.equals("ca") &&
                !lang.equals("it") &&
                !lang.equals("pt") &&
                !lang.equals("fr") &&
                !lang.equals("de") &&
                !lang.equals("en")) {
            lang = "en";
        }

        // getPreferences returns a file private to this activity; every SETTING_* value lives
        // there.
        settings = this.getPreferences(MODE_PRIVATE);
        idioma = settings.getString(SETTING_IDIOMA, lang);
        this.partides = settings.getInt(SETTING_CONTADOR_PARTIDES, 0);
        this.googlePlayVoted = settings.getBoolean(SETTING_GOOGLE_PLAY_VOTED, false);
        this.idUser = settings.getString(SETTING_ID_USER, null);
        // gameView is still null here, so getCodiRecord() returns null and the key read ends in
        // "_null"; refreshGame reloads myRecord under the real code once the view exists.
        this.myRecord = this.initMyRecord(settings.getString(SETTING_MY_RECORD + "_" + getCodiRecord(), null));
        this.soundsOn = settings.getBoolean(SETTING_SOUNDS_ON, true);
        this.skinFrontal = settings.getInt(SETTING_SKIN_FRONTAL, 0);
        this.skinRevers = settings.getInt(SETTING_SKIN_REVERS, -1);
        this.skinBackground = settings.getInt(SETTING_SKIN_BACKGROUND, -1);
        this.game = settings.getInt(SETTING_CURRENT_GAME, -1);

        // The game id read above is replaced, so start-up always uses EXCLUSIVE_GAME.
        game = EXCLUSIVE_GAME;

        this.surface = (LinearLayout) this.findViewById(R.id.surface);
        this.publiSurfaceTop = (LinearLayout) this.findViewById(R.id.publicitatSurfaceTop);
        this.publiSurfaceBottom = (LinearLayout) this.findViewById(R.id.publicitatSurfaceBottom);
        // AppHandler receives the messages posted by onHandle and by the records thread.
        this.handler = new AppHandler(this);
        // appParams.init() is called only after the ids, defaults, surfaces, language and
        // self-promotion value have all been set on it.
        this.appParams = new AppParams(this, this.getPackageName());
        this.appParams.setAdmobId(ADMOB_APP_ID, ADMOB_BANNER_ID, ADMOB_POPUP_ID, ADMOB_REWARDED_ID);
        this.appParams.setStartAppId(STARTAPP_ID);
        this.appParams.setDefaultBanner(0);
        this.appParams.setDefaultInterstitial(3);
        this.appParams.setDefaultPopup(0, 3, 200);
        this.appParams.setDefaultRewarded(4);
        this.appParams.setDefaultPosition(1);
        this.appParams.setSurface(publiSurfaceTop, publiSurfaceBottom);
        this.appParams.setAppLanguage(idioma);
        this.appParams.setDeveloper("CardGamesStudio");
        this.appParams.setSelfPromotion(getIntent().getStringExtra("SELF_PROMOTION"));
        this.appParams.setCookiesMessage(2);
        this.appParams.init();

        // First launch: creates and stores a random user id so later records requests identify
        // this install; myRecord is given the same id.
        if (StringUtils.isEmpty(this.idUser)) {
            UUID uuid = UUID.randomUUID();
            this.idUser = uuid.toString();
            this.myRecord.setIdUser(this.idUser);
            saveConfig();
        }
        // Applies the chosen language to resources and appParams and saves the configuration.
        this.setIdioma(idioma);
        // Up to 10 simultaneous streams on the music stream; each load returns an id stored at the
        // same index as its resource in SOUNDS.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
        this.sounds = new int[SOUNDS.length];
        for (int i = 0; i < sounds.length; i++) {
            this.sounds[i] = this.soundPool.load(this, SOUNDS[i], 1);
        }

        // Normal launches show the animated logo first; when appParams reports self-promotion the
        // logo is skipped and, since game was set above, the game page opens directly.
        if (!this.appParams.isSelfPromotion()) {
            this.refresh(PAGE_LOGO);
        } else {
            if (this.game != -1) {
                this.refresh(PAGE_GAME);
            } else {
                this.refresh(PAGE_MAIN_MENU);
            }
        }
        // Counted once per activity creation; may open the rating prompt.
        this.incrementaPartides();
    }

    @Override
    public Gson getJson() {
        return this.json;
    }

    /**
     * Plays the win sound and opens the game-over notice, whose result under REQUEST_GAME_OVER
     * runs finishGame.
     */
    @Override
    public void onGameOver() {
        this.playSound(SOUND_WINNER);
        this.openGameOverCombo();
    }

    /**
     * Keeps the undo button's enabled state in step with what gameView reports.
     */
    @Override
    public void onUndoChange() {
        this.refreshUndo();
    }

    /**
     * appFocused tracks foreground state so isInFront can answer callers.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.appFocused = true;
    }

    @Override
    public void onPause() {
        this.appFocused = false;
        super.onPause();
    }

    @Override
    public boolean isInFront() {
        return this.appFocused;
    }

    /**
     * Saves the running game before the view is cleared, since saveGame reads its state from
     * gameView; then releases appParams and the sound pool.
     */
    @Override
    public void onDestroy() {
        this.saveGame();
        if (this.gameView != null) {
            this.gameView.clear();
        }
        this.appParams.destroy();
        this.soundPool.release();
        System.gc();
        super.onDestroy();
    }

    /**
     * Leaves an auxiliary page: to the game when a game id is set, otherwise to the main menu.
     */
    private void refreshGameMainMenu() {
        if (this.game != -1) {
            this.refresh(PAGE_GAME);
        } else {
            this.refresh(PAGE_MAIN_MENU);
        }
    }

    /**
     * Back is always consumed. From the game it saves progress, shows a popup and asks appParams
     * to exit; from the menu it only exits; logo and records go to game or menu; settings first
     * run changeConfig, which must read the checkboxes before the refresh replaces the layout.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (page == PAGE_GAME) {
                this.saveGame();
                this.appParams.showPopup();
                this.appParams.exit();
            } else if (this.page == PAGE_MAIN_MENU) {
                this.appParams.exit();
            } else if (this.page == PAGE_LOGO) {
                this.refreshGameMainMenu();
            } else if (this.page == PAGE_RECORDS) {
                this.refreshGameMainMenu();
            } else if (this.page == PAGE_CONFIG) {
                changeConfig();
                this.refreshGameMainMenu();
            }
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * Persists the configuration on every finish, including the one requested by the
     * INTERTITIAL_COMPLITED action.
     */
    @Override
    public void finish() {
        this.saveConfig();
        super.finish();
    }

    /**
     * Wraps the callback in a Message carrying action and, only when non-empty, value, so the
     * receiver finds no value key for an empty one. Sending it lets AppHandler handle the action
     * later instead of inside this callback.
     */
    @Override
    public void onHandle(AppParams sender, String action, String value) {
        Message message = this.handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        if (StringUtils.isNotEmpty(value)) {
            bundle.putString("value", value);
        }
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    /**
     * The upgrade and promotion queries below all answer false, and the popup and rewarded
     * callbacks after them do nothing.
     */
    @Override
    public boolean upgradeAvailable() {
        return false;
    }

    @Override
    public boolean needUpgrade() {
        return false;
    }

    @Override
    public boolean newPackage(String packageName) {
        return false;
    }

    @Override
    public boolean promoteApp(String packageName) {
        return false;
    }

    @Override
    public void onPopupError(int errorCode) {
    }

    @Override
    public void onRewardedVideo(int rewardType) {
    }

    @Override
    public void onRewardedStatus(int type) {
    }

    /**
     * Handles every child activity started here. A RETURN_NONE result is ignored; otherwise the
     * request code picks a branch, and for the pickers resultCode is the zero-based option index.
     * openingPopup is cleared at the end in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RETURN_NONE) {
            if (requestCode == REQUEST_IDIOMA) {
                // A valid index picks a code from CODI_IDIOMES; changePage re-inflates the current
                // page so its text comes from the new locale, then refresh rebinds it.
                if ((resultCode >= 0) && (resultCode < CODI_IDIOMES.length)) {
                    setIdioma(CODI_IDIOMES[resultCode]);
                    this.changePage(this.page);
                    this.refresh();
                }
            } else if (requestCode == REQUEST_GAME_SCORE) {
                if (resultCode == RETURN_ACCEPT) {
                    // A blank name becomes "noname", so the submitted record and myRecord always
                    // carry a name; the score is then submitted on the records thread.
                    String name = data.getStringExtra("NAME");
                    int score = data.getIntExtra("SCORE", 0);
                    String codiRecord = data.getStringExtra("CODI_RECORD");
                    if (StringUtils.isEmpty(name)) {
                        name = "noname";
                    }
                    this.myRecord.setNom(name);
                    onGetRecords("addRecord", name, score, codiRecord);
                    this.refresh();
                }
            } else if (requestCode == REQUEST_QUERY_EXIT) {
                // Confirmed exit from a scored game: finishGame records the score and deals a new
                // game, then the losing sound plays.
                if (resultCode == RETURN_ACCEPT) {
                    this.finishGame();
                    activity.playSound(SOUND_LOSER);
                }
            } else if (requestCode == REQUEST_CHANGE_USERNAME) {
                if (resultCode == RETURN_ACCEPT) {
                    String name = data.getStringExtra("NAME");
                    // An empty name keeps the old one; a new name is stored in preferences under
                    // the current record code, and the settings row is refreshed either way.
                    if (StringUtils.isNotEmpty(name)) {
                        this.myRecord.setNom(name);
                        this.saveRecord(this.myRecord);
                    }
                    this.refreshUser();
                }
            } else if (requestCode == REQUEST_VOTAR) {
                // Only a vote or an already-voted answer stops the prompt; other results leave
                // googlePlayVoted false so incrementaPartides may ask again.
                if ((resultCode == GOOGLE_PLAY_VOTAR) || (resultCode == GOOGLE_PLAY_JA_HE_VOTAT)) {
                    googlePlayVoted = true;
                    this.saveVoted();
                }
            } else if (requestCode == REQUEST_REVERS_CARTES) {
                // The picker lists the random option first, so result r maps to skinRevers r - 1:
                // 0 gives -1 (random), 3 gives REVERS_BITMAPS[2]. The changed flag lets
                // changeConfig reload only what differs.
                if (skinRevers != (resultCode - 1)) {
                    onSkinReversChanged = true;
                }
                skinRevers = (resultCode - 1);
                this.refreshReversName();
            } else if (requestCode == REQUEST_SKIN_CARTES) {
                // Card faces have no random option, so the result is the index itself.
                if (skinFrontal != (resultCode)) {
                    onSkinFrontalChanged = true;
                }
                skinFrontal = resultCode;
                this.refreshCardName();
            } else if (requestCode == REQUEST_SKIN_BACKGROUND) {
                // Same offset as card backs: result 0 is random (-1), result 1 is
                // BACKGROUND_RESOURCES[0].
                if (skinBackground != (resultCode - 1)) {
                    onSkinBackgroundChanged = true;
                }
                skinBackground = (resultCode - 1);
                this.refreshBackgroundName();
            } else if (requestCode == REQUEST_WAIT_NEW_GAME) {
            } else if (requestCode == REQUEST_GAME_OVER) {
                // Dismissing the game-over notice finalises the game: the score is saved and
                // submitted and a new deal starts.
                this.finishGame();
            } else if (requestCode == REQUEST_KLONDIKE) {
                // Option 0 maps to game 1 and option 1 to game 0, matching the order of
                // openKlondike's list and the saved-game keys of those ids.
                if (resultCode == 0) {
                    game = 1;
                    this.refresh(PAGE_GAME);
                } else if (resultCode == 1) {
                    game = 0;
                    this.refresh(PAGE_GAME);
                }
            } else if (requestCode == REQUEST_SPIDER) {
                // Spider options 0, 1 and 2 map to game ids 4, 5 and 6.
                if (resultCode == 0) {
                    game = 4;
                    this.refresh(PAGE_GAME);
                } else if (resultCode == 1) {
                    game = 5;
                    this.refresh(PAGE_GAME);
                } else if (resultCode == 2) {
                    game = 6;
                    this.refresh(PAGE_GAME);
                }
            } else if (requestCode == REQUEST_MEMORY) {
                // Memory options 0, 1 and 2 map to game ids 7, 8 and 9.
                if (resultCode == 0) {
                    game = 7;
                    this.refresh(PAGE_GAME);
                } else if (resultCode == 1) {
                    game = 8;
                    this.refresh(PAGE_GAME);
                } else if (resultCode == 2) {
                    game = 9;
                    this.refresh(PAGE_GAME);
                }
            }
        }
        openingPopup = false;
    }

    /**
     * The record code comes from gameView, so it is null until a game view exists; preference keys
     * built from it then end in "_null".
     */
    public String getCodiRecord() {
        return gameView != null ? gameView.getCodiRecord() : null;
    }

    /**
     * Runs one records API call on a new thread, for both fetching (getRecords) and submitting
     * (addRecord). It clears records, sets recordsWorking and posts REFRESH first so an open
     * records page shows progress, then sends the request, parses the reply and stores the list
     * and the player's own entry for refreshRecords to read on the UI thread.
     */
    public void onGetRecords(final String action,
                             final String name,
                             final int score,
                             final String codiRecord) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                recordsWorking = true;
                records = null;
                currentRecord = null;
                Message message = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("action", "REFRESH");
                message.setData(bundle);
                handler.sendMessage(message);
                HttpURLConnection connection = null;
                ErrorEx error = new ErrorEx();
                InputStream is = null;
                // Parameters: action, 20 rows, the record code, the name when given, the score run
                // through two CriptUtils calls, and the user id. A fetch passes score -1, so sco
                // and crc are sent then too.
                String url = FileUtils.concatFolder(RECORDS_URL, "apis");
                Map<String, Object> parameters = new HashMap<String, Object>();
                parameters.put("action", action);
                parameters.put("rows", 20);
                parameters.put("game", codiRecord);
                if (name != null) {
                    parameters.put("name", name);
                }
                String sco = NumberToString.toString(score);
                parameters.put("sco", CriptUtils.bookCript(sco, error));
                parameters.put("crc", CriptUtils.md5Cript(sco));
                parameters.put("idUser", idUser);
                String data = null;
                // The previous session cookie, if any, goes with the request; a non-empty cookie
                // in the reply replaces it for the next call.
                connection = HttpUtils.requestUrlConnection(url, 1, HttpUtils.encodeParams(parameters), null, sessionIdRecords, 5000, error);
                String cookie = HttpUtils.getSessionId(connection);
                if (!StringUtils.isEmpty(cookie)) {
                    sessionIdRecords = cookie;
                }
                is = HttpUtils.getInputStream(connection, url, error);
                // The body is read as UTF-8 only when a stream exists and no error was recorded;
                // otherwise data stays null and parsing is skipped.
                if ((is != null) && (error.getError() == null)) {
                    data = StreamUtils.inputStreamToString(is, "utf-8", error);
                }
                HttpUtils.disconnect(connection, error);
                ApiTransport controller = null;
                if (data != null) {
                    // Any parse failure is recorded in error with the same JSON_ERROR details,
                    // which stops the code below from using the result.
                    try {
                        controller = json.fromJson(data, ApiTransport.class);
                    } catch (JsonSyntaxException e) {
                        error.setError(
                                "JSON_ERROR",
                                "DESCRIPTION: Error de serialitzaci\u00f3",
                                "CODE: SYNTAX_ERROR",
                                "EXCEPTION: " + e.getMessage());
                    } catch (JsonIOException e) {
                        error.setError(
                                "JSON_ERROR",
                                "DESCRIPTION: Error de serialitzaci\u00f3",
                                "CODE: SYNTAX_ERROR",
                                "EXCEPTION: " + e.getMessage());
                    } catch (IllegalArgumentException e) {
                        error.setError(
                                "JSON_ERROR",
                                "DESCRIPTION: Error de serialitzaci\u00f3",
                                "CODE: SYNTAX_ERROR",
                                "EXCEPTION: " + e.getMessage());
                    } catch (Exception e) {
                        error.setError(
                                "JSON_ERROR",
                                "DESCRIPTION: Error de serialitzaci\u00f3",
                                "CODE: SYNTAX_ERROR",
                                "EXCEPTION: " + e.getMessage());
                    }
                }
                // On success the player's returned entry is also saved locally under the current
                // record code.
                if ((error.getError() == null) && (controller != null)) {
                    records = controller.getRecords();
                    currentRecord = controller.getRecord();
                    if (currentRecord != null) {
                        saveRecord(currentRecord);
                    }
                }
                // Guarantees an array once the call ends, so readers never see null after
                // recordsWorking drops; an empty array shows the listEmpty row.
                if (records == null) {
                    records = new Record[0];
                }
                recordsWorking = false;
                // A returned personal entry sends NEW_RECORD, which opens the records page;
                // otherwise REFRESH is sent only when the records page is showing.
                if ((page == PAGE_RECORDS) || (currentRecord != null)) {
                    message = handler.obtainMessage();
                    Bundle resultBundle = new Bundle();
                    if (currentRecord != null) {
                        resultBundle.putString("action", "NEW_RECORD");
                    } else {
                        resultBundle.putString("action", "REFRESH");
                    }
                    message.setData(resultBundle);
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Parses a stored record and swallows any failure; the result is never null, because a missing
     * or unreadable value yields a fresh Record.
     */
    private Record initMyRecord(String data) {
        Record record = null;
        if (data != null) {
            try {
                record = this.json.fromJson(data, Record.class);
            } catch (JsonSyntaxException e) {
            } catch (JsonIOException e) {
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }
        }
        if (record == null) {
            record = new Record();
        }
        return record;
    }

    /**
     * Applies a language to idioma (lowercased), appParams, the default Locale and the base
     * context's resource configuration, then saves all settings. Layouts inflated afterwards use
     * the new strings; views already shown keep their text until re-inflated.
     */
    private void setIdioma(String lang) {
        this.idioma = StringUtils.toLowerCase(lang);
        this.appParams.setAppLanguage(lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
        this.saveConfig();
    }

    /**
     * Removes every saved game, since putString with null removes the key, and resets the stored
     * game id to -1, all in one commit.
     */
    private void clearAllGames() {
        Editor editor = settings.edit();
        editor.putString(SETTING_PARTIDA_KLONDIKE_VEGAS, null);
        editor.putString(SETTING_PARTIDA_KLONDIKE_NORMAL, null);
        editor.putString(SETTING_PARTIDA_PYRAMID, null);
        editor.putString(SETTING_PARTIDA_FREE_CELL, null);
        editor.putString(SETTING_PARTIDA_SPIDER_1PAL, null);
        editor.putString(SETTING_PARTIDA_SPIDER_2PALS, null);
        editor.putString(SETTING_PARTIDA_SPIDER_4PALS, null);
        editor.putString(SETTING_PARTIDA_MEMORY_EASY, null);
        editor.putString(SETTING_PARTIDA_MEMORY_NORMAL, null);
        editor.putString(SETTING_PARTIDA_MEMORY_DIFFICULT, null);
        editor.putInt(SETTING_CURRENT_GAME, -1);
        editor.commit();
    }

    /**
     * Writes every global setting in one synchronous commit; per-variant data (saved games,
     * records, best scores) is written by the methods below.
     */
    private void saveConfig() {
        Editor editor = settings.edit();
        editor.putString(SETTING_IDIOMA, idioma);
        editor.putInt(SETTING_CONTADOR_PARTIDES, partides);
        editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted);
        editor.putString(SETTING_ID_USER, idUser);
        editor.putBoolean(SETTING_SOUNDS_ON, soundsOn);
        editor.putInt(SETTING_SKIN_FRONTAL, skinFrontal);
        editor.putInt(SETTING_SKIN_REVERS, skinRevers);
        editor.putInt(SETTING_SKIN_BACKGROUND, skinBackground);
        editor.putInt(SETTING_CURRENT_GAME, game);
        editor.commit();
    }

    /**
     * Writes only the vote flag.
     */
    private void saveVoted() {
        Editor editor = settings.edit();
        editor.putBoolean(SETTING_GOOGLE_PLAY_VOTED, googlePlayVoted);
        editor.commit();
    }

    /**
     * Stores the record as JSON under SETTING_MY_RECORD plus the current record code; a null
     * record or a failed serialisation writes null, which removes the entry. Called from the
     * records thread as well as the UI thread.
     */
    private void saveRecord(Record record) {
        String data = null;
        if (record != null) {
            try {
                data = activity.getJson().toJson(record);
            } catch (Exception e) {
            }
        }
        Editor editor = settings.edit();
        editor.putString(SETTING_MY_RECORD + "_" + this.getCodiRecord(), data);
        editor.commit();
    }

    /**
     * Best score per record code, read back by refreshMainMenu under keys built the same way;
     * nothing is written without a game view.
     */
    private void saveMaxScore() {
        if (gameView != null) {
            int score = gameView.getMaxScore();
            Editor editor = settings.edit();
            editor.putInt(SETTING_MAX_SCORE + "_" + this.getCodiRecord(), score);
            editor.commit();
        }
    }

    /**
     * Serialises the running game under the key for gameView.getGame() and stores the current game
     * id beside it, so getJsonGame can restore it later. Nothing is written when there is no view
     * or its id is outside 0 to 9.
     */
    private void saveGame() {
        String varName = null;
        String data = null;
        if (gameView != null) {
            data = gameView.getJsonMapa();
            if (gameView.getGame() == 0) {
                varName = SETTING_PARTIDA_KLONDIKE_VEGAS;
            } else if (gameView.getGame() == 1) {
                varName = SETTING_PARTIDA_KLONDIKE_NORMAL;
            } else if (gameView.getGame() == 2) {
                varName = SETTING_PARTIDA_PYRAMID;
            } else if (gameView.getGame() == 3) {
                varName = SETTING_PARTIDA_FREE_CELL;
            } else if (gameView.getGame() == 4) {
                varName = SETTING_PARTIDA_SPIDER_1PAL;
            } else if (gameView.getGame() == 5) {
                varName = SETTING_PARTIDA_SPIDER_2PALS;
            } else if (gameView.getGame() == 6) {
                varName = SETTING_PARTIDA_SPIDER_4PALS;
            } else if (gameView.getGame() == 7) {
                varName = SETTING_PARTIDA_MEMORY_EASY;
            } else if (gameView.getGame() == 8) {
                varName = SETTING_PARTIDA_MEMORY_NORMAL;
            } else if (gameView.getGame() == 9) {
                varName = SETTING_PARTIDA_MEMORY_DIFFICULT;
            }
        }
        if (varName != null) {
            Editor editor = settings.edit();
            editor.putString(varName, data);
            editor.putInt(SETTING_CURRENT_GAME, game);
            editor.commit();
        }
    }

    /**
     * Same id-to-key table as saveGame; returns the saved JSON or null, and refreshGame hands that
     * value to the new GameView.
     */
    private String getJsonGame(int game) {
        String varName = null;
        if (game == 0) {
            varName = SETTING_PARTIDA_KLONDIKE_VEGAS;
        } else if (game == 1) {
            varName = SETTING_PARTIDA_KLONDIKE_NORMAL;
        } else if (game == 2) {
            varName = SETTING_PARTIDA_PYRAMID;
        } else if (game == 3) {
            varName = SETTING_PARTIDA_FREE_CELL;
        } else if (game == 4) {
            varName = SETTING_PARTIDA_SPIDER_1PAL;
        } else if (game == 5) {
            varName = SETTING_PARTIDA_SPIDER_2PALS;
        } else if (game == 6) {
            varName = SETTING_PARTIDA_SPIDER_4PALS;
        } else if (game == 7) {
            varName = SETTING_PARTIDA_MEMORY_EASY;
        } else if (game == 8) {
            varName = SETTING_PARTIDA_MEMORY_NORMAL;
        } else if (game == 9) {
            varName = SETTING_PARTIDA_MEMORY_DIFFICULT;
        }
        return settings.getString(varName, null);
    }

    /**
     * Launches an installed app, or opens its store page through a market: URI when no launch
     * intent exists or the package is this app itself.
     */
    private void openPackage(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if ((intent == null) || (getPackageName().equals(packageName))) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + packageName));
        }
        this.startActivity(intent);
    }

    /**
     * Records the page and clears the surface; only logo, menu, records and config have a layout
     * here. For PAGE_GAME the surface stays empty until refreshGame adds the game view.
     */
    public void changePage(int page) {
        this.page = page;
        int resourceId = -1;
        if (page == PAGE_RECORDS) {
            resourceId = R.layout.page_records;
        } else if (page == PAGE_CONFIG) {
            resourceId = R.layout.page_config;
        } else if (page == PAGE_LOGO) {
            resourceId = R.layout.page_logo;
        } else if (page == PAGE_MAIN_MENU) {
            resourceId = R.layout.page_main_menu;
        }
        this.surface.removeAllViews();
        if (resourceId != -1) {
            // Inflated with attachToRoot true, so the new views become children of surface at once
            // and findViewById can find them right after.
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            inflater.inflate(resourceId, this.surface, true);
        }
    }

    private void openUrl(String url) {
        if (url != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            this.startActivity(intent);
        }
    }

    /**
     * Generic option picker; the result under request comes back to onActivityResult as the chosen
     * index.
     */
    private void openComboActivity(int request, String caption, String[] strings) {
        openingPopup = true;
        Intent intent = new Intent(activity, ComboActivity.class);
        intent.putExtra("CAPTION", caption);
        intent.putExtra("STRINGS", strings);
        this.startActivityForResult(intent, request);
    }

    /**
     * Generic message dialog; showAccept and showCancel choose its buttons and the answer returns
     * under request.
     */
    private void openComboQuery(int request, String caption, String message, String submessage, boolean showAccept, boolean showCancel) {
        openingPopup = true;
        Intent intent = new Intent(activity, QueryActivity.class);
        intent.putExtra("CAPTION", caption);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("SUBMESSAGE", submessage);
        intent.putExtra("SHOW_ACCEPT", showAccept);
        intent.putExtra("SHOW_CANCEL", showCancel);
        this.startActivityForResult(intent, request);
    }

    /**
     * Asks for the player's name after a scored game; the result under REQUEST_GAME_SCORE submits
     * the score. Nothing is started when there is no game view.
     */
    public void openGameScoreActivity(int score, String codiRecord) {
        openingPopup = true;
        Intent intent = new Intent(activity, GameScoreActivity.class);
        if (gameView != null) {
            intent.putExtra("SCORE", score);
            intent.putExtra("NAME", myRecord.getNom());
            intent.putExtra("CODI_RECORD", codiRecord);
            activity.startActivityForResult(intent, REQUEST_GAME_SCORE);
        }
    }

    /**
     * Reuses the score dialog with score 0 and no record code to edit the name; the answer returns
     * under REQUEST_CHANGE_USERNAME.
     */
    public void openChangeUsernameActivity() {
        openingPopup = true;
        Intent intent = new Intent(activity, GameScoreActivity.class);
        intent.putExtra("SCORE", 0);
        intent.putExtra("NAME", myRecord.getNom());
        activity.startActivityForResult(intent, REQUEST_CHANGE_USERNAME);
    }

    public void openVotaGooglePlay() {
        openingPopup = true;
        Intent intent = new Intent(activity, GooglePlayVoteActivity.class);
        activity.startActivityForResult(intent, REQUEST_VOTAR);
    }

    /**
     * Fills R.string.share by replacing #LINK# with the store link (its #PACKAGE# set to this
     * package) and #APP_NAME# with the app name, then passes it to AppUtils.
     */
    private void shareToSocialApps() {
        openingPopup = true;
        String message = getResources().getString(R.string.share);
        String link = StringUtils.substString(MainActivity.GOOGLE_PLAY, "#PACKAGE#", this.getPackageName(), (byte) 1, 0, true);
        message = StringUtils.substString(message, "#LINK#", link, (byte) 1, 0, true);
        message = StringUtils.substString(message, "#APP_NAME#", getResources().getString(R.string.app_name), (byte) 1, 0, true);
        AppUtils.shareToSocialApps(this, getResources().getString(R.string.app_name), message);
    }

    /**
     * Ends the game in a fixed order: stop the view, read and save the best score, reload myRecord
     * for the record code, then ask for a name when none is stored or submit directly, show a
     * popup, and deal again. gameView must be non-null; without a record code the submission and
     * popup are skipped.
     */
    public void finishGame() {
        gameView.finishGame();
        gameView.stop();
        int score = gameView.getMaxScore();
        String codiRecord = this.getCodiRecord();
        this.saveMaxScore();
        if (codiRecord != null) {
            this.myRecord = this.initMyRecord(settings.getString(SETTING_MY_RECORD + "_" + codiRecord, null));
            if (StringUtils.isEmpty(this.myRecord.getNom())) {
                activity.openGameScoreActivity(score, codiRecord);
            } else {
                onGetRecords("addRecord", this.myRecord.getNom(), score, codiRecord);
            }
            this.appParams.showPopup();
        }
        this.newGame();
        this.refresh();
    }

    /**
     * Confirmation before abandoning a scored game; the bestScore note is added when the current
     * best beats the stored record's points. Accepting leads to finishGame.
     */
    public void openRequestExitDialog() {
        String title = getResources().getString(R.string.alert);
        String message = getResources().getString(R.string.requestExit);
        String submessage = null;
        if (gameView.getMaxScore() > this.myRecord.getPunts()) {
            submessage = getResources().getString(R.string.bestScore);
        }
        this.openComboQuery(REQUEST_QUERY_EXIT, title, message, submessage, true, true);
    }

    /**
     * Notice shown after game options change; its result does nothing.
     */
    public void openWaitNewGameCombo() {
        String title = getResources().getString(R.string.notice);
        String message = getResources().getString(R.string.waitNewGame);
        this.openComboQuery(REQUEST_WAIT_NEW_GAME, title, message, null, true, false);
    }

    /**
     * Notice opened by onGameOver; dismissing it runs finishGame through REQUEST_GAME_OVER.
     */
    public void openGameOverCombo() {
        String title = getResources().getString(R.string.notice);
        String message = getResources().getString(R.string.gameOver);
        this.openComboQuery(REQUEST_GAME_OVER, title, message, null, true, false);
    }

    /**
     * Deals with the current skins and reloads myRecord, since the record code may differ after
     * the new deal. The bottom panel is rebuilt only on the pages that show it with game buttons.
     */
    public void newGame() {
        gameView.finishGame();
        gameView.newGame(skinBackground, skinRevers, skinFrontal);
        this.myRecord = this.initMyRecord(settings.getString(SETTING_MY_RECORD + "_" + this.getCodiRecord(), null));
        if ((page == PAGE_GAME) || (page == PAGE_CONFIG)) {
            this.refreshBottomPanel();
        }
    }

    /**
     * A random card back is encoded as skinRevers -1.
     */
    @Override
    public boolean isRandomRevers() {
        return this.skinRevers == -1;
    }

    /**
     * Resolves the back image by name: an index 0 to 6 picks that entry, -1 draws a random one on
     * each call, and any other value returns null.
     */
    @Override
    public Bitmap getReversBitmap() {
        Bitmap bitmap = null;
        String bitmapName = null;
        int indexRevers = skinRevers;
        if ((indexRevers >= 0) && (indexRevers < REVERS_BITMAPS.length)) {
            bitmapName = REVERS_BITMAPS[indexRevers];
        }
        if (indexRevers == -1) {
            bitmapName = REVERS_BITMAPS[RandomEx.random(REVERS_BITMAPS.length)];
        }
        if (bitmapName != null) {
            int resourceId = getResources().getIdentifier(bitmapName, "drawable", this.activity.getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        return bitmap;
    }

    /**
     * Moves a fixed back to the next one, wrapping 6 to 0; random mode is left as it is.
     */
    @Override
    public void nextRevers() {
        if (skinRevers != -1) {
            skinRevers++;
            if (skinRevers >= REVERS_BITMAPS.length) {
                skinRevers = 0;
            }
        }
    }

    @Override
    public boolean isRandomBackground() {
        return skinBackground == -1;
    }

    /**
     * Same scheme as card backs plus the "_land" suffix in landscape: skinBackground 9 in
     * landscape loads foto10_land.
     */
    @Override
    public Bitmap getBackgroundBitmap() {
        Bitmap bitmap = null;
        String bitmapName = null;
        int indexBackground = skinBackground;
        if ((indexBackground >= 0) && (indexBackground < BACKGROUND_RESOURCES.length)) {
            bitmapName = BACKGROUND_RESOURCES[indexBackground];
        }
        if (indexBackground == -1) {
            bitmapName = BACKGROUND_RESOURCES[RandomEx.random(BACKGROUND_RESOURCES.length)];
        }
        if (bitmapName != null) {
            if (landscape) {
                bitmapName += "_land";
            }
            int resourceId = getResources().getIdentifier(bitmapName, "drawable", this.activity.getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        return bitmap;
    }

    /**
     * Cycles 0 to 9 and wraps to 0; -1 stays random.
     */
    @Override
    public void nextBackground() {
        if (this.skinBackground != -1) {
            this.skinBackground++;
            if (this.skinBackground >= BACKGROUND_RESOURCES.length) {
                this.skinBackground = 0;
            }
        }
    }

    /**
     * Face name = skin prefix + rank + suit, so skin 1, num 13, pal 4 gives carta2_k_piques. num
     * must be 0 to 13 and pal 0 to 4 or the array lookup throws; a skin index outside
     * FRONTAL_BITMAPS yields null.
     */
    @Override
    public Bitmap getFrontalBitmap(int num, int pal) {
        Bitmap bitmap = null;
        String bitmapName = null;
        if ((skinFrontal >= 0) && (skinFrontal < FRONTAL_BITMAPS.length)) {
            bitmapName = FRONTAL_BITMAPS[skinFrontal] + "_" + NUMS[num] + "_" + PALS[pal];
        }
        if (bitmapName != null) {
            int resourceId = getResources().getIdentifier(bitmapName, "drawable", this.activity.getPackageName());
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
        }
        return bitmap;
    }

    /**
     * Decoded anew on every call.
     */
    @Override
    public Bitmap getCartaFocused() {
        return BitmapFactory.decodeResource(getResources(), R.drawable.carta_focused);
    }

    @Override
    public boolean isLandscape() {
        return this.landscape;
    }

    public boolean isPortrait() {
        return !this.landscape;
    }

    /**
     * Plays at full volume on both channels, without looping, at normal rate, and only while
     * sounds are on; soundIndex must be a SOUND_* value.
     */
    @Override
    public void playSound(int soundIndex) {
        if (this.soundsOn) {
            this.soundPool.play(sounds[soundIndex], 1, 1, 1, 0, 1);
        }
    }

    /**
     * dp to px rounded to nearest: density 1.5 and 3 dp give (int)(4.5 + 0.5) = 5.
     */
    @Override
    public int getPixels(int dps) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Truncates instead of rounding: densityDpi 240 and 3 dp give 240 * 3 / 160 = 4.5, returned as
     * 4.
     */
    public int getPixelsFromDp(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int px = (int) (metrics.densityDpi * dp / 160f);
        return px;
    }

    /**
     * Converts millimetres with the platform's physical-unit conversion, truncated to int.
     */
    public int getPixelsFromMilimiters(int milimiters) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, milimiters,
                getResources().getDisplayMetrics());
    }

    /**
     * Rebinds the shared bottom bar for the current page. Each button is either active with a
     * listener or dimmed with its listener set to null, so a listener bound on an earlier page
     * cannot fire; share and the social link stay active everywhere.
     */
    private void refreshBottomPanel() {
        LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.buttonslayout);
        if (buttonslayout != null) {
            buttonslayout.setVisibility(View.VISIBLE);
        }
        ImageView btnShare = (ImageView) this.findViewById(R.id.btnShare);
        if (btnShare != null) {
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    shareToSocialApps();
                }
            });
        }
        ImageView btnConfig = (ImageView) this.findViewById(R.id.btnConfig);
        if (btnConfig != null) {
            if ((page == PAGE_GAME) || (page == PAGE_MAIN_MENU)) {
                btnConfig.setAlpha(255);
                btnConfig.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        refresh(PAGE_CONFIG);
                    }
                });
            } else {
                btnConfig.setAlpha(68);
                btnConfig.setOnClickListener(null);
            }
        }
        ImageView btnPlay = (ImageView) this.findViewById(R.id.btnPlay);
        if (btnPlay != null) {
            if (page == PAGE_GAME) {
                btnPlay.setAlpha(16 * 255);
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // During a scored game in progress a restart needs confirmation through
                        // REQUEST_QUERY_EXIT, which finalises the score; otherwise a new deal
                        // starts at once.
                        if ((gameView.isPlaying()) && (gameView.getShowScore())) {
                            openRequestExitDialog();
                        } else {
                            newGame();
                        }
                    }
                });
            } else {
                btnPlay.setAlpha(68);
                btnPlay.setOnClickListener(null);
            }
        }
        ImageView btnRecords = (ImageView) this.findViewById(R.id.btnRecords);
        if (btnRecords != null) {
            // Records are offered only in a game that shows its score; the fetch runs in the
            // background while the records page shows progress.
            if ((page == PAGE_GAME) && (gameView != null) && (gameView.getShowScore())) {
                btnRecords.setAlpha(16 * 255);
                btnRecords.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        onGetRecords("getRecords", null, -1, getCodiRecord());
                        refresh(PAGE_RECORDS);
                    }
                });
            } else {
                btnRecords.setAlpha(68);
                btnRecords.setOnClickListener(null);
            }
        }
        this.refreshUndo();
        ImageView btnPubliInfo = (ImageView) this.findViewById(R.id.btnPubliInfo);
        if (btnPubliInfo != null) {
            // The info button is visible only when a launchable app with this package is
            // installed.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.qcervol.mypubli");
            if (intent == null) {
                btnPubliInfo.setVisibility(View.GONE);
            } else {
                btnPubliInfo.setVisibility(View.VISIBLE);
            }
            btnPubliInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    appParams.showVariables();
                }
            });
        }
        ImageView btnFacebook = (ImageView) this.findViewById(R.id.btnFacebook);
        if (btnFacebook != null) {
            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    openUrl(NOTYX_FACEBOOK);
                }
            });
        }
    }

    /**
     * Appends one row for record at zero-based posicio. Every row is inflated from the same
     * layout, so each filled view has its id reset to 0; otherwise the next findViewById would
     * return this row again instead of the newly inflated one.
     */
    private void refreshRecord(LinearLayout recordSurface, Record record, int posicio) {
        if (record != null) {
            final int[] COLORS = {
                    Color.rgb(0xED, 0xED, 0xED),
                    Color.rgb(0xF8, 0xF8, 0xF8)};

            LayoutInflater inflater2 = LayoutInflater.from(getApplicationContext());
            inflater2.inflate(R.layout.record_line, recordSurface, true);
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.lineSurface);
            if (ll != null) {
                // The player's own entry gets a translucent red tint; other rows alternate two
                // greys by the parity of posicio.
                if (record.getIdUser().equals(idUser)) {
                    ll.setBackgroundColor(Color.argb(0x22, 0xBF, 0, 0));
                } else {
                    ll.setBackgroundColor(COLORS[posicio % 2]);
                }
                ll.setId(0);
            }
            TextView idRecord = (TextView) this.findViewById(R.id.idRecord);
            if (idRecord != null) {
                // Positions from index 20 on show +20; posicio 0 shows #1 and 19 shows #20.
                if (posicio >= 20) {
                    idRecord.setText("+20");
                } else {
                    idRecord.setText("#" + NumberToString.toString(posicio + 1));
                }
                idRecord.setId(0);
            }
            TextView nomRecord = (TextView) this.findViewById(R.id.nomRecord);
            if (nomRecord != null) {
                nomRecord.setText(record.getNom());
                nomRecord.setId(0);
            }
            TextView scoreRecord = (TextView) this.findViewById(R.id.scoreRecord);
            if (scoreRecord != null) {
                scoreRecord.setText(NumberToString.toNumber(record.getPunts(), 0));
                scoreRecord.setId(0);
            }
        }
    }

    /**
     * Undo is active only on the game page, when the game allows click-undo and a move can be
     * undone; also called on every undo change gameView reports.
     */
    private void refreshUndo() {
        ImageView btnUndo = (ImageView) this.findViewById(R.id.btnUndo);
        if (btnUndo != null) {
            if ((page == PAGE_GAME) &&
                    (gameView != null) &&
                    (gameView.getClickUndo()) &&
                    (gameView.canUndo())) {
                btnUndo.setAlpha(16 * 255);
                btnUndo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        gameView.undo();
                    }
                });
            } else {
                btnUndo.setAlpha(68);
                btnUndo.setOnClickListener(null);
            }
        }
    }

    /**
     * Shows the chosen face skin's name and its ace of hearts preview; a skin other than 0 or 1
     * leaves both unchanged.
     */
    private void refreshCardName() {
        TextView name = (TextView) findViewById(R.id.tvSkinCardName);
        ImageView image = (ImageView) findViewById(R.id.imSkinCard);
        if ((name != null) && (image != null)) {
            String title = null;
            if (this.skinFrontal == 0) {
                title = getResources().getString(R.string.skinCard_1);
            } else if (this.skinFrontal == 1) {
                title = getResources().getString(R.string.skinCard_2);
            }
            if (title != null) {
                name.setText("» " + title);
            }
            if (this.skinFrontal == 0) {
                image.setImageResource(R.drawable.carta_as_cors);
            } else if (this.skinFrontal == 1) {
                image.setImageResource(R.drawable.carta2_as_cors);
            }
        }
    }

    /**
     * Title and preview are one step ahead of skinRevers, matching the picker list: -1 shows
     * skinRevers_1 and revers0, index i shows skinRevers_(i+2) and revers(i+1).
     */
    private void refreshReversName() {
        TextView name = (TextView) findViewById(R.id.tvSkinCardBackgroundName);
        ImageView image = (ImageView) findViewById(R.id.imSkinCardBackground);
        if ((name != null) && (image != null)) {
            String title = null;
            if (this.skinRevers == -1) {
                title = getResources().getString(R.string.skinRevers_1);
            } else if (this.skinRevers == 0) {
                title = getResources().getString(R.string.skinRevers_2);
            } else if (this.skinRevers == 1) {
                title = getResources().getString(R.string.skinRevers_3);
            } else if (this.skinRevers == 2) {
                title = getResources().getString(R.string.skinRevers_4);
            } else if (this.skinRevers == 3) {
                title = getResources().getString(R.string.skinRevers_5);
            } else if (this.skinRevers == 4) {
                title = getResources().getString(R.string.skinRevers_6);
            } else if (this.skinRevers == 5) {
                title = getResources().getString(R.string.skinRevers_7);
            } else if (this.skinRevers == 6) {
                title = getResources().getString(R.string.skinRevers_8);
            }
            if (title != null) {
                name.setText("» " + title);
            }
            if (this.skinRevers == -1) {
                image.setImageResource(R.drawable.revers0);
            } else if (this.skinRevers == 0) {
                image.setImageResource(R.drawable.revers1);
            } else if (this.skinRevers == 1) {
                image.setImageResource(R.drawable.revers2);
            } else if (this.skinRevers == 2) {
                image.setImageResource(R.drawable.revers3);
            } else if (this.skinRevers == 3) {
                image.setImageResource(R.drawable.revers4);
            } else if (this.skinRevers == 4) {
                image.setImageResource(R.drawable.revers5);
            } else if (this.skinRevers == 5) {
                image.setImageResource(R.drawable.revers6);
            } else if (this.skinRevers == 6) {
                image.setImageResource(R.drawable.revers7);
            }
        }
    }

    /**
     * Same one-step offset: -1 shows skinBackground_1 and foto00, index 9 shows skinBackground_11
     * and foto10.
     */
    private void refreshBackgroundName() {
        TextView name = (TextView) findViewById(R.id.tvSkinBackgroundName);
        ImageView image = (ImageView) findViewById(R.id.imSkinBackground);
        if ((name != null) && (image != null)) {
            String title = null;
            if (this.skinBackground == -1) {
                title = getResources().getString(R.string.skinBackground_1);
            } else if (this.skinBackground == 0) {
                title = getResources().getString(R.string.skinBackground_2);
            } else if (this.skinBackground == 1) {
                title = getResources().getString(R.string.skinBackground_3);
            } else if (this.skinBackground == 2) {
                title = getResources().getString(R.string.skinBackground_4);
            } else if (this.skinBackground == 3) {
                title = getResources().getString(R.string.skinBackground_5);
            } else if (this.skinBackground == 4) {
                title = getResources().getString(R.string.skinBackground_6);
            } else if (this.skinBackground == 5) {
                title = getResources().getString(R.string.skinBackground_7);
            } else if (this.skinBackground == 6) {
                title = getResources().getString(R.string.skinBackground_8);
            } else if (this.skinBackground == 7) {
                title = getResources().getString(R.string.skinBackground_9);
            } else if (this.skinBackground == 8) {
                title = getResources().getString(R.string.skinBackground_10);
            } else if (this.skinBackground == 9) {
                title = getResources().getString(R.string.skinBackground_11);
            }
            if (title != null) {
                name.setText("» " + title);
            }
            if (this.skinBackground == -1) {
                image.setImageResource(R.drawable.foto00);
            } else if (this.skinBackground == 0) {
                image.setImageResource(R.drawable.foto01);
            } else if (this.skinBackground == 1) {
                image.setImageResource(R.drawable.foto02);
            } else if (this.skinBackground == 2) {
                image.setImageResource(R.drawable.foto03);
            } else if (this.skinBackground == 3) {
                image.setImageResource(R.drawable.foto04);
            } else if (this.skinBackground == 4) {
                image.setImageResource(R.drawable.foto05);
            } else if (this.skinBackground == 5) {
                image.setImageResource(R.drawable.foto06);
            } else if (this.skinBackground == 6) {
                image.setImageResource(R.drawable.foto07);
            } else if (this.skinBackground == 7) {
                image.setImageResource(R.drawable.foto08);
            } else if (this.skinBackground == 8) {
                image.setImageResource(R.drawable.foto09);
            } else if (this.skinBackground == 9) {
                image.setImageResource(R.drawable.foto10);
            }
        }
    }

    /**
     * Shows the name and flag for idioma; a code not in CODI_IDIOMES leaves the row as inflated.
     */
    private void refreshLanguage() {
        TextView name = (TextView) findViewById(R.id.tvLanguageName);
        ImageView image = (ImageView) findViewById(R.id.imLanguage);
        if ((name != null) && (image != null)) {
            String title = null;
            if (this.idioma != null) {
                if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[0])) {
                    title = getResources().getString(R.string.idioma_catala);
                    image.setImageResource(R.drawable.idioma_ca);
                } else if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[1])) {
                    title = getResources().getString(R.string.idioma_espanyol);
                    image.setImageResource(R.drawable.idioma_es);
                } else if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[2])) {
                    title = getResources().getString(R.string.idioma_english);
                    image.setImageResource(R.drawable.idioma_en);
                } else if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[3])) {
                    title = getResources().getString(R.string.idioma_italiano);
                    image.setImageResource(R.drawable.idioma_it);
                } else if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[4])) {
                    title = getResources().getString(R.string.idioma_français);
                    image.setImageResource(R.drawable.idioma_fr);
                } else if (this.idioma.equalsIgnoreCase(CODI_IDIOMES[5])) {
                    title = getResources().getString(R.string.idioma_portugues);
                    image.setImageResource(R.drawable.idioma_pt);
                }
            }
            if (title != null) {
                name.setText("» " + title);
            }
        }
    }

    /**
     * Nothing is written while the record has no name.
     */
    private void refreshUser() {
        TextView name = (TextView) findViewById(R.id.tvUserName);
        if ((name != null) && (this.myRecord != null) && (this.myRecord.getNom() != null)) {
            name.setText("» " + this.myRecord.getNom());
        }
    }

    /**
     * Ignores null; hidden views use GONE so they take no layout space.
     */
    private void setVisibility(View view, boolean visible) {
        if (view != null) {
            if (visible) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the id up in the current layout, so an id missing from it is simply ignored.
     */
    private void setVisibility(int linearLayoutId, boolean visible) {
        LinearLayout view = (LinearLayout) findViewById(linearLayoutId);
        setVisibility(view, visible);
    }

    /**
     * Binds the settings page. With a game view and game id, every option is filled from the
     * view's current config and only the rows the variant supports are shown; otherwise only
     * general rows stay and score reset, user and the game section are hidden. Tapping a row only
     * toggles its checkbox; changeConfig applies it on back.
     */
    private void refreshConfig() {
        LinearLayout configSurface = (LinearLayout) this.findViewById(R.id.configSurface);
        if (configSurface != null) {
            configSurface.setBackgroundDrawable(this.backgroundDrawable);
        }
        this.refreshBottomPanel();
        if ((gameView != null) && (game != -1)) {
            GameConfig config = gameView.getCurrentConfig();
            LinearLayout votaLayout = (LinearLayout) findViewById(R.id.voteSurface);
            if (votaLayout != null) {
                // The vote row opens the store page for this package.
                final String url = StringUtils.substString(MainActivity.GOOGLE_PLAY, "#PACKAGE#", this.getPackageName());
                votaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(url);
                    }
                });
            }
            LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareSurface);
            if (shareLayout != null) {
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToSocialApps();
                    }
                });
            }
            LinearLayout moreAppsSurface = (LinearLayout) findViewById(R.id.moreAppsSurface);
            if (moreAppsSurface != null) {
                moreAppsSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openUrl(TORVITRA_GOOGLE_PLAY);
                    }
                });
            }
            LinearLayout resetScoreSurface = (LinearLayout) findViewById(R.id.resetScoreSurface);
            if (resetScoreSurface != null) {
                resetScoreSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // After resetting the score the game page is shown again at once.
                        gameView.resetScore();
                        refresh(PAGE_GAME);
                    }
                });
            }
            LinearLayout showParamsSurface = (LinearLayout) findViewById(R.id.showParamsSurface);
            if (showParamsSurface != null) {
                // The parameters row is shown only when appParams is in debug mode.
                if (appParams.isDebug()) {
                    showParamsSurface.setVisibility(View.VISIBLE);
                    showParamsSurface.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            appParams.showVariables();
                        }
                    });
                } else {
                    showParamsSurface.setVisibility(View.GONE);
                }
            }
            LinearLayout howToPlay = (LinearLayout) findViewById(R.id.howToPlaySurface);
            if (howToPlay != null) {
                howToPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Help page by variant group: ids 0 and 1, 4 to 6, and 7 to 9 share a page
                        // each; the non-short-circuit | gives the same result as || for these
                        // comparisons.
                        if (game == -1) {
                            openUrl(URL_SOLITARIO);
                        } else if ((game == 1) || (game == 0)) {
                            openUrl(URL_SOLITARIO_KLONDIKE);
                        } else if (game == 2) {
                            openUrl(URL_SOLITARIO_PYRAMID);
                        } else if (game == 3) {
                            openUrl(URL_SOLITARIO_FREECELL);
                        } else if ((game == 4) |
                                (game == 5) |
                                (game == 6)) {
                            openUrl(URL_SOLITARIO_SPIDER);
                        } else if ((game == 7) |
                                (game == 8) |
                                (game == 9)) {
                            openUrl(URL_SOLITARIO_MEMORY);
                        }
                    }
                });
            }
            this.refreshUser();
            LinearLayout userSurface = (LinearLayout) findViewById(R.id.userSurface);
            if (userSurface != null) {
                userSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openChangeUsernameActivity();
                    }
                });
            }
            this.refreshLanguage();
            LinearLayout languageSurface = (LinearLayout) findViewById(R.id.languageSurface);
            if (languageSurface != null) {
                languageSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openIdioma();
                    }
                });
            }

            // Checkbox states come from the game view's current config; they are final so the row
            // listeners below can toggle them.
            final CheckBox cbSoundsOn = (CheckBox) this.findViewById(R.id.cbSoundsOn);
            if (cbSoundsOn != null) {
                cbSoundsOn.setChecked(this.soundsOn);
            }
            final CheckBox cbShowScore = (CheckBox) this.findViewById(R.id.cbShowScore);
            if (cbShowScore != null) {
                cbShowScore.setChecked(config.showScore);
            }
            final CheckBox cb1Card = (CheckBox) this.findViewById(R.id.cbNumberCards);
            if (cb1Card != null) {
                cb1Card.setChecked(config._1card);
            }
            final CheckBox cbInfinityCycles = (CheckBox) this.findViewById(R.id.cbNumberCycles);
            if (cbInfinityCycles != null) {
                cbInfinityCycles.setChecked(config.infinityCycles);
            }
            final CheckBox cbClickMove  = (CheckBox) this.findViewById(R.id.cbClickMove);
            if (cbClickMove != null) {
                cbClickMove.setChecked(config.clickMove);
            }
            final CheckBox cbClickUndo  = (CheckBox) this.findViewById(R.id.cbClickUndo);
            if (cbClickUndo != null) {
                cbClickUndo.setChecked(config.clickUndo);
            }
            final CheckBox cbLeftHanded  = (CheckBox) this.findViewById(R.id.cbLeftHanded);
            if (cbLeftHanded != null) {
                cbLeftHanded.setChecked(config.leftHanded);
            }
            final CheckBox cbShowHint  = (CheckBox) this.findViewById(R.id.cbShowHints);
            if (cbShowHint != null) {
                cbShowHint.setChecked(config.showHint);
            }

            // Each option row appears only when the running variant supports that option.
            this.setVisibility(R.id.canShowScoreSurface, gameView.canShowScore());
            this.setVisibility(R.id.can_1cardSurface, gameView.can_1card());
            this.setVisibility(R.id.canInfinityCyclesSurface, gameView.canInfinityCycles());
            this.setVisibility(R.id.canLeftHandedSurface, gameView.canLeftHanded());
            this.setVisibility(R.id.canClickMoveSurface, gameView.canClickMove());
            this.setVisibility(R.id.canClickUndoSurface, gameView.canClickUndo());
            this.setVisibility(R.id.canShowHintSurface, gameView.canShowHint());

            // Each whole row toggles its checkbox, so users need not hit the small box.
            LinearLayout soundsOnSurface = (LinearLayout) findViewById(R.id.soundsOnSurface);
            if (soundsOnSurface != null) {
                soundsOnSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbSoundsOn.setChecked(!cbSoundsOn.isChecked());
                    }
                });
            }

            LinearLayout showScoreSurface = (LinearLayout) findViewById(R.id.showScoreSurface);
            if (showScoreSurface != null) {
                showScoreSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbShowScore.setChecked(!cbShowScore.isChecked());
                    }
                });
            }

            LinearLayout numberCardSurface = (LinearLayout) findViewById(R.id.numberCardsSurface);
            if (numberCardSurface != null) {
                numberCardSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cb1Card.setChecked(!cb1Card.isChecked());
                    }
                });
            }

            LinearLayout leftHandedSurface = (LinearLayout) findViewById(R.id.leftHandedSurface);
            if (leftHandedSurface != null) {
                leftHandedSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbLeftHanded.setChecked(!cbLeftHanded.isChecked());
                    }
                });
            }

            LinearLayout showHintsSurface = (LinearLayout) findViewById(R.id.showHintsSurface);
            if (showHintsSurface != null) {
                showHintsSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbShowHint.setChecked(!cbShowHint.isChecked());
                    }
                });
            }

            LinearLayout clickUndoSurface = (LinearLayout) findViewById(R.id.clickUndoSurface);
            if (clickUndoSurface != null) {
                clickUndoSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbClickUndo.setChecked(!cbClickUndo.isChecked());
                    }
                });
            }

            LinearLayout numberCyclesSurface = (LinearLayout) findViewById(R.id.numberCyclesSurface);
            if (numberCyclesSurface != null) {
                numberCyclesSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbInfinityCycles.setChecked(!cbInfinityCycles.isChecked());
                    }
                });
            }

            LinearLayout clickMoveSurface = (LinearLayout) findViewById(R.id.clickMoveSurface);
            if (clickMoveSurface != null) {
                clickMoveSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbClickMove.setChecked(!cbClickMove.isChecked());
                    }
                });
            }

            // Skin rows show the current choice and open a picker whose result lands in
            // onActivityResult.
            this.refreshCardName();
            LinearLayout skinCardsLayout = (LinearLayout) findViewById(R.id.cardSurface);
            if (skinCardsLayout != null) {
                skinCardsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinCardCombo();
                    }
                });
            }

            this.refreshReversName();
            LinearLayout backgroundReversLayout = (LinearLayout) findViewById(R.id.cardBackgroundSurface);
            if (backgroundReversLayout != null) {
                backgroundReversLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinReversCombo();
                    }
                });
            }

            this.refreshBackgroundName();
            LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.backgroundSurface);
            if (backgroundLayout != null) {
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinBackgroundCombo();
                    }
                });
            }
        } else {
            // No-game branch: the same general rows, without per-game options.
            LinearLayout votaLayout = (LinearLayout) findViewById(R.id.voteSurface);
            if (votaLayout != null) {
                final String url = StringUtils.substString(MainActivity.GOOGLE_PLAY, "#PACKAGE#", this.getPackageName());
                votaLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openUrl(url);
                    }
                });
            }
            LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareSurface);
            if (shareLayout != null) {
                shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareToSocialApps();
                    }
                });
            }
            LinearLayout moreAppsSurface = (LinearLayout) findViewById(R.id.moreAppsSurface);
            if (moreAppsSurface != null) {
                moreAppsSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openUrl(TORVITRA_GOOGLE_PLAY);
                    }
                });
            }

            LinearLayout howToPlay = (LinearLayout) findViewById(R.id.howToPlaySurface);
            if (howToPlay != null) {
                howToPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (game == -1) {
                            openUrl(URL_SOLITARIO);
                        } else if ((game == 1) || (game == 0)) {
                            openUrl(URL_SOLITARIO_KLONDIKE);
                        } else if (game == 2) {
                            openUrl(URL_SOLITARIO_PYRAMID);
                        } else if (game == 3) {
                            openUrl(URL_SOLITARIO_FREECELL);
                        } else if ((game == 4) |
                                (game == 5) |
                                (game == 6)) {
                            openUrl(URL_SOLITARIO_SPIDER);
                        } else if ((game == 7) |
                                (game == 8) |
                                (game == 9)) {
                            openUrl(URL_SOLITARIO_MEMORY);
                        }
                    }
                });
            }
            // Score reset and user name need a game, so they are hidden and lose their listeners.
            LinearLayout resetScoreSurface = (LinearLayout) findViewById(R.id.resetScoreSurface);
            if (resetScoreSurface != null) {
                resetScoreSurface.setVisibility(View.GONE);
                resetScoreSurface.setOnClickListener(null);
            }
            this.refreshUser();
            LinearLayout userSurface = (LinearLayout) findViewById(R.id.userSurface);
            if (userSurface != null) {
                userSurface.setVisibility(View.GONE);
                userSurface.setOnClickListener(null);
            }
            this.refreshLanguage();
            LinearLayout languageSurface = (LinearLayout) findViewById(R.id.languageSurface);
            if (languageSurface != null) {
                languageSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openIdioma();
                    }
                });
            }
            final CheckBox cbSoundsOn = (CheckBox) findViewById(R.id.cbSoundsOn);
            if (cbSoundsOn != null) {
                cbSoundsOn.setChecked(this.soundsOn);
            }
            LinearLayout soundsOnSurface = (LinearLayout) findViewById(R.id.soundsOnSurface);
            if (soundsOnSurface != null) {
                soundsOnSurface.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        cbSoundsOn.setChecked(!cbSoundsOn.isChecked());
                    }
                });
            }
            this.refreshCardName();
            LinearLayout skinCardsLayout = (LinearLayout) findViewById(R.id.cardSurface);
            if (skinCardsLayout != null) {
                skinCardsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinCardCombo();
                    }
                });
            }
            this.refreshReversName();
            LinearLayout backgroundReversLayout = (LinearLayout) findViewById(R.id.cardBackgroundSurface);
            if (backgroundReversLayout != null) {
                backgroundReversLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinReversCombo();
                    }
                });
            }
            this.refreshBackgroundName();
            LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.backgroundSurface);
            if (backgroundLayout != null) {
                backgroundLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSkinBackgroundCombo();
                    }
                });
            }
            // Hides the block of per-game options.
            LinearLayout gameSurface = (LinearLayout) findViewById(R.id.gameSurface);
            if (gameSurface != null) {
                gameSurface.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Listed normal first, vegas second; onActivityResult maps them to game ids 1 and 0.
     */
    private void openKlondike() {
        String[] options = {
                getResources().getString(R.string.klondike_normal),
                getResources().getString(R.string.klondike_vegas)
        };
        this.openComboActivity(REQUEST_KLONDIKE, getResources().getString(R.string.klondike), options);
    }

    /**
     * The order must match onActivityResult's mapping to game ids 4, 5 and 6.
     */
    private void openSpider() {
        String[] options = {
                getResources().getString(R.string.spider_1pal),
                getResources().getString(R.string.spider_2pals),
                getResources().getString(R.string.spider_4pals)
        };
        this.openComboActivity(REQUEST_SPIDER, getResources().getString(R.string.spider), options);
    }

    /**
     * Mapped in this order to game ids 7, 8 and 9.
     */
    private void openMemory() {
        String[] options = {
                getResources().getString(R.string.memory_easy),
                getResources().getString(R.string.memory_normal),
                getResources().getString(R.string.memory_difficult)
        };
        this.openComboActivity(REQUEST_MEMORY, getResources().getString(R.string.memory), options);
    }

    /**
     * Listed in CODI_IDIOMES order, since the chosen index selects the code.
     */
    private void openIdioma() {
        String[] options = {
                getResources().getString(R.string.idioma_catala),
                getResources().getString(R.string.idioma_espanyol),
                getResources().getString(R.string.idioma_english),
                getResources().getString(R.string.idioma_italiano),
                getResources().getString(R.string.idioma_français),
                getResources().getString(R.string.idioma_portugues)
        };
        this.openComboActivity(REQUEST_IDIOMA, getResources().getString(R.string.idioma), options);
    }

    /**
     * Two faces; the chosen index becomes skinFrontal.
     */
    private void openSkinCardCombo() {
        String[] options = {getResources().getString(R.string.skinCard_1), getResources().getString(R.string.skinCard_2)};
        this.openComboActivity(REQUEST_SKIN_CARTES, getResources().getString(R.string.skinCard_menu), options);
    }

    /**
     * Eight entries, a random option and then seven backs, which is why onActivityResult subtracts
     * one.
     */
    private void openSkinReversCombo() {
        String[] options = {getResources().getString(R.string.skinRevers_1), getResources().getString(R.string.skinRevers_2),
                getResources().getString(R.string.skinRevers_3), getResources().getString(R.string.skinRevers_4),
                getResources().getString(R.string.skinRevers_5), getResources().getString(R.string.skinRevers_6),
                getResources().getString(R.string.skinRevers_7), getResources().getString(R.string.skinRevers_8)};
        this.openComboActivity(REQUEST_REVERS_CARTES, getResources().getString(R.string.skinRevers_menu), options);
    }

    /**
     * Eleven entries, a random option and then ten backgrounds.
     */
    private void openSkinBackgroundCombo() {
        String[] options = {getResources().getString(R.string.skinBackground_1), getResources().getString(R.string.skinBackground_2),
                getResources().getString(R.string.skinBackground_3), getResources().getString(R.string.skinBackground_4),
                getResources().getString(R.string.skinBackground_5), getResources().getString(R.string.skinBackground_6),
                getResources().getString(R.string.skinBackground_7), getResources().getString(R.string.skinBackground_8),
                getResources().getString(R.string.skinBackground_9), getResources().getString(R.string.skinBackground_10),
                getResources().getString(R.string.skinBackground_11)};
        this.openComboActivity(REQUEST_SKIN_BACKGROUND, getResources().getString(R.string.skinBackground_menu), options);
    }

    /**
     * Applies the settings page when it is left, and must run while the config layout is still
     * inflated because it reads its checkboxes. Skin changes flagged by onActivityResult are
     * reloaded into the game view, and the flags are cleared only when that view exists.
     */
    private void changeConfig() {
        boolean changedGameValues = false;
        if (gameView != null) {
            if (this.onSkinBackgroundChanged) {
                gameView.initBackground(true);
            }
            if (this.onSkinReversChanged) {
                gameView.initRevers(true);
            }
            if (this.onSkinFrontalChanged) {
                gameView.initFrontal();
            }
            this.onSkinFrontalChanged = false;
            this.onSkinReversChanged = false;
            this.onSkinBackgroundChanged = false;
        }

        // Each lookup returns null when the box is missing from the current layout, so each group
        // below is applied only when its boxes are found.
        CheckBox cbSoundsOn = (CheckBox) this.findViewById(R.id.cbSoundsOn);
        CheckBox cbNumberCards = (CheckBox) this.findViewById(R.id.cbNumberCards);
        CheckBox cbNumberCycles = (CheckBox) this.findViewById(R.id.cbNumberCycles);
        CheckBox cbLeftHanded = (CheckBox) this.findViewById(R.id.cbLeftHanded);
        CheckBox cbClickMove = (CheckBox) this.findViewById(R.id.cbClickMove);
        CheckBox cbClickUndo = (CheckBox) this.findViewById(R.id.cbClickUndo);
        CheckBox cbShowHints = (CheckBox) this.findViewById(R.id.cbShowHints);
        CheckBox cbShowScore = (CheckBox) this.findViewById(R.id.cbShowScore);
        if (cbSoundsOn != null) {
            this.soundsOn = cbSoundsOn.isChecked();
            saveConfig();
        }
        // Game options are applied only with all seven boxes present and a game running; a single
        // difference installs a whole new config, switches handedness at once and shows the wait
        // notice.
        if ((cbShowScore != null) && (cbNumberCards != null) && (cbNumberCycles != null) && (cbClickUndo != null) && (cbLeftHanded != null) && (cbClickMove != null) && (cbShowHints != null)) {
            if ((this.game != -1) && (gameView != null)) {
                GameConfig gameConfig = this.gameView.getGameConfig();
                changedGameValues = (
                        (gameConfig.leftHanded != cbLeftHanded.isChecked()) ||
                                (gameConfig._1card != cbNumberCards.isChecked()) ||
                                (gameConfig.infinityCycles != cbNumberCycles.isChecked()) ||
                                (gameConfig.clickMove != cbClickMove.isChecked()) ||
                                (gameConfig.clickUndo != cbClickUndo.isChecked()) ||
                                (gameConfig.showScore != cbShowScore.isChecked()) ||
                                (gameConfig.showHint != cbShowHints.isChecked())
                );
                if (changedGameValues) {
                    GameConfig newGameConfig = new GameConfig();
                    newGameConfig.showScore = cbShowScore.isChecked();
                    newGameConfig._1card = cbNumberCards.isChecked();
                    newGameConfig.infinityCycles = cbNumberCycles.isChecked();
                    newGameConfig.clickMove = cbClickMove.isChecked();
                    newGameConfig.clickUndo = cbClickUndo.isChecked();
                    newGameConfig.leftHanded = cbLeftHanded.isChecked();
                    newGameConfig.showHint = cbShowHints.isChecked();
                    gameView.setLeftHanded(newGameConfig.leftHanded);
                    gameView.setNewConfig(newGameConfig);
                    this.openWaitNewGameCombo();
                }
            }
        }
    }

    /**
     * Draws the records page from the fields onGetRecords sets: progress while recordsWorking,
     * otherwise one row per record plus the player's row when it ranks beyond the list, or a
     * single listEmpty row.
     */
    private void refreshRecords() {
        this.refreshBottomPanel();
        LinearLayout recordsSurface = (LinearLayout) this.findViewById(R.id.recordsSurface);
        if (recordsSurface != null) {
            recordsSurface.setBackgroundDrawable(this.backgroundDrawable);
        }
        // Local copy, since the records thread may replace the field while rows are built.
        Record[] records = this.records;
        LinearLayout recordsLayout = (LinearLayout) this.findViewById(R.id.recordSurface);
        LinearLayout progressSurface = (LinearLayout) this.findViewById(R.id.progressSurface);
        if ((recordsLayout != null) && (progressSurface != null)) {
            if (recordsWorking) {
                progressSurface.setVisibility(View.VISIBLE);
                recordsLayout.setVisibility(View.GONE);
            } else {
                progressSurface.setVisibility(View.GONE);
                recordsLayout.setVisibility(View.VISIBLE);
                recordsLayout.removeAllViews();
                if ((records != null) && (records.length != 0)) {
                    for (int i = 0; i < records.length; i++) {
                        this.refreshRecord(recordsLayout, records[i], i);
                    }
                    // Without an entry from the server the locally stored record is used, and the
                    // field keeps it afterwards.
                    if (currentRecord == null) {
                        currentRecord = myRecord;
                    }
                    // With 20 rows and posicio 35, an extra row is drawn at index 34 and labelled
                    // +20.
                    if ((currentRecord != null) && (currentRecord.getPosicio() > records.length)) {
                        this.refreshRecord(recordsLayout, currentRecord, currentRecord.getPosicio() - 1);
                    }
                } else {
                    // Empty or failed fetch: one row showing listEmpty in the name column.
                    LayoutInflater inflater2 = LayoutInflater.from(getApplicationContext());
                    inflater2.inflate(R.layout.record_line, recordsLayout, true);
                    TextView name = (TextView) this.findViewById(R.id.nomRecord);
                    if (name != null) {
                        name.setText(getResources().getString(R.string.listEmpty));
                        name.setId(0);
                    }
                }
            }
        }
        LinearLayout buttonBack = (LinearLayout) findViewById(R.id.btnBack);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    refresh(PAGE_GAME);
                }
            });
        }
        // Title naming the variant of the current game view; blank when there is none.
        TextView tvScoreMode = (TextView) findViewById(R.id.tvScoreMode);
        if (tvScoreMode != null) {
            String text = "";
            int resId = -1;
            if (gameView != null) {
                if (gameView.getGame() == 1) {
                    resId = R.string.standartTitle;
                } else if (gameView.getGame() == 0) {
                    resId = R.string.vegasTitle;
                } else if (gameView.getGame() == 2) {
                    resId = R.string.pyramidTitle;
                } else if (gameView.getGame() == 3) {
                    resId = R.string.freeCellTitle;
                } else if (gameView.getGame() == 4) {
                    resId = R.string.spider1PalTitle;
                } else if (gameView.getGame() == 5) {
                    resId = R.string.spider2PalsTitle;
                } else if (gameView.getGame() == 6) {
                    resId = R.string.spider4PalsTitle;
                } else if (gameView.getGame() == 7) {
                    resId = R.string.memoryEasyTitle;
                } else if (gameView.getGame() == 8) {
                    resId = R.string.memoryNormalTitle;
                } else if (gameView.getGame() == 9) {
                    resId = R.string.memoryDifficultTitle;
                }
            }
            if (resId != -1) {
                text = this.activity.getResources().getString(resId);
            }
            tvScoreMode.setText(text);
        }
    }

    /**
     * Zooms the logo from nothing to 80% around its centre over 1.5 s, then pauses 0.8 s and moves
     * to the game or the menu. The bottom bar is hidden on this page.
     */
    private void refreshLogo() {
        LinearLayout logoSurface = (LinearLayout) findViewById(R.id.logoSurface);
        if (logoSurface != null) {
            logoSurface.setBackgroundDrawable(this.backgroundDrawable);
        }
        LinearLayout buttonslayout = (LinearLayout) findViewById(R.id.buttonslayout);
        if (buttonslayout != null) {
            buttonslayout.setVisibility(View.GONE);
        }
        ImageView imLogoTorvitra = (ImageView) findViewById(R.id.imLogoTorvitra);
        Animation zoomIn = new ScaleAnimation(0, 0.8F, 0, 0.8F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        zoomIn.setDuration(1500);
        zoomIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                try {
                    Thread.sleep(800);
                } catch (InterruptedException e) {
                }
                if (game != -1) {
                    refresh(PAGE_GAME);
                } else {
                    refresh(PAGE_MAIN_MENU);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
        });
        AnimationSet animSet = new AnimationSet(true);
        animSet.setFillEnabled(true);
        animSet.addAnimation(zoomIn);
        imLogoTorvitra.startAnimation(animSet);
    }

    /**
     * Highlights a pressed menu entry and restores it on release; returning false leaves the event
     * to the view, so its click listener still fires.
     */
    private boolean touchView(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundColor(Color.rgb(255, 255, 191));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            view.setBackgroundColor(Color.rgb(245, 245, 245));
        }
        return false;
    }

    private void unTouchView(View view) {
        if (view != null) {
            view.setBackgroundColor(Color.rgb(245, 245, 245));
        }
    }

    /**
     * Binds the menu: each entry is shown per its visibility flag; Klondike, Spider and Memory
     * open a variant picker, Pyramid and Free Cell set game ids 2 and 3 directly. It also writes
     * each variant's best score from preferences.
     */
    private void refreshMainMenu() {
        this.refreshBottomPanel();

        LinearLayout mainMenuSurface = (LinearLayout) findViewById(R.id.mainMenuSurface);
        if (mainMenuSurface != null) {
            mainMenuSurface.setBackgroundDrawable(this.backgroundDrawable);
        }
        final LinearLayout mnu_klondike = (LinearLayout) findViewById(R.id.mnu_klondike);
        if (mnu_klondike != null) {
            if (KLONDIKE_VISIBILITY) {
                mnu_klondike.setVisibility(View.VISIBLE);
                mnu_klondike.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchView(v, event);
                    }
                });
                mnu_klondike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unTouchView(mnu_klondike);
                        openKlondike();
                    }
                });
            } else {
                mnu_klondike.setVisibility(View.GONE);
            }
        }
        final LinearLayout mnu_pyramid = (LinearLayout) findViewById(R.id.mnu_pyramid);
        if (mnu_pyramid != null) {
            if (PYRAMID_VISIBILITY) {
                mnu_pyramid.setVisibility(View.VISIBLE);
                mnu_pyramid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchView(v, event);
                    }
                });
                mnu_pyramid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unTouchView(mnu_pyramid);
                        game = 2;
                        refresh(PAGE_GAME);
                    }
                });
            } else {
                mnu_pyramid.setVisibility(View.GONE);
            }
        }
        final LinearLayout mnu_free_cell = (LinearLayout) findViewById(R.id.mnu_free_cell);
        if (mnu_free_cell != null) {
            if (FREECELL_VISIBILITY) {
                mnu_free_cell.setVisibility(View.VISIBLE);
                mnu_free_cell.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchView(v, event);
                    }
                });
                mnu_free_cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unTouchView(mnu_free_cell);
                        game = 3;
                        refresh(PAGE_GAME);
                    }
                });
            } else {
                mnu_free_cell.setVisibility(View.GONE);
            }
        }
        final LinearLayout mnu_spider = (LinearLayout) findViewById(R.id.mnu_spider);
        if (mnu_spider != null) {
            if (SPIDER_VISIBILITY) {
                mnu_spider.setVisibility(View.VISIBLE);
                mnu_spider.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchView(v, event);
                    }
                });
                mnu_spider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unTouchView(mnu_spider);
                        openSpider();
                    }
                });
            } else {
                mnu_spider.setVisibility(View.GONE);
            }
        }

        final LinearLayout mnu_memory = (LinearLayout) findViewById(R.id.mnu_memory);
        if (mnu_memory != null) {
            if (MEMORY_VISIBILITY) {
                mnu_memory.setVisibility(View.VISIBLE);
                mnu_memory.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return touchView(v, event);
                    }
                });
                mnu_memory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        unTouchView(mnu_memory);
                        openMemory();
                    }
                });
            } else {
                mnu_memory.setVisibility(View.GONE);
            }
        }
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        if (scrollView != null) {
            // Any release over the scroll view clears every highlight, covering touches that
            // turned into scrolls and never reached an entry's own ACTION_UP.
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        unTouchView(mnu_klondike);
                        unTouchView(mnu_pyramid);
                        unTouchView(mnu_free_cell);
                        unTouchView(mnu_spider);
                        unTouchView(mnu_memory);
                    }
                    return false;
                }
            });
        }
        // Best scores use the same SETTING_MAX_SCORE_<code> keys as saveMaxScore; a variant never
        // scored shows 0.
        settings = this.getPreferences(MODE_PRIVATE);
        TextView score_klondike1 = (TextView) findViewById(R.id.score_klondike1);
        if (score_klondike1 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaKlondike.CODI_RECORD[0], 0);
            score_klondike1.setText(getResources().getString(R.string.klondike_subtitle1) + ": " + score);
        }
        TextView score_klondike2 = (TextView) findViewById(R.id.score_klondike2);
        if (score_klondike2 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaKlondike.CODI_RECORD[1], 0);
            score_klondike2.setText(getResources().getString(R.string.klondike_subtitle2) + ": " + score);
        }
        TextView score_pyramid = (TextView) findViewById(R.id.score_pyramid);
        if (score_pyramid != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_SOLITARIO_PYRAMID", 0);
            score_pyramid.setText(getResources().getString(R.string.pyramid_subtitle) + ": " + score);
        }
        TextView score_free_cell = (TextView) findViewById(R.id.score_free_cell);
        if (score_free_cell != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_SOLITARIO_FREE_CELL", 0);
            score_free_cell.setText(getResources().getString(R.string.free_cell_subtitle) + ": " + score);
        }
        TextView score_spider1 = (TextView) findViewById(R.id.score_spider1);
        if (score_spider1 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaSpider.CODI_RECORD[0], 0);
            score_spider1.setText(getResources().getString(R.string.spider_subtitle1) + ": " + score);
        }
        TextView score_spider2 = (TextView) findViewById(R.id.score_spider2);
        if (score_spider2 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaSpider.CODI_RECORD[1], 0);
            score_spider2.setText(getResources().getString(R.string.spider_subtitle2) + ": " + score);
        }
        TextView score_spider4 = (TextView) findViewById(R.id.score_spider4);
        if (score_spider4 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaSpider.CODI_RECORD[2], 0);
            score_spider4.setText(getResources().getString(R.string.spider_subtitle3) + ": " + score);
        }
        TextView score_memory1 = (TextView) findViewById(R.id.score_memory1);
        if (score_memory1 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaMemory.CODI_RECORD[0], 0);
            score_memory1.setText(getResources().getString(R.string.memory_subtitle) + ": " + score);
        }
        TextView score_memory2 = (TextView) findViewById(R.id.score_memory2);
        if (score_memory2 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaMemory.CODI_RECORD[1], 0);
            score_memory2.setText(getResources().getString(R.string.memory_subtitle) + ": " + score);
        }
        TextView score_memory3 = (TextView) findViewById(R.id.score_memory3);
        if (score_memory3 != null) {
            int score = settings.getInt(SETTING_MAX_SCORE + "_" + PartidaMemory.CODI_RECORD[2], 0);
            score_memory3.setText(getResources().getString(R.string.memory_subtitle) + ": " + score);
        }
    }

    /**
     * Reuses the existing game view when it already plays game; otherwise builds one for game from
     * its saved JSON and reloads myRecord under the new record code.
     */
    private void refreshGame() {
        if ((this.gameView == null) || (this.game != gameView.getGame())) {
            if (this.gameView != null) {
                this.gameView = null;
            }
            String jsonData = this.getJsonGame(this.game);
            this.gameView = new GameView(this, game, jsonData);
            this.myRecord = this.initMyRecord(settings.getString(SETTING_MY_RECORD + "_" + this.getCodiRecord(), null));
        }
        // refresh calls this only on a page change, after changePage emptied surface, so the view
        // has no parent when it is added.
        this.surface.addView(gameView);
        this.refreshBottomPanel();
    }

    /**
     * Asks for a rating when the counter reaches 5, 15, 25 and so on, until the user has voted.
     */
    private void incrementaPartides() {
        this.partides++;
        if ((!this.googlePlayVoted) && (this.partides % 10 == 5)) {
            this.openVotaGooglePlay();
        }
    }

    /**
     * Single entry point for redrawing. The layout is swapped only when page differs; logo and
     * game are built only on that change, while menu, records and config are rebound on every
     * call, which is how fresh data reaches them.
     */
    public void refresh(int page) {
        boolean changed = false;

        if (this.page != page) {
            changed = true;
        }
        if (changed) {
            this.changePage(page);
        }
        if ((page == PAGE_LOGO) && (changed)) {
            this.refreshLogo();
        } else if (page == PAGE_MAIN_MENU) {
            this.refreshMainMenu();
        } else if ((page == PAGE_GAME) && (changed)) {
            this.refreshGame();
        } else if (page == PAGE_RECORDS) {
            this.refreshRecords();
        } else if (page == PAGE_CONFIG) {
            this.refreshConfig();
        }
    }


    /**
     * Rebinds the current page without changing it.
     */
    public void refresh() {
        this.refresh(this.page);
    }

    /**
     * When the display is wider than tall, sets banner and banner_0h to banner_23h to none and
     * popupCounter to 2 in appParams' params before calling its initPublicitat.
     */
    public void initPublicitat() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() > display.getHeight()) {
            this.appParams.getParams().put("banner", "none");
            for (int i = 0; i < 24; i++) {
                this.appParams.getParams().put("banner_" + i + "h", "none");
            }
            this.appParams.getParams().put("popupCounter", "2");
        }
        this.appParams.initPublicitat();
    }

    /**
     * Runs actions arriving in a Bundle: REFRESH rebinds the page, NEW_RECORD opens the records,
     * INIT_PUBLICITAT calls initPublicitat, INTERTITIAL_COMPLITED finishes the activity. The
     * strings must match the senders exactly; unknown or missing actions are ignored.
     */
    @Override
    public void refresh(Bundle bundle) {
        String action = null;
        if (bundle != null) {
            action = bundle.getString("action");
        }
        if (action != null) {
            if (action.equals("REFRESH")) {
                this.refresh();
            } else if (action.equals("NEW_RECORD")) {
                this.refresh(PAGE_RECORDS);
            } else if (action.equals("INIT_PUBLICITAT")) {
                this.initPublicitat();
            } else if (action.equals("INTERTITIAL_COMPLITED")) {
                this.finish();
            }
        }
    }

}
