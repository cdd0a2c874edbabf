/*
 * Server-side game feel for the Vadsrijk area: it reacts to hits, falls, kills, boss phases, boss
 * landings and boss defeats with particles, sounds, and small named payloads ("klap", "schud",
 * "reeks", "reeks_weg", "fase", "overwinning", "flits") sent to nearby players. register() hooks
 * the class into Schade's before- and after-hit lists, Haken.VERSLAGEN, Spelers.XP_FACTOR,
 * TikWacht and the NeoForge event bus. All state is static and shared between these hooks. Timed
 * effects are queued with later() as Taak entries, and tick() runs each one once the server tick
 * count reaches it. The field huidig only has a value between the before-hit hook and naKlap, so
 * huidigeIsDot() only means something while a hit is being resolved.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.beleving;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Arena;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasKist;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.Uitrusting;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.world.TikWacht;

/**
 * De beleving laag aan de serverkant: klankkleur en hit-stop bij klappen, schermschokken,
 * reeks-confetti, fase-momenten en de overwinningsceremonie van bazen. Alles start vanaf
 * bestaande events van Schade, Haken, Baas en Reeks.
 */
public final class Beleving {

    /** Roze titelkleur van de overwinning. */
    public static final int ROZE = 0xFF7AC8;
    /** Ticks na een overwinning voor de kist. */
    public static final int KIST_NA_OVERWINNING = 50;

    /**
     * A queued action plus the absolute server tick at or after which tick() runs it.
     */
    private record Taak(long tick, Runnable r) {}

    /**
     * Unordered queue of pending timed effects; tick() scans all of it on every server tick.
     */
    private static final List<Taak> TAKEN = new ArrayList<>();
    @Nullable
    private static Schade.Klap huidig;
    /**
     * Attacker UUID mapped to the last server tick on which a weapon sound played for them, so
     * several hits landing in one tick make one sound.
     */
    private static final Map<UUID, Long> KLANK = new HashMap<>();
    /**
     * Target entity id mapped to the last tick an element sound played on it; this limits element
     * sounds per target, not per attacker.
     */
    private static final Map<Integer, Long> ELEMENT_KLANK = new HashMap<>();
    /**
     * Each player's ult charge as seen on the previous server tick, used to spot the drop from
     * full; removed on logout.
     */
    private static final Map<UUID, Double> ULT = new HashMap<>();
    /**
     * Per boss entity id, a two-slot array: [0] is 1.0 if the boss was on the ground last tick,
     * else 0.0; [1] is the highest Y reached during the current time in the air.
     */
    private static final Map<Integer, double[]> BAAS_LUCHT = new HashMap<>();
    /**
     * Keys of the form "uuid:phase" that have already had their phase moment, so each boss phase
     * plays once.
     */
    private static final Set<String> FASES_GEHAD = new HashSet<>();
    /**
     * Server tick of the most recent boss victory, written by overwinning; starts 1000 ticks in
     * the past.
     */
    static long laatsteOverwinning = -1000L;
    @Nullable
    static Vec3 overwinningPlek;

    private Beleving() {}

    /**
     * Wires every hook; the pre-hit hook is inserted at the front of VOOR_KLAP and returns n
     * unchanged, so it only records the hit and never alters the value passed along.
     */
    public static void register() {
        // Onthoudt de lopende klap, zodat huidigeIsDot() hem kan bekijken.
        Schade.VOOR_KLAP.add(0, (k, n) -> { huidig = k; return n; });
        Schade.NA_KLAP.add(Beleving::naKlap);
        Haken.VERSLAGEN.add(Beleving::verslagen);
        // The XP multiplier comes from the player's current kill streak count at the present tick.
        Spelers.XP_FACTOR.add(p -> Reeks.xpFactor(Reeks.stand(p.getUUID(), nu(p))));
        BaasKist.CEREMONIE = new Kistceremonie();

        TikWacht.post("Beleving.tick", Beleving::tick);
        NeoForge.EVENT_BUS.addListener(Beleving::baasTick);
        // Fall shake for falls over 4 blocks inside the area: strength is 0.15 plus 0.04 per
        // block, capped at 0.8; a 10-block fall gives 0.55, and the cap is reached at 16.25
        // blocks.
        NeoForge.EVENT_BUS.addListener((LivingFallEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p && Vadsrijk.in(p)
                    && e.getDistance() > 4.0) {
                schud(p, (float) Math.min(0.8, 0.15 + e.getDistance() * 0.04), 8);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Reeks en ult-stand van de speler vergeten.
            Reeks.wis(e.getEntity().getUUID());
            ULT.remove(e.getEntity().getUUID());
        });
        // On shutdown, ceremonies are taken down, and any queued Kistceremonie.Neer tasks run at
        // once instead of waiting; then the whole queue, all streaks and the phase memory are
        // dropped.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            Kistceremonie.allesNeer();
            // Iterates over a copy, because a task that is run may queue further tasks into TAKEN.
            for (Taak t : new ArrayList<>(TAKEN)) {
                if (t.r() instanceof Kistceremonie.Neer) {
                    t.r().run();
                }
            }
            TAKEN.clear();
            Reeks.wisAlles();
            FASES_GEHAD.clear();
        });
        NeoForge.EVENT_BUS.addListener(BelevingCommando::register);
    }

    /**
     * Registers this feature's network payloads by delegating to BelevingPayloads.
     */
    public static void payloads(PayloadRegistrar r) {
        BelevingPayloads.register(r);
    }

    /** De servertick, of de speltijd als er geen server is. */
    static long nu(ServerPlayer p) {
        // Uses the server tick count when a server exists, otherwise the level's game time.
        return p.level().getServer() == null ? p.level().getGameTime() : p.level().getServer().getTickCount();
    }

    static boolean huidigeIsDot() {
        Schade.Klap k = huidig;
        // Damage-over-time hits are recognised by the skill id "status"; naKlap uses the same
        // test.
        return k != null && "status".equals(k.skillId());
    }

    // --- uitgestelde taken -----------------------------------------------------------------

    static void later(ServerLevel sl, int ticks, Runnable r) {
        // Negative delays are clamped to 0, so such a task is due on the next tick() pass.
        TAKEN.add(new Taak(sl.getServer().getTickCount() + Math.max(0, ticks), r));
    }

    /** Voert uitgestelde taken uit, meldt verlopen reeksen en schudt bij een ontladen ult. */
    private static void tick(ServerTickEvent.Post e) {
        long nu = e.getServer().getTickCount();
        if (!TAKEN.isEmpty()) {
            // Due tasks are collected and removed first, then run; a task queued while these run
            // is added after the scan, so even with delay 0 it waits for the next server tick.
            List<Taak> klaar = new ArrayList<>();
            Iterator<Taak> it = TAKEN.iterator();
            while (it.hasNext()) {
                Taak t = it.next();
                if (t.tick() <= nu) {
                    klaar.add(t);
                    it.remove();
                }
            }
            for (Taak t : klaar) {
                try {
                    t.r().run();
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().warn("vadsrijk beleving: a timed effect failed", ex);
                }
            }
        }
        Kistceremonie.tick(e.getServer());

        // Elke vijf ticks: verlopen reeksen aan hun speler melden.
        if (nu % 5 == 0) {
            for (Map.Entry<UUID, Integer> weg : Reeks.verlopen(nu).entrySet()) {
                if (e.getServer().getPlayerList().getPlayer(weg.getKey()) instanceof ServerPlayer p) {
                    CompoundTag d = new CompoundTag();
                    d.putInt("n", weg.getValue());
                    BelevingPayloads.stuur(p, "reeks_weg", d);
                }
            }
        }

        // Ult net gebruikt (lading viel van vol naar onder de helft): schud de speler en wie dichtbij staat.
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            if (!Vadsrijk.in(p)) {
                continue;
            }
            double nuLading = Spelers.data(p).ultLading;
            // put returns last tick's value; on a player's first tick in the area it is null, so
            // no shake can fire.
            Double voor = ULT.put(p.getUUID(), nuLading);
            // Fires only on a fall from at least 99.5 to below 50 in one tick: 100 to 30 triggers
            // it, 100 to 60 does not; players outside the area skip the put, so their old value
            // stays.
            if (voor != null && voor >= 99.5 && nuLading < 50.0) {
                schud(p, 0.7f, 12);
                // Other non-spectators within 20 blocks get a weaker 0.3 shake; the user has
                // already had 0.7.
                for (ServerPlayer ander : spelersBij(p.level(), p.position(), 20)) {
                    if (ander != p) {
                        schud(ander, 0.3f, 8);
                    }
                }
            }
        }

        // Size caps: clearing only forgets last-sound ticks, so at worst one extra sound plays.
        if (KLANK.size() > 512) {
            KLANK.clear();
        }
        if (ELEMENT_KLANK.size() > 1024) {
            ELEMENT_KLANK.clear();
        }
    }

    // ============================================================================================
    // Geluid op de klap + hit-stop
    // ============================================================================================

    private static void naKlap(Schade.Uitkomst u) {
        // Cleared before any early return, so the recorded hit never outlives its own resolution.
        huidig = null;
        Schade.Klap k = u.klap();
        // Hits that deal no damage, or happen on a non-server level, produce no effects.
        if (u.schade() <= 0 || !(k.doel().level() instanceof ServerLevel sl)) {
            return;
        }
        LivingEntity doel = k.doel();
        LivingEntity bron = k.bron();
        boolean dot = "status".equals(k.skillId());
        long nu = sl.getServer().getTickCount();

        if (bron instanceof ServerPlayer p) {
            String soort = wapenSoort(p);
            // Meer klappen tegelijk maken EEN klap-geluid -- anders klinkt een meute als een orgel.
            if (!dot && !Long.valueOf(nu).equals(KLANK.put(p.getUUID(), nu))) {
                Klankkleur.speel(sl, doel, Klankkleur.wapen(soort), 1f);
            }
            // A critical hit adds its own sound and 6 END_ROD particles at 70% of the target's
            // height.
            if (u.kritiek()) {
                Klankkleur.speel(sl, doel, Klankkleur.KRITIEK, 1f);
                sl.sendParticles(ParticleTypes.END_ROD, doel.getX(), doel.getY() + doel.getBbHeight() * 0.7,
                        doel.getZ(), 6, 0.3, 0.3, 0.3, 0.08);
            }
            // Elementgeluid hooguit eens per tick per doel; klappen van een status zachter.
            if (!Long.valueOf(nu).equals(ELEMENT_KLANK.put(doel.getId(), nu))) {
                Klankkleur.speel(sl, doel, Klankkleur.element(k.element()), dot ? 0.45f : 1f);
            }
            // Hit-stop: een korte bevroren frame maakt klapgevoel. Alleen op vadsrijk-mobs.
            if (!dot && doel instanceof VadsrijkMob m) {
                // Heavy means damage of at least 12% of the mob's max (24 for a 200 max), or a
                // "basis" skill hit with a hamer or knots weapon.
                boolean zwaar = u.schade() >= 0.12 * m.maxVads()
                        || (("hamer".equals(soort) || "knots".equals(soort)) && "basis".equals(k.skillId()));
                // Only the attacker's packet carries the kick: 1.0 on a crit, else 0.6.
                int ticks = hitStop(u.kritiek(), zwaar);
                if (ticks > 0) {
                    klap(sl, m, p, ticks, u.kritiek() ? 1f : 0.6f);
                }
            }
        } else if (bron instanceof VadsrijkBaas && doel instanceof ServerPlayer dp && !dot) {
            // Baasklap op een speler: schok naar verhouding van de schade.
            float sterkte = (float) Math.max(0.25, Math.min(1.0,
                    u.schade() / Math.max(1.0, Spelers.maxVads(dp)) * 4));
            schud(dp, sterkte, 10);
        }
    }

    /** Ticks hit-stop voor een klap: kritiek en zwaar 4, kritiek 3, zwaar 2, anders 0. */
    public static int hitStop(boolean kritiek, boolean zwaar) {
        // Crit plus heavy gives 4 ticks, crit alone 3, heavy alone 2, neither 0 (so no freeze is
        // sent).
        return kritiek && zwaar ? 4 : (kritiek ? 3 : (zwaar ? 2 : 0));
    }

    static String wapenSoort(ServerPlayer p) {
        Uitrusting w = Spelers.wapen(p);
        // Falls back to "vuist" when there is no weapon or it has no base type.
        return w == null || w.basisType() == null ? "vuist" : w.basisType().soort();
    }

    /**
     * Sends the freeze to every non-spectator within 40 blocks of the target; onlookers get kick
     * 0, and only the attacker gets the kick.
     */
    static void klap(ServerLevel sl, LivingEntity doel, @Nullable ServerPlayer aanvaller, int ticks, float kick) {
        for (ServerPlayer p : spelersBij(sl, doel.position(), 40)) {
            CompoundTag d = new CompoundTag();
            d.putInt("id", doel.getId());
            d.putInt("ticks", ticks);
            d.putFloat("kick", p == aanvaller ? kick : 0f);
            BelevingPayloads.stuur(p, "klap", d);
        }
    }

    // ============================================================================================
    // Schermschok
    // ============================================================================================

    /** Stuurt een schermschok naar een speler. */
    public static void schud(ServerPlayer p, float sterkte, int ticks) {
        // Builds a "schud" payload carrying the strength and duration.
        CompoundTag d = new CompoundTag();
        d.putFloat("sterkte", sterkte);
        d.putInt("ticks", ticks);
        BelevingPayloads.stuur(p, "schud", d);
    }

    /** Een schok voor allemaal rond een plek; hoe verder weg, hoe zwakker. */
    public static void schudRond(ServerLevel sl, Vec3 plek, double straal, float sterkte, int ticks) {
        for (ServerPlayer p : spelersBij(sl, plek, straal)) {
            // Falloff is f = 1 − distance/radius; players in the outer 5% are skipped, and
            // strength scales from 35% near the edge to 100% at the centre. With radius 28 and
            // distance 14, f = 0.5 and the factor is 0.675.
            float f = (float) (1.0 - p.position().distanceTo(plek) / straal);
            if (f > 0.05f) {
                schud(p, sterkte * (0.35f + 0.65f * f), ticks);
            }
        }
    }

    static List<ServerPlayer> spelersBij(ServerLevel sl, Vec3 plek, double straal) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Compares squared distances, so no square root is needed; only players in this level
            // count, and spectators never do.
            if (!p.isSpectator() && p.position().distanceToSqr(plek) <= straal * straal) {
                l.add(p);
            }
        }
        return l;
    }

    // ============================================================================================
    // Baaslanding
    // ============================================================================================

    private static void baasTick(EntityTickEvent.Post e) {
        if (!(e.getEntity() instanceof VadsrijkBaas b) || !(b.level() instanceof ServerLevel sl)) {
            return;
        }
        // A boss seen for the first time starts as grounded at its current Y.
        double[] s = BAAS_LUCHT.computeIfAbsent(b.getId(), i -> new double[]{1.0, b.getY()});
        boolean grond = b.onGround();
        if (!grond) {
            // In the air: if last tick was on the ground this is a take-off, so the peak resets to
            // the current Y; otherwise the highest Y is kept.
            s[1] = s[0] > 0 ? b.getY() : Math.max(s[1], b.getY());
        } else if (s[0] == 0 && s[1] - b.getY() > 2.5 && !b.geplofd()) {
            // Landing na een val van meer dan 2,5 blok: schok en stofwolk.
            float sterkte = (float) Math.min(1.0, 0.30 + (s[1] - b.getY()) * 0.08);
            schudRond(sl, b.position(), 28, sterkte, 12);
            sl.sendParticles(ParticleTypes.POOF, b.getX(), b.getY() + 0.2, b.getZ(),
                    20, b.getBbWidth() * 0.6, 0.1, b.getBbWidth() * 0.6, 0.05);
        }
        // Stores this tick's ground state for the next comparison.
        s[0] = grond ? 1.0 : 0.0;
        // Drops the entry once the boss is removed or geplofd, so the map does not keep dead ids.
        if (b.isRemoved() || b.geplofd()) {
            BAAS_LUCHT.remove(b.getId());
        }
    }

    // ============================================================================================
    // Verslagen: reeks en confetti bij mijlpalen
    // ============================================================================================

    private static void verslagen(Haken.Verslagen v) {
        VadsrijkMob m = v.mob();
        if (!(m.level() instanceof ServerLevel sl)) {
            return;
        }
        // Each helper's streak is counted separately; the xp field is the bonus in percent, so a
        // factor of 1.5 is sent as 50.
        for (ServerPlayer p : v.helpers()) {
            long nu = nu(p);
            int n = Reeks.tel(p.getUUID(), nu);
            CompoundTag d = new CompoundTag();
            d.putInt("n", n);
            d.putBoolean("mijlpaal", Reeks.mijlpaal(n));
            d.putInt("xp", (int) Math.round((Reeks.xpFactor(n) - 1.0) * 100.0)); // 50 -> +50%
            BelevingPayloads.stuur(p, "reeks", d);
            // Milestone confetti appears at 60% of the mob's height, doubled in size from a streak
            // of 25.
            if (Reeks.mijlpaal(n)) {
                confetti(sl, m.position().add(0, m.getBbHeight() * 0.6, 0), n >= 25 ? 2 : 1);
            }
        }
        // A boss kill also starts the victory ceremony, after the streak messages.
        if (m instanceof VadsrijkBaas b) {
            overwinning(b);
        }
    }

    static void confetti(ServerLevel sl, Vec3 c, int groot) {
        // Six dust colours, each spawning 10×groot particles spread 0.6×groot wide, so groot 2
        // doubles both count and spread.
        int[] kleuren = {0xFF5FC8, 0xFFD24A, 0x5BD1FF, 0x8CFF6A, 0xC88CFF, 0xFFFFFF};
        for (int kleur : kleuren) {
            sl.sendParticles(new DustParticleOptions(kleur, 1.4f), c.x, c.y, c.z,
                    10 * groot, 0.6 * groot, 0.5 * groot, 0.6 * groot, 0.4);
        }
        sl.sendParticles(ParticleTypes.FIREWORK, c.x, c.y, c.z, 20 * groot, 0.2, 0.2, 0.2, 0.25);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.9f, 1.3f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 0.7f, 1.4f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    // ============================================================================================
    // Baasvechten: fase-momenten
    // ============================================================================================

    private static Vec3 midden(VadsrijkBaas b) {
        Arena a = b.arena();
        // Uses the arena's bottom centre when there is an arena, else the boss's own position.
        return a != null ? Vec3.atBottomCenterOf(a.centrum()) : b.position();
    }

    private static double straal(VadsrijkBaas b) {
        Arena a = b.arena();
        // With an arena, its radius but at least 8. Without one, losseStraal capped at 24 when
        // positive, else 16, and never below 12: 30 gives 24, 5 gives 12, 0 gives 16.
        return a != null ? Math.max(8, a.straal())
                : Math.max(12, b.losseStraal() > 0 ? Math.min(b.losseStraal(), 24) : 16);
    }

    /** Wie dit moment aan moet treffen: de arena, plus wie er net langsliep. */
    private static List<ServerPlayer> kijkers(ServerLevel sl, VadsrijkBaas b) {
        // Union of players within radius+24 of the centre and within 32 of the boss, without
        // duplicates.
        Vec3 c = midden(b);
        List<ServerPlayer> l = spelersBij(sl, c, straal(b) + 24);
        for (ServerPlayer p : spelersBij(sl, b.position(), 32)) {
            if (!l.contains(p)) {
                l.add(p);
            }
        }
        return l;
    }

    public static void faseMoment(VadsrijkBaas baas, int fase) {
        faseMoment(baas, fase, false);
    }

    static void faseMoment(VadsrijkBaas baas, int fase, boolean altijd) {
        // Phase 1 and below never get a moment.
        if (!(baas.level() instanceof ServerLevel sl) || fase < 2) {
            return;
        }
        // The key is recorded even when altijd is set; altijd only lets an already-seen phase play
        // again.
        if (!FASES_GEHAD.add(baas.getUUID() + ":" + fase) && !altijd) {
            return;
        }
        // The set is bounded by wiping it completely once it passes 2000 keys.
        if (FASES_GEHAD.size() > 2000) {
            FASES_GEHAD.clear();
        }
        // Vertaalsleutel per baas en fase, met een terugvaltekst.
        String pad = BuiltInRegistries.ENTITY_TYPE.getKey(baas.getType()).getPath();
        // Phase 3 and above use the "all or nothing" text; phase 2 uses the other.
        String terugval = "Fase " + fase + ": " + (fase >= 3 ? "Alles of niks!" : "Nu wordt het menens!");
        for (ServerPlayer p : kijkers(sl, baas)) {
            CompoundTag d = new CompoundTag();
            d.putInt("id", baas.getId());
            d.putInt("fase", fase);
            d.putString("key", "vadsrijk.kern.beleving.fase." + pad + "." + fase);
            d.putString("terugval", terugval);
            BelevingPayloads.stuur(p, "fase", d);
            // Every viewer also gets a 0.6 shake lasting 16 ticks.
            schud(p, 0.6f, 16);
        }
        Vec3 c = baas.position();
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 1.6f, 0.85f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.35f, 1.7f);
        // Ring van stof rond de baas.
        double r = baas.getBbWidth() + 1.5;
        for (int i = 0; i < 40; i++) {
            double a = 2 * Math.PI * i / 40.0;
            sl.sendParticles(new DustParticleOptions(0xC23A3A, 2f), c.x + Math.cos(a) * r, c.y + 0.3,
                    c.z + Math.sin(a) * r, 1, 0, 0.1, 0, 0);
        }
        sl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + baas.getBbHeight() * 0.5, c.z, 2, 0.5, 0.5, 0.5, 0);
    }

    // ============================================================================================
    // Overwinning
    // ============================================================================================

    public static void overwinning(VadsrijkBaas baas) {
        if (!(baas.level() instanceof ServerLevel sl)) {
            return;
        }
        // Centre and radius are fixed at the moment of victory and captured by the delayed tasks.
        Vec3 c = midden(baas);
        double straal = straal(baas);

        laatsteOverwinning = sl.getServer().getTickCount();
        overwinningPlek = c;

        // The viewer list is taken once; the delayed title goes to that same list, skipping
        // players who have since been removed.
        List<ServerPlayer> kijkers = kijkers(sl, baas);
        for (ServerPlayer p : kijkers) {
            CompoundTag d = new CompoundTag();
            d.putInt("id", baas.getId());
            BelevingPayloads.stuur(p, "overwinning", d);
        }
        // Klokgeluid bij de baas.
        Vec3 b = baas.position();
        sl.playSound(null, b.x, b.y, b.z, SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 1.2f, 1.2f);
        sl.playSound(null, b.x, b.y, b.z, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.PLAYERS, 1.0f, 0.7f);

        // Timeline relative to now: shockwave at 18 ticks, Guh dance at 20, title at 34.
        later(sl, 18, () -> schokgolf(sl, c, straal));
        later(sl, 20, () -> dans(sl, c, straal + 16));
        // Titel voor alle kijkers, kort na de schokgolf.
        Component naam = Component.translatable(baas.titelKey());
        later(sl, 34, () -> {
            for (ServerPlayer p : kijkers) {
                if (!p.isRemoved()) {
                    RijkScenes.titel(p,
                            Component.translatableWithFallback("vadsrijk.kern.beleving.opgevrolijkt", "Opgevrolijkt!")
                                    .withStyle(ChatFormatting.BOLD, ChatFormatting.LIGHT_PURPLE),
                            naam, 70, ROZE);
                }
            }
            sl.playSound(null, c.x, c.y, c.z, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.1f);
        });
    }

    /**
     * Een schokgolf die over het gevechtsterrein loopt: ringen bloesem en roze, en een
     * schermschok voor wie in de buurt staat.
     */
    static void schokgolf(ServerLevel sl, Vec3 c, double straal) {
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.5f, 0.6f);
        sl.playSound(null, c.x, c.y, c.z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS, 1.0f, 0.8f);
        // The shockwave shakes players out to 16 blocks beyond the arena radius.
        schudRond(sl, c, straal + 16, 0.5f, 14);
        // Per tick een groeiende ring, daarna nog een paar keer vallende bloesem.
        DustParticleOptions roze = new DustParticleOptions(0xFF5FC8, 2.2f);
        DustParticleOptions licht = new DustParticleOptions(0xFFC2E8, 1.6f);
        // Across 24 ticks, one per step, the ring radius grows linearly to straal, using r×4
        // points clamped to 16..72; with straal 16, step 0 has r ≈ 0.67 and 16 points, and the
        // last step has r = 16 and 64 points.
        int stappen = 24;
        for (int i = 0; i < stappen; i++) {
            final int stap = i;
            later(sl, i, () -> {
                double r = straal * (stap + 1) / stappen;
                int punten = (int) Math.min(72, Math.max(16, r * 4));
                for (int j = 0; j < punten; j++) {
                    // Each ring is turned 0.1 rad further than the previous one, and the colours
                    // alternate point by point.
                    double a = 2 * Math.PI * j / punten + stap * 0.1;
                    double x = c.x + Math.cos(a) * r;
                    double z = c.z + Math.sin(a) * r;
                    sl.sendParticles(j % 2 == 0 ? roze : licht, x, c.y + 0.4, z, 1, 0, 0.15, 0, 0);
                }
                // The blossom burst grows by one leaf per step, from 8 leaves upward.
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y + 0.5, c.z,
                        8 + stap, r * 0.6, 0.2, r * 0.6, 0.02);
            });
        }
        // Six falling-blossom bursts follow, at 24, 32, … 64 ticks after the shockwave starts.
        for (int i = 0; i < 6; i++) {
            later(sl, stappen + i * 8, () -> sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y + 2, c.z,
                    40, straal * 0.6, 1, straal * 0.6, 0.01));
        }
    }

    /** Guhs in de buurt dansen: om beurten springen, met noten en hartjes. */
    static void dans(ServerLevel sl, Vec3 c, double straal) {
        // The Guh list is taken once: within straal horizontally and 12 blocks vertically of the
        // centre.
        List<GuhEntity> guhs = sl.getEntitiesOfClass(GuhEntity.class,
                new AABB(c, c).inflate(straal, 12, straal));
        // Eight beats, 8 ticks apart. On each beat only Guhs with an even (id + beat) jump, so a
        // given Guh jumps every other beat; the marked flag makes the server send the added 0.42
        // upward velocity.
        for (int i = 0; i < 8; i++) {
            final int stap = i;
            later(sl, i * 8, () -> {
                for (GuhEntity g : guhs) {
                    if (!g.isRemoved() && g.onGround()) {
                        if ((g.getId() + stap) % 2 == 0) {
                            g.setDeltaMovement(g.getDeltaMovement().add(0, 0.42, 0));
                            g.hurtMarked = true;
                        }
                        sl.sendParticles(ParticleTypes.NOTE, g.getX(), g.getY() + g.getBbHeight() + 0.4, g.getZ(),
                                1, 0.2, 0.0, 0.2, 1.0);
                        // Hearts appear only on beats 0, 3 and 6.
                        if (stap % 3 == 0) {
                            sl.sendParticles(ParticleTypes.HEART, g.getX(), g.getY() + g.getBbHeight() + 0.2, g.getZ(),
                                    1, 0.2, 0.1, 0.2, 0.0);
                        }
                    }
                }
            });
        }
    }

    /** Stuurt een schermflits in een kleur naar een speler. */
    static void flits(ServerPlayer p, int kleur, int ticks) {
        // Builds a "flits" payload with the colour and the number of ticks.
        CompoundTag d = new CompoundTag();
        d.putInt("kleur", kleur);
        d.putInt("ticks", ticks);
        BelevingPayloads.stuur(p, "flits", d);
    }
}
