/*
 * Draws a Klondike deal held in a PartidaKlondike and turns touches into its deal, move and undo
 * calls. Every draw and touch first recomputes the pile rectangles from the view size, orientation
 * and left-handed flag. cardRect then derives each card's rectangle from those plus the pile
 * contents, so drawing, hit testing and drop testing share one geometry. A drag is tracked in
 * dragPile and dragIndex plus the down and current finger positions, and the lifted cards are
 * drawn shifted by the finger offset. After each successful change the host is told through
 * MainInterface, and onGameOver fires once when the deal is won.
 */
package com.notyx.solitaire;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.notyx.solitaire.classes.Carta;
import com.notyx.solitaire.classes.GameConfig;
import com.notyx.solitaire.classes.PartidaKlondike;
import com.torvitra.solitaires.klondike2.MainActivity;

import java.util.List;

public class GameView extends View {
    /**
     * Card height-to-width ratio, so a card 100 px wide is drawn 140 px tall.
     */
    private final float RATIO = 1.4f;
    private MainInterface main = null;
    private int game = 0;
    private PartidaKlondike partida = null;
    /**
     * Config chosen for the next deal; newGame applies it and resets this to null, so until then
     * the running deal keeps its own config.
     */
    private GameConfig newConfig = null;
    /**
     * Set once the win has been reported, so onGameOver fires only once per deal; newGame clears
     * it.
     */
    private boolean gameOver = false;
    private Bitmap background = null;
    private Bitmap revers = null;
    private Bitmap focused = null;
    /**
     * Face images indexed (pal-1)*13 + num-1, so pal 2 num 1 lands at 13; initFrontal and drawCard
     * must agree on this formula.
     */
    private Bitmap[] frontal = new Bitmap[52];
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Slot rectangle of each pile, indexed by the PartidaKlondike pile constants and rebuilt by
     * layoutPiles.
     */
    private RectF[] places = new RectF[PartidaKlondike.PILES];
    private float cw = 1;
    private float ch = 1;
    /**
     * Lowest y a tableau card may reach; cardRect squeezes tall columns to stay above it.
     */
    private float bottom = 0;
    /**
     * Pile being dragged, or -1 when no drag is active; dragIndex is the first card of the lifted
     * run.
     */
    private int dragPile = -1;
    private int dragIndex = 0;
    /**
     * Finger position at ACTION_DOWN; together with curX and curY it gives the offset applied to
     * the lifted cards.
     */
    private float downX = 0;
    private float downY = 0;
    private float curX = 0;
    private float curY = 0;

    public GameView(Context context, int game, String jsonData) {
        super(context);
        // The context must implement MainInterface, otherwise this cast throws ClassCastException.
        this.main = (MainInterface) context;
        this.game = game;
        if (jsonData != null) {
            // Any parse failure falls back to a fresh deal below instead of failing construction,
            // and a saved deal without a config is replaced the same way.
            try {
                this.partida = this.main.getJson().fromJson(jsonData, PartidaKlondike.class);
            } catch (Exception e) {
                this.partida = null;
            }
        }
        if ((this.partida == null) || (this.partida.getConfig() == null)) {
            this.partida = new PartidaKlondike(game, new GameConfig());
        }
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.line.setStyle(Paint.Style.STROKE);
        // Sizes go through getPixels so strokes and text scale with screen density.
        this.line.setStrokeWidth(this.main.getPixels(2));
        this.line.setColor(Color.argb(160, 255, 255, 255));
        this.text.setColor(Color.WHITE);
        this.text.setTextSize(this.main.getPixels(18));
        this.text.setTextAlign(Paint.Align.CENTER);
        this.text.setShadowLayer(this.main.getPixels(2), 1, 1, Color.BLACK);
        this.initBackground(false);
        this.initRevers(false);
        this.initFrontal();
        this.focused = this.main.getCartaFocused();
    }

    public int getGame() {
        return this.game;
    }

    public String getCodiRecord() {
        return PartidaKlondike.CODI_RECORD[this.game];
    }

    public String getJsonMapa() {
        return this.main.getJson().toJson(this.partida);
    }

    /**
     * With reload false the current bitmap is kept unless clear() set it to null; either way the
     * view redraws.
     */
    public void initBackground(boolean reload) {
        if (reload || (this.background == null)) {
            this.background = this.main.getBackgroundBitmap();
        }
        this.invalidate();
    }

    public void initRevers(boolean reload) {
        if (reload || (this.revers == null)) {
            this.revers = this.main.getReversBitmap();
        }
        this.invalidate();
    }

    /**
     * Asks the host for all 52 faces and stores each at the index drawCard computes.
     */
    public void initFrontal() {
        for (int pal = 1; pal <= 4; pal++) {
            for (int num = 1; num <= 13; num++) {
                this.frontal[(pal - 1) * 13 + num - 1] = this.main.getFrontalBitmap(num, pal);
            }
        }
        this.invalidate();
    }

    /**
     * Drops every bitmap; until the init methods run again, onDraw falls back to plain colours and
     * rounded rectangles.
     */
    public void clear() {
        this.background = null;
        this.revers = null;
        this.focused = null;
        this.frontal = new Bitmap[52];
    }

    /**
     * Abandons any drag in progress, so the lifted cards snap back on the next draw.
     */
    public void stop() {
        this.dragPile = -1;
        this.invalidate();
    }

    public GameConfig getGameConfig() {
        return this.partida.getConfig();
    }

    public void setNewConfig(GameConfig config) {
        this.newConfig = config;
    }

    /**
     * The pending config wins over the running deal's, so this reflects what the next deal will
     * use.
     */
    public GameConfig getCurrentConfig() {
        return this.newConfig != null ? this.newConfig : this.partida.getConfig();
    }

    /**
     * Applied to both configs so the mirroring takes effect now and is not lost when newGame swaps
     * in the pending config.
     */
    public void setLeftHanded(boolean leftHanded) {
        this.partida.getConfig().leftHanded = leftHanded;
        if (this.newConfig != null) {
            this.newConfig.leftHanded = leftHanded;
        }
        this.invalidate();
    }

    public boolean getShowScore() {
        return this.partida.getConfig().showScore;
    }

    public boolean getClickUndo() {
        return this.partida.getConfig().clickUndo;
    }

    /**
     * These capability checks all return true here, so every option applies to this game.
     */
    public boolean canShowScore() {
        return true;
    }

    public boolean can_1card() {
        return true;
    }

    public boolean canInfinityCycles() {
        return true;
    }

    public boolean canLeftHanded() {
        return true;
    }

    public boolean canClickMove() {
        return true;
    }

    public boolean canClickUndo() {
        return true;
    }

    public boolean canShowHint() {
        return true;
    }

    public boolean canUndo() {
        return this.partida.canUndo();
    }

    public void undo() {
        // The drag is cancelled first because the undone step can remove the cards dragIndex
        // points at.
        this.dragPile = -1;
        this.partida.undo();
        this.main.onUndoChange();
        this.invalidate();
    }

    public boolean isPlaying() {
        return this.partida.isStarted() && !this.partida.isWon();
    }

    /**
     * Best of the stored maximum and the live score, so a running deal counts before finishGame
     * stores it.
     */
    public int getMaxScore() {
        return Math.max(this.partida.maxScore, this.partida.getScore());
    }

    public void resetScore() {
        this.partida.maxScore = 0;
        this.invalidate();
    }

    public void finishGame() {
        this.partida.maxScore = this.getMaxScore();
    }

    /**
     * The best score survives into the new deal, a pending config is consumed, and the random-skin
     * settings pull fresh bitmaps.
     */
    public void newGame(int skinBackground, int skinRevers, int skinFrontal) {
        int maxScore = this.partida.maxScore;
        this.partida = new PartidaKlondike(this.game, this.getCurrentConfig());
        this.partida.maxScore = maxScore;
        this.newConfig = null;
        this.gameOver = false;
        this.dragPile = -1;
        if (this.main.isRandomBackground()) {
            this.initBackground(true);
        }
        if (this.main.isRandomRevers()) {
            this.initRevers(true);
        }
        this.main.onUndoChange();
        this.invalidate();
    }

    /**
     * Chooses a card width that fits the current size, then places every pile; bottom is set last
     * because it depends on the score line.
     */
    private void layoutPiles() {
        float w = this.getWidth();
        float h = this.getHeight();
        float m = this.main.getPixels(4);
        boolean left = this.partida.getConfig().leftHanded;
        if (this.main.isLandscape()) {
            // Landscape uses nine columns (stock and waste, seven tableau, foundations) and four
            // stacked foundation rows; w=1920, h=1080, m=8 gives min(204.4, 185.7) = 185.7 wide
            // and 260 tall.
            this.cw = Math.min((w - 10 * m) / 9, (h - 5 * m) / 4 / RATIO);
            this.ch = this.cw * RATIO;
            float sx = left ? w - m - this.cw : m;
            float fx = left ? m : w - m - this.cw;
            // Centres the seven tableau columns; with the numbers above, (1920 - 1300 - 48) / 2 =
            // 286.
            float tx = (w - 7 * this.cw - 6 * m) / 2;
            this.places[PartidaKlondike.STOCK] = this.place(sx, m);
            this.places[PartidaKlondike.WASTE] = this.place(sx, 2 * m + this.ch);
            for (int i = 0; i < 4; i++) {
                this.places[PartidaKlondike.FOUNDATION + i] = this.place(fx, m + i * (this.ch + m));
            }
            for (int i = 0; i < 7; i++) {
                this.places[PartidaKlondike.TABLEAU + i] = this.place(tx + i * (this.cw + m), m);
            }
        } else {
            // Portrait fits seven columns and eight margins across; w=1080, m=8 gives (1080-64)/7
            // = 145.1 wide and 203.2 tall.
            this.cw = (w - 8 * m) / 7;
            this.ch = this.cw * RATIO;
            this.places[PartidaKlondike.STOCK] = this.place(this.column(0, left, m), m);
            this.places[PartidaKlondike.WASTE] = this.place(this.column(1, left, m), m);
            for (int i = 0; i < 4; i++) {
                this.places[PartidaKlondike.FOUNDATION + i] = this.place(this.column(3 + i, left, m), m);
            }
            for (int i = 0; i < 7; i++) {
                // Tableau order is never mirrored; only the top row swaps sides for left-handed
                // play.
                this.places[PartidaKlondike.TABLEAU + i] = this.place(this.column(i, false, m), 4 * m + this.ch);
            }
        }
        // Reserves 1.5 text heights at the foot when the score is shown; a 36 px text size
        // reserves 54 px plus the margin.
        this.bottom = h - m - (this.partida.getConfig().showScore ? this.text.getTextSize() * 1.5f : 0);
    }

    /**
     * Column i counted from the left, or from the right when left is true; with cw=145 and m=8,
     * column(0, true) is 8 + 6*153 = 926.
     */
    private float column(int i, boolean left, float m) {
        return m + (left ? 6 - i : i) * (this.cw + m);
    }

    private RectF place(float x, float y) {
        return new RectF(x, y, x + this.cw, y + this.ch);
    }

    /**
     * Returns a new rectangle, so callers may offset it without moving the pile's slot.
     */
    private RectF cardRect(int pile, int index) {
        RectF r = new RectF(this.places[pile]);
        List<Carta> cards = this.partida.getPile(pile);
        if (pile >= PartidaKlondike.TABLEAU) {
            float need = 0;
            float dy = 0;
            // Each card below index adds 0.25ch if face up or 0.12ch if face down; need sums the
            // same offsets for every card except the top one.
            for (int i = 0; i < cards.size() - 1; i++) {
                float o = this.ch * (cards.get(i).visible ? 0.25f : 0.12f);
                need += o;
                if (i < index) {
                    dy += o;
                }
            }
            float avail = this.bottom - r.bottom;
            // When the column would pass bottom, each offset is scaled by avail/need so the top
            // card ends exactly there; ch=200 with 3 hidden and 10 shown cards needs 3*24 + 9*50 =
            // 522, and avail 400 scales each step by about 0.77.
            if ((need > avail) && (avail > 0)) {
                dy = dy * avail / need;
            }
            r.offset(0, dy);
        } else if ((pile == PartidaKlondike.WASTE) && !this.partida.getConfig()._1card) {
            // Three-card mode fans only the last three waste cards: k is 0, 1 or 2 for them and
            // not positive for the cards beneath, which stay stacked.
            int k = index - Math.max(0, cards.size() - 3);
            if (k > 0) {
                if (this.main.isLandscape()) {
                    r.offset(0, k * this.ch * 0.2f);
                } else {
                    // Fans leftwards in left-handed portrait, where the stock sits to the right of
                    // the waste.
                    r.offset(k * this.cw * (this.partida.getConfig().leftHanded ? -0.3f : 0.3f), 0);
                }
            }
        }
        return r;
    }

    /**
     * Stock cards always show backs, waste and foundation cards always show faces, and tableau
     * cards follow their visible flag.
     */
    private boolean faceUp(int pile, Carta carta) {
        return (pile != PartidaKlondike.STOCK) && ((pile < PartidaKlondike.TABLEAU) || carta.visible);
    }

    private void drawCard(Canvas canvas, int pile, Carta carta, RectF r) {
        Bitmap bitmap = this.faceUp(pile, carta) ? this.frontal[(carta.pal - 1) * 13 + carta.num - 1] : this.revers;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, r, this.paint);
        } else {
            this.paint.setColor(this.faceUp(pile, carta) ? Color.WHITE : Color.rgb(40, 60, 140));
            canvas.drawRoundRect(r, this.cw / 12, this.cw / 12, this.paint);
            canvas.drawRoundRect(r, this.cw / 12, this.cw / 12, this.line);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is recomputed every frame, so size, orientation and left-handed changes need no
        // separate hook.
        this.layoutPiles();
        if (this.background != null) {
            canvas.drawBitmap(this.background, null, new RectF(0, 0, this.getWidth(), this.getHeight()), this.paint);
        } else {
            canvas.drawColor(Color.rgb(0, 96, 32));
        }
        for (int p = 0; p < PartidaKlondike.PILES; p++) {
            List<Carta> cards = this.partida.getPile(p);
            // An empty pile shows only an outline, so its slot stays visible as a target.
            if (cards.isEmpty()) {
                canvas.drawRoundRect(this.places[p], this.cw / 12, this.cw / 12, this.line);
            }
            // Non-tableau piles draw only their last three cards, since the lower ones would be
            // covered anyway.
            int first = p >= PartidaKlondike.TABLEAU ? 0 : Math.max(0, cards.size() - 3);
            for (int i = first; i < cards.size(); i++) {
                // Cards from dragIndex upward in the dragged pile are skipped here and drawn last,
                // above everything else.
                if ((p != this.dragPile) || (i < this.dragIndex)) {
                    this.drawCard(canvas, p, cards.get(i), this.cardRect(p, i));
                }
            }
        }
        if (this.partida.getConfig().showScore) {
            canvas.drawText(String.valueOf(this.partida.getScore()), this.getWidth() / 2f,
                    this.getHeight() - this.main.getPixels(4) - this.text.descent(), this.text);
        }
        // The hint frame is suppressed during a drag; otherwise it outlines the card getHint
        // names.
        if (this.partida.getConfig().showHint && (this.dragPile < 0)) {
            int[] hint = this.partida.getHint();
            if (hint != null) {
                RectF r = this.cardRect(hint[0], hint[1]);
                if (this.focused != null) {
                    canvas.drawBitmap(this.focused, null, r, this.paint);
                } else {
                    canvas.drawRoundRect(r, this.cw / 12, this.cw / 12, this.line);
                }
            }
        }
        if (this.dragPile >= 0) {
            List<Carta> cards = this.partida.getPile(this.dragPile);
            for (int i = this.dragIndex; i < cards.size(); i++) {
                RectF r = this.cardRect(this.dragPile, i);
                // Each lifted card moves by the finger's travel since ACTION_DOWN.
                r.offset(this.curX - this.downX, this.curY - this.downY);
                this.drawCard(canvas, this.dragPile, cards.get(i), r);
            }
        }
    }

    /**
     * Returns {pile, index} of the uppermost card under the point, checking each pile's cards from
     * the top down, {pile, -1} for a pile's bare slot so empty piles can be tapped, or null.
     */
    private int[] hit(float x, float y) {
        for (int p = 0; p < PartidaKlondike.PILES; p++) {
            List<Carta> cards = this.partida.getPile(p);
            for (int i = cards.size() - 1; i >= 0; i--) {
                if (this.cardRect(p, i).contains(x, y)) {
                    return new int[]{p, i};
                }
            }
            if (this.places[p].contains(x, y)) {
                return new int[]{p, -1};
            }
        }
        return null;
    }

    /**
     * Only foundations and tableau accept drops; each area is the slot grown to cover the pile's
     * top card.
     */
    private int dropPile(float x, float y) {
        for (int p = PartidaKlondike.FOUNDATION; p < PartidaKlondike.PILES; p++) {
            RectF area = new RectF(this.places[p]);
            int size = this.partida.getPile(p).size();
            if (size > 0) {
                area.union(this.cardRect(p, size - 1));
            }
            if (p >= PartidaKlondike.TABLEAU) {
                // Tableau areas reach the view's bottom edge, so a drop anywhere below a column
                // lands on it.
                area.bottom = Math.max(area.bottom, this.getHeight());
            }
            if (area.contains(x, y)) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Follow-up to every successful change: refresh the undo state, redraw, and report a win once.
     */
    private void changed() {
        this.main.onUndoChange();
        this.invalidate();
        if (!this.gameOver && this.partida.isWon()) {
            this.gameOver = true;
            this.main.onGameOver();
        }
    }

    /**
     * Plays the card sound on success or the error sound on a rejected move; only success calls
     * changed().
     */
    private void moved(boolean done) {
        this.main.playSound(done ? MainActivity.SOUND_CARTA : MainActivity.SOUND_ERROR);
        if (done) {
            this.changed();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches can arrive before the first draw or after a resize, so places must be current
        // before hit testing.
        this.layoutPiles();
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            this.dragPile = -1;
            int[] h = this.hit(x, y);
            // A tap on the stock, including its empty slot, calls deal, which deals or recycles
            // the waste; nothing happens when deal refuses.
            if ((h != null) && (h[0] == PartidaKlondike.STOCK)) {
                if (this.partida.deal()) {
                    this.main.playSound(MainActivity.SOUND_REMENA);
                    this.changed();
                }
            } else if ((h != null) && (h[1] >= 0)) {
                List<Carta> cards = this.partida.getPile(h[0]);
                // A tableau card can be lifted if face up, carrying every card after it; waste and
                // foundation cards only from the top.
                if ((h[0] >= PartidaKlondike.TABLEAU) ? cards.get(h[1]).visible : (h[1] == cards.size() - 1)) {
                    this.dragPile = h[0];
                    this.dragIndex = h[1];
                    this.downX = x;
                    this.downY = y;
                    this.curX = x;
                    this.curY = y;
                }
            }
        } else if ((action == MotionEvent.ACTION_MOVE) && (this.dragPile >= 0)) {
            this.curX = x;
            this.curY = y;
            this.invalidate();
        } else if ((action == MotionEvent.ACTION_UP) && (this.dragPile >= 0)) {
            int from = this.dragPile;
            this.dragPile = -1;
            // Total travel under 10 dp, measured as |dx|+|dy|, counts as a tap; with clickMove on,
            // the run goes to findMove's first legal target, foundations first.
            if (Math.abs(x - this.downX) + Math.abs(y - this.downY) < this.main.getPixels(10)) {
                if (this.partida.getConfig().clickMove) {
                    int to = this.partida.findMove(from, this.dragIndex);
                    this.moved((to >= 0) && this.partida.move(from, this.dragIndex, to));
                }
            } else {
                RectF r = this.cardRect(from, this.dragIndex);
                // The target is first judged by where the grabbed card's centre ended; if that
                // hits nothing or the origin pile, the finger point decides.
                int to = this.dropPile(r.centerX() + x - this.downX, r.centerY() + y - this.downY);
                if ((to < 0) || (to == from)) {
                    to = this.dropPile(x, y);
                }
                // Releasing over the origin pile is silent; any other release plays a sound, the
                // error one when no legal target was hit.
                if (to != from) {
                    this.moved((to >= 0) && this.partida.move(from, this.dragIndex, to));
                }
            }
            this.invalidate();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            this.dragPile = -1;
            this.invalidate();
        }
        return true;
    }
}
