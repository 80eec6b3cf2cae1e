// Stand-in for the app's backend: draws its placeholder images and credit captchas as PNG.
package loanserver;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Random;

import javax.imageio.ImageIO;

final class Pictures {
	private static final Color[] COLOURS = {new Color(0xC62828), new Color(0x1565C0), new Color(0x2E7D32),
			new Color(0xEF6C00), new Color(0x6A1B9A), new Color(0x00838F)};

	private Pictures() {
	}

	/** A solid 320x160 image; the colour follows the name, so each image looks the same every time. */
	static byte[] placeholder(String name) {
		BufferedImage im = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(COLOURS[Math.floorMod(name.hashCode(), COLOURS.length)]);
		g.fillRect(0, 0, 320, 160);
		g.dispose();
		return png(im);
	}

	/** An 80x30 captcha: the text in dark letters, each a little shifted, over noise lines. */
	static byte[] captcha(String text, Random rnd) {
		BufferedImage im = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(0xF4F4F4));
		g.fillRect(0, 0, 80, 30);
		g.setStroke(new BasicStroke(1));
		for (int k = 0; k < 6; k++) {
			g.setColor(new Color(150 + rnd.nextInt(90), 150 + rnd.nextInt(90), 150 + rnd.nextInt(90)));
			g.drawLine(rnd.nextInt(80), rnd.nextInt(30), rnd.nextInt(80), rnd.nextInt(30));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		for (int k = 0; k < text.length(); k++) {
			g.setColor(new Color(rnd.nextInt(110), rnd.nextInt(110), rnd.nextInt(110)));
			try {
				g.drawString(text.substring(k, k + 1), 6 + 18 * k, 21 + rnd.nextInt(6) - 3);
			} catch (RuntimeException | Error e) {
				// A host without fonts still gets an image: a block stands for the letter.
				g.fillRect(6 + 18 * k, 8, 12, 14);
			}
		}
		g.dispose();
		return png(im);
	}

	private static byte[] png(BufferedImage im) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(im, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}
}
