package io.pelvilin.equation;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Test and debug switches. They are turned on through the config key {@code cheats}: a comma-separated String or a
 * Collection of names (RECEIPT, REMOTE_DELETE, INCOMING_THUMB_SWITCH).
 */
public class CheatManager {

    private static final Logger LOG = Logger.getLogger(CheatManager.class.getName());

    public static final String CONFIG_KEY = "cheats";
    public static final int CHEAT_RECEIPT = 1;
    public static final int CHEAT_REMOTE_DELETE = 2;
    public static final int CHEAT_INCOMING_THUMB_SWITCH = 3;

    private static final String[] NAMES = {"", "RECEIPT", "REMOTE_DELETE", "INCOMING_THUMB_SWITCH"};
    private static final String THUMBS_UP = "\uD83D\uDC4D";
    private static final String THUMBS_DOWN = "\uD83D\uDC4E";

    private final EquationManager waveManager;

    public CheatManager(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    public boolean hasCheatFor(int cheat) {
        Object value = waveManager.getConfiguration().get(CONFIG_KEY);
        Set<String> names = new HashSet<>();
        if (value instanceof Collection<?> c) {
            c.forEach(o -> names.add(String.valueOf(o).trim().toUpperCase(Locale.ROOT)));
        } else if (value != null) {
            for (String s : value.toString().split(",")) {
                names.add(s.trim().toUpperCase(Locale.ROOT));
            }
        }
        boolean answer = cheat > 0 && cheat < NAMES.length
                && (names.contains(NAMES[cheat]) || names.contains("CHEAT_" + NAMES[cheat]));
        if (answer) {
            LOG.info("Cheat " + NAMES[cheat] + " is active");
        }
        return answer;
    }

    public static byte[] flipThumbsUpDown(byte[] emoji) {
        String s = new String(emoji, StandardCharsets.UTF_8)
                .replace(THUMBS_UP, "\u0000").replace(THUMBS_DOWN, THUMBS_UP).replace("\u0000", THUMBS_DOWN);
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
