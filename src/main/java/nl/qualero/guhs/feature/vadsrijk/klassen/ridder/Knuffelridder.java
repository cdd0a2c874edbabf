/*
 * Defines a knight class with four skills, plus the server-side state that carries their effects
 * across ticks. `init` registers the class and a pre-hit hook; the hook reads the shield end tick
 * that Knuffelschild writes to `BLOK_TOT`. Stormsprong stamps its start tick in `SPRONG`, and
 * Vahoege Plof queues a falling block display in `KUSSENS`. `tick` must run every server tick to
 * resolve landings, draw the shield ring, and move and detonate the queued displays. The three
 * static collections are shared by all players of this class.
 */
package nl.qualero.guhs.feature.vadsrijk.klassen.ridder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klasse;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Klassen;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.SkillContext;
import nl.qualero.guhs.feature.vadsrijk.kern.klasse.Vaardigheid;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.storage.Nbt;

/**
 * Knuffelridder — ridder die vijanden op zich laat richten en klappen
 * terugkaatst. Kussens komen vanuit de lucht vallen.
 */
public final class Knuffelridder implements Klasse {

    public static final Knuffelridder INSTANCE = new Knuffelridder();

    /**
     * Player UUID to the game tick at which the shield stops; the end tick itself is no longer
     * shielded. `tick` drops an entry once it has expired or its player is offline.
     */
    private static final Map<UUID, Long> BLOK_TOT = new HashMap<>();
    /**
     * Player UUID to the game tick a leap started; `tick` removes the entry and calls `landing`
     * when the player comes down.
     */
    private static final Map<UUID, Long> SPRONG = new HashMap<>();

    private Knuffelridder() {}

    /**
     * One falling display: `doel` is the ground impact point, `schade` is fixed when the skill is
     * cast, and `t` is a one-element array that serves as a mutable tick counter inside the
     * immutable record.
     */
    private record Kussen(ServerLevel level, Display.BlockDisplay d, Vec3 doel, UUID eigenaar, double schade, int[] t) {}

    /**
     * Pending displays advanced by `tick`; an entry leaves the list when its display is discarded
     * or found removed.
     */
    private static final List<Kussen> KUSSENS = new ArrayList<>();

    private final List<Vaardigheid> skills = List.of(
            new Kussenklap(), new Stormsprong(), new Knuffelschild(), new VahoegePlof());

    public static void init() {
        Klassen.registreer(INSTANCE);
        // The hook gets the hit `k` and the amount `n` so far, and returns the amount that goes
        // on.
        Schade.VOOR_KLAP.add((k, n) -> {
            // Hits on non-shielded targets pass unchanged, as do WAAR hits. The reflected hit
            // below is itself WAAR, so two shielded players cannot bounce damage back and forth
            // forever.
            if (!(k.doel() instanceof ServerPlayer p) || !blokt(p) || k.soort() == Schade.Soort.WAAR) return n;
            // Kaats een deel terug naar de aanvaller.
            if (k.bron() != null && k.bron() != p) {
                // Reflects half of the incoming amount, before the reduction: a 40 hit sends 20
                // back to the attacker.
                Schade.doe(new Schade.Klap(p, k.bron(), n * 0.5, Element.ROZE, Schade.Soort.WAAR, false, "knuffelschild_kaats"));
            }
            if (p.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ENCHANTED_HIT, p.getX(), p.getY() + 1.0, p.getZ(),
                        8, 0.4, 0.5, 0.4, 0.1);
                sl.playSound(null, p.blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 1.0F, 1.3F);
            }
            // The shielded player keeps a fifth: 40 becomes 8.
            return n * 0.2;
        });
    }

    /**
     * False when the player never shielded; compares the player's current level time with the
     * stored end tick.
     */
    public static boolean blokt(ServerPlayer p) {
        Long t = BLOK_TOT.get(p.getUUID());
        return t != null && p.level().getGameTime() < t;
    }

    @Override public String id() { return "knuffelridder"; }
    @Override public String naamKey() { return "vadsrijk.kern.klasse.knuffelridder"; }

    @Override public Stats basis(int level) {
        // `l` is zero at level 1, so the plain constants apply there. At level 11, `l` is 10,
        // giving VADS 240, KRACHT 30, BEHENDIGHEID 9, WIJSHEID 8 and VERDEDIGING 23.
        int l = level - 1;
        return Stats.van(
                Stat.VADS, 100 + 14 * l,
                Stat.KRACHT, 10 + 2 * l,
                Stat.BEHENDIGHEID, 4 + 0.5 * l,
                Stat.WIJSHEID, 3 + 0.5 * l,
                Stat.VERDEDIGING, 8 + 1.5 * l,
                Stat.KRITIEK, 5,
                Stat.KRITIEKSCHADE, 0);
    }

    @Override public List<Vaardigheid> vaardigheden() { return skills; }
    @Override public Set<String> wapenSoorten() { return Set.of("zwaard", "knots", "hamer"); }

    // --- Kussenklap ---
    static final class Kussenklap implements Vaardigheid {
        @Override public String id() { return "kussenklap"; }
        @Override public String naamKey() { return "vadsrijk.kern.skill.kussenklap"; }
        @Override public int slot() { return 0; }
        @Override public double energie() { return 20; }
        @Override public int cooldownTicks() { return 60; }
        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // The look direction is flattened to the horizontal plane. Looking straight up or down
            // gives a zero vector, so only entities inside 0.8 blocks pass the cone test below.
            Vec3 kijk = p.getLookAngle().multiply(1, 0, 1).normalize();
            double geraakt = 0;
            // The box is a coarse prefilter; the exact reach is the 4.8-block horizontal circle
            // checked next.
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(4.5, 2, 4.5),
                    x -> x instanceof VadsrijkMob m && !m.geplofd())) {
                Vec3 naar = e.position().subtract(p.position()).multiply(1, 0, 1);
                if (naar.length() > 4.8) continue;
                // cos 55° is about 0.574, so the arc is 110° wide. Anything closer than 0.8 blocks
                // is hit whatever its direction, because its direction would be unreliable.
                if (naar.length() > 0.8 && naar.normalize().dot(kijk) < Math.cos(Math.toRadians(55))) continue;
                // Each hit deals 1.5× weapon damage. The damage actually dealt is summed and fed
                // to the ultimate charge.
                Schade.Uitkomst u = Schade.doe(new Schade.Klap(p, e, c.wapenSchade() * 1.5,
                        c.element(), Schade.Soort.MELEE, true, id()));
                geraakt += u.schade();
                // The look vector is passed negated, so targets are pushed along the swing, away
                // from the player; `hurtMarked` gets the new velocity sent to clients.
                e.knockback(1.2, -kijk.x, -kijk.z);
                e.hurtMarked = true;
            }
            Spelers.laadUlt(p, geraakt);
            // Pluche halve maan.
            for (int i = -5; i <= 5; i++) {
                // Eleven steps of 11° from −5 to 5 span ±55°, so the crescent matches the hit
                // cone.
                double a = Math.atan2(kijk.z, kijk.x) + Math.toRadians(i * 11);
                sl.sendParticles(ParticleTypes.SWEEP_ATTACK, p.getX() + Math.cos(a) * 2.6, p.getY() + 1.1,
                        p.getZ() + Math.sin(a) * 2.6, 1, 0, 0, 0, 0);
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX() + Math.cos(a) * 3.2, p.getY() + 1.0,
                        p.getZ() + Math.sin(a) * 3.2, 2, 0.1, 0.2, 0.1, 0.02);
            }
            sl.playSound(null, p.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 1.0F, 0.8F);
            sl.playSound(null, p.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS, 1.0F, 0.7F);
            p.swing(InteractionHand.MAIN_HAND, true);
            return true;
        }
    }

    // --- Stormsprong ---
    static final class Stormsprong implements Vaardigheid {
        @Override public String id() { return "stormsprong"; }
        @Override public String naamKey() { return "vadsrijk.kern.skill.stormsprong"; }
        @Override public int slot() { return 1; }
        @Override public double energie() { return 25; }
        @Override public int cooldownTicks() { return 160; }
        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            // Aims at the skill target, or 8 blocks straight ahead horizontally when there is
            // none.
            Vec3 doel = c.doel() != null ? c.doel().position()
                    : p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(8));
            Vec3 d = doel.subtract(p.position());
            // The horizontal distance is capped at 14 and scales the speed. A 7-block target gives
            // `v` 0.5 and horizontal speed 0.625; 14 or more gives 1.25. Vertical speed is 0.75
            // plus 0.08 per block the target is higher: 5 blocks up gives 1.15.
            double afstand = Math.min(14, d.multiply(1, 0, 1).length());
            // A target straight above or below gives a zero vector, making a vertical jump.
            Vec3 vlak = d.multiply(1, 0, 1).normalize();
            double v = afstand / 14.0;
            p.setDeltaMovement(vlak.x * v * 1.25, 0.75 + Math.max(0, d.y) * 0.08, vlak.z * v * 1.25);
            p.hurtMarked = true;
            // The velocity is sent to the player's own client explicitly so the launch takes
            // effect there.
            p.connection.send(new ClientboundSetEntityMotionPacket(p));
            // `tick` ignores ground contact for the first 3 ticks after this stamp, since the
            // player is still standing when launched.
            SPRONG.put(p.getUUID(), p.level().getGameTime());
            ServerLevel sl = p.level();
            sl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.2, p.getZ(), 12, 0.4, 0.1, 0.4, 0.05);
            sl.playSound(null, p.blockPosition(), SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.7F, 1.4F);
            return true;
        }
    }

    // --- Knuffelschild ---
    static final class Knuffelschild implements Vaardigheid {
        @Override public String id() { return "knuffelschild"; }
        @Override public String naamKey() { return "vadsrijk.kern.skill.knuffelschild"; }
        @Override public int slot() { return 2; }
        @Override public double energie() { return 30; }
        @Override public int cooldownTicks() { return 300; }
        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // Shields for 60 ticks from now; casting again restarts the window rather than adding
            // to it.
            BLOK_TOT.put(p.getUUID(), sl.getGameTime() + 60);
            // Alle VadsrijkMobs binnen 10 blokken krijgen deze speler als doel.
            for (Mob m : sl.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10),
                    x -> x instanceof VadsrijkMob vm && !vm.geplofd())) {
                m.setTarget(p);
            }
            sl.playSound(null, p.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.0F, 1.2F);
            sl.playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5F, 1.8F);
            return true;
        }
    }

    // --- Vahoege Plof ---
    static final class VahoegePlof implements Vaardigheid {
        @Override public String id() { return "vahoege_plof"; }
        @Override public String naamKey() { return "vadsrijk.kern.skill.vahoege_plof"; }
        @Override public int slot() { return 3; }
        @Override public double energie() { return 0; }
        @Override public int cooldownTicks() { return 400; }
        @Override
        public boolean gebruik(SkillContext c) {
            ServerPlayer p = c.speler();
            ServerLevel sl = p.level();
            // Aims at the target, or 6 blocks ahead horizontally.
            Vec3 doel = c.doel() != null ? c.doel().position()
                    : p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(6));
            // Zet het doelpunt op de grond.
            int gy = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(doel.x), (int) Math.floor(doel.z));
            doel = new Vec3(doel.x, Math.min(doel.y + 1, gy), doel.z);
            // Spawn het kussen als display-entity, 16 blokken hoog.
            Display.BlockDisplay d = EntityType.BLOCK_DISPLAY.create(sl, EntitySpawnReason.TRIGGERED);
            // `create` may yield no entity; the skill then reports failure.
            if (d == null) return false;
            // Pink wool scaled 5×2.2×5 and shifted −2.5 on x and z, so the block is centred on the
            // entity. The 2-tick teleport interpolation smooths the per-tick moves made in `tick`.
            CompoundTag tag = new CompoundTag();
            CompoundTag blok = new CompoundTag();
            blok.putString("Name", "minecraft:pink_wool");
            tag.put("block_state", blok);
            tag.putInt("teleport_duration", 2);
            CompoundTag tr = new CompoundTag();
            tr.put("translation", floats(-2.5F, 0, -2.5F));
            tr.put("left_rotation", floats(0, 0, 0, 1));
            tr.put("scale", floats(5F, 2.2F, 5F));
            tr.put("right_rotation", floats(0, 0, 0, 1));
            tag.put("transformation", tr);
            Nbt.load(d, tag);
            // Starts 16 blocks above the impact point, the same height the easing in `tick` uses.
            d.snapTo(doel.x, doel.y + 16, doel.z, 0, 0);
            sl.addFreshEntity(d);
            // Damage is fixed now at 3× weapon damage; the counter starts at 0.
            KUSSENS.add(new Kussen(sl, d, doel, p.getUUID(), c.wapenSchade() * 3.0, new int[1]));
            sl.playSound(null, p.blockPosition(), SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.6F, 1.6F);
            return true;
        }
    }

    /** Handelt sprong-landingen, de schildring en vallende kussens af (15 ticks dalen). */
    public static void tick(MinecraftServer server) {
        // Sprong → landing.
        var it = SPRONG.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Offline players are dropped without a landing.
            if (p == null) { it.remove(); continue; }
            long sinds = p.level().getGameTime() - e.getValue();
            // Landing: na meer dan 3 ticks de grond geraakt (of na 3 s als vangnet).
            if ((sinds > 3 && p.onGround()) || sinds > 60) {
                it.remove();
                landing(p);
            }
        }
        // Geblokte spelers: subtiele roze ring.
        BLOK_TOT.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || p.level().getGameTime() >= e.getValue()) return true;
            // Every other tick, three particles 120° apart are placed 0.9 blocks out, rotating 0.5
            // radian per tick.
            if (p.level() instanceof ServerLevel sl && p.tickCount % 2 == 0) {
                double a = p.tickCount * 0.5;
                for (int i = 0; i < 3; i++) {
                    double b = a + i * Math.PI * 2 / 3;
                    sl.sendParticles(new DustParticleOptions(0xFF8AD8, 1.2F),
                            p.getX() + Math.cos(b) * 0.9, p.getY() + 1.0, p.getZ() + Math.sin(b) * 0.9,
                            1, 0, 0.3, 0, 0);
                }
            }
            return false;
        });
        // Kussens dalen.
        Iterator<Kussen> ki = KUSSENS.iterator();
        while (ki.hasNext()) {
            Kussen k = ki.next();
            // Post-increment, so `t` holds the count before this tick: 0 on the first pass.
            int t = k.t()[0]++;
            // A display removed from the world elsewhere is dropped without an impact.
            if (k.d().isRemoved()) { ki.remove(); continue; }
            if (t < 15) {
                // Quadratic ease-in on height: `t` 0 gives about 13.9 blocks up, and `t` 14
                // reaches the ground exactly, with the fall speeding up.
                double y = k.doel().y + 16.0 * (1.0 - (t + 1) / 15.0) * (1.0 - (t + 1) / 15.0);
                k.d().teleportTo(k.doel().x, y, k.doel().z);
            } else if (t == 15) {
                plof(k);
            } else if (t > 30) {
                k.d().discard();
                ki.remove();
            }
        }
    }

    private static void landing(ServerPlayer p) {
        ServerLevel sl = p.level();
        double totaal = 0;
        // Uses weapon damage and element at landing time, not at launch.
        double basis = Spelers.wapenSchade(p) * 1.3;
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(p.blockPosition()).inflate(3.5, 2.0, 3.5),
                x -> x instanceof VadsrijkMob m && !m.geplofd())) {
            totaal += Schade.doe(new Schade.Klap(p, e, basis, Spelers.wapenElement(p),
                    Schade.Soort.MELEE, true, "stormsprong")).schade();
            // Pushes outward and up; a mob exactly under the player gets a zero horizontal vector
            // and only the lift.
            Vec3 weg = e.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(weg.x * 0.5, 0.45, weg.z * 0.5));
            e.hurtMarked = true;
        }
        Spelers.laadUlt(p, totaal);
        // Clears the fall distance so the leap itself causes no fall damage.
        p.resetFallDistance();
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            sl.sendParticles(ParticleTypes.CLOUD, p.getX() + Math.cos(a) * 2.5, p.getY() + 0.2,
                    p.getZ() + Math.sin(a) * 2.5, 1, 0, 0, 0, 0.02);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, p.getX() + Math.cos(a) * 3.3, p.getY() + 0.4,
                    p.getZ() + Math.sin(a) * 3.3, 1, 0, 0.1, 0, 0);
        }
        sl.playSound(null, p.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void plof(Kussen k) {
        ServerLevel sl = k.level();
        // The owner may have logged off. Damage and healing are then skipped, but the stun below
        // is still applied, with a null source.
        ServerPlayer p = sl.getServer().getPlayerList().getPlayer(k.eigenaar());
        Vec3 c = k.doel();
        sl.playSound(null, BlockPos.containing(c), SoundEvents.WOOL_BREAK, SoundSource.PLAYERS, 2.0F, 0.5F);
        sl.playSound(null, BlockPos.containing(c), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.6F, 1.6F);
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, c.x, c.y + 0.5, c.z, 120, 3.0, 0.6, 3.0, 0.1);
        sl.sendParticles(ParticleTypes.CLOUD, c.x, c.y + 0.5, c.z, 40, 3.0, 0.3, 3.0, 0.05);
        sl.sendParticles(ParticleTypes.HEART, c.x, c.y + 1.5, c.z, 10, 3.0, 0.5, 3.0, 0.0);
        // Schade in 6 blokken + verdoofd.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, new AABB(BlockPos.containing(c)).inflate(6, 3, 6),
                x -> x instanceof VadsrijkMob m && !m.geplofd())) {
            if (p != null) Schade.doe(new Schade.Klap(p, e, k.schade(), Element.ROZE,
                    Schade.Soort.MELEE, true, "vahoege_plof"));
            // Mobs finished off by this hit are not stunned.
            if (e instanceof VadsrijkMob m && m.geplofd()) continue;
            Statussen.geef(e, Status.VERDOOFD, 80, 1.0, p);
        }
        // 27% max-vadsen helen aan partijleden binnen 8 blokken van de plek en aan de speler zelf.
        if (p != null) {
            // The 64-block member search is narrowed to 8 blocks from the impact. The `l == p`
            // test heals the owner at any distance, provided `ledenInBuurt` returns them. Each
            // member gets 27% of their own max VADS: 240 gives 64.8.
            for (ServerPlayer l : Partijen.ledenInBuurt(p, 64.0)) {
                if (l.position().distanceTo(c) <= 8.0 || l == p) {
                    Schade.heal(p, l, Spelers.maxVads(l) * 0.27);
                }
            }
        }
    }

    /**
     * Builds an NBT list of floats for the display transformation vectors and quaternions.
     */
    private static ListTag floats(float... v) {
        ListTag l = new ListTag();
        for (float f : v) l.add(FloatTag.valueOf(f));
        return l;
    }
}
