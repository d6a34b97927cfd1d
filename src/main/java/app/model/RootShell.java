/*
 * Runs a shell command by writing it to a script file in the app's private bin directory and
 * executing that script with su or sh on a worker thread. execute starts the thread, waits up to a
 * timeout, then interrupts it and kills the process if it is still running. Meanwhile the thread
 * drains stdout and stderr into the caller's StringBuilder and records the exit code. isRooted
 * caches a successful root probe in a static flag.
 */
package app.model;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class RootShell {
    public static final String SCRIPT_NAME = "trash.sh";
    /**
     * Only ever set to true, so one successful probe is remembered for the life of the process,
     * while failures are retried on every call.
     */
    public static boolean rooted;

    private static final class ScriptThread extends Thread {
        /**
         * -1 means no exit value has been read yet; execute returns it unchanged when the script
         * did not finish.
         */
        public int exitCode = -1;
        private Process process;
        /**
         * May be null; every append is guarded, so output is then discarded.
         */
        private final StringBuilder output;
        private final File scriptFile;
        private final boolean runAsRoot;
        private final String command;
        
        public ScriptThread(File scriptFile, String command, StringBuilder output, boolean runAsRoot) {
            this.output = output;
            this.scriptFile = scriptFile;
            this.runAsRoot = runAsRoot;
            this.command = command;
        }


        @Override
        public void run() {
            try {

                // Every call reuses the same file name, and the FileOutputStream below truncates
                // it, so the previous script is overwritten.
                scriptFile.createNewFile();
                String filePath = scriptFile.getAbsolutePath();
                
                Runtime.getRuntime().exec("chmod 700 " + filePath).waitFor();
                
                OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(scriptFile));

                File fl = new File("/system/bin/sh");
                if(fl.exists()) out.write("#!/system/bin/sh\n");
                out.write(command);

                // Ends the command with a newline so that exit lands on its own line.
                if(!command.endsWith("\n")) out.write("\n");
                out.write("exit\n");
                out.flush();
                out.close();

                if(this.runAsRoot) {
                    process = Runtime.getRuntime().exec("su -c " + filePath);
                }else {
                    process = Runtime.getRuntime().exec("sh " + filePath);
                }
                
                InputStream stdout = process.getInputStream();
                InputStream stderr = process.getErrorStream();
                byte[] buffer = new byte[8192];
                int read;

                // Poll the process output until it exits or is destroyed
                while(true) {
                    Process current = process;
                    if(current == null) {
                        break;
                    }

                    try {
                        // exitValue throws IllegalThreadStateException while the process runs,
                        // which leaves exitCode at -1 so the loop keeps polling.
                        exitCode = current.exitValue();
                    } catch (IllegalThreadStateException ignored) { }

                    // Checking available() avoids blocking reads, so output is drained every 50 ms
                    // without stalling; stdout is appended before stderr on each pass, so their
                    // interleaving is only approximate.
                    while(stdout.available() > 0) {
                        read = stdout.read(buffer);
                        if(output != null) {
                            output.append(new String(buffer, 0, read));
                        }
                    }
                    while(stderr.available() > 0) {
                        read = stderr.read(buffer);
                        if(output != null) {
                            output.append(new String(buffer, 0, read));
                        }
                    }
                    
                    if(exitCode != -1) {
                        break;
                    }


                    Thread.sleep(50);

                }
            }catch(InterruptedException ignore) {
                // Reached when execute interrupts this thread after its timeout; the next sleep
                // throws.
                if(output != null) {
                    output.append("\nOperation timed-out");
                }
            }catch(Exception e) {
                if(output != null) {
                    output.append("\n" + e);
                }
            }finally {
                // Runs on every exit path, so the process is destroyed and cleared even after a
                // normal finish.
                destroy();
            }
        }

        /**
         * Synchronized because execute may call it from the caller's thread while run calls it
         * from this one; clearing process also stops the poll loop on its next pass.
         */
        synchronized public void destroy() {
            if(process != null) {
                process.destroy();
            }
            process = null;
        }

    }

    public static boolean isRooted(Context ctx) {

        if(rooted) return true;

        StringBuilder sb = new StringBuilder();
        try {
            // Probes root by running "exit 0" through su; only exit code 0 counts, so a denied su
            // or a timeout (-1) returns false.
            int exitcode = executeAsRoot(ctx, "exit 0", sb);
            if(exitcode == 0) {
                rooted = true;
                return true;
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static int execute(Context ctx, String command, StringBuilder output,
            long waitTimeOut, boolean asroot) {
        File scriptFile = new File(ctx.getDir("bin", 0), SCRIPT_NAME);
        ScriptThread runner = new ScriptThread(scriptFile, command, output, asroot);
        
        runner.start();
        try {
            if(waitTimeOut > 0) {
                runner.join(waitTimeOut);
            }else {
                runner.join();
            }

            // Still running after the timeout: interrupt and kill the process
            if(runner.isAlive()) {
                runner.interrupt();
                runner.join(150);
                runner.destroy();
                runner.join(50);
            }
        }catch(InterruptedException ignore) {
            runner.interrupt();
            runner.destroy();
            // Restores the caller's interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
        
        return runner.exitCode;
    }
    
    public static int executeWithTimeout(Context ctx, String command, StringBuilder output, long timeout) {
        return execute(ctx, command, output, timeout, true);
    }
    public static int executeAsRoot(Context ctx, String command, StringBuilder output) throws IOException {
        return executeWithTimeout(ctx, command, output, 40000);
    }
    public static int executeWithoutRoot(Context ctx, String command, StringBuilder output) throws IOException {
        return execute(ctx, command, output, 40000, false);
    }


    public static String withLibraryPath(String command) {
        // Above API level 14, for example, "ls" becomes "LD_LIBRARY_PATH=/vendor/lib:/system/lib
        // ls"; older levels get the command unchanged.
        if(Build.VERSION.SDK_INT > 14)
            return "LD_LIBRARY_PATH=/vendor/lib:/system/lib " + command;

        return command;
    }
}
