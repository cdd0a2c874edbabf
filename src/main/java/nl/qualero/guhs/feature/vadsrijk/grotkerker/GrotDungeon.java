/*
 * Exposes each known cave dungeon to the shared dungeon system as a record keyed only by its id,
 * with all real data looked up on demand from Kerkers, GrotKerker and GrotBazen. register hands
 * Dungeons a source that builds one GrotDungeon per entry of Kerkers.alle(). The Dungeon methods
 * then answer type, names, level range, containment, run state and reset, and venster fills the
 * info window with loot, pet and plume lines for one player. pasAan moves the salt cave's doors to
 * follow where its hall was actually placed.
 */
package nl.qualero.guhs.feature.vadsrijk.grotkerker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeur;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonDeurData;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonType;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.vint.RijdierBuit;

/**
 * Een grotkerker als dungeon: voor elke bekende kerker wordt een {@link GrotDungeon} aangemeld.
 */
public record GrotDungeon(String id) implements Dungeon {

    static void register() {
        // The list is rebuilt from Kerkers.alle() each time the source is evaluated, so it follows
        // whatever cave list is current at that moment.
        Dungeons.bron(() -> {
            List<GrotDungeon> hard = new ArrayList<>();
            for (KerkerData.Kerker kerker : Kerkers.alle()) hard.add(new GrotDungeon(kerker.id()));
            return hard;
        });
    }

    /**
     * Looked up fresh on every call, so callers must handle null when the id is not in Kerkers.
     */
    KerkerData.Kerker kerker() { return Kerkers.van(id); }

    @Override public DungeonType type() { return DungeonType.GROT; }
    @Override public Component naam() { return Component.translatable("vadsrijk.grotkerker.grot." + id); }
    @Override public Component onderTitel() { return Component.translatable("vadsrijk.grotkerker.baas." + id + ".onder"); }
    @Override public int zone() { return kerker().zone(); }
    @Override public int minLv() { return kerker().minLv(); }
    /** Het maximum is het level van de baas. */
    @Override public int maxLv() { return kerker().baasLv(); }

    /** Binnen de kerker, behalve aan de buitenkant van een deur binnen 12 blokken van haar midden. */
    @Override public boolean bevat(double x, double y, double z) {
        KerkerData.Kerker kerker = kerker();
        if (kerker == null || !kerker.bevat(x, y, z)) return false;
        for (DungeonDeurData.Deur deur : DungeonDeur.van(id)) {
            // 144.0 is 12 squared, so this compares squared distances without a square root; a
            // point 11 blocks from a door's centre on its outer side counts as outside the
            // dungeon.
            if (DungeonDeur.midden(deur).distToCenterSqr(x, y, z) <= 144.0 && !DungeonDeur.binnenKant(deur, x, y, z)) return false;
        }
        return true;
    }

    /**
     * Any state other than SLAAPT, not just a fight, counts as busy.
     */
    @Override public boolean bezig() { return GrotKerker.staat(id) != GrotKerker.Staat.SLAAPT; }
    @Override public void reset(ServerLevel sl) {
        KerkerData.Kerker kerker = kerker();
        // Unknown ids do nothing; otherwise the current run for this id is handed to
        // GrotKerker.reset.
        if (kerker != null) GrotKerker.reset(sl, kerker, GrotKerker.run(id), null);
    }
    @Override public int clears(ServerPlayer speler) { return GrotKerker.clears(speler, id); }

    @Override
    public void venster(ServerPlayer speler, DungeonNet.Bouw bouw) {
        KerkerData.Kerker kerker = kerker();
        bouw.lijn(Component.translatable("vadsrijk.dungeon.baas",
                Component.translatable("vadsrijk.grotkerker.baas." + id)), 0xFF7A2A5A, true, false);
        bouw.lijn(Component.translatable("vadsrijk.grotkerker.baas." + id + ".onder").withStyle(ChatFormatting.ITALIC),
                0xFF9A8094);
        bouw.kop(Component.translatable("vadsrijk.dungeon.buit"));
        int zone = kerker.zone();
        // Coin reward grows with the square of the zone: zone 3 gives 400·9+300 = 3900.
        bouw.lijn(Component.translatable("vadsrijk.dungeon.buit.munten", 400L * zone * zone + 300), 0xFF5A3A56);

        // A player with zero clears sees the first-clear piece line, which takes only the boss
        // level.
        boolean eerste = GrotKerker.clears(speler, id) == 0;
        bouw.lijn(eerste
                ? Component.translatable("vadsrijk.dungeon.buit.stuk.eerste", kerker.baasLv())
                : Component.translatable("vadsrijk.dungeon.buit.stuk",
                            kerker.baasLv(), Math.round(12.0)), 0xFF5A3A56);
        bouw.lijn(Component.translatable("vadsrijk.dungeon.buit.erts"), 0xFF5A3A56);
        // Only large caves show an intermediate chest, worth 150·zone²+100, for example 1450 in
        // zone 3.
        if (kerker.groot()) bouw.lijn(Component.translatable("vadsrijk.grotkerker.venster.tussenkist",
                150L * zone * zone + 100), 0xFF5A3A56);
        // Kernen alleen in zone 1–5.
        if (zone <= 5) bouw.lijn(Component.translatable("vadsrijk.dungeon.buit.kern", Math.round(25.0)), 0xFF5A3A56);

        GrotBazen.Def def = GrotBazen.def(id);
        // The rare-drop section appears only for caves that have a boss definition.
        if (def != null) {
            bouw.kop(Component.translatable("vadsrijk.dungeon.zeldzaam"));
            Component pet = Component.translatable("vadsrijk.huisdier." + def.pet() + ".naam");
            if (Huisdieren.heeft(speler, def.pet())) {
                bouw.lijn(Component.translatable("vadsrijk.dungeon.pet.heb", pet), 0xFF2F8A5A);
            } else {
                // The pet pity count is read from the player's "grotkerker" extra data under
                // "<id>.petpech" and defaults to 0 when absent.
                int petPech = Spelers.data(speler).extra("grotkerker").getIntOr(id + ".petpech", 0);
                bouw.lijn(Component.translatable("vadsrijk.dungeon.pet",
                        pet, Math.round(6.0), petPech, 25), 0xFF7A4AB0);
            }
            Component kleur = Component.translatable("vadsrijk.economie.pluimkleur."
                    + def.pluim().name().toLowerCase(java.util.Locale.ROOT));
            // Three cases: the player already owns the plume, is not allowed it, or else sees the
            // chance with their pity count out of 15; an unknown mount source falls through to the
            // last case.
            RijdierBuit.Bron hahonk = RijdierBuit.BRONNEN.get(def.mountBron());
            if (hahonk != null && hahonk.heeft().test(speler)) {
                bouw.lijn(Component.translatable("vadsrijk.dungeon.pluim.heb", kleur), 0xFF2F8A5A);
            } else if (hahonk != null && !hahonk.mag().test(speler)) {
                bouw.lijn(Component.translatable("vadsrijk.dungeon.pluim.geen", kleur,
                        Math.round(10.0)), 0xFF9A8094);
            } else {
                bouw.lijn(Component.translatable("vadsrijk.dungeon.pluim", kleur,
                        Math.round(10.0), RijdierBuit.pech(speler, def.mountBron()), 15), 0xFF7A4AB0);
            }
            bouw.lijn(Component.translatable("vadsrijk.dungeon.pech.uitleg"), 0xFF9A8094);
        }
    }

    /**
     * Verschuift de deur van de zoutgrot mee met haar hal: het verschil tussen de geplaatste hal
     * en {@link Kerkers#Z6_HAL}. Andere kerkers en een onbekende plek laten de deur zoals ze is.
     */
    @Override
    public DungeonDeurData.Deur pasAan(DungeonDeurData.Deur deur) {
        if (!id.equals("zoutgrot")) return deur;
        Map<String, BlockPos> plekken = Kerkers.z6Plekken();
        // Without a recorded zone-6 placement for the salt cave the door stays unchanged rather
        // than being shifted by a missing offset.
        if (plekken == null || plekken.get("zoutgrot") == null) return deur;
        BlockPos hal = plekken.get("zoutgrot");
        // If the hall was placed 10 blocks east and 5 north of Z6_HAL, the offset is (10, 0, -5)
        // and the door moves by the same amount.
        return DungeonDeur.verschoven(deur,
                hal.getX() - Kerkers.Z6_HAL.getX(),
                hal.getY() - Kerkers.Z6_HAL.getY(),
                hal.getZ() - Kerkers.Z6_HAL.getZ());
    }
}
