/*
 * Exercises Board directly, without the MIDlet's screens. Each test builds a board the way the
 * game canvas does and may swap in a small text map through the private loader. It then drives the
 * board with start, abort, handleKey and ticks counted by hand. Private fields such as positions,
 * the map and the timer are read and written by reflection through Phone, so assertions can check
 * exact cells and exact tick counts. The emulator is started once for the class, before any board
 * is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a Board built as GameCanvas builds it and ticked by hand. */
public class BoardTest {
	static Graphics screen;

	@BeforeClass
	public static void startEmulator() throws Exception {
		Phone.start();
		// A 176 by 176 off-screen image, the same size passed to each Board, gives paint a real
		// Graphics, so every tick also runs the drawing code.
		screen = Image.createImage(176, 176).getGraphics();
	}

	/** A board with Pop 1 loaded, as Play leaves it; a stage given here replaces its map. */
	private Board board(String stage) throws Exception {
		Board board = new Board(176, 176);
		// Two update-and-paint ticks bring the fresh board to state 2, the state the tests start
		// from.
		tick(board, 2);
		if (stage != null) {
			// loadLevel is private, so it is called by reflection. The stage text is one map row
			// per line, which is why the tests index map as y times row width plus x.
			Method load = Board.class.getDeclaredMethod("loadLevel", InputStream.class);
			load.setAccessible(true);
			load.invoke(board, new ByteArrayInputStream(stage.getBytes()));
		}
		return board;
	}

	/** Ticks as the game loop does, painting each frame. */
	private void tick(Board board, int ticks) {
		for (int i = 0; i < ticks; i++) {
			board.update();
			board.paint(screen);
		}
	}

	private int tickUntilStateLeaves(Board board, int state) {
		int ticks = 0;
		// The 3000-tick ceiling ends the loop if a state never changes. The returned count lets
		// tests assert exact durations.
		while (board.state == state && ticks < 3000) {
			tick(board, 1);
			ticks++;
		}
		return ticks;
	}

	private static int at(Board board, String name) throws Exception {
		// Reads a private int field through Phone and unboxes it.
		return (Integer) Phone.get(board, name);
	}

	@Test
	public void ballBouncesOffWallsAndTheClosedExit() throws Exception {
		// The exit in the right border must act as a wall here, so the ball's cell stays within
		// columns 1 to 5 and rows 1 to 2 for all 300 ticks.
		Board board = board("#######\n#  R  #\n#     E\n#######\n");
		board.start();
		boolean turnedX = false, turnedY = false;
		for (int i = 0; i < 300; i++) {
			tick(board, 1);
			assertEquals(3, board.state);
			// Positions are fixed point with 8 fraction bits, so shifting by 8 gives the cell;
			// 2176 becomes 8.
			int x = at(board, "playerX") >> 8, y = at(board, "playerY") >> 8;
			assertTrue(x >= 1 && x <= 5 && y >= 1 && y <= 2);
			// A negative velocity on each axis at some tick shows the ball has bounced both
			// horizontally and vertically.
			turnedX |= at(board, "xVel") < 0;
			turnedY |= at(board, "yVel") < 0;
		}
		assertTrue(turnedX && turnedY);
	}

	@Test
	public void wallsGoOnlyOnEmptyCellsAwayFromTheBallAndOnlyInPlay() throws Exception {
		// The row width is 6, so map[6 + 1] is the ball's cell (1,1), map[6 + 3] the key at (3,1)
		// and map[12 + 3] the empty cell (3,2).
		Board board = board("######\n#R K #\n#C   #\n######\n");
		byte[] map = (byte[]) Phone.get(board, "map");
		// Fire before start must leave the map unchanged.
		board.handleKey(Board.KEY_FIRE);
		assertEquals(Board.TILE_EMPTY, map[6 + 1]);
		board.start();
		board.handleKey(Board.KEY_UP);
		board.handleKey(Board.KEY_FIRE);
		assertEquals("the ball's cell", Board.TILE_EMPTY, map[6 + 1]);
		board.handleKey(Board.KEY_UP);
		board.handleKey(Board.KEY_RIGHT);
		board.handleKey(Board.KEY_RIGHT);
		board.handleKey(Board.KEY_FIRE);
		assertEquals(Board.TILE_KEY, map[6 + 3]);
		assertEquals(3, at(board, "cursorX"));
		assertEquals("the cursor stays on the map", 0, at(board, "cursorY"));
		// From row 0, two DOWN presses bring the cursor to (3,2), the empty cell that the final
		// fire turns into a wall.
		board.handleKey(Board.KEY_DOWN);
		board.handleKey(Board.KEY_DOWN);
		board.handleKey(Board.KEY_FIRE);
		assertEquals(Board.TILE_WALL, map[12 + 3]);
	}

	@Test
	public void lastKeyOpensTheDoorAndTheBallLeavesTheStage() throws Exception {
		// Two keys sit at (2,1) and (3,2), and the exit at (5,2) is index 12 + 5. The exit tile
		// must stay an exit until keysLeft reaches zero.
		Board board = board("######\n#RK  #\n#  K E\n######\n");
		byte[] map = (byte[]) Phone.get(board, "map");
		board.start();
		for (int left = 2; left > 0; left--) {
			assertEquals(Board.TILE_EXIT, map[12 + 5]);
			// The ball gets up to 300 ticks to collect the next key; the assertion after the loop
			// fails if it never does.
			for (int i = 0; i < 300 && at(board, "keysLeft") == left; i++)
				tick(board, 1);
			assertEquals(left - 1, at(board, "keysLeft"));
		}
		assertEquals(Board.TILE_DOOR, map[12 + 5]);
		// Once the door opens, the ball leaves through it: play gives way to state 4, which then
		// gives way to the next-stage state.
		tickUntilStateLeaves(board, 3);
		assertEquals(4, board.state);
		tickUntilStateLeaves(board, 4);
		assertEquals(Board.STATE_NEXT_STAGE, board.state);
		assertEquals("Stage Cleared!", Phone.get(board, "message"));
	}

	@Test
	public void flaskGivesTimeBackUpToTheCapAndTheRingFollows() throws Exception {
		Board board = board("#####\n#R  #\n# F #\n#  F#\n#####\n");
		board.start();
		// Starting at 30, the first flask adds 15 to reach 45. Starting at 50, the second is cut
		// to 60, so 60 is the cap.
		Phone.set(board, "timeLeft", 30);
		tick(board, 8);
		assertEquals(45, at(board, "timeLeft"));
		Effects effects = (Effects) Phone.get(board, "effects");
		// Here 16 * 15 / 60 is 4, and the ring index is back to 0 once the time is at the cap.
		assertEquals(16 * 15 / 60, Phone.get(effects, "ringIndex"));
		Phone.set(board, "timeLeft", 50);
		tick(board, 8);
		assertEquals(60, at(board, "timeLeft"));
		assertEquals(0, Phone.get(effects, "ringIndex"));
	}

	@Test
	public void barrelTimeUpAndAbortEachReloadTheStage() throws Exception {
		// The barrel at (2,2) ends play in state 7, which lasts exactly 60 ticks before the board
		// shows Destroyed!.
		Board barrel = board("######\n#R   #\n# B  #\n#    #\n######\n");
		barrel.start();
		tickUntilStateLeaves(barrel, 3);
		assertEquals(7, barrel.state);
		assertEquals(60, tickUntilStateLeaves(barrel, 7));
		assertEquals("Destroyed!", Phone.get(barrel, "message"));

		Board late = board("#####\n#R  #\n#   #\n#####\n");
		late.start();
		// With nothing to collect, the ball roams until the timer runs out, 61 * 30 = 1830 ticks
		// after start.
		assertEquals(61 * 30, tickUntilStateLeaves(late, 3));
		assertEquals("Time Up", Phone.get(late, "message"));

		Board stopped = board(null);
		// abort before start must leave the board in state 2.
		stopped.abort();
		assertEquals("only play is aborted", 2, stopped.state);
		stopped.start();
		stopped.abort();
		assertEquals("Aborted", Phone.get(stopped, "message"));

		// Each ending state lasts 90 ticks. One more tick reloads Pop 1 from its own data, 11
		// columns wide, in place of the test map.
		for (Board board : new Board[] { barrel, late, stopped }) {
			assertEquals(90, tickUntilStateLeaves(board, board.state));
			tick(board, 1);
			assertEquals(2, board.state);
			assertEquals("Pop 1", Phone.get(board, "message"));
			assertEquals(11, at(board, "mapWidth"));
		}
	}

	@Test
	public void clearedStageLeadsToTheNextLevelThenTheNextWorld() throws Exception {
		// Pop 1 as shipped is cleared by the ball alone, with no walls placed.
		Board board = board(null);
		board.start();
		tickUntilStateLeaves(board, 3);
		tickUntilStateLeaves(board, 4);
		assertEquals("Stage Cleared!", Phone.get(board, "message"));
		tickUntilStateLeaves(board, Board.STATE_NEXT_STAGE);
		tick(board, 1);
		assertEquals("Pop 2", Phone.get(board, "message"));

		// Forcing level 4 and the next-stage state makes the next advance leave the world. After
		// 91 ticks Pop is followed by Aqua, and a second world is unlocked.
		Phone.set(board, "level", 4);
		board.state = Board.STATE_NEXT_STAGE;
		tick(board, 91);
		assertEquals("Aqua 1", Phone.get(board, "message"));
		assertEquals(2, ProgressStore.getWorldNames().length);

		for (int world = 2; world < 7; world++)
			ProgressStore.unlockWorld(world);
		// With world 7 set and every world unlocked, finishing its level 4 wraps round to Pop 1,
		// and the count stays at 7.
		board.setWorld(7);
		Phone.set(board, "level", 4);
		board.state = Board.STATE_NEXT_STAGE;
		tick(board, 91);
		assertEquals("Pop 1", Phone.get(board, "message"));
		assertEquals(7, ProgressStore.getWorldNames().length);
	}
}
