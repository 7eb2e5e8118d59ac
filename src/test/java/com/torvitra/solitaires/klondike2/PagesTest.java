/*
 * Robolectric tests of the config page and the screens reached from the main one: the rows shown,
 * option changes, the combo and name dialogs, the language, the vote reminder, the self-promotion
 * start and the share and Facebook buttons. Dialogs are answered through answer() with their real
 * activities.
 */
package com.torvitra.solitaires.klondike2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PagesTest extends AppTestBase {
    /**
     * Every row the config page must show; the first test checks that each one is visible.
     */
    static final int[] ROWS = {R.id.soundsOnSurface, R.id.showScoreSurface, R.id.numberCardsSurface, R.id.numberCyclesSurface,
            R.id.leftHandedSurface, R.id.clickMoveSurface, R.id.clickUndoSurface, R.id.showHintsSurface, R.id.cardSurface,
            R.id.cardBackgroundSurface, R.id.backgroundSurface, R.id.languageSurface, R.id.userSurface,
            R.id.resetScoreSurface, R.id.howToPlaySurface, R.id.voteSurface, R.id.shareSurface, R.id.moreAppsSurface};

    MainActivity config() {
        MainActivity activity = this.start();
        activity.findViewById(R.id.btnConfig).performClick();
        return activity;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void back(MainActivity activity) {
        // Sends a back key-down straight to onKeyDown, with no key-up following it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void theConfigPageOpensWithEachOfItsRows() {
        MainActivity activity = this.config();
        for (int id : ROWS) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The defaults are one card per deal checked, hints off, and the first card back named
        // after a leading "» ".
        assertTrue(((CheckBox) activity.findViewById(R.id.cbNumberCards)).isChecked());
        assertFalse(((CheckBox) activity.findViewById(R.id.cbShowHints)).isChecked());
        assertEquals("» " + activity.getString(R.string.skinRevers_1), text(activity, R.id.tvSkinCardBackgroundName));
    }

    @Test
    public void gameOptionsApplyFromTheNextGameAfterTheNotice() {
        MainActivity activity = this.config();
        activity.findViewById(R.id.numberCardsSurface).performClick();
        // Leaving the page after a change starts the waitNewGame notice; the game under way keeps
        // one-card mode until Play deals the next game, which no longer uses it.
        back(activity);
        assertEquals(activity.getString(R.string.waitNewGame), nextDialog(activity).getStringExtra("MESSAGE"));
        assertTrue(game(activity).getConfig()._1card);
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(game(activity).getConfig()._1card);
    }

    @Test
    public void aCardBackChosenInTheComboIsNamedOnTheConfigPageAndBackChangesNothing() {
        MainActivity activity = this.config();
        activity.findViewById(R.id.cardBackgroundSurface).performClick();
        // Child 2 of the combo list is the back named skinRevers_3; backing out of a second combo
        // keeps that choice.
        answer(activity, nextDialog(activity), ComboActivity.class,
                dialog -> ((ViewGroup) dialog.findViewById(R.id.comboList)).getChildAt(2).performClick());
        assertEquals("» " + activity.getString(R.string.skinRevers_3), text(activity, R.id.tvSkinCardBackgroundName));
        activity.findViewById(R.id.cardBackgroundSurface).performClick();
        answer(activity, nextDialog(activity), ComboActivity.class, dialog -> dialog.onBackPressed());
        assertEquals("» " + activity.getString(R.string.skinRevers_3), text(activity, R.id.tvSkinCardBackgroundName));
    }

    @Test
    public void choosingCatalaShowsTheAppInCatalan() {
        MainActivity activity = this.config();
        activity.findViewById(R.id.languageSurface).performClick();
        // Child 0 of the language list switches the labels at once, so the first row now reads
        // Sons.
        answer(activity, nextDialog(activity), ComboActivity.class,
                dialog -> ((ViewGroup) dialog.findViewById(R.id.comboList)).getChildAt(0).performClick());
        assertEquals("Sons", ((TextView) ((ViewGroup) activity.findViewById(R.id.soundsOnSurface)).getChildAt(0)).getText());
        assertEquals("» Català", text(activity, R.id.tvLanguageName));
    }

    @Test
    public void theUserNameIsChangedThroughTheScoreDialog() {
        MainActivity activity = this.config();
        activity.findViewById(R.id.userSurface).performClick();
        // The name typed in the score dialog appears on the user row after Accept.
        answer(activity, nextDialog(activity), GameScoreActivity.class, dialog -> {
            ((EditText) dialog.findViewById(R.id.etName)).setText("Joan");
            dialog.findViewById(R.id.btnAccept).performClick();
        });
        assertEquals("» Joan", text(activity, R.id.tvUserName));
    }

    @Test
    public void theVoteIsAskedEveryTenGamesUntilItIsGiven() {
        // The counter is stored before each start: at 4 and at 14 the vote dialog appears,
        // "another day" keeps the reminder and "already voted" ends it, so at 24 no dialog is
        // started.
        this.settings().edit().putInt(MainActivity.SETTING_CONTADOR_PARTIDES, 4).commit();
        MainActivity activity = this.start();
        answer(activity, nextDialog(activity), GooglePlayVoteActivity.class, dialog -> dialog.findViewById(R.id.btnUnAltreDia).performClick());
        this.settings().edit().putInt(MainActivity.SETTING_CONTADOR_PARTIDES, 14).commit();
        activity = this.start();
        answer(activity, nextDialog(activity), GooglePlayVoteActivity.class, dialog -> dialog.findViewById(R.id.btnJaHeVotat).performClick());
        this.settings().edit().putInt(MainActivity.SETTING_CONTADOR_PARTIDES, 24).commit();
        assertNull(nextDialog(this.start()));
    }

    @Test
    public void selfPromotionSkipsTheLogo() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("SELF_PROMOTION", "yes");
        // Only create() has run and nothing has idled, yet the game view already exists, so the
        // SELF_PROMOTION extra skips the logo stage.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().get();
        assertTrue(gameView(activity) != null);
    }

    @Test
    public void shareAndFacebookButtonsOpenTheirIntents() {
        MainActivity activity = this.start();
        activity.findViewById(R.id.btnShare).performClick();
        // Share opens a chooser whose EXTRA_INTENT is the ACTION_SEND intent carrying the
        // store-link text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Play Klondike Solitaire: https://play.google.com/store/apps/details?id=com.torvitra.solitaires.klondike2",
                send.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.btnFacebook).performClick();
        // Facebook starts an intent whose data string equals NOTYX_FACEBOOK.
        assertEquals(MainActivity.NOTYX_FACEBOOK, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
