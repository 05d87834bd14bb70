/* Stand-in for G4P's GLabel: text on the sketch, with no background. */
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GLabel extends GAbstractControl {

    public GLabel(PApplet app, float x, float y, float w, float h) {
        super(app, x, y, w, h);
    }

    public GLabel(PApplet app, float x, float y, float w, float h, String text) {
        super(app, x, y, w, h);
        this.text = text;
    }

    void paint() {
        text(text, x, y, w, h, false);
    }

    void mouse(MouseEvent e, boolean over) {
    }
}
