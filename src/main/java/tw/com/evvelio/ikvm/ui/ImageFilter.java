/*
 * Lets a Swing file chooser list folders, so the user can browse, and files whose names end in
 * .jpg or .jpeg in any letter case.
 */
package tw.com.evvelio.ikvm.ui;

import java.io.File;
import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter for JPG images.
 */
public class ImageFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        String name = f.getName().toLowerCase();
        return f.isDirectory() || name.endsWith(".jpg") || name.endsWith(".jpeg");
    }

    @Override
    public String getDescription() {
        return "JPG (*.jpg)";
    }
}
