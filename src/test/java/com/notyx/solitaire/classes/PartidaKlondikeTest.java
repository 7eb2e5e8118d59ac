/*
 * Unit tests of PartidaKlondike's rules on hand-built layouts: game() gives a game with every pile
 * empty, fill() stacks encoded cards, and assertPile() reads a pile back in that encoding. Each
 * test drives move, deal, undo, findMove or getHint and checks the piles, the score and the
 * returned flags.
 */
package com.notyx.solitaire.classes;

import static com.notyx.solitaire.classes.PartidaKlondike.*;
import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

// Cards are written num * 10 + pal, negative when face down; the last one is the top. Piles 6..12 are the tableau.
public class PartidaKlondikeTest {

    /**
     * Only the piles are cleared; the starting score set by the constructor stays, which is -52
     * for game 0.
     */
    private static PartidaKlondike game(int game, boolean oneCard, boolean infinite) {
        GameConfig config = new GameConfig();
        config._1card = oneCard;
        config.infinityCycles = infinite;
        PartidaKlondike g = new PartidaKlondike(game, config);
        for (int p = 0; p < PILES; p++) {
            g.getPile(p).clear();
        }
        return g;
    }

    private static void fill(PartidaKlondike g, int pile, int... cards) {
        for (int c : cards) {
            Carta carta = new Carta(Math.abs(c) / 10, Math.abs(c) % 10);
            carta.visible = c > 0;
            g.getPile(pile).add(carta);
        }
    }

    private static List<Integer> pile(PartidaKlondike g, int pile) {
        List<Integer> res = new ArrayList<Integer>();
        for (Carta c : g.getPile(pile)) {
            res.add((c.num * 10 + c.pal) * (c.visible ? 1 : -1));
        }
        return res;
    }

    private static void assertPile(PartidaKlondike g, int pile, int... cards) {
        List<Integer> expected = new ArrayList<Integer>();
        for (int c : cards) {
            expected.add(c);
        }
        assertEquals(expected, pile(g, pile));
    }

    @Test
    public void dealShape() {
        PartidaKlondike g = new PartidaKlondike(1, new GameConfig());
        Set<Integer> cards = new HashSet<Integer>();
        Set<Integer> deck = new HashSet<Integer>();
        for (int p = 0; p < PILES; p++) {
            List<Integer> pile = pile(g, p);
            // Tableau pile TABLEAU+k must hold k+1 cards and the stock the other 24; only each
            // tableau pile's top card may be face up.
            int size = (p >= TABLEAU) ? p - TABLEAU + 1 : ((p == STOCK) ? 24 : 0);
            assertEquals(size, pile.size());
            for (int i = 0; i < size; i++) {
                assertEquals((p >= TABLEAU) && (i == size - 1), pile.get(i) > 0);
                cards.add(Math.abs(pile.get(i)));
            }
        }
        for (int c = 11; c <= 134; c++) {
            if (c % 10 >= 1 && c % 10 <= 4) {
                deck.add(c);
            }
        }
        assertEquals(deck, cards);
    }

    @Test
    public void movesOfEachKind() {
        PartidaKlondike g = game(1, true, true);
        fill(g, WASTE, 121, 21, 11);
        fill(g, 6, 134);
        fill(g, 7, -53, 82, 73);
        fill(g, 8, 94);
        fill(g, 10, 131);
        fill(g, 11, 34);
        fill(g, 12, 32);
        // Index 1 is not the waste's top card, so the move is refused; the ace at index 2 may
        // start an empty foundation.
        assertFalse(g.move(WASTE, 1, FOUNDATION));
        assertTrue(g.move(WASTE, 2, FOUNDATION + 1));
        assertFalse(g.move(WASTE, 1, FOUNDATION));
        assertTrue(g.move(WASTE, 1, FOUNDATION + 1));
        // The queen of pal 1 is refused on the king of pal 1 but taken by the king of pal 4.
        assertFalse(g.move(WASTE, 0, 10));
        assertTrue(g.move(WASTE, 0, 6));
        // A face-down card can't be lifted and 73 isn't one below 94, but the run 82, 73 moves and
        // 53 turns face up.
        assertFalse(g.move(7, 0, 8));
        assertFalse(g.move(7, 2, 8));
        assertTrue(g.move(7, 1, 8));
        assertPile(g, 8, 94, 82, 73);
        assertPile(g, 7, 53);
        // An empty tableau pile refuses the 5 and takes the king with its queen; after that, the
        // foundation's top card 21 is refused on 32 and taken by 34.
        assertFalse(g.move(7, 0, 9));
        assertTrue(g.move(6, 0, 9));
        assertPile(g, 9, 134, 121);
        assertFalse(g.move(FOUNDATION + 1, 1, 12));
        assertTrue(g.move(FOUNDATION + 1, 1, 11));
        assertPile(g, 11, 34, 21);
        assertPile(g, FOUNDATION + 1, 11);
    }

    @Test
    public void drawOneAndThree() {
        PartidaKlondike g = game(1, true, true);
        fill(g, STOCK, -51, -41, -31, -21, -11);
        assertTrue(g.deal());
        assertPile(g, WASTE, 11);
        g = game(1, false, true);
        fill(g, STOCK, -51, -41, -31, -21, -11);
        // Three-card mode takes up to three cards from the top of the stock, leaving 31 on top of
        // the waste; the next deal takes the last two, and a deal on the empty stock turns the
        // waste back face down in its old order.
        assertTrue(g.deal());
        assertPile(g, WASTE, 11, 21, 31);
        assertTrue(g.deal());
        assertPile(g, WASTE, 11, 21, 31, 41, 51);
        assertTrue(g.deal());
        assertPile(g, STOCK, -51, -41, -31, -21, -11);
        assertPile(g, WASTE);
    }

    /**
     * The count is capped at 20 so that endless redeals still stop.
     */
    private static int deals(PartidaKlondike g) {
        fill(g, STOCK, -11);
        int n = 0;
        while ((n < 20) && g.deal()) {
            n++;
        }
        return n;
    }

    @Test
    public void passLimitAndInfiniteCycles() {
        PartidaKlondike g = game(1, false, false);
        // Deals alternate between dealing the card and turning the waste over, so 5 means three
        // passes and a refused third redeal; undoing two steps allows that redeal again, while
        // one-card mode without infinite cycles refuses even the first redeal.
        assertEquals(5, deals(g));
        g.undo();
        g.undo();
        assertTrue(g.deal());
        assertEquals(1, deals(game(1, true, false)));
        assertEquals(20, deals(game(1, true, true)));
    }

    @Test
    public void scores() {
        PartidaKlondike g = game(1, true, true);
        fill(g, WASTE, 121, 11);
        fill(g, 6, 134);
        fill(g, 7, -53, 82);
        fill(g, 8, 94);
        fill(g, 9, 24);
        // Game 1: waste to foundation +10, waste to tableau +5, the run move that turns up 53 +5,
        // foundation back to tableau -15, and then the one-card redeal takes the score from 5 to
        // 0.
        g.move(WASTE, 1, FOUNDATION);
        assertEquals(10, g.getScore());
        g.move(WASTE, 0, 6);
        assertEquals(15, g.getScore());
        g.move(7, 1, 8);
        assertEquals(20, g.getScore());
        g.move(FOUNDATION, 0, 9);
        assertEquals(5, g.getScore());
        fill(g, WASTE, 31);
        g.deal();
        assertEquals(0, g.getScore());
        // Three foundation moves give 30, and the three-card redeal leaves 10.
        g = game(1, false, true);
        fill(g, WASTE, 41, 31, 21, 11);
        g.move(WASTE, 3, FOUNDATION);
        g.move(WASTE, 2, FOUNDATION);
        g.move(WASTE, 1, FOUNDATION);
        g.deal();
        assertEquals(10, g.getScore());
        // Game 0 counts +5 for a card sent to a foundation and -5 for one taken back.
        g = game(0, true, true);
        assertEquals(-52, g.getScore());
        fill(g, WASTE, 11);
        fill(g, 6, 24);
        g.move(WASTE, 0, FOUNDATION);
        assertEquals(-47, g.getScore());
        g.move(FOUNDATION, 0, 6);
        assertEquals(-52, g.getScore());
    }

    @Test
    public void undo() {
        PartidaKlondike g = game(1, true, true);
        fill(g, STOCK, -21, -11);
        fill(g, 7, -53, 82);
        fill(g, 8, 94);
        g.deal();
        // The first undo restores both piles, the hidden 53 and the 5 points; the second undoes
        // the deal, and with nothing left canUndo is false.
        g.move(7, 1, 8);
        assertTrue(g.undo());
        assertPile(g, 7, -53, 82);
        assertPile(g, 8, 94);
        assertEquals(0, g.getScore());
        assertTrue(g.undo());
        assertPile(g, STOCK, -21, -11);
        assertPile(g, WASTE);
        assertFalse(g.canUndo());
    }

    @Test
    public void win() {
        PartidaKlondike g = game(1, true, true);
        // c % 10 is the pal, so foundation i gets the cards of pal i+1 in rising order; 134 is
        // left out for the winning move.
        for (int c = 11; c < 134; c++) {
            if (c % 10 >= 1 && c % 10 <= 4) {
                fill(g, FOUNDATION + c % 10 - 1, c);
            }
        }
        fill(g, WASTE, 134);
        assertFalse(g.isWon());
        assertTrue(g.move(WASTE, 0, FOUNDATION + 3));
        assertTrue(g.isWon());
    }

    @Test
    public void findMoveAndHint() {
        PartidaKlondike g = game(1, true, true);
        fill(g, FOUNDATION, 11);
        fill(g, 6, 134);
        fill(g, 8, 21);
        fill(g, 9, 34);
        // findMove gives the target pile or -1: the 2 goes onto the foundation ace, the lone king
        // to empty pile 7, and 34 has nowhere to go.
        assertEquals(FOUNDATION, g.findMove(8, 0));
        assertEquals(7, g.findMove(6, 0));
        assertEquals(-1, g.findMove(9, 0));
        // Once the 2 has moved the hint is null, although findMove(6, 0) still finds pile 7, so
        // the hint leaves out this king move.
        assertArrayEquals(new int[] {8, 0}, g.getHint());
        g.move(8, 0, FOUNDATION);
        assertNull(g.getHint());
    }

    @Test
    public void savedToJsonAndRestored() {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        PartidaKlondike g = game(0, false, true);
        g.getConfig().showHint = true;
        g.maxScore = 77;
        fill(g, STOCK, -21, -11);
        fill(g, 7, -53, 14);
        g.deal();
        g.move(7, 1, FOUNDATION);
        // Only @Expose fields are written; the restored game writes the same JSON and keeps its
        // config, its score and its undo history.
        String json = gson.toJson(g);
        PartidaKlondike r = gson.fromJson(json, PartidaKlondike.class);
        assertEquals(json, gson.toJson(r));
        assertTrue(r.getConfig().showHint);
        assertTrue(r.undo());
        assertPile(r, 7, -53, 14);
        assertEquals(-52, r.getScore());
        assertTrue(r.undo());
        assertPile(r, STOCK, -21, -11);
    }
}
