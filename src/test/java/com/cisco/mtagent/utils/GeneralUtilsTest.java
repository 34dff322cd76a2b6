/*
 * Checks GeneralUtils helpers against fixed inputs: file reading and copying, jar access,
 * stack-trace trimming, checksums and context ids, runtime facts, file watching, and a sleep that
 * a shutdown cuts short. The shared Controller's shutdown flag is reset in finally so other tests
 * are not affected.
 */
package com.cisco.mtagent.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.core.AgentPicoContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneralUtilsTest {

    private final GeneralUtils generalUtils = AgentPicoContainer.getInstance(GeneralUtils.class);

    /**
     * Fake frames in which the MethodEntryAndExit.methodExitControl frame is the marker; handler
     * traces start below it.
     */
    private final StackTraceElement[] frames = {
            new StackTraceElement("a.Top", "x", "Top.java", 1),
            new StackTraceElement("com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit", "methodExitControl", "M.java", 2),
            new StackTraceElement("b.Below", "y", "Below.java", 30),
            new StackTraceElement("c.Bottom", "z", "Bottom.java", 400) };

    @TempDir
    Path dir;

    @Test
    void readsCopiesAndOpensFiles() throws Exception {
        String file = dir.resolve("a.txt").toString();
        Files.writeString(Path.of(file), "one\ntwo\n");
        assertEquals("one\ntwo\n", generalUtils.readFromFile(file));
        assertEquals(List.of("one", "two"), generalUtils.readLinesFromFile(file));
        generalUtils.copyFile(file, dir.resolve("b.txt").toString());
        assertEquals("one\ntwo\n", Files.readString(dir.resolve("b.txt")));
        // A backslash before a drive letter is removed; a path without a drive keeps its leading
        // backslash.
        assertEquals("C:\\dir\\f.txt", generalUtils.pathsGetMethodWithWindowsCheck("\\C:\\dir\\f.txt").toString());
        assertEquals("\\dir\\f.txt", generalUtils.pathsGetMethodWithWindowsCheck("\\dir\\f.txt").toString());

        File jar = dir.resolve("x.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("inside.txt"));
        }
        String url = jar.toURI().toURL().toString();
        assertNotNull(generalUtils.getJarFromURL(url).getEntry("inside.txt"));
        assertEquals("jar:" + url + "!/", generalUtils.getJarURL(url).toString());
    }

    @Test
    void stackTracesStartBelowTheMatchingFrame() {
        String below = frames[2] + "\n" + frames[3] + "\n";
        assertEquals(below, generalUtils.stackTraceToStringMethodHandler(frames, true));
        // The class is matched by part of its name, and "*" matches any method. Output starts
        // below the matched frame, so only frames[3] remains.
        assertEquals(frames[3] + "\n", generalUtils.stackTraceToString(frames, "Below", "*"));
        // If the method does not match, nothing is returned.
        assertEquals("", generalUtils.stackTraceToString(frames, "Below", "other"));
        // This form puts "<br>" before each frame and adds no trailing newline.
        assertEquals("<br>" + frames[3], generalUtils.stackTraceToString(frames, "b.Below"));
        assertEquals(frames[0] + "\n" + frames[1] + "\n" + below, generalUtils.stackTraceToString(frames));
        StackTraceElement[] callback = { frames[0], new StackTraceElement("x.MethodEntryAndExit", "methodCallback", "M.java", 5), frames[3] };
        // With no name match, a methodCallback frame serves as the marker, and output starts below
        // it.
        assertEquals(frames[3] + "\n", generalUtils.stackTraceToString(callback, "NoSuch", "none"));
        String live = generalUtils.stackTraceToString(GeneralUtilsTest.class.getName(), "stackTracesStartBelowTheMatchingFrame");
        // The live trace of this method is not empty and leaves out GeneralUtils's own frames.
        assertFalse(live.isEmpty() || live.contains("GeneralUtils"));

        Exception e = new Exception("boom");
        assertTrue(generalUtils.getStackTrace(e).contains("boom"));
        generalUtils.eraseStackTrace(e);
        assertEquals(0, e.getStackTrace().length);
    }

    @Test
    void idsAndChecksums() throws Exception {
        // The checksum of "abc" is 891568578. It shows up again, after a colon, as the argument
        // part of context ids.
        assertEquals(891568578L, generalUtils.calculateChecksum("abc".getBytes()));
        String sha1 = "a9993e364706816aba3e25717850c26c9cd0d89d";
        assertEquals(sha1, generalUtils.calculateSha1(new ByteArrayInputStream("abc".getBytes())));
        Files.writeString(dir.resolve("abc"), "abc");
        assertEquals(sha1, generalUtils.calculateSha1(dir.resolve("abc").toString()));
        assertEquals(":891568578", generalUtils.getArgsContextId(new String[] { "abc" }));
        // The stack id depends on the class named; null gives a different id from "b.Below" for
        // the same frames.
        assertEquals("0:400:1:9:9:", generalUtils.getStackId("b.Below", frames));
        assertEquals("0:433:4:6:9:", generalUtils.getStackId(null, frames));
        // A context id is the stack id followed by the argument id.
        assertEquals("0:400:1:9:9::891568578", generalUtils.getCurrentContextId(new String[] { "abc" }, "b", frames));
        assertTrue(generalUtils.getCurrentContextId(new String[] { "abc" }).matches("0:\\d+:\\d+:\\d+:\\d+::891568578"));
    }

    @Test
    void runtimeFacts() {
        assertEquals(String.valueOf(ProcessHandle.current().pid()), generalUtils.getPid());
        // The test JVM has to be started with an --add-opens option for this to hold.
        assertTrue(generalUtils.getRuntimeOptionsString().contains("--add-opens"));
        System.setProperty("j15.name", "v");
        assertEquals(List.of("j15.name"), generalUtils.getPropertiesStartWith("j15."));
        System.clearProperty("j15.name");
        assertTrue(generalUtils.getEnvVariablesStartWith("PAT").contains("PATH"));
        ClassLoader loader = GeneralUtils.class.getClassLoader();
        assertTrue(generalUtils.isClassLoaded(loader, GeneralUtils.class.getName()));
        assertFalse(generalUtils.isClassLoaded(loader, "com.cisco.NeverLoaded"));
        // Tab, newline and é are dropped, leaving only printable ASCII.
        assertEquals("abc", generalUtils.removeNonAscii("a\tb\u00e9\nc"));
    }

    @Test
    void watchesFileAndSleepsUntilShutdown() throws Exception {
        File file = dir.resolve("watched").toFile();
        Map<Boolean, Boolean> calls = new ConcurrentHashMap<>();
        // Polls every 50 ms. The first callback has initial true and sees no file; the call after
        // the file is created has initial false.
        generalUtils.watchFile("j16", file, 50, false, (f, initial) -> calls.put(initial, f.exists()));
        waitFor(() -> calls.containsKey(true));
        assertFalse(calls.get(true));
        file.createNewFile();
        waitFor(() -> calls.containsKey(false));
        assertTrue(calls.get(false));

        long start = System.currentTimeMillis();
        // Returns false when the full sleep passes without shutdown; the 1000 ms bound leaves room
        // for timing slack.
        assertFalse(generalUtils.sleepShutdownBreak(1500));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        Controller.getController().setShutdown(true);
        try {
            start = System.currentTimeMillis();
            // With shutdown set, the sleep returns true well before 5000 ms, and the watcher
            // thread ends.
            assertTrue(generalUtils.sleepShutdownBreak(5000));
            assertTrue(System.currentTimeMillis() - start < 1000);
            waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().endsWith("File-Watch-j16")));
        } finally {
            Controller.getController().setShutdown(false);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then asserts the condition once more so
     * a timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
