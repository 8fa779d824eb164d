/*
 * Helpers for the tunnelling services: they probe local TCP ports, install the bundled native
 * binaries from assets into the app's files directory, and read, write and delete files there.
 * Port probes run as PortChecker tasks on short-lived thread pools, and a probe counts a failed
 * connection as a free port. CopyAssets relies on copyFile and WriteFile. Every file helper
 * resolves names against context.getFilesDir(), so callers pass bare file names.
 */
package net.melvono.tunnelingbase.services;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Utils {
    /**
     * Probes every port from start to start + seek inclusive, which is seek + 1 ports; for start
     * 1080 and seek 2 it checks 1080, 1081 and 1082. Free ports come back in HashSet iteration
     * order, not sorted, and an empty list means none was free. It is an instance method because
     * the inner PortChecker needs an enclosing Utils.
     */
    public List<Integer> AvailablePorts(int start, int seek) {
        List<Integer> ports = new ArrayList<Integer>();
        // Three probe threads. The pool is shut down once the probes are submitted, so its threads
        // end with them.
        ExecutorService executor = Executors.newFixedThreadPool(3);
        Set<Future<Integer>> set = new HashSet<Future<Integer>>();
        int port = start;
        for (; port <= start + seek; port++) {
            Callable<Integer> callable = new PortChecker(port);
            Future<Integer> future = executor.submit(callable);
            set.add(future);
        }
        executor.shutdown();

        // get() blocks until each probe finishes. A probe that failed or was interrupted is
        // printed and left out of the list.
        for (Future<Integer> future : set) {
            try {
                int x = future.get();
                // -1 marks a port where the connect succeeded, meaning something already listens
                // there.
                if (x != -1) {
                    ports.add(x);
                }
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }


        return ports;
    }

    /**
     * Runs a single probe and waits for it, so true means connecting to the port failed. An
     * interrupted or failed probe also gives false.
     */
    public boolean IsPortAvailable(int port) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Callable<Integer> callable = new PortChecker(port);
        Future<Integer> future = executor.submit(callable);
        executor.shutdown();
        int x = -1;
        boolean result = false;
        try {
            x = future.get();
            result = x != -1;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Copies the four binaries for the device ABI, so asset <abi>/stunnel becomes files/stunnel,
     * then marks each one executable. copyFile catches its own errors, so a missing asset skips
     * only that copy and the later steps still run.
     */
    public static void CopyAssets(Context context) {
        try {
            String Arch = yyf.shadowsocks.jni.System.getABI();
            File LocalDirectory = context.getFilesDir();

            copyFile(context, Arch + "/pdnsd", new File(LocalDirectory, "pdnsd"));
            copyFile(context, Arch + "/stunnel", new File(LocalDirectory, "stunnel"));
            copyFile(context, Arch + "/tun2socks", new File(LocalDirectory, "tun2socks"));
            copyFile(context, Arch + "/zebedee", new File(LocalDirectory, "zebedee"));

            //set exec permission
            SetExecutable(new File(LocalDirectory, "pdnsd"));
            SetExecutable(new File(LocalDirectory, "stunnel"));
            SetExecutable(new File(LocalDirectory, "tun2socks"));
            SetExecutable(new File(LocalDirectory, "zebedee"));

            //create cache file
            Utils.WriteFile(context, "pdnsd.cache", "", true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Overwrites localFile with the asset's bytes in 1 KB chunks. read() returns -1 at the end of
     * the stream, which ends the loop. Errors are printed, not rethrown.
     */
    private static void copyFile(Context context, String AssetFile, File localFile) {
        try {
            InputStream is = context.getAssets().open(AssetFile);
            OutputStream os = new FileOutputStream(localFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            os.flush();
            os.close();
            is.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void SetExecutable(File file) {
        file.setExecutable(true);
    }

    /**
     * Replaces the whole file with Content in the platform default charset, and returns true only
     * when the write and the close completed.
     */
    public static boolean WriteFile(Context context, String Filename, String Content) {
        boolean result = false;
        try {
            File file = new File(context.getFilesDir(), Filename);
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(Content.getBytes());
            outputStream.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return result;
    }

    public static boolean WriteFile(Context context, String Filename, String Content, Boolean IfNotExists) {
        boolean result = false;
        try {
            File file = new File(context.getFilesDir(), Filename);
            // With IfNotExists false this writes like the three-argument overload. With true, an
            // existing file is left untouched and the result stays false. A null IfNotExists
            // throws NullPointerException on unboxing, which the IOException catch does not
            // handle.
            if (!IfNotExists || !file.exists()) {
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(Content.getBytes());
                outputStream.close();
                result = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", "File write failed: " + e.toString());
        }
        return result;
    }

    /**
     * Appends '\n' after every line, so \r\n endings become \n and a final newline appears even if
     * the file had none. A missing file or any other error returns "", the same as an empty file.
     */
    public static String ReadFile(Context context, String Filename) {
        try {
            File inFile = new File(context.getFilesDir(), Filename);

            StringBuilder output = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(inFile));
            String line;
            while ((line = br.readLine()) != null) {
                output.append(line);
                output.append('\n');
            }

            br.close();
            return output.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Returns true whenever nothing throws, even if the file was absent or delete() returned
     * false.
     */
    public static boolean DeleteFile(Context context, String Filename)
    {
        try {
            File inFile = new File(context.getFilesDir(), Filename);
            if (inFile.exists()){ // delete only if the file exists
                inFile.delete();
            }

            return true;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private class PortChecker implements Callable<Integer> {
        int _port = 0;

        public PortChecker(int port) {
            _port = port;
        }


        @Override
        public Integer call() throws Exception {
            Socket s = null;
            Integer result = 0;
            try {
                s = new Socket(InetAddress.getLocalHost(), _port);
                s.close();
                result = -1;
            } catch (IOException e) {
                result = _port;
            }

            return result;
        }
    }
}
