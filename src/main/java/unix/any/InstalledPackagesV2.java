/*
 * Collects the software packages and patches installed on the host by running the platform's
 * package commands and parsing their output into rows of name, version and release. The commands
 * are lslpp and rpm on AIX, rpm on Linux, pkginfo and showrev on SunOS, and swlist on HP-UX.
 * executeV2 checks the optional PRECEDENCE_ORDER parameter and builds one Message per table, each
 * starting with a header row of column names. It then picks the readers by the os.name property
 * and appends their rows to the package table (index 0) or the patch table (index 1). Each reader
 * drains stderr on an ErrorStreamReader thread while it reads stdout, and it throws only when the
 * command exits non-zero and wrote to stderr. On Linux, rpm rows are grouped per name in a
 * StringToListMap so that all, the oldest or only the newest version can be kept; getLPPPackages
 * sets hasRPM, so it must run before the AIX rpm query is chosen.
 */
package unix.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * <p>
 * Collector to retrieve information about the software packages installed on
 * the system. 
 * </p>
 */
public class InstalledPackagesV2 extends CollectorV2 {

  private static final String CLASS_NAME = "unix.any.InstalledPackagesV2";

	public static final String COPYRIGHT = "Licensed Materials - Property of Acme Ltd.\n\nCopyright Acme Ltd. 2003 2004 All Rights Reserved\n\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Acme Ltd.\n";

  /**
   * Returned by getReleaseNumber.
   */
  public static final int RELEASE = 9;

  public static final String DESCRIPTION = "Description: Collector for Patch Managment.";
  
  private static final String PRECEDENCE_ORDER = "PRECEDENCE_ORDER";
  /**
   * The only parameter name this collector accepts; getParameters hands out a copy of this list.
   */
  public static final String[] PARAMETERS = new String[] { PRECEDENCE_ORDER };

  // precedence order values
  private static final int REPORT_ALL = 0;
  /**
   * The integers a PRECEDENCE_ORDER value may hold. executeV2 accepts the range
   * REPORT_ALL..REPORT_NEWEST, so these must stay contiguous with those two at the ends, and
   * vectorize switches on them.
   */
  private static final int REPORT_OLDEST = 1;
  private static final int REPORT_NEWEST = 2;
  

  /**
   * Position matters: index 0 is the package table and index 1 the patch table, and getTables,
   * TABLE_DEFINITION and the messages array in executeV2 are all indexed by the same position.
   */
  public static final String[] TABLENAME = new String[] { "SEC_PKGSV2",
    "SEC_PATCHESV2" };

  /**
   * Column sets in the same order as TABLENAME. Every row a reader produces is a three-element
   * array in this column order: name, version, release, where release may be null.
   */
  private static final CollectorTable.Column[][] TABLE_DEFINITION = new CollectorTable.Column[][] {
    new CollectorTable.Column[] {
      new CollectorTable.Column("PACKAGE", Types.VARCHAR, 64),
      new CollectorTable.Column("VERSION", Types.VARCHAR, 64),
      new CollectorTable.Column("RELEASE", Types.VARCHAR, 32) },
    new CollectorTable.Column[] {
      new CollectorTable.Column("PATCH", Types.VARCHAR, 64),
      new CollectorTable.Column("VERSION", Types.VARCHAR, 64),
      new CollectorTable.Column("RELEASE", Types.VARCHAR, 32) } };

  /**
   * Catalog passed with every message id given to logMessage and errorMessage in this class.
   */
  private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";

  /**
   * Reads a child process's stderr on its own thread while its stdout is read, so that a child
   * writing more to stderr than the pipe holds cannot block before closing stdout. getStream()
   * waits for the end of stderr and returns all that was written to it.
   */
  static class ErrorStreamReader extends Thread {
    private final InputStream in;
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();

    /**
     * The thread starts in the constructor, so the reader must be created right after exec and
     * before stdout is read, or the child can stall on a full stderr pipe.
     */
    ErrorStreamReader(Process p) {
      in = p.getErrorStream();
      start();
    }

    public void run() {
      byte[] buffer = new byte[4096];
      try {
        // Copies stderr in 4096-byte chunks until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1;) {
          text.write(buffer, 0, n);
        }
      } catch (IOException e) {
        // stderr was closed under the reader; what was read so far is kept
      }
    }

    /**
     * join blocks until run has hit end of stderr, which normally comes once the child exits. The
     * returned stream reads a snapshot of everything collected.
     */
    InputStream getStream() throws InterruptedException {
      join();
      return new ByteArrayInputStream(text.toByteArray());
    }
  }

  /**
   * Maps each package name to a TreeSet of Load version tuples ordered by LoadComparator. Tuples
   * that compare as 0 collapse into one entry, first() is the oldest and last() the newest.
   */
  class StringToListMap {

    /**
     * Wraps one version tuple, here {version, release}; a null array becomes an empty one so that
     * size() and the loops work.
     */
    class Load implements Comparable {
      String version[];

      public Load(String[] _version) {
        if (_version == null) {
          version = new String[0];
        } else {
          version = _version;
        }
      }

      public int size() {
        return version.length;
      }

      /**
       * Compares the tuples element by element. Each element is split on dots, and tokens are
       * compared numerically when both parse as int. A non-numeric token sorts below a numeric
       * one, and two non-numeric tokens compare ignoring case. Example: "1.10" vs "1.9" gives
       * tokens 1=1, then 10-9=1, so 1.10 is newer; "2.0a" vs "2.0" gives -1 because "0a" is not a
       * number while "0" is.
       */
      public int compareTo(Object obj) {
        // Break out when not the same size as us, or not a Load
        if (!(obj instanceof Load)) {
          throw new java.lang.ClassCastException(
          "Load compares only to Load");
        }

        Load otherLoad = (Load)obj;
        // Every Load in one set must have the same length, or adding it throws. Everything
        // getRPMPackages stores is a two-element array, including the kernel tuple built from
        // os.version.
        if (this.size() != otherLoad.size()) {
          throw new java.lang.ClassCastException(
          "Load compares only to Load of the same size (" + 
          this.size() + " vs "+otherLoad.size()+")");
        }

        // compare each object.
        int result = 0;
        for (int j=0; j<version.length; j++) {

          // compare the version sub-strings
          StringTokenizer myTok = new StringTokenizer(version[j] == null ? "" : version[j], ".");
          StringTokenizer otherTok = new StringTokenizer(otherLoad.version[j] == null ? "" : otherLoad.version[j], ".");
          while (myTok.hasMoreTokens() && otherTok.hasMoreTokens()) {
            String version1 = myTok.nextToken();
            String version2 = otherTok.nextToken();

            // do the same number dance
            int v1 = 0;
            int v2 = 0;
            boolean v1int = true;
            boolean v2int = true;
            try {
              v1 = Integer.parseInt(version1);
            } catch (NumberFormatException nfe) {
              v1int = false;
            }
            try {
              v2 = Integer.parseInt(version2);
            } catch (NumberFormatException nfe) {
              v2int = false;
            }
            // if both are numbers, then use natural comparison
            if (v1int && v2int) {
              // Only the sign of the difference matters to callers.
              if((result = (v1 - v2)) != 0) {
                return result;
              }
            } else if (!v1int && v2int) {  // left side is a string
              return -1;
            } else if (v1int && !v2int) {  // right side is a string
              return 1;
            } else {      // we'll take a case insensitive compare
              if((result = (version1.compareToIgnoreCase(version2))) != 0) {
                return result;
              }
            }
          }
          // one of these tokenizers didn't complete, so the thing with more wins
          if (myTok.hasMoreTokens()) {
            // Example: "1.2" vs "1.2.1" matches on 1 and 2, then the other side still has "1", so
            // this returns -1.
            return 1;
          } else if (otherTok.hasMoreTokens()) {
            return -1;
          }
        }
        // Reached only when every element matched, so the result is 0. The TreeSet then treats the
        // tuples as equal and keeps the first one added.
        return result;
      }

      public String[] toStringArray() {
        return version;
      }
    }


    /**
     * Lets the TreeSet order Loads through compareTo and rejects any other object with a
     * ClassCastException.
     */
    class LoadComparator implements Comparator {

      // Compare Load objects

      public int compare(Object o1, Object o2) {
        if (o1 instanceof Load && o2 instanceof Load) {
          return ((Load)o1).compareTo(o2);
        } else {
          throw new ClassCastException("LoadComparator expects two Load's");
        }
      }
    }

    private java.util.HashMap internal_map =
    new java.util.HashMap();

    /**
     * Adds a version to the name's set, creating the set on first use. A tuple equal to one
     * already present is dropped by the set.
     */
    public void put(String key, String[] version) {
      SortedSet eList = null;
      if (internal_map.containsKey(key)) {
        eList = (SortedSet) internal_map.get(key);
      } else {
        eList = new TreeSet(new LoadComparator());
        internal_map.put(key, eList);
      }
      eList.add(new Load(version));
    }

    /**
     * Replaces whatever versions the name had with a new set holding only this one, so vectorize
     * reports just this tuple for the name in every mode.
     */
    public void override(String key, String[] version) {
      SortedSet eList = new TreeSet(new LoadComparator());
      internal_map.put(key, eList);
      eList.add(new Load(version));
    }

    /**
     * vectorize the items in this data stucture
     * @param showWhich REPORT_ALL, REPORT_OLDEST or REPORT_NEWEST; any other value reports no versions
     * @return The vectorized content
     */

    public Vector vectorize(int showWhich) {
      // Yields one {name, version, release} row per reported tuple. Names come out in HashMap
      // iteration order, not sorted; only the versions within a name are ordered.
      Vector ret = new Vector();
      Iterator keyIterator = internal_map.keySet().iterator();
      while (keyIterator.hasNext()) {
        String key = (String) keyIterator.next();
        SortedSet eList = (SortedSet)internal_map.get(key);
        if (eList == null) {
          ret.add(new String[] {key, null, null});
        } else {
          switch (showWhich) {
          case REPORT_ALL :
            {
              Iterator vList = eList.iterator();
              while (vList.hasNext()) {
                // Ascending order, so REPORT_ALL lists a name's versions from oldest to newest.
                // Indexing [0] and [1] needs tuples of at least two elements.
                String[] itemArray = ((Load) vList.next()).toStringArray();
                ret.add(new String[] { key, itemArray[0], itemArray[1] });
              }
              break;
            }
          case REPORT_OLDEST :
            {
              // put and override add a Load right after creating a set, so a stored set is never
              // empty and first() and last() do not throw.
              String[] oldest = ((Load)eList.first()).toStringArray();
              ret.add(new String[] { key, oldest[0], oldest[1] });
              break;
            }
          case REPORT_NEWEST :
            {
              String[] newest = ((Load)eList.last()).toStringArray();
              ret.add(new String[] { key, newest[0], newest[1] });
              break;
            }
          // Any other mode emits nothing for the name. executeV2 rejects values outside 0..2, so
          // this is not reached from there.
          default :
            break;
          }
        }
      }
      return ret;
    }
  }

  /**
   * Returned by getCompatibleOS. executeV2 matches os.name against its own literals such as
   * "Linux" and "SunOS", not against this array.
   */
  public static final String[] COMPATIBLE_OS = new String[] { "AIX", "LINUX",
    "SUNOS", "HP-UX" };

  /**
    * Indicates if RPM is installed.
    */
  private boolean hasRPM = false;

  /**
   * Create a new instance of InstalledPackagesV2
   */
  public InstalledPackagesV2() {
    entryExit(this, "InstalledPackagesV2");
  }

  public String[] getCompatibleOS() {
    entryExit(this, "getCompatibleOS");
    return COMPATIBLE_OS;
  }

  public int getReleaseNumber() {
    entryExit(this, "getReleaseNumber");
    return RELEASE;
  }

  /**
   * Get the description of this collector.
   */
  public String getDescription() {
    entryExit(this, "getDescription");
    return DESCRIPTION;
  }

  /**
   * Get the configuration information for this collector.
   */
  public Vector getParameters() {
    entry(this, "getParameters");
    Vector v = new Vector();
    // A new Vector on each call, so callers may change it without touching PARAMETERS.
    v.addAll(Arrays.asList(PARAMETERS));
    exit(this, "getParameters");
    return v;
  }

  /**
   * return the tables in which the collected data is stored
   */
  public CollectorTable[] getTables() {
    entry(this, "getTables");

    // Builds new table objects on each call. Table i gets the columns of TABLE_DEFINITION[i],
    // which relies on both arrays having the same length.
    CollectorTable[] tables = new CollectorTable[TABLENAME.length];
    for (int i = 0; i < TABLENAME.length; i++) {
      tables[i] = new CollectorTable(TABLENAME[i]);
      for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
        tables[i].addColumn(TABLE_DEFINITION[i][j]);
      }
    }

    exit(this, "getTables");
    return tables;
  }

  /**
   * Returns all installed RPM package versions.
   */
  public Vector getRPMPackages() throws Exception {
    // Used on AIX, so that path always reports every rpm version regardless of PRECEDENCE_ORDER.
    return getRPMPackages(REPORT_ALL);
  }

  /**
   * Queries all rpm packages and groups them by name. A kernel entry is then forced, either from
   * the package owning a kernel image under /boot or from os.version, before keyMode selects which
   * versions to emit.
   */
  public Vector getRPMPackages(int keyMode) throws Exception {
    entry(this, "getRPMPackages");

    StringToListMap map = new StringToListMap();
    String line;
    // One output line per package with three blank-separated fields. A line that does not split
    // into exactly three tokens, for example because a field is empty or contains a blank, is
    // skipped.
    String[] cmd = new String[] { "/bin/rpm", "-qa", "--queryformat", "%{NAME} %{VERSION} %{RELEASE}\n" };
    Process p = Runtime.getRuntime().exec(cmd);
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      StringTokenizer t = new StringTokenizer(line);
      if (t.countTokens() == 3) {
        String name = t.nextToken();
        String version = t.nextToken();
        String release = t.nextToken();
        // Example: the line "bash 4.4 23" adds {"4.4","23"} under key "bash"; a second installed
        // version of the same name joins that set.
        map.put(name, new String[] { version, release });
      }
    }

    // A non-zero exit throws only if stderr has a line, and the message is the command path plus
    // that first line. A failing command that prints nothing to stderr goes on with whatever rows
    // were parsed.
    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getRPMPackages");
        throw new Exception("/bin/rpm " + err_line);
      }
    }

//  SuSE workaround:
    boolean usedAltCmd = false;

    // first, does /etc/SuSE-release exist?
    File suseReleaseFile = new File("/etc/SuSE-release");

    // now grab a file from the /boot/ directory and feed it to the rpm kernel override
    String kernels[] = new String[] {
      "/boot/vmlinuz64",
      "/boot/vmlinux64",
      "/boot/vmlinux",
      "/boot/vmlinuz"
    };

    // When this release file exists, the kernel image paths are tried in order, and rpm is asked
    // which package owns each one that exists; the first usable answer ends the search.
    if (suseReleaseFile.exists()) {

      for (int i=0; i<kernels.length && !usedAltCmd; i++) {
        String boot_file = kernels[i];
  
        try {
          File checkFile = new File(boot_file);
          if (checkFile.exists()) {
  
            String[] cmd2 = new String[] {
                "/bin/rpm", "-qf", boot_file, "--queryformat", "%{NAME} %{VERSION} %{RELEASE}\n"};
            // The owner query uses the same three-field format as the full query, so the same
            // parsing applies.
            Process p2 = Runtime.getRuntime().exec(cmd2);
            ErrorStreamReader errors2 = new ErrorStreamReader(p2);
            BufferedReader r2 = new BufferedReader(new InputStreamReader(p2
                    .getInputStream()));
            String line2;
            boolean override = false;
            while ((line2 = r2.readLine()) != null) {
              StringTokenizer t = new StringTokenizer(line2);
              if (t.countTokens() == 3) {
                String name = t.nextToken();
                String version = t.nextToken();
                String release = t.nextToken();
                // Drops every version the full query collected for that package name, so only the
                // owning package's version is reported.
                map.override(name, new String[] { version, release });
                override = true;
              }
            }
      
            boolean goodCompletion = false;
            // A path counts as done when the command succeeded, or when it exited non-zero with
            // silent stderr (the same leniency as the main query), and at least one line was
            // parsed.
            if (p2.waitFor() == 0) {
              goodCompletion = true;
            } else {
              String err_line;
              BufferedReader ebr = new BufferedReader(new InputStreamReader(errors2
                    .getStream()));
              if ((err_line = ebr.readLine()) == null) {
                goodCompletion = true;
              }
            }
        
            if (goodCompletion && override) {
              usedAltCmd = true;
              break;
            }
          }
        
        } catch (Exception x) {
          // A failure on one path is logged with that path, and the loop moves on to the next
          // candidate.
          logMessage("HCVHC0002E",COMMON_MESSAGE_CATALOG,
              "HCVHC0002E An error occurred reading the file {0}.",
              new Object[] {boot_file});
        }
      }
    }
    if (!usedAltCmd) {
        // Fallback kernel entry taken from os.version split at '-'. Example: "5.14.21-150400"
        // gives version "5.14.21" and release "150400"; with no '-' the release stays null, and
        // parts after the second are ignored. The array is always length 2, so it compares with
        // other Loads.
        String vals[] = new String[2];
        StringTokenizer st =
        new StringTokenizer(System.getProperty("os.version"),"-");

        for (int i=0;i<vals.length;i++) {
          if (st.hasMoreElements()) {
            vals[i] = st.nextToken();
          }
        }
        map.override("kernel",vals);
    }

    exit(this, "getRPMPackages");
    // keyMode is applied only here, after the kernel override.
    return map.vectorize(keyMode);
  }

  /**
   * Reads the lslpp -Lc listing, whose fields are colon-separated and whose header lines start
   * with '#'. Only lines with more than six fields are used. The third field holds the level and
   * is split at its last dot. If rpm.rte is listed, hasRPM is set, and it then stays true for this
   * instance.
   */
  public Vector getLPPPackages() throws Exception {
    entry(this, "getLPPPackages");
    Vector ret = new Vector();
    String line;
    String[] cmd = new String[] { "/usr/bin/lslpp", "-Lc" };
    Process p = Runtime.getRuntime().exec(cmd);
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      if (!line.startsWith("#")) {
        StringTokenizer t = new StringTokenizer(line, ":");
        if (t.countTokens() > 6) {
          try {
            String type = t.nextToken();
            String name = t.nextToken();
            String vrm = t.nextToken();
            String version = "";
            String release = "";
            if (vrm.indexOf('.') != -1) {
              version = vrm.substring(0, vrm.lastIndexOf('.'));
              release = vrm.substring(vrm.lastIndexOf('.') + 1);
            } else {
              version = vrm;
              release = "0";
            }
            ret.add(new String[] { name, version, release });
            if (name.equals("rpm.rte")) {
              this.hasRPM = true;
            }
          } catch (Exception e) {
            // Any failure while splitting a line ends the whole collection with the raw line as
            // the message.
            throw new Exception(line);
          }
        }
      }
    }

    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getLPPPackages");
        throw new Exception("/usr/bin/lslpp " + err_line);
      }
    }

    exit(this, "getLPPPackages");
    return ret;
  }

  /**
   * Walks the pkginfo -ix output. A line not starting with '(' names a package. Each following
   * line that starts with '(' holds the architecture in parentheses and then the version, and
   * yields one row under the name last seen. The release is always null, and a '(' line before any
   * name gives a row with a null name.
   */
  public Vector getSunPackages() throws Exception {
    entry(this, "getSunPackages");
    Vector ret = new Vector();
    String line;
    String catalog_name = null;
    String version_name = null;
    String release_name = null;
    String[] cmd = new String[] { "/usr/bin/pkginfo", "-ix" };
    Process p = Runtime.getRuntime().exec(cmd);
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      line = line.trim();
      if (!line.startsWith("(")) {
        // New catalog name
        catalog_name = new StringTokenizer(line).nextToken();
      } else {
        // Retrieve the version, which ends at ",REV=" or at the first blank

        if (line.indexOf(",REV=") != -1) {
          // Example: "(x) 1.2,REV=7" gives version "1.2". Without ",REV=", the version is the text
          // after ')' up to the first blank.
          version_name = line.substring(line.indexOf(')') + 1, line
          .indexOf(",REV=")).trim();
          release_name = null;
        } else {
          String tmp = line.substring(line.indexOf(')') + 1).trim();
          if (tmp.indexOf(' ') != -1) {
            version_name = tmp.substring(0, tmp.indexOf(' ')).trim();
          } else {
            version_name = tmp;
          }
          release_name = null;
        }
        ret.add(new String[] { catalog_name, version_name, release_name });
      }

    }

    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getSunPackages");
        throw new Exception("/usr/bin/pkginfo " + err_line);
      }
    }

    exit(this, "getSunPackages");
    return ret;
  }

  /**
   * Reads the showrev -p listing and turns each line starting with "Patch:" into a row. Example:
   * "Patch: 100000-01 Obsoletes: ..." gives name "100000", version also "100000", and release
   * "01".
   */
  public Vector getSunPatches() throws Exception {
    entry(this, "getSunPatches");
    Vector ret = new Vector();
    String line;
    String catalog_name = null;
    String version_name = null;
    String release_name = null;
    String[] cmd = new String[] { "/usr/bin/showrev", "-p" };
    Process p = Runtime.getRuntime().exec(cmd);
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      line = line.trim();
      String prefix = "Patch:";
      if (line.startsWith(prefix)) {
        // skip the prefix and the blank following it
        String catalog_long_name = line.substring(7, line
        .indexOf("Obsoletes:")).trim();
        // The name ends at the first '-' and the release starts after the last '-'. The long name
        // must contain a '-', or substring throws.
        catalog_name = catalog_long_name.substring(0, catalog_long_name
        .indexOf("-"));
        version_name = catalog_name;
        release_name = catalog_long_name.substring(catalog_long_name
        .lastIndexOf("-") + 1);
        ret.add(new String[] { catalog_name, version_name, release_name });
      }
    }

    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getSunPatches");
        throw new Exception("/usr/bin/showrev " + err_line);
      }
    }

    exit(this, "getSunPatches");
    return ret;
  }

  /**
   * Runs swlist at product level and keeps the lines starting with "PH", which are the patches.
   * The first two tokens become name and revision, and only the first row seen for each name is
   * kept.
   */
  public Vector getHPPatches() throws Exception {
    entry(this, "getHPPatches");
    Vector ret = new Vector();
    HashMap dups = new HashMap(); // names already reported
    String line;
    // This exec overload splits the command string on whitespace into the program and its
    // arguments.
    Process p = Runtime.getRuntime().exec("/usr/sbin/swlist -l product");
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("PH")) {
        StringTokenizer t = new StringTokenizer(line);
        if (t.countTokens() >= 2) {
          String name = t.nextToken();
          String version = t.nextToken();
          String row[] = { name, version, null };
          if (!dups.containsKey(name)) {
            dups.put(name, name);
            ret.add(row);
          }
        }
      }
    }

    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getHPPatches");
        throw new Exception("/usr/sbin/swlist " + err_line);
      }
    }

    exit(this, "getHPPatches");
    return ret;
  }

  /**
   * The other half of getHPPatches: it runs the same swlist query again and keeps every line that
   * is neither a '#' comment nor a "PH" patch. Blank lines have no tokens and fail the count
   * check; each name is reported once.
   */
  public Vector getHPPackages() throws Exception {
    entry(this, "getHPPackages");
    Vector ret = new Vector();
    HashMap dups = new HashMap(); // names already reported
    String line;
    Process p = Runtime.getRuntime().exec("/usr/sbin/swlist -l product");
    ErrorStreamReader errors = new ErrorStreamReader(p);
    BufferedReader r = new BufferedReader(new InputStreamReader(p
    .getInputStream()));
    while ((line = r.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("#") || line.startsWith("PH")) {
        // Ignore comments and patches
      } else {
        StringTokenizer t = new StringTokenizer(line);
        if (t.countTokens() >= 2) {
          String name = t.nextToken();
          String version = t.nextToken();
          String row[] = { name, version, null };
          if (!dups.containsKey(name)) {
            dups.put(name, name);
            ret.add(row);
          }
        }
      }
    }

    if (p.waitFor() != 0) {
      String err_line;
      BufferedReader ebr = new BufferedReader(new InputStreamReader(errors
      .getStream()));
      if ((err_line = ebr.readLine()) != null) {
        exit(this, "getHPPackages");
        throw new Exception("/usr/sbin/swlist " + err_line);
      }
    }

    exit(this, "getHPPackages");
    return ret;
  }

  /**
   *  @see com.ibm.jac.CollectorV2#executeV2()
   */
  public Message[] executeV2() {
    entry(this, "executeV2");
    
    Vector collectedData;
    Message[] messages;
    int i;
    
    // Get the parameter. The precedence order is only applied on Linux
    Vector precValues = getParameterValues(PRECEDENCE_ORDER);

    int precType = REPORT_ALL; // default is report all packages/patches
    // No value means REPORT_ALL. One value must parse as an int from 0 to 2: "2" selects
    // REPORT_NEWEST, while "3" or "x" returns a single HCVHC0030E message. More than one value
    // returns HCVHC0010E. In each error case nothing is collected.
    switch (precValues.size()) {
      case 0 :
        // no parameter specified, so use default value
        break;
      
      // one parameter specified, get value and check validity
      case 1 :
        try {
          precType = Integer.parseInt((String)precValues.get(0));
          if (precType < REPORT_ALL || precType > REPORT_NEWEST) {
            return new Message[] {errorMessage("HCVHC0030E",
                COMMON_MESSAGE_CATALOG,
              "An incorrect value {0} for parameter {1} was specified.",
              new Object[] {precValues.get(0), PRECEDENCE_ORDER})};
          }
        } catch(NumberFormatException ex) {
          return new Message[] {errorMessage("HCVHC0030E",
            COMMON_MESSAGE_CATALOG,
          "An incorrect value {0} for parameter {1} was specified.",
          new Object[] {precValues.get(0), PRECEDENCE_ORDER})};
        }
        break;
      default :
        // more than one parameter specified
        return new Message[] {errorMessage("HCVHC0010E",COMMON_MESSAGE_CATALOG,
            "Parameter {0} cannot have more than one value.",
            new Object[] { PRECEDENCE_ORDER })};
      }
      
    
    // get the table(s) on which to report the data
    CollectorTable[] tables = getTables();
    
    Vector[] columns = new Vector[TABLENAME.length];
    messages = new Message[TABLENAME.length];

    // initialize the collection message for the table
    for (i = 0; i < TABLENAME.length; i++){
      messages[i]=new Message(TABLENAME[i]);
      columns[i]=tables[i].getColumns();
      String[] data=new String[columns[i].size()];
      for (int j=0;j< columns [i].size();j++){
        CollectorTable.Column col=(CollectorTable.Column)
        columns[i].elementAt(j);
        data[j]=col.getName();
      }
      messages[i].getDataVector().addElement(data);
    } 
  
    // add collected data to the messages
    try {
      // An os.name matching none of the branches below collects nothing and returns messages
      // holding only header rows.
      String os = System.getProperty("os.name");
      if (os == null) {
        throw new Exception("System.getProperty(\"os.name\") == null");
      }

      if (os.equals("AIX")) { 
        collectedData = getLPPPackages(); 
        messages[0].getDataVector().addAll(collectedData); 
        // Must follow getLPPPackages, which is where hasRPM is set. The rpm rows are appended to
        // the same package table.
        if (hasRPM) {
          collectedData = getRPMPackages(); 
          messages[0].getDataVector().addAll(collectedData); 
        }

      } else if (os.equals("SunOS")) { 
        collectedData = getSunPackages(); 
        messages[0].getDataVector().addAll(collectedData); 
        collectedData = getSunPatches(); 
        messages[1].getDataVector().addAll(collectedData); 

      } else if (os.equals("Linux")) { 
        // Linux is the only branch that passes the precedence order on.
        collectedData = getRPMPackages(precType); 
        messages[0].getDataVector().addAll(collectedData); 

      } else if (os.equals("HP-UX")) { 
        collectedData = getHPPackages(); 
        messages[0].getDataVector().addAll(collectedData); 
        collectedData = getHPPatches(); 
        messages[1].getDataVector().addAll(collectedData); 
      }
    } catch (Exception e) {
      exit(this, "executeV2");
      // Any exception from a reader discards every message, including rows already added, and
      // returns a single error carrying the exception's message.
      Object[] replacements = {"InstalledPackagesV2", "executeV2", e.getMessage()};   
      return new Message[] {errorMessage("HCVHC0000E", COMMON_MESSAGE_CATALOG, 
        "The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.", replacements)}; 
    } 
    
    exit(this, "executeV2");
    return messages;
  }

}
