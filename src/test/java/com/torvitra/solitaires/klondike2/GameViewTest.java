/*
 * Robolectric tests of the game screen: each starts MainActivity, often on a game prepared with
 * emptyGame() and save(), then drives it with taps, drags, buttons and the back key. It checks the
 * game read back from the view, the sounds played and the dialogs started.
 */
package com.torvitra.solitaires.klondike2;

import static com.notyx.solitaire.classes.PartidaKlondike.FOUNDATION;
import static com.notyx.solitaire.classes.PartidaKlondike.STOCK;
import static com.notyx.solitaire.classes.PartidaKlondike.TABLEAU;
import static com.notyx.solitaire.classes.PartidaKlondike.WASTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.notyx.solitaire.GameView;
import com.notyx.solitaire.classes.Carta;
import com.notyx.solitaire.classes.PartidaKlondike;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GameViewTest extends AppTestBase {
    @Test
    public void startShowsTheLogoThenADealtGameFillingThePage() {
        // Only create() has run here, so the logo is checked before the rest of the lifecycle runs
        // and the game view appears.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        assertTrue(activity.findViewById(R.id.logoSurface) != null);
        controller.start().postCreate(null).resume().visible();
        this.idleUntil(() -> gameView(activity) != null);
        PartidaKlondike partida = game(activity);
        assertEquals(24, partida.getPile(STOCK).size());
        // Tableau pile i holds i+1 cards with its top card, at index i, face up; for i > 0 the
        // bottom card is face down.
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1, partida.getPile(TABLEAU + i).size());
            assertTrue(partida.getPile(TABLEAU + i).get(i).visible);
            assertFalse(partida.getPile(TABLEAU + i).get(0).visible && (i > 0));
        }
        assertEquals(activity.findViewById(R.id.surface).getHeight(), gameView(activity).getHeight());
    }

    @Test
    public void aTapOnTheStockDealsACardToTheWaste() {
        MainActivity activity = this.start();
        // With the default config one tap deals one card, leaving 23 in the stock.
        tap(gameView(activity), STOCK);
        PartidaKlondike partida = game(activity);
        assertEquals(23, partida.getPile(STOCK).size());
        assertEquals(1, partida.getPile(WASTE).size());
        assertTrue(played(activity, R.raw.remena));
    }

    @Test
    public void aLegalDragMovesTheRunAndAnIllegalOneLeavesIt() {
        PartidaKlondike partida = this.emptyGame();
        // This card is not passed through card(), so visible keeps the constructor's value; after
        // the legal move it must be face up.
        partida.getPile(TABLEAU).add(new Carta(9, 3));
        partida.getPile(TABLEAU).add(card(5, 1));
        partida.getPile(TABLEAU + 1).add(card(6, 4));
        partida.getPile(TABLEAU + 2).add(card(6, 2));
        this.save(partida);
        MainActivity activity = this.start();
        // The 5 of pal 1 on the 6 of pal 2 is refused: the pile keeps both cards, the error sound
        // plays and the card sound doesn't.
        drag(gameView(activity), TABLEAU, TABLEAU + 2);
        assertEquals(2, game(activity).getPile(TABLEAU).size());
        assertTrue(played(activity, R.raw.error));
        assertFalse(played(activity, R.raw.carta));
        // On the 6 of pal 4 the move succeeds, the card beneath it is face up, and the score is 5.
        drag(gameView(activity), TABLEAU, TABLEAU + 1);
        partida = game(activity);
        assertEquals(2, partida.getPile(TABLEAU + 1).size());
        assertTrue(partida.getPile(TABLEAU).get(0).visible);
        assertEquals(5, partida.getScore());
        assertTrue(played(activity, R.raw.carta));
    }

    @Test
    public void aTapMovesACardToItsPlaceOnlyWithClickMove() {
        PartidaKlondike partida = this.emptyGame();
        partida.getPile(TABLEAU + 3).add(card(1, 2));
        partida.getConfig().clickMove = false;
        this.save(partida);
        MainActivity activity = this.start();
        // With clickMove off, a tap leaves the ace where it is.
        tap(gameView(activity), TABLEAU + 3);
        assertEquals(1, game(activity).getPile(TABLEAU + 3).size());
        // partida still has the ace on TABLEAU+3, since the activity worked on a copy read from
        // JSON, so the second start begins from the same layout plus a waste card.
        activity.finish();
        partida.getConfig().clickMove = true;
        partida.getConfig().leftHanded = true;
        partida.getPile(WASTE).add(card(2, 2));
        this.save(partida);
        activity = this.start();
        // With clickMove on, the ace goes to the first foundation and the 2 from the waste follows
        // it there, giving FOUNDATION two cards.
        tap(gameView(activity), TABLEAU + 3);
        tap(gameView(activity), FOUNDATION + 2); // where the waste shows, left-handed
        assertEquals(2, game(activity).getPile(FOUNDATION).size());
    }

    @Test
    public void theUndoButtonTakesBackTheLastMoveWhenTheOptionIsOn() {
        MainActivity activity = this.start();
        // The undo button has a listener only while there is a move to undo, and never when
        // clickUndo is off.
        assertFalse(activity.findViewById(R.id.btnUndo).hasOnClickListeners());
        tap(gameView(activity), STOCK);
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(24, game(activity).getPile(STOCK).size());
        assertFalse(activity.findViewById(R.id.btnUndo).hasOnClickListeners());
        PartidaKlondike partida = game(activity);
        partida.getConfig().clickUndo = false;
        this.save(partida);
        activity.finish();
        activity = this.start();
        tap(gameView(activity), STOCK);
        assertFalse(activity.findViewById(R.id.btnUndo).hasOnClickListeners());
    }

    @Test
    public void newGameAsksFirstWhenAScoredGameIsUnderWay() {
        MainActivity activity = this.start();
        String deal = gameView(activity).getJsonMapa();
        activity.findViewById(R.id.btnPlay).performClick();
        // With no move made, Play deals a new game at once without asking.
        assertNull(nextDialog(activity));
        assertNotEquals(deal, gameView(activity).getJsonMapa());
        tap(gameView(activity), STOCK);
        activity.findViewById(R.id.btnPlay).performClick();
        Intent query = nextDialog(activity);
        assertEquals(activity.getString(R.string.requestExit), query.getStringExtra("MESSAGE"));
        // The game stays unchanged until the question is answered; accepting it plays the losing
        // sound and deals a fresh game.
        assertEquals(1, game(activity).getPile(WASTE).size());
        answer(activity, query, QueryActivity.class, dialog -> dialog.findViewById(R.id.btnAccept).performClick());
        assertTrue(played(activity, R.raw.loser));
        assertEquals(0, game(activity).getPile(WASTE).size());
        assertEquals(24, game(activity).getPile(STOCK).size());
    }

    @Test
    public void theWinningMoveOpensTheGameOverDialogOnce() {
        PartidaKlondike partida = this.emptyGame();
        // Every card except the king of pal 4 is on its foundation, and that king sits alone on
        // the last tableau pile.
        for (int pal = 1; pal <= 4; pal++) {
            for (int num = 1; num <= (pal == 4 ? 12 : 13); num++) {
                partida.getPile(FOUNDATION + pal - 1).add(card(num, pal));
            }
        }
        partida.getPile(TABLEAU + 6).add(card(13, 4));
        this.save(partida);
        MainActivity activity = this.start();
        tap(gameView(activity), TABLEAU + 6);
        assertTrue(played(activity, R.raw.winner));
        Intent query = nextDialog(activity);
        assertEquals(activity.getString(R.string.gameOver), query.getStringExtra("MESSAGE"));
        // A second request would show up here, so null proves the game-over question was started
        // only once.
        assertNull(nextDialog(activity));
        answer(activity, query, QueryActivity.class, dialog -> dialog.findViewById(R.id.btnAccept).performClick());
        assertEquals(24, game(activity).getPile(STOCK).size());
    }

    @Test
    public void backSavesTheGameAndLeavesAndTheNextStartRestoresIt() {
        MainActivity activity = this.start();
        tap(gameView(activity), STOCK);
        String played = gameView(activity).getJsonMapa();
        // Back saves the game and finishes the activity; the next start must show exactly the same
        // game JSON.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        this.idleUntil(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(played, gameView(this.start()).getJsonMapa());
    }
}
