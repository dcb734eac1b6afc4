/*
 * Tests the activation tool end to end by launching it in a separate JVM against a fresh copy of
 * the stubs/siu tree, then checking the files it leaves behind. Each test calls root() for its own
 * copy, then calls run() with that root and a mode option. run() builds the java command from the
 * current JVM's home and class path plus the shared flags list, and keeps the combined output in
 * out so that assertions can print it on failure. The exit status is the result: 0 for success, 1
 * for misuse or failed activation, and the active width for -bitType. Aliases are compared with
 * bin/SIUJava through isSameFile, and launchers are compared byte for byte.
 */
package com.hp.siu.tools.activatesiujava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the tool as users do, in a child JVM, on copies of the stand-in install root. */
public class ActivateSIUJavaTest {

  // every alias of the stand-in's alias files, relative to the root
  private static final String[] ALIASES = {
      "bin/report", "bin/viewer", "bin/collector", "bin/pluginreport", "bin/extratool", "tools/bin/helper"};

  /**
   * Every root copy and log file lives under this folder, which is removed after each test.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These options go to the child JVM before the class name. Two tests change the list, but JUnit
   * 4 builds a new instance for each test method, so the changes never reach other tests.
   */
  private final List<String> flags = new ArrayList<>(Arrays.asList("-DSIUJavaisInstall=true"));
  /**
   * Holds the output of the latest run and serves as the assertion message, so a failure shows
   * what the tool printed.
   */
  private String out;

  /** A copy of stubs/siu, executable bits kept. */
  private Path root() throws IOException {
    Path src = Paths.get("stubs/siu");
    Path dst = tmp.newFolder().toPath().resolve("siu");
    // Files.walk yields src itself first, and a directory always comes before its entries.
    // Relativizing src gives an empty path, so the first copy creates dst, and every later entry
    // finds its parent already in place.
    try (Stream<Path> files = Files.walk(src)) {
      // The cast turns the stream's iterator into an Iterable so a for-each loop can use it inside
      // try-with-resources.
      for (Path p : (Iterable<Path>) files::iterator) {
        Files.copy(p, dst.resolve(src.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
      }
    }
    return dst;
  }

  /** Runs the tool with the flags and arguments given; keeps its stdout and stderr in out. */
  private int run(Object... args) throws Exception {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    cmd.addAll(flags);
    cmd.add(ActivateSIUJava.class.getName());
    for (Object a : args) {
      cmd.add(a.toString());
    }
    File log = tmp.newFile();
    // Stderr is merged into stdout and both go to a file, so the child cannot block on a full pipe
    // while the parent waits.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    int status = p.waitFor();
    // The log is read only after waitFor, when the child has finished writing it.
    out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
    return status;
  }

  private static void assertLinked(Path root, String... aliases) throws IOException {
    for (String alias : aliases) {
      // isSameFile follows links, so this passes whether the alias is a symbolic or a hard link to
      // bin/SIUJava.
      assertTrue(alias, Files.isSameFile(root.resolve(alias), root.resolve("bin/SIUJava")));
    }
  }

  private static void assertSameContent(Path expected, Path actual) throws IOException {
    assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual));
  }

  @Test
  public void act64CopiesTheLauncherAndLinksEveryAlias() throws Exception {
    Path root = root();
    assertEquals(out, 0, run(root, "-act64"));
    assertSameContent(root.resolve("bin/amd64/SIUJava"), root.resolve("bin/SIUJava"));
    assertLinked(root, ALIASES);
    // Both ini files must appear under tools as symbolic links that resolve to the file of the
    // same name at the root.
    for (String ini : new String[] {"siu_install.ini", "lib/cmdaliases.ini"}) {
      Path link = root.resolve("tools").resolve(ini);
      assertTrue(ini, Files.isSymbolicLink(link));
      assertTrue(ini, Files.isSameFile(link, root.resolve(ini)));
    }
  }

  @Test
  public void act32AfterAct64RestoresThe32BitLauncher() throws Exception {
    Path root = root();
    run(root, "-act64");
    assertEquals(out, 0, run(root, "-act32"));
    assertSameContent(root.resolve("bin/i386/SIUJava"), root.resolve("bin/SIUJava"));
    assertLinked(root, ALIASES);
  }

  @Test
  public void bitTypeAnswersTheActiveWidth() throws Exception {
    Path root = root();
    // A fresh copy reports 32 before any activation.
    assertEquals(32, run(root, "-bitType"));
    run(root, "-act64");
    assertEquals(64, run(root, "-bitType"));
    run(root, "-act32");
    assertEquals(32, run(root, "-bitType"));
  }

  @Test
  public void createAliasesCopiesTheActiveLauncherAndRecreatesAliases() throws Exception {
    Path root = root();
    run(root, "-act64");
    // Swapping this alias for a plain file, appending newtool and changing the 64-bit launcher
    // checks three things: existing aliases are overwritten, new definitions are read, and the
    // launcher is copied again.
    Files.delete(root.resolve("bin/report"));
    Files.write(root.resolve("bin/report"), "plain".getBytes("UTF-8"));
    Files.write(root.resolve("lib/cmdaliases.ini"), "newtool\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
    Path amd64 = root.resolve("bin/amd64/SIUJava");
    Files.write(amd64, "# changed\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
    assertEquals(out, 0, run(root, "-createAliases"));
    assertSameContent(amd64, root.resolve("bin/SIUJava"));
    assertLinked(root, "bin/report", "bin/newtool");
  }

  @Test
  public void addAliasesCreatesOnlyMissingAliases() throws Exception {
    Path root = root();
    run(root, "-act64");
    // With viewer missing and report a plain file, -addAliases should create only viewer and keep
    // report's text.
    Files.delete(root.resolve("bin/viewer"));
    Files.delete(root.resolve("bin/report"));
    Files.write(root.resolve("bin/report"), "plain".getBytes("UTF-8"));
    assertEquals(out, 0, run(root, "-addAliases"));
    assertLinked(root, "bin/viewer");
    assertEquals("plain", new String(Files.readAllBytes(root.resolve("bin/report")), "UTF-8"));
  }

  @Test
  public void copySIUJavaCopiesTheActiveWidthAgain() throws Exception {
    Path root = root();
    run(root, "-act64");
    Path amd64 = root.resolve("bin/amd64/SIUJava");
    Files.write(amd64, "# changed\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
    assertEquals(out, 0, run(root, "-copySIUJava"));
    assertSameContent(amd64, root.resolve("bin/SIUJava"));
  }

  @Test
  public void wrongUseExitsWithOne() throws Exception {
    Path root = root();
    // Each case passes the array itself as run's varargs: no arguments, an extra argument, and an
    // unknown option. All three must print usage.
    for (Object[] args : new Object[][] {{}, {root, "-act64", "x"}, {root, "-foo"}}) {
      assertEquals(1, run(args));
      assertTrue(out, out.contains("usage"));
    }
    // Three more failures are expected without a usage check: a missing root, a root without
    // siu_install.ini, and a root whose ini is empty and which has no bin directory.
    assertEquals(1, run(root.resolve("missing"), "-act64"));
    Files.delete(root.resolve("siu_install.ini"));
    assertEquals(1, run(root, "-act64"));
    Path noBin = tmp.newFolder().toPath();
    Files.createFile(noBin.resolve("siu_install.ini"));
    assertEquals(1, run(noBin, "-act64"));
  }

  @Test
  public void jvmOfTheWrongWidthOrMissingSettingStopsActivation() throws Exception {
    Path root = root();
    // This Java home only has jre/lib/i386, and the ini's JVM line points into it, so a 64-bit
    // activation must refuse and copy no launcher.
    Path javaHome = tmp.newFolder("java32").toPath();
    Files.createDirectories(javaHome.resolve("jre/lib/i386"));
    Files.write(root.resolve("siu_install.ini"), ("JVM=" + javaHome + "/bin/java\n").getBytes("UTF-8"));
    assertEquals(1, run(root, "-act64"));
    assertTrue(out, out.contains("does not support 64bit"));
    assertFalse(Files.exists(root.resolve("bin/SIUJava")));

    // Dropping -DSIUJavaisInstall=true makes the tool fail with a message that names SIUJava.ini.
    flags.clear();
    assertEquals(1, run(root(), "-act32"));
    assertTrue(out, out.contains("SIUJava.ini"));
  }

  @Test
  public void badAliasDefinitionsFail() throws Exception {
    Path root = root();
    Path aliases = root.resolve("lib/cmdaliases.ini");
    // This definition's path climbs out of the root. It must be rejected, and nothing may appear
    // at the sibling out.
    Files.write(aliases, "x cli ../out\n".getBytes("UTF-8"), StandardOpenOption.APPEND);
    assertEquals(1, run(root, "-act64"));
    assertTrue(out, out.contains("Wrong alias definition"));
    assertFalse(Files.exists(root.resolveSibling("out")));

    root = root();
    // Emptying all three alias sources leaves nothing to create, which is treated as an error.
    Files.write(root.resolve("lib/cmdaliases.ini"), "# none\n".getBytes("UTF-8"));
    Files.write(root.resolve("lib/plugincmdaliases.ini"), new byte[0]);
    Files.delete(root.resolve("lib/plugincmdaliases.d/extra.ini"));
    assertEquals(1, run(root, "-act64"));
    assertTrue(out, out.contains("nothing to create"));

    root = root();
    // Without the 64-bit launcher, activation must stop before it creates any alias.
    Files.delete(root.resolve("bin/amd64/SIUJava"));
    assertEquals(1, run(root, "-act64"));
    assertFalse(Files.exists(root.resolve("bin/report")));
  }

  @Test
  public void windowsAliasesAreCopiesOfTheMatchingLauncher() throws Exception {
    // Overriding os.name sends the tool down its Windows path. There, viewer.exe must copy
    // SIUJavaw.exe and the other aliases must copy SIUJava.exe.
    flags.add("-Dos.name=Windows 10");
    Path root = root();
    Files.write(root.resolve("bin/amd64/SIUJava.exe"), "console".getBytes("UTF-8"));
    Files.write(root.resolve("bin/amd64/SIUJavaw.exe"), "window".getBytes("UTF-8"));
    assertEquals(out, 0, run(root, "-act64"));
    assertSameContent(root.resolve("bin/amd64/SIUJavaw.exe"), root.resolve("bin/viewer.exe"));
    for (String alias : new String[] {"bin/report.exe", "bin/pluginreport.exe", "tools/bin/helper.exe"}) {
      assertSameContent(root.resolve("bin/amd64/SIUJava.exe"), root.resolve(alias));
    }

    // -addAliases must keep the edited report.exe and recreate the deleted viewer.exe from the
    // window launcher.
    Files.write(root.resolve("bin/report.exe"), "mine".getBytes("UTF-8"));
    Files.delete(root.resolve("bin/viewer.exe"));
    assertEquals(out, 0, run(root, "-addAliases"));
    assertEquals("mine", new String(Files.readAllBytes(root.resolve("bin/report.exe")), "UTF-8"));
    assertSameContent(root.resolve("bin/amd64/SIUJavaw.exe"), root.resolve("bin/viewer.exe"));
  }
}
