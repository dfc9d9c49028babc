import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Escape extends MIDlet implements CommandListener, ScreenListener {
	/* UI components */
	ImagePanel splashScreen;
	TextPanel titleScreen;
	HelpScreen infoScreen;
	MenuCanvas mainMenu;
	WorldSelect worldSelect = null;
	GameCanvas game = null;
	Display display;

	/**
	 * Builds every screen up front; the game canvas is made later, when the splash screen
	 * finishes.
	 */
	public Escape() {
		this.display = Display.getDisplay(this);
		/* Create the splash screen */
		splashScreen = new ImagePanel("/netvr_logo.png", 200);
		splashScreen.setCommandListener(this);

		// Use an image for title screens
		titleScreen = new TextPanel("/titleC.png", 4000, "escape!");
		titleScreen.setCommandListener(this);

		/* Create the help screen */
		infoScreen = new HelpScreen();
		infoScreen.addCommand(new Command("Ok", Command.OK, 1));
		infoScreen.setCommandListener(this);

		/* Create the main menu */
		mainMenu = new MenuCanvas();
		mainMenu.setScreenListener(this);
	}

	/**
	 * Handles events from the main menu and the game canvas. Menu items are numbered 0 to 3 in the
	 * order handled here.
	 */
	public void updateCommands(Object source) {
		/* Handle the main menu */
		if (source == mainMenu) {
			switch (mainMenu.selectedItem) {
			case MenuCanvas.ITEM_PLAY:
				// game is set by the time the menu shows, because the menu is only reached after
				// the splash screen has finished.
				display.setCurrent(game);
				game.startGame();
				break;

			case MenuCanvas.ITEM_WORLDS:
				// A new list is built each time so it shows the current world names and images.
				worldSelect = new WorldSelect(ProgressStore.getWorldNames(),
						ProgressStore.getWorldImages());
				worldSelect.addCommand(new Command("Select", Command.SCREEN, 1));
				worldSelect.setCommandListener(this);
				display.setCurrent(worldSelect.screen);
				break;

			case MenuCanvas.ITEM_HELP:
				display.setCurrent(infoScreen.displayable);
				break;

			case MenuCanvas.ITEM_EXIT:
				// notifyDestroyed does not call destroyApp, so it is called first by hand.
				destroyApp(true);
				notifyDestroyed();
				break;
			}

			/* Handle the game */
		} else if (source == game) {
			switch (game.state) {
			case GameCanvas.STATE_ERROR:
				if (game.errorMessage != null)
					showError(game.errorMessage);
				break;

			case GameCanvas.STATE_READY:
				display.setCurrent(mainMenu);
				mainMenu.resetMenu();
				break;

			case GameCanvas.STATE_PAUSED:
				destroyApp(true);
				notifyDestroyed();
				break;
			}
		}
	}

	public void pauseApp() {
		// Stops the game loop as Back does; Play starts it again after the resume.
		if (game != null && game.state == GameCanvas.STATE_PLAYING)
			game.stopLoop();
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	/**
	 * Runs again on every resume, so the splash is shown again each time.
	 */
	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(splashScreen);
		splashScreen.startDelay();
	}

	public void commandAction(Command c, Displayable s) {
		if (s == splashScreen) {
			/* Splash screen finished, start the title screen; the game canvas is kept over resumes */
			if (game == null) {
				game = new GameCanvas();
				game.setScreenListener(this);
			}
			display.setCurrent(titleScreen);
			titleScreen.startDelay();

		} else if (s == infoScreen.displayable) {
			/* Info/help screen finished, go to the menu */
			display.setCurrent(mainMenu);
			mainMenu.resetMenu();

		} else if (s == titleScreen) {
			/* Title text screen finished, go to the menu */
			display.setCurrent(mainMenu);
			mainMenu.resetMenu();
		} else if (worldSelect != null && s == worldSelect.screen) {
			/* World selected, return to the menu */
			game.setWorld(worldSelect.getSelectedIndex() + 1);
			display.setCurrent(mainMenu);
			mainMenu.resetMenu();
			// Cleared so a later command from the old list no longer matches this branch.
			worldSelect = null;
		}
	}

	private void showError(String s) {
		Form errorForm = new Form("Error");
		errorForm.append(s);
		display.setCurrent(errorForm);
		System.err.println("Error: " + s);
	}
}
