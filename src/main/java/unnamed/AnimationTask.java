package unnamed;

import java.util.TimerTask;

/**
 * Timer task that moves the loading label of a SlideshowCanvas on by one frame.
 */
public class AnimationTask extends TimerTask {

    private SlideshowCanvas canvas;

    public AnimationTask(SlideshowCanvas canvas) {

        this.canvas = canvas;
    }

    public void run() {

        canvas.advanceFrame();
    }
}
