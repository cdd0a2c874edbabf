package nl.qualero.guhs.feature.vadsrijk.rijdier;

import com.mojang.logging.LogUtils;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEffect;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.SpelerData;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;

/**
 * Huisdier-krachten en -levels: elk diertje heeft een rol (steuner of snuffelaar), een kracht en
 * een eigen level. Het diertje vecht niet mee; het geeft je bonussen of raapt loot op.
 * <p>
 * <b>STEUNER</b>:<br>
 * {@code klodderschild}: in gevecht onder de helft vads een tijdelijk knuffelschild.<br>
 * {@code koninklijk_kussentje}: buiten gevecht heelt hij je bij.<br>
 * {@code galmlied}: in gevecht geeft hij je energie terug.<br>
 * {@code drakenwarmte}: buiten gevecht heelt hij zacht; in gevecht onder 35% een grote heal.
 * <p>
 * <b>SNUFFELAAR</b>:<br>
 * {@code kruimeltjes_rapen}: raapt items in zijn buurt op.<br>
 * {@code scherp_oog}: snuffelt buiten gevecht de omgeving af.
 */
public final class Maatjes {

    /**
     * Maximum level.
     */
    public static final int MAX = 10;

    public static final int RUST = 5;

    /**
     * De twee huisdierrollen.
     */
    public enum Rol {
        STEUNER,
        SNUFFELAAR;

        public String naamKey() {
            return "vadsrijk.huisdier.rol." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * De kracht van een diertje: rol + effect (id → vertaalsleutels {@code kracht.<id>.*}).
     *
     * @param id     Stabiel id uit de kracht-pot.
     * @param rol    STEUNER of SNUFFELAAR.
     * @param effect Het gameplay-effect.
     */
    public record Kracht(String id, Rol rol, HuisdierEffect effect) {
        public String naamKey() {
            return "vadsrijk.huisdier.kracht." + id + ".naam";
        }

        public String tekstKey() {
            return "vadsrijk.huisdier.kracht." + id + ".tekst";
        }
    }

    /**
     * Alle krachten in de pot, keyed op id.
     */
    private static final Map<String, Kracht> KRACHTEN = new ConcurrentHashMap<>();
    /**
     * Welke kracht hoort bij welk huisdier (niet elk diertje heeft een eigen effect).
     */
    private static final Map<String, Kracht> PER_DIER = new ConcurrentHashMap<>();
    // Cooldown-/gevechtstijden — flavor, niet persistent (herstart = schoon blad).
    private static final Map<UUID, Long> GEVECHT = new ConcurrentHashMap<>();
    private static final Map<String, Long> KLAAR = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<Long>> GEMELD = new ConcurrentHashMap<>();
    /**
     * Each of these constants calls registreer while the class initialises, and static fields
     * initialise top to bottom. KRACHTEN must therefore stay declared above them, or registreer
     * would write into a map that is still null.
     */
    public static final Kracht KLODDERSCHILD = registreer(new Kracht("klodderschild", Rol.STEUNER, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // In gevecht onder de helft vads: tijdelijk een knuffelschild.
            if (inGevecht(p) && Spelers.vads(p) < Spelers.maxVads(p) * 0.5 && klaar(p, "klodderschild", 30)) {
                // The shield is 8% of max vads times sterkte; for example, 200 max vads at level
                // 10 gives 200 × 0.08 × 1.45 = 23.2.
                Statussen.geef(p, Status.KNUFFELSCHILD, 160, Spelers.maxVads(p) * 0.08 * sterkte(p), p);
                poef(p, h, ParticleTypes.ITEM_SLIME);
                melding(p, "vadsrijk.huisdier.kracht.klodderschild.doet");
            }
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            return Stats.van(Stat.ELEMENTWEERSTAND, 2.0);
        }
    }));
    public static final Kracht KUSSENTJE = registreer(new Kracht("koninklijk_kussentje", Rol.STEUNER, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // Buiten gevecht heelt hij een stukje bij, met af en toe een hartje boven je hoofd.
            if (inGevecht(p) || Spelers.vads(p) >= Spelers.maxVads(p)) return;
            // This heals 2% of max vads on every call while out of fight; at 100 max vads and
            // level 1 that is 2.0.
            Schade.heal(null, p, Spelers.maxVads(p) * 0.02 * sterkte(p));
            if (h.level() instanceof ServerLevel sl && h.tickCount % 3 == 0) {
                sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.9, p.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
            }
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            return Stats.van(Stat.HEALKRACHT, 3.0);
        }
    }));
    public static final Kracht GALMLIED = registreer(new Kracht("galmlied", Rol.STEUNER, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // In gevecht: om de 10 seconden een stukje energie terug.
            if (!inGevecht(p) || Spelers.energie(p) >= Spelers.maxEnergie(p)) return;
            if (klaar(p, "galmlied", 10)) {
                SpelerData d = Spelers.data(p);
                // The result is capped at max energy; at 100 max energy and level 5, each proc
                // adds 100 × 0.08 × 1.2 = 9.6.
                d.energie = Math.min(Spelers.maxEnergie(p), Spelers.energie(p) + Spelers.maxEnergie(p) * 0.08 * sterkte(p));
                Spelers.sync(p);
                poef(p, h, ParticleTypes.NOTE);
            }
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            return Stats.van(Stat.LOOPSNELHEID, 2.0);
        }
    }));
    public static final Kracht KRUIMELS = registreer(new Kracht("kruimeltjes_rapen", Rol.SNUFFELAAR, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // Raapt items in de buurt op; de straal groeit met het level.
            raap(p, h, 6.0 + 0.3 * level(p, h.soortId()));
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            return Stats.van(Stat.LOOPSNELHEID, 2.0);
        }
    }));
    public static final Kracht SCHERP_OOG = registreer(new Kracht("scherp_oog", Rol.SNUFFELAAR, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // Buiten gevecht snuffelt hij af en toe de omgeving af; al gemelde plekken worden onthouden.
            if (h.tickCount % 100 < 20 && !inGevecht(p)) Snuffelen.snuffel(p, h, 24 + level(p, h.soortId()),
                    GEMELD.computeIfAbsent(p.getUUID(), k -> ConcurrentHashMap.newKeySet()));
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            return Stats.van(Stat.LOOPSNELHEID, 2.0);
        }
    }));

    // ─── Kracht-pot ──────────────────────────────────────────────────────────────
    public static final Kracht DRAKENWARMTE = registreer(new Kracht("drakenwarmte", Rol.STEUNER, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // Buiten gevecht heelt hij zacht bij; in gevecht onder 35% een grote heal (vanaf stadium 1
            // ook een knuffelschild). Het stadium schaalt alles mee.
            int st = Vahoegje.stadium(p);
            boolean groot = st >= 1;
            double g = Vahoegje.groei(st);
            if (!inGevecht(p) && Spelers.vads(p) < Spelers.maxVads(p))
                Schade.heal(null, p, Spelers.maxVads(p) * (groot ? 0.015 : 0.01) * g * sterkte(p));
            if (inGevecht(p) && Spelers.vads(p) < Spelers.maxVads(p) * 0.35
                    && klaar(p, "drakenwarmte", groot ? Math.max(48, 60 - 3 * (st - 1)) : 75)) {
                Schade.heal(null, p, Spelers.maxVads(p) * (groot ? 0.22 : 0.15) * g * sterkte(p));
                if (groot) {
                    Statussen.geef(p, Status.KNUFFELSCHILD, 120, Spelers.maxVads(p) * 0.08 * g * sterkte(p), p);
                }
                vlammetje(p, h, groot);
                melding(p, groot
                        ? "vadsrijk.huisdier.kracht.drakenwarmte.doet_groot"
                        : "vadsrijk.huisdier.kracht.drakenwarmte.doet");
            }
        }

        @Override
        public Stats extraStats(ServerPlayer p) {
            // Vanaf stadium 1 meer healkracht en wat loopsnelheid.
            return Vahoegje.stadium(p) >= 1
                    ? Stats.van(Stat.HEALKRACHT, 4.0, Stat.LOOPSNELHEID, 2.0)
                    : Stats.van(Stat.HEALKRACHT, 2.0);
        }
    }));
    public static final Kracht STANDAARD = registreer(new Kracht("snuffeltje", Rol.SNUFFELAAR, new HuisdierEffect() {
        @Override
        public void tick(ServerPlayer p, HuisdierEntity h) {
            // Terugval: raapt items in een kleine straal op.
            raap(p, h, 4.0);
        }
    }));

    // Welke huisdieren een eigen kracht hebben.
    static {
        zet("klodderreus", KLODDERSCHILD);
        zet("koning_klodder", KUSSENTJE);
        zet("galmwolf", GALMLIED);
        zet("piepje", KRUIMELS);
        zet("kruinroofvogel", SCHERP_OOG);
        zet("vahoegje", DRAKENWARMTE);
    }

    private Maatjes() {
    }

    /**
     * Voegt een kracht toe aan de pot.
     *
     * @param k De kracht.
     * @return De kracht (voor handig registreer-en-bewaar).
     */
    public static Kracht registreer(Kracht k) {
        // Registering the same id again replaces the earlier kracht.
        KRACHTEN.put(k.id(), k);
        return k;
    }

    /**
     * Kracht op id (null = onbekend).
     */
    public static @Nullable Kracht kracht(String id) {
        return KRACHTEN.get(id);
    }

    /**
     * Koppelt een kracht aan een huisdier.
     *
     * @param huisdier Het huisdier-id.
     * @param k        Zijn kracht.
     */
    public static void zet(String huisdier, Kracht k) {
        PER_DIER.put(huisdier, k);
    }

    /**
     * De kracht van een huisdier — nooit null, terugval is standaard.
     *
     * @param h Het huisdier.
     * @return Zijn kracht (of de standaardkracht).
     */
    public static Kracht van(Huisdier h) {
        // A pet's own effect is wrapped in a new Kracht on every call, always with role STEUNER.
        // Identity checks such as != STANDAARD only hold for registered instances.
        Kracht k = PER_DIER.get(h.id());
        if (k != null) return k;
        // Anders het eigen effect van het huisdier, als het er een heeft.
        if (h.effect() != null) return new Kracht(h.id(), Rol.STEUNER, h.effect());
        return STANDAARD;
    }

    // ─── Levels ─────────────────────────────────────────────────────────────────

    /** Levels + xp (persistent) → onder {@code extra.huisdieren}. */
    private static CompoundTag tag(ServerPlayer p) {
        return Spelers.data(p).extra("huisdieren");
    }

    /**
     * Het level van een diertje (1 tot {@link #MAX}).
     */
    public static int level(ServerPlayer p, String id) {
        // A missing entry reads as level 1, and any stored value outside 1 to MAX is clamped on
        // read.
        return Math.max(1, Math.min(MAX, tag(p).getCompoundOrEmpty("lv").getIntOr(id, 1)));
    }

    /**
     * De verdiende XP sinds het vorige level.
     */
    public static long xp(ServerPlayer p, String id) {
        return tag(p).getCompoundOrEmpty("xp").getLongOr(id, 0L);
    }

    /**
     * XP die nodig is om van {@code level} naar {@code level+1} te gaan (0 op het plafond).
     *
     * @param level Het huidige level.
     * @return XP-drempel voor het volgende level.
     */
    public static long xpNodig(int level) {
        // Levelling up costs 12 per current level: 12 from level 1 and 108 from level 9, or 540 in
        // total from 1 to 10.
        return level >= MAX ? 0L : 12L * level;
    }

    /**
     * De multiplier op huisdier-bonussen door level (1.0 op lvl 1, tot 1.45 op max).
     */
    static double sterkte(ServerPlayer p) {
        // This uses the level of the active pet, not the pet whose effect is running. With no
        // active pet the multiplier is 1.0; level 10 gives 1.0 + 0.05 × 9 = 1.45.
        Huisdier h = Huisdieren.actief(p);
        int lv = h == null ? 1 : level(p, h.id());
        return 1.0 + 0.05 * (lv - 1);
    }

    /**
     * Geeft een diertje XP. Bij het maximale level komt er niets bij.
     *
     * @param p  De speler.
     * @param id Het diertje.
     * @param n  Hoeveel XP.
     * @return Het (nieuwe) level.
     */
    public static int geefXp(ServerPlayer p, String id, long n) {
        // An unowned pet or a non-positive amount writes nothing and just reports the current
        // level.
        if (!Huisdieren.heeft(p, id) || n <= 0) return level(p, id);
        int lv = level(p, id);
        long xp = xp(p, id) + n;
        boolean op = false;
        // A single large gift can cross several levels. For example, level 1 with 0 xp plus 40: 40
        // − 12 = 28 gives level 2, then 28 − 24 = 4 gives level 3, and 4 < 36 stops the loop.
        while (lv < MAX && xp >= xpNodig(lv)) {
            xp -= xpNodig(lv);
            lv++;
            op = true;
        }
        // At the cap any surplus is thrown away, so stored xp matches xpNodig returning 0.
        if (lv >= MAX) xp = 0;
        var l = tag(p).getCompoundOrEmpty("lv");
        var x = tag(p).getCompoundOrEmpty("xp");
        l.putInt(id, lv);
        x.putLong(id, xp);
        // The changed sub-tags are put back so that one returned empty by getCompoundOrEmpty
        // actually ends up in the stored tag.
        tag(p).put("lv", l);
        tag(p).put("xp", x);
        if (op) {
            Huisdier h = Huisdieren.van(id);
            p.sendSystemMessage(Component.translatable("vadsrijk.huisdier.level_op",
                    Component.translatable(h == null ? id : h.naamKey()), lv).withStyle(ChatFormatting.LIGHT_PURPLE));
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.8f);
            HuisdierEntity r = Huisdieren.uit(p);
            if (r != null && r.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, r.getX(), r.getY() + 0.4, r.getZ(),
                        12, 0.3, 0.3, 0.3, 0.05);
            }
        }
        return lv;
    }

    /**
     * Zet het level direct en wist de XP.
     */
    public static void zetLevel(ServerPlayer p, String id, int lv) {
        var l = tag(p).getCompoundOrEmpty("lv");
        var x = tag(p).getCompoundOrEmpty("xp");
        // The level is clamped to 1 to MAX, and the xp always restarts at 0.
        l.putInt(id, Math.max(1, Math.min(MAX, lv)));
        x.putLong(id, 0L);
        tag(p).put("lv", l);
        tag(p).put("xp", x);
    }

    // ─── Ticker (roept alleen de actieve kracht aan) ─────────────────────────────

    /**
     * Laat de kracht van het actieve, uitgezette diertje zijn tick doen.
     *
     * @param p De speler.
     */
    static void tick(ServerPlayer p) {
        Huisdier h = Huisdieren.actief(p);
        HuisdierEntity r = Huisdieren.uit(p);
        if (h == null || r == null || r.isRemoved() || !Vadsrijk.in(p) || !p.isAlive()) return;
        // Alleen als het uitgezette diertje ook het actieve is.
        if (!h.id().equals(r.soortId())) return;
        // Only RuntimeException is caught, and it is logged. A kracht that keeps failing is logged
        // again on every tick.
        try {
            van(h).effect().tick(p, r);
        } catch (RuntimeException e) {
            // een kracht mag nooit de server slopen — log en ga door
            LogUtils.getLogger().warn("[Vadsrijk] pet ability {} failed", h.id(), e);
        }
    }

    /**
     * De extra stats van het actieve diertje.
     *
     * @param p De speler.
     * @return De bonussen, of null buiten Vadsrijk of zonder actief diertje.
     */
    static @Nullable Stats stats(ServerPlayer p) {
        Huisdier h = Huisdieren.actief(p);
        if (h == null || !Vadsrijk.in(p)) return null;
        // Unlike tick, this does not require the pet to be out. An active pet inside Vadsrijk is
        // enough for its stat bonus.
        return van(h).effect().extraStats(p);
    }

    // ─── Hooks ───────────────────────────────────────────────────────────────────

    /**
     * Onthoudt wanneer een speler als bron of doel bij een klap betrokken was.
     *
     * @param u De klap.
     */
    static void klap(Schade.Uitkomst u) {
        // Both attacker and target count as fighting, and each gets the time of their own level.
        if (u.klap().bron() instanceof ServerPlayer p) GEVECHT.put(p.getUUID(), p.level().getGameTime());
        if (u.klap().doel() instanceof ServerPlayer p) GEVECHT.put(p.getUUID(), p.level().getGameTime());
    }

    /**
     * Bij een verslagen vijand krijgt het actieve diertje van elke helper xp.
     *
     * @param v De uitkomst van de kill.
     */
    static void verslagen(Haken.Verslagen v) {
        boolean baas = v.mob() instanceof VadsrijkBaas;
        for (ServerPlayer p : v.helpers()) {
            Huisdier h = Huisdieren.actief(p);
            if (h == null || Huisdieren.uit(p) == null) continue; // zonder uitgezet diertje geen xp
            // A boss kill gives 10 xp and any other kill gives 1, for every helper with an active
            // pet out.
            geefXp(p, h.id(), baas ? 10 : 1);
            // de snuffelaar spoort af en toe óók in het gevecht bonusmunten op
            if (van(h).rol() == Rol.SNUFFELAAR && van(h) != STANDAARD) {
                // The chance is 5% at level 1 and 7.25% at level 10.
                double kans = 0.05 * sterkte(p);
                if (p.getRandom().nextDouble() < kans) {
                    // This pays at least 2: mob level 0 gives 2, mob level 4 gives 12.
                    long brons = Math.max(2, v.mob().mobLevel() * 3L);
                    Spelers.geefMunten(p, brons);
                    p.sendOverlayMessage(Component.translatable("vadsrijk.huisdier.bonus",
                            Component.translatable(h.naamKey()), Spelers.munten(brons))
                            .withStyle(ChatFormatting.GOLD));
                    HuisdierEntity r = Huisdieren.uit(p);
                    if (r != null && r.level() instanceof ServerLevel sl) {
                        sl.sendParticles(ParticleTypes.WAX_ON, r.getX(), r.getY() + 0.5, r.getZ(), 8, 0.2, 0.2, 0.2, 0.05);
                    }
                }
            }
        }
    }

    // ─── Gevecht en cooldowns ────────────────────────────────────────────────────

    /**
     * True als de speler recent bij een klap betrokken was.
     *
     * @param p De speler.
     * @return true als er gevochten is de laatste vijf seconden.
     */
    public static boolean inGevecht(ServerPlayer p) {
        Long t = GEVECHT.get(p.getUUID());
        // A fight lasts 100 game ticks after the last hit, which is five seconds at 20 ticks per
        // second.
        return t != null && p.level().getGameTime() - t < 100;
    }

    /**
     * Zet of "breek" een gevecht voor de maatjes.
     *
     * @param p   De speler.
     * @param aan true = in gevecht.
     */
    public static void zetGevecht(ServerPlayer p, boolean aan) {
        if (aan) GEVECHT.put(p.getUUID(), p.level().getGameTime());
        else GEVECHT.remove(p.getUUID());
    }

    /**
     * Cooldown-poort: true als deze kracht weer mag (en start hem dan).
     */
    static boolean klaar(ServerPlayer p, String kracht, int seconden) {
        // The "|" separator is what lets wisCooldowns drop every key of one player by prefix.
        String k = p.getUUID() + "|" + kracht;
        long nu = p.level().getGameTime();
        Long op = KLAAR.get(k);
        if (op != null && nu < op) return false;
        // Cooldowns are stored as the game tick at which they end; 30 seconds is 600 ticks. A call
        // at exactly that tick passes again.
        KLAAR.put(k, nu + seconden * 20L);
        return true;
    }

    /** Wist alle cooldowns en gemelde plekken van deze speler. */
    public static void wisCooldowns(ServerPlayer p) {
        String pre = p.getUUID() + "|";
        KLAAR.keySet().removeIf(k -> k.startsWith(pre));
        GEMELD.remove(p.getUUID());
    }

    /** Bij uitloggen: alle tellers van deze speler weg. */
    static void uitgelogd(ServerPlayer p) {
        GEVECHT.remove(p.getUUID());
        GEMELD.remove(p.getUUID());
        wisCooldowns(p);
    }

    // ─── Krachten-hulpjes ────────────────────────────────────────────────────────

    /**
     * Raapt losse items binnen de straal op voor de speler.
     *
     * @param p De speler.
     * @param h Het diertje.
     * @param r De straal.
     * @return Het aantal opgeraapte items.
     */
    static int raap(ServerPlayer p, HuisdierEntity h, double r) {
        if (!(p.level() instanceof ServerLevel sl)) return 0;
        int n = 0;
        // The search area is a box inflated by r around the player, so its corners reach further
        // than r. Items still under pickup delay are ignored.
        for (ItemEntity it : sl.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(r),
                e -> e.isAlive() && !e.hasPickUpDelay())) {
            // An item is skipped if another player within r + 2 is closer to it, so two players'
            // pets never fight over the same drop.
            if (sl.getNearestPlayer(it, r + 2) != p) continue; // alleen items die het dichtst bij deze speler liggen
            int voor = it.getItem().getCount();
            Vec3 van = it.position();
            it.playerTouch(p);
            // A partial pickup from a nearly full inventory shrinks the stack without removing it,
            // and still counts as picked up.
            if (it.isRemoved() || it.getItem().getCount() < voor) {
                n++;
                sl.sendParticles(ParticleTypes.WAX_ON, van.x, van.y + 0.2, van.z, 4, 0.1, 0.1, 0.1, 0.02);
            }
        }
        if (n > 0) sl.playSound(null, h.blockPosition(), SoundEvents.FOX_EAT, SoundSource.NEUTRAL, 0.35f, 1.9f);
        return n;
    }

    /**
     * Deeltjes bij het diertje, hartjes bij de speler en een klingeltje.
     */
    private static void poef(ServerPlayer p, HuisdierEntity h, ParticleOptions deeltje) {
        if (p.level() instanceof ServerLevel sl) {
            sl.sendParticles(deeltje, h.getX(), h.getY() + 0.4, h.getZ(), 6, 0.2, 0.2, 0.2, 0.02);
            sl.sendParticles(ParticleTypes.HEART, p.getX(), p.getY() + 1.4, p.getZ(), 3, 0.35, 0.3, 0.35, 0.0);
            sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.6f);
        }
    }

    /**
     * Drakenwarmte: een roze vlammetje van het diertje naar de speler. Groot geeft grotere
     * deeltjes en meer hartjes en blaadjes.
     */
    private static void vlammetje(ServerPlayer p, HuisdierEntity h, boolean groot) {
        if (!(p.level() instanceof ServerLevel sl)) return;
        Vec3 a = h.position().add(0, 0.35, 0);
        Vec3 b = p.position().add(0, 1.0, 0);
        DustParticleOptions roze = new DustParticleOptions(0xFF5FB4, groot ? 1.3f : 1.0f);
        // With i running from 0 to 12 there are 13 points, so both the pet and the player are
        // included.
        for (int i = 0; i <= 12; i++) { // het vlammetje zelf
            Vec3 v = a.lerp(b, i / 12.0);
            sl.sendParticles(roze, v.x, v.y, v.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
        sl.sendParticles(ParticleTypes.HEART, b.x, b.y + 0.6, b.z, groot ? 8 : 4, 0.4, 0.3, 0.4, 0.0);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, b.x, b.y, b.z,
                groot ? 24 : 12, 0.5, 0.5, 0.5, 0.03);
        sl.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.35f, 1.9f);
        sl.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /**
     * Actiebalk-melding bij een actieve proc.
     */
    private static void melding(ServerPlayer p, String key) {
        Huisdier h = Huisdieren.actief(p);
        // The key always gets one argument, the pet name, or an empty component when no pet is
        // active.
        p.sendOverlayMessage(Component.translatable(key, h == null ? Component.empty() : Component.translatable(h.naamKey()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    // ─── Schermdata ──────────────────────────────────────────────────────────────

    /**
     * Levels, XP en het vahoegje-stadium voor het scherm.
     *
     * @param p De speler.
     * @param d De data-tag.
     */
    public static void schermData(ServerPlayer p, CompoundTag d) {
        var l = new CompoundTag();
        for (String id : Huisdieren.bezit(p)) {
            var c = new CompoundTag();
            int lv = level(p, id);
            c.putInt("lv", lv);
            c.putLong("xp", xp(p, id));
            // This is 0 for a pet at the cap.
            c.putLong("nodig", xpNodig(lv));
            l.put(id, c);
        }
        d.put("levels", l);
        d.putInt("vahoegje", Vahoegje.stadium(p));
        d.putInt("vahoegje_max", Vahoegje.keizerStadium());
    }
}
