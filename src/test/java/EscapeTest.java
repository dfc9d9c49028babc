/*
 * Runs the whole MIDlet in the headless emulator once for the class and plays it through keys and
 * screen commands, as a player would. All tests share that one running game, so each begins at the
 * main menu and must leave it there. The test names sort into the order the tests run, and the
 * exit test sorts last because it ends the MIDlet. Helpers walk the menu, start a stage and wait
 * for the board's state. The board and its private fields are reached by reflection to check what
 * the screens cannot show.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job, played through the running MIDlet as a player plays it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EscapeTest {
	static Escape escape;
	/**
	 * Holds the screens in the order they are first shown; j01 expects exactly splash, title and
	 * main menu.
	 */
	static final List<Displayable> shown = new ArrayList<Displayable>();

	@BeforeClass
	public static void startGame() throws Exception {
		escape = Phone.start();
		// Notes each screen as it shows; a key cuts the title short.
		Phone.waitUntil(() -> {
			Displayable d = Phone.current();
			if (d != null && !shown.contains(d)) {
				shown.add(d);
				if (d == escape.titleScreen)
					Phone.key(Canvas.KEY_NUM0);
			}
			return d == escape.mainMenu;
		});
	}

	@Before
	public void atMenu() throws Exception {
		// Every test ends by going back to the main menu through Back, Ok or setCurrent, and this
		// wait keeps the next test from starting early.
		Phone.waitUntil(() -> Phone.current() == escape.mainMenu);
	}

	private void choose(int item) throws Exception {
		MenuCanvas menu = escape.mainMenu;
		// Each DOWN waits for the selection to move before the next press, because keys are
		// handled on the emulator's event thread. The loop relies on DOWN wrapping round so that
		// any item is reached.
		while (menu.selectedItem != item) {
			int was = menu.selectedItem;
			Phone.key(menu.getKeyCode(Canvas.DOWN));
			Phone.waitUntil(() -> menu.selectedItem != was);
		}
		Phone.key(menu.getKeyCode(Canvas.FIRE));
	}

	private Board play() throws Exception {
		choose(MenuCanvas.ITEM_PLAY);
		Phone.waitUntil(() -> Phone.current() == escape.game);
		Board board = (Board) Phone.get(escape.game, "board");
		// State 2 or higher means the stage is loaded; a board resumed mid-play is already in 3.
		Phone.waitUntil(() -> board.state >= 2);
		return board;
	}

	private Board playing() throws Exception {
		Board board = play();
		// Start is pressed only from state 2, and the wait for 3 confirms that play has begun.
		Phone.waitUntil(() -> board.state == 2);
		Phone.command(escape.game, "Start");
		Phone.waitUntil(() -> board.state == 3);
		return board;
	}

	private static String labels(Displayable screen) {
		List<String> labels = new ArrayList<String>();
		for (Object c : Phone.commands(screen))
			labels.add(((Command) c).getLabel());
		// List.toString gives the bracketed, comma-separated form that j04 compares, such as
		// [Start, Back].
		return labels.toString();
	}

	@Test
	public void j01SplashThenTitleThenMenu() {
		assertEquals(3, shown.size());
		assertEquals(escape.splashScreen, shown.get(0));
		assertEquals(escape.titleScreen, shown.get(1));
	}

	@Test
	public void j02MenuMovesWithWrapAroundAndChooses() throws Exception {
		MenuCanvas menu = escape.mainMenu;
		// Starting from item 0 of three, UP wraps to 2, 8 wraps to 0, DOWN goes to 1, then 2 goes
		// to 0 and wraps to 2. So 8 moves down and 2 moves up, and Select on item 2 opens the info
		// screen.
		int[][] moves = { { menu.getKeyCode(Canvas.UP), 2 }, { Canvas.KEY_NUM8, 0 },
				{ menu.getKeyCode(Canvas.DOWN), 1 }, { Canvas.KEY_NUM2, 0 }, { Canvas.KEY_NUM2, 2 } };
		for (int[] move : moves) {
			Phone.key(move[0]);
			Phone.waitUntil(() -> menu.selectedItem == move[1]);
		}
		Phone.command(menu, "Select");
		Phone.waitUntil(() -> Phone.current() == escape.infoScreen.displayable);
		Phone.command(Phone.current(), "Ok");
	}

	@Test
	public void j03HelpFormAndOkBackToMenu() throws Exception {
		choose(MenuCanvas.ITEM_HELP);
		Phone.waitUntil(() -> Phone.current() instanceof Form);
		assertEquals("escape! Help", Phone.current().getTitle());
		Phone.command(Phone.current(), "Ok");
		Phone.waitUntil(() -> Phone.current() == escape.mainMenu);
	}

	@Test
	public void j04PlayLoadsTheStageWithItsTitle() throws Exception {
		Board board = play();
		Phone.waitUntil(() -> board.state == 2);
		assertEquals("Pop 1", Phone.get(board, "message"));
		assertEquals(11, Phone.get(board, "mapWidth"));
		Phone.waitUntil(() -> labels(escape.game).equals("[Start, Back]"));
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j05StartMovesTheBallAndStopReloads() throws Exception {
		Board board = playing();
		int x = (Integer) Phone.get(board, "playerX");
		// Any change of playerX shows the game loop is moving the ball.
		Phone.waitUntil(() -> (Integer) Phone.get(board, "playerX") != x);
		Phone.command(escape.game, "Stop");
		assertEquals(6, board.state);
		assertEquals("Aborted", Phone.get(board, "message"));
		Phone.waitUntil(() -> board.state == 2);
		// Stop reloads the stage and puts the ball back at its start: 8 * 256 + 128 = 2176, which
		// is column 8 plus half a cell in 8-bit fixed point.
		assertEquals(8 * 256 + 128, Phone.get(board, "playerX"));
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j06CursorMovesAndFireSetsAWall() throws Exception {
		Board board = playing();
		// Pop 1 has its cursor at 5,4 with a wall to its right.
		Phone.key(escape.game.getKeyCode(Canvas.LEFT));
		Phone.key(Canvas.KEY_NUM8);
		Phone.key(Canvas.KEY_NUM5);
		byte[] map = (byte[]) Phone.get(board, "map");
		Phone.waitUntil(() -> map[5 * 11 + 4] == Board.TILE_WALL);
		assertEquals(4, Phone.get(board, "cursorX"));
		assertEquals(5, Phone.get(board, "cursorY"));
		Phone.command(escape.game, "Stop");
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j09WorldChosenFromTheListIsPlayedNext() throws Exception {
		// Unlocking world 1 makes the list hold two worlds, so entry 1 is Aqua with its icon.
		ProgressStore.unlockWorld(1);
		choose(MenuCanvas.ITEM_WORLDS);
		Phone.waitUntil(() -> Phone.current() instanceof javax.microedition.lcdui.List);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Phone.current();
		assertEquals(2, list.size());
		assertEquals("Aqua", list.getString(1));
		assertNotNull(list.getImage(1));
		list.setSelectedIndex(1, true);
		Phone.command(list, "Select");
		Board board = play();
		Phone.waitUntil(() -> board.state == 2);
		assertEquals("Aqua 1", Phone.get(board, "message"));
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j11BackStopsTheLoopAndPlayGoesOn() throws Exception {
		Board board = playing();
		// Back mid-play must stop the loop, so playerX stays the same over 100 ms while the board
		// keeps state 3.
		Phone.command(escape.game, "Back");
		Phone.waitUntil(() -> Phone.current() == escape.mainMenu);
		assertEquals(GameCanvas.STATE_READY, escape.game.state);
		Thread.sleep(50);
		Object x = Phone.get(board, "playerX");
		Thread.sleep(100);
		assertEquals(x, Phone.get(board, "playerX"));
		// Play again resumes the same board in play rather than reloading it, and the ball moves
		// again.
		play();
		assertEquals(3, board.state);
		Phone.waitUntil(() -> !Phone.get(board, "playerX").equals(x));
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j11PauseStopsTheLoopAndPlayAfterTheResumeGoesOn() throws Exception {
		Board board = play();
		// Pausing through the emulator stops the canvas. startApp returns to the main menu, and
		// Play then gives back the same board with the canvas playing.
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(GameCanvas.STATE_READY, escape.game.state);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitUntil(() -> Phone.current() == escape.mainMenu);
		assertSame(board, play());
		assertEquals(GameCanvas.STATE_PLAYING, escape.game.state);
		Phone.command(escape.game, "Back");
	}

	@Test
	public void j13ErrorInTheGameShowsTheErrorForm() throws Exception {
		// showError is private, so it is invoked directly with a message. The test then puts the
		// menu back itself so that the next test's wait succeeds.
		Method showError = GameCanvas.class.getDeclaredMethod("showError", String.class);
		showError.setAccessible(true);
		showError.invoke(escape.game, "out of memory");
		Phone.waitUntil(() -> Phone.current() instanceof Form);
		assertEquals("Error", Phone.current().getTitle());
		Phone.display().setCurrent(escape.mainMenu);
	}

	@Test
	public void lastExitEndsTheMidlet() throws Exception {
		// This test runs last by name order, because Exit ends the MIDlet that every other test
		// uses.
		Phone.command(escape.mainMenu, "Exit");
		Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != escape);
		assertNotEquals(escape, MIDletBridge.getCurrentMIDlet());
	}
}
