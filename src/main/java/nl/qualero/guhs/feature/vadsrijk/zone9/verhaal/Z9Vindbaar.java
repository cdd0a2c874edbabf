package nl.qualero.guhs.feature.vadsrijk.zone9.verhaal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.vondst.VondstLook;
import nl.qualero.guhs.feature.vadsrijk.vondst.Vondsten;

/**
 * Brug tussen de Z9-vondsten en het universele vindsysteem ({@link Vondsten}).
 */
final class Z9Vindbaar {

    /** Vondst-soort → doel-id; andere soorten vallen terug op {@code teller:<soort>}. */
    static final Map<String, String> DOEL = Map.of("z9_appel", "guhs:vr_z9_npc_appel");

    /** Vondst-groepen voor {@link Vondsten#groep}. */
    static final Map<String, Integer[]> GROEP = Map.of("z9_bi1_huizen", new Integer[]{0, 1, 2});

    private Z9Vindbaar() {}

    static String doel(String soort) {
        // Only z9_appel has its own goal. Any other kind becomes "teller:" plus the kind, for
        // example z9_klit becomes teller:z9_klit. That is the same id Z9Vondsten.vind counts
        // against.
        return DOEL.getOrDefault(soort, "teller:" + soort);
    }

    /** True als de vondst een look heeft die niet vanzelf gevonden wordt ({@link VondstLook#vanzelf}). */
    static boolean klik(String soort) {
        // A kind with no look is found by proximity, not by a click.
        var l = VondstLook.van(doel(soort));
        return l != null && !l.vanzelf();
    }

    /** Alle vondsten van zone 9. */
    static void registreer() {
        Vondsten.IN_VOLGORDE.add("z9_");
        GROEP.forEach(Vondsten::groep);

        // The lambda captures the kind, so each registered find reaches Z9Vondsten.vind with its
        // own kind.
        Z9VerhaalPlekken.VONDST.forEach((soort, plekken) -> Vondsten.vondst(
                doel(soort), soort, plekken, (p, sl, id, b) -> Z9Vondsten.vind(p, sl, soort, id, b)));

        // heg, huisjes en mandjes: elk drie genummerde plekken
        plekken("z9:heg", "z9_heg_", 3, "heg_");
        plekken("z9:huis_wolf", "z9_bouw_", 3, "bouw_");
        plekken("z9:mandje", "z9_mandje_", 3, "mandje_");

        // handdoek bij npc's, voorlezen op poi's
        Vondsten.doelwit("z9:handdoek", p -> lijst(p, Z9Haken.BLUBS, true, "handdoek_"));
        Vondsten.doelwit("z9:voorlezen", p -> lijst(p, Z9Haken.VOORLEES, false, "voorlees_"));
    }

    /** Een doelwit met genummerde plekken ({@code z9_heg_1}…); plekken die al gehad zijn vallen weg. */
    private static void plekken(String doel, String poi, int n, String gehad) {
        Vondsten.doelwit(doel, p -> {
            Map<String, BlockPos> m = new LinkedHashMap<>();
            // Numbering runs from 1 to n. For the hedge, spot 2 reads poi z9_heg_2, checks the
            // done flag heg_2, and is stored under the key "2".
            for (int i = 1; i <= n; i++) {
                BlockPos b = Z9VerhaalPlekken.poi(poi + i);
                // A missing poi is skipped silently, so the target can have fewer than n spots.
                if (b != null && !Z9Haken.gehad(p, gehad + i)) {
                    m.put("" + i, b);
                }
            }
            return m;
        });
    }

    /** Een doelwit uit een lijst ids; npc-ids tellen alleen mee als de npc in beeld is
     * ({@link Z9Zicht#ziet}). */
    private static Map<String, BlockPos> lijst(ServerPlayer p, List<String> ids, boolean npc, String gehad) {
        Map<String, BlockPos> m = new LinkedHashMap<>();
        for (String id : ids) {
            BlockPos b = npc ? Z9VerhaalPlekken.NPC.get(id) : Z9VerhaalPlekken.poi(id);
            // Only npc ids also need to be in view. Poi ids only need to exist and not be done
            // yet.
            if (b != null && !Z9Haken.gehad(p, gehad + id) && (!npc || Z9Zicht.ziet(p, id))) {
                m.put(id, b);
            }
        }
        return m;
    }
}
