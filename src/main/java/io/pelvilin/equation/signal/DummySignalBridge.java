/*
 * Builds a normal SignalBridge from a copy of the configuration in which fakeNetworkApi and
 * senderTestMode are forced to true.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.whispersystems.signalservice.api.SignalServiceDataStore;

/** A SignalBridge that never goes online (config {@code testMode}): fake network API and dummy sender. */
public class DummySignalBridge extends SignalBridge {

    public DummySignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore,
            StoryService storyService, UserService userService) throws IOException {
        // offline must be static because it runs before the super constructor call.
        super(waveManager, offline(config), rootStore, storyService, userService);
    }

    private static Map<String, Object> offline(Map<String, Object> config) {
        // The copy leaves the caller's map unchanged. Existing values of the two keys are
        // overwritten.
        Map<String, Object> answer = new HashMap<>(config);
        answer.put("fakeNetworkApi", Boolean.TRUE);
        answer.put("senderTestMode", Boolean.TRUE);
        return answer;
    }
}
