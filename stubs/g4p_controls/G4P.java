/* Stand-in for the G4P library (g4p_controls), which no registry reached here serves: only what flipbookHost calls. */
package g4p_controls;

import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class G4P {
    public static final int INTEGER = 0;

    // Colour schemes: control fill, then text colour, ARGB.
    static final int[][] SCHEMES = {
        {0xFF3050B0, 0xFFFFFFFF}, {0xFF30A040, 0xFFFFFFFF}, {0xFFB03030, 0xFFFFFFFF}, {0xFF7040B0, 0xFFFFFFFF},
        {0xFFE0C040, 0xFF000000}, {0xFF40B0B0, 0xFF000000}, {0xFFC0C0C0, 0xFF000000}, {0xFF202020, 0xFFFFFFFF}
    };
    static int globalScheme = 0;

    public static void setGlobalColorScheme(int scheme) {
        globalScheme = scheme;
    }

    public static String selectInput(String prompt, String types, String typeDesc) {
        return select(prompt, types, typeDesc, true);
    }

    public static String selectOutput(String prompt, String types, String typeDesc) {
        return select(prompt, types, typeDesc, false);
    }

    // A modal file chooser; the chosen path, or null when cancelled.
    static String select(String prompt, String types, String typeDesc, boolean open) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(prompt);
        chooser.setFileFilter(new FileNameExtensionFilter(typeDesc, types));
        int answer = open ? chooser.showOpenDialog(null) : chooser.showSaveDialog(null);
        File file = chooser.getSelectedFile();
        return answer == JFileChooser.APPROVE_OPTION && file != null ? file.getAbsolutePath() : null;
    }
}
