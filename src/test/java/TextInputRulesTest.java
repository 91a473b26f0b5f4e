/*
 * Drives three text boxes from one script. Type 6 lowercases "Old Text" and cuts it to 5, and Back
 * leaves the text unchanged. A numeric box that cannot hold the text falls back to ANY, and its
 * first command applies the entry. Once the text is "42", the same request gets NUMERIC |
 * NON_PREDICTIVE, and Back there leaves "42" for the message.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class TextInputRulesTest {
    @Test
    public void cancelKeepsTheTextApplyStoresItAndRefusedTextFallsBackToAny() throws Exception {
        // lower case cut to 5, then NUMERIC without prediction (refuses "Old Text"), then the same again
        GameHarness.resources("allscripts1.bin", TextInputTest.textScript("Old Text", 6, 5, 0x102, 10, 0x102, 10));
        GameHarness.start();

        TextBox box = TextInputTest.nextBox(null);
        assertEquals("old t", box.getString());
        assertEquals(TextField.ANY, box.getConstraints());
        InputTest.device().commandAction(new Command("Back", Command.CANCEL, 2), box);
        TextBox numeric = TextInputTest.nextBox(box);
        assertEquals("Old Text", TextInputTest.text());

        assertEquals("Old Text", numeric.getString());
        assertEquals("Old Text", numeric.getTitle());
        assertEquals(TextField.ANY, numeric.getConstraints());
        numeric.setString("42");
        Vector<Command> commands = TextInputTest.commands(numeric);
        InputTest.device().commandAction(commands.get(0), numeric); // the first command, HELP, applies too
        box = TextInputTest.nextBox(numeric);
        assertEquals("42", TextInputTest.text());

        assertEquals(TextField.NUMERIC | TextField.NON_PREDICTIVE, box.getConstraints());
        assertEquals("42", box.getString());
        box.setString("7");
        // Index 2 is Back, as TextInputTest's label check shows, so "7" is dropped.
        InputTest.device().commandAction(TextInputTest.commands(box).get(2), box);
        GameHarness.waitFor("the text shown", () -> "Assertion:\n42".equals(GameUtil.message), 5000);
    }
}
