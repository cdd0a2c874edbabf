/*
 * Runs a dungeon boss that sets out crumb-pile targets at every phase change and takes only 0.35
 * of normal damage while any pile stands. Players clear a pile with three brush uses, or by
 * breaking it. When the last pile goes, the boss is stunned for 100 ticks and takes 1.5 times
 * damage for 140 ticks. On each fight tick vecht counts down four attack cooldowns, and kiesAanval
 * fires the first ready attack in the fixed order mors, stof, veeg, regen. Phase changes also
 * spawn helper mobs whose UUIDs are tracked so they can be discarded in remove and
 * opgevrolijktAlle.
 */
package nl.qualero.guhs.feature.vadsrijk.zone8.kerker.baas;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8Mobs;

/**
 * <b>De Kruimelwacht.</b>
 *
 * <p>Zet bij elke fase kruimelhopen neer; zolang er hopen staan krijgt de baas
 * minder schade. Zodra <b>alle</b> hopen weggeveegd of kapot zijn raakt hij
 * overstuur: kort verdoofd en tijdelijk extra schade.
 */
public class Kruimelwacht extends Z8KerkerBaas {

    /** Veegklappen die een kruimelhoop nodig heeft. */
    public static final int VEEG_KLIKKEN = 3;
    /** Ticks dat de baas nog overstuur is (en extra schade krijgt). */
    private int overstuur;
    /**
     * Counts fight ticks while piles stand and drives the periodic puff strikes in vecht;
     * alleKruimels resets it so each new set of piles restarts that rhythm.
     */
    private int stofT;

    /**
     * Attack cooldowns in ticks, lowered by one per vecht call; the different starting values make
     * veeg come first after 50 ticks and mors last after 150.
     */
    private int veegCd = 50;
    private int stofCd = 120;
    private int regenCd = 90;
    private int morsCd = 150;
    /**
     * Counters raised once per cast or removed pile; nothing in this class reads them.
     */
    public int vegen, wolken, morsen, hopenWeg;

    public Kruimelwacht(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override public String baasId() { return "kruimels"; }
    @Override protected String arenaNaam() { return "z8kerker:kruimels"; }
    @Override protected String standInThema() { return "opperdemper"; }

    @Override protected String[] actieAnimaties() { return new String[]{"aanval", "veeg", "stof", "schud", "boos"}; }

    /**
     * For example, level 10 gives 7800 + 2700 = 10500.
     */
    @Override protected double hp(int level) { return 7_800 + 270 * level; }

    /**
     * For example, level 10 gives 19 + 21.5 = 40.5.
     */
    @Override protected double klap(int level) { return 19.0 + 2.15 * level; }

    @Override public Element standaardElement() { return Element.NATUUR; }

    @Override protected double[] fases() { return new double[]{0.6, 0.3}; }

    @Override protected double jaagSnelheid() { return 0.85; }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Overstuur is checked before the pile count, so the 1.5 bonus still applies if a phase
        // change sets out new piles during those 140 ticks.
        if (overstuur > 0) return 1.5;
        if (hopen() > 0) return 0.35;
        return 1.0;
    }

    /**
     * Counts the live targets of the crumb-pile type through doelen, so piles removed with doelWeg
     * no longer count.
     */
    public int hopen() { return doelen(Z8KerkerRegistry.KRUIMELHOOP.get()).size(); }

    /** Hoeveel hopen de Kruimelwacht afhankelijk van de partijgrootte opstapelt. */
    public static int hopenVoor(int spelers) {
        // One player or none gives 3 piles, two or three give 4, and four or more give 5.
        return spelers <= 1 ? 3 : spelers <= 3 ? 4 : 5;
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        alleKruimels(sl);
        // Helpers are only spawned when none are tracked, so later phases don't stack more. The
        // count is 1 + min(3, max(1, players)): one player gives 2 and five players give 4, spread
        // evenly on a ring of radius 8. A null spawn is simply not tracked.
        if (hulpjes.isEmpty()) {
            int n = 1 + Math.min(3, Math.max(1, strijders().size()));
            for (int i = 0; i < n; i++) {
                Vec3 v = voetVan(ring(zMidden(), 8.0, i * Math.PI * 2 / n));
                VadsrijkMob m = Z8Mobs.zet(sl, "harnasje", BlockPos.containing(v),
                        Math.max(60, mobLevel() - 1), "z8kerker:kruimels#hulp");
                if (m != null) hulpjes.add(m.getUUID());
            }
        }
    }

    /** Ruimt oude hopen op en zet 3..5 nieuwe kruimelhopen rond het midden (afhankelijk van de spelers). */
    public void alleKruimels(ServerLevel sl) {
        // Old piles are cleared first so that exactly hopenVoor piles stand afterwards.
        ruim(Z8KerkerRegistry.KRUIMELHOOP.get());
        stofT = 0;
        int n = hopenVoor(strijders().size());
        // The random start angle turns the layout each time. The ring radius is min(8, zStraal -
        // 4), so an arena radius of 10 puts the piles 6 blocks out.
        double start = getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            zetDoel(sl, Z8KerkerRegistry.KRUIMELHOOP.get(), i,
                    maxVadsZonderZone() * 0.035,
                    voetVan(ring(zMidden(), Math.min(8.0, zStraal() - 4.0), start + i * Math.PI * 2 / n)));
        }
        speel("schud");
        kaart(key("kruimels.alle"), 0xA040FF);
        praat("kruimels.bewaard");
        zegAlle(key("kruimels.hopen"), ChatFormatting.LIGHT_PURPLE, n);
        sl.playSound(null, blockPosition(), SoundEvents.SAND_PLACE, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        if (!(level() instanceof ServerLevel sl)) return;
        // Only crumb piles react. Each use raises the stand by one: the first two uses show "1/3"
        // and "2/3" to the user, and the third removes the pile.
        if (d.getType() != Z8KerkerRegistry.KRUIMELHOOP.get()) return;
        d.zetStand(d.stand() + 1);
        d.speel("klop");
        sl.playSound(null, d.blockPosition(), SoundEvents.BRUSH_SAND, SoundSource.PLAYERS, 1.4f, 1f);
        if (d.stand() >= VEEG_KLIKKEN) hoopWeg(sl, d);
        else p.sendOverlayMessage(Component.translatable(
                key("kruimels.veeg"), d.stand(), VEEG_KLIKKEN).withStyle(ChatFormatting.GOLD));
    }

    @Override
    public void doelKapot(Z3Doel d, @Nullable LivingEntity killer) {
        if (d.getType() != Z8KerkerRegistry.KRUIMELHOOP.get()) return;
        // Breaking a pile takes the same path as brushing it away, so both count towards clearing
        // all piles.
        if (level() instanceof ServerLevel sl) hoopWeg(sl, d);
    }

    private void hoopWeg(ServerLevel sl, Z3Doel d) {
        Vec3 v = d.position().add(0, 0.5, 0);
        hopenWeg++;
        // The pile must be removed before hopen() is read below; otherwise the last pile would
        // still count and the boss would never become overstuur.
        doelWeg(d);
        sl.sendParticles(new DustParticleOptions(0xDCA85E, 1.8f), v.x, v.y, v.z, 50, 0.8, 0.5, 0.8, 0.05);
        sl.playSound(null, BlockPos.containing(v), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.6f, 0.8f);
        if (hopen() > 0) {
            zegAlle(key("kruimels.over"), ChatFormatting.LIGHT_PURPLE, hopen());
            return;
        }
        // Overstuur lasts 140 ticks, 40 longer than the 100-tick stun, so there is a short window
        // where the boss acts again but still takes extra damage.
        overstuur = 140;
        Statussen.geef(this, Status.VERDOOFD, 100, 1.0, null);
        speel("boos");
        praat("kruimels.weg");
        kaart(key("kruimels.overstuur"), 0xFFD24A);
    }

    // --- aanvallen -------------------------------------------------------------

    /** {@code veeg}: een kegel — wie in de kegel staat krijgt een tik en wordt weggeduwd. */
    public void veeg(ServerLevel sl, @Nullable ServerPlayer op) {
        // An explicit target takes precedence over the current zDoel.
        ServerPlayer d = op != null ? op : zDoel();
        if (d == null) return;
        vegen++;
        kijkNaar(d.position());
        // Position and facing are captured at cast time, so the hit checks the cone as it was
        // shown even if the boss turns during the 24-tick delay.
        Vec3 c = position();
        Vec3 dir = voor();
        Z7Vfx.kegel(sl, c, dir, 8.0, 120.0, tg(24), 0xFF2A2A);
        speel("veeg");
        Z6Vfx.cast(this, "kruimel_veeg", tg(24));
        later(tg(24), () -> {
            sl.playSound(null, blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.HOSTILE, 2.0f, 0.6f);
            for (ServerPlayer p : strijders()) {
                Vec3 v = p.position().subtract(c).multiply(1, 0, 1);
                double dist = v.lengthSqr();
                // Squared horizontal distance, so 64 means 8 blocks, the cone's length.
                if (dist > 64) continue;
                // cos(60°) = 0.5 is the half-angle of the 120° cone. Anyone within about 1.41
                // blocks is hit regardless of direction, and the height difference must be under
                // 3.
                if ((dist < 2 || v.normalize().dot(dir) > Math.cos(Math.toRadians(60)))
                        && Math.abs(p.getY() - c.y) < 3) {
                    mech(p, 0.2, "kruimel_veeg");
                    duw(p, c, 1.0);
                }
            }
        });
    }

    /** {@code stof}: een ring van 2,6 tot 7,5 blokken rond de baas; binnen of buiten de ring staan is veilig. */
    public void wolk(ServerLevel sl) {
        wolken++;
        Vec3 c = position();
        Z7Vfx.donut(sl, c, 2.6, 7.5, tg(26), 0xA040FF);
        speel("stof");
        later(tg(26), () -> {
            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y + 0.6, c.z, 60, 4, 0.4, 4, 0.01);
            Z7Vfx.golf(sl, c, 7.5, 0xDCA85E);
            for (ServerPlayer p : strijders()) {
                // Both ring edges are inclusive, so q = 2.6 or 7.5 still counts as a hit.
                double q = vlak(p, c);
                if (q >= 2.6 && q <= 7.5 && Math.abs(p.getY() - c.y) < 3) {
                    mech(p, 0.16, "kruimel_stof");
                }
            }
        });
    }

    /** {@code morsen}: één speler krijgt vier inslagen op zijn plek, elke seconde één. */
    public void mors(ServerLevel sl, @Nullable ServerPlayer op) {
        List<ServerPlayer> l = strijders();
        // Without an explicit target, a random fighter is chosen; with no fighters the attack is
        // skipped.
        ServerPlayer p = op != null ? op : l.isEmpty() ? null : l.get(getRandom().nextInt(l.size()));
        if (p == null) return;
        morsen++;
        speel("boos");
        praat("kruimels.mors", p.getDisplayName());
        p.sendOverlayMessage(Component.translatable(key("kruimels.mors.jij"))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        Z7Vfx.cirkel(sl, p.position(), 1.6, tg(20), 0xA040FF);
        for (int i = 0; i < 4; i++) {
            // The four strikes land at tg(20), +20, +40 and +60 ticks. Each reads the player's
            // position when it fires, so it follows them, and it is skipped if they died or left
            // the fight.
            later(tg(20) + i * 20, () -> {
                if (!p.isAlive() || !zDoetMee(p)) return;
                inslag(new Vec3(p.getX(), Math.floor(p.getY() + 0.01), p.getZ()),
                        2.2, 20, 0.13, "kruimel_mors", null, ParticleTypes.CRIT);
            });
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty()) return;
        // The checks run in fixed priority, so a ready mors blocks the others that tick; only the
        // chosen attack's cooldown is reset, and rustT sets the pause before the next choice.
        if (morsCd <= 0) {
            mors(sl, null);
            morsCd = 260;
            rustT = 40;
            laatsteAanval = "mors";
        } else if (stofCd <= 0) {
            wolk(sl);
            stofCd = 200;
            rustT = tg(26) + 15;
            laatsteAanval = "stofwolk";
        } else if (veegCd <= 0) {
            veeg(sl, null);
            veegCd = 120;
            rustT = tg(24) + 15;
            laatsteAanval = "veeg";
        } else if (regenCd <= 0) {
            // The crumb rain strikes at every listed player's feet at once.
            for (ServerPlayer p : l) {
                inslag(voetVan(p), 2.4, 26, 0.14, "kruimel_regen", null, ParticleTypes.CRIT);
            }
            speel("schud");
            regenCd = 190;
            rustT = 30;
            laatsteAanval = "kruimelregen";
        } else rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns keep dropping below zero while another attack has priority, and they are only
        // reset when their own attack is chosen.
        veegCd--;
        stofCd--;
        regenCd--;
        morsCd--;
        if (overstuur > 0) overstuur--;
        // Because of the short-circuit, stofT only advances while piles stand. The puffs land at
        // counts 80, 180, 280 and so on.
        if (hopen() > 0 && ++stofT % 100 == 80) {
            for (ServerPlayer p : l) {
                inslag(voetVan(p), 2.2, 22, 0.1, "kruimel_pluf", null, ParticleTypes.CLOUD);
            }
        }
    }

    /**
     * UUIDs of this boss's spawned helpers; they are looked up by UUID at cleanup time.
     */
    private final List<UUID> hulpjes = new ArrayList<>();

    @Override
    public void remove(RemovalReason reason) {
        // Helpers are discarded before the boss itself is removed.
        hulpWeg();
        super.remove(reason);
    }

    private void hulpWeg() {
        // Entities are only looked up and discarded on a server level, but the list is cleared in
        // every case.
        if (level() instanceof ServerLevel sl) {
            for (UUID u : hulpjes) {
                Entity e = sl.getEntity(u);
                if (e != null) e.discard();
            }
        }
        hulpjes.clear();
    }

    @Override
    protected void opPlof() {
        super.opPlof();
        praat("kruimels.blij");
    }

    @Override
    protected void opgevrolijktAlle(ServerLevel sl, Set<ServerPlayer> wie) {
        super.opgevrolijktAlle(sl, wie);
        // Tracked helpers are removed as well once the base handling has run.
        hulpWeg();
        zegAlle(key("kruimels.open"), ChatFormatting.GREEN);
    }
}
