/*
 * Runs every menu screen in one layout by changing which views are visible and relabelling the
 * same buttons. menuState records the screen: 0 main menu, 1 stage and level choice, 2 how-to-play
 * page, 3 credits, 4 highscores. One click listener serves all menu buttons and acts on both
 * menuState and the clicked id, while the back button's listener returns to screen 0. Choosing a
 * stage on screen 1 starts GameActivity with the stage and selected level as extras. The highscore
 * screen rebuilds an HTML table from shared preferences each time it opens.
 */
package io.zentatec.block3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class MenuActivity extends Activity {
    /**
     * The first four buttons change role with the screen: they are main menu entries on screen 0,
     * and on screen 1 they are three stage choices with the fourth hidden.
     */
    private Button startButton, howToButton, aboutButton, highscoreButton, backButton, plusButton, minusButton;
    private TextView creditsView, versionView, levelView;
    private WebView highscoreWebView, howToWebView;
    private String highscores, highscoreTimes;
    private SharedPreferences prefs;
    /**
     * menuState selects what showScreen draws and how menuClickListener reads a click.
     */
    private int screenWidth, screenHeight, menuState = 0;
    private PackageInfo packageInfo;

    /**
     * Kept between 1 and 10 by changeLevel, and reset to 1 whenever the main menu is shown.
     */
    public int selectedLevel = 1;

    public View.OnClickListener menuClickListener = new View.OnClickListener() {

        // The extra names match the ones GameActivity reads in onCreate.
        private void launchGame(View v, int stage, int level)
        {
            Intent launchGame = new Intent(v.getContext(), GameActivity.class);
            launchGame.putExtra("stage", stage);
            launchGame.putExtra("level", level);
            startActivity(launchGame);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            // main menu
            if (menuState == 0) {
                if (id == R.id.button1) {
                    showScreen(1);
                } else if (id == R.id.button2) {
                    // how to play
                    showHowToPlay();
                } else if (id == R.id.button3) {
                    showCredits();
                } else if (id == R.id.button4) {
                    // highscores
                    showHighscores();
                }
            } else if (menuState == 1) {
                // On screen 1, button1 to button3 stand for stages 4, 5 and 6, the same numbers
                // that label the highscore rows 4x4 to 6x6. Plus and minus only change the level,
                // and any other id does nothing.
                int stage = 0;

                if (id == R.id.button1) {
                    stage = 4;
                } else if (id == R.id.button2) {
                    stage = 5;
                } else if (id == R.id.button3) {
                    stage = 6;
                } else if (id == R.id.plus) {
                    changeLevel(true);
                    return;
                } else if (id == R.id.minus) {
                    changeLevel(false);
                    return;
                } else {
                    return;
                }

                launchGame(v, stage, selectedLevel);
            }
        }
    };

    // back button returns to the main menu
    public View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showScreen(0);
        }
    };

    /**
     * Each branch sets visibility for the views its screen uses. Any value other than 1 to 4 falls
     * to the last branch, which draws the main menu.
     */
    private void showScreen(int i) {
        menuState = i;

        if (menuState == 1) {
            howToWebView.setVisibility(View.GONE);
            creditsView.setVisibility(View.GONE);
            highscoreWebView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            howToButton.setVisibility(View.VISIBLE);
            aboutButton.setVisibility(View.VISIBLE);
            minusButton.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.VISIBLE);
            levelView.setVisibility(View.VISIBLE);
            highscoreButton.setVisibility(View.INVISIBLE);
            startButton.setText(getString(R.string.level1));
            howToButton.setText(getString(R.string.level2));
            aboutButton.setText(getString(R.string.level3));
            plusButton.setText("+");
            minusButton.setText("-");
            levelView.setText("Level: " + selectedLevel);
        } else if (menuState == 2) {
            // A partly transparent black ARGB background keeps the page readable over the menu
            // behind it.
            howToWebView.setBackgroundColor(0xaa000000);
            howToWebView.loadUrl("file:///android_asset/index.html");
            howToWebView.setVisibility(View.VISIBLE);
            highscoreWebView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            howToButton.setVisibility(View.INVISIBLE);
            aboutButton.setVisibility(View.INVISIBLE);
            highscoreButton.setVisibility(View.INVISIBLE);
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            levelView.setVisibility(View.INVISIBLE);
        } else if (menuState == 3) {
            howToWebView.setVisibility(View.GONE);
            creditsView.setVisibility(View.VISIBLE);
            highscoreWebView.setVisibility(View.GONE);
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            howToButton.setVisibility(View.INVISIBLE);
            aboutButton.setVisibility(View.INVISIBLE);
            highscoreButton.setVisibility(View.INVISIBLE);
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            levelView.setVisibility(View.INVISIBLE);
        } else if (menuState == 4) {
            // Read fresh from preferences on each visit, so scores that GameActivity saved after
            // this activity was created still appear.
            highscores = prefs.getString("io.zentatec.block3d.highscores", "0,0,0;0,0,0;0,0,0");
            highscoreTimes = prefs.getString("io.zentatec.block3d.highscoreTimes", "0,0,0;0,0,0;0,0,0");
            // Both strings hold three rows split by ';', each with three comma-separated values.
            // Row j belongs to board label j+4, and value k is rank k+1.
            String[] rows = highscores.split(";");
            String[] times = highscoreTimes.split(";");

            String s = "<table style=\"color:#9aeaff;font-size:normal\" align=right border=\"1\"CELLPADDING=3 CELLSPACING=1 RULES=ROWS FRAME=HSIDES><tr>";
            String points, time;
            for (int j = 0; j < 3; j++) {
                s += "<td><b>" + (j + 4) + "x" + (j + 4) + "</b></td><td>Points</td><td>Time</td></tr>";
                for (int k = 0; k < 3; k++) {

                    // Only positive scores are listed; a slot holding 0 shows '-' for both points
                    // and time.
                    if (Integer.parseInt(rows[j].split(",")[k]) > 0) {
                        points = rows[j].split(",")[k];
                        // The stored time is shown as minutes and seconds, so 125 becomes 02:05.
                        time = String.format("%02d", Integer.parseInt(times[j].split(",")[k]) / 60) + ":"
                                + String.format("%02d", Integer.parseInt(times[j].split(",")[k]) % 60);
                    } else {
                        points = "-";
                        time = "-";
                    }
                    s += "<tr><td>" + (k + 1) + ". </td><td>" + points + "</td><td>" + time + "</td></tr>";
                }
            }
            s += "</table>";
            // An empty base URL is passed because the table is built in memory rather than loaded
            // from a file.
            highscoreWebView.loadDataWithBaseURL("", s, "text/html", "UTF-8", "");
            highscoreWebView.setBackgroundColor(Color.TRANSPARENT);
            howToWebView.setVisibility(View.GONE);
            highscoreWebView.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            howToButton.setVisibility(View.INVISIBLE);
            aboutButton.setVisibility(View.INVISIBLE);
            highscoreButton.setVisibility(View.INVISIBLE);
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            levelView.setVisibility(View.INVISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
            creditsView.setVisibility(View.GONE);
            howToWebView.setVisibility(View.GONE);
            highscoreWebView.setVisibility(View.GONE);
            startButton.setVisibility(View.VISIBLE);
            howToButton.setVisibility(View.VISIBLE);
            aboutButton.setVisibility(View.VISIBLE);
            highscoreButton.setVisibility(View.VISIBLE);
            startButton.setText(getString(R.string.start));
            howToButton.setText(getString(R.string.howtoplay));
            aboutButton.setText(getString(R.string.about));
            highscoreButton.setText(getString(R.string.highscore));
            plusButton.setVisibility(View.INVISIBLE);
            minusButton.setVisibility(View.INVISIBLE);
            levelView.setVisibility(View.INVISIBLE);
            // Returning to the main menu resets the level, so the level screen starts again at 1.
            selectedLevel = 1;
        }
    }

    private void changeLevel(boolean up) {
        // Clamps the level to 1..10: at 10 a plus press leaves it at 10, at 1 a minus press leaves
        // it at 1, and the label is refreshed either way.
        if ((selectedLevel < 10)&&(up))
            selectedLevel += 1;
        if ((selectedLevel > 1)&&(!up))
            selectedLevel -= 1;

        levelView.setText("Level: " + selectedLevel);
    }

    private void showCredits() {
        showScreen(3);
    }

    protected void showHighscores() {
        showScreen(4);
    }

    protected void showHowToPlay() {
        showScreen(2);
    }

    @Override
    public void onBackPressed() {
        // From any sub-screen, back returns to the main menu; the default back handling runs only
        // on the main menu.
        if (menuState > 0) {
            showScreen(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_menu);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen size captured here sets the button sizes below.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // get package info
        try {
            // If the lookup fails, packageInfo stays null and the version label shows "Error!".
            packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This is the same preferences file GameActivity writes, so both activities share the
        // highscores.
        prefs = getSharedPreferences("io.zentatec.block3d", Context.MODE_PRIVATE);
        startButton = findViewById(R.id.button1);
        howToButton = findViewById(R.id.button2);
        aboutButton = findViewById(R.id.button3);
        highscoreButton = findViewById(R.id.button4);
        minusButton = findViewById(R.id.minus);
        plusButton = findViewById(R.id.plus);
        backButton = findViewById(R.id.backbutton);
        creditsView = findViewById(R.id.textView1);
        versionView = findViewById(R.id.version);
        levelView = findViewById(R.id.level);
        highscoreWebView = findViewById(R.id.textView2);
        howToWebView = findViewById(R.id.textView3);

        startButton.setOnClickListener(menuClickListener);
        howToButton.setOnClickListener(menuClickListener);
        aboutButton.setOnClickListener(menuClickListener);
        highscoreButton.setOnClickListener(menuClickListener);
        minusButton.setOnClickListener(menuClickListener);
        plusButton.setOnClickListener(menuClickListener);
        backButton.setOnClickListener(backClickListener);

        creditsView.setText(Html.fromHtml(getResources().getString(R.string.credits)));
        creditsView.setMovementMethod(new ScrollingMovementMethod());
        creditsView.setMovementMethod(LinkMovementMethod.getInstance());
        versionView.setText((packageInfo != null) ? "V" + packageInfo.versionName : "Error!");
        // getTextSize returns pixels, so setting the value back in pixel units halves the text
        // exactly.
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, versionView.getTextSize()/2);

        ViewGroup.LayoutParams params = startButton.getLayoutParams();
        // Sizes follow the screen: on 1920x1080 each main button becomes 640 by 108 pixels, and
        // plus and minus become 213 pixels wide.
        params.width = screenWidth / 3;
        params.height = screenHeight / 10;
        startButton.setLayoutParams(params);

        params = howToButton.getLayoutParams();
        params.width = screenWidth / 3;
        params.height = screenHeight / 10;
        howToButton.setLayoutParams(params);

        params = aboutButton.getLayoutParams();
        params.width = screenWidth / 3;
        params.height = screenHeight / 10;
        aboutButton.setLayoutParams(params);

        params = highscoreButton.getLayoutParams();
        params.width = screenWidth / 3;
        params.height = screenHeight / 10;
        highscoreButton.setLayoutParams(params);

        params = plusButton.getLayoutParams();
        params.width = screenWidth / 9;
        plusButton.setLayoutParams(params);

        params = minusButton.getLayoutParams();
        params.width = screenWidth / 9;
        minusButton.setLayoutParams(params);

        // menuState is still 0 at this point, so the main menu is drawn first.
        showScreen(menuState);
    }
}
