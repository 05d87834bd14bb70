/* Stand-in for G4P's GEvent: the events flipbookHost reads and those the stand-in fires. */
package g4p_controls;

public enum GEvent {
    CLICKED, ENTERED, VALUE_STEADY, SELECTED
}
