/*
 * Maps the running OS name, and on one OS also os.arch, to the bin subdirectory holding the 32-bit
 * or 64-bit launcher build, and reports whether the OS is Windows. Both getters write the shared
 * archDir_ and return it, and an OS name they do not know ends the process with status 1.
 */
package com.hp.siu.tools.activatesiujava;

public class platform
{
  private static final String osName_ = System.getProperty("os.name");
  private static final boolean isWin_ = System.getProperty("os.name").startsWith("Windows");
  private static String archDir_ = "";
  
  public static String get32BitSIUJavaDir()
  {
    if (osName_.equals("Linux")) {
      archDir_ = "i386";
    } else if (osName_.equals("HP-UX")) {
      String os_arch = System.getProperty("os.arch");
      // Both the hyphen and the underscore spelling of the arch name are accepted.
      if ((os_arch.startsWith("PA-RISC")) || (os_arch.startsWith("PA_RISC"))) {
        archDir_ = "PA_RISC2.0";
      } else if (os_arch.startsWith("IA64")) {
        archDir_ = "IA64N";
      } else {
        String s = "Unknown os.arch value for HP-UX: '" + os_arch + "'";
      }
    } else if ((osName_.equals("SunOS")) || (osName_.equals("Solaris"))) {
      archDir_ = "sparc";
    } else if (osName_.startsWith("Windows")) {
      archDir_ = "i386";
    } else {
      System.err.println("Unknown os : " + osName_);
      System.exit(1);
    } 

    return archDir_;
  }

  public static String get64BitSIUJavaDir()
  {
    if (osName_.equals("Linux")) {
      archDir_ = "amd64";
    } else if (osName_.equals("HP-UX")) {
      String os_arch = System.getProperty("os.arch");
      if ((os_arch.startsWith("PA-RISC")) || (os_arch.startsWith("PA_RISC"))) {
        archDir_ = "PA_RISC2.0W";
      } else if (os_arch.startsWith("IA64")) {
        archDir_ = "IA64W";
      } else {
        String s = "Unknown os.arch value for HP-UX: '" + os_arch + "'";
      }
    } else if ((osName_.equals("SunOS")) || (osName_.equals("Solaris"))) {
      archDir_ = "sparcv9";
    } else if (osName_.startsWith("Windows")) {
      archDir_ = "amd64";
    } else {
      System.err.println("Unknown os : " + osName_);
      System.exit(1);
    } 

    return archDir_;
  }
  
  /*
   * A helper method to test for platform
   */
  public static boolean isWindows()
  {
    return isWin_;
  }
}
