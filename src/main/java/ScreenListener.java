/**
 * Told when a screen or the board has something to report: the menu a choice, the game canvas a
 * state change, the board a new state.
 */
public interface ScreenListener {
	void updateCommands(Object source);
}
