/**
 * One record of the script image's tables, as InputRecorder.loadScript fills it. An object type
 * uses parent, size and flags; a function table uses entries; a procedure uses codePointer,
 * localCount, argCount and procFlags (bit 4: a native, whose number is codePointer).
 */
class ScriptRecord {

    int parent;
    int size;
    int flags;
    int[] entries;
    int codePointer;
    int localCount;
    int argCount;
    int procFlags;
}
