/* Stand-in for G4P's GSlider: a track with its ticks and a thumb. */
package g4p_controls;

import processing.core.PApplet;

public class GSlider extends GValueControl {
    final float trackWidth;

    public GSlider(PApplet app, float x, float y, float w, float h, float trackWidth) {
        super(app, x, y, w, h);
        this.trackWidth = trackWidth;
    }

    void paint() {
        float mid = y + h / 2;
        fill(scheme[0]);
        app.rect(x, mid - trackWidth / 2, w, trackWidth, trackWidth / 2);
        for (int i = 0; i < nbrTicks; i++) {
            float tx = x + w * i / (nbrTicks - 1);
            app.line(tx, y, tx, y + 3);
        }
        fill(scheme[1]);
        app.ellipse(x + w * (value - start) / (end - start), mid, h * 0.8f, h * 0.8f);
    }
}
