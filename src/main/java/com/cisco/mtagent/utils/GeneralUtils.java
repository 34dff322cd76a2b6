/*
 * Helpers for the agent: reading and copying files, turning stack traces into strings or trimming
 * them to the frames below an agent callback, CRC32 and SHA-1 checksums, and context ids built
 * from the shape of a stack plus argument checksums. The isOSGIProxy flag set via setIsOSGIProxy
 * decides which callback class marks where a trimmed trace starts. The injected Controller is
 * polled for shutdown by the file-watch thread and sleepShutdownBreak, and gates the watcher while
 * the agent is disabled. Other helpers scan system properties and environment variables by prefix
 * and read the JVM's pid and input arguments.
 */
package com.cisco.mtagent.utils;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.instrumentation.MethodEntryAndExit;
import com.cisco.mtagent.boot.logging.Logger;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.singularity.mtagent.boot.instrumentation.MethodEntryAndExitOSGIProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class GeneralUtils {

    private final ReflectionUtils reflectionUtils;
    private final Logger logger;

    /**
     * Defaults to false, so stackTraceToStringMethodHandler looks for MethodEntryAndExit frames
     * until setIsOSGIProxy(true) switches it to MethodEntryAndExitOSGIProxy.
     */
    private boolean isOSGIProxy;
    private final Controller controller;

    public GeneralUtils(ReflectionUtils reflectionUtils, Logger logger, Controller controller) {
        super();
        this.reflectionUtils = reflectionUtils;
        this.logger = logger;
        this.controller = controller;
    }

    private Method findClassMethod = null;

    /**
     * Separates the fields of ids made by getStackId and the argument checksums appended after
     * them.
     */
    public static final String ID_DELIMITER = ":";

    public String readFromFile(String filename) throws Exception {
        // new String(byte[]) decodes with the platform default charset, unlike readLinesFromFile,
        // which always decodes UTF-8.
        return new String(Files.readAllBytes(pathsGetMethodWithWindowsCheck(filename)));
    }

    public List<String> readLinesFromFile(String filename) throws Exception {
        return Files.readAllLines(pathsGetMethodWithWindowsCheck(filename), StandardCharsets.UTF_8);
    }


    public void copyFile(String from, String to) throws Exception {
        Path copyTo = Paths.get(to);
        Path copyFrom = Paths.get(from);
        // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the target
        // exists.
        Files.copy(copyFrom, copyTo, StandardCopyOption.REPLACE_EXISTING);
    }

    public String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace also writes any "Caused by" and suppressed traces, so the string holds
        // the whole chain.
        t.printStackTrace(pw);
        return(sw.toString());
    }

    public boolean isClassLoaded(ClassLoader cl, String name) {
        try {
            // findLoadedClass is protected on ClassLoader, hence the reflective call; it does not
            // trigger loading, so a non-null result means cl already has the class. Any failure is
            // logged and reported as not loaded.
            return(reflectionUtils.executeMethod("findLoadedClass", ClassLoader.class, cl,
                    new Class<?>[] { String.class }, new Object[] { name }) != null);
        }
        catch(Throwable t) {
            this.logger.log(false, "Problem checking if class is loaded " + name +
                    ", Error: " + t);
        }
        return(false);
    }

    public void eraseStackTrace(Throwable throwable) {
        try {
            // Overwrites Throwable's private stackTrace field with an empty array, so later
            // printing shows no frames; if reflection is refused, the error is only logged.
            reflectionUtils.setFieldValue("stackTrace", Throwable.class, throwable,
                    new StackTraceElement[0]);
        }
        catch(Exception e) {
            this.logger.logError(false, "Could not erase the Stack Trace, error: " + e);
        }
    }

    public String removeNonAscii(String str) {
        // First drops every char above 0x7F, then Unicode control, format, private-use and
        // unassigned chars, which also removes ASCII tab and newline; e.g. "a\tb€" becomes "ab".
        str = str.replaceAll("[^\\x00-\\x7F]", "");
        str = str.replaceAll("[\\p{C}]", "");
        str = str.replaceAll("[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "");
        return(str);
    }

    public void setIsOSGIProxy(boolean isOSGIProxy) {
        this.isOSGIProxy = isOSGIProxy;
    }
    public boolean isOSGIProxy() {
        return(this.isOSGIProxy);
    }

    public String getPid() {
        // The runtime name is typically "pid@host"; the text before '@' is returned. If the name
        // holds no '@', indexOf gives -1 and substring throws StringIndexOutOfBoundsException.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int index = name.indexOf("@");
        return(name.substring(0, index));
    }

    /**
     * Picks the handler class from isOSGIProxy and the method from onExit, then returns the
     * current thread's frames that lie below that control method.
     */
    public String stackTraceToStringMethodHandler(boolean onExit) {
        return(stackTraceToString(
                this.isOSGIProxy ? MethodEntryAndExitOSGIProxy.class.getName() :
                    MethodEntryAndExit.class.getName(), onExit ?
                            "methodExitControl" : "methodEntryControl"));
    }

    /**
     * Same choice of class and method as above, but applied to a stack the caller already
     * captured.
     */
    public String stackTraceToStringMethodHandler(StackTraceElement []elements, boolean onExit) {
        return(stackTraceToString(elements,
                this.isOSGIProxy ? MethodEntryAndExitOSGIProxy.class.getName() :
                    MethodEntryAndExit.class.getName(), onExit ?
                            "methodExitControl" : "methodEntryControl"));
    }

    /**
     * Matches by prefix and prefixes each kept frame with "<br>" for HTML; e.g. frames [A, X.f, B,
     * C] with className "X" give "<br>B<br>C". Frames after the first match are kept even if they
     * match again; no match yields "".
     */
    public String stackTraceToString(StackTraceElement []stackTraceElements, String className) {
        StringBuilder sbuf = new StringBuilder();
        // returns the stackTraceElements that follow the first element whose class starts with className
        boolean doRecord = false;
        for(StackTraceElement element : stackTraceElements) {
            if(doRecord)
                sbuf.append("<br>" + element);
            if(element.getClassName().startsWith(className))
                doRecord = true;
        }
        return(sbuf.toString());
    }

    /**
     * The helper frames at the top of the captured stack come before the matching frame, so they
     * are dropped.
     */
    public String stackTraceToString(String className, String methodName) {
        return(stackTraceToString(null, Thread.currentThread(), className, methodName));
    }

    public String stackTraceToString(StackTraceElement []stackTraceElements,
            String className, String methodName) {
         return(stackTraceToString(stackTraceElements, Thread.currentThread(), className, methodName));
    }

    /**
     * Matches the class by suffix, and methodName "*" accepts any method. Once a start frame is
     * found, every later frame is written one per line, with no further matching.
     */
    private String stackTraceToString(StackTraceElement []stackTraceElements,
            Thread thread, String className, String methodName) {
        StringBuilder sb = new StringBuilder();
        boolean foundStart = false;
        // use the current Thread Stack when no Stack is given
        if(stackTraceElements == null)
            stackTraceElements = (new Throwable()).getStackTrace();
        for(StackTraceElement element : stackTraceElements) {
            if(foundStart == false) {
                // special condition if we are looking for the BT below an agent
                //   instrumentation point
                if((element.getClassName().endsWith(className)) &&
                        (methodName.equals("*") || element.getMethodName().equals(methodName)))
                    foundStart = true;
                // The agent's method callback frame also starts output, whatever className and
                // methodName were asked for.
                if((element.getClassName().endsWith(MethodEntryAndExit.METHOD_CALLBACK_CLASS)) &&
                        (element.getMethodName().equals(MethodEntryAndExit.METHOD_CALLBACK)))
                    foundStart = true;
            }
            else {
                sb.append(element.toString());
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public String stackTraceToString(StackTraceElement []stackTraceElements) {
        StringBuilder sb = new StringBuilder();
        for(StackTraceElement element : stackTraceElements) {
            sb.append(element.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * The CRC32 value lies in 0..2^32-1, returned as a non-negative long; a null array throws
     * NullPointerException.
     */
    public long calculateChecksum(byte[] data) {
        Checksum sum = new CRC32();
        sum.update(data, 0, data.length);
        return(sum.getValue());
    }

    public String calculateSha1(String file) throws Exception {
        return(calculateSha1(new File(file)));
    }
    
    public String calculateSha1(File file) throws Exception {
        try (InputStream fis = new FileInputStream(file)) {
            return(calculateSha1(fis));
        }
    }

    /**
     * The caller owns the stream, which is not closed here; the File overload closes its own via
     * try-with-resources.
     */
    public String calculateSha1(InputStream fis) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");

        //Using MessageDigest update() method to provide input
        int n = 0;
        byte[] buffer = new byte[8192];
        // Reads 8 KB chunks until read returns -1; a zero-byte read just loops again.
        while (n != -1) {
            n = fis.read(buffer);
            if(n > 0)
                digest.update(buffer, 0, n);
        }

        StringBuffer hexString = new StringBuffer();
        for (byte b : digest.digest()) {
            // Formatter treats a negative byte as unsigned, so each byte gives two lowercase hex
            // digits and the result is always 40 chars.
            hexString.append(String.format("%02x", b));
        }
        return(hexString.toString());
    }

    // returns the checksum of the arguments
    public String getArgsContextId(String []args) {
        // Each arg adds ":" plus the CRC32 of its default-charset bytes, so two args give
        // ":c1:c2"; an empty array gives "" and a null arg throws NullPointerException.
        StringBuilder sbuf = new StringBuilder();
        for(String arg : args) {
            long checksum = calculateChecksum(arg.getBytes());
            sbuf.append(ID_DELIMITER + checksum);
        }
        return(sbuf.toString());
    }

    public String getCurrentContextId(String []args) {
        // this is identifying the code path
        StringBuilder sbuf = new StringBuilder();
        // The stack id already ends with ":", so the first arg gives a double colon, e.g.
        // "0:57:3:40:22::c1".
        sbuf.append(getCurrentStackId());
        sbuf.append(getArgsContextId(args));
        return(sbuf.toString());
    }

    public String getCurrentContextId(String []args, String skipTo, StackTraceElement[] ses) {
        // this is identifying the code path from the given stack and the arguments
        StringBuilder sbuf = new StringBuilder();

        // The caller's stack is used instead of capturing one, with skipTo choosing where counting
        // starts.
        sbuf.append(getStackId(skipTo, ses));

        for(String arg : args) {
            long checksum = calculateChecksum(arg.getBytes());
            sbuf.append(ID_DELIMITER + checksum);
        }
        return(sbuf.toString());
    }

    public String getCurrentStackId() {
        // The first frame of this class is this method itself, so counting starts at its caller;
        // further GeneralUtils frames such as getCurrentContextId are counted.
        StackTraceElement []ses = (new Throwable()).getStackTrace();
        String skipTo = getClass().getName();
        return(getStackId(skipTo, ses));
    }

    public String getStackId(String skipTo, StackTraceElement []ses) {

        // a cheap, fairly unique id built from line number total, stack size
        //  and the lengths of the first and last frames' names
        long stackTotal = 0;
        boolean doSkip = skipTo != null;
        int stackSize = 0;
        int marker1 = 0;
        int marker2 = 0;
        StackTraceElement lastSe = null;

        for(int i = 0; i < ses.length; i++) {
            if(doSkip == false) {
                // Frames without line info return a negative number (-1, or -2 for native), which
                // lowers the total.
                stackTotal += ses[i].getLineNumber();
                stackSize++;
                if(stackSize == 1)
                    marker1 = ses[i].getClassName().length() + ses[i].getMethodName().length();
                lastSe = ses[i];
            }
            else {
                // doSkip is true - look for the 'skipTo' element
                if(ses[i].getClassName().startsWith(skipTo))
                    doSkip = false;
            }
        }
        if(lastSe != null)
            marker2 = lastSe.getClassName().length() + lastSe.getMethodName().length();
        return("0" + ID_DELIMITER + stackTotal + ID_DELIMITER +
                stackSize + ID_DELIMITER + marker1 + ID_DELIMITER + marker2 + ID_DELIMITER);
    }

    public String getRuntimeOptionsString() {
        StringBuffer sbuf = new StringBuffer();
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        // These are the JVM's own options, not the program's main arguments.
        List<String> args = bean.getInputArguments();
        for(String arg : args)
            sbuf.append(arg.trim() + " ");
        return(sbuf.toString());
    }

    public interface FileWatchCallback {
        void fileChanged(File file, boolean initial);
    }

    /**
     * The callback first runs with initial=true whatever the file's state. After that it runs with
     * false only when the file appears or disappears; edits to an existing file are not seen. The
     * loop ends only when the shared Controller reports shutdown.
     */
    public void watchFile(String threadSuffix, final File file, final long interval,
            final boolean exists, final FileWatchCallback fileWatchCallback) {
        logger.log("Setting up to watch File " + file.getAbsolutePath() +
                " for changes, callback is " + fileWatchCallback);
        Thread t = new Thread("Cisco-Multi-Tenant-Agent-File-Watch-" + threadSuffix) {
            public void run() {
                // Captured before the first callback, so if that callback creates or deletes the
                // file, the first check reports it as a change.
                boolean lastFileExists = file.exists();
                logger.log("Executing initial File Watch callback or file " + file.getAbsolutePath() +
                        ", exists: " + file.exists());
                fileWatchCallback.fileChanged(file, true);
                while(Controller.getController().isShutdown() == false) {
                    try {
                        // An interrupt is swallowed, so only shutdown ends the loop.
                        Thread.sleep(interval);
                    }
                    catch(Exception e) {}
                    // just check if the file exists or not
                    if(file.exists() != lastFileExists) {
                        logger.log("Change in status - File Watch callback executed for file " +
                                file.getAbsolutePath() + ", exists: " + file.exists());
                        fileWatchCallback.fileChanged(file, false);
                        // Re-read after the callback, so a change the callback itself makes is not
                        // reported back to it.
                        lastFileExists = file.exists();
                    }
                    // Blocks here while the agent is disabled, so no checks run until it is
                    // enabled again.
                    controller.waitOnAgentEnabled("Diagnostics File Watch");
                }
            }
        };
        // A daemon thread so the watcher never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public List<String> getPropertiesStartWith(String name) {
        Properties systemProperties = System.getProperties();
        // propertyNames also includes default properties; matching is by case-sensitive prefix,
        // and an empty prefix matches every name.
        Enumeration enuProp = systemProperties.propertyNames();
        List<String> matchList = new ArrayList<String>();
        while(enuProp.hasMoreElements()) {
            String propertyName = (String) enuProp.nextElement();
            if(propertyName.startsWith(name))
                matchList.add(propertyName);
        }
        return(matchList);
    }

    public List<String> getEnvVariablesStartWith(String name) {
        Map<String,String> env;
        List<String> matchList = new ArrayList<String>();
        env = System.getenv();
        for(String envName : env.keySet()) {
            // startsWith is case-sensitive even where environment names are not.
            if(envName.startsWith(name))
                matchList.add(envName);
        }
        return(matchList);
    }

    public Path pathsGetMethodWithWindowsCheck(String fileName) {
        Path path;
        // Strips the leading backslash from names like "\C:\dir", which become "C:\dir". A name of
        // one or two chars starting with a backslash makes charAt(2) throw
        // StringIndexOutOfBoundsException.
        if(fileName.startsWith("\\") && fileName.charAt(2) == ':') {
            //  prevent java windows problem
            path = Paths.get(fileName.substring(1));
        }
        else
            path = Paths.get(fileName);
        return(path);
    }

    public JarFile getJarFromURL(String networkJar) throws Exception {
        // "jar:<url>!/" addresses the root of the archive at networkJar, so getJarFile returns the
        // whole jar.
        URL jarURL = new URL("jar:" + networkJar + "!/");
        return(((JarURLConnection)jarURL.openConnection()).getJarFile());
    }

    public URL getJarURL(String networkJar) throws Exception {
        return(new URL("jar:" + networkJar + "!/"));
    }

    public boolean sleepShutdownBreak(long howLongMs) {
        long intervalMs = 1000; // 1 second
        // Integer division drops the remainder: 2500 ms sleeps about 2 s, and anything under 1000
        // ms does not sleep at all.
        long intervals = howLongMs / intervalMs;
        for(int count = 0; count < intervals; count++) {
            if(controller.isShutdown())
                break;
            try {
                Thread.sleep(intervalMs);
            }
            catch(Exception e) {}
        }
        // True means the wait ended because of shutdown, or shutdown came during the last
        // interval.
        return(controller.isShutdown());
    }
}
