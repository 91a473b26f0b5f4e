/*
 * Queues one record of each command kind for object 7, then decodes the buffer to check which
 * records each pruneCommands flag removes and that the rest close up in order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Native 41 (InputRecorder.pruneCommands) on the command buffer alone; no game runs. */
public class PruneCommandsTest {
    /** The queued records as code(arguments)@object. */
    static String records() {
        StringBuilder sb = new StringBuilder();
        int[] b = InputRecorder.commandBuffer;
        // Each record is the argument count, the arguments, the command code and the object id, so
        // the next one starts count + 3 slots later.
        for (int i = 0; i < InputRecorder.commandCount; i += b[i] + 3) {
            sb.append(' ').append(b[i + b[i] + 1]).append('(');
            for (int j = 1; j <= b[i]; j++)
                sb.append(j > 1 ? "," : "").append(b[i + j]);
            sb.append(")@").append(b[i + b[i] + 2]);
        }
        return sb.toString().trim();
    }

    @Test
    public void eachFlagBitDropsItsGroupAndLaterRecordsMoveUp() {
        InputRecorder.commandBuffer = new int[100];
        InputRecorder.currentObjectId = 7;
        InputRecorder.queueShowCommand();
        InputRecorder.queueTypedCommand(53, 5);
        InputRecorder.queuePressCommand(0, 30, 40);
        InputRecorder.queueHideCommand();
        InputRecorder.queueTypedCommand(2, 3);
        InputRecorder.queueTypedCommand(2, 4);
        InputRecorder.queueDragCommand(0, 31, 41);
        InputRecorder.queueTypedCommand(53, 6);
        InputRecorder.queueReleaseCommand(0, 32, 42);
        assertEquals("1()@7 5(53)@7 7(0,30,40)@7 2()@7 3(2)@7 4(2)@7 9(0,31,41)@7 6(53)@7 8(0,32,42)@7", records());
        // Flag 1 drops the key and button records 5, 3, 4 and 6; flag 4 then drops show and hide,
        // 1 and 2.
        InputRecorder.pruneCommands(1);
        assertEquals("1()@7 7(0,30,40)@7 2()@7 9(0,31,41)@7 8(0,32,42)@7", records());
        InputRecorder.pruneCommands(4);
        assertEquals("7(0,30,40)@7 9(0,31,41)@7 8(0,32,42)@7", records());
        InputRecorder.queueHideCommand();
        InputRecorder.queueTypedCommand(1, 3);
        // Flag 2 removes the pointer records 7, 9 and 8, and flag 5 (1 and 4 together) empties the
        // buffer.
        InputRecorder.pruneCommands(2);
        assertEquals("2()@7 3(1)@7", records());
        InputRecorder.pruneCommands(5);
        assertEquals(0, InputRecorder.commandCount);
    }
}
