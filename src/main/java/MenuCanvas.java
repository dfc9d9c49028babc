import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu canvas class
public class MenuCanvas extends Canvas implements CommandListener
{
	// Select
	Command selectCommand = new Command ("Select", Command.SCREEN, 1);

	// Exit
	Command exitCommand = new Command ("Exit", Command.EXIT, 10);

	// Menu selections
	public final static int ITEM_PLAY = 0;
	/**
	 * ACTION_PLAY and ITEM_PLAY share 0, and ITEM_HELP and ITEM_OPTIONS share 2. ITEM_EXIT has no
	 * entry in menuItems.
	 */
	public final static int ACTION_PLAY = 0;
	public final static int ITEM_WORLDS = 1;
	public final static int ITEM_HELP = 2;
	public final static int ITEM_OPTIONS = 2;
	public final static int ITEM_EXIT = 3;
	/**
	 * Keys keep this between 0 and 2. Only the Exit command sets 3.
	 */
	public int selectedItem = ITEM_PLAY;
	
	// Colors
	static int bulletColor = 0x000000;
	/**
	 * Text is drawn in the shadow color one pixel right and down, then in the highlight color on
	 * top.
	 */
	static int shadowColor = 0x0033ff;
	static int highlightColor = 0xffcc00;
	static int dimShadowColor = 0x444444;
	static int dimHighlightColor = 0x7777aa;
	
	// Title and ring images
	Image titleImage = null;
	Image ringImage = null;
	
	// Size
	int canvasWidth = 0;
	int canvasHeight = 0;
	int lineHeight = 0;
	
	// Whether the title still has to be drawn
	boolean needsTitle = true;
	
	// Default font
	Font font = Font.getDefaultFont();
	
	// Entries
	String menuItems[] =
	{
			"Play",
			"Worlds",
			"Help",
	};

	// Listener
	ScreenListener listener = null;

	// Constructor
	public MenuCanvas()
	{
		// Set size
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		
		// Calculate line height
		lineHeight = font.getHeight();
		
		// Add commands
		addCommand(selectCommand);
		addCommand(exitCommand);
		
		// Attach command handler
		this.setCommandListener(this);
	}

	/**
	 * UP from Play wraps to Help, and DOWN from Help wraps to Play. FIRE or 5 reports the
	 * selection to the listener. Every key repaints.
	 */
	public void keyPressed(int key)
	{
		// Get game action
		int action = getGameAction(key);
		
		// Check for game action
		if (action == Canvas.UP || key == KEY_NUM2)
		{
			// Up
			selectedItem = (selectedItem == ITEM_PLAY)? ITEM_HELP : selectedItem - 1;
		}
		else if (action == Canvas.DOWN || key == KEY_NUM8)
		{
			// Down
			selectedItem = (selectedItem == ITEM_HELP)? ITEM_PLAY : selectedItem + 1;
		}
		else if (action == Canvas.FIRE || key == KEY_NUM5)
		{
			// If set
			if (listener != null)
			{
				// Tell parent
				listener.updateCommands(this);
			}
		}
		
		// Repaint
		repaint();
		
		// Control repainting
		serviceRepaints();
	}

	// Paint the screen
	public void paint (Graphics g)
	{
		// Calculate size
		int top = (canvasHeight - (menuItems.length+2) * lineHeight) / 2 - 8;
		// With height 208, three items and a 16 px line: (208 - 5*16)/2 - 8 = 56. "Menu" is at 56
		// and items at 88, 104 and 120.
		int centerX = canvasWidth / 2;
		
        // Check if no title image
        if (titleImage == null)
        {
        	// Catch errors
        	try
        	{
        		// Create image
        		titleImage = Image.createImage("/titleC.png");
        		// Images load on the first paint. If either load fails, both stay null and loading
        		// is tried again on the next paint.
        		ringImage = Image.createImage("/ring-10.png");
        	}
        	catch (IOException e)
        	{
        		// Image load error - empty image
        		titleImage = null;
        		ringImage = null;
        	}
        }
			
		// Check if we need title
		if (needsTitle)
		{
			// Draw title image
			g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

			// Draw menu title
			g.setColor(shadowColor);
			// The title is drawn once after needsTitle is set. Later paints redraw only the items
			// over what is already there.
			g.drawString("Menu", centerX + 1, top + 1,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(highlightColor);
			g.drawString("Menu", centerX, top,
					Graphics.HCENTER | Graphics.TOP);
			
			// Done drawing title
			needsTitle = false;
		}
		
		// Loop through items
		for (int index = 0; index < menuItems.length; index++)
		{
			// Check if selected
			g.setColor((index == selectedItem)? shadowColor : dimShadowColor);
			g.drawString(menuItems[index], centerX + 1, top + (index + 2) * lineHeight + 1,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor((index == selectedItem)? highlightColor : dimHighlightColor);
			g.drawString(menuItems[index], centerX, top + (index + 2) * lineHeight,
					Graphics.HCENTER | Graphics.TOP);
			
			// Get length
			int textWidth = font.stringWidth(menuItems[index]);
			
			// Check if selected
			if (index == selectedItem)
			{
				// Draw ring
				g.drawImage(ringImage, centerX - textWidth / 2 - 10, top + (index + 2) * lineHeight + 3,
						Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				// Draw bullet
				g.setColor(bulletColor);
				// The bullet sits 10 px left of the text start, at the same spot as the ring, so
				// the 6x6 box covers a ring that was drawn earlier.
				g.fillRect(centerX - textWidth / 2 - 10, top + (index + 2) * lineHeight + 3, 6, 6);
			}
		}
	}

	// Set listener
	public void setScreenListener(ScreenListener listener)
	{
		// Save listener
		this.listener = listener;
	}

	/**
	 * Exit sets ITEM_EXIT before notifying. Select reports the current selection unchanged.
	 */
	public void commandAction(Command c, Displayable s)
	{
		// If exit
		if (c == exitCommand)
		{
			// Select 'Exit'
			selectedItem = ITEM_EXIT;
		}
		
		// If set
		if (listener != null)
		{
			// Tell parent
			listener.updateCommands(this);
		}
	}
	
	// Reset menu
	public void resetMenu()
	{
		// Display the title
		needsTitle = true;
		// Redraws the title on the next paint, then removes and re-adds both commands.
		repaint();
		serviceRepaints();
		
		// Re-add commands
		removeCommand(selectCommand);
		removeCommand(exitCommand);
		addCommand(selectCommand);
		addCommand(exitCommand);
	}
}
