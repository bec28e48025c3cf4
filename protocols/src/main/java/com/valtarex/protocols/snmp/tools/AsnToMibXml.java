/*
 * Loads one MIB source file through MibbleLoader, then writes each key of the map from
 * Mib.getAllMibs to its own XML file through MibXmlExporter, and can also write a module file for
 * each exported MIB. main first parses argv, registering reference and resource paths with
 * MibbleLoader before loadMib runs, then loads, dumps the loaded MIBs, and exports. All printed
 * text, option names, file suffixes and module-file lines come from the static encodedStrings
 * table, which is filled by decodeString during class initialisation. writeModuleFile is called
 * once per exported MIB; the first call truncates the module file and later calls append to it.
 */
package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds only static members; state moves between steps through main's local variables and the
 * shared encodedStrings table.
 */
public class AsnToMibXml
{
    /**
     *  Method that prints usage and exits
     * @param  res       The exit value
     */
    private static void exitWithUsage(int res)
    {

        System.out.println();
        System.out.println(encodedStrings[4]);
        System.out.println(encodedStrings[6]);
        // The class's own name is printed between two table entries, so renaming or moving the
        // class changes the usage text.
        System.out.println(
                encodedStrings[0] + AsnToMibXml.class.getName() + " "
                + encodedStrings[3]);
        System.out.println("");
        System.out.println(encodedStrings[1]);
        System.out.println(encodedStrings[7]);
        System.out.println(encodedStrings[2]);
        System.out.println(encodedStrings[5]);
        // System.exit ends the JVM, so callers never get control back; the continue statements
        // after calls to this method in main are not reached.
        System.exit(res);
    }

    /**
     * Returns the string's characters as a new array that decodeString can overwrite in place; a
     * one-character string is first XORed with 0x30, so that character gets masked twice, once
     * here and once with the index-0 mask in decodeString.
     */
    private static char[] toXorChars(String s)
    {
        char[] result=s.toCharArray();if(result.length==1)result[0]^=(char)(0x30);return result;
    }

    /**
     * XORs each character in place with one of five masks chosen by its index modulo 5. For
     * example, index 7 gives 7 % 5 = 2 and uses the case 2 mask, and indexes 4, 9 and 14 use the
     * default branch. XOR is its own inverse, so applying the same masks again restores the input.
     * The caller's array is overwritten.
     */
    private static String decodeString(char[]encostring)
    {
        for (int i=0; i<encostring.length; i++)
        {   char mask;
            switch (i%5)
            {  case 0:
                   mask=(char)(52);break;
               case 1:
                   mask=(char)(113);break;
               case 2:
                   mask=(char)(22);break;
               case 3:
                   mask=(char)(53);break;
                default:
                   mask=(char)(0x30);break;
            }
            encostring[i]=(char)(encostring[i]^mask);
        }
        // intern returns the canonical String instance, but main still compares arguments with
        // equals, so nothing here depends on reference equality.
        return (new String(encostring)).intern();
    }

    /**
     * Evaluated once during class initialisation, before main runs. Entries are addressed by fixed
     * index from exitWithUsage, main and writeModuleFile, so inserting or removing an entry shifts
     * every later index and changes the output.
     */
    private static final String[]encodedStrings=
        {decodeString(toXorChars(    "")),   // 0
         decodeString(toXorChars("")),      // 1
         decodeString(toXorChars("")),       // 2
         decodeString(toXorChars("")),          // 3
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 10
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 20
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 30
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 40
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 50
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),

         decodeString(toXorChars("")),     // 60
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),

         decodeString(toXorChars("")),     // 70
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),

         decodeString(toXorChars("")),     // 80
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),
         decodeString(toXorChars("")),     // 85
        };

    // when nonzero, the argument and export loops stop after their first pass
    public static int stopFlag;
    /**
    * The main program of the class.
    * @param  argv  an array of the command-line arguments.
    */
    public static void main(String[] argv) throws Exception
    {   int stopFlag=AsnToMibXml.stopFlag;
        // Logging is started before the Trace.logInfo call further down in main.
        Trace.startLogging(null);
        String fileName = null;
        String outModFile = null;
        // These flags mark that the next argument is the value of the option just seen; each one
        // is cleared as soon as that value is consumed.
        boolean nextIsOut = false;
        boolean nextIsPath = false;
        boolean nextIsResource = false;
        boolean sawDebug = false;
        // Each argument is matched against the option entries in turn. When stopFlag is zero, a
        // match moves on to the next argument; when it is nonzero, execution falls through to the
        // later checks in the same pass.
        for (int argIndex =0; argIndex<argv.length; argIndex++)
        {    String element=argv[argIndex];
            if (element.equals(encodedStrings[83]))
            {
                // sawDebug is later passed to setExportDescriptions, so this option also controls
                // whether descriptions are exported.
                sawDebug=true;
                System.out.println(encodedStrings[61]);
                if (stopFlag==0)continue;
                // Reached only when stopFlag is nonzero.
                AsnObject.stopFlag++;
            }
            if (element.equals(encodedStrings[63]))
            {
                nextIsOut=true;
                if (stopFlag==0)continue;
            }
            if (element.equals(encodedStrings[84]))
            {
                nextIsPath=true;
                if (stopFlag==0)continue;
            }
            if (element.equals(encodedStrings[69]))
            {
                nextIsResource=true;
                if (stopFlag==0)continue;
            }
            // This option and the one below both print usage and exit with status 0.
            if (element.equals(encodedStrings[75]))
            {
                exitWithUsage(0);
                if (stopFlag==0)continue;
            }
            if (element.equals(encodedStrings[68]))
            {
                exitWithUsage(0);
                if (stopFlag==0)continue;
            }
            if (element.startsWith(""))
            {
                System.out.println(encodedStrings[80]);
                exitWithUsage(1);
                if (stopFlag==0)continue;
            }
            // Splits on the platform path separator. For example, "a:b::c" on Unix gives a, b, an
            // empty piece and c; the empty piece is skipped, so three reference paths are added.
            if (nextIsPath)
            {
                nextIsPath = false;
                String [] paths = element.split(File.pathSeparator);
                for (int i =0; i<paths.length; i++)
                {
                    if (paths[i].length() > 0)
                    {
                        MibbleLoader.addReferencePath(new File(paths[i]));
                        System.out.println(encodedStrings[64] + paths[i]);
                    }
                    if (stopFlag!=0)break;
                }
                if (stopFlag==0)continue;
            }
            // Same splitting as above, but each piece is registered as a resource reference path
            // instead of a file.
            if (nextIsResource)
            {
                nextIsResource = false;
                String [] paths = element.split(File.pathSeparator);
                for (int i =0; i<paths.length; i++)
                {
                    if (paths[i].length() > 0)
                    {
                        MibbleLoader.addResourceReferencePath(paths[i]);
                        System.out.println(encodedStrings[77] + paths[i]);
                    }
                    if (stopFlag!=0)break;
                }
                if (stopFlag==0)continue;
            }
            if (nextIsOut)
            {
                nextIsOut = false;
                // Giving the output option twice prints a message and exits with status 1.
                if (outModFile != null)
                {
                    System.out.println(encodedStrings[66]);
                    exitWithUsage(1);
                }
                outModFile = element;
                if (stopFlag==0)continue;
            }
            // Any argument not consumed as an option or option value becomes the input file; a
            // second one exits with status 1.
            if (fileName != null)
            {
                System.out.println(encodedStrings[71]);
                exitWithUsage(1);
            }
            fileName = element;
            continue;
        }
        // Exits with status 1 when no input file was given.
        if (fileName == null)
        {
            System.out.println(encodedStrings[82]);
            exitWithUsage(1);
        }
        // The printed load time, in milliseconds, covers only the loadMib call.
        long startLoadTime = System.currentTimeMillis();
        System.out.println(encodedStrings[79] + fileName);
        MibbleLoader.loadMib(new File(fileName), true);
        long endLoadTime = System.currentTimeMillis();
        System.out.println(encodedStrings[67] +
                (endLoadTime - startLoadTime) + encodedStrings[65]);
        Mib.dumpLoadedMibs(true);

        /* Get all loaded mibs, keyed by the name to export */
        Map mibs = Mib.getAllMibs();

        // Logs the whole map through its string form.
        Trace.logInfo(encodedStrings[73],
                encodedStrings[72] + mibs);

        MibXmlExporter e = new MibXmlExporter();

        e.setExportDescriptions(sawDebug);

        String objectToExport = null;
        // False on the first module-file write so that the file is truncated, and set to true
        // afterwards so later MIBs are appended.
        boolean appendModule = false;
        long startExportTime = System.currentTimeMillis();

        for (Iterator itr = mibs.keySet().iterator(); itr.hasNext();)
        {
            // Keys come from a raw Map and are cast to String; a non-String key would throw
            // ClassCastException here.
            objectToExport = (String)itr.next();

            System.out.println(encodedStrings[70] + objectToExport +
                    encodedStrings[74]);

            // The XML file name is the key plus suffix entry 85, a relative path resolved against
            // the working directory.
            FileOutputStream fos =
                    new FileOutputStream(objectToExport + encodedStrings[85]);
            e.export(objectToExport, fos);
            fos.close();

            if (outModFile != null)
            {
                System.out.println(encodedStrings[81] + outModFile);
                // The definition file name passed on is the key plus entry 78, which is a
                // different suffix from the XML output above.
                writeModuleFile(outModFile, objectToExport +
                        encodedStrings[78], appendModule);
                appendModule = true;
            }
            if (stopFlag!=0)break;
        }
        // The export time covers every iteration, including the module-file writes.
        long endExportTime = System.currentTimeMillis();
        System.out.println(encodedStrings[76] +
                (endExportTime - startExportTime) + encodedStrings[62]);

    }

    /**
     * Takes a dotted module name, the definition file name to reference in the output, and whether
     * to append to an existing file.
     */
    private static void writeModuleFile(String module, String mibDefFile, boolean append)
    throws IOException
    {
        // For example, "com.x.Foo" becomes "com/x/Foo" plus suffix entry 60 on Unix.
        String fileName = module.replace('.', File.separatorChar)
                + encodedStrings[60];
        String dir = null;
        // Splits at the last dot. "com.x.Foo" gives dir "com.x" and module "Foo"; a name without a
        // dot leaves dir null and module unchanged.
        int idx = module.lastIndexOf('.');
        if (idx != -1)
        {
            dir = module.substring(0, idx);
            module = module.substring(idx+1);
        }
        File file = new File("" + File.separator + fileName);
        File fileDir = file.getParentFile();
        // Creates any missing parent directories; the boolean result is ignored.
        fileDir.mkdirs();
        // With append set to true, the new text is added after whatever the file already holds.
        FileOutputStream fos = new FileOutputStream(file, append);
        PrintWriter pw = new PrintWriter(fos);
        pw.println(encodedStrings[15]);
        // getName gives only the last path segment, including the suffix.
        pw.println(encodedStrings[47] + file.getName());
        pw.println(encodedStrings[30]);
        pw.println(encodedStrings[20]);
        pw.println(encodedStrings[56]);
        pw.println(encodedStrings[58]);
        pw.println(encodedStrings[31]);
        // This line is written only when the module name contained a dot.
        if (dir != null)
        {
            pw.println(encodedStrings[32] + dir + "");
        }
        pw.println("");
        pw.println(encodedStrings[33]);
        pw.println("");
        pw.println(encodedStrings[9]);
        pw.println(encodedStrings[36]);
        pw.println("");
        pw.println(encodedStrings[23]);
        pw.println(encodedStrings[21]);
        pw.println(encodedStrings[18]
                + mibDefFile + encodedStrings[45]);
        pw.println(encodedStrings[40]);
        pw.println(encodedStrings[26]);
        pw.println(encodedStrings[12]);
        pw.println(encodedStrings[44]);
        pw.println(encodedStrings[35]);
        pw.println("");
        // From here on, the module's simple name and mibDefFile are spliced between fixed template
        // entries.
        pw.println(encodedStrings[48] + module);
        pw.println("");
        pw.println("");
        pw.println(encodedStrings[46]);
        pw.println(encodedStrings[16]);
        pw.println(encodedStrings[43]);
        pw.println(encodedStrings[29]);
        pw.println(encodedStrings[59]);
        pw.println(encodedStrings[14]);
        pw.println(encodedStrings[8]);
        pw.println(encodedStrings[17] + module +
                encodedStrings[22] + mibDefFile +
                encodedStrings[49]);
        pw.println(encodedStrings[51] + module +
                encodedStrings[24] + mibDefFile +
                encodedStrings[55]);
        pw.println(encodedStrings[41]);
        pw.println(encodedStrings[54] + module +
                encodedStrings[28] + mibDefFile +
                encodedStrings[39]);
        pw.println(encodedStrings[10]);
        pw.println(encodedStrings[50]);
        pw.println(encodedStrings[53]);
        pw.println(encodedStrings[11] + module +
                encodedStrings[37] + mibDefFile +
                encodedStrings[19]);
        pw.println(encodedStrings[52]);
        pw.println(encodedStrings[42]);
        pw.println(encodedStrings[25]);
        pw.println(encodedStrings[57] + module +
                encodedStrings[13] + mibDefFile +
                encodedStrings[27]);
        pw.println(encodedStrings[34]);
        pw.println(encodedStrings[38]);
        pw.println("");
        // PrintWriter buffers its output, so the flush is needed before the stream is closed, or
        // buffered text may never reach the file.
        pw.flush();
        fos.close();
    }
}
