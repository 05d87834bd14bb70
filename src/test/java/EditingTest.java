/*
 * Covers editing through the sketch's own controls: pixel and swatch colours, fill, Esc, frame
 * stepping, frame time, tone, grid size and saving to files. Changes reach the board as feature
 * reports that RecordingBoard decodes into strings. A pixel takes 8 characters; frame count,
 * layout and current frame take 4; time and tone take 5. Each character is '0' plus one hex digit.
 * Tests that open a file chooser post their events without waiting for frames and let choose()
 * answer the dialog.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/** Jobs 3 to 12: pixels, colours, fill, Esc, frames, time, tone, layout and files. */
public class EditingTest extends SketchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPixelTakesTheColourOfTheMouseButton() {
        RecordingBoard board = connect();
        // Set beforehand, so the right-button colour used below is pure blue.
        sketch.rcColor = sketch.color(0, 0, 255);
        // A first click on a pixel only selects it, and Connect stays disabled until a colour is
        // picked.
        click(pixelX(0), pixelY(0));
        assertTrue(sketch.pixel_selected);
        assertFalse(sketch.btnConnect.isEnabled());
        // The colour image has its top-left corner at screen (440, 70), so screen (500, 150) reads
        // image point (60, 80).
        click(500, 150);
        assertEquals(sketch.imageColorSelector.get(60, 80), sketch.colors[0][0][0]);
        assertTrue(sketch.btnConnect.isEnabled());

        // Two clicks with the same button on one pixel give that pixel the button's colour.
        click(pixelX(1), pixelY(0));
        click(pixelX(1), pixelY(0));
        click(pixelX(2), pixelY(0), PApplet.RIGHT);
        click(pixelX(2), pixelY(0), PApplet.RIGHT);
        click(pixelX(3), pixelY(0), PApplet.CENTER);
        click(pixelX(3), pixelY(0), PApplet.CENTER);
        // Each report reads column, row, then red, green and blue as two hex digits. '10370000' is
        // pixel (1, 0) with red 0x37, which is 55. '20000037' is pixel (2, 0) with blue 55, and
        // '30003700' is pixel (3, 0) with green 55.
        assertTrue(board.sent.contains("10370000"));
        assertTrue(board.sent.contains("20000037"));
        assertTrue(board.sent.contains("30003700"));
    }

    @Test
    public void aSwatchTakesTheColourClickedOnScreen() {
        connect();
        // (460, 350) arms the left swatch (picker_selected 1), and the next click on the image
        // sets lcColor; (580, 350) does the same for rcColor.
        click(460, 350);
        assertEquals(1, sketch.picker_selected);
        assertFalse(sketch.btnSaveAnimation.isEnabled());
        click(520, 200);
        // Screen (520, 200) minus the image's corner (440, 70) gives (80, 130).
        assertEquals(sketch.imageColorSelector.get(80, 130), sketch.lcColor);
        click(580, 350);
        click(445, 75);
        assertEquals(sketch.imageColorSelector.get(5, 5), sketch.rcColor);
        assertEquals(0, sketch.picker_selected);
        assertTrue(sketch.btnSaveAnimation.isEnabled());
    }

    @Test
    public void fillGivesEveryPixelTheButtonsColour() {
        RecordingBoard board = connect();
        sketch.rcColor = sketch.color(0, 0, 255);
        // (450, 505) arms fill, and the button then pressed on the grid picks the colour.
        click(450, 505);
        assertTrue(sketch.fill_selected);
        // Pixel [4][6], the last of a one-board 5 by 7 grid, stands for the whole fill.
        click(300, 300, PApplet.RIGHT);
        assertEquals(sketch.rcColor, sketch.colors[4][6][0]);
        // The 'f' key arms fill again, and a centre click fills with mcColor.
        key('f', 'F');
        click(300, 300, PApplet.CENTER);
        assertFalse(sketch.fill_selected);
        for (int[][] column : sketch.colors) {
            for (int[] pixel : column) assertEquals(sketch.mcColor, pixel[0]);
        }
        // 35 is the 5 by 7 grid. The test expects five reports per pixel that end in green 0x37
        // and blue 00.
        assertEquals(35 * 5, board.sent.stream().filter(p -> p.endsWith("003700")).count());
    }

    @Test
    public void escCancelsAPendingPixelOrFillAndFreesTheControls() {
        connect();
        click(pixelX(0), pixelY(0));
        // Key code 27 is Esc, which also re-enables the controls that the selection had disabled.
        key((char) 27, 27);
        assertFalse(sketch.pixel_selected);
        assertTrue(sketch.btnSaveAnimation.isEnabled() && sketch.btnConnect.isEnabled());
        key('f', 'F');
        key((char) 27, 27);
        assertFalse(sketch.fill_selected);
        assertTrue(sketch.btnFillPixels.isEnabled());
        // After Esc a click selects a pixel again, so no selection lingers.
        click(pixelX(0), pixelY(0));
        assertTrue(sketch.pixel_selected);
    }

    @Test
    public void framesAreAddedSteppedWithWrapAndDeleted() {
        RecordingBoard board = connect();
        // (150, 20) adds a frame and moves to it.
        click(150, 20);
        assertEquals(2, sketch.nFrames);
        assertEquals(1, sketch.currFrame);
        frames(1);
        assertEquals("Frame: 2 of 2", sketch.lblFrameInfo.getText());
        // (300, 30) steps forward and wraps from the last frame to 0, and (50, 30) steps back and
        // wraps from 0 to the last; the arrow keys do the same.
        click(300, 30);
        assertEquals(0, sketch.currFrame);
        click(50, 30);
        assertEquals(1, sketch.currFrame);
        key((char) PApplet.CODED, PApplet.RIGHT);
        assertEquals(0, sketch.currFrame);
        key((char) PApplet.CODED, PApplet.LEFT);
        assertEquals(1, sketch.currFrame);
        // '2110' and '2111' are layout reports: two frames, one board by one, on frame 0 and on
        // frame 1.
        assertTrue(board.sent.contains("2110") && board.sent.contains("2111"));
        // Two clicks on (550, 30) leave one frame, with the current frame back at 0.
        click(550, 30);
        click(550, 30);
        assertEquals(1, sketch.nFrames);
        assertEquals(0, sketch.currFrame);
        // '1110' is the layout report of the remaining one-frame animation, and two more reports
        // follow it.
        assertEquals("1110", board.sent.get(board.sent.size() - 3));
    }

    @Test
    public void theFrameTimeTakesANumberAndIgnoresText() {
        connect();
        click(150, 80);
        // The backspaces erase the field's text, then comes 250, and Enter fires the handler that
        // stores it.
        type("\b\b\b250\n");
        assertEquals(250, sketch.times[0]);
        click(150, 80);
        // The field now reads 250abc, and a value that is not a number leaves times[0] as it was.
        type("abc\n");
        assertEquals(250, sketch.times[0]);
    }

    @Test
    public void aToneChosenFromTheListGoesToTheBoard() {
        RecordingBoard board = connect();
        // (340, 75) opens the tone list, and (340, 188) picks the row for tone 3.
        click(340, 75);
        click(340, 188);
        assertEquals(3, sketch.tones[0]);
        // '06403' is time, then tone, in hex digits: 0x064 is 100 ms and 0x03 is tone 3.
        assertEquals("06403", board.sent.get(board.sent.size() - 1));
    }

    @Test
    public void theSlidersResizeTheGridUpToTwelveBoards() {
        connect();
        sketch.colors[4][6][0] = sketch.color(255, 0, 0);
        click(580, 635);
        assertEquals(4, sketch.nBoardX);
        assertEquals(16, sketch.PIXELSIZE);
        // Four boards down with four across would make 16 boards, so nBoardX drops to 3, keeping
        // at most 12, and the x slider follows.
        click(580, 675);
        assertEquals(4, sketch.nBoardY);
        assertEquals(3, sketch.nBoardX);
        assertEquals(3, sketch.sliderXBoards.getValueI());
        // 3 by 4 boards give 15 columns of 28 rows, and the red pixel keeps its place.
        assertEquals(15, sketch.colors.length);
        assertEquals(28, sketch.colors[0].length);
        assertEquals(sketch.color(255, 0, 0), sketch.colors[4][6][0]);
    }

    @Test
    public void anAnimationSavedToAFileLoadsBack() throws Exception {
        connect();
        File first = folder.newFile("first.txt");
        File second = folder.newFile("second.txt");
        sketch.colors[0][0][0] = sketch.color(255, 0, 0);
        // This uses post, not click, because the chooser is modal on the sketch's thread. Frames
        // stop until choose() answers it, so waiting for frames here would stall.
        post(450, 440, PApplet.LEFT);
        choose(first);
        // Two frames are added after the save, so the load must bring the count back to 1.
        click(150, 20);
        click(150, 20);
        assertEquals(2, sketch.currFrame);

        // The 'l' and 's' keys open the same load and save choosers as the buttons.
        postKey('l', 'L');
        choose(first);
        assertEquals(1, sketch.nFrames);
        assertEquals(0, sketch.currFrame);
        assertEquals(sketch.color(255, 0, 0), sketch.colors[0][0][0]);
        postKey('s', 'S');
        choose(second);
        // Saving what was just loaded must give the same bytes.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));

        // The pixel is blacked first, so only the load at (450, 475) can make it red again.
        sketch.colors[0][0][0] = sketch.color(0);
        post(450, 475, PApplet.LEFT);
        choose(second);
        assertEquals(sketch.color(255, 0, 0), sketch.colors[0][0][0]);
    }
}
