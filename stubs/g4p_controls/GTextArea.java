/* Stand-in for G4P's GTextArea: flipbookHost only declares one, so it is a type and nothing more. */
package g4p_controls;

import processing.core.PApplet;

public class GTextArea extends GEditableTextControl {

    GTextArea(PApplet app, float x, float y, float w, float h) {
        super(app, x, y, w, h);
    }
}
