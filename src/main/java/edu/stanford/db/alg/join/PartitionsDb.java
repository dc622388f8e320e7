/*
 * Stores the signatures of many partitions in one Berkeley DB database, giving each partition its
 * own contiguous slice of integer keys. Appends pack records into a per-partition byte buffer.
 * When a buffer is full it is written under the partition's current key, and the key moves up by
 * one; appendDone writes out whatever is left. Reading uses one shared cursor: getSignatures seeks
 * to a partition's first key unless the partition directly follows the last one read, and
 * PartitionIterator decodes record after record until the key leaves the partition. All appends
 * must come before appendDone and any reads, and only one iterator may be in use at a time.
 */
package edu.stanford.db.alg.join;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbException;
import com.sleepycat.db.Dbc;
import com.sleepycat.db.Dbt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

// implementation of Partitions that uses Berkeley DB to store signatures.
public class PartitionsDb implements Partitions {

    Db db;
    /**
     * Per partition, the key under which its buffer will next be written; it starts at the slice's
     * first key and goes up by one for each record written.
     */
    IntDbt[] recordID;
    SignatureDbt[] appender;
    /**
     * Width of each partition's key slice: partition i owns keys from i times this value up to,
     * but not including, (i+1) times it. With 4 partitions it is 536870911.
     */
    int partitionSpaceSize;
    int SIGNATURE_RECORD_LEN;  // length in bytes of each signature record

    /**
     * Last partition whose iteration ran to its end, which leaves the cursor on the following
     * partition's first record; -2 rather than -1 so that partition 0 still seeks.
     */
    int cachedSigPartNo = -2;
    List cachedSig = null;
    /**
     * Cursor state shared by getSignatures and every PartitionIterator: the last get result, the
     * key it landed on and the record it read.
     */
    int cachedErr = 0;
    IntDbt cachedId;
    SignatureListDbt cachedSigListDbt = null;

    Dbc dbcursor;

    /**
     * Last list built by getListOfSignatures and its partition number, -2 when there is none.
     */
    List cachedList = null;
    int cachedListPartNo = -2;

    SignatureComparator signatureComparator;

    int SIGNATURES_PER_PARTITION_CACHE;

    int maxMemoryUsage = 0;
    static int instanceCount = 0;
    String instanceName;

    /**
     * Signatures appended to each partition by this instance.
     */
    int[] sigPerPart;
    int partitionNum;
    int signatureSizeInBytes;

    static final int TUPLE_SIZE_BOUND_BYTES = 1;

    /**
     * Partitions of a partitioning level: each of the inputNum input partitions is split into the
     * level's partitions, and each record holds the bits left after the level.
     */
    public PartitionsDb(Db db, JoinParams params, int level, int inputNum) {
        // The partition count is inputNum times the level's count. The record width is the bits
        // after offset(level+1), rounded up to bytes: 64 - 16 = 48 bits gives 6 bytes.
        this(db, inputNum * params.getPartitionNum(level),
             (params.getPartitionVectorLength() - params.getOffset(level + 1) + 7) / 8,
             params.getUsableMemory() + params.getVerifyBlockSize());
    }

    public PartitionsDb(Db db, int partitionNum, int signatureSizeInBytes, int memory) {
        this.db = db;
        this.partitionNum = partitionNum;
        this.signatureSizeInBytes = signatureSizeInBytes;

        if (partitionNum < 1)
            throw new RuntimeException("[PartitionsDb] invalid number of paritions: " + partitionNum);
        cachedSigListDbt = new SignatureListDbt(this);
        cachedId = new IntDbt();

        try {
            dbcursor = db.cursor(null, 0);
        } catch (DbException e) {
            throw new RuntimeException("[PartitionsDb] could not initialize db cursor");
        }

        // The static counter gives each instance a distinct name for toString and log output.
        instanceName = "[Partition " + (instanceCount++) + "]";

        // figure out how many signatures we can store in memory
        // split the total available partition memory over all the partitions
        // and cap it at 1024
        SIGNATURES_PER_PARTITION_CACHE = Math.max(Math.min(memory / partitionNum, 1024) / (signatureSizeInBytes + 4 /* db key */ + 4), 1);
        System.err.println("Signatures per partition cache: " + SIGNATURES_PER_PARTITION_CACHE);
        // A regular record holds a 4-byte tuple ID, one size-bound byte, then the signature bytes.
        SIGNATURE_RECORD_LEN = 4 /* tuple ID */ + TUPLE_SIZE_BOUND_BYTES + signatureSizeInBytes;

        recordID = new IntDbt[partitionNum];
        partitionSpaceSize = Integer.MAX_VALUE / partitionNum;
        for (int i = 0; i < partitionNum; i++)
            recordID[i] = new IntDbt(i * partitionSpaceSize);

        appender = new SignatureDbt[partitionNum];
        for (int i = 0; i < appender.length; i++)
            appender[i] = new SignatureDbt(this);

        signatureComparator = new SignatureComparator();

        sigPerPart = new int[partitionNum];
    }

    public String toString() {
        return instanceName;
    }

    /**
     * Get partition @partNo as a list; the last requested list is cached.
     */
    public List getListOfSignatures(int partNo) {
        // A repeat request for the same partition returns the same list object without touching
        // the cursor.
        if (cachedListPartNo == partNo)
            return cachedList;

        Iterator it = getSignatures(partNo);
        List list = new ArrayList();
        while (it.hasNext())
            list.add(it.next());

        cachedListPartNo = partNo;
        cachedList = list;
        return list;
    }

    /**
     * This method assumes that partNos are accessed only in monotonically
     * increasing order.
     */
    public Iterator getSignatures(final int partNo) {
        if (cachedListPartNo == partNo)
            return cachedList.iterator();

        // Drop the list cache, since the cursor is about to move.
        cachedListPartNo = -2;
        cachedList = null;

        try {
            cachedSig = new ArrayList();
            // If partNo directly follows the partition last read to its end, the cursor already
            // stands on its first record. Otherwise seek to the first key at or after the
            // partition's start. Starting from -2, partition 0 always seeks.
            if (partNo != cachedSigPartNo + 1) {
                cachedId.setInt(partitionSpaceSize * partNo);
                cachedErr = dbcursor.get(cachedId, cachedSigListDbt, Db.DB_SET_RANGE);
                System.err.print("=== Seek part " + partNo + " ===");
            }

            return new PartitionIterator(partNo);
        } catch (DbException e) {
            throw new RuntimeException("[PartitionsDb] " + e);
        }
    }

    public void append(int partNo, Signature signature) {
        try {
            SignatureDbt appendDbt = appender[partNo];
            // When the buffer is full, write it as one record under the partition's current key,
            // empty it, step the key and retry; a signature that still fails cannot fit at all.
            if (!appendDbt.append(signature)) {
                IntDbt rec = recordID[partNo];
                db.put(null, rec, appendDbt, 0);
                appendDbt.reset();
                int key = rec.getInt() + 1;
                // Stepping past the slice's exclusive bound would reuse keys that belong to the
                // next partition.
                if (key >= (long) partitionSpaceSize * (partNo + 1))
                    throw new RuntimeException("Partition space full! Try increasing SIGNATURES_PER_PARTITION_CACHE");
                rec.setInt(key);
                if (!appendDbt.append(signature))
                    throw new RuntimeException("Cannot append to partition.");
            }
            sigPerPart[partNo]++;
        } catch (DbException e) {
            throw new RuntimeException("[PartitionsDb] " + e);
        }
    }

    public int size(int partNo) {
        return sigPerPart[partNo];
    }

    static class SignatureDbt extends Dbt {
        byte[] data;
        int ptr;
        private final PartitionsDb partitionsDb;

        public SignatureDbt(PartitionsDb partitionsDb) {
            this.partitionsDb = partitionsDb;
            set_flags(Db.DB_DBT_USERMEM);
            // The buffer holds SIGNATURES_PER_PARTITION_CACHE regular records, and DB_DBT_USERMEM
            // makes the Dbt use this array as its memory.
            data = new byte[partitionsDb.SIGNATURES_PER_PARTITION_CACHE * partitionsDb.SIGNATURE_RECORD_LEN];
            set_data(data);
        }

        public void reset() {
            // Zero the write position and the Dbt lengths so the buffer is refilled from its
            // start.
            set_size(ptr = 0);
            set_dlen(ptr);
            set_ulen(ptr);
        }

        public boolean append(Signature signature) {
            // A signature that does not fit fails only if the buffer already holds data; into an
            // empty buffer it goes in a new array sized to this one signature.
            if (ptr + partitionsDb.getSigLen(signature) > data.length) {
                if (ptr > 0)
                    return false;
                else {
                    data = new byte[partitionsDb.getSigLen(signature)];
                    set_data(data);
                }
            }

            IntSetHandler.writeOffset(signature.getTupleID(), ptr, data);
            // The byte after the ID is the size bound's base-2 exponent, forced to at least 1 for
            // a regular signature because the reader decodes 0 as a PseudoSignature.
            data[ptr + 4] = (byte) Math.max(HJUtil.getPowerTwoBound(signature.getTupleSizeBound()),
                                            signature instanceof PseudoSignature ? 0 : 1);
            if (signature instanceof PseudoSignature) {
                // A pseudo record stores a 4-byte count, then each hash in 4 bytes.
                int offset = ptr + 4 + TUPLE_SIZE_BOUND_BYTES;
                int[] ints = ((PseudoSignature) signature).getOrderedHashes();
                IntSetHandler.writeOffset(ints.length, offset, data);
                for (int i = 0; i < ints.length; i++) {
                    IntSetHandler.writeOffset(ints[i], offset + 4 + i * 4, data);
                }
            } else {
                System.arraycopy(signature.getBits().getBytes(), 0, data, ptr + 4 + TUPLE_SIZE_BOUND_BYTES, partitionsDb.signatureSizeInBytes);
            }

            // Keep the Dbt's size and lengths equal to the bytes written, so a put stores exactly
            // these bytes.
            ptr += partitionsDb.getSigLen(signature);
            set_size(ptr);
            set_dlen(ptr);
            set_ulen(ptr);
            return true;
        }
    }

    /**
     * Byte length of a signature's record. For example, a PseudoSignature with 3 hashes takes
     * 4+1+4+12 = 21 bytes.
     */
    int getSigLen(Signature sig) {
        if (sig instanceof PseudoSignature) {
            // tuple ID, size bound, set length, then the set entries
            return 4 + TUPLE_SIZE_BOUND_BYTES + 4 + ((PseudoSignature) sig).getSetSize() * 4;
        } else {
            return SIGNATURE_RECORD_LEN;
        }
    }

    static class SignatureListDbt extends Dbt {
        private final PartitionsDb partitionsDb;

        public SignatureListDbt(PartitionsDb partitionsDb) {
            this.partitionsDb = partitionsDb;
            // DB_DBT_MALLOC has the library allocate the record's bytes on each get.
            set_flags(Db.DB_DBT_MALLOC);
        }

        public Signature[] getSignatures() {
            byte[] record = get_data();
            if (record == null)
                return new Signature[0];

            List list = new ArrayList();
            // Walk the record entry by entry, stepping by each decoded signature's length.
            for (int i = 0; i < record.length; ) {
                int id = IntSetHandler.readOffset(i, record);
                Signature sig;
                byte sizeBoundPwTwo = record[i + 4];
                if (sizeBoundPwTwo == 0) {
                    int ptr = i + 4 + TUPLE_SIZE_BOUND_BYTES;
                    int len = IntSetHandler.readOffset(ptr, record);
                    int[] ints = new int[len];
                    for (int j = 0; j < len; ++j) {
                        ints[j] = IntSetHandler.readOffset(ptr + 4 + j * 4, record);
                    }
                    sig = new PseudoSignature(id, ints);
                } else {
                    byte[] bytes = new byte[partitionsDb.signatureSizeInBytes];
                    System.arraycopy(record, i + 4 + TUPLE_SIZE_BOUND_BYTES, bytes, 0, bytes.length);
                    // The stored byte is an exponent, so 3 gives a size bound of 8.
                    sig = new SignatureMem(id, bytes, 1 << sizeBoundPwTwo);
                }
                i += partitionsDb.getSigLen(sig);
                list.add(sig);
            }

            // Memory estimate for this one record's signatures at 8 bytes each plus the signature
            // bytes; the largest estimate seen is kept.
            int memoryForThisPartition = list.size() * (8 + partitionsDb.signatureSizeInBytes);
            if (memoryForThisPartition > partitionsDb.maxMemoryUsage)
                partitionsDb.maxMemoryUsage = memoryForThisPartition;
            Signature arr[] = new Signature[list.size()];
            list.toArray(arr);

            return arr;
        }
    }

    public void appendDone() {
        try {
            // Write every partly filled buffer under its current key. Once the arrays are dropped,
            // append can no longer be used, and sync pushes the database's cached data to its
            // file.
            for (int i = 0; i < appender.length; i++) {
                Dbt dbt = appender[i];
                if (dbt.get_size() > 0) {
                    Dbt rec = recordID[i];
                    db.put(null, rec, dbt, 0);
                }
            }
            appender = null;
            recordID = null;
            db.sync(0);
        } catch (DbException e) {
            throw new RuntimeException("[PartitionsDb] " + e);
        }
    }

    public int getPartitionNum() {
        return partitionNum;
    }

    public int getMaxMemoryUsage() {
        return maxMemoryUsage;
    }

    /**
     * Yields one partition's signatures one decoded record at a time, reading through the shared
     * cursor.
     */
    class PartitionIterator implements Iterator {
        Signature[] sigs;
        int pos;
        int partNo;

        public PartitionIterator(int partNo) {
            this.partNo = partNo;
            advance();
        }

        public boolean hasNext() {
            if (sigs == null) return false;
            // The current record is used up, so fetch the next one.
            if (pos >= sigs.length) advance();
            return sigs != null && pos < sigs.length;
        }

        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            return sigs[pos++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        void advance() {
            try {
                // Stop on a cursor error or on a key at or past the partition's end. That record
                // stays in cachedId and cachedSigListDbt for the next partition to use.
                if (cachedErr != 0 || cachedId.getInt() >= (long) partitionSpaceSize * (partNo + 1)) {
                    sigs = null;
                    pos = 0;
                    cachedSigPartNo = partNo;
                } else {
                    // Decode before moving the cursor, because the next get overwrites cachedId
                    // and the record.
                    sigs = cachedSigListDbt.getSignatures();
                    pos = 0;
                    cachedSigListDbt = new SignatureListDbt(PartitionsDb.this);
                    cachedErr = dbcursor.get(cachedId, cachedSigListDbt, Db.DB_NEXT);
                }
            } catch (DbException e) {
                throw new RuntimeException("[PartitionIterator] " + e);
            }
        }
    }
}
