/*
 * Holds one capability read from a schema: its short code, its longer descriptive name and the
 * names of the objects listed under it. The object list starts empty and is returned directly, so
 * callers add to it in place, while the setter replaces it.
 */
package de.weltenia.schemagen.tools.express;

import java.util.ArrayList;
import java.util.List;

public class ExpCapability
{
   private List<String> expObjects = new ArrayList<String>();
   private String capabilityShortName;
   private String capabilityLongName;
   
   public List<String> getExpObjects()
   {
      return expObjects;
   }
   
   public void setExpObjects(List<String> expObjects)
   {
      this.expObjects = expObjects;
   }
   
   public String getCapabilityShortName()
   {
      return capabilityShortName;
   }
   
   public void setCapabilityShortName(String capabilityShortName)
   {
      this.capabilityShortName = capabilityShortName;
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
