/*
 * A boss built on Z3Baas that spawns separate root entities on its first fight tick and lets them
 * shield and heal it. Each living root cuts damage taken by 20% through schadeFactor and, every 20
 * ticks, heals the boss 0.3% of its max per root. A periodic pulse darkens players and makes the
 * living roots hittable for 30 ticks. kiesAanval picks a grab along a strip running from the arena
 * edge, a slam, or a spore strike, with cooldowns run down in vecht. When a root breaks, doelKapot
 * hides it and may start a regrowth timer that vecht counts down; defeat and removal discard every
 * root.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.hart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Vast;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Wortelwurger — baas van het hart met voedingswortels.
 *
 * Wortels = echte [Z3Doel]'s (5% van het baas-hp), alleen raakbaar tijdens een klop.
 * Elke levende wortel geeft 20% minder schade op de baas en laat hem genezen.
 * Klop: duisternis voor elke strijder, de wortels worden even raakbaar.
 */
public class Wortelwurger extends Z3Baas {

    /**
     * Synced to clients: true from the start of a pulse until klopDuur runs out.
     */
    private static final EntityDataAccessor<Boolean> KLOP =
            SynchedEntityData.defineId(Wortelwurger.class, EntityDataSerializers.BOOLEAN);

    /**
     * Filled once in vecht, in spawn order, so a root's number is its index and teruggroei keys
     * can look it up.
     */
    private final List<Z3Doel> wortels = new ArrayList<>();
    /** Groeitimer per afgekapte wortel, sleutel = het nummer van de wortel. */
    private final Map<Integer, Integer> teruggroei = new HashMap<>();
    /**
     * Ticks until the next pulse; klopDuur holds the ticks left in the current pulse.
     */
    private int klopT = 80;
    private int klopDuur;
    private int grijpCd = 80;
    private int slamCd = 120;
    private int sporeCd = 60;
    /**
     * gekapt counts every root break, regrown roots included; gegrepen counts successful grabs.
     */
    public int gekapt;
    public int gegrepen;

    public Wortelwurger(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(KLOP, false);
    }

    public boolean klopt() {
        return entityData.get(KLOP);
    }

    @Override public String baasId() { return "wortelwurger"; }
    @Override public String kerker() { return "hart"; }
    @Override protected String[] actieAnimaties() { return new String[]{"grijp", "klop"}; }

    /**
     * At level 10: 7600 + 3000 = 10600 hp.
     */
    @Override protected double hp(int level) { return 7600 + 300 * level; }
    @Override protected double klap(int level) { return 20 + 2.3 * level; }

    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); }

    @Override public Element standaardElement() {
        return Element.NATUUR;
    }

    @Override protected double[] fases() { return new double[]{0.66, 0.33}; }

    @Override protected double jaagSnelheid() { return 0.8; }

    public List<Z3Doel> wortels() { return wortels; }

    public int levend() {
        // A root counts as living while not removed and above 0.01 vads.
        return (int) wortels.stream().filter(w -> !w.isRemoved() && w.vads() > 0.01).count();
    }

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // Two living roots give 1 - 0.4 = 0.6, three give 0.4.
        return 1 - 0.2 * levend();   // elke levende wortel 20% minder schade
    }

    @Override
    protected void opFase(int fase) {
        kaart("vadsrijk.z3bazen.ww.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (grijpCd <= 0) {
            Vec3 m = zMidden();
            // One grab, one more from phase 2, one more with over two players, capped at the
            // player count: three players in phase 2 give 3.
            int n = Math.min(l.size(), 1 + (fase() >= 2 ? 1 : 0) + (l.size() > 2 ? 1 : 0));
            for (int i = 0; i < n; i++) {
                // de eerste grijp gaat naar een speler op afstand, de rest willekeurig
                ServerPlayer p = i == 0 && iemandOpAfstand() ? afstandsDoel()
                        : l.get((i + getRandom().nextInt(l.size())) % l.size());
                // afstandsDoel can return null; that grab is skipped but the others still run.
                if (p == null) continue;
                Vec3 doel = voetVan(p);
                // de grijpstrook komt van de arena-rand, richting het doel
                Vec3 r = doel.subtract(m).multiply(1, 0, 1);
                // A near-zero direction falls back to +x so normalize never gets zero length.
                r = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
                // The strip starts half a block inside the arena radius, on the target's side.
                Vec3 muur = m.add(r.scale(zStraal() - 0.5));
                // en loopt tot drie blokken voorbij het doel, richting het midden
                Vec3 eind = doel.subtract(r.scale(3));
                // The strip is 2.4 wide and telegraphed for tg(30) ticks, the same delay as the
                // check below.
                Telegraaf.lijn(sl, muur, eind, 2.4, tg(30), 0xFF2A2A);
                BaasVfx.windup(this, tg(30));
                // Each grab's lambda captures its own muur and eind, so several strips resolve on
                // their own.
                later(tg(30), () -> {
                    for (ServerPlayer q : strijders())
                        if (inStrook(q.position(), muur, eind, 1.3)
                                && !Z3Vast.vast(q)) {
                            // Players already held by Z3Vast are skipped when the strip resolves.
                            gegrepen++;
                            // vast op de plek waar de speler gegrepen werd
                            Vec3 plek = q.position();
                            // plek is fixed at grab time, so the supplier always returns the spot
                            // where the player was caught.
                            Z3Vast.pak(this, q, "wortel", () -> plek,
                                    8, 100, 0.04, () -> mech(q, 0.3, "wurg"));
                            sl.sendParticles(new DustParticleOptions(0x6A6A7A, 2f),
                                    q.getX(), q.getY() + 1, q.getZ(), 30, 0.5, 0.8, 0.5, 0);
                        }
                    // The sound plays at the strip's wall end.
                    sl.playSound(null, muur.x, muur.y, muur.z, SoundEvents.ROOTS_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
                });
            }
            // Animation, text and cooldown are applied even if every target came out null.
            speel("grijp");
            zeg("vadsrijk.z3bazen.ww.grijp", ChatFormatting.RED);
            grijpCd = 160;
            rustT = 50;
            laatsteAanval = "grijp";
            return;
        }
        // The slam needs the target within 7 blocks.
        if (slamCd <= 0 && zDoel() != null && zDoel().distanceTo(this) < 7) {
            inslag(position(), 5, 26, 0.35, "slam", Status.PLAKKERIG,
                    ParticleTypes.CAMPFIRE_COSY_SMOKE);
            slamCd = 140;
            rustT = 40;
            laatsteAanval = "slam";
            return;
        }
        // Without a distant target the cooldown is not reset and the boss only rests 10 ticks.
        if (sporeCd <= 0) {
            ServerPlayer v = afstandsDoel();
            if (v != null) {
                inslag(voetVan(v), 3, 30, 0.25, "sporen", Status.GESPOREN,
                        new DustParticleOptions(0x8A9AB0, 2f));
                sporeCd = 90;
                rustT = 20;
                laatsteAanval = "sporen";
                return;
            }
        }
        rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        grijpCd--;
        slamCd--;
        sporeCd--;

        // de wortels spawnen bij de eerste gevechtstick
        if (wortels.isEmpty()) {
            // If every create returns null the list stays empty, and spawning is tried again on
            // the next tick.
            for (int i = 0; i < Z3BazenPlekken.WURGER_WORTELS.length; i++) {
                Z3Doel w = Z3BazenRegistry.VOEDINGSWORTEL.get().create(sl, EntitySpawnReason.EVENT);
                if (w == null) continue;
                // een wortel krijgt 5% van het baas-hp
                w.koppel(this, i, hp(Math.min(50, mobLevel())) * 0.05, punt(Z3BazenPlekken.WURGER_WORTELS[i]));
                w.zetRaakbaar(false);   // alleen raakbaar tijdens een klop
                sl.addFreshEntity(w);
                wortels.add(w);
            }
        }

        // klop: duisternis voor de strijders, levende wortels worden raakbaar
        if (--klopT <= 0) {
            // The next pulse comes after 60 ticks in phase 3, 80 otherwise; darkness lasts 34
            // ticks, a little longer than the 30-tick pulse.
            klopT = fase() >= 3 ? 60 : 80;
            klopDuur = 30;
            entityData.set(KLOP, true);
            speel("klop");
            sl.playSound(null, blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 4, 0.6f);
            for (ServerPlayer p : l)
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 34, 0, false, false));
            // Only living roots become hittable; broken roots stay unhittable.
            for (Z3Doel w : wortels) if (w.vads() > 0.01) {
                w.zetRaakbaar(true);
                w.speel("klop");
            }
        }
        // When the pulse ends, every root is made unhittable, living or not.
        if (klopDuur > 0 && --klopDuur == 0) {
            entityData.set(KLOP, false);
            wortels.forEach(w -> w.zetRaakbaar(false));
        }
        // klopDuur was already lowered above, so particles stop on the tick the pulse ends.
        if (klopDuur > 0 && tickCount % 3 == 0) {
            for (Z3Doel w : wortels) if (w.vads() > 0.01)
                sl.sendParticles(new DustParticleOptions(0xFF5FC8, 1.8f),
                        w.getX(), w.getY() + 1.2, w.getZ(), 6, 0.4, 0.8, 0.4, 0);
        }

        // levende wortels genezen de baas
        if (tickCount % 20 == 0 && levend() > 0)
            heal(maxVads() * 0.003 * levend());

        // afgekapte wortels groeien terug zodra hun timer afloopt
        teruggroei.replaceAll((i, t) -> t - 1);
        // Looping over a copy lets entries be removed inside the loop; a timer set to 600 reaches
        // 0 after 600 ticks.
        for (var tak : new ArrayList<>(teruggroei.entrySet())) {
            if (tak.getValue() == 0 && tak.getKey() < wortels.size()) {
                Z3Doel w = wortels.get(tak.getKey());
                // A regrown root gets full vads and is visible again, but only becomes hittable at
                // the next pulse.
                w.zetVads(w.maxVads());
                w.setInvisible(false);
                teruggroei.remove(tak.getKey());
                zeg("vadsrijk.z3bazen.ww.groei", ChatFormatting.GOLD);
            }
        }
    }

    @Override
    public void doelKapot(Z3Doel w, @Nullable LivingEntity bron) {
        // Runs only on the server.
        if (!(level() instanceof ServerLevel sl)) return;
        gekapt++;
        w.setInvisible(true);
        pluis(sl, w.position().add(0, 1, 0), 1.2, 2);
        zeg("vadsrijk.z3bazen.ww.gekapt", ChatFormatting.GREEN, 4 - levend());
        // Regrowth is only queued when vahoeg() holds and no timer is already running for that
        // root number.
        if (vahoeg() && !teruggroei.containsKey(w.nummer))
            teruggroei.put(w.nummer, 600);   // 30 seconden tot de wortel teruggroeit
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Read before super, so cleanup runs only on the call where geplofd first turns true.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            entityData.set(KLOP, false);
            // Frees every player held under this boss's UUID.
            Z3Vast.losAlles(getUUID(), sl.getServer());
            wortels.forEach(w -> w.discard());
            zeg("vadsrijk.z3bazen.ww.verslagen", ChatFormatting.GOLD);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Roots are discarded whenever the boss is removed, not only when it is defeated.
        wortels.forEach(w -> w.discard());
        super.remove(reason);
    }
}
