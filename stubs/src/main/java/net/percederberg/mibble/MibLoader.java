// Stand-in for the Mibble MIB parser API (net.percederberg.mibble) that MibbleLoader calls,
// over jsmiparser (org.jsmiparser:jsmiparser-api), which does the parsing.
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/**
 * Loads MIB files. The modules a file imports are looked up as files named after the module (bare or
 * with .mib, .txt or .my) in the file's own directory, the directories added, then the resource
 * directories added, and parsed with it.
 */
public class MibLoader {

    private static final String[] EXTENSIONS = { "", ".mib", ".txt", ".my" };

    private final List<File> dirs = new ArrayList<>();
    private final List<String> resourceDirs = new ArrayList<>();

    public void addDir(File dir) {
        dirs.add(dir);
    }

    public void addResourceDir(String dir) {
        resourceDirs.add(dir);
    }

    /** @return the module defined in the file */
    public Mib load(File file) throws IOException, MibLoaderException {
        URI uri = file.getAbsoluteFile().toURI();
        List<URL> urls = new ArrayList<>();
        urls.add(uri.toURL());
        while (true) {
            List<ProblemEvent> problems = new ArrayList<>();
            SmiDefaultParser parser = new SmiDefaultParser(new AbstractProblemEventHandler() {
                @Override
                public void handle(ProblemEvent event) {
                    super.handle(event);
                    // Only errors and worse are kept, so the log and the error count hold no
                    // warnings, unlike Mibble's MibLoaderLog, which records warnings as well.
                    if (event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0) {
                        problems.add(event);
                    }
                }
            });
            parser.getFileParserPhase().setInputUrls(urls);
            SmiMib smi = parser.parse();
            int count = urls.size();
            for (SmiModule module : smi.getModules()) {
                for (SmiImports imports : module.getImports()) {
                    String name = imports.getModuleToken().getId();
                    URL found = smi.findModule(name) == null ? find(name, file.getAbsoluteFile().getParentFile()) : null;
                    if (found != null && !urls.contains(found)) {
                        urls.add(found);
                    }
                }
            }
            if (urls.size() > count) {
                continue;
            }
            if (!problems.isEmpty()) {
                throw new MibLoaderException(problems.size() + " error(s) in " + file, new MibLoaderLog(problems));
            }
            for (SmiModule module : smi.getModules()) {
                // jsmiparser writes the source as file:// and the path
                if (module.getIdToken().getLocation() != null
                        && uri.getRawPath().equals(URI.create(module.getIdToken().getLocation().getSource()).getRawPath())) {
                    return new Mib(module);
                }
            }
            throw new MibLoaderException("no module in " + file, new MibLoaderLog(problems));
        }
    }

    private URL find(String module, File ownDir) throws IOException {
        List<File> searched = new ArrayList<>();
        searched.add(ownDir);
        searched.addAll(dirs);
        for (File dir : searched) {
            for (String extension : EXTENSIONS) {
                File candidate = new File(dir, module + extension);
                if (candidate.isFile()) {
                    return candidate.getAbsoluteFile().toURI().toURL();
                }
            }
        }
        ClassLoader classLoader = MibLoader.class.getClassLoader();
        for (String dir : resourceDirs) {
            String prefix = dir.startsWith("/") ? dir.substring(1) : dir;
            if (prefix.length() > 0 && !prefix.endsWith("/")) {
                prefix += "/";
            }
            for (String extension : EXTENSIONS) {
                URL candidate = classLoader.getResource(prefix + module + extension);
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }
}
