import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless mode and drives it as a player does: keys on the
 * screen on show and the commands that the screens add.
 */
class Phone {
	static Escape start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Escape" });
		waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Escape);
		return (Escape) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	/** Chooses the command with this label among those the screen shows. */
	static void command(Displayable screen, String label) throws InterruptedException {
		for (Object c : commands(screen)) {
			if (((Command) c).getLabel().equals(label)) {
				// Run on the event thread, after the screen changes already queued there.
				boolean[] done = { false };
				display().getDisplay().callSerially(() -> {
					display().commandAction((Command) c, screen);
					done[0] = true;
				});
				waitUntil(() -> done[0]);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	static Vector<?> commands(Displayable screen) {
		try {
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector<?>) m.invoke(screen);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits up to 10 s for the condition, then fails. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}
}
