package io.zentatec.block3d;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one game: the board of stage x stage x 10 cells, the falling and the next piece,
 * the score and level, and the highscore tables that GameActivity keeps in the preferences.
 */
public class GameState {

    /**
     * Piece templates, each block {x, y, z}: flat shapes lying in the top layer, z = 9, within x
     * and y 0..3 so that every one fits the 4x4 board.
     */
    static final int[][][] SHAPES = {
            { { 0, 0, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 2, 0, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 0, 1, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 0, 1, 9 }, { 1, 1, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 2, 0, 9 }, { 3, 0, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 2, 0, 9 }, { 1, 1, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 2, 0, 9 }, { 0, 1, 9 } },
            { { 0, 0, 9 }, { 1, 0, 9 }, { 1, 1, 9 }, { 2, 1, 9 } } };

    /**
     * Indexed [x][y][z]; z runs 0..9, pieces start in layer 9 and lock on reaching layer 0 or a
     * filled cell.
     */
    boolean[][][] board;
    int[][] piece, nextPiece;
    /**
     * stage is the board edge and must be 4, 5 or 6, since reset() takes highscore row stage - 4
     * from a string of three rows.
     */
    int score, level = 1, levelUps, stage = 5;
    long startTime;
    boolean playing, soundOn = true;
    /**
     * Three rows of three, "a,b,c;d,e,f;g,h,i": row = board edge - 4, rank 1 first; points and
     * whole seconds, "0" for an empty slot.
     */
    String highscores = "0,0,0;0,0,0;0,0,0", highscoreTimes = "0,0,0;0,0,0;0,0,0";

    int boardSize() {
        return stage;
    }

    /**
     * The level the game began at: each level up raises level and levelUps together.
     */
    int startLevel() {
        // Example: a game begun at level 2 that levelled up once has level 3 and levelUps 1,
        // giving 2.
        return level - levelUps;
    }

    /**
     * Ends the game. Its score and elapsed whole seconds take their rank in this board size's
     * highscore row when the score beats one of the three; the lower ranks move down and the last
     * drops out. Then score, level and level-ups start over, so the next bindGame starts a new
     * game. Board and pieces stay for the frame that shows the end.
     */
    void reset() {
        // Stage 4 to 6 gives row 0 to 2; any other stage would index past the three rows.
        int row = stage - 4;
        String[] scoreRows = highscores.split(";"), timeRows = highscoreTimes.split(";");
        String[] scores = scoreRows[row].split(","), times = timeRows[row].split(",");

        // The comparison is strict, so a tie never displaces a stored score, and a score of 0
        // never enters over a "0" slot.
        for (int rank = 0; rank < scores.length; rank++) {
            // A slot that does not parse as an int throws NumberFormatException here.
            if (score > Integer.parseInt(scores[rank])) {
                // Shifting from the bottom up copies each entry before it is overwritten:
                // 300,200,100 with 250 becomes 300,250,200.
                for (int lower = scores.length - 1; lower > rank; lower--) {
                    scores[lower] = scores[lower - 1];
                    times[lower] = times[lower - 1];
                }
                scores[rank] = String.valueOf(score);
                // Integer division truncates, so 42.5 seconds is stored as 42.
                times[rank] = String.valueOf((System.currentTimeMillis() - startTime) / 1000);
                break;
            }
        }
        scoreRows[row] = TextUtils.join(",", scores);
        timeRows[row] = TextUtils.join(",", times);
        highscores = TextUtils.join(";", scoreRows);
        highscoreTimes = TextUtils.join(";", timeRows);

        // This must run before levelUps is cleared, because startLevel() subtracts it.
        level = startLevel();
        levelUps = 0;
        score = 0;
    }

    /**
     * The game in progress as "stage,level,levelUps,score,startTime;filled cells;piece;next
     * piece", each cell as x,y,z.
     */
    @Override
    public String toString() {
        // Filled cells are listed in x, then y, then z order; an empty board leaves an empty field
        // between two semicolons.
        List<int[]> filled = new ArrayList<>();
        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[x].length; y++) {
                for (int z = 0; z < board[x][y].length; z++) {
                    if (board[x][y][z]) {
                        filled.add(new int[]{x, y, z});
                    }
                }
            }
        }
        // Example: "5,2,0,40,<startTime>;3,4,0;1,2,9;..." for one filled cell and a one-block
        // piece.
        return stage + "," + level + "," + levelUps + "," + score + "," + startTime + ";"
                + cells(filled.toArray(new int[0][])) + ";" + cells(piece) + ";" + cells(nextPiece);
    }

    private static String cells(int[][] cells) {
        StringBuilder s = new StringBuilder();
        for (int[] cell : cells) {
            // Every number is comma-separated, with no mark between cells, so a reader splits the
            // field into groups of three.
            s.append(s.length() == 0 ? "" : ",").append(cell[0]).append(',').append(cell[1]).append(',').append(cell[2]);
        }
        return s.toString();
    }
}
