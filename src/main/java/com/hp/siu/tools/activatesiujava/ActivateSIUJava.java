/*
 * Switches the launcher binary in an install's bin directory between its 32-bit and 64-bit builds,
 * and creates or recreates a launcher copy or link for each command alias. main checks that there
 * are exactly two arguments. activate then validates the root and dispatches on the option. The
 * static fields UsageRoot_, BinRoot_ and exitcode_ are shared by every method, so validSIURoot
 * must succeed before BinRoot_ is built or anything else runs. Activation copies the launcher from
 * an arch-named subdirectory of bin into bin. createAliases then reads the alias names and copies
 * (Windows) or hard-links (other OSes) the launcher under each name. exitcode_ becomes the process
 * status.
 */
package com.hp.siu.tools.activatesiujava;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class ActivateSIUJava {
  
  /**
   * Process status shared by all steps: 1 marks a failure, -bitType stores 32 or 64, and each
   * successful Unix link sets it back to 0.
   */
  private static int exitcode_ = 0; 
  /**
   * Install root; validSIURoot replaces it with its absolute path, and Alias resolves every target
   * against it.
   */
  private static String UsageRoot_ ;
  private static String BinRoot_ ;
  /**
   * Set only by -addAliases, so that alias files already present are kept and only missing ones
   * are created.
   */
  private boolean addAliases_ = false;
  
  private static final String FS = File.separator;
  
  // files of the install root that get a symbolic link one directory above the dir of a non-standard-dir alias
  private static final String[] NON_STANDARD_DIR_LINKS = {
      "siu_install.ini",
      activateUtils.CMDALIASES_INI,
      "SIU.ini"
  };
  
  /**
   * Main  to handle processing various options.
   * @param args
   */
  
  public static void main( String[] args) {

    // Install root first, option second.
    if (args.length == 2) 
      (new ActivateSIUJava()).activate(args) ;
    else {
      exitcode_ = 1 ;
      System.err.println("\n !! Wrong number of arguments. ");
      usage();
    } 

    // Exits with whatever activate left, e.g. 64 after -bitType on an install whose launcher
    // reports 64-bit.
    System.exit(exitcode_) ;
  }
  /**
   * Displaying help menu
   */
  private static void usage() 
  { 
    System.err.println("\n\nusage : \n       java -jar activateSIUJava.jar <install root>  <[-act64] | [-act32] | [-createAliases]>  \n\n" +
    		" -act64 :  will activate 64bit SIUJava for the desired instance (refered to by the install root) and recreate aliases.\n\n" +
    		" -act32 :  will restore 32bit SIUJava from 64bit SIUJava if installed ant recreate aliases.\n\n" +
    		" -createAliases :  will only recreate all the current available active aliases using SIUJava found in bin directory.\n\n\n.");
  }
  
  /**
   * Handles the input arguments: the install root and the option to run on it
   * @param args
   */
  public void activate(String []args) {
    UsageRoot_ = args[0];
    // Must run first: on success it rewrites UsageRoot_ to an absolute path, so BinRoot_ below is
    // absolute too.
    if(!validSIURoot())
    {
      System.err.println("Please provide a valid ium install root.");
      exitcode_ = 1;
      return ;
    }

    BinRoot_ = UsageRoot_ + FS + "bin" ;
    
    if (args[1].equalsIgnoreCase("-act64")) {
      System.err.println("Activating 64 bit SIUJava");
      activate64Bit();
      
    } else if (args[1].equalsIgnoreCase("-act32")) {
      System.err.println("Activating 32 bit SIUJava");
      activate32Bit();

    } else if (args[1].equalsIgnoreCase("-createAliases")) {
      System.err.println("Creating aliases for SIUJava");
      // Re-copies the launcher of the bit width currently reported by bin's launcher before the
      // aliases are rebuilt from it.
      copySIUJava();
      createAliases();
      
    } else if (args[1].equalsIgnoreCase("-addAliases")) {
      addAliases_ = true;
      // Unlike -createAliases, no launcher is copied; aliases are built from whatever launcher bin
      // already holds.
      createAliases();
      
    } else if (args[1].equalsIgnoreCase("-copySIUJava")) {
      copySIUJava();
    } else if (args[1].equalsIgnoreCase("-bitType")) {
      // is64BitActive runs bin's launcher with -type; output containing "64bit" gives 64, and
      // anything else, including a launcher that cannot be run, gives 32.
      if (activateUtils.is64BitActive(UsageRoot_))
        exitcode_ = 64 ;
      else
        exitcode_ = 32 ;
    } else {
      exitcode_ = 1;
      System.err.println("Unknown option \" " + args[1] + " \".");
      usage();
    }
  }

  /**
   * Because detection runs the launcher in bin, a missing or unrunnable launcher is reported as
   * 32-bit and the 32-bit build is copied.
   */
  private void copySIUJava() {
    if (activateUtils.is64BitActive(UsageRoot_)) {
      copyFiles(UsageRoot_ + FS + "bin" + FS + platform.get64BitSIUJavaDir());
    } else {
      copyFiles(UsageRoot_ + FS + "bin" + FS + platform.get32BitSIUJavaDir());
    }
    
  }
  /**
  * This method handles 64bit activation for the given installation
   */
  private void activate64Bit() {
    
    // isJVM checks that the configured JVM has the matching arch directory; if it does not,
    // nothing is copied and the status is 1.
    if (!activateUtils.isJVM(64, UsageRoot_)) {
      System.err.println(
        "\nSelected JVM does not support 64bit, please select a JVM that supports 64 bit address space.");
      exitcode_ = 1 ;
      return;
    }
    copyFiles(UsageRoot_ + FS + "bin" + FS + platform.get64BitSIUJavaDir());
    
    createAliases();

  }
  /**
  * This method handles 32bit activation for the given installation
   */
  private void activate32Bit() {
    
    if (!activateUtils.isJVM(32, UsageRoot_)) {
      System.err.println(
        "\nSelected JVM does not support 32bit, please select a JVM that supports 32 bit address space.");
      exitcode_ = 1 ;
      return; 
    }
    copyFiles(UsageRoot_ + FS + "bin" + FS + platform.get32BitSIUJavaDir());
    createAliases();

  }

  /**
   * Windows needs both the console and the windowed launcher; other OSes have one. Any copy
   * failure ends the process at once with status 1, so no aliases are created after it.
   */
  private void copyFiles(String sourceDir ) {
    if(platform.isWindows())
    {
      try {
        activateUtils.copyFile(sourceDir + FS + "SIUJava.exe", BinRoot_ + FS + "SIUJava.exe");
        activateUtils.copyFile(sourceDir + FS + "SIUJavaw.exe", BinRoot_ + FS + "SIUJavaw.exe");    
      } catch (IOException e) {
        System.err.println(e.getMessage());
        exitcode_ = 1;
        System.exit(1) ;
      } 
    } else {  // unix platforms
      try {
        activateUtils.copyFile(sourceDir + FS + "SIUJava", BinRoot_ + FS + "SIUJava");
      } catch (IOException e) {
        System.err.println(e.getMessage());
        exitcode_ = 1;
        System.exit(1) ;
      }
    }
    
  }
  /**
   * @return true if the installation directory is "structured" correctly
   */
  private boolean validSIURoot()
  {
    // Checks run in order (root is a directory, bin is a directory, siu_install.ini is a file),
    // and the first failure returns false.
    File fi = new File(UsageRoot_) ;
    if (!fi.exists() || !fi.isDirectory()) {
      System.err.println("Install root does not exist or is not a directory." )  ;
      return false;
    } else {
      File binDir = new File(UsageRoot_ + FS + "bin");
      if (!binDir.exists() || !binDir.isDirectory()) {
        System.err.println("Cannot find \"bin\" directory. ");
        return false ;
      } else {
         File iniFile = new File(fi ,"siu_install.ini");
         if (!iniFile.exists() || !iniFile.isFile()) {
           System.err.println("Cannot locate \"siu_install.ini\".");
           return false ;
         }
         else {
           // The absolute root is what Alias compares canonical paths against and what symbolic
           // links in prepareNonStandardDir point to.
           UsageRoot_ = fi.getAbsolutePath();
         }
      }
    }
    return true ;
    
  }
  

  /**
   * Create/Recreate all aliases for a given installation
   */
  private void createAliases()
  {  
    // INSTALLTYPE chooses which excluded-alias list getAliasList applies; if the key is absent,
    // "Standard" is used.
    File siu_install_file = new File( new File(UsageRoot_), "siu_install.ini");

    Properties prop = new Properties();
    FileInputStream fi = null ;
    String installtype = null;
    try {
      fi = new FileInputStream(siu_install_file);
      prop.load(fi);
      installtype = prop.getProperty("INSTALLTYPE", "Standard");
    } catch (FileNotFoundException e) {
      System.err.println(e.getMessage());
      exitcode_ = 1;
      return;
    } catch (IOException e) {
      System.err.println(e.getMessage());
      exitcode_ = 1;
      return;
    } finally {
      if (fi != null)
        try {
          fi.close();
        } catch (IOException e) {}
    }
    
    Object aliases[]={} ;
    try {
      aliases = activateUtils.getAliasList(UsageRoot_, installtype);
    } catch (IOException e) {
      System.err.println(e.getMessage());
      exitcode_ = 1;
      return ;
    }

    // An empty list counts as a failure, with status 1.
    if(aliases.length <=0)
    {
      // no aliases left after reading the alias files and removing the excluded ones
      exitcode_ = 1;
      System.err.println("There is nothing to create, the alias list is empty.");
      return;
    }

    if(platform.isWindows())
      createWinAliases(aliases);
    else
      createUnixAliases(aliases) ;
  }
  
  /**
   * Each alias becomes a full copy of SIUJava.exe or SIUJavaw.exe; both launchers must exist
   * before any copy is made. The first bad definition, directory or copy stops the loop, and
   * aliases made before it stay in place.
   */
  private void createWinAliases(Object[] aliases) {

    String consoleLauncher = BinRoot_ + FS + "SIUJava.exe";
    String guiLauncher = BinRoot_ + FS + "SIUJavaw.exe" ;

    if (!(new File(consoleLauncher).exists())) {
      exitcode_ = 1 ;
      System.err.println (consoleLauncher + " does not exist. Use -act32/-act64 to restore it.");
      return;
    }
    if (!(new File(guiLauncher).exists())) {
      exitcode_ = 1;
      System.err.println (guiLauncher + " does not exist. Use -act32/-act64 to restore it.");
      return;
    }
    // Stays true unless -addAliases is given; then it is recomputed per alias from whether its
    // file exists, so otherwise every copy overwrites.
    boolean create = true;
    Alias alias = null;
    for (int i = 0; i < aliases.length; i++) {
      try {
        alias = new Alias((String) aliases[i]);
      } catch (IllegalArgumentException e) {
        System.err.println("Wrong alias definition: '" + aliases[i] + "': " + e.getMessage());
        exitcode_ = 1;
        return ;
      }
      if (addAliases_) {
        if (alias.file.exists())
          create = false;
        else
          create = true;
      }
      if (create) {
        System.err.println("creating alias for ::=> " + alias.name);
        if (!alias.inStandardDir) {
          if (!prepareNonStandardDir(alias)) {
            exitcode_ = 1 ;
            return;
          }
        }
        if (alias.isGui) {
          try {
            activateUtils.copyFile(guiLauncher, alias.file.getAbsolutePath());
          } catch (IOException e) {
            System.err.println(e.getMessage());
            exitcode_ = 1;
            return ;
          }
        } else {
          try {
            activateUtils.copyFile(consoleLauncher, alias.file.getAbsolutePath());
          } catch (IOException e) {
            System.err.println(e.getMessage());
            exitcode_ = 1;
            return ;
          }
        }
      }
    }
  }
  
  /**
   * Each alias becomes a hard link to bin/SIUJava. An existing alias file is deleted first because
   * createLink fails on an existing target. If that delete fails, the alias is skipped and the
   * loop goes on.
   */
  private void createUnixAliases(Object[] aliases) 
   {
    File binary = new File(BinRoot_, "SIUJava");
    if (!binary.exists()) {
      exitcode_ = 1;
      System.err.println(binary + " does not exist. Use -act32/-act64 to restore it.");
      return;
    }
  
    Alias alias = null;
    for (int i = 0; i < aliases.length; i++)
    {
      try {
        alias = new Alias((String) aliases[i]);
      } catch (IllegalArgumentException e) {
        System.err.println("Wrong alias definition: '" + aliases[i] + "': " + e.getMessage());
        exitcode_ = 1;
        return;
      }

      if (alias.file.exists()) {
        if (addAliases_) {
          continue;
        }

        if (!alias.file.delete()) {
          System.err.println("Could not delete existing alias for " + alias + " ('" + alias.file.getAbsolutePath() + "')");
          continue;
        }
      }
      System.err.println("creating alias for ::=> " + alias.name);
      if (!alias.inStandardDir) {
        if (!prepareNonStandardDir(alias)) {
          exitcode_ = 1 ;
          return;
        }
      }

      try {
          Files.createLink(alias.file.toPath(), binary.toPath());
          exitcode_ = 0;
          
          // A hard link shares the launcher's inode, so this sets the execute bit on bin/SIUJava
          // as well.
          alias.file.setExecutable(true);
      } catch (UnsupportedOperationException ex) {
          System.err.println("Creating hard links is not supported: " + ex.getMessage());
          exitcode_ = 1;
          return;
      } catch (IOException ex) {
          System.err.println("Could not create alias for " + alias.name + ": " + ex.getMessage());
          exitcode_ = 1;
          return;
      }
    }
  }
  
  /**
   * For an alias outside bin, creates its directory. In the parent of that directory it then adds
   * a symbolic link to each file of NON_STANDARD_DIR_LINKS that exists in the root, skipping links
   * already present. Example: alias dir "tools/bin" gives links tools/siu_install.ini,
   * tools/SIU.ini and tools/lib/cmdaliases.ini. Returns false on the first failure.
   */
  private boolean prepareNonStandardDir(Alias alias) {
    if (alias.inStandardDir) {
      return true;
    }
    File dir = alias.file.getParentFile();
    if (!dir.exists()) {
      if (!dir.mkdirs()) {
        System.err.println("Could not create parent dir '" + dir.getAbsolutePath() + "' for alias " + alias);
        return false;
      }
    }
    for (String linkName : NON_STANDARD_DIR_LINKS) {
      File link = new File(UsageRoot_, linkName);
      if (link.exists()) {
        File linkTo = new File(dir.getParentFile(), linkName);
        if (linkTo.exists()) {
          continue; // link exists, OK
        }
        // For the lib/cmdaliases.ini entry this is a lib directory, which may need creating; for
        // the others it is dir's parent, which mkdirs above already made.
        File linkToDir = linkTo.getParentFile();
        try {
          if (linkToDir.exists()) {
            if (!linkToDir.isDirectory()) {
              System.err.println("Parent for link " + linkTo + " in non-standard dir '" + linkToDir + "' is not a directory");
              return false;
            }
          } else if (!linkToDir.mkdirs()) {
            System.err.println("Could not create parent dir for link " + linkTo + " in non-standard dir '" + linkToDir + "'");
            return false;
          }

          Files.createSymbolicLink(linkTo.toPath(), link.toPath());
          System.err.println("Created link " + linkTo + " in non-standard dir '" + linkToDir + "'");
        } catch (UnsupportedOperationException ex) {
          System.err.println("Creating symbolic links is not supported: " + ex.getMessage());
          return false;
        } catch (IOException ex) {
          System.err.println("Could not create link " + linkTo + " in non-standard dir '" + linkToDir + "': " + ex.getMessage());
          return false;
        }
      }
    }
    return true;
  }
  

  /**
   * Parsed from one alias entry of whitespace-separated tokens: the name, an optional type, and an
   * optional directory relative to the root. Example: on Windows, "foo gui sub/bin" gives isGui
   * true and the file <root>/sub/bin/foo.exe, while "foo" gives <bin>/foo.exe as a console alias.
   */
  public class Alias {
    public String name = null;
    public File file = null;
    public boolean inStandardDir = true;
    public boolean isGui = false;

    @Override
    public String toString() {
      return name;
    }

    public Alias(String rule) {
      String parts[] = rule.trim().split("[ \t]+");
      this.name = parts[0];
      if (parts.length > 1) {
        // Only "gui", in any case, marks a windowed alias; any other second token means console.
        isGui = parts[1].toLowerCase().equals("gui");
      }
      // Any third token, whatever its value, moves the alias out of bin.
      inStandardDir = !(parts.length >= 3);
      this.file = new File(inStandardDir
        ? BinRoot_
        : UsageRoot_ + FS + parts[2], name + (platform.isWindows() ? ".exe" : ""));
      try {
        String canonicalPath = file.getCanonicalPath();
        // Rejects targets whose canonical path does not start with the root's, e.g. directory
        // "../other"; callers catch the IllegalArgumentException and stop creating aliases.
        if (!canonicalPath.startsWith(new File(UsageRoot_).getCanonicalPath())) {
          throw new IllegalArgumentException("Wrong target dir '" + file.getAbsolutePath() + "'");
        }
      } catch (IOException ex) {
        throw new IllegalArgumentException("Could not determine canonical path for '" + file.getAbsolutePath() + "': " + ex.getMessage(), ex);
      }
    }
  }
}
