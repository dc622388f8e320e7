package edu.stanford.db.alg.join;

/**
 * Transforms a tuple into a byte array and back.
 */

public class IntSetHandler implements PersistenceHandler {
  public static final int FMT_TYPED = 1;
  public static final int HEADER_SIZE = 2; // flags, size
  public IntSetHandler() {}

  /**
   * Layout is word 0 flags, word 1 element count, then the hash words, then payload bytes to the
   * end. With FMT_TYPED set, each element takes two words and the hash is the second one.
   */
  public Tuple bytesToTuple (int id, byte[] bytes) {
    int flags   = read(0, bytes);
    int setSize = read(1, bytes);

    boolean typed = (flags & FMT_TYPED) != 0;
    int[] hashCodes = new int[setSize];
    for(int i=0;i<setSize;i++) {
      if (typed)
        hashCodes[i] = read(HEADER_SIZE + 2*i+1, bytes);
      else
        hashCodes[i] = read(HEADER_SIZE + i, bytes);
    }

    byte[] payload = null;
    // Untyped with 3 elements gives (2 + 3) * 4 = 20, so the payload starts at byte 20.
    int startPayload = (HEADER_SIZE + (typed ? 2*setSize : setSize)) * 4;
    int payloadLen   = bytes.length - startPayload;
    // The payload stays null when nothing follows the hash words.
    if (payloadLen > 0) {
      payload = new byte[payloadLen];
      System.arraycopy(bytes, startPayload, payload, 0, payload.length);
    }
    return new TupleMem(id, hashCodes, payload);
  }

  public byte[] tupleToBytes (Tuple tuple) {
    int[] ints  = tuple.getUnorderedHashes();
    byte[] payload = tuple.getPayload();
    int payloadLen = payload == null ? 0 : payload.length;
    // The 8 bytes are the two header words. Flags are written as 0, so bytesToTuple reads this
    // back as untyped.
    byte[] bytes = new byte[8 + ints.length*4 + payloadLen];
    write(0, 0, bytes);
    write(ints.length, 1, bytes);
    for(int i=0; i<ints.length;i++)
      write(ints[i], 2+i, bytes);

    if (payloadLen > 0)
      System.arraycopy(payload, 0, bytes, 8 + ints.length*4, payload.length);
    return bytes;
  }

  /** transforms var into 4 bytes and writes them as bytes[word*4..word*4+3]; first MSB*/
  public static void write(int var, int word, byte[] bytes) { writeOffset(var, word*4, bytes); }

  /** transforms int into 4 bytes and writes them as bytes[offset..offset+3]; first MSB*/
  public static void writeOffset(int var, int offset, byte[] bytes) {
    bytes[offset  ] = (byte)((var >>> 24) & 0xFF);
    bytes[offset+1] = (byte)((var >>> 16) & 0xFF);
    bytes[offset+2] = (byte)((var >>>  8) & 0xFF);
    bytes[offset+3] = (byte)((var >>>  0) & 0xFF);
  }

  /** transforms 4 bytes bytes[word*4..word*4+3] into a single int var; first MSB*/
  public static int read(int word, byte[] bytes) { return readOffset(4*word, bytes); }

  /** transforms 4 bytes bytes[offset..offset+3] into a single int var; first MSB*/
  public static int readOffset(int offset, byte[] bytes) {
    // Masking with 0xFF stops negative bytes from sign-extending into the higher bits.
    int var = ((bytes[offset  ] & 0xFF) << 24) | ((bytes[offset+1] & 0xFF) << 16) |
              ((bytes[offset+2] & 0xFF) <<  8) | ((bytes[offset+3] & 0xFF) <<  0);
    return var;
  }
}
