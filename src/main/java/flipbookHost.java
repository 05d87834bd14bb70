/*
 * Runs a Processing window with G4P controls for drawing a multi-frame animation on a grid of 5 by
 * 7 pixel boards, and for moving it between the window, a text file and an HID device matched by
 * vendor and product id. The arrays colors, times and tones hold one entry per frame. They are
 * replaced whole whenever the frame count or board layout changes, so every path that touches them
 * must keep their frame dimension equal to nFrames. Edits follow a two-click protocol in
 * mouseClicked: the first click picks a pixel, a swatch or the whole grid and locks the other
 * controls, and the second click applies a colour. Most changes end in sync, which streams the
 * current frame to the device as short ASCII feature reports through send and deviceWrite and then
 * busy-waits. Loading from the device polls deviceRead until the expected records arrive or
 * READ_TIMEOUT passes.
 */
import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import g4p_controls.G4P;
import g4p_controls.GButton;
import g4p_controls.GDropList;
import g4p_controls.GEditableTextControl;
import g4p_controls.GEvent;
import g4p_controls.GLabel;
import g4p_controls.GSlider;
import g4p_controls.GTextArea;
import g4p_controls.GTextField;
import g4p_controls.GValueControl;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Processing calls setup once and draw repeatedly; the busy-wait delay used by sync and the device
 * loops holds up whichever handler called them until the wait ends.
 */
public class flipbookHost extends PApplet {
    /**
     * Only HID devices reporting both this vendor id and this product id are listed by
     * deviceFindAllDescriptors.
     */
    int VENDOR_ID = 0x16C0;
    int PRODUCT_ID = 0x05DF;
    /**
     * Null means disconnected: draw shows no frame numbers, mouse and key input is ignored, and
     * send drops every message.
     */
    HIDDevice device = null;
    /**
     * Set by the first deviceInitialize call so the native HID library is loaded once.
     */
    boolean device_initialized = false;
    int READ_TIMEOUT = 3000;                                            // ms of silence that ends a load from the device
    int lastRead = 0;                                                   // millis() of the last report read
    
    /**
     * When true, packets, reads and sync calls are echoed to the console.
     */
    boolean DEBUG = true;

    int nBoardX = 1;                                                    // number of boards in x
    int nBoardY = 1;                                                    // number of boards in y
    int nFrames = 1;                                                    // number of frames in the animation
    int[][][] colors;                                                   // w by h array of pixel colors per frame
    /**
     * Display time of each frame in ms, one entry per frame; the device messages carry it as three
     * 4-bit digits, so 0 to 4095.
     */
    int[] times;
    /**
     * Tone of each frame as an index into the tone drop list; sent as two 4-bit digits.
     */
    int[] tones;
    
    int currFrame = 0;                                                 // currently selected frame

    int DEFAULT_FRAMETIME = 100;                                        // time each frame is shown in ms
    /**
     * Pixel diameter and spacing for a single board; PIXELSIZE shrinks from these as boards are
     * added, so the grid keeps about the same width (5 * 85 = 425 px for one board, 10 * 42 = 420
     * px for two).
     */
    int DEFAULT_PIXELSIZE = 80;
    int DEFAULT_PIXELGAP = 5;
    int PIXELSIZE = DEFAULT_PIXELSIZE;
    int PIXELGAP = DEFAULT_PIXELGAP;
    /**
     * Top-left corner of the pixel grid; draw and isOverPixel both measure pixel centres from
     * here.
     */
    int PIXELGRID_STARTX = 10;
    int PIXELGRID_STARTY = 110;
    int FRAME_CONFIG_STARTX = 0;
    int FRAME_CONFIG_STARTY = 0;
    /**
     * Anchors for the control panel and colour panel; the widgets in setup sit at offsets from
     * them, and the colour image is drawn at the colour panel origin.
     */
    int CTRL_PANEL_STARTX = 440;
    int CTRL_PANEL_STARTY = 380;
    int COLOR_PANEL_STARTX = 440;
    int COLOR_PANEL_STARTY = 70;

    // GUI elements
    GButton btnSaveAnimation;
    GButton btnLoadAnimation;
    GButton btnConnect;
    GButton btnFillPixels;
    GButton btnSaveToDevice;
    GButton btnLoadFromDevice;
    GButton btnAddFrame;
    GButton btnNextFrame;
    GButton btnPrevFrame;
    GButton btnDelFrame;
    GSlider sliderXBoards;
    GSlider sliderYBoards;
    GTextArea textFrameInfo;
    GTextField inputFrameTime;
    GDropList droplistFrameTone;

    // labels
    GLabel lblFrameTime;
    GLabel lblXSlider;
    GLabel lblYSlider;
    GLabel lblMouseClick;
    GLabel lblFrameInfo;
    GLabel lblFrameTone;


    Rectangle lcPicker, rcPicker, mcPicker;  // color pickers for the LMR button clicks
    boolean guiElementClicked = false;  // Used since pixel select changes with clicks
    boolean pixel_selected = false;    // States to set xToSet, yToSet and pixel current color.
    int picker_selected = 0;   // 1 = lcPicker, 2 = mcPicker, 3=rcPicker
    boolean fill_selected = false;     // started the fill click
    int xToSet, yToSet;                 // index of pixel to update from selector
    /**
     * millis() when a device save or load finished; mouseClicked ignores clicks within 50 ms of
     * it.
     */
    float time = 0;
    /**
     * Colours applied by left, right and middle clicks on a selected pixel or during a fill.
     */
    int lcColor = color(255, 0, 0);
    int rcColor = color(0, 0, 0);
    int mcColor = color(0, 255, 0);
    
    /**
     * Colour shown in the left swatch and used by a left click on a selected pixel; draw replaces
     * it with the screen colour under the mouse while a selection is pending.
     */
    int tempLCColor = lcColor;

    /**
     * Loaded in setup and drawn every frame; colours are picked from it by sampling the screen
     * with get().
     */
    PImage imageColorSelector = null;

    /**
     * Builds every widget once and starts with one zeroed 5 by 7 frame at the default time. Every
     * editing control is left disabled, so only the connect button and sliders work until a device
     * is connected.
     */
    public void setup() {
        size(610, 720);
        // Scheme 5 applies to all G4P controls; the labels below override it with scheme 7.
        G4P.setGlobalColorScheme(5);
        // Matches the 1 by 1 board default: 5 columns, 7 rows, one frame.
        colors = new int[5][7][1];
        times = new int[1];
        tones = new int[1];
        times[0] = DEFAULT_FRAMETIME;
        // Connect button
        btnConnect = new GButton(this, CTRL_PANEL_STARTX + 10,  CTRL_PANEL_STARTY + 15, 130, 25, "Connect");
        btnConnect.setTextBold();
        // Create save animation button
        btnSaveAnimation = new GButton(this, CTRL_PANEL_STARTX + 10,   CTRL_PANEL_STARTY + 50, 130, 25, "Save to File");
        btnSaveAnimation.setTextBold();

        // Create Load animation button
        btnLoadAnimation = new GButton(this, CTRL_PANEL_STARTX + 10,  CTRL_PANEL_STARTY + 85, 130, 25, "Load from File");
        btnLoadAnimation.setTextBold();


        btnFillPixels = new GButton(this, CTRL_PANEL_STARTX + 10, CTRL_PANEL_STARTY + 120, 130, 25, "Fill Pixels");
        btnFillPixels.setTextBold();

        btnSaveToDevice = new GButton(this, CTRL_PANEL_STARTX + 10, CTRL_PANEL_STARTY + 155, 130, 25, "Save to Device");
        btnSaveToDevice.setTextBold();

        btnLoadFromDevice = new GButton(this, CTRL_PANEL_STARTX + 10, CTRL_PANEL_STARTY + 190, 130, 25, "Load from Device");
        btnLoadFromDevice.setTextBold();


        // Create slider for x boards
        sliderXBoards = new GSlider(this, CTRL_PANEL_STARTX + 10,  CTRL_PANEL_STARTY + 245, 130, 20, 10);
        // Board counts range from 1 to 4 and stick to whole-number ticks; handleSliderEvents
        // further limits their product to 12.
        sliderXBoards.setLimits(1, 1, 4);
        sliderXBoards.setNumberFormat(G4P.INTEGER);
        sliderXBoards.setNbrTicks(4);
        sliderXBoards.setStickToTicks(true);
        // Create a label to describe the slider
        lblXSlider = new GLabel(this, CTRL_PANEL_STARTX + 10, CTRL_PANEL_STARTY + 227, 130, 20, "#. Boards in X");
        lblXSlider.setLocalColorScheme(7);
        lblXSlider.setTextBold();

        // Create slider for y boards
        sliderYBoards = new GSlider(this, CTRL_PANEL_STARTX + 10,  CTRL_PANEL_STARTY + 285, 130, 20, 10);
        sliderYBoards.setLimits(1, 1, 4);
        sliderYBoards.setNumberFormat(G4P.INTEGER);
        sliderYBoards.setNbrTicks(4);
        sliderYBoards.setStickToTicks(true);
        // Create a label to describe the slider
        lblYSlider = new GLabel(this, CTRL_PANEL_STARTX + 10, CTRL_PANEL_STARTY + 267, 130, 20, "#. Boards in Y");
        lblYSlider.setLocalColorScheme(7);
        lblYSlider.setTextBold();

        lblMouseClick = new GLabel(this, COLOR_PANEL_STARTX + 5,  COLOR_PANEL_STARTY + 245, 135, 20, "Mouse Click Colors:");
        lblMouseClick.setLocalColorScheme(7);
        lblMouseClick.setTextBold();

        btnPrevFrame = new GButton(this, FRAME_CONFIG_STARTX + 20, FRAME_CONFIG_STARTY + 18, 100, 24, "< prev frame");
        btnPrevFrame.setTextBold();

        btnNextFrame = new GButton(this, FRAME_CONFIG_STARTX + 260, FRAME_CONFIG_STARTY + 18, 100, 24, "next frame >");
        btnNextFrame.setTextBold();

        btnAddFrame = new GButton(this, FRAME_CONFIG_STARTX + 130, FRAME_CONFIG_STARTY + 5, 120, 50, "Add a\nNew Frame");
        btnAddFrame.setTextBold();

        btnDelFrame = new GButton(this, FRAME_CONFIG_STARTX + 520, FRAME_CONFIG_STARTY + 5, 60, 50, "Delete This Frame");
        btnDelFrame.setTextBold();


        // Three 45 px swatches side by side; mouseClicked tests clicks against them and draw
        // renders them through renderPicker.
        lcPicker = new Rectangle(COLOR_PANEL_STARTX + 10, COLOR_PANEL_STARTY + 265, 45, 45);
        mcPicker = new Rectangle(COLOR_PANEL_STARTX + 60, COLOR_PANEL_STARTY + 265, 45, 45);
        rcPicker = new Rectangle(COLOR_PANEL_STARTX + 110, COLOR_PANEL_STARTY + 265, 45, 45);
        
        inputFrameTime = new GTextField(this, FRAME_CONFIG_STARTX + 130, FRAME_CONFIG_STARTY + 68, 50, 25);
        
        lblFrameTime = new GLabel(this, FRAME_CONFIG_STARTX + 10, FRAME_CONFIG_STARTY + 70, 120, 20, "Frame Time (ms):");
        lblFrameTime.setLocalColorScheme(7);
        lblFrameTime.setTextBold();
        
        lblFrameInfo = new GLabel(this, FRAME_CONFIG_STARTX + 360, FRAME_CONFIG_STARTY + 20, 150, 25);
        lblFrameInfo.setLocalColorScheme(7);
        
        lblFrameTone = new GLabel(this, FRAME_CONFIG_STARTX + 220, FRAME_CONFIG_STARTY + 70, 120, 20, "Frame Tone:");
        lblFrameTone.setLocalColorScheme(7);
        lblFrameTone.setTextBold();
        
        // The selected index, not the item text, is what gets stored in tones.
        droplistFrameTone = new GDropList(this, FRAME_CONFIG_STARTX + 330, FRAME_CONFIG_STARTY + 65, 35, 300, 10);
        droplistFrameTone.setItems(pitchesArray.pitches, 0);
        droplistFrameTone.setSelected(0);
        
        
        // false, false disables the editing controls but not connect or the sliders.
        enableGUI(false, false);
        imageColorSelector = loadImage("colorSelector.png");
    }


    /**
     * Switches the editing controls on or off; includeConnect also switches the connect button and
     * both board sliders. Pending selections pass true, so nothing but the grid or the swatches
     * can be clicked until the second click or Escape.
     */
    public void enableGUI(boolean enabled, boolean includeConnect) {
        btnSaveAnimation.setEnabled(enabled);
        btnLoadAnimation.setEnabled(enabled);
        btnFillPixels.setEnabled(enabled);
        btnAddFrame.setEnabled(enabled);
        btnDelFrame.setEnabled(enabled);
        btnNextFrame.setEnabled(enabled);
        btnPrevFrame.setEnabled(enabled);
        btnSaveToDevice.setEnabled(enabled);
        btnLoadFromDevice.setEnabled(enabled);
        droplistFrameTone.setEnabled(enabled);
        inputFrameTime.setEnabled(enabled);
        if (includeConnect) {
            sliderXBoards.setEnabled(enabled);
            sliderYBoards.setEnabled(enabled);
            btnConnect.setEnabled(enabled);
        }
    }

    /**
     * Draws one colour swatch with its letter in the complementary colour. When pickerId matches
     * picker_selected, a complementary square 2 px larger on each side is drawn first, so it shows
     * as a border.
     */
    public void renderPicker(Rectangle rectangle, int c, String label, int pickerId) {
        if (picker_selected == pickerId) {
            fill(compColor(c));
            rect(rectangle.x - 2, rectangle.y - 2, rectangle.width + 4, rectangle.height + 4);
        }
        fill(c);
        rect(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
        fill(compColor(c));
        text(label, rectangle.x + rectangle.width/2 - 5, rectangle.y + rectangle.height / 2 + 5);
    }


    /**
     * Redraws the whole window from state each frame: the frame label, colour image, three
     * swatches and the current frame's pixels. It also refreshes tempLCColor, which mouseClicked
     * reads on a left click.
     */
    public void draw() {
        background(32.0f, 64.0f, 32.0f);
        if (device == null) {
            lblFrameInfo.setText("Frame: -- of --");
            lblFrameInfo.setTextBold();
        } else {
            lblFrameInfo.setText("Frame: " + (currFrame + 1) + " of " + nFrames);
            lblFrameInfo.setTextBold();
        }
        
        // The image is drawn at its own size, so its pixels are exactly what a swatch click
        // samples.
        image(imageColorSelector, COLOR_PANEL_STARTX, COLOR_PANEL_STARTY, imageColorSelector.width, imageColorSelector.height);
        noStroke();
        textSize(14);
        renderPicker(lcPicker, tempLCColor, "L", 1);
        renderPicker(mcPicker, mcColor, "M", 2);
        renderPicker(rcPicker, rcColor, "R", 3);

        // Render the pixel grid
        for (int x = 0; x < 5 * nBoardX; x++) {
            for (int y = 0; y < 7 * nBoardY; y++) {
                // Selected pixel colour to set.
                if ((pixel_selected && xToSet == x && yToSet == y) || fill_selected) {
                    fill(compColor(colors[x][y][currFrame]));
                    ellipse(PIXELGRID_STARTX + (x * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2, PIXELGRID_STARTY + (y * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2, PIXELSIZE + 2, PIXELSIZE + 2);
                }
                // pixel color of current frame
                fill(colors[x][y][currFrame]);
                ellipse(PIXELGRID_STARTX + (x * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2, PIXELGRID_STARTY + (y * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2, PIXELSIZE, PIXELSIZE);
            }
        }
        // While a pixel or fill waits for its second click, the left swatch previews the screen
        // colour under the mouse, except over the selected pixel or the left swatch itself. The OR
        // forces the sampled alpha to opaque.
        if ((pixel_selected || fill_selected) && !isOverPixel(xToSet, yToSet) && !lcPicker.contains(mouseX, mouseY)) {
            tempLCColor = get(mouseX, mouseY) | 0xFF000000;
        } else {
            // Otherwise, also with nothing pending, the left swatch shows the left colour.
            tempLCColor = lcColor;
        }
    }


    /**
     * Two-click editor. With nothing pending, a click on a grid pixel or a swatch records it and
     * locks the other controls; the next click finishes the action and unlocks them. Pixels are
     * tested before swatches, and the first hit returns.
     */
    public void mouseClicked() {
        // The button and drop-list handlers set this flag; it is cleared here so the same click
        // does not also edit the grid.
        if (guiElementClicked) {
            guiElementClicked = false;
            return;
        }
        // Clicks within 50 ms of a finished device save or load are dropped.
        if (millis() - time < 50) return;
        if (device == null)
            return;
        
        // If nothing happened yet (no previous clicks)
        if (!pixel_selected && !fill_selected && picker_selected <= 0) {
            // Check if a pixel has been clicked
            for (int x = 0; x < 5 * nBoardX; x++) {
                for (int y = 0; y < 7 * nBoardY; y++) {
                    if (isOverPixel(x, y)) {
                        xToSet = x;
                        yToSet = y;
                        pixel_selected = true;
                        enableGUI(false, true);
                        return;
                    }
                }
            }

            // Check if a color selector has been selected
            if (lcPicker.contains(mouseX, mouseY)) {
                picker_selected = 1;
            } else if (mcPicker.contains(mouseX, mouseY)) {
                picker_selected = 2;
            } else if (rcPicker.contains(mouseX, mouseY)) {
                picker_selected = 3;
            }
            // A click on empty space leaves picker_selected at 0, so nothing is locked.
            if (picker_selected != 0) {
                enableGUI(false, true);
            }
            return;
        } else {
            // Clicked given a pixel is set
            if (picker_selected != 0) {                 // Set a color
                // The colour comes from the screen at the cursor, so the second click can land on
                // the colour image, a pixel or any other drawn area; rebuilding it from red, green
                // and blue drops the sampled alpha.
                int pickedPixel = get(mouseX, mouseY);
                int picked = color((pickedPixel >> 16) & 0xFF, (pickedPixel >> 8) & 0xFF, pickedPixel & 0xFF);
                if (picker_selected == 1) {
                    lcColor = picked;
                    tempLCColor = lcColor;
                } else if (picker_selected == 2) {
                    mcColor = picked;
                } else {
                    rcColor = picked;
                }
                picker_selected = 0;
                enableGUI(true, true);
                return;
            } else if (pixel_selected) {                // Set a pixel
                // A left click uses tempLCColor, so it takes the screen colour that draw last
                // sampled under the cursor, or lcColor when the cursor is over the pixel itself or
                // the left swatch.
                if (mouseButton == LEFT) colors[xToSet][yToSet][currFrame] = tempLCColor;
                else if (mouseButton == RIGHT) colors[xToSet][yToSet][currFrame] = rcColor;
                else colors[xToSet][yToSet][currFrame] = mcColor;                                               // if middle mouse is pressed/wheel
                // Only this one pixel is sent, not a full sync.
                updatePixel(xToSet, yToSet, colors[xToSet][yToSet][currFrame]);
                pixel_selected = false;
                enableGUI(true, true);
                return;
            } else if (fill_selected) {
                int fillColor;
                // A fill uses lcColor itself, not the sampled preview.
                if (mouseButton == LEFT) fillColor = lcColor;
                else if (mouseButton == RIGHT) fillColor = rcColor;
                else fillColor = mcColor;                                               // if middle mouse is pressed/wheel
                fillPixels(fillColor);
                fill_selected = false;
                enableGUI(true, true);
                return;
            }
        }
    }

    /**
     * Sets every pixel of the current frame to c; sync then pushes the frame, its time and its
     * tone to the device.
     */
    public void fillPixels(int c) {
        for (int x = 0; x < 5 * nBoardX; x++) {
            for (int y = 0; y < 7 * nBoardY; y++) {
                colors[x][y][currFrame] = c;
            }
        }
        sync();
    }

    // Sends one pixel as x, y and gamma corrected r, g, b nibbles offset from '0'
    public void updatePixel(int x, int y, int c) {
        int xChar = '0' + x;
        int yChar = '0' + y;
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int b = c & 0xFF;
        // Each channel is scaled as (v / 512) ^ 2.2 * 255, so 255 becomes 55 and 128 becomes 12,
        // then split into high and low 4-bit digits; 55 goes out as '3' and '7'.
        int rCorr = (int) (pow(r / 512.0f, 2.2f) * 255.0f);
        int gCorr = (int) (pow(g / 512.0f, 2.2f) * 255.0f);
        int bCorr = (int) (pow(b / 512.0f, 2.2f) * 255.0f);
        // Eight characters: x, y, then the six colour digits. Pixel (2, 3) in pure red reads
        // "23370000".
        String packet = (char) xChar + "" + (char) yChar + (char)('0' + rCorr/16) + (char)('0' + rCorr%16) + (char)('0' + gCorr/16) + (char)('0' + gCorr%16) + (char)('0' + bCorr/16) + (char)('0' + bCorr%16);
        if (DEBUG) println(packet);
        // With five copies per pixel, a sync of one 5 by 7 board writes 175 pixel reports.
        for (int k = 0; k < 5; k++)
            // Send each update repeatedly
            send(packet);
    }
    
    /**
     * G4P calls this for button events. The file buttons act only on CLICKED, while the others act
     * on any event. Save and Load from Device, frame navigation, add and delete sit in separate if
     * statements after the first chain, each matched by button identity.
     */
    public void handleButtonEvents(GButton button, GEvent event) {
        // Mark that a GUI element consumed this click
        guiElementClicked = true;

        if (button == btnSaveAnimation && event == GEvent.CLICKED) {
            // A cancelled dialog returns null and nothing changes.
            String path = G4P.selectOutput("Select Location", "txt", "text file");
            if (path == null) return;
            saveAnimationToFile(path);
            return;
        } else if (button == btnLoadAnimation && event == GEvent.CLICKED) {
            String path = G4P.selectInput("select file", "txt", "text file");
            if (path == null) return;
            loadAnimationFromFile(path);
            return;
        } else if (button == btnFillPixels) {
            fill_selected = true;
            enableGUI(false, true);
            return;
        } else if (button == btnConnect) {
            // Connecting resets the animation to one black frame at the default time and tone 0
            // with the current board layout, and pushes it to the device.
            if (device == null) {
                deviceFindFirst();
                if (device != null) {
                    btnConnect.setText("Disconnect");
                    btnConnect.setTextBold();
                    nFrames = 1;
                    currFrame = 0;
                    // Sized from the current slider layout; for example, 2 by 1 boards give a 10
                    // by 7 grid.
                    colors = new int[nBoardX*5][nBoardY*7][nFrames];
                    times = new int[1];
                    tones = new int[1];
                    times[0] = DEFAULT_FRAMETIME;
                    inputFrameTime.setText(times[0] + "");
                    inputFrameTime.setTextBold();
                    droplistFrameTone.setSelected(tones[0]);
                    fillPixels(color(0, 0, 0));
                    droplistFrameTone.setSelected(0);
                    // false, false enables editing but leaves the connect button and sliders as
                    // they are.
                    enableGUI(true, false);
                }
            } else {                // Disconnect...
                // The board is blanked while device is still open, because send drops messages
                // once device is null.
                fillPixels(color(0, 0, 0));
                try {
                    device.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                device = null;
                btnConnect.setText("Connect");
                btnConnect.setTextBold();
                enableGUI(false, false);
            }
            return;
        } else if (button == btnSaveToDevice) {
            // Each frame is made current and synced, then "x" is sent. The waits scale with board
            // count: 2 by 1 boards wait 750 ms plus 100 + 175 * 2 * 1 * 3 = 1150 ms per frame, on
            // top of sync's own delays.
            enableGUI(false, true);
            for (int i = 0; i < nFrames; i++) {
                // Flash each frame to the device
                currFrame = i;
                sync();
                delay(750);
                send("x");
                delay(100 + 175*nBoardX*nBoardY*3);
            }
            // currFrame is left at the last frame; time starts the click debounce window.
            time = millis();
            enableGUI(true, true);
        }
        // Asks with "l" and expects a three-digit header (frames, boards in x, boards in y), then
        // one 9-character record per pixel of every frame, then one 6-character time and tone
        // record per frame.
        if (button == btnLoadFromDevice) try {
            enableGUI(false, true);
            send("l");
            // Every read below polls in a loop, so the handler stays blocked until the device has
            // sent everything expected, or a read fails or READ_TIMEOUT ms pass with no report.
            lastRead = millis();
            // deviceRead returns null while no report is waiting, so each loop below spins until
            // data arrives or deviceRead throws on timeout.
            String header = null;
            String packet = null;
            String tail = null;
            while (header == null) header = deviceRead();
            if (DEBUG) println(header);
            // Digits are read as offsets from '0', so a header "312" means 3 frames on 1 by 2
            // boards.
            nFrames = header.charAt(0) - '0';
            nBoardX = header.charAt(1) - '0';
            nBoardY = header.charAt(2) - '0';
            // Same sizing as the sliders use: (85 / boards) - 5 per axis, and the smaller result
            // wins; 1, 2, 3 and 4 boards give 80, 37, 23 and 16.
            PIXELSIZE = Math.min((DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardX - DEFAULT_PIXELGAP, (DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardY - DEFAULT_PIXELGAP);
            colors = new int[nBoardX*5][nBoardY*7][nFrames];
            times = new int[nFrames];
            tones = new int[nFrames];
            int x, y, f, r, g, b;
            // 35 pixels per board; 2 by 1 boards with 3 frames expect 210 records.
            for (int i = 0; i < nBoardX * nBoardY * 35 * nFrames; i++) {
                while (packet == null || packet.length() != 8) packet = deviceRead();
                while (tail == null || tail.length() != 1) tail = deviceRead();
                // Each record arrives as an 8-character report followed by a 1-character report;
                // other lengths are discarded and the read repeated. Joined, they hold frame, x, y
                // and six colour digits.
                packet += tail;
                if (DEBUG) println(packet);
                f = packet.charAt(0) - '0';
                x = packet.charAt(1) - '0';
                y = packet.charAt(2) - '0';
                // Here we apply a reverse gamma correction for the colours.
                r = (packet.charAt(3) - '0') * 16 + (packet.charAt(4) - '0');
                g = (packet.charAt(5) - '0') * 16 + (packet.charAt(6) - '0');
                b = (packet.charAt(7) - '0') * 16 + (packet.charAt(8) - '0');
                // Inverse of the curve in updatePixel: (v / 255) ^ (1 / 2.2) * 512, capped at 255;
                // 55 comes back as 254 and 12 as 127.
                r = (int) (pow((r / 255.0f), 1.0f / 2.2f) * 512.0f);
                if (r > 255.0f) r = 255;
                g = (int) (pow((g / 255.0f), 1.0f / 2.2f) * 512.0f);
                if (g > 255.0f) g = 255;
                b = (int) (pow((b / 255.0f), 1.0f / 2.2f) * 512.0f);
                if (b > 255.0f) b = 255;

                colors[x][y][f] = color(r, g, b);
                // currFrame follows each record, so the view ends on the frame of the last record
                // received.
                currFrame = f;
                packet = null;
                tail = null;
            }
            // In a record such as "006412", frame 0 gets time 0 * 256 + 6 * 16 + 4 = 100 ms and
            // tone 1 * 16 + 2 = 18.
            for (int i = 0; i < nFrames; i++) {
                while (packet == null) packet = deviceRead();
                // decode frame index, frame time and tone
                times[packet.charAt(0) - '0'] = 256 * (packet.charAt(1) - '0') + 16 * (packet.charAt(2) - '0') + (packet.charAt(3) - '0');
                tones[packet.charAt(0) - '0'] = 16 * (packet.charAt(4) - '0') + (packet.charAt(5) - '0');
                packet = null;
            }
            // sync re-sends the loaded current frame and moves the sliders to the loaded layout.
            sync();
            inputFrameTime.setText(times[currFrame] + "");
            inputFrameTime.setTextBold();
            droplistFrameTone.setSelected(tones[currFrame]);

            time = millis();
            enableGUI(true, true);
        } catch (IOException ex) {
            // The load ends with what arrived, within the frames it names.
            ex.printStackTrace();
            currFrame = Math.min(currFrame, nFrames - 1);
            sync();
            time = millis();
            enableGUI(true, true);
        }
        if (button == btnNextFrame) {
            // Wraps around: next from the last frame goes to 0, and prev from 0 goes to nFrames -
            // 1.
            currFrame = (currFrame + 1) % nFrames;
            sync();
        }
        if (button == btnPrevFrame) {
            currFrame = (currFrame + nFrames - 1) % nFrames;
            sync();
        }
        if (button == btnAddFrame) {
            // The new frame is appended at the end and becomes current. Earlier frames keep their
            // pixels, times and tones, and the new one starts with zero pixels, DEFAULT_FRAMETIME
            // and tone 0.
            int[][][] oldColors = colors;
            nFrames++;
            currFrame = nFrames - 1;
            colors = new int[nBoardX * 5][nBoardY * 7][nFrames];
            for (int x = 0; x < 5 * nBoardX; x++) {
                for (int y = 0; y < 7 * nBoardY; y++) {
                    for (int f = 0; f < nFrames - 1; f++) {
                        colors[x][y][f] = oldColors[x][y][f];
                    }
                }
            }
            int[] oldTimes = times;
            times = new int[nFrames];
            for (int i = 0; i < nFrames - 1; i++) {
                times[i] = oldTimes[i];
            }
            times[nFrames - 1] = DEFAULT_FRAMETIME;
            int[] oldTones = tones;
            tones = new int[nFrames];
            for (int i = 0; i < nFrames - 1; i++) {
                tones[i] = oldTones[i];
            }
            sync();
        }
        // Needs at least two frames. The current frame is removed and later frames shift down by
        // one; with 3 frames and frame 1 current, old frame 2 becomes frame 1 and stays current.
        if (button == btnDelFrame && nFrames > 1) {
            int[][][] oldColors = colors;
            nFrames--;
            colors = new int[nBoardX * 5][nBoardY * 7][nFrames];
            for (int f = 0; f < currFrame; f++) {
                for (int x = 0; x < 5 * nBoardX; x++) {
                    for (int y = 0; y < 7 * nBoardY; y++) {
                        colors[x][y][f] = oldColors[x][y][f];
                    }
                }
            }
            for (int f = currFrame + 1; f < nFrames + 1; f++) {
                for (int x = 0; x < 5 * nBoardX; x++) {
                    for (int y = 0; y < 7 * nBoardY; y++) {
                        colors[x][y][f - 1] = oldColors[x][y][f];
                    }
                }
            }
            int[] oldTimes = times;
            times = new int[nFrames];
            for (int i = 0; i < currFrame; i++) {
                times[i] = oldTimes[i];
            }
            for (int i = currFrame + 1; i < nFrames + 1; i++) {
                times[i-1] = oldTimes[i];
            }
            int[] oldTones = tones;
            tones = new int[nFrames];
            for (int i = 0; i < currFrame; i++) {
                tones[i] = oldTones[i];
            }
            for (int i = currFrame + 1; i < nFrames + 1; i++) {
                tones[i-1] = oldTones[i];
            }
            // Deleting the last frame moves the view back to the new last frame.
            currFrame = Math.min(currFrame, nFrames - 1);
            
            sync();
        }
    }
    
    /**
     * Changing either board count keeps the product at 12 or less by lowering the other count by
     * one; for example, X raised to 4 with Y at 4 sets Y to 3. The grid is rebuilt at the new
     * size, copying the region shared by the old and new layouts, so added boards start at zero
     * and removed boards are lost.
     */
    public void handleSliderEvents(GValueControl slider, GEvent event) {
        if (slider == sliderXBoards || slider == sliderYBoards) {
            int oldBoardX = nBoardX;
            int oldBoardY = nBoardY;
            if (slider == sliderXBoards) {
                nBoardX = slider.getValueI();
                if (nBoardX*nBoardY > 12) {
                    nBoardY--;
                    sliderYBoards.setValue(nBoardY);
                }
            }
            if (slider == sliderYBoards) {
                nBoardY = slider.getValueI();
                if (nBoardX*nBoardY > 12) {
                    nBoardX--;
                    sliderXBoards.setValue(nBoardX);
                }
            }
            PIXELSIZE = Math.min((DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardX -  DEFAULT_PIXELGAP, (DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardY -  DEFAULT_PIXELGAP);
            int[][][] oldColors = colors;
            colors = new int[5 * nBoardX][7 * nBoardY][nFrames];
            for (int x = 0; x < 5 * Math.min(oldBoardX, nBoardX); x++) {
                for (int y = 0; y < 7 * Math.min(oldBoardY, nBoardY); y++) {
                    for (int f = 0; f < nFrames; f++) {
                        colors[x][y][f] = oldColors[x][y][f];
                    }
                }
            }
            // Only the header reaches the device, not the pixels: frame count, board counts and
            // current frame, one character each. Two frames on 3 by 1 boards showing frame 0 send
            // "2310".
            send("" + (char)('0' + nFrames) + nBoardX + nBoardY + (char)('0'+currFrame));
        }        
    }
    
    public void handleTextEvents(GEditableTextControl textcontrol, GEvent event) { 
        // Only Enter commits. Non-numeric text, or a time outside the 0 to 4095 ms that the board's
        // three nibbles carry, is ignored and times keeps the old value. The new time reaches the
        // device on the next sync.
        if (textcontrol.equals(inputFrameTime) && event == GEvent.ENTERED) {
            try {
                int temp = Integer.parseInt(inputFrameTime.getText());
                if (temp < 0 || temp > 4095) return;
                times[currFrame] = temp;
                inputFrameTime.setTextBold();
                inputFrameTime.setFocus(false);
            }
            catch (NumberFormatException e) {
            }
        }
    }
    
    /**
     * Stores the chosen tone index for the current frame and sends the 5-character time and tone
     * message at once, without a full sync.
     */
    public void handleDropListEvents(GDropList list, GEvent event) { 
        guiElementClicked = true;
        if (list == droplistFrameTone) {
            tones[currFrame] = droplistFrameTone.getSelectedIndex();
            if (DEBUG) {println(tones[currFrame]); }
            // Time goes out as three digits (/256, %256/16, %16) and tone as two (/16, %16), each
            // offset from '0'; 100 ms with tone 18 sends "06412".
            send("" + (char) (times[currFrame]/256 + '0') + (char) ((times[currFrame] % 256)/16 + '0') + (char) ((times[currFrame] % 16) + '0') + (char) (tones[currFrame]/16 + '0') + (char) (tones[currFrame] % 16 + '0'));
        }
    }


    /**
     * Keys work only while connected: Escape cancels a pending pixel or fill, the arrow keys step
     * frames with wrap-around, and f, s and l mirror the Fill, Save and Load buttons.
     */
    public void keyPressed() {
        if (device != null) {
            // Escape escapes pixel selection
            if (key == ESC) {
                if (fill_selected)
                    fill_selected = false;
                if (pixel_selected)
                    pixel_selected = false;
                // Cancelling re-enables the controls, as the second click does.
                enableGUI(true, true);
                // Clearing key stops Processing from closing the window on Escape.
                key = 0;
            }
            if (key == CODED) {
                // Right key advances frame
                if (keyCode == RIGHT) {
                    currFrame = (currFrame + 1) % nFrames;
                    sync();
                }
                // Left key regresses frame
                if (keyCode == LEFT) {
                    currFrame = (currFrame + nFrames - 1) % nFrames;
                    sync();
                }
            }
            if (key == 'f') {
                fill_selected = true;
                enableGUI(false, true);
            }
            if (key == 's') {
                String path = G4P.selectOutput("Select Location", "txt", "text file");
                if (path == null) return;
                saveAnimationToFile(path);
            }
            if (key == 'l') {
                String path = G4P.selectInput("select file", "txt", "text file");
                if (path == null) return;
                loadAnimationFromFile(path);
            }
        }
    }

    /**
     * Pushes the current frame to the device: every pixel through updatePixel, then the header and
     * time and tone messages, then "??" after a pause. It also refreshes the time field, tone list
     * and sliders. Each caller waits at least times[currFrame] + 1000 ms of busy-waiting on top of
     * the writes.
     */
    public void sync() {
        if (DEBUG) {println("sync"); }
            
        for (int x = 0; x < nBoardX * 5; x++) {
            for (int y = 0; y < nBoardY * 7; y++) {
                updatePixel(x, y, colors[x][y][currFrame]);
            }
        }
        inputFrameTime.setText(times[currFrame] + "");
        inputFrameTime.setTextBold();
        droplistFrameTone.setSelected(tones[currFrame]);
        // The sliders show the layout, also after it is loaded from a file or the device.
        sliderXBoards.setValue(nBoardX);
        sliderYBoards.setValue(nBoardY);
        
        send("" + (char)('0' + nFrames) + nBoardX + nBoardY + (char)('0'+currFrame));
        send("" + (char) (times[currFrame]/256 + '0') + (char) ((times[currFrame] % 256)/16 + '0') + (char) ((times[currFrame] % 16) + '0') + (char) (tones[currFrame]/16 + '0') + (char) (tones[currFrame] % 16 + '0'));
        
        // The wait scales with the frame's own time; 100 ms gives 600 ms before "??" and 500 ms
        // after it.
        delay(times[currFrame] + 500);
        send("??");
        delay(500);
         
    }
    
    /**
     * Drops empty messages, and all messages while disconnected, so callers can send without
     * checking.
     */
    private void send(String s) {
        if (device != null && s != null && !s.equals("")) {
            deviceWrite(s);
        }
    }
    /**
     * Copies the message's characters into a 33-byte buffer after byte 0, the report number, which
     * stays 0; the rest of the buffer stays 0. Each char is cast to a byte, so only its low 8 bits
     * are sent. Every message this class sends is at most 8 characters, and write errors are
     * ignored.
     */
    public void deviceWrite(String str) {
        char[] msg;
        byte[] buf;
        int len;
        int i = 0;

        msg = str.toCharArray();

        if (msg.length > 32) {
            len = 32;
        }
        else {
            len = msg.length;
        }

        buf = new byte[33];

        buf[i++] = 0;

        for (i=0; i<len; i++) {
            buf[i+1] = (byte)msg[i];
        }
        buf[i+1] = 0;

        try {
            // sent as a feature report
            device.sendFeatureReport(buf);
        } catch (Exception ex) {
        }

        return;
    }
    
    /**
     * Loads the native HID library from the class path at most once; both device lookups call it
     * first.
     */
    public void deviceInitialize() {
        if (!device_initialized) {
            device_initialized = true;
            ClassPathLibraryLoader.loadNativeHIDLibrary();
        }

    }

    /**
     * Opens the first matching device. With no match, device is left unchanged; a failed open sets
     * it to null.
     */
    public void deviceFindFirst() {
        deviceInitialize();
        HIDDeviceInfo[] infos = deviceFindAllDescriptors();
        if (infos.length > 0) {
            try {
                device = infos[0].open();
            } catch (Exception ex) {
                device = null;
            }
        }
    }
    
  /**
   * Lists HID devices whose vendor and product ids both match. An enumeration error is printed and
   * returns the matches collected so far, possibly none.
   */
  public HIDDeviceInfo[] deviceFindAllDescriptors() {

    deviceInitialize();
    List<HIDDeviceInfo> infos = new ArrayList<HIDDeviceInfo>();
    try {
        HIDManager gHIDManager = HIDManager.getInstance();
        for (HIDDeviceInfo info : gHIDManager.listDevices()) {
            if (info.getVendor_id() == VENDOR_ID
                    && info.getProduct_id() == PRODUCT_ID) {
                infos.add(info);
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    return infos.toArray(new HIDDeviceInfo[infos.size()]);
  }

  //return null if nothing to read yet; a failed read or READ_TIMEOUT ms of silence throws
    public String deviceRead() throws IOException {
      try {
        // Non-blocking, so read returns 0 at once when no report is waiting and the caller's loop
        // keeps polling.
        device.disableBlocking();
        // Zero bytes are skipped, so padding is removed and the string may be shorter than res.
        byte[] buf = new byte[10];
        int res = device.read(buf);
        if (res > 0) {
          String str = new String();
          for (int i = 0; i < res; i++) {
            if (buf[i] != 0) {
              str += (char) buf[i];
            }
          }
          // Any report resets the silence timer, even one the caller discards for its length.
          lastRead = millis();
          return str;
        }
      } catch (IOException ex) {
          if (DEBUG) println("deviceRead error");
          throw ex;
      }
      if (millis() - lastRead > READ_TIMEOUT) throw new IOException("no report from the device for " + READ_TIMEOUT + " ms");
      return null;
    }

  //---------------USER INTERFACE FUNCTIONS--------------------//

  public void delay(int ms_delay) {
    // Busy-waits until more than ms_delay ms have passed, so the calling thread spins rather than
    // sleeps.
    long startTime = millis();
    while (millis() <= ms_delay + startTime);
  }

  /**
   * Inverts each RGB channel, so red 255, 0, 0 gives 0, 255, 255; the result is opaque whatever
   * the alpha of col.
   */
  public int compColor(int col) {
    // complementary colour
    return color(255 - ((col >> 16) & 0xFF), 255 - ((col >> 8) & 0xFF), 255 - (col & 0xFF));
  }

  /**
   * Hit test for the round pixel at grid position x, y: true when the mouse lies within PIXELSIZE
   * / 2 of its centre, compared squared in integers; at size 80 the radius is 40 px.
   */
  public boolean isOverPixel(int x, int y) {
    int mdx = (mouseX - (PIXELGRID_STARTX + (x * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2));
    int mdy = (mouseY - (PIXELGRID_STARTY + (y * (PIXELSIZE + PIXELGAP)) + PIXELSIZE / 2));
    if ((mdx * mdx + mdy * mdy) <= (PIXELSIZE * PIXELSIZE / 4)) {
      return true;
    }
    else {
      return false;
    }
  }



  public void saveAnimationToFile(String path) {
    int linesPerFrame = 1 + 7 * nBoardY;
    String[] lines = new String[1 + linesPerFrame * nFrames]; //1 line of parameters, then per frame 1 line of time and tone and 1 line per row of pixels
    lines[0] = nFrames + "," + nBoardX + "," + nBoardY;
    for (int f = 0; f < nFrames; f++) {
      lines[linesPerFrame * f + 1] = times[f] + "," + tones[f];
      for (int y = 0; y < 7 * nBoardY; y++) {
        String row = "";
        for (int x = 0; x < 5 * nBoardX; x++) {
          row += "0x" + hex(colors[x][y][f]);
          if (x != (5 * nBoardX - 1)) row += ",";
        }
        lines[linesPerFrame * f + 2 + y] = row;
      }
    }
    saveStrings(path, lines);
  }

  /**
   * Reads the format that saveAnimationToFile writes. It replaces the layout, pixel size and all
   * three arrays before filling them, so the file's line and column counts must match its header.
   */
  public void loadAnimationFromFile(String path) {
    String[] lines = loadStrings(path);
    String[] parameterStrings = split(lines[0], ',');
    nFrames = Integer.parseInt(parameterStrings[0]);
    nBoardX = Integer.parseInt(parameterStrings[1]);
    nBoardY = Integer.parseInt(parameterStrings[2]);
    colors = new int[5 * nBoardX][7 * nBoardY][nFrames];
    times = new int[nFrames];
    tones = new int[nFrames];
    PIXELSIZE = Math.min((DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardX -  DEFAULT_PIXELGAP, (DEFAULT_PIXELSIZE + DEFAULT_PIXELGAP) / nBoardY -  DEFAULT_PIXELGAP);
    int linesPerFrame = 1 + 7 * nBoardY;
    for (int f = 0; f < nFrames; f++) {
      String[] timesStrings = split(lines[f * linesPerFrame + 1], ',');
      times[f] = Integer.parseInt(timesStrings[0]);
      tones[f] = Integer.parseInt(timesStrings[1]);
        for (int y = 0; y < 7 * nBoardY; y++) {
        String[] rowStrings = split(lines[f * linesPerFrame + y + 2], ',');
        for (int x = 0; x < 5 * nBoardX; x++) {
          // The two-character prefix is cut and the digits are parsed as a long, because opaque
          // colours such as FFFF0000 exceed int; the cast back keeps the same bits, giving -65536
          // for red.
          colors[x][y][f] = (int) Long.parseLong(rowStrings[x].substring(2), 16);
        }
        }
    }
    // currFrame is kept within the loaded frames, then that frame is pushed to the device.
    currFrame = Math.min(currFrame, nFrames - 1);
    sync();
  }

  /**
   * Launches the sketch by class name, appending any command-line arguments for PApplet.main.
   */
  public static void main(String[] args) {
    String[] appletArgs = new String[] {
      "flipbookHost"
    };
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
