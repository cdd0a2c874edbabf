/*
 * Runs a boss fight around a ring of ice pillars placed at fixed offsets from the arena centre.
 * kiesAanval picks the next action from its cooldowns and phase, and start() records it in actie
 * and actieT. actieTick counts down every cooldown and the running action, and resolves the action
 * when its timer runs out. On the first tick all pillars are rebuilt through Herstel under
 * H_PILAREN. During the galm windup, damage taken in krijgSchade can interrupt the attack. When
 * the galm fires, a line-of-sight ray decides which players are shielded: a pillar that shields
 * someone cracks the first time and is removed the second time. The pillar snapshot is restored
 * 200 ticks after defeat, or at once if the entity is discarded while still alive.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.bazen.galmwolf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Baas;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2Hulpje;

/**
 * De Galmwolf, een zone 2-baas.
 *
 *   - GALM: na een windup raakt de galm iedereen die niet achter een Galm-IJspilaar staat; wie beschut is
 *     laat die pilaar barsten (de tweede keer valt hij weg).
 *   - ONDERBREKEN: genoeg schade tijdens de windup breekt de galm af en verdooft de wolf.
 *   - Verder: sprong, ijsadem in een strook, verdwenen pilaren terugroepen, welpen oproepen en vanaf
 *     fase 3 een blizzard.
 */
public class Galmwolf extends Z2Baas {

    /**
     * Herstel key that groups every block change the pillars make, so herstel() can put those
     * blocks back in one call.
     */
    public static final String H_PILAREN = "z2_galm_pilaren";

    /**
     * Synced flag that turns on in phase 3 and off on defeat; it is set only on the server, and
     * blizzard() reads it on either side.
     */
    private static final EntityDataAccessor<Boolean> BLIZZARD =
            SynchedEntityData.defineId(Galmwolf.class, EntityDataSerializers.BOOLEAN);

    /**
     * Used as the galm action length and as the duration of its ground telegraph and cast visual;
     * opFase also uses it as the cap on galmCd in phase 3.
     */
    public static final int GALM_TICKS = 60;               // 3s windup
    public static final double GALM_FRACTIE = 0.60;
    /**
     * For example, if maxVads() is 7200, about 216 damage taken during the windup interrupts the
     * galm.
     */
    public static final double ONDERBREEK = 0.03;          // 3% van de max-vads verloren in de windup -> onderbroken

    public enum Actie { GEEN, GALM, SPRONG, ADEM, ROEP, WELPEN }

    private Actie actie = Actie.GEEN;
    private int actieT;
    /**
     * Cooldowns in ticks; actieTick lowers each one every tick, values may go negative, and an
     * attack is eligible once its cooldown is 0 or less.
     */
    private int galmCd = 80, sprongCd = 40, ademCd = 100, roepCd = 0, welpCd = 200;
    private double galmSchade;
    private Vec3 doelPlek = Vec3.ZERO;
    /**
     * Indices of missing pillars chosen when ROEP starts; they are rebuilt when the action ends.
     */
    private final List<Integer> roepPlekken = new ArrayList<>();
    /**
     * Cub spawn points fixed at WELPEN start, so the spawns match the telegraphed circles.
     */
    private final List<Vec3> welpPlekken = new ArrayList<>();
    /**
     * Ensures the pillar setup in actieTick runs once per entity instance.
     */
    private boolean opgezet;

    /**
     * Counters for the galm: total galms and interruptions, plus the shielded and hit player
     * counts from the latest release.
     */
    public int galmen, onderbroken, laatsteBeschut, laatsteGeraakt;

    public Galmwolf(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(BLIZZARD, false);
    }

    public boolean blizzard() {
        return entityData.get(BLIZZARD);
    }

    public Actie actie() {
        return actie;
    }

    @Override
    public String baasId() {
        return "galmwolf";
    }

    @Override
    protected String[] actieAnimaties() {
        return new String[]{"galm", "sprong", "adem"};
    }

    @Override
    protected double basisVads(int lvl) {
        // For example, level 10 gives 5200 + 2000 = 7200.
        return 5200 + 200 * lvl;
    }

    @Override
    protected double basisSchade(int lvl) {
        return 16 + 2.0 * lvl;
    }

    @Override
    public int xp() {
        return 3000 + 120 * mobLevel();
    }

    @Override
    public Element standaardElement() {
        return Element.WATER;
    }

    @Override
    protected double[] fases() {
        return new double[]{0.60, 0.30};
    }

    @Override
    protected double jaagSnelheid() {
        return 1.25;
    }

    @Override
    protected boolean bezig() {
        // True while any action runs, including the GALM windup and SPRONG until landing.
        return actie != Actie.GEEN;
    }

    // ---- Galm-IJspilaren (veld-staat, bazen.Herstel) ----

    public BlockPos pilaarBasis(int i) {
        // Each GALM_PILAREN entry is an x,z offset from the arena centre; the base keeps the
        // centre's Y. i must be a valid index.
        int[] o = Z2BazenPlekken.GALM_PILAREN[i];
        return BlockPos.containing(zMidden()).offset(o[0], 0, o[1]);
    }

    public static int pilaren() {
        return Z2BazenPlekken.GALM_PILAREN.length;
    }

    public static boolean isPilaar(BlockState s) {
        return s.getBlock() instanceof IJspilaarBlok;
    }

    /** Of pilaar i nog intact is (het blok boven de basis is een pilaarblok). */
    public boolean intact(ServerLevel sl, int i) {
        // Only this one block is checked, so a pillar counts as intact while that block still
        // holds a pillar block, even if others in the column were never placed.
        return isPilaar(sl.getBlockState(pilaarBasis(i).above()));
    }

    public int intact(ServerLevel sl) {
        int n = 0;
        for (int i = 0; i < pilaren(); i++) n += intact(sl, i) ? 1 : 0;
        return n;
    }

    /** Loopt over de vaste 3x3x9 blokken van pilaar i. */
    private void voorPilaar(ServerLevel sl, int i, Consumer<BlockPos> wat) {
        // Visits 81 positions, 3 by 3 around the base and 9 high starting at base level, whatever
        // block is there.
        BlockPos b = pilaarBasis(i);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy < 9; dy++) wat.accept(b.offset(dx, dy, dz));
    }

    /** Zet pilaar i neer als 3x3x9 ijs; spelers die erin zouden staan worden er bovenop gezet. */
    public void zetPilaar(ServerLevel sl, int i) {
        voorPilaar(sl, i, pos -> {
            BlockState s = sl.getBlockState(pos);
            // Only air, replaceable blocks, ice types or existing pillar blocks are overwritten,
            // so other solid blocks leave gaps in the column. Herstel.zet records the replaced
            // block under H_PILAREN.
            if (s.isAir() || isPilaar(s) || s.canBeReplaced() || s.is(Blocks.PACKED_ICE)
                    || s.is(Blocks.BLUE_ICE) || s.is(Blocks.ICE))
                Herstel.zet(sl, H_PILAREN, pos, Z2BazenRegistry.IJSPILAAR.get().defaultBlockState());
        });
        // Lifts players standing inside the footprint onto the top at base Y + 9. For example,
        // with base x 10 the x range is 8.7 to 12.3, which is the three block columns plus a 0.3
        // margin.
        for (ServerPlayer p : strijders()) {
            BlockPos b = pilaarBasis(i);
            if (p.getX() >= b.getX() - 1.3 && p.getX() <= b.getX() + 2.3
                    && p.getZ() >= b.getZ() - 1.3 && p.getZ() <= b.getZ() + 2.3)
                p.teleportTo(p.getX(), b.getY() + 9, p.getZ());
        }
        Vec3 m = Vec3.atBottomCenterOf(pilaarBasis(i)).add(0, 1, 0);
        sl.sendParticles(ParticleTypes.SNOWFLAKE, m.x, m.y + 1, m.z, 40, 1.2, 3, 1.2, 0.02);
        sl.playSound(null, pilaarBasis(i), SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1.5f, 0.6f);
    }

    /** Een afschermende pilaar vangt de galm op: de eerste keer barst hij, de tweede keer valt hij weg. */
    public void barst(ServerLevel sl, int i) {
        if (!intact(sl, i)) return;
        // Safe to read BARST here because intact() has just confirmed that this block is a pillar
        // block. A value above 0 means the pillar has already cracked once.
        boolean al = sl.getBlockState(pilaarBasis(i).above()).getValue(IJspilaarBlok.BARST) > 0;
        Vec3 m = Vec3.atBottomCenterOf(pilaarBasis(i)).add(0, 2, 0);
        if (al) {
            // Second hit: pillar blocks become air through Herstel, so a later herstel() or ROEP
            // can bring them back.
            voorPilaar(sl, i, p -> {
                if (isPilaar(sl.getBlockState(p))) Herstel.zet(sl, H_PILAREN, p, Blocks.AIR.defaultBlockState());
            });
            sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                    m.x, m.y + 1, m.z, 120, 1.2, 3, 1.2, 0.2);
            sl.playSound(null, BlockPos.containing(m), SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2f, 0.6f);
        } else {
            voorPilaar(sl, i, p -> {
                BlockState s = sl.getBlockState(p);
                // First hit: only BARST is changed, directly with setBlock, and no new Herstel
                // record is made.
                if (isPilaar(s)) sl.setBlock(p, s.setValue(IJspilaarBlok.BARST, 1), Block.UPDATE_CLIENTS);
            });
            sl.sendParticles(ParticleTypes.SNOWFLAKE, m.x, m.y, m.z, 25, 0.6, 1, 0.6, 0.05);
            sl.playSound(null, BlockPos.containing(m), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    /** Geeft de pilaar die de speler van de wolf afschermt, anders -1. */
    public int afgeschermd(ServerLevel sl, LivingEntity p) {
        // Rays start at 70% of the wolf's height and go to two points on the player, the eyes and
        // 0.6 above the feet. The first ray that hits a pillar block decides.
        Vec3 van = position().add(0, getBbHeight() * 0.7, 0);
        for (Vec3 naar : new Vec3[]{p.getEyePosition(), p.position().add(0, 0.6, 0)}) {
            BlockHitResult h = sl.clip(new ClipContext(van, naar, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this));
            // The clip stops at the first colliding block, so a non-pillar block in front of a
            // pillar means that ray gives no shelter.
            if (h.getType() == HitResult.Type.BLOCK && isPilaar(sl.getBlockState(h.getBlockPos())))
                return bijPilaar(h.getBlockPos());
        }
        return -1;
    }

    /**
     * Maps a hit block to the pillar whose base is nearest in horizontal squared distance. On a
     * tie the lower index wins, and it returns -1 only when there are no pillars.
     */
    private int bijPilaar(BlockPos p) {
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < pilaren(); i++) {
            BlockPos b = pilaarBasis(i);
            double d = Math.pow(p.getX() - b.getX(), 2) + Math.pow(p.getZ() - b.getZ(), 2);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Static so it can be scheduled or called without a live entity, as the delayed call after
     * defeat does.
     */
    public static void herstel(ServerLevel sl) {
        Herstel.terug(sl, H_PILAREN);
    }

    // ---- gedrag ----

    @Override
    protected void signatuur() {
        speel("galm");
        if (level() instanceof ServerLevel sl) {
            sl.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.5f, 1.6f);
            sl.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 2, getZ(), 120, 3, 2, 3, 0.05);
        }
    }

    @Override
    protected void opFase(int fase) {
        // Returns early off the server, so the phase sound, cards and state changes happen only on
        // the server.
        if (!(level() instanceof ServerLevel sl)) return;
        speel("galm");
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2f, 1.4f);
        if (fase == 2) {
            kaart("vadsrijk.z2bazen.gw.fase2", 0x9AD8FF);
            // Phase 2 makes a recall available at once and allows cubs 40 ticks later.
            roepCd = 0;
            welpCd = 40;
        } else if (fase == 3) {
            kaart("vadsrijk.z2bazen.gw.fase3", 0xFFFFFF);
            entityData.set(BLIZZARD, true);
            // Phase 3 brings the next galm to at most 60 ticks away, but never delays it.
            galmCd = Math.min(galmCd, GALM_TICKS);
        }
    }

    private int galmPauze() {
        // Pause before the next galm, after a release or an interruption: 320, 260 or 200 ticks
        // for phases 1, 2 and 3 and up.
        return fase() >= 3 ? 200 : fase() == 2 ? 260 : 320;
    }

    @Override
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Measures the real drop in vads around the super call, so any reduction applied there
        // counts, not the raw amount n.
        double voor = vads();
        super.krijgSchade(n, bron);
        // Only counts while the windup runs and the boss is not defeated; startGalm resets
        // galmSchade to 0 for each windup.
        if (actie == Actie.GALM && !geplofd()) {
            galmSchade += (voor - vads());
            if (galmSchade >= maxVads() * ONDERBREEK) onderbreek();
        }
    }

    /** Genoeg schade tijdens de galm-windup: de galm breekt af en de wolf wordt verdoofd. */
    private void onderbreek() {
        // Clearing actie first keeps actieTick from ever reaching galm() for this windup. The
        // cooldown is then set as if the galm had fired.
        actie = Actie.GEEN;
        onderbroken++;
        galmCd = galmPauze();
        rustT = 70;
        Statussen.geef(this, Status.VERDOOFD, 60, 1.0, null);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight(), getZ(), 40, 1, 0.5, 1, 0.3);
            sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
                    SoundSource.HOSTILE, 2f, 0.6f);
        }
        zeg("vadsrijk.z2bazen.gw.onderbroken", ChatFormatting.GOLD);
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> l) {
        // Tried in a fixed priority order: galm, pillar recall, cubs, leap, breath. If none is
        // ready, the boss rests 10 ticks.
        ServerPlayer d = zDoel();
        if (galmCd <= 0) {
            startGalm(sl);
            return;
        }
        // Recall needs phase 2 or higher and fewer than 3 intact pillars. It then picks at most
        // two random missing pillars.
        if (fase() >= 2 && roepCd <= 0 && intact(sl) < 3) {
            roepPlekken.clear();
            List<Integer> weg = new ArrayList<>();
            for (int i = 0; i < pilaren(); i++) if (!intact(sl, i)) weg.add(i);
            // Seeding from the entity's random keeps the shuffle tied to the same source as the
            // boss's other random choices.
            Collections.shuffle(weg, new Random(getRandom().nextLong()));
            for (int i = 0; i < Math.min(2, weg.size()); i++) {
                roepPlekken.add(weg.get(i));
                Telegraaf.cirkel(sl, Vec3.atBottomCenterOf(pilaarBasis(weg.get(i))), 2.2, 40, 0xA040FF);
            }
            start(Actie.ROEP, 40);
            roepCd = 400;
            speel("galm");
            zeg("vadsrijk.z2bazen.gw.roep", ChatFormatting.AQUA);
            laatsteAanval = "roep";
            return;
        }
        // Counts live helpers within 40 blocks, so at most 6 are about before another batch is
        // called.
        if (fase() >= 2 && welpCd <= 0 && welpen(sl) < 6) {
            welpPlekken.clear();
            for (int i = 0; i < 3; i++) {
                // l must not be empty here, because nextInt(0) throws.
                ServerPlayer p = l.get(getRandom().nextInt(l.size()));
                // Each spawn point lies near a random player's feet, spread by a Gaussian with a
                // standard deviation of 3 blocks on x and z.
                Vec3 v = voetVan(p).add(getRandom().nextGaussian() * 3, 0, getRandom().nextGaussian() * 3);
                welpPlekken.add(v);
                Telegraaf.cirkel(sl, v, 1.2, 30, 0xA040FF);
            }
            start(Actie.WELPEN, 30);
            welpCd = 500;
            laatsteAanval = "welpen";
            return;
        }
        // Leaps when someone is at range, or otherwise on a coin flip. If the chosen target is
        // null, the code falls through to the breath check.
        if (sprongCd <= 0 && (iemandOpAfstand() || getRandom().nextBoolean())) {
            ServerPlayer v = iemandOpAfstand() ? afstandsDoel() : d;
            if (v != null) {
                doelPlek = voetVan(v);
                Telegraaf.cirkel(sl, doelPlek, 3.5, 25, 0xFF2A2A);
                BaasVfx.windup(this, 25);
                start(Actie.SPRONG, 25);
                sprongCd = 140;
                speel("sprong");
                laatsteAanval = "sprong";
                return;
            }
        }
        if (ademCd <= 0 && d != null) {
            Vec3 van = position();
            // The direction is horizontal only. If the target stands on the wolf's own position,
            // it falls back to +Z. The end point lies 13 blocks out.
            Vec3 r = d.position().subtract(van).multiply(1, 0, 1);
            r = r.lengthSqr() < 0.01 ? new Vec3(0, 0, 1) : r.normalize();
            doelPlek = van.add(r.scale(13));
            Telegraaf.lijn(sl, van, doelPlek, 3.5, 25, 0xFF2A2A);
            BaasVfx.windup(this, 25);
            start(Actie.ADEM, 25);
            ademCd = 160;
            speel("adem");
            laatsteAanval = "adem";
            return;
        }
        rustT = 10;
    }

    public void startGalm(ServerLevel sl) {
        start(Actie.GALM, GALM_TICKS);
        galmSchade = 0;
        speel("galm");
        Telegraaf.cirkel(sl, zMidden(), zStraal(), GALM_TICKS, 0xA040FF);
        BaasVfx.cast(this, "galm", GALM_TICKS);
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3f, 0.7f);
        zeg("vadsrijk.z2bazen.gw.galm", ChatFormatting.LIGHT_PURPLE);
        laatsteAanval = "galm";
    }

    /**
     * Resting for 20 ticks longer than the action keeps the base class from choosing a new attack
     * before this one resolves.
     */
    private void start(Actie a, int t) {
        actie = a;
        actieT = t;
        getNavigation().stop();
        rustT = t + 20;
    }

    private int welpen(ServerLevel sl) {
        return sl.getEntitiesOfClass(Z2Hulpje.class, getBoundingBox().inflate(40), h -> !h.geplofd()).size();
    }

    @Override
    protected void actieTick(ServerLevel sl, List<ServerPlayer> l) {
        // Cooldowns tick down every tick, including during actions, so time spent in an action
        // also counts toward the next one.
        galmCd--;
        sprongCd--;
        ademCd--;
        roepCd--;
        welpCd--;
        if (!opgezet) {
            opgezet = true;
            // Restores any earlier snapshot before placing, so Herstel records the arena's own
            // blocks and not leftover pillar ice.
            herstel(sl);
            for (int i = 0; i < pilaren(); i++) zetPilaar(sl, i);
        }
        // Every 4 ticks, snow particles are drawn around each player while the blizzard is on.
        if (blizzard() && tickCount % 4 == 0)
            for (ServerPlayer p : l)
                sl.sendParticles(ParticleTypes.SNOWFLAKE, p.getX(), p.getY() + 2, p.getZ(), 30, 6, 2, 6, 0.15);
        if (actie == Actie.GEEN) return;
        // Decremented before the switch, so an action started with t ticks resolves on its t-th
        // call.
        actieT--;
        switch (actie) {
            case GALM -> {
                // Every 10 ticks during the windup, movement is stopped again, so the wolf stays
                // in place while charging.
                if (actieT % 10 == 0) {
                    sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + getBbHeight(), getZ(), 12, 0.6, 0.4, 0.6, 0.05);
                    getNavigation().stop();
                }
                if (actieT <= 0) galm(sl);
            }
            case SPRONG -> {
                // The leap is launched at 0, and landing ends the action in zGeland. If no landing
                // comes, the action ends on its own once actieT drops below -40.
                if (actieT == 0) zSpring(doelPlek, 14, 4.0);
                else if (actieT < -40) actie = Actie.GEEN;
            }
            case ADEM -> {
                if (actieT <= 0) {
                    Vec3 van = position();
                    // 14 particle points, one per block from 0 to 13, along the telegraphed line.
                    for (double s = 0; s <= 13; s++) {
                        Vec3 v = van.add(doelPlek.subtract(van).normalize().scale(s));
                        sl.sendParticles(ParticleTypes.SNOWFLAKE, v.x, v.y + 1, v.z, 6, 0.6, 0.4, 0.6, 0.05);
                    }
                    for (ServerPlayer p : l)
                        if (inStrook(p.position(), van, doelPlek, 1.75)) {
                            zRaak(p, 1.3, "adem");
                            Statussen.geef(p, bevroren(), 60, 0.4, this);
                        }
                    sl.playSound(null, blockPosition(), SoundEvents.POWDER_SNOW_BREAK, SoundSource.HOSTILE, 2f, 0.5f);
                    actie = Actie.GEEN;
                }
            }
            case ROEP -> {
                if (actieT <= 0) {
                    for (int i : roepPlekken) zetPilaar(sl, i);
                    actie = Actie.GEEN;
                }
            }
            case WELPEN -> {
                if (actieT <= 0) {
                    for (Vec3 v : welpPlekken) {
                        // create may return null; that spawn point is then skipped.
                        Z2Hulpje h = Z2BazenRegistry.WELP.get().create(sl, EntitySpawnReason.MOB_SUMMONED);
                        if (h != null) {
                            h.snapTo(v.x, v.y, v.z, getRandom().nextFloat() * 360, 0);
                            h.koppel(this);
                            sl.addFreshEntity(h);
                            sl.sendParticles(ParticleTypes.SNOWFLAKE, v.x, v.y + 0.5, v.z, 20, 0.4, 0.4, 0.4, 0.05);
                        }
                    }
                    actie = Actie.GEEN;
                }
            }
            default -> actie = Actie.GEEN;
        }
    }

    /** Laat de galm los: wie achter een pilaar staat is beschut (die pilaar barst), de rest wordt geraakt, bevroren en weggeduwd. */
    public void galm(ServerLevel sl) {
        // State is cleared before the effects, so the next kiesAanval call sees no action and a
        // fresh galm cooldown.
        actie = Actie.GEEN;
        galmen++;
        galmCd = galmPauze();
        rustT = 30;
        // A set, so a pillar that shields several players still cracks only once per galm.
        Set<Integer> beschut = new HashSet<>();
        laatsteBeschut = 0;
        laatsteGeraakt = 0;
        for (ServerPlayer p : strijders()) {
            int i = afgeschermd(sl, p);
            if (i >= 0) {
                beschut.add(i);
                laatsteBeschut++;
                p.sendOverlayMessage(Component.translatable("vadsrijk.z2bazen.gw.beschut").withStyle(ChatFormatting.AQUA));
            } else {
                laatsteGeraakt++;
                zMechaniek(p, 0.6, "galm");
                Statussen.geef(p, bevroren(), 80, 0.5, this);
                duw(p, position(), 1.3);
            }
        }
        // Pillars crack only after every player has been checked, so a pillar that breaks here
        // still shielded everyone this time.
        for (int i : beschut) barst(sl, i);
        // Draws rings every 3 blocks from radius 2 outward, with 4r particles each. For example,
        // zStraal 14 gives radii 2, 5, 8, 11 and 14.
        for (int r = 2; r <= zStraal(); r += 3) {           // de galm-donut
            int n = r * 4;
            for (int k = 0; k < n; k++) {
                double a = 2 * Math.PI * k / n;
                sl.sendParticles(ParticleTypes.END_ROD, getX() + Math.cos(a) * r, getY() + 1.2,
                        getZ() + Math.sin(a) * r, 1, 0, 0.2, 0, 0.01);
            }
        }
        sl.sendParticles(ParticleTypes.SONIC_BOOM, getX(), getY() + 2, getZ(), 1, 0, 0, 0, 0);
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 3f, 1.3f);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 3f, 0.5f);
    }

    @Override
    protected void zGeland() {
        if (!(level() instanceof ServerLevel sl)) return;
        // Landing ends SPRONG; actieTick falls back on its -40 timeout only if this is never
        // called.
        actie = Actie.GEEN;
        zRond(position(), 3.5, 1.6, "sprong", bevroren(), 40, 0.9);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SNOW_BLOCK.defaultBlockState()),
                getX(), getY() + 0.2, getZ(), 60, 2, 0.2, 2, 0.1);
        sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1f, 1.4f);
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        // Captured before the super call so the defeat effects run once, even if verslagen is
        // called again.
        boolean was = geplofd();
        super.verslagen(laatste);
        if (!was && level() instanceof ServerLevel sl) {
            entityData.set(BLIZZARD, false);
            zeg("vadsrijk.z2bazen.gw.verslagen", ChatFormatting.AQUA);
            // The arena pillars come back 200 ticks after the defeat.
            BazenRegistry.later(sl.getServer(), 200, () -> herstel(sl));
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A discard while the boss is still alive restores the pillars at once, since no delayed
        // restore was scheduled.
        if (reason == Entity.RemovalReason.DISCARDED && level() instanceof ServerLevel sl && !geplofd()) herstel(sl);
        super.remove(reason);
    }
}
