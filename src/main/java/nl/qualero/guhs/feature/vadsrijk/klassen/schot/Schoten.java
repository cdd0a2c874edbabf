package nl.qualero.guhs.feature.vadsrijk.klassen.schot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;

/**
 * Gedeelde projectiel-engine. Een {@link Schot} vliegt per tik een stap door de
 * wereld, stopt op blokken en stuurt — optioneel — zachtjes naar een doel toe.
 * Hier zit alleen de vlucht en wie er langs komt; de uitwerking komt uit de
 * haakjes op het schot.
 */
public final class Schoten {

    /** Wat er gebeurt als een schot een wezen raakt. */
    @FunctionalInterface
    public interface Raak {
        /** @return true als het schot mag doorvliegen, zolang het nog mag doorboren. */
        boolean raak(Schot schot, LivingEntity doel);
    }

    /**
     * Wat er gebeurt als een schot niet verder vliegt — op het eindpunt
     * {@code waar}. {@code opBlok} zegt of dat een blok was.
     */
    @FunctionalInterface
    public interface Einde {
        void einde(Schot schot, Vec3 waar, boolean opBlok);
    }

    /**
     * Een spoor over een stuk vlucht. {@code leeftijd} loopt mee met het schot.
     */
    @FunctionalInterface
    public interface Spoor {
        void spoor(ServerLevel level, Vec3 van, Vec3 tot, int leeftijd);
    }

    public static final class Schot {
        public final ServerLevel level;
        public final UUID eigenaar;

        public Vec3 pos, snelheid;
        /** Zwaartekracht per tik (0 voor rechte schoten). */
        public double zwaartekracht;
        /** Trefstraal rond een wezen langs een stap. */
        public double straal = 0.3;
        /** Hoe secuur hij naar een doel stuurt, 0 (nooit) t/m 1 (recht erop). */
        public double sturen;

        public int leeftijd, maxLeeftijd = 40;
        /** Door hoeveel wezens hij nog mag vliegen. */
        public int doorboren;
        /** Mag hij ook spelers raken? */
        public boolean raaktSpelers;
        /** Eigen bron van doelen, als die er is; anders de omgeving. */
        @Nullable public Supplier<? extends Collection<? extends LivingEntity>> doelen;
        public boolean spel;

        public final Set<UUID> geraakt = new HashSet<>();

        /** Het vliegende beeld, als er een is — verdwijnt samen met het schot. */
        @Nullable public Display.ItemDisplay beeld;

        @Nullable public Raak opRaak;
        @Nullable public Einde opEinde;
        @Nullable public Spoor spoor;
        public double waarde = 1.0;

        boolean weg;

        Schot(ServerLevel level, UUID eigenaar, Vec3 pos, Vec3 snelheid) {
            this.level = level; this.eigenaar = eigenaar; this.pos = pos; this.snelheid = snelheid;
        }

        @Nullable public ServerPlayer schutter() {
            return level.getServer().getPlayerList().getPlayer(eigenaar);
        }

        /** Pak het schot uit de vlucht. */
        public void stop() { weg = true; }
    }

    /**
     * New shots wait here and join the flying list only at the start of the next tick(), so firing
     * from inside a hook during tick() never changes ALLE while it is being iterated.
     */
    private static final List<Schot> ALLE = new ArrayList<>();
    private static final List<Schot> NIEUW = new ArrayList<>();

    private Schoten() {}

    public static Schot vuur(ServerPlayer p, Vec3 van, Vec3 snelheid) {
        Schot s = new Schot(p.level(), p.getUUID(), van, snelheid);
        NIEUW.add(s);
        return s;
    }

    public static Schot vuur(ServerLevel level, UUID eigenaar, Vec3 van, Vec3 snelheid) {
        Schot s = new Schot(level, eigenaar, van, snelheid);
        NIEUW.add(s);
        return s;
    }

    /**
     * Geef het schot een vliegend item-beeld met de gegeven schaal, recht of
     * schuin gedraaid. Zonder deze roep vliegt het schot onzichtbaar.
     */
    public static void metBeeld(Schot s, String item, float schaal, boolean schuin) {
        Display.ItemDisplay d = net.minecraft.world.entity.EntityType.ITEM_DISPLAY
            .create(s.level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        if (d == null) return;
        CompoundTag t = new CompoundTag();
        CompoundTag it = new CompoundTag();
        it.putString("id", item); it.putInt("count", 1);
        t.put("item", it);
        t.putString("item_display", "none");
        // With teleport_duration 1 the client eases each per-tick teleport from beweeg() over one
        // tick instead of jumping.
        t.putInt("teleport_duration", 1);
        t.putFloat("view_range", 1.5f);
        CompoundTag tr = new CompoundTag();
        tr.put("translation", floats(0f, 0f, 0f));
        // When tilted, the item's (-1, 1, 0) diagonal is turned onto +Z, the axis that yaw and
        // pitch from richt() point along the flight.
        org.joml.Quaternionf left = schuin
            ? new org.joml.Quaternionf().rotationTo(new org.joml.Vector3f(-1f, 1f, 0f).normalize(),
                new org.joml.Vector3f(0f, 0f, 1f))
            : new org.joml.Quaternionf();
        tr.put("left_rotation", floats(left.x, left.y, left.z, left.w));
        tr.put("scale", floats(schaal, schaal, schaal));
        tr.put("right_rotation", floats(0f, 0f, 0f, 1f));
        t.put("transformation", tr);
        nl.qualero.guhs.storage.Nbt.load(d, t);
        // The spawn position is set with snapTo so the display does not ease in from the origin;
        // later ticks go through beweeg().
        richt(d, s.pos, s.snelheid);
        s.level.addFreshEntity(d);
        s.beeld = d;
    }

    private static void richt(Display d, Vec3 pos, Vec3 v) {
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // Minecraft angles: yaw 0 faces +Z and negative pitch looks up, so straight up, v = (0, 1,
        // 0), gives h = 0 and pitch -90.
        float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(v.y, h));
        d.snapTo(pos.x, pos.y, pos.z, yaw, pitch);
    }

    /** Zet het beeld op {@code pos} met de neus richting {@code v}. */
    private static void beweeg(Display d, Vec3 pos, Vec3 v) {
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(v.y, h));
        d.setYRot(yaw); d.setXRot(pitch); d.teleportTo(pos.x, pos.y, pos.z);
    }

    /** Laat alle schoten een tik vliegen. */
    public static void tick() {
        // A shot fired during this tick takes its first step on the next tick.
        ALLE.addAll(NIEUW); NIEUW.clear();
        Iterator<Schot> it = ALLE.iterator();
        while (it.hasNext()) {
            Schot s = it.next();
            if (!s.weg) stap(s);
            // Removal happens here, after the step, so stop() or an ending inside a hook takes
            // effect in the same tick, and the display entity is discarded with it.
            if (s.weg) { if (s.beeld != null) s.beeld.discard(); it.remove(); }
        }
    }

    /** Haal alle onderweg-zijnde schoten weg. */
    public static void wisAlles() {
        for (Schot s : ALLE) if (s.beeld != null) s.beeld.discard();
        ALLE.clear();
        NIEUW.clear();
    }

    private static void stap(Schot s) {
        // Post-increment: with maxLeeftijd 40 the shot makes 40 steps (leeftijd 0 to 39) and ends
        // on the 41st call where it stands, reported as not on a block.
        if (s.leeftijd++ >= s.maxLeeftijd) { einde(s, s.pos, false); return; }
        ServerPlayer schutter = s.schutter();

        // Sturen: trek de baan zachtjes naar het dichtstbijzijnde doel.
        if (s.sturen > 0) {
            LivingEntity doel = dichtsteVoor(s);
            if (doel != null) {
                Vec3 naar = doel.getBoundingBox().getCenter().subtract(s.pos).normalize();
                double v = s.snelheid.length();
                // The new direction is the normalised blend (1 - sturen) of the old direction plus
                // sturen of the target direction, kept at the old speed. sturen 1 points straight
                // at the target.
                s.snelheid = s.snelheid.normalize().scale(1 - s.sturen).add(naar.scale(s.sturen))
                    .normalize().scale(v);
            }
        }
        // Gravity is added after steering so the rescale to the old speed does not cancel the
        // drop.
        s.snelheid = s.snelheid.add(0, -s.zwaartekracht, 0);

        Vec3 van = s.pos, naar = s.pos.add(s.snelheid);

        BlockHitResult blok = s.level.clip(new ClipContext(van, naar, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty()));
        // The step is cut short at the first colliding block; fluids are ignored.
        Vec3 eind = blok.getType() == HitResult.Type.MISS ? naar : blok.getLocation();

        // Welke wezens liggen langs dit stuk?
        AABB veeg = new AABB(van, eind).inflate(s.straal + 1);
        List<LivingEntity> langs = new ArrayList<>();
        // De kandidaten: heel de omgeving, of alleen de eigen doelen als die er zijn.
        Collection<? extends LivingEntity> kandidaten = s.doelen != null
            ? s.doelen.get().stream()
                .filter(wezen -> wezen.isAlive() && !s.geraakt.contains(wezen.getUUID())
                    && wezen.getBoundingBox().intersects(veeg))
                .toList()
            : s.level.getEntitiesOfClass(LivingEntity.class, veeg,
                wezen -> geldig(s, wezen, schutter));
        // A custom doelen source skips geldig(): its entries are only checked for being alive, not
        // yet hit, and touching the sweep box, so players, spectators and the shooter are not
        // filtered out.
        for (LivingEntity e : kandidaten) {
            // The contains(van) check catches targets the shot starts inside, where clipping from
            // inside the box reports no hit.
            if (e.getBoundingBox().inflate(s.straal).clip(van, eind).isPresent()
                || e.getBoundingBox().inflate(s.straal).contains(van)) langs.add(e);
        }
        // Hits are handled nearest-first along the flight, so the piercing budget goes to the
        // closest targets.
        langs.sort(Comparator.comparingDouble(wezen -> wezen.distanceToSqr(van)));

        for (LivingEntity e : langs) {
            // Marked before the hook runs, so an entity is hit at most once per shot, also on
            // later ticks.
            s.geraakt.add(e.getUUID());
            boolean verder = s.opRaak == null || s.opRaak.raak(s, e);
            // A false from opRaak stops the shot without using up doorboren. Otherwise, with
            // doorboren 0 the first hit stops it, and with 2 it passes two targets and stops at
            // the third.
            if (!verder || s.doorboren-- <= 0) {
                // This falls back to the box centre when the padded box is not crossed, as when
                // the shot started inside it.
                Vec3 waar = e.getBoundingBox().inflate(s.straal).clip(van, eind)
                    .orElse(e.getBoundingBox().getCenter());
                if (s.spoor != null) s.spoor.spoor(s.level, van, waar, s.leeftijd);
                einde(s, waar, false);
                return;
            }
        }

        // Geen wezen hield het schot tegen: spoor tot het eindpunt van deze stap.
        if (s.spoor != null) s.spoor.spoor(s.level, van, eind, s.leeftijd);
        s.pos = eind;

        if (blok.getType() != HitResult.Type.MISS) {
            // The block hook fires only when the shooter is online and spel is off.
            if (schutter != null && !s.spel) Haken.BLOK_GERAAKT.forEach(h -> h.accept(schutter, blok.getBlockPos()));
            // The end point is pulled back 0.1 along the flight so it lies just in front of the
            // block face rather than inside it.
            einde(s, eind.subtract(s.snelheid.normalize().scale(0.1)), true);
            return;
        }
        // Het vliegende beeld meezwenken met de baan, als er een is.
        if (s.beeld != null && !s.beeld.isRemoved()) beweeg(s.beeld, s.pos, s.snelheid);
    }

    // ----------------------------------------------------------- helpers

    private static boolean geldig(Schot s, LivingEntity e, @Nullable ServerPlayer schutter) {
        if (s.geraakt.contains(e.getUUID()) || !e.isAlive()) return false;
        // Vadsrijk mobs count unless geplofd, whatever raaktSpelers says.
        if (e instanceof VadsrijkMob m) return !m.geplofd();
        // Besides those, only players can be hit, and only when raaktSpelers is set, never the
        // shooter and never spectators.
        return s.raaktSpelers && e instanceof ServerPlayer sp && sp != schutter && !sp.isSpectator();
    }

    /** Het mob dat het dichtst voor het schot staat (binnen een kijkhoek), of null. */
    @Nullable private static LivingEntity dichtsteVoor(Schot s) {
        Vec3 richting = s.snelheid.normalize();
        LivingEntity beste = null;
        double score = Double.MAX_VALUE;
        for (LivingEntity e : s.level.getEntitiesOfClass(LivingEntity.class,
                new AABB(s.pos, s.pos).inflate(10), wezen -> wezen instanceof VadsrijkMob m
                    && !m.geplofd() && !s.geraakt.contains(wezen.getUUID()))) {
            Vec3 naar = e.getBoundingBox().getCenter().subtract(s.pos);
            double d = naar.length();
            // Targets closer than 0.01 have no usable direction. A dot product of at least 0.55
            // keeps only targets within about 57 degrees of the flight direction. The search area
            // is a cube reaching 10 blocks each way.
            if (d < 0.01 || naar.normalize().dot(richting) < 0.55) continue; // buiten de hoek
            if (d < score) { score = d; beste = e; }
        }
        return beste;
    }

    private static void einde(Schot s, Vec3 waar, boolean blok) {
        // weg is set before the hook, so a hook may call stop() or fire new shots without side
        // effects on this one.
        s.weg = true;
        if (s.opEinde != null) s.opEinde.einde(s, waar, blok);
    }

    public static net.minecraft.nbt.ListTag floats(float... v) {
        net.minecraft.nbt.ListTag l = new net.minecraft.nbt.ListTag();
        for (float f : v) l.add(net.minecraft.nbt.FloatTag.valueOf(f));
        return l;
    }
}
