/*
 * Runs the InstalledPackagesV2 collector through executeV2 with os.name set to each supported
 * system, then checks the returned Messages as lists of row strings. A one-time setup builds three
 * small packages with rpmbuild and records them in the rpm database under HOME. The tests write
 * listing files before collecting. Each run goes through collect, which sets os.name only for that
 * call. Every test is followed by removeFaults, so a broken macros file or an lslpp error file
 * made by one test cannot change the next.
 */
package unix.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the collector as the host does. Surefire points HOME at the tests' own rpm database and
 * STUB_LISTINGS at the listings that the stand-ins for lslpp, pkginfo, showrev and swlist print.
 */
public class InstalledPackagesV2Test {

  /**
   * new File(null) throws NullPointerException, so loading this class fails unless both
   * STUB_LISTINGS and HOME are set.
   */
  private static final File LISTINGS = new File(System.getenv("STUB_LISTINGS"));
  /**
   * rpm reads ~/.rpmmacros, so a file written here changes every later rpm call until removeFaults
   * deletes it.
   */
  private static final File MACROS = new File(System.getenv("HOME"), ".rpmmacros");

  /**
   * Records tiny packages in the tests' rpm database. On JDK 17 this also starts a process before
   * any test sets os.name to SunOS or HP-UX.
   */
  @BeforeClass
  public static void installPackages() throws Exception {
    String home = System.getenv("HOME");
    new File(home).mkdirs();
    LISTINGS.mkdirs();
    // Name, version and release come from the n, v and r macros defined on each rpmbuild call, so
    // this one spec yields all three packages; %files is empty, so they hold no files.
    File spec = write(new File(home, "test.spec"), "Name: %{n}", "Version: %{v}", "Release: %{r}",
        "Summary: test", "License: none", "BuildArch: noarch", "%description", "test", "%files");
    // --justdb writes only database entries, and --replacepkgs keeps a rerun of setup from failing
    // on packages already recorded.
    List<String> install = new ArrayList<String>(Arrays.asList(
        "/bin/rpm", "-i", "--justdb", "--nodeps", "--replacepkgs", "--oldpackage"));
    // Two tpkg versions share a name so PRECEDENCE_ORDER has a choice to make; 1.2.10 against
    // 1.2.9 separates numeric from text ordering.
    for (String nvr : new String[] { "tpkg 1.2.9 5", "tpkg 1.2.10 1", "other 2.0 1" }) {
      String[] p = nvr.split(" ");
      run("rpmbuild", "-bb", "--define", "n " + p[0], "--define", "v " + p[1], "--define",
          "r " + p[2], spec.getPath());
      // rpmbuild's default output path under HOME, for example tpkg-1.2.10-1.noarch.rpm.
      install.add(home + "/rpmbuild/RPMS/noarch/" + p[0] + "-" + p[1] + "-" + p[2] + ".noarch.rpm");
    }
    run(install.toArray(new String[0]));
  }

  /** Runs after a timed-out test too, whose own thread may still hang. */
  @After
  public void removeFaults() {
    MACROS.delete();
    new File(LISTINGS, "lslpp.err").delete();
  }

  @Test
  public void describesItself() {
    InstalledPackagesV2 collector = new InstalledPackagesV2();
    assertEquals("Description: Collector for Patch Managment.", collector.getDescription());
    assertEquals(9, collector.getReleaseNumber());
    assertEquals(Arrays.asList("AIX", "LINUX", "SUNOS", "HP-UX"),
        Arrays.asList(collector.getCompatibleOS()));
    assertEquals(Arrays.asList("PRECEDENCE_ORDER"), collector.getParameters());
  }

  @Test
  public void declaresItsTablesInTheHeaderRows() {
    // an os.name that no branch matches returns the header rows alone
    Message[] messages = collect("OS/2");
    // With no branch matched, the result is the package table and then the patch table, each
    // holding only its header row.
    assertEquals(2, messages.length);
    assertEquals("SEC_PKGSV2", messages[0].getTableName());
    assertEquals(Arrays.asList("[PACKAGE, VERSION, RELEASE]"), rows(messages[0]));
    assertEquals("SEC_PATCHESV2", messages[1].getTableName());
    assertEquals(Arrays.asList("[PATCH, VERSION, RELEASE]"), rows(messages[1]));
  }

  @Test(timeout = 20000)
  public void linuxListsRpmPackagesByPrecedence() throws IOException {
    // The expected rows show that the collector turns os.version into a kernel row: 2.6.5-7.97-smp
    // gives [kernel, 2.6.5, 7.97].
    String osVersion = System.getProperty("os.version");
    System.setProperty("os.version", "2.6.5-7.97-smp");
    try {
      List<String> others = Arrays.asList("[PACKAGE, VERSION, RELEASE]", "[kernel, 2.6.5, 7.97]",
          "[other, 2.0, 1]");
      List<String> all = new ArrayList<String>(others);
      all.addAll(Arrays.asList("[tpkg, 1.2.10, 1]", "[tpkg, 1.2.9, 5]"));
      // Rows are sorted because rpm's query order is not fixed. No value and 0 keep both tpkg
      // versions, 1 keeps the oldest (1.2.9-5) and 2 keeps the newest (1.2.10-1).
      assertEquals(all, sortedRows(collect("Linux")[0]));
      assertEquals(all, sortedRows(collect("Linux", "0")[0]));
      List<String> oldest = new ArrayList<String>(others);
      oldest.add("[tpkg, 1.2.9, 5]");
      assertEquals(oldest, sortedRows(collect("Linux", "1")[0]));
      List<String> newest = new ArrayList<String>(others);
      newest.add("[tpkg, 1.2.10, 1]");
      assertEquals(newest, sortedRows(collect("Linux", "2")[0]));
      // a damaged ~/.rpmmacros makes rpm write an error for each line to stderr, and exit 0
      write(MACROS, repeat("%1bad x"));
      // The result must not change although rpm writes 3000 error lines, more than a pipe holds;
      // the timeout turns a blocked read into a failure instead of a hang.
      assertEquals(newest, sortedRows(collect("Linux", "2")[0]));
    } finally {
      System.setProperty("os.version", osVersion);
    }
  }

  @Test
  public void refusesAWrongPrecedenceOrder() {
    // x is not a number, 3 is outside 0 to 2, and two values are refused whatever they are.
    assertError("HCVHC0030E", "An incorrect value x for parameter PRECEDENCE_ORDER was specified.",
        collect("Linux", "x"));
    assertError("HCVHC0030E", "An incorrect value 3 for parameter PRECEDENCE_ORDER was specified.",
        collect("Linux", "3"));
    assertError("HCVHC0010E", "Parameter PRECEDENCE_ORDER cannot have more than one value.",
        collect("Linux", "1", "2"));
  }

  @Test
  public void ordersVersionsTokenByToken() {
    // StringToListMap and Load are inner classes, so each needs an enclosing instance.
    InstalledPackagesV2.StringToListMap map = new InstalledPackagesV2().new StringToListMap();
    // numbers by value
    assertTrue(map.new Load(new String[] { "1.2.10", "1" })
        .compareTo(map.new Load(new String[] { "1.2.9", "5" })) > 0);
    // a text token before a number
    assertTrue(map.new Load(new String[] { "1.beta", "1" })
        .compareTo(map.new Load(new String[] { "1.0", "1" })) < 0);
    // the shorter version first
    assertTrue(map.new Load(new String[] { "1.2", "1" })
        .compareTo(map.new Load(new String[] { "1.2.1", "1" })) < 0);
    // text ignoring case, then the release decides
    assertEquals(0, map.new Load(new String[] { "1.RC", "2" })
        .compareTo(map.new Load(new String[] { "1.rc", "2" })));
    // The versions are equal apart from case, so release 2 against 3 decides the order.
    assertTrue(map.new Load(new String[] { "1.RC", "2" })
        .compareTo(map.new Load(new String[] { "1.rc", "3" })) < 0);
  }

  @Test
  public void aixListsFilesetsAndRpmPackagesWithRpmRte() throws IOException {
    String header = "#Package Name:Fileset:Level:State:PTF Id:Fix State:Type:Description";
    write(new File(LISTINGS, "lslpp"), header,
        "bos:bos.rte:7.2.5.0: : :C: :Base Operating System Runtime: : : : : : :0:0:/:2045",
        "bos:bos.short:1.0:C:F");
    assertEquals(Arrays.asList("[PACKAGE, VERSION, RELEASE]", "[bos.rte, 7.2.5, 0]"),
        rows(collect("AIX")[0]));

    // Once the rpm.rte fileset is listed, the rpm database packages follow the fileset rows.
    write(new File(LISTINGS, "lslpp"), header,
        "rpm.rte:rpm.rte:4.15.1.2: : :C:F:RPM Package Manager: : : : : : :0:0:/:2020");
    List<String> rows = rows(collect("AIX")[0]);
    assertEquals("[rpm.rte, 4.15.1, 2]", rows.get(1));
    assertTrue(rows.containsAll(Arrays.asList("[tpkg, 1.2.9, 5]", "[tpkg, 1.2.10, 1]")));
  }

  @Test
  public void sunOsListsPackagesAndPatches() throws IOException {
    // pkginfo puts the name on one line and the architecture and version on the next; the version
    // stops at a comma or space, and the release stays null.
    write(new File(LISTINGS, "pkginfo"), "SUNWzlib       The Zip compression library",
        "               (sparc) 1.1.4,REV=2002.10.31.15.05", "SMCgcc         gcc",
        "               (sparc) 3.4.6 extra");
    // Patch 118833-36 becomes patch 118833, version 118833, release 36.
    write(new File(LISTINGS, "showrev"),
        "Patch: 118833-36 Obsoletes: 118824-01 Requires: 118731-01 Incompatibles:  Packages: SUNWcsr");
    Message[] messages = collect("SunOS");
    assertEquals(Arrays.asList("[PACKAGE, VERSION, RELEASE]", "[SUNWzlib, 1.1.4, null]",
        "[SMCgcc, 3.4.6, null]"), rows(messages[0]));
    assertEquals(Arrays.asList("[PATCH, VERSION, RELEASE]", "[118833, 118833, 36]"),
        rows(messages[1]));
  }

  @Test
  public void hpUxListsProductsAndPatchesKeepingTheFirstVersion() throws IOException {
    // The comment line and the blank line give no row, and for a repeated name only the first
    // version is kept: A.00.09.08q, not A.00.09.07.
    write(new File(LISTINGS, "swlist"), "# Initializing...", "",
        "  OpenSSL     A.00.09.08q    Secure Network Communications Protocol",
        "  OpenSSL     A.00.09.07     Secure Network Communications Protocol",
        "  PHCO_38050  1.0            libc cumulative patch",
        "  PHCO_38050  2.0            libc cumulative patch");
    Message[] messages = collect("HP-UX");
    assertEquals(Arrays.asList("[PACKAGE, VERSION, RELEASE]", "[OpenSSL, A.00.09.08q, null]"),
        rows(messages[0]));
    assertEquals(Arrays.asList("[PATCH, VERSION, RELEASE]", "[PHCO_38050, 1.0, null]"),
        rows(messages[1]));
  }

  @Test(timeout = 20000)
  public void reportsAFailingListingCommand() throws IOException {
    // The expected text joins the command path with only the first line of its error output.
    write(new File(LISTINGS, "lslpp.err"), repeat("lslpp: 0504-132 first error"));
    assertError("HCVHC0000E", "The InstalledPackagesV2 collector encountered an exception in the"
        + " executeV2 method. The following exception was not handled: /usr/bin/lslpp lslpp:"
        + " 0504-132 first error.", collect("AIX"));
  }

  /**
   * os.name is restored in finally, so a failing executeV2 does not leave the fake system set; no
   * precedence values give an empty Vector.
   */
  private static Message[] collect(String os, String... precedenceOrder) {
    String osName = System.getProperty("os.name");
    System.setProperty("os.name", os);
    try {
      InstalledPackagesV2 collector = new InstalledPackagesV2();
      collector.setParameterValues("PRECEDENCE_ORDER", new Vector(Arrays.asList(precedenceOrder)));
      return collector.executeV2();
    } finally {
      System.setProperty("os.name", osName);
    }
  }

  private static void assertError(String id, String text, Message[] messages) {
    assertEquals(1, messages.length);
    assertEquals(id, messages[0].getMessageId());
    assertEquals(text, messages[0].getText());
  }

  private static List<String> rows(Message message) {
    List<String> rows = new ArrayList<String>();
    for (Object row : message.getDataVector()) {
      // Arrays.toString prints a null field as null, which is how the SunOS and HP-UX releases
      // appear.
      rows.add(Arrays.toString((String[]) row));
    }
    return rows;
  }

  private static List<String> sortedRows(Message message) {
    // The TreeSet sorts the rows and also drops duplicate rows.
    return new ArrayList<String>(new TreeSet<String>(rows(message)));
  }

  /** The line given, repeated to more than a pipe holds. */
  private static String[] repeat(String line) {
    // 3000 lines of this length exceed a typical pipe buffer.
    String[] lines = new String[3000];
    Arrays.fill(lines, line);
    return lines;
  }

  private static File write(File file, String... lines) throws IOException {
    // FileWriter truncates an existing file, so each write replaces the previous listing.
    FileWriter writer = new FileWriter(file);
    for (String line : lines) {
      writer.write(line + "\n");
    }
    writer.close();
    return file;
  }

  private static void run(String... command) throws Exception {
    File log = new File(System.getenv("HOME"), "setup.log");
    // Merging stderr into stdout and appending both to a file means no pipe can fill while waitFor
    // blocks.
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    // On a nonzero exit, the failure names the command and the log that holds its output.
    assertEquals(String.join(" ", command) + ", see " + log, 0, process.waitFor());
  }
}
