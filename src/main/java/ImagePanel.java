import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Shows an image until delayMillis pass or a key is pressed, then sends List.SELECT_COMMAND to the
 * listener. A key pressed before the thread starts waiting does not shorten the wait.
 */
public class ImagePanel extends Canvas implements Runnable
{
	// Listener
	CommandListener listener = null;
	
	// Object to wait on
	Object lock = new Object();
	
	// Image file
	String imagePath = null;
	
	// Time to stay
	int delayMillis = 0;
	
	// Image and size
	int imageWidth = 0;
	int imageHeight = 0;
	/**
	 * Loaded on the first paint. The size stays 0 until then, and also while loading fails.
	 */
	Image image = null;

	public ImagePanel (String imageFile, int delay)
	{
		super();
		// Save values
		imagePath = imageFile;
		// A delay of 0 makes wait block until a key is pressed.
		delayMillis = delay;
	}

	// Paint the panel
	public void paint (Graphics g)
	{
		// Catch errors
		try
		{
			// Check if no image loaded
			if (image == null)
			{
				// Load image
				image = Image.createImage(imagePath);
				
				// Get width and height
				imageWidth = image.getWidth();
				// On IOException the image stays null, so each paint tries loading again.
				imageHeight = image.getHeight();
			}
			
			// Draw image
			g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		catch (IOException e)
		{
			// Ignore
			System.err.println("Panel paint: " + e.toString());
		}
	}
	
	// Key event
	public void keyPressed (int keyCode)
	{
		// Lock
		synchronized (lock)
		{
			// Notify so gets continued later
			lock.notifyAll();
		}
	}

	// Set the command listener
	public void setCommandListener (CommandListener l)
	{
		// Call parent
		super.setCommandListener(l);
		
		// Save listener for later
		listener = l;
	}
	
	// Start the delay
	public void startDelay ()
	{
		// Create new thread
		(new Thread(this)).start();
	}
	
	// Thread for the waiting
	public void run ()
	{
		// Lock
		synchronized (lock)
		{
			// Catch events
			try
			{
				// Wait for delay time or key press
				lock.wait(delayMillis);
			}
			// Sleep events cause error
			catch (InterruptedException e)
			{
				// OK
			}
		}
		
		// If set
		if (listener != null)
		{
			// Tell parent
			listener.commandAction(List.SELECT_COMMAND, this);
		}
	}
}
