/*
 * Reads the server URL, zkgroup public params and two flags from a configuration map into one
 * record.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.signal.SignalBridge;
import java.util.Base64;
import java.util.Map;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.ServerPublicParams;

// Where the service is and how to talk to it, from the configuration map.
public record NetworkConfiguration(String getServerUrl, byte[] zkParams, boolean isSenderTestMode, boolean isUseLibsignalNet) {

    public static NetworkConfiguration createNetworkConfiguration(Map<String, Object> config) {
        // Missing keys fall back to built-in defaults. Present values must be Strings or the cast
        // throws, and the params must be valid Base64. Only a Boolean TRUE turns a flag on, so the
        // string "true" leaves it off.
        return new NetworkConfiguration((String) config.getOrDefault("serverUrl", "https://chat.signal.org"),
                Base64.getDecoder().decode((String) config.getOrDefault("zkgroupServerPublicParams", SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS)),
                Boolean.TRUE.equals(config.get("senderTestMode")), Boolean.TRUE.equals(config.get("useLibsignalNet")));
    }

    /**
     * Parses the stored bytes on every call, and invalid params become IllegalStateException.
     */
    public ServerPublicParams getZkGroupServerPublicParams() {
        try {
            return new ServerPublicParams(zkParams);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
