import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the game loop on its own thread. It forwards keys and commands to the board,
 * and the board reports back through updateCommands.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, ScreenListener {

	public void setWorld (int world)
	{
		// Passes the value straight to the board whatever the current state is.
		board.setWorld(world);
	}
	
	// Board
	private Board board;
	
	// States
	public final static int STATE_READY = 1;
	/**
	 * These canvas states are separate from board.state, which this class compares against the
	 * board's numbers.
	 */
	public final static int STATE_PLAYING = 3;
	public final static int STATE_PAUSED = 5;
	public final static int STATE_FINISHED = 7;
	public final static int STATE_ERROR = 11;

	// Current state
	public int state = STATE_READY;
	// Saved state
	private int savedState = STATE_PLAYING;

	// Error
	public String errorMessage = null;
	
	// No frame currently
	private final static int STATE_NONE = 0;

	// Interval in milliseconds between frames
	private final static int FRAME_DELAY_MS = 30;

	// Listener for commands
	private ScreenListener screenListener = null;

	// Width
	private int canvasWidth;

	// Height
	private int canvasHeight;
	
	// Back command
	private Command backCommand = new Command ("Back", Command.BACK, 10);
	private Command startCommand = new Command ("Start", Command.SCREEN, 1);
	private Command stopCommand = new Command ("Stop", Command.SCREEN, 1);
	private Command blankCommand = new Command (" ", Command.SCREEN, 1);
	/**
	 * showOnlyCommand removes every entry here except the one it shows. backCommand is not listed,
	 * so it stays on screen.
	 */
	private Command commands[] = 
	{
			blankCommand,
			startCommand,
			stopCommand
	};
	
	// Constructor
	public GameCanvas ()
	{
		// Any failure here goes to showError. No screen listener can be set yet, so only the
		// message and STATE_ERROR are recorded.
		try
		{
			// Add the back and blank commands
			addCommand(backCommand);
			// The blank command takes up the slot that Start and Stop later swap into.
			addCommand(blankCommand);

			// Add the back button function
			setCommandListener(this);

			// Get width
			canvasWidth = getWidth();

			// Get height
			canvasHeight = getHeight();
			
			// Create board
			board = new Board (canvasWidth, canvasHeight);
			// The board reports its state changes back through updateCommands on this canvas.
			board.setListener(this);
		}
		catch (Exception e)
		{
			// Show the error
			showError(e.toString());
		}
	}
	
	// Update for Board
    public void updateCommands (Object source)
    {
    	// Repaint for board states that need it
    	switch (board.state)
    	{
    		// These board states repaint synchronously, so the screen is current before the
    		// command below changes.
    		case 2:
    		case 3:
    		case 5:
    		case 6:
    		case 8:
    		case Board.STATE_NEXT_STAGE:
    			repaint();
    			serviceRepaints();
    			break;
    			
    		default:
    			break;
    	}
    			
    	// Show the command that fits the board state
    	switch (board.state)
    	{
    		// State 2 shows only Start, 3 only Stop, and 5, 6, 8 and 9 the blank placeholder. Any
    		// other state keeps the current commands.
    		case 2:
    			showOnlyCommand(startCommand);
    			break;
    		case 3:
    			showOnlyCommand(stopCommand);
    			break;
    		
    		case 5:
    		case 6:
    		case 8:
    		case Board.STATE_NEXT_STAGE:
    			showOnlyCommand(blankCommand);
    			break;
    		
			default:
				break;
    	}
    }

	// Key pressed event
	public void keyPressed (int keyCode)
	{
		// Get mapped game action
		int gameAction = getGameAction(keyCode);

		// Switch current state
		switch (state)
		{

		case STATE_PAUSED:

			// No keys when paused
			break;

		case STATE_PLAYING:
		case STATE_FINISHED:

			// Mappings for some keys
			switch (keyCode)
			{
			// Keypad digits override getGameAction, so 2/4/6/8/5 act like the directional keys and
			// fire on any device.
			case KEY_NUM2:
				gameAction = Canvas.UP;
				break;
			case KEY_NUM4:
				gameAction = Canvas.LEFT;
				break;
			case KEY_NUM6:
				gameAction = Canvas.RIGHT;
				break;
			case KEY_NUM8:
				gameAction = Canvas.DOWN;
				break;
			case KEY_NUM5:
				gameAction = Canvas.FIRE;
				break;
			}

			// Lock board and handle key press
			synchronized (board)
			{
				// Locks the same monitor that run waits on and stopLoop notifies.
				board.handleKey(gameAction);
			}
			break;
			
		case STATE_READY:

			// Ignore
			break;

		}
	}
	
	// Paint the board
	public void paint (Graphics g)
	{
		// Switch state
		switch (state)
		{
		// Only these states draw, so in READY, PAUSED or ERROR the canvas is not painted.
		case STATE_PLAYING:
		case STATE_FINISHED:
			
			// Draw board
			board.paint(g);
			break;
		
		case STATE_READY:
			
			// Ignore
			break;
		}
	}

	// Start the game
	public void startGame ()
	{
		// Check state
		if (state == STATE_READY)
		{
			// Mark all dirty
			board.markAllDirty();
			
			// Start updating and repainting
			state = savedState;

			// Catch exceptions
			try
			{
				// Create new thread
				Thread t = new Thread(this);

				// Start thread
				t.start();
			}
			// Occurs with limited heap
			catch (Error e1)
			{
				// Show the error
				showError(e1.getMessage());
			}
			// Exception
			catch (Exception e)
			{
				// Show the error
				showError(e.toString());
			}
		}
	}

	public void setScreenListener (ScreenListener listener)
	{
		// Update listener
		this.screenListener = listener;
	}

	// Handle commands
	public void commandAction (Command c, Displayable s)
	{
		// Stop game
		if (c == backCommand)
		{
			// Make sure the game is stopped
			stopLoop();

			// If there is a listener
			if (screenListener != null)
			{
				// Callback to indicate screen update
				screenListener.updateCommands(this);
			}
		}
		else if (c == startCommand)
		{
			// Start and Stop only reach the board. This canvas changes its own state only in
			// stopLoop, run and showError.
			board.start();
		}
		else if (c == stopCommand)
		{
			board.abort();
		}
	}

	// Stop the game loop
	public void stopLoop ()
	{
		// Save current state
		savedState = state;

		// Switch to ready state
		state = STATE_READY; // game loop will exit

		// Lock board
		synchronized (board)
		{
			// Notify so the thread immediately stops
			board.notifyAll();
		}
	}
	
	// Game loop
	public void run ()
	{
		// While running
		while (state == STATE_PLAYING)
		{
			// Get current time
			long currentTime = System.currentTimeMillis();

			// The value is overwritten before the wait. A 12 ms frame waits 18 ms, and a 40 ms
			// frame gives -10, which is raised to 2 ms. stopLoop's notifyAll can end the wait
			// early.
			long remainTime = FRAME_DELAY_MS;

			// Update board
			board.update();
			
			// Board state STATE_GAME_OVER ends the game
			if (board.state == Board.STATE_GAME_OVER)
			{
				// FINISHED also ends the loop, which runs only while PLAYING. This last frame is
				// still painted.
				state = STATE_FINISHED;
			}

			// Paint it
			repaint();

			// Make sure repaint is serviced
			serviceRepaints();

			// Catch exceptions
			try
			{
				// Get remaining time
				remainTime = FRAME_DELAY_MS - (System.currentTimeMillis() - currentTime);
				
				// Lock board
				synchronized (board)
				{
					// Wait for time to next turn
					board.wait((remainTime < 2) ? 2 : remainTime);
				}
			}
			catch (InterruptedException e)
			{
				// OK
			}
			catch (Exception e)
			{
				// OK
			}
		}
	}
	
    // Make only one command visible
    private void showOnlyCommand (Command command)
    {
    	// Loop through all commands
    	for (int i = 0; i < commands.length; i++)
    	{
    		// Check if not the right command
    		if (command != commands[i])
    		{
    			try
    			{
    				// Remove command
    				removeCommand(commands[i]);
    			}
    			catch (Exception e)
    			{
    				// Ignore
    			}
    		}
    	}

		// Add the command
		addCommand(command);
    }
	
	// Display message
	private void showError (String message)
	{
		// The message and STATE_ERROR are recorded before the listener is told, so it sees the
		// error. The message may be null when it comes from getMessage.
		System.err.println("Canvas Error: " + message);
		
		// Save message
		errorMessage = message;
		
		// Set state
		state = STATE_ERROR;

		// If there is a listener
		if (screenListener != null)
		{
			// Callback to indicate screen update
			screenListener.updateCommands(this);
		}
	}
}
