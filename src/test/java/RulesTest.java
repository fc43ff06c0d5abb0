/*
 * Checks the game's rules one method at a time instead of through keys. Boards are built and
 * driven by reflective calls, and the canvas's score and settings code runs against the emulator's
 * record stores. One MIDlet serves the whole class: begin starts it and end stops it, so a test
 * that changes the canvas's fields leaves them changed for later tests. A board cell holds -1 when
 * empty and a value of 0 or more when filled, and row 24 is the bottom.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on, on boards and records of the game as MicroEmulator runs it: the
 * boards are made by the MIDlet's class loader while the game waits at the title menu.
 */
public class RulesTest extends Phone {
	@BeforeClass
	public static void begin() {
		menu(false);
	}

	@AfterClass
	public static void end() {
		stop();
	}

	/** A board set up as a new game does, with its pieces no longer sliding in. */
	static Object board() throws Exception {
		// newInstance needs a no-argument constructor; steps 0 to 6 are then run in order.
		Object board = type("FallingBlockBoard").newInstance();
		for (int step = 0; step < 7; step++)
			call(board, "setupStage", step);
		// The offsets are zeroed after reset, so the board stands still instead of sliding in, the
		// state that Phone's newGame waits for.
		call(board, "setLevel", 1);
		call(board, "reset");
		set(board, "m_nBoardOffset", 0);
		set(board, "m_nPanelOffset", 0);
		return board;
	}

	static int[][] cells(Object board) {
		return (int[][]) get(board, "m_aBoard");
	}

	static boolean collides(Object board, int type, int rotation, int col, int row) {
		return (Boolean) call(board, "collides", type, rotation, col, row);
	}

	/** Fills the first count cells of the board, row by row from the bottom, leaving column 9 free. */
	static void fill(Object board, int count) {
		// Cell i goes to row 24 - i / 9 and column i % 9, so 40 cells fill rows 24 to 21 (36
		// cells) and four cells of row 20.
		for (int i = 0; i < count; i++)
			cells(board)[24 - i / 9][i % 9] = 0;
	}

	@Test
	public void collisionWithTheWallsTheFloorAndBlocks() throws Exception {
		Object board = board();
		// At rotation 0, piece 0 fits at columns 2 and 8 but hits the walls at 1 and 9, so its
		// cells reach past its own column on both sides.
		assertFalse(collides(board, 0, 0, 2, 24));
		assertFalse(collides(board, 0, 0, 8, 24));
		assertTrue("left wall", collides(board, 0, 0, 1, 10));
		assertTrue("right wall", collides(board, 0, 0, 9, 10));
		// At rotation 1 the piece hits the floor at row 24 but fits at 23, so in that rotation it
		// reaches one row below its own row.
		assertTrue("floor", collides(board, 0, 1, 5, 24));
		assertFalse(collides(board, 0, 1, 5, 23));
		// The block at row 10, column 5 stops the piece at row 10 but not at row 9.
		cells(board)[10][5] = 3;
		assertTrue("block", collides(board, 0, 0, 5, 10));
		assertFalse(collides(board, 0, 0, 5, 9));
	}

	@Test
	public void rotationIsUndoneWhenBlocked() throws Exception {
		Object board = board();
		set(board, "m_nPieceType", 0);
		set(board, "m_nPieceRotation", 0);
		set(board, "m_nPieceCol", 5);
		set(board, "m_nPieceRow", 10);
		// Passing -1, Phone's UP code, asks update to rotate. The block at row 8, column 5 is in
		// the way, so rotation goes back to 0; with the cell emptied, the same call turns the
		// piece to 1.
		cells(board)[8][5] = 1;
		call(board, "update", -1, 0);
		assertEquals(0, num(board, "m_nPieceRotation"));
		cells(board)[8][5] = -1;
		call(board, "update", -1, 0);
		assertEquals(1, num(board, "m_nPieceRotation"));
	}

	@Test
	public void fullRowsTwoApartAreClearedInOneGo() throws Exception {
		Object board = board();
		Arrays.fill(cells(board)[20], 2);
		Arrays.fill(cells(board)[22], 4);
		cells(board)[21][0] = 5;
		cells(board)[19][3] = 6;
		// Rows 20 and 22 are full, while rows 21 and 19 hold one block each; findFullRows returns
		// the full rows in ascending order.
		int[] rows = (int[]) call(board, "findFullRows");
		assertArrayEquals(new int[] { 20, 22 }, rows);
		// Clearing both rows at once moves row 21 down one row to 22 and row 19 down two rows to
		// 21, leaving only those two blocks.
		call(board, "clearRows", rows);
		assertEquals(5, cells(board)[22][0]);
		assertEquals(6, cells(board)[21][3]);
		assertEquals(2, Arrays.stream(cells(board)).flatMapToInt(Arrays::stream).filter(c -> c > -1).count());
		// With no full row left, findFullRows returns null, not an empty array.
		assertNull(call(board, "findFullRows"));
	}

	@Test
	public void rowsScoreAndRaiseTheLevelUpToTen() throws Exception {
		Object board = board();
		Arrays.fill(cells(board)[24], 1);
		set(board, "m_aDeletingRows", new int[] { 24 });
		set(board, "m_bDeletingRow", true);
		set(board, "m_nLevelRowCount", 29);
		// With m_bDeletingRow already set, one update finishes the single row: 100 points. The row
		// count goes from 29 to 30, which raises the level to 2 and resets the count to 0.
		call(board, "update", -100, 0);
		assertEquals(100, num(board, "m_nScore"));
		assertEquals(2, num(board, "m_nLevel"));
		assertEquals(0, num(board, "m_nLevelRowCount"));
		assertTrue((Boolean) get(board, "m_bLevelUp"));

		board = board();
		for (int row = 22; row < 25; row++)
			Arrays.fill(cells(board)[row], 1);
		set(board, "m_aDeletingRows", new int[] { 22, 23, 24 });
		set(board, "m_bDeletingRow", true);
		// Three rows are not removed at once: twenty updates leave the score at 0, and the
		// twenty-first adds 300, 100 for each row.
		for (int frame = 0; frame < 20; frame++)
			call(board, "update", -100, 0);
		assertEquals("three rows blink first", 0, num(board, "m_nScore"));
		call(board, "update", -100, 0);
		assertEquals(300, num(board, "m_nScore"));

		set(board, "m_nLevel", 10);
		set(board, "m_nLevelRowCount", 30);
		// At level 10, checkLevelUp still resets the row count of 30 but keeps the level and sets
		// no level-up flag, so 10 is the top level.
		call(board, "checkLevelUp");
		assertEquals(10, num(board, "m_nLevel"));
		assertEquals(0, num(board, "m_nLevelRowCount"));
		assertFalse((Boolean) get(board, "m_bLevelUp"));
	}

	@Test
	public void gameIsOverWhenRowSevenIsFilled() throws Exception {
		Object board = board();
		cells(board)[8][0] = 1;
		assertFalse((Boolean) call(board, "isTopFilled"));
		// A block in row 8 does not end the game, but one in row 7 does, even in column 9.
		cells(board)[7][9] = 1;
		assertTrue((Boolean) call(board, "isTopFilled"));
	}

	@Test
	public void scaleGaugeShakeAndFigureFollowTheFill() throws Exception {
		// blocks, scale height, gauge, shaking, figure's animation
		int[][] cases = { { 0, 32, 0, 0, 0 }, { 40, 14, 55, 0, 3 }, { 77, 0, 107, -1, 5 }, { 99, 0, 107, -3, 5 } };
		for (int[] expected : cases) {
			Object board = board();
			fill(board, expected[0]);
			// fill only changes cells, so updateTopWarning must run before the gauge and shake
			// fields are read.
			call(board, "updateTopWarning");
			int[] actual = { expected[0], (Integer) call(board, "getHeight", false), num(board, "m_nFillLevel"),
					num(board, "m_nWarningAnim"), (Byte) call(board, "updateMainPlayerState") };
			assertArrayEquals(expected, actual);
		}
	}

	@Test
	public void highScoresInsertBelowATieAndDropTheEighth() {
		set(canvas, "bestScores", new int[] { 800, 700, 600, 500, 400, 300, 200, 100 });
		set(canvas, "currentScore", 500);
		set(canvas, "playerName", new byte[] { 9, 9, 9, 9, 9 });
		call(canvas, "saveScores", "score");
		// The new 500 goes after the existing 500, at index 4, and the 100 at the end falls off
		// the eight-entry table.
		int[] table = { 800, 700, 600, 500, 500, 400, 300, 200 };
		assertArrayEquals(table, (int[]) get(canvas, "bestScores"));
		assertEquals(9, ((byte[][]) get(canvas, "bestNames"))[4][0]);
		set(canvas, "bestScores", new int[8]);
		// Zeroing the table before loading shows that loadScores takes the values from the saved
		// record.
		call(canvas, "loadScores", "score");
		assertArrayEquals(table, (int[]) get(canvas, "bestScores"));
	}

	@Test
	public void settingsAreReadBackOrDefault() {
		set(canvas, "volume", 4);
		set(canvas, "startLevel", 7);
		set(canvas, "visibleFlag", 1);
		call(canvas, "saveSettings", "config");
		// A store that was never written gives the defaults 3, 1 and 0, so loading it overwrites
		// the fields set above.
		call(canvas, "loadSettings", "none");
		assertArrayEquals(new int[] { 3, 1, 0 }, settings());
		call(canvas, "loadSettings", "config");
		assertArrayEquals(new int[] { 4, 7, 1 }, settings());
	}

	static int[] settings() {
		return new int[] { num(canvas, "volume"), num(canvas, "startLevel"), num(canvas, "visibleFlag") };
	}

	@Test
	public void savedBoardIsReadBack() throws Exception {
		Object board = board();
		cells(board)[24][3] = 5;
		set(board, "m_nScore", 3000);
		set(board, "m_nRowCount", 200);
		set(board, "m_nLevel", 4);
		set(board, "m_nPieceType", 2);
		set(board, "m_nNextPieceType", 6);
		// save and load use the same field order, so bytes from one board read back into a fresh
		// one. Piece column and row are compared too, though both keep the values reset gave them.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		call(board, "save", new DataOutputStream(bytes));
		Object loaded = board();
		call(loaded, "load", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(Arrays.deepEquals(cells(board), cells(loaded)));
		for (String field : new String[] { "m_nScore", "m_nRowCount", "m_nLevel", "m_nPieceType", "m_nPieceCol", "m_nPieceRow", "m_nNextPieceType" })
			assertEquals(field, num(board, field), num(loaded, field));
	}

	@Test
	public void spriteLoadersReadTheShippedData() {
		Class<?> sprite = type("Sprite");
		// The loaders are static, so they are called on the class; each reads a resource file that
		// ships with the game.
		short[][] regions = (short[][]) call(sprite, "loadRegions", "/girl/01.cmu");
		short[][][] parts = (short[][][]) call(sprite, "loadParts", "/girl/01.frm");
		byte[][][] animations = (byte[][][]) call(sprite, "loadAnimations", "/girl/01.act");
		assertArrayEquals(new short[] { 0, 0, 40, 60 }, regions[0]);
		assertArrayEquals(new short[] { 0, -20, -60 }, parts[0][0]);
		// There are eight animations, and the first frame of each must match the same twelve
		// bytes.
		assertEquals(8, animations.length);
		for (byte[][] frames : animations)
			assertArrayEquals(new byte[] { 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, frames[0]);
	}
}
