package nl.qualero.guhs.feature.vadsrijk.zone8.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;

/**
 * Base for one part of a raid stop. begin sets it up and waits; the first tick with a player calls
 * start, then speel runs each tick until stop. Everything spawned is tracked by UUID so stop can
 * remove it.
 */
abstract class RaidDeel implements Z3Doel.Doelhouder {

    final int halte;
    protected boolean actief;
    protected boolean begonnen;
    protected int t;
    /** The group this part plays for; null before begin. */
    @Nullable
    protected Z8Raid.Groep g;
    /** Everything the part spawned; removed on stop. */
    protected final List<UUID> dingen = new ArrayList<>();
    private final List<IntPredicate> taken = new ArrayList<>();

    RaidDeel(int halte) {
        this.halte = halte;
    }

    void begin(ServerLevel sl, Z8Raid.Groep g) {
        // Stopping first means a restarted part drops the entities and tasks of its previous run.
        stop(sl);
        this.g = g;
        actief = true;
        t = 0;
        zetKlaar(sl);
    }

    /** Sets the part up before any player has arrived. */
    protected abstract void zetKlaar(ServerLevel sl);

    /** Called once when the first player is present. */
    protected void start(ServerLevel sl) {}

    protected abstract void speel(ServerLevel sl, List<ServerPlayer> spelers);

    void stop(ServerLevel sl) {
        actief = false;
        begonnen = false;
        taken.clear();
        for (UUID u : dingen) {
            Entity e = sl.getEntity(u);
            if (e != null) e.discard();
        }
        dingen.clear();
    }

    boolean begonnen() {
        return actief && begonnen;
    }

    /** Group size, 1 without a group. */
    int n() {
        return g == null ? 1 : g.n;
    }

    void tick(ServerLevel sl) {
        if (!actief) return;
        List<ServerPlayer> l = spelers(sl);
        if (!begonnen) {
            if (l.isEmpty()) return; // wait for the first player
            // t restarts here, so it counts ticks since the first player arrived. It is
            // incremented before speel, so the first speel sees t = 1.
            begonnen = true;
            t = 0;
            start(sl);
        }
        t++;
        // This iterates a copy because a task may add tasks, or call stop, which clears taken. The
        // actief and contains checks skip tasks dropped that way during this pass.
        for (IntPredicate p : new ArrayList<>(taken))
            if (actief && taken.contains(p) && p.test(0)) taken.remove(p);
        if (actief) speel(sl, l);
    }

    /** Players this part may hit; creative players only when nobody else qualifies. */
    List<ServerPlayer> spelers(ServerLevel sl) {
        List<ServerPlayer> l = new ArrayList<>();
        List<ServerPlayer> creatief = new ArrayList<>();
        for (ServerPlayer p : sl.players())
            if (!p.isSpectator() && p.isAlive() && !Flauwvallen.beschermd(p)
                    && magRaken(p))
                (p.isCreative() ? creatief : l).add(p);
        // Creative players are only targeted when no one else qualifies.
        return l.isEmpty() ? creatief : l;
    }

    @Override
    public boolean magRaken(Player p) {
        if (!(p instanceof ServerPlayer sp)) return false;
        // When testFilter is set it fully replaces the raid membership check.
        return testFilter != null ? testFilter.test(sp) : Z8Raid.doetMee(sp, halte);
    }

    /** When set, magRaken asks this instead of the raid membership. */
    @Nullable
    Predicate<ServerPlayer> testFilter;

    @Override
    public boolean bestaat() {
        return actief;
    }

    @Override
    public void kapot(Z3Doel doel, @Nullable LivingEntity bron) {
    }

    /** HUD lines of this part. */
    abstract List<Object[]> hud();

    /** Runs p every tick with the ticks since it was added, until it returns true. */
    protected void taak(IntPredicate p) {
        // The wrapper keeps its own counter, so the argument passed to test is ignored. The first
        // call sees 0.
        taken.add(new IntPredicate() {
            int i;
            @Override
            public boolean test(int ignored) {
                return p.test(i++);
            }
        });
    }

    /** Runs r once after {@code ticks} ticks. */
    protected void later(int ticks, Runnable r) {
        // The first check sees i = 0, so r runs on the (ticks+1)-th task pass after being added.
        // later(0, r) waits for the next pass rather than running now.
        taak(i -> {
            if (i >= ticks) {
                r.run();
                return true;
            }
            return false;
        });
    }

    /** Spawns a RaidDoel bound to this part, not yet hittable. */
    @Nullable
    protected RaidDoel zet(ServerLevel sl, EntityType<RaidDoel> type, int nr, double vads, Vec3 v, float yaw) {
        RaidDoel d = type.create(sl, EntitySpawnReason.MOB_SUMMONED);
        if (d == null) return null;
        d.koppel(this, nr, 80, vads, v);
        d.kijk(yaw);
        d.zetRaakbaar(false);
        sl.addFreshEntity(d);
        // The UUID is recorded so stop discards this entity.
        dingen.add(d.getUUID());
        return d;
    }

    /** All living RaidDoels of the type that this part spawned. */
    protected List<RaidDoel> alle(ServerLevel sl, EntityType<RaidDoel> type) {
        List<RaidDoel> l = new ArrayList<>();
        for (UUID u : dingen)
            if (sl.getEntity(u) instanceof RaidDoel d && d.getType() == type && !d.isRemoved()) l.add(d);
        return l;
    }

    /** True damage as a fraction of the player's max vads, capped at 0.6. */
    protected void raak(ServerPlayer p, double fractie, String skill) {
        // The fraction is capped at 0.6. For example, fractie 0.8 against 200 max vads deals 120.
        // The damage has no source entity.
        Schade.doe(new Schade.Klap(null, p,
                Spelers.maxVads(p) * Math.min(0.6, fractie), Element.GEEN,
                Schade.Soort.WAAR, false, "z8raid_" + skill));
    }

    /** A telegraphed circle that bursts after {@code ticks} and hits every player inside. */
    protected void inslag(ServerLevel sl, Vec3 v, double r, int ticks, double fractie, String skill,
            ParticleOptions deeltje) {
        Telegraaf.cirkel(sl, v, r, ticks, 0xFF2A2A);
        // Players are checked when the circle bursts, not when it is placed. The hit area is a
        // cylinder: horizontal radius r and less than 3.5 blocks vertically.
        later(ticks, () -> {
            sl.sendParticles(deeltje, v.x, v.y + 0.4, v.z, 20, r * 0.4, 0.3, r * 0.4, 0.05);
            sl.playSound(null, v.x, v.y, v.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.6f, 1.4f);
            Vfx.golf(sl, v, r * 1.1, 0xF2C25A, 9);
            for (ServerPlayer p : spelers(sl)) {
                double dx = p.getX() - v.x, dz = p.getZ() - v.z;
                if (dx * dx + dz * dz <= r * r && Math.abs(p.getY() - v.y) < 3.5) raak(p, fractie, skill);
            }
        });
    }

    /** Boss chat. */
    protected void zeg(ServerLevel sl, String wie, String key, Object... args) {
        Z8Raid.zeg(sl, wie, key, args);
    }

    /** Spawns n knechten on a ring around the centre of this stop. */
    protected void knechten(ServerLevel sl, int n) {
        Vec3 m = Vec3.atBottomCenterOf(Z8RaidPlekken.midden(halte));
        for (int i = 0; i < n; i++) {
            // Each knecht gets a random angle on a 10-block ring. Spawns that return null are
            // skipped and not tracked.
            double a = sl.getRandom().nextDouble() * Math.PI * 2;
            BurchtKnecht k = BurchtKnecht.zet(sl, m.add(Math.cos(a) * 10, 0, Math.sin(a) * 10), halte, 0);
            if (k != null) {
                dingen.add(k.getUUID());
                sl.sendParticles(ParticleTypes.POOF, k.getX(), k.getY() + 1, k.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
            }
        }
    }
}
