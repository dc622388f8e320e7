/*
 * Generates two relations of integer sets with a Generator and stores each relation in a Berkeley
 * DB B-tree file, or prints every tuple of a stored relation. Each Loader opens one private DbEnv
 * in the base directory's log subdirectory, and every Db it creates or opens shares that
 * environment and the current dataDir. Databases must be closed before the Loader's close() shuts
 * down the environment. In main, "create" copies command-line options into the Generator's fields
 * and then calls createData, which deletes and refills both files. "dump" walks one relation
 * through RelationDb.
 */
package edu.stanford.db.alg.join;

import com.sleepycat.db.Db;
import com.sleepycat.db.DbBtreeStat;
import com.sleepycat.db.DbEnv;
import com.sleepycat.db.DbException;
import com.sleepycat.db.Dbt;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Iterator;

/**
Class <code>Loader</code> is a tool to generate set data according to
given parameter specifications and to store them to Berkeley DB.
*/

public class Loader {

  /**
   * These are static, so every constructor call reassigns them from the scj.base_dir property for
   * all instances.
   */
  public static String BASE_DIR;
  public static String DB_DIR;
  public static String DB_LOG_DIR;

  /**
   * 10 * 1024 * 1024 = 10485760 bytes of cache for the default constructor.
   */
  public static final int CACHE_SIZE = 10 * 1024 * 1024;


  DbEnv dbEnv;
  String dataDir;


  public Loader() throws DbException, FileNotFoundException {

    this( CACHE_SIZE );
  }


  /**
   * Exits the JVM with status 1 if scj.base_dir is unset. Cache size and flags are set before
   * dbEnv.open, because Berkeley DB takes that configuration only before the environment is
   * opened.
   */
  public Loader( int cacheSize ) throws DbException, FileNotFoundException {

    BASE_DIR = System.getProperty("scj.base_dir");
    if ( BASE_DIR == null ) {
      System.err.println("Base directory not specified. Use -Dscj.base_dir=<DIR>");
      System.exit(1);
    }
    DB_DIR          = BASE_DIR + File.separator + "db";
    DB_LOG_DIR      = BASE_DIR + File.separator + "log";
    // Relative file names given to createDb and openDb resolve against dataDir. It starts as
    // DB_DIR until setDataDir replaces it.
    dataDir = DB_DIR;

    dbEnv = new DbEnv( 0 );
    // The arguments are gigabytes, bytes and cache count, so the cache is 0 GB plus cacheSize
    // bytes.
    dbEnv.set_cachesize( 0, cacheSize, 0 );
    dbEnv.set_flags( Db.DB_NOMMAP, true );
    dbEnv.open( DB_LOG_DIR,
                Db.DB_INIT_MPOOL | Db.DB_PRIVATE | Db.DB_CREATE, 0 );
  }

  public void setDataDir( String newDir ) {

    dataDir = newDir;
  }

  public void close() {

    try {
      // Any failure while closing the environment is swallowed, so close() never throws.
      dbEnv.close( 0 );
    } catch ( Exception ex ) {}
  }


  /**
   * Deleting the file first makes the relation start empty. A failed delete, for example when no
   * file exists yet, is only reported, and openDb then creates the file.
   */
  public Db createDb( String dataFile ) throws DbException, FileNotFoundException {

    File file = new File( dataDir+File.separator+dataFile );
    System.err.println( "Deleting "+file+": "+(file.delete()?"ok":"failed") );

    return openDb( dataFile );
  }


  public Db createDbFullName( String dataFileFullPath ) throws DbException, FileNotFoundException {

    File file = new File( dataFileFullPath );
    System.err.println( "Deleting "+file+": "+(file.delete()?"ok":"failed") );

    return openDbFullName( dataFileFullPath );
  }


  /**
   * Opens or creates a B-tree at dataDir/dataFile with file mode 0644 and no transaction handle.
   * Errors are written to stderr, prefixed with the file name.
   */
  public Db openDb( String dataFile ) throws DbException, FileNotFoundException {

    Db      db  = new Db( dbEnv, 0 );

    db.set_error_stream( System.err );
    db.set_errpfx( dataFile );
    db.open( dataDir+File.separator+dataFile, null,
                Db.DB_BTREE, Db.DB_CREATE, 0644 );
    return db;
  }

  public Db openDbFullName( String dataFileFullPath ) throws DbException, FileNotFoundException {

    Db      db  = new Db( dbEnv, 0 );

    db.set_error_stream( System.err );
    db.set_errpfx( dataFileFullPath );
    db.open( dataFileFullPath, null,
                Db.DB_BTREE, Db.DB_CREATE, 0644 );
    return db;
  }

  /**
   * Tries the cheaper cached counts first. If they report zero or less, it falls back to a full
   * stat. Returns -1 only when a DbException occurs, so an empty database yields 0.
   */
  public static int numRecords( Db db ) {

    try {
      DbBtreeStat btstat = (DbBtreeStat)db.stat( Db.DB_CACHED_COUNTS );
      if ( btstat.bt_ndata <= 0 ) {
        btstat = (DbBtreeStat)db.stat( 0 );
      }
      return btstat.bt_ndata;
    } catch ( DbException dbe ) {}

    return -1;
  }

  // ==========================================================================


  public static boolean insert( Db db, Tuple tp, PersistenceHandler persistence ) throws DbException {

    // The tuple ID becomes the key. With DB_NOOVERWRITE, put returns nonzero when that ID already
    // exists, so insert returns false for a duplicate ID and leaves the stored value unchanged.
    IntDbt key = new IntDbt( tp.getID() );
    Dbt value = new Dbt();

    byte bytes[] = persistence.tupleToBytes( tp );
    value.set_data( bytes );
    value.set_size( bytes.length );

    return ( db.put( null, key, value, Db.DB_NOOVERWRITE ) == 0 );
  }


  // ==========================================================================

  public void createData( String ds1, String ds2, Generator gen ) throws DbException, FileNotFoundException {

    // Sums the element counts of all sets in both relations and is used only for the average
    // cardinality printed at the end.
    long totalNum = 0;
    int i;
    Db dbRel[] = new Db[2];

    dbRel[0] = createDb( ds1 );
    dbRel[1] = createDb( ds2 );

    // --------------------------------------------------------
    // generate tuples
    // --------------------------------------------------------

    int setID=0;

    System.err.println( "Generating tuple data: "+gen.CARD_REL[0]+" + "+gen.CARD_REL[1] );
    long beginGenAndStore = System.currentTimeMillis();


    IntSetHandler handler = new IntSetHandler();

    // Runs R1 (0) then R2 (1), using R to index both dbRel and the Generator's per-relation
    // arrays. setID restarts at 0, so each relation's keys are 0 to CARD_REL[R]-1.
    for ( int R = PartitioningFunction.R1; R <= PartitioningFunction.R2; ++R ) {
      setID=0;
      for ( i = 0; i < gen.CARD_REL[R]; i++ ) {
        // Prints one progress dot per 1000 tuples.
        if ( i%1000 == 0 ) {
          System.err.print(".");
        }

        int vec[] = gen.generateIntArray( R, setID );
        // Each set is sorted before storage. Its payload is a zero-filled array of PAYLOAD_SIZE
        // bytes.
        Arrays.sort( vec );
        TupleMem tmem = new TupleMem( setID, vec, new byte[gen.PAYLOAD_SIZE] );
        // The result of insert is not checked, but setID is unique within each relation, so no key
        // repeats.
        insert( dbRel[R], tmem, handler );
        setID++;
        totalNum += vec.length;
      }
    }

    // --------------------------------------------------------
    // close everything
    // --------------------------------------------------------

    dbRel[0].close( 0 );
    dbRel[1].close( 0 );

    // Example: 10000 + 20000 tuples holding 1,500,000 elements in total give an average
    // cardinality of 50.
    int avgCard = (int)( totalNum / ( gen.CARD_REL[0] + gen.CARD_REL[1] ) );
    long endGenAndStore = System.currentTimeMillis();
    // Elapsed time is truncated to whole seconds.
    System.err.println( "\nGenerated tuple data in "+((endGenAndStore - beginGenAndStore)/1000)+" sec, avg card="+avgCard );
  }



  /**
   * Prints the usage text and ends the process with status 1, so callers never continue after it.
   */
  static void bailOut() {

    System.err.println(
      "Usage: create <R> <S> [options] | dump <R>\n"+
      " where [options] are:\n"+
      "\t [-domain <10000>]\n"+
      "\t [-payload <100>]           size of payload per tuple (in bytes)\n"+
      "\t [-setcard <50> <100>]      average set cardinalities\n"+
      "\t [-relcard <10000> <20000>] relation cardinalities\n"+
      "\t [-cdist <g> <g>]           set cardinality distribution (u=uniform, g=Gaussian, z=Zipfian, p=Poisson)\n"+
      "\t [-udeviation <20> <40>]    deviation for uniform set cardinality distribution\n"+
      "\t [-gdeviation <20> <40>]    deviation for Gaussian set cardinality distribution (sigma value)\n"+
      "\t [-zskew <0.01> <0.01>]     skew for Zipfian set cardinality distribution\n"+
      "\t [-vdist <u>]               value distribution (u=uniform, g=Gaussian)\n"+
      "\t [-vdeviation <1000>]       deviation for uniform value distribution\n"+
      "\t [-cfactor <0.0>]           correlation factor (0..1)\n"+
      "\t [-cportion <0>]            correlated domain portion\n"+
      " Use option -Dscj.base_dir=<DIR> to set base directory.\n" );

    System.exit( 1 );
  }


  /**
   * Matches the name against Generator.DIST_STR and returns the entry at the same index in
   * DIST_VALUES. An unknown name calls bailOut, which exits, so the -1 return is not reached.
   */
  static int parseDist( String dt ) {

    for ( int i = 0; i < Generator.DIST_STR.length; ++i ) {
      if ( (Generator.DIST_STR[ i ]).equals( dt ) ) {
        return Generator.DIST_VALUES[ i ];
      }
    }
    bailOut();
    return -1;
  }




  public static void main( String args[] ) throws Exception {
    int i = 0;
    String mode = args.length > 0 ? args[0] : null;
    if ( "create".equals( mode ) ) {
      Generator gen = new Generator();

      // Options start after the mode and two file names. With fewer than three arguments, i
      // exceeds args.length and the usage text is shown.
      i=3;
      if ( i > args.length ) {
        bailOut();
      }
      // Each option advances i past its own values with ++i. Options may appear in any order, and
      // a later repeat overrides an earlier one.
      for ( ; i<args.length; i++ ) {
        if ( "-domain".equals( args[i] ) ) {
          gen.DOMAIN_SIZE = Integer.parseInt( args[++i] );
        } else if ( "-cfactor".equals( args[i] ) ) {
          gen.CORRELATION = Double.parseDouble( args[++i] );
        } else if ( "-cportion".equals( args[i] ) ) {
          gen.CORRELATED_DOMAIN_PORTION = Integer.parseInt( args[++i] );
        } else if ( "-payload".equals( args[i] ) ) {
          gen.PAYLOAD_SIZE = Integer.parseInt( args[++i] );
        } else if ( "-setcard".equals( args[i] ) ) {
          gen.AVG_CARD_SETS[0] = Integer.parseInt( args[++i] );
          gen.AVG_CARD_SETS[1] = Integer.parseInt( args[++i] );
        } else if ( "-relcard".equals( args[i] ) ) {
          gen.CARD_REL[0] = Integer.parseInt( args[++i] );
          gen.CARD_REL[1] = Integer.parseInt( args[++i] );
        } else if ( "-cdist".equals( args[i] ) ) {
          gen.CARDINALITY_DISTRIBUTION[0] = parseDist( args[++i] );
          gen.CARDINALITY_DISTRIBUTION[1] = parseDist( args[++i] );
        } else if ( "-udeviation".equals( args[i] ) ) {
          gen.DEVIATION_CARD_SETS[0] = Integer.parseInt( args[++i] );
          gen.DEVIATION_CARD_SETS[1] = Integer.parseInt( args[++i] );
        } else if ( "-gdeviation".equals( args[i] ) ) {
          gen.CARDINALITY_DEVIATION[0] = Integer.parseInt( args[++i] );
          gen.CARDINALITY_DEVIATION[1] = Integer.parseInt( args[++i] );
        } else if ( "-zskew".equals( args[i] ) ) {
          gen.SKEW[0] = Double.parseDouble( args[++i] );
          gen.SKEW[1] = Double.parseDouble( args[++i] );
        } else if ( "-vdist".equals( args[i] ) ) {
          gen.VALUE_DISTRIBUTION = parseDist( args[++i] );
        } else if ( "-vdeviation".equals( args[i] ) ) {
          gen.VALUE_DEVIATION = Integer.parseInt( args[++i] );
        } else {
          // unknown option: stop parsing and report usage below
          break;
        }
      }
      // i ends below args.length only when the loop broke on an unrecognized option.
      if ( i < args.length ) {
        bailOut();
      }
      Loader dg = new Loader();
      // args[1] and args[2] name the R and S files, created relative to DB_DIR.
      dg.createData( args[1], args[2], gen );
      dg.close();
    } else if ( "dump".equals( mode ) ) {
      // Dump needs at least the relation's file name.
      if ( args.length < 2 ) {
        bailOut();
      }
      Loader dg = new Loader();
      // openDb uses DB_CREATE, so a missing file is created empty and the dump reports 0 elements.
      Db db = dg.openDb( args[1] );

      int cnt=0;
      Iterator it = new RelationDb( db, new IntSetHandler() ).getTuples();
      Tuple tup;
      while ( it.hasNext() ) {
        tup = (Tuple) it.next();
        // Prints each tuple's ID, how many hashes it has, and the hashes themselves.
        System.out.println( "Tuple: ID="+tup.getID()+" "+
          tup.getUnorderedHashes().length+"["+
          HJUtil.ints2str(tup.getUnorderedHashes())+"]" );
        cnt++;
      }

      System.err.println( "\nTotal: "+cnt+" elements" );

      // The database is closed before the environment, as close() requires.
      db.close( 0 );
      dg.close();
    } else {
      bailOut();
    }
  }
}
