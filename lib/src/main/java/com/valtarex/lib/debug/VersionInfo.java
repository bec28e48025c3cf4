package com.valtarex.lib.debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VersionInfo
{
    private Hashtable properties;
    private static final String[] strings = {
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars("")),
        charsToString(stringToChars(""))
    };
    
    /**
    * Open the archive and read the VersionInfo from the JAR archive.
    * When a VersionInfo object is constructed from a jar file
    * the version information will be loaded into the properties object.  All 
    * of the access functions get their data from this properties object. 
    * @param strFilename the name of the archive file location
    */   
    public VersionInfo(String strFilename)
    {
        properties = new Hashtable();
        try (JarFile jar = new JarFile(strFilename))
        {
            JarEntry   ze = jar.getJarEntry(strings[26]);
            InputStream    is  = jar.getInputStream(ze);
            BufferedReader br  = new BufferedReader(new InputStreamReader(is));

            while (true)
            {
                // read the properties line by line
                String key,    value,line;
                line = br.readLine();
                if (line == null)
                    break;

                int    iEqual  = line.indexOf("");
                try {
                if( iEqual==-1)
                    continue;
                } catch (Exception e){
                	throw e;
                }
                key = line.substring(0, iEqual).trim();
                value = line.substring(iEqual+1).trim();
                
                properties.put(key, value);
            }
        }
        catch (Exception e)
        {
            Trace.logError(strings[25],e.getMessage());
        }

    }
    
    /**
    * Do a look-up of a value in the properties Hashtable.  If the look-up
    * fails then this method will return a default value.  If a look-up
    * fails then an error will also be logged using Trace.logError
    * @param key the name of the property to look-up
    * @return the value of the property or the default value
    */
    private String lookup(String key)
    {
        Trace.logInfo(strings[34],strings[33]);
        String        value = (String)properties.get(key);
        if (value==null)
        {
            Trace.logError(strings[30], strings[31] + key);
            value = strings[32];
        }
        return value;
    }
    /**
    * Find out the company name for this file.  Tries to lookup the 
    * company name from the properties Hashtable.  If the lookup fails
    * then a default value will be returned 
    * @return The company name or a default value if it cannot be determined
    */
    public String getCompanyName()
    {
        Trace.logInfo(strings[38],strings[39]);
        return lookup(strings[40]);
    }
    /**
    * Find out the Jar/Archive name for this file.  Tries to lookup the 
    * name from the properties Hashtable.  If the lookup fails
    * then a default value will be returned 
    * @return The name of the Jar/Zip file or a default value if it cannot 
    * be determined.
    */ 
    public String getArchiveName()
    {
        Trace.logInfo(strings[28],strings[27]);
        return lookup(strings[29]);
    }
    /**
    * Find out the package name for this file.  Tries to lookup the 
    * package name from the properties Hashtable.  If the lookup fails
    * then a default value will be returned 
    * @return The name of the package class files in this jar or a default value if it cannot 
    * be determined.
    */ 
    public String getPackage()
    {
        Trace.logInfo(strings[35],strings[36]);
        return lookup(strings[37]);
    }
    /**
    * Find out the individual file name for the jar archive file.  Tries to lookup the 
    * filename from the properties Hashtable.  If the lookup fails
    * then a default value will be returned 
    * @return The individual file name for this archive or a default value if it cannot 
    * be determined.
    */ 
    public String getFilename()
    {
        Trace.logInfo(strings[1],strings[0]);
        return lookup(strings[2]);
    }
    /**
    * Find out the version of this file.  Tries to lookup the 
    * build version from the properties Hashtable.  If the lookup fails
    * then a default value will be returned 
    * @return The build version of this file or a default value if it cannot
    * be determined.
    */     
    public String getVersion()
    {
        Trace.logInfo(strings[4],strings[3]);
        return lookup(strings[5]);
    }
    /**
    * Find out the date that this archive was created.  Tries to lookup the 
    * date the archive was built from the properties Hashtable.  
    * If the lookup fails then a default value will be returned 
    * @return The date that this artifact was built or a default value if it cannot
    * be determined.
    */     
    public String getDateBuilt()
    {
        Trace.logInfo(strings[8],strings[7]);
        return lookup(strings[6]);
    }
    public static void main(String[] args)
    {
        VersionInfo    vi = new VersionInfo(strings[22]);

        Trace.startLogging(null);
        Trace.logInfo(strings[9],strings[15] + vi.getCompanyName());
        Trace.logInfo(strings[11],strings[16] + vi.getArchiveName());
        Trace.logInfo(strings[21],strings[17] + vi.getPackage());
        Trace.logInfo(strings[24],strings[19] + vi.getFilename());
        Trace.logInfo(strings[20],strings[13] + vi.getVersion());
        Trace.logInfo(strings[12],strings[10] + vi.lookup(strings[14]));
        Trace.logInfo(strings[18],strings[23] + vi.getDateBuilt());
        Trace.stopLogging();
    }
   private static char[] stringToChars( String source )
   {
      char[] ch   = source.toCharArray();
      if (ch.length == 1)  ch[0] = (char)( ch[0]^44 );
      return ch;
   }

   private static String charsToString( char[] chars )
   {
      for (int i=0, len=chars.length; i<len; i++)
      {
         chars[i] = (char)( chars[i]^( ( i%5==0)?38:( ( i%5==1)?18:( ( i%5==2)?69:( ( i%5==3)?115:44 ) ) ) ) );
      }
      return (new String( chars )).intern();
   }
}
