import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a script image in the format InputRecorder.loadScript reads (all values little-endian),
 * with a tiny assembler for its byte code. startup() marks where the start-up code begins; it
 * must end with opcode 250 and leave the root object id in stack[0].
 *
 * Default symbol ids: entries 30-40 are absolute heap positions of globals (30..40 themselves,
 * inside the data area of dataSize words at heap 0); every other entry i is the field offset i + 1
 * inside an object block (word 0 holds the type id), so a type of OBJECT_SIZE words has them all.
 */
class ScriptImage {
    static final int SYMBOLS = 80, OBJECT_SIZE = SYMBOLS + 1;
    int dataSize = 64;
    final int[] symbolIds = new int[SYMBOLS];
    final int[] tableIndices = new int[16];
    private final ByteArrayOutputStream strings = new ByteArrayOutputStream(), types = new ByteArrayOutputStream(),
            tables = new ByteArrayOutputStream(), procs = new ByteArrayOutputStream(), code = new ByteArrayOutputStream();
    private final List<int[]> patches = new ArrayList<int[]>();
    private int typeCount, procCount, startAt;

    ScriptImage() {
        for (int i = 0; i < SYMBOLS; i++)
            symbolIds[i] = i >= 30 && i <= 40 ? i : i + 1;
        for (int i = 0; i < tableIndices.length; i++)
            tableIndices[i] = i;
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (8 * i));
    }

    /** Adds a string (length char, then the chars) and returns its offset in the string table. */
    int string(String s) {
        int offset = strings.size();
        strings.write(s.length());
        for (int i = 0; i < s.length(); i++)
            strings.write(s.charAt(i));
        return offset;
    }

    /** Adds an object type and its function table (procedure numbers by slot, padded to 16); returns the type id. */
    int type(int parent, int size, int... entries) {
        le(types, parent, 2);
        le(types, size, 2);
        le(types, 0, 4);
        int count = Math.max(entries.length, 16);
        le(tables, count, 2);
        for (int i = 0; i < count; i++)
            le(tables, i < entries.length ? entries[i] : 0, 2);
        return ++typeCount;
    }

    /** Adds a script procedure; returns its number (procedures count from 1). */
    int proc(int codePointer, int locals, int args) {
        return addProc(codePointer, locals, args, 0);
    }

    /** Adds a procedure that calls native function number (procFlags bit value 4). */
    int nativeProc(int number) {
        return addProc(number, 0, 0, 4);
    }

    private int addProc(int codePointer, int locals, int args, int flags) {
        le(procs, codePointer, 4);
        le(procs, locals, 2);
        procs.write(args);
        procs.write(flags);
        return ++procCount;
    }

    int here() {
        return code.size();
    }

    ScriptImage startup() {
        startAt = here();
        return this;
    }

    ScriptImage op(int opcode) {
        code.write(opcode);
        return this;
    }

    ScriptImage op8(int opcode, int value) {
        code.write(opcode);
        le(code, value, 1);
        return this;
    }

    ScriptImage op16(int opcode, int value) {
        code.write(opcode);
        le(code, value, 2);
        return this;
    }

    ScriptImage op32(int opcode, int value) {
        code.write(opcode);
        le(code, value, 4);
        return this;
    }

    /** Pushes a constant with the shortest of opcodes 140, 141, 142. */
    ScriptImage push(int v) {
        return v == (byte) v ? op8(140, v) : v == (short) v ? op16(141, v) : op32(142, v);
    }

    /** Calls procedure number proc (opcode 100 or 101); arguments are pushed before. */
    ScriptImage call(int proc) {
        return proc < 256 ? op8(100, proc) : op16(101, proc);
    }

    /** Emits a 16-bit jump (51, 54 or 57) and returns its operand position for land(). */
    int jump(int opcode) {
        op16(opcode, 0);
        return here() - 2;
    }

    /** Points the jump whose operand is at 'at' to the current position. */
    void land(int at) {
        patches.add(new int[] {at, here() - (at + 2)});
    }

    byte[] bytes() {
        byte[] c = code.toByteArray();
        for (int[] p : patches) {
            c[p[0]] = (byte) p[1];
            c[p[0] + 1] = (byte) (p[1] >> 8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 0x4E494252, 4);
        out.write(0);
        out.write(1);
        le(out, dataSize, 4);
        le(out, startAt, 4);
        le(out, strings.size(), 4);
        out.write(strings.toByteArray(), 0, strings.size());
        le(out, typeCount, 2);
        out.write(types.toByteArray(), 0, types.size());
        le(out, typeCount, 2);
        out.write(tables.toByteArray(), 0, tables.size());
        le(out, tableIndices.length, 2);
        for (int t : tableIndices)
            le(out, t, 2);
        le(out, symbolIds.length, 2);
        for (int s : symbolIds)
            le(out, s, 2);
        le(out, procCount, 2);
        out.write(procs.toByteArray(), 0, procs.size());
        le(out, c.length, 4);
        out.write(c, 0, c.length);
        return out.toByteArray();
    }
}
