package nl.qualero.guhs.feature.vadsrijk.kern;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongBiFunction;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import nl.qualero.guhs.feature.vadsrijk.kern.klasse.BoomKnoop;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.BasisType;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Rollen;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Slot;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.kern.Z8SpelKern;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoort;

import org.slf4j.Logger;

public final class Spelers {
    private Spelers() {}

    public static SpelerData data(Player p) {
        return p.getData(KernRegistry.SPELER);
    }

    // --- Titel -------------------------------------------------------------------
    /** Bronnen voor de dynamische titel (eerste die een waarde geeft wint); anders de klasse-titel. */
    public static final List<Function<ServerPlayer, String>> TITEL_BRON = new CopyOnWriteArrayList<>();
    /** De titel-key van deze speler: uit een titelbron, anders die van de klasse. */
    public static String titelKey(ServerPlayer p) {
        // The first source that returns non-null wins. The copy-on-write list allows adding
        // sources while titles are being read.
        for (Function<ServerPlayer, String> f : TITEL_BRON) {
            String t = f.apply(p);
            if (t != null) return t;
        }
        // Klasse-titel: aan de hand van de gekozen klasse en zijn level.
        return klasse(p).titelKey(klasseLevel(p));
    }

    /** Na het opslaan van de spelerstatus: HUD opnieuw versturen. */
    public static void opgeslagen(ServerPlayer p) { sync(p); }

    public static Klasse klasse(Player p) {
        return Klassen.ofRidder(data(p).klasse);
    }

    public static int level(Player p) {
        return data(p).level();
    }

    public static int level(Player p, String klasse) {
        return data(p).level(klasse);
    }

    /** Level van de gekozen klasse. */
    public static int klasseLevel(Player p) {
        return data(p).klasseLevel();
    }

    /** ID van de klasse die bij een wapen hoort: de eigen klasse van het type, anders afgeleid van de schadesoort. */
    @Nullable
    public static String wapenKlasse(@Nullable BasisType t) {
        if (t == null || t.slot() != Slot.WAPEN) return null;
        // The type's own class only counts if it is registered. Otherwise the damage kind decides.
        if (t.klasse() != null && Klassen.van(t.klasse()) != null) return t.klasse();
        return switch (Aanvalstempo.schadeSoort(t)) {
            case AFSTAND -> "pluisjager";
            case MAGIE   -> "vadsmagier";
            default      -> "knuffelridder";
        };
    }

    /** Het wapen in de hoofdhand, ongeacht of het gebruikt mag worden, of null. */
    @Nullable
    public static Uitrusting wapenInHand(Player p) {
        Uitrusting u = Rollen.van(p.getMainHandItem());
        // Only weapons count. Armour or jewellery in the main hand returns null.
        return u != null && u.basisType() != null && u.basisType().slot() == Slot.WAPEN ? u : null;
    }

    /** Mag dit wapen nu? Het wapen-level mag dat van de bijbehorende klasse niet overstijgen. */
    public static boolean magWapen(Player p, Uitrusting u) {
        String k = wapenKlasse(u.basisType());
        // A weapon with no class is always allowed.
        return k == null || u.level() <= level(p, k);
    }

    /** Het werkzame wapen: het uitgeruste en toegestane, of null (vuist). */
    @Nullable
    public static Uitrusting wapen(Player p) {
        Uitrusting u = wapenInHand(p);
        return u != null && magWapen(p, u) ? u : null;
    }

    /** De wapen-klasse van het werkzame wapen; null bij vuist. */
    @Nullable
    public static String actieveWapenKlasse(Player p) {
        Uitrusting u = wapen(p);
        return u == null ? null : wapenKlasse(u.basisType());
    }

    /** Luisteraars voor een klassewissel (speler, oude klasse, nieuwe klasse). */
    public static final List<KlasseWissel> KLASSE_GEWISSELD = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface KlasseWissel { void accept(ServerPlayer speler, String van, String naar); }

    private static final Map<UUID, Long> MELDING = new ConcurrentHashMap<>();

    /**
     * Poort voor elke melee-aanval: met een wapen boven je klasse-level komt er geen klap,
     * met een melding die hooguit eens per 40 ticks verschijnt.
     * @return mag de aanval doorgaan?
     */
    public static boolean voorAanval(ServerPlayer p) {
        // This comes before the fist check, so during a Z8 game even an attack with the fist is
        // blocked.
        if (Z8SpelKern.bezig(p)) return false; // tijdens een Z8-spel geen aanvallen
        Uitrusting u = wapenInHand(p);
        if (u == null) return true;            // vuist: altijd toegestaan
        String k = wapenKlasse(u.basisType());
        if (!magWapen(p, u)) {
            long nu = p.level().getGameTime();
            // The map holds the earliest tick after which the next message may show. The refusal
            // itself happens on every attack.
            if (nu > MELDING.getOrDefault(p.getUUID(), 0L)) {
                MELDING.put(p.getUUID(), nu + 40L);
                p.sendOverlayMessage(Component.translatable("vadsrijk.kern.wapen.vereist",
                        Component.translatable(Klassen.ofRidder(k).naamKey()), u.level(), level(p, k))
                        .withStyle(ChatFormatting.RED));
                p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(),
                        SoundSource.PLAYERS, 0.4f, 0.6f);
            }
            return false;
        }
        // Het wapen in de hand bepaalt de actieve klasse.
        if (k != null && !k.equals(data(p).klasse)) wisselKlasse(p, k);
        return true;
    }

    /** Wissel naar een andere klasse. Het vads-deel (0–1) blijft behouden, geschaald naar het
     *  nieuwe maximum; de ult-lading gaat naar 0 en niet-ult vaardigheden krijgen hun cooldown. */
    public static void wisselKlasse(ServerPlayer p, String nieuw) {
        SpelerData d = data(p);
        Klasse k = Klassen.van(nieuw);
        if (k == null || nieuw.equals(d.klasse)) return;
        String oud = d.klasse;
        // The share must be taken while the old class is still set, because maxVads reads the
        // stats of the current class. Example: 30 of 60 gives 0.5; with a new maximum of 80 the
        // player gets 40.
        double deel = vads(p) / maxVads(p);
        d.klasse  = nieuw;
        // maxVads now reads the new class. The floor of 1 means a class switch can never leave the
        // player at 0 vads.
        d.vads    = Math.max(1, maxVads(p) * deel);
        // This clamps against the new class's maximum. A negative value becomes 0 here, whereas
        // energie() would reset it to the maximum.
        d.energie = Math.min(Math.max(0, d.energie), maxEnergie(p));
        d.ultLading = 0;
        long nu = p.level().getGameTime();
        for (Vaardigheid v : k.vaardigheden())
            if (!v.ult()) d.klaarOp.put(v.id(), nu + Vaardigheden.cooldown(p, v));
        p.sendOverlayMessage(Component.translatable("vadsrijk.kern.klasse.actief", Component.translatable(titelKey(p)))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        p.level().playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_GENERIC.value(),
                SoundSource.PLAYERS, 0.6f, 1.4f);
        // Listeners run after all data has been changed and before the HUD sync, so a listener
        // that changes data again still gets its change sent.
        KLASSE_GEWISSELD.forEach(h -> h.accept(p, oud, nieuw));
        sync(p);
    }

    /** Basisschade van de vuist, plus 0.5 per level. */
    public static final double VUIST = 2.0;

    /** Wapen-schade: de rol-schade van het wapen maal de klassefactor van het type. */
    public static double wapenSchade(Player p) {
        Uitrusting u = wapen(p);
        // Fist example: level 10 gives 2 + 0.5 × 10 = 7.
        return u == null ? VUIST + 0.5 * level(p)
                : Rollen.wapenSchade(u) * Aanvalstempo.klasseFactor(u.basisType());
    }

    /** Melee-schade per zwaai. */
    public static double klapSchade(Player p) {
        Uitrusting u = wapen(p);
        // Damage is scaled by the swing time of the weapon type, with null for the fist.
        return wapenSchade(p) * Aanvalstempo.seconden(u == null ? null : u.basisType());
    }

    /** Het element van het werkzame wapen (GEEN bij vuist). */
    public static Element wapenElement(Player p) {
        Uitrusting u = wapen(p);
        return u == null ? Element.GEEN : u.element();
    }

    /** Luisteraars die na de opbouw de stats nog mogen aanpassen. */
    public static final List<java.util.function.BiConsumer<ServerPlayer, Stats>> STATS_NA = new CopyOnWriteArrayList<>();

    /** Extra stat-bronnen uit andere onderdelen. */
    public static final List<java.util.function.Function<ServerPlayer, Stats>> EXTRA_STATS =
            new CopyOnWriteArrayList<>();

    public static Stats stats(Player p) {
        SpelerData d = data(p);
        Klasse k = klasse(p);
        // De basis volgt het level van de actieve klasse.
        int klv = d.level(k.id());
        int lvl = d.level(); // generiek level: bepaalt Vads en verdediging
        // s is changed by zet and plus below, so it starts from a copy and not from the class
        // basis itself.
        Stats s = k.basis(klv).kopie();
        Stats gen = k.basis(lvl);
        // Vads and defence follow the generic level, all other base stats follow the class level.
        // Example: class level 5 and generic level 30 gives damage from level 5 and vads from
        // level 30.
        s.zet(Stat.VADS, gen.get(Stat.VADS));
        s.zet(Stat.VERDEDIGING, gen.get(Stat.VERDEDIGING));
        Uitrusting w = wapen(p);
        if (w != null) s.plus(Rollen.stats(w));
        // Pantser telt alleen in de eigen slot en tot het generieke level.
        for (EquipmentSlot es : new EquipmentSlot[]{ EquipmentSlot.HEAD,
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
            ItemStack st = p.getItemBySlot(es);
            Uitrusting u = Rollen.van(st);
            // Armour is only counted in the vanilla slot of its own type and up to the generic
            // level. Higher armour can be worn but adds nothing.
            if (u == null || u.basisType() == null || u.basisType().slot().vanilla != es
                    || u.level() > lvl) continue;
            s.plus(Rollen.stats(u));
        }
        // Sieraden-slots en extra bronnen.
        if (p instanceof ServerPlayer sp) {
            for (Slot slot : Slot.SIERADEN) {
                Uitrusting u = Rollen.van(Sieraden.get(sp, slot));
                if (u == null || u.basisType() == null || !slot.past(u.basisType().slot())
                        || u.level() > lvl) continue;
                s.plus(Rollen.stats(u));
            }
            for (java.util.function.Function<ServerPlayer, Stats> f : EXTRA_STATS) {
                Stats x = f.apply(sp);
                if (x != null) s.plus(x);
            }
        }
        // De boom van de actieve klasse.
        Set<String> knopen = d.boom.getOrDefault(k.id(), Set.of());
        for (BoomKnoop b : k.boom()) {
            if (knopen.contains(b.id()) && b.bonus() != null) s.plus(b.bonus());
        }
        if (p instanceof ServerPlayer sp) {
            for (java.util.function.BiConsumer<ServerPlayer, Stats> f : STATS_NA) f.accept(sp, s);
        }
        // Rendement is applied after all bonuses and hooks but before statuses. Statuses therefore
        // scale the final values.
        Balans.pasRendementToe(s, k.basis(klv), klv);
        // Statussen.
        if (Statussen.heeft(p, Status.DUIZELIG))
            for (Stat st : Stat.values()) if (st.hoofd() && st != Stat.VADS) s.zet(st, s.get(st) * 0.75);
        if (Statussen.heeft(p, Status.SNELPOOTJES)) s.plus(Stat.LOOPSNELHEID, 25);
        if (Statussen.heeft(p, Status.PLAKKERIG)) s.plus(Stat.LOOPSNELHEID, -35);
        return s;
    }

    /** Maximum-vads nu (hp). */
    public static double maxVads(Player p) {
        // The floor of 1 keeps the divisions in wisselKlasse and laadUlt away from zero.
        return Math.max(1.0, stats(p).get(Stat.VADS));
    }

    /** Huidige vads (hp); buiten [0, max] wordt hij op het maximum gezet. */
    public static double vads(Player p) {
        SpelerData d = data(p);
        double max = maxVads(p);
        // Out of range is not clamped but reset to full. A negative value jumps to the maximum,
        // and a value above the maximum also becomes the maximum.
        if (d.vads < 0 || d.vads > max) d.vads = max;
        return d.vads;
    }

    /** Maximum-energie, afhankelijk van het klasse-level. */
    public static double maxEnergie(Player p) {
        return klasse(p).maxEnergie(klasseLevel(p));
    }

    /** Huidige energie; buiten [0, max] wordt hij op het maximum gezet. */
    public static double energie(Player p) {
        SpelerData d = data(p);
        double max = maxEnergie(p);
        if (d.energie < 0 || d.energie > max) d.energie = max;
        return d.energie;
    }

    /** Vul de ult-lading aan naar verhouding van de schade (tot 100). */
    public static void laadUlt(ServerPlayer p, double schade) {
        SpelerData d = data(p);
        if (schade > 0 && d.ultLading < 100) {
            // Damage equal to the maximum vads gives 50 charge. Example: 20 damage at a maximum of
            // 200 adds 5.
            d.ultLading = Math.min(100, d.ultLading + 50.0 * schade / maxVads(p));
        }
    }

    /** Heeft de speler deze boomknoop bij de actieve klasse? */
    public static boolean heeftKnoop(Player p, String knoop) {
        return data(p).boom.getOrDefault(klasse(p).id(), Set.of()).contains(knoop);
    }

    /** Openstaande skillpunten van deze klasse, min de kosten van gekozen knopen. */
    public static int skillpunten(Player p, String klasse) {
        Klasse k = Klassen.van(klasse);
        int besteed = 0;
        if (k != null) {
            Set<String> knopen = data(p).boom.getOrDefault(klasse, Set.of());
            for (BoomKnoop b : k.boom()) if (knopen.contains(b.id())) besteed += b.kosten();
        }
        // The result has no floor of 0 here.
        return Levels.skillpunten(level(p, klasse)) - besteed;
    }

    // --- XP ----------------------------------------------------------------------
    /** Vermenigvuldigers op de xp-stroom. */
    public static final List<ToDoubleFunction<ServerPlayer>> XP_FACTOR = new CopyOnWriteArrayList<>();
    /** Extra xp buiten de vermenigvuldigers: (speler, basis) → extra xp. */
    public static final List<ToLongBiFunction<ServerPlayer, Long>> XP_EXTRA = new CopyOnWriteArrayList<>();

    /** Per speler de bijdrage per klasse tijdens {@link #metKlasseBijdrage}; null daarbuiten. */
    @Nullable
    private static Map<UUID, Map<String, Double>> klasseBijdrage;

    /** Inhaalfactor: per level achterstand op de hoogste klasse +15%, tot 3.0×. */
    public static final double INHAAL_PER_LEVEL = 0.15;
    public static final double INHAAL_MAX = 3.0;

    /** Laat [wat] draaien terwijl xp naar de klasse met de grootste bijdrage per speler gaat. */
    public static void metKlasseBijdrage(Map<UUID, Map<String, Double>> bijdrage, Runnable wat) {
        // The previous map is saved and restored in finally. This allows nested calls, and the map
        // is also restored when [wat] throws.
        Map<UUID, Map<String, Double>> oud = klasseBijdrage;
        klasseBijdrage = bijdrage;
        try { wat.run(); } finally { klasseBijdrage = oud; }
    }

    /** De klasse die xp krijgt: die met de grootste bijdrage, anders de gekozen. */
    public static String xpKlasse(ServerPlayer p) {
        Map<String, Double> m = klasseBijdrage == null ? null : klasseBijdrage.get(p.getUUID());
        if (m != null && !m.isEmpty()) {
            String beste = null;
            // Starting at −1 means any contribution of 0 or more can win. On a tie the first entry
            // in iteration order stays. Unregistered class IDs are skipped.
            double b = -1.0;
            for (Map.Entry<String, Double> e : m.entrySet()) {
                if (e.getValue() > b && Klassen.van(e.getKey()) != null) {
                    b = e.getValue();
                    beste = e.getKey();
                }
            }
            if (beste != null) return beste;
        }
        return data(p).klasse;
    }

    public static double inhaalFactor(int hoogste, int deze) {
        // Example: highest 10 and this class 4 gives 1 + 0.15 × 6 = 1.9. From a gap of 14 on, the
        // factor is capped at 3.0.
        return Math.min(INHAAL_MAX, 1.0 + INHAAL_PER_LEVEL * Math.max(0, hoogste - deze));
    }

    public static double inhaalFactor(SpelerData d, String klasse) {
        // Starting at 1 keeps the factor at 1.0 when no class has any level yet.
        int hoogste = 1;
        for (Klasse k : Klassen.alle()) hoogste = Math.max(hoogste, d.level(k.id()));
        return inhaalFactor(hoogste, d.level(klasse));
    }

    /**
     * Geef xp: eerst de vermenigvuldigers, dan de extra's, dan de ZonePoort. De klasse-xp krijgt
     * daarbij de inhaalfactor.
     * @return de toegekende generieke xp.
     */
    public static long geefXp(ServerPlayer p, long basis, String bron) {
        return geefXp(p, basis, bron, xpKlasse(p));
    }

    /** Zelfde, maar de klasse-xp gaat naar [klasse]; null of onbekend: alleen generieke xp. */
    public static long geefXp(ServerPlayer p, long basis, String bron, @Nullable String klasse) {
        // Zero or negative xp returns before any hook, ZonePoort or tally runs.
        if (basis <= 0) return 0;
        double m = 1.0;
        for (ToDoubleFunction<ServerPlayer> f : XP_FACTOR) m *= f.applyAsDouble(p);
        // All factors are multiplied first and rounded once. Example: 10 xp with factors 1.5 and
        // 1.5 gives 23, not 15 then 23 per step.
        basis = Math.round(basis * m);
        long wezen = basis; // xp na de vermenigvuldigers, vóór de extra's
        // Every extra is given the same wezen value, not the running total, so extras do not build
        // on each other.
        for (ToLongBiFunction<ServerPlayer, Long> f : XP_EXTRA) basis += f.applyAsLong(p, wezen);
        SpelerData d = data(p);
        int gVoor = d.level();
        // De ZonePoort knipt de klasse-xp en de generieke xp elk apart.
        long nKlasse = klasse != null && Klassen.van(klasse) != null
                ? ZonePoort.knip(p, d, Math.round(basis * inhaalFactor(d, klasse)), klasse)
                : basis;
        basis = ZonePoort.knip(p, d, basis, null);
        // Generic xp stops at the total for level 100. The same happens for class xp below.
        d.generiekXp = Math.min(Levels.totaalVoorGeneriek(100), d.generiekXp + basis);
        int gNa = d.level();
        int kVoor = 0, kNa = 0;
        if (klasse != null && Klassen.van(klasse) != null) {
            kVoor = d.level(klasse);
            d.xp.put(klasse, Math.min(Levels.totaalVoor(100), d.xp(klasse) + nKlasse));
            kNa = d.level(klasse);
        }
        // The tally records the generic xp after ZonePoort, which is also the amount returned.
        telXp(p, bron, basis);
        // A 0 means "no rise". levelOp uses this to skip effects when nothing went up.
        levelOp(p, gNa > gVoor ? gNa : 0, klasse, kNa > kVoor ? kNa : 0);
        sync(p);
        return basis;
    }

    // --- XP-rem tegen lagere doelen ---------------------------------------------------

    /** Factor per level dat het doel onder jou ligt; voorbij de lijst geldt REM_VIJAND_MIN. */
    static final double[] REM_VIJAND = { 1.0, 1.0, 1.0, 0.7, 0.45, 0.25, 0.15, 0.08 };
    public static final double REM_VIJAND_MIN = 0.05;

    /** Aantal levels verschil zonder rem. */
    public static final int REM_MARGE = 3;

    /** Rem per level voorbij de marge, tot REM_MIN. */
    public static final double REM_PER_LEVEL = 0.15;
    public static final double REM_MIN = 0.10;

    /** Minimale tijd tussen twee rem-meldingen. */
    static final long REM_MELDING_MS = 30000L;

    /** XP-factor voor een vijand op [doelLevel] volgens de REM_VIJAND-trap. */
    public static double xpRemVijand(int jouwLevel, int doelLevel) {
        int onder = jouwLevel - doelLevel;
        // One level higher than the target or more gives no brake. Examples: 0–2 levels below
        // gives 1.0, 3 gives 0.7, 7 gives 0.08, 8 or more gives REM_VIJAND_MIN.
        return onder < 0 ? 1.0 : onder < REM_VIJAND.length ? REM_VIJAND[onder] : REM_VIJAND_MIN;
    }

    /** Het level waartegen de rem meet: dat van de xp-klasse, anders het klasse-level. */
    private static int remLevelVan(ServerPlayer p) {
        String k = xpKlasse(p);
        SpelerData d = data(p);
        return k != null && Klassen.van(k) != null ? d.level(k) : d.klasseLevel();
    }

    /** XP van een vijand op [doelLevel]; 0 of lager = ongedempt. */
    public static long geefXpVijand(ServerPlayer p, long basis, String bron, int doelLevel) {
        // The same rem level is used as in xpRem, so both brakes measure against the class that
        // will receive the xp.
        return geefGeremd(p, basis, bron, doelLevel <= 0 ? 1.0 : xpRemVijand(remLevelVan(p), doelLevel));
    }

    /** Tijdstip (ms) van de laatste rem-melding per speler. */
    private static final Map<UUID, Long> REM_MELDING = new ConcurrentHashMap<>();

    /**
     * XP-factor voor een doel op [doelLevel]: 1.0 binnen de REM_MARGE, daarbuiten −REM_PER_LEVEL
     * per level, tot REM_MIN.
     */
    public static double xpRem(int jouwLevel, int doelLevel) {
        int verschil = jouwLevel - doelLevel - REM_MARGE;
        // Example: you are level 20 and the target is 12, so verschil = 5 and the factor is 1 −
        // 0.75 = 0.25. From verschil 6 on, the floor of 0.10 applies.
        return verschil <= 0 ? 1.0 : Math.max(REM_MIN, 1.0 - REM_PER_LEVEL * verschil);
    }

    /** [xpRem] gemeten aan het level van de xp-klasse. */
    public static double xpRem(ServerPlayer p, int doelLevel) {
        if (doelLevel <= 0) return 1.0; // geen doel-level: ongedempt
        return xpRem(remLevelVan(p), doelLevel);
    }

    /** XP van een doel op [doelLevel], gedempt met [xpRem]; 0 = ongedempt. */
    public static long geefXpDoel(ServerPlayer p, long basis, String bron, int doelLevel) {
        return geefGeremd(p, basis, bron, xpRem(p, doelLevel));
    }

    /** Pas factor [f] toe op [n] (minstens 1 xp), tel de rem en meld hem. */
    private static long geefGeremd(ServerPlayer p, long n, String bron, double f) {
        if (n <= 0) return 0;
        // A reduced amount never drops below 1 xp. A factor of 1.0 or higher leaves n unchanged,
        // so the brake never raises xp.
        long m = f < 1.0 ? Math.max(1, Math.round(n * f)) : n;
        long gekregen = geefXp(p, m, bron);
        // The tally keeps the amount held back before multipliers (n − m). The message shows what
        // was actually granted after all factors.
        if (f < 1.0) { telRem(p, n - m); meldRem(p, gekregen); }
        return gekregen;
    }

    /** Meld de rem hooguit eens per REM_MELDING_MS. */
    static boolean meldRem(ServerPlayer p, long gekregen) {
        if (gekregen <= 0) return false;
        long nu = System.currentTimeMillis();
        Long vorig = REM_MELDING.get(p.getUUID());
        if (vorig != null && nu - vorig < REM_MELDING_MS) return false;
        REM_MELDING.put(p.getUUID(), nu);
        p.sendOverlayMessage(Component.translatable("vadsrijk.kern.xp_rem", gekregen)
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    static void vergeetRemMelding(ServerPlayer p) { REM_MELDING.remove(p.getUUID()); }

    // --- XP-telling: per bron wat er binnenkwam, periodiek naar het log ("[Vadsrijk] xp tally").

    private static final Logger XP_LOG = LogUtils.getLogger();

    /** Per speler: bron → [xp, aantal]. */
    private static final Map<UUID, Map<String, long[]>> XP_TEL = new ConcurrentHashMap<>();

    /** Sinds wanneer (ms) er voor deze speler geteld wordt. */
    private static final Map<UUID, Long> XP_TEL_SINDS = new ConcurrentHashMap<>();

    /** Per speler de door de rem ingehouden xp: [xp, aantal]. */
    private static final Map<UUID, long[]> XP_REM_TEL = new ConcurrentHashMap<>();

    /** Na deze tijd (30 min) wordt de telling weggeschreven. */
    static final long XP_TEL_MS = 30 * 60_000L;

    /** De laatst weggeschreven telling. */
    @Nullable
    static volatile String laatsteXpTelling;

    /** Tel dit stuk xp onder zijn bron; verandert geen xp. */
    static void telXp(ServerPlayer p, String bron, long n) {
        Map<String, long[]> m = XP_TEL.computeIfAbsent(p.getUUID(), k -> new ConcurrentHashMap<>());
        // A null or empty source is counted under "?".
        long[] t = m.computeIfAbsent(bron != null && !bron.isEmpty() ? bron : "?", k -> new long[2]);
        t[0] += n;
        t[1]++;
        long nu = System.currentTimeMillis();
        // The period starts at the first tally. After XP_TEL_MS the next tally writes the line.
        // schrijfVerlopenTellingen covers players who get no more xp.
        if (nu - XP_TEL_SINDS.computeIfAbsent(p.getUUID(), k -> nu) >= XP_TEL_MS) schrijfXpTelling(p);
    }

    /** Schrijf de tellingen weg van online spelers wier periode verstreken is. */
    public static void schrijfVerlopenTellingen(MinecraftServer server) {
        long nu = System.currentTimeMillis();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Long sinds = XP_TEL_SINDS.get(p.getUUID());
            if (sinds != null && nu - sinds >= XP_TEL_MS) schrijfXpTelling(p);
        }
    }

    static void telRem(ServerPlayer p, long minder) {
        long[] t = XP_REM_TEL.computeIfAbsent(p.getUUID(), k -> new long[2]);
        t[0] += Math.max(0L, minder);
        t[1]++;
    }

    static void zetXpTellingSinds(ServerPlayer p, long ms) {
        // The start is moved back by [ms], so a period ends earlier.
        XP_TEL_SINDS.put(p.getUUID(), System.currentTimeMillis() - ms);
    }

    /** Schrijf de telling naar het log en leeg hem; geeft de regel terug, of null als er niets was. */
    @Nullable
    public static String schrijfXpTelling(ServerPlayer p) {
        // All three maps are emptied before the check, so the next tally starts a new period. When
        // there is no xp tally, the brake tally is dropped too.
        Map<String, long[]> m = XP_TEL.remove(p.getUUID());
        Long sinds = XP_TEL_SINDS.remove(p.getUUID());
        long[] rem = XP_REM_TEL.remove(p.getUUID());
        if (m == null || m.isEmpty()) return null;
        String regel = bouwXpTelling(p.getGameProfile().name(), Spelers.level(p), sinds, m, rem);
        laatsteXpTelling = regel;
        XP_LOG.info(regel);
        return regel;

    }

    static String bouwXpTelling(String naam, int lv, @Nullable Long sinds, Map<String, long[]> m, @Nullable long[] rem) {
        long tot = 0;
        for (long[] t : m.values()) tot += t[0];
        StringBuilder b = new StringBuilder("[Vadsrijk] xp tally ").append(naam).append(" lv ").append(lv)
                .append(sinds == null ? "" : String.format(Locale.ROOT, " over %.0f min", (System.currentTimeMillis() - sinds) / 60_000.0))
                .append(": total ").append(tot).append(';');
        long totaal = tot; // effectief final voor de lambda
        m.entrySet().stream()
                .sorted((x, y) -> Long.compare(y.getValue()[0], x.getValue()[0]))
                .forEach(e -> b.append(String.format(Locale.ROOT, " %s %d (%.0f%%, %dx);",
                        e.getKey(), e.getValue()[0], totaal > 0 ? 100.0 * e.getValue()[0] / totaal : 0.0, e.getValue()[1])));
        if (rem != null && rem[1] > 0) // door de rem ingehouden xp
            b.append(String.format(Locale.ROOT, " brake -%d (%dx);", rem[0], rem[1]));
        return b.toString();
    }

    public static Set<ServerPlayer> geefXpGroep(Collection<ServerPlayer> helpers, long n, String bron) {
        return geefXpGroep(helpers, n, bron, 0);
    }

    /** Geef elke helper en zijn partijleden in de buurt (48 blokken) xp, elk één keer. */
    public static Set<ServerPlayer> geefXpGroep(Collection<ServerPlayer> helpers, long n, String bron, int doelLevel) {
        Set<ServerPlayer> ontvangers = new LinkedHashSet<>();
        // The LinkedHashSet makes sure a player in several helpers' parties gets xp once, in the
        // order they were first seen.
        for (ServerPlayer h : helpers) ontvangers.addAll(Partijen.ledenInBuurt(h, 48.0));
        for (ServerPlayer l : ontvangers) geefXpVijand(l, n, bron, doelLevel);
        return ontvangers;
    }

    /** Geef [p] en zijn partijleden in de buurt (48 blokken) elk [n] xp. */
    public static void geefXpGedeeld(ServerPlayer p, long n, String bron) {
        List<ServerPlayer> leden = Partijen.ledenInBuurt(p, 48.0);
        // There is no brake and no deduplication here. Each member gets the full [n], not a share.
        for (ServerPlayer l : leden) geefXp(l, n, bron);
    }

    /** Zet het generieke level en dat van de gekozen klasse (1–100). */
    public static void zetLevel(ServerPlayer p, int level) {
        SpelerData d = data(p);
        level = Math.max(1, Math.min(100, level));
        int gVoor = d.level(), kVoor = d.klasseLevel();
        d.generiekXp = Levels.totaalVoorGeneriek(level);
        d.xp.put(d.klasse, Levels.totaalVoor(level));
        // Vads is filled after the levels are set, so it matches the new maximum even when the
        // level went down.
        d.vads = maxVads(p);
        // levelOp only fires on a rise. Lowering the level gives no effects or hooks.
        levelOp(p, d.level() > gVoor ? d.level() : 0, d.klasse, d.klasseLevel() > kVoor ? d.klasseLevel() : 0);
        sync(p);
    }

    /** Zet het generieke level (1–100); de klasse-levels blijven staan. */
    public static void zetGeneriek(ServerPlayer p, int level) {
        SpelerData d = data(p);
        int voor = d.level();
        d.generiekXp = Levels.totaalVoorGeneriek(Math.max(1, Math.min(100, level)));
        levelOp(p, d.level() > voor ? d.level() : 0, null, 0);
        sync(p);
    }

    /** Zet het level van een klasse (1–100). Het generieke level blijft staan. */
    public static void zetKlasseLevel(ServerPlayer p, String klasse, int level) {
        SpelerData d = data(p);
        int voor = d.level(klasse);
        // The class ID is not checked here.
        d.xp.put(klasse, Levels.totaalVoor(Math.max(1, Math.min(100, level))));
        levelOp(p, 0, klasse, d.level(klasse) > voor ? d.level(klasse) : 0);
        sync(p);
    }

    /** Alleen bij een echte stijging (generiek of klasse > 0): vads en energie vullen,
     *  effecten, titel, tip en de LEVEL_OP-haken. */
    private static void levelOp(ServerPlayer p, int generiek, @Nullable String klasse, int klasseLevel) {
        // Neither rose, so nothing happens, not even a refill.
        if (generiek <= 0 && klasseLevel <= 0) return;
        SpelerData d = data(p);
        d.vads = maxVads(p);
        d.energie = maxEnergie(p);
        if (p.level() instanceof ServerLevel sl) {
            // A generic rise gives more particles and a lower pitch than a class rise alone.
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, p.getX(), p.getY() + 1.0, p.getZ(), generiek > 0 ? 60 : 25, 0.6, 1.0, 0.6, 0.3);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX(), p.getY() + 2.0, p.getZ(), 40, 1.2, 0.6, 1.2, 0.05);
            sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, generiek > 0 ? 1f : 1.3f);
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1f, 0.8f);
        }
        Component naam = klasse == null ? Component.empty() : Component.translatable(Klassen.ofRidder(klasse).naamKey());
        Component onder = generiek > 0 && klasseLevel > 0
                ? Component.translatable("vadsrijk.kern.levelop.beide", generiek, naam, klasseLevel)
                : generiek > 0
                        ? Component.translatable("vadsrijk.kern.levelop.generiek", generiek)
                        : Component.translatable("vadsrijk.kern.levelop.onder", naam, klasseLevel);
        RijkScenes.titel(p, Component.translatable("vadsrijk.kern.levelop.titel").withStyle(ChatFormatting.GOLD),
                onder, 50, 0xFFD24A);
        Tips.toon(p, "vadsrijk.kern.tip.levelop");
        // Each hook is called once per kind of rise, with "generiek:" or the class ID as prefix.
        if (generiek > 0) Haken.LEVEL_OP.forEach(h -> h.accept(p, "generiek:" + generiek));
        if (klasseLevel > 0 && klasse != null) Haken.LEVEL_OP.forEach(h -> h.accept(p, klasse + ":" + klasseLevel));
    }

    // --- Munten: saldo in brons op SpelerData, synct mee met de HUD.

    /** Tel brons bij het saldo op (nooit onder 0). */
    public static void geefMunten(ServerPlayer p, long brons) {
        // The floor of 0 means a negative amount empties the balance at most.
        data(p).munten = Math.max(0, data(p).munten + brons);
        sync(p);
    }

    /** Haal munten af; false als het saldo te laag is. */
    public static boolean neemMunten(ServerPlayer p, long brons) {
        SpelerData d = data(p);
        if (d.munten < brons) return false;
        d.munten -= brons;
        sync(p);
        return true;
    }

    /** Saldo als "1g 7z 2b" (g = goud = 100z, z = zilver = 100b, b = brons). */
    public static String munten(long brons) {
        // Example: 10702 gives "1g 7z 2b". Silver is shown as soon as there is gold, so 10002
        // gives "1g 0z 2b".
        long g = brons / 10_000, z = brons / 100 % 100, b = brons % 100;
        return (g > 0 ? g + "g " : "") + (g > 0 || z > 0 ? z + "z " : "") + b + "b";
    }

    /** Stuur de HUD opnieuw, als de speler in het Vadsrijk is. */
    public static void sync(ServerPlayer p) {
        // Outside the Vadsrijk, nothing is sent.
        if (Vadsrijk.in(p)) KernPayloads.stuurHud(p);
    }
}
