/*
 * When the native library is not loaded, checks that getSpecialFolderPath(0) throws
 * ExceptionRequestFailed; where the library is loaded, assumeFalse skips the test.
 */
package com.valtarex.lib.win32;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import org.junit.jupiter.api.Test;

class Win32LibraryTest {

    @Test
    void folderLookupWithoutNativeLibraryFailsAsDeclared() {
        assumeFalse(Win32Library.isWin32LibLoaded());
        assertThrows(ExceptionRequestFailed.class, () -> new Win32Library().getSpecialFolderPath(0));
    }
}
