/* Stand-in for G4P's GEditableTextControl: a click takes the focus, typed characters and backspace edit, Enter fires ENTERED. */
package g4p_controls;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public abstract class GEditableTextControl extends GAbstractControl {
    boolean focus = false;

    GEditableTextControl(PApplet app, float x, float y, float w, float h) {
        super(app, x, y, w, h);
        app.registerMethod("keyEvent", this);
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    void paint() {
        fill(0xFFFFFFFF);
        app.rect(x, y, w, h);
        text(text + (focus ? "|" : ""), x, y, w, h, false);
    }

    void mouse(MouseEvent e, boolean over) {
        if (e.getAction() == MouseEvent.CLICK) focus = over;
    }

    public void keyEvent(KeyEvent e) {
        if (!enabled || !focus || e.getAction() != KeyEvent.PRESS) return;
        char k = e.getKey();
        if (k == PConstants.ENTER || k == PConstants.RETURN) {
            fire("handleTextEvents", GEditableTextControl.class, GEvent.ENTERED);
        } else if (k == PConstants.BACKSPACE) {
            if (text.length() > 0) text = text.substring(0, text.length() - 1);
        } else if (k != PConstants.CODED && k >= ' ' && k != PConstants.DELETE) {
            // Typing fires no event here, whereas G4P's text controls also fire CHANGED on each
            // edit.
            text += k;
        }
    }
}
