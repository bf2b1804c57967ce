/*
 * Runs a nonogram-style picture puzzle screen: it loads a level's solution grid, derives row and
 * column clues from it, lets the player fill or cross cells with a cursor, and ends with either an
 * animated picture reveal or a failure message. Almost all state is static and shared, and
 * update() drives updateNormal() once per tick, which dispatches on screenMode. paint() renders
 * the same screenMode through paintScreen(), which also switches modes on its first paint after a
 * load. selectLevel(), restartLevel() or restoreState() feed loadLevel(), which must run before
 * any drawing because it builds the clue arrays, tile images, hint image and layout that the draw
 * code reads. Progress, best times and suspended boards are packed into masks where bit n+1 marks
 * item n, read back through isBitSet().
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleScreen
{
	/**
	 * Owning game object; used here only to pass menu input on during the tutorial.
	 */
	private PuzzleGame game;
	/**
	 * Tick state for update(): -1 right after construction, 0 while running, and any other value
	 * hands control back by setting PuzzleGame.state to 40.
	 */
	private int state;
	/**
	 * Graphics captured on the first paint and reused by every draw helper, including resetClip;
	 * drawing before the first paint() has no target.
	 */
	private static Graphics g;

	/**
	 * Screen size and usable board area; panelBottom leaves room for the HUD sprite row plus two
	 * pixels. Refreshed whenever screenMode 0 is updated.
	 */
	private static int screenW, screenH, panelRight, panelBottom;
	/**
	 * Set when the solved animation reaches its final zoom, so the next zoom step snaps straight
	 * back to the minimum cell size.
	 */
	private static boolean resetPending = false;
	/**
	 * Variant cursor in screenMode 14, wrapped to the range 0 to 9.
	 */
	public static int selectedIndex = 0;
	/**
	 * Current tutorial page; page 20 is the retry page, and retryStep holds the page to return to
	 * from it.
	 */
	public static int tutorialStep = 0;
	public static int retryStep = 0;
	public static boolean tutorialMode = false;
	public static boolean tutorialMistake = false;
	public static boolean hintVisible = false;
	/**
	 * Clue lines painted in the pulsing highlight colour by drawClues; null means no highlight.
	 */
	public static byte[] highlightCols, highlightRows;
	public static byte highlightIndex = 0;
	/**
	 * Time of the last highlight step on tutorial page 2, which moves highlightIndex through the
	 * columns every 250 ms.
	 */
	public static long lastHighlightTime = 0;

	/**
	 * Solved-animation phase: 0 idle, 1 shrink, 2 copy the solution and start fading, 3 slide, 5
	 * reveal the picture, 4 final zoom and result message.
	 */
	private static int endPhase = 0;
	/**
	 * Percentage passed to blendColor to darken colours toward black while fading; it rises by 4
	 * per slide tick and is forced to 100 afterwards.
	 */
	private static int fadeAlpha = 0;
	/**
	 * Height in pixels of the picture uncovered by the reveal clip in phases 5 and 4.
	 */
	private static int revealHeight = 0;
	/**
	 * Pixels the board still has to slide left and up in phase 3.
	 */
	private static int slideCounter = 0;
	private static boolean fading = false;

	public static boolean solved = false, failed = false;

	/**
	 * Border pieces for drawFrame: index 0 and 1 of the side and top arrays are the opposite
	 * edges, corners go top-left, top-right, bottom-left, bottom-right, and labels go top then
	 * bottom.
	 */
	public static Sprite[] frameSideTiles,
		frameTopTiles,
		frameCornerTiles,
		frameLabelTiles;
	public static Sprite overlayTile;
	public static String statusText = "";
	/**
	 * Mode read by both updateNormal and paintScreen: 0 setup, 2 play, 4 solved result, 5 failure
	 * result, 6 confirm before start, 7 intro reveal, 8 tutorial, 11 and 12 mosaic picker, 13 and
	 * 14 variant picker.
	 */
	public static int screenMode = 0;
	/**
	 * On-screen cell size in pixels; cellWidth also indexes tileImages, so it has to stay inside
	 * that array.
	 */
	public static int cellWidth = 0, cellHeight = 0;
	private static int maxCellSize = 0, minCellSize = 0;
	/**
	 * zoomSteps holds a minimum and a maximum cell size per level type at indices type*2 and
	 * type*2+1; hintCellSizes and zoomTargets hold one value per type.
	 */
	private static int[] zoomSteps = PuzzleGame.zoomStepValues,
		hintCellSizes = PuzzleGame.hintCellSizeTable,
		zoomTargets = PuzzleGame.zoomTargetTable;
	/**
	 * Screen position of the grid's top-left corner, right of the row clues and below the column
	 * clues.
	 */
	public static int boardX = 0, boardY = 0;
	/**
	 * Visible grid area in pixels, how many cells fit in it, and the limits used when scrolling
	 * it; all recomputed by layoutBoard.
	 */
	private static int viewW = 180, viewH = 180,
			visibleCols, visibleRows, scrollMinX, scrollMinY, scrollMaxX, scrollMaxY;
	/**
	 * Cursor position in board pixels, kept a multiple of the cell size; cursorCol and cursorRow
	 * are derived from it each tick.
	 */
	public static int focusX = 0, focusY = 0;
	private static int cursorCol = 0, cursorRow = 0;
	/**
	 * Scroll offset of the visible area in board pixels.
	 */
	public static int viewX, viewY = 0;
	private static int scrollSpeed = 2, labelColWidth = 0;
	/**
	 * Boards are created square by loadLevel, so both counts equal the board size.
	 */
	public static int colCount, rowCount;
	/**
	 * Run lengths per line, ending at the first 0; column runs are stored bottom-up and row runs
	 * left to right.
	 */
	private static int[][] displayColClues, displayRowClues;
	/**
	 * Lines whose every solution cell is filled; their clues are drawn in the alternative font.
	 */
	private static boolean[] colDone, rowDone;
	/**
	 * Per-line masks of clues found satisfied, bit n+1 for clue n, written by updateRowHints and
	 * updateColHints.
	 */
	private static byte[] colClueFlash, rowClueFlash;
	/**
	 * Player board indexed [column][row]: 0 blank, 1 filled, 2 crossed.
	 */
	public static int[][] cellState;
	/**
	 * Target board with the same indexing; 1 marks a cell that must be filled.
	 */
	private static int[][] solution;

	public static long levelStartTime, levelEndTime;
	public static boolean frameDirty = false;
	/**
	 * Mistake allowance shown in the status bar: it starts at 9, 8 or 6 depending on the level,
	 * loses one per wrong fill and two for the intro reveal, and the level fails when it drops
	 * below 1.
	 */
	private static int moves = 0;
	public static long lastPressTime;
	/**
	 * Resource id of the loaded level; 65785 is the id on which paintScreen starts the tutorial
	 * and loadLevel forces level type 2.
	 */
	private static int levelId = 0;
	/**
	 * Type column of levelTable for the current level; it selects the zoom, hint and tile tables.
	 */
	public static int levelType = -1;
	public static int levelIndex = -1;
	/**
	 * Level whose images are cached in tileImages; -2 means none is cached yet.
	 */
	public static int loadedLevel = -2;
	public static int levelVariant = 0;
	public static int[] palette = PuzzleGame.paletteColors;

	// Pairs of (level type, picture group) for every level
	public static int[] levelTable =
	{
		2, 0,
		1, 0,
		1, 1,
		0, 0,
		3, 0,
		0, 1,
		0, 2,
		0, 3,
		3, 1,
		0, 4,
		0, 5,
		0, 6,
		3, 2,
		0, 7,
		0, 8,
		0, 9,
		3, 3,
		0, 10
	};
	/**
	 * Indices up to 15 whose levelTable type is not 3; mosaicLevels lists the four type-3 indices.
	 */
	public static final int[] nonMosaicLevels = { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11, 13, 14, 15 };
	public static final int[] mosaicLevels = { 4, 8, 12, 16 };
	/**
	 * Track number passed to GameScreen.runIntAction(3, ...) when each level loads, one entry per
	 * level index.
	 */
	public static int[] levelMusicTracks =
	{
		2, 2, 2, 3, 3, 3, 3, 3,
		4, 3, 3, 4, 4, 4, 4, 4,
		4, 2
	};
	/**
	 * Picture pieces for the current level type, cut by splitGrid; indexed by getPictureIndex()
	 * for the solved picture and by variant in the mosaic picker.
	 */
	public static Sprite[] cellTiles;
	/**
	 * Solved picture scaled to the board, drawn during the reveal and on the result screen.
	 */
	private static Image boardImage;
	private static Graphics boardGraphics;
	private static Sprite textPanelTile, okButtonTile;
	public static Sprite footerTile;
	public static Sprite[] footerIconTiles;
	private static Sprite titleBarTile;
	/**
	 * Filled-cell images indexed by cell size in pixels, built by loadTileImages.
	 */
	public static Image[] tileImages;
	/**
	 * selectionCol and selectionRow pick a tile in the 3x3 mosaic grid; the dialog fields give the
	 * tutorial dialog rectangle.
	 */
	public static int selectionCol = 0, selectionRow = 0, dialogY = 0, dialogX = 0,
			dialogWidth = 0, dialogHeight = 0;
	public static boolean showingMessage = false;
	public static String[] messageLines;
	/**
	 * Icon index drawn by drawMessageIcon; kind 2 falls back to 0 after 2.5 s.
	 */
	public static byte messageKind = 0;
	public static long messageShownAt = 0;
	private static int colCluePad = 2, rowCluePad = 1;
	/**
	 * States of a held-key stroke: TOUCH_MARK crosses and TOUCH_CLEAR blanks each cell the cursor
	 * reaches.
	 */
	public static int TOUCH_NONE = 0, TOUCH_MARK = 2, TOUCH_CLEAR = 3;
	public static int touchState = TOUCH_NONE;

	/**
	 * Counts up to 5 ticks after a mistake; while below 5 the cursor's clue bands use crossColor.
	 */
	private static int hoverTimer = 5;
	public static boolean cursorHighlight = false;
	/**
	 * Set after a wrong fill; blocks further filling and cursor movement until the fill key is
	 * released.
	 */
	public static boolean dragging = false;
	/**
	 * Per-tick change of the cell size and the size being approached; zooming runs while
	 * zoomTarget differs from cellWidth.
	 */
	private static int zoomDelta = 1, zoomTarget = cellWidth,
		fontLevel = 0, lastMarkCol = -1, lastMarkRow = -1,
		titleBarHeight = 0, statusY = 0;
	private static String timeText;
	/**
	 * Miniature board drawn above the row clues, one hintCellSize square per cell.
	 */
	private static Image hintImage;
	private static Graphics hintGraphics;
	private static int hintCellSize;
	/**
	 * Value moving between about 0 and 100 by updateFlash, used as the blend percent for pulsing
	 * colours.
	 */
	public static int flashPhase = 0, flashDirection = 1;

	public static int startedLevels = 0, solvedLevels = 0,
			abandonedLevels = 0, totalMistakes = 0, mistakeCount = 0;
	public static long totalTimeMs = 0;
	public static long lastLevelTimeMs;
	public static boolean allSolved;

	/**
	 * One mask per level: bit variant+1 is set once that variant is solved, so ten variants
	 * complete at 2046 and nine at 1022.
	 */
	public static short[] levelProgress = new short[levelTable.length / 2];
	/**
	 * Best time in ms and the moves value at that moment, indexed level*10+variant; a time of 0
	 * means no record yet.
	 */
	public static int[] bestTimes = new int[levelTable.length / 2 * 10];
	public static int[] bestMoves = new int[levelTable.length / 2 * 10];
	public static int introStep = 0;
	private static boolean introRunning = false;
	private static int introCounter = 0, introLimit = 0, introIncrement = 0;
	public static int themeIndex = 0;

	public static int clueLineColor = 0, gridColor = 0xC7C7C7,
		cursorColor = 0xFFFF00, crossShadowColor = 0, crossColor = 0xFF0000;

	/**
	 * Column indices into a THEME_COLORS row.
	 */
	public static int themeColorBase = 0, themeColorAlt = 1,
		themeColorHint = 3, themeColorMark = 4, themeColorFrame = 8;

	// One row per theme, indexed by the themeColor* fields
	public static int[][] THEME_COLORS =
	{
		{ 13410711, 16777215, 9850463, 9850463, 16776960, 9850463, 8861529, 16776960, 16777215 },
		{ 12910502, 16777215, 5555355, 5555355, 2577415, 5555355, 2792596, 2577415, 16777215 },
		{ 16757983, 16777215, 14510765, 15749761, 7671652, 16740800, 15749761, 7671652, 16777215 },
		{ 12058619, 16777215, 218826, 5495534, 218826, 5495534, 689873, 218826, 16777215 },
		{ 15719167, 16777215, 12288486, 12288486, 7222894, 12288486, 9854145, 7222894, 16777215 },
		{ 15197890, 16777215, 8815969, 12159832, 7356745, 12171412, 8815969, 7356745, 16777215 },
		{ 14804629, 16777215, 8101698, 12174948, 23387, 12174948, 8101698, 23387, 16777215 },
		{ 11727359, 16777215, 161986, 11727359, 16729495, 8901631, 7059711, 16729495, 16777215 },
		{ 14079702, 16777215, 4342338, 11382189, 0, 11382189, 7566195, 8421504, 16777215 }
	};
	public static int theme0 = 0, theme1 = 1, theme2 = 2,
		theme3 = 3, theme4 = 4, theme5 = 5,
		theme6 = 6, theme7 = 7, theme8 = 8;
	/**
	 * Theme row per level index.
	 */
	public static int[] themeByLevel =
	{
		theme7, theme6, theme6,
		theme4, theme4, theme2,
		theme0, theme2, theme1,
		theme1, theme5, theme0,
		theme3, theme3, theme8,
		theme8, theme5, theme5
	};

	/**
	 * Per-level resource id used for scaled filled-cell images; loadTileImages also reads the four
	 * ids just below it for fixed sizes.
	 */
	public static int[] tileImageIds =
	{
		65571, 65561, 65561,
		65576, 65556, 65566,
		65581, 65566, 65576,
		65556, 65551, 65581,
		65546, 65546, 65541,
		65541, 65551, 65551
	};

	/**
	 * Per-level colour behind the scaled picture and inside the result frame.
	 */
	public static int[] tileColors =
	{
		10395294, 8176212, 16553591,
		8476346, 16777113, 3581415,
		4508791, 16777215, 16777113,
		7570856, 5941325, 4437996,
		16777113, 1597622, 7570856,
		12809727, 16777113, 16777113
	};
	/**
	 * Row masks of a player-made board, bit column+1 for a filled cell; read by loadLevel when
	 * boardFromGame is set.
	 */
	public static short[] savedFilled;
	public static boolean restorePending = false;
	public static long savedElapsed = 0;
	public static int savedMoves = 0;
	/**
	 * Suspended game's filled and crossed cells as row masks, with the same bit layout as
	 * savedFilled.
	 */
	public static short[] savedFilledMask;
	public static short[] savedMarkedMask;
	public static int savedLevelIndex = 0;
	public static int savedLevelVariant = 0;

	/**
	 * True only inside restoreState for level 17, making loadLevel build the board from
	 * savedFilled.
	 */
	private static boolean restoringOwnPuzzle = false;

	/**
	 * Runs one setup pass with screenMode as it stands, so the first update() tick only moves
	 * state from -1 to 0.
	 */
	public PuzzleScreen(PuzzleGame parent)
	{
		game = parent;
		updateNormal();
		PuzzleGame.clearKeys();
		state = -1;
	}

	public static void paint(Graphics g)
	{
		paintScreen(g);
	}

	public final void update()
	{
		switch (state)
		{
			case 0 :
				updateNormal();
				break;

			case -1 :
				state = 0;
				break;

			default :
				PuzzleGame.state = 40;
				break;
		}
	}

	/**
	 * One tick of screen logic. Modes that return do only their own work; mode 2 and the tutorial
	 * mode 8 (via break screen and its closing breaks) fall through below the switch into zooming,
	 * input, the solved animation and scrolling.
	 */
	private void updateNormal()
	{
		screen:
		switch (screenMode)
		{
			// Caches screen metrics and loads the shared panel sprites once; paintScreen then
			// picks the real starting mode.
			case 0 :
			{
				screenW = GameScreen.screenWidth;
				screenH = GameScreen.screenHeight;
				panelRight = GameScreen.screenWidth - 1;
				panelBottom = GameScreen.screenHeight - PuzzleGame.hudSprites[0].height - 2;

				if (titleBarTile == null)
				{
					titleBarTile = new Sprite(PuzzleGame.loadResource(65600));
				}

				if (textPanelTile == null)
				{
					textPanelTile = new Sprite(PuzzleGame.loadResource(65587));
				}

				if (okButtonTile == null)
				{
					okButtonTile = new Sprite(PuzzleGame.loadResource(65588));
				}

				statusY = 1;
				titleBarHeight = titleBarTile.height;
				PuzzleGame.loadProgress(3);

				return;
			}

			// Solved result: a confirm key returns the game to state 15 and reloads. The
			// full-version check compares progress masks numerically, 2046 being the full
			// ten-variant mask.
			case 4 :
			{
				if (PuzzleGame.consumeKey(16) || PuzzleGame.consumeKey(64))
				{
					solved = false;
					failed = false;

					if (levelType == 3)
					{
						PuzzleGame.state = 15;
						PuzzleGame.loadLevel();
					}
					else
					{
						PuzzleGame.state = 15;
						PuzzleGame.loadLevel();

						if (PuzzleGame.isFullVersion() && levelProgress[0] >= 2046 && levelProgress[2] >= 62)
						{
							PuzzleGame.menuTarget = 0;
							PuzzleGame.runMenuAction(4);
						}
					}
				}

				// Drops leftover input so the key that closed the result does not reach the next
				// screen.
				PuzzleGame.clearAllKeys();

				return;
			}

			// Failure result: a confirm key returns to game state 15 the same way.
			case 5 :
			{
				if (PuzzleGame.consumeKey(16) || PuzzleGame.consumeKey(64))
				{
					PuzzleGame.state = 15;
					PuzzleGame.loadLevel();
					failed = false;
				}

				PuzzleGame.clearAllKeys();

				return;
			}

			case 6 :
			{
				return;
			}

			// Normal play: leave the switch and run the shared play logic.
			case 2 :
			{
				break;
			}

			// Mosaic picker: arrows wrap around the 3x3 grid and a confirm key starts the chosen
			// variant.
			case 12 :
			{
				if (cellTiles == null)
				{
					loadCellTile();
				}

				updateFlash(5);

				if (PuzzleGame.consumeKey(4))
				{
					--selectionCol;

					if (selectionCol < 0)
					{
						selectionCol = 2;
					}
				}

				if (PuzzleGame.consumeKey(8))
				{
					++selectionCol;

					if (selectionCol > 2)
					{
						selectionCol = 0;
					}
				}

				if (PuzzleGame.consumeKey(1))
				{
					--selectionRow;

					if (selectionRow < 0)
					{
						selectionRow = 2;
					}
				}

				if (PuzzleGame.consumeKey(2))
				{
					++selectionRow;

					if (selectionRow > 2)
					{
						selectionRow = 0;
					}
				}

				if (PuzzleGame.consumeKey(16))
				{
					// Row-major index into the 3x3 grid; e.g. row 1, column 2 gives variant 5.
					int variant = selectionRow * 3 + selectionCol;
					selectLevel(levelIndex, variant);
				}

				// Marks all nine variants of the matching mosaic level solved; the levelIndex
				// tests map 4, 8, 12 and 16 to mosaicLevels slots 0 to 3.
				if (PuzzleGame.consumeCheat(1))
				{
					int group = 0;

					if (levelIndex == 4) group = 0;

					if (levelIndex == 8) group = 1;

					if (levelIndex == 12) group = 2;

					if (levelIndex == 16) group = 3;

					for (int i = 0; i < 9; ++i)
					{
						// 2 << i sets bit i+1, the layout isBitSet reads.
						levelProgress[mosaicLevels[group]] |= 2 << i;
					}

					PuzzleGame.checkProgress();
					PuzzleGame.saveProgress(3);
				}

				return;
			}

			// Variant picker for ordinary levels; any key first clears a pending confirmation.
			case 14 :
			{
				if (PuzzleGame.confirmPending && PuzzleGame.consumeAnyKey())
				{
					PuzzleGame.confirmPending = false;
				}

				if (PuzzleGame.consumeKey(4))
				{
					--selectedIndex;
				}

				if (PuzzleGame.consumeKey(8))
				{
					++selectedIndex;
				}

				// Wraps both ways, so moving left from 0 lands on 9.
				if (selectedIndex < 0)
				{
					selectedIndex = 9;
				}

				if (selectedIndex > 9)
				{
					selectedIndex = 0;
				}

				if (PuzzleGame.consumeCheat(1))
				{
					if (levelType >= 0)
					{
						// Marks all ten variants solved with a best time of 3,600,000 ms, one
						// hour, and the current moves value.
						for (int j = 0; j < 10; ++j)
						{
							levelProgress[levelIndex] |= 2 << j;
							bestTimes[levelIndex * 10 + j] = 3600000;
							bestMoves[levelIndex * 10 + j] = moves;
						}
					}

					PuzzleGame.saveProgress(3);
				}

				// Without a confirm key nothing starts this tick.
				if (!PuzzleGame.consumeKey(16) && !PuzzleGame.consumeKey(64))
				{
					return;
				}

				// In the full version, variants above 4 of level 2 only raise confirmPending; the
				// next key press clears it again.
				if (PuzzleGame.isFullVersion() && levelIndex == 2 && selectedIndex > 4)
				{
					PuzzleGame.confirmPending = true;
					return;
				}

				selectLevel(levelIndex, selectedIndex);

				return;
			}

			// One-tick setup for the mosaic picker: centre the selection, load the group's pieces
			// and move on to mode 12.
			case 11 :
			{
				overlayTile = null;
				selectionCol = 1;
				selectionRow = 1;
				failed = false;
				statusText = PuzzleGame.texts[15 + levelIndex];
				loadCellTile();
				screenMode = 12;
				return;
			}

			// One-tick setup for the variant picker, starting the cursor on the current variant.
			case 13 :
			{
				loadOverlayTile();
				selectedIndex = levelVariant;
				setCellTileKind(levelIndex);
				statusText = PuzzleGame.texts[15 + levelIndex];
				screenMode = 14;
				PuzzleGame.showStatusText();

				return;
			}

			case 8 :
			{
				// Reopens the message menu if another menu replaced it.
				if (PuzzleGame.currentMenu != PuzzleGame.messageMenu)
				{
					PuzzleGame.showMenu(PuzzleGame.messageMenu);
				}

				switch (tutorialStep)
				{
					case 2 :
					{
						// Moves one highlighted line through every column index every 250 ms; rows
						// share the same array, so the same index lights up in both.
						if (System.currentTimeMillis() - lastHighlightTime > 250)
						{
							lastHighlightTime = System.currentTimeMillis();
							highlightCols = highlightRows = new byte[]{ highlightIndex++ };

							if (highlightIndex >= colCount) highlightIndex = 0;
						}

						break;
					}

					case 4 :
					{
						// Page 4 waits for column 2 to be completed. The long test holds while
						// every other column is blank and column 2 has no crosses; any other board
						// blanks the cursor cell and shows retry page 20, which returns to page 3.
						if (colDone[2])
						{
							messageShownAt = System.currentTimeMillis();
							messageKind = 2;
							showTutorialStep(5);
							PuzzleGame.clearAllKeys();
						}

						if (cellState[0][0] == 0 && cellState[0][1] == 0 && cellState[0][2] == 0 && cellState[0][3] == 0 && cellState[0][4] == 0
								&& cellState[1][0] == 0 && cellState[1][1] == 0 && cellState[1][2] == 0 && cellState[1][3] == 0 && cellState[1][4] == 0
								&& cellState[3][0] == 0 && cellState[3][1] == 0 && cellState[3][2] == 0 && cellState[3][3] == 0 && cellState[3][4] == 0
								&& cellState[4][0] == 0 && cellState[4][1] == 0 && cellState[4][2] == 0 && cellState[4][3] == 0 && cellState[4][4] == 0
								&& cellState[2][0] != 2 && cellState[2][1] != 2 && cellState[2][2] != 2 && cellState[2][3] != 2 && cellState[2][4] != 2)
						{
							break screen;
						}

						setCellState(cursorCol, cursorRow, 0);
						drawHintPreview(false);
						retryStep = 3;
						showTutorialStep(20);
						PuzzleGame.clearAllKeys();

						break screen;
					}

					case 6 :
					{
						// Same pattern for row 2: cells outside row 2 and column 2 must stay blank
						// and row 2 must hold no crosses, since column 2 is already filled from
						// page 4.
						if (rowDone[2])
						{
							messageShownAt = System.currentTimeMillis();
							messageKind = 2;
							showTutorialStep(7);
							PuzzleGame.clearAllKeys();
						}

						if (cellState[0][0] == 0 && cellState[0][1] == 0 && cellState[0][3] == 0 && cellState[0][4] == 0
								&& cellState[1][0] == 0 && cellState[1][1] == 0 && cellState[1][3] == 0 && cellState[1][4] == 0
								&& cellState[3][0] == 0 && cellState[3][1] == 0 && cellState[3][3] == 0 && cellState[3][4] == 0
								&& cellState[4][0] == 0 && cellState[4][1] == 0 && cellState[4][3] == 0 && cellState[4][4] == 0
								&& cellState[0][2] != 2 && cellState[1][2] != 2 && cellState[3][2] != 2 && cellState[4][2] != 2)
						{
							break screen;
						}

						setCellState(cursorCol, cursorRow, 0);
						retryStep = 5;
						showTutorialStep(20);
						PuzzleGame.clearAllKeys();

						break screen;
					}

					case 9 :
					{
						// Page 9 expects twelve listed cells crossed. Any change to the four cells
						// at column,row (1,1), (1,4), (3,1), (3,4), or a wrong fill flagged by
						// tutorialMistake, sends the player to retry page 8.
						if (cellState[0][0] == 2 && cellState[1][0] == 2 && cellState[3][0] == 2 && cellState[4][0] == 2 && cellState[0][1] == 2 && cellState[4][1] == 2 && cellState[0][3] == 2 && cellState[1][3] == 2 && cellState[3][3] == 2 && cellState[4][3] == 2 && cellState[0][4] == 2 && cellState[4][4] == 2)
						{
							messageShownAt = System.currentTimeMillis();
							messageKind = 2;
							showTutorialStep(10);
							PuzzleGame.clearAllKeys();
						}

						if (cellState[1][1] == 0 && cellState[1][4] == 0 && cellState[3][1] == 0 && cellState[3][4] == 0 && !tutorialMistake)
						{
							break screen;
						}

						setCellState(cursorCol, cursorRow, 0);
						retryStep = 8;
						showTutorialStep(20);
						PuzzleGame.clearAllKeys();
						drawHintPreview(false);
						tutorialMistake = false;

						break screen;
					}

					case 12 :
					{
						// Page 12 expects six listed cells filled; a cross on any of them or a
						// wrong fill leads to retry page 11.
						if (cellState[1][1] == 1 && cellState[1][2] == 1 && cellState[1][4] == 1 && cellState[3][1] == 1 && cellState[3][2] == 1 && cellState[3][4] == 1)
						{
							messageShownAt = System.currentTimeMillis();
							messageKind = 2;
							showTutorialStep(13);
							PuzzleGame.clearAllKeys();
						}

						if (cellState[1][1] != 2 && cellState[1][2] != 2 && cellState[1][4] != 2 && cellState[3][1] != 2 && cellState[3][2] != 2 && cellState[3][4] != 2 && !tutorialMistake)
						{
							break screen;
						}

						setCellState(cursorCol, cursorRow, 0);
						retryStep = 11;
						showTutorialStep(20);
						PuzzleGame.clearAllKeys();
						drawHintPreview(false);
						tutorialMistake = false;

						break screen;
					}

					case 20 :
					{
						// Retry page: a confirm key resets the icon and returns to retryStep.
						if (!PuzzleGame.consumeKey(16) && !PuzzleGame.consumeKey(64))
						{
							break screen;
						}

						messageKind = 0;
						showTutorialStep(retryStep);
						PuzzleGame.clearAllKeys();

						break screen;
					}

					default :
					{
						break;
					}
				}

				// Pages not handled above advance on a confirm key once the message menu's
				// selection is within two entries of its end; otherwise the menu gets the input.
				if (PuzzleGame.currentMenu.size() - PuzzleGame.currentMenu.selectedIndex <= 2)
				{
					if (!PuzzleGame.consumeKey(16) && !PuzzleGame.consumeKey(64))
					{
						break;
					}

					++tutorialStep;
					showTutorialStep(tutorialStep);
					PuzzleGame.clearAllKeys();

					break;
				}

				game.updateMenuInput();

				break;
			}

			case 7 :
			{
				// Intro animation that reveals one column and one row before play starts
				if (
					PuzzleGame.consumeKey(16) && !introRunning ||
					System.currentTimeMillis() - lastPressTime > 3000 && !introRunning
				)
				{
					// A step starts on a confirm key or after 3 s without one, but only while no
					// step is still animating.
					lastPressTime = System.currentTimeMillis();
					introCounter = 0;
					introLimit = 0;
					introIncrement = 1;
					++introStep;
					introRunning = true;
				}

				// Step 1 moves the cursor once to the next column and row that have a non-empty
				// clue.
				if (introStep == 1)
				{
					advanceCursorCol();
					advanceCursorRow();
					introRunning = false;
				}

				// Step 2 spins the column every tick while the row advances with a growing delay:
				// introLimit goes 0, 1, up to 7, so the row moves seven times after waits of 1 to
				// 7 ticks before the step stops.
				if (introStep == 2)
				{
					advanceCursorCol();

					if (introRunning)
					{
						++introCounter;

						if (introCounter > introLimit)
						{
							advanceCursorRow();
							introCounter = 0;
							introLimit += introIncrement;

							if (introLimit > 6)
							{
								introRunning = false;
								introIncrement = 0;
							}
						}
					}
				}

				// Step 3 slows the column the same way; when it stops, the chosen column and row
				// are revealed from the solution, two are taken from moves, the clock starts and
				// play begins.
				if (introStep == 3 && introRunning)
				{
					++introCounter;

					if (introCounter > introLimit)
					{
						advanceCursorCol();
						introCounter = 0;
						introLimit += introIncrement;

						if (introLimit > 6)
						{
							introRunning = false;
							introIncrement = 0;
							introStep = 0;
							focusX = cursorCol * cellWidth;
							focusY = cursorRow * cellHeight;
							rowDone[cursorRow] = true;
							colDone[cursorCol] = true;

							for (int i = 0; i < colCount; ++i)
							{
								// Filled where the solution has a cell, crossed elsewhere; one
								// loop covers both lines because the board is square.
								cellState[cursorCol][i] = (solution[cursorCol][i] == 1 ? 1 : 2);
								cellState[i][cursorRow] = (solution[i][cursorRow] == 1 ? 1 : 2);
							}

							moves -= 2;
							levelStartTime = System.currentTimeMillis();
							updateCursorMarks();
							drawHintPreview(false);
							screenMode = 2;

							// The reveal alone may complete the board, so the same solved check as
							// in markCell runs here.
							if (!tutorialMode && isSolved() && PuzzleGame.menuMode != 2)
							{
								endPhase = 1;
								solved = true;

								return;
							}
						}

						return;
					}
				}

				return;
			}

			default :
			{
				return;
			}
		}

		// Shared play logic for modes 2 and 8.
		resetClip();
		handleInput();
		frameDirty = true;

		if (zoomTarget != cellWidth)
		{
			// Ends a shrink whose next step would pass the target: with target and minimum 10,
			// delta -2 and width 11, 11 < 12, so the width snaps to 10 and zooming stops. Layout
			// and focus are rebuilt each step from the cursor cell so the cursor keeps its cell
			// across sizes.
			if (resetPending || (!solved && zoomDelta < 0 && cellWidth < zoomTarget - zoomDelta))
			{
				resetPending = false;
				zoomDelta = 0;
				cellWidth = minCellSize;
				cellHeight = minCellSize;
				zoomTarget = cellWidth;
			}

			cellWidth += zoomDelta;
			cellHeight += zoomDelta;
			layoutBoard();
			focusX = cursorCol * cellWidth;
			focusY = cursorRow * cellHeight;
			clampView();
		}
		else if (PuzzleGame.consumeKey(4096))
		{
			// One key cycles zoom: grow by 5 pixels at 1 per tick while below the maximum,
			// otherwise shrink back to the minimum at 2 per tick.
			if (zoomTarget >= minCellSize && zoomTarget < maxCellSize - 1)
			{
				zoomDelta = 1;
				zoomTarget += 5;
			}
			else
			{
				zoomDelta = -2;
				zoomTarget = minCellSize;
			}
		}

		// Cheat: solves the puzzle with a 30 minute time penalty
		if (!tutorialMode && !PuzzleGame.isFullVersion() && PuzzleGame.menuMode != 2 && PuzzleGame.consumeCheat(0))
		{
			drawHintPreview(false);
			endPhase = 1;
			solved = true;
			levelStartTime -= 30 * 60 * 1000;

			return;
		}

		if (solved)
		{
			switch (endPhase)
			{
				case 1 :
				{
					// Phase 1 keeps shrinking toward the type's minimum, or 5 pixels for 15-row
					// boards; once reached, progress and statistics are recorded by onLevelSolved.
					GameScreen.runIntAction(3, 5);
					zoomDelta = -1;

					if (rowCount == 15)
					{
						zoomTarget = 5;
					}
					else
					{
						zoomTarget = zoomSteps[levelType << 1];
					}

					if (cellWidth <= zoomTarget)
					{
						endPhase = 2;

						if (solved)
						{
							onLevelSolved();
						}
					}

					break;
				}

				case 2 :
				{
					// Phase 2 shows the full solution without crosses, clears the done flags so
					// clues use the normal font, and computes how many pixels the board must slide
					// to be centred.
					colDone = new boolean[colCount];
					rowDone = new boolean[rowCount];

					for (int i = 0; i < rowCount; ++i)
					{
						for (int j = 0; j < colCount; ++j)
						{
							cellState[j][i] = solution[j][i];
						}
					}

					fading = true;
					slideCounter = boardX - (screenW - colCount * cellWidth >> 1);
					focusX = 0;
					focusY = 0;

					endPhase = 3;

					break;
				}

				case 3 :
				{
					// Phase 3 moves the board one pixel left and up per tick and deepens the fade
					// by 4; e.g. a 12 pixel slide ends at fadeAlpha 48 before it is forced to 100.
					--slideCounter;

					if (slideCounter >= 0)
					{
						--boardX;
						--boardY;
						fadeAlpha += 4;

						break;
					}

					revealHeight = 0;
					fadeAlpha = 100;

					if (!tutorialMode)
					{
						setBoardTile(cellTiles[getPictureIndex()], cellWidth);
					}

					endPhase = 5;

					break;
				}

				case 4 :
				{
					// Phase 4 zooms the picture to the type's final size, then replaces the best
					// record when none exists or the new time is faster, builds the result text
					// and switches to mode 4.
					zoomDelta = -1;
					zoomTarget = zoomTargets[levelType];
					boardImage = null;

					if (!tutorialMode)
					{
						setBoardTile(cellTiles[getPictureIndex()], cellWidth);
					}

					if (cellWidth != zoomTarget && cellWidth >= zoomTarget)
					{
						break;
					}

					resetPending = true;

					if (levelType != 2 && levelType != 3)
					{
						String prefix1;
						String prefix2;

						if (GameScreen.customFonts && GameScreen.fontModes[3] == 0)
						{
							prefix1 = "@ ";
							prefix2 = "$ ";
						}
						else
						{
							prefix1 = PuzzleGame.texts[123] + " ";
							prefix2 = PuzzleGame.texts[124] + " ";
						}

						int recordIndex = levelIndex * 10 + levelVariant;
						boolean recordChanged = bestTimes[recordIndex] == 0 || lastLevelTimeMs < bestTimes[recordIndex];

						if (recordChanged)
						{
							bestTimes[recordIndex] = (int) lastLevelTimeMs;
							bestMoves[recordIndex] = moves;
						}

						String levelName = getLabelText(levelIndex, levelVariant);

						wrapMessage(
							(levelName != "" ? levelName + "\n" : "") +
							PuzzleGame.texts[120] + "\n" + (recordChanged ? PuzzleGame.texts[122] + "\n" : "") + prefix1 + formatElapsed(lastLevelTimeMs) + "\n" + prefix2 + moves
						);

						PuzzleGame.menuMode = 0;
					}
					else
					{
						wrapMessage(PuzzleGame.texts[120]);
					}

					PuzzleGame.clearAllKeys();
					screenMode = 4;
					PuzzleGame.clearAllKeys();
					PuzzleGame.saveProgress(3);

					break;
				}

				case 5 :
				{
					// Phase 5 uncovers half a cell per tick until past the board height; e.g. ten
					// 10-pixel rows need 21 ticks to pass 101.
					revealHeight += cellHeight / 2;

					if (revealHeight > rowCount * cellHeight + 1)
					{
						endPhase = 4;
					}

					break;
				}

				default :
				{
					break;
				}
			}
		}

		// Cursor cell follows the focus pixel position.
		cursorCol = focusX / cellWidth;
		cursorRow = focusY / cellHeight;

		// The view eases toward a target that centres the cursor, a quarter cell per tick while
		// the cursor is well inside the view and half a cell otherwise; e.g. 20 pixel cells give
		// speeds 5 and 10.
		if (viewX < getTargetViewX()) viewX += scrollSpeed;

		if (viewX > getTargetViewX()) viewX -= scrollSpeed;

		if (viewY < getTargetViewY()) viewY += scrollSpeed;

		if (viewY > getTargetViewY()) viewY -= scrollSpeed;

		if (focusX - viewW + (cellWidth * 3) <= viewX && focusY - viewH + (cellHeight * 3) <= viewY && focusX - (cellWidth * 2) >= viewX && focusY - (cellHeight * 2) >= viewY) {
			scrollSpeed = cellWidth / 4;
		} else {
			scrollSpeed = cellWidth / 2;
		}

		// Hard limits keep the cursor cell fully visible whatever the easing did, and never scroll
		// above or left of the board origin.
		if (focusX - viewW + cellWidth > viewX) viewX = focusX - viewW + cellWidth;

		if (focusX < viewX) viewX = focusX;

		if (focusY - viewH + cellHeight > viewY) viewY = focusY - viewH + cellHeight;

		if (focusY < viewY) viewY = focusY;

		if (viewX < 0) viewX = 0;

		if (viewY < 0) viewY = 0;

		// Particles with state 1 are put back to state 0 once the level is solved or failed.
		for (int i = 0; i < PuzzleGame.particles.length; ++i)
		{
			PuzzleGame.particles[i].update();

			if ((solved || failed) && PuzzleGame.particles[i].state == 1)
			{
				PuzzleGame.particles[i].state = 0;
			}
		}

		if (failed)
		{
			onLevelAbandoned();

			return;
		}
	}

	private static void loadOverlayTile()
	{
		if (overlayTile == null)
		{
			overlayTile = new Sprite(PuzzleGame.loadResource(-1));
		}
	}

	private static void loadCellTile()
	{
		// The picture group from levelTable's second column picks the resource of nine pieces.
		int group = levelTable[levelIndex * 2 + 1];
		cellTiles = new Sprite(PuzzleGame.loadResource(65594 + group)).splitGrid(30, 30);
	}

	private static String getLabelText(int level, int variant)
	{
		// Name of a level variant from PuzzleGame.texts: blocks of ten starting at 168 for level
		// 0, continuing for each level that is not type 3; e.g. level 5 variant 2 reads
		// texts[210]. Other levels give an empty string.
		String str = "";

		if (levelType == 3 || PuzzleGame.menuMode == 1)
		{
			str = "";
		}

		switch (level)
		{
			case 0 :
			case 1 :
			case 2 :
				str = PuzzleGame.texts[level * 10 + 168 + variant];
				break;

			case 3 :
				str = PuzzleGame.texts[198 + variant];
				break;

			case 5 :
				str = PuzzleGame.texts[208 + variant];
				break;

			case 6 :
				str = PuzzleGame.texts[218 + variant];
				break;

			case 7 :
				str = PuzzleGame.texts[228 + variant];
				break;

			case 9 :
				str = PuzzleGame.texts[238 + variant];
				break;

			case 10 :
				str = PuzzleGame.texts[248 + variant];
				break;

			case 11 :
				str = PuzzleGame.texts[258 + variant];
				break;

			case 13 :
				str = PuzzleGame.texts[268 + variant];
				break;

			case 14 :
				str = PuzzleGame.texts[278 + variant];
				break;

			case 15 :
				str = PuzzleGame.texts[288 + variant];
				break;

			default :
				break;
		}

		return str;
	}

	private static void paintScreen(Graphics g)
	{
		// Draws the current mode; modes 0 and 6 also change state, mode 0 choosing tutorial,
		// confirm or direct play on its first paint.
		if (PuzzleScreen.g == null)
		{
			PuzzleScreen.g = g;
		}

		switch (screenMode)
		{
			case 4 :
			{
				PuzzleGame.paintBackground(PuzzleScreen.g);
				drawStatus();

				// The frame is 1.5 times the picture width plus 10 pixels wide, centred, and
				// starts 5 pixels above the picture.
				int buttonY = screenH / 7 * 2;
				int buttonW = boardImage.getWidth() + 10 + (boardImage.getWidth() >> 1);
				int buttonH = boardImage.getHeight() + 10;

				drawFrame(PuzzleScreen.g,
					(screenW - buttonW) >> 1,
					buttonY - 5,
					buttonW,
					buttonH,
					tileColors[levelIndex]
				);

				resetClip();
				PuzzleScreen.g.drawImage(boardImage, (screenW - boardImage.getWidth()) >> 1, buttonY, Graphics.LEFT | Graphics.TOP);
				drawTextPanel();

				return;
			}

			case 5 :
			{
				drawBoard();
				drawTextPanel();

				return;
			}

			case 6 :
			{
				// The confirm menu is shown again on every paint with its second entry selected,
				// and the intro counters reset so the intro starts clean.
				drawBoard();
				PuzzleGame.showMenu(PuzzleGame.confirmMenu);
				PuzzleGame.currentMenu.selectedIndex = 1;

				introStep = 0;
				introRunning = false;
				introCounter = 0;
				introLimit = 0;
				introIncrement = 0;
				return;
			}

			case 7 :
			{
				drawBoard();

				return;
			}

			case 8 :
			{
				drawBoard();

				// Tutorial dialog, its menu and the footer button are drawn over the board while a
				// page is showing.
				if (showingMessage)
				{
					drawDialogBox();
					PuzzleGame.paintMenu(PuzzleScreen.g);
					int buttonX = screenW - PuzzleGame.hudSprites[0].width - 1;
					int buttonY = screenH - PuzzleGame.hudSprites[0].height;
					PuzzleGame.hudSprites[5].draw(PuzzleScreen.g, PuzzleGame.mirrorLayout ? buttonX : 1, buttonY);

					return;
				}

				break;
			}

			case 2 :
			{
				drawBoard();

				if (solved)
				{
					switch (endPhase)
					{
						case 4 :
						case 5 :
						{
							// The clip grows with revealHeight, so the picture rolls down over the
							// board.
							PuzzleScreen.g.setClip(boardX, boardY, cellWidth * colCount, revealHeight);
							PuzzleScreen.g.drawImage(boardImage, boardX + 1, boardY, Graphics.LEFT | Graphics.TOP);

							break;
						}

						default :
						{
							break;
						}
					}

					resetClip();
					// Covers the HUD strip in the faded background colour during the ending.
					PuzzleScreen.g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorBase], 0, fadeAlpha));
					PuzzleScreen.g.fillRect(0, screenH - PuzzleGame.hudSprites[0].height, screenW, PuzzleGame.hudSprites[0].height + 1);

					return;
				}

				break;
			}

			case 0 :
			{
				if (levelId == 65785)
				{
					// Tutorial board: a three-line dialog along the bottom, then page 0.
					int lineHeight = TextRenderer.lineHeight[3];
					dialogX = 5;
					dialogWidth = screenW - dialogX * 2;
					dialogHeight = 3 * lineHeight;
					dialogY = screenH - dialogHeight - 1;
					screenMode = 8;
					showTutorialStep(0);

					return;
				}

				resetFlags();

				// A suspended game being restored, or mode 2, goes straight into play; otherwise
				// the confirm menu comes first.
				if (!restorePending && PuzzleGame.menuMode != 2)
				{
					screenMode = 6;

					return;
				}

				screenMode = 2;
				restorePending = false;

				return;
			}

			case 12 :
			{
				resetClip();
				PuzzleGame.paintBackground(PuzzleScreen.g);
				// Draws the nine pieces of the group: solved variants show their piece, others an
				// outline; tileIndex runs row-major to match variant = row*3+col.
				drawTitleBar();
				TextRenderer.drawString(0, PuzzleScreen.g, statusText, screenW >> 1, -2, Graphics.HCENTER | Graphics.TOP);
				short w = cellTiles[0].width;
				short h = cellTiles[0].height;
				int width = w * 3;
				int height = h * 3;
				int tileX = (screenW - width >> 1);
				int tileY = (screenH - height >> 1) + 3;
				drawFrame(PuzzleScreen.g, tileX, tileY, width, height, 0);
				int tileIndex = 0;
				PuzzleScreen.g.setColor(0x808080);

				for (int x = 0; x < width; x += h)
				{
					for (int y = 0; y < height; y += w)
					{
						if (isBitSet(levelProgress[levelIndex], tileIndex))
						{
							cellTiles[tileIndex].draw(PuzzleScreen.g, tileX + y, tileY + x);
						}
						else
						{
							resetClip();
							PuzzleScreen.g.drawRect(tileX + y, tileY + x, w, h);
						}

						++tileIndex;
					}
				}

				resetClip();
				// Double selection outline pulsing between yellow and orange.
				PuzzleScreen.g.setColor(blendColor(0xFFFF00, 0xFF8000, flashPhase));
				PuzzleScreen.g.drawRect(tileX + selectionCol * w, tileY + selectionRow * h, w, h);
				PuzzleScreen.g.drawRect(tileX + selectionCol * w - 1, tileY + selectionRow * h - 1, w + 2, h + 2);

				break;
			}

			case 14 :
			{
				return;
			}

			default :
			{
				break;
			}
		}
	}

	public static void resetFlags()
	{
		tutorialMode = false;
		tutorialMistake = false;
		showingMessage = false;
		hintVisible = false;
		highlightCols = null;
		highlightRows = null;
	}

	private static void showMessage(String message)
	{
		// Message menu placed at the dialog rectangle, 10 pixels narrower than it.
		PuzzleGame.messageMenu = PuzzleGame.newMenuFull("", message, null, null, dialogX, dialogY, dialogWidth - 10, false, 3);
		PuzzleGame.showMenu(PuzzleGame.messageMenu);
	}

	private static void showTutorialStep(int step)
	{
		// Sets the message, dialog and highlight state for a page. Pages 4, 6, 9 and 12 only hide
		// the dialog so the player can act, and updateNormal checks the board on them; page 14
		// ends the tutorial in normal play.
		tutorialStep = step;

		switch (tutorialStep)
		{
			case 0 :
			{
				showMessage(PuzzleGame.texts[126]);
				themeIndex = theme7;
				tutorialMode = true;
				showingMessage = true;
				hintVisible = false;
				highlightCols = null;
				highlightRows = null;
				return;
			}

			case 1 :
			{
				showMessage(PuzzleGame.texts[127]);

				return;
			}

			case 2 :
			{
				showMessage(PuzzleGame.texts[128]);
				showingMessage = true;
				hintVisible = false;

				return;
			}

			case 3 :
			{
				showMessage(PuzzleGame.texts[129]);
				showingMessage = true;
				hintVisible = false;
				highlightCols = null;
				highlightRows = null;
				highlightCols = new byte[]{ 2 };
				return;
			}

			case 4 :
			{
				showingMessage = false;

				return;
			}

			case 5 :
			{
				showMessage(PuzzleGame.texts[130]);
				showingMessage = true;
				highlightCols = null;
				highlightRows = null;
				highlightRows = new byte[]{ 2 };

				return;
			}

			case 6 :
			{
				showingMessage = false;

				return;
			}

			case 7 :
			{
				showMessage(PuzzleGame.texts[131]);
				showingMessage = true;
				highlightCols = null;
				highlightRows = null;
				highlightCols = new byte[]{ 0, 4 };
				highlightRows = new byte[]{ 0, 3 };
				return;
			}

			case 8 :
			{
				showMessage(PuzzleGame.texts[132]);
				showingMessage = true;
				hintVisible = false;

				return;
			}

			case 9 :
			{
				showingMessage = false;

				return;
			}

			case 10 :
			{
				showMessage(PuzzleGame.texts[133]);
				showingMessage = true;
				highlightCols = null;
				highlightRows = null;

				return;
			}

			case 11 :
			{
				showMessage(PuzzleGame.texts[134]);
				showingMessage = true;
				highlightCols = new byte[]{ 1, 3 };
				return;
			}

			case 12 :
			{
				showingMessage = false;

				return;
			}

			case 13 :
			{
				GameScreen.runIntAction(3, 5);
				showMessage(PuzzleGame.texts[135]);
				showingMessage = true;
				highlightCols = null;
				highlightRows = null;
				return;
			}

			case 14 :
			{
				showingMessage = false;
				hintVisible = false;
				screenMode = 2;
				GameScreen.runIntAction(3, 0);

				PuzzleGame.showMenu(PuzzleGame.puzzleMenu);

				break;
			}

			case 20 :
			{
				messageKind = 3;
				showMessage(PuzzleGame.texts[136]);
				showingMessage = true;

				return;
			}

			default :
			{
				break;
			}
		}
	}

	public static boolean isAllSolved()
	{
		// Checks level indices 0 to 16 only; type-3 levels need the nine-variant mask 1022 and
		// others the ten-variant mask 2046.
		for (int i = 0; i < 17; ++i)
		{
			if (levelTable[i * 2] == 3)
			{
				if (levelProgress[i] != 1022) return false;
			}
			else if (levelProgress[i] != 2046) return false;
		}

		return true;
	}

	private static void onLevelSolved()
	{
		// Records the variant bit; statistics and lastLevelTimeMs are skipped for type 2 levels,
		// so the old time stays there.
		levelProgress[levelIndex] |= 2 << levelVariant;
		allSolved = isAllSolved();

		if (levelType != 2)
		{
			++solvedLevels;
			totalMistakes += mistakeCount;
			lastLevelTimeMs = System.currentTimeMillis() - levelStartTime;
			totalTimeMs += lastLevelTimeMs;
		}

		PuzzleGame.clearKeys();
	}

	private static void onLevelAbandoned()
	{
		// Counts the abandon, starts shrinking back to the minimum size and shows the failure text
		// in mode 5.
		GameScreen.runIntAction(3, 6);

		if (levelType != 2) ++abandonedLevels;

		zoomDelta = -2;
		zoomTarget = minCellSize;
		wrapMessage(PuzzleGame.texts[121]);
		screenMode = 5;
		PuzzleGame.clearAllKeys();
	}

	public static void drawFrame(Graphics g, int frameX, int frameY, int frameW, int frameH, int borderColor)
	{
		// Tiles each edge with enough pieces to cover it, rounded up, e.g. height 50 with 16 pixel
		// pieces gives 4, and lets the clip trim the overhang. Corners and the centred label
		// pieces sit outside the filled rectangle.
		short sideW = frameSideTiles[0].width;
		short sideH = frameSideTiles[0].height;

		g.setClip(frameX - sideW, frameY, frameW + (sideW << 1), frameH);

		for (int i = 0; i < frameH / sideH + (frameH % sideH == 0 ? 0 : 1); ++i)
		{
			frameSideTiles[0].drawAnchored(g, frameX - sideW, frameY + i * sideH);
			frameSideTiles[1].drawAnchored(g, frameX + frameW, frameY + i * sideH);
		}

		short topW = frameTopTiles[0].width;
		short topH = frameTopTiles[0].height;

		g.setClip(frameX, frameY - topH, frameW, frameH + (topH << 1));

		for (int i = 0; i < frameW / topW + (frameW % topW == 0 ? 0 : 1); ++i)
		{
			frameTopTiles[0].drawAnchored(g, frameX + i * topW, frameY - topH);
			frameTopTiles[1].drawAnchored(g, frameX + i * topW, frameY + frameH);
		}

		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.setColor(borderColor);
		g.fillRect(frameX, frameY, frameW, frameH);
		short cornerW = frameCornerTiles[0].width;
		short cornerH = frameCornerTiles[0].height;
		frameCornerTiles[0].draw(g, frameX - cornerW, frameY - cornerH);
		frameCornerTiles[1].draw(g, frameX + frameW, frameY - cornerH);
		frameCornerTiles[2].draw(g, frameX - cornerW, frameY + frameH);
		frameCornerTiles[3].draw(g, frameX + frameW, frameY + frameH);
		int labelX = frameX + (frameW - frameLabelTiles[0].width >> 1);
		frameLabelTiles[0].draw(g, labelX, frameY - frameLabelTiles[0].height);
		frameLabelTiles[1].draw(g, labelX, frameY + frameH);
	}

	private static void resetClip()
	{
		PuzzleScreen.g.setClip(0, 0, screenW, screenH);
	}

	public static void drawBoard()
	{
		// Draws one play frame in layers: background, grid, clues (skipped in mode 2), hint
		// button, cursor box, then the preview area with its viewport outline and cursor cell,
		// particles and status bar. While fading, colours are blended toward black by fadeAlpha.
		resetClip();
		PuzzleScreen.g.setColor(THEME_COLORS[themeIndex][themeColorBase]);

		if (fading)
		{
			PuzzleScreen.g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorBase], 0, fadeAlpha));
		}

		PuzzleScreen.g.fillRect(0, 0, screenW, screenH);
		drawGrid(PuzzleScreen.g, viewX, viewY);

		if (PuzzleGame.menuMode != 2)
		{
			drawClues(PuzzleScreen.g, viewX, viewY);
		}

		resetClip();
		drawHintButton();
		resetClip();
		drawCursorBox();
		resetClip();

		// Centres the preview horizontally in the row-clue column and vertically between the title
		// bar and the grid.
		int hintOffsetX = boardX - labelColWidth + (labelColWidth - (colCount * hintCellSize) >> 1);
		int hintOffsetY = boardY - titleBarHeight - hintImage.getHeight() >> 1;

		PuzzleScreen.g.setColor(THEME_COLORS[themeIndex][themeColorAlt]);

		if (fading)
		{
			PuzzleScreen.g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorAlt], 0, fadeAlpha));
		}

		PuzzleScreen.g.fillRect(boardX - labelColWidth, 0, labelColWidth, boardY);

		if (!fading)
		{
			PuzzleScreen.g.drawImage(hintImage, hintOffsetX, hintOffsetY + titleBarHeight, Graphics.LEFT | Graphics.TOP);
		}

		PuzzleScreen.g.setColor(cursorColor);

		if (fading)
		{
			PuzzleScreen.g.setColor(blendColor(cursorColor, 0, fadeAlpha));
		}

		// Outline of the visible part: the first visible cell scaled to preview cells.
		int previewX = viewX / cellWidth * hintCellSize;
		int previewY = viewY / cellHeight * hintCellSize;
		PuzzleScreen.g.drawRect(hintOffsetX + previewX - 1, hintOffsetY + previewY + titleBarHeight - 1, visibleCols * hintCellSize + 1, visibleRows * hintCellSize + 1);

		if (introStep == 0 && canInteract())
		{
			PuzzleScreen.g.setColor(cursorColor);

			if (fading)
			{
				PuzzleScreen.g.setColor(blendColor(cursorColor, 0, fadeAlpha));
			}

			PuzzleScreen.g.fillRect(hintOffsetX + cursorCol * hintCellSize, hintOffsetY + cursorRow * hintCellSize + titleBarHeight, hintCellSize, hintCellSize);
		}

		for (int i = 0; i < PuzzleGame.particles.length; ++i)
		{
			PuzzleGame.particles[i].render(PuzzleScreen.g);
		}

		drawStatus();
	}

	public static boolean isLevelComplete(int level)
	{
		// (2 << count) - 2 sets bits 1 to count; e.g. 9 variants give 1022.
		int variantCount;

		switch (levelTable[level * 2])
		{
			case 3 :
				variantCount = 9;

				break;

			default :
				variantCount = 10;

				break;
		}

		return levelProgress[level] == (2 << variantCount) - 2;
	}

	public static void selectLevel(int level, int variant)
	{
		// Resource id = type base + group * variants per group + variant; e.g. level 5 is type 0,
		// group 1, so variant 3 loads 65639 + 10 + 3 = 65652. Type 3 groups are nine apart.
		levelIndex = level;
		levelVariant = variant;
		themeIndex = themeByLevel[levelIndex];
		int levelIdx = level + level;
		levelType = levelTable[levelIdx];
		int resourceId = 0;

		switch (levelType)
		{
			case 0 :
			{
				resourceId = 65639 + levelTable[levelIdx + 1] * 10 + variant;

				break;
			}

			case 1 :
			{
				resourceId = 65619 + levelTable[levelIdx + 1] * 10 + variant;

				break;
			}

			case 2 :
			{
				resourceId = 65739 + levelTable[levelIdx + 1] * 10 + variant;

				break;
			}

			case 3 :
			{
				resourceId = 65749 + levelTable[levelIdx + 1] * 9 + variant;

				break;
			}

			default :
			{
				break;
			}
		}

		loadLevel(resourceId);
	}

	private static void loadTileImages(int level)
	{
		// Builds the filled-cell image for every size from minCellSize - 2 up to twice maxCellSize
		// minus one. Sizes in the switch are skipped while scaling and then loaded from their own
		// resources. All work is skipped when levelIndex already matches loadedLevel; any
		// exception is printed and leaves the array partly filled.
		if (levelIndex == loadedLevel)
		{
			return;
		}

		loadedLevel = level;
		int numTiles = maxCellSize * 2;
		PuzzleGame.showStatusText();

		try
		{
			tileImages = new Image[numTiles];
			Sprite source = new Sprite(PuzzleGame.loadResource(tileImageIds[level]));

			// Sizes 9, 13, 14, 17 and 19 have their own hand-drawn tiles
			for (int size = minCellSize - 2; size < tileImages.length; ++size)
			{
				switch (size)
				{
					case 9 :
					case 13 :
					case 14 :
					case 17 :
					case 19 :
					{
						break;
					}

					default :
					{
						tileImages[size] = createScaledImage(source, size, size, 0);
					}
				}

				PuzzleGame.showStatusText();
			}

			tileImages[9] = createTileImage(new Sprite(PuzzleGame.loadResource(tileImageIds[level] - 4)), 0);
			PuzzleGame.showStatusText();
			tileImages[13] = createTileImage(new Sprite(PuzzleGame.loadResource(tileImageIds[level] - 3)), 0);
			PuzzleGame.showStatusText();
			tileImages[14] = createTileImage(new Sprite(PuzzleGame.loadResource(tileImageIds[level] - 2)), 0);
			PuzzleGame.showStatusText();
			tileImages[17] = createTileImage(new Sprite(PuzzleGame.loadResource(tileImageIds[level] - 1)), 0);
			PuzzleGame.showStatusText();
			tileImages[19] = createTileImage(new Sprite(PuzzleGame.loadResource(tileImageIds[level] - 0)), 0);
			PuzzleGame.showStatusText();
		}
		catch (Exception e)
		{
			System.out.println("LoadTiles error " + e);
		}
	}

	public static void loadLevel(int id)
	{
		// Resets the board for a resource id, counts a started level and clears this level's
		// mistakes.
		levelId = id;
		++startedLevels;
		mistakeCount = 0;

		if (PuzzleGame.menuMode == 0 && !restoringOwnPuzzle)
		{
			try
			{
				// Level resources hold a size short followed by one short per row until -1; any
				// exception ends reading silently and keeps whatever was set up so far.
				byte[] data = PuzzleGame.loadResource(id);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				short size = in.readShort();
				cellState = new int[size][size];
				solution = new int[size][size];
				colCount = cellState.length;
				rowCount = cellState[0].length;
				int pos = 0;
				short val;

				// Each row is a bit mask of filled cells; the list ends with -1
				while ((val = in.readShort()) != -1)
				{
					for (int i = 0; i < colCount; ++i)
					{
						// Unlike the saved masks, these rows use bit i, not bit i+1.
						if ((val & (1 << i)) == (1 << i))
						{
							solution[i][pos] = 1;
						}
					}

					pos++;
				}

				in.close();

			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// Boards outside mode 0, or being restored, come from PuzzleGame.boardSize.
			int size = PuzzleGame.boardSize;
			cellState = new int[size][size];
			solution = new int[size][size];
			colCount = cellState.length;
			rowCount = cellState[0].length;

			if (PuzzleGame.boardFromGame)
			{
				// Outside mode 1 every cell counts as solution and savedFilled pre-fills cells; in
				// mode 1 or when restoring, savedFilled is the solution itself.
				if (PuzzleGame.menuMode != 1 && !restoringOwnPuzzle)
				{
					for (int i = 0; i < rowCount; ++i)
					{
						for (int j = 0; j < colCount; ++j)
						{
							solution[j][i] = 1;

							if (isBitSet(savedFilled[i], j))
							{
								cellState[j][i] = 1;
							}
						}
					}
				}
				else
				{
					for (int i = 0; i < rowCount; ++i)
					{
						for (int j = 0; j < colCount; ++j)
						{
							if (isBitSet(savedFilled[i], j))
							{
								solution[j][i] = 1;
							}
						}
					}
				}
			}
		}

		solved = false;
		fading = false;
		endPhase = 0;
		slideCounter = 0;
		revealHeight = 0;
		fadeAlpha = 0;

		// The tutorial board is always treated as type 2.
		if (levelId == 65785)
		{
			levelType = 2;
		}

		// Cell size range for the type; the board starts at the minimum.
		minCellSize = zoomSteps[levelType << 1];
		maxCellSize = zoomSteps[(levelType << 1) + 1];
		cellWidth = minCellSize;
		cellHeight = minCellSize;
		zoomTarget = cellWidth;

		if (levelId == 65785)
		{
			themeIndex = theme7;
			levelIndex = 0;
			loadTileImages(0);
			GameScreen.runIntAction(3, levelMusicTracks[0]);
		}
		else
		{
			loadTileImages(levelIndex);
			GameScreen.runIntAction(3, levelMusicTracks[levelIndex]);
		}

		// The hint image must exist before layoutBoard, which reads hintCellSize.
		createHintImage(colCount, rowCount, hintCellSizes[levelType]);
		layoutBoard();
		// Cursor starts at the middle cell, e.g. column 7 of a 15-wide board.
		focusX = (colCount / 2) * cellWidth;
		focusY = (rowCount / 2) * cellHeight;
		cursorCol = focusX / cellWidth;
		cursorRow = focusY / cellHeight;
		clampView();
		colDone = new boolean[colCount];
		rowDone = new boolean[rowCount];
		colClueFlash = new byte[colCount];
		rowClueFlash = new byte[rowCount];

		// Lines without any filled cell are crossed out from the start
		for (int i = 0; i < displayColClues.length; ++i)
		{
			if (displayColClues[i][0] == 0)
			{
				colDone[i] = true;

				for (int j = 0; j < rowCount; ++j)
				{
					cellState[i][j] = 2;
				}
			}
		}

		for (int i = 0; i < displayRowClues.length; ++i)
		{
			if (displayRowClues[i][0] == 0)
			{
				rowDone[i] = true;

				for (int j = 0; j < colCount; ++j)
				{
					cellState[j][i] = 2;
				}
			}
		}

		// Starting allowance for the moves counter, by level index.
		switch (levelIndex)
		{
			case 0 :
			{
				moves = 9;
				break;
			}

			case 1 :
			case 2 :
			{
				moves = 8;
				break;
			}

			default :
			{
				moves = 6;
				break;
			}
		}

		introStep = 0;
		cursorHighlight = false;
		solved = false;
		failed = false;

		for (int i = 0; i < PuzzleGame.particles.length; ++i)
		{
			if (PuzzleGame.particles[i] != null)
			{
				PuzzleGame.particles[i].stop();
				PuzzleGame.particles[i].frame = 0;
			}
		}

		// Cached images are dropped so the result screen and panels rebuild for the new level.
		boardImage = null;
		boardGraphics = null;
		overlayTile = null;
		footerTile = null;
		footerIconTiles = null;

		if (!tutorialMode)
		{
			setCellTileKind(levelIndex);
		}

		// Mode 0 makes the next paint choose how play starts.
		screenMode = 0;
	}

	public static void setCellTileKind(int level)
	{
		// Reloads the picture pieces only when the level's type differs from levelType or none are
		// loaded, then updates levelType.
		int levelIdx = level * 2;
		int kind;

		if ((kind = levelTable[levelIdx]) != levelType ||
			cellTiles == null)
		{
			switch (kind)
			{
				case 0 :
				{
					cellTiles = new Sprite(PuzzleGame.loadResource(65590)).splitGrid(15, 15);

					break;
				}

				case 1 :
				{
					cellTiles = new Sprite(PuzzleGame.loadResource(65589)).splitGrid(10, 10);

					break;
				}

				case 2 :
				{
					cellTiles = new Sprite(PuzzleGame.loadResource(65591)).splitGrid(5, 5);

					break;
				}

				case 3 :
				{
					int group = levelTable[levelIdx + 1];
					cellTiles = new Sprite(PuzzleGame.loadResource(65594 + group)).splitGrid(30, 30);

					break;
				}

				default :
				{
					break;
				}
			}
		}

		levelType = kind;
	}

	private static int getPictureIndex()
	{
		// Offset of levelId from its type's base id, which is group*10+variant for types 0 to 2
		// (e.g. 65652 gives 13); the variant for type 3, and 0 in mode 1.
		int i = 0;

		switch (levelType)
		{
			case 0 :
			{
				i = levelId - 65639;

				break;
			}

			case 1 :
			{
				i = levelId - 65619;

				break;
			}

			case 2 :
			{
				i = levelId - 65739;

				break;
			}

			case 3 :
			{
				i = levelVariant;

				break;
			}

			default :
			{
				break;
			}
		}

		if (PuzzleGame.menuMode == 1)
		{
			i = 0;
		}

		return i;
	}

	private static void layoutBoard()
	{
		// Derives the clues, sizes the row-clue column to fit both the longest clue row and the
		// preview plus 6, and centres the board in panelRight when it fits. The grid sits below
		// the taller of the clue stack and the preview; in endPhase 4 it is centred without the
		// clue column.
		displayColClues = computeColClues();
		displayRowClues = computeRowClues();
		labelColWidth = getMaxRowClueWidth() + (rowCluePad << 1);
		labelColWidth = Math.max(labelColWidth, colCount * hintCellSize + 6);

		if ((labelColWidth + colCount * cellWidth) < panelRight)
		{
			boardX = ((panelRight - (labelColWidth + colCount * cellWidth)) >> 1) + labelColWidth;
		}
		else
		{
			boardX = labelColWidth;
		}

		if (endPhase == 4)
		{
			boardX = panelRight - colCount * cellWidth >> 1;
		}

		boardY = Math.max(getMaxColClueHeight() + colCluePad * 2 + titleBarHeight, rowCount * hintCellSize + titleBarHeight + 6);
		viewW = panelRight - boardX;
		viewH = panelBottom - boardY;
		// Cells that fit, counting a partial one; e.g. viewW 150 with 20 pixel cells gives 8,
		// capped at the board size.
		visibleCols = viewW / cellWidth + (viewW % cellWidth > 0 ? 1 : 0);
		visibleRows = viewH / cellHeight + (viewH % cellHeight > 0 ? 1 : 0);

		if (visibleCols >= colCount)
		{
			visibleCols = colCount;
		}

		if (visibleRows >= rowCount)
		{
			visibleRows = rowCount;
		}

		// scrollMin is the offset that puts the cursor cell in the view centre; scrollMax is the
		// furthest scroll, 0 when the board fits.
		scrollMinX = (viewW >> 1) - (cellWidth >> 1);
		scrollMinY = (viewH >> 1) - (cellHeight >> 1);
		scrollMaxX = colCount * cellWidth - viewW;
		scrollMaxY = rowCount * cellHeight - viewH;

		if (scrollMaxX < 0) scrollMaxX = 0;

		if (scrollMaxY < 0) scrollMaxY = 0;
	}

	private static int getTargetViewX()
	{
		// Target scroll that centres the cursor, clamped to the board; a board narrower than the
		// view stays at 0.
		int cursorX = focusX - scrollMinX;

		if (cursorX <= 0) cursorX = 0;
		else if (cursorX >= scrollMaxX)
		{
			if (colCount * cellWidth < viewW) cursorX = 0;
			else
			{
				cursorX = scrollMaxX;
			}
		}

		return cursorX;
	}

	private static int getTargetViewY()
	{
		// Same as getTargetViewX for the vertical axis.
		int cursorY = focusY - scrollMinY;

		if (cursorY <= 0) cursorY = 0;
		else if (cursorY >= scrollMaxY)
		{
			if (rowCount * cellHeight < viewH) cursorY = 0;
			else
			{
				cursorY = scrollMaxY;
			}
		}

		return cursorY;
	}

	private static void clampView()
	{
		// Jumps straight to the centred target, used after loading and zoom steps where easing
		// would lag behind.
		viewX = focusX - scrollMinX;
		viewY = focusY - scrollMinY;

		if (viewX <= 0) viewX = 0;
		else if (viewX >= scrollMaxX)
		{
			viewX = scrollMaxX;
		}

		if (viewY <= 0) viewY = 0;
		else if (viewY >= scrollMaxY)
		{
			viewY = scrollMaxY;
		}
	}

	private static void wrapMessage(String text)
	{
		// The wrap width matches panelWidth in drawTextPanel; both formulas have to change
		// together.
		PuzzleGame.loadMenuSprites();
		messageLines = PuzzleGame.wrapText(text, screenW - textPanelTile.width + (textPanelTile.width >> 2) - 2, 3);
	}

	private static void drawTextPanel()
	{
		// Bubble one line taller than its text, one pixel above the bottom; the OK sprite is drawn
		// only while not solved.
		resetClip();
		int lineHeight = TextRenderer.lineHeight[3];
		int panelLeft = textPanelTile.width - (textPanelTile.width >> 2);
		int panelWidth = screenW - textPanelTile.width + (textPanelTile.width >> 2) - 2;
		int panelHeight = lineHeight * (messageLines.length + 1);
		int messageYOffset = screenH - panelHeight - 1;

		if (solved)
		{
			textPanelTile.draw(PuzzleScreen.g, 0, screenH - textPanelTile.height);
		}
		else
		{
			textPanelTile.draw(PuzzleScreen.g, 0, screenH - textPanelTile.height);
			okButtonTile.draw(PuzzleScreen.g, 8, screenH - textPanelTile.height + 23);
		}

		resetClip();
		PuzzleScreen.g.setColor(0xFFFFFF);
		PuzzleScreen.g.fillRect(panelLeft, messageYOffset, panelWidth, panelHeight);
		PuzzleScreen.g.setColor(0);
		PuzzleScreen.g.drawRect(panelLeft, messageYOffset, panelWidth, panelHeight);

		// Speech bubble pointer: black outline, then white fill
		int[] xPoly =
		{
			0,
			0,
			-7
		};

		int[] yPoly =
		{
			-1,
			7,
			-1
		};

		PuzzleScreen.g.setColor(0);
		// Two triangles at the bubble's left middle: the larger black one, then a white one a
		// pixel smaller, leaving an outline.
		PuzzleGame.fillPolygons(PuzzleScreen.g, xPoly, panelLeft, yPoly, messageYOffset + (panelHeight >> 1));
		xPoly = new int[]{ 0, 0, -6 };
		yPoly = new int[]{ 0, 6, 0 };
		PuzzleScreen.g.setColor(0xFFFFFF);
		PuzzleGame.fillPolygons(PuzzleScreen.g, xPoly, panelLeft, yPoly, messageYOffset + (panelHeight >> 1));
		int textY = messageYOffset + (lineHeight >> 1);

		for (int i = 0; i < messageLines.length; ++i)
		{
			TextRenderer.drawString(3, PuzzleScreen.g, messageLines[i], panelLeft + (panelWidth >> 1), textY, Graphics.HCENTER | Graphics.TOP);
			textY += lineHeight;
		}

		int buttonX = screenW - PuzzleGame.hudSprites[0].width - 1;
		int buttonY = screenH - PuzzleGame.hudSprites[0].height;
		PuzzleGame.hudSprites[5].draw(PuzzleScreen.g, PuzzleGame.mirrorLayout ? buttonX : 1, buttonY);
	}

	public static void drawMessageIcon(Graphics g, int iconX, int iconY)
	{
		// Icon 2 is shown for 2.5 s after messageShownAt, then replaced by icon 0.
		if (messageKind == 2 && System.currentTimeMillis() > messageShownAt + 2500)
		{
			messageKind = 0;
		}

		PuzzleGame.loadMenuSprites();
		footerTile.draw(g, iconX, iconY - footerTile.height);
		footerIconTiles[messageKind].draw(g, iconX + 7, iconY - footerTile.height + 11);

		// Icon 0 gets icons 4 and 1 drawn over it on random frames.
		if (messageKind == 0)
		{
			if (PuzzleGame.randomInt(100) > 50)
			{
				footerIconTiles[4].draw(g, iconX + 7, iconY - footerTile.height + 11);
			}

			if (PuzzleGame.randomInt(100) > 85)
			{
				footerIconTiles[1].draw(g, iconX + 7, iconY - footerTile.height + 11);
			}
		}
	}

	private static void drawDialogBox()
	{
		resetClip();
		PuzzleScreen.g.setColor(0xFFFFFF);
		PuzzleScreen.g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
		PuzzleScreen.g.setColor(0);
		PuzzleScreen.g.drawRect(dialogX, dialogY, dialogWidth, dialogHeight);
		drawMessageIcon(PuzzleScreen.g, 0, dialogY);
	}

	private static void drawClues(Graphics g, int viewPixelX, int viewPixelY)
	{
		// Draws row clues left of the grid and column clues above it, one band per visible line
		// shifted by the partial-cell scroll. Bands alternate by parity, take the cursor colour
		// for the cursor's lines (crossColor just after a mistake) and the pulsing pink for
		// tutorial highlights. Done lines and satisfied clues use font 5 + fontLevel, others 4 +
		// fontLevel.
		int startCol = viewPixelX / cellWidth;
		int startRow = viewPixelY / cellHeight;
		int offsetX = viewPixelX % cellWidth;
		int offsetY = viewPixelY % cellHeight;
		int lineHeight = TextRenderer.lineHeight[4 + fontLevel];
		int fontIndex = 4 + fontLevel;
		g.setClip(0, boardY, boardX, viewH);

		if (highlightCols != null || highlightRows != null)
		{
			updateFlash(7);
		}

		for (int i = 0; i < visibleRows + 1; ++i)
		{
			int rowIndex;

			if ((rowIndex = i + startRow) <= -1 || rowIndex >= displayRowClues.length)
			{
				continue;
			}

			int cellY = boardY + i * cellHeight - offsetY;

			if ((i + startRow) % 2 == 0)
			{
				g.setColor(THEME_COLORS[themeIndex][themeColorBase]);

				if (fading)
				{
					g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorBase], 0, fadeAlpha));
				}
			}
			else
			{
				g.setColor(THEME_COLORS[themeIndex][themeColorAlt]);

				if (fading)
				{
					g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorAlt], 0, fadeAlpha));
				}
			}

			if (canInteract() && cursorRow == i + startRow)
			{
				if (cursorHighlight)
				{
					g.setColor(crossColor);
				}
				else
				{
					g.setColor(cursorColor);
				}
			}

			if (highlightRows != null)
			{
				for (int j = 0; j < highlightRows.length; ++j)
				{
					if (highlightRows[j] == i + startRow)
					{
						g.setColor(blendColor(0xB73D76, 0xFF9AB5, flashPhase));
					}
				}
			}

			g.fillRect(boardX - labelColWidth, cellY, labelColWidth, cellHeight);

			if (rowDone[rowIndex])
			{
				fontIndex = 5 + fontLevel;
			}

			if (!fading && i < rowCount)
			{
				int clueXOffset = 0;

				// Row clues go from last to first, each left of the previous, so the last run sits
				// next to the grid; an empty row shows a single 0.
				for (int j = displayRowClues[i].length - 1; j > -1; --j)
				{
					if (!rowDone[rowIndex])
					{
						if (isBitSet(rowClueFlash[rowIndex], j))
						{
							fontIndex = 5 + fontLevel;
						}
						else
						{
							fontIndex = 4 + fontLevel;
						}

						if (solved)
						{
							fontIndex = 4 + fontLevel;
						}
					}

					if (displayRowClues[rowIndex][j] != 0)
					{
						String clueText = displayRowClues[rowIndex][j] + " ";
						clueXOffset += TextRenderer.stringWidth(fontIndex, clueText);
						TextRenderer.drawString(fontIndex, g, clueText, boardX - rowCluePad - clueXOffset, cellY + (cellHeight - lineHeight >> 1), Graphics.LEFT | Graphics.TOP);
					}
					else if (j == 0)
					{
						TextRenderer.drawString(fontIndex, g, "0 ", boardX - rowCluePad, cellY + (cellHeight - lineHeight >> 1), Graphics.RIGHT | Graphics.TOP);
					}
				}
			}
		}

		g.setClip(boardX, 0, viewW, boardY);

		for (int i = 0; i < visibleCols + 1; ++i)
		{
			int colIndex;

			if ((colIndex = i + startCol) <= -1 || colIndex >= displayColClues.length)
			{
				continue;
			}

			int cellX = boardX + i * cellWidth - offsetX;

			if ((i + startCol) % 2 == 0)
			{
				g.setColor(THEME_COLORS[themeIndex][themeColorBase]);

				if (fading)
				{
					g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorBase], 0, fadeAlpha));
				}
			}
			else
			{
				g.setColor(THEME_COLORS[themeIndex][themeColorAlt]);

				if (fading)
				{
					g.setColor(blendColor(THEME_COLORS[themeIndex][themeColorAlt], 0, fadeAlpha));
				}
			}

			if (canInteract() && cursorCol == i + startCol)
			{
				if (cursorHighlight)
				{
					g.setColor(crossColor);
				}
				else
				{
					g.setColor(cursorColor);
				}
			}

			if (highlightCols != null)
			{
				for (int j = 0; j < highlightCols.length; ++j)
				{
					if (highlightCols[j] == i + startCol)
					{
						g.setColor(blendColor(0xB73D76, 0xFF9AB5, flashPhase));
					}
				}
			}

			g.fillRect(cellX, 0, cellWidth, boardY);

			if (colDone[colIndex])
			{
				fontIndex = 5 + fontLevel;
			}

			if (!fading && i < colCount)
			{
				for (int j = 0; j < displayColClues[i].length; ++j)
				{
					if (!colDone[colIndex])
					{
						if (isBitSet(colClueFlash[colIndex], j))
						{
							fontIndex = 5 + fontLevel;
						}
						else
						{
							fontIndex = 4 + fontLevel;
						}

						if (solved)
						{
							fontIndex = 4 + fontLevel;
						}
					}

					// Clue j sits j lines above the grid; since runs are stored bottom-up, the
					// bottom run is nearest the grid. The first 0 ends the stack.
					int clueOffset = (cellWidth - TextRenderer.stringWidth(4 + fontLevel, "" + displayColClues[colIndex][j])) >> 1;

					if (displayColClues[colIndex][j] != 0)
					{
						TextRenderer.drawString(fontIndex, g, "" + displayColClues[colIndex][j], cellX + clueOffset, boardY - lineHeight - j * lineHeight - colCluePad, Graphics.LEFT | Graphics.TOP);
					}
					else
					{
						clueOffset = (cellWidth - TextRenderer.stringWidth(4 + fontLevel, "0")) >> 1;

						if (j == 0)
						{
							TextRenderer.drawString(fontIndex, g, "0", cellX + clueOffset, boardY - lineHeight - colCluePad, Graphics.LEFT | Graphics.TOP);
						}

						break;
					}
				}
			}
		}
	}

	private static void drawGrid(Graphics g, int viewPixelX, int viewPixelY)
	{
		// Fills the board with the frame colour, then for each visible cell plus one partial cell
		// per axis draws a filled tile one pixel inside the grid line (omitted in endPhase 4) or a
		// cross inset by two pixels, then grid lines and guide lines.
		int startCol = viewPixelX / cellWidth;
		int startRow = viewPixelY / cellHeight;
		int cellOffsetX = viewPixelX % cellWidth;
		int cellOffsetY = viewPixelY % cellHeight;
		g.setClip(boardX, boardY, viewW + 1, viewH + 1);

		if (solved)
		{
			// While solved, drawing is clipped to exactly the board.
			g.setClip(boardX, boardY, cellWidth * colCount, cellHeight * rowCount);
		}

		g.setColor(THEME_COLORS[themeIndex][themeColorFrame]);
		g.fillRect(boardX, boardY, cellWidth * colCount, cellHeight * rowCount);
		int y = 0;
		int rowLimit = visibleRows + 1;

		if (solved)
		{
			rowLimit = cellHeight * rowCount;
		}

		for (int i = 0; i < rowLimit; ++i)
		{
			for (int j = 0; j < visibleCols + 1; ++j)
			{
				// Out-of-range cells read -1 and draw nothing but grid lines.
				int cellValue = getCellState(j + startCol, i + startRow);
				int x = boardX + j * cellWidth - cellOffsetX;
				y = boardY + i * cellHeight - cellOffsetY;

				switch (cellValue)
				{
					case 1 :
					{
						if (endPhase != 4)
						{
							g.drawImage(tileImages[cellWidth], x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
						}

						break;
					}

					case 2 :
					{
						g.setColor(crossColor);
						int left = x + 2;
						int top = y + 2;
						int right = x + cellWidth - 2;
						int bottom = y + cellHeight - 2;
						g.drawLine(left, top, right, bottom);
						g.drawLine(right, top, left, bottom);

						break;
					}

					default :
					{
						break;
					}
				}

				g.setColor(gridColor);
				g.drawLine(x, boardY, x, boardY + cellHeight * rowCount);
			}

			g.setColor(gridColor);
			g.drawLine(boardX, y, boardX + cellWidth * colCount, y);
		}

		// Thicker guide lines every five cells
		g.setColor(clueLineColor);

		for (int i = 0; i < visibleRows + 1; ++i)
		{
			for (int j = 0; j < visibleCols + 1; ++j)
			{
				if ((j + startCol) % 5 == 0)
				{
					int lineX = boardX + j * cellWidth - cellOffsetX;
					g.drawLine(lineX, boardY, lineX, boardY + cellHeight * rowCount);
				}
			}

			if ((i + startRow) % 5 == 0)
			{
				int lineY = boardY + i * cellHeight - cellOffsetY;
				g.drawLine(boardX, lineY, boardX + cellWidth * colCount, lineY);
			}
		}
	}

	private static boolean canInteract()
	{
		// No cursor or cursor highlight while solved or on tutorial pages that only explain.
		if (solved)
		{
			return false;
		}

		if
		(
			tutorialMode &&
			(
				tutorialStep == 0 ||
				tutorialStep == 1 ||
				tutorialStep == 2 ||
				tutorialStep == 3 ||
				tutorialStep == 5 ||
				tutorialStep == 7 ||
				tutorialStep == 8 ||
				tutorialStep == 10 ||
				tutorialStep == 11 ||
				tutorialStep == 13
			)
		)
		{
			return false;
		}

		return true;
	}

	private static void drawCursorBox()
	{
		// Frame a fifth of the cell thick around the cursor cell, reaching a fifth past each side,
		// drawn first as a shadow offset by 2 pixels (1 when thickness is 1). E.g. 20 pixel cells
		// give a 28 pixel box 4 pixels thick.
		if (introStep != 0 || !canInteract())
		{
			return;
		}

		int cursorScreenX = boardX + focusX - viewX - cellWidth / 5;
		int cursorScreenY = boardY + focusY - viewY - cellHeight / 5;
		int boxThickness = cellWidth / 5;
		int offset = 2;

		if (boxThickness == 1)
		{
			offset = 1;
		}

		int boxWidth = cellWidth + (cellWidth / 5) * 2;
		int boxHeight = cellHeight + (cellHeight / 5) * 2;
		PuzzleScreen.g.setColor(crossShadowColor);
		PuzzleScreen.g.fillRect(offset + cursorScreenX, offset + cursorScreenY, boxThickness, boxHeight);
		PuzzleScreen.g.fillRect(offset + cursorScreenX + boxWidth - boxThickness, offset + cursorScreenY, boxThickness, boxHeight);
		PuzzleScreen.g.fillRect(offset + cursorScreenX + boxThickness, offset + cursorScreenY, boxWidth - (boxThickness << 1), boxThickness);
		PuzzleScreen.g.fillRect(offset + cursorScreenX + boxThickness, offset + cursorScreenY + boxHeight - boxThickness, boxWidth - (boxThickness << 1), boxThickness);
		PuzzleScreen.g.setColor(cursorColor);
		PuzzleScreen.g.fillRect(cursorScreenX, cursorScreenY, boxThickness, boxHeight);
		PuzzleScreen.g.fillRect(cursorScreenX + boxWidth - boxThickness, cursorScreenY, boxThickness, boxHeight);
		PuzzleScreen.g.fillRect(cursorScreenX + boxThickness, cursorScreenY, boxWidth - (boxThickness << 1), boxThickness);
		PuzzleScreen.g.fillRect(cursorScreenX + boxThickness, cursorScreenY + boxHeight - boxThickness, boxWidth - (boxThickness << 1), boxThickness);
	}

	private static boolean isTutorialExplaining()
	{
		// True on every tutorial page except the three action pages 4, 6 and 12.
		if (tutorialMode && tutorialStep != 4 && tutorialStep != 6 && tutorialStep != 12)
		{
			return true;
		}

		return false;
	}

	private static void drawHintButton()
	{
		// Hidden during the confirm menu, the intro, the ending and explaining tutorial pages.
		if (screenMode == 6 || screenMode == 7 || solved || isTutorialExplaining())
		{
			return;
		}

		int buttonX = screenW - PuzzleGame.hudSprites[0].width - 1;
		int buttonY = screenH - PuzzleGame.hudSprites[0].height;
		int drawX = PuzzleGame.mirrorLayout ? buttonX : 1;
		PuzzleGame.hudSprites[6].draw(PuzzleScreen.g, drawX, buttonY);
	}

	private static int getCellState(int i, int j)
	{
		// Returns -1 outside the board so draw loops can run past its edges.
		if (i >= 0 && j >= 0 && i <= colCount - 1 && j <= rowCount - 1)
		{
			return cellState[i][j];
		}

		return -1;
	}

	private static int getSolution(int i, int j)
	{
		if (i >= 0 && j >= 0 && i <= colCount - 1 && j <= rowCount - 1)
		{
			return solution[i][j];
		}

		return -1;
	}

	private static void setCellState(int i, int j, int newState)
	{
		// In tutorial mode a blank clears the done flags of the cursor's column and row.
		cellState[i][j] = newState;

		if (tutorialMode && newState == 0)
		{
			clearCurrentMarks();
		}
	}

	private static void clearCurrentMarks()
	{
		colDone[cursorCol] = false;
		rowDone[cursorRow] = false;
	}

	private static int[][] computeColClues()
	{
		// Each column is scanned from its bottom row down to index -1; a run closes when a
		// non-filled or out-of-range cell follows filled ones. Example: column top to bottom 1 1 0
		// 1 0 gives {1, 2, 0}. Arrays hold size/2 + 1 entries, enough for every alternating
		// pattern.
		int[][] col = new int[solution.length][];

		for (int i = 0; i < solution.length; ++i)
		{
			col[i] = new int[solution.length / 2 + 1];
		}

		// Runs are collected from the bottom of each column upwards
		for (int i = 0; i < solution.length + 1; ++i)
		{
			int runLength = 0;
			int clueIndex = 0;

			for (int j = solution[0].length - 1; j > -2; --j)
			{
				if (getSolution(i, j) == 1)
				{
					++runLength;
				}
				else if (getSolution(i, j + 1) == 1)
				{
					col[i][clueIndex] = runLength;
					runLength = 0;
					++clueIndex;
				}
			}
		}

		return col;
	}

	private static int[][] computeRowClues()
	{
		// Same scan left to right, running one past the end to close the last run; e.g. row 1 0 1
		// 1 1 gives {1, 3, 0}.
		int[][] row = new int[solution.length][];

		for (int i = 0; i < solution.length; ++i)
		{
			row[i] = new int[solution.length / 2 + 1];
		}

		for (int i = 0; i < solution[0].length + 1; ++i)
		{
			int runLength = 0;
			int clueIndex = 0;

			for (int j = 0; j < solution.length + 1; ++j)
			{
				if (getSolution(j, i) == 1)
				{
					++runLength;
				}
				else if (getSolution(j - 1, i) == 1)
				{
					row[i][clueIndex] = runLength;
					runLength = 0;
					++clueIndex;
				}
			}
		}

		return row;
	}

	private static int getMaxColClueHeight()
	{
		// Height of the tallest clue stack, e.g. three runs with a 10 pixel line give 30; 0 when
		// no column has a run.
		int max = 0;
		int lineHeight = TextRenderer.lineHeight[4 + fontLevel];

		for (int i = 0; i < displayColClues.length; ++i)
		{
			for (int j = 0; j < displayColClues[i].length && displayColClues[i][j] != 0; ++j)
			{
				if (lineHeight * (j + 1) > max) max = lineHeight * (j + 1);
			}
		}

		return max;
	}

	private static int getMaxRowClueWidth()
	{
		// Width of the widest row clue text, built as the runs joined with spaces, or "0 " for an
		// empty row.
		int max = 0;

		for (int i = 0; i < displayRowClues.length; ++i)
		{
			String clue = "";

			for (int j = 0; j < displayRowClues[i].length; ++j)
			{
				if (displayRowClues[i][j] == 0)
				{
					if (j == 0)
					{
						clue = "0 ";
					}

					break;
				}

				clue += (displayRowClues[i][j] + " ");
			}

			if (TextRenderer.stringWidth(4 + fontLevel, clue) > max)
			{
				max = TextRenderer.stringWidth(4 + fontLevel, clue);
			}
		}

		return max;
	}

	private static boolean isLineComplete(int i, boolean isColumn)
	{
		// Only cells the solution fills are checked; crosses or blanks elsewhere do not matter.
		for (int j = 0; j < (isColumn ? rowCount : colCount); ++j)
		{
			if (isColumn)
			{
				if (solution[i][j] == 1 && cellState[i][j] != solution[i][j]) return false;
			}
			else if (solution[j][i] == 1 && cellState[j][i] != solution[j][i]) return false;
		}

		return true;
	}

	private static boolean isSolved()
	{
		// Same rule as isLineComplete over the whole board.
		for (int i = 0; i < colCount; ++i)
		{
			for (int j = 0; j < rowCount; ++j)
			{
				if (solution[i][j] == 1 && cellState[i][j] != solution[i][j]) return false;
			}
		}

		return true;
	}

	public static void restartLevel()
	{
		// In mode 1 the board is rebuilt from savedFilled by loadLevel.
		if (PuzzleGame.menuMode == 1)
		{
			PuzzleGame.boardFromGame = true;
		}

		loadLevel(levelId);
	}

	private static boolean isBusy()
	{
		// Input is ignored while a message, hint, result or ending animation is active.
		if (!showingMessage && !hintVisible && !solved && !failed && endPhase == 0)
		{
			return false;
		}

		return true;
	}

	private static void handleInput()
	{
		// Per tick: fill with the held fill key, count down the mistake highlight, apply a held
		// mark stroke, then move the cursor one cell in at most one of eight directions, on press
		// or repeat, staying inside the board.
		if (isBusy())
		{
			return;
		}

		int step = cellWidth;

		if (!dragging)
		{
			if (PuzzleGame.isKeyHeld(16448))
			{
				markCell(cursorCol, cursorRow);
			}
		}

		if (hoverTimer < 5)
		{
			++hoverTimer;
			cursorHighlight = true;
		}
		else
		{
			cursorHighlight = false;
		}

		if (dragging && !PuzzleGame.isKeyHeld(16448))
		{
			dragging = false;
		}

		if (PuzzleGame.isKeyHeld(16))
		{
			// Mark stroke: the first held tick decides from the cursor cell whether to cross
			// (blank cell) or clear (crossed cell); later ticks apply that to each cell reached.
			// In mode 2 the key blanks the cell instead.
			if (PuzzleGame.menuMode != 2)
			{
				if (touchState == TOUCH_NONE)
				{
					if (getCellState(cursorCol, cursorRow) == 0) touchState = TOUCH_MARK;

					if (getCellState(cursorCol, cursorRow) == 2) touchState = TOUCH_CLEAR;
				}
				else
				{
					toggleCell();
				}
			}
			else
			{
				PuzzleGame.levelModified = true;
				setCellState(cursorCol, cursorRow, 0);
				drawHintPreview(false);
			}
		}

		if (!PuzzleGame.isKeyHeld(16))
		{
			touchState = TOUCH_NONE;
		}

		// After a wrong fill, movement waits until the fill key is released.
		if (dragging)
		{
			return;
		}

		if (PuzzleGame.consumeKey(4) || PuzzleGame.isKeyRepeat(4))
		{
			if (focusX > 0) focusX -= step;
		}
		else if (PuzzleGame.consumeKey(8) || PuzzleGame.isKeyRepeat(8))
		{
			if (focusX < (colCount - 1) * cellWidth) focusX += step;
		}
		else if (PuzzleGame.consumeKey(1) || PuzzleGame.isKeyRepeat(1))
		{
			if (focusY > 0) focusY -= step;
		}
		else if (PuzzleGame.consumeKey(2) || PuzzleGame.isKeyRepeat(2))
		{
			if (focusY < (rowCount - 1) * cellHeight) focusY += step;
		}
		else if (PuzzleGame.consumeKey(256) || PuzzleGame.isKeyRepeat(256))
		{
			if (focusX > 0) focusX -= step;

			if (focusY > 0) focusY -= step;
		}
		else if (PuzzleGame.consumeKey(512) || PuzzleGame.isKeyRepeat(512))
		{
			if (focusX < (colCount - 1) * cellWidth) focusX += step;

			if (focusY > 0) focusY -= step;
		}
		else if (PuzzleGame.consumeKey(1024) || PuzzleGame.isKeyRepeat(1024))
		{
			if (focusX > 0) focusX -= step;

			if (focusY < (rowCount - 1) * cellHeight) focusY += step;
		}
		else if (PuzzleGame.consumeKey(2048) || PuzzleGame.isKeyRepeat(2048))
		{
			if (focusX < (colCount - 1) * cellWidth) focusX += step;

			if (focusY < (rowCount - 1) * cellHeight) focusY += step;
		}
	}

	private static void markCell(int i, int j)
	{
		// Acts only on blank cells. A correct fill completes lines, refreshes the preview and may
		// end the level; a wrong one becomes a cross, vibrates and costs one from moves outside
		// the tutorial, failing the level when it reaches 0. Clue flashes for the cursor lines are
		// refreshed afterwards.
		cursorCol = i;
		cursorRow = j;
		PuzzleGame.levelModified = true;

		if (getCellState(cursorCol, cursorRow) == 0)
		{
			if (solution[cursorCol][cursorRow] == 1)
			{
				setCellState(cursorCol, cursorRow, 1);

				if (isLineComplete(cursorCol, true))
				{
					colDone[cursorCol] = true;
				}

				if (isLineComplete(cursorRow, false))
				{
					rowDone[cursorRow] = true;
				}

				drawHintPreview(false);

				if (!tutorialMode && isSolved() && PuzzleGame.menuMode != 2)
				{
					endPhase = 1;
					solved = true;
				}

				PuzzleGame.particles[PuzzleGame.nextIndex()].start(cursorCol, cursorRow, (byte) 1, 10, 2);
			}
			else
			{
				// Wrong cell: mark it crossed and count a mistake
				PuzzleGame.particles[PuzzleGame.nextIndex()].start(cursorCol, cursorRow, (byte) 0, cellWidth, cellWidth / 5);
				setCellState(cursorCol, cursorRow, 2);
				GameScreen.vibrate(500);
				dragging = true;
				hoverTimer = 0;

				if (tutorialMode)
				{
					tutorialMistake = true;
				}
				else
				{
					++mistakeCount;
					--moves;

					if (moves < 1)
					{
						moves = 0;
						failed = true;
					}
				}
			}

			updateCursorMarks();
		}
	}

	private static void toggleCell()
	{
		// Filled cells are never changed by a stroke.
		if (getCellState(cursorCol, cursorRow) != 1)
		{
			if (touchState == TOUCH_MARK)
			{
				setCellState(cursorCol, cursorRow, 2);

				if (cursorCol != lastMarkCol || cursorRow != lastMarkRow)
				{
					lastMarkCol = cursorCol;
					lastMarkRow = cursorRow;
				}
			}

			if (touchState == TOUCH_CLEAR)
			{
				setCellState(cursorCol, cursorRow, 0);
			}

			updateCursorMarks();
		}
	}

	private static void drawTitleBar()
	{
		titleBarTile.draw(PuzzleScreen.g, 0, 0);
	}

	private static void drawStatus()
	{
		// Mode 2 shows a fixed title; otherwise time sits left and moves right. The time updates
		// only in play and keeps its last text once solved or failed; tutorial, intro and confirm
		// show 0:00:00.
		drawTitleBar();

		if (PuzzleGame.menuMode == 2)
		{
			TextRenderer.drawString(0, PuzzleScreen.g, PuzzleGame.texts[95], screenW >> 1, statusY - 2, Graphics.HCENTER | Graphics.TOP);

			return;
		}

		if (!tutorialMode && screenMode != 7 && screenMode != 6)
		{
			if (!solved && !failed)
			{
				long elapsedMs = System.currentTimeMillis() - levelStartTime;
				timeText = formatElapsed(elapsedMs);
			}
		}
		else
		{
			timeText = "0:00:00";
		}

		String timePrefix;

		if (GameScreen.customFonts && GameScreen.fontModes[0] == 0)
		{
			timePrefix = "@ ";
			TextRenderer.drawString(0, PuzzleScreen.g, moves + " $ ", screenW - statusY, statusY - 2, Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			timePrefix = PuzzleGame.texts[123];
			String movesPrefix = PuzzleGame.texts[124];
			TextRenderer.drawString(3, PuzzleScreen.g, movesPrefix + moves, screenW - statusY, statusY - 2, Graphics.RIGHT | Graphics.TOP);
		}

		if (GameScreen.customFonts && GameScreen.fontModes[0] == 0)
		{
			TextRenderer.drawString(0, PuzzleScreen.g, timePrefix + timeText, statusY, statusY - 2, Graphics.LEFT | Graphics.TOP);

			return;
		}

		TextRenderer.drawString(3, PuzzleScreen.g, timePrefix + timeText, statusY, statusY - 2, Graphics.LEFT | Graphics.TOP);
	}

	private static String formatTime(int hours, int minutes, int seconds)
	{
		String secStr = (seconds < 10 ? "0" + seconds : "" + seconds);
		String minStr = (minutes < 10 ? "0" + minutes : "" + minutes);
		return hours + ":" + minStr + ":" + secStr;
	}

	public static String formatElapsed(long ms)
	{
		// E.g. 3,725,000 ms gives 3725 s and 1:02:05; hours are neither padded nor capped.
		long totalSec = ms / 1000;
		return formatTime((int) (totalSec / 3600), (int) (totalSec % 3600 / 60), (int) (totalSec % 3600 % 60));
	}

	private static void createHintImage(int colCount, int rowCount, int cellSize)
	{
		// Mutable image filled with the theme's hint colour, one hintCellSize square per cell.
		hintCellSize = cellSize;
		hintImage = Image.createImage(colCount * hintCellSize, rowCount * hintCellSize);
		hintGraphics = hintImage.getGraphics();
		hintGraphics.setColor(THEME_COLORS[themeIndex][themeColorHint]);
		hintGraphics.fillRect(0, 0, colCount * hintCellSize, rowCount * hintCellSize);
	}

	public static void drawHintPreview(boolean revealAll)
	{
		// Redraws the whole preview: player-filled cells in the theme's mark colour, or with
		// revealAll the solution in green.
		hintGraphics.setColor(THEME_COLORS[themeIndex][themeColorHint]);
		hintGraphics.fillRect(0, 0, hintCellSize * colCount, hintCellSize * rowCount);
		hintGraphics.setColor(THEME_COLORS[themeIndex][themeColorMark]);

		for (int i = 0; i < colCount; ++i)
		{
			for (int j = 0; j < rowCount; ++j)
			{
				if (revealAll)
				{
					hintGraphics.setColor(0x00FF00);

					if (getSolution(i, j) == 1)
					{
						hintGraphics.fillRect(i * hintCellSize, j * hintCellSize, hintCellSize, hintCellSize);
					}
				}
				else if (getCellState(i, j) == 1)
				{
					hintGraphics.fillRect(i * hintCellSize, j * hintCellSize, hintCellSize, hintCellSize);
				}
			}
		}
	}

	private static void createBoardImage(int fillColor, int bgColor, int cellSize)
	{
		// Plain picture of the solution in fillColor over bgColor, one cellSize square per cell.
		boardImage = Image.createImage(colCount * cellSize, rowCount * cellSize);
		boardGraphics = boardImage.getGraphics();
		boardGraphics.setColor(bgColor);
		boardGraphics.fillRect(0, 0, colCount * cellSize, rowCount * cellSize);

		for (int i = 0; i < colCount; ++i)
		{
			for (int j = 0; j < rowCount; ++j)
			{
				boardGraphics.setColor(fillColor);

				if (getSolution(i, j) == 1)
				{
					boardGraphics.fillRect(i * cellSize, j * cellSize, cellSize, cellSize);
				}
			}
		}
	}

	private static Image createTileImage(Sprite sprite, int bgColor)
	{
		Image newImage;
		// Copies the sprite onto a solid background so it can be drawn as a plain Image.
		Graphics newGraphics = (newImage = Image.createImage(sprite.width, sprite.height)).getGraphics();
		newGraphics.setColor(bgColor);
		newGraphics.fillRect(0, 0, sprite.width, sprite.height);
		sprite.draw(newGraphics, 0, 0);

		return newImage;
	}

	// Nearest-neighbour scaling in 16.16 fixed point, first horizontally then vertically
	private static Image createScaledImage(Sprite sprite, int targetWidth, int targetHeight, int bgColor)
	{
		// Each destination column x copies source column srcX >> 16 by drawing the image shifted
		// left under a one-pixel clip, sampling at pixel centres; e.g. 30 to 15 pixels gives a
		// step of 2.0 and reads source columns 1, 3, 5 and on. Rows are then done the same way.
		Image image = createTileImage(sprite, bgColor);
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		Image image2;
		Graphics g2 = (image2 = Image.createImage(targetWidth, srcHeight)).getGraphics();
		int stepX = (srcWidth << 16) / targetWidth;
		int srcX = stepX / 2;

		for (int x = 0; x < targetWidth; ++x)
		{
			g2.setClip(x, 0, 1, srcHeight);
			g2.drawImage(image, x - (srcX >> 16), 0, Graphics.LEFT | Graphics.TOP);
			srcX += stepX;
		}

		Image image3;
		Graphics g3 = (image3 = Image.createImage(targetWidth, targetHeight)).getGraphics();
		int stepY = (srcHeight << 16) / targetHeight;
		int srcY = stepY / 2;

		for (int y = 0; y < targetHeight; ++y)
		{
			g3.setClip(0, y, targetWidth, 1);
			g3.drawImage(image2, 0, y - (srcY >> 16), Graphics.LEFT | Graphics.TOP);
			srcY += stepY;
		}

		return image3;
	}

	private static void setBoardTile(Sprite sprite, int cellSize)
	{
		// Mode 1 draws solution cells in dark grey on the level colour instead of scaling a
		// picture.
		if (PuzzleGame.menuMode == 1)
		{
			createBoardImage(0x404040, tileColors[levelIndex], cellSize);
			return;
		}

		boardImage = createScaledImage(sprite, colCount * cellSize, rowCount * cellSize, tileColors[levelIndex]);
	}

	private static void updateFlash(int speed)
	{
		// Moves flashPhase back and forth; it may pass a bound by one step before turning, e.g.
		// speed 7 climbs 98, 105 and then falls to 98.
		if (flashPhase > 100)
		{
			flashDirection = -1;
		}

		if (flashPhase < 0)
		{
			flashDirection = 1;
		}

		flashPhase += speed * flashDirection;
	}

	// Blends two RGB colours; percent 0 gives the first, 100 the second
	private static int blendColor(int from, int to, int percent)
	{
		// The channel step 10 / (1000 / percent) stays in integers; e.g. percent 50 gives diff *
		// 10 / 20, half the distance, and 30 gives diff * 10 / 33.
		int fromR = from >> 16 & 0xFF;
		int fromG = from >> 8 & 0xFF;
		int fromB = from & 0xFF;
		int toR = to >> 16 & 0xFF;
		int toG = to >> 8 & 0xFF;
		int toB = to & 0xFF;
		int r;
		int gr;
		int b;

		if (percent >= 100)
		{
			r = toR;
			gr = toG;
			b = toB;
		}
		else if (percent <= 0)
		{
			r = fromR;
			gr = fromG;
			b = fromB;
		}
		else
		{
			r = fromR + (toR - fromR) * 10 / (1000 / percent);
			gr = fromG + (toG - fromG) * 10 / (1000 / percent);
			b = fromB + (toB - fromB) * 10 / (1000 / percent);
		}

		return r << 16 | gr << 8 | b;
	}

	public static boolean isBitSet(int value, int bit)
	{
		// Tests bit+1, matching the 2 << n layout of every mask here; e.g. bit 0 tests value 2. A
		// short mask with its top bit set still works, since sign extension keeps bit 15.
		if ((value & (2 << bit)) == (2 << bit))
		{
			return true;
		}

		return false;
	}

	private static void advanceCursorCol()
	{
		// Moves to the next column with a non-empty clue, wrapping to 0, and stops after colCount
		// tries.
		cursorCol++;

		for (int j = 0; j < colCount; ++j)
		{
			if (cursorCol > colCount - 1) cursorCol = 0;

			if (displayColClues[cursorCol][0] != 0) break;

			cursorCol++;
		}
	}

	private static void advanceCursorRow()
	{
		// Same as advanceCursorCol for rows.
		cursorRow++;

		for (int j = 0; j < rowCount; ++j)
		{
			if (cursorRow > rowCount - 1) cursorRow = 0;

			if (displayRowClues[cursorRow][0] != 0) break;

			cursorRow++;
		}
	}

	public static void saveState()
	{
		// Sets restorePending and writes progress slot 1, then packs elapsed time from
		// levelEndTime, moves, level and the board as row masks before writing slot 2.
		restorePending = true;
		PuzzleGame.saveProgress(1);
		savedElapsed = levelEndTime - levelStartTime;
		savedMoves = moves;
		savedLevelIndex = levelIndex;
		savedLevelVariant = levelVariant;
		savedFilledMask = new short[rowCount];
		savedMarkedMask = new short[rowCount];

		for (int i = 0; i < rowCount; ++i)
		{
			for (int j = 0; j < colCount; ++j)
			{
				if (cellState[j][i] == 1) savedFilledMask[i] |= 2 << j;

				if (cellState[j][i] == 2) savedMarkedMask[i] |= 2 << j;
			}
		}

		PuzzleGame.saveProgress(2);
	}

	public static void restoreState()
	{
		// Reads slot 2, then rebuilds the saved level. Level 17 first goes through startGame with
		// restoringOwnPuzzle set so its board comes from savedFilled; the saved cells, moves and
		// clock are applied after selectLevel, since loading resets them. Slot 1 is written while
		// restorePending is false, and the field is set back to true afterwards.
		PuzzleGame.loadProgress(2);
		levelIndex = savedLevelIndex;
		levelVariant = savedLevelVariant;

		if (levelIndex == 17)
		{
			PuzzleGame.menuMode = 1;
			restoringOwnPuzzle = true;
			PuzzleGame.boardFromGame = true;
			startGame((byte) levelVariant);
		}

		selectLevel(levelIndex, levelVariant);

		if (levelIndex == 17)
		{
			restoringOwnPuzzle = false;
			PuzzleGame.boardFromGame = false;
		}

		moves = savedMoves;
		levelStartTime = System.currentTimeMillis() - savedElapsed;

		for (int i = 0; i < rowCount; ++i)
		{
			for (int j = 0; j < colCount; ++j)
			{
				cellState[j][i] = 0;

				if (isBitSet(savedFilledMask[i], j)) cellState[j][i] = 1;

				if (isBitSet(savedMarkedMask[i], j)) cellState[j][i] = 2;
			}
		}

		drawHintPreview(false);
		restorePending = false;
		PuzzleGame.saveProgress(1);
		restorePending = true;
		refreshAllLines();
	}

	public static void startGame(byte n)
	{
		// Loads slot 4 + n and starts level 17 with variant n.
		PuzzleGame.loadProgress(4 + n);
		selectLevel(17, n);

		if (PuzzleGame.menuMode == 2)
		{
			drawHintPreview(false);
		}

		PuzzleGame.state = 100;
	}

	public static void fillAllCells()
	{
		// Makes every cell part of the solution and blanks the board, then switches to mode 2.
		for (int i = 0; i < rowCount; ++i)
		{
			for (int j = 0; j < colCount; ++j)
			{
				solution[j][i] = 1;
				cellState[j][i] = 0;
			}
		}

		PuzzleGame.menuMode = 2;
	}

	public static void startEditor(byte n)
	{
		// Marks variant n of level 17 in progress and stores the filled cells as row masks in slot
		// 4 + n.
		PuzzleGame.levelModified = false;
		levelProgress[17] |= 2 << n;
		PuzzleGame.saveProgress(3);
		savedFilled = new short[rowCount];

		for (int i = 0; i < rowCount; ++i)
		{
			for (int j = 0; j < colCount; ++j)
			{
				if (cellState[j][i] == 1)
				{
					savedFilled[i] |= 2 << j;
				}
			}
		}

		PuzzleGame.saveProgress(4 + n);
	}

	private static void updateCursorMarks()
	{
		// Refreshes clue flashes for the cursor's row and column; skipped in mode 2.
		if (PuzzleGame.menuMode == 2)
		{
			return;
		}

		updateRowHints(cursorRow);
		updateColHints(cursorCol);
	}

	private static void refreshAllLines()
	{
		// Uses one index for both rows and columns, relying on square boards.
		if (PuzzleGame.menuMode == 2)
		{
			return;
		}

		for (int i = 0; i < colCount; ++i)
		{
			updateRowHints(i);
			updateColHints(i);
		}
	}

	// Flags the row clues that are already satisfied, scanning from both ends of the row
	private static void updateRowHints(int row)
	{
		// Done rows keep their state.
		if (rowDone[row])
		{
			return;
		}

		int sequenceCount = 0;
		int runLength = 0;
		int clueIndex = 0;
		rowClueFlash[row] = 0;

		// Length of the decided prefix: cells from the left that are filled or crossed.
		for (int x = 0; x < colCount && cellState[x][row] != 0; ++x)
		{
			sequenceCount++;
		}

		if (sequenceCount > 0)
		{
			// sequenceCount becomes the index of the last decided cell, so the forward scan stops
			// before it.
			--sequenceCount;

			for (int i = sequenceCount; i > -1 && cellState[i][row] == 1 && cellState[i + (i != colCount - 1 ? 1 : 0)][row] == 2; --i)
			{
				--sequenceCount;
			}
		}

		// Credits clues in order; a run counts only when it matches the next clue and is followed
		// by a cross or the row end. E.g. clues 2 1 with row filled, filled, cross, filled, blank:
		// the scan covers 0 to 2 and sets bit 1 for clue 0.
		for (int i = 0; i < sequenceCount; ++i)
		{
			if (cellState[i][row] == 1)
			{
				++runLength;
			}

			if (runLength == displayRowClues[row][clueIndex] && (i + 1 >= colCount || cellState[i + 1][row] == 2))
			{
				rowClueFlash[row] |= 2 << clueIndex;
				++clueIndex;
				runLength = 0;
			}
		}

		if (isLineComplete(row, false))
		{
			rowDone[row] = true;
		}

		// Mirror scan from the right end, matching runs against the clues from the last one
		// backwards.
		if (!rowDone[row])
		{
			int backCount = 0;
			int backRun = 0;

			for (int x = 0; x < colCount && cellState[colCount - 1 - x][row] != 0; ++x)
			{
				++backCount;
			}

			if (backCount > 0)
			{
				--backCount;

				for (int i = backCount; i > -1 && cellState[colCount - 1 - i][row] == 1
						&& cellState[colCount - 1 - i - (colCount - 1 - i != 0 ? 1 : 0)][row] == 2; --i)
				{
					--backCount;
				}
			}

			int maxIndex = clueCount(displayRowClues[row]) - 1;

			for (int i = 0; i < backCount; ++i)
			{
				if (cellState[colCount - 1 - i][row] == 1) ++backRun;

				if (backRun == displayRowClues[row][maxIndex])
				{
					rowClueFlash[row] |= 2 << maxIndex;
					--maxIndex;
					backRun = 0;
				}
			}
		}

		int count = clueCount(displayRowClues[row]);

		// A mask with every clue set is kept only for a row that is actually complete.
		if (rowClueFlash[row] == (2 << count) - 2 && !isLineComplete(row, false))
		{
			rowClueFlash[row] = 0;
		}

		int filled = 0;

		for (int x = 0; x < colCount; ++x)
		{
			if (cellState[x][row] != 0) ++filled;
		}

		// A row with no blank cell left shows no flashes.
		if (filled == colCount)
		{
			rowClueFlash[row] = 0;
		}
	}

	// Flags the column clues that are already satisfied, scanning from both ends of the column
	private static void updateColHints(int col)
	{
		// Same as updateRowHints for a column, scanning from the top and the bottom; since column
		// clues are stored bottom-up, the top scan matches from the last clue and the bottom scan
		// from clue 0.
		if (colDone[col])
		{
			return;
		}

		int seqCount = 0;
		int runLength = 0;
		int matched = 0;
		int lastClue = clueCount(displayColClues[col]) - 1;
		colClueFlash[col] = 0;

		for (int y = 0; y < rowCount && cellState[col][y] != 0; ++y)
		{
			seqCount++;
		}

		if (seqCount > 0)
		{
			--seqCount;

			for (int i = seqCount; i > -1 && cellState[col][i] == 1 && cellState[col][i + (i != rowCount - 1 ? 1 : 0)] == 2; --i)
			{
				--seqCount;
			}
		}

		for (int y = 0; y < seqCount; ++y)
		{
			if (cellState[col][y] == 1)
			{
				++runLength;
			}

			if (runLength == displayColClues[col][lastClue - matched] && (y + 1 >= rowCount || cellState[col][y + 1] == 2))
			{
				colClueFlash[col] |= 2 << lastClue - matched;
				++matched;
				runLength = 0;
			}
		}

		if (isLineComplete(col, true))
		{
			colDone[col] = true;
		}

		if (!colDone[col])
		{
			int backCount = 0;
			int backRun = 0;
			int clueIndex = 0;

			for (int y = 0; y < rowCount && cellState[col][rowCount - 1 - y] != 0; ++y)
			{
				backCount++;
			}

			if (backCount > 0)
			{
				--backCount;

				for (int i = backCount; i > -1 && cellState[col][rowCount - 1 - i] == 1
						&& cellState[col][rowCount - 1 - i - (rowCount - 1 - i != 0 ? 1 : 0)] == 2; --i)
				{
					--backCount;
				}
			}

			for (int i = 0; i < backCount; ++i)
			{
				if (cellState[col][rowCount - 1 - i] == 1) ++backRun;

				if (backRun == displayColClues[col][clueIndex])
				{
					colClueFlash[col] |= 2 << clueIndex;
					++clueIndex;
					backRun = 0;
				}
			}
		}

		int count = clueCount(displayColClues[col]);

		if (colClueFlash[col] == (2 << count) - 2 && !isLineComplete(col, true))
		{
			colClueFlash[col] = 0;
		}

		int filled = 0;

		for (int y = 0; y < rowCount; ++y)
		{
			if (cellState[col][y] != 0) ++filled;
		}

		if (filled == rowCount)
		{
			colClueFlash[col] = 0;
		}
	}

	private static int clueCount(int[] clueArr)
	{
		// Counts entries before the first 0; e.g. {1, 2, 0} gives 2, and an array with no 0 gives
		// its length.
		int count = 0;

		for (int i = 0; i < clueArr.length; ++i)
		{
			if (clueArr[i] == 0) return count;

			++count;
		}

		return count;
	}

	public static boolean isBoardEmpty()
	{
		// True when no cell is filled or crossed.
		for (int row = 0; row < rowCount; ++row)
		{
			for (int col = 0; col < colCount; ++col)
			{
				if (cellState[col][row] != 0) return false;
			}
		}

		return true;
	}
}
