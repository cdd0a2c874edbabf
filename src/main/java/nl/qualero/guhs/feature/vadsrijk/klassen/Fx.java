package nl.qualero.guhs.feature.vadsrijk.klassen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * Gedeelde effect- en zoekhulpjes voor de klassevaardigheden, aan de server-zijde.
 */
public final class Fx {
    /** Vaste kleuren (RGB). */
    public static final int ROZE = 0xFF7AC8;
    public static final int LICHTROZE = 0xFFC2E8;
    public static final int GOUD = 0xFFD24A;

    private Fx() {}

    /** De kleur van een element; lichtroze zonder element. */
    public static int kleur(Element e) {
        // A null element and GEEN both give the light pink colour.
        return e == null || e == Element.GEEN ? LICHTROZE : e.rgb;
    }

    /** Stofdeeltje in de gegeven kleur en grootte. */
    public static DustParticleOptions stof(int rgb, float grootte) {
        return new DustParticleOptions(rgb, grootte);
    }

    public static void deeltjes(ServerLevel sl, ParticleOptions p, Vec3 v, int n, double spreid, double snel) {
        sl.sendParticles(p, v.x, v.y, v.z, n, spreid, spreid, spreid, snel);
    }

    /** Speelt een geluid af op de positie, via de spelers-geluidsbron. */
    public static void geluid(ServerLevel sl, Vec3 v, SoundEvent s, float volume, float toon) {
        sl.playSound(null, BlockPos.containing(v), s, SoundSource.PLAYERS,
                volume, toon);
    }

    /** Een lijn deeltjes tussen twee posities, om de {@code stap} blokken. */
    public static void lijn(ServerLevel sl, ParticleOptions p, Vec3 a, Vec3 b, double stap) {
        Vec3 d = b.subtract(a);
        double l = d.length();
        // n is at least 1, so there is no division by zero when a equals b. The loop is inclusive,
        // so it draws n+1 particles. For example, a length of 3 with stap 0.6 gives n=5 and 6
        // particles.
        int n = (int) Math.max(1, l / stap);
        for (int i = 0; i <= n; i++) {
            Vec3 v = a.add(d.scale((double) i / n));
            sl.sendParticles(p, v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
    }

    /** Een ring van {@code n} deeltjes met straal {@code r} rond {@code c}. */
    public static void ring(ServerLevel sl, ParticleOptions p, Vec3 c, double r, int n) {
        for (int i = 0; i < n; i++) {
            // The n particles are evenly spaced around the circle, lifted 0.15 above c.
            double a = 2.0 * Math.PI * i / n;
            sl.sendParticles(p, c.x + Math.cos(a) * r, c.y + 0.15, c.z + Math.sin(a) * r, 1, 0, 0.02, 0, 0);
        }
    }

    /** Een inslag-plof met deeltjes die bij het element passen. */
    public static void plof(ServerLevel sl, Vec3 c, double r, Element e) {
        int k = kleur(e);
        // Particle counts scale with r. For example, r = 0.96 gives 17 dust, 9 leaf and 7 element
        // particles. A very small r gives zero.
        sl.sendParticles(stof(k, 2.2f), c.x, c.y + 0.3, c.z, (int) (18 * r), r * 0.5, 0.4, r * 0.5, 0.02);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y + 0.5, c.z, (int) (10 * r), r * 0.5, 0.5, r * 0.5, 0.05);
        sl.sendParticles(e == Element.VUUR ? ParticleTypes.FLAME
                : e == Element.WATER ? ParticleTypes.SPLASH
                : e == Element.NATUUR ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.END_ROD,
            c.x, c.y + 0.5, c.z, (int) (8 * r), r * 0.4, 0.4, r * 0.4, 0.04);
        sl.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.4, c.z, 1, 0, 0, 0, 0);
    }

    /**
     * Vadsrijk-mobs die nog niet geplofd zijn, binnen horizontale straal {@code r} rond {@code c}
     * (rekening houdend met hun breedte).
     */
    public static List<LivingEntity> mobsBij(ServerLevel sl, Vec3 c, double r) {
        List<LivingEntity> l = new ArrayList<>();
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
            new AABB(c, c).inflate(r, r * 0.6 + 1.5, r),
            x -> x instanceof VadsrijkMob m && !m.geplofd())) {
            // Height is ignored here. The mob's centre may reach r plus half its width, so wide
            // mobs at the edge still count.
            if (e.getBoundingBox().getCenter().multiply(1, 0, 1).distanceTo(c.multiply(1, 0, 1)) <= r + e.getBbWidth() * 0.5) {
                l.add(e);
            }
        }
        return l;
    }

    /** Spelers die geen toeschouwer zijn, binnen straal {@code r} rond {@code c}. */
    public static List<ServerPlayer> vriendenBij(ServerPlayer p, Vec3 c, double r) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer s : p.level().players()) {
            // This is a full 3D distance with no party filter, and it includes p itself.
            if (!s.isSpectator() && s.position().distanceTo(c) <= r) {
                l.add(s);
            }
        }
        return l;
    }

    public static List<ServerPlayer> party(ServerPlayer p, double r) {
        return Partijen.ledenInBuurt(p, r);
    }

    /**
     * Het grondpunt waarop gemikt wordt: onder het doel, anders onder het blok waar de speler naar kijkt,
     * anders hoogstens 10 blokken recht vooruit.
     */
    public static Vec3 mikpunt(ServerPlayer p, LivingEntity doel, double max) {
        if (doel != null) {
            // With a target, the ground under the target wins, even if it is further than max.
            return grond(p.level(), doel.position());
        }
        Vec3 oog = p.getEyePosition();
        Vec3 eind = oog.add(p.getLookAngle().scale(max));
        BlockHitResult r = p.level().clip(new ClipContext(oog, eind, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p));
        if (r.getType() != HitResult.Type.MISS) {
            return grond(p.level(), r.getLocation());
        }
        return grond(p.level(), p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize()
            .scale(Math.min(max, 10))));
    }

    /** Zoekt tot 24 blokken omlaag naar vaste grond; anders valt hij terug op de hoogtekaart. */
    public static Vec3 grond(ServerLevel sl, Vec3 v) {
        // The search starts 1.5 above the point, so a point slightly inside a block still lands on
        // its top. It returns the Y of the air block above the first solid collision shape.
        BlockPos b = BlockPos.containing(v.x, v.y + 1.5, v.z);
        for (int i = 0; i < 24 && b.getY() > sl.getMinY(); b = b.below(), i++) {
            if (!sl.getBlockState(b.below()).getCollisionShape(sl, b.below()).isEmpty()) {
                return new Vec3(v.x, b.getY(), v.z);
            }
        }
        int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(v.x), (int) Math.floor(v.z));
        // The fallback never lifts the point above its own height.
        return new Vec3(v.x, Math.min(v.y, y), v.z);
    }

    /** Zet de beweging van de speler en stuurt die meteen naar de client. */
    public static void duw(ServerPlayer p, Vec3 v) {
        p.setDeltaMovement(v);
        p.hurtMarked = true;
        // The motion packet is sent right away, so the client gets the new velocity in the same
        // tick.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }
}
