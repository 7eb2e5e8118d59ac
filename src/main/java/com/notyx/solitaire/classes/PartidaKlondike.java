/*
 * Holds one Klondike deal as thirteen card lists, a score, a recycle count and an undo history.
 * The constructor shuffles and deals, and deal, move and undo then change the piles. Each recorded
 * step goes through newPas, which snapshots the score so undo can restore it exactly. canMove
 * encodes the placement rules, and findMove and getHint search them. Scoring depends on game: 0
 * allows negative scores and smaller rewards, while other values clamp at zero.
 */
package com.notyx.solitaire.classes;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PartidaKlondike {
    /**
     * Indexed by game; GameView reports the entry for its game.
     */
    public static final String[] CODI_RECORD = {"SOLITARIO_KLONDIKE_VEGAS", "SOLITARIO_KLONDIKE_NORMAL"};
    /**
     * Pile indices: stock 0, waste 1, foundations 2–5, tableau 6–12; range tests such as to <
     * FOUNDATION or from >= TABLEAU rely on this order.
     */
    public static final int STOCK = 0, WASTE = 1, FOUNDATION = 2, TABLEAU = 6, PILES = 13;

    /**
     * Best score across deals, carried over by GameView when it starts a new one.
     */
    @Expose public int maxScore;
    @Expose private int game;
    @Expose private GameConfig config;
    @Expose private List<List<Carta>> piles = new ArrayList<List<Carta>>();
    /**
     * Undo stack, newest step last.
     */
    @Expose private List<Pas> history = new ArrayList<Pas>();
    @Expose private int score;
    /**
     * Waste-to-stock recycles so far; undo decrements it.
     */
    @Expose private int recycles;
    /**
     * Becomes true with the first recorded step and stays true.
     */
    @Expose private boolean started;

    // One undoable step: `count` cards went from pile `from` to pile `to`
    private static class Pas {
        @Expose int from;
        @Expose int to;
        @Expose int count;
        /**
         * Score before the step, restored as-is by undo.
         */
        @Expose int score;
        /**
         * True when the step turned the new top card of the source tableau face up.
         */
        @Expose boolean turned;
    }

    private PartidaKlondike() {
    }

    public PartidaKlondike(int game, GameConfig config) {
        this.game = game;
        this.config = config;
        List<Carta> deck = new ArrayList<Carta>();
        for (int pal = 1; pal <= 4; pal++) {
            for (int num = 1; num <= 13; num++) {
                deck.add(new Carta(num, pal));
            }
        }
        Collections.shuffle(deck, new Random());
        for (int p = 0; p < PILES; p++) {
            this.piles.add(new ArrayList<Carta>());
        }
        for (int p = 0; p < 7; p++) {
            for (int i = 0; i <= p; i++) {
                // Column p gets p+1 cards from the end of the shuffled deck, only the last face
                // up: 28 cards in all, leaving 24 for the stock.
                Carta carta = deck.remove(deck.size() - 1);
                carta.visible = i == p;
                this.piles.get(TABLEAU + p).add(carta);
            }
        }
        this.piles.get(STOCK).addAll(deck);
        // Game 0 starts at -52 and may go negative; other games start at 0 and addScore keeps them
        // at 0 or above.
        this.score = game == 0 ? -52 : 0;
    }

    public GameConfig getConfig() {
        return this.config;
    }

    public List<Carta> getPile(int pile) {
        return this.piles.get(pile);
    }

    public int getScore() {
        return this.score;
    }

    public boolean isStarted() {
        return this.started;
    }

    /**
     * Won when the four foundations together hold all 52 cards.
     */
    public boolean isWon() {
        int n = 0;
        for (int p = FOUNDATION; p < TABLEAU; p++) {
            n += this.getPile(p).size();
        }
        return n == 52;
    }

    public boolean canUndo() {
        return !this.history.isEmpty();
    }

    public boolean canMove(int from, int index, int to) {
        List<Carta> src = this.getPile(from);
        // Rejects the stock as source, stock or waste as target, the same pile, an out-of-range
        // index, any card but the top from waste or foundations, and foundation-to-foundation
        // moves.
        if ((from == STOCK) || (to < FOUNDATION) || (to == from) || (index < 0) || (index >= src.size())
                || ((from < TABLEAU) && ((index != src.size() - 1) || ((from >= FOUNDATION) && (to < TABLEAU))))) {
            return false;
        }
        Carta carta = src.get(index);
        List<Carta> dst = this.getPile(to);
        Carta top = dst.isEmpty() ? null : dst.get(dst.size() - 1);
        // Face-down cards never move.
        if (!carta.visible) {
            return false;
        } else if (to < TABLEAU) {
            // Foundations take one card at a time: an empty one takes num 1, otherwise the same
            // pal one higher, e.g. num 4 on num 3.
            return (index == src.size() - 1)
                    && ((top == null) ? (carta.num == 1) : ((top.pal == carta.pal) && (top.num + 1 == carta.num)));
        }
        // Tableau: an empty column takes num 13, otherwise the card must differ in isRed and be
        // one lower, e.g. a red 7 on a black 8.
        return (top == null) ? (carta.num == 13) : ((top.isRed() != carta.isRed()) && (top.num == carta.num + 1));
    }

    public boolean move(int from, int index, int to) {
        if (!this.canMove(from, index, to)) {
            return false;
        }
        List<Carta> src = this.getPile(from);
        // run is a view of src; it is copied into the target before clear() removes it from src,
        // and that order must hold.
        List<Carta> run = src.subList(index, src.size());
        // Recorded before any change so the step keeps the pre-move score.
        Pas pas = this.newPas(from, to, run.size());
        this.getPile(to).addAll(run);
        run.clear();
        int delta = 0;
        // To a foundation +5 (game 0) or +10; waste to tableau 0 or +5; foundation to tableau -5
        // or -15; tableau to tableau 0.
        if (to < TABLEAU) {
            delta = (this.game == 0) ? 5 : 10;
        } else if (from == WASTE) {
            delta = (this.game == 0) ? 0 : 5;
        } else if (from < TABLEAU) {
            delta = (this.game == 0) ? -5 : -15;
        }
        // Turning up the exposed tableau card belongs to the same step and scores 0 or +5, so in
        // game 1 a move to a foundation that exposes a card gives +15.
        if ((from >= TABLEAU) && !src.isEmpty() && !src.get(src.size() - 1).visible) {
            src.get(src.size() - 1).visible = true;
            pas.turned = true;
            delta += (this.game == 0) ? 0 : 5;
        }
        this.addScore(delta);
        return true;
    }

    /**
     * First legal target, scanning foundations before tableau, or -1.
     */
    public int findMove(int from, int index) {
        for (int to = FOUNDATION; to < PILES; to++) {
            if (this.canMove(from, index, to)) {
                return to;
            }
        }
        return -1;
    }

    /**
     * Suggests the waste top first, then for each column its lowest face-up card and its top card;
     * returns {pile, index} or null. An empty waste gives index -1, which canMove rejects.
     */
    public int[] getHint() {
        int top = this.getPile(WASTE).size() - 1;
        if (this.findMove(WASTE, top) != -1) {
            return new int[] {WASTE, top};
        }
        for (int p = TABLEAU; p < PILES; p++) {
            List<Carta> cartes = this.getPile(p);
            int base = 0;
            while ((base < cartes.size()) && !cartes.get(base).visible) {
                base++;
            }
            for (int i : new int[] {base, cartes.size() - 1}) {
                int to = this.findMove(p, i);
                // Skips moving a 13 that is already the first card of its column to another
                // column, which would gain nothing.
                if ((to != -1) && !((i == 0) && (cartes.get(i).num == 13) && (to >= TABLEAU))) {
                    return new int[] {p, i};
                }
            }
        }
        return null;
    }

    public boolean deal() {
        List<Carta> waste = this.getPile(WASTE);
        int stock = this.getPile(STOCK).size();
        if (stock > 0) {
            // Deals one card, or up to three when _1card is off.
            int n = Math.min(stock, this.config._1card ? 1 : 3);
            this.newPas(STOCK, WASTE, n);
            this.shift(STOCK, WASTE, n, true);
        } else if (!waste.isEmpty() && (this.config.infinityCycles || (this.recycles < (this.config._1card ? 0 : 2)))) {
            this.newPas(WASTE, STOCK, waste.size());
            this.shift(WASTE, STOCK, waste.size(), false);
            this.recycles++;
            // Recycle penalty outside game 0 is -100 in one-card mode and -20 in three-card mode,
            // then clamped at 0.
            this.addScore((this.game == 0) ? 0 : (this.config._1card ? -100 : -20));
        } else {
            return false;
        }
        return true;
    }

    public boolean undo() {
        if (this.history.isEmpty()) {
            return false;
        }
        Pas pas = this.history.remove(this.history.size() - 1);
        List<Carta> src = this.getPile(pas.from);
        List<Carta> dst = this.getPile(pas.to);
        // Stock steps are undone by shifting the same count back; this second reversal restores
        // the original order, and cards returning to the waste come back face up.
        if ((pas.from == STOCK) || (pas.to == STOCK)) {
            this.shift(pas.to, pas.from, pas.count, pas.from == WASTE);
            if (pas.to == STOCK) {
                this.recycles--;
            }
        } else {
            // The revealed card is hidden before the run returns, because afterwards the top of
            // src would be a moved card.
            if (pas.turned) {
                src.get(src.size() - 1).visible = false;
            }
            List<Carta> run = dst.subList(dst.size() - pas.count, dst.size());
            src.addAll(run);
            run.clear();
        }
        this.score = pas.score;
        return true;
    }

    /**
     * Pushes a step and marks the deal started; callers call it before changing piles so the score
     * snapshot is pre-move.
     */
    private Pas newPas(int from, int to, int count) {
        Pas pas = new Pas();
        pas.from = from;
        pas.to = to;
        pas.count = count;
        pas.score = this.score;
        this.history.add(pas);
        this.started = true;
        return pas;
    }

    // Moves n cards one by one (so reversing their order), turning them face up or down
    private void shift(int from, int to, int n, boolean visible) {
        List<Carta> src = this.getPile(from);
        for (int i = 0; i < n; i++) {
            Carta carta = src.remove(src.size() - 1);
            carta.visible = visible;
            this.getPile(to).add(carta);
        }
    }

    /**
     * Clamps at zero only outside game 0.
     */
    private void addScore(int delta) {
        this.score += delta;
        if ((this.game != 0) && (this.score < 0)) {
            this.score = 0;
        }
    }
}
