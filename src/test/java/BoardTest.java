/*
 * Drives the sketch through posted mouse and key events, then checks its controls, its fields and
 * the reports that a RecordingBoard keeps. Each test gets a fresh sketch from SketchTest. In the
 * later tests connect() must come first, because it swaps in the RecordingBoard only after Connect
 * has been clicked, so reports sent before that swap are not recorded. The coordinates are fixed
 * screen points of the sketch's controls, so any change to the sketch's layout means changing
 * these numbers too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import g4p_controls.GAbstractControl;

import java.io.IOException;

import org.junit.Test;

/** Jobs 1, 2, 13 and 14: the start, Connect and Disconnect, and the animation kept on the board. */
public class BoardTest extends SketchTest {

    @Test
    public void startShowsTheControlsAndOnlyConnectAndTheSlidersRespond() {
        assertEquals(610, sketch.width);
        assertEquals(720, sketch.height);
        assertEquals("Frame: -- of --", sketch.lblFrameInfo.getText());
        assertTrue(sketch.imageColorSelector.width <= 165 && sketch.imageColorSelector.height <= 240);
        GAbstractControl[] disabled = {sketch.btnSaveAnimation, sketch.btnLoadAnimation, sketch.btnFillPixels,
            sketch.btnSaveToDevice, sketch.btnLoadFromDevice, sketch.btnAddFrame, sketch.btnDelFrame,
            sketch.btnNextFrame, sketch.btnPrevFrame, sketch.inputFrameTime, sketch.droplistFrameTone};
        for (GAbstractControl control : disabled) assertFalse(control.isEnabled());
        assertTrue(sketch.btnConnect.isEnabled() && sketch.sliderXBoards.isEnabled() && sketch.sliderYBoards.isEnabled());

        // Before connecting, a click on the grid's first pixel selects nothing, while the x slider
        // at (494, 635) still takes a click and sets two boards across.
        click(pixelX(0), pixelY(0));
        assertFalse(sketch.pixel_selected);
        click(494, 635);
        assertEquals(2, sketch.nBoardX);
    }

    @Test
    public void connectStartsAFreshAnimationAndDisconnectBlanksTheBoard() {
        click(494, 635);
        RecordingBoard board = connect();
        assertEquals("Disconnect", sketch.btnConnect.getText());
        assertTrue(sketch.btnSaveAnimation.isEnabled() && sketch.droplistFrameTone.isEnabled());
        assertEquals(1, sketch.nFrames);
        // Two boards across give 10 columns of 5 pixels, so the fresh animation takes the layout
        // chosen before Connect.
        assertEquals(10, sketch.colors.length);
        // colors is indexed [column][row][frame], and [9][6][0] is the last pixel of the 10 by 7
        // grid, black in the new frame.
        assertEquals(sketch.color(0), sketch.colors[9][6][0]);
        frames(1);
        assertEquals("Frame: 1 of 1", sketch.lblFrameInfo.getText());

        // The same point as Connect now disconnects.
        click(450, 400);
        assertNull(sketch.device);
        assertEquals("Connect", sketch.btnConnect.getText());
        assertFalse(sketch.btnSaveAnimation.isEnabled());
        // An 8-character report is one pixel: column and row digits, then three two-digit
        // channels, so an all-zero tail is a blanked pixel. The 70 is the 10 by 7 grid, and the
        // test expects five such reports for each pixel.
        assertEquals(70 * 5, board.sent.stream().filter(p -> p.length() == 8 && p.endsWith("000000")).count());
    }

    @Test
    public void anAnimationSavedToTheDeviceLoadsBack() {
        connect();
        // (150, 20) adds a frame, so frames 0 and 1 exist when (450, 540) saves to the board,
        // which stores the shown frame on each 'x' report.
        click(150, 20);
        sketch.colors[0][0][0] = sketch.color(255, 0, 0);
        sketch.colors[1][2][1] = sketch.color(0, 255, 0);
        sketch.times = new int[] {200, 300};
        sketch.tones = new int[] {5, 12};
        click(450, 540);
        // The layout moves to two across after the save, so the load must bring back the stored
        // one board across, with the slider and the pixel size.
        click(494, 635);
        assertEquals(2, sketch.nBoardX);

        click(450, 575);
        assertEquals(2, sketch.nFrames);
        assertEquals(1, sketch.nBoardX);
        assertEquals(1, sketch.sliderXBoards.getValueI());
        assertEquals(80, sketch.PIXELSIZE);
        // Red 255 goes to the board as 55 and comes back as 254.
        assertEquals(sketch.color(254, 0, 0), sketch.colors[0][0][0]);
        assertEquals(sketch.color(0, 254, 0), sketch.colors[1][2][1]);
        // Pixel (2, 1) was set only in frame 1, so frame 0 keeps it black.
        assertEquals(sketch.color(0), sketch.colors[1][2][0]);
        assertEquals(300, sketch.times[1]);
        assertEquals(5, sketch.tones[0]);
        assertEquals(12, sketch.tones[1]);
        // The sketch drops clicks within 50 ms of the load; the next one is taken.
        sleep(50);
        click(pixelX(0), pixelY(0));
        assertTrue(sketch.pixel_selected);
    }

    @Test
    public void aLoadFromDeviceEndsWhenTheBoardFailsOrFallsSilent() {
        connect();
        click(150, 20);
        click(150, 20);
        // The board sends the header of its one-frame animation, then fails.
        sketch.device = new RecordingBoard() {
            // Counts the calls to read. The first goes to HIDDevice, which returns the queued
            // header of its stored one-frame animation, and every later call throws.
            int reads = 0;

            public int read(byte[] buf) throws IOException {
                if (reads++ > 0) throw new IOException("unplugged");
                return super.read(buf);
            }
        };
        // Three frames existed before, yet after the failed load nFrames matches the header's one
        // frame and the button is enabled again.
        click(450, 575);
        assertEquals(1, sketch.nFrames);
        assertEquals(0, sketch.currFrame);
        assertTrue(sketch.btnLoadFromDevice.isEnabled());

        sketch.device = new RecordingBoard() {
            // A board that never replies gives 0 on every read, and the load must still end with
            // the button enabled.
            public int read(byte[] buf) {
                return 0;
            }
        };
        click(450, 575);
        assertTrue(sketch.btnLoadFromDevice.isEnabled());
    }
}
