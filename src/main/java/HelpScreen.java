/*
 * Builds a help screen as a form holding fixed instruction text, created once in the constructor.
 * Callers attach commands and a command listener through methods that pass them straight to that
 * form, and show it through getDisplayable or the public displayable field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Help screen class - uses Form
public class HelpScreen
{
	Form form;
   public Displayable displayable = null;

   public void addCommand (Command command)
   {
      // Commands go straight onto the form, so they show on the same screen the help text is on.
      form.addCommand(command);
   }

	// Constructor
	public HelpScreen()
	{
		// Create form
		form = new Form ("escape! Help");
		// Points the public field at the same form getDisplayable returns, so either one gives the
		// shown screen.
		displayable = form;

		// Set text
		form.append("Guide the ring to the exit of each stage.\n\n" +
			"If you manage, you move on to the next stage. If you fail, you have to try again.\n\n" +
			"Collect all the keys and the exit door will open.\n\n" +
			"Each stage has a time limit. The ring color changes to red before the time limit is reached. Green flasks extend your time.\n\n" +
         "Avoid hitting barrels and don't get trapped!\n\n" +
			"Use the directional cross or the buttons 2, 4, 6, and 8 to navigate. " +
			"Press the call or the 5 button to set walls.\n\n" +
			"There are seven worlds. Each world has 4 stages. After completing all 4 stages of a world, " +
			"you get access to a new world. Once you have completed a world, you can go back to it at any time.\n\n");
	}

	// Return displayable object
	public Displayable getDisplayable()
	{
		// Return
		return form;
	}

   /**
    * The listener receives the commands added through addCommand.
    */
   public void setCommandListener (CommandListener listener)
   {
      form.setCommandListener(listener);
   }
}
