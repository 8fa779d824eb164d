package yyf.shadowsocks.jni;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for the shadowsocks JNI class (a native library in the original): runs shell commands
 * and names the device's ABI.
 */
public class System {

    /**
     * Runs the command through "sh -c" and waits for it to end, logging what it prints.
     */
    public static void exec(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
                Log.d("System", line);
            process.waitFor();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The device's primary ABI, which names the folder of the helper programs in the assets.
     */
    public static String getABI() {
        return Build.SUPPORTED_ABIS[0];
    }
}
