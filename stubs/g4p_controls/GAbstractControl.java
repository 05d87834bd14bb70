/* Stand-in for G4P's base control: registers with the sketch, draws over it, takes no input while disabled. */
package g4p_controls;

import java.lang.reflect.InvocationTargetException;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.event.MouseEvent;

public abstract class GAbstractControl {
    static PFont plain, bold;

    final PApplet app;
    final float x, y, w, h;
    int[] scheme = G4P.SCHEMES[G4P.globalScheme];
    boolean enabled = true;
    boolean textBold = false;
    String text = "";

    GAbstractControl(PApplet app, float x, float y, float w, float h) {
        this.app = app;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        if (plain == null) {
            plain = app.createFont("SansSerif", 11);
            bold = app.createFont("SansSerif.bold", 11);
        }
        app.registerMethod("draw", this);
        app.registerMethod("mouseEvent", this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setTextBold() {
        textBold = true;
    }

    public void setLocalColorScheme(int scheme) {
        this.scheme = G4P.SCHEMES[scheme];
    }

    public void draw() {
        app.pushStyle();
        app.textFont(textBold ? bold : plain);
        app.stroke(enabled ? 0xFF000000 : 0x60000000);
        paint();
        app.popStyle();
    }

    abstract void paint();

    public void mouseEvent(MouseEvent e) {
        if (enabled) mouse(e, e.getX() >= x && e.getX() <= x + w && e.getY() >= y && e.getY() <= y + h);
    }

    abstract void mouse(MouseEvent e, boolean over);

    // A disabled control is drawn faded.
    void fill(int argb) {
        app.fill(enabled ? argb : (argb & 0x00FFFFFF) | 0x60000000);
    }

    // The text wrapped inside the box, centred or from the left.
    void text(String s, float left, float top, float width, float height, boolean centred) {
        fill(scheme[1]);
        app.textAlign(centred ? PConstants.CENTER : PConstants.LEFT, PConstants.CENTER);
        app.text(s, left + 2, top, width - 4, height);
    }

    // Calls the sketch's handler, such as handleButtonEvents(GButton, GEvent).
    void fire(String handler, Class<?> type, GEvent event) {
        try {
            app.getClass().getMethod(handler, type, GEvent.class).invoke(app, this, event);
        } catch (InvocationTargetException e) {
            // An exception thrown in the sketch's handler is rethrown here, whereas G4P catches it
            // and prints a message.
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
