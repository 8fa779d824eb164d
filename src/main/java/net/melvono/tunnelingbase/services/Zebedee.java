/*
 * Starts and stops the bundled zebedee binary from the files directory in two modes. RunProcess
 * passes both the HTTP and the DNS port pairs, while RunDnsProcess passes only the server and the
 * DNS pair. Each run first kills its earlier instance by the pid in its own pid file, then blocks
 * until the new process exits. Both modes store their Process in one static field, so either kill
 * method destroys whichever process was started last, not only its own.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

public class Zebedee {

    /**
     * Separate pid files let the pid-based kill target the full tunnel and the DNS-only instance
     * independently.
     */
    private static final String PIDFile = "zebedee-pid.pid";
    private static final String PIDFileDNS = "zebedeeDNS-pid.pid";

    static Process process;

    /**
     * Blocks until zebedee exits and returns its exit code, or -1 after an error. Its output, with
     * the error stream merged in, is read while it runs, so a full pipe cannot stall it.
     */
    public static int RunProcess(Context context, String Server, String DnsServer) {
        try {
            KillProcess(context);
            String pidPath = new File(context.getFilesDir(), PIDFile).getAbsolutePath();

            String ZebedeeExecutable = new File(context.getFilesDir(), "zebedee").getAbsolutePath();
            String Command = "%s -v 6 -U -i %s %s:%s %s:%s";

            // Fills in, in order, the executable, the pid path, HTTP port:Server and forward
            // port:DnsServer. The result is split on single spaces, so no value may contain a
            // space.
            Command = String.format(Locale.ENGLISH, Command, ZebedeeExecutable, pidPath, Configurations._ZebedeeHttpPort,
                    Server, Configurations._PdnsdForwardPort, DnsServer);
            process = new ProcessBuilder(Command.split(" ")).redirectErrorStream(true).start();

            Log.e(Configurations.TAG, Command);
            Log.d(Configurations.TAG, "Zebedee is running");

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder output = new StringBuilder();
            String line;

            // readLine returns null only once zebedee closes its output, so the collected log is
            // written after the run ends.
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            reader.close();

            Log.d(Configurations.TAG, output.toString());

            process.waitFor();
            return process.exitValue();


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after an exception: this launch failed or was interrupted, so it has no exit code.
        return -1;

    }

    /**
     * Destroys the tracked process, kills the pid stored in the file, then removes the file so a
     * later call cannot signal a stale pid.
     */
    public static void KillProcess(Context context) {
        if (process != null) process.destroy();
        String cmd = "cat %s | xargs kill";
        cmd = String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFile).getAbsolutePath());
        yyf.shadowsocks.jni.System.exec(cmd);

        cmd = "rm -rf %s";
        cmd = String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFile).getAbsolutePath());
        yyf.shadowsocks.jni.System.exec(cmd);
    }

    public static void KillDnsProcess(Context context) {
        if (process != null) process.destroy();
        String cmd = "cat %s | xargs kill";
        cmd = String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFileDNS).getAbsolutePath());
        yyf.shadowsocks.jni.System.exec(cmd);

        cmd = "rm -rf %s";
        cmd = String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFileDNS).getAbsolutePath());
        yyf.shadowsocks.jni.System.exec(cmd);
    }

    /**
     * Follows the same flow as RunProcess, but uses the DNS pid file and omits the HTTP port pair.
     */
    public static int RunDnsProcess(Context context, String Server, String DnsServer) {
        try {
            KillDnsProcess(context);
            String pidPath = new File(context.getFilesDir(), PIDFileDNS).getAbsolutePath();

            String ZebedeeExecutable = new File(context.getFilesDir(), "zebedee").getAbsolutePath();
            // The pieces are the executable, the pid path, the server, then the local DNS
            // port:remote pair.
            String Command = "%s -v 6 -U -i %s %s %s:%s";

            Command = String.format(Locale.ENGLISH, Command, ZebedeeExecutable, pidPath,
                    Server, Configurations._PdnsdForwardPort, DnsServer);
            // The same space split applies, so Server and DnsServer must not contain spaces.
            process = new ProcessBuilder(Command.split(" ")).redirectErrorStream(true).start();

            Log.e(Configurations.TAG, Command);
            Log.d(Configurations.TAG, "Zebedee DNS is running");

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));

            StringBuilder output = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            reader.close();

            Log.d(Configurations.TAG, output.toString());

            process.waitFor();
            return process.exitValue();


        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;

    }



}
