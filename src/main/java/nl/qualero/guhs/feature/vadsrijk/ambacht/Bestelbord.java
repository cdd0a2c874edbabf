package nl.qualero.guhs.feature.vadsrijk.ambacht;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Data;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Het Bestelbord: drie NPC-bestellingen per Vadsrijk-dag (vaste seed
 * per dag + speler). Drie soorten: breng X materiaal of eten/drank
 * (inleveren uit de MateriaalTas), verzamel X nodes van een ambacht,
 * maak X producten. Na 12 claims per week volgt een Ambachtskist.
 * Eén gratis ruil per dag naar een andere bestelling.
 */
public final class Bestelbord {

    private Bestelbord() {}

    /**
     * Number of slots per day; the progress array, the claim array and the giver list are all
     * sized by it.
     */
    public static final int PER_DAG = 3;
    /**
     * Claims counted per week; reaching this once in a week gives one Ambachtskist.
     */
    public static final int WEEKDOEL = 12;
    /** Bonus-XP bij claim = dit deel van AmbachtXp.xpVoor(level). */
    public static final double XP_DEEL = 0.08;

    /**
     * One giver is drawn per slot with the day seed; index 0 is also the fallback in gever.
     */
    static final List<String> GEVERS = List.of(
            "bakker_bram", "oma_truus", "kleine_kiki", "dichter_daan", "postguh_pim",
            "tuinier_tilly", "muzikant_mo", "professor_pluis", "ridder_rammel",
            "kapster_fohnie", "schilder_sien", "koopman_kees");

    /**
     * wat holds a material id, "eten:<doel>" or "drank:<doel>" for bring orders, and "" for
     * verzamel and maak; aantal is the amount required.
     */
    public record Bestelling(String id, String soort, Ambacht ambacht, int level, String wat, int aantal) {}

    /** Vaste pool van alle mogelijke bestellingen. */
    public static final Map<String, Bestelling> POOL = new LinkedHashMap<>();

    /** Toegang tot zone 6 en 7, voor bestellingen van tier 6 en 7. */
    static Predicate<ServerPlayer> ZONE6;
    static Predicate<ServerPlayer> ZONE7;

    static {
        // breng: elk materiaal met tier > 0, behalve top- en paradijsmateriaal
        for (var m : Materialen.ALLE.values()) {
            if (m.tier() <= 0 || m.top() || m.paradijs()) continue;
            // Korven: kleiner aantal, level via Imkeren.korfLevel
            boolean korf = m.soort() == NodeSoort.KORF;
            // Hive orders ask 4 and other materials 10.
            register("breng_" + m.id(), "breng", m.ambacht(),
                    korf ? Imkeren.korfLevel(m.tier()) : AmbachtXp.tierLevel(m.tier()),
                    m.id(), korf ? 4 : 10);
        }
        // breng eten en drank uit recepten
        for (var r : Recepten.ALLE.values()) {
            if (r.soort().equals("eten") || r.soort().equals("drank")) {
                if (PiepHaken.recept(r)) continue; // PiepHaken-recepten horen niet in de pool
                // The wat prefix is the recipe soort, so past, naamKey and naam can split it
                // again.
                register("breng_" + r.id(), "breng", r.ambacht(), r.level(), r.soort() + ":" + r.doel(), 4);
            }
        }
        // verzamel (verzamel-ambachten) of maak (overige), per tier 1–7
        for (Ambacht a : Ambacht.values()) {
            if (a.verzamel) {
                for (int t = 1; t <= 7; t++) {
                    // Amount grows with tier: tier 1 asks 16 nodes, tier 7 asks 40.
                    register("verzamel_" + a.id + "_" + t, "verzamel", a,
                            AmbachtXp.tierLevel(t), "", 12 + 4 * t);
                }
            } else {
                for (int t = 1; t <= 7; t++) {
                    register("maak_" + a.id + "_" + t, "maak", a,
                            AmbachtXp.tierLevel(t), "", 3);
                }
            }
        }
        ZONE6 = p -> ZonePoort.hoogste(p) >= 6;
        // Tier 7 also needs the global OPEN_TIER to be at least 7, whatever zone the player
        // reached.
        ZONE7 = p -> AmbachtXp.OPEN_TIER >= 7 && ZonePoort.hoogste(p) >= 7;
    }

    private static void register(String id, String soort, Ambacht a, int level, String wat, int n) {
        POOL.put(id, new Bestelling(id, soort, a, level, wat, n));
    }

    /** Hoeveel levels boven het vereiste level een bestelling nog aangeboden wordt. */
    public static final int BOVEN = 16;

    /** De drie van vandaag voor deze speler — vast per (dag, speler), en per
     *  week reset de streak. Ruil/claim-status staat erbij. */
    public static CompoundTag vandaag(ServerPlayer p) {
        CompoundTag t = AmbachtData.tag(p);
        CompoundTag b = t.getCompoundOrEmpty("bestel");
        String dag = Z3Data.dag();
        String week = Z3Data.week();
        // A new week clears the weekly claim count and chest flag; the day's orders are left to
        // the day check below.
        if (!week.equals(b.getStringOr("week", ""))) {
            // Changes go to a copy that only takes effect once it is stored back under "bestel".
            b = b.copy();
            b.putString("week", week);
            b.putInt("weekN", 0);
            b.putBoolean("weekKist", false);
            t.put("bestel", b);
        }
        if (!dag.equals(b.getStringOr("dag", ""))) {
            b = b.copy();
            b.putString("dag", dag);
            ListTag ids = new ListTag();
            // The seed depends only on the day string and the player's UUID, so the draw is the
            // same for a player within one day.
            var r = RandomSource.create(dag.hashCode() * 31L + p.getUUID().getLeastSignificantBits());
            List<Bestelling> kan = mogelijk(p);
            List<String> gekozen = new ArrayList<>();
            // At most 40 draws, and repeats are dropped. A small pool can leave fewer than three
            // ids: two possible orders give two slots, and an empty pool gives none.
            for (int i = 0; i < 40 && gekozen.size() < PER_DAG && !kan.isEmpty(); i++) {
                Bestelling x = kan.get(r.nextInt(kan.size()));
                if (!gekozen.contains(x.id())) gekozen.add(x.id());
            }
            for (String g : gekozen) ids.add(StringTag.valueOf(g));
            b.put("ids", ids);
            // A new day also resets progress, claims and the swap.
            b.put("voortgang", new IntArrayTag(new int[PER_DAG]));
            b.put("geclaimd", new IntArrayTag(new int[PER_DAG]));
            b.putBoolean("geruild", false);
            // welke NPC per slot de bestelling geeft
            b.putString("gevers", gevers(r));
            t.put("bestel", b);
        }
        return t.getCompoundOrEmpty("bestel");
    }

    private static String gevers(RandomSource r) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < PER_DAG; i++) {
            s.append(i == 0 ? "" : ",").append(GEVERS.get(r.nextInt(GEVERS.size())));
        }
        return s.toString();
    }

    /** Tier van een bestelling: uit materiaal of recept, uit het einde van
     *  de id, of anders uit het vereiste level. */
    static int tier(Bestelling b) {
        if (b.soort().equals("breng")) {
            var m = Materialen.ALLE.get(b.wat());
            if (m != null) return m.tier();
            // Recipe orders are keyed "breng_<recipe id>"; strip that prefix to find the recipe.
            var r = Recepten.van(b.id().substring("breng_".length()));
            if (r != null) return r.tier();
        }
        if (b.soort().equals("verzamel") || b.soort().equals("maak")) {
            // de id eindigt op de tier
            try { return Integer.parseInt(b.id().substring(b.id().lastIndexOf('_') + 1)); }
            catch (NumberFormatException ignore) {}
        }
        // This fallback also covers ids whose suffix is not a number.
        return AmbachtXp.tierVoor(b.level());
    }

    /** Bestellingen die deze speler nu kan krijgen: passend level,
     *  korf-bestellingen pas met een korf, tier 6 en 7 pas met toegang
     *  tot die zones. */
    static List<Bestelling> mogelijk(ServerPlayer p) {
        List<Bestelling> l = new ArrayList<>();
        // korf-bestellingen pas na de eerste korf
        boolean geenKorf = AmbachtData.tag(p).getCompoundOrEmpty("korven").isEmpty();
        for (Bestelling b : POOL.values()) {
            int lv = AmbachtData.level(p, b.ambacht());
            var m = b.soort().equals("breng") ? Materialen.ALLE.get(b.wat()) : null;
            boolean imker = geenKorf && m != null && m.soort() == NodeSoort.KORF;
            int t = tier(b);
            // Offered from the required level up to BOVEN above it: level 20 is offered to players
            // of level 20 to 36. A tier 7 order must pass both zone checks.
            if (lv >= b.level() && lv <= b.level() + BOVEN
                    && !imker
                    && (t < 6 || ZONE6.test(p))
                    && (t < 7 || ZONE7.test(p)))
                l.add(b);
        }
        return l;
    }

    // ───────────────────────── dag-staat ─────────────────────────

    /** De drie ids van vandaag. */
    public static List<String> ids(ServerPlayer p) {
        ListTag l = vandaag(p).getListOrEmpty("ids");
        List<String> uit = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) l.getString(i).ifPresent(uit::add);
        return uit;
    }

    /**
     * Missing or short arrays are padded with zeros to PER_DAG, so slots 0 to 2 stay in range.
     * Longer arrays are returned as they are.
     */
    static int[] getallen(CompoundTag t, String k) {
        var a = t.getIntArray(k).orElse(new int[PER_DAG]);
        return a.length >= PER_DAG ? a : Arrays.copyOf(a, PER_DAG);
    }

    public static int voortgang(ServerPlayer p, int slot) {
        // slot must lie between 0 and PER_DAG - 1.
        return getallen(vandaag(p), "voortgang")[slot];
    }

    public static boolean geclaimd(ServerPlayer p, int slot) {
        return getallen(vandaag(p), "geclaimd")[slot] != 0;
    }

    /** De NPC die deze bestelling geeft. */
    public static String gever(ServerPlayer p, int slot) {
        String[] g = vandaag(p).getStringOr("gevers", "").split(",");
        // Falls back to the first giver when the list is short or the entry is empty.
        return slot < g.length && !g[slot].isEmpty() ? g[slot] : GEVERS.get(0);
    }

    /**
     * Adds n to every matching, unfinished slot, capped at the order's amount, so 14 of 16 plus 5
     * gives 16. Saves only if some slot changed.
     */
    private static void tel(ServerPlayer p, Predicate<Bestelling> past, int n) {
        CompoundTag t = vandaag(p).copy();
        int[] v = getallen(t, "voortgang");
        List<String> ids = ids(p);
        boolean iets = false;
        for (int i = 0; i < ids.size(); i++) {
            Bestelling b = POOL.get(ids.get(i));
            if (b == null || !past.test(b) || v[i] >= b.aantal()) continue;
            v[i] = Math.min(b.aantal(), v[i] + n);
            iets = true;
        }
        if (iets) {
            t.putIntArray("voortgang", v);
            AmbachtData.tag(p).put("bestel", t);
        }
    }

    /** Telt verzamelde nodes mee bij verzamel-bestellingen van dit ambacht. */
    static void verzameld(ServerPlayer p, Ambacht a, int n) {
        tel(p, b -> b.soort().equals("verzamel") && b.ambacht() == a, n);
    }

    /** Telt een gemaakt product mee bij maak-bestellingen van dat ambacht;
     *  een recept van hogere tier telt ook. */
    static void gemaakt(ServerPlayer p, Recepten.Recept r, int n) {
        // A product counts when its recipe tier is at least the order's tier derived from its
        // level; each call adds one.
        tel(p, b -> b.soort().equals("maak") && b.ambacht() == r.ambacht()
                && AmbachtXp.tierVoor(b.level()) <= r.tier(), 1);
    }

    /** Wat een breng-bestelling vraagt. */
    static Predicate<ItemStack> past(Bestelling b) {
        String w = b.wat();
        // The prefixes are 5 and 6 characters long, so "drank:vadsdrankje" is compared against
        // "vadsdrankje".
        if (w.startsWith("eten:"))
            return s -> s.getItem() instanceof Eten.EtenItem f && f.gerecht.id().equals(w.substring(5));
        if (w.startsWith("drank:"))
            return s -> s.getItem() instanceof Brouwsels.DrankItem d && d.drank.id().equals(w.substring(6));
        return s -> {
            var m = Materialen.van(s);
            return m != null && m.id().equals(w);
        };
    }

    /** Is de bestelling lever-klaar? (claim haalt 't op uit de tas) */
    public static boolean klaar(ServerPlayer p, int slot) {
        List<String> ids = ids(p);
        if (slot < 0 || slot >= ids.size()) return false;
        Bestelling b = POOL.get(ids.get(slot));
        if (b == null) return false;
        // Bring orders are checked against the bag at claim time; their progress entry is not
        // used.
        return b.soort().equals("breng")
                ? MateriaalTas.tel(p, past(b)) >= b.aantal()
                : voortgang(p, slot) >= b.aantal();
    }

    /** Claim = lever de bestelling in: XP, munten, Knutselwinkel, de
     *  weekteller en de Ambachtskist na 12/week. */
    public static String claim(ServerPlayer p, int slot) {
        List<String> ids = ids(p);
        if (slot < 0 || slot >= ids.size() || geclaimd(p, slot)) return "vadsrijk.ambacht.bestel.niks";
        Bestelling b = POOL.get(ids.get(slot));
        if (b == null || !klaar(p, slot)) return "vadsrijk.ambacht.bestel.nog_niet";

        // klaar has just confirmed the bag holds enough, so the items are taken before the claim
        // is recorded.
        if (b.soort().equals("breng")) MateriaalTas.neem(p, past(b), b.aantal());
        CompoundTag t = vandaag(p).copy();
        int[] c = getallen(t, "geclaimd");
        c[slot] = 1;
        t.putIntArray("geclaimd", c);
        // Counts every claim this week, including those past WEEKDOEL.
        int weekN = t.getIntOr("weekN", 0) + 1;
        t.putInt("weekN", weekN);
        // The weekKist flag limits the chest to once per week: the 12th claim gives it and the
        // 13th does not.
        boolean kist = weekN >= WEEKDOEL && !t.getBooleanOr("weekKist", false);
        if (kist) t.putBoolean("weekKist", true);
        // State is stored before any reward is handed out.
        AmbachtData.tag(p).put("bestel", t);

        int lv = AmbachtData.level(p, b.ambacht());
        // XP is a fraction of the current level's requirement: 1000 gives 80.
        AmbachtData.geefXp(p, b.ambacht(), Math.round(AmbachtXp.xpVoor(lv) * XP_DEEL), false);
        // Rewards use the tier derived from the level, not tier(b). Coins grow with the square:
        // tier 3 gives 540 coins and 4 Knutselwinkel.
        int tier = AmbachtXp.tierVoor(b.level());
        Spelers.geefMunten(p, 60L * tier * tier);
        Knutselwinkel.geef(p, 1 + tier);
        if (kist) {
            EcoUtil.geefOfBewaar(p, new ItemStack(Materialen.AMBACHTSKIST.get()));
            p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.bestel.weekkist")
                    .withStyle(ChatFormatting.GOLD));
        }
        p.level().playSound(null, p.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.PLAYERS, 0.5f, 1.6f);
        return "vadsrijk.ambacht.bestel.geclaimd";
    }

    /** Eén gratis ruil per dag: een andere bestelling erin (zelfde slot),
     *  voortgang opnieuw. */
    public static String ruil(ServerPlayer p, int slot) {
        CompoundTag t = vandaag(p).copy();
        List<String> ids = ids(p);
        // One swap per day, and never on a claimed slot.
        if (t.getBooleanOr("geruild", false) || slot < 0 || slot >= ids.size()
                || geclaimd(p, slot)) return "vadsrijk.ambacht.bestel.geen_ruil";
        List<Bestelling> kan = mogelijk(p);
        // The replacement is never one of today's current ids.
        kan.removeIf(b -> ids.contains(b.id()));
        if (kan.isEmpty()) return "vadsrijk.ambacht.bestel.geen_ruil";
        // Drawn from the player's own random rather than the day seed, so the result is not
        // reproducible.
        Bestelling n = kan.get(p.getRandom().nextInt(kan.size()));
        ListTag l = new ListTag();
        for (int i = 0; i < ids.size(); i++) l.add(StringTag.valueOf(i == slot ? n.id() : ids.get(i)));
        t.put("ids", l);
        int[] v = getallen(t, "voortgang");
        // Only this slot's progress resets; geruild is cleared again only by a new day in vandaag.
        v[slot] = 0;
        t.putIntArray("voortgang", v);
        t.putBoolean("geruild", true);
        AmbachtData.tag(p).put("bestel", t);
        return "vadsrijk.ambacht.bestel.geruild";
    }

    // ───────────────────────── Ambachtskist ─────────────────────────

    /** Openen: kernsplinters, een willekeurig zeldzaam materiaal, munten
     *  en Knutselwinkel. */
    public static void openKist(ServerPlayer p) {
        var r = p.getRandom();
        // Gives 2 or 3 splinters.
        EcoUtil.geefOfBewaar(p, new ItemStack(Materialen.KERNSPLINTER.get(), 2 + r.nextInt(2)));
        List<Materialen.Materiaal> zeld = new ArrayList<>();
        for (var m : Materialen.ALLE.values()) if (m.zeldzaam()) zeld.add(m);
        // Needs at least one material marked zeldzaam, because nextInt requires a positive bound.
        var m = zeld.get(r.nextInt(zeld.size()));
        MateriaalTas.geef(p, Materialen.stack(m.id(), 1, 1));
        Spelers.geefMunten(p, 500L);
        Knutselwinkel.geef(p, 10);
        p.level().playSound(null, p.blockPosition(), SoundEvents.CHEST_OPEN,
                SoundSource.PLAYERS, 0.7f, 1.2f);
        p.sendSystemMessage(Component.translatable("vadsrijk.ambacht.bestel.kist_open")
                .withStyle(ChatFormatting.GOLD));
    }

    // ───────────────────────── De kaart die ze lezen ─────────────────────────

    public static Component tekst(ServerPlayer p, int slot) {
        // slot must be a valid index into today's ids.
        Bestelling b = POOL.get(ids(p).get(slot));
        Component gever = Component.translatable("vadsrijk.npc.naam." + gever(p, slot));
        if (b == null) return Component.literal("?");
        return switch (b.soort()) {
            case "breng" -> Component.translatable("vadsrijk.ambacht.bestel.breng",
                    gever, b.aantal(), naam(b.wat()));
            case "maak" -> Component.translatable("vadsrijk.ambacht.bestel.maak",
                    gever, b.aantal(), Component.translatable(b.ambacht().naamKey()));
            default -> Component.translatable("vadsrijk.ambacht.bestel.verzamel",
                    gever, b.aantal(), Component.translatable(b.ambacht().naamKey()));
        };
    }

    /** De drie onderdelen apart, als vertaalsleutels. */
    public static String[] tekstDelen(ServerPlayer p, int slot) {
        Bestelling b = POOL.get(ids(p).get(slot));
        String gever = "vadsrijk.npc.naam." + gever(p, slot);
        // The third part is empty when the id is no longer in the pool.
        if (b == null) return new String[]{"vadsrijk.ambacht.bestel.niks", gever, ""};
        return switch (b.soort()) {
            case "breng" -> new String[]{"vadsrijk.ambacht.bestel.breng", gever, naamKey(b.wat())};
            case "maak" -> new String[]{"vadsrijk.ambacht.bestel.maak", gever, b.ambacht().naamKey()};
            default -> new String[]{"vadsrijk.ambacht.bestel.verzamel", gever, b.ambacht().naamKey()};
        };
    }

    /** De translation-key van een breng-doel — voor een vertaalbare tekst. */
    static String naamKey(String wat) {
        // These keys follow the item ids, so "drank:x" maps to item.guhs.vr_amb_drank_x, the name
        // Drank.itemId builds. Keep this in step with naam.
        if (wat.startsWith("eten:")) return "item.guhs.vr_amb_eten_" + wat.substring(5);
        if (wat.startsWith("drank:")) return "item.guhs.vr_amb_drank_" + wat.substring(6);
        return "item.guhs.vr_amb_" + wat;
    }

    static Component naam(String wat) {
        if (wat.startsWith("eten:"))
            return Component.translatable("item.guhs.vr_amb_eten_" + wat.substring(5));
        if (wat.startsWith("drank:"))
            return Component.translatable("item.guhs.vr_amb_drank_" + wat.substring(6));
        return Component.translatable("item.guhs.vr_amb_" + wat);
    }
}
