/*
 * Stand-in for G4P's GDropList: shows the selected item; a click opens at most its maximum number of
 * rows below it (the mouse wheel scrolls the rest), and a click on a row selects it, closes and fires.
 */
package g4p_controls;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class GDropList extends GAbstractControl {
    final int maxRows;
    final float rowHeight;
    String[] items = {};
    int selected = 0;
    int firstRow = 0;
    boolean open = false;

    // h is the height of the open list, the selected item's row included.
    public GDropList(PApplet app, float x, float y, float w, float h, int maxRows) {
        super(app, x, y, w, h);
        this.maxRows = maxRows;
        rowHeight = h / (maxRows + 1);
    }

    public void setItems(String[] items, int selected) {
        this.items = items;
        setSelected(selected);
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getSelectedIndex() {
        return selected;
    }

    int rows() {
        return Math.min(maxRows, items.length);
    }

    void paint() {
        fill(scheme[0]);
        app.rect(x, y, w, rowHeight);
        text(items[selected], x, y, w, rowHeight, false);
        for (int r = 0; open && r < rows(); r++) {
            float top = y + rowHeight * (r + 1);
            fill(firstRow + r == selected ? scheme[1] : scheme[0]);
            app.rect(x, top, w, rowHeight);
            app.fill(firstRow + r == selected ? scheme[0] : scheme[1]);
            app.text(items[firstRow + r], x + 2, top, w - 4, rowHeight);
        }
    }

    void mouse(MouseEvent e, boolean over) {
        int row = (int) Math.floor((e.getY() - y) / rowHeight) - 1;
        boolean onRow = e.getX() >= x && e.getX() <= x + w && row >= 0 && row < rows();
        if (open && e.getAction() == MouseEvent.WHEEL) {
            firstRow = PApplet.constrain(firstRow + e.getCount(), 0, items.length - rows());
        } else if (e.getAction() == MouseEvent.CLICK) {
            if (open && onRow) {
                selected = firstRow + row;
                open = false;
                fire("handleDropListEvents", GDropList.class, GEvent.SELECTED);
            } else {
                open = !open && over && row < 0;
                firstRow = PApplet.constrain(selected, 0, items.length - rows());
            }
        }
    }
}
