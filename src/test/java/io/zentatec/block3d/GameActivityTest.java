/*
 * Drives GameActivity end to end through GameHarness, which starts it with the menu's stage and
 * level extras, passes touches to its view and draws frames into an 800x480 bitmap while recording
 * the texts drawn. Each test builds its own harness, sets GameState fields directly to stage a
 * position, then acts with taps, swipes or pad presses. It then checks the state, drawn texts,
 * pixels, sounds played, saved preferences or the activity started. Two tests open MenuActivity
 * afterwards to see what a finished game leaves in the highscore table.
 */
package io.zentatec.block3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's jobs, each played from GameActivity as the menu starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest {
    private GameHarness game;

    @After
    public void close() {
        game.close();
    }

    /**
     * The preference file the game saves to; MenuActivityTest seeds highscores under the same file
     * name and key.
     */
    private SharedPreferences prefs() {
        return game.activity.getSharedPreferences("io.zentatec.block3d", Context.MODE_PRIVATE);
    }

    @Test
    public void aGameStartsOnTheChosenBoardAndLevelAndDrawsItsHud() {
        game = new GameHarness(6, 4);
        assertTrue(game.state.playing);
        assertEquals(6, game.state.board.length);
        assertEquals(6, game.state.board[0].length);
        assertEquals(10, game.state.board[0][0].length);
        assertEquals(4, game.state.level);
        assertNotNull(game.state.nextPiece);
        for (int[] block : game.state.piece) {
            assertEquals(9, block[2]);
        }
        // The first frame's HUD shows the board as "6x6x10", the start level 4, the time as
        // "00:00" and zero points.
        assertTrue(game.texts.containsAll(Arrays.asList("Stage:", "Time:", "Level:", "Points:", "Next Piece:", "6x6x10", "4", "00:00", "0")));
        // the neon border along the right edge
        int border = game.bitmap.getPixel(798, 300);
        // x 798 lies two pixels inside the 800-wide bitmap; the check accepts a cyan tone: red
        // under 64, green and blue over 128.
        assertTrue(Color.red(border) < 64 && Color.green(border) > 128 && Color.blue(border) > 128);

        // the depth legend shows a band for layer 0 once a block lies there
        assertEquals(Color.BLACK, game.bitmap.getPixel(20, 450));
        // Pixel 20, 450 is black while layer 0 is empty; one filled cell there and a new frame
        // must turn it pure blue.
        game.state.board[5][5][0] = true;
        game.frame();
        assertEquals(Color.rgb(0, 0, 255), game.bitmap.getPixel(20, 450));
    }

    @Test
    public void gravityStepsThePieceDownEachElevenLessLevelSecondsAndLocksItAtTheBottom() throws Exception {
        // Each 1100 ms sleep must let exactly one gravity step pass at level 10: the block goes
        // from z 1 to z 0, then locks there.
        game = new GameHarness(4, 10);
        game.state.piece = new int[][]{{1, 2, 1}};
        game.frame();
        assertEquals(1, game.state.piece[0][2]);
        Thread.sleep(1100);
        game.frame();
        assertEquals(0, game.state.piece[0][2]);
        Thread.sleep(1100);
        game.frame();
        // Locking writes the block into the board and brings in a new piece, whose first block
        // lies in the top layer.
        assertTrue(game.state.board[1][2][0]);
        assertEquals(9, game.state.piece[0][2]);
    }

    @Test
    public void draggingOnThePieceMovesItLeftRightUpAndForward() {
        game = new GameHarness(4, 1);
        game.state.piece = new int[][]{{1, 1, 9}};
        // A drag of 0.8 of a cell, begun at the centre of the piece's own cell, moves it one cell;
        // a negative dy lowers y.
        float step = game.cellSize() * 0.8f;
        game.swipe(game.cell(1, 1), step, 0);
        assertArrayEquals(new int[]{2, 1, 9}, game.state.piece[0]);
        game.swipe(game.cell(2, 1), -step, 0);
        assertArrayEquals(new int[]{1, 1, 9}, game.state.piece[0]);
        game.swipe(game.cell(1, 1), 0, -step);
        assertArrayEquals(new int[]{1, 0, 9}, game.state.piece[0]);
        game.swipe(game.cell(1, 0), 0, step);
        assertArrayEquals(new int[]{1, 1, 9}, game.state.piece[0]);
    }

    @Test
    public void doubleTapDropsWhileFlicksAndThePadRotate() {
        game = new GameHarness(4, 1);
        game.state.piece = new int[][]{{0, 0, 9}};
        // The first tap leaves the piece at z 9; only the second tap on the same spot drops it to
        // the floor.
        game.tap(game.cell(0, 0)[0], game.cell(0, 0)[1]);
        assertEquals(9, game.state.piece[0][2]);
        game.tap(game.cell(0, 0)[0], game.cell(0, 0)[1]);
        assertTrue(game.state.board[0][0][0]);

        // a flick to the right, begun left of the piece, turns it about y: it stands up
        game.state.piece = new int[][]{{1, 1, 9}, {2, 1, 9}};
        // Unlike the drags above, this swipe starts at cell 0, 1, outside the piece, and the pair
        // {1,1,9},{2,1,9} turns to {2,1,9},{2,1,8}.
        game.swipe(game.cell(0, 1), game.cellSize(), 0);
        assertArrayEquals(new int[][]{{2, 1, 9}, {2, 1, 8}}, game.state.piece);

        // the pad's top-left corner turns it flat about z, and its centre drops it
        game.state.piece = new int[][]{{1, 1, 9}, {2, 1, 9}};
        // Pad squares are addressed by column then row in a 3x3 grid; square 0, 0 turns the pair
        // to {2,2,9},{2,1,9}, and square 1, 1 then drops both to layer 0.
        game.pad(0, 0);
        assertArrayEquals(new int[][]{{2, 2, 9}, {2, 1, 9}}, game.state.piece);
        game.pad(1, 1);
        assertTrue(game.state.board[2][2][0] && game.state.board[2][1][0]);
    }

    @Test
    public void aFullLayerClearsTheLayersAboveFallAndTheScoreRaisesTheLevel() {
        game = new GameHarness(4, 1);
        // Layer 0 lacks only cell 0, 0, which the dropped single block fills; the block at 3, 3, 1
        // must then fall into the cleared layer.
        game.fillLayerButCorner(0);
        game.state.board[3][3][1] = true;
        game.state.score = 990;
        game.state.piece = new int[][]{{0, 0, 9}};
        game.pad(1, 1);

        // one layer of 16 cells: 1 / 2 * 16 points, then one for the block, each times 2 * level
        assertEquals(990 + 8 * 2 + 1 * 2 * 2, game.state.score);
        // 990 + 16 + 4 = 1010 passes 1000 and takes level 1 to 2; pad draws a frame, so the HUD
        // already shows 1010.
        assertEquals(2, game.state.level);
        assertTrue(game.state.board[3][3][0]);
        assertFalse(game.state.board[3][3][1] || game.state.board[0][0][0] || game.state.board[1][1][0]);
        assertTrue(game.played(R.raw.delete) && game.played(R.raw.levelup));
        assertTrue(game.texts.contains("1010"));
    }

    @Test
    public void theSoundButtonTurnsSoundOffAndOnAndTheChoiceIsKept() {
        game = new GameHarness(4, 1);
        // This rect is read once and tapped again on the second harness, which holds only while
        // the new activity places the button at the same spot.
        Rect button = (Rect) GameHarness.field(game.board, "soundButtonRect");
        game.tap(button.centerX(), button.centerY());
        assertFalse(game.state.soundOn);
        game.state.piece = new int[][]{{0, 0, 9}};
        game.pad(1, 1);
        assertFalse(game.played(R.raw.place));
        // Leaving stores sound off under "sound", and the new harness must read it back.
        game.leave();
        assertFalse(prefs().getBoolean("sound", true));
        game.close();

        game = new GameHarness(4, 1);
        assertFalse(game.state.soundOn);
        game.tap(button.centerX(), button.centerY());
        game.state.piece = new int[][]{{0, 0, 9}};
        game.pad(1, 1);
        assertTrue(game.played(R.raw.place));
    }

    @Test
    public void aPieceLockedInTheTopLayerEndsTheGameIntoTheMenusHighscores() {
        game = new GameHarness(4, 1);
        game.state.score = 150;
        // Starting 125 000 ms ago makes the menu show the time as 02:05.
        game.state.startTime = System.currentTimeMillis() - 125_000;
        game.endGame();
        assertFalse(game.state.playing);
        assertTrue(game.texts.contains("Game Over"));
        game.leave();

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.button4).performClick();
        // Highscores loads the table into the WebView as data; the part after the first "<td><b>"
        // belongs to the 4x4 board, where 150 takes rank 1.
        String table = shadowOf((WebView) menu.findViewById(R.id.textView2)).getLastLoadDataWithBaseURL().data;
        assertTrue(table.split("<td><b>")[1].contains("1. </td><td>150</td><td>02:05"));
    }

    @Test
    public void afterGameOverATapMayAskForARatingYesOpensTheStoreAndCancelStopsIt() {
        game = new GameHarness(4, 1);
        game.endGame();
        AlertDialog dialog = null;
        // The rating prompt does not come on every tap, so up to 500 taps are tried until one
        // shows.
        for (int i = 0; i < 500 && dialog == null; i++) {
            game.tap(400, 240);
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHarness.idle();
        // Yes starts a VIEW intent for the app's store page.
        Intent store = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=io.zentatec.block3d", store.getDataString());

        ShadowAlertDialog.reset();
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            game.tap(400, 240);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameHarness.idle();
        ShadowAlertDialog.reset();
        // After Cancel, 200 further taps must bring no prompt.
        for (int i = 0; i < 200; i++) {
            game.tap(400, 240);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingSavesTheGameAndThePauseIsNotTimed() throws Exception {
        game = new GameHarness(5, 2);
        game.state.score = 40;
        game.state.piece = new int[][]{{1, 2, 9}};
        game.state.board[3][4][0] = true;
        long startTime = game.state.startTime;
        game.leave();
        // The saved game is stage 5, level 2, no level-ups, 40 points and the start time; then the
        // one filled cell 3,4,0; the piece 1,2,9; and the next piece, taken from toString's fourth
        // part.
        assertEquals("5,2,0,40," + startTime + ";3,4,0;1,2,9;" + game.state.toString().split(";")[3],
                prefs().getString("io.zentatec.block3d.gameValues", null));
        assertEquals(2, prefs().getInt("level", 0));
        assertTrue(prefs().getBoolean("sound", false));
        assertEquals("0,0,0;0,0,0;0,0,0", prefs().getString("io.zentatec.block3d.highscores", null));

        Thread.sleep(300);
        game.comeBack();
        // The 300 ms spent away must be added to startTime on return, so the game clock leaves out
        // the pause; the board comes back from the saved string.
        assertTrue(game.state.startTime - startTime >= 300);
        assertTrue(game.state.board[3][4][0]);

        game.endGame();
        game.leave();
        // A finished game saves an empty game string, and its 40 points take rank 1 of the middle
        // row, the 5x5 board.
        assertEquals("", prefs().getString("io.zentatec.block3d.gameValues", null));
        assertEquals("0,0,0;40,0,0;0,0,0", prefs().getString("io.zentatec.block3d.highscores", null));
    }
}
