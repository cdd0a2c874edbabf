package nl.qualero.guhs.feature.vadsrijk.gilden;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import nl.qualero.guhs.feature.vadsrijk.ambacht.Ambacht;
import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtData;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;

/**
 * De ladder van een gilde: gilde-XP, levels, perks, weektaken en rust.
 */
public final class BondXp {
    /** Hoogste gildelevel. */
    public static final int MAX = 10;

    /** Totale XP die nodig is voor level i + 1. */
    public static final long[] DREMPELS = {0L, 1_000L, 3_000L, 6_000L, 10_000L, 16_000L, 24_000L, 35_000L, 50_000L, 70_000L};

    /** Dagelijks plafond per lid aan gilde-XP. */
    public static final long DAG_CAP = 600L;
    /** Hoeveel ambacht-XP één gilde-XP oplevert. */
    public static final long AMBACHT_PER = 50L;
    /** De gilde-XP voor een voltooide weektaak. */
    public static final long TAAK_XP = 400L;
    /** Wat een voltooide taak in de kas legt. */
    public static final long TAAK_KAS = 1_000L;
    /** Extra gilde-XP als alle drie weektaken voltooid zijn. */
    public static final long WEEK_BONUS = 500L;

    /** Tijdsbron in ms; vervangbaar. */
    public static volatile java.util.function.LongSupplier KLOK = System::currentTimeMillis;

    private BondXp() {
    }

    /** Het level bij een XP-stand. */
    public static int levelVan(long xp) {
        int level = 1;
        // DREMPELS[i] is the total for level i+1. For example, 3_000 XP gives level 3, 70_000 XP
        // gives level 10, and negative XP stays at 1.
        for (int i = 1; i < DREMPELS.length; i++) if (xp >= DREMPELS[i]) level = i + 1;
        return level;
    }

    /** Wat de volgende drempel nog kost aan XP — 0 als je al op de top staat. */
    public static long nogNodig(long xp) {
        int level = levelVan(xp);
        // DREMPELS[level] is the threshold of the next level; for example, 2_500 XP needs 500
        // more. The MAX check keeps the index within the 10 entries.
        return level >= MAX ? 0L : DREMPELS[level] - xp;
    }

    // ── de ladder, trede voor trede ──────────────────────────────────────────────

    /** Hoeveel kluis-tabbladen dit level ontgrendelt. */
    public static int bankTabs(int level) {
        // One tab, plus one each at levels 3, 5, 7 and 9, so level 9 and up have 5.
        return 1 + (level >= 3 ? 1 : 0) + (level >= 5 ? 1 : 0) + (level >= 7 ? 1 : 0) + (level >= 9 ? 1 : 0);
    }

    /** Korting op wat een reis kost — nooit meer dan 15%. */
    public static double reisKorting(int level) {
        return level >= 8 ? 0.15 : level >= 6 ? 0.10 : level >= 4 ? 0.05 : 0.0;
    }

    /** Wachttijd in minuten tussen twee teleports. */
    public static int tpMinuten(int level) {
        return level >= 10 ? 5 : level >= 7 ? 10 : level >= 5 ? 15 : 30;
    }

    /** Rust per offline uur, als fractie van de XP-beloning van het spelerlevel. */
    public static double rustFactor(int level) {
        return level >= 6 ? 0.04 : level >= 2 ? 0.02 : 0.0;
    }

    /** Het plafond aan rust, als fractie van de XP-beloning van het spelerlevel. */
    public static double rustMax(int level) {
        return level >= 6 ? 1.0 : 0.5;
    }

    // ── publieke perk-lijst ──────────────────────────────────────────────────────

    /** Eén trede, klaar om te tonen. */
    public record Perk(int level, String key, Object... args) {
    }

    public static List<Perk> perks() {
        return List.of(
                new Perk(1, "vadsrijk.gilden.perk.basis"),
                new Perk(2, "vadsrijk.gilden.perk.rust", 50),
                new Perk(3, "vadsrijk.gilden.perk.bank", 2),
                new Perk(4, "vadsrijk.gilden.perk.reis", 5),
                new Perk(5, "vadsrijk.gilden.perk.tp", 15),
                new Perk(5, "vadsrijk.gilden.perk.bank", 3),
                new Perk(6, "vadsrijk.gilden.perk.rust2"),
                new Perk(6, "vadsrijk.gilden.perk.reis", 10),
                new Perk(7, "vadsrijk.gilden.perk.tp", 10),
                new Perk(7, "vadsrijk.gilden.perk.bank", 4),
                new Perk(8, "vadsrijk.gilden.perk.reis", 15),
                new Perk(9, "vadsrijk.gilden.perk.bank", 5),
                new Perk(10, "vadsrijk.gilden.perk.tp", 5),
                new Perk(10, "vadsrijk.gilden.perk.goud"));
    }

    // ── het plafond tikken ───────────────────────────────────────────────────────

    /** Het dagnummer van een moment; de dag wisselt om 06:00 UTC. */
    static long dag(long milli) {
        // Adding 18 h moves 06:00 UTC to the next midnight, so 05:59 still counts as the old day
        // and 06:00 as the new one.
        return Math.floorDiv(milli + 64_800_000L, 86_400_000L);
    }

    /**
     * Geef een lid gilde-XP, binnen het dagplafond.
     *
     * Het plafond **knijpt**, het **weigert** niet: je krijgt de rest van wat er nog in zat.
     *
     * @param bron de herkomst van de XP
     */
    public static long geef(MinecraftServer server, Bond bond, String sleutel, long capita, String bron) {
        Bond.Lid lid = bond.lid(sleutel);
        if (lid == null || capita <= 0L) return 0L;
        long nu = KLOK.getAsLong(), dag = dag(nu);
        // The daily count resets lazily, on the first XP of a new day, for each member separately.
        if (lid.dag != dag) {
            lid.dag = dag;
            lid.dagXp = 0L;
        }
        // Clamps rather than refuses; for example, with 500 already today and 300 offered, only
        // 100 is given.
        long mag = Math.max(0L, Math.min(capita, DAG_CAP - lid.dagXp));
        if (mag <= 0L) return 0L;
        lid.dagXp += mag;
        lid.bijdrage += mag;
        // een rekruut wordt vanzelf lid na 200 bijgedragen XP
        if (lid.rang == Rang.REKRUUT && lid.bijdrage >= 200L) {
            lid.rang = Rang.LID;
            BondChat.meld(server, bond, Component.translatable("vadsrijk.gilden.auto_lid",
                    lid.naam).withStyle(ChatFormatting.AQUA));
        }
        bijXp(server, bond, mag);
        return mag;
    }

    /** Telt XP bij het gilde op (nooit onder 0) en meldt een level-up. */
    public static void bijXp(MinecraftServer server, Bond bond, long bedrag) {
        int was = bond.level();
        // The total never drops below 0, so negative amounts can lower it but not push it past
        // zero.
        bond.xp = Math.max(0L, bond.xp + bedrag);
        int wordt = bond.level();
        Bonden.get(server).setDirty();
        // Announces only a rise; falling back a level is saved without a message.
        if (wordt > was) {
            BondChat.meld(server, bond, Component.translatable("vadsrijk.gilden.level_op",
                    bond.naam, wordt).withStyle(ChatFormatting.GOLD));
            for (ServerPlayer lid : BondChat.online(server, bond))
                lid.level().playSound(null, lid.blockPosition(),
                        SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.7f, 1.2f);
            // tags opnieuw opbouwen en versturen
            BondTags.ververs(server);
        }
    }

    // ── een XP-bron die bestaat ──────────────────────────────────────────────────

    /**
     * Eén plek waar een speler-actie gilde-XP en taakvoortgang oplevert.
     */
    public static void deed(ServerPlayer player, String taak, long aantal, long xp) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return;
        Bond bond = Bonden.van(player);
        if (bond == null) return;
        Bond.Lid lid = bond.lid(Bonden.sleutel(player));
        if (lid != null) lid.gezien = KLOK.getAsLong();              // laatst gezien
        // With no matching member, geef returns 0 and still only the task progress counts.
        if (xp > 0L) geef(server, bond, Bonden.sleutel(player), xp, taak);
        if (taak != null && aantal > 0L) voortgang(server, bond, taak, aantal);
    }

    // ── de week ──────────────────────────────────────────────────────────────────

    /** Nederlandse tijd — de gildeweek volgt de lokale klok. */
    private static final java.time.ZoneId AMS = java.time.ZoneId.of("Europe/Amsterdam");

    /** Een weektaak met een doel dat meegroeit met het aantal leden. */
    public record Taak(String id, long basis, long perLid, long cap) {
        /** Het doel, opgeschroefd met wie het gilde maakt. Voor 3 leden precies het basisdoel. */
        public long doel(int leden) {
            // For example, "opgevrolijkt" with 8 members gives 300 + 60 * 5 = 600; with 28 members
            // it is capped at 1_500. Three or fewer members get the base goal.
            return Math.min(cap, basis + perLid * Math.max(0, leden - 3));
        }
    }

    public static final List<Taak> TAKEN = List.of(
            new Taak("opgevrolijkt",   300L,  60L, 1_500L),
            new Taak("bazen",            5L,   1L,    20L),
            new Taak("quests",          15L,   3L,    60L),
            new Taak("ambacht",      5_000L, 1_000L, 25_000L),
            new Taak("levels",          10L,   2L,    40L));

    /**
     * Het weeknummer bij een moment in Europe/Amsterdam; de week rolt op maandag 06:00 lokale tijd.
     */
    public static long weekId(long nu) {
        java.time.ZonedDateTime lokaal = Instant.ofEpochMilli(nu).atZone(AMS);
        java.time.ZonedDateTime view = lokaal
                .with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
                .truncatedTo(java.time.temporal.ChronoUnit.DAYS).plusHours(6);           // maandag 06:00
        // Moments from Monday 00:00 to 06:00 still belong to the previous week.
        if (lokaal.isBefore(view)) view = view.minusWeeks(1L);                           // nog voor deze week z'n rol
        // view is always a Monday 06:00, so every moment in one week divides to the same number.
        return Math.floorDiv(view.toEpochSecond() + 4 * 86_400L, 604_800L);             // 1970-01-01 was een donderdag
    }

    /**
     * Zorgt dat het gilde de taken van de huidige week heeft; bij een nieuwe week worden drie
     * taken uitgeloot en de voortgang gewist.
     */
    public static void week(Bond bond) {
        long nr = weekId(KLOK.getAsLong());
        // A list without exactly 3 tasks is rerolled even within the same week.
        if (bond.week == nr && bond.taken.size() == 3) return;
        bond.week = nr;
        bond.taken.clear();
        List<Taak> potje = new ArrayList<>(TAKEN);
        long zaad = nr * 31L + bond.id * 7_919L;                   // deterministisch per week en gilde
        for (int i = 0; i < 3; i++) {
            // Drawing without replacement gives 3 different tasks out of 5; floorMod keeps the
            // index non-negative even if the seed overflows.
            int k = (int) Math.floorMod(zaad + i * 104_729L, (long) potje.size());
            bond.taken.add(potje.remove(k).id());
        }
        for (int i = 0; i < 3; i++) {
            // Assumes voortgang and taakKlaar hold at least 3 entries; progress is wiped only on a
            // reroll.
            bond.voortgang[i] = 0L;
            bond.taakKlaar[i] = false;
        }
    }

    @Nullable
    public static Taak taak(String id) {
        for (Taak t : TAKEN) if (t.id().equals(id)) return t;
        return null;
    }

    /** Een actie telt alleen als die taak deze week is uitgeloot. */
    static void voortgang(MinecraftServer server, Bond bond, String taak, long aantal) {
        week(bond);
        for (int i = 0; i < bond.taken.size(); i++) {
            // A finished task is skipped, so its payout can never happen twice.
            if (!bond.taken.get(i).equals(taak) || bond.taakKlaar[i]) continue;
            Taak def = taak(taak);
            // A task id missing from TAKEN gets an unreachable goal, so it never completes.
            long doel = def == null ? Long.MAX_VALUE : def.doel(bond.leden.size());
            // Progress stops at the goal; for example, 4 + 3 against a goal of 5 stores 5.
            bond.voortgang[i] = Math.min(doel, bond.voortgang[i] + aantal);
            if (bond.voortgang[i] < doel) continue;
            bond.taakKlaar[i] = true;
            bond.kas += TAAK_KAS;
            BondChat.meld(server, bond, Component.translatable("vadsrijk.gilden.taak.klaar",
                            Component.translatable("vadsrijk.gilden.taak." + taak), TAAK_XP,
                            Spelers.munten(TAAK_KAS))
                    .withStyle(ChatFormatting.GOLD));
            bijXp(server, bond, TAAK_XP);
            // True only in the step that finishes the third task, so the bonus is paid once per
            // week.
            if (bond.taakKlaar[0] && bond.taakKlaar[1] && bond.taakKlaar[2]) {
                BondChat.meld(server, bond, Component.translatable("vadsrijk.gilden.taak.alle", WEEK_BONUS)
                        .withStyle(ChatFormatting.GOLD));
                bijXp(server, bond, WEEK_BONUS);
            }
        }
        Bonden.get(server).setDirty();
    }

    // ── rust: je voortgang wacht ─────────────────────────────────────────────────

    /** De gilde-gegevens die op de speler worden bewaard. */
    static CompoundTag tag(ServerPlayer player) {
        return Spelers.data(player).extra("gilden");
    }

    /** Hoeveel rust de speler draagt. */
    public static long rust(ServerPlayer player) {
        return tag(player).getLongOr("rust", 0L);
    }

    static void ingelogd(ServerPlayer player) {
        CompoundTag tag = tag(player);
        long uit = tag.getLongOr("uit", 0L);
        // Cleared right away, so a second login without a logout adds no rest again.
        tag.putLong("uit", 0L);
        LAATST.remove(player.getUUID());                 // een nieuwe sessie begint op dit punt
        Bond bond = Bonden.van(player);
        if (bond == null || uit <= 0L) return;
        double factor = rustFactor(bond.level());
        if (factor <= 0.0) return;                       // dit gildelevel levert nog geen rust op
        // Offline time counts for at most 72 hours.
        double uren = Math.min(72.0, (KLOK.getAsLong() - uit) / 3_600_000.0);
        long perLvl = Levels.beloningXpGeneriek(Math.max(1, Spelers.data(player).level()));
        long max = Math.round(perLvl * rustMax(bond.level()));
        // For example, with perLvl 1_000, factor 0.02 and 10 hours, 200 is added, capped at 500
        // below gilde level 6.
        long nu = Math.min(max, rust(player) + Math.round(perLvl * factor * uren));
        // Only growth is saved, which also covers a clock that moved backwards.
        if (nu <= rust(player)) return;
        tag.putLong("rust", nu);
        Spelers.opgeslagen(player);
        player.sendSystemMessage(Component.translatable("vadsrijk.gilden.rust.vol", nu)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    static void uitgelogd(ServerPlayer player) {
        tag(player).putLong("uit", KLOK.getAsLong());
    }

    /** XP-factor: 1,5 zolang de speler rust heeft. */
    static double factor(ServerPlayer player) {
        return rust(player) > 0L ? 1.5 : 1.0;
    }

    // ── ambacht, meegeteld ───────────────────────────────────────────────────────

    /** Per speler: laatste generieke XP, ambacht-XP, karakterslot en het restant ambacht-XP. */
    private static final java.util.Map<UUID, long[]> LAATST = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Vergelijkt de XP met de vorige tel: nieuwe speler-XP verbruikt rust, nieuwe ambacht-XP
     * levert gilde-XP en taakvoortgang op.
     */
    static void tik(ServerPlayer player) {
        SpelerData data = Spelers.data(player);
        long ambacht = 0L;
        for (Ambacht a : Ambacht.values()) ambacht += AmbachtData.xp(player, a);
        long[] laatst = LAATST.get(player.getUUID());
        if (laatst == null || laatst[2] != Karakter.slot(player)) {
            // Layout: [generic XP, ambacht XP total, character slot, ambacht remainder]. A new
            // baseline keeps another character's XP from counting.
            LAATST.put(player.getUUID(), new long[] {data.generiekXp, ambacht, Karakter.slot(player), 0L});
            return;                                      // eerste tel of ander karakter — niets om mee te rekenen
        }
        long spelerDeel = data.generiekXp - laatst[0], ambachtDeel = ambacht - laatst[1];
        laatst[0] = data.generiekXp;
        laatst[1] = ambacht;
        if (spelerDeel > 0L && rust(player) > 0L) {
            // New player XP uses up a third of its amount as rest, at least 1; for example, 10 XP
            // costs 3.
            long rust = Math.max(1L, spelerDeel / 3L);
            tag(player).putLong("rust", Math.max(0L, rust(player) - rust));
        }
        if (ambachtDeel <= 0L) return;
        // het restant onder AMBACHT_PER blijft bewaard voor de volgende tel
        laatst[3] += ambachtDeel;
        // For example, a remainder of 30 plus 45 new gives 75: 1 gilde XP, with 25 kept.
        long x = laatst[3] / AMBACHT_PER;
        if (x > 0L) laatst[3] -= x * AMBACHT_PER;
        // Called even when x is 0, so task progress counts every bit of ambacht XP.
        deed(player, "ambacht", ambachtDeel, x);
    }

    /** Vergeet de tellerstand van een speler. */
    static void vergeet(UUID id) { LAATST.remove(id); }
}
