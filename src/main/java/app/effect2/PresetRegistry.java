/*
 * Keeps one process-wide map from name to Preset, guarded by synchronizing on the map. The static
 * block builds a preset named default, registers it, and keeps it in a separate field, so find can
 * still return it after clear. find maps the key through the active deck, then tries the key with
 * the current package appended, the plain key, and general, in that order, before falling back to
 * the default.
 */
package app.effect2;

import android.content.Context;

import app.deck4.DeckManager;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class PresetRegistry {
    private static final Map<String, Preset> registry = new HashMap<>();
    private static final Preset defaultPreset;
    /**
     * A new BitSet has every bit clear, and the default preset stores this same instance as its
     * enabled flags, so its particles report disabled until bits are set here.
     */
    private static BitSet usedSlots = new BitSet(12);

    static {
        // Traced through Preset and Particle: speedFactor -0.2 gives particles a 5000 ms lifetime,
        // spawnRate 90 sends them straight down the y axis, rotation A is fixed at 0, rotation B
        // loops from 0 to 2pi over 4000 ms, and the orbit ping-pongs from -1 to 0 over 7000 ms.
        Preset preset = new Preset("default",
                new float[][]{
                        {0.0F, -0.5F, 0.0F},
                        {0.0F, -0.4F, 0.0F},
                        {0.0F, -0.3F, 0.0F},
                        {0.0F, -0.2F, 0.0F},
                        {0.0F, -0.1F, 0.0F},
                        {0.0F, 0.0F, 0.0F},
                        {0.0F, 0.1F, 0.0F},
                        {0.0F, 0.2F, 0.0F},
                        {0.0F, 0.3F, 0.0F},
                        {0.0F, 0.4F, 0.0F},
                        {0.0F, 0.5F, 0.0F},
                        {0.0F, 0.6F, 0.0F}},
                new String[]{null, null, null, null, null, null, null, null, null, null, null, null},
                new float[][]{
                        {127.0F, 0.0F, 127.0F, 1.0F},
                        {190.0F, 56.0F, 108.0F, 1.0F},
                        {185.0F, 84.0F, 75.0F, 1.0F},
                        {191.0F, 185.0F, 68.0F, 1.0F},
                        {127.0F, 186.0F, 92.0F, 1.0F},
                        {79.0F, 196.0F, 133.0F, 1.0F},
                        {52.0F, 172.0F, 165.0F, 1.0F},
                        {54.0F, 128.0F, 185.0F, 1.0F},
                        {63.0F, 63.0F, 190.0F, 1.0F},
                        {99.0F, 67.0F, 163.0F, 1.0F},
                        {163.0F, 64.0F, 142.0F, 1.0F},
                        {190.0F, 63.0F, 56.0F, 1.0F}},
                0.0F, 0.0F, -2.0F, 0.0005F, 0.1F, 0.2F, 0.1F, 0.2F, -0.2F, 0,
                0.0F, 6.2831855F, "none", false,
                4000, 0.0F, 6.2831855F, "easeInOutQuad", false,
                7000, -1.0F, 0.0F, "easeInOutQuad", true,
                usedSlots, 1000, 90.0F, false, 1.0F);

        defaultPreset = preset;
        register(preset);
    }

    public static void register(Preset preset) {
        synchronized (registry) {
            // The first preset registered under a name wins; later ones with the same name are
            // ignored.
            if (!registry.containsKey(preset.getName())) {
                registry.put(preset.getName(), preset);
            }
        }
    }

    public static void clear() {
        synchronized (registry) {
            registry.clear();
        }
    }

    public static Preset find(Context context, String key) {
        String translated = DeckManager.getInstance(context).getActiveDeck().getAlternate(key);
        // Keys containing "valvavio" skip the deck translation.
        if (translated != null && !key.contains("valvavio")) {
            key = translated;
        }

        // For key k and package p this becomes k_p, letting a package-specific preset override the
        // shared one.
        String specificKey = key + "_" + CharacterRepositoryProvider.getInstance(context).getCurrentPackage();

        synchronized (registry) {
            if (registry.containsKey(specificKey)) {
                return registry.get(specificKey);
            } else if (registry.containsKey(key)) {
                return registry.get(key);
            } else if (registry.containsKey("general")) {
                return registry.get("general");
            }
        }

        return defaultPreset;
    }

    public static Set<String> getNames() {
        synchronized (registry) {
            // This is a copy of the keys, so later register and clear calls do not change it.
            return new HashSet<>(registry.keySet());
        }
    }
}
