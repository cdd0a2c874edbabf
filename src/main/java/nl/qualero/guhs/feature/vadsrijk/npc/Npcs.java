/*
 * Keeps a static registry of NPC definitions and a cache that maps each NPC id to the UUID of its
 * live entity. The static initializer fills the registry once, from fixed entries plus one guard
 * for each KAMPWACHT spot. tick walks the definitions once per second. It spawns a missing NPC
 * through zet when a player is near, and snaps one that has strayed back to its spot. levend finds
 * the live entity first from the cached UUID and then from the Dubbel marker that zet attaches,
 * and refreshes the cache on a hit. All floor lookups for spots go through the level's NpcVloer
 * cache.
 */
package nl.qualero.guhs.feature.vadsrijk.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * Het register van alle NPC's: hun plek, kijkrichting, kleur, kleren, gedrag, rol en maat,
 * plus welke levende guh bij welke id hoort.
 */
public final class Npcs {
    private Npcs() {
    }

    /**
     * Keeps insertion order, so alle() and tick see NPCs in registration order, and putting an
     * existing id again keeps its first position. It is declared above the static block because
     * static initializers run in textual order and npc() writes here.
     */
    private static final Map<String, NpcDef> ALLE = new LinkedHashMap<>();
    /**
     * Maps an id to the UUID of the last known live entity. levend does not drop an entry when its
     * entity is gone; only testLevend and wisAlles remove entries.
     */
    private static final Map<String, UUID> LEVEND = new HashMap<>();

    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
                            GuhClothes... kleren) {
        // Entries that pass no maat get size 1.0F.
        npc(id, yaw, v, g, rol, 1.0F, kleren);
    }

    /**
     * Registreert een NPC met een eigen maat. De plek komt uit NpcPlekken.NPC, anders uit
     * NpcPlekken.KAMPWACHT.
     */
    private static void npc(String id, float yaw, GuhVariant v, NpcDef.Gedrag g, @Nullable String rol,
                            float maat, GuhClothes... kleren) {
        // An id found in NpcPlekken.NPC takes that spot even if KAMPWACHT also lists it.
        BlockPos plek = NpcPlekken.NPC.containsKey(id) ? NpcPlekken.NPC.get(id) : NpcPlekken.KAMPWACHT.get(id);
        // This runs during class initialisation, so a missing spot makes the class fail to load
        // instead of registering an NPC with no position.
        if (plek == null) throw new IllegalStateException("no spot for npc " + id);
        // List.of copies the varargs into an immutable list and rejects null clothing entries.
        ALLE.put(id, new NpcDef(id, plek, yaw, v, List.of(kleren), g, rol, maat));
    }

    // Eigen entity-types per NPC; zonder eigen type wordt de gewone GUH gebruikt.
    private static final Map<String, Supplier<? extends EntityType<? extends RijkGuh>>> SOORTEN
            = new ConcurrentHashMap<>();

    /** Koppelt een eigen entity-type aan deze NPC. */
    public static void soort(String id, Supplier<? extends EntityType<? extends RijkGuh>> type) {
        // ConcurrentHashMap rejects a null id or supplier, and a second call for the same id
        // replaces the first.
        SOORTEN.put(id, type);
    }

    public static EntityType<? extends RijkGuh> type(String id) {
        Supplier<? extends EntityType<? extends RijkGuh>> s = SOORTEN.get(id);
        // The supplier is resolved on each call, not at registration; ids without one get
        // NpcRegistry.GUH.
        return s == null ? NpcRegistry.GUH.get() : s.get();
    }

    /** Voegt een def toe; dezelfde id overschrijft de bestaande def. */
    public static void voegToe(NpcDef d) {
        // A replaced id keeps its earlier place in iteration order.
        ALLE.put(d.id(), d);
    }

    static {
        npc("rekruteerder", 180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR, GuhClothes.RED_BOWTIE);
        npc("kapitein", 0, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "luchtschip",
                GuhClothes.BALLONPET,
                GuhClothes.BALLONBRIL,
                GuhClothes.WINTER_SCARF);
        npc("kok", 90, GuhVariant.NORMAL, NpcDef.Gedrag.ZITTEN, null, 1.1F, GuhClothes.CHEF_HAT, GuhClothes.CHEF_JACKET);
        npc("priesteres", 180, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "klasse",
                GuhClothes.HEMEL_AUREOOLTJE, GuhClothes.STERRENCAPE, GuhClothes.KNUS_SJAALTJE);
        npc("trainer_ridder", 180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "training",
                GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.BESTAAND_WACHTERSMANTEL);
        npc("trainer_jager", 180, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "training",
                GuhClothes.BOSWACHTERSHOED, GuhClothes.BOSWACHTERSJAS);
        npc("trainer_magier", 0, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "training",
                GuhClothes.WIZARD_HAT, GuhClothes.WIZARD_ROBE, GuhClothes.MONOCLE);
        npc("visser_dobber", 270, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.VISSERSHOEDJE, GuhClothes.VISVEST, GuhClothes.VIS_AAN_DE_HAAK);

        npc("grootmeester", 180, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, "ordetempel", 1.25F,
                GuhClothes.STERRENKIJKERSMUTS, GuhClothes.KONING_MANTEL, GuhClothes.KONING_KETTING);
        npc("smid", 90, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "smid", 1.15F,
                GuhClothes.BUILDER_HELMET, GuhClothes.GRILL_SCHORT, GuhClothes.KAASMIJN_ZAKDOEK);
        npc("winkelier", 270, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "winkel",
                GuhClothes.SMUL_BAKKERSMUTS, GuhClothes.SMUL_SCHORT);
        npc("wapenhandelaar", 90, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "wapenwinkel",
                GuhClothes.KNIGHT_ARMOUR, GuhClothes.EYEPATCH);
        npc("marktmeester", 270, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "markt",
                GuhClothes.KERMIS_HOED, GuhClothes.KERMIS_JASJE, GuhClothes.KERMIS_STRIK);
        npc("bankier", 270, GuhVariant.GOLDEN, NpcDef.Gedrag.STAAN, null,
                GuhClothes.MONOCLE, GuhClothes.BLACK_BOWTIE, GuhClothes.DETECTIVE_JAS);
        npc("kleermaker", 90, GuhVariant.MINT, NpcDef.Gedrag.STAAN, "kleermaker",
                GuhClothes.ZONNEHOEDJE, GuhClothes.BURGEMEESTERSSJERP, GuhClothes.KNUS_SJAALTJE);
        npc("klerk", 180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, "questbord",
                GuhClothes.BIEB_LEESBRIL, GuhClothes.BIEB_VEST);

        npc("stalmeester", 270, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "stal",
                GuhClothes.BOERDERIJ_HOEDJE, GuhClothes.OVERALLS, GuhClothes.BOERDERIJ_ZAKDOEK);
        npc("havenmeester", 180, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.PIRATE_HAT, GuhClothes.RAINCOAT);
        npc("luchtschipper", 180, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, "luchtschip_kamp",
                GuhClothes.BALLONPET, GuhClothes.BALLONBRIL, GuhClothes.CAMPINGMARKT_HALSDOEK);
        npc("akim_kaasguh", 0, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, "marktguh",
                GuhClothes.STRAW_HAT, GuhClothes.SUNGLASSES, GuhClothes.SAFETY_VEST);

        // Rondlopende en vaste dorpsbewoners zonder rol.
        npc("oma_truus", 90, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.THEEMUTSJE, GuhClothes.KNUS_SJAALTJE, GuhClothes.BIEB_LEESBRIL);
        npc("bakker_bram", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BAKKERSMUTSJE, GuhClothes.BAKKERSSCHORTJE);
        npc("kleine_kiki", 180, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null, 0.75F,
                GuhClothes.OORSTRIKJE_ROZE, GuhClothes.ROMPERTJE);
        npc("dichter_daan", 180, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.PIET_BERET, GuhClothes.STRIPED_SWEATER);
        npc("postguh_pim", 0, GuhVariant.NORMAL, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.POLICE_CAP, GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("tuinier_tilly", 270, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.TUINHOEDJE, GuhClothes.TUINSCHORTJE);
        npc("muzikant_mo", 180, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                GuhClothes.DISCO_KOPTELEFOONTJE, GuhClothes.KERMIS_JASJE);
        npc("professor_pluis", 90, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null,
                GuhClothes.DETECTIVE_VERGROOTGLAS, GuhClothes.DOCTOR_COAT);
        npc("ridder_rammel", 270, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null, 0.95F,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE);
        npc("kapster_fohnie", 90, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KAPSEL_KRULLEN, GuhClothes.KAPPERSCAPE);
        npc("schilder_sien", 180, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.PIET_BERET, GuhClothes.OVERALLS);
        npc("slaapkop_sjors", 90, GuhVariant.CHOCO, NpcDef.Gedrag.ZITTEN, null,
                GuhClothes.SLAAPMUTSJE, GuhClothes.PYJAMA_PAKJE);
        npc("koopman_kees", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null,
                GuhClothes.CAMPINGMARKT_HOEDJE, GuhClothes.CAMPINGMARKT_HALSDOEK,
                GuhClothes.CAMPINGMARKT_RUGZAK);
        npc("weerguh_wolkje", 180, GuhVariant.SNOW, NpcDef.Gedrag.SLENTER, null,
                GuhClothes.WOLKENMUTS, GuhClothes.WOLKENKRAAG);
        npc("tweeling_tip", 90, GuhVariant.MINT, NpcDef.Gedrag.SLENTER, null, 0.8F,
                GuhClothes.OORSTRIKJE_GEEL, GuhClothes.SPELEN_SPORTSHIRTJE);
        npc("wachter_dikkie", 0, GuhVariant.NORMAL, NpcDef.Gedrag.STAAN, null, 1.2F,
                GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.KNIGHT_ARMOUR);
        npc("boswachter_mos", 90, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null,
                GuhClothes.BOSWACHTERSHOED, GuhClothes.BOSWACHTERSJAS);
        npc("tweeling_tap", 0, GuhVariant.MINT, NpcDef.Gedrag.STAAN, null, 0.8F,
                GuhClothes.OORSTRIKJE_MINT, GuhClothes.SPELEN_SPORTSHIRTJE);
        npc("mijnwerker_mopje", 0, GuhVariant.CHOCO, NpcDef.Gedrag.STAAN, null,
                GuhClothes.KAASMIJN_HELM, GuhClothes.KAASMIJN_OVERALL);
        npc("tempelwachter_steeltje", 180, GuhVariant.SNOW, NpcDef.Gedrag.STAAN, null, 1.1F,
                GuhClothes.BESTAAND_WACHTERSHELM, GuhClothes.BESTAAND_WACHTERSMANTEL);

        // Kampwachten: één per plek in KAMPWACHT, met de kleuren om de beurt.
        GuhVariant[] kleuren = {GuhVariant.NORMAL, GuhVariant.CHOCO, GuhVariant.SNOW, GuhVariant.MINT};
        // Colours cycle in KAMPWACHT key order: the first guard gets NORMAL, the fourth MINT, and
        // the fifth NORMAL again because 4 % 4 = 0.
        int i = 0;
        for (String id : NpcPlekken.KAMPWACHT.keySet())
            npc(id, 180, kleuren[i++ % kleuren.length], NpcDef.Gedrag.STAAN, "kampwacht",
                    GuhClothes.KNIGHT_HELMET, GuhClothes.KNIGHT_ARMOUR, GuhClothes.WINTER_SCARF);
    }

    public static Collection<NpcDef> alle() {
        // This is a read-only view over the live map, not a copy, so later voegToe calls show
        // through it.
        return Collections.unmodifiableCollection(ALLE.values());
    }

    @Nullable
    public static NpcDef van(String id) {
        // Returns null for an unknown id.
        return ALLE.get(id);
    }

    /** De levende guh van deze NPC: eerst via de bewaarde uuid, anders gezocht op z'n sleutel. */
    @Nullable
    public static RijkGuh levend(ServerLevel sl, String id) {
        UUID u = LEVEND.get(id);
        // Fast path: the cached UUID is accepted only if it still names a living RijkGuh.
        if (u != null && sl.getEntity(u) instanceof RijkGuh g && g.isAlive()) return g;
        // Falls back to the marker key set in zet, and a hit caches the new UUID. When both
        // lookups miss, the stale entry stays in LEVEND.
        if (Dubbel.zoek(sl, sleutel(id)) instanceof RijkGuh g && g.isAlive()) {
            LEVEND.put(id, g.getUUID());
            return g;
        }
        return null;
    }

    public static String sleutel(String id) {
        // This is the marker key used with Dubbel.merk and Dubbel.zoek, in the same npc:<id> form
        // that QuestPlek.pos parses.
        return "npc:" + id;
    }

    /**
     * Eens per seconde: ontbrekende NPC's verschijnen als er een speler binnen 96 blokken is,
     * en wie meer dan 24 blokken van z'n plek is afgedwaald wordt teruggezet.
     */
    static void tick(MinecraftServer server) {
        // Only ticks whose count mod 20 is 11 pass, one in twenty, such as 11, 31 and 51.
        if (server.getTickCount() % 20 != 11) return;
        ServerLevel sl = Vadsrijk.level(server);
        // Nothing happens without a level or with no players in it.
        if (sl == null || sl.players().isEmpty()) return;
        for (NpcDef d : ALLE.values()) {
            // A definition whose spot Dubbel.klaar does not report as ready is skipped this round
            // and checked again a second later.
            if (!Dubbel.klaar(sl, d.plek())) continue;
            // Akim verschijnt niet zolang de rol "mika_spion" bestaat.
            if (d.id().equals("akim_kaasguh") && NpcRollen.bestaat("mika_spion")) continue;
            RijkGuh g = levend(sl, d.id());
            if (g == null) {
                // Spawns only when some player is within 96 blocks horizontally; otherwise a later
                // pass tries again.
                if (spelerBij(sl, d.plek(), 96)) zet(sl, d);
                continue;
            }
            // Only X and Z count, since the guh's own Y is used. For a spot at (100, 64, 200) the
            // centre is (100.5, 200.5); a guh at x 125, z 200.5 gives 24.5² = 600.25 > 576, so it
            // is reset. A guh that follows someone or is resting is left where it is.
            if (g.volgt == null && !g.rust()
                    && g.distanceToSqr(d.plek().getX() + 0.5, g.getY(), d.plek().getZ() + 0.5) > 24 * 24) {
                // The reset goes to the standing block from the floor cache rather than the raw
                // spot, facing the defined yaw with pitch 0.
                BlockPos s = staanPlek(sl, d.plek());
                g.snapTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5, d.yaw(), 0);
            }
        }
    }

    private static boolean spelerBij(ServerLevel sl, BlockPos p, double r) {
        // Uses the player's own Y, so height is ignored. The test is strict, so a player at
        // exactly r does not count.
        for (ServerPlayer s : sl.players())
            if (s.distanceToSqr(p.getX() + 0.5, s.getY(), p.getZ() + 0.5) < r * r) return true;
        return false;
    }

    /**
     * Zet de NPC (opnieuw) neer op z'n staanplek; een eventuele oude guh verdwijnt eerst.
     */
    @Nullable
    public static RijkGuh zet(ServerLevel sl, NpcDef d) {
        // The old entity is discarded first so that two entities never carry the same marker key.
        RijkGuh oud = levend(sl, d.id());
        if (oud != null) oud.discard();
        // If create returns null the call ends with no entity, and the old one is already gone.
        RijkGuh g = type(d.id()).create(sl, EntitySpawnReason.EVENT);
        if (g == null) return null;
        BlockPos s = staanPlek(sl, d.plek());
        // Adding 0.5 centres the guh on the block in X and Z.
        g.snapTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5, d.yaw(), 0);
        // Head and body rotation are set too, so they match the yaw given to snapTo.
        g.setYHeadRot(d.yaw());
        g.setYBodyRot(d.yaw());
        g.stelIn(d);
        // The marker lets levend find this entity again by key when the cached UUID no longer
        // resolves.
        Dubbel.merk(g, sleutel(d.id()));
        // Zonder vloer onder de plek blijft de guh zweven in plaats van te vallen.
        if (!staanOp(sl, s) && !NpcVloer.geblokt(NpcVloer.van(sl), s) && Double.isNaN(vloerOfNaN(sl, d.plek())))
            g.setNoGravity(true);
        // The entity joins the level only after position, setup and marker are in place, and its
        // UUID is cached right after.
        sl.addFreshEntity(g);
        LEVEND.put(d.id(), g.getUUID());
        return g;
    }

    /**
     * De vloerhoogte bij deze plek; zonder gevonden vloer de hoogte van de plek zelf.
     */
    public static double vloer(ServerLevel sl, BlockPos p) {
        // vloerOfNaN signals no floor with NaN; for a spot at y 70 with no column found, the
        // result is 70.0.
        double h = vloerOfNaN(sl, p);
        return Double.isNaN(h) ? p.getY() : h;
    }

    /**
     * Het blok waarop iets bij deze plek staat, via de vloer-cache ([NpcVloer]).
     */
    public static BlockPos staanPlek(ServerLevel sl, BlockPos p) {
        return NpcVloer.staanPlek(NpcVloer.van(sl), p);
    }

    private static double vloerOfNaN(ServerLevel sl, BlockPos p) {
        BlockPos b = NpcVloer.kolom(NpcVloer.van(sl), p);
        // NaN instead of null lets callers test with Double.isNaN; otherwise the height is the Y
        // of the block that NpcVloer.kolom returns.
        return b == null ? Double.NaN : b.getY();
    }

    /**
     * Kan er op dit blok gestaan worden?
     */
    private static boolean staanOp(ServerLevel sl, BlockPos b) {
        return NpcVloer.staan(NpcVloer.van(sl), b);
    }

    // ----- test-hulpjes -----

    /** Zet of vergeet de levende guh van deze NPC. */
    static void testLevend(String id, @Nullable RijkGuh g) {
        // A null argument forgets the id, so levend falls back to the marker search.
        if (g == null) LEVEND.remove(id);
        else LEVEND.put(id, g.getUUID());
    }

    /** Verwijdert alle levende NPC-guhs en geeft het aantal terug. */
    static int wisAlles(ServerLevel sl) {
        int n = 0;
        // Only ids with a LEVEND entry are visited, over a copy of the keys, since levend writes
        // back into the map.
        for (String id : new ArrayList<>(LEVEND.keySet())) {
            RijkGuh g = levend(sl, id);
            if (g != null) {
                g.discard();
                n++;
            }
        }
        // Clearing after the loop also drops ids whose entity was not found.
        LEVEND.clear();
        // Counts only the entities actually found alive and discarded.
        return n;
    }
}
