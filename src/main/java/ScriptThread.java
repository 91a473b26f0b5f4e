/*
 * Runs compiled game scripts as a stack-based bytecode interpreter, one instance per script
 * context. run() reads opcodes from InputRecorder.scriptBytes at codePointer and works on the int
 * array stack, which holds operands, call frames and locals together. Calls go through callFrame:
 * it either sends a native code to execNative or execExtNative, or pushes a three-word frame
 * record (return address, caller frameBase, argument count) that returnFromCall later unwinds.
 * Object fields live in BlockAllocator.heap at blockStart[id] plus an offset taken from
 * InputRecorder.symbolIds, and text lives in InputRecorder.byteStrings. The helper methods at the
 * end keep the growable image, string and font slot tables these natives use.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Image;

class ScriptThread
{
  public static boolean initialized = false;

  /**
   * Index of the next byte to read in InputRecorder.scriptBytes. It moves past each operand as the
   * operand is read, so every jump offset is relative to the end of its own instruction. callFrame
   * saves it into the frame record as the return address.
   */
  public int codePointer;
  /**
   * Count of used stack slots. The top value is stack[stackTop - 1] and a push writes
   * stack[stackTop] before the increment. An underflow or overflow shows up as an index exception,
   * which run() turns into a crash report.
   */
  public int stackTop;
  /**
   * Index of local 0 of the current call. The frame record sits just below it, at frameBase-3
   * (return address), frameBase-2 (caller frameBase) and frameBase-1 (argument count), and the
   * arguments sit below the record.
   */
  public int frameBase;
  /**
   * Heap block id of the object that owns this thread, or 0 for none. run() uses it for the
   * visibility check. Releasing or removing this same id from script code ends the run at once.
   */
  public int objId;
  public int priority;
  public boolean runnable;
  /**
   * Fixed-size operand and frame stack, allocated once in the constructor and never grown.
   */
  public int[] stack;

  /**
   * Offset of the opcode being executed (-1 before the first fetch). It is kept only for the crash
   * reports.
   */
  int opPc;
  int lastOpcode;

  /**
   * Starts with an empty stack and frameBase 0, so local n of the entry code addresses stack[n]
   * directly until the first call pushes a frame.
   */
  public ScriptThread(int objId, int codePointer, int priority, int stackSize)
  {
    this.codePointer = codePointer;
    this.stackTop = 0;
    this.frameBase = 0;
    this.priority = priority;
    this.objId = objId;
    this.stack = new int[stackSize];
  }
  /**
   * Executes opcodes until one of these happens: opcode 250; a call or return that reports
   * completion; the thread releases or removes its own object; or the visibility check skips the
   * whole run. Resetting opPc and lastOpcode first keeps a crash report from showing values left
   * over from an earlier run.
   */
  public void run()
  {
    this.opPc = -1;
    this.lastOpcode = -1;

    try
    {
      // objects flagged as "on screen only" are skipped while their bounds lie outside the view
      if (this.objId != 0) {
        // obj is the heap index where the owner's fields start, and each field below is read at
        // that base plus its symbol offset.
        int obj = BlockAllocator.blockStart[this.objId];
        int onlyOnScreen = BlockAllocator.heap[obj + InputRecorder.symbolIds[42]];
        // Mode 1 skips the run when the stored box lies completely outside the camera rectangle.
        // For example, with cameraX 100 and viewWidthPx 240, an object whose x1 is 350 is past 340
        // and does not run this frame. Mode 2 skips unconditionally, and any other value runs
        // normally.
        if (onlyOnScreen == 1) {
          int x1 = BlockAllocator.heap[obj + InputRecorder.symbolIds[43]];
          int x2 = BlockAllocator.heap[obj + InputRecorder.symbolIds[44]];
          int y1 = BlockAllocator.heap[obj + InputRecorder.symbolIds[45]];
          int y2 = BlockAllocator.heap[obj + InputRecorder.symbolIds[46]];
          if ((x2 < GameUtil.cameraX) || (y2 < GameUtil.cameraY) || (x1 > GameUtil.cameraX + GameUtil.viewWidthPx) || (y1 > GameUtil.cameraY + GameUtil.viewHeightPx)){
            return;
          }
        }
        else if (onlyOnScreen == 2) {
            return;
        }
      }

      // Each pass fetches one opcode byte, masked to 0..255, and reads any inline operands from
      // codePointer. The loop is left only by a return statement or an exception.
      while (true) {
        int opcode = InputRecorder.scriptBytes[(codePointer++)] & 0xFF;
        lastOpcode = opcode;
        // codePointer has already been advanced past the opcode, so the opcode itself sits one
        // byte back.
        opPc = codePointer - 1;
        switch (opcode)
        {
        // Opcodes 0, 160 and 161 consume no operands and change nothing.
        case 0:
        case 160:
        case 161:
          break;
        // Binary operators drop the right operand by decrementing stackTop, then combine it into
        // the new top in place. For example, stack [7, 3] with opcode 2 leaves [4]. The left
        // operand is always the deeper slot.
        case 1:
          stackTop--;
          stack[(stackTop - 1)] += stack[stackTop];
          break;
        case 2:
          stackTop--;
          stack[(stackTop - 1)] -= stack[stackTop];
          break;
        case 3:
          stackTop--;
          stack[(stackTop - 1)] *= stack[stackTop];
          break;
        case 4:
          stackTop--;
          // Integer division and remainder by zero throw ArithmeticException, which the outer
          // catch reports as an interpreter crash.
          stack[(stackTop - 1)] /= stack[stackTop];
          break;
        case 5:
          stackTop--;
          stack[(stackTop - 1)] %= stack[stackTop];
          break;
        case 6:
          // Unary operators (6 negate, 7 increment, 8 decrement) rewrite the top slot without
          // changing stackTop.
          stack[(stackTop - 1)] *= -1;
          break;
        case 7:
          stack[(stackTop - 1)] += 1;
          break;
        case 8:
          stack[(stackTop - 1)] -= 1;
          break;
        // Opcodes 10 and 11 adjust a local in place. The operand is a signed byte index relative
        // to frameBase, and nothing is pushed or popped.
        case 10:
          int n = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(this.frameBase + n)] += 1;
          break;
        case 11:
          n = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(this.frameBase + n)] -= 1;
          break;
        case 20:
          stackTop--;
          stack[(stackTop - 1)] &= stack[stackTop];
          break;
        case 21:
          stackTop--;
          stack[(stackTop - 1)] |= stack[stackTop];
          break;
        case 22:
          stackTop--;
          stack[(stackTop - 1)] ^= stack[stackTop];
          break;
        case 23:
          // XOR with -1 flips every bit, which is bitwise NOT: 5 becomes -6.
          stack[(stackTop - 1)] ^= -1;
          break;
        case 24:
          stackTop--;
          // Java masks an int shift count to its low five bits, so a shift of 33 acts like a shift
          // of 1. Opcode 25 keeps the sign and 26 fills with zeros.
          stack[(stackTop - 1)] <<= stack[stackTop];
          break;
        case 25:
          stackTop--;
          stack[(stackTop - 1)] >>= stack[stackTop];
          break;
        case 26:
          stackTop--;
          stack[(stackTop - 1)] >>>= stack[stackTop];
          break;
        case 30:
          stackTop--;
          // Comparisons replace the two operands with 1 or 0, testing the deeper value against the
          // top one. For example, [2, 5] with opcode 32 (less than) leaves [1].
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] == stack[stackTop] ? 1 : 0);
          break;
        case 31:
          stackTop--;
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] != stack[stackTop] ? 1 : 0);
          break;
        case 32:
          stackTop--;
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] < stack[stackTop] ? 1 : 0);
          break;
        case 33:
          stackTop--;
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] > stack[stackTop] ? 1 : 0);
          break;
        case 34:
          stackTop--;
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] <= stack[stackTop] ? 1 : 0);
          break;
        case 35:
          stackTop--;
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] >= stack[stackTop] ? 1 : 0);
          break;
        case 40:
          // Logical NOT: 0 becomes 1 and any other value becomes 0.
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] == 0 ? 1 : 0);
          break;
        case 41:
          stackTop--;
          // Both operands are already evaluated on the stack, so there is no short-circuit here.
          // The result is 1 only when both values are nonzero.
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] != 0) && (stack[stackTop] != 0) ? 1 : 0;
          break;
        case 42:
          stackTop--;
          // Logical OR yields 0 only when both values are zero, and 1 otherwise.
          stack[(stackTop - 1)] = (stack[(stackTop - 1)] == 0) && (stack[stackTop] == 0) ? 0 : 1;
          break;
        case 50:
          // Short jump: a signed byte added to codePointer after the operand has been read. An
          // offset of -2 therefore lands back on this opcode and loops forever.
          int offset = InputRecorder.scriptBytes[(this.codePointer++)];
          this.codePointer += offset;
          break;
        case 51:
          // 16-bit little-endian offset. The low byte is masked and the high byte is left
          // sign-extended, so the offset is signed: bytes 0x00, 0xFF give -256.
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] << 8);
          this.codePointer += offset;
          break;
        case 52:
          // 32-bit little-endian offset, using the same assembly as every other 32-bit inline
          // operand in this interpreter.
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          this.codePointer += offset;
          break;
        case 53:
          offset = InputRecorder.scriptBytes[(this.codePointer++)];
          // Opcodes 53 to 55 pop the condition and jump only when it is zero. Opcodes 56 to 58
          // below jump only when it is nonzero. The condition is consumed either way.
          n = stack[(--stackTop)];
          if (n == 0)
            this.codePointer += offset;
          break;
        case 54:
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] << 8);
          n = stack[(--stackTop)];
          if (n == 0)
            this.codePointer += offset;
          break;
        case 55:
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          n = stack[(--stackTop)];
          if (n == 0)
            this.codePointer += offset;
          break;
        case 56:
          offset = InputRecorder.scriptBytes[(this.codePointer++)];
          n = stack[(--stackTop)];
          if (n != 0)
            this.codePointer += offset;
          break;
        case 57:
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] << 8);
          n = stack[(--stackTop)];
          if (n != 0)
            this.codePointer += offset;
          break;
        case 58:
          offset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          n = stack[(--stackTop)];
          if (n != 0)
            this.codePointer += offset;
          break;
        case 60:
          // Opcodes 60 and 61 push a local, 62 and 63 pop into a local, and 64 sets a local to
          // zero. The 8-bit index is signed, and the 16-bit index keeps its high byte's sign like
          // the jump offsets.
          int local = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(stackTop++)] = stack[(this.frameBase + local)];
          break;
        case 61:
          local = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] << 8);
          stack[(stackTop++)] = stack[(this.frameBase + local)];
          break;
        case 62:
          local = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(this.frameBase + local)] = stack[(--stackTop)];
          break;
        case 63:
          local = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] << 8);
          stack[(this.frameBase + local)] = stack[(--stackTop)];
          break;
        case 64:
          local = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(this.frameBase + local)] = 0;
          break;
        case 65:
          // Multiply-accumulate: [a, b, c] becomes [a + b * c]. For example, [10, 3, 4] leaves
          // [22].
          stack[(stackTop - 3)] += stack[(stackTop - 2)] * stack[(stackTop - 1)];
          stackTop -= 2;
          break;
        case 70:
          // Opcodes 70 to 72 push a global stored at an absolute heap index. The 8- and 16-bit
          // indexes are unsigned, and the 32-bit form keeps the sign of its top byte.
          int offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          stack[(stackTop++)] = BlockAllocator.heap[offset_1];
          break;
        case 71:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          stack[(stackTop++)] = BlockAllocator.heap[offset_1];
          break;
        case 72:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          stack[(stackTop++)] = BlockAllocator.heap[offset_1];
          break;
        case 73:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Opcodes 73 to 75 pop a value into an absolute heap index, using the same operand
          // widths as the loads.
          BlockAllocator.heap[offset_1] = stack[(--stackTop)];
          break;
        case 74:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          BlockAllocator.heap[offset_1] = stack[(--stackTop)];
          break;
        case 75:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          BlockAllocator.heap[offset_1] = stack[(--stackTop)];
          break;
        case 80:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Replaces the object id on top with one of its fields: blockStart maps the id to its
          // heap start, and the unsigned operand is the field offset.
          stack[(stackTop - 1)] = BlockAllocator.heap[(BlockAllocator.blockStart[stack[(stackTop - 1)]] + offset_1)];
          break;
        case 81:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          stack[(stackTop - 1)] = BlockAllocator.heap[(BlockAllocator.blockStart[stack[(stackTop - 1)]] + offset_1)];
          break;
        case 82:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Field store: the top slot is the object id and the slot below it is the value. Both
          // are dropped afterwards.
          BlockAllocator.heap[(BlockAllocator.blockStart[stack[(stackTop - 1)]] + offset_1)] = stack[(stackTop - 2)];
          stackTop -= 2;
          break;
        case 83:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          BlockAllocator.heap[(BlockAllocator.blockStart[stack[(stackTop - 1)]] + offset_1)] = stack[(stackTop - 2)];
          stackTop -= 2;
          break;
        case 84:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Reads a field of the current call's first argument. stack[frameBase-1] is the argument
          // count, so frameBase - count - 3 is the first argument's slot. For example, frameBase
          // 20 with 2 arguments reads slot 15.
          stack[(stackTop++)] = BlockAllocator.heap[(BlockAllocator.blockStart[stack[(this.frameBase - stack[(this.frameBase - 1)] - 3)]] + offset_1)];
          break;
        case 85:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          stack[(stackTop++)] = BlockAllocator.heap[(BlockAllocator.blockStart[stack[(this.frameBase - stack[(this.frameBase - 1)] - 3)]] + offset_1)];
          break;
        case 86:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Pops the top value into that same field of the first argument.
          BlockAllocator.heap[(BlockAllocator.blockStart[stack[(this.frameBase - stack[(this.frameBase - 1)] - 3)]] + offset_1)] = stack[(stackTop - 1)];
          stackTop--;
          break;
        case 87:
          offset_1 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          BlockAllocator.heap[(BlockAllocator.blockStart[stack[(this.frameBase - stack[(this.frameBase - 1)] - 3)]] + offset_1)] = stack[(stackTop - 1)];
          stackTop--;
          break;
        case 90:
          // Opcodes 90 to 92 turn [array, index] into the 8-, 16- or 32-bit element read by
          // InputRecorder.
          stack[(stackTop - 2)] = InputRecorder.readByte(stack[(stackTop - 2)], stack[(stackTop - 1)]);
          stackTop--;
          break;
        case 91:
          stack[(stackTop - 2)] = InputRecorder.readShort(stack[(stackTop - 2)], stack[(stackTop - 1)]);
          stackTop--;
          break;
        case 92:
          stack[(stackTop - 2)] = InputRecorder.readInt(stack[(stackTop - 2)], stack[(stackTop - 1)]);
          stackTop--;
          break;
        case 93:
          // Opcodes 93 to 95 expect [value, array, index] with the index on top, and they consume
          // all three.
          InputRecorder.writeByte(stack[(stackTop - 2)], stack[(stackTop - 1)], stack[(stackTop - 3)]);
          stackTop -= 3;
          break;
        case 94:
          InputRecorder.writeShort(stack[(stackTop - 2)], stack[(stackTop - 1)], stack[(stackTop - 3)]);
          stackTop -= 3;
          break;
        case 95:
          InputRecorder.writeInt(stack[(stackTop - 2)], stack[(stackTop - 1)], stack[(stackTop - 3)]);
          stackTop -= 3;
          break;
        case 96:
          // Array length is the low 24 bits of the block's first heap word. readString and native
          // 202 read the same header the same way.
          stack[(stackTop - 1)] = (BlockAllocator.heap[BlockAllocator.blockStart[stack[(stackTop - 1)]]] & 0xFFFFFF);
          break;
        case 100:
          // Static call: the unsigned operand indexes InputRecorder.procedures. callFrame
          // returning true means a native asked to stop this run.
          int callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          if (callFrame(InputRecorder.procedures[callIndex])) return;
          break;
        case 101:
          callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          if (callFrame(InputRecorder.procedures[callIndex])) return;
          break;
        case 102:
          callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          try
          {
            // Virtual call. The popped top value n is the argument count, and the receiver sits n
            // slots below the new top. For example, [obj, a1, a2, 2] finds obj at slot 0. The
            // receiver's first heap word selects the function table, and the operand selects the
            // entry.
            if (callFrame(InputRecorder.procedures[InputRecorder.functionTables[BlockAllocator.heap[BlockAllocator.blockStart[stack[(--stackTop - 1 - stack[stackTop])]]]].entries[callIndex]]))
              return;
          } catch (Throwable ex) {
            // A failure while resolving or calling is only reported here. Execution then continues
            // with the next opcode, with stackTop already lowered by the pop.
            GameUtil.showWaitMessage(500000, "crash in callVirtual function:" + "\nex=" + ex.toString()
                + "\nPC=" + this.opPc
                + "\nRMCObjId=" + this.objId
                + "\ndetectProbs=Off"
                + "\nStack=" + this.stackTop + "/" + this.stack.length);
          }
          break;
        case 103:
          callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          // Same lookup as 102 with a 16-bit slot index, but any failure here goes to the outer
          // handler and ends the run.
          if (callFrame(InputRecorder.procedures[InputRecorder.functionTables[BlockAllocator.heap[BlockAllocator.blockStart[stack[(--stackTop - 1 - stack[stackTop])]]]].entries[callIndex]]))
            return;
          break;
        case 104:
          callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Parent-type call: the receiver stays on top and is not popped. Its type's parent
          // function table supplies the procedure, so an overriding procedure can reach the
          // inherited one.
          if (callFrame(InputRecorder.procedures[InputRecorder.functionTables[InputRecorder.objectTypes[BlockAllocator.heap[BlockAllocator.blockStart[stack[(stackTop - 1)]]]].parent].entries[callIndex]]))
            return;
          break;
        case 105:
          callIndex = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          if (callFrame(InputRecorder.procedures[InputRecorder.functionTables[InputRecorder.objectTypes[BlockAllocator.heap[BlockAllocator.blockStart[stack[(stackTop - 1)]]]].parent].entries[callIndex]]))
            return;
          break;
        case 110:
          // The three returns (110 plain, 111 with the top value, 112 with the first argument)
          // stop the run when the unwound frame was the entry frame.
          if (returnFromCall())
            return;
          break;
        case 111:
          if (returnTop())
            return;
          break;
        case 112:
          if (returnFirstArg())
            return;
          break;
        case 120:
          int typeId = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Opcodes 120 and 121 push the reference returned by InputRecorder.createObject for the
          // given type id.
          stack[(stackTop++)] = InputRecorder.createObject(typeId);
          break;
        case 121:
          typeId = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          stack[(stackTop++)] = InputRecorder.createObject(typeId);
          break;
        case 122:
          int ref = stack[(--stackTop)];
          // Releasing the thread's own object ends the run right after the release, before any
          // further opcode can touch that object.
          if (ref == this.objId) {
            InputRecorder.releaseObject(ref);
            return;
          }
          InputRecorder.releaseObject(ref);
          break;
        case 130:
          int len = stack[(--stackTop)];
          // Opcodes 130 to 132 pop a length and push a new array with 1-, 2- or 4-byte elements.
          stack[(stackTop++)] = InputRecorder.allocateArray(len, 1);
          break;
        case 131:
          len = stack[(--stackTop)];
          stack[(stackTop++)] = InputRecorder.allocateArray(len, 2);
          break;
        case 132:
          len = stack[(--stackTop)];
          stack[(stackTop++)] = InputRecorder.allocateArray(len, 4);
          break;
        case 133:
          int base = stack[(--stackTop)];
          // Pops a block reference and hands it to BlockAllocator.free.
          BlockAllocator.free(base);
          break;
        case 134:
          int fileOffset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          // Opcodes 134 to 136 take a 32-bit file offset operand and push the array loaded from
          // it, with the same element sizes as 130 to 132.
          stack[(stackTop++)] = InputRecorder.loadArrayFile(fileOffset, 1);
          break;
        case 135:
          fileOffset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          stack[(stackTop++)] = InputRecorder.loadArrayFile(fileOffset, 2);
          break;
        case 136:
          fileOffset = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          stack[(stackTop++)] = InputRecorder.loadArrayFile(fileOffset, 4);
          break;
        case 140:
        case 143:
          // Immediates: 140 and 143 push a sign-extended byte (0xFF pushes -1), 141 and 144 push a
          // signed 16-bit value, and 142 pushes a 32-bit value.
          int imm8 = InputRecorder.scriptBytes[(this.codePointer++)];
          stack[(stackTop++)] = imm8;
          break;
        case 141:
        case 144:
          int imm16 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | InputRecorder.scriptBytes[(this.codePointer++)] << 8;
          stack[(stackTop++)] = imm16;
          break;
        case 142:
          int imm32 = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          stack[(stackTop++)] = imm32;
          break;
        case 150:
          // Sign-extends the low byte of the top value: 0x1FF becomes -1, while 0x7F stays 127.
          int imm = stack[(stackTop - 1)] & 0xFF;
          if ((imm & 0x80) != 0)
            imm |= -256;
          stack[(stackTop - 1)] = imm;
          break;
        case 151:
          // Sign-extends the low 16 bits: 0x8000 becomes -32768.
          imm = stack[(stackTop - 1)] & 0xFFFF;
          if ((imm & 0x8000) != 0)
            imm |= -65536;
          stack[(stackTop - 1)] = imm;
          break;
        case 154:
          int targetType = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Checked cast: if typeDistance reports that the object is not of the target type
          // (negative), the reference becomes 0. Otherwise it is left as is.
          if (InputRecorder.typeDistance(stack[(stackTop - 1)], targetType) < 0)
            stack[(stackTop - 1)] = 0;
          break;
        case 155:
          targetType = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          if (InputRecorder.typeDistance(stack[(stackTop - 1)], targetType) < 0)
            stack[(stackTop - 1)] = 0;
          break;
        case 162:
          // Lookup switch: a 32-bit entry count, then that many (key, offset) pairs. Only the
          // selector is popped.
          int count = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
          int selector = stack[(--stackTop)];
          for (int i = 0; i < count; i++) {
            int key = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
            // On a match, the offset counts from the end of the matched pair, so it must also
            // cover the pairs that follow. With no match, codePointer ends just past the table and
            // execution falls through to the code there.
            if (key == selector) {
              int off = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8 | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 16 | InputRecorder.scriptBytes[(this.codePointer++)] << 24;
              this.codePointer += off;
              // This break leaves only the for loop; the switch break below then ends the opcode.
              break;
            }
            // Skips the offset of a key that did not match.
            this.codePointer += 4;
          }
          break;
        case 200:
          targetType = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF;
          // Opcodes 200 and 201 test the type and replace the object with 1 when typeDistance is
          // non-negative, or 0 otherwise.
          int cmp = InputRecorder.typeDistance(stack[(stackTop - 1)], targetType);
          stack[(stackTop - 1)] = (cmp >= 0 ? 1 : 0);
          break;
        case 201:
          targetType = InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF | (InputRecorder.scriptBytes[(this.codePointer++)] & 0xFF) << 8;
          cmp = InputRecorder.typeDistance(stack[(stackTop - 1)], targetType);
          stack[(stackTop - 1)] = (cmp >= 0 ? 1 : 0);
          break;
        case 210:
          // Opcode 210 drops the top value and 211 duplicates it.
          stackTop--;
          break;
        case 211:
          stack[stackTop] = stack[(stackTop - 1)];
          stackTop++;
          break;
        case 250:
          // Normal end of a run, with the stack left as it is.
          return;
        default:
          System.err.println("did not find opcode " + opcode);
          // Unknown opcodes are logged and passed to GameUtil.stopWithError.
          GameUtil.stopWithError("undefined OpCode called");
        }
      }

    } catch (Throwable ex) {
      // Any exception escaping the loop ends the run and is shown for a long period along with the
      // position, opcode, owner and stack usage.
      String error = "crash in interpreter:" + "\nex=" + ex.toString()
          + "\nPC=" + this.opPc
          + "\nOpcode=" + this.lastOpcode
          + "\nObjId=" + this.objId
          + "\nStack=" + this.stackTop + "/" + this.stack.length;
      // Marks crashes that happened in the shared InputRecorder.executionContext thread, not in an
      // object's own thread.
      if( this == InputRecorder.executionContext)
    	  error = error + "\ncrash in event obj";
      GameUtil.showWaitMessage(500000, error);
    }
  }
  /**
   * Runs native function code. Codes 200 and above go to execExtNative. Arguments are popped in
   * reverse, so the last one the script pushed comes off first, and any result is pushed back.
   * Returning true tells run(), through callFrame, to end the current run. Every other path,
   * including a caught crash, returns false.
   */
  public boolean execNative(int code)
  {
    if (code >= 200) {
      return execExtNative(code);
    }

    try {
      switch (code)
      {
      case 1:
        // Codes 1 and 2 only consume their object argument.
        int obj = this.stack[(--this.stackTop)];
        break;
      case 2:
        obj = this.stack[(--this.stackTop)];
        int textRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        break;
      case 3:
        obj = this.stack[(--this.stackTop)];
        textRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        int textLength = InputRecorder.byteStrings[textRef].length;
        // Shows the text of the popped string object in an assertion message.
        String err = new StringBuffer().append("Assertion:\n").append(InputRecorder.getByteString(textRef)).toString();
        GameUtil.showWaitMessage(-1, err);
        break;
      case 5:
        // An invalid mapping index is only logged, and the script continues.
        if (!MainCanvas.selectMap(this.stack[(--this.stackTop)]))
          System.err.println("set_key_mapping: invalid mapping table selected");
        break;
      case 6:
        int m = this.stack[(--this.stackTop)];
        // Pushes the pressed state kept in MainCanvas.ButtonDown for the popped index.
        this.stack[(this.stackTop++)] = MainCanvas.ButtonDown[m];
        break;
      case 7:
        // Random value masked to 0..65535.
        this.stack[(this.stackTop++)] = (GameUtil.random.nextInt() & 0xFFFF);
        break;
      case 8:
          // Frame end. While GameUtil.skipCount is positive, the count is cleared and skipRender
          // is set, and the script keeps running. Otherwise the last key is cleared, CGame.running
          // is set false, and true ends this run.
          GameUtil.stageReady = true;

          if (GameUtil.skipCount > 0) {
            GameUtil.skipCount = 0;
            GameUtil.skipRender = true;
            return false;
          }

          GameUtil.lastKey = 0;
          CGame.running = false;
          return true;
      case 9:
        int objB = this.stack[(--this.stackTop)];
        // Copies CGame's last position and flags into three fields of the popped object.
        int xpos = CGame.lastX;
        int ypos = CGame.lastY;
        int zpos = CGame.lastFlags;
        BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[11])] = xpos;
        BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[12])] = ypos;
        BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[13])] = zpos;
        break;
      case 10:
        obj = this.stack[(--this.stackTop)];
        // Writes the device identifier (empty when none is found) into the string slot of the
        // popped object.
        int charRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        String deviceId = getDeviceImei();
        System.err.println("device ID: " + deviceId);
        InputRecorder.setByteString(charRef, deviceId);
        break;
      case 11:
        try {
            // Arguments are popped as title, text, maximum length and input type. A title of 0
            // gives an empty title.
            int titleObj = this.stack[(--this.stackTop)];
            int textObj = this.stack[(--this.stackTop)];
            int maxLength = this.stack[(--this.stackTop)];
            int inputType = this.stack[(--this.stackTop)];
            // The negated byteString slot identifies the text being edited. Other natives pass
            // string slots to GameUtil in this same negative form.
            int textId = -BlockAllocator.heap[(BlockAllocator.blockStart[textObj] + InputRecorder.symbolIds[14])];
            if (titleObj == 0) {
              CGame.inputTitle = "";
            }
            else {
              textRef = BlockAllocator.heap[(BlockAllocator.blockStart[titleObj] + InputRecorder.symbolIds[14])];
              CGame.inputTitle = InputRecorder.getByteString(textRef);
            }

            GameUtil.textInputOpen = true;
            CGame.openTextInput(textId, maxLength, inputType);
            // wait until the text box closes
            while (GameUtil.textInputOpen) {
              MainCanvas.skipUntilFrame = (MainCanvas.frameNo + 2);
              try { Thread.sleep(50L);
              } catch (Exception e) {
              }
            }

          } catch (Exception e) {
          }
          break;
      case 12:
        obj = this.stack[(--this.stackTop)];
        textRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        InputRecorder.setByteString(textRef, "getPlatformVersion not supported");
        break;
      case 13:
          // Codes 13 and 14 answer with a fixed -1.
          this.stack[(this.stackTop++)] = -1;
          break;
      case 14:
          this.stack[(this.stackTop++)] = -1;
        break;
      case 15:
        obj = this.stack[(--this.stackTop)];
        textRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        String phone = System.getProperty("microedition.platform");
        InputRecorder.setByteString(textRef, phone);
        break;
      // Codes 19 to 22 pop five values and pass them on in the order x, y, height, width, color.
      case 19:
      case 20:
      case 21:
      case 22:
        int color_ = this.stack[(--this.stackTop)];
        int width = this.stack[(--this.stackTop)];
        int height = this.stack[(--this.stackTop)];
        int yP = this.stack[(--this.stackTop)];
        int xP = this.stack[(--this.stackTop)];

        InputRecorder.copyArray(xP, yP, height, width, color_);
        break;
      case 25:
        obj = this.stack[(--this.stackTop)];
        int titleIndex = this.stack[(--this.stackTop)];

        String name = resolveString(obj, false);

        // Index 0 sets the apply label and 1 the cancel label; other indexes are ignored.
        switch (titleIndex) {
        case 0:
          CGame.applyLabel = name;
          break;
        case 1:
          CGame.cancelLabel = name;
        }

        break;
      case 26:
        obj = this.stack[(--this.stackTop)];
        textRef = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[14])];
        String locale = System.getProperty("microedition.locale");
        // A missing locale property is stored as an empty string.
        InputRecorder.setByteString(textRef, locale == null ? "" : locale);
        break;
      case 27:
          this.stack[(this.stackTop++)] = 0;
        break;
      case 30:
        MainCanvas.TARGET_FPS = this.stack[(--this.stackTop)];
        break;
      case 31:
        int speed = MainCanvas.TARGET_FPS;
        // With no positive target, the rate is derived from the frame delay: 40 ms gives 1000 / 40
        // = 25.
        if (speed <= 0)
          speed = 1000 / MainCanvas.frameDelayMs;
        this.stack[(this.stackTop++)] = speed;
        break;
      case 32:
        GameUtil.hasPendingInput = this.stack[(--this.stackTop)] != 0;
        break;
      case 33:
        this.stack[(this.stackTop++)] = InputRecorder.objectCount;
        break;
      case 34:
        int idx = this.stack[(--this.stackTop)];
        int row = 0;
        // An index outside 0..objectCount-1, or an empty entry, pushes 0.
        if ((idx >= 0) && (idx < InputRecorder.objectCount)) {
          ScriptThread thread = InputRecorder.objects[idx];
          if (thread != null) row = thread.objId;
        }
        this.stack[(this.stackTop++)] = row;
        break;
      case 35:
        this.stack[(this.stackTop++)] = MainCanvas.s_fps;
        break;
      case 36:
        int arrayRef = this.stack[(--this.stackTop)];
        // Pops the array reference, then the object, then the index, and pushes the id from
        // InputRecorder.addObject.
        obj = this.stack[(--this.stackTop)];

        int index = this.stack[(--this.stackTop)];
        objB = InputRecorder.addObject(index, obj, arrayRef);

        this.stack[(this.stackTop++)] = objB;
        break;
      case 37:
        obj = this.stack[(--this.stackTop)];
        // Removing the thread's own object returns true, so run() stops without executing any more
        // of its code.
        if (obj == this.objId) {
          InputRecorder.removeObject(obj);
          return true;
        }

        InputRecorder.removeObject(obj);
        break;
      case 38:
        textRef = this.stack[(--this.stackTop)];
        InputRecorder.releaseObject(textRef);
        break;
      case 39:
        // Codes 39 and 40 read and set InputRecorder.currentObjectId.
        obj = InputRecorder.currentObjectId;
        this.stack[(this.stackTop++)] = obj;
        break;
      case 40:
        obj = this.stack[(--this.stackTop)];
        InputRecorder.setCurrentObject(obj);
        break;
      case 41:
        InputRecorder.pruneCommands(this.stack[(--this.stackTop)]);
        break;
      case 42:
        int object = this.stack[(--this.stackTop)];
        MainCanvas.moveKeys = object;
        break;
      case 43:
        this.stack[(this.stackTop++)] = 6053;
        break;
      case 44:
        // Looks up an application property named by the popped key string. The value, or an empty
        // string, goes into the target object's text, and 1 or 0 is pushed for found or not found.
        boolean paramBoolean = false;
        int objD = this.stack[(--this.stackTop)];
        int keyRef = this.stack[(--this.stackTop)];

        int label = BlockAllocator.heap[(BlockAllocator.blockStart[objD] + InputRecorder.symbolIds[14])];

        String key = resolveString(keyRef, false);
        String value = CGame.instance.getAppProperty(key);

        if (value != null) {
          InputRecorder.setByteString(label, value);
          paramBoolean = true;
        } else {
          InputRecorder.setByteString(label, "");
        }

        this.stack[(this.stackTop++)] = (paramBoolean ? 1 : 0);
        break;
      case 45:
        // Codes 45 and 46 still pop their arguments, so the stack stays balanced even though they
        // only log.
        obj = this.stack[(--this.stackTop)];
        int source = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        textRef = this.stack[(--this.stackTop)];
        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 46:
        obj = this.stack[(--this.stackTop)];
        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 47:
        obj = 0;
        // The shared execution context reports 0; an object's own thread reports its objId.
        if (this != InputRecorder.executionContext) obj = this.objId;
        this.stack[(this.stackTop++)] = obj;
        break;
      case 48:
        // Drops one argument and ends the run.
        this.stackTop--;
        return true;
      case 49:
        int objA = this.stack[(--this.stackTop)];
        objB = this.stack[(--this.stackTop)];
        InputRecorder.setObjectPriority(objB, objA);
        break;
      case 50:
        obj = this.stack[(--this.stackTop)];
        int resultPtr = this.stack[(--this.stackTop)];
        int baseOffPtr = this.stack[(--this.stackTop)];

        // Builds a rectangle in the result object. Its position is the base's two fields plus the
        // object's frame offsets, and its size is the frame box width and height. All four are
        // written by setTiles. For example, base (100, 50) with offsets (-8, -16) gives (92, 34).
        // Native 390 reads the same four result fields.
        int posX = BlockAllocator.heap[(BlockAllocator.blockStart[baseOffPtr] + InputRecorder.symbolIds[47])];
        posX += BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[5])];

        int posY = BlockAllocator.heap[(BlockAllocator.blockStart[baseOffPtr] + InputRecorder.symbolIds[48])];
        posY += BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[6])];

        int intA = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[3])];
        int intB = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[4])];

        BlockAllocator.heap[(BlockAllocator.blockStart[resultPtr] + InputRecorder.symbolIds[71])] = posX;
        BlockAllocator.heap[(BlockAllocator.blockStart[resultPtr] + InputRecorder.symbolIds[72])] = posY;
        BlockAllocator.heap[(BlockAllocator.blockStart[resultPtr] + InputRecorder.symbolIds[73])] = intA;
        BlockAllocator.heap[(BlockAllocator.blockStart[resultPtr] + InputRecorder.symbolIds[74])] = intB;
        break;
      case 60:
        // Codes 60 to 69 store resource names read from the script's string constants.
        GameUtil.textFileName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 61:
        GameUtil.tilesetName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 62:
        GameUtil.baseSetName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 63:
        baseOffPtr = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        GameUtil.sceneName = InputRecorder.getString(resultPtr);
        GameUtil.imageMask = baseOffPtr;
        break;
      case 65:
        GameUtil.levelName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 66:
        GameUtil.overlayName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 67:
        GameUtil.botlayName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        // The name "*" drops the bottom layer's tiles and disables it. Any other name enables it
        // and marks the layout dirty.
        if (GameUtil.botlayName.equals("*")) {
          GameUtil.botlayTiles = null;
          GameUtil.botlayEnabled = false;
          break;
        }
        GameUtil.layoutDirty = true;
        GameUtil.botlayEnabled = true;
        break;
      case 68:
        GameUtil.tilesetMaskName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 69:
        GameUtil.botlayMaskName = InputRecorder.getString(this.stack[(--this.stackTop)]);
        break;
      case 70:
        // Padding is popped as left, top, right, bottom, so the script pushes bottom first. The
        // dirty and unscaled flags make GameUtil recompute the insets.
        GameUtil.paddingLeft = (short) this.stack[(--this.stackTop)];
        GameUtil.paddingTop = (short) this.stack[(--this.stackTop)];
        GameUtil.paddingRight = (short) this.stack[(--this.stackTop)];
        GameUtil.paddingBottom = (short) this.stack[(--this.stackTop)];
        GameUtil.insetsDirty = true;
        GameUtil.insetsScaled = false;
        break;
      case 71:
        intA = this.stack[(--this.stackTop)];
        posY = this.stack[(--this.stackTop)];
        posX = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];

        GameUtil.currentLevelName = resolveString(xP, false);
        GameUtil.offsetX = posX;
        GameUtil.offsetY = posY;
        GameUtil.offsetZ = intA;
        break;
      case 72:
        // Any tint call also sets keepStage.
        GameUtil.keepStage = true;

        GameUtil.tintRed = (short) this.stack[(--this.stackTop)];

        GameUtil.tintGreen = (short) this.stack[(--this.stackTop)];
        GameUtil.tintBlue = (short) this.stack[(--this.stackTop)];
        break;
      case 73:
      case 74:
        // Eight arguments, popped from height back to the name. The name is a string constant, not
        // a string object.
        GameUtil.auxMapHeight = this.stack[(--this.stackTop)];
        GameUtil.auxMapWidth = this.stack[(--this.stackTop)];
        GameUtil.auxMapEnabled = this.stack[(--this.stackTop)] != 0;
        GameUtil.auxMapZ = this.stack[(--this.stackTop)];
        GameUtil.auxMapY = this.stack[(--this.stackTop)];
        GameUtil.auxMapX = this.stack[(--this.stackTop)];
        GameUtil.auxMapName = resolveString(this.stack[(--this.stackTop)], true);
        break;
      case 75:
        int objectsFlag = this.stack[(--this.stackTop)];
        int foregroundFlag = this.stack[(--this.stackTop)];
        int stageFlag = this.stack[(--this.stackTop)];
        // The four keep flags are stored before resetStage and clearObjects run, so those calls
        // see the new flags.
        GameUtil.keepBackground = this.stack[(--this.stackTop)] != 0;
        GameUtil.keepStage = stageFlag != 0;
        GameUtil.keepForeground = foregroundFlag != 0;
        GameUtil.keepObjects = objectsFlag != 0;
        GameUtil.resetStage(0, 0);
        InputRecorder.clearObjects();
        break;
      case 76:
        GameUtil.opacityPercent = this.stack[(--this.stackTop)];
        break;
      case 77:
        GameUtil.smoothing = this.stack[(--this.stackTop)];
        break;
      case 83:
      case 85:
      case 87:
        // Tile write with stack [column, row, value]. The cell index is column + row * mapColumns:
        // 20 columns, column 3, row 2 gives 43. Codes 85 and 87 also clear the stage and set the
        // dirty flags so the change is redrawn; 83 only updates the flag table.
        intA = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        arrayRef += xP * GameUtil.mapColumns;
        switch (code) {
        case 83:
          GameUtil.tileFlags[arrayRef] = (byte) intA;
          break;
        case 85:
          if (GameUtil.altTileMode)
            GameUtil.tileBytesAlt[arrayRef] = (byte) intA;
          else {
            GameUtil.tileDataAlt[arrayRef] = (short) intA;
          }
          GameUtil.clearStage();
          GameUtil.viewDirty = true;
          GameUtil.layoutDirty = true;
          break;
        case 87:
          if (GameUtil.tileByteMode)
            GameUtil.tileData[arrayRef] = (byte) intA;
          else {
            GameUtil.tileDataWide[arrayRef] = (short) intA;
          }
          GameUtil.clearStage();
          GameUtil.viewDirty = true;
          GameUtil.layoutDirty = true;
        }
        break;

      case 82:
      case 84:
      case 86:
        xP = this.stack[(--this.stackTop)];
        int tile = this.stack[(--this.stackTop)];
        // Tile read with stack [column, row], using the same index formula as the writes. An
        // out-of-range cell pushes 0, because the index exception is swallowed.
        int offset = tile + xP * GameUtil.mapColumns;
        intA = 0;
        try {
          switch (code) {
          case 82:
            intA = GameUtil.tileFlags[offset];
            break;
          case 84:
            if (GameUtil.altTileMode)
              intA = GameUtil.tileBytesAlt[offset];
            else
              intA = GameUtil.tileDataAlt[offset];
            break;
          case 86:
            if (GameUtil.tileByteMode)
              intA = GameUtil.tileData[offset];
            else {
              intA = GameUtil.tileDataWide[offset];
            }

          }

        }
        catch (Exception ex) {
        }
        this.stack[(this.stackTop++)] = intA;

        break;
      case 88:
        this.stack[(this.stackTop++)] = 0;
        break;
      case 89:
        obj = this.stack[(--this.stackTop)];
        break;
      case 91:
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        // Centers the camera on the popped point. With screenWidth 240 and a map 40 tiles of 16
        // pixels wide, maxX = 640 - 240 - 1 = 399. Point x 500 gives 379, while 600 gives 479,
        // which is clamped to 399.
        int yPos = yP - ((GameUtil.screenHeight >> 1) + 1);
        int xPos = xP - ((GameUtil.screenWidth >> 1) + 1);

        int maxY = GameUtil.mapRows * GameUtil.tileHeight - GameUtil.screenHeight - 1;
        int maxX = GameUtil.mapColumns * GameUtil.tileWidth - GameUtil.screenWidth - 1;

        if (yPos > maxY) yPos = maxY;
        if (xPos > maxX) xPos = maxX;

        // The lower clamp runs last, so a map smaller than the screen (negative maximum) ends at
        // 0.
        if (yPos < 0) yPos = 0;
        if (xPos < 0) xPos = 0;

        // The clamped scroll goes to two global heap slots, while setCameraTarget gets the raw
        // point.
        BlockAllocator.heap[InputRecorder.symbolIds[33]] = yPos;
        BlockAllocator.heap[InputRecorder.symbolIds[32]] = xPos;

        GameUtil.setCameraTarget(xP, yP);
        break;
      case 92:
        GameUtil.pauseDelay = this.stack[(--this.stackTop)];
        break;
      case 99:
      // Codes 99 and 100 do nothing and pop nothing.
      case 100:
        break;
      case 102:
        // Color is popped as blue, green, red.
        GameUtil.colorB = (short) this.stack[(--this.stackTop)];
        GameUtil.colorG = (short) this.stack[(--this.stackTop)];
        GameUtil.colorR = (short) this.stack[(--this.stackTop)];
        break;
      case 103:
        intB = this.stack[(--this.stackTop)];
        GameUtil.setCameraOffset(this.stack[(--this.stackTop)], intB);
        break;
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
        intB = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];

        // a zero-sized clip call resets the clip rectangle
        if (code == 108) {
          // Clip with zero width and height clears all four clip bounds, and no packet is written.
          if ((intB == 0) && (yP == 0)) {
            GameUtil.clipY1 = (GameUtil.clipX1 = GameUtil.clipY0 = GameUtil.clipX0 = 0);
            break;
          }
        }

        // Each primitive maps to the command number GameUtil.writeLinePacket expects. The four
        // popped values are passed through in order.
        int command = -1;
        switch (code) {
        case 104:
          command = 13;
          break;
        case 105:
          command = 6;
          break;
        case 106:
          command = 7;
          break;
        case 107:
          command = 15;
          break;
        case 108:
          command = 12;
          break;
        }

        GameUtil.writeLinePacket(GameUtil.worldCoords != 0, command, arrayRef, xP, yP, intB);

        break;
      case 109:
        int anchorY = this.stack[(--this.stackTop)];
        int anchorX = this.stack[(--this.stackTop)];
        int drawY = this.stack[(--this.stackTop)];
        int drawX = this.stack[(--this.stackTop)];
        int imageObj = this.stack[(--this.stackTop)];
        // The image object's symbolIds[7] field holds the sprite slot that native 200 allocated.
        drawImageAnchored(BlockAllocator.heap[(BlockAllocator.blockStart[imageObj] + InputRecorder.symbolIds[7])], drawX, drawY, anchorX, anchorY);
        break;
      case 110:
        int alignY = this.stack[(--this.stackTop)];
        int alignX = this.stack[(--this.stackTop)];
        height = this.stack[(--this.stackTop)];
        width = this.stack[(--this.stackTop)];
        int srcY = this.stack[(--this.stackTop)];
        int srcX = this.stack[(--this.stackTop)];
        drawY = this.stack[(--this.stackTop)];
        drawX = this.stack[(--this.stackTop)];
        imageObj = this.stack[(--this.stackTop)];
        int imageSlot = BlockAllocator.heap[(BlockAllocator.blockStart[imageObj] + InputRecorder.symbolIds[7])];

        int offsetY = 0;
        int offsetX = 0;

        // Alignment 0 keeps the edge, 1 centers and 2 right- or bottom-aligns. For example, width
        // 32 with alignX 1 gives offsetX 16.
        if (alignX == 2)
          offsetX = width;
        else {
          if (alignX == 1)
            offsetX = width >> 1;
        }
        if (alignY == 2)
          offsetY = height;
        else {
          if (alignY == 1)
            offsetY = height >> 1;
        }

        // Flag 1 and clip command 16 limit drawing to the region. The whole image is drawn shifted
        // by the source position so the chosen region lands inside the clip, and flag 0 restores
        // normal drawing.
        GameUtil.writeFlag(1);
        GameUtil.writeLinePacket(GameUtil.worldCoords != 0, 16, drawX - offsetX, drawY - offsetY, width, height);
        drawImageAnchored(imageSlot, drawX - srcX - offsetX, drawY - srcY - offsetY, 0, 0);
        GameUtil.writeFlag(0);
        break;
      case 111:
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        int objC = this.stack[(--this.stackTop)];
        // Draws the tile range, count and mask stored in the object by setTiles.
        drawTiles(BlockAllocator.heap[(BlockAllocator.blockStart[objC] + InputRecorder.symbolIds[0])],
        	BlockAllocator.heap[(BlockAllocator.blockStart[objC] + InputRecorder.symbolIds[1])],
            xP,
          yP,
          BlockAllocator.heap[(BlockAllocator.blockStart[objC] + InputRecorder.symbolIds[2])]);
        break;
      case 112:
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        objC = this.stack[(--this.stackTop)];
        // Draws just the one tile id given, with count 1 and mask 1.
        drawTiles(objC, 1, xP, yP, 1);
        break;
      case 114:
      case 115:
        intB = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        int screenXPos = this.stack[(--this.stackTop)];
        int level;
        // Code 114 takes a string object and passes its negated byteString slot. Code 115 takes a
        // stream number and subtracts 2, as 160 and 161 also do.
        if (code == 114)
          level = -BlockAllocator.heap[(BlockAllocator.blockStart[screenXPos] + InputRecorder.symbolIds[14])];
        else {
          level = screenXPos - 2;
        }

        GameUtil.writeTextPacket(GameUtil.worldCoords != 0, 3, yP, intA, resultPtr, intB, level, -32768);
        break;
      case 116:
      case 117:
        maxX = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        // Same two text sources as 114 and 115, with one extra argument and packet type 4.
        if (code == 116)
          level = -BlockAllocator.heap[(BlockAllocator.blockStart[screenXPos] + InputRecorder.symbolIds[14])];
        else {
          level = screenXPos - 2;
        }

        GameUtil.writeTextPacket(GameUtil.worldCoords != 0, 4, intA, resultPtr, intB, maxX, level, yP);
        break;
      case 118:
        intB = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        GameUtil.writeTextPacket(GameUtil.worldCoords != 0, 5, yP, intA, resultPtr, intB, 0, screenXPos);
		break;
      case 119:
        intB = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xPos = this.stack[(--this.stackTop)];
        yPos = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        // Packs two small values into one field: 2 and 1 give 2 | 1 << 4 = 18.
        GameUtil.writeTextPacket(GameUtil.worldCoords != 0, 5, yP, intA, resultPtr, intB, yPos | xPos << 4, screenXPos);
		break;
      case 120:
        int fontRef = this.stack[(--this.stackTop)];
        int fontId = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[18])];

        int widthAdjust = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[20])];
        int lineHeight = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[21])];
        // An out-of-range font id is ignored, and the current font stays as it was.
        if ((fontId >= 0) && (fontId < GameUtil.fonts.length))
        {
          GameUtil.fonts[fontId].setWidthAdjust(widthAdjust);
          GameUtil.fonts[fontId].explicitHeight = lineHeight;
          GameUtil.currentFont = (byte)fontId;
        }

        break;
      case 121:
        int rectH = this.stack[(--this.stackTop)];
        int rectW = this.stack[(--this.stackTop)];
        int rectY = this.stack[(--this.stackTop)];
        int rectX = this.stack[(--this.stackTop)];
        int bottom = rectY + rectH;
        int right = rectX + rectW;
        // Draws only when the rectangle meets the screen, and passes right and bottom edges, not a
        // size. For example, x -10 with width 20 gives right 10, so it is drawn.
        if ((right > 0) && (rectX < GameUtil.screenWidth) && (bottom > 0) && (rectY < GameUtil.screenHeight))
          GameUtil.writeLinePacket(GameUtil.worldCoords != 0, 14, rectX, rectY, right, bottom);
        break;
      case 130:
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];

        // Codes 130 to 141 pop their arguments and log. Codes 132 to 135 also push 0 as a result.
        System.err.println("Method "+code+" is not supported on this system.");

        break;
      case 131:
        intA = this.stack[(--this.stackTop)];

        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 132:
      case 133:
      case 134:
      case 135:
        obj = this.stack[(--this.stackTop)];
        this.stack[(this.stackTop++)] = 0;
        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 136:
        // Every packet writer in this class reads this flag to choose world or screen coordinates.
        GameUtil.worldCoords = this.stack[(--this.stackTop)];
        break;
      case 137:
        intB = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        obj = this.stack[(--this.stackTop)];

        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 138:
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        obj = this.stack[(--this.stackTop)];

        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 139:
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        obj = this.stack[(--this.stackTop)];
        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 140:
        intA = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        objC = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];

        System.err.println("Method "+code+" is not supported on this system.");
        break;
      case 141:
        intA = this.stack[(--this.stackTop)];

        System.err.println("Method "+code+" is not supported on this system.");
        break;

      case 142:
      case 143:
        arrayRef = this.stack[(--this.stackTop)];
        objB = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        objA = this.stack[(--this.stackTop)];
        if (code == 142) {
          GameUtil.writeLinePacket(GameUtil.worldCoords != 0, 25, objA, screenXPos, objB, arrayRef);
        }
          else {
          GameUtil.writeLinePacket(GameUtil.worldCoords != 0, 26, objA, screenXPos, objB, arrayRef);
        }

        break;
      case 144:
        intA = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        resultPtr = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        xPos = this.stack[(--this.stackTop)];
        obj = this.stack[(--this.stackTop)];
        // Resolves the image object to its sprite slot before writing the transform packet.
        yPos = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[7])];
        GameUtil.writeImageTransformPacket(GameUtil.worldCoords, yPos, xPos, arrayRef, resultPtr, xP, intB, yP, intA);
        break;
      case 145:
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        maxX = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        // Codes 145 and 146 are the transformed versions of 111 and 112: 145 uses the stored tile
        // fields, and 146 draws a single tile.
        drawTransformedTiles(
          BlockAllocator.heap[(BlockAllocator.blockStart[arrayRef] + InputRecorder.symbolIds[0])],
          BlockAllocator.heap[(BlockAllocator.blockStart[arrayRef] + InputRecorder.symbolIds[1])],
          screenXPos,
          yP,
          BlockAllocator.heap[(BlockAllocator.blockStart[arrayRef] + InputRecorder.symbolIds[2])],
          xP,
          intB,
          maxX,
          intA,
          resultPtr);
        break;
      case 146:
        resultPtr = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        maxX = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        yP = this.stack[(--this.stackTop)];
        screenXPos = this.stack[(--this.stackTop)];
        arrayRef = this.stack[(--this.stackTop)];
        drawTransformedTiles(arrayRef, 1, screenXPos, yP, 1, xP, intB, maxX, intA, resultPtr);
        break;
      case 147:
        GameUtil.drawBudget = this.stack[(--this.stackTop)];
        break;
      case 148:
        xP = this.stack[(--this.stackTop)];
        objC = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];

        int tileId = BlockAllocator.heap[(BlockAllocator.blockStart[intB] + InputRecorder.symbolIds[0])];
        int tileCount = BlockAllocator.heap[(BlockAllocator.blockStart[intB] + InputRecorder.symbolIds[1])];
        int tileCountMask = BlockAllocator.heap[(BlockAllocator.blockStart[intB] + InputRecorder.symbolIds[2])];

        // Walks the mask one bit per tile, drawing only tiles whose bit is set, the same way
        // drawTiles does.
        for (int jk = 0; jk < tileCount; jk++) {
          if ((tileCountMask & 0x1) == 1) {
        	GameUtil.currentScene.drawSpriteTransformed(tileId, intA, objC, xP);
          }
          tileId++;
          tileCountMask >>= 1;
        }
        break;
      case 149:
        GameUtil.renderFrame();
        break;
      case 151:
        arrayRef = this.stack[(--this.stackTop)];
        obj = this.stack[(--this.stackTop)];
        // The symbolIds[19] field selects the mode. With a zero second argument, mode 1 only marks
        // the object's existing font dirty.
        intA = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[19])];
        int id = -1;
        int textIndex = 0;
        int fontWidth = 0;
        if (arrayRef == 0) {
          fontId = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[18])];
          if ((intA == 1) && (fontId != -1)) {
            if (GameUtil.fonts[fontId] != null) {
              GameUtil.fonts[fontId].dirty = true;
            }
          }
        }
        else {
          // Mode 0 looks for a loaded font with the object's glyph offset; any other mode takes
          // the first free slot. When no font is found, id stays -1 and the stored metrics are 0.
          if (intA == 0) {
            int glyphOffset = BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[22])];
            id = findFontSlot(glyphOffset);
          } else {
            id = findFontSlot(-1);
            if (id != -1) {
              GameUtil.fonts[id] = null;
            }
          }
          if (id != -1 && GameUtil.fonts[id] != null) {
            textIndex = GameUtil.fonts[id].getWidthAdjustOr(-1);
            fontWidth = GameUtil.fonts[id].getLineHeight();
          }

          BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[18])] = id;

          BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[20])] = textIndex;
          BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[21])] = fontWidth;
        }
        break;
      case 152:
        fontId = this.stack[(--this.stackTop)];
        tileCountMask = this.stack[(--this.stackTop)];
        tileCount = this.stack[(--this.stackTop)];
        tileId = this.stack[(--this.stackTop)];

        id = -1;
        textIndex = 0;
        fontWidth = 0;

        // Resets the font fields of the first-pushed object to no font (-1) with zero metrics. The
        // other three popped values are not used.
        BlockAllocator.heap[(BlockAllocator.blockStart[tileId] + InputRecorder.symbolIds[18])] = id;
        BlockAllocator.heap[(BlockAllocator.blockStart[tileId] + InputRecorder.symbolIds[20])] = textIndex;
        BlockAllocator.heap[(BlockAllocator.blockStart[tileId] + InputRecorder.symbolIds[21])] = fontWidth;
        break;
      case 160:
        int stream = this.stack[(--this.stackTop)];
        // Script stream numbers are shifted down by 2 before GameUtil uses them.
        stream -= 2;
        this.stack[(this.stackTop++)] = GameUtil.getTextWidth(stream);
        break;
      case 161:
        int textstream = this.stack[(--this.stackTop)];
        textstream -= 2;
        this.stack[(this.stackTop++)] = GameUtil.getTextHeight(textstream);
        break;
      case 162:
        int stream_ = this.stack[(--this.stackTop)];
        stream_ -= 2;
        int charRef_ = this.stack[(--this.stackTop)];

        int textRef_ = BlockAllocator.heap[(BlockAllocator.blockStart[charRef_] + InputRecorder.symbolIds[14])];
        InputRecorder.setByteString(textRef_, GameUtil.getText(stream_));
        break;
      case 154:
        fontRef = this.stack[(--this.stackTop)];
        fontId = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[18])];
        // Applies the object's metrics only when it is the selected font. In mode 1, the alignment
        // goes into the top four bits of the 16-bit value: y 10 with alignment 2 gives 10 | 0x2000
        // = 8202.
        if (GameUtil.currentFont == fontId) {
          widthAdjust = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[20])];
          lineHeight = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[21])];
          GameUtil.fonts[fontId].setWidthAdjust(widthAdjust);
          GameUtil.fonts[fontId].explicitHeight = lineHeight;
          int fontRef2 = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[19])];
          if (fontRef2 == 1) {
            int xPa = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[23])];
            int yPa = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[25])];
            int alignment = BlockAllocator.heap[(BlockAllocator.blockStart[fontRef] + InputRecorder.symbolIds[24])];
            GameUtil.writeFontPacket(fontId, xPa, yPa | (alignment & 0xF) << 12);
          }
          else {
            GameUtil.resetTextWidths();
          }
        }
        break;
      case 155:
        obj = this.stack[(--this.stackTop)];
        intA = this.stack[(--this.stackTop)];
        xP = this.stack[(--this.stackTop)];
        objC = this.stack[(--this.stackTop)];
        setTiles(objC, xP, intA, obj);
        break;
      case 165:
        intB = this.stack[(--this.stackTop)];
        GameUtil.setTextSpacing(this.stack[(--this.stackTop)], intB);
        break;
      case 166:
        // Always pushes 1.
        this.stack[(this.stackTop++)] = 1;
        break;
      case 167:
        obj = this.stack[(--this.stackTop)];
        if (!CGame.soundEnabled) {
          break;
        }
        // The sound player is created on first use, but only when sound is enabled.
        if (CGame.soundPlayer == null) {
          CGame.ensureSoundPlayer();
        }
        CGame.soundPlayer.playSound(obj);
        break;
      case 168:
        obj = this.stack[(--this.stackTop)];
        if (!CGame.soundEnabled || CGame.soundPlayer == null) {
          break;
        }
        // An id of -1 stops every track.
        if (obj == -1) {
          CGame.soundPlayer.stopAll();
          break;
        }
        CGame.soundPlayer.stopTrack(obj);
        break;
      case 169:
        obj = this.stack[(--this.stackTop)];
        int playing = 0;
        if (CGame.soundPlayer != null) {
          if (SoundPlayer.isPlaying(obj)) {
            playing = 1;
          }
        }
        this.stack[(this.stackTop++)] = playing;
        break;
      case 170:
        obj = this.stack[(--this.stackTop)];
        if (obj < 0) {
          obj = 0;
        }
        // Volume is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        if (obj > 100) {
          obj = 100;
        }
        SoundPlayer.setSoundVolume(obj);
        break;
      case 171:
        this.stack[(this.stackTop++)] = SoundPlayer.soundVolume;
        break;
      case 172:
        GameUtil.soundLoops = this.stack[(--this.stackTop)];
        break;
      case 173:
        SoundPlayer.stopBgMusic(this.stack[(--this.stackTop)]);
        break;
      case 174:
        intA = this.stack[(--this.stackTop)];
        intB = this.stack[(--this.stackTop)];
        // Pops the loop flag, then the second argument, then the string constant naming the music.
        SoundPlayer.playBgMusic(InputRecorder.getString(this.stack[(--this.stackTop)]), intB, intA != 0);
        break;
      case 175:
        SoundPlayer.setMusicVolume(this.stack[(--this.stackTop)]);
        break;
      case 176:
        this.stack[(this.stackTop++)] = SoundPlayer.getMusicVolume();
        break;
      case 177:
        SoundPlayer.pauseBgMusic();
        break;
      case 178:
        SoundPlayer.resumeBgMusic();
        break;
        default:
          // Unknown codes are logged and the script continues.
          System.err.println("native command not found "+code);
      }

      return false;
    }
    catch (Throwable ex)
    {
      // Collection is requested before freeMemory is read, so the reported figure comes after any
      // collection these calls trigger.
      System.gc();
      System.gc();
      System.gc();

      long freeMem = Runtime.getRuntime().freeMemory();
      GameUtil.showWaitMessage(500000, "crash in native function 1:" +
        "\nload=" + GameUtil.errorText +
        "\nload stage=" + GameUtil.loadStage +
        "\nheap=" + freeMem / 1024L + "kb" +
        "\nex=" + ex.toString() +
        "\nPC=" + this.opPc +
        "\nNF=" + code +
        "\nRMC ObjId=" + this.objId +
        "\nStack=" + this.stackTop + "/" + this.stack.length);
    }
    return false;
  }
  /**
   * Runs native codes 200 and above: image slots, string slots and text editing, time, rectangle
   * overlap and fixed-point math. It pops and pushes the same way as execNative, and always
   * returns false, even after reporting a crash.
   */
  public boolean execExtNative(int code)
  {
    try {
      int text_;
      int textIndex;
      int otherIndex;
      switch (code)
      {
      case 200:
        int index_ = this.stack[(--this.stackTop)];
        int obj_ = this.stack[(--this.stackTop)];

        // A nonzero flag gives the object a fresh sprite slot with its width, height and loaded
        // fields zeroed. Zero frees the slot already stored in the object.
        if (index_ != 0) {
          int l = allocImageSlot();

          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[7])] = l;
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[8])] = 0;
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[9])] = 0;
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[10])] = 0;
        } else {
          freeImageSlot(BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[7])]);
        }

        break;

      case 201:
        int filenameRef = this.stack[(--this.stackTop)];
        obj_ = this.stack[(--this.stackTop)];
        int slot = BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[7])];
        String filename = resolveString(filenameRef, false);
        // Fills the object's sprite slot from a named file. Its width, height and loaded flag are
        // set only on success, and 1 or 0 is pushed.
        GameUtil.spriteImages[slot] = GameUtil.loadImage(filename, null);
        if (GameUtil.spriteImages[slot] != null) {
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[8])] = GameUtil.spriteImages[slot].getWidth();
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[9])] = GameUtil.spriteImages[slot].getHeight();
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[10])] = 1;
          this.stack[(this.stackTop++)] = 1;
        } else {
          this.stack[(this.stackTop++)] = 0;
        }

        break;
      case 202:
        int rawdataRef = this.stack[(--this.stackTop)];
        obj_ = this.stack[(--this.stackTop)];
        boolean result = false;

        // The byte array's length comes from its block header, and each element is copied before
        // the image is decoded.
        int length = BlockAllocator.heap[(BlockAllocator.blockStart[rawdataRef] + 0)] & 0xFFFFFF;
        byte[] rawimage = new byte[length];
        for (int i = 0; i < length; i++) {
          rawimage[i] = (byte)InputRecorder.readByte(rawdataRef, i);
        }
        int slot_ = BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[7])];
        GameUtil.spriteImages[slot_] = GameUtil.createImageFromBytes(rawimage);
        if (GameUtil.spriteImages[slot_] != null) {
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[8])] = GameUtil.spriteImages[slot_].getWidth();
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[9])] = GameUtil.spriteImages[slot_].getHeight();
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[10])] = 1;
          result = true;
        }
        this.stack[(this.stackTop++)] = (result ? 1 : 0);
        break;
      case 203:
        int height_ = this.stack[(--this.stackTop)];
        int width = this.stack[(--this.stackTop)];
        int dstObj = this.stack[(--this.stackTop)];
        int srcObj = this.stack[(--this.stackTop)];

        int dstSlot = BlockAllocator.heap[(BlockAllocator.blockStart[dstObj] + InputRecorder.symbolIds[7])];
        int srcSlot = BlockAllocator.heap[(BlockAllocator.blockStart[srcObj] + InputRecorder.symbolIds[7])];

        // Stores a scaled copy of the source sprite in the destination slot and records the
        // requested size.
        GameUtil.spriteImages[dstSlot] = MainCanvas.scaleImage(GameUtil.spriteImages[srcSlot], width, height_);
        BlockAllocator.heap[(BlockAllocator.blockStart[dstObj] + InputRecorder.symbolIds[8])] = width;
        BlockAllocator.heap[(BlockAllocator.blockStart[dstObj] + InputRecorder.symbolIds[9])] = height_;
        BlockAllocator.heap[(BlockAllocator.blockStart[dstObj] + InputRecorder.symbolIds[10])] = 1;
        break;
      case 210:
        index_ = this.stack[(--this.stackTop)];
        obj_ = this.stack[(--this.stackTop)];
        // A nonzero flag gives the object a new string slot; zero frees its current one.
        if (index_ != 0) {
          text_ = allocByteString();
          BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[14])] = text_;
        } else {
          text_ = BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[14])];
          freeByteString(text_);
        }

        break;
      case 211:
        obj_ = this.stack[(--this.stackTop)];
        text_ = BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[14])];
        // Each string array holds one element more than its text length; allocByteString starts a
        // new string as a single element, so an empty string reports 0.
        this.stack[(this.stackTop++)] = (InputRecorder.byteStrings[text_].length - 1);
        break;
      case 212:
        int stringRef_ = this.stack[(--this.stackTop)];
        int stringIndex_ = BlockAllocator.heap[(BlockAllocator.blockStart[stringRef_] + InputRecorder.symbolIds[14])];
        // Codes 212 and 213 measure a string object by passing its slot negated, unlike stream
        // numbers, which are shifted by 2.
        this.stack[(this.stackTop++)] = GameUtil.getTextWidth(-stringIndex_);
        break;
      case 213:
        int textObj_ = this.stack[(--this.stackTop)];
        int textIndex_ = BlockAllocator.heap[(BlockAllocator.blockStart[textObj_] + InputRecorder.symbolIds[14])];
        this.stack[(this.stackTop++)] = GameUtil.getTextHeight(-textIndex_);
        break;
      case 214:
        obj_ = this.stack[(--this.stackTop)];
        int stringIndex__ = BlockAllocator.heap[(BlockAllocator.blockStart[obj_] + InputRecorder.symbolIds[14])];
        int int_ = 0;
        String numberText = InputRecorder.getByteString(stringIndex__);
        try {
          // Text that does not parse as an integer gives 0.
          int_ = Integer.parseInt(numberText);
        } catch (Exception ex) { int_ = 0;
        }
        this.stack[(this.stackTop++)] = int_;
        break;
      case 215:
        int int__ = this.stack[(--this.stackTop)];
        index_ = this.stack[(--this.stackTop)];

        String str = Integer.toString(int__);
        int textRef2 = BlockAllocator.heap[(BlockAllocator.blockStart[index_] + InputRecorder.symbolIds[14])];
        InputRecorder.setByteString(textRef2, str);
        break;
      case 216:
        int dataIndex = this.stack[(--this.stackTop)];
        int targetObj = this.stack[(--this.stackTop)];

        // Copies a string constant into the target object's text.
        String text1 = InputRecorder.getString(dataIndex);
        textRef2 = BlockAllocator.heap[(BlockAllocator.blockStart[targetObj] + InputRecorder.symbolIds[14])];
        InputRecorder.setByteString(textRef2, text1);
        break;
      case 217:
        int char_ = this.stack[(--this.stackTop)];
        int textExt_ = this.stack[(--this.stackTop)];
        String str2 = readString(char_);
        int textRef3 = BlockAllocator.heap[(BlockAllocator.blockStart[textExt_] + InputRecorder.symbolIds[14])];
        InputRecorder.setByteString(textRef3, str2);
        break;
      case 224:
        int startInd_ = this.stack[(--this.stackTop)];
        int pattern_ = this.stack[(--this.stackTop)];
        int text_2 = this.stack[(--this.stackTop)];

        int textRef4 = BlockAllocator.heap[(BlockAllocator.blockStart[text_2] + InputRecorder.symbolIds[14])];
        int patternRef = BlockAllocator.heap[(BlockAllocator.blockStart[pattern_] + InputRecorder.symbolIds[14])];

        String text = InputRecorder.getByteString(textRef4);
        String pattern = InputRecorder.getByteString(patternRef);

        // Pushes -1 when the pattern is not found from the start index onward.
        this.stack[(this.stackTop++)] = text.indexOf(pattern, startInd_);
        break;
      case 226:
        int end_ = this.stack[(--this.stackTop)];
        int start_ = this.stack[(--this.stackTop)];
        int text_2b = this.stack[(--this.stackTop)];
        text_ = BlockAllocator.heap[(BlockAllocator.blockStart[text_2b] + InputRecorder.symbolIds[14])];

        String str_ = InputRecorder.getByteString(text_);

        // The end is clamped to the length, and a start below 0 or past the end empties the
        // string. For example, "hello" from 1 to 10 gives "ello".
        if (end_ > str_.length()) end_ = str_.length();
        if ((start_ < 0) || (start_ > end_))
          InputRecorder.setByteString(text_, "");
        else {
          InputRecorder.setByteString(text_, str_.substring(start_, end_));
        }

        break;
      case 218:
        int str2Ref = this.stack[(--this.stackTop)];
        int str1Ref = this.stack[(--this.stackTop)];
        try {
          text_ = BlockAllocator.heap[(BlockAllocator.blockStart[str1Ref] + InputRecorder.symbolIds[14])];
          int text_3 = BlockAllocator.heap[(BlockAllocator.blockStart[str2Ref] + InputRecorder.symbolIds[14])];

          // Copies the raw bytes of the second string into a new array for the first, marking its
          // flag -1. A missing source string empties the target, and errors are ignored.
          byte[] data_ = InputRecorder.byteStrings[text_3];

          if (data_ != null) {
            byte[] data2_ = new byte[data_.length];
            InputRecorder.byteStrings[text_] = data2_;
            System.arraycopy(data_, 0, data2_, 0, data_.length);
            InputRecorder.stringFlags[text_] = -1;
          } else {
            InputRecorder.setByteString(text_, "");
          }
        }
        catch (Exception localException2)
        {
        }
        break;
      case 219:
        char_ = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];

        try {
          int textRef_2 = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];
          int char2Ref = BlockAllocator.heap[(BlockAllocator.blockStart[char_] + InputRecorder.symbolIds[14])];
          String str_2 = InputRecorder.getByteString(char2Ref);
          // Only a string that is exactly one pipe is doubled; "a|b" is appended as it is. Code
          // 220 treats a single pipe character the same way.
          if (str_2.compareTo("|") == 0) str_2 = "||";
          InputRecorder.setByteString(textRef_2, new StringBuffer().append(InputRecorder.getByteString(textRef_2)).append(str_2).toString());
        }
        catch (Exception localException1)
        {
        }
        break;
      case 220:
        String str__;
        int appendChar_ = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];
        int exttextRef = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];

        if (appendChar_ == '|') {
          str__ = InputRecorder.getByteString(exttextRef);
          String str___ = new StringBuffer().append(str__).append("||").toString();
          InputRecorder.setByteString(exttextRef, str___);
        } else {
          str__ = InputRecorder.getByteString(exttextRef);
          String str___ = new StringBuffer().append(str__).append((char) appendChar_).toString();
          InputRecorder.setByteString(exttextRef, str___);
        }
        break;
      case 221:
        int idx = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];
        textIndex = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];
        char_ = 0;
        try {
          // Reads the raw byte at the index. A negative byte widens to a large char value, so -23
          // pushes 65513. An index outside the array pushes 0.
          char_ = (char) InputRecorder.byteStrings[textIndex][idx];
        }
        catch (Exception localException3) {
          char_ = 0;
        }
        this.stack[(this.stackTop++)] = char_;

        break;
      case 222:
        int text_2d = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];

        textIndex = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];
        otherIndex = BlockAllocator.heap[(BlockAllocator.blockStart[text_2d] + InputRecorder.symbolIds[14])];

        String str_2b = InputRecorder.getByteString(textIndex);
        String str__2 = InputRecorder.getByteString(otherIndex);
        // Pushes the difference from String.compareTo: negative, zero or positive.
        int cmpResult = str_2b.compareTo(str__2);

        this.stack[(this.stackTop++)] = cmpResult;
        break;
      case 223:
        int position = this.stack[(--this.stackTop)];
        int insertObj = this.stack[(--this.stackTop)];
        targetObj = this.stack[(--this.stackTop)];
        int stackBlock = BlockAllocator.heap[(BlockAllocator.blockStart[targetObj] + InputRecorder.symbolIds[14])];
        int textBlock = BlockAllocator.heap[(BlockAllocator.blockStart[insertObj] + InputRecorder.symbolIds[14])];
        String changeString = InputRecorder.getByteString(stackBlock);
        String addString = InputRecorder.getByteString(textBlock);
        // Inserts the second string at the given position. A position outside the text throws and
        // is reported as a crash.
        String resultString = changeString.substring(0, position);
        resultString = new StringBuffer().append(resultString).append(addString).toString();
        resultString = new StringBuffer().append(resultString).append(changeString.substring(position)).toString();
        InputRecorder.setByteString(stackBlock, resultString);
        break;
      case 225:
        end_ = this.stack[(--this.stackTop)];
        char_ = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];
        textRef4 = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];

        String str_2c = InputRecorder.getByteString(textRef4);
        // Removes the characters from the first index up to, but not including, the end index.
        str_2c = str_2c.substring(0, char_);
        str_2c = new StringBuffer().append(str_2c).append(InputRecorder.getByteString(textRef4).substring(end_)).toString();
        InputRecorder.setByteString(textRef4, str_2c);
        break;
      case 227:
        int substituteRef = this.stack[(--this.stackTop)];
        int removeRef = this.stack[(--this.stackTop)];
        text_ = this.stack[(--this.stackTop)];
        int textRef5 = BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])];
        int substituteRef2 = BlockAllocator.heap[(BlockAllocator.blockStart[substituteRef] + InputRecorder.symbolIds[14])];

        String removeText = InputRecorder.getByteString(BlockAllocator.heap[(BlockAllocator.blockStart[removeRef] + InputRecorder.symbolIds[14])]);
        String substituteText = InputRecorder.getByteString(substituteRef2);
        String oriText = InputRecorder.getByteString(textRef5);

        StringBuffer strBuf = new StringBuffer(oriText.length());
        int prevIndex = 0;
        int n = removeText.length();

        // Replaces every occurrence. After each match, the prefix and the substitute are appended
        // and the text is cut to what follows, so the search always starts from 0. For example,
        // "a-b-c" with "-" and "+" gives "a+b+c". An empty search string skips the loop.
        while (n > 0)
        {
          int index = oriText.indexOf(removeText, prevIndex);
          if (index == -1) break;
          strBuf.append(oriText.substring(prevIndex, index));
          strBuf.append(substituteText);
          oriText = oriText.substring(index + n);
        }
        strBuf.append(oriText);
        InputRecorder.setByteString(textRef5, strBuf.toString());
        break;
      case 229:
        int charRef_5 = this.stack[(--this.stackTop)];
        int textRef6 = BlockAllocator.heap[(BlockAllocator.blockStart[charRef_5] + InputRecorder.symbolIds[14])];
        String converted = InputRecorder.getByteString(textRef6);
        try {
          // Codes 229 and 228 re-decode the UTF-8 bytes of the text, with 229 using UTF-8 and 228
          // the "Unicode" charset. If the conversion throws, the text is kept unchanged.
          converted = new String(converted.getBytes("UTF-8"), "UTF-8");
        } catch (Exception ex) {
        }
        InputRecorder.setByteString(textRef6, converted);
        break;
      case 228:
        charRef_5 = this.stack[(--this.stackTop)];
        textRef6 = BlockAllocator.heap[(BlockAllocator.blockStart[charRef_5] + InputRecorder.symbolIds[14])];
        converted = InputRecorder.getByteString(textRef6);
        try {
          converted = new String(converted.getBytes("UTF-8"), "Unicode");
        } catch (Exception ex) {
        }
        InputRecorder.setByteString(textRef6, converted);
        break;
      case 230:
      case 231:
        // Code 231 also pops touch coordinates into GameUtil before the three arguments it shares
        // with 230.
        if (code == 231) {
            GameUtil.touchY = this.stack[(--this.stackTop)];
            GameUtil.touchX = this.stack[(--this.stackTop)];
        }
        int isNewParagraph_ = this.stack[(--this.stackTop)];
        int stringRef_22 = this.stack[(--this.stackTop)];
        int rectRefText = this.stack[(--this.stackTop)];
        int text__ = BlockAllocator.heap[(BlockAllocator.blockStart[rectRefText] + InputRecorder.symbolIds[14])];

        // Mode 3 starts a new paragraph and mode 1 continues. The same negated slot is passed for
        // both text arguments.
        int wrapMode = isNewParagraph_ != 0 ? 3 : 1;
        int result2 = GameUtil.wrapText(wrapMode, -text__, -text__, stringRef_22);
        this.stack[(this.stackTop++)] = result2;
        break;
      case 232:
        int stringRef__ = this.stack[(--this.stackTop)];
        int textObj = this.stack[(--this.stackTop)];
        text_ = BlockAllocator.heap[(BlockAllocator.blockStart[textObj] + InputRecorder.symbolIds[14])];

        this.stack[(this.stackTop++)] = GameUtil.fitText(-text_, stringRef__);
        break;
      case 233:
        int stringRef__2 = this.stack[(--this.stackTop)];
        text1 = InputRecorder.getByteString(BlockAllocator.heap[(BlockAllocator.blockStart[stringRef__2] + InputRecorder.symbolIds[14])]);
        // Runs the text through GameUtil.decodeText and then encodeText and stores the result
        // back.
        String text1b = GameUtil.encodeText(GameUtil.decodeText(text1));
        InputRecorder.setByteString(BlockAllocator.heap[(BlockAllocator.blockStart[stringRef__2] + InputRecorder.symbolIds[14])], text1b);
        break;
      case 234:
        int stringRef__3 = this.stack[(--this.stackTop)];
        text1 = InputRecorder.getByteString(BlockAllocator.heap[(BlockAllocator.blockStart[stringRef__3] + InputRecorder.symbolIds[14])]);
        text1b = GameUtil.decodeText(text1);
        // Builds a byte array holding the UTF-8 bytes of the decoded text and pushes its
        // reference.
        int arrayAddress = InputRecorder.allocateArray(text1b.getBytes("UTF-8").length, 1);
        for (int i = 0; i < text1b.getBytes("UTF-8").length; i++)
          InputRecorder.writeByte(arrayAddress, i, text1b.getBytes("UTF-8")[i]);
        this.stack[(this.stackTop++)] = arrayAddress;
        break;
      case 236:
        int stringRef_23 = this.stack[(--this.stackTop)];
        str = resolveString(this.stack[(--this.stackTop)], true);
        // Looks up the text registered under a constant key (native 235 registers it) and stores
        // it in the target object.
        InputRecorder.setByteString(BlockAllocator.heap[(BlockAllocator.blockStart[stringRef_23] + InputRecorder.symbolIds[14])], GameUtil.getString(str));
        break;
      case 237:
        text_ = this.stack[(--this.stackTop)];
        String textArray2 = InputRecorder.getByteString(BlockAllocator.heap[(BlockAllocator.blockStart[text_] + InputRecorder.symbolIds[14])]);
        // Pushes the Java String hashCode of the object's text.
        int hash = textArray2.hashCode();
        this.stack[(this.stackTop++)] = hash;
        break;
      case 235:
        int valueRef = this.stack[(--this.stackTop)];
        int keyRef = this.stack[(--this.stackTop)];

        text = resolveString(valueRef, false);
        String key = resolveString(keyRef, true);
        GameUtil.registerString(key, text);

        break;
      case 238:
        int destObj = this.stack[(--this.stackTop)];
        int sourceObj = this.stack[(--this.stackTop)];

        int sourceRef = BlockAllocator.heap[(BlockAllocator.blockStart[sourceObj] + InputRecorder.symbolIds[14])];
        int destRef = BlockAllocator.heap[(BlockAllocator.blockStart[destObj] + InputRecorder.symbolIds[14])];
        String sourceText = InputRecorder.getByteString(sourceRef);
        byte[] sourceBytes;
        try {
          // Hashes the UTF-8 bytes with SHA-1 and stores the hex digest in the destination string.
          sourceBytes = sourceText.getBytes("UTF-8");
        } catch (Exception ex) { break; }

        Sha1Digest digest = new Sha1Digest();
        digest.reset();
        digest.update(sourceBytes);
        digest.finish();
        String strSHA2 = digest.digestHex();
        InputRecorder.setByteString(destRef, strSHA2);

        break;
      case 310:
        Calendar c10 = Calendar.getInstance();
        // Packs the local time as hour in bits 0-7, minute in 8-15 and second in 16-23. For
        // example, 14:05:09 gives 14 + (5 << 8) + (9 << 16) = 591118.
        int timeVal10 = (c10.get(Calendar.HOUR_OF_DAY) & 0xFF | (c10.get(Calendar.MINUTE) & 0xFF) << 8 | (c10.get(Calendar.SECOND) & 0xFF) << 16);
        this.stack[(this.stackTop++)] = timeVal10;
        break;
      case 311:
        Calendar c11 = Calendar.getInstance();
        // Packs the year in the low 16 bits, the 1-based month in bits 16-23 and the day of month
        // in bits 24-31.
        int date11 = c11.get(Calendar.YEAR) & 0xFFFF | ((c11.get(Calendar.MONTH) + 1) & 0xFF) << 16 | (c11.get(Calendar.DAY_OF_MONTH) & 0xFF) << 24;
        this.stack[(this.stackTop++)] = date11;
        break;
      case 312:
        // The subtraction runs before the mask, so the elapsed milliseconds since startTimeMs are
        // kept non-negative.
        int tick = (int)(System.currentTimeMillis() - MainCanvas.startTimeMs & Integer.MAX_VALUE);
        this.stack[(this.stackTop++)] = tick;
        break;
      case 313:
        int year = this.stack[(--this.stackTop)];
        int secs = 0;
        // A year before 1970 pushes 0.
        if (year >= 1970) {
          year -= 1970;
          // leap days since 1970
          long leapDays = (year + 1) / 4L - (year + 69) / 100L + (year + 369) / 400L;
          secs = (int)(System.currentTimeMillis() / 1000L - (leapDays * 366L * 86400L + (year - leapDays) * 365L * 86400L));
        }
        this.stack[(this.stackTop++)] = secs;
        break;
      case 390:
        int objA = this.stack[(--this.stackTop)];
        int objB = this.stack[(--this.stackTop)];

        // Reads the rectangle fields that native 50 writes: minimum corner plus width and height.
        int objBminX = BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[71])];
        int objBminY = BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[72])];
        int objBmaxX = objBminX + BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[73])];
        int objBmaxY = objBminY + BlockAllocator.heap[(BlockAllocator.blockStart[objB] + InputRecorder.symbolIds[74])];

        int objAminX = BlockAllocator.heap[(BlockAllocator.blockStart[objA] + InputRecorder.symbolIds[71])];
        int objAminY = BlockAllocator.heap[(BlockAllocator.blockStart[objA] + InputRecorder.symbolIds[72])];
        int objAmaxX = objAminX + BlockAllocator.heap[(BlockAllocator.blockStart[objA] + InputRecorder.symbolIds[73])];
        int objAmaxY = objAminY + BlockAllocator.heap[(BlockAllocator.blockStart[objA] + InputRecorder.symbolIds[74])];

        boolean overlap = true;
        // Edges that touch count as overlapping: A spanning x 0..10 and B spanning 10..20 overlap.
        if ((objAmaxX < objBminX) || (objAminX > objBmaxX) || (objAmaxY < objBminY) || (objAminY > objBmaxY)) {
          overlap = false;
        }

        this.stack[(this.stackTop++)] = (overlap ? 1 : 0);

        break;
      case 515:
        // fixed-point multiply
        int shift = this.stack[(--this.stackTop)];
        int factor = this.stack[(--this.stackTop)];
        // The product is taken in long before the shift. For example, in 16.16 format 196608 (3.0)
        // times 131072 (2.0) shifted by 16 gives 393216 (6.0).
        int product = (int) ((long) this.stack[(--this.stackTop)] * factor >> shift);
        this.stack[(this.stackTop++)] = product;
        break;
      case 516:
        // fixed-point divide
        shift = this.stack[(--this.stackTop)];
        int divisor = this.stack[(--this.stackTop)];
        int dividend = this.stack[(--this.stackTop)];
        int quotient = 0;
        if (divisor != 0) {
          // The dividend is widened and shifted before dividing. For example, 393216 << 16 divided
          // by 131072 gives 196608 (3.0). A zero divisor pushes 0.
          quotient = (int) (((long) dividend << shift) / divisor);
        }
        this.stack[(this.stackTop++)] = quotient;
        break;
      default:
        System.err.println("native command not found "+code);
      }

      return false;
    }
    catch (Throwable ex)
    {
      GameUtil.showWaitMessage(500000, "crash in native function 2:" +
        "\nload=" + GameUtil.errorText +
        "\nex=" + ex.toString() +
        "\nPC=" + this.opPc +
        "\nNF=" + code +
        "\nRMC ObjId=" + this.objId +
        "\nStack=" + this.stackTop + "/" + this.stack.length);
    }

    return false;
  }

  /**
   * Starts a call. Procedures with flag 0x4 are natives whose codePointer field holds the native
   * code, and their result passes straight back to run(). Script procedures get the three-word
   * frame record and reserved locals, and the function returns false.
   */
  public boolean callFrame(ScriptRecord function) {
    if ((function.procFlags & 0x4) != 0) {
      return execNative(function.codePointer);
    }

    // The arguments are already on the stack below this record, and the record must match the
    // layout returnFromCall and opcodes 84 to 87 expect.
    this.stack[(this.stackTop++)] = this.codePointer;
    this.stack[(this.stackTop++)] = this.frameBase;
    this.stack[(this.stackTop++)] = function.argCount;

    this.frameBase = this.stackTop;
    // Locals are reserved by moving stackTop only; they keep whatever the slots held before, and
    // opcode 64 clears one explicitly.
    this.stackTop += function.localCount;
    this.codePointer = function.codePointer;

    return false;
  }
  /**
   * Unwinds the current frame. A negative saved return address marks the entry frame: the run ends
   * (true), and -1 also removes the object passed as first argument. Otherwise stackTop drops to
   * the first argument's slot and the caller's frame is restored. For example, frameBase 20 with 2
   * arguments leaves stackTop 15.
   */
  public boolean returnFromCall()
  {
    this.codePointer = this.stack[(this.frameBase - 3)];
    if (this.codePointer < 0) {
      if (this.codePointer == -1)
        InputRecorder.removeObject(this.stack[(this.frameBase - this.stack[(this.frameBase - 1)] - 3)]);

      return true;
    }

    int prevFrameBase = this.stack[(this.frameBase - 2)];
    int argCount = this.stack[(this.frameBase - 1)];

    this.stackTop = (this.frameBase - argCount - 3);
    this.frameBase = prevFrameBase;

    return false;
  }

  /**
   * Reads the result before unwinding, then pushes it where the arguments began. It pushes even
   * when the entry frame ended the run.
   */
  public boolean returnTop()
  {
    int result = this.stack[(this.stackTop - 1)];
    boolean done = returnFromCall();
    this.stack[(this.stackTop++)] = result;
    return done;
  }

  /**
   * Reads the first argument before the frame is discarded and pushes it as the call's result.
   */
  public boolean returnFirstArg()
  {
    int obj = this.stack[(this.frameBase - this.stack[(this.frameBase - 1)] - 3)];
    boolean done = returnFromCall();
    this.stack[(this.stackTop++)] = obj;
    return done;
  }

/**
 * Tries a list of system property names in order and returns the first non-empty value. A property
 * lookup that throws is skipped. If every lookup gives null, the result is an empty string.
 */
public String getDeviceImei()
{
    String imei = null;
    String[] def = {
      "com.sonyericsson.imei","com.nokia.mid.imei",
      "com.nokia.imei","com.nokia.IMEI","com.motorola.IMEI",
      "com.siemens.IMEI","com.siemens.imei","com.samsung.imei",
      "com.lg.imei","phone.imei","IMEI"};
    for (int i=0; i < def.length; i++) {
      imei = null;
      try { imei = System.getProperty(def[i]);
      } catch (Exception ex) { }
      if ((imei != null) && (imei.length() > 0))
        break;
    }
    if (imei == null)
      imei = "";
    return imei;
}

/**
 * Bit i of tileMask decides whether frame tileId + i is drawn. For example, tileId 10, count 3 and
 * mask 0b101 draws frames 10 and 12. Mask bits beyond count are ignored.
 */
public void drawTiles(int tileId, int count, int x, int y, int tileMask) {
    for (int i = 0; i < count; i++)
    {
      if ((tileMask & 0x1) == 1) {
          GameUtil.writeFramePacket(GameUtil.worldCoords != 0, tileId, x, y);
      }

      tileId++;
      tileMask >>= 1;
    }
}
/**
 * A constant reference indexes the script's string table. Otherwise the reference is an object
 * whose string slot is read.
 */
public String resolveString(int ref, boolean constant) {
	if(constant)
		return InputRecorder.getString(ref);
	else
		return InputRecorder.getByteString(BlockAllocator.heap[(BlockAllocator.blockStart[ref] + InputRecorder.symbolIds[14])]);
}
/**
 * Reads the array's header length and copies that many elements into chars.
 */
public String readString(int arrayRef) {
    int length_ = BlockAllocator.heap[(BlockAllocator.blockStart[arrayRef] + 0)] & 0xFFFFFF;
    char[] array_ = new char[length_];
    InputRecorder.readBytes(arrayRef, 0, array_, length_);
    return new String(array_);
}
/**
 * Reuses the first slot whose flag is false. When every slot is taken, both arrays grow by one and
 * the old length becomes the new slot. For example, four used slots give slot 4 and arrays of
 * length 5. spriteImages and spriteFlags must stay the same length.
 */
public int allocImageSlot()
{
    int index_ = -1;

    int imax = 0;
    if (GameUtil.spriteFlags != null)
      imax = GameUtil.spriteFlags.length;
    for (int i = 0; i < imax; i++) {
      if (!GameUtil.spriteFlags[i]) {
        index_ = i;
        break;
      }
    }

    if (index_ == -1) {
      GameUtil.spriteImages = growImageArray(GameUtil.spriteImages);
      GameUtil.spriteFlags = growBooleanArray(GameUtil.spriteFlags);
      index_ = imax;
    }

    GameUtil.spriteFlags[index_] = true;

    return index_;
}

/**
 * Clearing the flag lets allocImageSlot hand the slot out again. Dropping the image releases its
 * reference.
 */
public void freeImageSlot(int slot) {
    GameUtil.spriteFlags[slot] = false;
    GameUtil.spriteImages[slot] = null;
}

public int allocByteString()
{
    int imax = 0;
    if (InputRecorder.byteStrings != null)
      imax = InputRecorder.byteStrings.length;
    // slot 0 is never handed out
    if (imax == 0) {
      InputRecorder.byteStrings = growByteMatrix(InputRecorder.byteStrings);
      InputRecorder.stringFlags = growShortArray(InputRecorder.stringFlags);
      InputRecorder.byteCache = growByteArray(InputRecorder.byteCache);
      InputRecorder.shortCache = growShortArray(InputRecorder.shortCache);
      imax = 1;
    }

    int index_ = -1;
    for (int i = 1; i < imax; i++) {
      if (InputRecorder.byteStrings[i] == null) {
        index_ = i;
        break;
      }
    }

    // With no free slot, all four parallel tables grow by one together and the old length is used.
    // For example, tables holding only slot 0 grow to 2 and return slot 1.
    if (index_ == -1) {
      InputRecorder.byteStrings = growByteMatrix(InputRecorder.byteStrings);
      InputRecorder.stringFlags = growShortArray(InputRecorder.stringFlags);
      InputRecorder.byteCache = growByteArray(InputRecorder.byteCache);
      InputRecorder.shortCache = growShortArray(InputRecorder.shortCache);
      index_ = imax;
    }

    // A one-element array marks an allocated empty string, since native 211 subtracts 1 from the
    // array length.
    InputRecorder.byteStrings[index_] = new byte[1];
    return index_;
}

public void freeByteString(int id)
{
    // A null entry is what allocByteString looks for, so the slot can be reused. The flag and
    // cache entries for the slot are left as they are.
    InputRecorder.byteStrings[id] = null;
}

/**
 * Uses the same mask walk as drawTiles, passing the transform values on for every frame drawn.
 */
void drawTransformedTiles(int tileId, int count, int x, int y, int tileMask, int rotation, int scaleX, int scaleY, int pivotX, int pivotY) {
    for (int i = 0; i < count; i++)
    {
      if ((tileMask & 0x1) == 1) {
          GameUtil.writeFrameTransformPacket(GameUtil.worldCoords, tileId, x, y, rotation, scaleX, scaleY, pivotX, pivotY);
      }

      tileId++;
      tileMask >>= 1;
    }
}

// stores the tile range in the object and computes the bounding box of its visible tiles
public void setTiles(int obj, int tileId, int count, int tileMask) {
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[0])] = tileId;
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[1])] = count;
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[2])] = tileMask;
    // The bounds start at +/-16777215. If no frame has a set bit and a non-zero size, the stored
    // width and height come out as -33554430.
    int minX = 16777215;
    int maxX = -minX;
    int minY = 16777215;
    int maxY = -minY;
    for (int i = 0; i < count; i++) {
      if ((tileMask & 0x1) == 1) {
        int tileWidth = GameUtil.currentScene.getFrameWidth(tileId);
        int tileHeight = GameUtil.currentScene.getFrameHeight(tileId);
        // Frames of zero width or height do not widen the box.
        if (tileWidth != 0 && tileHeight != 0) {
          int left = GameUtil.currentScene.getOffsetX(tileId);
          int right = left + tileWidth;
          int top = GameUtil.currentScene.getOffsetY(tileId);
          int bottom = top + tileHeight;
          if (top < minY) {
            minY = top;
          }
          if (bottom > maxY) {
            maxY = bottom;
          }
          if (left < minX) {
            minX = left;
          }
          if (right > maxX) {
            maxX = right;
          }
        }
      }
      tileMask >>= 1;
      tileId++;
    }
    // For example, a frame at offset (-8, -16) of size 16x32 and one at (0, -8) of size 8x8 give
    // minX -8, maxX 8, minY -16 and maxY 16, so the stored size is 16 by 32.
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[3])] = maxX - minX;
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[4])] = maxY - minY;
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[5])] = minX;
    BlockAllocator.heap[(BlockAllocator.blockStart[obj] + InputRecorder.symbolIds[6])] = minY;
}

/**
 * Creates the 32-entry font table on first use. A glyphOffset of -1 returns the first empty slot;
 * any other value returns the slot whose loaded font has that glyph offset. Both searches return
 * -1 when nothing matches.
 */
public int findFontSlot(int glyphOffset)
{
    int slot = -1;
    if (GameUtil.fonts == null) {
      GameUtil.fonts = new TextLineRenderer[32];
    }
    if (glyphOffset == -1) {
      for (int i = 0; i < GameUtil.fonts.length; i++) {
        if (GameUtil.fonts[i] != null) continue;
        slot = i;
        break;
      }

    }
    else
      for (int i = 0; i < GameUtil.fonts.length; i++) {
        if ((GameUtil.fonts[i] == null) || (GameUtil.fonts[i].glyphOffset != glyphOffset)) continue;
        slot = i;
        break;
      }

    return slot;
}

/**
 * Anchor 1 centers and anchor 2 aligns the right or bottom edge on the point. For example, width
 * 40 with anchorX 1 moves x left by 20. An empty slot or a bad slot id draws nothing, because the
 * exception is swallowed.
 */
public void drawImageAnchored(int id, int x, int y, int anchorX, int anchorY) {
    try {
      int width_ = -1;
      int height_ = -1;

      if (GameUtil.spriteImages[id] == null) {
        return;
      }
      width_ = GameUtil.spriteImages[id].getWidth();
      height_ = GameUtil.spriteImages[id].getHeight();

      if (anchorX == 1) {
          x -= (width_ >> 1);
      } else if (anchorX == 2) {
          x -= width_;
      }

      if (anchorY == 1) {
          y -= (height_ >> 1);
      } else if (anchorY == 2) {
          y -= height_;
      }

      GameUtil.writeImagePacket(GameUtil.worldCoords != 0, id, x, y);
    } catch (Exception ex) {
    }
}

/**
 * Copies the array into a new one that is size entries longer, treating null as empty. The other
 * grow helpers below do the same for their element types.
 */
Image[] growImageArray(Image[] arr, int size)
{
    int k_ = 0;

    if (arr != null) k_ = arr.length;

    Image[] newArr = new Image[k_ + size];

    for (int i = 0; i < k_; i++) {
      newArr[i] = arr[i];
    }

    return newArr;
}
/**
 * The allocators grow one entry at a time, so each growth copies the whole table.
 */
Image[] growImageArray(Image[] arr) {
    return growImageArray(arr, 1);
}
boolean[] growBooleanArray(boolean[] arr, int sizeadd)
{
    int k_ = 0;

    if (arr != null) k_ = arr.length;

    boolean[] newArr = new boolean[k_ + sizeadd];

    for (int i = 0; i < k_; i++) {
      newArr[i] = arr[i];
    }

    return newArr;
}
boolean[] growBooleanArray(boolean[] arr) {
    return growBooleanArray(arr, 1);
}
short[] growShortArray(short[] arr, int sizeadd)
{
    int k_ = 0;
    if (arr != null) k_ = arr.length;

    short[] newArr = new short[k_ + sizeadd];

    for (int i = 0; i < k_; i++) {
      newArr[i] = arr[i];
    }

    return newArr;
}
short[] growShortArray(short[] arr) {
    return growShortArray(arr, 1);
}
byte[] growByteArray(byte[] arr, int sizeadd)
{
    int k_ = 0;
    if (arr != null) k_ = arr.length;

    byte[] newArr = new byte[k_ + sizeadd];

    for (int i = 0; i < k_; i++) {
      newArr[i] = arr[i];
    }

    return newArr;
}
byte[] growByteArray(byte[] arr) {
    return growByteArray(arr, 1);
}
/**
 * Only the outer array is copied; the existing row arrays are shared with the new table.
 */
byte[][] growByteMatrix(byte[][] arr)
{
    int k_ = 0;
    if (arr != null) k_ = arr.length;

    byte[][] newArr = new byte[k_ + 1][];

    for (int i = 0; i < k_; i++) {
      newArr[i] = arr[i];
    }

    return newArr;
}
}
