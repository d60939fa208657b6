package io.zentatec.block3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts GameActivity with the menu's extras and plays it as the host would: touches go through
 * GameView, and frames, which the host's surface would take, are drawn into a bitmap.
 */
class GameHarness {
    final ActivityController<GameActivity> controller;
    final GameActivity activity;
    final GameView view;
    /**
     * The same size as the 800x480 landscape screen that the tests configure.
     */
    final Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
    final List<String> texts = new ArrayList<>();
    BoardView board;
    GameState state;

    GameHarness(int stage, int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("stage", stage).putExtra("level", level);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.gameview);
        bind();
    }

    /** Picks up the thread that GameActivity started, and draws its first frame. */
    void bind() {
        GameThread thread = view.getThread();
        // The renderer is private to the thread, so it is read by reflection.
        board = (BoardView) field(thread, "renderer");
        state = thread.getGameState();
        frame();
    }

    /** Draws one frame as the game thread does, recording the texts drawn. */
    void frame() {
        // Cleared each frame, so texts holds only what the latest frame drew.
        texts.clear();
        // Only this drawText overload is recorded; text drawn through other overloads does not
        // reach texts.
        board.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
    }

    /** Lets the drop timer run out, so that the next frame brings one step of gravity. */
    void gravityStep() {
        // A drop time of 1 ms after the epoch puts the elapsed time far beyond any drop interval.
        setField(board, "lastDropTime", 1L);
        frame();
    }

    void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A finger put down at one point and lifted at another, passing through the middle. */
    void swipe(float[] from, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The midpoint gives the move handling an intermediate position, as a real finger would.
        touch(MotionEvent.ACTION_MOVE, from[0] + dx / 2, from[1] + dy / 2);
        touch(MotionEvent.ACTION_MOVE, from[0] + dx, from[1] + dy);
        touch(MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy);
    }

    /** Taps the control pad's square in the given column and row, 0 to 2. */
    void pad(int column, int row) {
        Rect pad = (Rect) field(board, "controlRect");
        // The third is an integer, and each tap lands in the centre of its square.
        int third = pad.width() / 3;
        tap(pad.left + third * column + third / 2f, pad.top + third * row + third / 2f);
        // Draws a frame after the tap, as the game thread would after input.
        frame();
    }

    /** The edge of a top-layer cell on the screen, as BoardView lays the board out. */
    float cellSize() {
        int[] bounds = (int[]) field(board, "boardBounds");
        // Integer division, so a width of 403 on a 4-cell board gives 100, not 100.75.
        return (bounds[2] - bounds[0]) / state.stage;
    }

    /** The centre of the top-layer cell x, y on the screen. */
    float[] cell(int x, int y) {
        int[] bounds = (int[]) field(board, "boardBounds");
        // Origin plus size * (index + 0.5): cell 1 of a 100-pixel grid lies 150 pixels in.
        return new float[]{bounds[0] + cellSize() * (x + 0.5f), bounds[1] + cellSize() * (y + 0.5f)};
    }

    /** Leaves the game as the host does: paused, stopped, and its surface destroyed. */
    void leave() {
        // The surface callback is called directly; the controller only drives the activity
        // lifecycle.
        controller.pause().stop();
        view.surfaceDestroyed(view.getHolder());
    }

    void comeBack() {
        // bind() runs again because the view may now hold a new thread and state.
        controller.restart().resume();
        bind();
    }

    /** Fills layer z but for its cell 0, 0. */
    void fillLayerButCorner(int z) {
        for (int x = 0; x < state.stage; x++) {
            for (int y = 0; y < state.stage; y++) {
                // x + y > 0 is false only at cell 0, 0.
                state.board[x][y][z] = x + y > 0;
            }
        }
    }

    /** Stacks the columns under the piece up to it, and drops it there, which ends the game. */
    void endGame() {
        for (int[] block : state.piece) {
            // Columns are filled up to layer 8, so the piece locks in layer 9, the top one.
            for (int z = 0; z < 9; z++) {
                state.board[block[0]][block[1]][z] = true;
            }
        }
        pad(1, 1);
    }

    /** Whether the game's sound pool played the given sound. */
    boolean played(int sound) {
        return shadowOf((SoundPool) field(board, "soundPool")).wasResourcePlayed(sound);
    }

    /** Ends the activity, and with it the game thread, when a test has not. */
    void close() {
        // Avoids destroying an activity a second time.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class itself, not on its
            // superclasses.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // Rethrown as AssertionError so that a wrong field name fails the test.
            throw new AssertionError(e);
        }
    }

    static void setField(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
