package io.pelvilin.equation.net;

import io.pelvilin.equation.signal.SignalBridge;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.ServerPublicParams;

/**
 * Where the service is and how to talk to it, read from the configuration map EquationManager hands to SignalBridge.
 */
public class NetworkConfiguration {

    private static final Logger LOG = Logger.getLogger(NetworkConfiguration.class.getName());
    public static final String DEFAULT_SERVER_URL = "https://chat.signal.org";

    private final String serverUrl;
    private final byte[] zkGroupServerPublicParams;
    private final boolean senderTestMode;
    private final boolean useLibsignalNet;

    public NetworkConfiguration(String serverUrl, byte[] zkGroupServerPublicParams, boolean senderTestMode, boolean useLibsignalNet) {
        this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        this.zkGroupServerPublicParams = zkGroupServerPublicParams;
        this.senderTestMode = senderTestMode;
        this.useLibsignalNet = useLibsignalNet;
    }

    public static NetworkConfiguration createNetworkConfiguration(Map<String, Object> config) {
        Object url = config.get("serverUrl");
        Object zk = config.get("zkgroupServerPublicParams");
        NetworkConfiguration answer = new NetworkConfiguration(url == null ? DEFAULT_SERVER_URL : url.toString(),
                Base64.getDecoder().decode(zk == null ? SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS : zk.toString()),
                Boolean.TRUE.equals(config.get("senderTestMode")),
                Boolean.TRUE.equals(config.get("useLibsignalNet")));
        LOG.info("Network configuration for " + answer.serverUrl);
        return answer;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public ServerPublicParams getZkGroupServerPublicParams() {
        try {
            return new ServerPublicParams(zkGroupServerPublicParams);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException("Invalid zkgroup server public params", ex);
        }
    }

    public boolean isSenderTestMode() {
        return senderTestMode;
    }

    public boolean isUseLibsignalNet() {
        return useLibsignalNet;
    }
}
