/* Stand-in for G4P's GButton: fires CLICKED on the click itself, before the sketch's mouseClicked(). */
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GButton extends GAbstractControl {

    public GButton(PApplet app, float x, float y, float w, float h, String text) {
        super(app, x, y, w, h);
        this.text = text;
    }

    void paint() {
        fill(scheme[0]);
        app.rect(x, y, w, h, 4);
        text(text, x, y, w, h, true);
    }

    void mouse(MouseEvent e, boolean over) {
        if (over && e.getAction() == MouseEvent.CLICK) fire("handleButtonEvents", GButton.class, GEvent.CLICKED);
    }
}
