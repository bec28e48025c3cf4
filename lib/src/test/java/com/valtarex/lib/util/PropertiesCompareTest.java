/*
 * Writes two property files with known differences, runs PropertiesCompare on them and captures
 * what it prints. It then checks that the last printed line is the total count of differing and
 * missing keys.
 */
package com.valtarex.lib.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesCompareTest {

    @Test
    void countsMissingAndDifferentKeys(@TempDir Path dir) throws Exception {
        Path first = Files.writeString(dir.resolve("first.properties"), "a=x\nb=y\nc=z\nd=w\n");
        Path second = Files.writeString(dir.resolve("second.properties"), "a=x\nb=q\ne=v\nf=u\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // The comparison prints to System.out, so output is captured in memory and the original
        // stream is put back in finally.
        System.setOut(new PrintStream(out, true));
        try {
            new PropertiesCompare(first.toString(), second.toString(), true, true, true, true).performCompare();
        } finally {
            System.setOut(saved);
        }
        // b differs, c and d are missing in the second file, e and f in the first
        String[] lines = out.toString().trim().split("\\R");
        // Counts one differing key (b), plus c and d missing from the second file and e and f
        // missing from the first: 1 + 2 + 2 = 5.
        assertEquals("5", lines[lines.length - 1].trim());
    }
}
