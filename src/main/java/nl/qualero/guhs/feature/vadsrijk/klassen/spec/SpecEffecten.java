/*
 * Applies the spec layer of the Vadsrijk class system. init registers hooks into the kern: flat
 * stat bonuses, cooldown factors, a damage multiplier before each hit, passives after each hit,
 * and extra effects after a skill is used. Short-lived per-player flags are kept in UUID-keyed
 * maps as game-time deadlines. One hook sets a flag and a later hook consumes it: a block opens
 * TEGEN for kussenklap, and stormsprong opens PLOF. tick refreshes BEZONGEN once a second, and
 * vergeet clears every map for one player.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.spec;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.Vaardigheden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.klassen.Fx;
import nl.qualero.guhs.feature.vadsrijk.klassen.Later;
import nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder;

/** Alle bijdragen van specs: stats via kern.Spelers, schadeaanpassing, specials + passieven. */
public final class SpecEffecten {

    /**
     * Deadline in game ticks, 4 seconds after a Schildridder blocks a Vadsrijk mob; the next
     * kussenklap before it consumes the entry.
     */
    static final Map<UUID, Long> TEGEN = new ConcurrentHashMap<>(); // Schildridder: raak terug na blok
    /**
     * Deadline set by stormsprong with the r_reuzenplof node; consumed by the first kussenklap
     * that lands before it.
     */
    static final Map<UUID, Long> PLOF = new ConcurrentHashMap<>(); // Reuzenplof-vlag
    /**
     * Deadline refreshed by tick for party members near a Zegenzanger; while it lasts, their hits
     * on mobs get a small bonus.
     */
    static final Map<UUID, Long> BEZONGEN = new ConcurrentHashMap<>(); // Zegenzanger blessen-tot
    /**
     * Game time of the last Reuzenzwaai wave per player, so a second basic melee hit in the same
     * tick starts no new wave.
     */
    private static final Map<UUID, Long> ZWAAI = new ConcurrentHashMap<>(); // re-entry guard reuzenzwaai

    private SpecEffecten() {}

    /**
     * Must run once before the hooks can act. The cooldown hook returns a factor on the skill's
     * cooldown, or null when no spec applies. For example, kussenklap with cd 100 gives 120/100 =
     * 1.2, which is 20 ticks longer. Stormsprong with cd 100 gives 60/100 = 0.6, and any cd of 40
     * or less gives 0.
     */
    static void init() {
        Spelers.STATS_NA.add(SpecEffecten::stats);
        Schade.VOOR_KLAP.add(SpecEffecten::voorKlap);
        Schade.NA_KLAP.add(SpecEffecten::naKlap);
        Vaardigheden.NA_GEBRUIK.add(SpecEffecten::naGebruik);
        Vaardigheden.COOLDOWN_MOD.add((p, v) -> {
            int cd = v.cooldownTicks();
            // Guards the divisions below against a zero cooldown.
            if (cd <= 0) return null;
            if ("kussenklap".equals(v.id()) && Specs.heeft(p, Spec.REUZENKUSSEN, 1)) return (float) (cd + 20) / cd;
            if ("stormsprong".equals(v.id()) && Specs.heeft(p, Spec.REUZENKUSSEN, 2)) return (float) Math.max(0, cd - 40) / cd;
            return null;
        });
    }

    /**
     * Drops every per-player entry this class keeps, plus the player's combat mark in
     * Specs.GEVECHT.
     */
    static void vergeet(UUID id) {
        TEGEN.remove(id);
        PLOF.remove(id);
        BEZONGEN.remove(id);
        ZWAAI.remove(id);
        Specs.GEVECHT.remove(id);
    }

    // ── stats ──

    static void stats(ServerPlayer p, Stats s) {
        // Flat bonuses, added after the base stats. Rank 3 stacks on rank 1, so a rank-3
        // Strikkenzetter gets 8 + 8 = 16 attack speed.
        if (Specs.heeft(p, Spec.SCHERPSCHUTTER, 1)) {
            s.plus(Stat.KRITIEK, 8);
            s.plus(Stat.KRITIEKSCHADE, 15);
        }
        if (Specs.heeft(p, Spec.STRIKKENZETTER, 1)) s.plus(Stat.AANVALSSNELHEID, 8 + (Specs.heeft(p, Spec.STRIKKENZETTER, 3) ? 8 : 0));
        if (Specs.heeft(p, Spec.STERRENWEVER, 1)) {
            s.plus(Stat.COOLDOWNREDUCTIE, 10);
            s.plus(Stat.ELEMENTSCHADE, 8 + (Specs.heeft(p, Spec.STERRENWEVER, 3) ? 8 : 0));
        }
    }

    // ── schadeaanpassing (spec-laag) ──

    static double voorKlap(Schade.Klap k, double n) {
        // Returned before any multiplier, so no spec changes true damage.
        if (k.soort() == Schade.Soort.WAAR) return n; // ware schade blijft ongemoeid
        // A null skill id becomes empty, so the string checks below simply fail instead of
        // throwing.
        String id = k.skillId() == null ? "" : k.skillId();
        LivingEntity bron = k.bron();
        LivingEntity doel = k.doel();

        // Schildridder als DOEL: blok tegen een Vadsrijk-mob
        if (doel instanceof ServerPlayer d && bron instanceof VadsrijkMob && Knuffelridder.blokt(d)) {
            long nu = d.level().getGameTime();
            if (Specs.heeft(d, Spec.SCHILDRIDDER, 1)) {
                // 4 × 20 = 80 ticks of window from the moment of the block.
                TEGEN.put(d.getUUID(), nu + 4 * 20);
                if (d.level() instanceof ServerLevel sl)
                    sl.sendParticles(ParticleTypes.CRIT, d.getX(), d.getY() + 1.2, d.getZ(), 8, 0.4, 0.4, 0.4, 0.1);
            }
            // computeIfPresent moves the ready time 20 ticks earlier only while kussenklap is
            // already on cooldown.
            if (Spelers.heeftKnoop(d, "r_onbreekbaar"))
                Spelers.data(d).klaarOp.computeIfPresent("kussenklap", (x, t) -> t - 20L);
        }

        // All multipliers below stack by multiplication, in this order.
        if (bron instanceof ServerPlayer p) {
            long nu = p.level().getGameTime();
            boolean basis = id.equals("basis");
            boolean opMob = doel instanceof VadsrijkMob;

            if (id.equals("kussenklap")) {
                // Schildridder R1 tegenstoot: na blok 1.5×
                if (Specs.heeft(p, Spec.SCHILDRIDDER, 1)) {
                    Long t = TEGEN.get(p.getUUID());
                    // Example: a rank-3 Schildridder hitting within the window gets 1.5 × 1.15 =
                    // 1.725 times the damage.
                    if (t != null && t >= nu) {
                        n *= 1.5;
                        TEGEN.remove(p.getUUID());
                        if (p.level() instanceof ServerLevel sl) {
                            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, doel.getX(), doel.getY() + 1.0, doel.getZ(), 1, 0, 0, 0, 0);
                            Fx.geluid(sl, doel.position(), SoundEvents.ANVIL_LAND, 0.5f, 1.8f);
                        }
                    }
                    if (Specs.heeft(p, Spec.SCHILDRIDDER, 3)) n *= 1.15;
                }
                // Reuzenkussen R1: 1.6× op kussenklap; plofvlag van stormsprong
                if (Specs.heeft(p, Spec.REUZENKUSSEN, 1)) n *= 1.6;
                // The plof flag is checked without a spec test; only stormsprong with the node
                // sets it. A Reuzenkussen with both the rank-1 bonus and the flag gets 1.6 × 1.6 =
                // 2.56 times the damage.
                Long pl = PLOF.get(p.getUUID());
                if (pl != null && pl >= nu) {
                    n *= 1.6;
                    PLOF.remove(p.getUUID());
                }
            }
            // Reuzenkussen passief: basis-melee +30% (+40% met R3)
            if (basis && k.soort() == Schade.Soort.MELEE && Specs.heeft(p, Spec.REUZENKUSSEN, 1))
                n *= 1.3 + (Specs.heeft(p, Spec.REUZENKUSSEN, 3) ? 0.1 : 0);
            if (id.equals("stormsprong") && Specs.heeft(p, Spec.REUZENKUSSEN, 2)) n *= 1.6;
            if (id.equals("vahoege_plof") && Specs.heeft(p, Spec.SCHILDRIDDER, 3)) n *= 1.3;

            if (basis && k.soort() == Schade.Soort.AFSTAND) {
                // The long-shot bonus applies only beyond 10 blocks from the target.
                if (Specs.heeft(p, Spec.SCHERPSCHUTTER, 1) && p.distanceTo(doel) > 10) n *= 1.3;
                if (Specs.heeft(p, Spec.SCHERPSCHUTTER, 3)) n *= 1.08;
                if (Spelers.heeftKnoop(p, "j_strikkenweb") && Statussen.heeft(doel, Status.PLAKKERIG)) n *= 1.25;
            }
            if (id.equals("knuffelpijl") && opMob && Specs.heeft(p, Spec.SCHERPSCHUTTER, 2)) n *= 1.8;

            // The Zegenzanger's own bonus of 1.15, or 1.20 with m_slotlied, replaces the smaller
            // 1.08 that party members get from BEZONGEN. A rank-3 meteoorguh without the node
            // reaches 1.15 × 1.3 = 1.495.
            if (opMob && Specs.heeft(p, Spec.ZEGENZANGER, 1)) {
                n *= 1.15 + (Spelers.heeftKnoop(p, "m_slotlied") ? 0.05 : 0);
                if (id.equals("meteoorguh") && Specs.heeft(p, Spec.ZEGENZANGER, 3)) n *= 1.3;
            } else if (opMob) {
                Long b = BEZONGEN.get(p.getUUID());
                if (b != null && b >= nu) n *= 1.08; // bezongen door een zegenzanger in de buurt
            }
        }
        return n;
    }

    // ── passieven na een klap (re-entrant veilig) ──

    static void naKlap(Schade.Uitkomst u) {
        Schade.Klap k = u.klap();
        // Hits that deal nothing do not count as combat and start no passives.
        if (u.schade() <= 0) return;
        // elke gegeven of ontvangen klap telt als gevecht
        if (k.bron() instanceof ServerPlayer p) Specs.gevochten(p);
        // A player counts as fighting when hitting anything, but only when a Vadsrijk mob hits
        // them.
        if (k.doel() instanceof ServerPlayer d && k.bron() instanceof VadsrijkMob) Specs.gevochten(d);
        // Everything below needs a player hitting a Vadsrijk mob.
        if (!(k.bron() instanceof ServerPlayer p) || !(k.doel() instanceof VadsrijkMob m)) return;
        if (!(p.level() instanceof ServerLevel sl)) return;
        String id = k.skillId() == null ? "" : k.skillId();
        long nu = sl.getGameTime();
        if (id.equals("basis") && k.soort() == Schade.Soort.MELEE
                && Specs.heeft(p, Spec.REUZENKUSSEN, 1) && !Long.valueOf(nu).equals(ZWAAI.get(p.getUUID()))) {
            // Reuzenzwaai: 50% splash op alles binnen 3 blokken (re-entry guard: één golf per tick)
            ZWAAI.put(p.getUUID(), nu);
            // Half of the hit's basis value goes to every other mob within 3 blocks. These splash
            // hits carry the id reuzenzwaai, not basis, so they start no new wave themselves.
            double s = k.basis() * 0.5;
            boolean raak = false;
            for (LivingEntity e : Fx.mobsBij(sl, m.position(), 3)) {
                if (e == m) continue;
                Schade.doe(new Schade.Klap(p, e, s, k.element(), Schade.Soort.MELEE, true, "reuzenzwaai"));
                raak = true;
            }
            if (raak) {
                sl.sendParticles(ParticleTypes.SWEEP_ATTACK, m.getX(), m.getY() + 0.8, m.getZ(), 2, 0.6, 0.2, 0.6, 0);
                sl.sendParticles(ParticleTypes.CLOUD, m.getX(), m.getY() + 0.5, m.getZ(), 6, 1.2, 0.2, 1.2, 0.02);
            }
        }
        // Stuns for 20 ticks after stormsprong, and 40 after vahoege_plof below.
        if (id.equals("stormsprong") && Specs.heeft(p, Spec.REUZENKUSSEN, 2)) Statussen.geef(m, Status.VERDOOFD, 20, 1, p);
        if (id.equals("vahoege_plof") && Specs.heeft(p, Spec.SCHILDRIDDER, 3)) Statussen.geef(m, Status.VERDOOFD, 40, 1, p);
    }

    // ── specials ──

    static void naGebruik(ServerPlayer p, Vaardigheid v) {
        if (!(p.level() instanceof ServerLevel sl)) return;
        long nu = sl.getGameTime();
        switch (v.id()) {
            case "stormsprong" -> {
                // Opens an 80-tick window for a boosted kussenklap.
                if (Spelers.heeftKnoop(p, "r_reuzenplof")) PLOF.put(p.getUUID(), nu + 4 * 20);
            }
            case "rolsalto" -> { // R1 kleverige landing: strikje waar je landt
                // The field is centred on the ground below the player's position once the skill
                // has run.
                if (Specs.heeft(p, Spec.STRIKKENZETTER, 1)) strikje(p, sl, Fx.grond(sl, p.position()));
            }
            case "sterrenschot" -> { // R3 strikkenregen: veldje waar je richt
                if (Specs.heeft(p, Spec.STRIKKENZETTER, 3)) {
                    // Aims at a target within 24 blocks and places a sticky field of radius 4 for
                    // 100 ticks at 0.4 × weapon damage.
                    LivingEntity doel = Vaardigheden.doel(p, 24);
                    veld(p, sl, Fx.mikpunt(p, doel, 24), 4, 100, 0.4, true, "strikkenregen");
                }
            }
            case "vadsbron" -> { // Zangkring: magisch veld rond je
                // The field has a radius of 6 with m_grote_bron, or 4 without, and lasts 120
                // ticks.
                if (Specs.heeft(p, Spec.ZEGENZANGER, 2))
                    veld(p, sl, Fx.grond(sl, p.position()), Spelers.heeftKnoop(p, "m_grote_bron") ? 6 : 4, 120, 0.4, false, "zangkring");
            }
            case "meteoorguh" -> { // party in de buurt krijgt Vahoeg
                if (Specs.heeft(p, Spec.ZEGENZANGER, 3)) {
                    for (ServerPlayer lid : Fx.party(p, 10)) {
                        // Every party member within 10 blocks gets VAHOEG for 400 ticks at
                        // strength 0.20.
                        Statussen.geef(lid, Status.VAHOEG, 400, 0.20, p);
                        sl.sendParticles(ParticleTypes.NOTE, lid.getX(), lid.getY() + 2.2, lid.getZ(), 6, 0.5, 0.3, 0.5, 1);
                    }
                    Fx.geluid(sl, p.position(), SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 1.2f);
                }
            }
            default -> {
            }
        }
    }

    /** Strikje: kleverig veldje op de grond (R1). */
    static void strikje(ServerPlayer p, ServerLevel sl, Vec3 c) {
        // Shared by all pulses, so each entity is caught at most once during the strikje's whole
        // life.
        Set<UUID> gevangen = ConcurrentHashMap.newKeySet();
        // The damage-over-time value is 15% of weapon damage, never below 1; weapon damage 20
        // gives 3.
        double dot = Math.max(1, Spelers.wapenSchade(p) * 0.15);
        Fx.geluid(sl, c, SoundEvents.TRIPWIRE_ATTACH, 1f, 1.2f);
        // Schedules 13 pulses, at 0, 10, …, 120 ticks.
        for (int t = 0; t <= 120; t += 10) {
            Later.na(t, () -> {
                // A removed owner stops every remaining pulse.
                if (p.isRemoved()) return;
                Fx.ring(sl, Fx.stof(Spec.STRIKKENZETTER.kleur, 1.1f), c.add(0, 0.1, 0), 2.5, 14);
                for (LivingEntity e : Fx.mobsBij(sl, c, 2.5)) {
                    if (gevangen.add(e.getUUID())) {
                        Statussen.geef(e, Status.PLAKKERIG, 60, 1, p);
                        Statussen.geef(e, Status.GESPOREN, 80, dot, p);
                        sl.sendParticles(ParticleTypes.ITEM_SLIME, e.getX(), e.getY() + 0.3, e.getZ(), 12, 0.3, 0.1, 0.3, 0.05);
                        Fx.geluid(sl, e.position(), SoundEvents.TRIPWIRE_CLICK_ON, 1f, 1.4f);
                    }
                }
            });
        }
    }

    /** Tijdelijk veldje (Strikkenregen = plakkerig, Zangkring = magieschade). */
    static void veld(ServerPlayer p, ServerLevel sl, Vec3 c, double r, int ticks, double mult, boolean plak, String skill) {
        int kleur = plak ? Spec.STRIKKENZETTER.kleur : Spec.ZEGENZANGER.kleur;
        // Pulses run every 10 ticks up to and including ticks. Damage falls only on pulses at
        // multiples of 20 after the start, so 100 ticks give 5 hits and 120 give 6.
        for (int t = 0; t <= ticks; t += 10) {
            int tt = t;
            Later.na(t, () -> {
                if (p.isRemoved()) return;
                // The number of ring points grows with the radius: radius 4 gives 28.
                Fx.ring(sl, Fx.stof(kleur, 1.5f), c.add(0, 0.15, 0), r, (int) (r * 7));
                sl.sendParticles(plak ? ParticleTypes.ITEM_SLIME : ParticleTypes.NOTE, c.x, c.y + 0.6, c.z, 3, r * 0.4, 0.2, r * 0.4, plak ? 0.02 : 1);
                if (tt % 20 == 0 && tt != 0) {
                    // Damage is read from the current weapon on each pulse, not at the cast.
                    double s = Spelers.wapenSchade(p) * mult;
                    for (LivingEntity e : Fx.mobsBij(sl, c, r)) {
                        Schade.doe(new Schade.Klap(p, e, s, Spelers.wapenElement(p),
                                plak ? Schade.Soort.AFSTAND : Schade.Soort.MAGIE, false, skill));
                        // The sticky version also re-applies PLAKKERIG for 30 ticks on each damage
                        // pulse.
                        if (plak) Statussen.geef(e, Status.PLAKKERIG, 30, 1, p);
                    }
                }
            });
        }
    }

    // ── tick: liedpuls + party-bezongen, 1/sec ──

    static void tick(MinecraftServer server) {
        int tik = server.getTickCount();
        // Runs the rest only once a second, on server ticks that are multiples of 20.
        if (tik % 20 != 0) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        long nu = sl.getGameTime();
        // Expired deadlines are removed first, so the map holds only live entries.
        BEZONGEN.values().removeIf(t -> t < nu);
        for (ServerPlayer p : sl.players()) {
            if (!Specs.heeft(p, Spec.ZEGENZANGER, 1)) continue;
            for (ServerPlayer lid : Fx.party(p, 10))
                if (lid != p) BEZONGEN.put(lid.getUUID(), nu + 30);
            // Within a tick that already passed the 20 check, this is true every second run, so
            // every 2 seconds.
            if (tik % 40 == 0 && Specs.inGevecht(p)) { // liedpuls: elke 2 sec in gevecht
                // The pulse hits mobs within 6 blocks, or 8 with m_slotlied, for 0.75 × weapon
                // damage each.
                double r = 6 + (Spelers.heeftKnoop(p, "m_slotlied") ? 2 : 0);
                double s = Spelers.wapenSchade(p) * 0.75;
                boolean raak = false;
                for (LivingEntity e : Fx.mobsBij(sl, p.position(), r)) {
                    Schade.doe(new Schade.Klap(p, e, s, Spelers.wapenElement(p), Schade.Soort.MAGIE, true, "liedpuls"));
                    raak = true;
                }
                // Effects play only when at least one mob was hit.
                if (raak) {
                    Fx.ring(sl, Fx.stof(Spec.ZEGENZANGER.kleur, 1.4f), p.position().add(0, 0.3, 0), r, (int) (r * 6));
                    sl.sendParticles(ParticleTypes.NOTE, p.getX(), p.getY() + 2.2, p.getZ(), 4, 0.6, 0.3, 0.6, 1);
                    Fx.geluid(sl, p.position(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.6f, 1.2f + p.getRandom().nextFloat() * 0.4f);
                }
            }
        }
    }

    /** Ceremonie-ring rond de speler. */
    static void ceremonie(ServerPlayer p, int stap) {
        Spec s = Specs.spec(p);
        // A player without a spec gets no ceremony.
        if (s == null || !(p.level() instanceof ServerLevel sl)) return;
        // The centre is taken once, so the rings stay where the player stood when it began.
        Vec3 c = p.position();
        // Schedules 12 rings from tick 10 to tick 120. They climb from 0.25 to 3 blocks, and the
        // radius is 2.5 + 0.5 × stap.
        for (int t = 10; t < 130; t += 10) {
            int tt = t;
            Later.na(t, () -> Fx.ring(sl, Fx.stof(s.kleur, 2f), c.add(0, tt / 40.0, 0), 2.5 + stap * 0.5, 24));
        }
    }
}
