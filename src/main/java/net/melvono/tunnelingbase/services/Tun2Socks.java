/*
 * Builds the command line for the tun2socks binary and stops earlier instances of it, both through
 * its pid file and by name. ProcessExists checks that pid against /proc. The command is only
 * returned, not run; TunnelCore runs it with the VPN descriptor's fd, the SOCKS port and the pdnsd
 * port.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.util.Log;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

public class Tun2Socks {
    private static final String PIDFile = "tun2socks-pid.pid";

    public static String getProcessCommand(Context context, int tunfd, int socksPort, int dnsPort) {
        KillProcess(context);

        String app = new File(context.getFilesDir(), "tun2socks").getAbsolutePath();
        String cmd =
                "%s --netif-ipaddr 192.168.194.2 --netif-netmask 255.255.255.0" +
                        " --socks-server-addr 127.0.0.1:%s --tunfd %s --tunmtu 1500" +
                        " --logger stdout --loglevel 2" +
                        " --pid %s --dnsgw 192.168.194.1:%d";

        String output = String.format(Locale.ENGLISH, cmd, app, socksPort
                , tunfd, new File(context.getFilesDir(), PIDFile), dnsPort);

        Log.e(Configurations.TAG, output);

        return output;
    }

    /**
     * Kills the pid stored in the pid file, deletes that file, then kills any remaining process
     * named tun2socks.
     */
    public static void KillProcess(Context context) {
        String cmd = "cat %s | xargs kill";
        yyf.shadowsocks.jni.System.exec(String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFile).getAbsolutePath()));
        cmd = "rm -rf %s";
        yyf.shadowsocks.jni.System.exec(String.format(Locale.ENGLISH, cmd, new File(context.getFilesDir(), PIDFile).getAbsolutePath()));
        RootTools.killProcess("tun2socks");
    }

    /**
     * Returns true when the pid in the pid file names a running process. It returns false when the
     * file is missing, the process has ended, or exec fails.
     */
    public static boolean ProcessExists(Context context) {
        boolean result = false;
        File file = new File(context.getFilesDir(), PIDFile);
        if (file.exists()) {
            // The PID read from the file is placed into the command unchecked. The command runs
            // through sh, which reads the && and ||.
            String cmd = "[ -d \"/proc/%s\" ] && echo \"yes\" || echo \"no\"";
            String Command = String.format(Locale.ENGLISH, cmd, Utils.ReadFile(context, PIDFile).trim());
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", Command});
                // The process is waited on before its output is read, since that output is one
                // short word.
                process.waitFor();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder output = new StringBuilder();

                String line = "";
                while ((line = reader.readLine()) != null)
                    output.append(line + "\n");
                reader.close();

                Log.d(Configurations.TAG, output.toString());
                return output.toString().trim().equals("yes");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }
}
