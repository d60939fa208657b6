package io.zentatec.block3d;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * controls the thread and invokes the rendering
 */
public class GameThread extends Thread {

    /**
     * These flags are written from the UI thread and read in run without a shared lock, so they
     * are volatile for run to see each change.
     */
    private volatile boolean running, paused, surfaceReady;
    private int width, height;

    private final SurfaceHolder holder;
    private final Context context;
    private GameState gameState;

    private BoardView renderer;

    private void drawFrame(Canvas canvas) {
        renderer.draw(canvas);
    }

    private void createRenderer() {
        renderer = new BoardView();
        renderer.initialize(context);
    }

    public GameThread(SurfaceHolder holder, Context context) {
        this.holder = holder;
        this.context = context;
        this.gameState = new GameState();
        createRenderer();
    }

    public GameState getGameState() { return this.gameState;    }

    public void onTouchMove(float x, float y) {
        this.renderer.onDragMove(x,y);
    }

    public void setSize(int width, int height) {
        synchronized (holder) {
            // Both width and height must differ for the new size to be stored; a change to only
            // one is ignored.
            if ((width != this.width) && (height != this.height)) {
                this.width = width;
                this.height = height;
            }
        }
    }

    public void setGameState(GameState gameState) {
        this.gameState = gameState;
        // The renderer is rebound so that drawing and touch use the new state object.
        this.renderer.bindGame(this.gameState);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void pause() {
        synchronized(holder){
            this.paused = true;
        }
    }

    public void onTouchDown(float x, float y) {
        this.renderer.onTouch(x,y);
    }

    public void setSurfaceReady(boolean ready) {
        this.surfaceReady = ready;
    }

    public void unpause() {
        synchronized(holder){
            this.paused = false;
        }
    }

    public void onTouchUp(float x, float y) {
        this.renderer.onSwipe(x,y);
    }

    @Override
    public void run() {
        // wait for precondition: surface created and this thread running
        while (!surfaceReady && running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // start simulation loop
        while (running) {
            // check for paused action
            while ( paused && running ) {
                //Sleep for 100ms and check state of boolean 'paused' again later
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //Not important
                }
            }

            Canvas c = null;
            long t0 = System.currentTimeMillis();
            try {
                // Lock the surface and obtain a new canvas
                synchronized (holder) {
                    // lockCanvas can return null once the surface is gone; drawing is then skipped
                    // because surfaceReady is false.
                    c = holder.lockCanvas();
                    if (surfaceReady) {
                        drawFrame(c); // draw into canvas
                    }
                }
            } catch (Throwable t) {
                // Errors while drawing end the thread; the finally block still unlocks the canvas
                // first.
                throw new RuntimeException(t);
            } finally {
                // Make sure we really do unlock the canvas.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // wait for next cycle
            long timewait = 100 - (System.currentTimeMillis() - t0);
            try {
                if(timewait > 0) {
                    Thread.sleep(timewait);
                } else {
                    Thread.sleep(10);
                }
            } catch (Exception e) {
            }
        }
    }
}
