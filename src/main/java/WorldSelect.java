/*
 * Wraps an implicit List with one entry per world, pairing each name with the image at the same
 * index; screen exposes the list for display and getSelectedIndex reports the chosen row.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class WorldSelect {
	public Displayable screen = null;
	List list = new List("Select World", List.IMPLICIT);

	public void addCommand(Command cmd) {
		list.addCommand(cmd);
	}

	public WorldSelect(String[] names, String[] images) {
		screen = list;
		try {
			for (int i = 0; i < names.length; i++) {
				list.append(names[i], Image.createImage(images[i]));
			}
		} catch (IOException e) {
			// A failed image stops the loop, so later worlds get no entry.
			System.err.println("Worlds: " + e.toString());
		}
	}

	public void setCommandListener(CommandListener listener) {
		list.setCommandListener(listener);
	}

	public int getSelectedIndex() {
		return list.getSelectedIndex();
	}
}
