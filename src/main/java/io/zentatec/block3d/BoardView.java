/*
 * Renders and runs a 3D falling-block game on an Android Canvas: a boolean board[x][y][z] is drawn
 * as a perspective tunnel, with layer z = 0 as the smallest, deepest square and higher layers
 * nearer the viewer. initialize must run first to set up the screen size, bitmaps and sound pool,
 * and bindGame then attaches the shared GameState and spawns pieces; only after both can draw and
 * the touch handlers onTouch, onDragMove and onSwipe run. draw both paints and advances the game,
 * because its HUD step calls stepDown once the level's drop interval has passed. Input reaches the
 * move and rotate methods, which change state.piece in place only when the result fits. stepDown
 * and hardDrop end in lockPiece, which writes the piece into the board, clears full layers,
 * scores, and either spawns the next piece or ends the game. Layout values computed while drawing
 * (boardBounds, cellInsets, the panel rects) are reused by the touch handlers to find where the
 * piece appears on screen.
 */
package io.zentatec.block3d;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.Random;

/**
 * Keeps layout, gesture and audio state between calls; the board, pieces, score, level, timing and
 * sound flag live in the bound GameState and are read and changed directly.
 */
class BoardView {

    /**
     * One color per board layer, indexed by z in drawCell and drawLevelLegend; the ten entries
     * cover the ten layers bindGame allocates, with the last two repeating the first two.
     */
    private static final int[] COLORS;

    /**
     * Left, top, right, bottom of the square mouth of the tunnel (the nearest layer), rebuilt from
     * infoRect and centerOffset in each draw; drawHud and drawNextPiece read it before draw
     * rebuilds it, so they see the previous frame's values, all zero before the first frame.
     */
    private final int[]      boardBounds   = new int[4];
    /**
     * Left, top, right, bottom of the innermost square, the floor under layer 0, parsed in draw to
     * place its grid lines.
     */
    private final int[]      cellBounds    = new int[4];
    /**
     * Per-layer inset in pixels between successive tunnel squares, written for indices 0 to depth
     * - 1 in draw, with index 10 zeroed in bindGame. Summing the first 9 - z entries gives the
     * inset of layer z's near face and the first 10 - z its far face, so those constants tie the
     * drawing to a depth of ten layers.
     */
    private final int[]      cellInsets    = new int[11];
    /**
     * The three layout rects below are set in initialize and again each frame in drawBorders from
     * the canvas size; soundButtonRect stays null until the first drawHud.
     */
    private              Rect sidebarRect;
    private              Rect controlRect;
    private              Rect infoRect;
    private              Rect soundButtonRect;


    private Context             context;
    private GameState           state;
    private int                 width;
    private int                 height;
    private Paint               paint;
    private Bitmap              helpBitmap;
    private Bitmap              soundOnBitmap;
    private Bitmap              soundOffBitmap;
    private Bitmap              neonHorizontal;
    private Bitmap              neonVertical;
    /**
     * Set when a drag step or a control button has acted on the piece and cleared by a new touch
     * in infoRect; onSwipe does nothing while it is set, so one gesture is not handled twice.
     */
    private boolean             moved         = false;
    /**
     * Anchor of the current gesture: set on touch-down in infoRect and moved to the finger after
     * each drag step, so onDragMove measures from the last step and onSwipe from that anchor.
     */
    private float               touchX;
    private float               touchY;
    /**
     * Time of the last automatic drop, 0 until drawHud first sees it; both spawn methods reset it
     * so each new piece gets a full interval before falling.
     */
    private long                lastDropTime  = 0;
    /**
     * Set after a double tap triggers hardDrop so a third quick tap does not drop the next piece
     * as well; cleared by the next onSwipe call that does not drop.
     */
    private boolean             tapHandled    = false;
    /**
     * Ids returned by soundPool.load, indexed by playSound's argument: 0 on a plain lock, 1 on a
     * level up, 2 on one cleared layer, 3 on several, 4 when the board is left empty.
     */
    private int[]               soundIds      = new int[5];
    private SoundPool           soundPool;
    /**
     * Time of the previous onSwipe call that passed its early returns; two such calls under 500 ms
     * apart count as a double tap.
     */
    private long                lastTouchTime = 0;
    /**
     * Cleared by the dialog's Cancel button, which stops onTouch from offering the rating dialog
     * again for the life of this object.
     */
    private boolean             showRatePrompt = true;
    /**
     * Last control-grid number computed in onTouch, recorded before the switch, so it also holds
     * values that fall to the default case.
     */
    private int                 activeButton = 0;

    static {

        COLORS = new int[]{
                Color.rgb(0, 0, 255),
                Color.rgb(0, 255, 0),
                Color.rgb(255, 0, 0),
                Color.rgb(128, 0, 128),
                Color.rgb(255, 165, 0),
                Color.rgb(255, 255, 0),
                Color.rgb(255, 0, 255),
                Color.rgb(0, 255, 255),
                Color.rgb(0, 0, 255),
                Color.rgb(0, 255, 0) };
    }

    /**
     * Classifies a point against a rectangle: 1 left of it and 2 right of it (within its vertical
     * span), 4 above and 5 below (within its horizontal span), 3 inside, and 0 for the diagonal
     * corner regions or a point exactly on an edge line, since every comparison is strict. The
     * five tests are disjoint, so their order does not change the result.
     */
    private int touchZone( float touchX, float touchY, int actualLeft, int actualRight, int actualTop, int actualBottom ) {

        if (touchX < actualLeft && touchY > actualTop && touchY < actualBottom) {

            return 1;
        }

        if (touchX > actualRight && touchY > actualTop && touchY < actualBottom) {

            return 2;
        }

        if (touchY < actualTop && touchX > actualLeft && touchX < actualRight) {

            return 4;
        }

        if (touchY > actualBottom && touchX > actualLeft && touchX < actualRight) {

            return 5;
        }

        if (touchX > actualLeft && touchX < actualRight && touchY > actualTop && touchY < actualBottom) {

            return 3;
        }

        return 0;
    }

    /**
     * Returns the top edge for a square board of side length on a screen height pixels tall, using
     * the smallest and largest piece y (index 1, held in minx and maxx). It returns 0 when (minx +
     * 1) cells fit inside length - height, height - length when maxx cells reach past the screen
     * bottom, and otherwise centers. When length is at most height neither of the first two tests
     * can pass, so e.g. height 1000 and length 800 give 500 - 400 = 100.
     */
    private int centerOffset( int length ) {

        int maxx = 0;
        int minx = state.board.length;
        int offset;

        for (int i = 0; i < state.piece.length; i++) {

            maxx = Math.max(maxx, state.piece[ i ][ 1 ]);
        }

        for (int i = 0; i < state.piece.length; i++) {

            minx = Math.min(minx, state.piece[ i ][ 1 ]);
        }

        // Cell size in pixels for this board side; integer division drops any remainder, which
        // draw avoids by rounding length to a multiple of board.length.
        int boxSize = length / state.board.length;

        if (((minx + 1) * boxSize) < (length - height)) {

            offset = 0;
        }
        else if ((maxx * boxSize) > height) {

            offset = height - length;
        }
        else {

            offset = (height / 2) - (length / 2);
        }

        return offset;
    }

    /**
     * Adds pointValue * 2 * level to the score, then raises the level by at most one per call
     * while it is below 10, once 2^level / 2 falls below 1 + score / 1000. For example 50 points
     * at level 2 add 200, and leaving level 3 needs 1 + score / 1000 above 4; a higher level also
     * shortens drawHud's drop interval.
     */
    private void addScore( double pointValue ) {

        state.score += pointValue * 2 * state.level;

        if (state.level < 10) {

            if (Math.pow(2, state.level) / 2 < (1L + (state.score / 1000))) {

                state.level++;
                state.levelUps++;
                playSound(1);
            }
        }

    }

    /**
     * Draws the settled cell at (x, y, z), if filled, as a frustum between its near square (inset
     * by the first 9 - z cellInsets) and its far square one layer deeper (inset by the first 10 -
     * z). A side face is filled only when the neighbor in the same layer on that side is inside
     * the board and empty, so faces hidden by neighbors and faces against the outer wall are
     * skipped.
     */
    private void drawCell( Canvas canvas, int x, int y, int z ) {

        if (state.board[ x ][ y ][ z ]) {

            int depthInset = 0, inset = 0;
            // With insets 36, 30, ... a z = 9 cell sums no entries and spans the full mouth, while
            // z = 8 sums only the first, 36.
            for (int i = 0; i < 9 - z; i++) {
                depthInset += cellInsets[ i ];
            }

            // The square shrinks by the inset on both sides before being split into board.length
            // cells: a 600 px mouth, inset 36 and size 6 give (600 - 72) / 6 = 88 px cells.
            int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInset * 2)) / state.board.length;
            float left = boardBounds[ 0 ] + depthInset + (cellSize * x);
            float top = boardBounds[ 1 ] + depthInset + (cellSize * y);
            float right = left + cellSize;
            float bottom = top + cellSize;

            for (int i = 0; i < 10 - z; i++) {
                inset += cellInsets[ i ];
            }

            // The far square uses one more inset term, so it is smaller and nearer the tunnel
            // center; the side faces below join the near corners to these far corners.
            cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (inset * 2)) / state.board.length;
            float nextLeft = boardBounds[ 0 ] + inset + (cellSize * x);
            float nextTop = boardBounds[ 1 ] + inset + (cellSize * y);
            float nextRight = nextLeft + cellSize;
            float nextBottom = nextTop + cellSize;


            // Outline settings for the edges; each face below switches to FILL and back, so the
            // paint leaves every face branch in stroke mode.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1.f);


            // Top side
            Path topPath = new Path();

            // The face toward smaller y; at y = 0 it would lie on the tunnel wall and is not
            // drawn.
            if (y >= 1 && !state.board[ x ][ y - 1 ][ z ]) {


                topPath.moveTo(left, top);
                topPath.lineTo(right, top);
                topPath.lineTo(nextRight, nextTop);
                topPath.lineTo(nextLeft, nextTop);
                topPath.close();

                topPath.setFillType(Path.FillType.WINDING);


                paint.setStyle(Paint.Style.FILL);
                // setColor replaces the alpha as well, so setAlpha has to follow it for the face
                // to be translucent; the same order recurs in every face below.
                paint.setColor(COLORS[ z ]);
                paint.setAlpha(150);
                canvas.drawPath(topPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);

                canvas.drawLine(left, top, nextLeft, nextTop, paint);
                canvas.drawLine(right, top, nextRight, nextTop, paint);
                canvas.drawLine(nextLeft, nextTop, nextRight, nextTop, paint);
            }

            // Right side
            if (x < state.board.length - 1 && !state.board[ x + 1 ][ y ][ z ]) {

                // Face toward larger x, drawn only when the next column is inside the board and
                // empty in this layer.
                Path rightPath = new Path();

                rightPath.moveTo(right, top);
                rightPath.lineTo(nextRight, nextTop);
                rightPath.lineTo(nextRight, nextBottom);
                rightPath.lineTo(right, bottom);
                rightPath.close();

                rightPath.setFillType(Path.FillType.WINDING);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLORS[ z ]);
                paint.setAlpha(150);
                canvas.drawPath(rightPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);

                canvas.drawLine(right, top, nextRight, nextTop, paint);
                canvas.drawLine(right, bottom, nextRight, nextBottom, paint);
                canvas.drawLine(nextRight, nextTop, nextRight, nextBottom, paint);
            }

            // Front

            if (y < state.board.length - 1 && !state.board[ x ][ y + 1 ][ z ]) {

                // Face toward larger y, under the same in-board and empty-neighbor rule.
                Path frontPath = new Path();

                frontPath.moveTo(right, bottom);
                frontPath.lineTo(left, bottom);
                frontPath.lineTo(nextLeft, nextBottom);
                frontPath.lineTo(nextRight, nextBottom);
                frontPath.close();

                frontPath.setFillType(Path.FillType.WINDING);


                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLORS[ z ]);
                paint.setAlpha(150);
                canvas.drawPath(frontPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);

                canvas.drawLine(right, bottom, nextRight, nextBottom, paint);
                canvas.drawLine(left, bottom, nextLeft, nextBottom, paint);
                canvas.drawLine(nextRight, nextBottom, nextLeft, nextBottom, paint);
            }

            // Left Side

            if (x >= 1 && !state.board[ x - 1 ][ y ][ z ]) {

                // Face toward smaller x; at x = 0 it would lie on the wall.
                Path leftPath = new Path();


                leftPath.moveTo(left, top);
                leftPath.lineTo(nextLeft, nextTop);
                leftPath.lineTo(nextLeft, nextBottom);
                leftPath.lineTo(left, bottom);
                leftPath.close();
                leftPath.setFillType(Path.FillType.WINDING);

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLORS[ z ]);
                paint.setAlpha(150);
                canvas.drawPath(leftPath, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                canvas.drawLine(left, bottom, nextLeft, nextBottom, paint);
                canvas.drawLine(left, top, nextLeft, nextTop, paint);
                canvas.drawLine(nextLeft, nextBottom, nextLeft, nextTop, paint);
            }

            // Is a part of the active piece?

            boolean activePiece = false;

            // Matches on x and y only, so every filled cell in a column the falling piece occupies
            // is tinted, whatever its layer.
            for (int i = 0; i < state.piece.length; i++) {

                if (state.piece[ i ][ 0 ] == x && state.piece[ i ][ 1 ] == y) {

                    activePiece = true;
                }
            }

            // Box Fill

            if (z + 1 < state.board[ 0 ][ 0 ].length && !state.board[ x ][ y ][ z + 1 ]) {
                // The near face is filled only when the cell one layer nearer (z + 1) is empty; a
                // cell in layer depth - 1 fails the first test and gets no fill.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(COLORS[ z ]);
                paint.setAlpha(200);

                canvas.drawRect(left, top, right, bottom, paint);

                if (activePiece) {

                    // Highlight active cells
                    paint.setColor(Color.GRAY);
                    paint.setAlpha(150);
                    canvas.drawRect(left, top, right, bottom, paint);

                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);

            }

            // The near square's outline is drawn for every filled cell, covered or not, which
            // keeps stacked columns readable as separate layers.
            paint.setColor(Color.WHITE);
            paint.setAlpha(200);
            canvas.drawRect(left, top, right, bottom, paint);

            paint.setColor(Color.WHITE);

        }
    }

    /**
     * Rounded mean of one coordinate (0 = x, 1 = y, 2 = z) over the piece's cells, used as the
     * rotation center and as the piece's depth for touch hit boxes. Math.round rounds halves up,
     * so cells at x 0 and 1 average 0.5 and give 1.
     */
    private int averageCoord( int dim ) {

        float total = 0;

        for (int x = 0; x < state.piece.length; x++) {

            total += state.piece[ x ][ dim ];
        }

        return Math.round(total / state.piece.length);
    }

    /**
     * Draws the stats panel and also runs gravity: the first call takes startTime as the last
     * drop, and later calls run stepDown once more than (11 - level) seconds have passed, e.g. 10
     * s at level 1 and 1 s at level 10. Drops thus happen only while frames are drawn, at most one
     * per frame.
     */
    @SuppressLint( "DefaultLocale" )
    private void drawHud( Canvas canvas ) {

        if (lastDropTime == 0) {

            lastDropTime = state.startTime;
        }
        else if ((System.currentTimeMillis() - lastDropTime) > ((11 - state.level) * 1000)) {

            stepDown();
            lastDropTime = System.currentTimeMillis();
        }

        // The panel starts 4 px right of the board mouth's right edge as known from the previous
        // frame.
        int left = boardBounds[ 2 ] + 4;
        int right = canvas.getWidth() - 3;
        int quarter = canvas.getHeight() / 4;
        int stageWidth = right - left;
        // Label text is a 35th of the canvas height, e.g. about 30 px on a 1080 px screen.
        int textHeight = canvas.getHeight() / 35;

        // Minutes can exceed two digits, because %02d only pads and never truncates.
        String minutes = String.format("%02d", (int) ((System.currentTimeMillis() - state.startTime) / 1000) / 60);
        // Elapsed time since startTime, split into whole minutes and the remaining seconds, each
        // padded to at least two digits.
        String seconds = String.format("%02d", (int) (((System.currentTimeMillis() - state.startTime) / 1000) % 60));

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(textHeight);

        float vertPadding = 2;

        float top = textHeight + vertPadding;

        canvas.drawText("Stage:", left + 8, top + vertPadding, paint);
        canvas.drawText("Time:", left + stageWidth / 2 + 8, top + vertPadding, paint);

        // Label rows sit near the top, half a quarter down and a full quarter down, where quarter
        // is canvas height / 4, matching the panel lines drawBorders places at height / 8 and
        // height / 4.
        top = textHeight + ( quarter / 2 ) + vertPadding;

        canvas.drawText("Level:", left + 8, top, paint);
        canvas.drawText("Points:", left + stageWidth / 2 + 8, top, paint);

        top = textHeight + quarter + vertPadding;

        canvas.drawText("Next Piece:", left + 8, top, paint);

        // Value baseline sits one value-text height below the label text height
        float valueTop = textHeight + quarter / 5;

        // Values use a larger size, a fifth of the quarter: 54 px against 30 px labels on a 1080
        // px screen.
        textHeight = quarter / 5;

        top = valueTop;


        paint.setTextSize(textHeight);
        paint.setTextAlign(Paint.Align.RIGHT);


        // Board size shown as width x width x depth, right-aligned one value-text height short of
        // the panel's middle.
        canvas.drawText(state.board.length + "x" + state.board.length + "x" + state.board[ 0 ][ 0 ].length, left + stageWidth / 2 - textHeight, top, paint);

        top += quarter / 2 + vertPadding;

        canvas.drawText(state.level + "", left + stageWidth / 2 - textHeight, top, paint);

        paint.setTextAlign(Paint.Align.RIGHT);

        top = valueTop;

        // Time and points are right-aligned at 15/16 of the panel width, in the right column
        // beside stage and level.
        canvas.drawText(minutes + ":" + seconds, left + stageWidth * 15 / 16, top, paint);

        top += quarter / 2 + vertPadding;

        canvas.drawText(state.score + "", left + stageWidth * 15 / 16, top, paint);

        canvas.drawBitmap(helpBitmap, null, controlRect, paint);

        // Bottom edge of the sound button: the midpoint between the quarter line and height -
        // width + boardBounds[2], the same panel bottom drawNextPiece uses.
        int soundButtonTop = ((quarter + height - width) + boardBounds[ 2 ]) / 2;

        // A square of side stageWidth / 5, 2 px in from the right; rebuilt every frame, so onTouch
        // hit-tests against the last drawn position.
        soundButtonRect = new Rect(right - (stageWidth / 5) - 2, soundButtonTop - (stageWidth / 5), right - 2, soundButtonTop);

        Bitmap button = state.soundOn ? soundOnBitmap : soundOffBitmap;

        canvas.drawBitmap(button, null, soundButtonRect, paint);

        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * After state.reset, clearing playing makes draw show the Game Over overlay and sends onTouch
     * to the rating prompt instead of the controls.
     */
    private void resetGame() {

        state.reset();
        state.playing = false;
    }

    /**
     * Plays a loaded sound at volume 0.2 on both channels, priority 0, no loop and normal rate;
     * nothing plays while sound is off.
     */
    private void playSound( int soundIndex ) {

        if (state.soundOn) {

            soundPool.play(soundIds[ soundIndex ], 0.2f, 0.2f, 0, 0, 1.0f);
        }
    }

    /**
     * Outlines the next piece in the panel right of the board, one square per cell using only x
     * and y, so cells stacked in z share a square. The piece's x/y bounding box, measured in
     * cells, is centered on (panelCenterX, panelCenterY) at previewScale pixels per cell.
     */
    private void drawNextPiece( Canvas canvas ) {

        int boardLeft = state.board.length;
        int boardTop = state.board.length;
        int boardRight = 0;
        int boardBottom = 0;

        // With a 1920 x 1080 canvas and boardBounds[2] = 1380: panelCenterX = 1650, panelBottom =
        // 540, panelCenterY = (270 + 540) / 2 = 405, and previewScale = (540 - 405) / 2 = 67.
        int panelCenterX = (boardBounds[ 2 ] + width) / 2;
        int panelBottom = height - width + boardBounds[ 2 ];
        int panelCenterY = ((height / 4) + panelBottom) / 2;

        int previewScale = (panelBottom - panelCenterY) / 2;

        // The layout values above are computed first but unused when no next piece exists yet.
        if (state.nextPiece == null) {
            return;
        }

        paint.setStrokeWidth(2.0f);
        for (int x = 0; x < state.nextPiece.length; x++) {

            boardLeft = Math.min(boardLeft, state.nextPiece[ x ][ 0 ]);
            boardTop = Math.min(boardTop, state.nextPiece[ x ][ 1 ]);
            boardRight = Math.max(boardRight, state.nextPiece[ x ][ 0 ]);
            boardBottom = Math.max(boardBottom, state.nextPiece[ x ][ 1 ]);
        }

        // Bounding box in cells: a piece with x from 0 to 2 is 3 cells, 201 px at scale 67, so
        // pieceLeft = 1650 - 100 = 1550.
        int pieceWidth = boardRight - boardLeft + 1;
        int pieceheight = boardBottom - boardTop + 1;
        int pieceLeft = panelCenterX - ((pieceWidth * previewScale) / 2);
        int pieceTop = panelCenterY - ((pieceheight * previewScale) / 2);

        for (int x = 0; x < state.nextPiece.length; x++) {

            int left = (state.nextPiece[ x ][ 0 ] - boardLeft) * previewScale;
            int top = (state.nextPiece[ x ][ 1 ] - boardTop) * previewScale;
            int right = left + previewScale;
            int bottom = top + previewScale;

            canvas.drawRect(pieceLeft + left, pieceTop + top, pieceLeft + right, pieceTop + bottom, paint);
        }
        paint.setStrokeWidth(1.0f);
    }

    /**
     * Draws each falling-piece cell as a wireframe box between its near and far squares, using the
     * same inset sums as drawCell with that cell's own z, at stroke width 2 and in the paint's
     * current color. The piece is not in the board while falling, so drawCell never draws it.
     */
    private void drawActivePiece( Canvas canvas ) {

        for (int x = 0; x < state.piece.length; x++) {

            int xValue = state.piece[ x ][ 0 ];
            int yValue = state.piece[ x ][ 1 ];
            int zValue = state.piece[ x ][ 2 ];

            int depthInset = 0;

            for (int i = 0; i < 9 - zValue; i++) {
                depthInset += cellInsets[ i ];
            }

            int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInset * 2)) / state.board.length;
            float left = boardBounds[ 0 ] + depthInset + (cellSize * xValue);
            float top = boardBounds[ 1 ] + depthInset + (cellSize * yValue);
            float right = left + cellSize;
            float bottom = top + cellSize;

            int inset = 0;

            for (int i = 0; i < 10 - zValue; i++) {
                inset += cellInsets[ i ];
            }

            cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (inset * 2)) / state.board.length;
            float nextLeft = boardBounds[ 0 ] + inset + (cellSize * xValue);
            float nextTop = boardBounds[ 1 ] + inset + (cellSize * yValue);
            float nextRight = nextLeft + cellSize;
            float nextBottom = nextTop + cellSize;
            paint.setStrokeWidth(2.0f);

            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(nextLeft, nextTop, nextLeft, nextBottom, paint);

            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(nextLeft, nextTop, nextRight, nextTop, paint);

            canvas.drawLine(right, top, right, bottom, paint);
            canvas.drawLine(nextRight, nextTop, nextRight, nextBottom, paint);

            canvas.drawLine(left, bottom, right, bottom, paint);
            canvas.drawLine(nextLeft, nextBottom, nextRight, nextBottom, paint);

            canvas.drawLine(left, top, nextLeft, nextTop, paint);
            canvas.drawLine(right, top, nextRight, nextTop, paint);
            canvas.drawLine(left, bottom, nextLeft, nextBottom, paint);
            canvas.drawLine(right, bottom, nextRight, nextBottom, paint);

            paint.setStrokeWidth(1.0f);
        }

    }

    private boolean isPlaying() {
        return state.playing;
    }

    /**
     * Moves the piece down one layer (z - 1) if every cell has an empty cell beneath it, and
     * otherwise locks it; a piece already touching layer 0 locks at once. The board test cannot
     * hit the piece's own cells, because they are written into the board only when it locks.
     */
    private void stepDown() {

        boolean canMove = true;
        int minZ = state.board[ 0 ][ 0 ].length;
        int maxZ = 0;

        for (int i = 0; i < state.piece.length; i++) {
            minZ = Math.min(minZ, state.piece[ i ][ 2 ]);
            maxZ = Math.max(maxZ, state.piece[ i ][ 2 ]);

        }

        if (minZ > 0) {

            for (int i = 0; i < state.piece.length; i++) {

                if (state.piece[ i ][ 2 ] < state.board[ 0 ][ 0 ].length && state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] - 1 ]) {

                    canMove = false;
                }

            }

            if (canMove) {

                for (int i = 0; i < state.piece.length; i++) {

                    state.piece[ i ][ 2 ]--;
                }

            }
            else {

                lockPiece();
            }
        }
        else {

            lockPiece();
        }

    }

    /**
     * Recomputes width, height and the three layout rects from the canvas, then draws neon strips
     * about half the vertical bitmap's width wide: along the outer edges, the sidebar and info
     * panel edges, the panel lines at height / 8, height / 4 and controlRect.top, and a divider
     * splitting the right panel's top quarter into two columns.
     */
    private void drawBorders( Canvas canvas ) {

        height = canvas.getHeight();
        width = canvas.getWidth();

        int lineWidth = neonVertical.getWidth() / 2;

        // The sidebar is height / 12 wide; infoRect runs from it to width - height / 2;
        // controlRect is a square at the bottom of the remaining right panel, since its top is
        // height - (width - infoRect.right). On 1920 x 1080: sidebar to 90, infoRect 90 to 1380,
        // controlRect 1380..1920 by 540..1080, a 540 px square.
        sidebarRect = new Rect(2, 2, height / 12, height - 3);
        infoRect = new Rect(sidebarRect.right, 0, width - (height / 2), height);
        controlRect = new Rect(infoRect.right, (height - width) + infoRect.right, width, height);

        Rect dest = new Rect(sidebarRect.left - (lineWidth / 2), 0, sidebarRect.left + (lineWidth / 2), height);
        canvas.drawBitmap(neonVertical, null, dest, paint);

        dest = new Rect(sidebarRect.right - (lineWidth / 2), 0, sidebarRect.right + (lineWidth / 2), height);
        canvas.drawBitmap(neonVertical, null, dest, paint);

        dest = new Rect(infoRect.right - (lineWidth / 2), 0, infoRect.right + (lineWidth / 2), height);
        canvas.drawBitmap(neonVertical, null, dest, paint);

        dest = new Rect(width - 2 - (lineWidth / 2), 0, width - 2 + (lineWidth / 2), height);
        canvas.drawBitmap(neonVertical, null, dest, paint);

        dest = new Rect(0, 2 - (lineWidth / 2), width, 2 + (lineWidth / 2));
        canvas.drawBitmap(neonHorizontal, null, dest, paint);

        dest = new Rect(0, height - 2 - (lineWidth / 2), width, height - 2 + (lineWidth / 2));
        canvas.drawBitmap(neonHorizontal, null, dest, paint);

        dest = new Rect(infoRect.right, (height / 8) - (lineWidth / 2), width, (height / 8) + (lineWidth / 2));
        canvas.drawBitmap(neonHorizontal, null, dest, paint);

        dest = new Rect(infoRect.right, (height / 4) - (lineWidth / 2), width, (height / 4) + (lineWidth / 2));
        canvas.drawBitmap(neonHorizontal, null, dest, paint);

        dest = new Rect(infoRect.right, controlRect.top - (lineWidth / 2), width, controlRect.top + (lineWidth / 2));
        canvas.drawBitmap(neonHorizontal, null, dest, paint);

        dest = new Rect(((width + infoRect.right) / 2) - (lineWidth / 2), 0, ((width + infoRect.right) / 2) + (lineWidth / 2), height / 4);
        canvas.drawBitmap(neonVertical, null, dest, paint);
    }

    /**
     * Shifts the piece one row toward larger y only if its largest y is below the last row and no
     * target cell is filled; otherwise nothing changes. moveLeft, moveRight and moveUp follow the
     * same all-or-nothing pattern of a bound check, then a collision check over every cell, then
     * the shift.
     */
    private void moveForward() {

        int greatestY = 0;
        int test = 0;

        for (int i = 0; i < state.piece.length; i++) {

            greatestY = Math.max(greatestY, state.piece[ i ][ 1 ]);
        }

        if (greatestY < state.board.length - 1) {

            for (int i = 0; i < state.piece.length; i++) {

                if (state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] + 1 ][ state.piece[ i ][ 2 ] ]) {

                    test = 1;
                }
            }

            if (test == 0) {

                for (int i = 0; i < state.piece.length; i++) {

                    state.piece[ i ][ 1 ] = state.piece[ i ][ 1 ] + 1;
                }
            }
        }
    }

    /**
     * Clears the sidebar and stacks one bar per layer from the bottom up to the highest layer
     * holding any settled cell, each in that layer's COLORS entry and canvas height / 10 tall, so
     * ten layers fill the column. An empty board leaves highestLevel at -1 and draws no bars.
     */
    private void drawLevelLegend( Canvas canvas ) {

        paint.setColor(Color.BLACK);
        canvas.drawRect(sidebarRect, paint);

        int highestLevel = -1;

        for (int z = 0; z < state.board[ 0 ][ 0 ].length; z++) {

            for (int y = 0; y < state.board.length; y++) {

                for (int x = 0; x < state.board[ 0 ].length; x++) {

                    if (state.board[ y ][ x ][ z ]) {

                        if (z > highestLevel) {
                            highestLevel = z;
                        }

                    }

                }

            }

        }

        int levelHeight = canvas.getHeight() / 10;

        for (int level = 0; level <= highestLevel; level++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(COLORS[ level ]);

            // Bar n spans from height - (n + 1) * levelHeight - 2 down to height - n * levelHeight
            // - 4, leaving a gap between bars, and from x = 6 to 6 px short of the sidebar's right
            // edge.
            canvas.drawRect(6, canvas.getHeight() - ((level + 1) * levelHeight) - 2, (canvas.getHeight() / 12) - 6, canvas.getHeight() - (level * levelHeight) - 4, paint);

        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /**
     * Same pattern as moveForward, toward smaller x; blocked when any cell is in column 0.
     */
    private void moveLeft() {

        int leastX = state.board.length;
        int test = 0;

        for (int i = 0; i < state.piece.length; i++) {

            leastX = Math.min(leastX, state.piece[ i ][ 0 ]);
        }

        if (leastX > 0) {

            for (int i = 0; i < state.piece.length; i++) {

                if (state.board[ state.piece[ i ][ 0 ] - 1 ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] ]) {

                    test = 1;
                }
            }

            if (test == 0) {

                for (int i = 0; i < state.piece.length; i++) {

                    state.piece[ i ][ 0 ] = state.piece[ i ][ 0 ] - 1;
                }
            }
        }
    }

    /**
     * Same pattern toward larger x; blocked when any cell is in the last column.
     */
    private void moveRight() {

        int greatestX = 0;
        int test = 0;

        for (int i = 0; i < state.piece.length; i++) {

            greatestX = Math.max(greatestX, state.piece[ i ][ 0 ]);
        }

        if (greatestX < state.board.length - 1) {

            for (int i = 0; i < state.piece.length; i++) {

                if (state.board[ state.piece[ i ][ 0 ] + 1 ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] ]) {

                    test = 1;
                }
            }

            if (test == 0) {

                for (int i = 0; i < state.piece.length; i++) {

                    state.piece[ i ][ 0 ] = state.piece[ i ][ 0 ] + 1;
                }
            }
        }
    }

    /**
     * Same pattern toward smaller y; blocked when any cell is in row 0.
     */
    private void moveUp() {

        int leastY = state.board.length;
        int test = 0;

        for (int i = 0; i < state.piece.length; i++) {

            leastY = Math.min(leastY, state.piece[ i ][ 1 ]);
        }

        if (leastY > 0) {

            for (int i = 0; i < state.piece.length; i++) {

                if (state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] - 1 ][ state.piece[ i ][ 2 ] ]) {

                    test = 1;
                }
            }

            if (test == 0) {

                for (int i = 0; i < state.piece.length; i++) {

                    state.piece[ i ][ 1 ] = state.piece[ i ][ 1 ] - 1;
                }
            }
        }
    }

    /**
     * Picks random shapes for both the current and the next piece, rerolling the next shape once
     * if it matches, so a repeat stays possible. Rows are copied into new arrays because moves and
     * rotations rewrite state.piece in place and must not alter GameState.SHAPES.
     */
    private void spawnPiece() {

        lastDropTime = System.currentTimeMillis();

        state.piece = null;
        state.nextPiece = null;

        Random rand = new Random();

        int shape = rand.nextInt(GameState.SHAPES.length);
        int nextShape = rand.nextInt(GameState.SHAPES.length);

        if (shape == nextShape) {

            nextShape = rand.nextInt(GameState.SHAPES.length);
        }

        int size = GameState.SHAPES[ shape ].length;
        int nextSize = GameState.SHAPES[ nextShape ].length;

        state.piece = new int[ size ][ 3 ];
        state.nextPiece = new int[ nextSize ][ 3 ];

        for (int x = 0; x < GameState.SHAPES[ shape ].length; x++) {
            System.arraycopy(GameState.SHAPES[ shape ][ x ], 0, state.piece[ x ], 0, GameState.SHAPES[ shape ][ x ].length);
        }

        for (int x = 0; x < GameState.SHAPES[ nextShape ].length; x++) {
            System.arraycopy(GameState.SHAPES[ nextShape ][ x ], 0, state.nextPiece[ x ], 0, GameState.SHAPES[ nextShape ][ x ].length);
        }


    }

    /**
     * Promotes a copy of nextPiece to the current piece and picks a new next shape, this time with
     * no reroll. It needs nextPiece to be set; spawnPiece and this method both leave it set, and
     * bindGame calls this only when it is.
     */
    private void spawnNextPiece() {

        lastDropTime = System.currentTimeMillis();

        Random rand = new Random();

        state.piece = new int[ state.nextPiece.length ][ 3 ];

        for (int x = 0; x < state.nextPiece.length; x++) {
            System.arraycopy(state.nextPiece[ x ], 0, state.piece[ x ], 0, state.nextPiece[ x ].length);
        }

        int shape = rand.nextInt(GameState.SHAPES.length);

        state.nextPiece = null;

        state.nextPiece = new int[ GameState.SHAPES[ shape ].length ][ 3 ];

        for (int x = 0; x < GameState.SHAPES[ shape ].length; x++) {
            System.arraycopy(GameState.SHAPES[ shape ][ x ], 0, state.nextPiece[ x ], 0, GameState.SHAPES[ shape ][ x ].length);
        }

    }

    /**
     * Locking with any block in the top layer (depth - 1) ends the game: the piece is written into
     * the board and resetGame runs instead of scoring.
     */
    private void lockPiece() {

        int highestZ = 0;

        for (int i = 0; i < state.piece.length; i++) {

            highestZ = Math.max(highestZ, state.piece[ i ][ 2 ]);
        }

        // The normal branch, taken when no cell reached the top layer.
        if (highestZ < state.board[ 0 ][ 0 ].length - 1) {

            for (int i = 0; i < state.piece.length; i++) {

                state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] ] = true;
            }

            // A layer counts as full only when every x, y cell in it is filled; full layers are
            // emptied in place here, and the passes below close the gaps they leave.
            int linesCleared = 0;

            for (int z = 0; z < state.board[ 0 ][ 0 ].length; z++) {

                boolean full = true;

                for (int x = 0; x < state.board.length; x++) {

                    for (int y = 0; y < state.board[ 0 ].length; y++) {

                        if (!state.board[ x ][ y ][ z ]) {

                            full = false;
                        }

                    }

                }

                if (full) {

                    linesCleared++;

                    for (int x = 0; x < state.board.length; x++) {

                        for (int y = 0; y < state.board[ 0 ].length; y++) {

                            state.board[ x ][ y ][ z ] = false;

                        }

                    }
                }
            }

            int boxesDropped = 0;

            // Each pass walks z upward and pulls layer z + 1 into any empty layer z, which empties
            // z + 1 for the next step, so one pass lowers everything above the first empty layer
            // by one. Four passes close up to four empty layers: layers 0 and 1 cleared under
            // blocks at 2 settle to layer 0 after two passes.
            for (int processLoop = 0; processLoop < 4; processLoop++) {

                for (int z = 0; z < state.board[ 0 ][ 0 ].length - 1; z++) {

                    boolean noBoxes = true;

                    for (int x = 0; x < state.board.length; x++) {

                        for (int y = 0; y < state.board[ 0 ].length; y++) {

                            // The counter counts the blocks left below the top layer: it stays
                            // 0 only when the clears emptied the board.
                            if (state.board[ x ][ y ][ z ]) {

                                noBoxes = false;
                                boxesDropped++;
                            }
                        }

                    }

                    if (noBoxes) {

                        for (int x = 0; x < state.board.length; x++) {

                            for (int y = 0; y < state.board[ 0 ].length; y++) {

                                state.board[ x ][ y ][ z ] = state.board[ x ][ y ][ z + 1 ];
                                state.board[ x ][ y ][ z + 1 ] = false;

                            }

                        }
                    }

                }
            }

            // Cleared layers score linesCleared^2 / 2 times the cells per layer, and the piece's
            // cell count is added; both go through addScore's level multiplier. On a 5 x 5 board,
            // two layers at level 2 give 2 * 25 = 50 points, which adds 200.
            double vertPoints = Math.pow(linesCleared, 2) / 2;
            double cellPoints = state.board.length * state.board[ 0 ].length;

            addScore(vertPoints * cellPoints);
            addScore(state.piece.length);

            // Sound choice is ordered: an emptied board first, then several cleared layers, one
            // layer, and a plain lock.
            if (boxesDropped == 0 && state.score > 0) {

                playSound(4);

            }
            else if (linesCleared > 1) {

                playSound(3);

            }
            else if (linesCleared == 1) {

                playSound(2);

            }
            else {

                playSound(0);
            }

            spawnNextPiece();
        }
        else {

            for (int i = 0; i < state.piece.length; i++) {

                state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] ] = true;
            }

            resetGame();
        }
    }

    /**
     * Lowers the piece a layer at a time until a cell beneath is filled or a cell reaches layer 0,
     * then locks it. minZ is kept across iterations; since z only decreases, it still equals the
     * current lowest layer. The loop exits only with canMove false, so the lock always runs.
     */
    private void hardDrop() {

        int minZ = state.board[ 0 ][ 0 ].length + 1;
        boolean canMove = true;

        while (canMove) {

            for (int i = 0; i < state.piece.length; i++) {

                minZ = Math.min(minZ, state.piece[ i ][ 2 ]);
            }

            if (minZ > 0) {

                for (int i = 0; i < state.piece.length; i++) {

                    if (state.piece[ i ][ 2 ] < state.board[ 0 ][ 0 ].length && state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] ][ state.piece[ i ][ 2 ] - 1 ]) {

                        canMove = false;
                    }

                }

                if (canMove) {

                    for (int i = 0; i < state.piece.length; i++) {

                        state.piece[ i ][ 2 ]--;
                    }
                }
            }

            else {

                canMove = false;
            }

        }

        if (!canMove) {

            lockPiece();
        }
    }


    /**
     * Turns the piece a quarter turn in the y-z plane about its rounded mean y and z: y' = yO - (z
     * - zO), z' = zO + (y - yO). Corrections shift the whole result back inside the board when a
     * cell leaves it, positive from below zero and negative past the far edge. The turn is applied
     * only if every corrected target cell is empty; otherwise the piece is unchanged.
     */
    private void rotateAboutX() {

        int yOrigin = averageCoord(1);
        int zOrigin = averageCoord(2);

        int newY, newZ;

        int yCorrection = 0, zCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newY = yOrigin - (state.piece[ i ][ 2 ] - zOrigin);
            newZ = (state.piece[ i ][ 1 ] - yOrigin) + zOrigin;

            if (newY < 0) {

                yCorrection = Math.max(yCorrection, -newY);
            }

            if (newZ < 0) {

                zCorrection = Math.max(zCorrection, -newZ);
            }

            if (newY >= state.board.length) {

                yCorrection = Math.min(yCorrection, (state.board.length - 1) - newY);
            }

            if (newZ >= state.board[ 0 ][ 0 ].length) {

                zCorrection = Math.min(zCorrection, (state.board[ 0 ][ 0 ].length - 1) - newZ);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newY = yOrigin - (state.piece[ i ][ 2 ] - zOrigin) + yCorrection;
            newZ = (state.piece[ i ][ 1 ] - yOrigin) + zOrigin + zCorrection;

            if (state.board[ state.piece[ i ][ 0 ] ][ newY ][ newZ ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newY = yOrigin - (state.piece[ i ][ 2 ] - zOrigin) + yCorrection;
                newZ = (state.piece[ i ][ 1 ] - yOrigin) + zOrigin + zCorrection;

                state.piece[ i ][ 1 ] = newY;
                state.piece[ i ][ 2 ] = newZ;
            }
        }

    }

    /**
     * Inverse turn of rotateAboutX: y' = yO + (z - zO), z' = zO - (y - yO), with the same
     * corrections and all-or-nothing collision test.
     */
    private void rotateAboutXReverse() {

        int yOrigin = averageCoord(1);
        int zOrigin = averageCoord(2);

        int newY, newZ, yCorrection = 0, zCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newY = (state.piece[ i ][ 2 ] - zOrigin) + yOrigin;
            newZ = zOrigin - (state.piece[ i ][ 1 ] - yOrigin);

            if (newY < 0) {

                yCorrection = Math.max(yCorrection, -newY);
            }

            if (newZ < 0) {

                zCorrection = Math.max(zCorrection, -newZ);
            }

            if (newY >= state.board.length) {

                yCorrection = Math.min(yCorrection, (state.board.length - 1) - newY);
            }

            if (newZ >= state.board[ 0 ][ 0 ].length) {

                zCorrection = Math.min(zCorrection, (state.board[ 0 ][ 0 ].length - 1) - newZ);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newY = (state.piece[ i ][ 2 ] - zOrigin) + yOrigin + yCorrection;
            newZ = zOrigin - (state.piece[ i ][ 1 ] - yOrigin) + zCorrection;

            if (state.board[ state.piece[ i ][ 0 ] ][ newY ][ newZ ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newY = (state.piece[ i ][ 2 ] - zOrigin) + yOrigin + yCorrection;
                newZ = zOrigin - (state.piece[ i ][ 1 ] - yOrigin) + zCorrection;

                state.piece[ i ][ 1 ] = newY;
                state.piece[ i ][ 2 ] = newZ;
            }
        }
    }

    /**
     * Quarter turn in the x-z plane: x' = xO + (z - zO), z' = zO - (x - xO); y is kept, with the
     * same corrections and collision test.
     */
    private void rotateAboutY() {

        int xOrigin = averageCoord(0);
        int zOrigin = averageCoord(2);

        int newX, newZ, xCorrection = 0, zCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newX = (state.piece[ i ][ 2 ] - zOrigin) + xOrigin;
            newZ = zOrigin - (state.piece[ i ][ 0 ] - xOrigin);

            if (newX < 0) {

                xCorrection = Math.max(xCorrection, -newX);
            }

            if (newZ < 0) {

                zCorrection = Math.max(zCorrection, -newZ);
            }

            if (newX >= state.board.length) {

                xCorrection = Math.min(xCorrection, (state.board.length - 1) - newX);
            }

            if (newZ >= state.board[ 0 ][ 0 ].length) {

                zCorrection = Math.min(zCorrection, (state.board[ 0 ][ 0 ].length - 1) - newZ);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newX = (state.piece[ i ][ 2 ] - zOrigin) + xOrigin + xCorrection;
            newZ = zOrigin - (state.piece[ i ][ 0 ] - xOrigin) + zCorrection;

            if (state.board[ newX ][ state.piece[ i ][ 1 ] ][ newZ ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newX = (state.piece[ i ][ 2 ] - zOrigin) + xOrigin + xCorrection;
                newZ = zOrigin - (state.piece[ i ][ 0 ] - xOrigin) + zCorrection;

                state.piece[ i ][ 0 ] = newX;
                state.piece[ i ][ 2 ] = newZ;
            }
        }

    }

    /**
     * Inverse of rotateAboutY: x' = xO - (z - zO), z' = zO + (x - xO).
     */
    private void rotateAboutYReverse() {

        int xOrigin = averageCoord(0);
        int zOrigin = averageCoord(2);

        int newX, newZ, xCorrection = 0, zCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newX = xOrigin - (state.piece[ i ][ 2 ] - zOrigin);
            newZ = (state.piece[ i ][ 0 ] - xOrigin) + zOrigin;

            if (newX < 0) {

                xCorrection = Math.max(xCorrection, -newX);
            }

            if (newZ < 0) {

                zCorrection = Math.max(zCorrection, -newZ);
            }

            if (newX >= state.board.length) {

                xCorrection = Math.min(xCorrection, (state.board.length - 1) - newX);
            }

            if (newZ >= state.board[ 0 ][ 0 ].length) {

                zCorrection = Math.min(zCorrection, (state.board[ 0 ][ 0 ].length - 1) - newZ);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newX = xOrigin - (state.piece[ i ][ 2 ] - zOrigin) + xCorrection;
            newZ = (state.piece[ i ][ 0 ] - xOrigin) + zOrigin + zCorrection;

            if (state.board[ newX ][ state.piece[ i ][ 1 ] ][ newZ ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newX = xOrigin - (state.piece[ i ][ 2 ] - zOrigin) + xCorrection;
                newZ = (state.piece[ i ][ 0 ] - xOrigin) + zOrigin + zCorrection;

                state.piece[ i ][ 0 ] = newX;
                state.piece[ i ][ 2 ] = newZ;
            }
        }
    }

    /**
     * Quarter turn in the x-y plane: x' = xO + (y - yO), y' = yO - (x - xO). Cells (0,0), (1,0),
     * (2,0) have center (1,0) and map to (1,1), (1,0), (1,-1); the -1 sets yCorrection to 1,
     * giving (1,2), (1,1), (1,0).
     */
    private void rotateAboutZ() {

        int xOrigin = averageCoord(0);
        int yOrigin = averageCoord(1);

        int newX, newY, xCorrection = 0, yCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newX = (state.piece[ i ][ 1 ] - yOrigin) + xOrigin;
            newY = yOrigin - (state.piece[ i ][ 0 ] - xOrigin);

            if (newX < 0) {

                xCorrection = Math.max(xCorrection, -newX);
            }

            if (newX >= state.board.length) {

                xCorrection = Math.min(xCorrection, (state.board.length - 1) - newX);
            }

            if (newY < 0) {

                yCorrection = Math.max(yCorrection, -newY);
            }

            if (newY >= state.board.length) {

                yCorrection = Math.min(yCorrection, (state.board.length - 1) - newY);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newX = (state.piece[ i ][ 1 ] - yOrigin) + xOrigin + xCorrection;
            newY = yOrigin - (state.piece[ i ][ 0 ] - xOrigin) + yCorrection;

            if (state.board[ newX ][ newY ][ state.piece[ i ][ 2 ] ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newX = (state.piece[ i ][ 1 ] - yOrigin) + xOrigin + xCorrection;
                newY = yOrigin - (state.piece[ i ][ 0 ] - xOrigin) + yCorrection;

                state.piece[ i ][ 0 ] = newX;
                state.piece[ i ][ 1 ] = newY;
            }
        }

    }

    /**
     * Inverse of rotateAboutZ: x' = xO - (y - yO), y' = yO + (x - xO).
     */
    private void rotateAboutZReverse() {

        int xOrigin = averageCoord(0);
        int yOrigin = averageCoord(1);

        int newX, newY, xCorrection = 0, yCorrection = 0;

        for (int i = 0; i < state.piece.length; i++) {

            newX = xOrigin - (state.piece[ i ][ 1 ] - yOrigin);
            newY = (state.piece[ i ][ 0 ] - xOrigin) + yOrigin;

            if (newX < 0) {

                xCorrection = Math.max(xCorrection, -newX);
            }

            if (newX >= state.board.length) {

                xCorrection = Math.min(xCorrection, (state.board.length - 1) - newX);
            }

            if (newY < 0) {

                yCorrection = Math.max(yCorrection, -newY);
            }

            if (newY >= state.board.length) {

                yCorrection = Math.min(yCorrection, (state.board.length - 1) - newY);
            }
        }

        boolean noBoxes = true;

        for (int i = 0; i < state.piece.length; i++) {

            newX = xOrigin - (state.piece[ i ][ 1 ] - yOrigin) + xCorrection;
            newY = (state.piece[ i ][ 0 ] - xOrigin) + yOrigin + yCorrection;

            if (state.board[ newX ][ newY ][ state.piece[ i ][ 2 ] ]) {

                noBoxes = false;
            }
        }

        if (noBoxes) {

            for (int i = 0; i < state.piece.length; i++) {

                newX = xOrigin - (state.piece[ i ][ 1 ] - yOrigin) + xCorrection;
                newY = (state.piece[ i ][ 0 ] - xOrigin) + yOrigin + yCorrection;

                state.piece[ i ][ 0 ] = newX;
                state.piece[ i ][ 1 ] = newY;
            }
        }
    }

    /**
     * Builds the pool with game-usage, sonification attributes and two streams; loadSounds picks
     * this path on API 21 and later, where SoundPool.Builder exists.
     */
    @TargetApi( 21 )
    protected void initSoundPoolApi21() {

        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(2)
                .build();
    }

    /**
     * Moves the piece one cell per 0.7-cell drag while the gesture's anchor lies on the piece's
     * on-screen box, which spans its x/y extent at the depth of its rounded mean z; 50 px cells
     * give a 35 px step. A step re-anchors at the finger even when the move is blocked, so later
     * checks in the same call see no distance. Leftward and rightward drags call moveLeft and
     * moveRight, upward moveUp, downward moveForward.
     */
    public void onDragMove( float touchX, float touchY ) {

        if (!isPlaying()) {

            return;
        }

        int xMin = state.board.length;
        int yMin = state.board.length;
        int xMax = 0;
        int yMax = 0;

        for (int x = 0; x < state.piece.length; x++) {

            xMin = Math.min(xMin, state.piece[ x ][ 0 ]);
            yMin = Math.min(yMin, state.piece[ x ][ 1 ]);

            xMax = Math.max(xMax, state.piece[ x ][ 0 ]);
            yMax = Math.max(yMax, state.piece[ x ][ 1 ]);

        }

        int depthInset = 0;

        for (int i = 0; i < 9 - averageCoord(2); i++) {

            depthInset += cellInsets[ i ];

        }

        int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInset * 2)) / state.board.length;
        int boxActualLeft = boardBounds[ 0 ] + depthInset + (xMin * cellSize);
        int boxActualRight = boardBounds[ 0 ] + depthInset + ((xMax + 1) * cellSize);
        int boxActualTop = boardBounds[ 1 ] + depthInset + (yMin * cellSize);
        int boxActualBottom = boardBounds[ 1 ] + depthInset + ((yMax + 1) * cellSize);

        int distanceRightLeft = (int) (Math.round(cellSize * .7));
        int distanceUpDown = (int) (Math.round(cellSize * .7));

        // The zone is taken from the anchor, not the current point, so the drag keeps working
        // after the finger leaves the box.
        int zone = touchZone(this.touchX, this.touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom);

        if (zone == 3) {

            if (this.touchX - touchX >= distanceRightLeft) {

                moved = true;
                moveLeft();
                this.touchX = touchX;
                this.touchY = touchY;

            }

            if (touchX - this.touchX >= distanceRightLeft) {

                moved = true;
                moveRight();
                this.touchX = touchX;
                this.touchY = touchY;

            }

            if (this.touchY - touchY >= distanceUpDown) {

                moved = true;
                moveUp();
                this.touchX = touchX;
                this.touchY = touchY;

            }

            if (touchY - this.touchY >= distanceUpDown) {

                moved = true;
                moveForward();
                this.touchX = touchX;
                this.touchY = touchY;

            }
        }
    }

    /**
     * Reads the display size, decodes the bitmaps, builds the first layout rects with the same
     * formulas as drawBorders and loads the sounds. draw and onTouch need the paint, bitmaps,
     * rects and sound pool this sets up.
     */
    public void initialize( Context context ) {

        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        width = size.x;
        height = size.y;


        paint = new Paint();
        helpBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.help_new);
        soundOnBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.soundon);
        soundOffBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.soundoff);

        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        sidebarRect = new Rect(2, 2, height / 12, height - 3);
        infoRect = new Rect(sidebarRect.right, 0, width - (height / 2), height);
        controlRect = new Rect(infoRect.right, (height - width) + infoRect.right, width, height);


        neonHorizontal = BitmapFactory.decodeResource(context.getResources(), R.drawable.neonh);
        neonVertical = BitmapFactory.decodeResource(context.getResources(), R.drawable.neonv);

        loadSounds(context);
    }

    // This method executes the main drawing code.
    public void draw( Canvas canvas ) {

        // When the game is over, only a translucent black layer and centered Game Over text are
        // drawn and the board is not repainted. setColor(BLACK) carries full alpha, so the check
        // lowers it to 100; setColor(WHITE) then restores full alpha for the text.
        if (!isPlaying()) {

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);

            if (paint.getAlpha() == 255) {

                paint.setAlpha(100);
            }

            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(canvas.getHeight() / 10);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Game Over", width / 2, height / 2, paint);
            return;
        }

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.f);

        canvas.drawColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // flattenToString gives infoRect's left, top, right and bottom as four space-separated
        // numbers, parsed into boardBounds below; the three panel draws between here and there
        // still see last frame's boardBounds.
        String bounds = infoRect.flattenToString();

        drawLevelLegend(canvas);

        drawHud(canvas);

        drawNextPiece(canvas);

        for (int i = 0; i < 4; i++) {

            boardBounds[ i ] = Integer.parseInt(bounds.split(" ")[ i ]);
        }

        // Board side is the larger of the panel's width and height, each rounded down to a
        // multiple of the board size so cells divide it evenly. A 1290 x 1080 panel with size 6
        // gives 1290, a square taller than the screen, whose top centerOffset then places.
        int targetLength = Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) / state.board[ 0 ].length * state.board[ 0 ].length;
        targetLength = Math.max(targetLength, (boardBounds[ 3 ] - boardBounds[ 1 ]) / state.board[ 0 ].length * state.board[ 0 ].length);

        boardBounds[ 1 ] = (centerOffset(targetLength));
        boardBounds[ 3 ] = boardBounds[ 1 ] + targetLength;
        boardBounds[ 2 ] = boardBounds[ 0 ] + targetLength;

        Rect boardRect = new Rect(boardBounds[ 0 ], boardBounds[ 1 ], boardBounds[ 2 ], boardBounds[ 3 ]);

        float centerX = boardRect.centerX();
        float centerY = boardRect.centerY();

        // lineStep is one cell of the mouth; lines run from each cell boundary on all four edges
        // to the center, and the line after the loop adds the bottom-right corner the loop's range
        // leaves out.
        int lineStep = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ])) / state.board[ 0 ].length;

        for (int x = 0; x < state.board[ 0 ].length; x++) {

            int dimension = lineStep * x;

            canvas.drawLine(boardBounds[ 0 ] + dimension, boardBounds[ 1 ], centerX, centerY, paint);
            canvas.drawLine(boardBounds[ 0 ] + dimension, boardBounds[ 3 ], centerX, centerY, paint);
            canvas.drawLine(boardBounds[ 0 ], boardBounds[ 1 ] + dimension, centerX, centerY, paint);
            canvas.drawLine(boardBounds[ 2 ], boardBounds[ 1 ] + dimension, centerX, centerY, paint);
        }

        canvas.drawLine(boardBounds[ 2 ], boardBounds[ 3 ], boardRect.centerX(), boardRect.centerY(), paint);

        // Each layer's inset keeps the next square's side a multiple of the board size, since the
        // new side is 2 * size * ceil(...) minus the old side. With side 600, size 6 and depth 10:
        // divisions 20, divisor 30, (600 - 40) / 6 = 93.3 rounds up to 94, inset 600 - 564 = 36,
        // leaving 528 = 6 * 88; next inset 30, leaving 468.
        int divisions = (boardRect.width() / 3) / state.board[ 0 ][ 0 ].length;
        float divisor = boardRect.width() / divisions;

        canvas.drawRect(boardRect, paint);

        for (int x = 0; x < state.board[ 0 ][ 0 ].length; x++) {

            int inset = (int) (boardRect.width() - (state.board.length * Math.ceil((boardRect.width() - (boardRect.width() / divisor) * 2) / state.board.length)));
            cellInsets[ x ] = inset;
            boardRect.inset(inset, inset);
            canvas.drawRect(boardRect, paint);
        }

        // The innermost square left by the insets is the floor under layer 0; it is filled black
        // and then ruled into cells.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);

        canvas.drawRect(boardRect, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);

        String cellString = boardRect.flattenToString();

        for (int j = 0; j < 4; j++) {

            cellBounds[ j ] = Integer.parseInt(cellString.split(" ")[ j ]);
        }

        // The integer division happens before the result becomes a float, so any remainder is
        // dropped from the grid step.
        float stepValue = (cellBounds[ 2 ] - cellBounds[ 0 ]) / state.board[ 0 ].length;

        for (int cellStep = 1; cellStep < state.board[ 0 ].length; cellStep++) {

            canvas.drawLine(cellBounds[ 0 ] + (cellStep * stepValue), cellBounds[ 1 ], cellBounds[ 0 ] + (cellStep * stepValue), cellBounds[ 3 ], paint);
            canvas.drawLine(cellBounds[ 0 ], cellBounds[ 1 ] + (cellStep * stepValue), cellBounds[ 2 ], cellBounds[ 1 ] + (cellStep * stepValue), paint);
        }

        // Highest filled layer in any column the piece occupies, or -1 if those columns are empty;
        // the shadow goes on that layer's near face, or on the floor when -1, where all ten insets
        // are summed. One depth is used for every shadow cell.
        int highZ = -1;

        for (int i = 0; i < state.piece.length; i++) {

            for (int z = 0; z < state.board[ 0 ][ 0 ].length; z++) {

                if (state.board[ state.piece[ i ][ 0 ] ][ state.piece[ i ][ 1 ] ][ z ]) {

                    highZ = Math.max(highZ, z);
                }
            }
        }

        // Every board column under a piece cell gets a grey square with a white outline at that
        // depth.
        for (int shadowX = 0; shadowX < state.board.length; shadowX++) {

            for (int shadowY = 0; shadowY < state.board[ 0 ].length; shadowY++) {

                boolean activeCell = false;

                for (int h = 0; h < state.piece.length; h++) {

                    if (state.piece[ h ][ 0 ] == shadowX && state.piece[ h ][ 1 ] == shadowY) {

                        activeCell = true;
                    }
                }

                if (activeCell) {

                    paint.setStrokeWidth(1.f);
                    paint.setStyle(Paint.Style.FILL);

                    paint.setColor(Color.GRAY);
                    paint.setAlpha(155);

                    // Compute box dimensions

                    int depthInsetValue = 0;

                    for (int i = 0; i < 9 - highZ; i++) {

                        depthInsetValue += cellInsets[ i ];

                    }

                    int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInsetValue * 2)) / state.board.length;
                    float leftValue = boardBounds[ 0 ] + depthInsetValue + (cellSize * shadowX);
                    float topValue = boardBounds[ 1 ] + depthInsetValue + (cellSize * shadowY);
                    float rightValue = leftValue + cellSize;
                    float bottomValue = topValue + cellSize;

                    canvas.drawRect(leftValue, topValue, rightValue, bottomValue, paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.WHITE);
                    paint.setAlpha(200);

                    canvas.drawRect(leftValue, topValue, rightValue, bottomValue, paint);
                }
            }
        }

        // Layers go from the floor up, so nearer layers paint over deeper ones. Within a layer,
        // the loops cover the first half (rounded up) of each axis and mirror each cell into the
        // other quadrants, so cells are drawn from the walls toward the middle. The prime checks
        // keep the middle row or column on odd sizes from being drawn twice: with size 5, x = 2
        // mirrors to 2 and is drawn once.
        for (int z = 0; z < state.board[ 0 ][ 0 ].length; z++) {

            // Loop over the board quadrant and fill in boxes

            for (int x = 0; x < (state.board.length / 2) + (state.board.length % 2); x++) {

                for (int y = 0; y < (state.board[ 0 ].length / 2) + (state.board.length % 2); y++) {

                    drawCell(canvas, x, y, z);

                    // Reflect the board to fill all quadrants

                    int xPrime = (state.board.length - 1) - x;
                    int yPrime = (state.board.length - 1) - y;

                    if (xPrime > x) {

                        drawCell(canvas, xPrime, y, z);

                    }

                    if (yPrime > y) {

                        drawCell(canvas, x, yPrime, z);
                    }

                    if (xPrime > x && yPrime > y) {

                        drawCell(canvas, xPrime, yPrime, z);

                    }
                }
            }

        }
        // Borders go over the board, and the active piece comes last so its wireframe stays on top
        // of the strips.
        drawBorders(canvas);
        drawActivePiece(canvas);
    }

    /**
     * Attaches the shared GameState. A zero score is treated as a new game: playing is set, the
     * level comes from startLevel and a fresh board is allocated; otherwise the stored board,
     * pieces and times are kept. A missing next piece respawns both pieces, and a missing current
     * piece promotes the next one.
     */
    public void bindGame( GameState state ) {

        this.state = state;

        int size = this.state.boardSize();

        cellInsets[ 10 ] = 0;

        if (this.state.score == 0) {

            this.state.playing = true;

            this.state.piece = null;
            this.state.nextPiece = null;

            this.state.board = null;
            this.state.level = this.state.startLevel();

            this.state.score = 0;
            this.state.startTime = 0;
            this.lastDropTime = 0;
            // The depth of 10 matches the ten COLORS entries and the 9 and 10 in the inset sums.
            this.state.board = new boolean[ size ][ size ][ 10 ];
        }

        // A kept game with a start time keeps its clock; only a zero start time is replaced with
        // now.
        if (this.state.startTime == 0) {

            this.state.startTime = System.currentTimeMillis();
        }

        if (this.state.nextPiece == null) {

            spawnPiece();
        }
        else if (this.state.piece == null) {

            spawnNextPiece();
        }

    }

    /**
     * Path for releases before API 21: the constructor takes two streams on the music stream with
     * quality 0.
     */
    protected void initSoundPoolLegacy() {

        soundPool = new SoundPool(
                2,                      // max simultaneous streams
                AudioManager.STREAM_MUSIC, // stream type
                0);                     // quality

    }

    /**
     * Handles a touch-down. While the game is over it may offer a rating dialog; while playing it
     * checks the sound button, then the control grid, then the board panel, so a point in more
     * than one goes to the first.
     */
    public void onTouch( float touchX, float touchY ) {

        if (!isPlaying()) {

            if (showRatePrompt) {

                Random rand = new Random();

                // n runs from 0 to 99 and the test accepts 0 to 25, so about 26 touches in 100
                // open the dialog, every time until Cancel clears showRatePrompt.
                int n = rand.nextInt(100);

                if (n <= 25) {

                    final AlertDialog.Builder rateDialog = new AlertDialog.Builder(this.context);

                    rateDialog.setTitle("Please Rate this app in the Google Play Store");

                    rateDialog.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                    final String appPackageName = context.getPackageName();
                                    // Tries the store app's market URI first and falls back to the
                                    // web page when no activity can handle it.
                                    try {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    }
                                    catch (ActivityNotFoundException anfe) {
                                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            });

                    rateDialog.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {
                                    showRatePrompt = false;
                                }
                            });

                    rateDialog.create().show();
                }
            }
        }
        else {
            // soundButtonRect is first set in drawHud, so a touch before the first frame finds no
            // sound button yet.
            if (soundButtonRect != null && soundButtonRect.contains((int) touchX, (int) touchY)) {
                // Only flips the flag; playSound reads it on each call, so the change applies to
                // the next sound.
                state.soundOn = !state.soundOn;


            } else if (controlRect.contains((int) touchX, (int) touchY)) {

                // Determine display quadrant

                int xQuadrant, yQuadrant, row, column;

                // controlRect is square, so one third serves both axes. The cell (x, y) is
                // numbered (x + y)(x + y + 1) / 2 + y, giving 0, 1, 3 across the top row, 2, 4, 7
                // in the middle and 5, 8, 12 at the bottom; the center, 4, is the hard drop.
                int third = controlRect.width() / 3;

                touchX = touchX - controlRect.left;
                touchY = touchY - controlRect.top;

                xQuadrant = (int) touchX / third;
                yQuadrant = (int) touchY / third;

                column = xQuadrant + yQuadrant;
                row = yQuadrant;

                int sequence = row + (column * (column + 1) / 2);

                activeButton = sequence;

                switch (sequence) {
                    case 0:
                        rotateAboutZ();
                        break;
                    case 1:
                        rotateAboutXReverse();
                        break;
                    case 2:
                        rotateAboutY();
                        break;
                    case 3:
                        rotateAboutZReverse();
                        break;
                    case 4:
                        hardDrop();
                        break;
                    case 5:
                        rotateAboutZReverse();
                        break;
                    case 7:
                        rotateAboutYReverse();
                        break;
                    case 8:
                        rotateAboutX();
                        break;
                    case 12:
                        rotateAboutZ();
                        break;
                    // Other values arise when the width is not a multiple of three and a touch
                    // lands in the leftover pixels: width 301 gives third 100, and offset 300
                    // gives xQuadrant 3 and number 6. Returning here leaves moved as it was.
                    default:
                        return;
                }

                // Marks the touch as handled so the following onSwipe treats it as neither a swipe
                // nor a tap.
                moved = true;
            }
            else if (infoRect.contains((int) touchX, (int) touchY)) {

                // Starts a gesture: clears moved and anchors the point for onDragMove and onSwipe.
                moved = false;
                this.touchX = touchX;
                this.touchY = touchY;

                int xMin = state.board.length;
                int yMin = state.board.length;
                int xMax = 0;
                int yMax = 0;

                for (int x = 0; x < state.piece.length; x++) {

                    xMin = Math.min(xMin, state.piece[ x ][ 0 ]);
                    yMin = Math.min(yMin, state.piece[ x ][ 1 ]);

                    xMax = Math.max(xMax, state.piece[ x ][ 0 ]);
                    yMax = Math.max(yMax, state.piece[ x ][ 1 ]);

                }

                int depthInset = 0;

                for (int i = 0; i < 9 - averageCoord(2); i++) {

                    depthInset += cellInsets[ i ];

                }

                int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInset * 2)) / state.board.length;
                int boxActualLeft = boardBounds[ 0 ] + depthInset + (cellSize * xMin);
                int boxActualRight = boardBounds[ 0 ] + depthInset + ((xMax + 1) * cellSize);
                int boxActualTop = boardBounds[ 1 ] + depthInset + (yMin * cellSize);
                int boxActualBottom = boardBounds[ 1 ] + depthInset + ((yMax + 1) * cellSize);
            }
        }
    }

    /**
     * Creates the pool for the running API level, then loads the five sounds in the order
     * playSound's indices expect, each with load priority 1.
     */
    protected void loadSounds( Context context ) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initSoundPoolApi21();
        }
        else {
            initSoundPoolLegacy();
        }
        this.soundIds[ 0 ] = this.soundPool.load(context, R.raw.place, 1);
        this.soundIds[ 1 ] = this.soundPool.load(context, R.raw.levelup, 1);
        this.soundIds[ 2 ] = this.soundPool.load(context, R.raw.delete, 1);
        this.soundIds[ 3 ] = this.soundPool.load(context, R.raw.delete2, 1);
        this.soundIds[ 4 ] = this.soundPool.load(context, R.raw.empty, 1);
    }

    /**
     * Resolves a gesture from its anchor to the given point, unless a drag step or button already
     * handled it. A move of at least 0.7 cell on either axis is a swipe: the larger axis (vertical
     * on a tie) and its sign pick a table, and where the gesture began relative to the piece's box
     * picks the rotation. Shorter moves are taps, and a second tap inside the box under 500 ms
     * after the previous call hard-drops.
     */
    public void onSwipe( float touchX, float touchY ) {

        if (!isPlaying()) {

            return;
        }

        if (moved) {

            return;
        }

        // A positive deltaX means the point is left of the anchor, a positive deltaY that it is
        // above it.
        float deltaX = this.touchX - touchX;
        float deltaY = this.touchY - touchY;


        int xMin = state.board.length;
        int yMin = state.board.length;
        int xMax = 0;
        int yMax = 0;

        for (int x = 0; x < state.piece.length; x++) {

            xMin = Math.min(xMin, state.piece[ x ][ 0 ]);
            yMin = Math.min(yMin, state.piece[ x ][ 1 ]);

            xMax = Math.max(xMax, state.piece[ x ][ 0 ]);
            yMax = Math.max(yMax, state.piece[ x ][ 1 ]);
        }

        int depthInset = 0;

        for (int i = 0; i < 9 - averageCoord(2); i++) {

            depthInset += cellInsets[ i ];

        }

        int cellSize = (Math.abs(boardBounds[ 2 ] - boardBounds[ 0 ]) - (depthInset * 2)) / state.board.length;
        // The hit box is widened by a third of a cell on every side, so a swipe or tap just
        // outside the drawn piece still counts.
        float scale = cellSize / 3.0f;
        int boxActualLeft = (int) ((boardBounds[ 0 ] + depthInset + (cellSize * xMin)) - scale);
        int boxActualRight = (int) (boardBounds[ 0 ] + depthInset + ((xMax + 1) * cellSize) + scale);
        int boxActualTop = (int) ((boardBounds[ 1 ] + depthInset + (cellSize * yMin)) - scale);
        int boxActualBottom = (int) (boardBounds[ 1 ] + depthInset + ((yMax + 1) * cellSize) + scale);

        int distanceRightLeft = (int) (Math.round(cellSize * .7));

        if (Math.abs(deltaX) >= distanceRightLeft || Math.abs(deltaY) >= distanceRightLeft) {

            int zone;

            if (Math.abs(deltaX) > Math.abs(deltaY)) {

                if (deltaX > 0) {

                    zone = touchZone(this.touchX, this.touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom);

                    // Leftward swipe: begun right of the box it turns about Y in reverse, above
                    // the box about Z, below about Z in reverse; begun left of it, it does
                    // nothing.
                    switch (zone) {

                        case 1:
                            break;
                        case 2:
                            rotateAboutYReverse();
                            break;
                        case 4:
                            rotateAboutZ();
                            break;
                        case 5:
                            rotateAboutZReverse();
                            break;
                    }

                }
                else {

                    zone = touchZone(this.touchX, this.touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom);

                    // Rightward swipe: begun left of the box it turns about Y, above about Z in
                    // reverse, below about Z; begun right of it, it does nothing.
                    switch (zone) {

                        case 1:
                            rotateAboutY();
                            break;
                        case 2:
                            break;
                        case 4:
                            rotateAboutZReverse();
                            break;
                        case 5:
                            rotateAboutZ();
                            break;
                    }
                }
            }
            else {

                if (deltaY > 0) {

                    zone = touchZone(this.touchX, this.touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom);

                    // Upward swipe: begun left of the box it turns about Z in reverse, right of it
                    // about Z, below it about X; inside or above, it does nothing.
                    switch (zone) {

                        case 1:
                            rotateAboutZReverse();
                            break;
                        case 2:
                            rotateAboutZ();
                            break;
                        case 3:
                            break;
                        case 4:
                            break;
                        case 5:
                            rotateAboutX();
                            break;
                    }

                }
                else {

                    zone = touchZone(this.touchX, this.touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom);

                    // Downward swipe: begun left of the box it turns about Z, right of it about Z
                    // in reverse, above it about X in reverse; inside, and zone 5 here, do
                    // nothing.
                    switch (zone) {

                        case 1:
                            rotateAboutZ();
                            break;
                        case 2:
                            rotateAboutZReverse();
                            break;
                        case 3:
                            break;
                        case 4:
                            rotateAboutXReverse();
                            break;
                    }
                }
            }

            // A swipe breaks any tap sequence, so the next quick tap needs a partner before it can
            // drop.
            tapHandled = false;
        }
        else if (((System.currentTimeMillis() - lastTouchTime) < 500) && touchZone(touchX, touchY, boxActualLeft, boxActualRight, boxActualTop, boxActualBottom) == 3 && !tapHandled) {

            // The tap test uses the given point, not the anchor, and needs tapHandled clear, so a
            // third quick tap does not drop the next piece too.
            hardDrop();

            tapHandled = true;
        }

        else {

            tapHandled = false;
        }

        // Updated on every call that gets past the early returns, swipe or tap, so the 500 ms
        // window always counts from the latest one.
        lastTouchTime = System.currentTimeMillis();
    }
}
