/*
 * Loads the game's picture sets once in the constructor: explosion frames, two exit frames and
 * ring frames. Callers pick an explosion or exit frame on each draw, while the ring frame is kept
 * as state that setRingIndex changes and drawRing uses.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Effects {
	private Image[] explosionImages;
	public int frameCount = 8;
	private int exitCount;
	private int[] offsets = new int[2];
	private Image[] exitImages;
	private Image[] ringImages;
	private int phase = 0;
	private int tick = 0;
	private int ringIndex = 0;

	public void drawExplosion(Graphics ctx, int xPos, int yPos, int frame) {
		Image image = explosionImages[frame];
		ctx.drawImage(image, xPos, yPos, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawExit(Graphics ctx, int xPos, int yPos, int frame) {
		ctx.drawImage(exitImages[frame], xPos, yPos, Graphics.LEFT
				| Graphics.TOP);

	}

	public final int getFrameCount() {
		return frameCount;
	}

	public void drawRing(Graphics ctx, int xPos, int yPos) {
		ctx.drawImage(ringImages[ringIndex], xPos, yPos, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public void setRingIndex(int index) {
		// Indices outside 0..15 are ignored and the previous ring stays; the range matches the 16
		// ring images loaded.
		if (index >= 0 && index <= 15)
			ringIndex = index;
	}

	public Effects() {
		// Replaces the field's initial 8, so 16 explosion frames are loaded.
		frameCount = 16;
		offsets[1] = 8;

		try {
			// explosion images
			explosionImages = new Image[frameCount];
			for (int i = 0; i < frameCount; i++) {
				explosionImages[i] = Image.createImage("/expl-" + (i + 1)
						+ ".png");
			}

			Image spritesheetImage = Image
					.createImage("/exitC.png");

			exitCount = 2;
			exitImages = new Image[exitCount];
			for (int i = 0; i < exitCount; i++) {
				exitImages[i] = Image.createImage(8, 8);
				Graphics ctx = exitImages[i].getGraphics();
				// Drawing the sheet shifted left by offsets[i] makes the 8 by 8 image show sheet
				// columns offsets[i] to offsets[i]+7; frame 1 is drawn at x = -8, so it shows
				// columns 8 to 15.
				ctx.drawImage(spritesheetImage, -offsets[i], 0, Graphics.LEFT
						| Graphics.TOP);
			}

			// ring images
			ringImages = new Image[16];
			for (int i = 0; i < 16; i++) {
				ringImages[i] = Image.createImage("/ring-" + (i + 1) + ".png");
			}
		} catch (IOException e) {
			// Loading stops at the first failed image, so images after it are not created.
			System.out.println("missing image");
		}
	}
}
