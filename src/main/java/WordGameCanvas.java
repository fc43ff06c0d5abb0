/*
 * A full-screen MIDP canvas that runs a menu-driven falling-block word game on a 240x320 layout,
 * moving between numbered screens 1 to 9. The constructor starts a thread that waits for the
 * intro, loads settings and scores, then loops: changeScreen applies any requested switch by
 * loading or releasing image groups and the board, and repaintNow paints synchronously. Outside
 * the info overlay, keyPressed only records the key; paint then runs updateState to act on it and
 * resetKey to consume it before drawing, so each paint is one game tick. Settings, the score table
 * and the saved board are each kept as record 1 of their own record store, written and read with
 * data streams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class WordGameCanvas extends Canvas implements Runnable {

	/**
	 * Set on the Graphics every frame before any screen is drawn, so the help page counter uses
	 * this small system font.
	 */
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	protected MainMid midlet;

	protected boolean loading;

	/**
	 * screen is the shown screen and is -1 until the first switch. nextScreen is the requested
	 * one, and previousScreen is the one left at the last switch, which screens 6 to 9 return to.
	 * They are static so the static setNextScreen can set a request.
	 */
	protected static byte screen, previousScreen, nextScreen;

	/**
	 * Counts paints since the last screen switch; it drives the title animation, the key-prompt
	 * blink and the title-menu timing.
	 */
	public int frameCount;

	/**
	 * Last pressed key code, narrowed to a byte; -100 means no pending key.
	 */
	protected byte lastKey;

	/**
	 * Paints since the last key press on the game screen; it is handed to the board each tick.
	 */
	protected int idleTicks;

	/**
	 * Highest valid row or page index for the current screen; updateState sets it each tick and
	 * the settings and help drawing read it back.
	 */
	protected int maxIndex;

	protected boolean running = false, visible = false;

	public static Image background, slotImage;

	protected Image keyImage, aboutImage, inputNameImages[], titleImages[],
			buttonImage, helpImage;

	public static Image wordImages[];

	protected FallingBlockBoard stage;

	/**
	 * Eight best scores in descending order; a zero entry is an empty slot and is not drawn.
	 */
	protected int bestScores[] = new int[8];

	/**
	 * One name of five letter indices per score slot; -1 marks a blank letter.
	 */
	protected byte bestNames[][] = new byte[8][5];

	protected int currentScore;

	/**
	 * Name being entered: letter indices 0 to 25, or -1 for a slot not yet chosen.
	 */
	protected byte playerName[] = new byte[5];

	protected RecordStore store;

	protected int cursor, pauseCursor, letterIndex, subCursor, helpPage;

	protected byte letterCursor;

	/**
	 * volume ranges 0 to 5, startLevel 1 to 10, and visibleFlag is 0 or 1; all three are persisted
	 * in the settings record.
	 */
	protected int volume, startLevel, visibleFlag;

	/**
	 * Chooses, when the title menu opens the game, between a fresh board at startLevel and
	 * restoring the saved board.
	 */
	protected boolean newGame;

	protected boolean showingConfirm = false, showingInfo = false;

	protected int infoPage = 0;

	MenuRenderer intro = null;

	/**
	 * Loading-bar fraction; progressMax must stay above zero because drawLoading divides by it.
	 */
	protected int progress = 1, progressMax = 1;

	/**
	 * One counter shared by every cycleCounter call.
	 */
	protected int cycleValue = 0;

	public WordGameCanvas(MainMid midlet) {
		setFullScreenMode(true);
		this.midlet = midlet;

		// -1 makes the first changeScreen see a change and take its startup branch, which loads
		// image group 1 and starts music.
		screen = -1;
		setNextScreen((byte) 1);

		SoundManager.loadSfx();

		new Thread(this).start();
	}

	public final void run() {
		try {
			if (intro == null) {
				background = loadImage("/bg.png");
				slotImage = loadImage("/game/slot.png");
				intro = new MenuRenderer(midlet, this);
			}
			// Polls every 20 ms until the intro reports it has finished.
			while (!MenuRenderer.introDone)
				sleep(20);
			intro = null;
			// Settings and scores are read on this thread before running is set, so the loop never
			// paints with unloaded tables.
			loadSettings("config");
			loadScores("score");
			// The volume is overwritten from the sound setting here after the stored settings are
			// loaded.
			volume = MenuRenderer.soundEnabled ? 3 : 0;
			SoundManager.setVolume(volume);
			running = true;
			visible = true;
			// Every screen, the game included, waits 60 ms per frame, since the board's fall speed,
			// key repeat and banners count frames; while hidden the loop waits as well.
			while (running) {
				if (visible) {
					changeScreen();
					repaintNow();
				}
				sleep(60);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached when running is cleared or an exception escapes the loop.
		midlet.exit();
	}

	public final void keyPressed(int keyCode) {
		// While the info overlay is shown, keys act here at once instead of through updateState.
		// On page 0, key -7 loads the last image and turns to page 1, and -6 closes the overlay.
		// On page 1, -6 opens the website and falls through to -7, so both keys end the main loop.
		if (showingInfo) {
			if (infoPage == 0) {
				switch (keyCode) {
				default:
					break;
				case -7:
					MenuRenderer.lastImage = loadImage("/logo/last.png");
					infoPage = 1;
					break;
				case -6:
					showingInfo = false;
					break;
				}
				return;
			}
			switch (keyCode) {
			default:
				break;
			case -6:
				midlet.openWebsite();
			case -7:
				running = false;
				break;
			}
			return;
		}
		// Acted on at the next paint, on the loop thread.
		lastKey = (byte) keyCode;
		if (screen == 3) {
			idleTicks = 0;
		}
	}

	public final void keyReleased(int keyCode) {
		// Only the game screen keeps a held key across frames, so releasing it ends the repeat;
		// the other screens clear lastKey every frame in resetKey.
		if (screen == 3 && keyCode == lastKey) {
			lastKey = -100;
		}
	}

	public final void paint(Graphics graphics) {
		if (showingInfo) {
			if (infoPage == 0) {
				MenuRenderer.drawInfo(graphics);
				return;
			}
			MenuRenderer.drawLastScreen(graphics);
			return;
		}

		if (running && visible) {
			// While assets load, only the progress bar is drawn and no input is processed; the
			// return also skips the counter increments below.
			if (loading) {
				drawLoading(graphics);
				return;
			}
			graphics.setFont(smallFont);
			// Game and menu logic run inside paint, so the 60 ms loop sets the tick rate.
			updateState();
			resetKey();

			switch (screen) {
			case 1:
				drawTitle(graphics);
				break;
			case 2:
				drawTitleMenu(graphics);
				break;
			case 3:
				drawStage(graphics);
				break;
			case 4:
				drawPauseMenu(graphics);
				break;
			case 5:
				drawLetterPicker(graphics);
				break;
			case 6:
				drawScores(graphics);
				break;
			case 7:
				drawSettings(graphics);
				break;
			case 8:
				drawHelp(graphics);
				break;
			case 9:
				drawAbout(graphics);
				break;
			}

			// Soft-key button overlay. Screens 2 and 5 get the left button and 6 to 9 the right
			// one. Screen 4 falls through to draw both unless the confirm overlay is up.
			switch (screen) {
			case 3:
			default:
				break;

			case 2:
			case 5:
				drawImageClipped(graphics, buttonImage, 0, 0, 52, 31, 0, 289);
				break;

			case 4:
				if (showingConfirm) {
					break;
				}
				drawImageClipped(graphics, buttonImage, 0, 0, 52, 31, 0, 289);

			case 6:
			case 7:
			case 8:
			case 9:
				drawImageClipped(graphics, buttonImage, 52, 0, 52, 31, 188, 289);
				break;
			}
		}
		// Incremented even when the screen is not drawn, because paint always reaches this point
		// unless it returned early.
		frameCount++;
		idleTicks++;
	}

	public final void hideNotify() {
		// Losing the display pauses a running game and skips the title animation, and the loop
		// then stops switching and painting until showNotify.
		if (visible) {
			if (screen == 3) {
				setNextScreen((byte) 4);
			} else if (screen == 1) {
				setNextScreen((byte) 2);
			}
			visible = false;
		}
	}

	public final void showNotify() {
		if (!visible) {
			visible = true;
		}
	}

	protected final void updateState() {
		switch (screen) {
		default:
			break;
		case 1:
			// The title accepts a key only after frame 23, when its slide-in animation has
			// finished.
			if (lastKey != -100 && frameCount >= 23) {
				setNextScreen((byte) 2);
			}
			break;
		case 2:
			// The title menu has eight entries, 0 to 7; entry 7 opens the info overlay that
			// keyPressed handles.
			maxIndex = 7;

			switch (lastKey) {
			default:
				break;

			case -6:
			case -5:
			case KEY_NUM5:
				switch (cursor) {
				default:
					break;
				case 0:
					newGame = true;
					setNextScreen((byte) 3);
					break;
				case 1:
					newGame = false;
					setNextScreen((byte) 3);
					break;
				case 2:
					setNextScreen((byte) 6);
					break;
				case 3:
					setNextScreen((byte) 7);
					break;
				case 4:
					setNextScreen((byte) 8);
					break;
				case 5:
					setNextScreen((byte) 9);
					break;
				case 6:
					midlet.openWebsite();
					break;
				case 7:
					showingInfo = true;
					infoPage = 0;
					break;
				}
				SoundManager.playSfx(3);
				break;
			case -4:
			case -2:
			case KEY_NUM6:
			case KEY_NUM8:
				// Moving either way wraps around, and frameCount restarts so the menu animation
				// begins again.
				cursor++;
				if (cursor > maxIndex) {
					cursor = 0;
				}
				SoundManager.playSfx(3);
				frameCount = 0;
				break;
			case -3:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
				cursor--;
				if (cursor < 0) {
					cursor = maxIndex;
				}
				frameCount = 0;
				SoundManager.playSfx(3);
				break;
			}
			break;
		case 3:
			// The board gets the held key, which can repeat across frames, and the idle count.
			stage.update(lastKey, idleTicks);
			break;
		case 4:
			// While the quit confirmation is up, -7 returns to the menu, where changeScreen saves
			// the board, and -6 cancels; no other key does anything.
			if (showingConfirm) {
				switch (lastKey) {
				default:
					break;
				case -7:
					setNextScreen((byte) 2);
					break;
				case -6:
					showingConfirm = false;
					break;
				}
				return;
			}
			maxIndex = 3;

			switch (lastKey) {
			case -6:
			case -5:
			case KEY_NUM5:
				switch (pauseCursor) {
				default:
					break;
				case 0:
					setNextScreen((byte) 3);
					break;
				case 1:
					setNextScreen((byte) 7);
					break;
				case 2:
					setNextScreen((byte) 8);
					break;
				case 3:
					showingConfirm = true;
					break;
				}
				break;
			case -4:
			case -2:
			case KEY_NUM6:
			case KEY_NUM8:
				pauseCursor++;
				if (pauseCursor > maxIndex) {
					pauseCursor = 0;
				}
				break;
			case -3:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
				pauseCursor--;
				if (pauseCursor < 0) {
					pauseCursor = maxIndex;
				}
				break;
			// -7 resumes the game directly, whatever pauseCursor is.
			case -7:
				setNextScreen((byte) 3);
				break;
			}
			break;
		case 5:
			maxIndex = 4;

			switch (lastKey) {
			default:
				break;
			case -6:
				// The name is saved only if at least one of the five letters has been chosen, so
				// an all-blank name leaves the screen unchanged.
				boolean found = false;

				for (int idx = 0; idx < 5; idx++) {
					if (playerName[idx] > -1) {
						found = true;
						break;
					}
				}

				if (found) {
					saveScores("score");
					setNextScreen((byte) 2);
				}
				break;
			case -4:
			case KEY_NUM6:
				letterCursor++;
				if (letterCursor > 25) {
					letterCursor = 0;
				}
				break;
			case -3:
			case KEY_NUM4:
				letterCursor--;
				if (letterCursor < 0) {
					letterCursor = 25;
				}
				break;
			case -2:
			case KEY_NUM8:
				// The grid is 7 letters wide; a move down that would pass letter 25 is undone, so
				// 21 + 7 = 28 returns to 21 and the cursor stays on the bottom row.
				letterCursor += 7;
				if (letterCursor > 25) {
					letterCursor -= 7;
				}
				break;
			case -1:
			case KEY_NUM2:
				letterCursor -= 7;
				if (letterCursor < 0) {
					letterCursor += 7;
				}
				break;
			case -5:
			case KEY_NUM5:
				// Stores the chosen letter and moves to the next slot, wrapping from slot 4 back
				// to 0, so letters can be overwritten.
				playerName[letterIndex] = letterCursor;
				letterIndex++;
				if (letterIndex > maxIndex) {
					letterIndex = 0;
				}
				break;
			}
			break;
		case 6:
		case 9:
			if (lastKey == -7) {
				setNextScreen(previousScreen);
			}
			break;
		case 7:
			// The start level row is shown only when settings are opened from the title menu; from
			// the pause menu only two rows are reachable.
			if (previousScreen == 2) {
				maxIndex = 2;
			} else {
				maxIndex = 1;
			}
			switch (lastKey) {
			default:
				break;
			case -2:
			case KEY_NUM8:
				subCursor++;
				if (subCursor > maxIndex) {
					subCursor = 0;
				}
				break;
			case -1:
			case KEY_NUM2:
				subCursor--;
				if (subCursor < 0) {
					subCursor = maxIndex;
				}
				break;
			case -5:
			case -4:
			case KEY_NUM5:
			case KEY_NUM6:
				switch (subCursor) {
				default:
					break;
				case 0:
					volume++;
					if (volume > 5) {
						volume = 0;
					}
					break;
				case 1:
					// Either direction toggles visibility between 0 and 1.
					visibleFlag ^= 1;
					break;
				case 2:
					startLevel++;
					if (startLevel > 10) {
						startLevel = 1;
					}
					break;
				}
				break;
			case -3:
			case KEY_NUM4:
				switch (subCursor) {
				default:
					break;
				case 0:
					volume--;
					if (volume < 0) {
						volume = 5;
					}
					break;
				case 1:
					visibleFlag ^= 1;
					break;
				case 2:
					startLevel--;
					if (startLevel < 1) {
						startLevel = 10;
					}
					break;
				}
				break;
			case -7:
				// Leaving settings saves them and applies the volume; when returning to the pause
				// menu the existing board also takes the new visibility.
				saveSettings("config");
				SoundManager.setVolume(volume);
				if (previousScreen == 4) {
					stage.setVisible(visibleFlag > 0);
				}
				setNextScreen(previousScreen);
				break;
			}
			break;
		case 8:
			maxIndex = 1;

			switch (lastKey) {
			default:
				break;
			case -7:
				setNextScreen(previousScreen);
				break;
			case -3:
			case -1:
			case KEY_NUM2:
			case KEY_NUM4:
				helpPage--;
				if (helpPage < 0) {
					helpPage = maxIndex;
				}
				// The page index wraps over pages 0 and 1, and the matching image is loaded on
				// each change.
				helpImage = null;
				helpImage = loadImage("/help/" + helpPage + ".png");
				break;
			case -4:
			case -2:
			case KEY_NUM6:
			case KEY_NUM8:
				helpPage++;
				if (helpPage > maxIndex) {
					helpPage = 0;
				}
				helpImage = null;
				helpImage = loadImage("/help/" + helpPage + ".png");
				break;
			}
			break;
		}
	}

	protected final void resetKey() {
		// On the game screen only keys -5, KEY_NUM5, -1 and KEY_NUM2 are consumed after one tick,
		// while other held keys repeat until keyReleased. Every other screen consumes every key
		// after one tick.
		switch (screen) {
		default:
			break;
		case 3:
			if (lastKey == -5 || lastKey == KEY_NUM5 || lastKey == -1
					|| lastKey == KEY_NUM2) {
				lastKey = -100;
			}
			break;
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			lastKey = -100;
			break;
		}
	}

	protected final void drawTitle(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		// figureX centres the figure horizontally, and titleY is the first title image's height
		// plus 20.
		int figureX = (240 - titleImages[2].getWidth()) / 2;
		int titleY = titleImages[0].getHeight() + 20;

		// Frames 0 to 12 slide the two title images in from 120 px below and above at 10 px per
		// frame; at frame 12 the offsets reach 0.
		if (frameCount < 13) {
			int fromAbove = -120 + frameCount * 10;
			int fromBelow = 120 - frameCount * 10;
			graphics.drawImage(titleImages[1], 120, titleY - 24 + fromBelow, Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(titleImages[0], 120, titleY + fromAbove, Graphics.HCENTER | Graphics.BOTTOM);
		} else if (frameCount < 23) {
			graphics.drawImage(titleImages[1], 120, titleY - 24, Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(titleImages[0], 120, titleY, Graphics.HCENTER | Graphics.BOTTOM);
			// Frames 13 to 22 slide the figure in from the right by (23 - frameCount) * (figureX /
			// 10), reaching figureX at frame 23. Its 12 animation frames are 77 px tall and
			// stacked vertically in one image.
			int frame = cycleCounter(12);
			graphics.drawImage(titleImages[3], 120, titleY - 5, Graphics.HCENTER | Graphics.TOP);
			drawImageClipped(graphics, titleImages[2], 0, frame * 77, 80, 77, figureX
					+ (23 - frameCount) * (figureX / 10), titleY + 35);
		} else {
			graphics.drawImage(titleImages[1], 120, titleY - 24, Graphics.HCENTER | Graphics.TOP);
			graphics.drawImage(titleImages[0], 120, titleY, Graphics.HCENTER | Graphics.BOTTOM);
			int frame = cycleCounter(12);
			graphics.drawImage(titleImages[3], 120, titleY - 5, Graphics.HCENTER | Graphics.TOP);
			drawImageClipped(graphics, titleImages[2], 0, frame * 77, 80, 77, figureX,
					titleY + 35);
			// The key prompt blinks, shown when frameCount % 10 is 6 to 9.
			if (frameCount % 10 > 5) {
				graphics.drawImage(keyImage, 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
	}

	protected final void drawTitleMenu(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		int frame = cycleCounter(12);
		int figureX = (240 - titleImages[2].getWidth()) / 2;
		int titleY = titleImages[0].getHeight() + 20;
		graphics.drawImage(titleImages[1], 120, titleY - 24, Graphics.HCENTER | Graphics.TOP);
		graphics.drawImage(titleImages[0], 120, titleY, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawImage(titleImages[3], 120, titleY - 5, Graphics.HCENTER | Graphics.TOP);
		drawImageClipped(graphics, titleImages[2], 0, frame * 77, 80, 77, figureX,
				titleY + 35);

		int letters[] = getLetterSet(cursor);
		// Centres shorter words on the 35 px frame pitch: three frames start at 55 + 35 / 2 = 72.
		drawWordList(graphics, 0, letters, true, 55 + (4 - letters.length) * 35 / 2,
				245, 10);
	}

	/**
	 * Maps a title-menu entry to frame indices on word sheet 0; entry 7 uses the default set.
	 */
	protected final int[] getLetterSet(int item) {
		switch (item) {
		default:
			return new int[] { 29, 30, 11, 12 };

		case 0:
			return new int[] { 0, 1, 2 };

		case 1:
			return new int[] { 3, 4, 5, 6 };

		case 2:
			return new int[] { 7, 8, 9, 10 };

		case 3:
			return new int[] { 11, 12, 13, 14 };

		case 4:
			return new int[] { 19, 20, 23, 24 };

		case 5:
			return new int[] { 17, 18 };

		case 6:
			return new int[] { 31, 32, 33, 34 };
		}
	}

	protected final void drawStage(Graphics g) {
		stage.paint(g);
	}

	protected final void drawPauseMenu(Graphics graphics) {
		if (showingConfirm) {
			MenuRenderer.drawOverlay(graphics);
			return;
		}

		graphics.drawImage(background, 0, 0, 0);

		for (int i = 0; i < 4; i++) {
			int letters[];

			switch (i) {
			case 0:
				letters = new int[] { 3, 4, 5, 6 };
				break;

			case 1:
				letters = new int[] { 11, 12, 13, 14 };
				break;

			case 2:
				letters = new int[] { 19, 20, 23, 24 };
				break;

			default:
				letters = new int[] { 25, 26, 27, 28 };
				break;
			}

			// Four rows start at y 93 and sit 36 px apart; the row equal to pauseCursor is drawn
			// highlighted.
			drawWordList(graphics, 0, letters, i == pauseCursor, 55, 93 + i * 36, 10);
		}
	}

	protected final void drawLetterPicker(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		int left = (240 - inputNameImages[0].getWidth()) / 2;

		graphics.drawImage(inputNameImages[0], left, 80, 0);
		graphics.setColor(255, 126, 0);

		// Five name slots sit 12 px apart; the active slot's underline blinks, shown when
		// cycleCounter(4) returns 2 or 3.
		for (int j = 0; j < 5; j++) {
			if (j == letterIndex) {
				if (cycleCounter(4) > 1) {
					graphics.drawLine(left + 49 + j * 12, 137, left + 49 + j * 12 + 10,
							137);
				}
			} else {
				graphics.drawLine(left + 49 + j * 12, 137, left + 49 + j * 12 + 10, 137);
			}

			if (playerName[j] >= 0 && playerName[j] < 26) {
				drawLetter(graphics, playerName[j], left + 50 + j * 12, 124);
			}
		}

		// The highlight sits 5 px left of and 3 px above the cell of letterCursor in a 7-column
		// grid with 19 px columns and 21 px rows; letter 8 is column 1, row 1.
		graphics.drawImage(inputNameImages[1], left + 20 + letterCursor % 7 * 19
				- 5, 162 + (letterCursor / 7) * 21 - 3, 0);

		for (int l = 0; l < 26; l++) {
			drawLetter(graphics, l, left + 20 + (l % 7) * 19, 162 + (l / 7) * 21);
		}
	}

	protected final void drawScores(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		drawWordList(graphics, 0, new int[] { 7, 8, 9, 10 }, true, 55, 20, 10);
		drawWordList(graphics, 1, new int[] { 0, 1 }, true, 10, 80, 2);
		drawWordList(graphics, 1, new int[] { 0, 2 }, true, 106, 80, 2);
		drawWordList(graphics, 1, new int[] { 3, 4, 5, 6 }, true, 172, 80, 2);
		drawWordList(graphics, 1, new int[] { 7, 8, 9, 10, 11 }, true, 165, 96, 2);

		// Each non-empty slot shows its rank, its name and its score right-aligned at x 230.
		for (int i = 0; i < 8; i++) {
			if (bestScores[i] > 0) {
				drawNumber(graphics, i + 1, 10, 120 + i * 20, Graphics.LEFT | Graphics.TOP);
				drawLetters(graphics, bestNames[i], 95, 120 + i * 20);
				drawNumber(graphics, bestScores[i], 230, 120 + i * 20, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}

	protected final void drawSettings(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		drawWordList(graphics, 0, new int[] { 11, 12, 13, 14 }, true, 55, 20, 10);
		drawImageClipped(graphics, inputNameImages[0], 0, 70, 160, 168, 40, 100);
		int top = 110;
		// With only two rows, from the pause menu, the list starts 15 px lower.
		if (maxIndex < 2) {
			top = 125;
		}

		for (int row = 0; row <= maxIndex; row++) {
			int letters[];

			switch (row) {
			default:
				letters = new int[] { 13, 14 };
				break;

			case 0:
				letters = new int[] { 12, 6 };
				break;

			case 1:
				letters = new int[] { 15, 16, 17 };
				break;
			}

			drawWordList(graphics, 1, letters, row == subCursor, 80, top + row * 30, 2);
		}

		// Values go at x 143. Volume 0 shows word frame 21 instead of a digit, and visibility
		// shows frame 20 when on and 21 when off.
		if (volume == 0) {
			drawWordList(graphics, 1, new int[] { 21 }, 0 == subCursor, 143, top,
					2);
		} else {
			drawNumber(graphics, volume, 143, top + 2, Graphics.LEFT | Graphics.TOP);
		}

		if (visibleFlag == 0) {
			drawWordList(graphics, 1, new int[] { 21 }, 1 == subCursor, 143, top
					+ 30, 2);
		} else {
			drawWordList(graphics, 1, new int[] { 20 }, 1 == subCursor, 143, top
					+ 30, 2);
		}

		// The start level appears only when its third row is reachable.
		if (maxIndex == 2) {
			drawNumber(graphics, startLevel, 143, top + 60 + 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final void drawHelp(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		graphics.drawImage(helpImage, (240 - helpImage.getWidth()) / 2, 1, 0);
		graphics.setColor(73, 73, 73);
		// Shows the page as, for example, "1/2".
		graphics.drawString((helpPage + 1) + "/" + (maxIndex + 1), 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
	}

	protected final void drawAbout(Graphics graphics) {
		graphics.drawImage(aboutImage, 0, 0, 0);
	}

	protected final void drawLoading(Graphics graphics) {
		graphics.drawImage(background, 0, 0, 0);
		// The bar's frame is built from the slot image: a 10 px left cap, 109 one-pixel middle
		// columns, then a right cap.
		drawImageClipped(graphics, slotImage, 0, 60, 10, 12, 55, 280);

		for (int x = 0; x < 109; x++) {
			drawImageClipped(graphics, slotImage, 10, 60, 1, 12, 65 + x, 280);
		}

		drawImageClipped(graphics, slotImage, 11, 60, 10, 12, 174, 280);
		// Fill is progress out of 107 px, so 3 of 7 gives 321 / 7 = 45 px. The source row,
		// min(progress, 5) * 10, changes the strip colour up to step 5.
		int fill = (progress * 107) / progressMax;
		int color = Math.min(progress, 5);
		drawImageClipped(graphics, slotImage, 0, color * 10, 10, 10, 56, 281);

		for (int x = 0; x < fill; x++) {
			drawImageClipped(graphics, slotImage, 10, color * 10, 1, 10, 66 + x,
					281);
		}

		drawImageClipped(graphics, slotImage, 11, color * 10, 10, 10, 66 + fill, 281);
	}

	/**
	 * Only records the request; changeScreen performs the switch on the loop thread.
	 */
	public static final void setNextScreen(byte next) {
		nextScreen = next;
	}

	protected final void changeScreen() {
		// Any switch clears the pending key and the per-screen cursors, then runs work chosen by
		// the screen being left and, in most branches, the screen being entered.
		if (nextScreen != screen) {
			frameCount = 0;
			lastKey = -100;
			letterIndex = 0;
			helpPage = 0;
			subCursor = 0;
			letterCursor = 0;

			screenSwitch: switch (screen) {
			case -1:
				loadScreenAssets((byte) 1);
				SoundManager.playMusic(2);
				break;

			default:
				break;

			case 1:
				SoundManager.stopMusic();
				// screen is still 1 here, so loadScreenAssets(2) keeps the title and about images
				// already loaded by group 1.
				unloadScreenAssets((byte) 1);
				loadScreenAssets((byte) 2);
				break;

			case 4:
				switch (nextScreen) {
				default:
					break;
				case 2:
					showingConfirm = false;
					// Leaving the paused game for the menu saves the board before it is released.
					saveStage("stage");
					unloadScreenAssets((byte) 3);
					loadScreenAssets((byte) 2);
					break;
				case 3:
					SoundManager.playMusic(0);
					break;

				case 8:
					helpImage = null;
					helpImage = loadImage("/help/0.png");
					break;
				}
				break;
			case 3:
				switch (nextScreen) {
				default:
					break screenSwitch;
				case 2:
					break;

				case 4:
					SoundManager.stopMusic();
					// Pausing keeps the board in memory and only stops the music.
					break screenSwitch;

				case 5:
					// Name entry is reached only when the score beats the eighth-best entry;
					// otherwise the request becomes the menu. In both cases the code below then
					// stores a fresh board.
					currentScore = stage.m_nScore;
					if (currentScore > bestScores[7]) {
						for (int i = 0; i < 5; i++) {
							playerName[i] = -1;
						}
						break;
					}
					nextScreen = 2;
					break;
				}

				// Leaving the game: store a fresh board and return to the menu assets; the loading
				// screen is painted from before the board is released.
				stage.reset();
				saveStage("stage");
				loading = true;
				unloadScreenAssets((byte) 3);
				loadScreenAssets((byte) 2);

				SoundManager.stopMusic();
				break;
			case 2:
				switch (nextScreen) {
				default:
					break;

				case 8:
					helpImage = null;
					helpImage = loadImage("/help/0.png");
					break;

				case 3:
					unloadScreenAssets((byte) 2);
					loadScreenAssets((byte) 3);

					// A new game applies startLevel and visibility, then resets; continuing
					// restores the saved board, or a fresh one at startLevel if no record exists.
					if (newGame) {
						stage.setLevel(startLevel);
						stage.setVisible(visibleFlag > 0);
						stage.reset();
					} else {
						stage.setVisible(visibleFlag > 0);
						loadStage("stage");
					}

					SoundManager.playMusic(0);
					break;
				}
				break;
			}

			// Assigned only after the switch work, so that work still sees the old screen.
			previousScreen = screen;
			screen = nextScreen;
		}
	}

	protected final void loadScreenAssets(byte group) {
		switch (group) {
		default:
			break;

		// Each step loads its images and then repaints at once, so the progress bar advances while
		// this thread is busy.
		case 1:
			loading = true;
			progress = 1;
			progressMax = 7;
			repaintNow();
			keyImage = loadImage("/key.png");
			progress = 2;
			progressMax = 7;
			repaintNow();
			aboutImage = loadImage("/about/about.png");
			progress = 3;
			progressMax = 7;
			repaintNow();
			inputNameImages = new Image[2];

			for (int k = 0; k < 2; k++) {
				inputNameImages[k] = loadImage("/inputname/" + k + ".png");
			}

			progress = 4;
			progressMax = 7;
			repaintNow();
			titleImages = new Image[4];

			for (int k = 0; k < 4; k++) {
				titleImages[k] = loadImage("/title/" + k + ".png");
			}

			progress = 5;
			progressMax = 7;
			repaintNow();
			wordImages = new Image[3];

			for (int k = 0; k < 3; k++) {
				wordImages[k] = loadImage("/word/" + k + ".png");
			}

			progress = 6;
			progressMax = 7;
			repaintNow();
			buttonImage = loadImage("/button.png");
			progress = 7;
			progressMax = 7;
			repaintNow();
			loading = false;
			break;

		case 2:
			loading = true;
			// Coming from the title, whose group-1 images are still held, nothing is reloaded.
			if (screen != 1) {
				aboutImage = loadImage("/about/about.png");
				titleImages = new Image[4];

				for (int k = 0; k < 4; k++) {
					titleImages[k] = loadImage("/title/" + k + ".png");
					progress = k + 1;
					progressMax = 4;
					repaintNow();
				}

			}
			loading = false;
			break;

		case 3:
			loading = true;
			// The board is built in seven setup steps, 0 to 6, with a bar update after each.
			stage = new FallingBlockBoard();

			stage.setupStage(0);
			progress = 1;
			progressMax = 7;
			repaintNow();
			stage.setupStage(1);
			progress = 2;
			progressMax = 7;
			repaintNow();
			stage.setupStage(2);
			progress = 3;
			progressMax = 7;
			repaintNow();
			stage.setupStage(3);
			progress = 4;
			progressMax = 7;
			repaintNow();
			stage.setupStage(4);
			progress = 5;
			progressMax = 7;
			repaintNow();
			stage.setupStage(5);
			progress = 6;
			progressMax = 7;
			repaintNow();
			stage.setupStage(6);
			progress = 7;
			progressMax = 7;
			repaintNow();
			loading = false;
			break;
		}
	}

	protected final void unloadScreenAssets(byte group) {
		switch (group) {
		default:
			break;

		case 1:
			// Group 1 releases only the key prompt; the other title images are released with group
			// 2.
			keyImage = null;
			break;

		case 2:
			aboutImage = null;
			for (int i = 0; i < 4; i++) {
				titleImages[i] = null;
			}

			titleImages = null;
			break;

		case 3:
			// stage is null afterwards until group 3 is loaded again.
			stage.release();
			stage = null;
			break;
		}
	}

	/**
	 * Draws a row of sprite frames from wordImages[sheet], "gap" pixels apart; sheet 0 has
	 * 25x26 frames, any other sheet 13x14, and the trail length is capped at 5 for sheet 0 and 2
	 * otherwise.
	 */
	public static final void drawWordList(Graphics graphics, int sheet,
			int letters[], boolean selected, int x, int y, int gap) {
		int w, h;

		switch (sheet) {
		case 0:
			w = 25;
			h = 26;
			break;
		default:
			w = 13;
			h = 14;
			break;
		}

		int count = letters.length;
		for (int i = 0; i < count; i++) {
			// Frames step by their width plus gap, so sheet 0 with gap 10 uses a 35 px pitch.
			drawSlide(graphics, wordImages[sheet], letters[i], selected, w, h, x
					+ i * (w + gap), y, sheet > 0 ? 2 : 5);
		}
	}

	// Draws a sprite frame with a trail of shadow frames pointing towards the screen centre
	protected static final void drawSlide(Graphics graphics, Image image,
			int frame, boolean selected, int width, int height, int startX, int startY,
			int maxSpeed) {
		int shadowX = 0;
		int shadowY = 0;
		// The trail offset points from the frame toward the centre (120, 160): dx is the
		// horizontal distance / 10 and dy the vertical distance / 20, each clamped to plus or
		// minus maxSpeed.
		int dx = (120 - startX) / 10;
		int dy = (160 - startY) / 20;

		if (dx < 0) {
			dx = Math.max(dx, -maxSpeed);
		}
		if (dx > 0) {
			dx = Math.min(dx, maxSpeed);
		}
		if (dy < 0) {
			dy = Math.max(dy, -maxSpeed);
		}
		if (dy > 0) {
			dy = Math.min(dy, maxSpeed);
		}

		// At (55, 20) on sheet 0, dx = 6 and dy = 7 both clamp to 5, giving five shadows at
		// offsets 5, 4, 3, 2 and 1. A zero offset gives no shadows, so the divisions below never
		// see zero.
		int shadows = Math.max(Math.abs(dx), Math.abs(dy));
		int frameX = frame * width;

		for (int i = 0; i < shadows; i++) {
			if (Math.abs(dx) < Math.abs(dy)) {
				shadowX = dx - (i * dx) / Math.abs(dy);
				// A step that would cross to the other side of the frame is pinned at 0.
				if (dx * shadowX < 0) {
					shadowX = 0;
				}
				shadowY = dy - (i * dy) / Math.abs(dy);
				if (dy * shadowY < 0) {
					shadowY = 0;
				}
			} else {
				shadowX = dx - (i * dx) / Math.abs(dx);
				if (dx * shadowX < 0) {
					shadowX = 0;
				}
				shadowY = dy - (i * dy) / Math.abs(dx);
				if (dy * shadowY < 0) {
					shadowY = 0;
				}
			}

			// Shadows come from the sheet's third row; the frame itself is drawn last, on top,
			// from row 1 when selected and row 0 otherwise.
			drawImageClipped(graphics, image, frameX, 2 * height, width, height,
					startX + shadowX, startY + shadowY);
		}

		int frameY = selected ? height : 0;
		drawImageClipped(graphics, image, frameX, frameY, width, height, startX, startY);
	}

	public static final void drawSignedNumber(Graphics graphics, int number, int x,
			int y) {
		if (number >= 0) {
			// Frame 36 marks a non-negative value and frame 37 a negative one; the magnitude
			// follows 10 px to the right.
			drawLetter(graphics, 36, x, y);
		} else {
			drawLetter(graphics, 37, x, y);
		}

		drawNumber(graphics, number, x + 10, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * A LEFT anchor draws digits left to right starting at x, a RIGHT anchor draws them
	 * right-aligned ending at x-9; with neither nothing is drawn. Digit glyphs start at letter
	 * frame 26.
	 */
	public static final void drawNumber(Graphics graphics, int number, int x,
			int y, int anchor) {
		int n = Math.abs(number);
		int rest = n;
		int digits = 0;
		while (rest > 0) {
			++digits;
			rest /= 10;
		}
		// Zero yields no digits from the loop, so it is drawn as a single 0 glyph.
		if (digits == 0) {
			if ((anchor & Graphics.LEFT) != 0) {
				drawLetter(graphics, 26 + n % 10, x, y);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				drawLetter(graphics, 26 + n % 10, x - 9, y);
			}
		}

		for (byte b = 0; b < digits; ++b) {
			if ((anchor & Graphics.LEFT) != 0) {
				// Digits come out ones first; with LEFT, 305 has 3 digits, so 5 goes to x + 20, 0
				// to x + 10 and 3 to x.
				drawLetter(graphics, 26 + n % 10, x + (digits - 1 - b) * 10, y);
			} else if ((anchor & Graphics.RIGHT) != 0) {
				drawLetter(graphics, 26 + n % 10, x - 9 - b * 10, y);
			}
			n /= 10;
		}
	}

	protected final void drawLetters(Graphics graphics, byte letters[], int x,
			int y) {
		int count = letters.length;

		for (int i = 0; i < count; i++) {
			// Out-of-range entries, such as -1 blanks, are skipped but still take their 10 px, so
			// letter positions stay fixed.
			if (letters[i] >= 0 && letters[i] < 26) {
				drawLetter(graphics, letters[i], x + i * 10, y);
			}
		}
	}

	protected static final void drawLetter(Graphics graphics, int letter, int x, int y) {
		// A 9x11 glyph is drawn from sheet 2: first its shadow from the row at y 11, offset 1 px
		// down and right, then the glyph from row 0 on top.
		drawImageClipped(graphics, wordImages[2], letter * 9, 11, 9, 11, x + 1,
				y + 1);
		drawImageClipped(graphics, wordImages[2], letter * 9, 0, 9, 11, x, y);
	}

	protected final void saveStage(String name) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The board writes its own format; the bytes become record 1 of the named store.
			stage.save(dos);
			byte data[] = bos.toByteArray();
			dos.close();
			writeRecord(name, data, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void loadStage(String name) {
		try {
			// With no saved record the board starts fresh at startLevel.
			if (hasRecord(name)) {
				byte data[] = readRecord(name, 1);
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);
				stage.load(dis);
				dis.close();
			} else {
				stage.setLevel(startLevel);
				stage.reset();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Settings record is three bytes in the order volume, startLevel, visibleFlag; loadSettings
	 * reads the same order.
	 */
	protected final void saveSettings(String config) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			dos.writeByte(volume);

			dos.writeByte(startLevel);

			dos.writeByte(visibleFlag);

			byte[] data = bos.toByteArray();
			dos.close();

			writeRecord(config, data, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void loadSettings(String config) {
		try {
			if (hasRecord(config)) {
				byte[] data = readRecord(config, 1);

				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);

				volume = dis.readByte();

				startLevel = dis.readByte();

				visibleFlag = dis.readByte();

				dis.close();
			} else {
				// Defaults when no record exists; run replaces the volume afterwards either way.
				volume = 3;

				startLevel = 1;

				visibleFlag = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void saveScores(String name) {
		// Finds the first slot with a lower score, shifts it and the slots below down one,
		// dropping the eighth, and inserts the new entry. Ties rank below existing scores: [900,
		// 500, ...] with 600 puts 600 at slot 1 and moves 500 to slot 2.
		for (int i = 0; i < 8; i++) {
			if (currentScore > bestScores[i]) {
				for (int k = 7; k > i; k--) {
					for (int l = 0; l < 5; l++) {
						bestNames[k][l] = bestNames[k - 1][l];
					}

					bestScores[k] = bestScores[k - 1];
				}

				for (int l = 0; l < 5; l++) {
					bestNames[i][l] = playerName[l];
				}

				bestScores[i] = currentScore;
				break;
			}
		}

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			// The record is 8 entries of 5 name bytes plus a 4-byte int, 72 bytes in all, and
			// loadScores reads it back in the same order.
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 5; k++) {
					dos.writeByte(bestNames[j][k]);
				}

				dos.writeInt(bestScores[j]);
			}

			byte data[] = bos.toByteArray();
			dos.close();
			writeRecord(name, data, 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void loadScores(String name) {
		byte data[];
		try {
			if (hasRecord(name)) {
				// A null record leaves the tables as they are.
				if ((data = readRecord(name, 1)) != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bis);

					for (int i = 0; i < 8; i++) {
						for (int j = 0; j < 5; j++) {
							bestNames[i][j] = dis.readByte();
						}

						bestScores[i] = dis.readInt();
					}

					dis.close();

				}
			} else {
				// With no record every slot is an empty, blank-named entry.
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 5; j++) {
						bestNames[i][j] = -1;
					}

					bestScores[i] = 0;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final void writeRecord(String name, byte[] data, int index) {
		try {
			store = RecordStore.openRecordStore(name, true);

			try {
				// A store with fewer records than index gets a new record; otherwise record index
				// is overwritten. Record IDs start at 1, so with index 1 a new store's first add
				// becomes the record that later writes replace.
				if (store.getNumRecords() < index) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(index, data, 0, data.length);
				}
			} finally {
				// The store is closed even when the write fails.
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	protected final byte[] readRecord(String name, int index) {
		// Returns null when the record is absent or reading fails.
		byte data[] = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() >= index) {
				data = store.getRecord(index);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	protected final boolean hasRecord(String name) {
		boolean found = false;

		try {
			// Opening with create set makes an empty store if none exists; the result is true only
			// when it holds at least one record.
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				found = true;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return found;
	}

	public final void repaintNow() {
		repaint();
		// serviceRepaints blocks until the pending paint has run, so each loop pass completes one
		// update and draw.
		serviceRepaints();
	}

	public static final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
		}
	}

	/**
	 * Paths are absolute within the application's resources; any failure is printed and yields
	 * null.
	 */
	public static final Image loadImage(String path) {
		try {
			return Image.createImage("".getClass().getResourceAsStream(path));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static final void drawImageClipped(Graphics graphics, Image image,
			int clipX, int clipY, int clipWidth, int clipHeight, int anchorX,
			int anchorY) {
		// The clip is the destination rectangle, and the whole image is shifted so its (clipX,
		// clipY) lands at the anchor; letter 3 of sheet 2 uses clipX 27. The clip is then reset to
		// the full 240x320 screen.
		graphics.setClip(anchorX, anchorY, clipWidth, clipHeight);
		graphics.drawImage(image, anchorX - clipX, anchorY - clipY, 0);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Each call advances the shared counter and returns 0 to maxCount - 1, so two calls in one
	 * frame advance it twice.
	 */
	protected final int cycleCounter(int maxCount) {
		cycleValue++;

		if (cycleValue > maxCount - 1) {
			cycleValue = 0;
		}
		return cycleValue;
	}
}
