/*
 * Hosts one game session. onCreate builds a GameState from saved preferences and the launch
 * extras, and onStart hands that state to the render thread from the layout's GameView and starts
 * it. onPause and onDestroy write the state back to the same preferences file. The thread is
 * fetched again on every start because GameView builds a new one once the old one has ended, and a
 * Java thread can only be started once. Time spent paused is added to the start time so the game
 * clock does not count it.
 */
package io.zentatec.block3d;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class GameActivity extends Activity {
    private SharedPreferences prefs;
    private GameThread gameThread;
    private GameState gameState;
    private int level;
    private long pauseTime = 0;

    /**
     * Order matters here: the activity's GameState replaces the thread's own before start(), and
     * the pause shift is applied before the thread begins drawing.
     */
    private void startGame() {
        GameView gameView = findViewById(R.id.gameview);
        gameThread = gameView.getThread();
        gameThread.setRunning(true);
        // The thread's own GameState is replaced before it starts, so state kept in this activity
        // survives the thread being rebuilt.
        gameThread.setGameState(gameState);
        // shift the start time by the time spent paused
        if (pauseTime > 0) {
            // For example, pausing at 10,000 ms and starting again at 13,500 ms moves startTime
            // 3,500 ms later. pauseTime is 0 until the first onPause, so the first start skips
            // this shift.
            gameState.startTime += (System.currentTimeMillis() - pauseTime);
        }
        gameThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so these calls stay ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_game);

        gameState = new GameState();
        prefs = getSharedPreferences("io.zentatec.block3d", Context.MODE_PRIVATE);
        // The default holds three rows of three scores, with rows split by semicolons and values
        // by commas, which is the layout MenuActivity parses.
        gameState.highscores = prefs.getString("io.zentatec.block3d.highscores", "0,0,0;0,0,0;0,0,0");
        gameState.highscoreTimes = prefs.getString("io.zentatec.block3d.highscoreTimes", "0,0,0;0,0,0;0,0,0");
        gameState.soundOn = prefs.getBoolean("sound", true);

        Bundle extras = getIntent().getExtras();
        // Without extras, level stays 0 and GameState keeps its own stage and level.
        if (extras != null) {
            level = extras.getInt("level", 1);
            gameState.level = level;
            gameState.stage = extras.getInt("stage", 5);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor editor = prefs.edit();
        // A running game is saved in its string form; otherwise any saved game is overwritten with
        // an empty string.
        editor.putString("io.zentatec.block3d.gameValues", gameState.playing ? gameState.toString() : "");
        editor.putString("io.zentatec.block3d.highscores", gameState.highscores);
        editor.putString("io.zentatec.block3d.highscoreTimes", gameState.highscoreTimes);
        editor.putBoolean("sound", gameState.soundOn);
        editor.putInt("level", level);
        editor.apply();

        if (gameThread != null) {
            gameThread.setRunning(false);
            boolean retry = true;
            // join is retried after each interruption so the thread has ended before its reference
            // is dropped.
            while (retry) {
                try {
                    gameThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // hopefully we never get here
                }
            }
            gameThread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The state is read back from the thread so the saved values and the next startGame use
        // whatever the thread currently holds.
        gameState = gameThread.getGameState();
        pauseTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("io.zentatec.block3d.gameValues", gameState.playing ? gameState.toString() : "");
        editor.putString("io.zentatec.block3d.highscores", gameState.highscores);
        editor.putString("io.zentatec.block3d.highscoreTimes", gameState.highscoreTimes);
        editor.putBoolean("sound", gameState.soundOn);
        editor.putInt("level", level);
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startGame();
    }
}
