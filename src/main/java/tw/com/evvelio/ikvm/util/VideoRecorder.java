package tw.com.evvelio.ikvm.util;

import java.awt.image.BufferedImage;

/**
 * Keeps the image that a screen recording is taken from.
 */
public class VideoRecorder {
    private BufferedImage dataSource;

    public void setDataSource(BufferedImage image) {
        this.dataSource = image;
    }
}
