package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Welke zin een NPC bij een klik zegt, dit seizoen.
 *
 * <p><b>Per speler</b>, niet globaal: elke speler loopt de zinnen in zijn
 * eigen volgorde door. Wat een speler gehoord heeft, wordt met
 * {@link #vergeet} weer losgelaten.
 */
public final class NpcPraat {

    private static final Map<UUID, Map<String, Integer>> GEZEGD = new ConcurrentHashMap<>();

    private static final Map<String, Integer> AANTAL = new ConcurrentHashMap<>();

    private NpcPraat() {}

    /**
     * De vertaalsleutel van zin {@code n} (vanaf 1) voor deze NPC in dit
     * seizoen — dit is de naam, niet de tekst.
     */
    public static String key(String naam, NpcFase fase, int n) {
        return "guhwinter.npc.praat." + naam + "." + fase.id() + "." + n;
    }

    /**
     * Hoeveel zinnen er voor deze NPC zijn, afgeleid uit wat er echt in de
     * taal staat. Er wordt geteld tot de eerste ontbrekende sleutel, hoogstens
     * 12.
     */
    public static int aantal(String naam, NpcFase fase) {
        // The count is cached per name and phase and never recomputed, including a count of 0.
        // Translations loaded later are not picked up here.
        return AANTAL.computeIfAbsent(naam + "." + fase.id(), k -> {
            int n = 0;
            while (n < 12
                    && Language.getInstance().has(key(naam, fase, n + 1))) n++;
            return n;
        });
    }

    /**
     * Wat deze speler nu hoort: volgende op de vorige, random de eerste.
     * {@code null} als er (nog) niets voor dit seizoen in staat.
     */
    public static String volgende(ServerPlayer speler, String naam, NpcFase fase) {
        int n = aantal(naam, fase);
        if (n == 0) return null;

        // Positions are kept per player and per name plus phase, so each season keeps its own
        // place in the cycle.
        Map<String, Integer> m = GEZEGD
                .computeIfAbsent(speler.getUUID(), u -> new ConcurrentHashMap<>());
        String k = naam + "." + fase.id();
        Integer vorige = m.get(k);
        // The first click starts at a random sentence, and later clicks cycle through the rest.
        // For example, with n = 3 and vorige = 2, the next one is 0.
        int nu = vorige == null
                ? speler.getRandom().nextInt(n)
                : (vorige + 1) % n;
        m.put(k, nu);
        // The stored index starts at 0, but sentence keys are numbered from 1.
        return key(naam, fase, nu + 1);
    }

    /** Stuurt de volgende zin voor deze speler naar {@link GuhwinterNpcs#say}. */
    public static void praat(ServerPlayer speler, String naam, NpcFase fase) {
        String key = volgende(speler, naam, fase);
        if (key != null) GuhwinterNpcs.say(speler, naam, Component.translatable(key));
    }

    /** Vergeet welke zinnen deze speler al gehoord heeft. */
    static void vergeet(UUID speler) {
        GEZEGD.remove(speler);
    }
}
