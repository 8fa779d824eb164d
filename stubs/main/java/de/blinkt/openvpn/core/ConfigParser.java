package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OpenVPN engine's config parser: reads the directives of an OpenVPN client
 * config (one a line, '#' and ';' comments, inline blocks &lt;name&gt;...&lt;/name&gt;) and turns
 * remote, port, proto and the inline auth-user-pass block into a profile.
 */
public class ConfigParser {
    private final Map<String, List<String>> options = new HashMap<>();
    private final Map<String, String> inlineBlocks = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String name = line.substring(1, line.length() - 1);
                StringBuilder body = new StringBuilder();
                String inner;
                while (!("</" + name + ">").equals(inner = br.readLine())) {
                    if (inner == null)
                        throw new ConfigParseError("No closing tag for <" + name + ">");
                    body.append(inner).append('\n');
                }
                inlineBlocks.put(name, body.toString());
            } else {
                // Arguments are split on whitespace only, with no quoting, and a repeated
                // directive replaces the earlier one, so only the last remote line counts. The
                // OpenVPN engine's parser honours quoted arguments and keeps each remote line as
                // its own connection.
                List<String> words = Arrays.asList(line.split("\\s+"));
                options.put(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.isEmpty())
            throw new ConfigParseError("The config names no remote server");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(0);
        profile.mServerPort = remote.size() > 1 ? remote.get(1) : option("port", "1194");
        String proto = remote.size() > 2 ? remote.get(2) : option("proto", "udp");
        profile.mUseUdp = !proto.startsWith("tcp");
        String auth = inlineBlocks.get("auth-user-pass");
        if (auth != null) {
            String[] lines = auth.split("\n");
            profile.mUsername = lines[0];
            profile.mPassword = lines.length > 1 ? lines[1] : "";
        }
        return profile;
    }

    private String option(String name, String defaultValue) {
        List<String> args = options.get(name);
        return args == null || args.isEmpty() ? defaultValue : args.get(0);
    }
}
