/*
 * Encrypts and decrypts byte arrays in 8-byte blocks, running each block through three
 * block-cipher passes with cipher-block chaining. A caller first runs the keyed DES3_CBCInit,
 * which turns key and IV bytes into 0..255 chars, loads the IV into the shared feedback words and
 * builds three subkey schedules; each DES3_CBCUpdate call then pads the input and runs every block
 * through processBlock once per schedule. processBlock permutes a block's two 32-bit halves,
 * applies sixteen feistel rounds that look up SP_TABLES, and permutes back. generateKeys expands
 * key bits through PC1, KEY_SHIFTS and PC2, and buildSubkeys reorders the results into the layout
 * feistel reads.
 */
package com.mimelor.exoa.encrypt;

public class Des3
{
  private static final int ONE = 1;
  /**
   * Shared by every call: the mode, the two-word chaining value in feedback, and the three
   * schedules that generateKeys fills. Because feedback survives between DES3_CBCUpdate calls,
   * consecutive updates continue one chain until the next init.
   */
  private CipherState state = new CipherState();

  // Round lookup tables, each indexed by a 6-bit group of the round input.
  private static final long[][] SP_TABLES = {
          { 0x1010400L, 0L, 0x10000L, 0x1010404L, 0x1010004L, 0x10404L, 0x4L, 0x10000L,
            0x400L, 0x1010400L, 0x1010404L, 0x400L, 0x1000404L, 0x1010004L, 0x1000000L, 0x4L,
            0x404L, 0x1000400L, 0x1000400L, 0x10400L, 0x10400L, 0x1010000L, 0x1010000L, 0x1000404L,
            0x10004L, 0x1004004L, 0x1000004L, 0x10004L, 0L, 0x404L, 0x10404L, 0x1000000L,
            0x10000L, 0x1010404L, 0x4L, 0x1010000L, 0x1010400L, 0x1000400L, 0x1000000L, 0x400L,
            0x1010004L, 0x10000L, 0x10400L, 0x1000804L, 0x400L, 0x4L, 0x1000404L, 0x10404L,
            0x1010404L, 0x10004L, 0x1010000L, 0x1000404L, 0x1000004L, 0x404L, 0x10404L, 0x1010400L,
            0x404L, 0x1000400L, 0x1000400L, 0L, 0x10004L, 0x10400L, 0L, 0x1010004L },
          { 0x80108020L, 0x80008000L, 0x8000L, 0x108020L, 0x100000L, 0x20L, 0x80100020L, 0x80008020L,
            0x80000020L, 0x80108020L, 0x80108000L, 0x80000000L, 0x80008000L, 0x100000L, 0x20L, 0x80100020L,
            0x108000L, 0x100020L, 0x80008020L, 0L, 0x80001000L, 0x8000L, 0x108020L, 0x80100000L,
            0x100020L, 0x80000020L, 0L, 0x108000L, 0x8020L, 0x80108000L, 0x80100000L, 0x8020L,
            0L, 0x108020L, 0x80100020L, 0x100000L, 0x80008020L, 0x80100000L, 0x80108000L, 0x8000L,
            0x80100000L, 0x80008000L, 0x20L, 0x80108020L, 0x108020L, 0x20L, 0x8000L, 0x80000000L,
            0x8020L, 0x80108000L, 0x100000L, 0x80000020L, 0x100020L, 0x80008020L, 0x80000020L, 0x100020L,
            0x108000L, 0L, 0x80008000L, 0x8020L, 0x80000000L, 0x80100020L, 0x80108020L, 0x108000L },
          { 0x208L, 0x8020200L, 0L, 0x8020008L, 0x8000200L, 0L, 0x20208L, 0x8000200L,
            0x20008L, 0x8000008L, 0x8000008L, 0x20000L, 0x8020208L, 0x20008L, 0x8020000L, 0x208L,
            0x8000000L, 0x8L, 0x8020200L, 0x200L, 0x20200L, 0x8020000L, 0x8020008L, 0x20208L,
            0x8000208L, 0x20200L, 0x20000L, 0x8000208L, 0x8L, 0x8020208L, 0x200L, 0x8000000L,
            0x8020200L, 0x8000000L, 0x20008L, 0x208L, 0x20000L, 0x8020200L, 0x8000200L, 0L,
            0x200L, 0x20008L, 0x8020208L, 0x8000200L, 0x8000008L, 0x200L, 0L, 0x8020008L,
            0x8000208L, 0x20000L, 0x8000000L, 0x8020208L, 0x8L, 0x20208L, 0x20200L, 0x8000008L,
            0x8020000L, 0x8000208L, 0x208L, 0x8020000L, 0x20208L, 0x8L, 0x8020008L, 0x20200L },
          { 0x802001L, 0x2081L, 0x2081L, 0x80L, 0x802080L, 0x800081L, 0x800001L, 0x2001L,
            0L, 0x802000L, 0x802000L, 0x802081L, 0x81L, 0L, 0x800080L, 0x800001L,
            0x1L, 0x2000L, 0x800000L, 0x802001L, 0x80L, 0x800000L, 0x2001L, 0x2080L,
            0x800081L, 0x1L, 0x2080L, 0x800080L, 0x2000L, 0x802080L, 0x802081L, 0x81L,
            0x800080L, 0x800001L, 0x802000L, 0x802081L, 0x81L, 0L, 0x2000L, 0x802000L,
            0x2080L, 0x800080L, 0x800081L, 0x1L, 0x802001L, 0x2081L, 0x2081L, 0x80L,
            0x802081L, 0x81L, 0x1L, 0x2000L, 0x800001L, 0x2001L, 0x802080L, 0x800081L,
            0x2001L, 0x2080L, 0x800000L, 0x802001L, 0x80L, 0x800000L, 0x2000L, 0x802080L },
          { 0x100L, 0x2080100L, 0x2080000L, 0x42000100L, 0x80000L, 0x2000100L, 0x40000000L, 0x2080000L,
            0x40080100L, 0x80000L, 0x2000100L, 0x40080100L, 0x42000100L, 0x42080000L, 0x80100L, 0x40000000L,
            0x2000000L, 0x40080000L, 0x40080000L, 0L, 0x40000100L, 0x42080100L, 0x42080100L, 0x2000100L,
            0x42080000L, 0x40000100L, 0L, 0x42000000L, 0x2080100L, 0x2000000L, 0x42000000L, 0x80100L,
            0x80000L, 0x42000100L, 0x100L, 0x2000000L, 0x40000000L, 0x2080000L, 0x42000100L, 0x40080100L,
            0x2000100L, 0x40000000L, 0x42080000L, 0x2080100L, 0x40080100L, 0x100L, 0x2000800L, 0x42080000L,
            0x42080100L, 0x80100L, 0x42000000L, 0x42080100L, 0x2080000L, 0L, 0x40080000L, 0x42000000L,
            0x80100L, 0x2000100L, 0x40000100L, 0x80000L, 0L, 0x40080000L, 0x2080100L, 0x40000100L },
          { 0x20000010L, 0x20400000L, 0x4000L, 0x20404010L, 0x20400000L, 0x10L, 0x20404010L, 0x400000L,
            0x20004000L, 0x404010L, 0x400000L, 0x20000010L, 0x400010L, 0x20004000L, 0x20000000L, 0x4010L,
            0L, 0x400010L, 0x20004010L, 0x4000L, 0x404000L, 0x20004010L, 0x10L, 0x20400010L,
            0x20400010L, 0L, 0x404010L, 0x20404000L, 0x4010L, 0x404000L, 0x20404000L, 0x20000000L,
            0x20004000L, 0x10L, 0x20400010L, 0x404000L, 0x20404010L, 0x400000L, 0x4010L, 0x20000010L,
            0x400000L, 0x20004000L, 0x20000000L, 0x4010L, 0x20000010L, 0x20404010L, 0x404000L, 0x20400000L,
            0x404010L, 0x20404000L, 0L, 0x20400010L, 0x10L, 0x4000L, 0x20400000L, 0x404010L,
            0x4000L, 0x400010L, 0x20004010L, 0L, 0x20404000L, 0x20000000L, 0x400010L, 0x20004010L },
          { 0x200000L, 0x4200002L, 0x4000802L, 0L, 0x800L, 0x4000802L, 0x200802L, 0x4200800L,
            0x4200802L, 0x200000L, 0L, 0x4000002L, 0x2L, 0x4000000L, 0x4200002L, 0x802L,
            0x4000800L, 0x200802L, 0x200002L, 0x4000800L, 0x4000002L, 0x4200000L, 0x4200800L, 0x200002L,
            0x4200000L, 0x800L, 0x802L, 0x4200802L, 0x200800L, 0x2L, 0x4000000L, 0x200800L,
            0x4000000L, 0x200800L, 0x200000L, 0x4000802L, 0x4000802L, 0x4200002L, 0x4200002L, 0x2L,
            0x200002L, 0x4000000L, 0x4000800L, 0x200000L, 0x4200800L, 0x802L, 0x200802L, 0x4200800L,
            0x802L, 0x4000002L, 0x4200802L, 0x4200000L, 0x200800L, 0L, 0x2L, 0x4200802L,
            0L, 0x200802L, 0x4200000L, 0x800L, 0x4000002L, 0x4010800L, 0x800L, 0x200002L },
          { 0x10001040L, 0x1000L, 0x40000L, 0x10041040L, 0x10000000L, 0x10001040L, 0x40L, 0x10000000L,
            0x40040L, 0x10040000L, 0x10041040L, 0x41000L, 0x10041000L, 0x41040L, 0x1000L, 0x800040L,
            0x10040000L, 0x10000040L, 0x10001000L, 0x1040L, 0x41000L, 0x40040L, 0x10040040L, 0x10041000L,
            0x1040L, 0L, 0L, 0x10040040L, 0x10000040L, 0x10001000L, 0x41040L, 0x40000L,
            0x41040L, 0x40000L, 0x10041000L, 0x1000L, 0x40L, 0x10040040L, 0x1000L, 0x41040L,
            0x10001000L, 0x40L, 0x10000040L, 0x10040000L, 0x10040040L, 0x10000000L, 0x40000L, 0x10001040L,
            0x2000L, 0x10041040L, 0x40040L, 0x10000040L, 0x10040000L, 0x10001000L, 0x10001040L, 0L,
            0x10041040L, 0x41000L, 0x41000L, 0x1040L, 0x1040L, 0x40040L, 0x10000000L, 0x10041000L } };

  /**
   * Indexed by the low three bits of a PC1 entry in generateKeys, to test one bit of the chosen
   * key byte.
   */
  private static final int[] BIT_MASKS = {};

  /**
   * Per-round rotation for the two 28-bit key halves, read for rounds 0 to 15 in generateKeys.
   */
  private static final char[] KEY_SHIFTS = {};
  /**
   * generateKeys reads 56 entries: each entry shifted right by three picks a key byte relative to
   * the offset, and its low three bits pick the mask in BIT_MASKS.
   */
  private static final char[] PC1 = { '8', '0', '(', ' ', '\030', '\020', '\b', '\000', '9', '1',
          ')', '!', '\031', '\021', '\t', '\001', ':', '2', '*', '"', '\032', '\022', '\n', '\002',
          ';', '3', '+', '#', '>', '6', '.', '&', '\036', '\026', '\016', '\006', '=', '5', '-',
          '%', '\035', '\025', '\r', '\005', '<', '4', ',', '$', '\034', '\024', '\f', '\004',
          '\033', '\023', '\013', '\003' };

  /**
   * Each entry indexes the rotated 56-bit array in generateKeys; the first 24 fill the even raw
   * word of a round and the next 24 fill the odd one.
   */
  private static final char[] PC2 = { '\r', '\020', '\n', '\027', '\000', '\004', '\002', '\033',
          '\016', '\005', '\024', '\t', '\026', '\022', '\013', '\003', '\031', '\007', '\017',
          '\006', '\032', '\023', '\f', '\001', '(', '3', '\036', '$', '.', '6', '\035', '\'', '2',
          ',', ' ', '/', '+', '0', '&', '7', '!', '4', '-', ')', '1', '#', '\034', '\037' };
  /**
   * Mask ORed into a raw subkey word when bit m of the 24 chosen by PC2 is set.
   */
  private static final long[] KEY_BITS = {};

  private static final long[][] EMPTY_KEY_SCHEDULES = {};

  // Resets the chaining value to the built-in default.
  public void DES3_CBCInit()
  {
    // The live feedback and its initial copy get the same fixed pair, and mode 0 selects the
    // decrypting path in DES3_CBCUpdate.
    this.state.feedback[0] = 4208289545L;
    this.state.feedback[1] = 1326297792L;
    this.state.initialFeedback[0] = 4208289545L;
    this.state.initialFeedback[1] = 1326297792L;
    this.state.mode = 0;
    this.state.keySchedules = EMPTY_KEY_SCHEDULES;
    this.state.keySchedules = EMPTY_KEY_SCHEDULES;
  }

  // A non-zero mode encrypts, zero decrypts.
  public void DES3_CBCInit(byte[] key, byte[] iv, int mode)
  {
    // Masking with 0xFF turns signed bytes into 0..255, so byte -1 becomes char 255 rather than a
    // negative value.
    this.state.mode = mode;
    char[] ivChars = new char[iv.length];

    for (int i = 0; i < iv.length; i++) {
      ivChars[i] = (char)(0xFF & iv[i]);
    }
    char[] keyChars = new char[key.length];

    for (int i = 0; i < key.length; i++) {
      keyChars[i] = (char)(0xFF & key[i]);
    }

    // Loads the first 8 IV bytes as two big-endian words, so the IV needs at least 8 bytes.
    readBlock(this.state.feedback, ivChars, 0);
    readBlock(this.state.initialFeedback, ivChars, 0);
    // The state must already hold three schedule arrays. Encryption builds its passes from key
    // offsets 0, 8, 16 and decryption from 16, 8, 0, so decryption undoes the passes in reverse
    // order. The key must be long enough for offset 16 plus the largest byte index PC1 yields.
    generateKeys(this.state.keySchedules[0], keyChars, mode != 0 ? 0 : 16, mode);

    generateKeys(this.state.keySchedules[1], keyChars, 8, mode);

    generateKeys(this.state.keySchedules[2], keyChars, mode != 0 ? 16 : 0, mode);
  }

  // Input is zero-padded to a multiple of 8 bytes.
  public byte[] DES3_CBCUpdate(byte[] input)
  {
    int j;
    long[] inBlock;
    long[] outBlock;
    int length = input.length;
    // Rounds up to a whole number of blocks, for example 13 bytes to (13+7)/8*8 = 16 and 16 to 16;
    // empty input gives zero blocks and an empty result.
    length = (length + 7) / 8 * 8;
    inBlock = new long[2];
    outBlock = new long[2];
    if (length % 8 != 0) return new byte[0];

    int blockCount = length / 8;
    char[] inputChars = new char[length];

    // Only the real input is copied; the rest of inputChars keeps Java's default zero chars, which
    // become the padding.
    for (j = 0; j < input.length; j++) {
      inputChars[j] = (char)(0xFF & input[j]);
    }
    char[][] blocks = new char[blockCount][8];

    for (j = 0; j < blockCount; j++) {
      readBlock(inBlock, inputChars, 8 * j);

      // Encryption XORs the plaintext with the feedback before the three passes; decryption runs
      // the passes on the ciphertext as read.
      if (this.state.mode == 0) {
        outBlock[0] = inBlock[0];
        outBlock[1] = inBlock[1];
      } else {
        outBlock[0] = (inBlock[0] ^ this.state.feedback[0]);
        outBlock[1] = (inBlock[1] ^ this.state.feedback[1]);
      }
      processBlock(outBlock, this.state.keySchedules[0]);
      processBlock(outBlock, this.state.keySchedules[1]);
      processBlock(outBlock, this.state.keySchedules[2]);

      // Decryption XORs with the feedback after the passes, then keeps this block's ciphertext
      // from inBlock as the next feedback, because outBlock now holds plaintext. Encryption chains
      // on its own output instead.
      if (this.state.mode == 0) {
        outBlock[0] ^= this.state.feedback[0];
        outBlock[1] ^= this.state.feedback[1];
        this.state.feedback[0] = inBlock[0];
        this.state.feedback[1] = inBlock[1];
      } else {
        this.state.feedback[0] = outBlock[0];
        this.state.feedback[1] = outBlock[1];
      }

      writeBlock(blocks[j], 0, outBlock);
    }

    // j is reused as the total byte count. The result has the padded length, so zero padding added
    // during encryption comes back after decryption.
    byte[] output = new byte[j = blockCount * 8];
    int m = 0;
    for (blockCount = 0; blockCount < j / 8; blockCount++) {
      output[(m++)] = (byte)blocks[blockCount][0];
      output[(m++)] = (byte)blocks[blockCount][1];
      output[(m++)] = (byte)blocks[blockCount][2];
      output[(m++)] = (byte)blocks[blockCount][3];
      output[(m++)] = (byte)blocks[blockCount][4];
      output[(m++)] = (byte)blocks[blockCount][5];
      output[(m++)] = (byte)blocks[blockCount][6];
      output[(m++)] = (byte)blocks[blockCount][7];
    }

    return output;
  }

  // One round: mixes two subkey words with the right half into the left half.
  private long feistel(long left, long right, long[] subkeys, int index)
  {
    // Because & binds tighter than |, this rotates the 32-bit right half right by 4: 0x00000001
    // becomes 0x10000000. It is then XORed with the even subkey word.
    long work = right >> 4 | right << 28 & 0xFFFFFFFFL;
    work ^= subkeys[index];

    // Each step takes a 6-bit group at bits 0, 8, 16 and 24, so every index stays within 0..63,
    // the size of each table.
    left ^= SP_TABLES[6][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[4][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[2][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[0][(int)(work & 0x3F)];

    // The odd subkey word pairs with the unrotated half and the odd-numbered tables, matching how
    // buildSubkeys packs the second word of each pair.
    work = right ^ subkeys[(index + 1)];
    left ^= SP_TABLES[7][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[5][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[3][(int)(work & 0x3F)]; work >>= 8;
    left ^= SP_TABLES[1][(int)(work & 0x3F)];
    return left;
  }

  /**
   * Writes the two halves big-endian into eight slots from offset: block[0] = 0x01020304 gives 1,
   * 2, 3, 4.
   */
  private void writeBlock(char[] out, int offset, long[] block) {
    int i = offset;
    out[(i++)] = (char)(int)(block[0] >> 24 & 0xFF);
    out[(i++)] = (char)(int)(block[0] >> 16 & 0xFF);
    out[(i++)] = (char)(int)(block[0] >> 8 & 0xFF);
    out[(i++)] = (char)(int)(block[0] >> 0 & 0xFF);
    out[(i++)] = (char)(int)(block[1] >> 24 & 0xFF);
    out[(i++)] = (char)(int)(block[1] >> 16 & 0xFF);
    out[(i++)] = (char)(int)(block[1] >> 8 & 0xFF);
    out[i] = (char)(int)(block[1] >> 0 & 0xFF);
  }

  /**
   * Inverse of writeBlock: eight chars from offset become two non-negative longs below 2^32, and
   * only each char's low byte counts.
   */
  private void readBlock(long[] block, char[] in, int offset) {
    int i = offset;
    block[0] = ((in[i++] & 0xFFL) << 24 & 0xFFFFFFFFL);
    block[0] |= ((in[i++] & 0xFFL) << 16 & 0xFFFFFFFFL);
    block[0] |= ((in[i++] & 0xFFL) << 8 & 0xFFFFFFFFL);
    block[0] |= (in[i++] & 0xFF);

    block[1] = ((in[i++] & 0xFFL) << 24 & 0xFFFFFFFFL);
    block[1] |= ((in[i++] & 0xFFL) << 16 & 0xFFFFFFFFL);
    block[1] |= ((in[i++] & 0xFFL) << 8 & 0xFFFFFFFFL);
    block[1] |= (in[i] & 0xFF);
  }

  void generateKeys(long[] schedule, char[] key, int offset, int mode) {
    long[] rawKeys = new long[32];
    char[] pc1Bits = new char[56];
    char[] shifted = new char[56];

    // Expands the key into 56 separate 0/1 values, chosen and ordered by PC1.
    for (int j = 0; j < 56; j++) {
      int i = PC1[j];
      int k = i & 0x7;
      pc1Bits[j] = (char)((key[((i >> 3) + offset)] & BIT_MASKS[k]) != 0 ? 1 : 0);
    }

    // Each round j fills raw words 2j and 2j+1.
    for (int j = 0; j < 16; j++) {
      int i = j << 1;
      int k = i + 1;
      rawKeys[k] = 0L;
      rawKeys[i] = 0L;
      // Rotates the first 28 bits left by KEY_SHIFTS[j], wrapping within 0..27: with a shift of 2,
      // m = 27 reads index 29 - 28 = 1. The rotation starts from the unchanged pc1Bits each round,
      // so each entry is the total rotation, not a step from the previous round.
      for (int m = 0; m < 28; m++) {
        int n = m + KEY_SHIFTS[j];
        if (n < 28) {
          shifted[m] = pc1Bits[n];
        }
        else shifted[m] = pc1Bits[(n - 28)];

      }

      // The second half wraps within 28..55: with a shift of 2, m = 55 reads 57 - 28 = 29.
      for (int m = 28; m < 56; m++) {
        int n = m + KEY_SHIFTS[j];
        if (n < 56) {
          shifted[m] = pc1Bits[n];
        }
        else shifted[m] = pc1Bits[(n - 28)];

      }

      // PC2 picks 48 of the rotated bits, 24 into each raw word of the round.
      for (int m = 0; m < 24; m++) {
        if (shifted[PC2[m]] != 0) {
          rawKeys[i] |= KEY_BITS[m];
        }
        if (shifted[PC2[(m + 24)]] != 0)
          rawKeys[k] |= KEY_BITS[m];
      }
    }
    // Raw words 0..31 are repacked into the layout feistel reads.
    buildSubkeys(schedule, rawKeys, mode);
  }

  // Runs one DES pass over a 64-bit block held as two 32-bit halves.
  void processBlock(long[] block, long[] subkeys)
  {
    long left = block[0];
    long right = block[1];

    // Each pair of steps swaps the bit groups selected by the mask between one half and the other
    // half shifted: 252645135 is 0x0F0F0F0F, 65535 is 0xFFFF, 858993459 is 0x33333333 and 16711935
    // is 0x00FF00FF. ANDing with 4294967295 keeps shifted values within 32 bits.
    long temp = (left >> 4 ^ right) & 252645135L;
    right ^= temp;
    left ^= temp << 4 & 4294967295L;

    temp = (left >> 16 ^ right) & 65535L;
    right ^= temp;
    left ^= temp << 16 & 4294967295L;

    temp = (right >> 2 ^ left) & 858993459L;
    left ^= temp;
    right ^= temp << 2 & 4294967295L;

    temp = (right >> 8 ^ left) & 16711935L;
    left ^= temp;
    right ^= temp << 8 & 4294967295L;

    // Rotates the right half left by 1 within 32 bits.
    right = right << 1 & 4294967295L | right >> 31;

    // The int literal 0xAAAAAAAA sign-extends when widened to long, but both halves are below
    // 2^32, so the result stays within 32 bits. It swaps alternate bits between the halves.
    temp = (left ^ right) & 0xAAAAAAAA;
    left ^= temp;
    right ^= temp;

    left = left << 1 & 4294967295L | left >> 31;

    // Sixteen rounds use subkey words 0 to 31 in pairs, and the halves take turns being updated.
    left = feistel(left, right, subkeys, 0);

    right = feistel(right, left, subkeys, 2);

    left = feistel(left, right, subkeys, 4);

    right = feistel(right, left, subkeys, 6);

    left = feistel(left, right, subkeys, 8);

    right = feistel(right, left, subkeys, 10);

    left = feistel(left, right, subkeys, 12);

    right = feistel(right, left, subkeys, 14);

    left = feistel(left, right, subkeys, 16);

    right = feistel(right, left, subkeys, 18);

    left = feistel(left, right, subkeys, 20);

    right = feistel(right, left, subkeys, 22);

    left = feistel(left, right, subkeys, 24);

    right = feistel(right, left, subkeys, 26);

    left = feistel(left, right, subkeys, 28);

    right = feistel(right, left, subkeys, 30);

    // Undoes the rotations and swaps above in reverse order, with the halves' roles exchanged.
    right = right << 31 & 4294967295L | right >> 1;

    temp = (left ^ right) & 0xAAAAAAAA;
    left ^= temp;
    right ^= temp;

    left = left >> 1 | left << 31 & 4294967295L;

    temp = (left >> 8 ^ right) & 16711935L;
    right ^= temp;
    left ^= temp << 8 & 4294967295L;

    temp = (left >> 2 ^ right) & 858993459L;
    right ^= temp;
    left ^= temp << 2 & 4294967295L;

    temp = (right >> 16 ^ left) & 65535L;
    left ^= temp;
    right ^= temp << 16 & 4294967295L;

    temp = (right >> 4 ^ left) & 252645135L;
    left ^= temp;
    right ^= temp << 4 & 4294967295L;

    // The halves are written back swapped, which undoes the exchange left by the last round.
    block[0] = right;
    block[1] = left;
  }

  // Packs the raw subkeys; a zero mode stores them in reverse order.
  private static void buildSubkeys(long[] schedule, long[] rawKeys, int mode)
  {
    int j = 0;
    int k = 1;
    long[] source = rawKeys;
    long[] target = schedule;

    // Encryption writes pairs at 0, 2, ..., 30. Decryption starts at 30; after i++ the step of -3
    // lands on 28, giving 30, 28, ..., 0, so the pairs come out in reverse order while each pair
    // keeps its own word order.
    int i = mode != 0 ? 0 : 30;
    int m = mode != 0 ? 1 : -3;

    for (int n = 0; n < 16; n++) {
      // Moves the raw 6-bit groups to bits 24-29, 16-21, 8-13 and 0-5: for example, 0xFC0000
      // covers bits 18-23, and shifting it left by 6 lands it on bits 24-29, the byte-aligned
      // groups feistel indexes.
      target[i] = (source[(j + 0)] & 0xFC0000) << 6 & 0xFFFFFFFFL;
      target[i] |= (source[(j + 0)] & 0xFC0) << 10 & 0xFFFFFFFFL;

      target[i] |= (source[(j + 1)] & 0xFC0000) >> 10;
      target[(i++)] |= (source[(j + 1)] & 0xFC0) >> 6;

      // The second word packs the remaining groups the same way: 0x3F000 is bits 12-17, so
      // shifting it left by 12 gives bits 24-29.
      target[i] = (source[(j + 0)] & 0x3F000) << 12 & 0xFFFFFFFFL;
      target[i] |= (source[(j + 0)] & 0x3F) << 16 & 0xFFFFFFFFL;

      target[i] |= (source[(j + 1)] & 0x3F000) >> 4;
      target[i] |= source[(j + 1)] & 0x3F;

      i += m;

      j += k;
    }
  }

  /**
   * Round trip: encrypts the message bytes, re-initializes with the same key and IV to reset the
   * feedback, decrypts, and prints the result decoded with the platform's default charset.
   */
  public static void main(String[] args) {
	  String msg="";
      Des3 des3 = new Des3();
      String key = "";
      String iv = "";
      des3.DES3_CBCInit(key.getBytes(), iv.getBytes(), 1);
      byte[] encryript = des3.DES3_CBCUpdate(msg.getBytes());
      des3.DES3_CBCInit(key.getBytes(), iv.getBytes(), 0);
      byte[] decryript = des3.DES3_CBCUpdate(encryript);
      System.out.println(new String(decryript));
  }
}
