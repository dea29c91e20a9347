// Stand-in API server (see StandInServer): PNG placeholders for the images, one colour each, with a
// word where the picture is a button. Drawn with the JDK's headless java.awt.
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class Png {

    /** A width x height PNG filled with the colour rgb (0xRRGGBB). */
    public static byte[] solid(int width, int height, int rgb) throws IOException {
        return placeholder(width, height, rgb, "");
    }

    /**
     * A width x height PNG filled with rgb, the word (if any) centred on it in black or white,
     * whichever reads on that colour, as large as fits; a word that starts with "<" is a label,
     * drawn at the left in a third of the height; labels joined by newlines split the height into
     * rows, one label at the left of each (an empty one leaves its row blank).
     */
    public static byte[] placeholder(int width, int height, int rgb, String word) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        boolean label = word.startsWith("<");
        String[] rows = label ? word.substring(1).split("\n", -1) : new String[] {word};
        int rowHeight = height / rows.length;
        for (int row = 0; row < rows.length; row++) {
            String text = rows[row];
            if (text.isEmpty()) continue;
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(isLight(rgb) ? Color.BLACK : Color.WHITE);
            float size = label ? rowHeight * 0.35f : Math.min(height * 0.6f, 64);
            FontMetrics m;
            do {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size)));
                m = g.getFontMetrics();
                size *= 0.9f;
            } while (m.stringWidth(text) > width * 0.9f && size > 6);
            g.drawString(text, label ? rowHeight / 4 : (width - m.stringWidth(text)) / 2, row * rowHeight + (rowHeight - m.getHeight()) / 2 + m.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** True when black text reads better than white on rgb. */
    static boolean isLight(int rgb) {
        return 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff) > 150;
    }
}
