/*
 * Checks that a script's text-input request shows a TextBox holding the root's text, keeps the
 * script waiting and the game suspended, and survives a pause and resume. On OK it must write the
 * entered text back and return to the canvas. textScript builds the script, and nextBox, commands
 * and text() read the box, its commands and the root's text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TextInputTest {
    /**
     * The root object's text starts as initial; native 25 names the commands "OK" and "Back". The
     * root thread then calls native 11 (the root's text, maximum length, input type) for each
     * pair of typeAndMax and at last native 3, which shows "Assertion:\n" and the text.
     */
    static byte[] textScript(String initial, int... typeAndMax) {
        ScriptImage s = new ScriptImage();
        int newText = s.nativeProc(210), setText = s.nativeProc(216), label = s.nativeProc(25);
        int input = s.nativeProc(11), assertion = s.nativeProc(3), thread = s.nativeProc(36);
        int first = s.string(initial), ok = s.string("OK"), back = s.string("Back");
        int run = s.proc(s.here(), 0, 0);
        for (int i = 0; i < typeAndMax.length; i += 2)
            s.push(typeAndMax[i]).push(typeAndMax[i + 1]).op8(60, -4).op8(60, -4).call(input); // title: the root's text
        s.op8(60, -4).call(assertion).op(250);
        // Only root's type has a proc, run; other is a plain object whose text labels the
        // commands.
        int root = s.type(0, ScriptImage.OBJECT_SIZE, run), other = s.type(0, ScriptImage.OBJECT_SIZE);
        s.startup().op8(120, root).op8(60, 0).push(1).call(newText).op8(60, 0).push(first).call(setText);
        s.op8(120, other).op8(73, 5).op8(70, 5).push(1).call(newText);
        // One text object is reused: it is set to "OK" and passed to native 25 with 0, then set to
        // "Back" and passed with 1.
        s.op8(70, 5).push(ok).call(setText).push(0).op8(70, 5).call(label);
        s.op8(70, 5).push(back).call(setText).push(1).op8(70, 5).call(label);
        s.op8(60, 0).push(0).push(64).call(thread).op(210).op(250);
        return s.bytes();
    }

    /** Waits for a text box other than the previous one to be shown, and returns it. */
    static TextBox nextBox(TextBox previous) {
        Display display = Display.getDisplay(CGame.instance);
        // Both conditions are needed: textBox can change before the display shows it, and a
        // repeated request must not return the old box.
        GameHarness.waitFor("a text box", () -> CGame.textBox != previous && display.getCurrent() == CGame.textBox, 5000);
        return CGame.textBox;
    }

    /** The commands of a displayable (Displayable.getCommands is MicroEmulator's, package private). */
    @SuppressWarnings("unchecked")
    static Vector<Command> commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(d);
    }

    static String text() {
        return GameUtil.getText(-BlockAllocator.heap[BlockAllocator.blockStart[InputRecorder.rootObjectId] + InputRecorder.symbolIds[14]]);
    }

    @Test
    public void enteredTextComesBackIntoTheScriptAndIsShown() throws Exception {
        GameHarness.resources("allscripts1.bin", textScript("old", 0, 20));
        GameHarness.start();
        TextBox box = nextBox(null);
        assertEquals("old", box.getString());
        assertEquals("old", box.getTitle());
        Vector<Command> commands = commands(box);
        // Commands 1 and 2 carry the script's labels with MIDP's Command.OK (4) and Command.CANCEL
        // (3); command 0 comes before them.
        assertEquals("OK 4 Back 3", commands.get(1).getLabel() + " " + commands.get(1).getCommandType() + " "
                + commands.get(2).getLabel() + " " + commands.get(2).getCommandType());
        assertTrue(GameUtil.suspended);
        assertTrue("script waits", GameUtil.textInputOpen);
        GameHarness.waitFor("the first frames after the box skipped", () -> MainCanvas.skipUntilFrame == MainCanvas.frameNo + 2, 5000);

        // A pause and resume must leave the box current and send no hide event, which the final
        // asserts check.
        MIDletBridge.getMIDletAccess().pauseApp(); // the window minimised, then restored
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(300);
        assertTrue("the box stays up", Display.getDisplay(CGame.instance).getCurrent() == box);
        box.setString("new text");
        // Command 1 is OK, which stores the box's string as the root's text and lets the thread
        // reach native 3.
        InputTest.device().commandAction(commands.get(1), box);
        GameHarness.waitFor("the text shown", () -> "Assertion:\nnew text".equals(GameUtil.message), 5000);
        assertEquals("new text", text());
        assertFalse(GameUtil.suspended);
        assertTrue(Display.getDisplay(CGame.instance).getCurrent() == CGame.canvas);
        assertTrue("no hide event while the box was up", CGame.active && !MainCanvas.isHidden);
        GameHarness.waitFor("white text on the screen", () -> GameHarness.count(GameHarness.screen(), 0xFFFFFF) > 0, 5000);
    }
}
