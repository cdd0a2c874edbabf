package nl.qualero.guhs.feature.vadsrijk.zonepoort;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtVerhaal;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeon;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.indeling.Barrieres;
import nl.qualero.guhs.feature.vadsrijk.indeling.Continent;
import nl.qualero.guhs.feature.vadsrijk.indeling.GrauweNevel;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.Poorten;
import nl.qualero.guhs.feature.vadsrijk.npc.Quest;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestStap;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.feature.vadsrijk.npc.Quests;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpGebied;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.ZoneBoeken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldReizen;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6Verhaal;
import nl.qualero.guhs.feature.verhaal.Praat;

/**
 * ZONEPOORTEN: een zone gaat pas open als de server haar vrijgeeft ({@link ZonePoortConfig#open()})
 * en de speler van de zone ervoor het verhaal, het boek en de ambachten af heeft.
 *
 * <p>Wie een dichte zone in loopt, wordt teruggeduwd ({@link #tik}). Daarnaast houdt een levelplafond
 * XP boven de grens vast in een bank.
 */
public final class ZonePoort {
    public static final String K = "vadsrijk.zonepoort.";
    public static final double BANK_UIT = 0.5;
    public static final int BANK_LEVELS = 3;

    private ZonePoort() {}

    // ---------------------------------------------------------- Plafond

    static final int[] PLAFOND = {0, 20, 30, 50, 56, 60, 0, 0, 0, 0};

    /** Levelgrens per zone; basis voor het plafond. */
    static final int[] TOP = {20, 20, 30, 50, 56, 60, 70, 70, 82, 86};

    /** Hoeveel extra levels voorbij de grens van de zone nog mag. */
    public static final int CAP_EXTRA = 2;

    /** Hoogste zonenummer. */
    public static final int MAX_ZONE = 9;

    /** Vanaf zoveel open zones geldt alleen nog de open-zones-grens. */
    static final int LOS = 7;

    /** De zone van het continent. */
    public static final int CONTINENT = 6;

    /**
     * Picks the zone whose story, book and ambacht gate this zone. Zone 2 gives 1, zone 1 gives 1,
     * and zones 6 to 9 all give 5.
     */
    static int voorwaarde(int zone) { return Math.max(1, Math.min(zone, CONTINENT) - 1); }

    /** De levelgrens van deze zone, begrensd op de bekende zones. */
    public static int zoneTop(int zone) {
        // The index is clamped to 1..9, so zone 0 reads TOP[1] = 20 and zone 12 reads TOP[9] = 86.
        return TOP[Math.max(1, Math.min(TOP.length - 1, zone))];
    }

    /** Spelers voor wie de boek-eis vervalt. */
    public static final Set<UUID> BOEK_VRIJ =
            ConcurrentHashMap.newKeySet();

    // ------------------------------------------------- De open zones

    /** In tests: niemand is vrij, zie {@link #vrij}. */
    public static boolean TEST_STRENG;

    /** Hoeveel zones de spelers mogen inlopen. */
    public static int open() { return ZonePoortConfig.open(); }
    public static boolean alleOpen() { return open() >= MAX_ZONE; }

    // ------------------------------------------------------------- De grenzen

    /** Wie deze grenzen mag negeren: creatief, toeschouwer of gamemaster. */
    public static boolean vrij(ServerPlayer p) {
        if (TEST_STRENG) return false; // test: gedraag je als een gewone speler
        return p.isCreative() || p.isSpectator()
                || p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    public static boolean dicht(ServerPlayer p, int zone) { return !vrij(p) && (zone > open() || !toegang(p, zone)); }

    /** Alleen de open-zones-grens. */
    public static boolean serverDicht(ServerPlayer p, int zone) { return zone > open() && !vrij(p); }

    /**
     * Mag de speler deze zone in? Eenmaal verleende toegang wordt in de bank bewaard.
     */
    public static boolean toegang(ServerPlayer p, int zone) {
        if (zone <= 1) return true;
        if (zone >= CONTINENT && Continent.op(p)) return true; // wie op het continent is, blijft binnen
        if (zone > CONTINENT) return toegang(p, CONTINENT);    // voorbij het continent telt de continent-toegang
        CompoundTag b = bank(Spelers.data(p));
        // eerder verleende toegang blijft, zolang hoogste zone of ambacht klopt
        if (b.getIntOr("toegang", 0) >= zone
                && (hoogste(p) >= zone || ambachtOk(p, zone - 1))) return true;
        // een weigering wordt even onthouden, zodat we niet elke tik opnieuw rekenen
        String k = p.getUUID() + "/" + zone;
        long t = p.level().getGameTime();
        Long nee = NEE.get(k);
        // A refusal stays valid for 20 ticks, while t lies in [nee-20, nee). The lower bound
        // ignores an entry once game time is lower than when it was stored, so the check is
        // recomputed then.
        if (nee != null && t < nee && t >= nee - 20) return false;
        // Having reached the zone, or having started a non-paradise quest in it, grants access
        // without the story, book or ambacht conditions.
        if (hoogste(p) < zone && !begonnen(p, zone)
                && (!verhaalKlaar(p, zone - 1) || !boekOk(p, zone - 1) || !ambachtOk(p, zone - 1))) {
            NEE.put(k, t + 20); // een seconde
            return false;
        }
        // The stored grant only ever rises, so losing a condition later does not shrink it. Note
        // that this check writes to the bank.
        b.putInt("toegang", Math.max(zone, b.getIntOr("toegang", 0)));
        NEE.remove(k);
        return true;
    }

    private static final Map<String, Long> NEE = new ConcurrentHashMap<>();

    // ----------------------------------------------------- Drie voorwaarden

    /** De ambacht-eis, bijgehouden door {@link AmbachtVerhaal}. */
    public static boolean ambachtOk(ServerPlayer p, int n) { return AmbachtVerhaal.ok(p, n); }

    /** Is het hoofdverhaal van zone {@code n} klaar? */
    public static boolean verhaalKlaar(ServerPlayer p, int n) {
        // Zones 1 to 4 take their story check from the matching airship gate. If that gate is not
        // registered, the main-quest loop below decides.
        String lijn = switch (n) { case 1 -> "z1_z2"; case 2 -> "z2_z3"; case 3 -> "z3_z4"; case 4 -> "z4_z5"; default -> null; };
        if (lijn != null) { var g = Poorten.POORTEN.get(lijn); if (g != null) return g.verhaalKlaar().test(p); }
        if (n == 5) return Z6Verhaal.magZien(p); // zone 5: het zone-6-verhaal beslist
        if (n == CONTINENT) return Questlog.vlag(p, "zone6_klaar")
                || Questlog.klaar(p, "z6_hq10_moederoase");
        // anders: alle hoofdquests van deze zone moeten klaar zijn
        for (var q : Quests.alle().values()) {
            // A zone without main quests counts as finished.
            if (!q.hoofd() || ZoneBoeken.zoneVan(q.id()) != n) continue;
            if (!Questlog.klaar(p, q.id())) return false;
        }
        return true;
    }

    /** Procent van het zoneboek, kort gecachet zodat Voltooiing niet elke tik telt. */
    private record Boek(long tik, int procent) {}
    private static final Map<String, Boek> BOEK_CACHE = new ConcurrentHashMap<>();
    public static int boekProcent(ServerPlayer p, int n) {
        long t = p.level().getGameTime();
        String k = p.getUUID() + "/" + n;
        Boek c = BOEK_CACHE.get(k);
        // The cached percentage is reused for under 100 ticks, so one stored at tick 1000 serves
        // up to tick 1099. An entry from a later tick than now is not reused.
        if (c != null && t - c.tik() < 100 && t >= c.tik()) return c.procent();
        // A zone without a book, or a count that throws, counts as 100 so the book never blocks.
        int pct = 100;
        try {
            var zb = Voltooiing.zone("zone" + n);
            if (zb != null) pct = Voltooiing.tel(p, zb).procent();
        } catch (RuntimeException e) { pct = 100; }
        BOEK_CACHE.put(k, new Boek(t, pct));
        return pct;
    }

    /** Het boek van zone {@code n} is ver genoeg, of de boek-eis vervalt. */
    public static boolean boekOk(ServerPlayer p, int n) {
        // The exemption is checked first, so no book count is needed for exempt players.
        return BOEK_VRIJ.contains(p.getUUID()) || boekProcent(p, n) >= ZonePoortConfig.boek();
    }

    // --------------------------------------------------- Wie kwam waar vandaan

    /** Is de speler al aan een quest in deze zone begonnen? */
    static boolean begonnen(ServerPlayer p, int zone) {
        for (var q : Quests.alle().values()) {
            if (ZoneBoeken.zoneVan(q.id()) != zone) continue;
            if (ZoneBoeken.paradijs(q.id())) continue;
            if (Questlog.status(p, q.id()) != 0) return true;
        }
        return false;
    }

    /**
     * De hoogste zone die de speler heeft bereikt. Eenmalig aangevuld uit de voltooide quests.
     */
    public static int hoogste(ServerPlayer p) {
        CompoundTag b = bank(Spelers.data(p));
        // No stored value counts as zone 1.
        int h = Math.max(1, b.getIntOr("hoogste", 0));
        // eenmalige migratie: voltooide quests tellen mee
        if (h < CONTINENT && !b.getBooleanOr("hoogste_quests", false)) {
            for (var q : Quests.alle().values()) {
                int z = ZoneBoeken.paradijs(q.id()) ? 0
                        : ZoneBoeken.zoneVan(q.id());
                if (z > h && Questlog.klaar(p, q.id())) h = z;
            }
            b.putInt("hoogste", h);
            b.putBoolean("hoogste_quests", true);
        }
        return Math.min(MAX_ZONE, h);
    }

    // ------ Hetzelfde antwoord, zonder iets te schrijven

    private static CompoundTag bankLees(ServerPlayer p) {
        CompoundTag b = Spelers.data(p).extra.get("zonepoort");
        return b == null ? new CompoundTag() : b;
    }

    /** Alleen lezen: zoals {@link #hoogste}, maar zonder de migratie weg te schrijven. */
    public static int hoogsteLees(ServerPlayer p) {
        CompoundTag b = bankLees(p);
        int h = Math.max(1, b.getIntOr("hoogste", 0));
        if (h < CONTINENT && !b.getBooleanOr("hoogste_quests", false)) {
            for (var q : Quests.alle().values()) {
                int z = ZoneBoeken.paradijs(q.id()) ? 0
                        : ZoneBoeken.zoneVan(q.id());
                if (z > h && Questlog.klaarLees(p, q.id())) h = z;
            }
        }
        return Math.min(MAX_ZONE, h);
    }

    /** Tot welke zone de speler nu mag, alleen lezend; {@code boek} geeft het boekprocent per zone. */
    public static int toegangLees(ServerPlayer p, IntUnaryOperator boek) {
        // The open count is clamped to 9. A free player always gets at least zone 1.
        int open = Math.min(MAX_ZONE, open());
        if (vrij(p)) return Math.max(1, open);
        CompoundTag b = bankLees(p);
        int h = hoogsteLees(p);
        int uit = 1;
        for (int zone = 2; zone <= open; zone++) {
            // Once a zone past the continent is reached in this loop, every open zone counts as
            // reachable.
            if (zone > CONTINENT) { uit = open; break; } // voorbij het continent: alles wat open is
            int n = zone - 1;
            boolean amb = AmbachtVerhaal.tellingLees(p, n)[0] >= AmbachtVerhaal.tellingLees(p, n)[1];
            // Mirrors toegang() without writing: no refusal cache and no continent shortcut. The
            // book percentage comes from the caller instead of boekProcent, which fills a cache.
            boolean ok = (b.getIntOr("toegang", 0) >= zone && (h >= zone || amb))
                    || h >= zone || begonnenLees(p, zone)
                    // dezelfde voorwaarden als toegang(): verhaal, boek en ambacht
                    || (verhaalKlaar(p, n) && (BOEK_VRIJ.contains(p.getUUID()) || boek.applyAsInt(n) >= ZonePoortConfig.boek())
                            && amb);
            // The result is the last zone of an unbroken run from zone 2. One blocked zone hides
            // every zone after it.
            if (!ok) break;
            uit = zone;
        }
        return uit;
    }

    private static boolean begonnenLees(ServerPlayer p, int zone) {
        for (var q : Quests.alle().values()) {
            if (ZoneBoeken.zoneVan(q.id()) != zone) continue;
            if (ZoneBoeken.paradijs(q.id())) continue;
            if (Questlog.statusLees(p, q.id()) != 0) return true;
        }
        return false;
    }

    /** Een quest is klaar: de zone ervan telt als betreden, behalve in het paradijs. */
    public static void questKlaar(ServerPlayer p, String quest) {
        // Runs the one-time migration before this quest's zone is recorded.
        hoogste(p);
        if (ZoneBoeken.paradijs(quest)) return;
        betreden(p, ZoneBoeken.zoneVan(quest));
    }

    /** Onthoudt de hoogste betreden zone. */
    static void betreden(ServerPlayer p, int z) {
        CompoundTag b = bank(Spelers.data(p));
        // Only raises the stored value. Zone 0 never writes.
        if (z > b.getIntOr("hoogste", 0)) b.putInt("hoogste", Math.min(MAX_ZONE, z));
    }

    /** Zet de hoogste zone vast (admin/API). */
    public static void zetHoogste(ServerPlayer p, int z) {
        CompoundTag b = bank(Spelers.data(p));
        b.putInt("hoogste", Math.max(0, Math.min(MAX_ZONE, z)));
        // Setting the flag keeps the quest migration from raising the value set here again.
        b.putBoolean("hoogste_quests", true); // de quest-migratie mag dit niet terughalen
        // Access granted above the new highest zone is lowered to it, at least 1. Caches are
        // cleared so refusals and book percentages are recomputed.
        if (b.getIntOr("toegang", 0) > z) b.putInt("toegang", Math.max(1, z));
        vergeetCache(p.getUUID());
    }

    /** Vergeet de boek- en weigercache van deze speler. */
    public static void vergeetCache(UUID id) {
        // Keys are "uuid/zone". The "/" makes the match cover only this player's keys.
        BOEK_CACHE.keySet().removeIf(k -> k.startsWith(id + "/"));
        NEE.keySet().removeIf(k -> k.startsWith(id + "/"));
    }

    static Component vink(boolean ok) {
        return Component.literal(ok ? "✔" : "✘")
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED);
    }

    // --------------------------------------------- De eisen

    public static Object[] eisArgs(ServerPlayer p, int zone) {
        int n = voorwaarde(zone); // het verhaal, het boek en het ambacht van de zone eronder
        boolean boek = boekOk(p, n);
        int[] amb = AmbachtVerhaal.telling(p, n);
        return new Object[]{zoneNaam(zone),
                vink(verhaalKlaar(p, n)), zoneNaam(n),
                vink(boek), boekProcent(p, n), ZonePoortConfig.boek(),
                vink(amb[0] >= amb[1]), amb[0], amb[1]};
    }

    public static MutableComponent eisTekst(ServerPlayer p, int zone) {
        return Component.translatable(K + "eis", eisArgs(p, zone));
    }

    public static boolean isEis(@Nullable String key) { return key != null && key.startsWith(K + "eis."); }
    static int eisZone(String key) {
        // "vadsrijk.zonepoort.eis.4" gives 4. A suffix that does not parse falls back to zone 2.
        try { return Integer.parseInt(key.substring((K + "eis.").length())); }
        catch (RuntimeException e) { return 2; }
    }

    public static MutableComponent tekst(ServerPlayer p, String key) {
        // All requirement keys share the one translation K + "eis", filled by eisArgs for the zone
        // in the key.
        return isEis(key) ? eisTekst(p, eisZone(key)) : Component.translatable(key);
    }

    public static Object[] args(ServerPlayer p, String key) {
        return isEis(key) ? eisArgs(p, eisZone(key)) : new Object[]{Spelers.level(p)};
    }

    // ------------------------------------------------------------- Vertaling

    public static String sleutel(String key) { return isEis(key) ? K + "eis" : key; }

    /** De vertaalde naam van de zone. */
    public static Component zoneNaam(int zone) {
        return Component.translatable(K + "zone." + Math.max(1, Math.min(MAX_ZONE, zone)));
    }

    // ----------------------------------------------------- Zones herkennen

    /** Het zonenummer dat bij een zonenaam hoort ("z3" -> 3). */
    public static int zoneId(String id) {
        // "z3" gives 3 and "z12" gives 12. Null, "z", or a name not starting with "z" followed by
        // a digit gives 0.
        int n = 0;
        for (int i = 1; id != null && id.startsWith("z") && i < id.length()
                && Character.isDigit(id.charAt(i)); i++) n = n * 10 + id.charAt(i) - '0';
        return n;
    }

    /**
     * De zone op deze plek, of 0 als er geen telt.
     */
    public static int zoneOp(double x, double y, double z) {
        var zo = VadsrijkZones.zoneVan(x, y, z);
        if (zo != null) {
            // binnen de grauwe nevel van een dichte zone telt de zone niet
            if (GrauweNevel
                    .dicht(zo.id) && GrauweNevel.diepte(x, z) >= 0) return 0;
            return zo == VadsrijkZones.Zone.KAMP ? 0 : zoneId(zo.id);
        }
        // vrije stukken in de barrières tellen als hun zone
        for (var v : Barrieres.VRIJ) {
            if (v.bevat(x, y, z) && !GrauweNevel.dicht(v.zone())) return zoneId(v.zone());
        }
        return 0;
    }

    // ---------------------------------------------------------------- Reisplekken

    /** Welke zone hoort bij een reisplek? Onbekend: nul. */
    public static int plekZone(String plek) {
        // An unknown place gives 0, which is never closed.
        return switch (plek) {
            case "zwamzoet" -> 1;
            case "kandijkom" -> 2;
            case "schemerwortel" -> 3;
            case "lampionkust" -> 4;
            case "hoogvads" -> 5;
            case "zijdeland" -> 6;
            case "vadswatt" -> 7;
            case "ridderrijk" -> 8;
            case "opengeslagen_boek" -> 9;
            default -> 0;
        };
    }

    /** De slot-sleutel van een reisplek, of null als die open is. */
    public static @Nullable String reisSlot(ServerPlayer p, String plek) {
        int z = plekZone(plek);
        if (serverDicht(p, z)) return "vadsrijk.zonepoort.reis." + plek;
        return eisSlot(p, z);
    }

    // -------------------------------------------------------------- Het luchtschip

    /** De slot-sleutel van een lijn naar een zone, of null als die open is. */
    public static @Nullable String lijnSlot(ServerPlayer p, String naarZone) {
        int z = zoneId(naarZone);
        if (serverDicht(p, z)) return "vadsrijk.zonepoort.lijn." + z;
        return eisSlot(p, z);
    }

    /**
     * De eis-sleutel voor een dichte zone waarvan het vorige verhaal al klaar is, anders null.
     */
    static @Nullable String eisSlot(ServerPlayer p, int z) {
        // A closed zone whose previous story is not done yet gets no lock key at all.
        return z > 1 && dicht(p, z) && verhaalKlaar(p, z - 1)
                ? K + "eis." + z : null;
    }

    /** Is dit een sleutel van de zonepoort? */
    public static boolean isPoortSlot(@Nullable String key) {
        return key != null && key.startsWith(K);
    }

    // --------------------------------------------------------- Quests en dungeons

    /** Is deze quest nog achter een poort? Paradijsquests hangen aan het gevonden gebied en de nevel. */
    public static boolean questDicht(ServerPlayer p, Quest q) {
        if (ZoneBoeken.paradijs(q.id())) {
            // Even a free player stays locked out of paradise quests until the area has been
            // found.
            return !PpGebied.gevonden(p)
                    || !(GrauweNevel.paradijsOpen || vrij(p));
        }
        return dicht(p, ZoneBoeken.zoneVan(q.id()));
    }

    /**
     * De stap die de speler naar een nog dichte, niet begonnen quest leidt: eerst een gemiste
     * ambachtsquest, dan het boek, of wachten tot de server de zone opent.
     */
    public static @Nullable QuestStap vervolgd(ServerPlayer p, Quest q) {
        // Nothing to guide toward if the quest is open or already started.
        if (!questDicht(p, q) || Questlog.status(p, q.id()) != 0) return null;
        int z = ZoneBoeken.zoneVan(q.id());
        if (!serverDicht(p, z)) {
            int n = voorwaarde(z);
            // Until the previous zone's story is done, no step is offered.
            if (!verhaalKlaar(p, n)) return null;
            // eerst een gemiste ambachtsquest van de vorige zone
            var gemist = AmbachtVerhaal.eersteOpen(p, n);
            if (gemist != null) {
                QuestStap s = QuestStap.van(p, gemist);
                return new QuestStap(gemist.id(), true,
                        Component.translatable(K + "ambacht.titel", Component.translatable(gemist.titelKey())),
                        s.wat(), s.waar(), s.doel(), s.extra());
            }
            return new QuestStap(q.id(), true,
                    Component.translatable(K + "verken.titel", zoneNaam(n), ZonePoortConfig.boek()),
                    Component.translatable(K + "verken.wat", boekProcent(p, n), ZonePoortConfig.boek()),
                    Component.translatable(K + "verken.waar", zoneNaam(z)), null, null);
        }
        // de server heeft de zone nog niet open
        return new QuestStap(q.id(), true,
                Component.translatable(K + "volg.titel"),
                Component.translatable(K + "volg.wat", zoneNaam(z)),
                Component.translatable(K + "volg.waar"), null, null);
    }

    /**
     * Een regel waarmee een NPC meldt dat de volgende hoofdquest nog achter een poort zit.
     * {@code null} laat de NPC zwijgen.
     */
    public static @Nullable Praat.Regel binnenkortRegel(
            ServerPlayer p, Entity npc, String npcId) {
        var q = volgendeHoofd(p);
        if (q == null || !questDicht(p, q) || Questlog.status(p, q.id()) != 0) return null;
        // alleen de questgever of de vertrekkende NPC van die zone
        int zone = ZoneBoeken.zoneVan(q.id());
        // Only zones 2 to 4 have a departing NPC. In other zones only the quest giver speaks.
        if (!q.gever().equals(npcId) && !npcId.equals(VERTREK.get(zone))) return null;
        // alle voorgaande quests moeten klaar zijn
        for (String na : q.na()) {
            // A prerequisite that Quests.van does not know is skipped.
            if (Quests.van(na) != null
                    && !Questlog.klaar(p, na)) return null;
        }
        return !serverDicht(p, zone)
                ? new Praat.Regel(npc, "",
                        "vadsrijk.zonepoort.eis", eisArgs(p, zone))
                : new Praat.Regel(npc, "", K + "schip", zoneNaam(zone));
    }

    /** De NPC die per zone het vertrek verzorgt. */
    static final Map<Integer, String> VERTREK = Map.of(
            2, "luchtschipper",
            3, "z2_kapitein",
            4, "z3_kapitein");

    /** De eerste hoofdquest die nog niet klaar en niet gemist is. */
    static @Nullable Quest volgendeHoofd(ServerPlayer p) {
        // "First" follows the iteration order of Quests.alle().
        for (var q : Quests.alle().values()) {
            if (q.hoofd() && !Questlog.klaar(p, q.id()) && !AmbachtVerhaal.gemist(p, q.id())) return q;
        }
        return null;
    }

    /**
     * De melding voor een dungeon in een dichte zone, of null als die open is.
     */
    public static @Nullable Component dungeonDicht(ServerPlayer p, String dungeon) {
        Dungeon d = Dungeons.van(dungeon);
        if (d == null || !dicht(p, d.zone())) return null;
        if (!serverDicht(p, d.zone()))
            return Component.translatable(K + "dungeon.eis", d.naam(), eisTekst(p, d.zone()));
        return Component.translatable(K + "dungeon", d.naam(), zoneNaam(d.zone()));
    }

    /** Het levelplafond voor deze speler, of nul als er geen is. */
    public static int plafond(ServerPlayer p) {
        if (vrij(p)) return 0;            // wie alles mag, heeft geen plafond
        if (hoogste(p) >= CONTINENT) return 0; // vanaf het continent geen plafond meer
        // Highest zone 1 gives a cap of 22 and zone 5 gives 62. From the continent on there is no
        // cap (see above).
        int cap = Math.min(100, TOP[hoogste(p)] + CAP_EXTRA); // de grens van de zone plus speling; maximum level is 100
        return cap >= 100 ? 0 : cap;
    }

    // --------------------------------------------------------- De bank

    static CompoundTag bank(SpelerData d) {
        return d.extra.computeIfAbsent("zonepoort", k -> new CompoundTag());
    }

    /**
     * Opgespaarde XP in de bank, per klasse: {@code null} is de generieke XP.
     */
    public static long gespaard(SpelerData d, @Nullable String klasse) {
        // Generic XP is stored under "g", class XP under "k_" plus the class.
        return bank(d).getLongOr(klasse == null ? "g" : "k_" + klasse, 0L);
    }

    /**
     * Knipt XP af op het plafond. Wat over is gaat in de bank, tot hoogstens drie levels;
     * zonder plafond stroomt de bank als bonus weer uit.
     */
    public static long knip(ServerPlayer p, SpelerData d, long n, @Nullable String klasse) {
        // Zero or negative amounts pass through unchanged and never touch the bank.
        if (n <= 0) return n;
        String sleutel = klasse == null ? "g" : "k_" + klasse;
        CompoundTag b = bank(d);
        long pot = b.getLongOr(sleutel, 0L);
        int cap = plafond(p);
        if (cap <= 0) {
            if (pot <= 0) return n;
            // geen plafond: de bank geeft de helft erbij
            long extra = Math.min(pot, Math.max(1, Math.round(n * 0.5)));
            b.putLong(sleutel, pot - extra);
            return n + extra;
        }
        long capXp = klasse == null ? Levels.totaalVoorGeneriek(cap) : Levels.totaalVoor(cap);
        long nu = klasse == null ? d.generiekXp : d.xp(klasse);
        // Already at or above the cap leaves no room, so everything goes to the bank. For capXp
        // 1000, nu 950 and n 80, 50 is added and 30 is banked.
        long ruimte = Math.max(0, capXp - nu);
        long erbij = Math.min(n, ruimte);
        long over = n - erbij;
        if (over > 0) {
            // de bank houdt hoogstens drie levels aan XP vast
            long max = (klasse == null ? Levels.totaalVoorGeneriek(cap + 3) : Levels.totaalVoor(cap + 3)) - capXp;
            b.putLong(sleutel, Math.min(max, pot + over));
            // één boodschap per plafond
            if (klasse == null && b.getIntOr("gemeld", 0) != cap) {
                b.putInt("gemeld", cap);
                p.sendSystemMessage(Component.translatable("vadsrijk.zonepoort.plafond",
                                cap, zoneNaam(Math.min(MAX_ZONE, hoogste(p) + 1)), 3)
                        .withStyle(ChatFormatting.GOLD));
            }
        }
        // The caller gets only the XP that fits under the cap. The rest went to the bank above.
        return erbij;
    }

    public static boolean opPlafond(ServerPlayer p, SpelerData d) {
        int cap = plafond(p);
        return cap > 0 && d.level() >= cap;
    }

    /** Waar terug heen, en hoe vaak al op dezelfde grens. */
    private static final Map<UUID, Vec3> LAATST_OPEN = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> DUWT = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> MELDING = new ConcurrentHashMap<>();

    /** Binnen deze afstand van de laatste open plek duwen we; verder weg zetten we terug. */
    static final double DUW_AFSTAND = 12;

    static void tik(MinecraftServer server) {
        long t = server.getTickCount();
        // Checks run on even ticks only, so the t % 10, % 20 and % 100 tests below still match.
        if (t % 2 != 0) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        // From LOS open zones on, only the server limit pushes back, and new-access messages stop.
        if (open() >= LOS) {
            for (ServerPlayer p : sl.players()) controleerLos(sl, p, t);
            return;
        }
        for (ServerPlayer p : sl.players()) {
            controleer(sl, p, t);
            if (t % 100 == 0) meldToegang(p); // af en toe: iets nieuws open?
        }
    }

    /**
     * Controle als de wereld los is: alleen de open-zones-grens duwt terug.
     */
    static void controleerLos(ServerLevel sl, ServerPlayer p, long t) {
        if (vrij(p) || RijkScenes.bezig(p) || p.isDeadOrDying()) return;
        int z = zoneOp(p.getX(), p.getY(), p.getZ());
        if (serverDicht(p, z)) { duwTerug(sl, p, z, t); return; }
        DUWT.remove(p.getUUID());
        // een zone die je mag, telt als betreden
        if (t % 20 == 0 && z > 0 && !dicht(p, z)) betreden(p, z);
        onthoudOpen(p, t);
    }

    /** Voor tests: één controle van deze speler. */
    public static void netVoorTest(ServerLevel sl, ServerPlayer p, long t) {
        if (open() >= LOS) controleerLos(sl, p, t); else controleer(sl, p, t);
    }

    /** Onthoud de laatste plek waar je veilig op de grond (of in het water) stond: daar duwen we
     *  weer terug heen. */
    private static void onthoudOpen(ServerPlayer p, long t) {
        // A return spot is only taken every 10 ticks, while on the ground or in water and not
        // riding. This keeps a push or teleport from sending the player into the air or onto a
        // mount.
        if (t % 10 == 0 && (p.onGround() || p.isInWater()) && !p.isPassenger()) {
            LAATST_OPEN.put(p.getUUID(), p.position());
        }
    }

    /** Meldt een zone die voor de speler nieuw open is gegaan. */
    static void meldToegang(ServerPlayer p) {
        if (vrij(p)) return;
        var b = bank(Spelers.data(p));
        int gemeld = b.getIntOr("toegang_gemeld", 1);
        for (int z = gemeld + 1; z <= Math.min(MAX_ZONE, open()); z++) {
            // A zone already reached is marked as announced without a message.
            if (hoogste(p) >= z) { // al bereikt: stil bijwerken
                b.putInt("toegang_gemeld", z); continue;
            }
            // Announcements stop at the first zone without access, so zones are announced in
            // order.
            if (!toegang(p, z)) return;
            b.putInt("toegang_gemeld", z);
            p.sendSystemMessage(Component.translatable("vadsrijk.zonepoort.weg_open", zoneNaam(z))
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            p.sendOverlayMessage(Component.translatable("vadsrijk.zonepoort.weg_open", zoneNaam(z)).withStyle(ChatFormatting.GOLD));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    /** Eén speler beoordelen. {@code true} als er teruggeduwd is. */
    public static boolean controleer(ServerLevel sl, ServerPlayer p, long t) {
        if (vrij(p) || RijkScenes.bezig(p) || p.isDeadOrDying()) return false;
        int z = zoneOp(p.getX(), p.getY(), p.getZ());
        if (!dicht(p, z)) { if (z > 0) betreden(p, z); DUWT.remove(p.getUUID()); onthoudOpen(p, t); return false; }
        duwTerug(sl, p, z, t);
        return true;
    }

    /**
     * Duwt de speler richting de laatste open plek; is die ver weg, onbekend of duurt het te lang,
     * dan zetten we hem terug.
     */
    private static void duwTerug(ServerLevel sl, ServerPlayer p, int z, long t) {
        var terug = LAATST_OPEN.get(p.getUUID());
        // DUWT counts consecutive closed checks and is only cleared in an open zone or after a
        // teleport. With tik running every second tick, 30 checks is about 60 ticks, so a push
        // that gets nowhere turns into a teleport after roughly three seconds.
        int keer = DUWT.merge(p.getUUID(), 1, Integer::sum);
        if (terug != null && keer < 30
                && terug.distanceTo(p.position()) < DUW_AFSTAND
                && !p.isFallFlying() && !p.isPassenger()) {
            var naar = new Vec3(terug.x - p.getX(), 0, terug.z - p.getZ());
            // Standing almost on the spot itself gives no direction to push in, so nothing is set.
            if (naar.lengthSqr() > 1e-4) {
                var d = naar.normalize().scale(0.45);
                // The push is horizontal at 0.45 per tick toward the last open spot. The upward
                // speed is kept at least 0.1 so the player is lifted over small edges.
                p.setDeltaMovement(d.x, Math.max(0.1, p.getDeltaMovement().y), d.z);
                // hurtMarked makes the server send the new velocity to the client. Without it the
                // push would not show.
                p.hurtMarked = true;
            }
        } else {
            zetTerug(sl, p, terug);
        }
        meld(p, z, t);
    }

    /** Zet de speler terug: naar de laatste open plek, anders het vasteland of de haven. */
    static void zetTerug(ServerLevel sl, ServerPlayer p, @Nullable Vec3 terug) {
        // Riding and gliding are stopped first so the teleport moves the player and not a vehicle.
        if (p.isPassenger()) p.stopRiding();
        if (p.isFallFlying()) p.stopFallFlying();
        Vec3 waar = terug != null ? terug
                : Continent.op(p) ? vasteland(sl, p.getX(), p.getZ()) // op het continent: naar vast land
                : veiligeHaven(sl);                                          // anders: naar de haven
        p.teleport(new TeleportTransition(
                sl, waar, Vec3.ZERO, p.getYRot(), p.getXRot(),
                TeleportTransition.DO_NOTHING));
        p.setDeltaMovement(Vec3.ZERO);
        // Clearing velocity and fall distance keeps the teleport from carrying momentum or causing
        // fall damage.
        p.resetFallDistance();
        DUWT.remove(p.getUUID());
        sl.playSound(null, BlockPos.containing(waar), SoundEvents.CHICKEN_EGG,
                SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    /**
     * Een plek op vast land buiten de nevel, via {@link GrauweNevel#terugPunt}, op de hoogte van de grond.
     */
    static Vec3 vasteland(ServerLevel sl, double x, double z) {
        double[] q = GrauweNevel.terugPunt(x, z, 10);
        int bx = (int) Math.floor(q[0]), bz = (int) Math.floor(q[1]);
        // Block to chunk is >> 4, and & 15 gives the position inside the chunk. For bx = -17 that
        // is chunk -2, column 15. The +1 stands the player on top of the highest block.
        int y = sl.getChunk(bx >> 4, bz >> 4)
                .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        bx & 15, bz & 15) + 1;
        return new Vec3(bx + 0.5, y, bz + 0.5);
    }

    /** Een veilige landingsplek bij de haven. */
    static Vec3 veiligeHaven(ServerLevel sl) {
        try {
            return WereldReizen.veiligeLanding(sl, WereldPlekken.HAVEN_LANDING);
        } catch (RuntimeException | LinkageError e) {
            // If a safe landing cannot be found, the player is placed on the haven block itself.
            return Vec3.atBottomCenterOf(WereldPlekken.HAVEN_LANDING); // terugval: het blok zelf
        }
    }

    /** Meldt de grens in de overlay, en hoogstens eens per 600 tikken in de chat. */
    private static void meld(ServerPlayer p, int zone, long t) {
        MutableComponent m = serverDicht(p, zone)
                ? Component.translatable("vadsrijk.zonepoort.grens", zoneNaam(zone))
                : eisTekst(p, zone);
        // copy() keeps the overlay style separate from the chat message, which styles m itself.
        p.sendOverlayMessage(m.copy().withStyle(ChatFormatting.GOLD));
        Long vorig = MELDING.get(p.getUUID());
        // Chat repeats at most every 600 ticks. A stored tick later than now also lets the message
        // through.
        if (vorig == null || t - vorig > 600 || t < vorig) {
            MELDING.put(p.getUUID(), t);
            p.sendSystemMessage(m.withStyle(ChatFormatting.GOLD));
        }
    }

    static void vergeet(UUID id) {
        vergeetCache(id);
        // Removes every per-player entry so nothing is kept after the player is forgotten.
        LAATST_OPEN.remove(id);
        DUWT.remove(id);
        MELDING.remove(id);
    }

    /** Zet of wist de laatste open plek van deze speler. */
    public static void zetLaatstOpen(ServerPlayer p, @Nullable Vec3 v) {
        if (v == null) LAATST_OPEN.remove(p.getUUID());
        else LAATST_OPEN.put(p.getUUID(), v);
    }
}
