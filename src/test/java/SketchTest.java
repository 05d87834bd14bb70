import static org.junit.Assert.assertTrue;

import com.codeminders.hidapi.HIDDevice;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the real sketch, with the board stand-in, and drives it through its own event queue. */
public abstract class SketchTest {
    flipbookHost sketch;

    /** A board that also keeps every report the sketch sends it. */
    static class RecordingBoard extends HIDDevice {
        final List<String> sent = new ArrayList<String>();

        public int sendFeatureReport(byte[] data) throws IOException {
            int end = 1;
            while (data[end] != 0) end++;
            sent.add(new String(data, 1, end - 1));
            return super.sendFeatureReport(data);
        }
    }

    @Before
    public void startSketch() {
        sketch = new flipbookHost();
        sketch.DEBUG = false;
        PApplet.runSketch(new String[] {"flipbookHost"}, sketch);
        frames(3);
    }

    @After
    public void stopSketch() {
        sketch.dispose();
        sketch.frame.dispose();
    }

    /** Waits until the sketch has drawn n more frames, and so has handled what was posted. */
    void frames(int n) {
        int end = sketch.frameCount + n;
        long deadline = System.currentTimeMillis() + 60000;
        while (sketch.frameCount < end) {
            assertTrue("sketch stalled", System.currentTimeMillis() < deadline);
            sleep(20);
        }
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the mouse there, lets draw() see it, then posts a press, release and click. */
    void post(int x, int y, int button) {
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, y, 0, 0));
        frames(2);
        for (int action : new int[] {MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK}) {
            sketch.postEvent(new MouseEvent(null, 0, action, 0, x, y, button, 1));
        }
    }

    void click(int x, int y, int button) {
        post(x, y, button);
        frames(2);
    }

    void click(int x, int y) {
        click(x, y, PApplet.LEFT);
    }

    void postKey(char key, int keyCode) {
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, keyCode));
    }

    void key(char key, int keyCode) {
        postKey(key, keyCode);
        frames(2);
    }

    void type(String text) {
        for (char c : text.toCharArray()) key(c, c);
    }

    /** Answers the file chooser that the sketch opens with the given file. */
    void choose(File file) {
        for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; ) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeLater(() -> {
                        chooser.setSelectedFile(file);
                        chooser.approveSelection();
                    });
                    frames(2);
                    return;
                }
            }
            sleep(50);
        }
        throw new AssertionError("no file chooser");
    }

    /** Clicks Connect, then puts a recording board in place of the stand-in's. */
    RecordingBoard connect() {
        click(450, 400);
        RecordingBoard board = new RecordingBoard();
        sketch.device = board;
        return board;
    }

    /** The centre of pixel (x, y) of the grid. */
    int pixelX(int x) {
        return sketch.PIXELGRID_STARTX + x * (sketch.PIXELSIZE + sketch.PIXELGAP) + sketch.PIXELSIZE / 2;
    }

    int pixelY(int y) {
        return sketch.PIXELGRID_STARTY + y * (sketch.PIXELSIZE + sketch.PIXELGAP) + sketch.PIXELSIZE / 2;
    }
}
