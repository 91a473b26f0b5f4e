// ---- Sha1Digest ------------------------------------------------------------

public final class Sha1Digest {
    
    /**
     * Words of intermediate data
     */
    private int state[] = new int[5];   
    
    /*
     * 64-bit bit counter
     */
    private long bitCount;     
    
    /**
     * 512-bit input buffer = 16 x 32-bit words
     */
    private int schedule[] = new int[16];
    
    /**
     * Working data
     */
    int[] work = new int[5];
      
    /**
     * Byte position, 0 to 63, of the next input byte within the current 64-byte block; updateByte
     * advances it and sets it back to 0 once processBlock has used a full block.
     */
    private int bufferOffset;
   
    /**
     * 160-bit SHA-1 hash (result)
     */
    public byte digest[];
    /**
     * Set by finish once digest holds the result; reset clears it again.
     */
    public boolean finished;

    /**
     * Ends ready for input because reset loads the starting chaining words, zeroes the counters
     * and gives digest a fresh 20-byte array.
     */
    public Sha1Digest() { 
        state = new int[5];
        bitCount = 0;
        if(schedule == null) schedule = new int[16];
        digest = new byte[20];
        finished = false;
        reset();
    }

	/**
	 * Updates the digest with new data
	 */
    public synchronized void update(byte[] b, int offset, int count) {
        // Bytes go in one at a time, so a block is processed as soon as its 64th byte arrives,
        // whatever the chunk sizes; offset plus count must stay within b, or the array access
        // throws.
        for (int i = 0; i < count; i++) {
            updateByte(b[i + offset]);
        }
    }
    public synchronized void update(byte b[]) {
        update(b, 0, b.length);
    }
    
    /*
     * The Secure Hash Algorithm
     */ 
    
    /*
     * Rotates input left by n bits.
     */
    final int rotateLeft(int val, int n) {
        // Bits shifted out on the left come back in on the right; the unsigned shift stops the
        // sign bit from spreading. Callers here pass n from 1 to 30.
        return (val << n) | (val >>> (32 - n));
    }
    
    /*
     * Reverses the byte order of a buffered 32-bit word.
     */
    final int byteSwapWord(int i) {
        // updateByte packs bytes little-endian, so this reverses them into big-endian order, e.g.
        // 0x44332211 becomes 0x11223344. The result is written back so that expandWord later reads
        // big-endian words.
        schedule[i] = ((rotateLeft(schedule[i], 24) & 0xFF000000)
                | (rotateLeft(schedule[i], 8) & 0x00FF0000)
                | (rotateLeft(schedule[i], 24) & 0x0000FF00)
                | (rotateLeft(schedule[i], 8) & 0x000000FF));
        return schedule[i];
    }
    
    /*
     * Expands the next message schedule word in the circular buffer.
     */
    final int expandWord(int i) {
        // The buffer is a circular 16-word window. With i = 20, slots 1, 12, 6 and 4 hold the
        // words of steps 17, 12, 6 and 4, which are i-3, i-8, i-14 and i-16, and the new word
        // overwrites the oldest one in slot 4.
        schedule[i & 15] = rotateLeft(schedule[(i + 13) & 15]
                ^ schedule[(i + 8) & 15]
                ^ schedule[(i + 2) & 15]
                ^ schedule[i & 15], 1);
        return schedule[i & 15];
    }

    /**
     * Each round helper takes the five working-word positions as indexes, so processBlock can
     * rotate their roles between calls instead of moving values; only h[e] and h[b] change.
     */
    final void roundFromInput(int[] h, int a, int b,
            int c, int d, int e, int t) {
        // Steps 0 to 15 take their word straight from the buffer after swapping its bytes; h[b]
        // picks bits from h[c] where it is set and from h[d] where it is clear.
        h[e] += (h[b] & (h[c] ^ h[d]) ^ h[d]) + byteSwapWord(t)
                + 1518500249 + rotateLeft(h[a], 5);
        h[b] = rotateLeft(h[b], 30);
    }
    final void roundFromSchedule(int h[], int a, int b,
            int c, int d, int e, int t) {
        // Steps 16 to 19 keep the selecting function but must build their word with expandWord,
        // since the buffer holds only 16 words.
        h[e] += (h[b] & (h[c] ^ h[d]) ^ h[d])
                + expandWord(t) + 1518500249 + rotateLeft(h[a], 5);
        h[b] = rotateLeft(h[b], 30);
    }
    final void roundParity(int h[], int a, int b,
            int c, int d, int e, int t) {
        h[e] += (h[b] ^ h[c] ^ h[d]) + expandWord(t)
                + 1859775393 + rotateLeft(h[a], 5);
        h[b] = rotateLeft(h[b], 30);
    }
    final void roundMajority(int h[], int a, int b,
            int c, int d, int e, int t) {
        // Bitwise majority: a result bit is set when at least two of h[b], h[c] and h[d] have it.
        h[e] += ((h[b] | h[c]) & h[d] | h[b] & h[c])
                + expandWord(t) - 1894007588 + rotateLeft(h[a], 5);
        h[b] = rotateLeft(h[b], 30);
    }
    final void roundParityLate(int h[], int a, int b,
            int c, int d, int e, int t) {
        // Same parity function as roundParity, used for steps 60 to 79 with its own additive
        // constant.
        h[e] += (h[b] ^ h[c] ^ h[d]) + expandWord(t)
                - 899497514 + rotateLeft(h[a], 5);
        h[b] = rotateLeft(h[b], 30);
    }

    /*
     * Processes input buffer by rounds.
     */
    void processBlock() {
        // The rounds change work in place, so state keeps the chaining value that is added back at
        // the end.
        work[0] = state[0];
        work[1] = state[1];
        work[2] = state[2];
        work[3] = state[3];
        work[4] = state[4];
        
        // first round
        roundFromInput(work,0, 1, 2, 3, 4, 0);
        // The index pattern repeats every five steps, each call shifting every role by one
        // position, so within five steps each word serves once as the accumulator e.
        roundFromInput(work,4, 0, 1, 2, 3, 1);
        roundFromInput(work,3, 4, 0, 1, 2, 2);
        roundFromInput(work,2, 3, 4, 0, 1, 3);
        roundFromInput(work,1, 2, 3, 4, 0, 4);
        roundFromInput(work,0, 1, 2, 3, 4, 5);
        roundFromInput(work,4, 0, 1, 2, 3, 6);
        roundFromInput(work,3, 4, 0, 1, 2, 7);
        roundFromInput(work,2, 3, 4, 0, 1, 8);
        roundFromInput(work,1, 2, 3, 4, 0, 9);
        roundFromInput(work,0, 1, 2, 3, 4, 10);
        roundFromInput(work,4, 0, 1, 2, 3, 11);
        roundFromInput(work,3, 4, 0, 1, 2, 12);
        roundFromInput(work,2, 3, 4, 0, 1, 13);
        roundFromInput(work,1, 2, 3, 4, 0, 14);
        roundFromInput(work,0, 1, 2, 3, 4, 15);
        roundFromSchedule(work,4, 0, 1, 2, 3, 16);
        roundFromSchedule(work,3, 4, 0, 1, 2, 17);
        roundFromSchedule(work,2, 3, 4, 0, 1, 18);
        roundFromSchedule(work,1, 2, 3, 4, 0, 19);
        
        // second round
        roundParity(work,0, 1, 2, 3, 4, 20);
        roundParity(work,4, 0, 1, 2, 3, 21);
        roundParity(work,3, 4, 0, 1, 2, 22);
        roundParity(work,2, 3, 4, 0, 1, 23);
        roundParity(work,1, 2, 3, 4, 0, 24);
        roundParity(work,0, 1, 2, 3, 4, 25);
        roundParity(work,4, 0, 1, 2, 3, 26);
        roundParity(work,3, 4, 0, 1, 2, 27);
        roundParity(work,2, 3, 4, 0, 1, 28);
        roundParity(work,1, 2, 3, 4, 0, 29);
        roundParity(work,0, 1, 2, 3, 4, 30);
        roundParity(work,4, 0, 1, 2, 3, 31);
        roundParity(work,3, 4, 0, 1, 2, 32);
        roundParity(work,2, 3, 4, 0, 1, 33);
        roundParity(work,1, 2, 3, 4, 0, 34);
        roundParity(work,0, 1, 2, 3, 4, 35);
        roundParity(work,4, 0, 1, 2, 3, 36);
        roundParity(work,3, 4, 0, 1, 2, 37);
        roundParity(work,2, 3, 4, 0, 1, 38);
        roundParity(work,1, 2, 3, 4, 0, 39);
        
        // third round
        roundMajority(work,0, 1, 2, 3, 4, 40);
        roundMajority(work,4, 0, 1, 2, 3, 41);
        roundMajority(work,3, 4, 0, 1, 2, 42);
        roundMajority(work,2, 3, 4, 0, 1, 43);
        roundMajority(work,1, 2, 3, 4, 0, 44);
        roundMajority(work,0, 1, 2, 3, 4, 45);
        roundMajority(work,4, 0, 1, 2, 3, 46);
        roundMajority(work,3, 4, 0, 1, 2, 47);
        roundMajority(work,2, 3, 4, 0, 1, 48);
        roundMajority(work,1, 2, 3, 4, 0, 49);
        roundMajority(work,0, 1, 2, 3, 4, 50);
        roundMajority(work,4, 0, 1, 2, 3, 51);
        roundMajority(work,3, 4, 0, 1, 2, 52);
        roundMajority(work,2, 3, 4, 0, 1, 53);
        roundMajority(work,1, 2, 3, 4, 0, 54);
        roundMajority(work,0, 1, 2, 3, 4, 55);
        roundMajority(work,4, 0, 1, 2, 3, 56);
        roundMajority(work,3, 4, 0, 1, 2, 57);
        roundMajority(work,2, 3, 4, 0, 1, 58);
        roundMajority(work,1, 2, 3, 4, 0, 59);
        
        // fourth round
        roundParityLate(work,0, 1, 2, 3, 4, 60);
        roundParityLate(work,4, 0, 1, 2, 3, 61);
        roundParityLate(work,3, 4, 0, 1, 2, 62);
        roundParityLate(work,2, 3, 4, 0, 1, 63);
        roundParityLate(work,1, 2, 3, 4, 0, 64);
        roundParityLate(work,0, 1, 2, 3, 4, 65);
        roundParityLate(work,4, 0, 1, 2, 3, 66);
        roundParityLate(work,3, 4, 0, 1, 2, 67);
        roundParityLate(work,2, 3, 4, 0, 1, 68);
        roundParityLate(work,1, 2, 3, 4, 0, 69);
        roundParityLate(work,0, 1, 2, 3, 4, 70);
        roundParityLate(work,4, 0, 1, 2, 3, 71);
        roundParityLate(work,3, 4, 0, 1, 2, 72);
        roundParityLate(work,2, 3, 4, 0, 1, 73);
        roundParityLate(work,1, 2, 3, 4, 0, 74);
        roundParityLate(work,0, 1, 2, 3, 4, 75);
        roundParityLate(work,4, 0, 1, 2, 3, 76);
        roundParityLate(work,3, 4, 0, 1, 2, 77);
        roundParityLate(work,2, 3, 4, 0, 1, 78);
        roundParityLate(work,1, 2, 3, 4, 0, 79);
        
        // Adding the block result to the previous state, with int overflow wrapping, chains the
        // blocks together; besides reset, this is the only place state changes.
        state[0] += work[0];
        state[1] += work[1];
        state[2] += work[2];
        state[3] += work[3];
        state[4] += work[4];
    }
    
    /**
     * Must be called before hashing a new message on the same object, because finish leaves state,
     * bitCount and bufferOffset as the last message left them.
     */
    public void reset() {
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;
        bitCount = 0;
        digest = new byte[20];
        finished = false;
        bufferOffset = 0;
    }
    
    /*
     * The Secure Hash Algorithm -- END
     */ 

    public synchronized void updateByte(byte b) {
        // Byte k of a word goes to bits 8k to 8k+7, e.g. offset 6 writes bits 16 to 23 of word 1.
        int shift = (bufferOffset & 3) * 8;
        bitCount += 8;
        // The old byte is cleared first because the buffer still holds bytes of the previous
        // block.
        schedule[bufferOffset >> 2] &= ~(0xff << shift);
        schedule[bufferOffset >> 2] |= ((b & 0xff) << shift);
        bufferOffset++;
        // At 64 bytes the 16 words are full; processBlock runs before the offset wraps, so the
        // next byte starts a new block.
        if (bufferOffset == 64) {
            processBlock();
            bufferOffset = 0;
        }
    }

    public void finish() {
        // Serialize message length in bits
        byte bits[] = new byte[8];
        // The length is taken before padding because the padding bytes also pass through
        // updateByte and raise bitCount; bits holds it most significant byte first.
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((bitCount >>> (((7 - i)) * 8)) & 0xff);
        }

        // Pad with a binary 1 (e.g. 0x80), then zeroes, then length
        updateByte((byte) 0x80);
        // Zeroes are added until 8 bytes remain in a block. A 55-byte message reaches 56 right
        // after 0x80, while a 56-byte message reaches 57, pads to 64, processes that block and
        // continues from 0 up to 56.
        while (bufferOffset != 56) {
            updateByte((byte) 0);
        }
        // Message length as bytes as the rightmost eight octets of the last block
        update(bits);

        // Get digest
        for (int i = 0; i < 20; i++) {
            // Each state word is written most significant byte first: for i = 6 the byte is
            // state[1] shifted right by 16.
            digest[i] = (byte) ((state[i >> 2] >> ((3 - (i & 3)) * 8)) & 0xff);
        }
        finished = true;
    }
    
    /*
     * Returns digest value as a lowercase hex string
     */
    public String digestHex() {
        // Reads digest as it stands, so right after reset, before finish, the result is forty
        // zeros.
        StringBuffer sb = new StringBuffer();
        char chars[] = new char[2];
        for(int i = 0; i < 20; i++) {
            // The byte is sign-extended to int before the shift, so the mask keeps only the
            // nibble: byte 0xAB gives 0xA and then 0xB, rendered as "ab".
            chars[0] = (char) ((digest[i] >>> 4) & 0x0f);
            chars[1] = (char) (digest[i] & 0x0f);
            chars[0] = (char) (chars[0] > 9 ? ('a' + (chars[0] - 10)) : ('0' + chars[0]));
            chars[1] = (char) (chars[1] > 9 ? ('a' + (chars[1] - 10)) : ('0' + chars[1]));
            // Two characters per byte make a 40-character string.
            sb.append(chars);
        }
        return sb.toString();
    }

}
