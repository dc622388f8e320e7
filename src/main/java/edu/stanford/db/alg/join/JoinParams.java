package edu.stanford.db.alg.join;

import edu.obmera.db.mining.hashtree.Hashtree;

import java.util.Random;

/**
 * Class to store parameters for the join operation.
 */
public class JoinParams implements ResultCallback, Hashtree.Callback
{
    static final boolean TEST_RUN = false;
    static int DEBUG_LEVEL = 0;

    public static final int PARTITION_MEM = 0;
    public static final int PARTITION_DISK = 1;
    public static final int SIGNATURE_NESTED_LOOP = 2;
    public static final int STRAIGHT_NESTED_LOOP = 3;
    public static final int STRAIGHT_JOIN = 4;
    public static final int HASHTREE_TUPLE_JOIN = 5;
    public static final int HASHTREE_SIGNATURE_JOIN = 6;

    public static final int VERIFY_SKIP = 0; // never verify
    public static final int VERIFY_INLINE = 1; // verify during join
    public static final int VERIFY_POST = 2; // verify after all joins
    public static final int VERIFY_PART = 3; // verify after joins of each partition
    public static final int VERIFY_BLOCK = 4; // verify after joins of block of partitions
    public static final int VERIFY_WRITE_ONLY = 5; // verify after joins of each partition.
    public static final int VERIFY_MEM = 6; // keep all matches (with possible duplicates) in mem

    public static final int VERIFY_ALG_DYNAMIC = 0;
    public static final int VERIFY_ALG_INDEX_SCAN = 1;
    public static final int VERIFY_ALG_SCAN = 2;

    public static final int FILL_NONE = 0;
    public static final int FILL_ABOVE = 1;
    public static final int FILL_BELOW = 2;

    static final String[] typeStrings = {"in-memory partitioning", "disk-based partitioning",
					 "signature nested loop", "straight nested loop",
					 "zip join", "hashtree tuple join", "hashtree signature join"};

    int signatureLevel;
    int signatureSizeInBytes;
    Random rnd = new Random();
    int usableMemory = 1024 * 1024;

    ResultCallback callback;
    int verify = VERIFY_SKIP;
    int verifyAlg = VERIFY_ALG_DYNAMIC;
    int verifyBlockSize = 10 * 1024 * 1024; // 10M
    double fill = 0.95;
    int supersetFillTarget = FILL_NONE;
    /**
     * Per-level arrays hold 10 entries. Since addLevel writes partitionsOffset one slot ahead, at
     * most 9 levels fit.
     */
    int[] partitionsOffset = new int[10];
    PartitioningFunction[] partitionsFct = new PartitioningFunction[10];
    int[] joinType = new int[10];
    int numLevels = 0;
    int currentLevel = 0;
    Relation R;
    Relation S;
    long comparisons[] = new long[10];
    long replication[] = new long[10];
    long time[] = new long[10];
    long enteringTime[] = new long[10];
    long partitioningTime[] = new long[10];
    long resultSize = 0L;

    public JoinParams(Relation R, Relation S) {
        this.R = R;
        this.S = S;
        currentLevel = 0;
    }

    public void printStatistics()
    {

        // subtract the times of deeper levels from each level's time
        for (int i = time.length; --i >= 0; ) {
            for (int j = i + 1; j < time.length; j++)
                time[i] -= time[j];
        }

        for (int i = 0; i < this.getNumLevels(); i++) {
            long actComp = comparisons[i];
            // Cast to long before multiplying so large relations do not overflow int. An empty
            // relation gives a zero divisor, which the double division prints as NaN or Infinity
            // instead of throwing.
            long fullComp = R.size() * (long) S.size();

            long actRepl = replication[i];
            long fullRepl = R.size() + (long) S.size();

            System.err.println("\n--- Statistics after level " + i + " (" + levelDescription(i) + "):\n" +
                    "\t comparison factor : " + ((double) actComp / fullComp) + " (" + actComp + " of " + fullComp + ")\n" +
                    "\t replication factor: " + ((double) actRepl / fullRepl) + " (" + actRepl + " of " + fullRepl + ")\n" +
                    "\t time elapsed: " + (time[i] / 1000.0) + " sec" +
                    (partitioningTime[i] > 0 ?
                            " (partitioning: " + (partitioningTime[i] / 1000.0) + ", joining: " + ((time[i] - partitioningTime[i]) / 1000.0) + ")\n" :
							"\n") +
					"---");
		}
    }

    public void setResultCallback(ResultCallback cb) { callback = cb; }

    public ResultCallback getResultCallback() { return callback; }

    public void setFill(double fill) {
		this.fill = fill;
	}
	public double getFill() {
		return fill;
	}

	public void setSupersetFillTarget(int supersetFillTarget) {
		this.supersetFillTarget = supersetFillTarget;
	}

	public int getSupersetFillTarget() { return supersetFillTarget; }

	public void setVerify(int type) { verify = type; }
    public int getVerify() { return verify; }

	public void setVerifyAlg(int type) { verifyAlg = type; }
	public int getVerifyAlg() { return verifyAlg; }

	public void setVerifyBlockSize(int size) { verifyBlockSize = size; }
	public int getVerifyBlockSize() { return verifyBlockSize; }

    /** Return true if the given pair of objects might satisfy them being related.
     * This is a first check to exclude pairs of tuples that don't need to be verified
     * for real. Delegates to the result callback if one is set.<p>
     * It is safe (almost always) to return true.
     * @see #addResult(Tuple, Tuple)
     */
    public boolean isRelevantTuple(int superID, int subID) {
        // Without a callback every pair is treated as relevant.
        return callback != null ? callback.isRelevantTuple(superID, subID) : true;
    }

    /** When a superset/subset pair is verified, this method receives the two input set objects.
     */
    public void addResult(Tuple superObj, Tuple subObj) {
        // Counted even when no callback is set.
        resultSize++;
        if  (callback != null) callback.addResult(superObj, subObj);
    }

    /**
     * Mirrors the untyped layout of IntSetHandler: 8 header bytes, 4 per element, then the
     * payload.
     */
    public static int getTupleByteLen(Tuple t) { return 8 + 4*t.getSetSize() + (t.getPayload() == null ? 0 : t.getPayload().length); }

    /** Get the ordered hash codes of the tuple t. */
    public int[] extractOrderedInts(Object t) { return ((Tuple)t).getOrderedHashes(); }

    /** if hashtree is used, call this with superObj=Tuple supo, subObj=hashtree payload, at leaf level. */
    public void addHashtreeMatch(Object superObj, Object subObj) { addResult((Tuple) superObj, (Tuple) subObj); }

    /** if hashtree is used, call this with superObj=Tuple supo, subObj=hashtree payload, at leaf level.
     * based on results of superObj.isContainedIn(subObj), call addResult(superObj, subObj). */
    public boolean addPossibleHashtreeMatch(Object superObj, Object subObj) {
        Tuple superset = (Tuple) superObj;
        Tuple subset = (Tuple) subObj;
        if (superset.isContainedIn(subset)) {
            addResult(superset, subset);
            return true;
        } else
            return false;
    }

    public void addPartitioningTime(long millis, int level) {
        partitioningTime[level] += millis;
    }

    public long getResultSize() { return resultSize; }

    public void enterLevel(int level) {
        enteringTime[level] = System.currentTimeMillis();
        currentLevel = level;
    }

    public void exitLevel(int level) {
        long leavingTime = System.currentTimeMillis();
        // Elapsed time adds up over repeated entries of the same level. Leaving level 0 sets
        // currentLevel to -1.
        long elapsed = leavingTime - enteringTime[level];
        time[level] += elapsed;
        currentLevel = level-1;
    }

    public int getSignatureLevel() { return signatureLevel; }

    public boolean isSignatureLevel(int i) {
        switch(joinType[i]) {
        case SIGNATURE_NESTED_LOOP:
        case HASHTREE_SIGNATURE_JOIN:
            return true;
        default:
        }
        return false;
    }

    public void addCompRepl(long comp, long repl, int levelNum) {
        comparisons[levelNum] += comp;
        replication[levelNum] += repl;
    }

    public int getCurrentLevel() { return currentLevel; }

    public Relation getR() { return R; }
    public Relation getS() { return S; }
    public Relation getRelation(int index) { return index == 0 ? R : S; }

    public void addLevel(PartitioningFunction fct, int jType) {
        partitionsFct[numLevels] = fct;
        // Must be stored before isSignatureLevel is called, since that reads joinType[numLevels].
        joinType[numLevels] = jType;
        if (isSignatureLevel(numLevels)) {
            signatureLevel = numLevels;
            // One bit per partition, rounded up to whole bytes: 20 partitions need 3 bytes. A
            // signature level needs a non-null fct here.
            signatureSizeInBytes = (fct.getPartitionNum()+7) / 8;
            System.err.println("Setting signature in bytes to: "+signatureSizeInBytes);
        }
        // A level without a partitioning function adds no partitions.
        int num = fct != null ? fct.getPartitionNum() : 0;
        // Offsets are running sums: levels of 16 and 8 partitions give offsets 0, 16, 24 and a
        // vector length of 24.
        partitionsOffset[numLevels+1] = partitionsOffset[numLevels] + num;
        if (getDebugLevel() > 0)
            System.err.println("Level "+numLevels+": fct="+fct+", "+num+", joinType="+jType+", offset="+partitionsOffset[numLevels]);
        numLevels++;
    }

    public String levelDescription(int i) {
        PartitioningFunction fct = getPartitioningFunction(i);
        // typeStrings is indexed by join type, so its order must follow the constants
        // PARTITION_MEM through HASHTREE_SIGNATURE_JOIN.
        return typeStrings[getJoinType(i)] + (fct == null ? "" : " using "+fct);
    }

    public int getJoinType(int i) { return joinType[i]; }
    public PartitioningFunction getPartitioningFunction(int i) { return partitionsFct[i]; }
    public int getPartitionVectorLength() { return partitionsOffset[numLevels]; }
    public int getOffset(int i) { return partitionsOffset[i]; }
    public void trimOffsets(int amount) {
        // Shifts the offsets of existing levels and the vector's end, partitionsOffset[numLevels],
        // so getPartitionVectorLength counts the bits left after the trimmed levels.
        for (int i = 0; i <= numLevels; i++) partitionsOffset[i] -= amount;
    }

    public int getNumLevels() { return numLevels; }
    public boolean isTestRun() { return TEST_RUN; }
    public int getDebugLevel() { return DEBUG_LEVEL; }
    /**
     * DEBUG_LEVEL is static, so this changes the level for every instance.
     */
    public void setDebugLevel(int level) { DEBUG_LEVEL = level; }

    /**
     * -1 marks a level without a partitioning function.
     */
    public int getPartitionNum (int level) {
        if (partitionsFct[level] != null)
            return partitionsFct[level].getPartitionNum();
        else
            return -1;
    }

    boolean usePseudoSignature = false;
    public boolean usePseudoSignature() { return usePseudoSignature; }
    public void setUsePseudoSignature(boolean val) { usePseudoSignature = val; }

    /** returns the signature size in bytes of the signature level */
    public int getSignatureSizeInBytes() { return signatureSizeInBytes; }
    public int getUsableMemory() { return usableMemory; }
    public void setUsableMemory(int usableMemory) { this.usableMemory = usableMemory; }

    public long totalCost(long c, long l, int hint) {
        // The l term is weighted by hint, while c counts once.
        return c + hint * l;
    }

}
