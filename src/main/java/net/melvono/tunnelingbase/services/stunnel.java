package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.util.Log;

import com.stericson.RootTools.RootTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

public class stunnel {
    private static final String stunnelConfigFile = "stunnel.conf";
    private static final String stunnelConfig = "[proxy]\naccept = 127.0.0.1:%d\nconnect = %s\nclient = yes\n";
    static Process process = null;

    private static String getConfiguration(int LocalPort, String RemoteHost) {
        return String.format(Locale.ENGLISH, stunnelConfig, LocalPort, RemoteHost);
    }
    private static void SaveSettings(Context context, int LocalPort, String RemoteHost) {
        String configurations = getConfiguration(LocalPort, RemoteHost);
        Utils.WriteFile(context, stunnelConfigFile, configurations);
    }

    /**
     * Kills any running stunnel first and rewrites stunnel.conf before launching. Blocks until the
     * process exits, reading its output and errors meanwhile; returns -1 after an error.
     */
    public static int RunProcess(Context context, int Local, String Remote) {
        // The old instance is stopped before stunnel.conf is rewritten, so the file is not
        // replaced under a running process.
        KillProcess ();
        SaveSettings(context, Local, Remote);
        try {
            String Command = "%s %s";
            Command = String.format(Locale.ENGLISH, Command, new File(context.getFilesDir(), "stunnel").getAbsolutePath(),
                    new File(context.getFilesDir(), stunnelConfigFile).getAbsolutePath());
            Log.e(Configurations.TAG, Command);
            // The command is split on spaces, so the files directory path must not contain one.
            process = new ProcessBuilder(Command.split(" ")).redirectErrorStream(true).start();

            Log.d(Configurations.TAG, "stunnel is running");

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

    public static void KillProcess() {
        RootTools.killProcess("stunnel");
        yyf.shadowsocks.jni.System.exec("pkill stunnel");
    }

}
