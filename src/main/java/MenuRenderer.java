import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The intro that asks whether sound is on, and the text pages that the game canvas hands over to:
 * the exit info page, the last screen and the pause menu's back-to-title page.
 */
final class MenuRenderer extends Canvas {

	/**
	 * Written on the event thread when the intro is answered and read from other threads, so both
	 * are volatile.
	 */
	public static volatile boolean soundEnabled = false, introDone = false;

	public static Image lastImage;

	protected MainMid midlet;

	protected WordGameCanvas canvas;

	public MenuRenderer(MainMid midlet, WordGameCanvas canvas) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.canvas = canvas;
		Display.getDisplay(midlet).setCurrent(this);
	}

	protected final void paint(Graphics graphics) {
		drawPage(graphics, "Sound on?", "Yes", "No");
	}

	/**
	 * The intro takes the screen back until it is answered, so it stays up whether the MIDlet shows
	 * the game canvas before or after the intro is made.
	 */
	protected final void hideNotify() {
		if (!introDone) {
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	protected final void keyPressed(int keyCode) {
		// Only the two soft keys answer: left (-6) turns sound on and right (-7) turns it off. Any
		// other key leaves the intro up.
		if (keyCode == -6 || keyCode == -7) {
			soundEnabled = keyCode == -6;
			// This must be set before the canvas is made current, or hideNotify would run with the
			// intro unanswered and take the screen back.
			introDone = true;
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static final void drawInfo(Graphics graphics) {
		drawPage(graphics, "Thanks for playing!", "Back", "Next");
	}

	public static final void drawLastScreen(Graphics graphics) {
		// The clip is set to the whole 240x320 screen so the image covers it whatever clip the
		// caller left. lastImage must be loaded before this is called.
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(lastImage, 0, 0, 0);
		drawLabels(graphics, "Website", "Exit");
	}

	public static final void drawOverlay(Graphics graphics) {
		drawPage(graphics, "Back to the title? The game is saved.", "No", "Yes");
	}

	private static void drawPage(Graphics graphics, String text, String left, String right) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(WordGameCanvas.background, 0, 0, 0);
		drawLabels(graphics, left, right);
		// The text is drawn after the labels, so it uses the small font and grey colour they set.
		// x = 120 is the middle of the 240-pixel width.
		graphics.drawString(text, 120, 150, Graphics.HCENTER | Graphics.TOP);
	}

	private static void drawLabels(Graphics graphics, String left, String right) {
		graphics.setFont(WordGameCanvas.smallFont);
		graphics.setColor(73, 73, 73);
		graphics.drawString(left, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
		graphics.drawString(right, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
	}
}
