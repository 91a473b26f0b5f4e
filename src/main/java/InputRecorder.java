/*
 * Loads and runs the engine's compiled game scripts. loadMainScript calls loadScript, which parses
 * the image into the static tables and calls initEngine to size the integer heap. loadMainScript
 * then runs the start-up code once to obtain the root object. Each frame, runFrame calls
 * updateObjects, which syncs engine values into the heap, runs the queued commands, compacts,
 * re-enables and sorts the thread table, and then steps every enabled thread. Every heap block
 * reserves word 0 for a header (the type id for objects, length and element size for arrays), so
 * element and field accessors add 1 or a symbol offset to the block start.
 */
import java.io.InputStream;

/**
 * Interpreter for the engine's game scripts.
 *
 * It loads the binary allscripts1.bin image at start-up and afterwards
 * steps the object threads it keeps in {@link #objects} once per frame.
 * Script data lives inside the integer heap managed by
 * {@link BlockAllocator}, while the parsed byte-code image (string
 * table, type tables, procedure offsets, ...) is kept in the static
 * fields of this class.
 *
 * Scripted procedures are called in three ways:
 * <ul>
 *   <li>{@link #addObject} registers a fresh object thread that starts
 *       executing the procedure at table index 0 of the object's type,</li>
 *   <li>{@link #invokeProcedure} runs a script procedure immediately
 *       on the shared {@link #executionContext},</li>
 *   <li>the {@code queue*} family ({@link #queueShowCommand},
 *       {@link #queueHideCommand}, {@link #queueTypedCommand},
 *       ...) records every call into {@link #commandBuffer} together
 *       with the target object, so the commands can be run in order
 *       in {@link #flushCommands}.</li>
 * </ul>
 */
class InputRecorder {

    /**
     * The byte code, read at the end of the script image.
     */
    public static byte[] scriptBytes;


    //Every queued command is stored in the buffer with ordered fields:
    //
    //o Number of args of this command
    //o The arguments
    //o The procedure to call
    //o The object
    //
    public static int[] commandBuffer;
    /**
     * Number of buffer words in use. reserveCommand appends at this position; flushCommands resets
     * it to 0, and so does removeObject when the current object is removed.
     */
    public static int commandCount;

    /**
     * Handle of the block of dataSize words that initEngine allocates first; mainOffset is that
     * block's first heap index.
     */
    public static int mainHandle;
    public static int mainOffset;

    /**
     * Set whenever the thread table may be out of ascending priority order; updateObjects sorts it
     * and clears the flag.
     */
    public static boolean sortNeeded;
    /**
     * Set when removeObject leaves a null hole before the last used slot, so updateObjects refills
     * holes from the end.
     */
    public static boolean compactNeeded;
    /**
     * Set by addObject; updateObjects then sets the runnable flag on every thread, and runFrame
     * only runs threads with that flag set.
     */
    public static boolean refreshNeeded;
    /**
     * Slots 0 to objectCount-1 of objects are in use and may contain null holes until compaction
     * runs.
     */
    public static int objectCount;
    public static ScriptThread[] objects;
    /**
     * Object id left in stack[0] by the start-up run; invokeProcedure with -1 and
     * setCurrentObject(0) fall back to it.
     */
    public static int rootObjectId;
    /**
     * Target object written into every queued show, hide, typed and pointer command.
     */
    public static int currentObjectId;
    /**
     * Stack length for executionContext; if it differs from the context's stack length,
     * flushCommands builds a new context.
     */
    public static int objectStackSize;
    public static ScriptThread executionContext;

    public static int headerVersion;
    public static int headerFlags;
    public static int dataSize;
    public static int startPointer;
    /**
     * Indexed by the type id kept in word 0 of an object block; slot 0 stays null because
     * loadScript fills from index 1, so 0 ends parent chains.
     */
    public static ScriptRecord[] objectTypes;
    public static char[] stringChars;
    /**
     * Indexed by object type id; entries maps a table slot to a procedure number, and 0 selects
     * the null procedures[0].
     */
    public static ScriptRecord[] functionTables;
    public static ScriptRecord[] procedures;
    /**
     * Maps a procedure index, such as a queued command code, to the slot in an object's function
     * table.
     */
    public static int[] tableIndices;
    /**
     * Heap offsets: absolute positions for the values syncRuntimeFields writes, and field offsets
     * from an object's block start elsewhere.
     */
    public static int[] symbolIds;
    public static byte[][] byteStrings;
    public static short[] stringFlags;
    public static short[] shortCache;
    public static byte[] byteCache;
    /**
     * Only zeroes the count and flags; old ScriptThread references stay in the objects array but
     * fall outside the used range.
     */
    public static void clearObjects(){
    	sortNeeded=false;
        compactNeeded=false;
        refreshNeeded=false;
        objectCount=0;
    }
    /**
     * Called at the end of loadScript because dataSize is only known after parsing. It sizes the
     * heap to dataSize plus GameUtil.heapReserve, creates the thread table with GameUtil.threadSlots
     * slots and a 100-word command buffer, and reserves the main data block first.
     */
    public static boolean initEngine()
    {
        BlockAllocator.initialize(dataSize + GameUtil.heapReserve, GameUtil.blockHandles);
        objects=new ScriptThread[GameUtil.threadSlots];
        commandBuffer= new int[100];
        commandCount = 0;
        mainHandle=BlockAllocator.allocate(dataSize);
        mainOffset=BlockAllocator.blockStart[mainHandle];
        // The symbol offsets are absolute heap positions, so the main block and its symbols must
        // already exist here.
        syncRuntimeFields();
        return true;
    }
    /**
     * Order matters: the image must be loaded before the start-up context runs, because the
     * context's code position comes from startPointer.
     */
    public static boolean loadMainScript()
    {
        if( !loadScript("allscripts1.bin") )
        {
            GameUtil.stopWithError("unable to load class file");
            return false;
        }

        GameUtil.initBitBuffer();
        objectStackSize=100;
        // Starts at code position startPointer with a stack of objectStackSize words; running it once
        // must leave the root object id in stack[0].
        executionContext = new ScriptThread(0, startPointer, 0, objectStackSize);
        executionContext.run();
        currentObjectId = rootObjectId = executionContext.stack[0];
        GameUtil.cacheKeys=new int[10];
        // Every cache key starts as -1.
        for ( int i = 0; i < 10; ++i )
	    {
    	    GameUtil.cacheKeys[i] = -1;
	    }
        GameUtil.readyBuffer=0;
        GameUtil.writeBuffer=1;
        GameUtil.spareBuffer=2;
        
        MainCanvas.RELOAD_RES=true;
        System.err.println("RMCManager initialized");
        return true;
    }
    /**
     * Copies camera, tile, map, zoom and screen values from GameUtil into fixed heap slots, so
     * scripts read current values. updateObjects calls it each frame before any command runs.
     */
    public static void syncRuntimeFields() {
        BlockAllocator.heap[symbolIds[30]] = GameUtil.cameraX;
        BlockAllocator.heap[symbolIds[31]] = GameUtil.cameraY;
        BlockAllocator.heap[symbolIds[34]] = GameUtil.tileWidth;
        BlockAllocator.heap[symbolIds[35]] = GameUtil.tileHeight;
        BlockAllocator.heap[symbolIds[36]] = GameUtil.mapColumns;
        BlockAllocator.heap[symbolIds[37]] = GameUtil.mapRows;
        BlockAllocator.heap[symbolIds[38]] = GameUtil.screenScale;
        BlockAllocator.heap[symbolIds[39]] = GameUtil.screenWidth;
        BlockAllocator.heap[symbolIds[40]] = GameUtil.screenHeight;
    }
    /**
     * Runs once per frame before threads step, in a fixed order: clear expired cache entries, sync
     * engine values, run queued commands, fill holes, re-enable threads, then sort. Commands may
     * add or remove objects, so the table is tidied only after they have run.
     */
    public static void updateObjects() {
    	if(GameUtil.cacheEntries!=null){
    		for(int i=0; i<GameUtil.cacheEntries.length;i++){
	    		if(GameUtil.cacheEntries[i]!=null){
	    			if(GameUtil.cacheEntries[i].expired){
	    				GameUtil.cacheEntries[i]=null;
	    			}
	    		}	
    		}
    	}
    	
       syncRuntimeFields();
        flushCommands();
        if (compactNeeded) {
            int i= 0;
            
            // Each hole takes the last used entry. For example, [A, null, B] with count 3 becomes
            // [A, B] with count 2. If the moved entry was itself null, i is stepped back so the
            // same slot is checked again.
            while(i<objectCount){
                if (objects[i] == null) {
                	objects[i] = objects[objectCount - 1];
                	objects[objectCount - 1] = null;
                    --objectCount;
                    sortNeeded = true;
                    if (objects[i] == null) {
                        --i;
                    }
                }
            i++;
            }
            compactNeeded = false;
        }
        if (refreshNeeded) {
            int i=0;
            while(i<objectCount){
                objects[i].runnable = true;
            	i++;
            }
            refreshNeeded = false;
        }
        // Sorting must come after compaction, because sortObjects reads priority from every slot in
        // range and would fail on a null.
        if (sortNeeded) {
            if (objectCount > 0)
                sortObjects(0, objectCount - 1);
            sortNeeded = false;
        }
    }
    /**
     * Runs one frame. It stops at once, without the buffer swap, if the game stops running. If
     * GameUtil.skipRender is set mid-loop, the remaining threads are skipped but the buffers are
     * still swapped.
     */
    public static void runFrame() {
        GameUtil.worldCoords=0;
        updateObjects();
        if(GameUtil.skipRender) return;
        int i=0;
        while(i<objectCount) {
            // The runnable flag: new threads start with it false,
            // and the next updateObjects refresh enables them.
            if(objects[i]!=null&&objects[i].runnable){
            	objects[i].run();
            }
            if(!CGame.running) return;
            if(GameUtil.skipRender) break;
        	i++;
        }
        
        GameUtil.frameReady=true;
        // Swaps the ready and write buffer indices and writes two zero values before starting a bit
        // write into the newly selected writeBuffer.
        int temp = GameUtil.readyBuffer;
        GameUtil.readyBuffer=GameUtil.writeBuffer;
        GameUtil.writeBuffer = temp;
        GameUtil.writeBits(0, 31);
        GameUtil.writeBits(0,31);
        GameUtil.startBitWrite(GameUtil.writeBuffer);     
    }
    /**
     * In-place quicksort of objects[l..r] by ascending priority. Pairs with equal priority are not
     * swapped, though the indices still advance. Threads with the same priority can still change
     * relative order when a swap moves one past another.
     */
    public static void sortObjects(int l, int r) {
        int i = l;
        int j = r;

        int pivot = objects[(l + r)/2].priority;
        while (i<=j){
            while (objects[i].priority < pivot) i++;
            while (objects[j].priority > pivot) j--;
            if (i<=j){
                if (objects[i].priority != objects[j].priority) {
                    ScriptThread temp=objects[i];
                    objects[i]=objects[j];
                    objects[j]=temp;
                }
                i++;
                j--;
            }   
        }
        if (l<j) sortObjects(l, j);
        if (i<r) sortObjects(i, r);
    }
    /**
     * Allocates an object block sized by its type record and writes the type id into word 0.
     * invokeProcedure and addObject read word 0 to find the function table. Returns -1 after
     * reporting an error if the heap is full.
     */
    public static int createObject(int typeId){
        int handle = BlockAllocator.allocate(objectTypes[typeId].size);
        if (handle == -1) {
            GameUtil.stopWithError("too many objects created");
            return handle;
        }
        BlockAllocator.heap[BlockAllocator.blockStart[handle] + 0] = typeId;
        return handle;
    }
    /**
     * Removes the thread first, so its symbolIds[41] field is cleared while the block is still
     * allocated, and then frees the block.
     */
    public static void releaseObject(int objectId) {
        removeObject(objectId);
        BlockAllocator.free(objectId);
    }
    /**
     * Reserves one header word plus the packed payload. For example, length 5 with elemSize 1
     * takes (5+3)>>2 = 2 words plus the header, 3 in all. Any other elemSize takes one word per
     * element.
     */
    public static int allocateArray(int length, int elemSize) {
        int size = length;
        if (elemSize == 1)
            size = length + 3 >> 2;
        else if (elemSize == 2)
            size = length + 3 >> 1;
        int handle = BlockAllocator.allocate(size + 1);
        if (handle == -1) {
        	GameUtil.stopWithError("Allocation of memory failed.");
            return -1;
        }
        // Header layout: the low 24 bits hold the element count and the top byte holds the element
        // size. copyArray decodes both.
        BlockAllocator.heap[BlockAllocator.blockStart[handle] + 0] = length | elemSize << 24;
        return handle;
    }
    /**
     * Reads a nested array from the stream. Depth 1 reads a count and then that many 1, 2 or
     * 4-byte values. A deeper level reads a count and stores, in an int array, the handles of that
     * many sub-arrays read recursively. For example, depth 2 with outer count 3 gives 3 handles.
     * Returns 0 if an exception is raised.
     */
    public static int readArray(InputStream stream, int depth, int elemType) {
        try {
            if (depth == 1) {
                int count = GameUtil.readInt4(stream);
                int handle = allocateArray(count, elemType);
                for (int k = 0; k < count; k++) {
                	
                    int value = 0;
                    switch (elemType) {
                        case 1 :
                            // stream.read gives an unsigned byte, or -1 at end of stream;
                            // writeByte keeps only its low 8 bits.
                            value = stream.read();
                            break;
                        case 2 :
                            value = GameUtil.readSignedShort(stream);
                            break;
                        case 4 :
                            value = GameUtil.readInt4(stream);
                            break;
                    }
                    writeElement(handle, k, elemType, value);
                }
                return handle;
            }
            int count = GameUtil.readInt4(stream);
            int handle = allocateArray(count, 4);
            for (int k = 0; k < count; k++)
                writeElement(handle, k, 4, readArray(stream, depth - 1, elemType));
                return handle;
        } catch (Exception es) {
        	GameUtil.showWaitMessage(50000,"Crash in loading array \n" + es.toString());
        }
        return 0;
    }
    /**
     * offset is a byte position in the array file; the int found there gives the nesting depth for
     * readArray. Returns 0 when the file is missing or reading fails.
     */
    public static int loadArrayFile(int offset, int elemType) {
        int handle = 0;
        try {
            InputStream stream = GameUtil.openResource("allscripts1.arr");
            if (stream == null) {
            	GameUtil.showWaitMessage(50000,"Crash in loading array \nallscripts1.arr not found");
                return 0;
            }
            stream.skip(offset);
            handle = readArray(stream, GameUtil.readInt4(stream), elemType);
            stream.close();
        } catch (Exception e) {
        	GameUtil.showWaitMessage(50000,"Crash in loading array \n" + e.toString());
        }
        return handle;
    }
    /**
     * A handle of 0 means no object and gives -1. Otherwise, word 0 of the block is used as the
     * starting type for parentDistance.
     */
    public static int typeDistance (int handle, int target){
        if(handle==0)
        	return -1;
        return parentDistance(BlockAllocator.heap[BlockAllocator.blockStart[handle] + 0],target);
    }
    /**
     * Follows objectTypes parent links from start and counts steps until target is reached. For
     * example, if type 5 has parent 3 and type 3 has parent 0, then parentDistance(5,3)=1,
     * parentDistance(5,5)=0 and parentDistance(5,7)=-1. Reaching 0 ends the chain.
     */
    public static int parentDistance(int start, int target) {
        int steps = 0;
        int current=start;

        while ( current != 0)
        {
            ScriptRecord record = objectTypes[current];
            if ( current == target )
            {
                return steps;
            }
            
            ++steps;
            current = record.parent;
        }
        return -1;
    }

    /**
     * Unpacks count bytes, four per heap word, starting after the header. It rereads the heap only
     * when the word index changes, and the values are not sign-extended.
     */
    public static void readBytes(int handle, int offset, char[] chars, int count) {
        int base = BlockAllocator.blockStart[handle];
        int cachedIndex = -1;
        int cachedWord = -1;
        for (int k = 0; k < count; k++) {
            int index = (offset >> 2) + 1;
            int shift = (offset & 3) << 3;
            if (index != cachedIndex) {
                cachedIndex = index;
                cachedWord = BlockAllocator.heap[base + index];
            }
            chars[k] = (char) (cachedWord >> shift & 255);
            offset++;
        }
    }
  
    public static int readByte(int handle, int offset) {
        // For example, offset 5 selects heap word (5>>2)+1 = 2 and shift (5&3)<<3 = 8, giving the
        // second byte of that word. Values from 0x80 up are then sign-extended to negative ints.
        int value = BlockAllocator.heap[BlockAllocator.blockStart[handle] + ((offset >> 2) + 1)] >> ((offset & 3) << 3) & 0xff;
        if ((value & 0x80) != 0)
            value |= 0xffffff00;
        return value;
    }

    public static void writeByte(int handle, int offset, int value) {
        int index = (offset >> 2) + 1;
        int shift = (offset & 3) << 3;
        // Clears only the target byte and merges in the low 8 bits of value, so the other three
        // bytes of the word keep their contents.
        int word = BlockAllocator.heap[BlockAllocator.blockStart[handle] + index] & ~(255 << shift) | (value & 255) << shift;
        BlockAllocator.heap[BlockAllocator.blockStart[handle] + index] = word;
    }
    public static int readShort(int handle, int offset) {
        // For example, offset 3 selects word (3>>1)+1 = 2, upper half (shift 16). The result is
        // sign-extended like readByte.
        int value = BlockAllocator.heap[BlockAllocator.blockStart[handle] + ((offset >> 1) + 1)] >> ((offset & 1) << 4) & 0xffff;
        if ((value & 0x8000) != 0)
            value |= 0xffff0000;
        return value;
    }

    public static void writeShort(int handle, int offset, int value) {
        int index = (offset >> 1) + 1;
        int shift = (offset & 1) << 4;
        int word = BlockAllocator.heap[BlockAllocator.blockStart[handle] + index] & ~(65535 << shift) | (value & 65535) << shift;
        BlockAllocator.heap[BlockAllocator.blockStart[handle] + index] = word;
    }

    public static int readInt(int handle, int index) {
        // The +1 skips the header word, so index 0 is the first element (or, for an object block,
        // the word after its type id).
        return BlockAllocator.heap[BlockAllocator.blockStart[handle] + index + 1];
    }

    public static void writeInt(int handle, int index, int value) {
        BlockAllocator.heap[BlockAllocator.blockStart[handle] + index + 1] = value;
    }

    
    //Element access by element size (1, 2 or 4 bytes):

    
    public static int readElement(int handle, int index, int elemType) {
        // readElement sign-extends and writeElement masks, so copying bytes or shorts between
        // arrays keeps their bit patterns. An unknown size reads as 0 and writes nothing.
        if (elemType == 1)
            return readByte(handle, index);
        if (elemType == 2)
            return readShort(handle, index);
        if (elemType == 4)
            return readInt(handle, index);
        return 0;
    }

    public static void writeElement(int handle, int index, int elemType, int value) {
        if (elemType == 1)
            writeByte(handle, index, value);
        else if (elemType == 2)
            writeShort(handle, index, value);
        else if (elemType == 4)
            writeInt(handle, index, value);
    }

   
    /**
     * Both headers must agree on element size, and each range must fit its array's length;
     * otherwise it reports an error and copies nothing. Int arrays are copied with one
     * System.arraycopy call over the heap; byte and short arrays are copied element by element.
     */
    public static void copyArray(int src, int srcOffset, int dst, int dstOffset, int count) {
        int srcWord = BlockAllocator.heap[BlockAllocator.blockStart[src] + 0];
        int dstWord = BlockAllocator.heap[BlockAllocator.blockStart[dst] + 0];
        int srcType = srcWord >> 24;
        int dstType = dstWord >> 24;
        int srcLength = srcWord & 0xffffff;
        int dstLength = dstWord & 0xffffff;
        if (srcType != dstType) {
        	GameUtil.stopWithError("type of arrays differs");
            return;
        }
        if (srcOffset + count > srcLength) {
        	GameUtil.stopWithError("length exceeds array src array length");
            return;
        }
        if (dstOffset + count > dstLength) {
        	GameUtil.stopWithError("length exceeds array dest array length");
            return;
        }
        if (srcType == 4) {
            int srcPos = BlockAllocator.blockStart[src] + 1 + srcOffset;
            int dstPos = BlockAllocator.blockStart[dst] + 1 + dstOffset;
            System.arraycopy(BlockAllocator.heap, srcPos, BlockAllocator.heap, dstPos, count);
            return;
        }
        for (int k = 0; k < count; k++)
            writeElement(dst, dstOffset + k, dstType, readElement(src, srcOffset + k, srcType));

    }

    
    //---------Stringbuilding functions----------------------------------------
    private static final StringBuffer stringBuilder = new StringBuffer(100);
    /**
     * stringChars[offset] holds the length, and the characters follow. A one-character string that
     * is just '|' is returned as "||", built in the shared stringBuilder. Any other string is
     * copied out as a new String.
     */
    public static String getString(int offset) {

		char length = stringChars[offset];
		if (length == 1 && stringChars[offset + 1] == '|') {
			stringBuilder.setLength(length);
			stringBuilder.delete(0, stringBuilder.length());
			stringBuilder.append(stringChars, offset + 1, length);
			stringBuilder.append('|');
			return stringBuilder.toString();
		}
		return new String(stringChars, offset + 1, length);

    }
    /**
     * Drops the last stored byte, the '|' terminator written by setByteString, and widens each
     * remaining byte to a char. A null entry, a bad index or an empty array makes this return "".
     */
    public static String getByteString(int index) {
        
			try{int length = byteStrings[index].length-1;
			stringBuilder.setLength(length);
			stringBuilder.delete(0, stringBuilder.length());
			byte[] bs =byteStrings[index];
			for(int i=0;i<length;i++){
				stringBuilder.append((char)bs[i]);
			}
			return stringBuilder.toString();}
			catch(Exception ex){
				return "";
			}
		
    }
	/**
	 * Stores text as bytes with a trailing '|' unless it already ends in one. For example, "AB"
	 * becomes A, B, '|', while "AB|" is stored unchanged. Then stringFlags for that index is set
	 * to -1.
	 */
	public static void setByteString(int index, String text) {
		int length = text.length();
		int size = length;
		boolean addTerminator = true;
		if (length > 0 && text.charAt(length - 1) == '|') {
			addTerminator = false;
		}
		if (addTerminator)
			size++;
		byte[] bs = new byte[size];
		byteStrings[index] = bs;
		for (int i = 0; i < length; i++) {
			// Each char is cast to one byte, so only its low 8 bits are kept.
			bs[i] = (byte) text.charAt(i);
		}
		if (addTerminator)
			bs[length] = '|';
		stringFlags[index] = -1;
	}
    /**
     * Deletes queued commands by group. Flag bit 4 removes codes 1 and 2 (show and hide), bit 1
     * removes codes 3 to 6, and bit 2 removes codes 7 to 9. A record takes size+3 words: the
     * count, its arguments, the code and the object.
     */
    static void pruneCommands(int flags){
        int i = 0;
        while(i < commandCount){
            int count_mark = i;
            int size = commandBuffer[i++];
            i += size;
            int command = commandBuffer[i++];
            i++;
            boolean rm = false;
            switch (command) {
                default :
                    break;
                case 1 :
                case 2 :
                    if ((flags & 4) != 0)
                        rm = true;
                    break;
                case 3 :
                case 4 :
                case 5 :
                case 6 :
                    if ((flags & 1) != 0)
                        rm = true;
                    break;
                case 7 :
                case 8 :
                case 9 :
                    if ((flags & 2) != 0)
                        rm = true;
                    break;
            }
            // Shifts every later word down over the deleted record and resets i to its start, so
            // the record that moved into place is examined next.
            if (rm) {
                int delete = size + 3;
                int numBytesToCopy = commandCount - delete - count_mark;
                int j = 0;
                while(j < numBytesToCopy){
                    commandBuffer[count_mark + j] = commandBuffer[i + j];
                    ++j;
                }
                i = count_mark;
                commandCount -= delete;
            }
          
        }
    }
  
    /**
     * Replays the buffer in order. For each record, it puts the object in stack[0] and the
     * arguments after it, then invokes the procedure. An exception from one command is discarded
     * so the remaining commands still run.
     */
    public static void flushCommands() {
        if (executionContext.stack.length != objectStackSize)
            executionContext = new ScriptThread(0, 0, 0, objectStackSize);
        int i = 0;
        // The guard is needed because a do-while would otherwise read a record even from an empty
        // buffer. The loop condition rereads commandCount, so commands queued by the procedures
        // being run are executed in the same flush.
        if (commandCount > 0) {
            do {
                int size = commandBuffer[i++];
                for (int j = 0; j < size; j++) {
                    executionContext.stack[j + 1]=commandBuffer[i++];
                }
                int callback = commandBuffer[i++];
                int object = commandBuffer[i++];
                executionContext.stack[0] = object;
                executionContext.stackTop = size + 1; //object followed by the arguments
                try {
                    invokeProcedure(callback, object, size);
                } catch (Exception ex) {
                }
            }
            while (i < commandCount);
        }
        commandCount = 0;
       
    }
    /**
     * Claims size+3 words, writes the argument count and returns the index of the first argument
     * slot. Callers then write the arguments, the procedure code and the object. It returns -1
     * before initEngine or when the record would not fit strictly inside the buffer; callers then
     * drop the command without notice.
     */
    public static int reserveCommand(int size) {
        if (commandBuffer == null)
        	return -1;
        if (commandCount + size + 3 >= commandBuffer.length)
        	return -1;
        int commandIndex = commandCount;
        commandCount += size + 3;
        commandBuffer[commandIndex++] = size;
        return commandIndex;
    }

    //Runs the procedure with the given table index on an object (-1 means the root object):
    
    public static void invokeProcedure(int procIndex, int objectId, int argCount) {
        if (objectId == -1)
        	objectId = rootObjectId;
        int tableIndex = tableIndices[procIndex];
        // Resolves the procedure through the object's type: word 0 of the block gives the type,
        // functionTables maps the table slot to a procedure number, and number 0 yields null.
        ScriptRecord proc = procedures[functionTables[BlockAllocator.heap[BlockAllocator.blockStart[objectId] + 0]].entries[tableIndex]];
        if (proc == null)
            return;
        // Pushes a three-word frame marker (-2, 0 and the argument count including the object)
        // above the arguments already on the stack. It then reserves the procedure's locals and
        // runs to completion on the shared context.
        executionContext.stack[executionContext.stackTop++] = -2;
        executionContext.stack[executionContext.stackTop++] = 0;
        executionContext.stack[executionContext.stackTop++] = argCount + 1;
        executionContext.frameBase = executionContext.stackTop;
        executionContext.stackTop = executionContext.frameBase + proc.localCount;
        executionContext.codePointer = proc.codePointer;
        executionContext.run();
    }
    // The more specific show and hide commands for callbacks:
    
    public static void queueShowCommand() {
        int commandIndex = reserveCommand(0);
        if (commandIndex < 0)
            return;
        // Zero-argument record with procedure code 1; pruneCommands removes it when flag bit 4 is
        // set.
        commandBuffer[commandIndex++] = 1;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    public static void queueHideCommand() {
        int commandIndex = reserveCommand(0);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = 2;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    
    /**
     * Queues a one-argument command whose procedure code is type; pruneCommands groups codes 3 to
     * 6 under flag bit 1. Nothing is queued while GameUtil.loadingFlag is set.
     */
    public static void queueTypedCommand(int arg, int type) {
        if (GameUtil.loadingFlag) {
            return;
        }
        int commandIndex = reserveCommand(1);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = arg;
        commandBuffer[commandIndex++] = type;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    /**
     * The press, release and drag commands share a three-argument layout (pointer, x, y)
     * and differ only in codes 7, 8 and 9. None are queued while loading.
     */
    public static void queuePressCommand(int pointer, int x, int y) {
        if (GameUtil.loadingFlag) {
            return;
        }
        int commandIndex = reserveCommand(3);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = pointer;
        commandBuffer[commandIndex++] = x;
        commandBuffer[commandIndex++] = y;
        commandBuffer[commandIndex++] = 7;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    public static void queueReleaseCommand(int pointer, int x, int y) {
        if (GameUtil.loadingFlag) {
            return;
        }
        int commandIndex = reserveCommand(3);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = pointer;
        commandBuffer[commandIndex++] = x;
        commandBuffer[commandIndex++] = y;
        commandBuffer[commandIndex++] = 8;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    public static void queueDragCommand(int pointer, int x, int y) {
        if (GameUtil.loadingFlag) {
            return;
        }
        int commandIndex = reserveCommand(3);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = pointer;
        commandBuffer[commandIndex++] = x;
        commandBuffer[commandIndex++] = y;
        commandBuffer[commandIndex++] = 9;
        commandBuffer[commandIndex++] = currentObjectId;
    }
    // Stores the selected layer's status code in the object, then queues procedure 13 for it:
    
    public static void queueCallbackCommand(int object) {
        // The stage index is a field of the object at offset symbolIds[16]. Any exception during
        // the lookup, such as a bad index or a missing layer, is ignored, and the command is still
        // queued. mapState is already changed by then.
        int stageId = BlockAllocator.heap[BlockAllocator.blockStart[object] + symbolIds[16]];
        try {
            GameUtil.mapState=stageId;
            HttpLoader loader=GameUtil.layers[GameUtil.mapState];
            BlockAllocator.heap[BlockAllocator.blockStart[object] +symbolIds[17]] = loader.getStatusCode();
        } catch (Exception ex) {
        }
        int commandIndex = reserveCommand(0);
        if (commandIndex < 0)
            return;
        commandBuffer[commandIndex++] = 13;
        commandBuffer[commandIndex++] = object;
    }

    //Adding and removing object threads
    public static int addObject(int objectId, int priority, int stackSize) {
        int index = findObjectIndex(objectId);
        if (index != -1)
            return index;
        int tableIndex = tableIndices[0];
        ScriptRecord proc = procedures[functionTables[BlockAllocator.heap[BlockAllocator.blockStart[objectId] + 0]].entries[tableIndex]];
        ScriptThread thread = new ScriptThread(objectId, proc.codePointer, priority, stackSize);
        thread.stack[0] = objectId;
        thread.stack[1] = -1;
        thread.stack[2] = 0;
        thread.stack[3] = 1;
        thread.frameBase = 4;
        thread.stackTop = thread.frameBase + proc.localCount;
        thread.codePointer = proc.codePointer;
        thread.runnable = false;
        if (objectCount < objects.length) {
            // Field symbolIds[41] of the object is set to 1 while the object has a thread;
            // removeObject sets it back to 0. A full table returns -1 and discards the new thread.
            BlockAllocator.heap[BlockAllocator.blockStart[objectId] + symbolIds[41]] = 1;
            // Appending a lower priority than the last entry breaks the ascending order, so a sort is
            // requested.
            if (objectCount > 0 && objects[objectCount - 1].priority > priority)
                sortNeeded = true;
            refreshNeeded = true;
            objects[objectCount++] = thread;
            return objectCount - 1;
        }
       
        return -1;
    }

    /**
     * When the current object is removed, the current object falls back to root and all queued
     * commands are dropped.
     */
    public static boolean removeObject(int objectId) {
        int index = findObjectIndex(objectId);
        if (index == -1)
            return false;
        if (currentObjectId == objectId) {
            setCurrentObject(0);
            commandCount = 0;
        }
        objects[index] = null;
        BlockAllocator.heap[BlockAllocator.blockStart[objectId] + symbolIds[41]] = 0;
        // Removing the last slot trims trailing holes at once. For example, removing B from [A,
        // null, B] steps the count down past both nulls to A and leaves count 1. If every slot is
        // null, the count ends at 0. A hole in the middle is left for compaction.
        if (index == objectCount - 1) {
            while (objectCount > 0) {
                --objectCount;
                if (objects[objectCount] != null)
                    break;
               
            }
            if (objects[objectCount] != null)
                ++objectCount;
            return true;
        } else {
            compactNeeded = true;
            return true;
        }
    }

    /**
     * Linear scan over the used slots that skips nulls, so it is correct before compaction too.
     */
    public static int findObjectIndex(int objectId) {
        int i=0;
        while(i<objectCount){
            if (objects[i] != null && objects[i].objId == objectId)
                return i;
            i++;
        }
        
        return -1;
    }

    /**
     * An id of 0 selects the root object.
     */
    public static void setCurrentObject(int objectId) {
        currentObjectId = rootObjectId;
        if (objectId != 0)
            currentObjectId = objectId;
    }

    /**
     * priority is the sort key for the thread table, so changing it requests a re-sort; an object
     * without a thread is ignored.
     */
    public static void setObjectPriority(int objectId, int priority) {
        int index = findObjectIndex(objectId);
        if (index == -1)
            return;
        if (objects[index].priority != priority) {
            objects[index].priority = priority;
            sortNeeded = true;
        }
    }

    /**
     * Parses the image in fixed order: signature, flag and version bytes, data and code sizes,
     * string table, object types, function tables, table indices, symbol offsets, procedures, and
     * the trailing data block. Counts are shorts and sizes are 4-byte ints. The record tables
     * leave slot 0 empty so that 0 means none. Any exception reports an error and returns false.
     */
    public static boolean loadScript(String filename) {
        try {
            InputStream stream = GameUtil.openResource(filename);
            if (stream == null) {
                GameUtil.stopWithError("Unable to init engine.\n" + filename + " not found");
                return false;
            }
            int signature = GameUtil.readInt4(stream);
            if (signature != 0x4E494252) {
                GameUtil.stopWithError("Signature of script is wrong: " +signature);
                return false;
            }
            headerFlags = stream.read() & 0xff;
            headerVersion = stream.read() & 0xff;
            dataSize = GameUtil.readInt4(stream);
            startPointer = GameUtil.readInt4(stream);
            int stringLength = GameUtil.readInt4(stream);
            byte[] bytes = new byte[stringLength];
            GameUtil.readFully(stream, bytes, 0, stringLength);
            stringChars = new char[stringLength];
            int i=0;
            while(i<stringLength){
            	// Each byte is widened to one char, so stringChars offsets equal byte offsets in
            	// the file.
            	stringChars[i] = (char) bytes[i];
            	i++;
            }
            int typeCount = GameUtil.readShort(stream);
            objectTypes = new ScriptRecord[typeCount + 1];
            i=0;
            while(i<typeCount){
                ScriptRecord record = new ScriptRecord();
                objectTypes[i + 1] = record;
                record.parent = GameUtil.readShort(stream);
                record.size = GameUtil.readShort(stream);
                record.flags = GameUtil.readInt4(stream);
            	i++;
            }
            int funcCount = GameUtil.readShort(stream);
            functionTables = new ScriptRecord[funcCount + 1];
            i=0;
            while(i<funcCount){
                ScriptRecord record = new ScriptRecord();
                functionTables[i + 1] = record;
                int entryCount = GameUtil.readShort(stream);
                record.entries = new int[entryCount];
                int j=0;
                while(j<entryCount){
                    record.entries[j] = GameUtil.readShort(stream);
                	j++;
                }
            	i++;
            }
            int tableCount = GameUtil.readShort(stream);
            tableIndices = new int[tableCount];
            i=0;
            while(i<tableCount){
                tableIndices[i] = GameUtil.readShort(stream);
            	i++;
            }
            int symbolCount = GameUtil.readShort(stream);
            symbolIds = new int[symbolCount];
            i=0;
            while(i<symbolCount){
                symbolIds[i] = GameUtil.readShort(stream);
            	i++;
            }
            int procCount = GameUtil.readShort(stream);
            procedures = new ScriptRecord[procCount + 1];
            i=0;
            while(i<procCount){
                ScriptRecord record = new ScriptRecord();
                procedures[i + 1] = record;
                record.codePointer = GameUtil.readInt4(stream);
                record.localCount = GameUtil.readShort(stream);
                record.argCount = stream.read();
                record.procFlags = stream.read();
            	i++;
            }
            int dataLength = GameUtil.readInt4(stream);
            scriptBytes = new byte[dataLength];
            GameUtil.readFully(stream, scriptBytes, 0, dataLength);
            stream.close();
            // Runs only after a complete parse, because the heap size depends on dataSize.
            initEngine();
            return true;
        } catch (Exception e) {
        	GameUtil.stopWithError("Crash on loading script: \n"+e.toString());
            return false;
        }
    }

   

}
