/* Stand-in for G4P's GValueControl: a value within limits, on its ticks when it sticks to them. */
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public abstract class GValueControl extends GAbstractControl {
    float value, start, end;
    int nbrTicks = 2;
    boolean stickToTicks = false;
    boolean dragging = false;

    GValueControl(PApplet app, float x, float y, float w, float h) {
        super(app, x, y, w, h);
    }

    public void setLimits(float initValue, float start, float end) {
        this.start = start;
        this.end = end;
        value = initValue;
    }

    // The value is shown by the thumb alone, so its number format changes nothing here.
    public void setNumberFormat(int numberFormat) {
    }

    public void setNbrTicks(int nbrTicks) {
        this.nbrTicks = nbrTicks;
    }

    public void setStickToTicks(boolean stickToTicks) {
        this.stickToTicks = stickToTicks;
    }

    public int getValueI() {
        return Math.round(value);
    }

    // Moves the thumb only: no event is fired.
    public void setValue(float value) {
        this.value = value;
    }

    // A press on the track, or a drag that began there, sets the value under the cursor.
    void mouse(MouseEvent e, boolean over) {
        if (e.getAction() == MouseEvent.PRESS) dragging = over;
        if (!dragging || (e.getAction() != MouseEvent.PRESS && e.getAction() != MouseEvent.DRAG)) return;
        float v = start + (end - start) * PApplet.constrain((e.getX() - x) / w, 0, 1);
        if (stickToTicks) {
            float tick = (end - start) / (nbrTicks - 1);
            v = start + Math.round((v - start) / tick) * tick;
        }
        if (v != value) {
            value = v;
            fire("handleSliderEvents", GValueControl.class, GEvent.VALUE_STEADY);
        }
    }
}
