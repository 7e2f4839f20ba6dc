/*
 * Tells whether a numbered test switch is enabled by the "cheats" configuration value, and swaps
 * thumbs-up and thumbs-down emoji in reaction bytes.
 */
package io.pelvilin.equation;

import java.nio.charset.StandardCharsets;

// Test switches, on through the config key "cheats": names such as "RECEIPT,REMOTE_DELETE,INCOMING_THUMB_SWITCH".
public class CheatManager {

    public static final int CHEAT_RECEIPT = 1;
    public static final int CHEAT_REMOTE_DELETE = 2;
    public static final int CHEAT_INCOMING_THUMB_SWITCH = 3;
    /**
     * The array index equals the constant's value. Index 0 is empty, and hasCheatFor rejects 0
     * anyway.
     */
    private static final String[] NAMES = {"", "RECEIPT", "REMOTE_DELETE", "INCOMING_THUMB_SWITCH"};

    private final EquationManager waveManager;

    public CheatManager(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    public boolean hasCheatFor(int cheat) {
        Object v = waveManager.getConfiguration().get("cheats");
        // Uppercases the value, strips brackets, whitespace and "CHEAT_" prefixes, then wraps it
        // in commas so only whole names match. For example, "[cheat_receipt, remote_delete]"
        // becomes ",RECEIPT,REMOTE_DELETE," and enables 1 and 2 but not 3.
        return v != null && cheat > 0 && cheat < NAMES.length
                && ("," + v.toString().toUpperCase().replaceAll("[\\[\\]\\s]|CHEAT_", "") + ",").contains("," + NAMES[cheat] + ",");
    }

    public static byte[] flipThumbsUpDown(byte[] emoji) {
        // NUL is a placeholder during the swap, so thumbs-up does not become thumbs-down and then
        // back again.
        return new String(emoji, StandardCharsets.UTF_8).replace("\uD83D\uDC4D", "\0").replace("\uD83D\uDC4E", "\uD83D\uDC4D")
                .replace("\0", "\uD83D\uDC4E").getBytes(StandardCharsets.UTF_8);
    }
}
