/**
 * Tone names of the frame tone drop list. The index is the tone number sent to the board: 0 is no
 * tone, then the 88 piano keys from A0 to C8, a semitone apart.
 */
public class pitchesArray {
    public static final String[] pitches = new String[89];

    static {
        String[] names = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
        pitches[0] = "off";
        for (int i = 1; i < pitches.length; i++) {
            pitches[i] = names[(i + 8) % 12] + (i + 8) / 12;
        }
    }
}
