package edu.stanford.db.alg.join;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the testbed's programs as their users start them: in this JVM against one temporary base
 * folder, or in a child JVM where they end the process.
 */
public class ScjTestSupport {

    static File baseDir;

    static File baseDir() throws IOException {
        if (baseDir == null) {
            baseDir = Files.createTempDirectory("scj").toFile();
            new File(baseDir, "db").mkdir();
            new File(baseDir, "log").mkdir();
            System.setProperty("scj.base_dir", baseDir.getPath());
        }
        return baseDir;
    }

    /**
     * Runs cls.main(args) and returns what it printed on standard output and standard error.
     */
    static String run(Class cls, String[] args) throws Exception {
        baseDir();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        System.setOut(ps);
        System.setErr(ps);
        try {
            cls.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {args});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    static String run(Class cls, String args) throws Exception {
        return run(cls, args.length() == 0 ? new String[0] : args.split(" "));
    }

    /**
     * Runs the class in a child JVM; returns "exit N" and a line, then what it printed.
     */
    static String runChild(Class cls, String args) throws Exception {
        List cmd = new ArrayList();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-Dscj.base_dir=" + baseDir());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(cls.getName());
        if (args.length() > 0)
            cmd.addAll(Arrays.asList(args.split(" ")));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes());
        return "exit " + p.waitFor() + "\n" + text;
    }

    /**
     * The N of the "Result size: N" line that Main prints, or -1 without it.
     */
    static long resultSize(String output) {
        Matcher m = Pattern.compile("Result size: (\\d+)").matcher(output);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /**
     * The sets of a stored relation, in ID order, read back through the database.
     */
    static List readSets(String name) throws Exception {
        Loader loader = new Loader();
        RelationDb rel = new RelationDb(loader.openDb(name), new IntSetHandler());
        List sets = new ArrayList();
        for (Iterator it = rel.getTuples(); it.hasNext(); ) {
            int[] hashes = ((Tuple) it.next()).getUnorderedHashes();
            Set set = new HashSet();
            for (int i = 0; i < hashes.length; i++)
                set.add(Integer.valueOf(hashes[i]));
            sets.add(set);
        }
        rel.getDb().close(0);
        loader.close();
        return sets;
    }
}
