package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.util.Log;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

public class Pdnsd {
    /**
     * The $-placeholders are filled in by getConfigurations. daemon = on makes pdnsd detach, and
     * pid_file records the detached pid for KillProcess.
     */
    private static final String pdnsd_configs = "global {\n" +
            "  perm_cache = 2048;\n" +
            "  cache_dir = \"$cache\";\n" +
            "  server_port = $client;\n" +
            "  query_method = tcp_udp; \n" +
            "  run_ipv4 = on; \n" +
            "  min_ttl = 15m;\n" +
            "  max_ttl = 1w;\n" +
            "  timeout = 10;\n" +
            "  daemon = on;\n" +
            "  pid_file = \"$pid\";\n" +
            "}\n" +
            "server {\n" +
            "  label = \"local\";\n" +
            "  ip = 127.0.0.1;\n" +
            "  port = $server;\n" +
            "  reject = ::/0;\n" +
            "  reject_policy = negate ; \n" +
            "  reject_recursively = on;\n" +
            "  timeout = 5;\n" +
            "}\n" +
            "rr {\n" +
            "  name=localhost;\n" +
            "  reverse=on;\n" +
            "  a=127.0.0.1;\n" +
            "  owner=localhost;\n" +
            "  soa=localhost,root.localhost,42,86400,900,86400,86400;\n" +
            "}";
    public static final String __PDNSD__CONF_FILE__ = "pdnsd.conf";
    public static final String __PDNSD__PID__FILE__ = "pdnsd-pid.pid";

    /**
     * Holds the last launched process, shared between RunProcess and KillProcess; it stays null
     * until the first launch.
     */
    static Process process = null;


    /**
     * Fills each placeholder by plain string replacement. Example: tun2socks "7053" and zebedee
     * "8053" give server_port = 7053, and port = 8053 under the local server.
     */
    private static String getConfigurations(String tun2socks, String zebedee, String CacheDir, String PIDFile) {
        try {
            String file = pdnsd_configs
                    .replace("$client", tun2socks)
                    .replace("$server", zebedee)
                    .replace("$cache", CacheDir)
                    .replace("$pid", PIDFile);
            return file;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the old config, then writes the new one. The read-back check only logs and changes
     * nothing.
     */
    private static void saveConfig(Context c, String tun2socks, String zebedee) {
        Utils.DeleteFile(c, __PDNSD__CONF_FILE__);
        Utils.WriteFile(
                c, __PDNSD__CONF_FILE__,
                getConfigurations(tun2socks
                        , zebedee
                        , c.getFilesDir().getAbsolutePath()
                        , new File(c.getFilesDir(), __PDNSD__PID__FILE__).getAbsolutePath()));

        if (!Utils.ReadFile(c, __PDNSD__CONF_FILE__).equals(""))
            Log.d(Configurations.TAG, "PDNSD CONFIGURATIONS IS OK.");
    }

    /**
     * Kills any earlier instance, writes a fresh config, then runs the binary and waits for it.
     * With daemon = on, waitFor returns once the daemon detaches, not when DNS stops. Returns the
     * exit value, or -1 if the run failed or was interrupted.
     */
    public static int RunProcess(Context context, int Tun2Socks, int Zebedee) {
        BufferedReader reader;
        try {
            KillProcess(context);
            saveConfig(
                    context
                    , String.valueOf(Tun2Socks)
                    , String.valueOf(Zebedee));

            // The command is split on single spaces below, so the paths must not contain spaces.
            // Example: files dir /data/x gives /data/x/pdnsd --debug --status -c
            // /data/x/pdnsd.conf.
            String Command = "%s --debug --status -c %s";

            Command = String.format(
                    Locale.ENGLISH,
                    Command,
                    new File(context.getFilesDir(), "pdnsd").getAbsolutePath(),
                    new File(context.getFilesDir(), __PDNSD__CONF_FILE__).getAbsolutePath());
            Log.e(Configurations.TAG, Command);

            process = new ProcessBuilder(Command.split(" ")).redirectErrorStream(true).start();

            Log.d(Configurations.TAG, "PDNSD is running");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder output = new StringBuilder();

            // Output is read to its end before waitFor, so a full pipe can't hold the process up.
            // stderr arrives through the same stream.
            String line = "";
            while ((line = reader.readLine()) != null)
                output.append(line + "\n");
            reader.close();

            Log.d(Configurations.TAG, output.toString());

            process.waitFor();
            return process.exitValue();
        } catch (Exception ex) {
            ex.printStackTrace();

            // This launch failed or was interrupted, so it has no exit code.
            return -1;
        }
    }

    /**
     * The launched process may already have detached, so the pid from the pid file and a kill by
     * name also stop the daemon. The pid file is then deleted so that a later kill doesn't reuse a
     * stale pid.
     */
    public static void KillProcess(Context context) {
        if (process != null) process.destroy();

        String cmd = "cat %s | xargs kill";
        yyf.shadowsocks.jni.System.exec(String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), Pdnsd.__PDNSD__PID__FILE__).getAbsolutePath()));
        cmd = "rm -rf %s";
        yyf.shadowsocks.jni.System.exec(String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), Pdnsd.__PDNSD__PID__FILE__).getAbsolutePath()));
        RootTools.killProcess("pdnsd");
    }
}
