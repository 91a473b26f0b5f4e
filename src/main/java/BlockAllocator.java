/**
 * Memory Allocator
 */
class BlockAllocator {

    /** Current used heap area */
    public static int used;
    
    /** Heap area */
    public static int[] heap;
    
    /** Storage for block start positions, handles */
    public static int[] blockStart;
    
    /** Storage for free handles */
    public static int[] freeList;
    
    /** Storage for block sizes */
    public static int[] blockSize;
    
    /** Current highest block number */
    public static int highestBlock;
     
    /**
     * Initializes the allocator
     * @param heapSize maximum heap size
     * @param handleCount maximum allocated blocks count
     */
    public static void initialize(int heapSize, int handleCount) {
        heap = new int[heapSize];
        blockStart = new int[handleCount];
        blockSize = new int[blockStart.length];
        for (int i = 1; i < blockStart.length; i++) {
            blockStart[i] = blockSize[i] = -1;
        }
        blockStart[0] = blockSize[0] = 0;
        used = 0;
        freeList = new int[10];
        for (int i = 0; i < freeList.length; i++) {
            freeList[i] = i + 1 < handleCount ? i + 1 : -1;
        }
        highestBlock = -1;
    }

    /**
     * Allocates a zeroed memory block
     * @param size number of heap entries
     * @return block handle, or -1 if no handle or heap space is left
     */
    public static int allocate(int size) {
        int handle = takeHandle();
        if (handle == -1) {
            return -1;
        }
        if (used + size > heap.length) {
            return -1;
        }
        blockStart[handle] = used;
        blockSize[handle] = size;
        for (int i = 0; i < size; i++) {
            heap[used + i] = 0;
        }
        used += size;
        return handle;
    }

    /**
     * Frees the allocated memory block and compacts the heap
     * @param handle block handle
     * @return true if the block was allocated and is now freed
     */
    public static boolean free(int handle) {
        if (handle <= 0 || blockStart[handle] == -1) {
            return false;
        }
        int start = blockStart[handle];
        int size = blockSize[handle];
        int nextStart = start + size;
        blockStart[handle] = -1;
        blockSize[handle] = -1;
        System.arraycopy(heap, nextStart, heap, start, used - nextStart);
        used -= size;
        // update block start positions
        int newHighestBlock = 0;
        for (int i = 1; i <= highestBlock; i++) {
            if (blockStart[i] == -1) {
                continue;
            }
            if (i > newHighestBlock) {
                newHighestBlock = i;
            }
            if (blockStart[i] > start) {
                blockStart[i] -= size;
            }
        }
        highestBlock = newHighestBlock;
        for (int i = 0; i < freeList.length; i++) {
            if (freeList[i] == -1) {
                freeList[i] = handle;
                break;
            }
        }
        return true;
    }

    /**
     * Finds a free handle for allocation, refilling the free list when empty
     * @return free handle, or -1 if none is left
     */
    public static int takeHandle() {
        int handle = -1;
        for (int i = 0; i < freeList.length; i++) {
            if (freeList[i] != -1) {
                handle = freeList[i];
                freeList[i] = -1;
                break;
            }
        }
        if (handle == -1) {
            int count = -1;
            for (int i = 1; i < blockStart.length; i++) {
                if (blockStart[i] != -1) {
                    continue;
                }
                if (count == -1) {
                    handle = i;
                } else {
                    freeList[count] = i;
                }
                if (++count == freeList.length) {
                    break;
                }
            }
        }
        if (handle > highestBlock) {
            highestBlock = handle;
        }
        return handle;
    }
}
