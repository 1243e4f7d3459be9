/*
 * Builds a one-line banner from the package's implementation title and version, falls back to
 * fixed texts when either is absent, and prints it to standard output.
 */
package de.weltenia.schemagen.tools;

public class VersionUtil {
  
  public static String getVersion(){
    
    // Null when the package carries no implementation version entry.
    String implVersion = VersionUtil.class.getPackage().getImplementationVersion();
    
    if(implVersion != null){
      return "version: " + implVersion;
    } else {
      return "private version";
    }
  }
  
  public static void showApplicationInfo(){
    String version = getVersion();
    
    String title = VersionUtil.class.getPackage().getImplementationTitle();
    if(title == null){
      title = "sgentools " ;
    }
    System.out.println(title + " WelteNia AG " + version);
  }
}
