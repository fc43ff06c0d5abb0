/*
 * Runs a falling-block game on a 10-column, 25-row grid. Row 7 is drawn at the board's origin, and
 * a locked cell there ends the game. Under the board a scale shrinks as the grid fills, beside it
 * are panels for the next piece and the score, and there is an animated player sprite and several
 * effects. The caller runs setupStage for steps 0 to 6, then reset or load, then calls update to
 * advance play and paint to draw it; paint also steps paint-timed animations and m_nFrameCount,
 * which update reads. Cells hold -1 when empty, the piece type when locked, and type plus 0xF0 in
 * the copy drawn for the moving piece. Pieces come from a shuffled bag of 98 values, and save and
 * load share one fixed field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FallingBlockBoard
{
	// board cells [row][col], -1 = empty
	protected int[][] m_aBoard;
	
	/**
	 * Current piece: the type indexes getShape and getTileIndex, the rotation picks its shape
	 * state.
	 */
	protected int m_nPieceType;
	protected int m_nPieceRotation;
	/**
	 * Board column and row anchoring the piece's 4x4 grid, which covers columns col - 2..col + 1
	 * and rows row - 2..row + 1.
	 */
	protected int m_nPieceCol;
	protected int m_nPieceRow;
	/**
	 * Pixels the piece has slid below its row, 0..13; reaching 14, one cell height, moves it down
	 * a row.
	 */
	protected int m_nSoftDropDistance;
	/**
	 * Gravity added per step; checkLevelUp does not raise it past 10, and it also speeds the blink
	 * and the flash.
	 */
	protected int m_nLevel;
	protected int m_nNextPieceType;
	protected int m_nNextPieceRotation;
	/**
	 * Pieces spawned so far, starting at 1 after reset.
	 */
	protected int m_nShapeCount;
	/**
	 * Total cleared rows, shown on the score panel.
	 */
	protected int m_nRowCount;
	// cleared rows counted towards the next level
	protected int m_nLevelRowCount;
	protected int m_nScore;

	/**
	 * Set when a lock fills rows: the full rows in ascending order and the steps spent blinking
	 * them.
	 */
	protected boolean m_bDeletingRow;
	protected int[] m_aDeletingRows;
	protected int m_nDeletingFrames;

	// flying blocks of cleared rows: {x, y, type}
	protected int[][] m_aBoomBlocks;
	/**
	 * Per-block speeds of m_aBoomBlocks in px per step; the vertical one grows by 1 each step.
	 */
	protected int[] m_aBoomBlockDX;
	protected int[] m_aBoomBlockDY;

	/**
	 * Screen position of the scale's left edge and bottom.
	 */
	protected int m_nScaleX;
	protected int m_nScaleY;
	/**
	 * Top-left of the board background image, derived in setHeight.
	 */
	protected int m_nAreaX;
	protected int m_nAreaY;
	/**
	 * Pixel position of board row 7, column 0, 7 px inside the area.
	 */
	protected int m_nBoardX;
	protected int m_nBoardY;
	/**
	 * Stretch of the scale in px, m_nHeightUp + m_nHeightDown kept in 0..32.
	 */
	protected int m_nScaleHeight;
	/**
	 * Base stretch from getHeight, an even number in 0..32.
	 */
	protected int m_nHeightUp;
	/**
	 * Bounce added to the stretch; update decays it each step.
	 */
	protected int m_nHeightDown;
	protected boolean m_bWarning = false;
	/**
	 * Sideways scale shake in px, -3..3, its sign flipped each step.
	 */
	protected int m_nWarningAnim = 0;
	/**
	 * Gauge value 0..107 and its previous value, compared in updateEffectState to catch a crossing
	 * of 53.
	 */
	protected int m_nFillLevel;
	protected int m_nLastFillLevel;

	/**
	 * Top-left positions of the side panels and the player, set in initLayout.
	 */
	protected int m_nNextBoardX;
	protected int m_nNextBoardY;
	protected int m_nScoreBoardX;
	protected int m_nScoreBoardY;
	protected int m_nPlayerX;
	protected int m_nPlayerY;
	protected Sprite m_objPlayer;
	/**
	 * Fill state 0, 3 or 5 from updateMainPlayerState, also used as the sprite's idle animation.
	 */
	protected byte m_nPlayerState;
	protected Image m_imgShadow;
	protected Image[] m_aSideBoards;
	protected Image m_imgFlash;
	protected Image m_imgTile;
	protected Image[] m_aBoardBackgrounds;
	protected Image m_imgScale;
	protected Image m_imgBubble;
	protected Image m_imgEffect;
	protected Image m_imgLevelUpBar;
	protected Image m_imgGameOverBar;
	/**
	 * Chooses which board background paint draws.
	 */
	protected boolean m_bVisible;

	/**
	 * Whether the bubble effect is showing, which effect 0..3, and its frame counter.
	 */
	protected boolean m_bShowBoomImage = false;
	protected int m_nBoomImageIndex;
	protected int m_nBoomImageFrames = 0;

	/**
	 * Banner flags; m_nFrameCount counts paints since its last reset and times both banners.
	 */
	protected boolean m_bLevelUp = false;
	protected boolean m_bGameOver = false;
	protected int m_nFrameCount;

	// slide-in offsets of the board and the side panels
	protected int m_nBoardOffset;
	/**
	 * Slide distances: the board moves 370 px in 10 steps of 37 and the panels 82 px in 11 steps
	 * of 8.
	 */
	protected int m_nBoardOffsetMax = 370;
	protected int m_nPanelOffset;
	protected int m_nPanelOffsetMax = 82;
	/**
	 * Time of the last gravity row step; the 220 ms lock delay is measured from it.
	 */
	protected long m_nLastTime;
	/**
	 * Vertical position of the flash strip relative to the area, moving from -123 down past 240.
	 */
	protected int m_nFlashY = -123;

	/**
	 * Up to ten floating score numbers; a value of 0 marks a free slot.
	 */
	protected int m_nScoreBallCount = 10;
	protected int[] m_aScoreBalls = new int[m_nScoreBallCount];
	protected int[] m_aScoreBallX = new int[m_nScoreBallCount];
	protected int[] m_aScoreBallY = new int[m_nScoreBallCount];
	protected int[] m_aScoreBallDX = new int[m_nScoreBallCount];
	protected int[] m_aScoreBallDY = new int[m_nScoreBallCount];
	protected int m_nScoreBallGravity = 1;

	/**
	 * Bubble rows for the opening (first five entries) and closing (last two) frames, with effect
	 * frames 0..3 between them.
	 */
	protected int[] m_aBoomImageFrames = {0, 1, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 0};
	/**
	 * Frame sequence cycling 0..2, used for effect 2 instead of m_aBoomImageFrames.
	 */
	protected int[] m_aBoomIndexs = {0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2};

	/**
	 * Values randomByte has not handed out yet; null means the bag is empty and will be refilled.
	 */
	protected byte[] m_aRandomValues = null;
	protected int m_nRandomMin = 0;
	/**
	 * With min 0 and max 97 the bag holds 98 values, 14 for each piece type.
	 */
	protected int m_nRandomMax = 97;
	/**
	 * Separate generator, used only by randomRange.
	 */
	protected Random m_objRandom = new Random();

	/**
	 * Loads resources one step per call: 0 allocates the board and drops row-clear data, 1 to 4
	 * load the panel, flash, tile, area, scale, bubble, effect and banner images, 5 builds the
	 * player sprite from its image and data files, 6 loads its shadow. Steps above 6 do nothing.
	 * reset, paint and release use what these steps create.
	 */
	public final void setupStage(int step)
	{
		switch (step)
		{
			case 0:
			{
				m_aBoard = new int[25][10];
				m_aDeletingRows = null;
				m_aBoomBlocks = null;
				m_aBoomBlockDX = null;
				m_aBoomBlockDY = null;
				return;
			}
			case 1:
			{
				m_aSideBoards = new Image[2];
				for (int i = 0; i < 2; i++)
				{
					// Image 0 frames the next-piece panel and image 1 the score panel, as
					// drawNextBoard and drawScoreBoard use them.
					m_aSideBoards[i] = WordGameCanvas.loadImage("/game/board" + i + ".png");
				}
				m_imgFlash = WordGameCanvas.loadImage("/game/flash.png");
				return;
			}
			case 2:
			{
				m_imgTile = WordGameCanvas.loadImage("/game/tile.png");
				m_aBoardBackgrounds = new Image[2];
				for (int i = 0; i < 2; i++)
				{
					// area0.png is drawn while m_bVisible is true and area1.png otherwise.
					m_aBoardBackgrounds[i] = WordGameCanvas.loadImage("/game/area" + i + ".png");
				}
				break;
			}
			case 3:
			{
				m_imgScale = WordGameCanvas.loadImage("/game/scale.png");
				m_imgBubble = WordGameCanvas.loadImage("/game/dialog.png");
				return;
			}
			case 4:
			{
				m_imgEffect = WordGameCanvas.loadImage("/game/eff.png");
				m_imgLevelUpBar = WordGameCanvas.loadImage("/game/update.png");
				m_imgGameOverBar = WordGameCanvas.loadImage("/game/over.png");
				return;
			}
			case 5:
			{
				m_objPlayer = new Sprite();
				Image image = WordGameCanvas.loadImage("/girl/01.png");
				byte[][][] animations = Sprite.loadAnimations("/girl/01.act");
				short[][][] parts = Sprite.loadParts("/girl/01.frm");
				short[][] regions = Sprite.loadRegions("/girl/01.cmu");
				m_objPlayer.setData(image, animations, parts, regions);
				return;
			}
			case 6:
			{
				m_imgShadow = WordGameCanvas.loadImage("/girl/shadow.png");
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Drops every reference the setup steps created; m_objPlayer.release() is called, so step 5
	 * must have run, and the board is gone until setupStage(0) runs again.
	 */
	public final void release()
	{
		m_aBoard = null;
		m_aDeletingRows = null;
		m_aBoomBlocks = null;
		m_aBoomBlockDX = null;
		m_aBoomBlockDY = null;
		for (int i = 0; i < 2; i++)
		{
			m_aSideBoards[i] = null;
		}
		m_aSideBoards = null;
		m_imgFlash = null;
		m_imgTile = null;
		for (int i = 0; i < 2; i++)
		{
			m_aBoardBackgrounds[i] = null;
		}
		m_aBoardBackgrounds = null;
		m_imgScale = null;
		m_imgBubble = null;
		m_imgEffect = null;
		m_imgLevelUpBar = null;
		m_imgGameOverBar = null;
		m_objPlayer.release();
		m_objPlayer = null;
		m_imgShadow = null;
	}

	public final void reset()
	{
		// Assumes setupStage steps 0..5 have run, since m_aBoard, the images and m_objPlayer must
		// exist.
		initLevel();

		// newShape(true) draws both the current and the next piece, so the preview is filled from
		// the start.
		newShape(true);
		m_nShapeCount = 1;
		m_nRowCount = 0;
		m_nLevelRowCount = 0;
		m_nScore = 0;
		m_bDeletingRow = false;

		// initLayout reads the side-panel image heights, and setHeight must follow it because it
		// places the board from m_nScaleX and m_nScaleY.
		initLayout();
		// On the freshly emptied board getHeight gives the full 32, with no bounce yet.
		m_nHeightUp = getHeight(false);
		m_nHeightDown = 0;
		setHeight();
		m_nLastFillLevel = 0;
		m_nFillLevel = 0;

		// Current and next animation set to the same state marks the sprite as idle, which update
		// checks before switching animations.
		m_nPlayerState = updateMainPlayerState();
		m_objPlayer.setAnimation(m_nPlayerState);
		m_objPlayer.setNextAnim(m_nPlayerState);

		// Both offsets start at their maximum so the board and panels slide in; update ignores
		// input until both reach 0.
		m_nBoardOffset = m_nBoardOffsetMax;
		m_nPanelOffset = m_nPanelOffsetMax;
		m_nFrameCount = 0;
	}

	/**
	 * Advances the game by one step. The arrows and the 2, 4, 5, 6 and 8 number keys steer the
	 * piece, and idleTicks gates only sideways moves. Flying blocks and score balls move in every
	 * state. A level-up freezes play and game over slides everything away; otherwise input,
	 * gravity, locking, row clearing and the game-over check run in that order.
	 */
	public final void update(int keycode, int idleTicks)
	{
		updateBoom();
		updateScoreBalls();
		
		if (m_bLevelUp)
		{
			// Animation 1 is held during the banner; paint clears m_bLevelUp after 100 frames,
			// which lets play resume.
			if (m_objPlayer.getAnimation() != 1)
			{
				m_objPlayer.setAnimation((byte) 1);
				m_objPlayer.setNextAnim((byte) 1);
			}
			
			return;
		}
		
		if (m_bGameOver)
		{
			// Panels move out 8 px and the board 37 px per step, clamped at the maximum, so the
			// panels need 11 steps and the board 10; paint shows the game-over bar only after both
			// are fully out.
			if (m_nPanelOffset < m_nPanelOffsetMax)
			{
				m_nPanelOffset = Math.min(m_nPanelOffsetMax, m_nPanelOffset + m_nPanelOffsetMax / 10);
			}
			
			if (m_nBoardOffset < m_nBoardOffsetMax)
			{
				m_nBoardOffset = Math.min(m_nBoardOffsetMax, m_nBoardOffset + m_nBoardOffsetMax / 10);
			}
			
			// Any key press ends the game-over screen after 50 frames. Without a key press it
			// moves on after 400 frames. A keycode of -100 means no key.
			if ((m_nFrameCount > 50 && keycode != -100) || m_nFrameCount > 400)
			{
				WordGameCanvas.setNextScreen((byte) 5);
			}
			
			return;
		}

		// Slide-in mirrors the slide-out, 8 px and 37 px per step, clamped at 0.
		if (m_nPanelOffset > 0)
		{
			m_nPanelOffset = Math.max(0, m_nPanelOffset - m_nPanelOffsetMax / 10);
		}
		
		if (m_nBoardOffset > 0)
		{
			m_nBoardOffset = Math.max(0, m_nBoardOffset - m_nBoardOffsetMax / 10);
		}
		
		// still sliding in
		if (m_nPanelOffset != 0 || m_nBoardOffset != 0)
		{
			return;
		}
		
		// Keycode -6 switches to screen 4 and skips the rest of the step.
		if (keycode == -6)
		{
			WordGameCanvas.setNextScreen((byte) 4);
			return;
		}

		if (m_nHeightDown != 0)
		{
			// Each step multiplies the bounce by -0.7 with integer division, so 3 runs 3, -2, 1, 0
			// and -5 runs -5, 3, -2, 1, 0.
			m_nHeightDown = -7 * m_nHeightDown / 10;
			setHeight();
		}
		
		if (m_nWarningAnim != 0)
		{
			// Flipping the sign every step makes drawScale shake the scale left and right by the
			// amount set in updateTopWarning.
			m_nWarningAnim *= -1;
		}
		
		// Rows found full at the previous lock are removed here, on a later step.
		if (m_bDeletingRow)
		{
			// Three or more rows hold the whole game for 21 - m_nLevel steps while drawCell blinks
			// them (20 at level 1, 11 at level 10); one or two rows are removed at once.
			if (m_aDeletingRows.length >= 3 && m_nDeletingFrames <= 20 - m_nLevel)
			{
				m_nDeletingFrames++;
				return;
			}
			
			// startBoom must run before clearRows, because it copies the full rows' types out of
			// m_aBoard before they are overwritten.
			startBoom(m_aDeletingRows);
			clearRows(m_aDeletingRows);
			m_nRowCount += m_aDeletingRows.length;
			m_nLevelRowCount += m_aDeletingRows.length;
			// Each row scores a flat 100, so four rows give 400; the same amount is launched as a
			// score ball.
			m_nScore += m_aDeletingRows.length * 100;
			newScoreBall(100 * m_aDeletingRows.length);
			if (m_aDeletingRows.length < 3)
			{
				SoundManager.playSfx(1);
			}
			else
			{
				SoundManager.playSfx(2);
			}
			
			m_aDeletingRows = null;
			m_bDeletingRow = false;
			
			// After a clear the scale rises to the emptier board's height and bounces from +3.
			m_nHeightUp = getHeight(false);
			m_nHeightDown = 3;
			setHeight();
			playPlayerAction(true);
			
			// Leveling is checked only after a clear; the rest of this step still runs even if a
			// level-up starts.
			checkLevelUp();
		}
	
		// Sideways moves are taken only when idleTicks is 0 or above 6, so values 1 to 6 block
		// them while rotation and drops still respond.
		if (idleTicks == 0 || idleTicks > 6)
		{
			if (keycode == -3 || keycode == Canvas.KEY_NUM4)
			{
				m_nPieceCol--;
				// A move is undone if the piece overlaps something, or if it has slid partway into
				// the next row (m_nSoftDropDistance > 0) and would overlap something one row
				// lower, since it is drawn across that row.
				if (collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow) || (m_nSoftDropDistance > 0 && collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow + 1)))
				{
					m_nPieceCol++;
				}
			}
	
			if (keycode == -4 || keycode == Canvas.KEY_NUM6)
			{
				m_nPieceCol++;
				if (collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow) || (m_nSoftDropDistance > 0 && collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow + 1)))
				{
					m_nPieceCol--;
				}
			}
		}
	
		if (keycode == -1 || keycode == Canvas.KEY_NUM2)
		{
			rotateRight();
			// A rotation that does not fit is turned straight back; the piece is not shifted to
			// make it fit.
			if (collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow) || (m_nSoftDropDistance > 0 && collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow + 1)))
			{
				rotateLeft();
			}
		}
	
		// hard drop
		if (!isLanded() && (keycode == -5 || keycode == Canvas.KEY_NUM5))
		{
			// The sub-row offset is dropped, then the piece moves down until it collides and steps
			// back one row, the lowest free position.
			m_nSoftDropDistance = 0;
			while (!collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow))
			{
				m_nPieceRow++;
			}
			m_nPieceRow--;

			// getHeight(true) counts the four piece cells as if locked, so the scale sinks at
			// once; the -5 bounce dips it further.
			m_nHeightUp = getHeight(true);
			m_nHeightDown = -5;
			setHeight();
			playPlayerAction(false);
	
			SoundManager.playSfx(0);
		}
		
		if (!isLanded())
		{
			// Each step adds the level, or 10 while 8 or down is held, to m_nSoftDropDistance; at
			// 14 the piece moves a row and the remainder is discarded. At level 3 that is 3, 6, 9,
			// 12, 15, one row every 5 steps; held down it is every 2 steps.
			int disSpeed = m_nLevel;
			if (keycode == -2 || keycode == Canvas.KEY_NUM8)
			{
				disSpeed = 10;
			}
			
			m_nSoftDropDistance += disSpeed;
			
			if (m_nSoftDropDistance >= 14)
			{
				m_nSoftDropDistance = 0;
				m_nPieceRow++;
				m_nLastTime = System.currentTimeMillis();
			}
			
			if (isLanded())
			{
				m_nHeightUp = getHeight(true);
				// Landings faster than 5 per step, which covers a held soft drop and levels 6 and
				// up, get the bounce, the player action and the sound.
				if (disSpeed > 5)
				{
					m_nHeightDown = -3;
					playPlayerAction(false);
					SoundManager.playSfx(0);
				}
				
				setHeight();
			}
		}
	
		// lock the piece after a short delay on the ground
		if (System.currentTimeMillis() - m_nLastTime > 220L && isLanded())
		{
			// withPiece returns a new array, so m_aBoard is replaced, not changed in place; full
			// rows are only recorded here.
			m_aBoard = withPiece(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow, m_aBoard, true);
			m_aDeletingRows = findFullRows();
			if (m_aDeletingRows != null)
			{
				m_bDeletingRow = true;
				m_nDeletingFrames = 0;
			}
	
			// The previewed piece takes over at the spawn position at once, even while rows wait
			// to be cleared.
			newShape(false);
			m_nShapeCount++;
		}
		
		updateTopWarning();
		
		m_nPlayerState = updateMainPlayerState();
		// The sprite moves to the new fill state only when no one-shot action is playing, that is
		// when its current animation already equals its next one; playPlayerAction sets a
		// different current animation with the state as next.
		if (m_objPlayer.getNextAnim() != m_nPlayerState && m_objPlayer.getAnimation() == m_objPlayer.getNextAnim())
		{
			m_objPlayer.setAnimation(m_nPlayerState);
			m_objPlayer.setNextAnim(m_nPlayerState);
		}
		
		updateEffectState();
		
		// Any filled cell in row 7, the top row drawn, ends the game; m_nFrameCount restarts to
		// time the exit and the bar.
		if (isTopFilled())
		{
			m_nFrameCount = 0;
			m_bGameOver = true;
			SoundManager.playMusic(1);

			m_objPlayer.setAnimation((byte) 5);
			m_objPlayer.setNextAnim((byte) 5);
		}
	}

	/**
	 * Draws one frame back to front: background, board area, scale, gauge, side panels with the
	 * preview and numbers, the player, board cells, then effects and banners. It also changes
	 * state: it steps the sprite, the flash, the bubble effect, the level-up flag and
	 * m_nFrameCount, which update's game-over timing reads.
	 */
	public final void paint(Graphics g)
	{
		g.drawImage(WordGameCanvas.background, 0, 0, 0);

		if (m_bVisible)
		{
			// Only the first background gets the moving flash.
			g.drawImage(m_aBoardBackgrounds[0], m_nAreaX, m_nAreaY + m_nBoardOffset, 0);
			
			// scrolling flash over the board
			drawFlash(g, m_nAreaX, m_nAreaY + m_nBoardOffset);
		}
		else
		{
			g.drawImage(m_aBoardBackgrounds[1], m_nAreaX, m_nAreaY + m_nBoardOffset, 0);
		}
		
		drawScale(g, m_nBoardOffset);
		drawGauge(g, m_nBoardOffset);
		// The panels are drawn with extrusions of (-5, 6) and (-5, 3) and slide with
		// m_nPanelOffset.
		drawNextBoard(g, m_nNextBoardX + m_nPanelOffset, m_nNextBoardY, -5, 6);
		drawNext(g, m_nNextPieceType, m_nNextPieceRotation, m_nNextBoardX + m_nPanelOffset + 4 + 6, m_nNextBoardY + 6);
		drawScoreBoard(g, m_nScoreBoardX + m_nPanelOffset, m_nScoreBoardY, -5, 3);
		// Score, level and row count are stacked 33 px apart inside the score panel.
		WordGameCanvas.drawNumber(g, m_nScore, m_nScoreBoardX + m_nPanelOffset + 8, m_nScoreBoardY + 5 + 0 + 18, Graphics.LEFT | Graphics.TOP);
		WordGameCanvas.drawNumber(g, m_nLevel, m_nScoreBoardX + m_nPanelOffset + 8, m_nScoreBoardY + 5 + 33 + 18, Graphics.LEFT | Graphics.TOP);
		WordGameCanvas.drawNumber(g, m_nRowCount, m_nScoreBoardX + m_nPanelOffset + 8, m_nScoreBoardY + 5 + 66 + 18, Graphics.LEFT | Graphics.TOP);
		
		// The shadow is centred on the sprite's anchor and drawn first; move() advances the sprite
		// once per paint.
		g.drawImage(m_imgShadow, m_objPlayer.getX(), m_objPlayer.getY(), Graphics.VCENTER | Graphics.HCENTER);
		m_objPlayer.move();
		m_objPlayer.paint(g);
		
		// draw the board with the falling piece
		drawBoard(g);

		drawBoomBlocks(g);
		drawBoomAni(g);
		drawScoreBalls(g);

		if (m_bLevelUp)
		{
			drawLevelUpBar(g);
			// checkLevelUp reset m_nFrameCount to 0, so the banner lasts until the count passes
			// 100.
			if (m_nFrameCount > 100)
			{
				m_bLevelUp = false;
			}
		}

		// The game-over bar waits until both slide-outs have finished.
		if (m_bGameOver && m_nPanelOffset == m_nPanelOffsetMax && m_nBoardOffset == m_nBoardOffsetMax)
		{
			drawGameOverBar(g);
		}

		m_nFrameCount++;
	}

	public final void setLevel(int lv)
	{
		m_nLevel = lv;
	}

	public final void setVisible(boolean visible)
	{
		m_bVisible = visible;
	}

	protected final void drawBoard(Graphics g)
	{
		// outer columns first, so nearer blocks overlap the ones behind them
		int[][] aBoardWithPiece = withPiece(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow, m_aBoard, false);
		// Columns 9 to 6 go right to left, 0 to 4 left to right, and column 5 last; inside each,
		// rows 0 to 15 go down, 24 to 17 go up, then row 16. Columns nearer 5 and rows nearer 16
		// come later, because drawBlock leans every extrusion towards cell (5, 16).
		for (int col = 9; col > 5; col--)
		{
			for (int row = 0; row < 16; row++)
			{
				if (aBoardWithPiece[row][col] > -1)
				{
					// The low four bits hold the piece type and 0xF0 in the next four marks the
					// falling piece.
					drawCell(g, aBoardWithPiece[row][col] & 0xF, col, row, (aBoardWithPiece[row][col] & 0xF0) == 0xF0);
				}
			}

			for (int row = 24; row > 16; row--)
			{
				if (aBoardWithPiece[row][col] > -1)
				{
					drawCell(g, aBoardWithPiece[row][col] & 0xF, col, row, (aBoardWithPiece[row][col] & 0xF0) == 0xF0);
				}
			}

			if (aBoardWithPiece[16][col] > -1)
			{
				drawCell(g, aBoardWithPiece[16][col] & 0xF, col, 16, (aBoardWithPiece[16][col] & 0xF0) == 0xF0);
			}
		}

		for (int col = 0; col < 5; col++)
		{
			for (int row = 0; row < 16; row++)
			{
				if (aBoardWithPiece[row][col] > -1)
				{
					drawCell(g, aBoardWithPiece[row][col] & 0xF, col, row, (aBoardWithPiece[row][col] & 0xF0) == 0xF0);
				}
			}

			for (int row = 24; row > 16; row--)
			{
				if (aBoardWithPiece[row][col] > -1)
				{
					drawCell(g, aBoardWithPiece[row][col] & 0xF, col, row, (aBoardWithPiece[row][col] & 0xF0) == 0xF0);
				}
			}

			if (aBoardWithPiece[16][col] > -1)
			{
				drawCell(g, aBoardWithPiece[16][col] & 0xF, col, 16, (aBoardWithPiece[16][col] & 0xF0) == 0xF0);
			}
		}

		for (int row = 0; row < 16; row++)
		{
			if (aBoardWithPiece[row][5] > -1)
			{
				drawCell(g, aBoardWithPiece[row][5] & 0xF, 5, row, (aBoardWithPiece[row][5] & 0xF0) == 0xF0);
			}
		}

		for (int row = 24; row > 16; row--)
		{
			if (aBoardWithPiece[row][5] > -1)
			{
				drawCell(g, aBoardWithPiece[row][5] & 0xF, 5, row, (aBoardWithPiece[row][5] & 0xF0) == 0xF0);
			}
		}

		if (aBoardWithPiece[16][5] > -1)
		{
			drawCell(g, aBoardWithPiece[16][5] & 0xF, 5, 16, (aBoardWithPiece[16][5] & 0xF0) == 0xF0);
		}
	}

	protected final void drawCell(Graphics g, int type, int boardX, int boardY, boolean falling)
	{
		// Row 7 is drawn at m_nBoardY with 14 px cells, so column 3, row 10 lands at (m_nBoardX +
		// 42, m_nBoardY + 42). Locked cells follow the board's slide offset; the falling piece
		// ignores it and moves down by its sub-row offset instead.
		int screenX = m_nBoardX + boardX * 14;
		int screenY = m_nBoardY + (boardY - 7) * 14 + (falling ? 0 : m_nBoardOffset);
		if (falling)
		{
			screenY += m_nSoftDropDistance;
		}
		
		// rows being cleared blink
		if (!falling && m_bDeletingRow && containsInt(boardY, m_aDeletingRows))
		{
			// A cleared cell shows only in the late part of a cycle of (20 - level) / 2 frames: at
			// level 1 the cycle is 9 and it shows when the count mod 9 is 5 to 8; at level 10 the
			// cycle is 5 and it shows at 3 and 4.
			if (m_nDeletingFrames % ((20 - m_nLevel) / 2) > (20 - m_nLevel) / 4)
			{
				drawBlock(g, type, screenX, screenY);
				return;
			}
		}
		else
		{
			drawBlock(g, type, screenX, screenY);
		}
	}

	protected final void drawNext(Graphics g, int type, int rotation, int x, int y)
	{
		// The preview's pixel position is turned back into a board column and row with the same
		// formula drawBlock uses, so the drawing order can be chosen by board position.
		int baseCol = (x - m_nBoardX) / 14;
		int baseRow = (y - m_nBoardY) / 14 + 7;
		int[][] shape = getShape(type, rotation, baseCol, baseRow);
		// This follows the same drawing order as drawBoard, but it maps the preview's pixel
		// position back to board cells. The extrusion direction then matches where the preview
		// sits on screen.
		for (int col = baseCol - 2; col < Math.min(5, baseCol + 1 + 1); col++)
		{
			for (int row = baseRow - 2; row < Math.min(16, baseRow + 1 + 1); row++)
			{
				// The grid index (row - baseRow + 2, col - baseCol + 2) is the mapping collides
				// and withPiece use; the block goes 14 px per grid cell from (x, y).
				if (shape[row - (baseRow - 2)][col - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			for (int row = baseRow + 1; row > Math.max(16, baseRow - 2 - 1); row--)
			{
				if (shape[row - (baseRow - 2)][col - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			if (16 >= baseRow - 2 && 16 <= baseRow + 1 && shape[16 - (baseRow - 2)][col - (baseCol - 2)] > -1)
			{
				drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (16 - (baseRow - 2)) * 14);
			}
		}

		for (int col = baseCol + 1; col > Math.max(5, baseCol - 2 - 1); col--)
		{
			for (int row = baseRow - 2; row < Math.min(16, baseRow + 1 + 1); row++)
			{
				if (shape[row - (baseRow - 2)][col - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			for (int row = baseRow + 1; row > Math.max(16, baseRow - 2 - 1); row--)
			{
				if (shape[row - (baseRow - 2)][col - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			if (16 >= baseRow - 2 && 16 <= baseRow + 1 && shape[16 - (baseRow - 2)][col - (baseCol - 2)] > -1)
			{
				drawBlock(g, type, x + (col - (baseCol - 2)) * 14, y + (16 - (baseRow - 2)) * 14);
			}
		}

		if (5 >= baseCol - 2 && 5 <= baseCol + 1)
		{
			for (int row = baseRow - 2; row < Math.min(16, baseRow + 1 + 1); row++)
			{
				if (shape[row - (baseRow - 2)][5 - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (5 - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			for (int row = baseRow + 1; row > Math.max(16, baseRow - 2 - 1); row--)
			{
				if (shape[row - (baseRow - 2)][5 - (baseCol - 2)] > -1)
				{
					drawBlock(g, type, x + (5 - (baseCol - 2)) * 14, y + (row - (baseRow - 2)) * 14);
				}
			}

			if (16 >= baseRow - 2 && 16 <= baseRow + 1 && shape[16 - (baseRow - 2)][5 - (baseCol - 2)] > -1)
			{
				drawBlock(g, type, x + (5 - (baseCol - 2)) * 14, y + (16 - (baseRow - 2)) * 14);
			}
		}
	}

	// draws a block with a side extrusion pointing towards the board's center cell (5, 16)
	protected final void drawBlock(Graphics g, int type, int screenX, int screenY)
	{
		// Recovers the cell from the pixel position, the inverse of drawCell without offsets, and
		// aims the extrusion at (5, 16), clamped to 6 px each way. maxd side tiles go from the
		// full offset towards the face, the longer axis stepping 1 px and the shorter in
		// proportion, then the face tile goes on top. Column 9, row 10 gives (-4, 6) and tiles at
		// (-4, 6), (-4, 5), (-3, 4), (-2, 3), (-2, 2), (-1, 1). Flying blocks and the preview also
		// come here.
		int col = (screenX - m_nBoardX) / 14;
		int row = (screenY - m_nBoardY) / 14 + 7;
		int dx = 5 - col;
		int dy = 16 - row;

		if (dx < 0)
		{
			dx = Math.max(dx, -6);
		}
		if (dx > 0)
		{
			dx = Math.min(dx, 6);
		}
		if (dy < 0)
		{
			dy = Math.max(dy, -6);
		}
		if (dy > 0)
		{
			dy = Math.min(dy, 6);
		}

		int maxd = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i < maxd; i++)
		{
			int temp;
			int temp2;
			if (Math.abs(dx) < Math.abs(dy))
			{
				temp = dx - i * dx / Math.abs(dy);
				// Zeroing an offset whose sign flipped keeps it from passing the face tile.
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dy);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			else
			{
				temp = dx - i * dx / Math.abs(dx);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dx);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			drawTile(g, type, 1, screenX + temp, screenY + temp2);
		}
		drawTile(g, type, 0, screenX, screenY);
	}

	protected final void drawTile(Graphics g, int type, int frame, int x, int y)
	{
		// The tile image holds the face in its first 14 px column and the side in the second, one
		// 14 px row per tile index.
		int srcX = frame * 14;
		int srcY = getTileIndex(type) * 14;
		WordGameCanvas.drawImageClipped(g, m_imgTile, srcX, srcY, 14, 14, x, y);
	}

	protected final void drawNextBoard(Graphics g, int toX, int toY, int dx, int dy)
	{
		// Uses drawBlock's extrusion loop with a fixed offset: the image's right part (x 72, 76
		// wide) is stamped maxd times, stepping from (dx, dy) towards (toX, toY), then the left 72
		// px front goes on top; (-5, 6) gives six layers.
		int maxd = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i < maxd; i++)
		{
			int temp;
			int temp2;
			if (Math.abs(dx) < Math.abs(dy))
			{
				temp = dx - i * dx / Math.abs(dy);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dy);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			else
			{
				temp = dx - i * dx / Math.abs(dx);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dx);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			WordGameCanvas.drawImageClipped(g, m_aSideBoards[0], 72, 0, 76, 77, toX + temp, toY + temp2);
		}
		WordGameCanvas.drawImageClipped(g, m_aSideBoards[0], 0, 0, 72, 77, toX, toY);
	}

	protected final void drawScoreBoard(Graphics g, int toX, int toY, int dx, int dy)
	{
		// Same layering as drawNextBoard with the 106 px tall score image; with (-5, 3) x is the
		// longer axis, giving five layers.
		int maxd = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i < maxd; i++)
		{
			int temp;
			int temp2;
			if (Math.abs(dx) < Math.abs(dy))
			{
				temp = dx - i * dx / Math.abs(dy);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dy);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			else
			{
				temp = dx - i * dx / Math.abs(dx);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dx);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			WordGameCanvas.drawImageClipped(g, m_aSideBoards[1], 72, 0, 76, 106, toX + temp, toY + temp2);
		}
		WordGameCanvas.drawImageClipped(g, m_aSideBoards[1], 0, 0, 72, 106, toX, toY);
	}

	protected final void drawFlash(Graphics g, int toX, int toY)
	{
		// Clips to the board area so the nine flash images, 13 px apart, show only inside it, then
		// restores a 240x320 clip, the screen size the code assumes throughout.
		g.setClip(toX + 12, toY + 9, 129, 244);
		for (int i = 0; i < 9; i++)
		{
			g.drawImage(m_imgFlash, toX + 24 + i * 13, toY + 9 + m_nFlashY, Graphics.HCENTER | Graphics.TOP);
		}
		g.setClip(0, 0, 240, 320);

		// The strip moves 9 + 2 * level px per paint, 11 at level 1 and 29 at level 10, and
		// restarts above the area once past 240.
		m_nFlashY += 9 + m_nLevel * 2;
		if (m_nFlashY > 240)
		{
			m_nFlashY = -123;
		}
	}

	// the scale the board stands on, stretched by its height
	protected final void drawScale(Graphics g, int dy)
	{
		// The scale image is cut into strips: a 1 px top, a stretched line, a 2 px middle, the
		// line stretched again and a 21 px base. The stretches take 1 + h/2 and 1 + h/2 + h%2
		// lines, so the height totals 26 + h and the base ends at m_nScaleY + dy; h = 5 gives 1 +
		// 3 + 2 + 4 + 21 = 31.
		int startX = m_nScaleX + m_nWarningAnim;
		int startY = m_nScaleY - (26 + m_nScaleHeight) + dy;
		int tempW = m_imgScale.getWidth();
		
		//Segment 1
		WordGameCanvas.drawImageClipped(g, m_imgScale, 0, 0, tempW, 1, startX, startY);
		startY++;
		//Segment 2
		for (int y = 0; y < 1 + m_nScaleHeight / 2; y++)
		{
			WordGameCanvas.drawImageClipped(g, m_imgScale, 0, 3, tempW, 1, startX, startY + y);
		}
		int tempY = startY + (1 + m_nScaleHeight / 2);
		//Segment 3
		WordGameCanvas.drawImageClipped(g, m_imgScale, 0, 1, tempW, 2, startX, tempY);
		tempY += 2;
		//Segment 4
		for (int y = 0; y < 1 + m_nScaleHeight / 2 + m_nScaleHeight % 2; y++)
		{
			WordGameCanvas.drawImageClipped(g, m_imgScale, 0, 3, tempW, 1, startX, tempY + y);
		}
		int tempY2 = tempY + (1 + m_nScaleHeight / 2 + m_nScaleHeight % 2);
		//Segment 5
		WordGameCanvas.drawImageClipped(g, m_imgScale, 0, 4, tempW, 21, startX, tempY2);
	}

	// fill gauge under the scale
	protected final void drawGauge(Graphics g, int dy)
	{
		// The frame is a 10 px cap, 109 one-pixel columns and another 10 px cap, 129 px wide,
		// centred under the scale image; the fill sits one pixel inside it.
		int startX = m_nScaleX + (m_imgScale.getWidth() - 107 - 20 - 2) / 2;
		int startY = m_nScaleY - 15 + dy;
		WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 0, 60, 10, 12, startX, startY);
		for (int x = 0; x < 109; x++)
		{
			WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 10, 60, 1, 12, startX + 10 + x, startY);
		}
		WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 11, 60, 10, 12, startX + 10 + 107 + 2, startY);

		// Subtracting the bounce makes the fill wobble with the scale; the result is kept in
		// 0..107, the fill's full width.
		int nFullBar = m_nFillLevel - m_nHeightDown;
		if (nFullBar < 0)
		{
			nFullBar = 0;
		}
		if (nFullBar > 107)
		{
			nFullBar = 107;
		}
		startX++;
		startY++;
		// Every 18 px of fill moves to the next 10 px colour row of slotImage, so 0..17 use row 0
		// and 90..107 use row 5.
		int color = nFullBar / 18;
		WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 0, color * 10, 10, 10, startX, startY);
		for (int x = 0; x < nFullBar; x++)
		{
			WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 10, color * 10, 1, 10, startX + 10 + x, startY);
		}
		WordGameCanvas.drawImageClipped(g, WordGameCanvas.slotImage, 11, color * 10, 10, 10, startX + 10 + nFullBar, startY);
	}

	protected final void drawLevelUpBar(Graphics g)
	{
		int x = (240 - m_imgLevelUpBar.getWidth()) / 2;
		int y;
		// The banner rises from y 290 to 146 over frames 0 to 9 at 16 px a frame, rests at 130
		// through frame 60, then rises again from 114 at frame 61 until it leaves the screen.
		if (m_nFrameCount < 10)
		{
			y = 320 - m_nFrameCount * 320 / 20 - 30;
		}
		else if (m_nFrameCount > 60)
		{
			y = 320 - (m_nFrameCount - 50) * 320 / 20 - 30;
		}
		else
		{
			y = 130;
		}

		// The extrusion points at the screen centre (120, 160), using a tenth of the horizontal
		// and a twentieth of the vertical distance, clamped to 6; at y 130 dy is 30 / 20 = 1.
		int dx = (120 - x) / 10;
		int dy = (160 - y) / 20;
		if (dx < 0)
		{
			dx = Math.max(dx, -6);
		}
		if (dx > 0)
		{
			dx = Math.min(dx, 6);
		}
		if (dy < 0)
		{
			dy = Math.max(dy, -6);
		}
		if (dy > 0)
		{
			dy = Math.min(dy, 6);
		}

		int maxd = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i < maxd; i++)
		{
			int temp;
			int temp2;
			if (Math.abs(dx) < Math.abs(dy))
			{
				temp = dx - i * dx / Math.abs(dy);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dy);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			else
			{
				temp = dx - i * dx / Math.abs(dx);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dx);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			WordGameCanvas.drawImageClipped(g, m_imgLevelUpBar, 0, 57, 112, 57, x + temp, y + temp2);
		}
		WordGameCanvas.drawImageClipped(g, m_imgLevelUpBar, 0, 0, 112, 57, x, y);
	}

	protected final void drawGameOverBar(Graphics g)
	{
		int x = (240 - m_imgGameOverBar.getWidth()) / 2;
		// The bar drops 16 px per frame from frame 10 and stops at y 120 from frame 18 on, where
		// dy is (160 - 120) / 20 = 2.
		int y = Math.min(120, 0 + (m_nFrameCount - 10) * 320 / 20);

		int dx = (120 - x) / 10;
		int dy = (160 - y) / 20;
		if (dx < 0)
		{
			dx = Math.max(dx, -6);
		}
		if (dx > 0)
		{
			dx = Math.min(dx, 6);
		}
		if (dy < 0)
		{
			dy = Math.max(dy, -6);
		}
		if (dy > 0)
		{
			dy = Math.min(dy, 6);
		}

		int maxd = Math.max(Math.abs(dx), Math.abs(dy));
		for (int i = 0; i < maxd; i++)
		{
			int temp;
			int temp2;
			if (Math.abs(dx) < Math.abs(dy))
			{
				temp = dx - i * dx / Math.abs(dy);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dy);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			else
			{
				temp = dx - i * dx / Math.abs(dx);
				if (dx * temp < 0)
				{
					temp = 0;
				}
				temp2 = dy - i * dy / Math.abs(dx);
				if (dy * temp2 < 0)
				{
					temp2 = 0;
				}
			}
			WordGameCanvas.drawImageClipped(g, m_imgGameOverBar, 0, 53, 212, 53, x + temp, y + temp2);
		}
		WordGameCanvas.drawImageClipped(g, m_imgGameOverBar, 0, 0, 212, 53, x, y);
	}

	protected final void rotateRight()
	{
		// Types 0 to 2 have two rotations and 3 to 5 four, as in getShape; type 6 and unknown
		// types keep their rotation.
		switch (m_nPieceType)
		{
			case 0:
			case 1:
			case 2:
				m_nPieceRotation = (m_nPieceRotation + 1) % 2;
				return;
			case 3:
			case 4:
			case 5:
				m_nPieceRotation = (m_nPieceRotation + 1) % 4;
				break;
			default:
				break;
		}
	}

	protected final void rotateLeft()
	{
		switch (m_nPieceType)
		{
			case 0:
			case 1:
			case 2:
				// Adding the count before the remainder keeps the result non-negative: rotation 0
				// turns to 1 for two-state pieces and to 3 for four-state ones.
				m_nPieceRotation = (m_nPieceRotation - 1 + 2) % 2;
				return;
			case 3:
			case 4:
			case 5:
				m_nPieceRotation = (m_nPieceRotation - 1 + 4) % 4;
				break;
			default:
				break;
		}
	}

	protected final int[] findFullRows()
	{
		// Returns the full rows in ascending order, or null when there are none; clearRows depends
		// on that order.
		int[] rows = null;
		for (int row = 0; row < 25; row++)
		{
			boolean full = true;
			for (int col = 0; col < 10; col++)
			{
				if (m_aBoard[row][col] == -1)
				{
					full = false;
					break;
				}
			}
			if (full)
			{
				rows = push(row, rows);
			}
		}
		return rows;
	}

	protected final void clearRows(int[] rows)
	{
		// For each listed row, every row above moves down one and row 0 is emptied. Only rows
		// above the removed one shift, so later, lower rows keep their index: with {20, 22}, row
		// 22 is still full and in place after row 20 goes, and is removed next.
		for (int i = 0; i < rows.length; i++)
		{
			for (int row = rows[i]; row >= 0; row--)
			{
				for (int col = 0; col < 10; col++)
				{
					if (row == 0)
					{
						m_aBoard[row][col] = -1;
					}
					else
					{
						m_aBoard[row][col] = m_aBoard[row - 1][col];
					}
				}
			}
		}
	}

	// true if the piece overlaps a wall, the floor or a filled cell
	protected final boolean collides(int type, int rotation, int col, int row)
	{
		// Grid cell (r, c) maps to board row row - 2 + r and column col - 2 + c. Walls are tested
		// before the floor and the floor before m_aBoard, so the board is only read inside its
		// columns and rows 0..24; filled cells must have a row index of 0 or more, as no upper
		// limit is tested.
		int[][] shape = getShape(type, rotation, col, row);
		for (int r = row - 2; r <= row + 1; r++)
		{
			for (int c = col - 2; c <= col + 1; c++)
			{
				if (shape[r - (row - 2)][c - (col - 2)] > -1)
				{
					if (c < 0 || c > 9)
					{
						return true;
					}
					if (r > 24)
					{
						return true;
					}
					if (m_aBoard[r][c] > -1)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	protected final boolean isLanded()
	{
		// Probes one row lower by moving the piece and restoring it; true means it rests on the
		// floor or a block.
		m_nPieceRow++;
		boolean hit = collides(m_nPieceType, m_nPieceRotation, m_nPieceCol, m_nPieceRow);
		m_nPieceRow--;
		return hit;
	}

	// copy of the board with the piece stamped in; unlocked pieces get 0xF0 set
	protected final int[][] withPiece(int type, int rotation, int col, int row, int[][] board, boolean lock)
	{
		// A full copy is made so the board passed in stays as it was; drawBoard builds a fresh
		// copy on each paint.
		int[][] result = new int[25][10];
		for (int r = 0; r < 25; r++)
		{
			for (int c = 0; c < 10; c++)
			{
				result[r][c] = board[r][c];
			}
		}
		int[][] shape = getShape(type, rotation, col, row);
		// Grid cells map to the board as in collides; they are written without bounds checks, so
		// the piece must lie inside the board.
		for (int r = row - 2; r <= row + 1; r++)
		{
			for (int c = col - 2; c <= col + 1; c++)
			{
				if (shape[r - (row - 2)][c - (col - 2)] > -1)
				{
					if (lock)
					{
						result[r][c] = type;
					}
					else
					{
						// Unlocked cells get 0xF0 added, so drawBoard can tell the falling piece
						// apart and offset it by the soft-drop distance. Locked cells store the
						// plain type.
						result[r][c] = (type & 0xF) + 240;
					}
				}
			}
		}
		return result;
	}

	public final boolean isTopFilled()
	{
		// Row 7 is the top row drawn at m_nBoardY.
		for (int col = 0; col < 10; col++)
		{
			if (m_aBoard[7][col] > -1)
			{
				return true;
			}
		}
		return false;
	}

	protected final void initLevel()
	{
		// Empties every cell and drops flying blocks; m_aBoard must already exist from
		// setupStage(0).
		for (int row = 0; row < 25; row++)
		{
			for (int col = 0; col < 10; col++)
			{
				m_aBoard[row][col] = -1;
			}
		}
		m_aBoomBlocks = null;
		m_aBoomBlockDX = null;
		m_aBoomBlockDY = null;
	}

	protected final void initLayout()
	{
		// Fixed positions for the 240x320 layout: the scale's bottom at y 320, the next panel at
		// (168, 10), the score panel 15 px below it and the player 25 px below that, with the
		// sprite anchored 36 px right and 80 px down.
		m_nScaleX = 4;
		m_nScaleY = 320;
		m_nNextBoardX = 168;
		m_nNextBoardY = 10;
		m_nScoreBoardX = m_nNextBoardX;
		m_nScoreBoardY = m_nNextBoardY + m_aSideBoards[0].getHeight() + 15;
		m_nPlayerX = m_nNextBoardX;
		m_nPlayerY = m_nScoreBoardY + m_aSideBoards[1].getHeight() + 15 + 10;
		m_objPlayer.setX(m_nPlayerX + 36);
		m_objPlayer.setY(m_nPlayerY + 80);
	}

	protected final void newShape(boolean first)
	{
		// The first call picks the current piece at random; later calls promote the previewed one.
		// Either way a new preview is drawn.
		if (first)
		{
			m_nPieceType = randomPieceType();
			m_nPieceRotation = randomRotation(m_nPieceType);
		}
		else
		{
			m_nPieceType = m_nNextPieceType;
			m_nPieceRotation = m_nNextPieceRotation;
		}
		// Column 4 puts the grid over columns 2..5. The spawn row follows m_nBoardY at call time:
		// with m_nBoardY 0 it is 98 / 14 - 2 = 5.
		m_nPieceCol = 4;
		m_nPieceRow = (98 - m_nBoardY) / 14 - 2;
		m_nSoftDropDistance = 0;
		m_nNextPieceType = randomPieceType();
		m_nNextPieceRotation = randomRotation(m_nNextPieceType);
	}

	// 4x4 cells of a piece, -1 = empty
	protected final int[][] getShape(int type, int rotation, int col, int row)
	{
		// Returns a new 4x4 grid with the type in filled cells and -1 elsewhere. Types 0 to 2 have
		// rotations 0 and 1, 3 to 5 rotations 0 to 3, and type 6 one shape; any other type or
		// rotation gives an empty grid, which collides accepts anywhere and which draws nothing.
		int i = type;
		switch (type)
		{
			case 0:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {i, i, i, i}, {-1, -1, -1, -1}};
					case 1:
						return new int[][]{{-1, -1, i, -1}, {-1, -1, i, -1}, {-1, -1, i, -1}, {-1, -1, i, -1}};
					default:
						break;
				}
				break;
			case 1:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, i, i, -1}, {-1, -1, i, i}};
					case 1:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, i}, {-1, -1, i, i}, {-1, -1, i, -1}};
					default:
						break;
				}
				break;
			case 2:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, i}, {-1, i, i, -1}, {-1, -1, -1, -1}};
					case 1:
						return new int[][]{{-1, -1, -1, -1}, {-1, i, -1, -1}, {-1, i, i, -1}, {-1, -1, i, -1}};
					default:
						break;
				}
				break;
			case 3:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, i, i, i}, {-1, -1, i, -1}};
					case 1:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, -1}, {-1, -1, i, i}, {-1, -1, i, -1}};
					case 2:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, -1}, {-1, i, i, i}, {-1, -1, -1, -1}};
					case 3:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, -1}, {-1, i, i, -1}, {-1, -1, i, -1}};
					default:
						break;
				}
				break;
			case 4:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, i}, {-1, i, i, i}, {-1, -1, -1, -1}};
					case 1:
						return new int[][]{{-1, -1, -1, -1}, {-1, i, i, -1}, {-1, -1, i, -1}, {-1, -1, i, -1}};
					case 2:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, i, i, i}, {-1, i, -1, -1}};
					case 3:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, -1}, {-1, -1, i, -1}, {-1, -1, i, i}};
					default:
						break;
				}
				break;
			case 5:
				switch (rotation)
				{
					case 0:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, i, i, i}, {-1, -1, -1, i}};
					case 1:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, i}, {-1, -1, i, -1}, {-1, -1, i, -1}};
					case 2:
						return new int[][]{{-1, -1, -1, -1}, {-1, i, -1, -1}, {-1, i, i, i}, {-1, -1, -1, -1}};
					case 3:
						return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, -1}, {-1, -1, i, -1}, {-1, i, i, -1}};
					default:
						break;
				}
				break;
			case 6:
				return new int[][]{{-1, -1, -1, -1}, {-1, -1, i, i}, {-1, -1, i, i}, {-1, -1, -1, -1}};
			default:
				break;
		}
		return new int[][]{{-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}, {-1, -1, -1, -1}};
	}

	protected final int randomPieceType()
	{
		// The bag yields 0..97, and dividing by 14 gives 14 values to each type 0..6.
		return randomByte() / 14;
	}

	protected final int randomRotation(int type)
	{
		// Draws from the same bag as the piece types, so rotations use up bag values too; type 6
		// and unknown types get 0 without a draw.
		int rotation = 0;
		switch (type)
		{
			case 0:
			case 1:
			case 2:
				rotation = randomByte() % 2;
				break;
			case 3:
			case 4:
			case 5:
				rotation = randomByte() % 4;
				break;
			default:
				break;
		}
		return rotation;
	}

	// row of the piece type in the tile image
	protected final int getTileIndex(int type)
	{
		// Unknown types fall back to tile row 0, like type 0.
		switch (type)
		{
			case 0:
				return 0;
			case 1:
				return 3;
			case 2:
				return 2;
			case 3:
				return 1;
			case 4:
				return 6;
			case 5:
				return 4;
			case 6:
				return 5;
			default:
				return 0;
		}
	}

	public final void checkLevelUp()
	{
		// Each 30 cleared rows give a level and the surplus carries over, so 32 rows leave 2. Past
		// level 10 the rise is undone and no banner shows, but the 30 rows are still used up.
		// Resetting m_nFrameCount times the banner in paint.
		if (m_nLevelRowCount >= 30)
		{
			m_nLevelRowCount -= 30;
			m_nLevel++;
			if (m_nLevel > 10)
			{
				m_nLevel--;
				return;
			}
			m_nFrameCount = 0;
			m_bLevelUp = true;
		}
	}

	protected final int getHeight(boolean withPiece)
	{
		// Counts filled cells, plus 4 for the piece when asked, and maps 0..77 cells linearly to
		// 32..0 px, rounded down to an even number; more than 77 cells give 0. For 40 cells: 32 *
		// 37 / 77 = 15, made even as 14.
		int count = 0;
		for (int row = 0; row < 25; row++)
		{
			for (int col = 0; col < 10; col++)
			{
				if (m_aBoard[row][col] > -1)
				{
					count++;
				}
			}
		}
		if (withPiece)
		{
			count += 4;
		}
		int height = 32 * (77 - count) / 77 / 2 * 2;
		if (height < 0)
		{
			height = 0;
		}
		return height;
	}

	// updates the fill level and the scale's shaking
	protected final void updateTopWarning()
	{
		// The fill level scales cells so 77 reach 107, the gauge width. Before the cap, 77, 92 and
		// 99 cells (107, 127 and 137) set a shake of 1, 2 and 3 px. The shake is reset only when
		// its size changes or no warning was on, so update's sign flipping carries on. The cap
		// comes after the checks because two thresholds lie above 107.
		int count = 0;
		for (int row = 0; row < 25; row++)
		{
			for (int col = 0; col < 10; col++)
			{
				if (m_aBoard[row][col] > -1)
				{
					count++;
				}
			}
		}
		m_nLastFillLevel = m_nFillLevel;
		m_nFillLevel = 107 * count / 77;
		if (m_nFillLevel >= 137)
		{
			if (!m_bWarning || Math.abs(m_nWarningAnim) != 3)
			{
				m_nWarningAnim = -3;
				m_bWarning = true;
			}
		}
		else if (m_nFillLevel >= 127)
		{
			if (!m_bWarning || Math.abs(m_nWarningAnim) != 2)
			{
				m_nWarningAnim = -2;
				m_bWarning = true;
			}
		}
		else if (m_nFillLevel >= 107)
		{
			if (!m_bWarning || Math.abs(m_nWarningAnim) != 1)
			{
				m_nWarningAnim = -1;
				m_bWarning = true;
			}
		}
		else
		{
			m_nWarningAnim = 0;
			m_bWarning = false;
		}
		if (m_nFillLevel > 107)
		{
			m_nFillLevel = 107;
		}
	}

	protected final void setHeight()
	{
		// The stretch is the base height plus the bounce, kept in 0..32.
		m_nScaleHeight = m_nHeightUp + m_nHeightDown;
		if (m_nScaleHeight > 32)
		{
			m_nScaleHeight = 32;
		}
		if (m_nScaleHeight < 0)
		{
			m_nScaleHeight = 0;
		}
		// The area is centred on the scale image and its bottom meets the scale's top, 26 +
		// stretch above m_nScaleY; the playfield starts 7 px inside. Changing the stretch
		// therefore moves the whole board.
		m_nAreaX = m_nScaleX + (m_imgScale.getWidth() - m_aBoardBackgrounds[0].getWidth()) / 2;
		m_nAreaY = m_nScaleY - (26 + m_nScaleHeight) - m_aBoardBackgrounds[0].getHeight();
		m_nBoardX = m_nAreaX + 7;
		m_nBoardY = m_nAreaY + 7;
	}

	protected final byte updateMainPlayerState()
	{
		// Up to 38 cells fill below 53 and give state 0, up to 76 cells stay below 107 and give 3,
		// more give 5.
		if (m_nFillLevel < 53)
		{
			return 0;
		}
		if (m_nFillLevel < 107)
		{
			return 3;
		}
		return 5;
	}

	protected final void playPlayerAction(boolean cleared)
	{
		// Plays a one-shot animation: 1 for a clear or 2 for a landing in state 0, 6 or 4 in state
		// 3, and 7 for a clear in state 5. The state is set as the next animation so the sprite
		// returns to it.
		switch (m_nPlayerState)
		{
			case 0:
				if (cleared)
				{
					m_objPlayer.setAnimation((byte) 1);
				}
				else
				{
					m_objPlayer.setAnimation((byte) 2);
				}
				m_objPlayer.setNextAnim(m_nPlayerState);
				return;
			case 3:
				if (cleared)
				{
					m_objPlayer.setAnimation((byte) 6);
				}
				else
				{
					m_objPlayer.setAnimation((byte) 4);
				}
				m_objPlayer.setNextAnim(m_nPlayerState);
				return;
			case 5:
				if (cleared)
				{
					m_objPlayer.setAnimation((byte) 7);
				}
				m_objPlayer.setNextAnim(m_nPlayerState);
				break;
			default:
				break;
		}
	}

	protected final void startBoom(int[] rows)
	{
		// Each cleared row gives 10 blocks at their screen cells, keeping their types, with a
		// sideways speed of -3..3 and a vertical one of rows[i] - 16 minus 10..20. Higher rows fly
		// up faster: row 24 starts at -2..-12 and row 7 at -19..-29.
		m_aBoomBlocks = new int[rows.length * 10][3];
		m_aBoomBlockDX = new int[rows.length * 10];
		m_aBoomBlockDY = new int[rows.length * 10];
		for (int i = 0; i < rows.length; i++)
		{
			for (int col = 0; col < 10; col++)
			{
				m_aBoomBlocks[i * 10 + col][0] = m_nBoardX + col * 14;
				m_aBoomBlocks[i * 10 + col][1] = m_nBoardY + (rows[i] - 7) * 14;
				m_aBoomBlocks[i * 10 + col][2] = m_aBoard[rows[i]][col];
				m_aBoomBlockDX[i * 10 + col] = randomRange(-3, 3);
				m_aBoomBlockDY[i * 10 + col] = rows[i] - 16 - randomRange(10, 20);
			}
		}
	}

	protected final void updateBoom()
	{
		if (m_aBoomBlocks != null)
		{
			for (int i = 0; i < m_aBoomBlocks.length; i++)
			{
				m_aBoomBlockDY[i]++;
				m_aBoomBlocks[i][0] += m_aBoomBlockDX[i];
				m_aBoomBlocks[i][1] += m_aBoomBlockDY[i];
			}
			boolean allOut = true;
			// The blocks are dropped once each lies at x 0 or less, x 240 or more, or y 320 or
			// more; blocks above the screen still count as in view.
			for (int i = 0; i < m_aBoomBlocks.length; i++)
			{
				if (m_aBoomBlocks[i][0] > 0 && m_aBoomBlocks[i][0] < 240 && m_aBoomBlocks[i][1] < 320)
				{
					allOut = false;
					break;
				}
			}
			if (allOut)
			{
				m_aBoomBlocks = null;
				m_aBoomBlockDX = null;
				m_aBoomBlockDY = null;
			}
		}
	}

	protected final void drawBoomBlocks(Graphics g)
	{
		// Blocks go through drawBlock, so their extrusion follows their screen position relative
		// to the board.
		if (m_aBoomBlocks != null)
		{
			for (int i = 0; i < m_aBoomBlocks.length; i++)
			{
				drawBlock(g, m_aBoomBlocks[i][2], m_aBoomBlocks[i][0], m_aBoomBlocks[i][1]);
			}
		}
	}

	protected final void newScoreBall(int score)
	{
		// When all ten slots are busy the ball is not shown. Balls start at the scale's centre
		// near the screen bottom, moving 6 px right and 13 px up per step.
		for (int i = 0; i < m_nScoreBallCount; i++)
		{
			if (m_aScoreBalls[i] == 0)
			{
				m_aScoreBalls[i] = score;
				m_aScoreBallX[i] = m_nScaleX + m_imgScale.getWidth() / 2;
				m_aScoreBallY[i] = 310;
				m_aScoreBallDX[i] = 6;
				m_aScoreBallDY[i] = -13;
				return;
			}
		}
	}

	protected final void updateScoreBalls()
	{
		for (int i = 0; i < m_nScoreBallCount; i++)
		{
			if (m_aScoreBalls[i] != 0)
			{
				// Gravity of 1 px per step bends the path; the slot is freed once x passes 200.
				m_aScoreBallDY[i] += m_nScoreBallGravity;
				m_aScoreBallX[i] += m_aScoreBallDX[i];
				m_aScoreBallY[i] += m_aScoreBallDY[i];
				if (m_aScoreBallX[i] > 200)
				{
					m_aScoreBalls[i] = 0;
				}
			}
		}
	}

	protected final void drawScoreBalls(Graphics g)
	{
		for (int i = 0; i < m_nScoreBallCount; i++)
		{
			if (m_aScoreBalls[i] != 0)
			{
				WordGameCanvas.drawSignedNumber(g, m_aScoreBalls[i], m_aScoreBallX[i], m_aScoreBallY[i]);
			}
		}
	}

	protected final void updateEffectState()
	{
		// A clear of three or more rows picks effect 3 and a level-up effect 1, replacing one
		// already showing without restarting its frames. Only when nothing shows does a full gauge
		// start effect 0 or a crossing of 53 upwards start effect 2.
		if (m_bDeletingRow && m_aDeletingRows.length > 2)
		{
			m_bShowBoomImage = true;
			m_nBoomImageIndex = 3;
		}
		
		if (m_bLevelUp)
		{
			m_bShowBoomImage = true;
			m_nBoomImageIndex = 1;
		}
		
		if (!m_bShowBoomImage)
		{
			if (m_nFillLevel == 107)
			{
				m_bShowBoomImage = true;
				m_nBoomImageIndex = 0;
			}
			
			if (m_nLastFillLevel < 53 && m_nFillLevel >= 53)
			{
				m_bShowBoomImage = true;
				m_nBoomImageIndex = 2;
			}
		}
	}

	protected final void drawBoomAni(Graphics g)
	{
		if (m_bShowBoomImage)
		{
			// The bubble runs for the length of m_aBoomImageFrames plus 7 paints (5 opening, the
			// effect frames, 2 closing), then stops and its counter resets.
			if (m_nBoomImageFrames < m_aBoomImageFrames.length + 7)
			{
				drawAni(g, m_nBoomImageIndex, m_nBoomImageFrames, m_nPlayerX - 20, m_nPlayerY - 30);
				m_nBoomImageFrames++;
				return;
			}
			m_bShowBoomImage = false;
			m_nBoomImageFrames = 0;
		}
	}

	// speech bubble: opens, shows the effect, then closes
	protected final void drawAni(Graphics g, int ani, int frame, int x, int y)
	{
		// Bubble rows are 55 px: frames 0..4 open through rows 0, 1, 3, 2, 3, the middle frames
		// show the full bubble at y 165 with an effect, and the last two close with rows 1 and 0.
		int cframe = m_aBoomImageFrames.length;
		if (frame < 5)
		{
			WordGameCanvas.drawImageClipped(g, m_imgBubble, 0, m_aBoomImageFrames[frame] * 55, 59, 55, x, y);
			return;
		}
		if (frame < 5 + cframe)
		{
			WordGameCanvas.drawImageClipped(g, m_imgBubble, 0, 165, 59, 55, x, y);
			// Effect 2 cycles rows 0, 1, 2 of its block; the others follow the 0..3 sequence in
			// m_aBoomImageFrames.
			if (ani == 2)
			{
				WordGameCanvas.drawImageClipped(g, m_imgEffect, 0, (effectRow(ani) + m_aBoomIndexs[frame - 5]) * 34, 45, 34, x + 7, y + 10);
				return;
			}
			WordGameCanvas.drawImageClipped(g, m_imgEffect, 0, (effectRow(ani) + m_aBoomImageFrames[frame - 5]) * 34, 45, 34, x + 7, y + 10);
			return;
		}
		if (frame < 5 + cframe + 2)
		{
			WordGameCanvas.drawImageClipped(g, m_imgBubble, 0, m_aBoomImageFrames[frame - 7] * 55, 59, 55, x, y);
		}
	}

	protected final int effectRow(int ani)
	{
		// Effects 0, 1 and 2 start at rows 0, 4 and 8 of the 34 px effect image; effect 3 starts
		// at 11, right after effect 2's three rows.
		if (ani < 3)
		{
			return ani * 4;
		}
		return (ani - 1) * 4 + 3;
	}

	protected final void save(DataOutputStream dos)
	{
		try
		{
			// The order must match load exactly, since the stream has no field markers; an error
			// is only printed.
			for (int row = 0; row < 25; row++)
			{
				for (int col = 0; col < 10; col++)
				{
					// Each field but the shape count, the row count and the score is written as one
					// byte, so values outside -128..127 would wrap.
					dos.writeByte(m_aBoard[row][col]);
				}
			}
			dos.writeByte(m_nPieceType);
			dos.writeByte(m_nPieceRotation);
			dos.writeByte(m_nPieceCol);
			dos.writeByte(m_nPieceRow);
			dos.writeByte(m_nSoftDropDistance);
			dos.writeByte(m_nLevel);
			dos.writeByte(m_nNextPieceType);
			dos.writeByte(m_nNextPieceRotation);
			dos.writeInt(m_nShapeCount);
			dos.writeInt(m_nRowCount);
			dos.writeInt(m_nScore);
			dos.writeByte(m_bDeletingRow ? 1 : 0);
			// Pending rows follow only while a clear is in progress: their count, the rows, then
			// the blink counter.
			if (m_bDeletingRow)
			{
				dos.writeByte(m_aDeletingRows.length);
				for (int i = 0; i < m_aDeletingRows.length; i++)
				{
					dos.writeByte(m_aDeletingRows[i]);
				}
				dos.writeByte(m_nDeletingFrames);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected final void load(DataInputStream dis)
	{
		try
		{
			// Reads fields in save's order; on an error it prints it and keeps what was read, and
			// the rebuild below still runs.
			for (int row = 0; row < 25; row++)
			{
				for (int col = 0; col < 10; col++)
				{
					m_aBoard[row][col] = dis.readByte();
				}
			}
			m_nPieceType = dis.readByte();
			m_nPieceRotation = dis.readByte();
			m_nPieceCol = dis.readByte();
			m_nPieceRow = dis.readByte();
			m_nSoftDropDistance = dis.readByte();
			m_nLevel = dis.readByte();
			m_nNextPieceType = dis.readByte();
			m_nNextPieceRotation = dis.readByte();
			m_nShapeCount = dis.readInt();
			m_nRowCount = dis.readInt();
			m_nScore = dis.readInt();
			m_bDeletingRow = dis.readByte() > 0;
			if (m_bDeletingRow)
			{
				byte length = dis.readByte();
				m_aDeletingRows = new int[length];
				for (int i = 0; i < length; i++)
				{
					m_aDeletingRows[i] = dis.readByte();
				}
				m_nDeletingFrames = dis.readByte();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Layout, scale and sprite state are derived again rather than stored; the scale starts
		// with no bounce and the board slides in as after reset.
		initLayout();
		m_nHeightUp = getHeight(false);
		m_nHeightDown = 0;
		setHeight();
		updateTopWarning();
		// After the second call both m_nLastFillLevel and m_nFillLevel hold the loaded board's
		// level.
		updateTopWarning();
		m_nPlayerState = updateMainPlayerState();
		m_objPlayer.setAnimation(m_nPlayerState);
		m_objPlayer.setNextAnim(m_nPlayerState);
		m_nBoardOffset = m_nBoardOffsetMax;
		m_nPanelOffset = m_nPanelOffsetMax;
		m_nFrameCount = 0;
	}

	// ------ Util ------
	protected final int[] push(int value, int[] old)
	{
		// Returns a new array one longer with the value appended; null counts as empty.
		if (old == null)
		{
			int[] temp = new int[1];
			temp[0] = value;
			return temp;
		}
		int length = old.length;
		int[] temp = new int[length + 1];
		for (int i = 0; i < length; i++)
		{
			temp[i] = old[i];
		}
		temp[length] = value;
		return temp;
	}

	protected final byte[] removeByte(int index, byte[] bytes)
	{
		// Returns a new array without the given index; an index out of range returns the same
		// array, and removing the only byte returns null, which randomByte takes as an empty bag.
		if (bytes == null)
		{
			return null;
		}

		int length = bytes.length;
		if (index < 0 || index >= length)
		{
			return bytes;
		}

		if (bytes.length == 1)
		{
			return null;
		}

		byte[] result = new byte[length - 1];
		for (int i = 0; i < index; i++)
		{
			result[i] = bytes[i];
		}
		for (int i = index + 1; i < length; i++)
		{
			result[i - 1] = bytes[i];
		}
		return result;
	}

	protected final boolean containsInt(int find, int[] values)
	{
		// Null means no rows are listed, so drawCell can call this while nothing is being cleared.
		if (values == null)
			return false;

		for (int b : values)
		{
			if (find == b)
				return true;
		}
		return false;
	}

	// draws from a shuffled bag of the values min..max, refilled when empty
	public final byte randomByte()
	{
		// An empty bag is refilled with 0..97 in an order set by the clock: each slot takes
		// temp[time % remaining] and that value is removed. Each call then takes the value at time
		// % size and removes it, so every value comes out once before the bag refills.
		int length = m_nRandomMax - m_nRandomMin + 1;
		if (m_aRandomValues == null)
		{
			byte[] temp = new byte[length];
			int i;
			for (i = 0; i < length; i++)
			{
				temp[i] = (byte) (m_nRandomMin + i);
			}
			m_aRandomValues = new byte[length];
			for (i = 0; i < m_nRandomMax - m_nRandomMin + 1; i++)
			{
				long currentTime = System.currentTimeMillis();
				// length-- shrinks the modulus together with temp, so the index stays in range.
				int randIndex = (int) (currentTime % (length--));
				m_aRandomValues[i] = temp[randIndex];
				temp = removeByte(randIndex, temp);
			}
		}
		int randIndex = (int) (System.currentTimeMillis() % m_aRandomValues.length);
		byte rand = m_aRandomValues[randIndex];
		m_aRandomValues = removeByte(randIndex, m_aRandomValues);
		return rand;
	}

	protected final int randomRange(int min, int max)
	{
		// Maps nextInt into min..max by absolute value and remainder: randomRange(-3, 3) takes a
		// remainder of 7 and adds -3.
		int tmp1 = m_objRandom.nextInt();
		tmp1 = Math.abs(tmp1);
		tmp1 %= (max - min + 1);
		tmp1 += min;
		return tmp1;
	}
}
