/*
 * Helpers for the activation tool. getAliasList collects alias entries from the cmdaliases file,
 * the plugin alias file and each file of the plugin alias directory, then removes those listed for
 * the install type in a classpath resource. copyFile copies bytes. runCmd runs an external program
 * while two StreamDrain threads collect its output. is64BitActive builds on runCmd, and isJVM
 * finds the configured JVM through getCurrentActiveJVM and checks for an arch directory.
 */
package com.hp.siu.tools.activatesiujava;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class activateUtils {
  
  public static final String FS = File.separator;
  
  /**
   * Paths are relative to the install root.
   */
  public static final String CMDALIASES_INI = "lib" + FS + "cmdaliases.ini";

  public static final String PLUGINCMDALIASES_INI = "lib" + FS + "plugincmdaliases.ini";
  public static final String PLUGINCMDALIASES_D = "lib" + FS + "plugincmdaliases.d";

  /**
   * @param in stream to read the alias entries from
   * @return A list of Strings, each identifying an Alias.
   * @throws IOException
   * 
   *           This is a utility method to be used to return all alias entries
   *           of an alias file. It takes an InputStream. This enables it
   *           work both when we are reading entries from a file, as well as
   *           resources.
   */
  private static List<String> readAliases(InputStream in) throws IOException {

    // Without a charset the platform default encoding is used. Blank and "#" lines are skipped,
    // "name=value" yields "name", a line starting with "=" is kept whole, and duplicates stay.
    BufferedReader br = new BufferedReader(new InputStreamReader(in));

    String line = null;
    List<String> entries = new ArrayList<String>();

    while ((line = br.readLine()) != null) {

      line = line.trim();

      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      }
      // An entry may have the form alias=value; only the part before the "=" is the alias name.
      int i = line.indexOf("=");
      if (i > 0) {
        entries.add(line.substring(0, i));
      } else {
        entries.add(line);
      }
    }
    
    return entries;
  }
    
  /**
   * Order is cmdaliases.ini, plugincmdaliases.ini, then the plugin directory's files. Both ini
   * files must exist, since a FileNotFoundException propagates. Exclusion compares whole entries,
   * so an excluded line must match the alias text exactly, type and directory tokens included.
   */
  public static Object[] getAliasList(String UsageRoot, String installtype) throws IOException {
    List<String> aliases = new ArrayList<String>();
    
    List<String> files = new ArrayList<String>();
    files.add(CMDALIASES_INI);
    files.add(PLUGINCMDALIASES_INI);
    
    File plugincmdaliases_d = new File(UsageRoot, PLUGINCMDALIASES_D);
    if (plugincmdaliases_d.isDirectory()) {
      String[] plugins = plugincmdaliases_d.list();
      if (plugins != null) {
        // list() has no defined order; sorting keeps the plugin files in name order.
        Arrays.sort(plugins);
        for (String plugin : plugins) {
          files.add(PLUGINCMDALIASES_D + FS + plugin);
        }
      }
    }
    for (String fname : files) {
      File file = new File(UsageRoot, fname);
      
      InputStream fi = null;
      try {
        fi = new FileInputStream(file);
        aliases.addAll(readAliases(fi));
      } finally {
        if (fi != null) fi.close();
      }
    }
    
    
    if (installtype == null || installtype.length() == 0) installtype = "Standard"; 
    InputStream in = null;
    try {
      in = activateUtils.class.getClassLoader().getResourceAsStream("com/hp/siu/tools/activatesiujava/excludedaliases-" + installtype + ".ini");
      // With no resource for this install type, nothing is excluded.
      if (in != null) {
        aliases.removeAll(readAliases(in));
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    
    // Callers get Object[] and cast each element to String.
    return aliases.toArray();
  }
  
  /** Utility method which copies source file to the destination.
   * 
   * @param InFile
   * @param OutFile
   * @throws IOException
   */
  public static void copyFile(String InFile, String OutFile) throws IOException {

    // The destination is truncated and overwritten. A missing source throws before the destination
    // is opened. On a read or write error both streams are closed and the original exception is
    // rethrown, so a partly written destination can remain.
    File i = new File(InFile);
    File o = new File(OutFile);
    FileInputStream inp = null;
    FileOutputStream out = null;

    if(!i.exists()) {
      throw new IOException(" The source file ( "+i+" ) does not exist.")    ;
    }

    try {
      inp = new FileInputStream(i);
      out = new FileOutputStream(o);
      byte[] buffer = new byte[1024];
      int bytesRead;

      // Writes only the bytes read in each pass, so the final short chunk is copied exactly.
      while ((bytesRead = inp.read(buffer)) != -1)  {
      out.write(buffer, 0, bytesRead);
      } 

      out.flush();
      out.close();
      out = null;
      inp.close();
      inp = null;
      
    } catch (IOException e) {
      if (inp != null)
        try {
          inp.close();
        } catch (IOException e2) {}
      if (out != null)
        try {
          out.close();
        } catch (IOException e3) {}
      throw e;
    }
  }
  
  /**
   * stdout and stderr are read in their own threads so that a full pipe cannot block the child
   * before waitFor returns. With a substring, the result is whether any line of either stream
   * contains it, whatever the exit status. Without one, a nonzero status fails unless ignored. Any
   * exception while starting or waiting gives false.
   */
  public static boolean runCmd(String[] cmdarray, String ok_substring_stdout_or_stderr, boolean ignore_exit_status) {
    int exitcode = 0;
    
    StreamDrain so = null;
    StreamDrain se = null;
    Process p = null;
    try {
      Runtime r = Runtime.getRuntime();
      p = r.exec(cmdarray);
      so = new StreamDrain(p.getInputStream(), cmdarray[0]);
      so.start();
      se = new StreamDrain(p.getErrorStream(), cmdarray[0]);
      se.start();
      
      exitcode = p.waitFor();
      // Joining both drains makes their line lists complete before they are searched.
      so.join();
      se.join();
      
    } catch (Exception ex) {
      System.err.println("Error: Unable to run cmd '" + cmdarray[0] + "': " + ex.getMessage());
      return false;
    }
    
    if (ok_substring_stdout_or_stderr != null) {
      ArrayList<String> dump = so.getDump();
      Iterator<String> i = dump.iterator();
      
      while (i.hasNext()) {
        String s = i.next();
        if (s.indexOf(ok_substring_stdout_or_stderr) != -1) 
          return true;
      }
      dump = se.getDump();
      i = dump.iterator();
      
      while (i.hasNext()) {
        String s = i.next();
        if (s.indexOf(ok_substring_stdout_or_stderr) != -1) 
          return true;
      }
      
      return false;
    }
    
    if (!ignore_exit_status && exitcode != 0) {
      System.err.println("Error: Command failed with exit status (" + exitcode + "): '" + cmdarray[0] + "'");
      return false;
    }
    return true;
  }
  
  /**
   * Reads a stream line by line into a list; getDump returns that same list, which is complete
   * only after the thread has been joined.
   */
  public static class StreamDrain extends Thread {
    InputStream stream_;
    String progName_ ;
    ArrayList<String> lines = new ArrayList<String>();
    public ArrayList<String> getDump() {
      return lines;
    }
    public void discard() {
      lines = null;
    }
    public StreamDrain(final InputStream stream, final String progName) {
      stream_ = stream;
      progName_ = progName;
    }
    public void run() {
      BufferedReader br = new BufferedReader(new InputStreamReader(stream_));
      String line;
      try {
        while ((line = br.readLine()) != null) {
          lines.add(line);
        }
      } catch (IOException e) {
        System.err.println("Error draining process output (" + progName_ + "): " + e.getMessage());
      }
      try {
        br.close();
      } catch (IOException e) {
      }
    }
  }
  
  public static boolean isJVM(int arch, String siuroot) {
    String javabin = getCurrentActiveJVM(siuroot);
    // JVM holds the java executable path, so two parents give the Java home, e.g.
    // /opt/jdk/bin/java gives /opt/jdk and then /opt/jdk/jre/lib/amd64 for 64-bit on Linux. Any
    // arch other than 32 or 64 returns false.
    File javahome = (new File(javabin)).getParentFile().getParentFile();
    File jrelib = new File(javahome, "jre/lib/");
    if (arch == 32) {
      File archDir = new File(jrelib, platform.get32BitSIUJavaDir());
      System.err.println("Checking to see following directory" + archDir);
      return archDir.exists();
    } else if (arch == 64) {
      File archDir = new File(jrelib, platform.get64BitSIUJavaDir());
      System.err.println("Checking to see following directory" + archDir);
      return archDir.exists();
    }
    return false;
  }
  
  /**
   * During install (SIUJavaisInstall is true) reads <root>/siu_install.ini; otherwise reads
   * SIUJava.ini, placed under /etc on non-Windows, e.g. root /opt/x gives /etc/opt/x/SIUJava.ini.
   * An unreadable file ends the process with status 1, and a missing JVM key returns null.
   */
  private static String getCurrentActiveJVM(String root) {
    Properties prop = new Properties();
    String incfg = root + File.separator + "SIUJava.ini";
    if (isInstall())
      incfg = root + File.separator + "siu_install.ini";

    File configFile;
    if (!System.getProperty("os.name").startsWith("Windows")) {
      if (!isInstall())
        configFile = new File("/etc/" + incfg);
      else
        configFile = new File(incfg);
    } else {
      configFile = new File(incfg);
    }

    System.err.println("trying to load " + configFile);
    try (FileInputStream in = new FileInputStream(configFile)) {
      prop.load(in);
    } catch (IOException e) {
      System.err.println("Error: " + e.getMessage() + " \n You might not have activated the product yet. Refer to install guide for details.");
      System.exit(1);
    }
    return prop.getProperty("JVM");
  }
  
  /**
   * True only when the system property is "true", ignoring case and surrounding spaces.
   */
  public static boolean isInstall() {
    String isInstallFlag = System.getProperty("SIUJavaisInstall");
    if ((isInstallFlag == null) || (isInstallFlag.trim().equals(""))) {
      return false;
    }
    if (isInstallFlag.trim().equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }
  
  public static boolean is64BitActive(String root) {
    String[] cmdarray = new String[] {"" , "-type"};
    cmdarray[0] = root + File.separator + "bin" + File.separator + "SIUJava";
    if (platform.isWindows())
      cmdarray[0] = cmdarray[0] + ".exe";
    // The exit status is ignored; only a "64bit" substring in the -type output counts, and a
    // launcher that cannot be run gives false.
    return runCmd(cmdarray, "64bit", true);
  }
}
