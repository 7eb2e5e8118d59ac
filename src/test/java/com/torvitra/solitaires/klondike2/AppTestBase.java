/*
 * Base for the app's Robolectric tests: it reserves a port for RecordsServer, idles the main
 * looper until screens settle, reads the game back from the GameView as JSON, turns pile numbers
 * into touch points, and answers the activities MainActivity starts for a result. Tests set up
 * state by writing SharedPreferences before start(), and the activity then reads that state when
 * it starts.
 */
package com.torvitra.solitaires.klondike2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.notyx.solitaire.GameView;
import com.notyx.solitaire.classes.Carta;
import com.notyx.solitaire.classes.GameConfig;
import com.notyx.solitaire.classes.PartidaKlondike;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import records.RecordsServer;

// Starts MainActivity as Android does, with RECORDS_URL on a records server stand-in on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT = freePort();
    static final Gson JSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    HttpServer server = null;

    static int freePort() {
        // Port 0 lets the system pick a free port, and the socket closes on leaving the try, so
        // RecordsServer can bind the port later; because this runs at class load, records.url is
        // set before any activity starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("records.url", "http://127.0.0.1:" + socket.getLocalPort() + "/records");
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only tests that call this have a server; in the others nothing listens on PORT.
     */
    void startServer() throws Exception {
        this.server = RecordsServer.start(PORT);
    }

    @After
    public void stopServer() {
        if (this.server != null) {
            this.server.stop(0);
        }
    }

    SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    // A saved game of standard Klondike with empty piles, to be filled by the test
    PartidaKlondike emptyGame() {
        PartidaKlondike partida = new PartidaKlondike(1, new GameConfig());
        for (int p = 0; p < PartidaKlondike.PILES; p++) {
            partida.getPile(p).clear();
        }
        return partida;
    }

    static Carta card(int num, int pal) {
        Carta carta = new Carta(num, pal);
        carta.visible = true;
        return carta;
    }

    void save(PartidaKlondike partida) {
        // commit() writes synchronously, so the activity started next finds the game.
        this.settings().edit().putString(MainActivity.SETTING_PARTIDA_KLONDIKE_NORMAL, JSON.toJson(partida)).commit();
    }

    MainActivity start() {
        return this.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    MainActivity start(Intent intent) {
        // setup() runs the lifecycle through to visible; the game view can appear only after later
        // looper work, so start waits for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        this.idleUntil(() -> gameView(activity) != null);
        return activity;
    }

    void idleUntil(BooleanSupplier condition) {
        // Runs at most 100 rounds of 100 ms of looper time plus 10 ms of real sleep, which gives
        // background threads time to post; the final idle runs whatever is due even if the
        // condition never held.
        for (int i = 0; (i < 100) && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GameView gameView(MainActivity activity) {
        LinearLayout surface = (LinearLayout) activity.findViewById(R.id.surface);
        return surface.getChildAt(0) instanceof GameView ? (GameView) surface.getChildAt(0) : null;
    }

    static PartidaKlondike game(MainActivity activity) {
        // Parses a fresh copy from the view's JSON, so changes to it never reach the view.
        return JSON.fromJson(gameView(activity).getJsonMapa(), PartidaKlondike.class);
    }

    // The centre of pile p's place (portrait layout: stock, waste, gap, foundations; the seven piles below)
    static float[] place(GameView view, int p) {
        // Example: density 1 and width 480 give m 4 and cw 64; tableau pile TABLEAU+2 is column 2,
        // so x = 4 + 2*68 + 32 = 172 and y = 16 + 89.6 + 44.8 = 150.4, and the foundations sit one
        // column to the right, past the gap.
        float m = view.getResources().getDisplayMetrics().density * 4;
        float cw = (view.getWidth() - 8 * m) / 7;
        int column = p < PartidaKlondike.FOUNDATION ? p : (p < PartidaKlondike.TABLEAU ? p + 1 : p - PartidaKlondike.TABLEAU);
        float y = p < PartidaKlondike.TABLEAU ? m : 4 * m + cw * 1.4f;
        return new float[] {m + column * (cw + m) + cw / 2, y + cw * 0.7f};
    }

    static void touch(GameView view, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
    }

    static void drag(GameView view, int from, int to) {
        touch(view, MotionEvent.ACTION_DOWN, place(view, from));
        // A single move event jumps straight to the target, and the release happens there too.
        touch(view, MotionEvent.ACTION_MOVE, place(view, to));
        touch(view, MotionEvent.ACTION_UP, place(view, to));
    }

    static void tap(GameView view, int pile) {
        touch(view, MotionEvent.ACTION_DOWN, place(view, pile));
        touch(view, MotionEvent.ACTION_UP, place(view, pile));
    }

    // The activity that MainActivity started for a result, answered by the test through the real activity
    static Intent nextDialog(MainActivity activity) {
        // Each call takes the next pending request, so a second call returns null when only one
        // was started.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    // Answers it through the real activity of that class and hands its result to MainActivity
    static <T extends Activity> void answer(MainActivity activity, Intent started, Class<T> type, Consumer<T> action) {
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The dialog is built from the very intent MainActivity sent, so it sees the same extras.
        T dialog = Robolectric.buildActivity(type, started).setup().get();
        action.accept(dialog);
        shadowOf(activity).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Idling lets MainActivity finish reacting to the result before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean played(MainActivity activity, int sound) {
        // Reads MainActivity's private soundPool field by reflection; its shadow records which
        // sound resources were played.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool")).wasResourcePlayed(sound);
    }
}
