/*
 * Tests the records list end to end against RecordsServer: entries are posted straight to its
 * /apis endpoint, MainActivity fetches and shows them, and a finished game posts its own score.
 * Each line is a row of text views with the position in column 0, the name in column 1 and the
 * score in column 2.
 */
package com.torvitra.solitaires.klondike2;

import static com.notyx.solitaire.classes.PartidaKlondike.TABLEAU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import cat.lib.tcpIP.HttpUtils;

import com.notyx.solitaire.classes.PartidaKlondike;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class RecordsTest extends AppTestBase {
    /**
     * Background of the line whose idUser matches the stored user id.
     */
    static final int MARKED = Color.argb(0x22, 0xBF, 0, 0);

    /**
     * Sends an addRecord request to the same URL the app uses, with the score passed through
     * CriptUtils both as sco and, hashed, as crc.
     */
    void post(String name, int score, String idUser) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", "addRecord");
        params.put("game", PartidaKlondike.CODI_RECORD[1]);
        params.put("name", name);
        params.put("sco", CriptUtils.bookCript("" + score, new ErrorEx()));
        params.put("crc", CriptUtils.md5Cript("" + score));
        params.put("idUser", idUser);
        ErrorEx error = new ErrorEx();
        HttpUtils.getInputStream(HttpUtils.requestUrlConnection(System.getProperty("records.url") + "/apis", 1,
                HttpUtils.encodeParams(params), null, null, 5000, error), "", error);
    }

    ViewGroup records(MainActivity activity) {
        // The list has loaded once progressSurface is gone; waiting for it to exist first avoids
        // reading the page before it is built.
        this.idleUntil(() -> activity.findViewById(R.id.progressSurface) != null
                && activity.findViewById(R.id.progressSurface).getVisibility() == View.GONE);
        return (ViewGroup) activity.findViewById(R.id.recordSurface);
    }

    static String text(ViewGroup lines, int line, int column) {
        return ((TextView) ((ViewGroup) lines.getChildAt(line)).getChildAt(column)).getText().toString();
    }

    static int colour(ViewGroup lines, int line) {
        return ((ColorDrawable) lines.getChildAt(line).getBackground()).getColor();
    }

    // A game under way with 10 points, abandoned through the exit question
    MainActivity finishAGame() {
        // The tap sends the ace to a foundation, then Play opens the exit question and the test
        // accepts it.
        PartidaKlondike partida = this.emptyGame();
        partida.getPile(TABLEAU).add(card(1, 1));
        this.save(partida);
        MainActivity activity = this.start();
        tap(gameView(activity), TABLEAU);
        activity.findViewById(R.id.btnPlay).performClick();
        answer(activity, nextDialog(activity), QueryActivity.class, dialog -> dialog.findViewById(R.id.btnAccept).performClick());
        return activity;
    }

    @Test
    public void theRecordsButtonShowsTheServersListWithThePlayersLineMarked() throws Exception {
        this.startServer();
        this.settings().edit().putString(MainActivity.SETTING_ID_USER, "me").commit();
        this.post("Bob", 1500, "bob");
        this.post("Me", 700, "me");
        this.post("Eve", 900, "eve");
        MainActivity activity = this.start();
        activity.findViewById(R.id.btnRecords).performClick();
        ViewGroup lines = this.records(activity);
        assertEquals(3, lines.getChildCount());
        assertEquals("#1", text(lines, 0, 0));
        assertEquals("Bob", text(lines, 0, 1));
        assertEquals("1.500", text(lines, 0, 2));
        assertFalse(colour(lines, 0) == MARKED);
        assertEquals("Me", text(lines, 2, 1));
        assertEquals(MARKED, colour(lines, 2));
        activity.findViewById(R.id.btnBack).performClick();
        // Back puts the game view back as the surface's first child.
        assertEquals(gameView(activity), ((ViewGroup) activity.findViewById(R.id.surface)).getChildAt(0));
    }

    @Test
    public void noRecordsShowTheListEmptyLine() throws Exception {
        this.startServer();
        MainActivity activity = this.start();
        activity.findViewById(R.id.btnRecords).performClick();
        ViewGroup lines = this.records(activity);
        // With no entries, the list shows one line holding the listEmpty text in the name column.
        assertEquals(1, lines.getChildCount());
        assertEquals(activity.getString(R.string.listEmpty), text(lines, 0, 1));
    }

    @Test
    public void aServerThatCantBeReachedLeavesTheEmptyList() {
        // No server is started here, so the request fails and the same empty line is shown.
        MainActivity activity = this.start();
        activity.findViewById(R.id.btnRecords).performClick();
        ViewGroup lines = this.records(activity);
        assertEquals(activity.getString(R.string.listEmpty), text(lines, 0, 1));
    }

    @Test
    public void aFinishedGameOfANamedPlayerPostsItsScoreAndShowsTheNewEntry() throws Exception {
        this.startServer();
        // A stored record for game code CODI_RECORD[1] with nom Ana gives a known name, so ending
        // the game posts at once and Ana's 10 appears as the player's marked line.
        this.settings().edit().putString(MainActivity.SETTING_MY_RECORD + "_" + PartidaKlondike.CODI_RECORD[1], "{\"nom\":\"Ana\"}").commit();
        MainActivity activity = this.finishAGame();
        ViewGroup lines = this.records(activity);
        assertEquals("Ana", text(lines, 0, 1));
        assertEquals("10", text(lines, 0, 2));
        assertEquals(MARKED, colour(lines, 0));
    }

    @Test
    public void theFirstScoreAsksTheNameAndAnEmptyNameIsPostedAsNoname() throws Exception {
        this.startServer();
        MainActivity activity = this.finishAGame();
        // With no stored name, the score dialog opens with SCORE 10, and the empty name is posted
        // as noname.
        Intent score = nextDialog(activity);
        assertEquals(10, score.getIntExtra("SCORE", 0));
        answer(activity, score, GameScoreActivity.class, dialog -> {
            ((EditText) dialog.findViewById(R.id.etName)).setText("");
            dialog.findViewById(R.id.btnAccept).performClick();
        });
        ViewGroup lines = this.records(activity);
        assertEquals("noname", text(lines, 0, 1));
        assertEquals("10", text(lines, 0, 2));
    }
}
