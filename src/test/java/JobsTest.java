/*
 * Drives the game end to end through Phone: each test presses keys through the emulator's display,
 * then checks the game's fields, the record stores or the host's messages. Every test begins with
 * Phone.start or menu, and both first stop any MIDlet still running, so each test starts from a
 * fresh start of MainMid; end stops the last one. The messages list collects the text of every
 * host message from class setup on. The helpers build on each other: gameOver forces a loss,
 * toNameEntry carries on from it, and record reads back what the game stored.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.Clip;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One short test for each job of shared/jobs.md, run through MainMid as MicroEmulator starts it. */
public class JobsTest extends Phone {
	/**
	 * Vector's methods are synchronized, so the listener's adds and the tests' reads need no lock
	 * of their own.
	 */
	static final Vector<String> messages = new Vector<>();

	@BeforeClass
	public static void listen() {
		// Registered once for the class; only the text is kept, which website and exit search for
		// the web address.
		Message.addListener((level, title, text, error) -> messages.add(text));
	}

	@AfterClass
	public static void end() {
		stop();
	}

	static Player music() {
		// Read afresh on every call, because the sound test expects the field to become null once
		// the volume is 0.
		return (Player) get(type("SoundManager"), "musicPlayer");
	}

	/** A sound effect's clip, which MicroEmulator closes once the effect has played to its end. */
	static Clip effect(int n) {
		// sfxPlayers is an array of player objects, so n indexes it, e.g. 3 for the effect the
		// title menu cursor plays.
		return (Clip) get(((Object[]) get(type("SoundManager"), "sfxPlayers"))[n], "clip");
	}

	static void waitPlayed(int effect) {
		// Fails after Phone's 10-second limit if the effect never plays through to its end.
		waitFor("effect " + effect, () -> !effect(effect).isOpen());
	}

	static int[][] board(Object stage) {
		return (int[][]) get(stage, "m_aBoard");
	}

	/** Ends a new game with the given score: the blocks stand up to row 8, so the dropped piece locks in row 7. */
	static Object gameOver(int score) {
		Object stage = newGame();
		set(stage, "m_nScore", score);
		// A cell value of 0 is a block and -1 is empty (see play). So columns 0 to 8 of rows 8 to
		// 24 become blocks, while column 9 keeps what the new game left there, and no row is full.
		for (int row = 8; row < 25; row++)
			Arrays.fill(board(stage)[row], 0, 9, 0);
		// SELECT drops the piece at once, and landing on this stack ends the game.
		key(SELECT);
		waitFor("game over", () -> (Boolean) get(stage, "m_bGameOver"));
		return stage;
	}

	/** Ends a game with 500 points, which beats the empty table, and goes on to name entry. */
	static void toNameEntry() {
		gameOver(500);
		// Keys in the first 50 frames of the game-over screen are ignored, as the gameOver test
		// checks, so the wait must come before SELECT.
		waitFor("50 frames", () -> num(stage(), "m_nFrameCount") > 50);
		key(SELECT);
		waitFor("name entry", () -> screen() == 5);
	}

	static byte[] record(String name) throws Exception {
		// With createIfNecessary false, a store that was never written makes openRecordStore
		// throw. Record ids start at 1, so this reads the first record added.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void start() {
		Phone.start(false, false);
		assertSame(canvas, current());
		// Start has already waited for loading to end, and by then progress should be 7;
		// newGameAtTheStartLevel expects the same value.
		assertEquals(7, num(canvas, "progress"));
		key(SELECT);
		assertEquals("a key during the title animation", 1, screen());
		toMenu();
	}

	@Test
	public void sound() {
		Phone.start(true, false);
		// With sound answered yes, the sound manager starts at volume 3.
		assertEquals(3, num(type("SoundManager"), "volume"));
		assertEquals(Player.STARTED, music().getState());
		toMenu();
		// Moving the title menu cursor plays effect 3, and dropping a piece with SELECT plays
		// effect 0.
		key(DOWN);
		waitPlayed(3);
		key(UP);
		newGame();
		assertEquals(Player.STARTED, music().getState());
		key(SELECT);
		waitPlayed(0);

		// The second half restarts without sound: volume 0 leaves no music player, and effect 3's
		// clip is still open because it never played.
		menu(false);
		assertEquals(0, num(type("SoundManager"), "volume"));
		key(DOWN);
		sleep(300);
		assertNull(music());
		assertTrue(effect(3).isOpen());
	}

	@Test
	public void titleMenu() {
		menu(false);
		key(UP);
		// The cursor wraps: UP from item 0 goes to item 7, the last of the eight items that pick
		// reaches.
		assertEquals(7, num(canvas, "cursor"));
		// RIGHT moves like DOWN, so from 7 it wraps to 0.
		key(RIGHT);
		assertEquals(0, num(canvas, "cursor"));
		// From 0, two DOWN steps and one LEFT step give 0 + 2 - 1 = 1, so LEFT moves like UP.
		keys(DOWN, DOWN, LEFT);
		assertEquals(1, num(canvas, "cursor"));
	}

	@Test
	public void newGameAtTheStartLevel() {
		menu(false);
		set(canvas, "startLevel", 4);
		Object stage = newGame();
		assertEquals(4, num(stage, "m_nLevel"));
		assertEquals(7, num(canvas, "progress"));
	}

	@Test
	public void play() {
		menu(true);
		Object stage = newGame();
		set(stage, "m_nPieceType", 3);
		set(stage, "m_nPieceRotation", 0);
		// Forcing type 3 at rotation 0 makes the moves below start from a known shape.
		int col = num(stage, "m_nPieceCol");
		key(RIGHT);
		assertEquals(col + 1, num(stage, "m_nPieceCol"));
		key(LEFT);
		assertEquals(col, num(stage, "m_nPieceCol"));
		key(UP);
		assertEquals(1, num(stage, "m_nPieceRotation"));
		int row = num(stage, "m_nPieceRow");
		// Holding DOWN for 400 ms is expected to soft-drop at least two rows; the exact count
		// depends on frame timing.
		hold(DOWN, 400);
		assertTrue("soft drop", num(stage, "m_nPieceRow") >= row + 2);

		// The T stands on its stem, so the last row is filled where the stem lands.
		for (int c = 0; c < 10; c++)
			board(stage)[24][c] = c == col ? -1 : 0;
		set(stage, "m_nLevelRowCount", 29);
		// With m_nLevelRowCount at 29, the one row this drop clears reaches the level-up count.
		// The next type is read before the drop, because the next piece becomes the current one.
		int next = num(stage, "m_nNextPieceType");
		key(SELECT);
		waitFor("the level to rise", () -> num(stage, "m_nLevel") == 2);
		// One row at level 1 is worth 100 points.
		assertEquals(100, num(stage, "m_nScore"));
		assertEquals(1, num(stage, "m_nRowCount"));
		assertEquals(next, num(stage, "m_nPieceType"));
		assertNotNull("flying blocks", get(stage, "m_aBoomBlocks"));
		assertEquals("score ball", 100, ((int[]) get(stage, "m_aScoreBalls"))[0]);
		assertTrue("level banner", (Boolean) get(stage, "m_bLevelUp"));
		// Once row 24 is cleared, the T's bar above the stem drops into it, so the cell at col
		// holds the piece type 3.
		assertEquals(3, board(stage)[24][col]);
		waitPlayed(1);
	}

	@Test
	public void gameOver() {
		menu(true);
		Object stage = gameOver(0);
		// Losing restarts the music with the lose tune and sets the player figure's animIndex to
		// 5, the same index RulesTest expects when the board is nearly full.
		waitFor("the lose music and figure", () -> music().getState() == Player.STARTED && num(get(stage, "m_objPlayer"), "animIndex") == 5);
		key(SELECT);
		// The screen stays 3 because this key falls within the first 50 frames.
		assertEquals("a key before 50 frames", 3, screen());
		waitFor("50 frames", () -> num(stage, "m_nFrameCount") > 50);
		key(SELECT);
		// A score of 0 goes straight back to the title menu instead of name entry.
		waitFor("the title menu", () -> screen() == 2);

		toNameEntry();
	}

	@Test
	public void nameEntry() throws Exception {
		menu(false);
		toNameEntry();
		key(LEFT_SOFT);
		// LEFT_SOFT with no letters entered does not save, so the screen stays at name entry.
		assertEquals("an empty name", 5, screen());
		keys(RIGHT, RIGHT, SELECT, UP, DOWN, SELECT);
		key(LEFT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
		// The record starts with the top entry: five name bytes, then its score as an int, read as
		// DataInputStream writes it.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("score")));
		byte[] name = new byte[5];
		in.readFully(name);
		// Two letters were entered, and the three unused name slots hold -1.
		assertArrayEquals(new byte[] { 2, 9, -1, -1, -1 }, name);
		assertEquals(500, in.readInt());
	}

	@Test
	public void highScores() {
		menu(false);
		set(canvas, "currentScore", 900);
		set(canvas, "playerName", new byte[] { 7, 0, 12, 4, 18 });
		// saveScores writes to the store its argument names; starting again with keepRecords true
		// keeps that store, so the table on screen 6 comes from the record read back.
		call(canvas, "saveScores", "score");
		Phone.start(false, true);
		toMenu();
		pick(2, 6);
		assertEquals(900, ((int[]) get(canvas, "bestScores"))[0]);
		assertArrayEquals(new byte[] { 7, 0, 12, 4, 18 }, ((byte[][]) get(canvas, "bestNames"))[0]);
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
	}

	@Test
	public void settings() throws Exception {
		menu(false);
		pick(3, 7);
		keys(RIGHT, DOWN, RIGHT, DOWN, LEFT);
		assertEquals(2, num(canvas, "maxIndex"));
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
		assertArrayEquals(new byte[] { 1, 10, 1 }, record("config"));
		// Leaving settings passes the chosen volume on to the sound manager.
		assertEquals(1, num(type("SoundManager"), "volume"));

		// pick(3, 7) left the cursor on item 3, so three UP presses bring it back to 0, where
		// newGame's pick expects it.
		keys(UP, UP, UP);
		Object stage = newGame();
		assertTrue((Boolean) get(stage, "m_bVisible"));
		// LEFT_SOFT opens the pause menu, and its second item leads to settings.
		keys(LEFT_SOFT, DOWN, SELECT);
		waitFor("settings", () -> screen() == 7);
		keys(DOWN, RIGHT);
		// From the pause menu maxIndex is 1, one less than from the title, so the start level row
		// can't be reached.
		assertEquals("no start level from the pause menu", 1, num(canvas, "maxIndex"));
		key(RIGHT_SOFT);
		waitFor("the pause menu", () -> screen() == 4);
		// The visible flag changed in settings is applied to the running stage on return.
		assertFalse((Boolean) get(stage, "m_bVisible"));
	}

	@Test
	public void help() {
		menu(false);
		pick(4, 8);
		assertEquals(0, num(canvas, "helpPage"));
		key(RIGHT);
		assertEquals(1, num(canvas, "helpPage"));
		// With two pages, RIGHT from 1 wraps to 0 and LEFT from 0 wraps to 1.
		assertEquals("2 pages", 1, num(canvas, "maxIndex"));
		key(RIGHT);
		assertEquals(0, num(canvas, "helpPage"));
		key(LEFT);
		assertEquals(1, num(canvas, "helpPage"));
		assertNotNull(get(canvas, "helpImage"));
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
	}

	@Test
	public void about() {
		menu(false);
		pick(5, 9);
		key(RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
	}

	@Test
	public void website() {
		menu(false);
		// Cleared first, so an address reported in an earlier test can't satisfy the wait.
		messages.clear();
		pick(6, 2);
		waitFor("the address", () -> messages.toString().contains("http://portal.example/go/game"));
	}

	@Test
	public void exit() {
		menu(false);
		pick(7, 2);
		// Item 7 first shows the info page on top of the title menu. LEFT_SOFT leaves it, SELECT
		// opens it again, and RIGHT_SOFT moves on to page 1, the last screen.
		assertTrue((Boolean) get(canvas, "showingInfo"));
		key(LEFT_SOFT);
		assertFalse((Boolean) get(canvas, "showingInfo"));
		key(SELECT);
		key(RIGHT_SOFT);
		assertEquals(1, num(canvas, "infoPage"));
		assertNotNull(get(type("MenuRenderer"), "lastImage"));
		messages.clear();
		// Sent directly rather than through key, which would wait for frames from a MIDlet that is
		// about to end.
		display().keyPressed(LEFT_SOFT);
		waitFor("the address", () -> messages.toString().contains("http://portal.example/go/game"));
		waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void pause() {
		menu(false);
		newGame();
		// LEFT_SOFT opens the pause menu and SELECT on its first item returns to the game;
		// RIGHT_SOFT also leaves it.
		keys(LEFT_SOFT, SELECT);
		assertEquals(3, screen());
		keys(LEFT_SOFT, RIGHT_SOFT);
		assertEquals(3, screen());
		// UP from the first item wraps to the back-to-title item, which asks for confirmation
		// before leaving.
		keys(LEFT_SOFT, UP, SELECT);
		assertTrue("the confirming page", (Boolean) get(canvas, "showingConfirm"));
		key(LEFT_SOFT);
		assertFalse((Boolean) get(canvas, "showingConfirm"));
		assertEquals(4, screen());
		// RIGHT_SOFT accepts the confirmation, which saves the game to the stage record before the
		// title menu shows.
		keys(SELECT, RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
		assertTrue((Boolean) call(canvas, "hasRecord", "stage"));
	}

	@Test
	public void continueTheSavedGame() {
		menu(false);
		Object stage = newGame();
		// These changes must survive a save and a restart with keepRecords true.
		board(stage)[24][3] = 5;
		set(stage, "m_nScore", 300);
		set(stage, "m_nRowCount", 140);
		set(stage, "m_nShapeCount", 200);
		int type = num(stage, "m_nPieceType");
		// Pause, UP to the back-to-title item, SELECT, then RIGHT_SOFT to confirm, which saves the
		// game.
		keys(LEFT_SOFT, UP, SELECT, RIGHT_SOFT);
		waitFor("the title menu", () -> screen() == 2);
		Phone.start(false, true);
		toMenu();
		pick(1, 3);
		assertEquals(300, num(stage(), "m_nScore"));
		assertEquals(140, num(stage(), "m_nRowCount"));
		assertEquals(200, num(stage(), "m_nShapeCount"));
		assertEquals(5, board(stage())[24][3]);
		assertEquals(type, num(stage(), "m_nPieceType"));

		// menu(false) deletes the stores, so item 1 falls back to a new game whose bottom row is
		// empty.
		menu(false);
		pick(1, 3);
		assertEquals("a new game when none is saved", -1, board(stage())[24][3]);
	}

	@Test
	public void interrupt() throws Exception {
		menu(false);
		newGame();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		// The first sleep lets a frame already under way finish before the count is taken.
		access.pauseApp();
		sleep(100);
		int frames = num(canvas, "frameCount");
		sleep(300);
		assertEquals("no frames while hidden", frames, num(canvas, "frameCount"));
		access.startApp();
		// Resuming during a game lands on the pause menu, not on the running game.
		waitFor("the pause menu", () -> screen() == 4);

		// Started again, the app is paused and resumed at the title and goes on to the title menu.
		Phone.start(false, false);
		access = MIDletBridge.getMIDletAccess(midlet);
		access.pauseApp();
		access.startApp();
		waitFor("the title menu", () -> screen() == 2);
	}
}
