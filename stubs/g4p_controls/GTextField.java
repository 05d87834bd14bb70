/* Stand-in for G4P's GTextField: one line of editable text. */
package g4p_controls;

import processing.core.PApplet;

public class GTextField extends GEditableTextControl {

    public GTextField(PApplet app, float x, float y, float w, float h) {
        super(app, x, y, w, h);
    }
}
