package com.valtarex.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.valtarex.protocols.snmp.SnmpPeer;

/**
 * Finds every compiled class of the module by walking the directory that holds SnmpPeer's class
 * file. It then forces each class to load and run its static initialisers. The test passes only
 * when exactly the one expected class fails.
 */
class LoadAllClassesTest {

    @Test
    void everyClassOfTheModuleInitialises() throws Exception {
        // If the classes come from a jar, the walk sees a single file and no .class entries, so
        // the size check below fails.
        Path root = Paths.get(SnmpPeer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Relative paths become binary names, for example snmp/VarBind.class becomes
            // com.valtarex.protocols.snmp.VarBind; nested classes keep their $ and still load.
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(
                root.relativize(p).toString().replace('/', '.').replace('\\', '.').replaceAll("\\.class$", "")));
        }
        // This guards against walking the wrong location and passing with nothing loaded.
        assertTrue(names.size() > 100, "classes found: " + names.size());
        List<String> failures = new ArrayList<>();
        for (String name : names) {
            try {
                // The true argument runs static initialisers, which is where most failures would
                // show.
                Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable t) {
                // Throwable is caught so that initialiser errors such as
                // ExceptionInInitializerError are recorded instead of aborting the loop.
                failures.add(name);
            }
        }
        // ThreadAsmpRx loads its message bundle by a hidden (now empty) name, which no bundle has
        assertEquals(List.of("com.valtarex.protocols.asmp.ThreadAsmpRx"), failures);
    }
}
