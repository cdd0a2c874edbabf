/*
 * A boss mob drives a fixed loop of waypoints and damages players it rolls over, until tick()
 * finds fighters nearby, freezes the arena centre at its current position and hands control to the
 * Z7Baas fight hooks kiesAanval and vecht. opFase spawns three valve targets in a ring. Their
 * UUIDs in kleppen, together with the synced STOOM flag, lower the damage it takes and make vecht
 * drop pressure waves under players. Players click valves through doelGebruikt, and setting the
 * last one starts the hapert countdown, during which it takes extra damage. After more than 200
 * ticks with nobody present and health near full, the fight resets and the valves are removed.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.baas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Doel;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Toegang;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;

/**
 * De Stoomwals: een wals die rondjes rijdt over een vaste omloop en spelers onderweg overwalst.
 *
 * Zodra er spelers in de buurt zijn stopt hij en begint het gevecht op die plek. Bij elke fase
 * zet hij drie kleppen neer; zolang die er staan krijgt hij minder schade en geeft hij drukgolven.
 * Zijn alle kleppen afgesteld, dan hapert hij even en krijgt hij extra schade.
 */
public class Stoomwals extends Z7Baas {

    /**
     * Synced shield flag. It is set true when valves spawn and false when they are cleared, all
     * set, or the boss pops; stoomschild() reads it on either side.
     */
    private static final EntityDataAccessor<Boolean> STOOM = SynchedEntityData.defineId(Stoomwals.class,
            EntityDataSerializers.BOOLEAN);
    /** Aantal klikken om één klep af te stellen. */
    public static final int KLEP_KLIKKEN = 2;

    /** Midden van het gevecht; null zolang hij de omloop rijdt. */
    @Nullable
    private Vec3 gevecht;
    /** Index van het volgende punt op de omloop; -1 tot het dichtstbijzijnde punt gekozen is. */
    private int ronde = -1;
    /**
     * Counts consecutive ticks with no fighters and near-full health; tick() resets the fight once
     * it passes 200.
     */
    private int rustLeeg;

    /**
     * Attack cooldowns in ticks. vecht lowers each by one per call, and kiesAanval fires an attack
     * at zero or below and reloads it; the start values delay the first attacks.
     */
    private int chargeCooldown = 60;
    private int fluitCd = 140;
    private int regenCd = 200;
    /**
     * Pressure-wave timer; it only counts down while valves stand, so any leftover value carries
     * over to the next valve set.
     */
    private int drukT = 100;
    /** > 0 → hapert (alle kleppen afgesteld) en krijgt extra schade. */
    private int hapert;

    /**
     * UUIDs of the current valves. vecht prunes entries whose entity is gone or dead, and its
     * emptiness decides the shield, the damage factor and the pressure waves.
     */
    private final List<UUID> kleppen = new ArrayList<>();
    /**
     * Players who already got the intro this fight; cleared when the fight resets so they get it
     * again next time.
     */
    private final Set<UUID> introGehad = new HashSet<>();

    /**
     * Counters raised once per ride, whistle and valve set.
     */
    public int ritten, fluiten, afgesteld;

    public Stoomwals(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(STOOM, false);
    }

    public boolean stoomschild() {
        return entityData.get(STOOM);
    }

    @Override
    public String baasId() {
        return "stoomwals";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[] { "aanval", "rit", "fluit", "kolen", "hapert" };
    }

    /**
     * Scales with level, e.g. level 5 gives 18000 + 2800 = 20800.
     */
    @Override
    protected double hp(int level) {
        return 18000 + 560 * level;
    }

    /**
     * E.g. level 5 gives 26 + 14 = 40.
     */
    @Override
    protected double klap(int level) {
        return 26 + 2.8 * level;
    }

    @Override
    public Element standaardElement() {
        return Element.VUUR;
    }

    @Override
    protected double[] fases() {
        // Two thresholds; the code below uses fase() values up to 3.
        return new double[] { 0.66, 0.33 };
    }

    @Override
    protected double jaagSnelheid() {
        return 0.75;
    }

    @Override
    protected double bereik() {
        // Reach grows with body width, e.g. width 3 gives 1.5 + 2.6 = 4.1.
        return getBbWidth() / 2 + 2.6;
    }

    public boolean inGevecht() {
        return gevecht != null;
    }

    public int open() {
        return kleppen.size();
    }

    // ---- Arena ----

    @Override
    public Vec3 zMidden() {
        // Before the fight the centre follows the boss itself, so the arena moves with it along
        // the loop.
        return gevecht != null ? gevecht : position();
    }

    @Override
    public double zStraal() {
        return gevecht != null ? 26 : 14;
    }

    /**
     * A player counts only when alive, not spectating, inside the horizontal circle (squared
     * distance, so r = 14 with dx = dz = 10 gives 200 > 196 and is out), within 16 blocks
     * vertically, and, for server players, allowed by Z3Toegang.
     */
    @Override
    public boolean zDoetMee(Player p) {
        if (p.isSpectator() || !p.isAlive())
            return false;
        Vec3 m = zMidden();
        double r = zStraal();
        double dx = p.getX() - m.x, dz = p.getZ() - m.z;
        if (dx * dx + dz * dz > r * r)
            return false;
        if (Math.abs(p.getY() - m.y) > 16)
            return false;
        return !(p instanceof ServerPlayer sp) || Z3Toegang.mag(sp, this);
    }

    @Override
    public boolean inGevecht(Player p) {
        return zDoetMee(p);
    }

    @Override
    public boolean magIntro(ServerPlayer p) {
        return zDoetMee(p) && super.magIntro(p);
    }

    @Override
    public void schaal(int spelers) {
        // In het gevecht telt iedereen die nu meedoet mee.
        super.schaal(Math.max(spelers, gevecht != null ? strijders().size() : 0));
    }

    @Override
    public void intro(ServerPlayer p, boolean eersteKeer) {
        // Elke speler krijgt de intro maar één keer per gevecht.
        if (introGehad.add(p.getUUID()))
            super.intro(p, eersteKeer);
    }

    /** Buiten het gevecht geldt hij altijd als bezig. */
    @Override
    protected boolean bezig() {
        // Returning true while gevecht is null keeps the fight logic from treating it as idle
        // during the drive.
        return gevecht == null || super.bezig();
    }

    // ---- Omloop ----

    /** Rijdt de omloop af naar het volgende punt en walst spelers onderweg. */
    private void rolRondjes(ServerLevel sl) {
        // With an empty waypoint list it stands still.
        List<BlockPos> r = Z7WezensPlekken.STOOMWALS_RONDE;
        if (r.isEmpty())
            return;
        // On the first call it starts at the waypoint nearest its position, by squared distance to
        // the block centre.
        if (ronde < 0) {
            int best = 0;
            for (int i = 1; i < r.size(); i++)
                if (r.get(i).distToCenterSqr(position()) < r.get(best).distToCenterSqr(position()))
                    best = i;
            ronde = best;
        }
        BlockPos doel = r.get(ronde % r.size());
        double dx = doel.getX() + 0.5 - getX(), dz = doel.getZ() + 0.5 - getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Within 5 blocks horizontally counts as reached: the index advances and wraps, a bass
        // note plays, and no movement is issued that tick.
        if (d < 5) {
            ronde = (ronde + 1) % r.size();
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.HOSTILE, 2f, 0.5f);
            return;
        }
        // Repaths every 20 ticks or when the current path is done. The fraction s caps each leg: a
        // waypoint 44 blocks away gives s = 0.5 and a step of 22 blocks, while one 10 blocks away
        // gives s = 1. The ground height comes from the heightmap.
        if (tickCount % 20 == 0 || getNavigation().isDone()) {
            // Bij een ver doel alleen naar een tussenpunt van hoogstens 22 blokken.
            double s = Math.min(1, 22 / d);
            int x = (int) Math.floor(getX() + dx * s), z = (int) Math.floor(getZ() + dz * s);
            int y = sl.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            getNavigation().moveTo(x + 0.5, y, z + 0.5, 0.55);
        }
        if (tickCount % 8 == 0)
            Z7Vfx.stoom(sl, position().add(0, getBbHeight() + 0.4, 0), 0.6);
        // Every 10 ticks, arena players touching its slightly enlarged box take 0.6 damage.
        if (tickCount % 10 == 0)
            for (Player p : sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.2), this::zDoetMee))
                zRaak((ServerPlayer) p, 0.6, "overgewalst");
    }

    @Override
    public void tick() {
        super.tick();
        // Runs only on the server and stops after the boss has popped. strijders() is read once
        // per tick and shared by the steps below.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl) || geplofd())
            return;
        List<ServerPlayer> l = strijders();
        if (gevecht == null) {
            if (l.isEmpty()) {
                rolRondjes(sl);
                return;
            }
            // The first tick with fighters freezes the centre at the current position, stops the
            // drive and sets home there, so zMidden and zStraal switch to the fixed 26-block
            // arena.
            gevecht = position();
            getNavigation().stop();
            zetThuis(gevecht);
            speel("hapert");
            zeg("vadsrijk.z7wezens.sw.gestopt", ChatFormatting.GOLD);
            sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.HOSTILE, 3f,
                    0.5f);
        }
        // Ook wie er later instapt krijgt z'n lokale toelichting.
        for (ServerPlayer p : l)
            if (!introGehad.contains(p.getUUID()))
                intro(p, Spelers.data(p).gezien.add("baas:" + arenaId));
        // Reset needs both no fighters and health at 99.9% or more of max, e.g. 19980 of 20000.
        // Any other tick zeroes the counter, so it takes more than 200 consecutive quiet ticks.
        if (l.isEmpty() && vads() >= maxVads() * 0.999) {
            if (++rustLeeg > 200) {
                gevecht = null;
                rustLeeg = 0;
                introGehad.clear();
                ruimKleppen(sl);
            }
        } else
            rustLeeg = 0;
    }

    // ---- Kwetsbaarheid: de kleppen ----

    @Override
    protected double schadeFactor(@Nullable LivingEntity bron) {
        // The hapert bonus takes precedence over the valve reduction.
        if (hapert > 0)
            return 1.5;
        return kleppen.isEmpty() ? 1 : 0.35;
    }

    @Override
    protected String immuunKey() {
        return "vadsrijk.z7wezens.sw.schild";
    }

    @Override
    protected void opFase(int fase) {
        // Phase 3 gets a red card, other phases purple.
        kaart("vadsrijk.z7wezens.sw.fase" + fase, fase == 3 ? 0xFF2A2A : 0xA040FF);
        if (level() instanceof ServerLevel sl)
            kleppenEruit(sl);
    }

    /** Zet drie kleppen in een ring rond het midden en zet het stoomschild aan. */
    public void kleppenEruit(ServerLevel sl) {
        // Old valves are cleared first, so at most three exist. They sit 9 blocks from the centre
        // at 120-degree steps from a random start angle. If none could be created, the shield
        // still turns on, and vecht switches it off again on its next pass.
        ruimKleppen(sl);
        double start = getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < 3; i++) {
            Vec3 v = voetVan(ring(zMidden(), 9, start + i * Math.PI * 2 / 3));
            if (Z7WezensRegistry.STELKLEP.get().create(sl, EntitySpawnReason.MOB_SUMMONED) instanceof Z3Doel d) {
                d.koppel(this, i, 1000, v);
                d.zetRaakbaar(false);
                sl.addFreshEntity(d);
                kleppen.add(d.getUUID());
                Z7Vfx.stoom(sl, v.add(0, 1.0, 0), 1.2);
            }
        }
        entityData.set(STOOM, true);
        speel("kolen");
        zeg("vadsrijk.z7wezens.sw.kleppen", ChatFormatting.LIGHT_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 3f, 0.6f);
    }

    /**
     * Discards the valve entities still found in the level, then empties the list and drops the
     * shield.
     */
    private void ruimKleppen(ServerLevel sl) {
        for (UUID u : kleppen)
            if (sl.getEntity(u) instanceof Z3Doel d)
                d.discard();
        kleppen.clear();
        entityData.set(STOOM, false);
    }

    @Override
    public void doelGebruikt(Z3Doel d, ServerPlayer p) {
        // Targets not in the current list are ignored. Each use raises the stand by one, and the
        // pitch rises with it (1.1 after one click, 1.4 after two).
        if (!(level() instanceof ServerLevel sl) || !kleppen.contains(d.getUUID()))
            return;
        d.zetStand(d.stand() + 1);
        d.speel("klop");
        sl.playSound(null, d.blockPosition(), SoundEvents.COPPER_BULB_TURN_ON, SoundSource.PLAYERS, 1f,
                0.8f + 0.3f * d.stand());
        // With KLEP_KLIKKEN at 2, the first click only shows a half-done message and the second
        // sets the valve.
        if (d.stand() < KLEP_KLIKKEN) {
            p.sendOverlayMessage(Component.translatable("vadsrijk.z7wezens.sw.klep_half")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        Z7Vfx.stoom(sl, d.position().add(0, 1.0, 0), 1.0);
        kleppen.remove(d.getUUID());
        d.discard();
        afgesteld++;
        // Three minus the remaining count gives the number set in this round, e.g. 1 after the
        // first.
        zeg("vadsrijk.z7wezens.sw.klep_goed", ChatFormatting.LIGHT_PURPLE, 3 - kleppen.size());
        // The last valve drops the shield, starts 160 ticks of hapert and stuns the boss for 120.
        if (kleppen.isEmpty()) {
            entityData.set(STOOM, false);
            hapert = 160;
            Statussen.geef(this, Status.VERDOOFD, 120, 1, p);
            speel("hapert");
            zeg("vadsrijk.z7wezens.sw.hapert", ChatFormatting.GOLD);
            sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5f, 0.6f);
        }
    }

    // ---- Aanvallen ----

    /** Rolt 16 blokken in een rechte lijn richting het doel; vanaf fase 3 rolt hij daarna terug. */
    public void walsrit(ServerLevel sl, @Nullable ServerPlayer op) {
        // Falls back to zDoel(). The direction is flattened to the horizontal plane, with +X used
        // when the target stands on it. The end point is 16 blocks out, and whether it rolls back
        // is fixed at cast time. The roll starts after a tg(30) telegraph.
        ServerPlayer p = op != null ? op : zDoel();
        if (p == null)
            return;
        ritten++;
        Vec3 van = voetVan(position());
        Vec3 r = p.position().subtract(van).multiply(1, 0, 1);
        Vec3 dir = r.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : r.normalize();
        Vec3 naar = voetVan(van.add(dir.scale(16)));
        boolean terug = fase() >= 3;
        Z7Vfx.lijn(sl, van, naar, 3.4, tg(30), 0xFF2A2A);
        speel("rit");
        Z6Vfx.cast(this, "walsrit", tg(30));
        later(tg(30), () -> rollAcross(sl, van, naar, terug));
    }

    /**
     * Each taak step places the boss at t/12 of the way (t = 6 is halfway), zeroing velocity so
     * movement doesn't fight the placement; returning true ends the task. The geraakt set limits
     * hits to once per player per pass, and the return pass gets a new set and passes false, so it
     * reverses only once.
     */
    private void rollAcross(ServerLevel sl, Vec3 van, Vec3 naar, boolean daarnaTerug) {
        Set<UUID> geraakt = new HashSet<>();
        taak(t -> {
            double f = Math.min(1, t / 12.0);
            Vec3 v = van.lerp(naar, f);
            setPos(v.x, v.y, v.z);
            setDeltaMovement(Vec3.ZERO);
            if (t % 2 == 0)
                Z7Vfx.stoom(sl, v.add(0, 1.2, 0), 0.8);
            for (ServerPlayer p : strijders())
                if (!geraakt.contains(p.getUUID()) && p.position().distanceTo(new Vec3(v.x, p.getY(), v.z)) < 2.4) {
                    geraakt.add(p.getUUID());
                    mech(p, 0.28, "walsrit");
                    duw(p, v, 1.0);
                }
            if (f >= 1) {
                sl.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.HOSTILE, 2f, 0.5f);
                if (daarnaTerug) {
                    Z7Vfx.lijn(sl, naar, van, 3.4, tg(20), 0xFF2A2A);
                    later(tg(20), () -> rollAcross(sl, naar, van, false));
                }
                return true;
            }
            return false;
        });
    }

    /** Ringvormige stoot: wie tussen 3 en 9 blokken van hem staat wordt geraakt en duizelig. */
    public void stoomfluit(ServerLevel sl) {
        fluiten++;
        Vec3 c = voetVan(position());
        Z7Vfx.donut(sl, c, 3.0, 9.0, tg(26), 0xA040FF);
        speel("fluit");
        sl.playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.HOSTILE, 3f, 0.6f);
        later(tg(26), () -> {
            Z7Vfx.golf(sl, c, 9.0, 0xFF6FC8);
            Z7Vfx.stoom(sl, c.add(0, getBbHeight(), 0), 2.0);
            for (ServerPlayer p : strijders()) {
                double d = p.position().distanceTo(new Vec3(c.x, p.getY(), c.z));
                if (d >= 3.0 && d <= 9.0 && Math.abs(p.getY() - c.y) < 4) {
                    mech(p, 0.18, "stoomfluit");
                    Statussen.geef(p, Status.DUIZELIG, 30, 1, this);
                }
            }
        });
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        if (l.isEmpty() || gevecht == null)
            return;
        if (fase() >= 3 && regenCd <= 0) {
            for (ServerPlayer p : l)
                inslag(voetVan(p), 2.5, tg(26), 0.16, "kolenregen", null, ParticleTypes.LARGE_SMOKE);
            speel("kolen");
            regenCd = 240;
            rustT = 30;
            laatsteAanval = "kolenregen";
        } else if (chargeCooldown <= 0) {
            walsrit(sl, null);
            // Phase 3 shortens the ride cooldown from 220 to 170 ticks.
            chargeCooldown = fase() >= 3 ? 170 : 220;
            rustT = tg(30) + 30;
            laatsteAanval = "walsrit";
        } else if (fluitCd <= 0) {
            stoomfluit(sl);
            fluitCd = 260;
            rustT = tg(26) + 20;
            laatsteAanval = "stoomfluit";
        } else
            rustT = 10;
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns keep falling below zero until kiesAanval fires them.
        chargeCooldown--;
        fluitCd--;
        regenCd--;
        if (hapert > 0)
            hapert--;
        // Prunes valves that vanished or died, and drops the shield once none remain.
        kleppen.removeIf(u -> !(sl.getEntity(u) instanceof Z3Doel d) || !d.isAlive());
        if (kleppen.isEmpty() && stoomschild())
            entityData.set(STOOM, false);
        // Zolang er kleppen staan: om de 100 ticks een drukgolf onder elke speler.
        if (!kleppen.isEmpty() && --drukT <= 0) {
            drukT = 100;
            for (ServerPlayer p : l)
                inslag(voetVan(p), 2.2, tg(20), 0.12, "drukgolf", null, ParticleTypes.CLOUD);
        }
        if (tickCount % 10 == 0)
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + getBbHeight() + 0.5, getZ(), 2, 0.3, 0.2, 0.3,
                    0.01);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        if (level() instanceof ServerLevel sl)
            ruimKleppen(sl);
        super.remove(reason);
    }

    @Override
    protected void opPlof() {
        // The shield drops before the parent pop handling runs.
        entityData.set(STOOM, false);
        super.opPlof();
        zegAlle("vadsrijk.z7wezens.sw.blij", ChatFormatting.LIGHT_PURPLE);
    }

    /** Blij zodra hij geplofd is. */
    public boolean blij() {
        return geplofd();
    }
}
