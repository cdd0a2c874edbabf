/*
 * Sets up and runs the guild ("bond") NPCs: a fixed clerk, gate guard, square guard and valley
 * sign, plus one sign per hub. The fixed ones are registered once by init. The hub signs are
 * placed lazily by tik, the first time a player comes near. Every placement goes through npc,
 * which registers the NpcDef and records its position in GEZET. A click reaches klik and then
 * praat, which stores per player which NPC they spoke to and opens a scene with role-specific
 * options. antwoord reads that stored id to act on the chosen option, and vergeet drops it again.
 */
package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcDef;
import nl.qualero.guhs.feature.vadsrijk.npc.Npcs;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * De bond-NPC's: de klerk (oprichten en uitleg), de poortwachter (naar de
 * Vallei), de pleinwachter (naar Hoogvads of het kasteel) en de borden.
 */
public final class BondNpcs {

    /**
     * Scene key passed to every Praat.scene call here; BondRegistry registers antwoord as the
     * listener for this same key, so the two must match.
     */
    public static final String SLEUTEL = "vr_gilden";

    /**
     * Option codes shared between praat, which offers them, and antwoord, which switches on them;
     * they must stay distinct. DAG has no case of its own and ends in antwoord's default, which
     * only closes the scene.
     */
    static final int DAG = 0;
    static final int OPRICHTEN = 1;
    static final int UITLEG = 2;
    static final int BORD = 3;
    static final int MIJN = 4;
    static final int VALLEI = 5;
    static final int HOOGVADS = 6;
    static final int KASTEEL = 7;

    public static final String KLERK = "bond_klerk";
    public static final String POORT = "bond_poortwachter";
    public static final String PLEIN = "bond_pleinwachter";

    /**
     * Player UUID to the bond NPC id whose scene was opened last; a new conversation overwrites
     * it.
     */
    private static final Map<UUID, String> PRAAT = new ConcurrentHashMap<>();
    /**
     * NPC id to the position it was registered at. A key here also marks a hub sign as placed, so
     * tik never places it twice; waar and bijKlerk read it.
     */
    private static final Map<String, BlockPos> GEZET = new ConcurrentHashMap<>();
    /**
     * Guard for init; together with synchronized it makes repeated calls do nothing.
     */
    private static boolean klaar;

    /**
     * Een bord per hub. Een bord wordt pas neergezet zodra een speler in de
     * buurt komt, en houdt die plek daarna.
     */
    static final Map<String, Supplier<BlockPos>> BORDEN = new java.util.LinkedHashMap<>();
    static {
        // Keys get the prefix bond_bord_ so isBord recognises them. LinkedHashMap keeps the HUBS
        // order, which is the order tik tries them and ids lists them.
        for (BondPaneel.Hub h : BondPaneel.HUBS) {
            BORDEN.put("bond_bord_" + h.id(), h.plek());
        }
    }

    private BondNpcs() {}

    /**
     * Registers the four fixed NPCs once. Because they land in GEZET, tik skips any BORDEN key
     * among them, such as bond_bord_vallei if a hub has that id.
     */
    static synchronized void init() {
        if (klaar) return;
        klaar = true;

        // De klerk zit al op het paleis, achter zijn bureau. Wordt die ooit
        // verplaatst, dan komt hij hier vanzelf mee.
        BlockPos klerk = nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken
                .plek("paleis_kanselarij_bureau");
        // Coordinates used only when Z5WereldPlekken has no spot under that name.
        npc(KLERK, klerk != null ? klerk : new BlockPos(2843, 233, -557), 90, GuhVariant.SNOW,
                GuhClothes.BIEB_LEESBRIL, GuhClothes.BIEB_VEST, GuhClothes.KONING_KETTING);
        npc(POORT, Vallei.hoogvadsPoort(), 180, GuhVariant.GOLDEN,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE);
        npc(PLEIN, new BlockPos(-11996, 121, 11982), 180, GuhVariant.GOLDEN,
                GuhClothes.KNIGHT_HELMET, GuhClothes.ROYAL_CAPE);
        npc("bond_bord_vallei", new BlockPos(-12004, 121, 11982), 180, GuhVariant.MINT,
                GuhClothes.BIEB_HOED, GuhClothes.BIEB_VEST);
    }

    /**
     * Every placement in this class goes through here, so the Npcs registry and GEZET stay in
     * step; a second call for the same id replaces its GEZET entry.
     */
    private static void npc(String id, BlockPos plek, float yaw, GuhVariant v, GuhClothes... kleren) {
        Npcs.voegToe(new NpcDef(id, plek, yaw, v, List.of(kleren),
                NpcDef.Gedrag.STAAN, null, 1.0f));
        GEZET.put(id, plek);
    }

    // ---- borden -----------------------------------------------------------

    /** Is dit een bord in plaats van een vaste bond-NPC? */
    public static boolean isBord(String npc) {
        // Prefix test only, so the fixed bond_bord_vallei counts as a sign too.
        return npc.startsWith("bond_bord_");
    }

    // ---- de vastgezette leden --------------------------------------------

    /** Waar een bond-NPC is neergezet, of null als die er (nog) niet staat. */
    @Nullable public static BlockPos waar(String npc) {
        // Hub signs give null here until tik has placed them.
        return GEZET.get(npc);
    }

    static void tik(MinecraftServer server) {
        // Runs once every 40 ticks, on ticks 21, 61, 101 and so on.
        if (server.getTickCount() % 40 != 21) return;
        ServerLevel sl = Vadsrijk.level(server);
        // Without players in the level no sign can be due.
        if (sl == null || sl.players().isEmpty()) return;

        for (Map.Entry<String, Supplier<BlockPos>> e : BORDEN.entrySet()) {
            if (GEZET.containsKey(e.getKey())) continue;
            BlockPos a = e.getValue().get();
            // The unloaded-chunk check means zoekPlek only reads blocks that are loaded.
            if (a == null || !sl.isLoaded(a)) continue;
            if (!spelerBij(sl, a)) continue;

            BlockPos plek = zoekPlek(sl, a, e.getKey());
            // Richting a kijken.
            float yaw = (float) (Math.toDegrees(Math.atan2(a.getZ() - plek.getZ(),
                    a.getX() - plek.getX())) - 90.0);
            // Once this runs, GEZET holds the key and later ticks skip this sign.
            npc(e.getKey(), plek, yaw, GuhVariant.MINT, GuhClothes.BIEB_HOED, GuhClothes.BIEB_VEST);
        }
    }

    private static boolean spelerBij(ServerLevel sl, BlockPos a) {
        for (ServerPlayer p : sl.players()) {
            // Squared distance under 9216, i.e. closer than 96 blocks.
            if (p.blockPosition().distSqr(a) < 96 * 96) return true;
        }
        return false;
    }

    /**
     * Zoekt een staanplek rond a, op een vaste draai per id. De plek moet
     * droog zijn, vaste grond hebben, twee blokken lucht, niet te ver in hoogte
     * van a liggen en niet vlak naast een andere NPC. Lukt dat niet, dan een
     * vaste plek naast a.
     */
    static BlockPos zoekPlek(ServerLevel sl, BlockPos a, String id) {
        // NPC's in de buurt, om niet bovenop te gaan staan.
        List<BlockPos> anderen = new ArrayList<>();
        // Snapshot taken once before the loop, so it only holds NPCs registered before this call.
        for (NpcDef d : Npcs.alle()) {
            if (d.plek().distSqr(a) < 40 * 40) anderen.add(d.plek());
        }
        // Up to 60 candidates on a ring. The start angle is the id hash times 7, mod 360; floorMod
        // keeps it in 0..359 even for a negative hash. Each attempt turns a further 41°, and the
        // radius cycles 6..14. Example: attempt 0 is at the start angle with r 6, attempt 1 is 41°
        // further with r 7, and attempt 9 is 369° further with r 6 again. The same id always
        // yields the same sequence.
        for (int poging = 0; poging < 60; poging++) {
            double hoek = (Math.floorMod(id.hashCode() * 7, 360) + poging * 41) * Math.PI / 180.0;
            double r = 6 + (poging % 9);
            BlockPos c = a.offset((int) Math.round(Math.cos(hoek) * r), 0,
                    (int) Math.round(Math.sin(hoek) * r));
            // All checks below test s, the spot Npcs.staanPlek returns for the candidate, not the
            // candidate itself.
            BlockPos s = Npcs.staanPlek(sl, c);

            // Rejects spots more than 5 blocks above or below a.
            if (Math.abs(s.getY() - a.getY()) > 5) continue;
            if (!sl.getFluidState(s).isEmpty()) continue;
            // Needs a full solid block underfoot and no collision at feet or head height.
            if (!sl.getBlockState(s.below()).isCollisionShapeFullBlock(sl, s.below())) continue;
            if (!sl.getBlockState(s).getCollisionShape(sl, s).isEmpty()) continue;
            if (!sl.getBlockState(s.above()).getCollisionShape(sl, s.above()).isEmpty()) continue;

            boolean vrij = true;
            // Needs to be at least 3 blocks (squared 9) from every nearby NPC.
            for (BlockPos o : anderen) vrij &= o.distSqr(s) >= 3 * 3;
            if (vrij) return s;
        }
        // After 60 failures, this fixed offset is used without any of the checks.
        return Npcs.staanPlek(sl, a.offset(-3, 0, 3));
    }

    // ---- praten -----------------------------------------------------------

    /** Vanuit de quest-motor. Geen bond-NPC? Dan doet die het zelf. */
    static boolean klik(ServerPlayer p, RijkGuh npc) {
        String id = npc.npcId();
        // Returning false lets the quest engine handle the NPC itself; true means the click is
        // consumed here.
        if (id == null || !id.startsWith("bond_")) return false;
        praat(p, npc, id);
        return true;
    }

    /** Opent de scene bij een bond-NPC. Zonder entiteit gaat de naam via de vertaalsleutel. */
    public static void praat(ServerPlayer p, @Nullable Entity npc, String id) {
        // Remembered so antwoord knows which NPC the later answer belongs to.
        PRAAT.put(p.getUUID(), id);
        // Role used in both the text key and the switch. Every sign becomes "bord"; otherwise the
        // prefix is cut, e.g. bond_klerk → klerk.
        String rol = isBord(id) ? "bord" : id.substring("bond_".length());
        // Without an entity the speaker name comes from the translation key
        // vadsrijk.npc.naam.<id>; with one it is left empty.
        String naam = npc == null ? "vadsrijk.npc.naam." + id : "";

        List<Praat.Regel> regels = new ArrayList<>();
        regels.add(new Praat.Regel(npc, naam, "vadsrijk.gilden.npc." + rol + ".hallo"));

        List<Praat.Optie> opties = new ArrayList<>();
        // Signs, and any bond_ id that is not one of the three roles, fall to default.
        switch (rol) {
            case "klerk" -> {
                opties.add(new Praat.Optie(OPRICHTEN, "vadsrijk.gilden.optie.oprichten"));
                opties.add(new Praat.Optie(UITLEG, "vadsrijk.gilden.optie.uitleg"));
                opties.add(new Praat.Optie(BORD, "vadsrijk.gilden.optie.bord"));
            }
            case "poortwachter" -> opties.add(new Praat.Optie(VALLEI, "vadsrijk.gilden.optie.vallei"));
            case "pleinwachter" -> {
                opties.add(new Praat.Optie(HOOGVADS, "vadsrijk.gilden.optie.hoogvads"));
                opties.add(new Praat.Optie(KASTEEL, "vadsrijk.gilden.optie.kasteel"));
            }
            default -> {
                opties.add(new Praat.Optie(BORD, "vadsrijk.gilden.optie.bord"));
                opties.add(new Praat.Optie(KASTEEL, "vadsrijk.gilden.optie.kasteel"));
            }
        }
        // Added for every role, so these two are always the last options.
        opties.add(new Praat.Optie(MIJN, "vadsrijk.gilden.optie.mijn"));
        opties.add(new Praat.Optie(DAG, "vadsrijk.gilden.optie.dag"));
        Praat.scene(p, SLEUTEL, regels, opties.toArray(new Praat.Optie[0]));
    }

    /** Verwerkt de gekozen optie uit de scene van een bond-NPC. */
    static void antwoord(ServerPlayer p, @Nullable Entity spreker, int optie) {
        // Nothing is stored if no scene was opened, or after vergeet; negative options are
        // ignored.
        String id = PRAAT.get(p.getUUID());
        if (id == null || optie < 0) return;
        String naam = spreker == null ? "vadsrijk.npc.naam." + id : "";

        switch (optie) {
            case OPRICHTEN -> {
                List<Praat.Regel> regels = new ArrayList<>();
                // Three outcomes: already in a bond, not yet allowed to found one, or the price is
                // shown and a chat row with the command template is sent.
                if (Bonden.van(p) != null) {
                    regels.add(new Praat.Regel(spreker, naam, "vadsrijk.gilden.npc.klerk.al"));
                } else if (!BondActies.magOprichten(p)) {
                    regels.add(new Praat.Regel(spreker, naam, "vadsrijk.gilden.npc.klerk.te_vroeg",
                            56));
                } else {
                    regels.add(new Praat.Regel(spreker, naam, "vadsrijk.gilden.npc.klerk.oprichten",
                            Spelers.munten(BondActies.PRIJS)));
                    p.sendSystemMessage(BondPaneel.rij(
                            Component.translatable("vadsrijk.gilden.npc.klerk.typ")
                                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE),
                            BondPaneel.typ("vadsrijk.gilden.knop.oprichten",
                                    "/bond maak TAG Naam van je bond")));
                }
                // Follow-up scene with no options.
                Praat.scene(p, SLEUTEL, regels);
            }
            case UITLEG -> {
                List<Praat.Regel> regels = new ArrayList<>();
                // Four explanation texts, uitleg.1 to uitleg.4, each given the same two arguments.
                for (int i = 1; i <= 4; i++) {
                    regels.add(new Praat.Regel(spreker, naam, "vadsrijk.gilden.uitleg." + i,
                            Spelers.munten(BondActies.PRIJS),
                            56));
                }
                Praat.scene(p, SLEUTEL, regels);
            }
            case BORD -> {
                // Options that lead elsewhere close the scene first, then open the panel or
                // teleport.
                Praat.sluit(p);
                BondPaneel.bord(p);
            }
            case MIJN -> {
                Praat.sluit(p);
                BondPaneel.toon(p);
            }
            case VALLEI -> {
                Praat.sluit(p);
                Vallei.naarVallei(p);
            }
            case HOOGVADS -> {
                Praat.sluit(p);
                Vallei.naarHoogvads(p);
            }
            case KASTEEL -> {
                Praat.sluit(p);
                BondTeleport.meld(p, BondTeleport.thuis(p, false));
            }
            default -> Praat.sluit(p);
        }
    }

    /** Staat de speler binnen twaalf blokken van de klerk? */
    static boolean bijKlerk(ServerPlayer p) {
        BlockPos k = GEZET.get(KLERK);
        // Quick check against the recorded clerk position: inside Vadsrijk and within squared
        // distance 144.
        if (k != null && Vadsrijk.in(p) && p.blockPosition().distSqr(k) <= 12 * 12) return true;
        // Anders naar de levende klerk kijken, waar die ook staat.
        ServerLevel sl = Vadsrijk.level(p.level().getServer());
        // Fallback to the live clerk entity; a missing level or entity gives false.
        RijkGuh g = sl == null ? null : Npcs.levend(sl, KLERK);
        return g != null && g.distanceTo(p) <= 12;
    }

    public static List<String> ids() {
        // Fixed ids first, then the hub sign ids in HUBS order.
        List<String> l = new ArrayList<>(List.of(KLERK, POORT, PLEIN, "bond_bord_vallei"));
        l.addAll(BORDEN.keySet());
        return l;
    }

    static void vergeet(UUID id) {
        // Drops the stored conversation so the map does not keep logged-out players.
        PRAAT.remove(id);
    }
}
