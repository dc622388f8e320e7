/*
 * Runs a set containment join between two relations R and S. A pair qualifies when the R tuple's
 * set is contained in the S tuple's set. join walks the levels configured in JoinParams.
 * Partitioning levels spread each relation's signatures over new partitions using bits of their
 * partition vectors, then recurse one level deeper. Join levels match R against S inside each
 * partition, using a hash tree or a nested loop over signatures or tuples. Signature matches are
 * only candidates: HashtreeSignatureCallback checks them inline, or buffers them on disk or in
 * memory and later verifies them by fetching the real tuples and passing them to params. main
 * parses the command line, builds the levels and runs one join.
 */
package edu.stanford.db.alg.join;

import edu.stanford.db.alg.bit.BitSetByte;
import edu.obmera.db.mining.hashtree.Hashtree;
import edu.obmera.db.util.IntMap;
import edu.obmera.db.util.Quicksort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the join configuration, the sample, the loader that creates partition databases, and the
 * signature callback that join creates and partitionJoin reuses across levels.
 */
public class Main {

	static final double VERIFY_KEEP_IN_MEM = .2; // portion of usable memory kept
												 // during dynamic verification
	static final int VERIFY_WINDOW = 1024;
	static final boolean BATCH_PARTITION_READ = false;
	JoinParams params;
	Sample sample;
	Loader loader;
	SignatureComparator signatureComparator;
	/**
	 * Compared with the level passed to dbg, so messages of deeper levels are dropped; main sets
	 * it to 2.
	 */
	int DEBUG_LEVEL = 0; // controls debug output
	/**
	 * Created anew by each public join call. While it is null, partitionJoin skips all candidate
	 * verification.
	 */
	HashtreeSignatureCallback hscb;

	public Main(Loader loader, JoinParams params, Sample s) {
		this.params = params;
		this.sample = s;
		signatureComparator = new SignatureComparator();
		this.loader = loader;
	}

	/**
	 * Pseudo signatures carry ordered hash values rather than bits, so they are copied unchanged
	 * and start and len are ignored. Otherwise bits start..start+len-1 of sig become bits 0..len-1
	 * of a new in-memory signature with the same tuple ID and size bound. For example, start 4 and
	 * len 3 copy source bits 4, 5 and 6 to bits 0, 1 and 2.
	 */
	Signature trimLeft(Signature sig, int start, int len) {
		if (sig instanceof PseudoSignature)
			return new PseudoSignature(sig.getTupleID(),
									   ((PseudoSignature) sig).getOrderedHashes());
		BitSetByte bs = sig.getBits();
		SignatureMem newsig = new SignatureMem(sig.getTupleID(), len,
				sig.getTupleSizeBound());
		for (int j = 0; j < len; j++) {
			if (bs.get(j + start)) {
				newsig.set(j);
			}
		}
		return newsig;
	}

	/**
	 * Partitions the signatures of relation <tt>rel</tt> and writes the result
	 * to <tt>out</tt>.
	 * 
	 * @param parts
	 *            partitions to be split further.
	 * @param out
	 *            result of partitioning
	 * @param rel
	 *            0 for R and 1 for S.
	 * @param level
	 *            current join level
	 * @param copyBySignature
	 *            not used
	 * 
	 * @return number of tuples written into each partition.
	 */
	public int[] partitionRelation(Partitions parts, Partitions out, int rel, int level, boolean copyBySignature) {
		// Each relevant signature of each input partition is copied into every output partition
		// whose bit is set in its partition vector, so one signature may land in several outputs
		// or in none. With P = getPartitionNum(level), input partition k writes outputs k*P ..
		// k*P+P-1, tracked by offset. The returned counts are summed per local index i over all
		// inputs: two inputs each sending one tuple to i=3 give partitionAssignment[3] = 2.
		long beginTime = System.currentTimeMillis();
		dbg("Partitioning " + rel + " (" + parts.getPartitionNum() + "): ", level, true, false);
		int offset = 0; // partition offset
		int[] partitionAssignment = new int[params.getPartitionNum(level)];
		// Each copy keeps the bits of the levels after this one, signature bits included.
		int sigBits = params.getPartitionVectorLength() - params.getOffset(level + 1);
		for (int part = 0; part < parts.getPartitionNum(); part++) {
			Iterator it = parts.getSignatures(part);
			int cnt = 0;
			Signature sig = null;
			while (it.hasNext()) {
				sig = (Signature) it.next();
				if (!params.isRelevantTuple(rel, sig.getTupleID()))
					continue;
				// The bits are taken before sig is replaced by its trimmed copy, because the
				// partition test below reads positions offset(level)+i of the full vector.
				BitSetByte bs = sig.getBits();

				// Every output partition receives this same trimmed copy, which holds sigBits
				// bits: the vector length minus offset(level + 1).
				sig = trimLeft(sig, params.getPartitionNum(level), sigBits);

				// copy into appropriate partitions
				for (int i = params.getPartitionNum(level); --i >= 0;) {
					// i runs from P-1 down to 0. Bit offset(level)+i decides whether output
					// i+offset receives the signature.
					if (bs.get(i + params.getOffset(level))) {
						out.append(i + offset, sig);
						partitionAssignment[i]++;
						if (params.getDebugLevel() >= 3) {
							dbg("Inserting tuple " + sig.getTupleID()
										+ " into partition " + i, level, true, true);
						}
						cnt++;
						if (cnt % 10000 == 0) {
							dbg(" " + cnt + "(" + offset + ") ", level, false, false);
						}
					}
				}
			}
			// Moves to the block of output partitions owned by the next input partition.
			offset += params.getPartitionNum(level);
		}
		params.addPartitioningTime(
				System.currentTimeMillis() - beginTime, level);
		// Closes out for writing; the deeper join reads it only after this.
		out.appendDone();
		dbg(" done.", level, false, true);
		dbg("Partition assignment: " + HJUtil.ints2str(partitionAssignment), level, true, true);
		return partitionAssignment;
	}

	/**
	 * Prints only when level is at most DEBUG_LEVEL and debugging is on in params. With indent,
	 * one tab per level comes first, so level 2 gives two tabs. The level parameter is decremented
	 * by the loop, which is why it is compared first. Output is flushed at once, so partial lines
	 * without crlf show up immediately.
	 */
	void dbg(String msg, int level, boolean indent, boolean crlf) {
		if (level <= DEBUG_LEVEL && params.getDebugLevel() > 0) {
			StringBuffer sb = new StringBuffer();
			if (indent)
				while (level-- > 0)
					sb.append('\t');
			sb.append(msg);
			if (crlf)
				sb.append('\n');
			System.err.print(sb);
			System.err.flush();
		}
	}

	/**
	 * Receives signature-level matches from a hash tree or nested loop and handles them according
	 * to params.getVerify(). Inline mode fetches both tuples immediately. The disk modes append
	 * the pair to part. Memory mode buffers IDs in mapR/mapS and candR/candS. init must run before
	 * matching, so that start/end are set and the buffer exists.
	 */
	class HashtreeSignatureCallback implements Hashtree.Callback {

		/**
		 * Bit range [start, end) of the signature level; extractOrderedInts and the bitwise subset
		 * test look only at these positions.
		 */
		int start, end;
		/**
		 * Counts every pair handed to addHashtreeMatch. partitionJoin reports it as both
		 * comparisons and replication, then resets it.
		 */
		int totalAppended = 0;
		long comparisons = 0; // number of matching signature pairs
		/**
		 * Pairs written to part since the last verify. diskUse estimates their size at 7 bytes per
		 * record, so 14 per pair.
		 */
		int numCand = 0;
		int diskUse = 0;
		/**
		 * On-disk candidate store with one partition, holding each pair as two consecutive
		 * records, R first then S. verify sets it to null and init recreates it.
		 */
		Partitions part;
		Runtime rt = Runtime.getRuntime();

		// used for map-based verification
		IntMap mapR = new IntMap();
		/**
		 * Memory mode: these maps take tuple IDs of buffered candidates to their signatures, later
		 * to their tuples. candR[k]/candS[k] hold the k-th pair, blockSize counts pairs and
		 * usedMem their estimated bytes.
		 */
		IntMap mapS = new IntMap();
		int blockSize = 0;
		int usedMem = 0;
		int[] candR = new int[10];
		int[] candS = new int[10];

		/**
		 * In part mode any buffered pair triggers verification. Block mode compares the disk
		 * estimate, and memory mode the memory estimate, with the verify block size; both need
		 * strictly greater. With 10 MB (10485760 bytes) and 14 bytes per pair, the 748983rd pair
		 * reaches 10485762 and triggers. Post, write-only and all other modes return false, so
		 * their candidates stay buffered until join verifies at the end.
		 */
		public boolean needsVerify() {
			switch (params.getVerify()) {
			case JoinParams.VERIFY_PART: {
				return numCand > 0;
			}

			case JoinParams.VERIFY_BLOCK: {
				boolean needsVerify = diskUse > params.getVerifyBlockSize();
				if (needsVerify)
					System.err.println("Needs verify, diskUse=" + diskUse
									   + ", block size="
									   + params.getVerifyBlockSize());
				return needsVerify;
			}

			case JoinParams.VERIFY_MEM: {
				boolean needsVerify = usedMem > params.getVerifyBlockSize();
				if (needsVerify)
					System.err.println("Needs verify, usedMem=" + usedMem
									   + ", block size="
									   + params.getVerifyBlockSize());
				return needsVerify;
			}
			}
			return false;
		}

		public HashtreeSignatureCallback() {
		}

		/**
		 * The signature level's bit range is reread on every call; a negative signature level
		 * leaves start and end unchanged. The buffer is rebuilt only when part is null. In the
		 * disk modes that holds on the first call and after verify cleared it, so pending
		 * candidates survive a repeated init. Memory mode never sets part, so every init empties
		 * the memory buffers; verifyMemBlock depends on this. A failure to create the verify
		 * database becomes a RuntimeException.
		 */
		public void init() {
			int signatureLevel = params.getSignatureLevel();
			if (signatureLevel >= 0) {
				start = params.getOffset(signatureLevel);
				end = start + params.getPartitionNum(signatureLevel);
			}
			if (part == null) {
				switch (params.getVerify()) {
				case JoinParams.VERIFY_MEM: {
					mapR = new IntMap();
					mapS = new IntMap();
					blockSize = 0;
					usedMem = 0;
					candR = new int[10];
					candS = new int[10];
					part = null;
					break;
				}
				case JoinParams.VERIFY_PART:
				case JoinParams.VERIFY_POST:
				case JoinParams.VERIFY_WRITE_ONLY:
				case JoinParams.VERIFY_BLOCK: {
					try {
						System.err.println("[Main] Creating verify disk");
						part = new PartitionsDb(loader.createDb("verify"), 1, 0, VERIFY_WINDOW);

					} catch (Exception e) {
						throw new RuntimeException("[Main] could not create partitions for tuples to be verified: " + e);
					}
					break;
				}
				}
			}
		}

		public void resetCounts() {
			totalAppended = 0;
			comparisons = 0;
		}

		/**
		 * Callback hook for the hash tree. It turns the signature-level bits, positions start to
		 * end-1, into an int set through asIntSet.
		 */
		public int[] extractOrderedInts(Object sig) {
			return ((Signature) sig).getBits().asIntSet(start, end);
		}

		/**
		 * obj1 is the R side and obj2 the S side. Disk modes write two bare SignatureMem records
		 * with zero bits, which keep only the tuple ID and size bound. Verification reads them
		 * back two at a time, so the R-then-S order must hold. When the store reaches its limit it
		 * is verified in the middle of the join, and init opens a fresh one. Skip mode, and any
		 * mode not listed, stores nothing and only counts.
		 */
		public void addHashtreeMatch(Object obj1, Object obj2) {
			int t1 = ((Signature) obj1).getTupleID();
			int t2 = ((Signature) obj2).getTupleID();
			switch (params.getVerify()) {
			case JoinParams.VERIFY_INLINE: {
				Tuple tuple1 = params.getRelation(0).getTuple(t1);
				Tuple tuple2 = params.getRelation(1).getTuple(t2);
				params.addPossibleHashtreeMatch(tuple1, tuple2);
				break;
			}

			case JoinParams.VERIFY_POST:
			case JoinParams.VERIFY_WRITE_ONLY:
			case JoinParams.VERIFY_PART:
			case JoinParams.VERIFY_BLOCK: {
				part.append(0, new SignatureMem(((Signature) obj1).getTupleID(),
												0, ((Signature) obj1).getTupleSizeBound()));
				part.append(0, new SignatureMem(((Signature) obj2).getTupleID(),
												0, ((Signature) obj2).getTupleSizeBound()));
				numCand++;
				diskUse += 2 * getSigDiskUsage();
				if (needsVerify()) {
					verify();
					init();
				}
				break;
			}
			case JoinParams.VERIFY_MEM: {
				addVerifyMem(new SignatureMem(t1, 0,
						((Signature) obj1).getTupleSizeBound()),
						new SignatureMem(t2, 0,
								((Signature) obj2).getTupleSizeBound()));
				break;
			}
			}
			totalAppended++;
		}

		/**
		 * obj1 qualifies when its ordered hash list (pseudo signatures) or its bits in [start,
		 * end) form a subset of obj2's. The pseudo branch is chosen by obj1 alone and casts obj2
		 * the same way, so both sides must use the same signature kind. A pair is counted and
		 * returns true only on a match.
		 */
		public boolean addPossibleHashtreeMatch(Object obj1, Object obj2) {
			boolean matches;
			if (obj1 instanceof PseudoSignature) {
				matches = HJUtil.isSubsetOf(
											((PseudoSignature) obj1).getOrderedHashes(),
											((PseudoSignature) obj2).getOrderedHashes());
				if (matches) {
					addHashtreeMatch(obj1, obj2);
					comparisons++;
					return true;
				}
				return false;
			}
			matches = ((Signature) obj1).getBits().isSubsetOf(
															  ((Signature) obj2).getBits(), start, end);
			if (matches) {
				addHashtreeMatch(obj1, obj2);
				comparisons++;
				return true;
			}
			return false;
		}

		/**
		 * First flushes any memory-mode block, then verifies the disk pairs if there are any.
		 * Before verifying it enters every remaining level, so the work is booked at the last
		 * level; afterwards it exits back to the level it started from. For example, from level 0
		 * of three levels it enters 1 and 2, verifies, then exits 2 and 1. The scan and index-scan
		 * settings, and any unknown one, all use doVerifyScan, which picks its fetch method
		 * itself.
		 */
		public void verify() {
			verifyMemBlock();
			if (numCand == 0)
				return;

			int oldLevel = params.getCurrentLevel();
			for (int i = oldLevel + 1; i < params.getNumLevels(); i++) {
				params.enterLevel(i); // temporarily adjust level
			}
			int newLevel = params.getCurrentLevel();
			// The store must be closed for writing before it is read back.
			part.appendDone();
			int matches = -1;
			switch (params.getVerifyAlg()) {
			case JoinParams.VERIFY_ALG_DYNAMIC: {
				dbg("Verifying dynamic " + numCand + " pairs ", newLevel, true, false);
				matches = doVerifyDynamic(newLevel);
				break;
			}
			case JoinParams.VERIFY_ALG_SCAN: {
				dbg("Verifying scan " + numCand + " pairs ", newLevel, true, false);
				matches = doVerifyScan(newLevel);
				break;
			}
			default: {
				dbg("Verifying index scan " + numCand + " pairs ", newLevel, true, false);
				matches = doVerifyScan(newLevel);
				break;
			}
			}
			dbg(" Verified: " + matches + " pairs.", newLevel, true, true);
			// Each pair counts as one comparison and two replicated records.
			params.addCompRepl(numCand, 2 * numCand, newLevel);
			while (params.getCurrentLevel() != oldLevel)
				params.exitLevel(params.getCurrentLevel());
			// Dropping the store makes the next init open a new one.
			part = null; // free memory
			numCand = 0;
			diskUse = 0;

		}

		// builds a new map from the keys of mapin to the tuples of relation side
		IntMap fetchIndexScan(int side, IntMap mapin) {
			// Looks up each buffered ID directly with getTuple and returns a new map; the input
			// map keeps its signatures.
			int[] keys = mapin.getKeys();
			IntMap mapout = new IntMap();
			dbg((side == 0 ? "R" : "S") + "(" + keys.length, 0, false, false);
			for (int i = 0; i < keys.length; i++) {
				mapout.put(keys[i], params.getRelation(side).getTuple(keys[i]));
			}
			dbg(")", 0, false, false);
			return mapout;
		}

		/**
		 * Scans the whole relation once and replaces, in place, only entries that still hold a
		 * Signature, so tuples not asked for are skipped. The same map is returned. An ID that the
		 * scan never yields keeps its signature.
		 */
		IntMap fetchScan(int side, IntMap mapin) {
			dbg((side == 0 ? "R" : "S") + "(" + mapin.size(), 0, false, false);
			for (Iterator it = params.getRelation(side).getTuples(); it
					.hasNext();) {
				Tuple t = (Tuple) it.next();
				if (mapin.get(t.getID()) instanceof Signature) { // whether we
																	// need
																	// this
																	// tuple
					mapin.put(t.getID(), t);
				}
			}
			dbg(")", 0, false, false);
			return mapin;
		}

		public int doIdleScan() {
			int pairs = 0;
			for (Iterator it = part.getSignatures(0); it.hasNext();) {
				Signature sig1 = (Signature) it.next();
				Signature sig2 = (Signature) it.next();
				pairs++;
			}
			System.err.println("Idle scan done: " + pairs + " candidates");
			return pairs;
		}

		/**
		 * Reads the store in rounds, using local maps and arrays that leave the memory-mode fields
		 * alone. A round loads pairs until the estimate reaches usable memory, fetches all the
		 * distinct R and S tuples it needs, then passes every pair to params. A new distinct ID
		 * costs the signature estimate plus its tuple size bound; each pair adds 16 bytes more.
		 * Two records are read per step, so the store must hold an even number of them.
		 */
		public int doVerifyScan(int newLevel) {
			Iterator it = part.getSignatures(0);
			int pairs = 0;
			while (it.hasNext()) {
				IntMap mapR = new IntMap();
				IntMap mapS = new IntMap();
				int usedMem = 0;
				int cnt = 0;
				int[] candR = new int[10];
				int[] candS = new int[10];
				while (it.hasNext()
						&& usedMem < params.getUsableMemory()) {
					Signature sig1 = (Signature) it.next();
					Signature sig2 = (Signature) it.next();
					int id1 = sig1.getTupleID();
					int id2 = sig2.getTupleID();
					if (mapR.get(id1) == null) {
						usedMem += getSigMemUsage() + sig1.getTupleSizeBound(); // self
																				// size
																				// +
																				// tuple
																				// size
						mapR.put(id1, sig1);
					}
					if (mapS.get(id2) == null) {
						usedMem += getSigMemUsage() + sig2.getTupleSizeBound();
						mapS.put(id2, sig2);
					}
					// allocate mapping candidate->signatures
					usedMem += 16;
					candR = HJUtil.resizeArray(candR, cnt, 1.5);
					candS = HJUtil.resizeArray(candS, cnt, 1.5);
					candR[cnt] = id1;
					candS[cnt] = id2;
					cnt++;
				}
				// The round's maps now hold tuples, so each candidate ID resolves to its tuple
				// below.
				dbg(" " + cnt + " ", 0, false, false);
				mapR = (params.getVerifyAlg() == JoinParams.VERIFY_ALG_SCAN) ? fetchScan(0, mapR) : 
													  fetchIndexScan(0, mapR);
				mapS = (params.getVerifyAlg() == JoinParams.VERIFY_ALG_SCAN) ? fetchScan(1, mapS) : 
													  fetchIndexScan(1, mapS);
				for (int i = 0; i < cnt; i++) {
					int id1 = candR[i];
					Tuple r = (Tuple) mapR.get(id1);
					int id2 = candS[i];
					Tuple s = (Tuple) mapS.get(id2);
					params.addPossibleHashtreeMatch(r, s);
				}
				pairs += cnt;
				dbg(".", 0, false, false);
			}
			return pairs;
		}

		/**
		 * If the estimate has already reached the block size, the buffered block is verified
		 * first, which also empties the buffers through init; then the new pair is added. With a
		 * 20-byte signature (41 bytes by getSigMemUsage) and a tuple size bound of 100, a pair of
		 * two new IDs adds 141 + 141 + 20 = 302 bytes. A repeated ID adds only the 20.
		 */
		public void addVerifyMem(Signature sig1, Signature sig2) {
			if (usedMem >= params.getVerifyBlockSize()) {
				verifyMemBlock();
			}
			int id1 = sig1.getTupleID();
			int id2 = sig2.getTupleID();
			if (mapR.get(id1) == null) {
				usedMem += getSigMemUsage() + sig1.getTupleSizeBound(); // self
																		// size
																		// +
																		// tuple
																		// size
				mapR.put(id1, sig1);
			}
			if (mapS.get(id2) == null) {
				usedMem += getSigMemUsage() + sig2.getTupleSizeBound();
				mapS.put(id2, sig2);
			}
			// allocate mapping candidate->signatures
			usedMem += 20;
			candR = HJUtil.resizeArray(candR, blockSize, 1.5);
			candS = HJUtil.resizeArray(candS, blockSize, 1.5);
			candR[blockSize] = id1;
			candS[blockSize] = id2;
			blockSize++;
		}

		/**
		 * Returns at once for an empty block. Otherwise it moves to the last level like verify and
		 * swaps the buffered signatures for tuples. It checks every pair through params in the
		 * order added, books blockSize comparisons and twice as many replications, returns to the
		 * old level, and calls init to empty the buffers.
		 */
		public void verifyMemBlock() {
			if (blockSize <= 0)
				return;
			int oldLevel = params.getCurrentLevel();
			for (int i = oldLevel + 1; i < params.getNumLevels(); i++) {
				params.enterLevel(i); // temporarily adjust level
			}
			int newLevel = params.getCurrentLevel();
			dbg(" Verifying ", newLevel, false, false);

			mapR = params.getVerifyAlg() == JoinParams.VERIFY_ALG_SCAN ? fetchScan(0, mapR) :
												fetchIndexScan(0, mapR);
			mapS = params.getVerifyAlg() == JoinParams.VERIFY_ALG_SCAN ? fetchScan(1, mapS) :
												fetchIndexScan(1, mapS);
			for (int i = 0; i < blockSize; i++) {
				int id1 = candR[i];
				Tuple r = (Tuple) mapR.get(id1);
				int id2 = candS[i];
				Tuple s = (Tuple) mapS.get(id2);
				params.addPossibleHashtreeMatch(r, s);
			}
			dbg(" " + blockSize + " pairs ", newLevel, false, false);
			params.addCompRepl(blockSize, 2 * blockSize, newLevel);
			while (params.getCurrentLevel() != oldLevel)
				params.exitLevel(params.getCurrentLevel());
			init();

		}

		/**
		 * Streams pairs from the store while caching tuples in TupleUseRec records whose count
		 * grows with each use. When the estimate exceeds usable memory, every record is sorted by
		 * benefit (set size times count, ascending). Records are dropped from the low end until
		 * the estimate is at most VERIFY_KEEP_IN_MEM of usable memory. Survivors have their count
		 * halved, but kept at least 1, so earlier uses weigh less. Returns the number of pairs
		 * read.
		 */
		public int doVerifyDynamic(int level) {
			IntMap mapR;
			IntMap mapS;
			mapR = new IntMap();
			mapS = new IntMap();
			int usedMem = 0;
			int pairs = 0;
			Iterator it = part.getSignatures(0);
			while (it.hasNext()) {
				// With 1 MB usable (1048576 bytes) the eviction target is 209715 bytes. The check
				// runs before each pair, so the estimate can exceed the limit by one pair's
				// tuples.
				if (usedMem > params.getUsableMemory()) {
					// evict the least beneficial tuples down to the target size
					dbg("!", level, false, false);
					TupleUseRec[] vector = new TupleUseRec[mapR.size()
							+ mapS.size()];
					mapR.getValues(vector, 0);
					mapS.getValues(vector, mapR.size());
					// Every old record is already in vector; the fresh maps receive only the
					// survivors.
					mapR = new IntMap(mapR.size()); // used recs
					mapS = new IntMap(mapS.size()); // used recs
					Arrays.sort(vector, new TupleUseRecComparator());
					int target = (int) (params.getUsableMemory() * VERIFY_KEEP_IN_MEM);
					for (int i = 0; i < vector.length; i++) {
						TupleUseRec rec = vector[i];
						if (usedMem > target) {
							usedMem -= memUseInMap(rec.tuple);
						} else {
							rec.count = Math.max(rec.count / 2, 1);
							if (rec.rel == 0)
								mapR.put(rec.tuple.getID(), rec);
							else
								mapS.put(rec.tuple.getID(), rec);
						}
					}
				}
				Signature sig1 = (Signature) it.next();
				Signature sig2 = (Signature) it.next();
				int id1 = sig1.getTupleID();
				int id2 = sig2.getTupleID();
				TupleUseRec rec1 = (TupleUseRec) mapR.get(id1);
				TupleUseRec rec2 = (TupleUseRec) mapS.get(id2);
				if (rec1 == null) {
					mapR.put(id1, rec1 = new TupleUseRec(params.getRelation(0)
							.getTuple(id1), 0));
					usedMem += memUseInMap(rec1.tuple);
				}
				rec1.inc();
				if (rec2 == null) {
					mapS.put(id2, rec2 = new TupleUseRec(params.getRelation(1)
							.getTuple(id2), 1));
					usedMem += memUseInMap(rec2.tuple);
				}
				rec2.inc();
				params.addPossibleHashtreeMatch(rec1.tuple, rec2.tuple);
				if (pairs++ % 10000 == 0) {
					dbg(".", level, false, false);
				}
			}
			return pairs;
		}

	}

	// approximate in-memory size of a signature
	int getSigMemUsage() {
		// A fixed 21 bytes plus the signature's byte size, for example 41 for a 20-byte signature.
		return 21 + params.getSignatureSizeInBytes();
	}

	// approximate on-disk size of a signature
	int getSigDiskUsage() {
		// Each candidate record on disk is estimated at 7 bytes, whatever the signature length.
		return 7;
	}

	// approximate in-memory size of a tuple including its payload
	int getTupleMemUsage(Tuple t) {
		// 16 bytes plus 4 per set element plus the payload length: 10 elements and a 30-byte
		// payload give 86.
		return 16 + 4 * t.getSetSize()
				+ (t.getPayload() == null ? 0 : t.getPayload().length);
	}

	// Hashtree that keeps track of its memory usage
	static class NLTree extends Hashtree implements LookupStruct {

		/**
		 * Hash tree whose add also totals the estimated size of what it holds, tuples through
		 * getTupleMemUsage and anything else as a signature. partitionJoin stops filling it once
		 * this reaches usable memory.
		 */
		private final Main owner;
		int usedMem;

		public NLTree(Main owner, Callback cb) {
			super(cb);
			this.owner = owner;
		}

		public void add(Object o) {
			super.add(o);
			if (o instanceof Tuple)
				usedMem += owner.getTupleMemUsage((Tuple) o);
			else
				usedMem += owner.getSigMemUsage();
		}

		public int getMemUsage() {
			return usedMem;
		}

		public String toString() {
			return "Tree";
		}
	}

	// Wraps a list as a memory lookup structure
	class NLList implements LookupStruct {

		/**
		 * Nested-loop lookup. find offers every stored item, in insertion order, to the callback
		 * together with the probe, so n stored R items probed by m S items make n*m callback
		 * calls. comparisons counts them and hops stays 0.
		 */
		Hashtree.Callback cb;
		List list = new ArrayList();
		long comparisons;
		int usedMem;

		public NLList(Hashtree.Callback cb) {
			this.cb = cb;
		}

		public int getMemUsage() {
			return usedMem;
		}

		public void add(Object o) {
			list.add(o);
			if (o instanceof Tuple)
				usedMem += getTupleMemUsage((Tuple) o);
			else
				usedMem += getSigMemUsage();
		}

		public void find(Object o) {
			for (int i = 0; i < list.size(); i++) {
				cb.addPossibleHashtreeMatch(list.get(i), o);
				comparisons++;
			}
		}

		public long getComparisons() {
			return comparisons;
		}

		public long getHops() {
			return 0;
		}

		public String toString() {
			return "List";
		}
	}

	/**
	 * Does an in-memory nested loop join or hash-tree based join for each
	 * partition. This can be used after relations have been partitioned or as
	 * the default join algorithm.
	 */
	void partitionJoin(Partitions rParts, Partitions sParts, boolean useSignature, boolean useNestedLoop, boolean copyBySignature) {
		// Handles each partition index present on both sides as a block nested loop over memory
		// portions. R items are loaded into a fresh lookup structure until its estimate reaches
		// usable memory, then every S item of the same partition probes it. This repeats until R
		// is used up, so S is read once per portion. Signatures go to hscb as candidates; tuples
		// go straight to params. A virtual partition stands for a whole relation, so all its
		// tuples are read whatever the index.
		int currentLevel = params.getCurrentLevel();
		dbg((useNestedLoop ? "Nested loop " : "Hashtree ") + (useSignature ? "signature" : "tuple") + " join for " + rParts.getPartitionNum() + " partitions: ", currentLevel, true, true);
		int minNum = Math.min(rParts.getPartitionNum(), sParts.getPartitionNum());
		long comparisons = 0; // comparisons for nested loop or hash comparisons
		long hops = 0; // linked list hops for hash lookups
		Iterator right = null;
		int rights = 0;
		int lefts = 0;
		int rightTotal = 0;
		// Must run before the first partition, so that start/end and the candidate buffer exist.
		if (hscb != null) {
			hscb.init();
		}
		for (int partitionIndex = 0; partitionIndex < minNum; partitionIndex++) {
			right = null;
			rights = 0;
			lefts = 0;
			do {
				if (right == null || !right.hasNext()) {

					// iterate over the tuples or signatures of R
					if (useSignature)
						right = rParts.getSignatures(partitionIndex);
					else if (rParts instanceof VirtualPartition) {
						right = ((VirtualPartition) rParts).getRelation()
								.getTuples();

					} else {
						right = new DirectResolvingIterator(rParts
								.getSignatures(partitionIndex), params
								.getRelation(0));
					}
					rights = 0;
				}
				// Each portion starts with an empty structure; the previous one is discarded after
				// probing.
				int lookupMem = params.getUsableMemory();
				Hashtree.Callback cb = useSignature ? hscb : params;
				LookupStruct lookup = useNestedLoop ? new NLList(cb)
													: new NLTree(this, cb);
				dbg(lookup + " fill ", currentLevel, true, false);

				// add as many tuples of R as fit into memory
				while (right.hasNext() && (lookupMem - lookup.getMemUsage()) > 0) {
					lookup.add(right.next());
					lefts++;
					rightTotal++;
					if (rights++ % 500 == 0)
						dbg(".", currentLevel, false, false);
				}
				dbg(" " + lefts + " (mem: " + lookup.getMemUsage() + ") ", currentLevel, false, false);

				// probe from every tuple in S
				int filled = lefts;
				lefts = 0;
				Iterator left = null;
				if (useSignature)
					left = sParts.getSignatures(partitionIndex);
				else if (sParts instanceof VirtualPartition) {
					left = ((VirtualPartition) sParts).getRelation()
							.getTuples();
				} else {
					left = new DirectResolvingIterator(sParts
							.getSignatures(partitionIndex), params
							.getRelation(1));
				}
				for (Iterator it = left; it.hasNext();) {
					lookup.find(it.next());
					if (lefts++ % 500 == 0)
						dbg(".", currentLevel, false, false);
					rightTotal++;
				}
				comparisons += lookup.getComparisons();
				hops += lookup.getHops();
				dbg(" portion " + filled + "x" + lefts, currentLevel, true, true);
				// Candidates are checked after each portion, when the mode asks for it, not only
				// at the end of the join.
				if (hscb != null && hscb.needsVerify()) {
					hscb.verify();
					hscb.init();
				}
			} while (right.hasNext()); // while multiple portions of R

			if (currentLevel > 0) {
				// account comparisons for the enclosing level
				params.addCompRepl(rights * (long) lefts, rights + lefts, currentLevel - 1); // R x S comparisons	
			}
			dbg("Joined partition " + (partitionIndex + 1) + "/" + minNum + ": " + rights + "x" + lefts, currentLevel, true, true);
		}
		// Signature joins report matched candidates; tuple joins report the comparisons and hops
		// of the lookup structures.
		if (useSignature) {
			params.addCompRepl(hscb.totalAppended, hscb.totalAppended, currentLevel);
			hscb.resetCounts();
		} else {
			params.addCompRepl(comparisons, hops, currentLevel);
		}
		dbg(" comp " + comparisons, currentLevel, false, true);
	}

	/**
	 * Copies the relevant signatures of the first <tt>partNum</tt> partitions
	 * into <tt>newParts</tt> and fetches their tuples into a map.
	 * 
	 * @param parts
	 *            partitions to read
	 * @param newParts
	 *            partitions to copy into; not written if same as parts
	 * @param usePayload
	 *            map filled with tuple ID -> tuple
	 * 
	 * @return number of signatures read
	 */
	int fetchTuplesAndCopyPartitions(int rel, Partitions parts, Partitions newParts, IntMap usePayload, int partNum) {
		// Reads partitions 0..partNum-1. Each relevant signature is copied to the same index of
		// newParts, unless newParts is parts itself, and put into usePayload by tuple ID;
		// fetchTuplesForSignatures then swaps those entries for tuples. The count also includes
		// irrelevant signatures. A repeated tuple ID keeps a single map entry.
		int cnt = 0;
		for (int i = 0; i < partNum; i++) {
			Iterator it = parts.getSignatures(i);
			while (it.hasNext()) {
				Signature sig = (Signature) it.next();
				cnt++;
				if (!params.isRelevantTuple(rel, sig.getTupleID()))
					continue;
				if (parts != newParts)
					newParts.append(i, sig);
				usePayload.put(sig.getTupleID(), sig);
			}
		}
		fetchTuplesForSignatures(rel, usePayload);
		return cnt;
	}

	static class ResolvingIterator implements Iterator {

		Iterator it;
		IntMap map;

		/**
		 * Each next yields the map value for the signature's tuple ID, null if absent; remove
		 * always throws IllegalAccessError.
		 */
		public ResolvingIterator(Iterator it, IntMap map) {
			this.it = it;
			this.map = map;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Object next() {
			return map.get(((Signature) it.next()).getTupleID());
		}

		public void remove() {
			throw new IllegalAccessError();
		}
	}

	static class DirectResolvingIterator implements Iterator {

		Iterator it;
		Relation R;

		/**
		 * Each next looks up the signature's tuple ID in relation R; remove always throws
		 * IllegalAccessError.
		 */
		public DirectResolvingIterator(Iterator it, Relation R) {
			this.it = it;
			this.R = R;
		}

		public boolean hasNext() {
			return it.hasNext();
		}

		public Object next() {
			return R.getTuple(((Signature) it.next()).getTupleID());
		}

		public void remove() {
			throw new IllegalAccessError();
		}
	}

	IntMap fetchTupleMap(int rel, Iterator it) {
		// Single-iterator version of fetchTuplesAndCopyPartitions: it keeps relevant signatures by
		// ID, then replaces them with tuples.
		IntMap useMap = new IntMap();
		while (it.hasNext()) {
			Signature sig = (Signature) it.next();
			if (!params.isRelevantTuple(rel, sig.getTupleID()))
				continue;
			useMap.put(sig.getTupleID(), sig);
		}
		fetchTuplesForSignatures(rel, useMap);
		return useMap;
	}

	/**
	 * Replaces the signatures in the given map by the tuples they stand for.
	 * 
	 * @param usePayload
	 *            a hash table where key = tuple ID and value = Signature of this
	 *            tuple.
	 */
	void fetchTuplesForSignatures(int rel, IntMap usePayload) {
		// sort in order of increasing IDs
		int[] ids = usePayload.getKeys();
		// IDs are sorted so that tuples are fetched in ascending ID order. The map is overwritten
		// in place, each signature value replaced by its tuple.
		dbg("sort-" + rel + " (" + ids.length + ") ", params.getCurrentLevel(), true, false);
		Arrays.sort(ids);
		dbg("f1-" + rel + " ", params.getCurrentLevel(), false, false);
		// resolve IDs
		final Relation rel1 = params.getRelation(rel);
		for (int i = 0; i < ids.length; i++) {
			int targetID = ids[i];
			Tuple tp = rel1.getTuple(targetID);
			usePayload.put(targetID, tp);
		}
	}

	/**
	 * Tries to join all tuples from <b>R</b> with tuples from <b>S</b>.
	 * 
	 * @param rParts
	 *            partitions of <b>R</b>
	 * @param sParts
	 *            partitions of <b>S</b>
	 * @param obtainTuples
	 *            passed on to the join levels
	 */
	public void join(Partitions rParts, Partitions sParts, boolean obtainTuples) {
		// A fresh callback per call keeps counts and buffers from earlier joins out of this one.
		// After the recursive join, candidates still buffered are verified unless the mode is skip
		// or write-only; write-only leaves them in the store.
		hscb = new HashtreeSignatureCallback();

		join(rParts, sParts, 0, obtainTuples);
		if (hscb != null) {
			switch (params.getVerify()) {
			case JoinParams.VERIFY_SKIP:
			case JoinParams.VERIFY_WRITE_ONLY: {
				break;
			}
			default: {
				hscb.verify();
				break;
			}
			}
		}
	}

	// Orders candidate pairs by R id, then by S id
	static class TupleCS implements Quicksort.CS {

		/**
		 * Quicksort adapter over parallel candidate arrays. It compares entries by R ID, then S
		 * ID, so (3,7) sorts before (3,9) and (4,1). swap exchanges both arrays, which keeps each
		 * pair together.
		 */
		int[] candR;
		int[] candS;

		public TupleCS(int[] candR, int[] candS) {
			this.candR = candR;
			this.candS = candS;
		}

		public int compare(int i, int j) {
			if (candR[i] < candR[j])
				return -1;
			if (candR[i] > candR[j])
				return 1;
			if (candS[i] < candS[j])
				return -1;
			if (candS[i] > candS[j])
				return 1;
			return 0;
		}

		public void swap(int i, int j) {
			int t;
			t = candR[i];
			candR[i] = candR[j];
			candR[j] = t;
			t = candS[i];
			candS[i] = candS[j];
			candS[j] = t;
		}
	}

	static int memUseInMap(Tuple tp) {
		// Cached-tuple estimate of 4 bytes per set element plus 16, for example 56 for 10
		// elements. doVerifyDynamic uses it both when adding and when evicting, so usedMem stays
		// consistent.
		return tp.getSetSize() * 4 + 16;
	}

	static class TupleUseRec {

		/**
		 * Cache record for doVerifyDynamic: the tuple, its side (0 for R, 1 for S) and its use
		 * count. benefit is set size times count, so 10 elements used 3 times give 30.
		 */
		int count;
		Tuple tuple;
		int rel;

		public TupleUseRec(Tuple tuple, int rel) {
			this.tuple = tuple;
			this.rel = rel;
		}

		public void inc() {
			count++;
		}

		public int benefit() {
			return tuple.getSetSize() * count;
		}
	}

	static class TupleUseRecComparator implements Comparator {

		/**
		 * Orders by ascending benefit, so Arrays.sort puts the first records to evict at the
		 * front.
		 */
		public int compare(Object arg1, Object arg2) {
			TupleUseRec rec1 = (TupleUseRec) arg1;
			TupleUseRec rec2 = (TupleUseRec) arg2;
			int b1 = rec1.benefit();
			int b2 = rec2.benefit();
			if (b1 < b2)
				return -1;
			if (b1 > b2)
				return 1;
			return 0;
		}
	}

	void dbgCompRepl(int[] a, int[] b) {
		// comp is the sum of per-partition R*S products over |R|*|S|, and repl the total copies
		// over |R|+|S|. With a={2,3}, b={4,1} and 10 tuples per side, comp=11/100=0.11 and
		// repl=10/20=0.5. Products are taken in long to avoid int overflow.
		long s1 = params.getRelation(0).size();
		long s2 = params.getRelation(1).size();
		long comp = 0;
		long repl = 0;
		for (int i = 0; i < a.length; i++) {
			comp += a[i] * (long) b[i];
			repl += a[i] + (long) b[i];
		}
		dbg("Partitioning yields " + "comp=" + (double) comp / (s1 * s2) + ", " + "repl=" + (double) repl / (s1 + s2), params.getCurrentLevel(), true, true);
	}

	void partitionRelations(Partitions rParts, Partitions sParts, Partitions rNew, Partitions sNew, boolean obtainTuples) {
		// Partitions R, then S (Java evaluates arguments left to right), trims the offsets by this
		// level's partition count, and joins the new partitions one level deeper. Clearing the
		// locals drops this frame's references to the input partitions before the recursion.
		int currentLevel = params.getCurrentLevel();
		dbgCompRepl(partitionRelation(rParts, rNew, 0, currentLevel, obtainTuples), partitionRelation(sParts, sNew, 1, currentLevel, obtainTuples));
		params.trimOffsets(params.getPartitionNum(currentLevel));
		rParts = sParts = null;
		join(rNew, sNew, currentLevel + 1, obtainTuples);
	}

	protected void join(Partitions rParts, Partitions sParts, int currentLevel, boolean obtainTuples) {
		// Level driver. It returns past the last level, or when either side has no partitions,
		// without entering a level. Otherwise it enters the level, runs its join type and exits
		// it. Only the partitioning levels recurse, through partitionRelations; an unknown type
		// does nothing.
		if (currentLevel >= params.getNumLevels()) { // no more levels
			return;
		}
		if (rParts.getPartitionNum() == 0 || sParts.getPartitionNum() == 0) {
			return; // empty entry
		}
		params.enterLevel(currentLevel);
		switch (params.getJoinType(currentLevel))
		{
		case JoinParams.PARTITION_MEM: {
			partitionRelations(rParts, sParts, new PartitionsMem(), new PartitionsMem(), obtainTuples);
			break;
		}
		case JoinParams.PARTITION_DISK: {
			Partitions rNew = null;
			Partitions sNew = null;
			// Output partitions are named per level, R-p or S-p followed by the level; any failure
			// ends the process with status 1.
			try {
				rNew = new PartitionsDb(loader.createDb("R-p"
						+ currentLevel), params, currentLevel, rParts.getPartitionNum());
				sNew = new PartitionsDb(loader.createDb("S-p"
						+ currentLevel), params, currentLevel, sParts.getPartitionNum());
			} catch (Exception exc) {
				System.err.println("Problem creating partitions: " + exc);
				exc.printStackTrace();
				System.exit(1);
			}
			partitionRelations(rParts, sParts, rNew, sNew, obtainTuples);
			break;
		}
		case JoinParams.SIGNATURE_NESTED_LOOP: {
			partitionJoin(rParts, sParts, true, true, obtainTuples);
			break;
		}
		case JoinParams.STRAIGHT_NESTED_LOOP: {
			partitionJoin(rParts, sParts, false, true, obtainTuples);
			break;
		}
		case JoinParams.STRAIGHT_JOIN: {
			// verify/filter/materialize all
			if ((rParts.getPartitionNum() != 1 || sParts.getPartitionNum() != 1))
				System.err
						.println("============ PROBLEM: in join, partSizes must be 1 ==========");
			IntMap ri = fetchTupleMap(0, rParts.getSignatures(0));
			IntMap si = fetchTupleMap(1, sParts.getSignatures(0));
			dbg("cmp ", currentLevel, false, false);
			Iterator r = rParts.getSignatures(0);
			Iterator s = sParts.getSignatures(0);
			int cnt = 0;
			while (r.hasNext()) {
				Signature sr = (Signature) r.next();
				Signature ss = (Signature) s.next();
				if (params.isRelevantTuple(0, sr.getTupleID())
						&& params.isRelevantTuple(1, ss.getTupleID())) {
					Tuple tr = (Tuple) ri.get(sr.getTupleID());
					Tuple ts = (Tuple) si.get(ss.getTupleID());
					if (tr.isContainedIn(ts)) {
						params.addResult(tr, ts);
						cnt++;
					}
				}
			}
			params.addCompRepl(cnt, cnt, currentLevel);
			dbg("tmem=" + TupleMem.tupleInMem, currentLevel, false, true);
			break;
		}
		case JoinParams.HASHTREE_TUPLE_JOIN: {
			partitionJoin(rParts, sParts, false, false, obtainTuples);
			break;
		}
		case JoinParams.HASHTREE_SIGNATURE_JOIN:
			partitionJoin(rParts, sParts, true, false, obtainTuples);
			break;
		default:
			break;
		}
		params.exitLevel(currentLevel);
	}

	/* Materialization stuff */

	public Partitions materializePartitionMem(Partitions parts) {
		Partitions newParts = new PartitionsMem();
		materializePartition(parts, newParts);
		return newParts;
	}

	public Partitions materializePartitionDisk(Partitions parts, String dbName) {
		try {
			// The record width is the vector length in bytes, rounded up: 160 bits give 20 and 161
			// give 21. Failures become a RuntimeException.
			Partitions newParts = new PartitionsDb(loader.createDb(dbName),
					parts.getPartitionNum(), (params.getPartitionVectorLength() + 7) / 8,
					params.getUsableMemory() + params.getVerifyBlockSize());
			materializePartition(parts, newParts);
			return newParts;
		} catch (Exception e) {
			throw new RuntimeException("[Main] could not materialize partitions on disk: " + e);
		}
	}

	public void materializePartition(Partitions parts, Partitions newParts) {
		// Copies every signature, relevant or not, to the same partition index, then closes
		// newParts for writing.
		int partNum = parts.getPartitionNum();
		for (int i = 0; i < partNum; i++) {
			Iterator it = parts.getSignatures(i);
			while (it.hasNext()) {
				Signature sig = (Signature) it.next();
				newParts.append(i, sig);
			}
		}
		newParts.appendDone();
	}

	public static void printIOStats() {

	}

	static void bailOut() {
		// Prints the usage text and exits with status 1; it also handles unknown options and bad
		// option values.
		System.err
				.println("Usage: <R> <S>\n"
						+ "\t [-part <32>]              number of partitions\n"
						+ "\t [-sig <160>]              signature size in bits\n"
						+ "\t [-sample <0.05>]          percentage of relations to sample\n"
						+ "\t [-dbcache <1.0>]          database cache size in MB\n"
						+ "\t [-mem <1.0>]              available memory in MB\n"
						+ "\t [-verify <mem>]           verification procedure (skip|inline|part|block|post|mem)\n"
						+ "\t [-verifyAlg <indexScan>]  verification access mode (dynamic|scan|indexScan)\n"
						+ "\t [-verifyBlockSize <10>]   verification/result buffer size in MB\n"
						+ "\t [-materialize <none>]     materialization before joining (none|disk|mem)\n"
						+ "\t [-fill <0.95>             fill factor for materialization]\n"
						+ "\t [-fillTarget <none>]      fill target (above|below|none)\n"
						+ "\t (-f <LSJ | SHJ | DCJ | PSJ | ADCJ | APSJ | sigHashtree | sigNestedLoop | tupleHashtree | tupleNestedLoop>)+\n" //$NON-NLS-1$
						+ "\t                           sequence of algorithm(s) to be applied\n"
						+ " Use option -Dscj.base_dir=<DIR> to set base directory.\n");
		System.exit(1);
	}

	public static void main(String[] args) {
		// args[0] and args[1] name R and S; options follow from index 2, and at least four
		// arguments are required. Each option takes the next argument, so a missing value throws,
		// which the outer catch reports.
		System.err
				.println("Testbed for evaluating set containment join algorithms (v3.0) by Jane Doe\n"
						+ "See http://scj-testbed.example/scj for more information.\n");

		JoinParams.DEBUG_LEVEL = 1;
		Main.printIOStats();

		try {
			/* default values for the parameters */
			int partNum = 32;
			int sigBits = 160;
			double dbCacheMemMb = 1;
			double mem = 1;
			double samplePa = .05;
			int materialize = 0;
			int disk = 0;
			int verify = JoinParams.VERIFY_MEM;
			int verifyAlg = JoinParams.VERIFY_ALG_INDEX_SCAN;
			int verifyBlockSize = 10;
			double fill = 0.95;
			int supersetFillTarget = JoinParams.FILL_NONE;

			/* parameter processing */
			if (args.length < 4) {
				bailOut();
			}
			int offset = 2;
			List algs = new ArrayList();
			for (int i = offset; i < args.length; i++) {
				if ("-part".equals(args[i])) { //$NON-NLS-1$
					i++;
					partNum = Integer.parseInt(args[i]);
				} else if ("-sig".equals(args[i])) { //$NON-NLS-1$
					i++;
					sigBits = Integer.parseInt(args[i]);
				} else if ("-dbcache".equals(args[i])) { //$NON-NLS-1$
					i++;
					dbCacheMemMb = Double.parseDouble(args[i]);
				} else if ("-mem".equals(args[i])) { //$NON-NLS-1$
					i++;
					mem = Double.parseDouble(args[i]);
				} else if ("-fill".equals(args[i])) { //$NON-NLS-1$
					i++;
					fill = Double.parseDouble(args[i]);
				} else if ("-sample".equals(args[i])) { //$NON-NLS-1$ 
					i++;
					samplePa = Double.parseDouble(args[i]);
				} else if ("-verifyBlockSize".equals(args[i])) { //$NON-NLS-1$ 
					i++;
					verifyBlockSize = Integer.parseInt(args[i]);
				} else if ("-fillTarget".equals(args[i])) {
					i++;
					String targetStr = args[i];
					if ("none".equals(targetStr)) {
						supersetFillTarget = JoinParams.FILL_NONE;
					} else if ("above".equals(targetStr)) {
						supersetFillTarget = JoinParams.FILL_ABOVE;
					} else if ("below".equals(targetStr)) {
						supersetFillTarget = JoinParams.FILL_BELOW;
					} else {
						bailOut();
					}
				} else if ("-verifyAlg".equals(args[i])) { //$NON-NLS-1$
					i++;
					String algStr = args[i];
					if ("dynamic".equals(algStr)) { //$NON-NLS-1$
						verifyAlg = JoinParams.VERIFY_ALG_DYNAMIC;
					} else if ("indexScan".equals(algStr)) { //$NON-NLS-1$
						verifyAlg = JoinParams.VERIFY_ALG_INDEX_SCAN;
					} else if ("scan".equals(algStr)) { //$NON-NLS-1$
						verifyAlg = JoinParams.VERIFY_ALG_SCAN;
					} else {
						bailOut();
					}

				} else if ("-verify".equals(args[i])) { //$NON-NLS-1$
					i++;
					String type = args[i];
					if ("skip".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_SKIP;
					} else if ("inline".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_INLINE;
					} else if ("post".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_POST;
					} else if ("part".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_PART;
					} else if ("block".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_BLOCK;
					} else if ("mem".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_MEM;
					} else if ("writeOnly".equals(type)) { //$NON-NLS-1$
						verify = JoinParams.VERIFY_WRITE_ONLY;
					} else {
						bailOut();
					}
				} else if ("-materialize".equals(args[i])) { //$NON-NLS-1$
					i++;
					String type = args[i];
					if ("disk".equals(type)) { //$NON-NLS-1$
						disk = 1;
					} else if ("mem".equals(type)) { //$NON-NLS-1$
						materialize = 1;
					} else if ("none".equals(type)) { //$NON-NLS-1$
						materialize = 0;
						disk = 0;
					} else {
						bailOut();
					}
				} else if ("-f".equals(args[i])) { //$NON-NLS-1$
					i++;
					algs.add(args[i]);
				} else {
					bailOut();
				}
			}

			System.err
					.println("Initializing database environment, db cache size is " //$NON-NLS-1$
							+ dbCacheMemMb + " MB..."); //$NON-NLS-1$
			// Megabytes to bytes: 1.0 gives 1048576.
			int dbMemSize = (int) (dbCacheMemMb * 1024.0 * 1024.0);
			Loader loader = new Loader(dbMemSize);

			System.err.println("Opening relations..."); //$NON-NLS-1$
			RelationDb r = new RelationDb(loader.openDb(args[0]), new IntSetHandler());
			// When both names are the same, one relation is opened and used as both R and S.
			RelationDb s = args[0].equals(args[1]) ? r : new RelationDb(loader.openDb(args[1]), new IntSetHandler());
			JoinParams params = new JoinParams(r, s);
			params.setVerify(verify);
			params.setVerifyAlg(verifyAlg);
			params.setVerifyBlockSize(verifyBlockSize * 1024 * 1024);
			params.setFill(fill);
			params.setSupersetFillTarget(supersetFillTarget);
			int memInBytes = (int) (mem * 1024.0 * 1024.0);
			params.setUsableMemory(memInBytes);
			// A signature size of 0 switches to pseudo signatures.
			params.setUsePseudoSignature(sigBits == 0);

			System.err.println("Sampling " + samplePa //$NON-NLS-1$
					+ " fraction of relations..."); //$NON-NLS-1$
			Sample sample = new Sample(r, s, samplePa, params);
			Main main = new Main(loader, params, sample);
			main.DEBUG_LEVEL = 2;

			// Each -f adds its levels in command-line order. Partitioning functions add one disk
			// partitioning level. sigHashtree, apsjHashtree and sigNestedLoop add a signature join
			// level followed by a straight join level. The tuple algorithms add a single join
			// level. An unknown name ends the process.
			for (Iterator it = algs.iterator(); it.hasNext();) {
				String alg = (String) it.next();
				PartitioningFunction fn = null;

				if ("LSJ".equals(alg)) { //$NON-NLS-1$
					fn = new LSJ(partNum, params, sample, null);
				} else if ("PSJ".equals(alg)) { //$NON-NLS-1$
					fn = new PSJ(partNum, params);
				} else if ("DCJ".equals(alg)) { //$NON-NLS-1$
					fn = new DCJ(partNum, params, sample, null);
				} else if ("ADCJ".equals(alg)) { //$NON-NLS-1$
					fn = new ADCJ(partNum, params, sample, null);
				} else if ("ADCJsmall".equals(alg)) { //$NON-NLS-1$
					fn = new ADCJSmallDomain(partNum, params, sample, null);
				} else if ("APSJsmall".equals(alg)) { //$NON-NLS-1$
					fn = new APSJSmallDomain(partNum, params, sample, null);
				} else if ("APSJ".equals(alg)) { //$NON-NLS-1$
					fn = new APSJLargeDomain(partNum, params, sample, null);
				} else if ("sigHashtree".equals(alg)) {
					params.addLevel(new ModuloSignature(sigBits, 1), JoinParams.HASHTREE_SIGNATURE_JOIN);
					params.addLevel(null, JoinParams.STRAIGHT_JOIN);
					fn = null;
				} else if ("apsjHashtree".equals(alg)) {
					params.addLevel(new APSJSignature(sigBits, params, sample,
							null), JoinParams.HASHTREE_SIGNATURE_JOIN);
					params.addLevel(null, JoinParams.STRAIGHT_JOIN);
					fn = null;
				} else if ("sigNestedLoop".equals(alg)) {
					params.addLevel(new ModuloSignature(sigBits, 1), JoinParams.SIGNATURE_NESTED_LOOP);
					params.addLevel(null, JoinParams.STRAIGHT_JOIN);
					fn = null;
				} else if ("tupleNestedLoop".equals(alg)) {
					params.addLevel(null, JoinParams.STRAIGHT_NESTED_LOOP);
					fn = null;
				} else if ("tupleHashtree".equals(alg)) {
					params.addLevel(null, JoinParams.HASHTREE_TUPLE_JOIN);
					fn = null;
				} else {
					bailOut();
				}

				if (fn != null) {
					params.addLevel(fn, JoinParams.PARTITION_DISK);
				}
			}
			long time = System.currentTimeMillis();

			/* join execution logic */
			Partitions rParts = new VirtualPartition(r, 0, params);
			// Virtual partitions covering the whole relations are the input of level 0.
			Partitions sParts = new VirtualPartition(s, 1, params);

			/* materialize relations */
			if (disk != 0 || materialize != 0) {
				// If both disk and mem were requested, disk is used.
				System.err.print("Materializing R partition... "); //$NON-NLS-1$
				rParts = disk != 0 ? main.materializePartitionDisk(rParts,
						"R-p0") : //$NON-NLS-1$
						main.materializePartitionMem(rParts);
				System.err.print("Materializing S partition... "); //$NON-NLS-1$
				sParts = disk != 0 ? main.materializePartitionDisk(sParts,
						"S-p0") : //$NON-NLS-1$
						main.materializePartitionMem(sParts);
			}
			System.err.println("Partition vector length: " //$NON-NLS-1$
					+ params.getPartitionVectorLength());
			System.err.println("Joining using " + mem + " MB and " + partNum //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ " partitions." //$NON-NLS-1$
					+ " Use pseudo signature: " + params.usePseudoSignature()); //$NON-NLS-1$
			main.join(rParts, sParts, true);
			long endTime = System.currentTimeMillis();
			params.printStatistics();
			System.err.println("Result size: " + params.getResultSize()); //$NON-NLS-1$
			System.err.println("Total time: " //$NON-NLS-1$
					+ (endTime - time) / 1000 + " sec"); //$NON-NLS-1$
		} catch (Throwable exc) {
			// Any Throwable, including unparsable numbers, is printed here rather than propagated.
			System.err.println("Join: exception occured"); //$NON-NLS-1$
			exc.printStackTrace(System.err);
		}
	}

	/**
	 * Common interface of NLTree and NLList for partitionJoin: add stores an R item and updates
	 * the memory estimate, find probes with an S item, and the counters feed the join statistics.
	 */
	static interface LookupStruct {

		public void add(Object o);

		public void find(Object o);

		public int getMemUsage();

		public long getComparisons();

		public long getHops();
	}
}
