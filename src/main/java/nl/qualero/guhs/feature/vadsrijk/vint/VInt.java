/*
 * Hooks the separate Vadsrijk modules together by adding callbacks to their static lists and maps.
 * register first runs RijdierBuit.register and Bazenboek.register. It then adds the zone 5–6 gate,
 * the zone 6 raid mount source and raid bond XP, raid sound regions, the soup quest target choice,
 * and the spec line in the character menu and party frames. The zone 6 raid source has no boss
 * type, so it is rolled only from the raid's OPGEVROLIJKT hook. specVan is shared by the menu and
 * party-frame callbacks.
 */
package nl.qualero.guhs.feature.vadsrijk.vint;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.vadsrijk.bazenboek.Bazenboek;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidPlan;
import nl.qualero.guhs.feature.vadsrijk.gilden.BondXp;
import nl.qualero.guhs.feature.vadsrijk.hud.PartyFrames;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Spec;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.Specs;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Poorten;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.ruiters.RuiterGuh;
import nl.qualero.guhs.feature.vadsrijk.ruiters.RuiterPluim;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidHaken;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidHalster;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidHaken;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidHaken;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidPlekken;

/**
 * **Het Vadsrijk INT**: een losse laag die de andere onderdelen aan elkaar
 * koppelt via hun haken — rijdier-drops, het bazenboek, poorten, raid-geluid,
 * bond-XP, questplekken en de spec in menu en party-frames.
 */
public final class VInt {

    /** Rijdierdrop-bron van de Sterrendovende Toren (zone 6). */
    public static final String Z6RAID_BRON = "z6raid_sterrennacht";

    /**
     * Bond XP given for each raid completion in zones 6, 7 and 8, as 1 count of "bazen".
     */
    public static final long RAID_BOND_XP = 200L;
    /**
     * The zone 7 and 8 regions are returned by the place lookups below; all three have an empty
     * list.
     */
    public static final GeluidPlan.Streek RAID_STREEK = new GeluidPlan.Streek("z6raid_toren", List.of(), "toren");
    public static final GeluidPlan.Streek Z7RAID_STREEK = new GeluidPlan.Streek("z7raid_toren", List.of(), "toren");
    public static final GeluidPlan.Streek Z8RAID_STREEK = new GeluidPlan.Streek("z8raid_burcht", List.of(), "burcht");

    private VInt() {
    }

    /**
     * Zet alle koppelingen van deze laag.
     */
    public static void register(IEventBus modBus) {
        RijdierBuit.register();
        Bazenboek.register();
        // de poort van zone 5 naar zone 6 gaat pas open als de vlag "z6_lijn_e_open" gezet is
        Poorten.POORTEN.put("z5_z6",
                new Poorten.Poort("z5_hq10_stormrand", 60,
                        p -> Questlog.vlag(p, "z6_lijn_e_open")));
        // Entities matching either predicate go into Dubbel's exclusion list: rider mounts, or any
        // entity in a dimension whose path is "knuffelkwartier", in any namespace.
        Dubbel.NIET_HEURISTISCH.add(e -> e instanceof RuiterGuh || e instanceof RuiterPluim);
        Dubbel.NIET_HEURISTISCH.add(e -> "knuffelkwartier"
                .equals(e.level().dimension().identifier().getPath()));
        // Always allowed, and with no boss type the kill hook skips it.
        RijdierBuit.bron(Z6RAID_BRON, "Sterrennacht-Bultguh (Sterrendovende Toren, zone 6)", null, p -> true,
                Z6RaidHalster::heeftSterrennacht, Z6RaidHalster::geefSterrennacht);
        RijdierBuit.doel(Z6RAID_BRON,
                new RijdierBuit.Doel(RijdierSoort.BULTGUH, null, "clear", "vadsrijk.vint.pech.waar.z6raid", null));
        // Every player the hook reports gets one mount roll and the raid bond XP; the roll does
        // nothing once the mount is owned.
        Z6RaidHaken.OPGEVROLIJKT.add(p -> {
            RijdierBuit.rol(p, Z6RAID_BRON);
            BondXp.deed(p, "bazen", 1L, RAID_BOND_XP);
        });
        // A negative floor number means outside the tower; null lets other region lookups decide.
        GeluidPlan.PLEK_STREKEN.add((x, y, z) -> Z6RaidPlekken.verdieping(x, y, z) >= 0
                ? RAID_STREEK : null);
        GeluidPlan.PLEK_STREKEN.add((x, y, z) -> Z7RaidPlekken.verdieping(x, y, z) >= 0
                ? Z7RAID_STREEK : null);
        GeluidPlan.PLEK_STREKEN.add((x, y, z) -> Z8RaidPlekken.in(x, y, z) ? Z8RAID_STREEK
                : null);
        Z8RaidHaken.KLAAR.add(p -> BondXp.deed(p, "bazen", 1L, RAID_BOND_XP));
        Z7RaidHaken.KLAAR.add(p -> BondXp.deed(p, "bazen", 1L, RAID_BOND_XP));
        // de soep-quest wijst naar de eerste vluchteling die nog niets gekregen heeft
        QuestStap.PLEK_KIEZER.add((p, plek) -> {
            // Only the first refugee's place is rewritten; every other place passes through
            // unchanged.
            if (!"npc:z6_vluchteling_1".equals(plek)) {
                return plek;
            }
            CompoundTag soep = Questlog.map(p, "z6_soep");
            // Picks the first refugee whose soup flag is false. Example: 1 true and 2 false gives
            // "npc:z6_vluchteling_2". All three true keeps the original place.
            for (int i = 1; i <= 3; i++) {
                if (!soep.getBooleanOr("z6_vluchteling_" + i, false)) {
                    return "npc:z6_vluchteling_" + i;
                }
            }
            return plek;
        });
        MenuServer.KARAKTER_EXTRA.add((p, data) -> {
            // Appends to any list earlier callbacks built and writes it back, since getListOrEmpty
            // may return a new list not yet in data.
            ListTag extra = data.getListOrEmpty("extra");
            CompoundTag regel = new CompoundTag();
            Spec s = specVan(p);
            if (s != null) {
                // "k" is the translation key and "a" its argument, here the spec's name key.
                regel.putString("k", "vadsrijk.vint.karakter.spec");
                regel.putString("a", s.naamKey());
            } else {
                regel.putString("k", "vadsrijk.vint.karakter.spec.geen");
            }
            extra.add(regel);
            data.put("extra", extra);
        });
        PartyFrames.SPEC_BRON.add(p -> {
            Spec s = specVan(p);
            return s == null ? null : s.naamKey();
        });
    }

    /** De spec van de speler, of null zonder klasse of als het opvragen mislukt. */
    static Spec specVan(Player p) {
        // Returns null without a class, and also when either lookup throws a RuntimeException, so
        // the menu shows the "geen" line and the party frame shows no spec.
        try {
            if (Spelers.klasse(p) == null) {
                return null;
            }
            return Specs.spec(p);
        } catch (RuntimeException e) {
            return null;
        }
    }

}
