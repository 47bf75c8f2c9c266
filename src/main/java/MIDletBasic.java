/*
 * Runs the app lifecycle: it creates the MainCanvas once, shows it, runs it on its own thread and
 * toggles the canvas's suspended flag on start and pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletBasic extends MIDlet {
    public static MIDletBasic instance;
    private MainCanvas canvas;

    public MIDletBasic() {
        instance = this;
    }

    public void startApp() {
        // startApp also runs on resume, so the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        canvas.suspended = false;
    }

    public void pauseApp() {
        if (canvas != null) {
            this.canvas.suspended = true;
            // Pausing also sets reloadRequested and stops the sound player.
            canvas.reloadRequested = true;
            if (this.canvas.soundPlayer != null) {
                try {
                    this.canvas.soundPlayer.stopAndReset();
                } catch (Exception e) {
                }
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stopSound();
        }
        // Once instance is cleared, ResourceUtils.getAppProperty returns null.
        if (instance != null) {
            instance = null;
        }
    }
}
