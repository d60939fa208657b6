/*
 * Checks MenuActivity's screens: the main menu with its four buttons, the start screen with board
 * buttons and a level held within 1 to 10, the how-to-play page, the credits, and the highscore
 * table read from the preferences. Each screen is opened by clicking its button and left through
 * the back button or the back key. The board buttons must start GameActivity with the stage and
 * level as extras.
 */
package io.zentatec.block3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MenuActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test begins with a fresh menu on its main
     * screen.
     */
    private final MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

    private void click(int id) {
        menu.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return menu.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Sends a full press, down then up.
     */
    private void backKey() {
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void assertMainMenu() {
        assertEquals("Start", text(R.id.button1));
        assertEquals("How to play", text(R.id.button2));
        assertEquals("About", text(R.id.button3));
        assertEquals("Highscores", text(R.id.button4));
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            assertTrue(shown(id));
        }
        for (int id : new int[]{R.id.backbutton, R.id.plus, R.id.minus, R.id.level, R.id.textView1, R.id.textView2, R.id.textView3}) {
            assertFalse(shown(id));
        }
        // Going back to the main menu must also return the chosen level to 1.
        assertEquals(1, menu.selectedLevel);
    }

    @Test
    public void mainMenuShowsItsFourButtonsAndTheManifestVersion() throws Exception {
        assertMainMenu();
        String versionName = menu.getPackageManager().getPackageInfo(menu.getPackageName(), 0).versionName;
        assertEquals("V" + versionName, text(R.id.version));
    }

    @Test
    public void startOffersTheBoardsAndALevelHeldWithinOneToTen() {
        click(R.id.button1);
        assertEquals("4x4", text(R.id.button1));
        assertEquals("5x5", text(R.id.button2));
        assertEquals("6x6", text(R.id.button3));
        assertTrue(shown(R.id.plus) && shown(R.id.minus) && shown(R.id.backbutton));
        assertFalse(shown(R.id.button4));
        assertEquals("Level: 1", text(R.id.level));

        // Minus at level 1 stays at 1, and twelve presses of plus stop at 10.
        click(R.id.minus);
        assertEquals("Level: 1", text(R.id.level));
        for (int i = 0; i < 12; i++) {
            click(R.id.plus);
        }
        assertEquals("Level: 10", text(R.id.level));
        click(R.id.minus);
        assertEquals("Level: 9", text(R.id.level));
        assertEquals(9, menu.selectedLevel);
    }

    @Test
    public void boardButtonsStartTheGameWithTheirStageAndTheChosenLevel() {
        click(R.id.button1);
        click(R.id.plus);
        click(R.id.plus);
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        for (int i = 0; i < 3; i++) {
            click(buttons[i]);
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
            // Buttons 1 to 3 start boards 4, 5 and 6, each with level 3 after two presses of plus.
            assertEquals(4 + i, started.getIntExtra("stage", 0));
            assertEquals(3, started.getIntExtra("level", 0));
        }
    }

    @Test
    public void howToPlayShowsTheAssetPage() throws Exception {
        click(R.id.button2);
        WebView page = menu.findViewById(R.id.textView3);
        assertTrue(shown(R.id.textView3) && shown(R.id.backbutton));
        assertFalse(shown(R.id.button1));
        // The page loads from the app's assets, and the asset itself must contain "How to play".
        assertEquals("file:///android_asset/index.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream asset = menu.getAssets().open("index.html")) {
            assertTrue(new String(asset.readAllBytes(), "UTF-8").contains("How to play"));
        }
    }

    @Test
    public void aboutShowsTheCreditsAsHtml() {
        click(R.id.button3);
        assertTrue(shown(R.id.textView1) && shown(R.id.backbutton));
        String credits = Html.fromHtml(menu.getString(R.string.credits)).toString();
        assertEquals(credits, text(R.id.textView1));
        // The credits string is HTML; the view must show its rendered text, which is not empty and
        // holds no tags.
        assertFalse(credits.isEmpty() || credits.contains("<"));
    }

    @Test
    public void highscoresShowTheSavedTableWithPointsAndMinutesAndSeconds() {
        // Times are whole seconds per rank, rows for the 4x4, 5x5 and 6x6 boards, with 0 for an
        // empty slot.
        menu.getSharedPreferences("io.zentatec.block3d", Context.MODE_PRIVATE).edit()
                .putString("io.zentatec.block3d.highscores", "120,50,0;0,0,0;300,0,0")
                .putString("io.zentatec.block3d.highscoreTimes", "125,61,0;0,0,0;3600,0,0").commit();
        click(R.id.button4);
        assertTrue(shown(R.id.textView2) && shown(R.id.backbutton));
        String table = shadowOf((WebView) menu.findViewById(R.id.textView2)).getLastLoadDataWithBaseURL().data;
        // Each part after a "<td><b>" holds one board: 125 s shows as 02:05, 61 s as 01:01, 3600 s
        // as 60:00 without hours, and a 0 slot as "-".
        String[] boards = table.split("<td><b>");
        assertTrue(boards[1].startsWith("4x4")
                && boards[1].contains("1. </td><td>120</td><td>02:05")
                && boards[1].contains("2. </td><td>50</td><td>01:01")
                && boards[1].contains("3. </td><td>-</td><td>-"));
        assertTrue(boards[2].startsWith("5x5") && boards[2].contains("1. </td><td>-</td><td>-"));
        assertTrue(boards[3].startsWith("6x6") && boards[3].contains("1. </td><td>300</td><td>60:00"));
    }

    @Test
    public void backButtonAndBackKeyReturnToTheMainMenuAndBackThereCloses() {
        click(R.id.button1);
        click(R.id.plus);
        click(R.id.backbutton);
        assertMainMenu();

        click(R.id.button1);
        click(R.id.plus);
        backKey();
        assertMainMenu();

        int[] screens = {R.id.button2, R.id.button3, R.id.button4};
        for (int screen : screens) {
            click(screen);
            click(R.id.backbutton);
            assertMainMenu();
            click(screen);
            backKey();
            assertMainMenu();
        }
        // Back on any inner screen only returns to the main menu; back on the main menu finishes
        // the activity.
        assertFalse(menu.isFinishing());
        backKey();
        assertTrue(menu.isFinishing());
    }
}
