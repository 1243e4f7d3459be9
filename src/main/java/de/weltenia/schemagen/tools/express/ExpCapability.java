package de.weltenia.schemagen.tools.express;

import java.util.ArrayList;
import java.util.List;

/**
 * One "(*:Name ...*)" capability marker: the short name after "(*:", the long name from the words
 * that follow, and the names of entities declared after it.
 */
public class ExpCapability
{
   private List<String> expObjects = new ArrayList<String>();
   private String cabalityShortName;
   private String capabilityLongName;
   
   public List<String> getExpObjects()
   {
      return expObjects;
   }
   
   /**
    * Replaces the list itself, so later adds by the reader go into the caller's list.
    */
   public void setExpObjectName(List<String> expObjectName)
   {
      this.expObjects = expObjectName;
   }
   
   public String getCabalityShortName()
   {
      return cabalityShortName;
   }
   
   public void setCabalityShortName(String cabalityShortName)
   {
      this.cabalityShortName = cabalityShortName;
   }
   
   public String getCapabilityLongName()
   {
      return capabilityLongName;
   }
   
   public void setCapabilityLongName(String capabilityLongName)
   {
      this.capabilityLongName = capabilityLongName;
   }
}
