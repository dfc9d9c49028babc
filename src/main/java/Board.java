import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Ball positions are fixed point with 256 units per tile, so shifting right by 8 gives a tile
 * index. Tiles are 8 pixels, so one pixel is 32 units.
 */
public class Board {
	Font font;
	Object lock;
	private String message;
	private ScreenListener listener;

	static final int COLOR_BLUE = 0x0033ff;
	static final int COLOR_YELLOW = 0xffcc00;
	static final int COLOR_GRAY = 0x444444;
	static final int COLOR_LIGHT_GRAY = 0x7777aa;

	/* Dimensions of one tile, in pixels */
	private static final int TILE_SIZE = 8;

	/* What the tiles in the map array mean */
	public static final byte TILE_EMPTY = 0;
	public static final byte TILE_WALL = 1;
	public static final byte TILE_KEY = 2;
	public static final byte TILE_BARREL = 3;
	public static final byte TILE_DOOR = 4;
	public static final byte TILE_FLASK = 5;
	public static final byte TILE_EXIT = 6;

	public static final byte TILE_SPARE = 7;

	/* Keypresses and keycodes */
	public static final int KEY_NONE = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_LEFT = 2;
	public static final int KEY_3 = 3;
	public static final int KEY_4 = 4;
	public static final int KEY_RIGHT = 5;
	public static final int KEY_DOWN = 6;
	public static final int KEY_7 = 7;
	public static final int KEY_FIRE = 8;

	/* Values of the state field */
	public static final int STATE_NEXT_STAGE = 9;
	public static final int STATE_GAME_OVER = 11;
	public int state = 0;

	/* For the ball physics */
	private static final int TICKS_PER_TIME_UNIT = 30;
	/**
	 * Distance from the ball's center to its leading edge when probing for walls. markArea also
	 * widens by it.
	 */
	private static final int HIT_MARGIN = 68;

	private static final int RING_FRAMES = 16;
	private static final int TEXT_ANCHOR = Graphics.HCENTER | Graphics.BOTTOM;
	private static final int CELL_HALF_RANGE = 128;
	private static final int CELL_CENTER_OFFSET = 128;
	/**
	 * Flags are ORed into dirty. paint draws what is flagged and then clears them all.
	 */
	private static final int DIRTY_CURSOR = 1;
	private static final int DIRTY_PLAYER = 2;
	private static final int DIRTY_CLEAR = 4;
	private static final int DIRTY_TILES = 8;
	private static final int DIRTY_EXPLOSION = 256;
	private static final int DIRTY_ALL = 1024;
	private static final int DIRTY_TEXT = 2048;
	/**
	 * timeLeft drops by 1 every 30 updates and time is up below 0, so a full timer lasts 61 drops,
	 * about 1830 updates.
	 */
	private static final int MAX_TIME = 60;
	private static final int FLASK_TIME = 15;
	private static final int FRAMES_PER_SECOND = 60;
	private static final int PAUSE_FRAMES = 90;
	private static final int BLINK_FRAMES = 19;
	private static final int MARGIN_SMALL = 4;
	private static final int COLOR_BLACK = 0;
	private static final int COLOR_WHITE = 0x00FFFFFF;

	private int dirty = 0;
	private int timeLeft;

	private int world = 1;
	private int level = 1;

	private int stateTimer = 0;
	private Image[] tileImages;
	private int width, height;
	private int offsetX = -1;
	private int offsetY = -1;
	private byte[] map;
	private int[] redrawCells;
	/**
	 * Only paint and loadLevel reset this, so paint must run before more than mapWidth * mapHeight
	 * cells are queued.
	 */
	private int redrawCount = 0;

	private int mapWidth, mapHeight;

	// cursor stuff
	private int cursorX, cursorY;

	// exit stuff
	private int xExit, yExit;
	private int exitFrame = 0;

	// player stuff
	private int playerX, playerY;
	private int xVel, yVel;

	private int keysLeft;
	private static Effects effects;

	/**
	 * A different world restarts at level 1 and reloads; the same world changes nothing. state is
	 * set directly, so no listener event fires.
	 */
	public void setWorld(int world) {
		if (this.world != world) {
			this.world = world;
			this.level = 1;
			state = 1;
		}
	}

	/**
	 * Pixel position without rounding: playerX 384, tile 1's center, gives 8 * 384 >> 8 = 12. The
	 * frame is 16 * stateTimer / 60, at most 15 while state 7 keeps stateTimer under 60.
	 */
	private void drawExplosion(Graphics g) {
		effects.drawExplosion(g, offsetX + ((TILE_SIZE * playerX) >> 8),
				offsetY + ((TILE_SIZE * playerY) >> 8), effects.frameCount
						* stateTimer / 60);
	}

	/** Place a wall tile on the map if it is valid and not close to the ball. */
	private void placeWall() {
		// The cursor stays inside the map, so this is never -1 here.
		int tileOffset = cellIndex(cursorX, cursorY);

		/* If the player is not next to the tile and currently empty, */
		if ((!isNearPlayer(cursorX, cursorY)) && map[tileOffset] == TILE_EMPTY) {
			map[tileOffset] = TILE_WALL;
			redrawCells[redrawCount++] = tileOffset;
			dirty |= DIRTY_TILES | DIRTY_CURSOR;
		}
	}

	/**
	 * Callers that reset stateTimer do it after this returns, once the listener has already been
	 * told.
	 */
	private void setState(int newState) {
		state = newState;
		if (listener != null)
			listener.updateCommands(this);
	}

	private void setTile(int tileX, int tileY, byte data) {
		int offset = cellIndex(tileX, tileY);

		map[offset] = data;
	}

	/**
	 * Draws only what dirty asks for, with later items on top. Holds lock so a stage being loaded
	 * in update is never drawn half done.
	 */
	public void paint(Graphics ctx) {
		synchronized (lock) {
			byte tile;
			int screenX = offsetX;
			int screenY = offsetY;

			/* If the background needs to be cleared, clear it */
			if ((dirty & DIRTY_CLEAR) == DIRTY_CLEAR) {
				ctx.setColor(COLOR_BLACK);
				ctx.fillRect(0, 0, width, height);
			}

			/* If all tiles need redrawing, redraw them */
			if ((dirty & DIRTY_ALL) == DIRTY_ALL) {
				// A full redraw makes the queued cells redundant, so they are dropped below.
				int offset = 0;

				/* Draw all the tiles in the map array */
				for (int y = 0; y < mapHeight; y++) {

					for (int x = 0; x < mapWidth; x++) {
						tile = map[offset++];

						// tileImages covers tiles 0 to 6. The open door's entry is null, so
						// effects draws it instead.
						if (tileImages[tile] != null) {
							/* Simple tiles are just an image */
							ctx.drawImage(tileImages[tile], screenX, screenY,
									Graphics.LEFT | Graphics.TOP);
						} else if (tile == TILE_DOOR) {
							/* The exit gets an animated icon */
							effects.drawExit(ctx, screenX, screenY, exitFrame);
						}

						/* Move the x screen coordinate a tile to the right */
						screenX += TILE_SIZE;
					}

					/* Move the y screen coordinate down a tile */
					screenY += TILE_SIZE;

					/* Step back to the left of the next line */
					screenX = offsetX;
				}

				/* Forget about any tiles that were going to be redrawn */
				redrawCount = 0;

				/* Else if only certain tiles need redrawing, redraw them */
			} else if ((dirty & DIRTY_TILES) == DIRTY_TILES) {
				/* Run through the list of cells to draw */
				for (int i = 0; i < redrawCount; i++) {
					// Entries may be -1 from cellIndex or out of range from markArea; both are
					// skipped.
					if (redrawCells[i] >= 0
							&& redrawCells[i] < mapWidth * mapHeight) {
						/* Get the tile from the array */
						tile = map[redrawCells[i]];

						/* Calculate the tile's x and y screen positions */
						int tileX = (redrawCells[i] % mapWidth * TILE_SIZE)
								+ offsetX;
						int tileY = (redrawCells[i] / mapWidth * TILE_SIZE)
								+ offsetY;

						/* Simple tiles are just an image */
						if (tileImages[tile] != null) {
							ctx.drawImage(tileImages[tile], tileX, tileY,
									Graphics.LEFT | Graphics.TOP);
						} else if (tile == TILE_DOOR) {
							/* The exit gets an animated icon */
							effects.drawExit(ctx, tileX, tileY, exitFrame);
						}
					}
				}

				/* Forget about any tiles that need redrawing */
				redrawCount = 0;
			}

			/* If the player ball needs redrawing, redraw it */
			if ((dirty & DIRTY_PLAYER) == DIRTY_PLAYER) {
				// Adds half a pixel (16 units) so the ring lands on the nearest pixel: playerX 400
				// gives 416 * 8 >> 8 = 13, not 12.
				screenX = ((playerX + 16) * TILE_SIZE) >> 8;
				screenY = ((playerY + 16) * TILE_SIZE) >> 8;

				effects.drawRing(ctx, screenX + offsetX, screenY + offsetY);
			}

			/* If the cursor needs redrawing, draw it */
			if ((dirty & DIRTY_CURSOR) == DIRTY_CURSOR) {

				// The outline covers the whole 8-pixel cell, because drawRect adds one pixel. Only
				// redrawing the tile underneath erases it.
				ctx.setColor(COLOR_WHITE);
				ctx.drawRect(offsetX + (cursorX * TILE_SIZE), offsetY
						+ (cursorY * TILE_SIZE), TILE_SIZE - 1, TILE_SIZE - 1);
			}

			/* If the death effect is flagged, draw it */
			if ((dirty & DIRTY_EXPLOSION) == DIRTY_EXPLOSION) {
				drawExplosion(ctx);
			}

			/* If there is some text to draw, do so */
			if ((dirty & DIRTY_TEXT) == DIRTY_TEXT) {
				drawMessage(ctx);
			}

			/* We've now cleared and redrawn all that needed redrawing */
			dirty = 0;
		} // end synch
	}

	/**
	 * Throws if a tile image fails to load.
	 */
	public Board(int width, int height) throws Exception {
		this.font = Font.getDefaultFont();
		this.lock = new Object();
		this.message = "";
		this.listener = null;
		this.width = width;
		this.height = height;

		/* Load the images */
		loadImages();
	}

	/**
	 * Called on every stage load, including reloads after a loss.
	 */
	private void resetTimer() {
		timeLeft = MAX_TIME;

		effects.setRingIndex(0);
	}

	/**
	 * Reads one byte per cell into a scratch array with rows 20 wide. A stage must fit 20 by 20.
	 * Rows end only at '\n', so the last row needs one too. Other bytes are skipped without taking
	 * a cell, which shifts the rest of the row left.
	 */
	private void loadLevel(InputStream in) {
		byte[] levelMap = new byte[400];
		int levelWidth = 20;
		int c = 0, maxWidth = 0, width = 0, height = 0;

		this.cursorX = 0;
		this.cursorY = 0;
		this.xExit = 0;
		this.yExit = 0;

		// The door opens only when a pickup brings this to 0, so a stage needs at least one K for
		// its exit to open.
		keysLeft = 0;

		/* Read in the level */
		try {
			/* Keep reading the level file until we reach its end */
			while ((c = in.read()) != -1) {
				/* Handle each character */
				switch (c) {
				case '\n': {
					/* At the end of the line, start on the next */
					if (width > maxWidth)
						maxWidth = width;

					height++;
					width = 0;

					break;
				}

				case 'C':
					/* Starting position of the cursor */
					levelMap[height * levelWidth + width] = TILE_EMPTY; // floor
					this.cursorX = width++;
					this.cursorY = height;
					break;

				case ' ':
					/* Space has nothing in it */
					levelMap[height * levelWidth + width++] = TILE_EMPTY;
					break;

				case '#':
					/* Wall */
					levelMap[height * levelWidth + width++] = TILE_WALL;
					break;

				case 'F':
					/* Flask */
					levelMap[height * levelWidth + width++] = TILE_FLASK;
					break;

				// Without an E, xExit and yExit stay 0, and the door opens at cell 0,0.
				case 'E':
					/* Exit */
					this.xExit = width;
					this.yExit = height;
					levelMap[height * levelWidth + width++] = TILE_EXIT;
					break;

				case 'B':
					/* Barrel */
					levelMap[height * levelWidth + width++] = TILE_BARREL;
					break;

				case 'K':
					/* Key */
					levelMap[height * levelWidth + width++] = TILE_KEY;
					keysLeft++;
					break;

				case 'R':
					/* Ball start position */
					levelMap[height * levelWidth + width] = TILE_EMPTY; // floor tile
					// Cell center: column 2 gives 2 * 256 + 128 = 640. Without an R, the ball
					// keeps the previous stage's position.
					this.playerX = (width * 256) + CELL_CENTER_OFFSET;
					this.playerY = (height * 256) + CELL_CENTER_OFFSET;
					// Moves down and right, 33 units (about one pixel) per update on each axis.
					this.xVel = 33;
					this.yVel = 33;
					width++;
					break;
				}
			}
		} catch (IOException e) {
			/* Report and otherwise ignore errors on loading */
			e.printStackTrace();
		}

		/* If the level has a non-zero size, store and use it */
		if (height > 0) {
			// An empty file keeps the previous map. Rows shorter than the widest are padded with
			// the scratch array's zero, TILE_EMPTY.
			this.mapWidth = maxWidth;
			this.mapHeight = height;

			this.map = new byte[mapWidth * mapHeight];
			this.redrawCells = new int[mapWidth * mapHeight];

			int indexTo = 0;

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					map[indexTo++] = levelMap[levelWidth * y + x];
				}
			}

			/* Flag to redraw */
			redrawCount = 0;
			dirty |= DIRTY_CURSOR | DIRTY_PLAYER | DIRTY_CLEAR | DIRTY_ALL;
		}
	}

	/**
	 * Returns -1 off the map, so callers that index map directly must pass positions inside it.
	 */
	private int cellIndex(int x, int y) {
		/* Check for a valid position */
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight)
			return -1;

		/* Otherwise return the position which accesses the tile */
		return (y * mapWidth) + x;
	}

	/**
	 * Each move queues both the old and the new cell, so the old outline is painted over.
	 */
	private void moveCursor(int direction) {
		/* Handle the various directions */
		switch (direction) {
		case KEY_UP:
			/* Move up */
			if (cursorY > 0) {
				/* Redraw the square where the cursor used to be */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Move the cursor up one tile */
				cursorY--;

				/* Redraw the square now under the cursor */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Redraw the cursor when tiles are redrawn */
				dirty |= DIRTY_TILES | DIRTY_CURSOR;
			}
			break;

		case KEY_DOWN:
			/* Move down */
			if (cursorY < mapHeight - 1) {
				/* Redraw the square where the cursor used to be */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Move the cursor down one tile */
				cursorY++;

				/* Redraw the square now under the cursor */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Redraw the cursor when tiles are redrawn */
				dirty |= DIRTY_TILES | DIRTY_CURSOR;
			}
			break;

		case KEY_LEFT:
			/* Move left */
			if (cursorX > 0) {
				/* Redraw the square where the cursor used to be */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Move the cursor left one tile */
				cursorX--;

				/* Redraw the square now under the cursor */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Redraw the cursor when tiles are redrawn */
				dirty |= DIRTY_TILES | DIRTY_CURSOR;
			}
			break;

		case KEY_RIGHT:
			/* Move right */
			if (cursorX < mapWidth - 1) {
				/* Redraw the square where the cursor used to be */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Move the cursor right one tile */
				cursorX++;

				/* Redraw the square now under the cursor */
				redrawCells[redrawCount++] = cellIndex(cursorX, cursorY);

				/* Redraw the cursor when tiles are redrawn */
				dirty |= DIRTY_TILES | DIRTY_CURSOR;
			}
			break;
		}
	}

	/**
	 * Queues cells the ball may touch between two positions. The ends are ordered, then widened by
	 * HIT_MARGIN twice, here and in the shift, for 136 units on each side.
	 */
	private void markArea(int startX, int startY, int endX, int endY) {
		int temp;

		if (startX > endX) {
			temp = startX;
			startX = endX;
			endX = temp;
		}

		if (startY > endY) {
			temp = startY;
			startY = endY;
			endY = temp;
		}

		startX -= HIT_MARGIN;
		endX += HIT_MARGIN;
		startY -= HIT_MARGIN;
		endY += HIT_MARGIN;

		/* Mark the cells the ball lies in as needing redrawing */
		startX = startX - HIT_MARGIN >> 8;
		endX = endX + HIT_MARGIN >> 8;
		startY = startY - HIT_MARGIN >> 8;
		endY = endY + HIT_MARGIN >> 8;

		/* Run through all the tiles in the area, */
		for (int y = startY; y <= endY; y++) {

			for (int x = startX; x <= endX; x++) {
				/* Mark the cell as needing redrawing */
				redrawCells[redrawCount++] = x + (y * mapWidth);

				/* Redraw the cursor if it is there */
				if ((cursorX == x) && (cursorY == y))
					dirty |= DIRTY_CURSOR;
			}
		}
	}

	/**
	 * Play starts only from state 2, once a stage is loaded.
	 */
	public void start() {
		if (state == 2) {
			markAllDirty();
			setState(3);
		}
	}

	/**
	 * The box is 8 pixels wider than the text and 8 taller than the font. Blue is drawn first, one
	 * pixel down and right, so the fill leaves only its right and bottom edges showing.
	 */
	private void drawMessage(Graphics ctx) {
		int sw = 8 + font.stringWidth(message);
		int sh = font.getHeight() + MARGIN_SMALL + MARGIN_SMALL;
		int sx = (width - sw) / 2;
		int sy = (height - sh) / 2;

		ctx.setColor(COLOR_BLUE);
		ctx.drawRect(sx + 1, sy + 1, sw, sh);

		ctx.setColor(COLOR_BLACK);
		ctx.fillRect(sx, sy, sw, sh);

		ctx.setColor(COLOR_YELLOW);
		ctx.drawRect(sx, sy, sw, sh);

		ctx.drawString(message, width / 2, sy + sh - MARGIN_SMALL, TEXT_ANCHOR);
	}

	/**
	 * One tick. State 2 does nothing here and waits for start().
	 */
	public void update() {
		String[] names;
		/* State machine */
		switch (state) {
		case 0:
			/* Not done any setting up yet, so set up the game */
			setState(1);
			break;

		case 1:
			/* Set up game, load stage */
			synchronized (lock) {
				// Load the stage
				names = ProgressStore.getWorldNames();

				// world starts at 1, so world 1 uses names[0].
				message = names[world - 1] + " " + level;

				// Show the stage title
				dirty |= DIRTY_TEXT;

				loadStage();
				resetTimer();
			}
			setState(2);
			break;

		case 3:
			/* Do physics for world state */
			this.stateTimer++;
			if (stateTimer % TICKS_PER_TIME_UNIT == 0) {
				addTime(-1);
				if (timeLeft < 0) {
					setState(8);
					this.stateTimer = 0;
					message = "Time Up";
					dirty |= DIRTY_TEXT;
				}
			}
			if (stateTimer % BLINK_FRAMES == 0) {
				// Alternates between the two exit images. moveBall below sets DIRTY_TILES, so the
				// queued cell is drawn.
				exitFrame = (exitFrame + 1) % 2; // two frames

				/* Mark the cell as needing redrawing */
				this.redrawCells[redrawCount++] = cellIndex(this.xExit,
						this.yExit);
			}
			// Move the ball
			moveBall();
			break;

		case 4:
			/* Move the ball out of the level and redraw the screen */
			this.playerX += 10;

			// Level complete, go to next stage
			if ((this.playerX >> 8) >= mapWidth) {
				setState(STATE_NEXT_STAGE);
				this.stateTimer = 0;
				message = "Stage Cleared!";
				this.redrawCells[redrawCount++] = cellIndex(this.xExit,
						this.yExit);
				// Show the text
				dirty |= DIRTY_TILES | DIRTY_TEXT;
			} else {
				dirty |= DIRTY_PLAYER | DIRTY_TILES;
				markArea(playerX, playerY, playerX, playerY);
			}
			break;

		case 5:
			stateTimer++;
			// Current stage lost, start it again
			if (this.stateTimer >= PAUSE_FRAMES) {
				// level is unchanged, so the same stage reloads.
				setState(1); // reload the stage
			}
			break;

		// Aborted and time up also reload the same stage after the pause.
		case 6:
		case 8:
			stateTimer++;
			if (stateTimer >= PAUSE_FRAMES) {
				setState(1);
			}
			break;

		case 7:
			// Lasts 60 updates, the divisor in drawExplosion's frame formula, then pauses in state
			// 5.
			stateTimer++;
			// Explosion if barrel
			if (this.stateTimer >= 60) {
				// Current stage lost
				setState(5);
				this.stateTimer = 0;
				message = "Destroyed!";
				dirty |= DIRTY_TEXT;
			} else {
				dirty |= DIRTY_EXPLOSION;
			}
			// The block is redrawn each tick so each explosion frame lands on fresh tiles.
			this.markPlayerArea();
			dirty |= DIRTY_TILES;
			break;

		case STATE_NEXT_STAGE:
			this.stateTimer++;

			/* Leave the level after idling for 90 frames */
			if (this.stateTimer >= PAUSE_FRAMES) {
				// Level complete, go to next level
				if (level != 4) {
					// Levels run 1 to 4 within a world.
					level++;
				} else {
					// Last stage of the world cleared, move on to the next world
					ProgressStore.unlockWorld(world);
					// Worlds cycle 1 to 7: 7 wraps to 1.
					world = (world % 7) + 1;
					level = 1;
				}

				setState(1); // reset
			}
			break;
		}
	}

	/**
	 * Capped at MAX_TIME but not floored. The ring index is 16 * (60 - timeLeft) / 60: 45 gives 4,
	 * and -1 gives 16, which setRingIndex ignores.
	 */
	private void addTime(int timeToGive) {
		timeLeft += timeToGive;
		if (timeLeft > MAX_TIME)
			timeLeft = MAX_TIME;
		effects.setRingIndex(RING_FRAMES * (MAX_TIME - timeLeft) / MAX_TIME);
	}

	/**
	 * Only play (state 3) can be aborted.
	 */
	public void abort() {
		/* When the game is aborted, */
		if (state == 3) {
			/* Show the aborted message */
			stateTimer = 0;
			message = "Aborted";
			dirty |= DIRTY_TEXT;

			/* Transit to aborting state */
			setState(6);
		}
	}

	public void setListener(ScreenListener instance) {
		listener = instance;
	}

	/**
	 * True when the ball's center is inside the cell or on its border. With playerX 300, cell 1
	 * (center 384) is near and cell 0 (center 128) is not.
	 */
	private boolean isNearPlayer(int mapX, int mapY) {
		int dx = ((mapX << 8) + CELL_CENTER_OFFSET) - playerX;
		int dy = (mapY << 8) + CELL_CENTER_OFFSET - playerY;

		if (dx < 0)
			dx = -dx;

		if (dy < 0)
			dy = -dy;

		/* Within half a tile of the ball on both axes */
		return dx <= CELL_HALF_RANGE && dy <= CELL_HALF_RANGE;
	}

	/**
	 * Queues the 5 by 5 cells around the ball, column by column.
	 */
	private void markPlayerArea() {
		for (int x = (playerX >> 8) - 2; x <= (playerX >> 8) + 2; x++) {
			for (int y = (playerY >> 8) - 2; y <= (playerY >> 8) + 2; y++) {
				/* Mark the cell as needing redrawing */
				redrawCells[redrawCount++] = cellIndex(x, y);

				/* cursor moved nearby, so it needs redrawing */
				if ((cursorX == x) && (cursorY == y))
					dirty |= DIRTY_CURSOR;
			}
		}
	}

	/**
	 * Sets the wall image for the world, then loads /<world name>-<level>.stage.
	 */
	private boolean loadStage() {
		InputStream stageStream = null;

		try {
			/* Load the stage */
			String[] names = ProgressStore.getWorldNames();
			String[] images = ProgressStore.getWorldImages();
			tileImages[TILE_WALL] = Image.createImage(images[world - 1]);
			stageStream = getClass().getResourceAsStream("/" + names[world - 1]+ "-" + level + ".stage");

			/* If there was a problem, show it */
			if (stageStream == null) {
				System.err.println("Stage file not found");
				return false;
			}

			loadLevel(stageStream);

			/* Work out where the level should be drawn on the screen */
			offsetX = (width - (TILE_SIZE * mapWidth)) / 2;
			offsetY = (height - (TILE_SIZE * mapHeight)) / 2;

			stageStream.close();
			// If we made it this far the level was loaded successfully
			return true;

		} catch (IOException e) {
			return false;
		}
	}

	public void markAllDirty() {
		dirty |= DIRTY_CURSOR | DIRTY_PLAYER | DIRTY_CLEAR | DIRTY_ALL;
	}

	/**
	 * Probes HIT_MARGIN ahead in each direction of travel: playerX 420 moving +33 probes 521, tile
	 * 2, while the ball is in tile 1. map is indexed unchecked, so stages must be enclosed by
	 * walls or exits.
	 */
	private void moveBall() {
		int oldTileX = playerX >> 8;
		int oldTileY = playerY >> 8;

		int oldPlayerX = playerX;
		int oldPlayerY = playerY;
		int nextPositionX = playerX + xVel + (xVel < 0 ? -HIT_MARGIN : HIT_MARGIN);
		int nextPositionY = playerY + yVel + (yVel < 0 ? -HIT_MARGIN : HIT_MARGIN);
		// topleft X
		int tileX = nextPositionX >> 8;
		// topleft Y
		int tileY = nextPositionY >> 8;

		/* This is the tile the ball will bounce into next */
		byte tile = map[tileX + (tileY * mapWidth)];

		/* Did the ball move into a new tile this time? */
		if ((oldTileX != tileX) && (oldTileY != tileY)) {
			/* Calculate the tile below and to the side */
			byte tile2 = map[oldTileX + (tileY * mapWidth)];
			// tile2 is the vertical neighbor and tile3 the horizontal one, whichever way the ball
			// moves.
			byte tile3 = map[tileX + (oldTileY * mapWidth)];

			/* Is the new tile a wall or exit? */
			if ((tile == TILE_WALL) || (tile == TILE_EXIT)) {
				boolean ok = false;

				/* Above is a barrier */
				if (tile2 == TILE_WALL || tile2 == TILE_EXIT) {
					yVel = -yVel;
					ok = true;
				}

				/* Side is a barrier */
				if (tile3 == TILE_WALL || tile3 == TILE_EXIT) {
					xVel = -xVel;
					ok = true;
				}

				/* Only a corner is present */
				if (!ok) {
					xVel = -xVel;
					yVel = -yVel;
				}

				/* Stay in the current tile */
				tileX = oldTileX;
				tileY = oldTileY;

				/* Is the player trying to escape diagonally? */
			} else if ((tile2 == TILE_WALL || tile2 == TILE_EXIT)
					&& (tile3 == TILE_WALL || tile3 == TILE_EXIT)) {
				/* Above and next to the ball are both walls, so bounce back */
				xVel = -xVel;
				yVel = -yVel;

				/* Maintain position where the ball started */
				tileX = oldTileX;
				tileY = oldTileY;

				/* No obstruction on the diagonal, so just move */
			} else {
				playerX += xVel;
				playerY += yVel;
			}

		} else if ((oldTileX != tileX)
				&& ((tile == TILE_WALL) || (tile == TILE_EXIT))) {
			/* Did the ball hit a wall horizontally? Bounce appropriately */
			xVel = -xVel;

			/* Retain the current ball position */
			tileX = oldTileX;
			tileY = oldTileY;

		} else if ((oldTileY != tileY)
				&& ((tile == TILE_WALL) || (tile == TILE_EXIT))) {
			/* Did the ball hit a wall vertically? Bounce appropriately */
			yVel = -yVel;

			/* Retain the current ball position */
			tileX = oldTileX;
			tileY = oldTileY;

		} else {
			/* Move the ball as expected */
			playerX += xVel;
			playerY += yVel;
		}

		/* Redraw the ball since it will have moved */
		markArea(playerX, playerY, oldPlayerX, oldPlayerY);

		/* Interact with the map */
		switch (map[tileX + (tileY * mapWidth)]) {
		// Items are taken when the leading edge reaches them, before the center does.
		case TILE_KEY:
			keysLeft--;
			// KEYS LEFT
			if (keysLeft == 0) {
				/* Open the door */
				setTile(xExit, yExit, TILE_DOOR);

				/* Mark the cell as needing redrawing */
				redrawCells[redrawCount++] = cellIndex(xExit, yExit);
			}
			// Clear the square the key was in
			setTile(tileX, tileY, TILE_EMPTY);
			break;

		case TILE_DOOR:
			setState(4);
			break;

		case TILE_BARREL:
			setState(7);
			this.stateTimer = 0;
			setTile(tileX, tileY, TILE_EMPTY);
			break;

		case TILE_FLASK:
			addTime(FLASK_TIME);
			// Clear the square the flask was in
			setTile(tileX, tileY, TILE_EMPTY);
			break;
		}

		dirty |= DIRTY_TILES | DIRTY_PLAYER;
	}

	private void loadImages() throws Exception {
		// The wall slot is filled per world in loadStage, so walls draw nothing until a stage
		// loads.
		tileImages = new Image[7];

		// empty
		tileImages[TILE_EMPTY] = Image.createImage(TILE_SIZE, TILE_SIZE);
		Graphics g = tileImages[TILE_EMPTY].getGraphics();
		g.setColor(COLOR_BLACK);
		g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);

		// load images; the wall image is loaded per stage
		tileImages[TILE_FLASK] = Image.createImage("/flask.png");
		tileImages[TILE_KEY] = Image.createImage("/key.png");
		tileImages[TILE_BARREL] = Image.createImage("/barrel.png");

		// closed exit
		tileImages[TILE_EXIT] = Image.createImage("/door.png");

		/* The open door is drawn animated by the effects */
		tileImages[TILE_DOOR] = null;
		// effects is static, so a new Board replaces the one every instance draws with.
		effects = new Effects();
	}

	/**
	 * Keys act only during play; other codes are ignored.
	 */
	public void handleKey(int keyCode) {
		switch (this.state) {
		/* Handle keypresses in the different states they are valid in */
		case 3:
			switch (keyCode) {
			case KEY_UP:
			case KEY_LEFT:
			case KEY_RIGHT:
			case KEY_DOWN:
				this.moveCursor(keyCode);
				break;

			case KEY_FIRE:
				this.placeWall();
				break;
			}
		}
	}
}
