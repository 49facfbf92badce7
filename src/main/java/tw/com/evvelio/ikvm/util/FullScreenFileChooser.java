package tw.com.evvelio.ikvm.util;

import java.awt.Component;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

/**
 * Asks where to save a capture of the remote screen.
 */
public class FullScreenFileChooser {

    /**
     * Shows a save dialog over the viewer frame; returns the chosen path, or null when cancelled.
     */
    public static String showSaveDialog(JFrame frame, Component parent, FileFilter filter) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(filter);
        if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getPath();
        }
        return null;
    }
}
