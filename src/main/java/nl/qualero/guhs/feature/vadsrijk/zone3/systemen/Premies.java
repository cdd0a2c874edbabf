/*
 * Keeps each player's daily zone-3 bounties, what pays out for them, and the shop where the earned
 * penningen are spent. vandaag rolls three bounties from POOL once per day, seeded by the player's
 * UUID and the date. It stores them in the player's zone-3 tag as comma-separated strings, and on
 * a new week it also resets the weekly counter. Every read and write (voortgang, claim, ruil, the
 * board data) goes through vandaag first, so a day or week change is applied before anything else
 * touches the tag. Progress arrives through verslagen, rit, wind and meld, and claim pays xp,
 * coins and penningen. The shared static state is POOL, the ACTIEF event set and the WINKEL list.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.systemen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

/**
 * Dagpremies in zone 3: elke dag drie uit een pool, per speler en datum
 * gerold. Voortgang telt en claimen kan pas vanaf level 40; een claim geeft
 * xp, munten en {@code penningen}, en na {@link #WEEKDOEL} claims in een week
 * volgt een weekkist. De penningen gaan naar de winkel.
 */
public final class Premies {

    private Premies() {}

    /** Vanaf dit level tellen premies en kun je ze claimen. */
    public static final int MIN_LEVEL = 40;
    /**
     * This count also fixes the array length in getallen. The reset and default strings "0,0,0" in
     * vandaag and getallen hold exactly three entries to match it.
     */
    public static final int PER_DAG = 3;
    /** Weekdoel voltooiingen voor de kist. */
    public static final int WEEKDOEL = 15;
    /** Penningen per dagpremie (baas: 15). */
    public static final int PENNINGEN = 10;
    /**
     * claim pays this amount instead of PENNINGEN when the bounty's doel starts with "baas:".
     */
    public static final int PENNINGEN_BAAS = 15;

    /**
     * doel is a prefix with a "|"-separated area list (or "*"), or the bare word rit or wind.
     * aantal is the count needed to finish. keuze compares minLevel against max(level, 40).
     */
    public record Premie(String id, String doel, int aantal, int minLevel) {
        /**
         * voortgang passes aantal as the argument when it formats this key into the completion
         * message.
         */
        public String naamKey() { return "vadsrijk.z3.systemen.premie." + id; }
        /** {@code event:<naam>} — komt alleen in de keuze als het event actief is. */
        public boolean event() { return doel.startsWith("event:"); }
        /** {@code baas:<gebieden|*>}. */
        public boolean baas() { return doel.startsWith("baas:"); }
    }

    /**
     * De pool. Doel: dood:&lt;gebieden|*&gt;, elite:&lt;gebieden|*&gt;,
     * baas:&lt;gebieden&gt;, rit, wind, event:&lt;naam&gt;.
     */
    public static final java.util.Map<String, Premie> POOL = new java.util.LinkedHashMap<>();
    /**
     * put replaces any earlier entry with the same id. LinkedHashMap keeps declaration order, so
     * keuze always lists candidates in the same order, and the seeded roll in vandaag relies on
     * that to repeat.
     */
    private static void p(String id, String doel, int aantal, int minLevel) {
        POOL.put(id, new Premie(id, doel, aantal, minLevel));
    }

    static {
        // aantal counts kills for dood, elite and baas, blocks for rit, and single winds for wind.
        // For a level-44 player keuze admits jacht_velden (43) but not jacht_duister (46). Every
        // entry with minLevel 40 or lower is open to anyone, because keuze uses max(level, 40).
        p("jacht_kruinzee",  "dood:z3_kruinzee",                                       20, 30);
        p("jacht_takken",    "dood:z3_takkenbanen",                                    20, 34);
        p("jacht_schors",    "dood:z3_schorsstad|z3_stamspiraal",                      20, 40);
        p("jacht_velden",    "dood:z3_wortelvelden",                                   25, 43);
        p("jacht_duister",   "dood:z3_wortelduister",                                  20, 46);
        p("jacht_overal",    "dood:*",                                                 50, 40);
        p("elite_kruin",     "elite:z3_kruinzee|z3_takkenbanen",                      2, 34);
        p("elite_schors",    "elite:z3_schorsstad|z3_stamspiraal",                     2, 40);
        p("elite_velden",    "elite:z3_wortelvelden",                                  2, 43);
        p("elite_duister",   "elite:z3_wortelduister",                                 2, 46);
        p("elite_drie",      "elite:*",                                                3, 40);
        p("baas_werf",       "baas:z3_zeppelinwerf",                                   1, 38);
        p("baas_kruin",      "baas:z3_kruinzee",                                       1, 38);
        p("baas_schors",     "baas:z3_schorsstad|z3_stamspiraal",                      1, 42);
        p("baas_hart",       "baas:z3_hart",                                           1, 49);
        p("rit_kort",        "rit",                                                    600, 30);
        p("rit_lang",        "rit",                                                  1500, 40);
        p("wind",            "wind",                                                   3, 30);
        p("ketels",          "event:ketel",                                            2, 43);
        p("sporen",          "event:sporen",                                           10, 43);
        p("honingpot",       "event:honingpot",                                        1, 40);
        p("muisjes",         "event:muisje",                                           3, 42);
        p("lantaarns",       "event:lantaarn",                                         4, 46);
    }

    /**
     * A concurrent set, because activeer may be called from any thread. Names are only ever added
     * to it in this class.
     */
    private static final Set<String> ACTIEF = ConcurrentHashMap.newKeySet();

    /** Zet een event actief; premies met dat event komen dan in de keuze. */
    public static void activeer(String naam) { ACTIEF.add(naam); }

    /** Meldt {@code n} voortgang voor de premies met doel {@code event:<naam>}. */
    public static void meld(ServerPlayer p, String naam, int n) {
        // The doel must equal "event:" plus the name exactly. Because this goes through voortgang,
        // a player below MIN_LEVEL or an n of 0 or less changes nothing.
        voortgang(p, doel -> doel.equals("event:" + naam), n);
    }

    // --- rollen, voortgang, claimen -------------------------------------

    /** De poolleden beschikbaar voor {@code level}. */
    static java.util.List<Premie> keuze(int level) {
        // A fresh mutable list on every call, because vandaag and ruil remove entries from it.
        java.util.List<Premie> l = new java.util.ArrayList<>();
        for (Premie x : POOL.values()) {
            if (x.minLevel() > Math.max(level, 40)) continue;
            // substring(6) strips the six-character "event:" prefix, leaving the event name to
            // look up in ACTIEF.
            if (x.event() && !ACTIEF.contains(x.doel().substring(6))) continue;
            l.add(x);
        }
        return l;
    }

    /** Rolt bij dagwissel drie premies, deterministisch op speler + datum; zet bij weekwissel de weekteller terug. */
    public static CompoundTag vandaag(ServerPlayer p) {
        CompoundTag t = Z3Data.tag(p);
        String dag = Z3Data.dag();
        if (!dag.equals(t.getStringOr("premieDag", ""))) {
            // Multiplication binds before XOR, so the seed is the UUID's low bits XOR (date hash ×
            // 31). The same player on the same day gets the same seed. Given the same keuze list,
            // that yields the same three ids.
            RandomSource r = RandomSource.create(
                    p.getUUID().getLeastSignificantBits() ^ dag.hashCode() * 31L);
            java.util.List<Premie> k = keuze(Spelers.level(p));
            java.util.List<String> ids = new java.util.ArrayList<>();
            // Each pick is removed from k so no bounty repeats within a day. If fewer than three
            // candidates exist, the day simply has fewer bounties.
            while (ids.size() < PER_DAG && !k.isEmpty()) {
                ids.add(k.remove(r.nextInt(k.size())).id());
            }
            t.putString("premieDag", dag);
            t.putString("premies", String.join(",", ids));
            // Progress, claims and the swap flag reset daily. weekN is left alone here and only
            // resets below.
            t.putString("voortgang", "0,0,0");
            t.putString("geclaimd", "0,0,0");
            t.putBoolean("geruild", false);
        }
        String week = Z3Data.week();
        // This week check runs on its own, so a week change is noticed even on a day when the
        // bounties were already rolled.
        if (!week.equals(t.getStringOr("premieWeek", ""))) {
            t.putString("premieWeek", week);
            t.putInt("weekN", 0);
            t.putBoolean("weekKist", false);
        }
        // The tag is returned as-is. claim, ruil and voortgang write their changes straight into
        // it.
        return t;
    }

    public static java.util.List<String> ids(ServerPlayer p) {
        String s = vandaag(p).getStringOr("premies", "");
        // An empty string would split into one empty id, so it maps to an empty list instead.
        // List.of is immutable, which is why ruil copies it.
        return s.isEmpty() ? java.util.List.of() : java.util.List.of(s.split(","));
    }

    static int[] getallen(CompoundTag t, String k) {
        int[] a = new int[PER_DAG];
        // Missing or malformed entries become 0 and extra entries are ignored. For example, "5,x"
        // gives [5, 0, 0].
        String[] s = t.getStringOr(k, "0,0,0").split(",");
        for (int i = 0; i < PER_DAG && i < s.length; i++) {
            try { a[i] = Integer.parseInt(s[i].trim()); } catch (NumberFormatException e) { a[i] = 0; }
        }
        return a;
    }

    static void zet(CompoundTag t, String k, int[] a) {
        StringBuilder b = new StringBuilder();
        // This is the inverse of getallen: [5, 0, 2] becomes "5,0,2".
        for (int i = 0; i < a.length; i++) b.append(i == 0 ? "" : ",").append(a[i]);
        t.putString(k, b.toString());
    }

    public static int voortgang(ServerPlayer p, int slot) {
        // slot must lie in 0..PER_DAG-1, or the array access throws.
        return getallen(vandaag(p), "voortgang")[slot];
    }

    public static boolean geclaimd(ServerPlayer p, int slot) {
        return getallen(vandaag(p), "geclaimd")[slot] != 0;
    }

    /** Is de premie in dit slot voltooid (claimbaar)? */
    public static boolean klaar(ServerPlayer p, int slot) {
        java.util.List<String> ids = ids(p);
        // A slot beyond today's list, or an id missing from POOL, counts as not ready.
        Premie x = slot < ids.size() ? POOL.get(ids.get(slot)) : null;
        return x != null && voortgang(p, slot) >= x.aantal();
    }

    /**
     * Telt {@code n} op bij de dagpremies waarvan het doel aan {@code pas} voldoet;
     * bij voltooiing volgen een melding en een bel.
     */
    static void voortgang(ServerPlayer p, java.util.function.Predicate<String> pas, int n) {
        // Players below level 40 earn no progress at all, not even stored progress.
        if (Spelers.level(p) < MIN_LEVEL || n <= 0) return;
        CompoundTag t = vandaag(p);
        java.util.List<String> ids = ids(p);
        int[] v = getallen(t, "voortgang");
        boolean veranderd = false;
        for (int i = 0; i < ids.size(); i++) {
            Premie x = POOL.get(ids.get(i));
            // Finished slots are skipped, so the completion message and bell fire only once per
            // bounty.
            if (x == null || v[i] >= x.aantal() || !pas.test(x.doel())) continue;
            // Progress is clamped at the target. With aantal 600, current 550 and n 80, the result
            // is 600, not 630.
            v[i] = Math.min(x.aantal(), v[i] + n);
            veranderd = true;
            if (v[i] >= x.aantal()) {
                p.sendSystemMessage(Component
                        .translatable("vadsrijk.z3.systemen.premie.klaar",
                                Component.translatable(x.naamKey(), x.aantal()))
                        .withStyle(ChatFormatting.GOLD));
                p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.PLAYERS, 0.8F, 1.4F);
            }
        }
        // The tag is rewritten only if some slot actually moved.
        if (veranderd) zet(t, "voortgang", v);
    }

    /** Past het gebied in de lijst? {@code *} staat voor elk zone-3-gebied. */
    static boolean gebiedPast(String lijst, @Nullable String gebied) {
        // "*" matches any area id starting with "z3_". Otherwise the list is split on a literal
        // "|" (escaped, because split takes a regex). A null area never matches.
        if (lijst.equals("*")) return gebied != null && gebied.startsWith("z3_");
        return gebied != null && java.util.Arrays.asList(lijst.split("\\|")).contains(gebied);
    }

    /** Telt dood-/elite-/baas-voortgang voor de helpers die de mob versloegen. */
    static void verslagen(Haken.Verslagen v) {
        VadsrijkMob m = v.mob();
        // Mobs outside zone 3 give no progress, even if the area lookup would succeed.
        if (!Z3Lagen.inZone3(m.getX(), m.getZ())) return;
        Gebieden.Gebied g = Gebieden.op(m.getX(), m.getY(), m.getZ());
        String gebied = g == null ? null : g.id();
        boolean baas = m instanceof VadsrijkBaas;
        for (ServerPlayer p : v.helpers()) {
            voortgang(p, doel -> {
                // A boss kill counts only towards baas goals, never towards dood. A normal kill
                // counts for dood goals. An elite kill counts for both dood and elite goals, since
                // each goal has only one prefix.
                if (baas) return doel.startsWith("baas:") && gebiedPast(doel.substring(5), gebied);
                if (doel.startsWith("dood:")) return gebiedPast(doel.substring(5), gebied);
                if (m.elite() && doel.startsWith("elite:")) return gebiedPast(doel.substring(6), gebied);
                return false;
            }, 1);
        }
    }

    /** Telt afgelegde blokken voor de rit-premies. */
    static void rit(ServerPlayer p, int blokken) {
        // The whole block count goes into one call, so a single long ride can finish rit_kort
        // (600) at once.
        voortgang(p, doel -> "rit".equals(doel), blokken);
    }

    /** Telt één wind voor de wind-premies. */
    static void wind(ServerPlayer p) {
        voortgang(p, doel -> "wind".equals(doel), 1);
    }

    // --- claimen --------------------------------------------------------

    /** De server-kant van het claimen. @return de melding-sleutel. */
    public static String claim(ServerPlayer p, int slot) {
        // The checks run in order: level, slot range, unknown or already claimed, then progress.
        // Each failure returns its own message key.
        if (Spelers.level(p) < MIN_LEVEL) return "vadsrijk.z3.systemen.premie.te_laag";
        CompoundTag t = vandaag(p);
        java.util.List<String> ids = ids(p);
        if (slot < 0 || slot >= ids.size()) return "vadsrijk.z3.systemen.premie.weg";
        Premie x = POOL.get(ids.get(slot));
        int[] c = getallen(t, "geclaimd");
        if (x == null || c[slot] != 0) return "vadsrijk.z3.systemen.premie.al";
        int[] v = getallen(t, "voortgang");
        if (v[slot] < x.aantal()) return "vadsrijk.z3.systemen.premie.nog_niet";
        // The slot is marked claimed before any reward is given. A second claim then stops at the
        // "al" check.
        c[slot] = 1;
        zet(t, "geclaimd", c);

        int lv = Spelers.level(p);
        Spelers.geefXpDoel(p, Z3Xp.premie(lv), "premie", ZonePoort.zoneTop(3));
        // Coins grow with level: at level 45 that is 150 + 8 × 45 = 510.
        Spelers.geefMunten(p, 150L + 8L * lv);
        Z3Data.geefPenningen(p, x.baas() ? PENNINGEN_BAAS : PENNINGEN);
        // De weekkist — eenmaal per week.
        int week = t.getIntOr("weekN", 0) + 1;
        t.putInt("weekN", week);
        if (week >= WEEKDOEL && !t.getBooleanOr("weekKist", false)) {
            t.putBoolean("weekKist", true);
            nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil.geefOfBewaar(p,
                    new ItemStack(Z3Spul.PREMIEKIST.get()));
            p.sendSystemMessage(Component.translatable("vadsrijk.z3.systemen.premie.weekkist")
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
        }

        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7F, 1.3F);
        Spelers.sync(p);
        return "vadsrijk.z3.systemen.premie.geclaimd";
    }

    /** Ruilt één niet-geclaimde premie, eenmaal per dag. @return melding-sleutel. */
    public static String ruil(ServerPlayer p, int slot) {
        CompoundTag t = vandaag(p);
        java.util.List<String> ids = new java.util.ArrayList<>(ids(p));
        // Only one swap is allowed per day. The flag is cleared by the daily reset in vandaag.
        if (t.getBooleanOr("geruild", false)) return "vadsrijk.z3.systemen.premie.al_geruild";
        if (slot < 0 || slot >= ids.size() || getallen(t, "geclaimd")[slot] != 0) {
            return "vadsrijk.z3.systemen.premie.niet_ruilen";
        }
        java.util.List<Premie> k = keuze(Spelers.level(p));
        // Candidates exclude all of today's ids, including the one being replaced, so a swap
        // always brings a different bounty.
        k.removeIf(x -> ids.contains(x.id()));
        if (k.isEmpty()) return "vadsrijk.z3.systemen.premie.niet_ruilen";
        // This uses the player's own random source, not the date seed, so swap results do not
        // repeat the way the daily roll does.
        ids.set(slot, k.get(p.getRandom().nextInt(k.size())).id());

        int[] v = getallen(t, "voortgang");
        // Progress on the swapped slot starts at 0. Its claimed flag is already 0, since claimed
        // slots are refused above.
        v[slot] = 0;
        zet(t, "voortgang", v);
        t.putString("premies", String.join(",", ids));
        t.putBoolean("geruild", true);
        return "vadsrijk.z3.systemen.premie.geruild";
    }

    // --- de weekkist -----------------------------------------------------

    /** Opent de weekkist: een zone-3-wapen, een kristal en een veer. */
    public static void openKist(ServerPlayer p) {
        RandomSource r = p.getRandom();
        // Een zone-3-wapen, episch (70%) of legendarisch.
        String w = Z3Wapens.ALLE.get(r.nextInt(Z3Wapens.ALLE.size()));
        // If no base type is found for the weapon, no weapon is given. The crystal and the feather
        // below are still handed out.
        var bt = nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisTypes.van(w);
        if (bt != null) {
            nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid z =
                    r.nextDouble() < 0.7D ? nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.EPISCH
                            : nl.qualero.guhs.feature.vadsrijk.kern.loot.Zeldzaamheid.LEGENDARISCH;
            nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil.geefOfBewaar(p,
                    nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.stack(
                            nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen.rol(bt,
                                    Math.max(30, Spelers.level(p)), z, r)));
        }
        nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil.geefOfBewaar(p,
                nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen.stack(
                        Z3Kristallen.SOORTEN.get(r.nextInt(Z3Kristallen.SOORTEN.size())), 1, 1));
        GoudenVeren.geef(p, 1);
        p.level().playSound(null, p.blockPosition(),
                net.minecraft.sounds.SoundEvents.CHEST_OPEN,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    // --- de winkel (penningen in nuttig spul) ---------------------------

    /** Een winkelwaar: id, prijs in penningen en het item. */
    public record Waar(String id, int prijs, java.util.function.Supplier<ItemStack> item) {
        /**
         * The shop view in Premiebord sends this key to the client as the display name.
         */
        public String naamKey() { return "vadsrijk.z3.systemen.winkel." + id; }
    }

    /**
     * De penningenwinkel. Een aanpasbare lijst, zodat andere delen waren kunnen
     * toevoegen via {@link #voegWaarToe(Waar)}.
     */
    public static final java.util.List<Waar> WINKEL = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Voegt een waar toe; een bestaande waar met hetzelfde id wordt vervangen. */
    public static void voegWaarToe(Waar w) {
        // A replaced ware is removed and appended, so it moves to the end of the list.
        // Premiebord.data rebuilds the item indices on every screen, so those indices remain
        // consistent.
        WINKEL.removeIf(x -> x.id().equals(w.id()));
        WINKEL.add(w);
    }

    static {
        // This block runs after WINKEL is initialised, because static initialisers run in textual
        // order and the field is declared above it.
        WINKEL.add(new Waar("vahoegzegel", 30, () -> new ItemStack(Z3Spul.VAHOEGZEGEL.get())));
        for (String s : Z3Kristallen.SOORTEN) {
            final String sn = s;
            // sn is copied so each supplier captures its own kind. The supplier builds a new stack
            // on every call, for every purchase and every screen build.
            WINKEL.add(new Waar("kristal_" + sn, 12, () -> Kristallen.stack(sn, 0, 1)));
        }
        WINKEL.add(new Waar("kristal_geslepen", 35,
                () -> Kristallen.stack(Z3Kristallen.SOORTEN.get((int) (Math.random() * 4)), 1, 1)));
        WINKEL.add(new Waar("herrolknabbel", 15,
                () -> new ItemStack(nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul.HERROLKNABBEL.get())));
    }

    /** Koopt een waar voor penningen. @return de melding-sleutel. */
    public static String koop(ServerPlayer p, String id) {
        // This is a linear search and the first matching id wins. Because voegWaarToe keeps ids
        // unique, at most one ware matches.
        for (Waar w : WINKEL) {
            if (!w.id().equals(id)) continue;
            // If the penningen cannot be taken, nothing is given and the method returns without
            // playing a sound.
            if (!Z3Data.neemPenningen(p, w.prijs())) {
                return "vadsrijk.z3.systemen.winkel.te_weinig";
            }
            nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil.geefOfBewaar(p, w.item().get());
            p.level().playSound(null, p.blockPosition(),
                    net.minecraft.sounds.SoundEvents.VILLAGER_YES,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.4F);
            return "vadsrijk.z3.systemen.winkel.gekocht";
        }
        // An unknown id reuses the bounty module's "weg" message key.
        return "vadsrijk.z3.systemen.premie.weg";
    }
}
