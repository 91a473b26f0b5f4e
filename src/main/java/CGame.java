/*
 * Runs the MIDlet and its native text entry. The constructor builds the MainCanvas and stores the
 * singleton in instance, startApp shows that canvas and starts its game thread, and shutdown stops
 * sound before ending the app. openTextInput swaps the screen for a TextBox that edits one of
 * GameUtil's texts, and commandAction writes the result back and returns to the canvas. Only one
 * edit is tracked at a time, through the shared static fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet implements CommandListener {

	/**
	 * Set by initialize during construction. The static helpers shutdown and openTextInput read
	 * it, so they must not run before the MIDlet exists.
	 */
	public static CGame instance;
	public static boolean soundEnabled = true;
	public static boolean initialized = false;
	public static boolean active = true;
	public static SoundPlayer soundPlayer;
	public static boolean running = true;
	private static byte lastKey = -1;
	public static String applyLabel = "Apply";
	public static String cancelLabel = "Cancel";
	public static String inputTitle = "";
	public static boolean interrupted = false;
	static TextField textField;
	static TextBox textBox;
	/**
	 * The textId of openTextInput; commandAction writes the edited string back to this
	 * id.
	 */
	static int inputTarget;
	private static int defaultLength = 100;
	public static int lastX = 0;
	public static int lastY = 0;
	public static int lastFlags = 0;
	public static Display display;
	public static MainCanvas canvas;

	/**
	 * Resolves name against the class of the running MIDlet; getResourceAsStream yields null when
	 * the resource is absent.
	 */
	public InputStream openResource(String name) {
		return instance.getClass().getResourceAsStream(name);
	}

	public CGame() {
		initialize();
	}

	public void initialize() {
		instance = this;
		canvas = new MainCanvas();
		initialized = true;
	}

	public static void ensureSoundPlayer() {
		if (soundPlayer == null) {
			soundPlayer = new SoundPlayer();
		}
	}

	/**
	 * Pauses background music first only when bit 0 of the sound flags is set. It then stops that
	 * music and all other sounds and ends the MIDlet through the static instance.
	 */
	public static void shutdown() {
		if (soundPlayer != null && (soundPlayer.getSoundFlags() & 1) != 0) {
			soundPlayer.pauseBgMusic();
		}
		SoundPlayer.stopBgMusic(0);
		if (soundPlayer != null) {
			soundPlayer.stopAll();
		}
		instance.notifyDestroyed();
	}

	/**
	 * MIDP calls startApp again after each pause, so the canvas is shown again and startGameThread
	 * is called on every resume. A canvas that is still current gets the show event that pauseApp's
	 * hide asks for: setting it current again would send it a show and then a hide notice. An
	 * open text box stays current, so native 11 still ends through commandAction.
	 */
	public void startApp() {
		display = Display.getDisplay(this);
		if (display.getCurrent() == canvas)
			MainCanvas.doShowEvent();
		else if (display.getCurrent() == null)
			display.setCurrent(canvas);
		canvas.startGameThread();
	}

	public void pauseApp() {
		MainCanvas.doHideEvent();
	}

	protected void destroyApp(boolean unconditional) {
	}



	/**
	 * The low byte of type is the input kind and bit 8
	 * is a flag. Kinds 1 to 5 map one-to-one onto the TextField constraints EMAILADDR, NUMERIC,
	 * PHONENUMBER, URL and DECIMAL; any other kind, 6 included, keeps ANY (0).
	 */
	public static void openTextInput(int textId, int maxLength, int type) {
		int mode = 0;
		inputTarget = textId;
		int constraint = TextField.ANY;
		switch (type & 255) {
			case 1: {
				constraint = TextField.EMAILADDR;
				break;
			}
			case 2: {
				constraint = TextField.NUMERIC;
				break;
			}
			case 3: {
				constraint = TextField.PHONENUMBER;
				break;
			}
			case 4: {
				constraint = TextField.URL;
				break;
			}
			case 5: {
				constraint = TextField.DECIMAL;
				break;
			}
		}
		// Bit 8 adds TextField.NON_PREDICTIVE (0x80000); for example, type 0x102 gives NUMERIC
		// with prediction off.
		if ((type & 256) != 0) {
			constraint |= TextField.NON_PREDICTIVE;
		}
		mode = type & 255;
		// The current text is cut to maxLength characters so it never exceeds the box's maximum size,
		// which the TextBox constructor would reject.
		String existing = GameUtil.decodeText(GameUtil.getText(textId));
		if (existing.length() > maxLength) {
			existing = existing.substring(0, maxLength);
		}
		if (mode == 6) {
			existing = existing.toLowerCase();
		}
		String title = GameUtil.decodeText(inputTitle);
		textBox = null;
		try {
			textBox = new TextBox(title, existing, maxLength, constraint);
		}
		catch (Exception e) {
			textBox = null;
		}
		// If the constraint rejects the existing text, the first constructor throws, and this
		// second attempt uses ANY (0) instead.
		if (textBox == null) {
			try {
				textBox = new TextBox(title, existing, maxLength, TextField.ANY);
			}
			catch (Exception e) {
				textBox = null;
			}
		}



		// Mode 6 asks for lower-case Latin input; a device that refuses this hint may throw, and
		// that is ignored.
		try {
			if (textBox != null && mode == 6)
				textBox.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		}
		catch (Exception e) {
		}
		// Two commands labelled applyLabel use types HELP and OK, and one labelled cancelLabel uses
		// CANCEL; commandAction treats only CANCEL as cancel.
		textBox.addCommand(new Command(applyLabel, Command.HELP, 0));
		textBox.addCommand(new Command(applyLabel, Command.OK, 1));
		textBox.addCommand(new Command(cancelLabel, Command.CANCEL, 2));
		textBox.setCommandListener(instance);
		// suspended is raised and eventLockTime moved 3000 ms ahead before the switch; commandAction
		// clears suspended and moves eventLockTime again on return.
		GameUtil.suspended = true;
		GameUtil.eventLockTime = System.currentTimeMillis() + 3000L;
		Display.getDisplay(instance).setCurrent(textBox);
	}

	/**
	 * Any command other than type 3 (Command.CANCEL) stores the text, and textBox takes precedence
	 * over textField. Either way the canvas is shown again, resumeGame is raised and
	 * textInputOpen is cleared.
	 */
	public void commandAction(Command c, Displayable d) {
		String str;
		if (textBox == null && textField == null) {
			return;
		}
		if (c.getCommandType() != Command.CANCEL) {
			if (textBox != null) {
				str = textBox.getString();
			} else {
				str = textField.getString();
			}
			GameUtil.setStringText(inputTarget, str);
		}
		GameUtil.eventLockTime = System.currentTimeMillis() + 3000L;
		GameUtil.suspended = false;
		Display.getDisplay(this).setCurrent(canvas);
		MainCanvas.resumeGame = true;
		GameUtil.textInputOpen = false;
	}
}
