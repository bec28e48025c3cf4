/*
 * Finds every .class file under the location that Trace was loaded from and turns each path into a
 * class name. It then loads and initialises each class, collecting failures instead of stopping at
 * the first one. The final assertion lists every class whose static initialisation threw.
 */
package com.valtarex.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.valtarex.lib.debug.Trace;

class LoadAllClassesTest {

    @Test
    void everyClassOfTheModuleInitialises() throws Exception {
        Path root = Paths.get(Trace.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Both separators are replaced, so com/valtarex/lib/util/BlockingQueue.class becomes
            // com.valtarex.lib.util.BlockingQueue on any platform.
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> names.add(
                root.relativize(p).toString().replace('/', '.').replace('\\', '.').replaceAll("\\.class$", "")));
        }
        // Guards against walking a wrong or empty location and passing with nothing checked.
        assertTrue(names.size() > 30, "classes found: " + names.size());
        List<String> failures = new ArrayList<>();
        for (String name : names) {
            try {
                // Passing true runs static initialisers; Throwable is caught so that errors such
                // as ExceptionInInitializerError are recorded too.
                Class.forName(name, true, getClass().getClassLoader());
            } catch (Throwable t) {
                failures.add(name + ": " + t);
            }
        }
        assertEquals(List.of(), failures);
    }
}
