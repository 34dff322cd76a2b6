/*
 * Starts a child JVM with the packaged agent jar, named by the agent.jar system property, and the
 * path to agent.yaml as the agent argument. The JVM runs java -version, and the test checks its
 * combined output. Each run writes the agent file and one tenant t, with one instrumentation rule,
 * into a fresh temporary folder. One test checks that configuration finishes and a log is written.
 * The other compiles a small second agent and checks that the agent loads it with its properties,
 * skips an entry whose condition fails, and reports an error for a missing jar.
 */
package com.cisco.mtagent.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the packaged agent as the JVM does, with -javaagent, in front of java -version.
 */
class MTAgentIT {

    /**
     * A new folder for each test holds the config, the tenants tree and the logs/ folder the agent
     * writes into.
     */
    @TempDir
    Path dir;

    private String runWithAgent(String agentConfig) throws Exception {
        Files.writeString(dir.resolve("agent.yaml"), agentConfig);
        // The tenant folder name t is what the run later reports as "for tenant t".
        Files.createDirectories(dir.resolve("tenants/t"));
        Files.writeString(dir.resolve("tenants/t/tenant.yaml"),
                "tenant-instrumentation:\n  - {id: it-1, class: a.B, method: m, handler: H}\n");
        // Uses the same JDK as the test through java.home. The text after "=" in -javaagent is
        // handed to the agent as its argument.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-javaagent:" + System.getProperty("agent.jar") + "=" + dir.resolve("agent.yaml"), "-version")
                .redirectErrorStream(true).start();
        // java -version prints to stderr, which redirectErrorStream folds into stdout. Reading all
        // of it before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // Exit code 0 is required even when configuration fails, as the missing-jar case shows.
        // The output is the failure message.
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("version \""), output);
        return output;
    }

    @Test
    void startsAndConfiguresTheAgent() throws Exception {
        String output = runWithAgent("agent-misc-settings: {version: '7.7'}\n");
        assertTrue(output.contains("Multi Tenant Agent Version found is 7.7"), output);
        assertTrue(output.contains("for tenant t"), output);
        assertTrue(output.contains("Done configuring the Multi Tenant Agent"), output);
        // The log lands in logs/agent.log under the config folder, and it records the tenant
        // rule's id.
        assertTrue(Files.readString(dir.resolve("logs/agent.log")).contains("id: it-1"));
    }

    @Test
    void loadsAnotherJavaAgent() throws Exception {
        Path source = dir.resolve("SmallAgent.java");
        Files.writeString(source, "public class SmallAgent { public static void premain(String args, "
                + "java.lang.instrument.Instrumentation inst) { System.out.println(\"SmallAgent started with \""
                + " + System.getProperty(\"small.a\") + \" \" + System.getProperty(\"small.b\")); } }");
        // With null streams the compiler uses System in, out and err. 0 means success, and without
        // -d the class file is written next to the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The Premain-Class attribute names the class whose premain the JVM's agent loader calls.
        manifest.getMainAttributes().putValue("Premain-Class", "SmallAgent");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dir.resolve("small.jar").toFile()), manifest)) {
            jar.putNextEntry(new ZipEntry("SmallAgent.class"));
            jar.write(Files.readAllBytes(dir.resolve("SmallAgent.class")));
        }
        // The second entry's condition names an unset property, so it is skipped and its absent
        // jar causes no error. The double space in the properties string still yields both values.
        String output = runWithAgent("load-java-agent:\n  - {jar: small.jar, properties: '-Dsmall.a=1  -Dsmall.b=2'}\n"
                + "  - {jar: skipped.jar, condition: it.unset}\n");
        // Both properties are visible inside premain, so they are set before the small agent
        // starts.
        assertTrue(output.contains("SmallAgent started with 1 2"), output);
        assertTrue(output.contains("Done configuring the Multi Tenant Agent"), output);

        // A jar with no condition that does not exist ends configuration with the error message,
        // yet java -version still runs and exits 0.
        output = runWithAgent("load-java-agent:\n  - {jar: missing.jar}\n");
        assertTrue(output.contains("Error occurred in loading Multi Tenant Agent configuration"), output);
    }
}
