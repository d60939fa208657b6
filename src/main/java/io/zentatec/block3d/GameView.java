package io.zentatec.block3d;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Owns the drawing surface and hands its readiness, size and touch input to a GameThread.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback{
    private int width, height;
    private boolean surfaceReady;

    private final SurfaceHolder holder;
    private GameThread thread;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface
        holder = getHolder();
        holder.setFormat(PixelFormat.OPAQUE);
        holder.addCallback(this);

        setFocusable(true); // make sure we get the events
    }

    private void stopThread() {
        if (thread != null) {
            // we have to tell thread to shut down & wait for it to finish, or else
            // it might touch the Surface after we return and explode
            boolean retry = true;
            thread.setRunning(false);
            while (retry) {
                try {
                    thread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    // we will try it again and again...
                }
            }
        }
    }

    private void pushSurfaceState() {
        if (this.thread != null) {
            thread.setSurfaceReady(this.surfaceReady);
        }
    }

    public GameThread getThread() {
        // A Thread cannot be started twice, so a finished thread is replaced by a new one that
        // first gets the current surface state and size.
        if ((this.thread == null) || (!this.thread.isAlive())) {
            this.thread = new GameThread(this.getHolder(), getContext());
            pushSurfaceState();
            // The size is passed on only after surfaceChanged has given nonzero dimensions.
            if ((this.height > 0) && (this.width > 0)) {
                this.thread.setSize(this.width, this.height);
            }
        }
        return this.thread;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Touch handling locks the same holder the render loop draws under, so input never changes
        // the board mid-frame.
        synchronized (holder) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // This assumes getThread has already run; a touch before that finds no thread.
                    this.thread.onTouchDown(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.thread.onTouchMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    this.thread.onTouchUp(x,y);
                    this.performClick();
                    break;
                default:
                    // Returning false for other actions leaves them to the rest of the view
                    // system.
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (!hasWindowFocus) {
            if (this.thread != null) {
                thread.pause();
            }
        } else {
            if (this.thread != null) {
                thread.unpause();
            }
        }
    }

    @Override
    public boolean performClick() {
        // Calls the super implementation, which generates an AccessibilityEvent
        // and calls the onClick() listener on the view, if any
        return super.performClick();
    }


    /* Callback invoked when the surface dimensions change. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.width = width;
        this.height = height;
        // The thread may not exist yet if the surface changes before getThread is called.
        thread.setSize(width, height);
    }

    /**
     * Callback invoked when the Surface has been created and is ready to be
     * used.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // If the thread exists already, it starts drawing once it sees the ready flag; a thread
        // made later picks the flag up in getThread.
        pushSurfaceState();
        if (! hasFocus()) {
            requestFocusFromTouch();
        }
    }

    /*
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // we have to tell thread to shut down & wait for it to finish, or else
        // it might touch the Surface after we return and explode
        surfaceReady = false;
        // The flag is cleared before the join so a running loop stops drawing right away.
        pushSurfaceState();
        stopThread();
    }
}
