/*
 * Checks the game's rules by setting GameState fields on a 4x4 board and acting through
 * GameHarness swipes, pad presses and forced gravity steps, then reading the piece, the board, the
 * score, the level and the sounds played. The last test calls GameState.reset directly, without an
 * activity, to check how a score and its time enter the highscore table.
 */
package io.zentatec.block3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The rules under the game's jobs: moves, rotations, gravity, clears, levels and game over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
    /**
     * Stays null in the highscore test, which uses no activity, hence the null check in close.
     */
    private GameHarness game;

    @After
    public void close() {
        if (game != null) {
            game.close();
        }
    }

    /** Drags the single-block piece at x, y one step each way, returning it there after each. */
    private void dragEachWay(int x, int y, int[][] expected) {
        // Directions run left, right, up, down; expected holds the resulting block for each, in
        // that order, and the piece is put back at x, y before every drag.
        float step = game.cellSize() * 0.8f;
        float[][] ways = {{-step, 0}, {step, 0}, {0, -step}, {0, step}};
        for (int i = 0; i < 4; i++) {
            game.state.piece = new int[][]{{x, y, 9}};
            game.swipe(game.cell(x, y), ways[i][0], ways[i][1]);
            assertArrayEquals(expected[i], game.state.piece[0]);
        }
    }

    @Test
    public void movesStopAtEachWallAndAtFilledCells() {
        game = new GameHarness(4, 1);
        int[] corner = {0, 0, 9};
        // At corner 0, 0 left and up stay put while right and down move one cell; at 3, 3 the
        // reverse holds.
        dragEachWay(0, 0, new int[][]{corner, {1, 0, 9}, corner, {0, 1, 9}});
        int[] far = {3, 3, 9};
        dragEachWay(3, 3, new int[][]{{2, 3, 9}, far, {3, 2, 9}, far});

        // All four neighbours of 1, 1 in the top layer are filled, so no drag may move the block.
        game.state.board[0][1][9] = game.state.board[2][1][9] = true;
        game.state.board[1][0][9] = game.state.board[1][2][9] = true;
        int[] boxedIn = {1, 1, 9};
        dragEachWay(1, 1, new int[][]{boxedIn, boxedIn, boxedIn, boxedIn});
    }

    @Test
    public void rotationsBlockedByAFilledCellDoNothingAndOnesPastAWallAreShiftedInside() {
        game = new GameHarness(4, 1);
        // Pad 0, 0 would turn this pair onto 2, 2, 9, as in GameActivityTest; with that cell
        // filled the piece must stay as it was.
        game.state.board[2][2][9] = true;
        game.state.piece = new int[][]{{1, 1, 9}, {2, 1, 9}};
        game.pad(0, 0);
        assertArrayEquals(new int[][]{{1, 1, 9}, {2, 1, 9}}, game.state.piece);

        game.state.board[2][2][9] = false;
        game.state.piece = new int[][]{{0, 0, 9}, {1, 0, 9}, {2, 0, 9}, {3, 0, 9}};
        // Turned about its end, the four-long bar would stick out past the board; it must end up
        // inside along x 2, from y 3 down to 0.
        game.pad(2, 2);
        assertArrayEquals(new int[][]{{2, 3, 9}, {2, 2, 9}, {2, 1, 9}, {2, 0, 9}}, game.state.piece);

        game.state.piece = new int[][]{{1, 1, 9}, {1, 2, 9}};
        // Pad 1, 0 stands the pair up about x: {1,1,9},{1,2,9} becomes {1,2,9},{1,2,8}.
        game.pad(1, 0);
        assertArrayEquals(new int[][]{{1, 2, 9}, {1, 2, 8}}, game.state.piece);
    }

    @Test
    public void piecesLockOnAFilledCellAndAHardDropStopsAtTheHighestOne() {
        game = new GameHarness(4, 1);
        // Column 2, 2 is filled from z 0 to 3, so the block falls from z 5 to 4 and locks there on
        // the next step, and the stored next piece becomes the piece.
        for (int z = 0; z < 4; z++) {
            game.state.board[2][2][z] = true;
        }
        game.state.piece = new int[][]{{2, 2, 5}};
        game.gravityStep();
        assertArrayEquals(new int[]{2, 2, 4}, game.state.piece[0]);
        int[][] next = game.state.nextPiece;
        game.gravityStep();
        assertTrue(game.state.board[2][2][4]);
        assertArrayEquals(next, game.state.piece);

        game.state.piece = new int[][]{{1, 2, 9}, {2, 2, 9}};
        // The pair drops as a whole: the block over 2, 2 stops on the filled z 4, so both rest at
        // z 5 and 1, 2, 0 stays empty.
        game.pad(1, 1);
        assertTrue(game.state.board[1][2][5] && game.state.board[2][2][5]);
        assertFalse(game.state.board[1][2][0]);
    }

    @Test
    public void anEmptyingClearAndTwoLayersAtOnceSoundApartAndTheLevelRisesOnlyAtItsThresholdAndUpToTen() {
        game = new GameHarness(4, 1);
        game.fillLayerButCorner(0);
        game.state.piece = new int[][]{{0, 0, 9}};
        game.pad(1, 1);
        // A clear that leaves the board empty plays the empty sound instead of the delete one.
        assertTrue(game.played(R.raw.empty));
        assertFalse(game.played(R.raw.delete));

        game.state.score = 0;
        game.fillLayerButCorner(0);
        game.fillLayerButCorner(1);
        game.state.board[3][3][2] = game.state.board[3][3][3] = true;
        // The two-block column fills cell 0, 0 in both layers at once, and the blocks at 3, 3, 2
        // and 3, 3, 3 must fall to z 0 and 1.
        game.state.piece = new int[][]{{0, 0, 8}, {0, 0, 9}};
        game.pad(1, 1);
        // two layers of 16 cells: 2 * 2 / 2 * 16 points, then one for each block, each times 2 * level
        assertEquals(32 * 2 + 2 * 2, game.state.score);
        assertTrue(game.state.board[3][3][0] && game.state.board[3][3][1]);
        assertFalse(game.state.board[3][3][2] || game.state.board[3][3][3] || game.state.board[1][1][0]);
        assertTrue(game.played(R.raw.delete2));
        assertFalse(game.played(R.raw.levelup));

        game.fillLayerButCorner(0);
        game.state.score = 980;
        game.state.piece = new int[][]{{0, 0, 9}};
        game.pad(1, 1);
        // 980 + 16 + 2 = 998 stays under 1000, so the level stays at 1.
        assertEquals(998, game.state.score);
        assertEquals(1, game.state.level);

        game.state.level = 10;
        game.state.score = 1_000_000;
        game.state.piece = new int[][]{{0, 0, 9}};
        // Level 10 is the top: even a million points leave it there.
        game.pad(1, 1);
        assertEquals(10, game.state.level);
    }

    @Test
    public void gameOverKeepsTheStartLevelAndTheGameAfterItStartsAnew() {
        game = new GameHarness(4, 2);
        game.fillLayerButCorner(0);
        game.state.score = 1990;
        game.state.piece = new int[][]{{0, 0, 9}};
        // Starting at level 2, 1990 + 32 + 4 = 2026 raises the level to 3.
        game.pad(1, 1);
        assertEquals(3, game.state.level);

        game.endGame();
        // Game over brings the level back to the start level 2 and the score to zero.
        assertEquals(2, game.state.level);
        assertEquals(0, game.state.score);

        game.leave();
        // Coming back after a finished game must start a new game at level 2 on an empty board.
        game.comeBack();
        assertTrue(game.state.playing);
        assertEquals(2, game.state.level);
        for (boolean[][] column : game.state.board) {
            for (boolean[] cells : column) {
                for (boolean cell : cells) {
                    assertFalse(cell);
                }
            }
        }
    }

    private static void end(GameState state, int score, int seconds) {
        state.score = score;
        // The extra 500 ms keep the integer division in reset on the whole seconds despite the
        // time that passes before it runs: 42 s plus a few ms still gives 42.
        state.startTime = System.currentTimeMillis() - seconds * 1000L - 500;
        state.reset();
    }

    @Test
    public void highscoresTakeTheirRankAndTimeInTheirBoardsRow() {
        GameState state = new GameState();
        state.stage = 5;
        state.highscores = "9,0,0;300,200,100;9,0,0";
        state.highscoreTimes = "1,0,0;30,20,10;1,0,0";
        // Stage 5 uses the middle row; 250 beats 200 at rank 2, which moves down, and 100 drops
        // out.
        end(state, 250, 42);
        assertEquals("9,0,0;300,250,200;9,0,0", state.highscores);
        assertEquals("1,0,0;30,42,20;1,0,0", state.highscoreTimes);
        // 200 only equals rank 3, and a tie is not enough, so nothing changes.
        end(state, 200, 7);
        assertEquals("9,0,0;300,250,200;9,0,0", state.highscores);
        assertEquals("1,0,0;30,42,20;1,0,0", state.highscoreTimes);
        // 400 beats rank 1, so 300 and 250 move down with their times.
        end(state, 400, 99);
        assertEquals("9,0,0;400,300,250;9,0,0", state.highscores);
        assertEquals("1,0,0;99,30,42;1,0,0", state.highscoreTimes);
    }
}
