/*
 * Turns each player's inheritance base, order data, detective progress and delivery chest into
 * advancement grants and custom stat values. It runs every 20 server ticks for all online players,
 * on login, and whenever kijk is called from outside. kijk is the single pass. It reads the other
 * features' saved data, grants every advancement whose condition holds and raises stats through
 * zet, which never lowers a value. Some counts are not kept by the base itself. For those, a
 * per-player Teller in its own saved data compares the current stock with the previous reading and
 * adds up increases and pickups it infers.
 */
package nl.qualero.guhs.feature.erfenis.ftb;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.erfenis.Base;
import nl.qualero.guhs.feature.erfenis.Erfenis;
import nl.qualero.guhs.feature.erfenis.ErfenisData;
import nl.qualero.guhs.feature.erfenis.ErfenisDeco;
import nl.qualero.guhs.feature.erfenis.Gebouw;
import nl.qualero.guhs.feature.erfenis.GebouwType;
import nl.qualero.guhs.feature.erfenis.Goed;
import nl.qualero.guhs.feature.erfenis.LeverkistPost;
import nl.qualero.guhs.feature.erfenis.kaart.BestelData;
import nl.qualero.guhs.feature.erfenis.kaart.Bestelling;
import nl.qualero.guhs.feature.erfenis.koppeling.Makelaarsbrief;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockData;
import nl.qualero.guhs.feature.erfenis.sherlock.Voortgang;
import nl.qualero.guhs.feature.erfenis.sherlock.Zaak;
import nl.qualero.guhs.feature.erfenis.sherlock.Zaken;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.storage.GuhSavedData;

/**
 * Houdt de erfenis-statistieken en -advancements van spelers bij. Statistieken gaan alleen omhoog.
 */
public final class ErfenisFtb {
    private ErfenisFtb() {
    }

    /**
     * Names of the custom stats, registered one by one into ErfenisFtbFeature.STAT. zet throws a
     * NullPointerException for any name not in this list.
     */
    public static final List<String> STATS = List.of(
            "erfenis_plukjes",
            "erfenis_bewoners",
            "erfenis_bestellingen",
            "erfenis_hoeve",
            "erfenis_kavels",
            "erfenis_planken",
            "erfenis_baksteen",
            "erfenis_naar_huis",
            "erfenis_burenstempels",
            "erfenis_ansichtkaarten",
            "erfenis_knusheid");

    /**
     * Building type to the advancement granted once the best level of that type reaches 1.
     */
    static final Map<GebouwType, String> GEBOUWD = new EnumMap<>(GebouwType.class);
    /**
     * Several goods can share one advancement: MEEL and ROZEMEEL both grant erfenis_molen. The
     * grant happens once the Teller has counted at least 1 unit made of any of them.
     */
    static final Map<Goed, String> GEMAAKT = new EnumMap<>(Goed.class);
    /**
     * Ids pass through ErfenisDeco::vorm, so membership is tested against that form. kijk checks
     * both stored deco keys and placed deco ids against it.
     */
    static final Set<String> BEDANKJES = Set.of(
            "mika_schrik", "knabbelbessenstruik", "de_eerste_knabbel",
            "kaassausfonteintje", "mammoetje_van_heg").stream()
            .map(ErfenisDeco::vorm).collect(Collectors.toUnmodifiableSet());
    /** Goederen waarvan het levertegoed gevolgd wordt om 'naar huis' te tellen. */
    static final List<Goed> BOUWSPUL =
            List.of(Goed.STAM, Goed.KLEI, Goed.ZAND, Goed.GLASSCHERF, Goed.BOUWBLOK);

    static {
        GEBOUWD.put(GebouwType.KIPPENHOK, "erfenis_kippenhok");
        GEBOUWD.put(GebouwType.TIMMERSCHUUR, "erfenis_timmer");
        GEBOUWD.put(GebouwType.SCHAAPSKOOI, "erfenis_schaap");
        GEBOUWD.put(GebouwType.KONIJNENREN, "erfenis_konijn");
        GEBOUWD.put(GebouwType.EENDENVIJVER, "erfenis_eend");
        GEBOUWD.put(GebouwType.KOEIENSTAL, "erfenis_koe");
        GEBOUWD.put(GebouwType.BIJENHOF, "erfenis_bij");
        GEBOUWD.put(GebouwType.MAMMOETWEI, "erfenis_mammoet");
        GEBOUWD.put(GebouwType.AKKER, "erfenis_akker");
        GEBOUWD.put(GebouwType.BOOMGAARD, "erfenis_boomgaard");
        GEBOUWD.put(GebouwType.GROEVE, "erfenis_groeve");
        GEBOUWD.put(GebouwType.SPEELTUIN, "erfenis_speeltuin");
        GEBOUWD.put(GebouwType.DORPSCAFE, "erfenis_cafe");
        GEBOUWD.put(GebouwType.MUZIEKTENT, "erfenis_feest");
        GEBOUWD.put(GebouwType.DETECTIVEBUREAU, "erfenis_detective");

        GEMAAKT.put(Goed.MEEL, "erfenis_molen");
        GEMAAKT.put(Goed.ROZEMEEL, "erfenis_molen");
        GEMAAKT.put(Goed.BROOD, "erfenis_brood");
        GEMAAKT.put(Goed.KOEK, "erfenis_koek");
        GEMAAKT.put(Goed.WORTELCAKE, "erfenis_koek");
        GEMAAKT.put(Goed.KNABBELKOEK, "erfenis_koek");
        GEMAAKT.put(Goed.STOF, "erfenis_stof");
        GEMAAKT.put(Goed.KNUFFELSTOF, "erfenis_stof");
        GEMAAKT.put(Goed.KAAS, "erfenis_kaas");
        GEMAAKT.put(Goed.KAARS, "erfenis_kaars");
        GEMAAKT.put(Goed.LANTAARN, "erfenis_kaars");
        GEMAAKT.put(Goed.REUZENWOL, "erfenis_reuzenwol");
    }

    /**
     * Acts only when the tick count modulo 20 is 11, so on ticks 11, 31, 51 and so on.
     */
    static void tick(ServerTickEvent.Post event) {
        MinecraftServer s = event.getServer();
        if (s.getTickCount() % 20 != 11) {
            return;
        }
        // Iterates over a snapshot so the loop is unaffected if the player list changes while kijk
        // runs.
        for (ServerPlayer p : List.copyOf(s.getPlayerList().getPlayers())) {
            kijk(p);
        }
    }

    static void opLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            kijk(p);
        }
    }

    /** Door de client gemeld wanneer de kaart of het overzicht geopend wordt. */
    static void geopend(ServerPlayer p, String wat) {
        // The string comes from the client, so only these two values grant anything, as
        // erfenis_overzicht or erfenis_kaart.
        if (wat.equals("overzicht") || wat.equals("kaart")) {
            GuhAdvancements.grant(p, "erfenis_" + wat);
        }
    }

    public static void kijk(ServerPlayer p) {
        MinecraftServer s = p.level().getServer();
        // Without a server nothing is checked or saved.
        if (s == null) {
            return;
        }
        UUID id = p.getUUID();

        if (Makelaarsbrief.gekocht(s, id)) {
            GuhAdvancements.grant(p, "erfenis_koop");
        }
        // Staat op de erfenis van een ander.
        Base onder = Erfenis.onder(p);
        if (onder != null && !id.equals(onder.eigenaar)) {
            GuhAdvancements.grant(p, "erfenis_bezoek");
        }

        bestellingen(p, s, id);
        sherlock(p, s, id);

        // erfenis_naar_huis can also be granted below, once the Teller has counted a pickup.
        if (LeverkistPost.wacht(s, id) > 0) {
            GuhAdvancements.grant(p, "erfenis_naar_huis");
        }

        Base b = ErfenisData.get(s).van(id);
        // Players without a base, and NPC bases, stop here: no base stats, no further
        // advancements, and their Teller is not updated.
        if (b == null || b.npc) {
            return;
        }
        zet(p, "erfenis_plukjes", b.opgeruimdTotaal());
        zet(p, "erfenis_bewoners", b.bewoners);
        zet(p, "erfenis_hoeve", b.hoeveLevel());
        zet(p, "erfenis_kavels", b.kavelsGekocht());
        zet(p, "erfenis_knusheid", b.knusheid());
        zet(p, "erfenis_bestellingen", b.bestellingen);
        // Counts distinct finds starting with "ansichtkaart", so the same card found twice counts
        // once.
        zet(p, "erfenis_ansichtkaarten", (int) b.vondsten.stream()
                .filter(v -> v.startsWith("ansichtkaart")).distinct().count());

        for (Map.Entry<GebouwType, String> e : GEBOUWD.entrySet()) {
            if (b.besteLevel(e.getKey()) >= 1) {
                GuhAdvancements.grant(p, e.getValue());
            }
        }
        // Both buildings of the pair must exist at level 1 or higher.
        if (b.besteLevel(GebouwType.BOSJE) >= 1 && b.besteLevel(GebouwType.HOUTZAGERIJ) >= 1) {
            GuhAdvancements.grant(p, "erfenis_bosje");
        }
        if (b.besteLevel(GebouwType.ZANDKUIL) >= 1 && b.besteLevel(GebouwType.GLASBLAZERIJ) >= 1) {
            GuhAdvancements.grant(p, "erfenis_glas");
        }
        // Needs both the sheep pen and the farmhouse at level 7 or higher.
        if (b.besteLevel(GebouwType.SCHAAPSKOOI) >= 7 && b.hoeveLevel() >= 7) {
            GuhAdvancements.grant(p, "erfenis_wolkenschaap");
        }

        // Checks every building; a matching building grants its advancement again on each pass.
        for (Gebouw g : b.gebouwen) {
            if (g.type == GebouwType.KAARSENMAKERIJ && g.kleur > 0) {
                GuhAdvancements.grant(p, "erfenis_kleurglas");
            }
            // Alleen de standaardselectie (roze pastelbaksteen) telt niet.
            if (g.type == GebouwType.BOUWBLOKKENWERKPLAATS && g.level >= 1
                    && (g.selectie.size() > 1
                            || g.selectie.size() == 1
                                    && !g.selectie.get(0).equals("guhs:pastelbaksteen_roze"))) {
                GuhAdvancements.grant(p, "erfenis_werkplaats");
            }
        }
        if (!b.loket.isEmpty()) {
            GuhAdvancements.grant(p, "erfenis_loket");
        }
        // Matches any counter key ending in "_wool" except white wool.
        if (b.loket.keySet().stream().anyMatch(k -> k.endsWith("_wool") && !k.equals("minecraft:white_wool"))) {
            GuhAdvancements.grant(p, "erfenis_gekleurde_wol");
        }
        if (b.vkInDorp() >= 40) {
            GuhAdvancements.grant(p, "erfenis_vadsmast");
        }
        if (!b.loges.isEmpty()) {
            GuhAdvancements.grant(p, "erfenis_pension");
        }

        if (!b.deco.isEmpty()) {
            GuhAdvancements.grant(p, "erfenis_deco");
        }
        if (b.deco.stream().anyMatch(d -> d.id().equals("spuitguhfontein"))) {
            GuhAdvancements.grant(p, "erfenis_fontein");
        }
        if (b.vondsten.stream().anyMatch(v -> v.startsWith("deco_") || v.equals("trekguh"))) {
            GuhAdvancements.grant(p, "erfenis_vondst");
        }
        // Counts a thank-you deco whether it is in storage or placed.
        if (b.decoOpslag.keySet().stream().anyMatch(BEDANKJES::contains)
                || b.deco.stream().anyMatch(d -> BEDANKJES.contains(d.id()))) {
            GuhAdvancements.grant(p, "erfenis_bedankje");
        }

        // van creates an empty Teller on first use. tel runs before gemaakt and naarHuis are read,
        // so this pass's changes count at once.
        Teller t = Data.get(s).van(id);
        boolean veranderd = t.tel(b);
        for (Map.Entry<Goed, String> e : GEMAAKT.entrySet()) {
            if (t.gemaakt(e.getKey()) >= 1) {
                GuhAdvancements.grant(p, e.getValue());
            }
        }
        // The cast truncates, so 12.7 planks becomes stat value 12.
        zet(p, "erfenis_planken", (int) t.gemaakt(Goed.PLANK));
        zet(p, "erfenis_baksteen", (int) t.gemaakt(Goed.BAKSTEEN));
        zet(p, "erfenis_naar_huis", (int) t.naarHuis);
        if (t.naarHuis >= 1) {
            GuhAdvancements.grant(p, "erfenis_naar_huis");
        }
        // Marks the saved data dirty only when tel saw a change, so an idle player causes no save.
        if (veranderd) {
            Data.get(s).setDirty();
        }
    }

    private static void bestellingen(ServerPlayer p, MinecraftServer s, UUID id) {
        // A player with no order record yields null and skips every order check.
        BestelData.Speler bs = BestelData.get(s).bestaand(id);
        if (bs == null) {
            return;
        }
        zet(p, "erfenis_bestellingen", bs.geleverd);
        zet(p, "erfenis_burenstempels", bs.stempels);
        // Granted for at least one neighbour stamp or any entry in the helped collection.
        if (bs.stempels > 0 || !bs.geholpen.isEmpty()) {
            GuhAdvancements.grant(p, "erfenis_handje");
        }
        if (onderweg(bs.ster)) {
            GuhAdvancements.grant(p, "erfenis_sterbestelling");
        }
        // Granted if any cart is under way and has a positive relation value.
        for (Bestelling k : bs.karren) {
            if (onderweg(k) && k.relatie > 0) {
                GuhAdvancements.grant(p, "erfenis_hoger_dorp");
            }
        }
    }

    private static boolean onderweg(Bestelling k) {
        // Under way means phase 2 and not refused. A null order counts as not under way, which
        // covers a missing star order.
        return k != null && k.fase == 2 && !k.geweigerd;
    }

    /**
     * Each solved case grants erfenis_zaak_ plus its id, except RECHTSZAAK, which grants
     * erfenis_bezwaar instead. Players without detective progress get nothing.
     */
    private static void sherlock(ServerPlayer p, MinecraftServer s, UUID id) {
        Voortgang v = SherlockData.als(s, id);
        if (v == null) {
            return;
        }
        for (Zaak z : Zaken.ALLE) {
            if (v.isOpgelost(z.id())) {
                GuhAdvancements.grant(p, z == Zaken.RECHTSZAAK ? "erfenis_bezwaar" : "erfenis_zaak_" + z.id());
            }
        }
    }

    /** Een statistiek mag alleen verhogen, nooit terugdraaien. */
    static void zet(ServerPlayer p, String naam, int waarde) {
        // Resolves the registered id for the name, then the Stat for that id in the custom stat
        // type.
        Stat<?> stat = Stats.CUSTOM.get(ErfenisFtbFeature.STAT.get(naam).get());
        // With a current value of 5, waarde 3 leaves it at 5 and waarde 7 sets it to 7.
        if (waarde > p.getStats().getValue(stat)) {
            p.getStats().setValue(p, stat, waarde);
        }
    }

    /**
     * Per speler: de laatst geziene voorraad per goed, hoeveel er in totaal bijkwam, en het
     * levertegoed van het bouwspul waarmee 'naar huis' geteld wordt.
     */
    static final class Teller {
        /**
         * Stock plus all building buffers per good at the previous tel call.
         */
        final Map<Goed, Double> laatst = new EnumMap<>(Goed.class);
        /**
         * Running total of increases only; decreases never subtract from it.
         */
        final Map<Goed, Double> gemaakt = new EnumMap<>(Goed.class);
        /** Levertegoed van het bouwspul bij de vorige meting. */
        final Map<Goed, Double> tegoed = new EnumMap<>(Goed.class);
        /**
         * Long.MIN_VALUE means no delivery timestamp has been seen yet.
         */
        long tegoedTijd = Long.MIN_VALUE;
        /**
         * Sum of rounded units inferred as collected from the delivery credit.
         */
        double naarHuis;

        double gemaakt(Goed g) {
            return gemaakt.getOrDefault(g, 0.0);
        }

        /**
         * Returns true when any stock reading or the delivery timestamp differs from the stored
         * state, which tells kijk to mark the data dirty.
         */
        boolean tel(Base b) {
            boolean veranderd = false;
            for (Goed g : Goed.values()) {
                double nu = b.goed(g);
                for (Gebouw gb : b.gebouwen) {
                    // Goods held in building buffers count as stock, so moving them between buffer
                    // and base is not seen as making them.
                    nu += gb.inBuffer(g);
                }
                // On the first reading was is null: the change flag is set but nothing is added.
                // Stock already present when first seen therefore never counts as made.
                Double was = laatst.put(g, nu);
                // The 1e-9 tolerance keeps floating-point noise from counting as a change or an
                // increase.
                if (was == null || Math.abs(was - nu) > 1e-9) {
                    veranderd = true;
                }
                if (was != null && nu > was + 1e-9) {
                    // Example: was 10, now 13 adds 3; was 13, now 8 adds nothing.
                    gemaakt.merge(g, nu - was, Double::sum);
                }
            }
            long tijd = b.leverBijgewerkt;
            if (tijd != tegoedTijd) {
                // The first timestamp is only recorded. A timestamp that goes backwards is
                // recorded without counting anything.
                if (tegoedTijd != Long.MIN_VALUE && tijd > tegoedTijd) {
                    // Divides the difference by 3 600 000 to get hours, treating the timestamps as
                    // milliseconds.
                    double uren = (tijd - tegoedTijd) / 3_600_000.0;
                    for (Goed g : BOUWSPUL) {
                        Double was = tegoed.get(g);
                        // Verwacht tegoed (maximaal acht uur opbouw) min het huidige is opgehaald.
                        if (was != null && g.capPerUur > 0) {
                            // Example: capPerUur 2, was 10, 3 hours passed gives min(16, 16) = 16.
                            // With current credit 4, weg is 12 and naarHuis grows by 12. A weg of
                            // 0.4 is ignored; 0.6 rounds to 1.
                            double verwacht = Math.min(g.capPerUur * 8.0, was + g.capPerUur * uren);
                            double weg = verwacht - b.leverTegoed.getOrDefault(g, 0.0);
                            if (weg > 0.5) {
                                naarHuis += Math.round(weg);
                            }
                        }
                    }
                }
                tegoedTijd = tijd;
                veranderd = true;
            }
            // Credit is refreshed on every call, even when the timestamp is unchanged, so the next
            // comparison starts from the latest reading.
            for (Goed g : BOUWSPUL) {
                tegoed.put(g, b.leverTegoed.getOrDefault(g, 0.0));
            }
            return veranderd;
        }

        /**
         * Each map is stored as a nested compound keyed by Goed.id.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.put("Laatst", kaart(laatst));
            t.put("Gemaakt", kaart(gemaakt));
            t.put("Tegoed", kaart(tegoed));
            t.putLong("TegoedTijd", tegoedTijd);
            t.putDouble("NaarHuis", naarHuis);
            return t;
        }

        /**
         * Missing entries load as empty maps, Long.MIN_VALUE and 0, matching a fresh Teller.
         */
        static Teller load(CompoundTag t) {
            Teller r = new Teller();
            lees(t.getCompoundOrEmpty("Laatst"), r.laatst);
            lees(t.getCompoundOrEmpty("Gemaakt"), r.gemaakt);
            lees(t.getCompoundOrEmpty("Tegoed"), r.tegoed);
            r.tegoedTijd = t.getLongOr("TegoedTijd", Long.MIN_VALUE);
            r.naarHuis = t.getDoubleOr("NaarHuis", 0);
            return r;
        }

        private static CompoundTag kaart(Map<Goed, Double> m) {
            CompoundTag t = new CompoundTag();
            m.forEach((g, v) -> t.putDouble(g.id, v));
            return t;
        }

        /**
         * Reads only goods whose id is present; unknown keys in the tag are ignored.
         */
        private static void lees(CompoundTag t, Map<Goed, Double> m) {
            for (Goed g : Goed.values()) {
                if (t.contains(g.id)) {
                    m.put(g, t.getDoubleOr(g.id, 0));
                }
            }
        }
    }

    /**
     * Saved data holding one Teller per player UUID, obtained through the overworld so there is
     * one instance per server.
     */
    static final class Data extends SavedData {
        static final SavedDataType<Data> TYPE =
                GuhSavedData.tagType("erfenis_ftb", Data::new, Data::load, Data::save);

        private final Map<UUID, Teller> spelers = new HashMap<>();

        static Data get(MinecraftServer server) {
            return GuhSavedData.get(server.overworld(), TYPE, "guhs_erfenis_ftb");
        }

        Teller van(UUID speler) {
            // A new Teller is only written out after a later setDirty.
            return spelers.computeIfAbsent(speler, k -> new Teller());
        }

        private static Data load(CompoundTag t) {
            Data d = new Data();
            CompoundTag s = t.getCompoundOrEmpty("Spelers");
            for (String k : s.keySet()) {
                // Keys that are not valid UUIDs are skipped rather than failing the whole load.
                try {
                    d.spelers.put(UUID.fromString(k), Teller.load(s.getCompoundOrEmpty(k)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return d;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            CompoundTag s = new CompoundTag();
            spelers.forEach((id, v) -> s.put(id.toString(), v.save()));
            t.put("Spelers", s);
            return t;
        }
    }
}
