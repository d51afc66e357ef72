/*
 * Draws one PNG per name and label pair. It measures the label in bold 20-point sans serif on a 1
 * by 1 scratch image and fills a white rounded bar wide enough for it. It then draws the label
 * with DstOut, so the letters are erased from the bar. Files go under src/main/res/drawable-xhdpi
 * relative to the working directory, replacing any of the same name.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder images of src/main/res/drawable-xhdpi: each a solid white rounded shape
 * with its word cut out, since the screen tints the images and the art is missing.
 * Run from the project's root: java -Djava.awt.headless=true tools/MakeIcons.java
 */
public class MakeIcons {
	public static void main(String[] args) throws IOException {
		String[][] icons = { { "ic_play", "Play" }, { "ic_pause", "Pause" },
				{ "ic_prev", "Prev" }, { "ic_next", "Next" }, { "ic_shuffle_black_24dp", "Shuffle" },
				{ "ic_repeat_black_24dp", "Repeat" }, { "ic_repeat_one_black_24dp", "Repeat 1" },
				{ "ic_share_black_24dp", "Share" } };
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 20);
		for (String[] icon : icons) {
			BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			int textWidth = probe.createGraphics().getFontMetrics(font).stringWidth(icon[1]);
			// The icon is at least 48 wide; otherwise it is the text plus 8 pixels on each side,
			// so text 60 wide gives 76.
			int width = Math.max(48, textWidth + 16);
			BufferedImage image = new BufferedImage(width, 48, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setColor(Color.WHITE);
			// The bar runs from y 4 to y 44, leaving 4 transparent pixels above and below in the
			// 48-pixel height; corners use 16-pixel arcs.
			g.fillRoundRect(0, 4, width, 40, 16, 16);
			// DstOut keeps the bar only where the drawn source is transparent, so the text cuts
			// holes whatever colour it is drawn in.
			g.setComposite(AlphaComposite.DstOut);
			g.setFont(font);
			// The x value centres the measured text; 31 is the baseline, not the top of the
			// letters.
			g.drawString(icon[1], (width - textWidth) / 2, 31);
			ImageIO.write(image, "png", new File("src/main/res/drawable-xhdpi/" + icon[0] + ".png"));
		}
	}
}
