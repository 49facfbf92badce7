package tw.com.evvelio.bean;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's key macros, each one a name, a Java key code and *_DOWN_MASK modifiers.
 */
public class KeymacrosInfo {

    public static class KeyMacro {
        private final String name;
        private final int keyCode;
        private final int modifier;

        public KeyMacro(String name, int keyCode, int modifier) {
            this.name = name;
            this.keyCode = keyCode;
            this.modifier = modifier;
        }

        public String getName() { return name; }
        public int getKeyCode() { return keyCode; }
        public int getModifier() { return modifier; }
    }

    private final List<KeyMacro> macros = new ArrayList<KeyMacro>();

    /**
     * Reads a plain text file, one macro a line: name, key code, modifiers, separated by commas.
     * Blank lines and lines starting with # are skipped.
     */
    public void load(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            macros.add(new KeyMacro(f[0].trim(), Integer.decode(f[1].trim()), Integer.decode(f[2].trim())));
        }
    }

    public int size() { return macros.size(); }
    public KeyMacro getKeyMacro(int index) { return macros.get(index); }
}
