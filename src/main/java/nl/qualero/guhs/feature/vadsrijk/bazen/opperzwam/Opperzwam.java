/*
 * A boss monster for Minecraft whose server tick runs a small state machine of telegraphed attacks
 * while its fight phases reshape the arena. In phase 2 it lays rooted-dirt patches and turns on a
 * synced darkness flag, and players end the darkness by lighting the placed light blocks. In phase
 * 3 it runs an 80-tick sequence that grows the boss, builds a stepped tower layer by layer and
 * strips rings of ceiling. Every block change goes through Herstel under one of four keys, so
 * herstel can roll them back on the first tick, 200 ticks after defeat, or on real removal. Each
 * attack sets doet and timer, and the switch in tick resolves it once timer reaches zero. Incoming
 * damage is scaled by darkness and, in phase 3, by how high the attacker stands.
 */
package nl.qualero.guhs.feature.vadsrijk.bazen.opperzwam;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.BazenBaas;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenPlekken;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.vfx.Deeltje;
import nl.qualero.guhs.feature.vadsrijk.vfx.Vfx;

/**
 * De Opperzwam: een baas die de arena mee laat veranderen.
 *
 * In fase 2 groeien er wortelvelden over de vloer (plakkerig) en wordt het
 * donker; door de lichtzwammen aan te steken komt het licht terug en wordt
 * hij verdoofd. In fase 3 kantelt hij: hij groeit, het plafond breekt ring
 * voor ring open en er groeit een toren waarvandaan aanvallen dubbele schade
 * doen.
 */
public class Opperzwam extends BazenBaas {

    /**
     * Synced boolean for the darkness phase; gaDonker sets it, and licht, opPlof and
     * readAdditionalSaveData clear it, so clients and this class read the same state through
     * donker().
     */
    private static final EntityDataAccessor<Boolean> DONKER =
        SynchedEntityData.defineId(Opperzwam.class, EntityDataSerializers.BOOLEAN);

    /**
     * Herstel keys: each groups one kind of arena change so herstel can undo it separately, e.g.
     * ceiling removal versus placed light blocks.
     */
    public static final String H_PLAFOND = "oz_plafond";
    public static final String H_LICHT = "oz_licht";
    /** Schaal van de reus. */
    public static final double REUS = 2.1D;

    /**
     * RUST picks the next attack; WORTELS, SPOREN and STAMP wait for timer and then resolve; MIKT
     * leads into SPRINGT for the jump; KANTEL hands every tick to kantelStap.
     */
    private enum Doet { RUST, WORTELS, SPOREN, MIKT, SPRINGT, STAMP, KANTEL }

    private Doet doet = Doet.RUST;
    /**
     * Ticks until the current state resolves; the starting 60 delays the first attack after
     * spawning.
     */
    private int timer = 60;
    /**
     * Counts 1..80 inside kantelStap; it is reset to 0 by kantel.
     */
    private int kantelT;
    /**
     * Filled on the first server tick and used by midden as the centre when there is no arena.
     */
    @Nullable private Vec3 spawnPlek;
    /**
     * Target points shared between the start of WORTELS or STAMP (filled) and their resolution in
     * tick (read and hit).
     */
    private final List<Vec3> plekken = new ArrayList<>();
    /**
     * Safe point of the current SPOREN attack; players outside it are hit when it resolves.
     */
    private Vec3 veilig = Vec3.ZERO;
    private Vec3 landing = Vec3.ZERO;
    /**
     * Makes sure the first-tick cleanup runs once per instance.
     */
    private boolean opgeruimd;
    /**
     * Attack counter; its values modulo 3 and 5 schedule the spore ball, Sporenlast and
     * Spreidsporen in the RUST branch.
     */
    private int zet;
    public static final String H_VLOER = "oz_vloer";

    public Opperzwam(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DONKER, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 32.0F));
        targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(
            this, Player.class, false));
    }

    @Override public String baasId() { return "opperzwam"; }
    /** De stamp en de brul. */
    @Override protected String[] actieAnimaties() { return new String[] {"stamp", "brul"}; }
    /**
     * Scales with level, e.g. level 10 gives 4000 + 2500 = 6500.
     */
    @Override protected double basisVads(int level) { return 4000 + 250 * level; }
    /**
     * Level 10 gives 12 + 18 = 30; every attack below multiplies this base.
     */
    @Override protected double basisSchade(int level) { return 12.0D + 1.8D * level; }
    @Override public int xp() { return 1500 + 100 * mobLevel(); }
    @Override public Element standaardElement() { return Element.NATUUR; }
    /**
     * Two thresholds, one for each of the phases 2 and 3 that opFase handles.
     */
    @Override protected double[] fases() { return new double[] {0.66D, 0.33D}; }

    public boolean donker() { return entityData.get(DONKER); }

    /** Het middelpunt van z'n vaste arena-stek. */
    public Vec3 midden() {
        // Prefers the arena centre, then the stored spawn point, and before the first tick the
        // current position.
        if (arena != null) return Vec3.atBottomCenterOf(arena.centrum());
        return spawnPlek != null ? spawnPlek : position();
    }

    /**
     * Falls back to 22 blocks when no arena is set.
     */
    double straal() { return arena != null ? arena.straal() : 22.0D; }

    public List<BlockPos> lichtPlekken() {
        // Positions are recomputed from the fixed offsets on every call, so they follow midden;
        // aangestoken relies on the list being the same each time.
        BlockPos c = BlockPos.containing(midden());
        List<BlockPos> l = new ArrayList<>();
        for (int[] o : BazenPlekken.OZ_LICHT_OFFSETS) l.add(c.offset(o[0], o[1], o[2]));
        return l;
    }

    List<ServerPlayer> spelers(ServerLevel sl) {
        Vec3 m = midden();
        // Example: with a radius of 22, players within 25 blocks horizontally count.
        double r = straal() + 3.0D;
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : sl.players()) {
            // Passing the player's own Y turns the check into a horizontal distance; the separate
            // 24-block height limit keeps out players far above or below. Spectators never count.
            if (!p.isSpectator() && p.position().distanceToSqr(m.x, p.getY(), m.z) <= r * r
                && Math.abs(p.getY() - m.y) < 24.0D) l.add(p);
        }
        return l;
    }

    private void zeg(ServerLevel sl, String key, ChatFormatting kleur, Object... args) {
        for (ServerPlayer p : spelers(sl)) {
            p.sendOverlayMessage(Component.translatable(key, args).withStyle(kleur));
        }
    }

    // --- [BazenBaas] ----------------------------------------------------------

    @Override
    protected void signatuur() {
        // De brul: een donderend geluid en een sporenwolk boven de Zwam.
        speel("brul");
        // Sound and particles only run on the server side; the animation call above runs
        // everywhere.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 1.5F, 1.5F);
        sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
            getX(), getY() + 3.0D, getZ(), 120, 3.0D, 2.0D, 3.0D, 0.02D);
    }

    @Override
    protected void opFase(int fase) {
        if (!(level() instanceof ServerLevel sl)) return;
        speel("brul");
        sl.playSound(null, blockPosition(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.0F, 1.3F);
        if (fase == 2) {
            // De arena verandert: wortelgrond over de vloer, en het wordt donker.
            wortelvelden(sl, 5);
            gaDonker(sl);
        } else if (fase == 3) {
            // De grote kantel.
            if (donker()) licht(sl, false);
            kantel(sl);
        }
    }

    /** Maakt de arena donker en zet de smeulende lichtzwammen neer. */
    private void gaDonker(ServerLevel sl) {
        // Places the unlit light blocks under H_LICHT so herstel removes them again.
        entityData.set(DONKER, true);
        for (BlockPos p : lichtPlekken()) {
            Herstel.zet(sl, H_LICHT, p, BazenRegistry.LICHTZWAM.get().defaultBlockState());
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX() + 0.5D, p.getY() + 1, p.getZ() + 0.5D, 12, 0.3D, 0.4D, 0.3D, 0.01D);
        }
        // Resets to RUST with a short pause, which drops any attack in progress, e.g. a WORTELS
        // whose points were never resolved.
        doet = Doet.RUST;
        timer = 40;
        zeg(sl, "vadsrijk.bazen.oz.donker", ChatFormatting.LIGHT_PURPLE);
        naamplaatje();
    }

    /** Een speler stak een smeulende zwam aan. */
    public void aangestoken(ServerLevel sl, BlockPos pos) {
        // Only counts while dark and only for one of the known light positions; any other block is
        // ignored.
        if (!donker() || !lichtPlekken().contains(pos)) return;
        int n = 0;
        // Counts every lit light block, not just the one just lit; at 4 or more the darkness ends
        // with the reward, otherwise players see the current count, e.g. 3.
        for (BlockPos p : lichtPlekken()) if (LichtzwamBlok.aan(sl, p)) n++;
        if (n >= 4) licht(sl, true);
        else zeg(sl, "vadsrijk.bazen.oz.licht", ChatFormatting.YELLOW, n);
    }

    /** Het licht komt terug; als de spelers het verdiend hebben wordt de
     *  Zwam verdoofd en verliest hij een deel van zijn vads. */
    private void licht(ServerLevel sl, boolean verdiend) {
        entityData.set(DONKER, false);
        // Sets every light block to lit, so lights that players skipped are lit as well.
        for (BlockPos p : lichtPlekken()) LichtzwamBlok.zet(sl, p, true);
        for (ServerPlayer p : spelers(sl)) p.removeEffect(MobEffects.DARKNESS);
        naamplaatje();
        if (verdiend) {
            zeg(sl, "vadsrijk.bazen.oz.licht_klaar", ChatFormatting.GOLD);
            // The stun lasts 100 ticks.
            Statussen.geef(this, Status.VERDOOFD, 100, 1.0D, null);
            sl.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 2.0D, getZ(), 80, 1.5D, 2.0D, 1.5D, 0.3D);
            sl.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0F, 1.4F);
            // Calls the parent directly to skip this class's damage scaling, so the full 8% lands,
            // e.g. 520 of 6500 max.
            super.krijgSchade(maxVads() * 0.08D, null);
        }
    }

    /** Start de grote kantel en speelt een camerascène af voor de spelers in de arena. */
    private void kantel(ServerLevel sl) {
        // Timer is set, but the state only ends when kantelStap reaches 80; the tick countdown is
        // bypassed during KANTEL.
        doet = Doet.KANTEL;
        kantelT = 0;
        timer = 80;
        zeg(sl, "vadsrijk.bazen.oz.kantel", ChatFormatting.LIGHT_PURPLE);
        Vec3 m = midden();
        Vec3 kijk = m.add(0.0D, 6.0D, 0.0D);
        RijkScene.Builder s = RijkScene.maak("oz_kantel", 80);
        for (int t = 0; t <= 80; t += 10) {
            // Camera keys at t = 0, 10, ..., 80. The sideways swing alternates sign each key and
            // shrinks, e.g. +3 at t=0, -2.75 at t=10, +2 at t=40 and +1 at t=80.
            double zwaai = ((t / 10) % 2 == 0 ? 1 : -1) * (3.0D - t / 40.0D);
            // The camera rises from 3 to about 9.7 blocks and its look point from 6 to 14 above
            // the centre, so the view climbs toward the opening ceiling.
            s.camera(t, m.add(10.0D + zwaai, 3.0D + t / 12.0D, 10.0D - zwaai), kijk.add(0.0D, t / 10.0D, 0.0D));
        }
        // Only players inside the arena at this moment are shown the scene.
        RijkScene sc = s.bouw();
        for (ServerPlayer p : spelers(sl)) RijkScenes.speel(p, sc);
    }

    /** Haalt een ring van het plafond boven de arena weg. */
    private void plafond(ServerLevel sl, int ring) {
        BlockPos c = BlockPos.containing(midden());
        int r = 11;
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) {
            // The ring index is the rounded horizontal distance, so the square from -11 to 11
            // holds rings 0 to 16, with the corners at sqrt(242) ≈ 15.6, rounded to 16.
            int d = (int) Math.round(Math.sqrt(x * x + z * z));
            if (d != ring) continue;
            // Only the ceiling band 23 to 42 blocks above the centre is cleared.
            for (int y = 23; y <= 42; y++) {
                BlockPos p = c.offset(x, y, z);
                BlockState s = sl.getBlockState(p);
                // Air is skipped, and so are blocks with negative destroy speed (unbreakable
                // ones); removed blocks are recorded under H_PLAFOND for herstel.
                if (s.isAir() || s.getDestroySpeed(sl, p) < 0) continue;
                Herstel.zet(sl, H_PLAFOND, p, Blocks.AIR.defaultBlockState());
                // Brokstukdeeltjes bij een deel van de blokken.
                if (sl.getRandom().nextInt(3) == 0) {
                    sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s), p.getX() + 0.5D, p.getY() + 0.5D, p.getZ() + 0.5D, 6, 0.4D, 0.4D, 0.4D, 0.1D);
                }
            }
        }
    }

    /** Reset: plafond, licht, vloer en de toren terug (bij plof/uitdoving/opruim). */
    public static void herstel(ServerLevel sl) {
        // Static so the delayed task in opPlof can call it without this entity; it undoes all four
        // kinds of arena change.
        Herstel.terug(sl, H_PLAFOND);
        Herstel.terug(sl, H_LICHT);
        Herstel.terug(sl, H_VLOER);
        Herstel.terug(sl, H_TOREN);
    }

    @Override
    public void krijgSchade(double schade, @Nullable LivingEntity bron) {
        // During the kantel all incoming damage is ignored.
        if (doet == Doet.KANTEL) return;
        // Darkness cuts damage to a quarter, e.g. 40 becomes 10; licht's reward bypasses this
        // through super.
        double x = donker() ? schade * 0.25D : schade;
        // In fase 3 telt de hoogte van de aanvaller mee (zie capFactor).
        x *= capFactor(bron);
        super.krijgSchade(x, bron);
    }

    @Override
    public void naamplaatje() {
        super.naamplaatje();
        // Hides the nameplate in the dark; it runs after the parent so it overrides the visibility
        // set there.
        if (!level().isClientSide() && donker()) setCustomNameVisible(false);
    }

    // --- de magische vaardigheden ---------------------------------------------

    /** De Sporenlast: markeert EEN speler — na 3½s wordt de schade verdeeld
     *  over iedereen die dicht bij die speler staat. */
    private int lastT = -1;
    @Nullable private UUID last;

    /** De Spreidsporen: alle vechters krijgen een spore — na 3½s knalt elk
     *  van hen af (meer buren dichtbij = meer schade). */
    private int spreidT = -1;
    /**
     * UUIDs of the fighters marked at cast time; only those still alive are looked up each tick.
     */
    private final List<UUID> spreid = new ArrayList<>();


    private void sporenlast(ServerLevel sl, ServerPlayer p) {
        // Stores only the UUID; markeringen resolves it to a player again each tick.
        last = p.getUUID();
        lastT = 70;
        zeg(sl, "vadsrijk.bazen.oz.last", ChatFormatting.YELLOW, p.getDisplayName());
        sl.playSound(null, p.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 1.5F, 1.4F);
    }

    private void spreidSporen(ServerLevel sl) {
        spreid.clear();
        // Snapshot of the current fighters; players who join later are not marked.
        for (ServerPlayer p : vechters()) spreid.add(p.getUUID());
        spreidT = 70;
        zeg(sl, "vadsrijk.bazen.oz.spreid", ChatFormatting.DARK_PURPLE);
        sl.playSound(null, blockPosition(), SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.HOSTILE, 1.5F, 0.8F);
    }

    /** De cirkels onder de slachtoffers + de uitbarsting aan het eind. */
    private void markeringen(ServerLevel sl) {
        // Sporenlast: één doelwit.
        if (lastT >= 0 && last != null && sl.getEntity(last) instanceof ServerPlayer p) {
            // Redraws every 8 ticks a circle that lasts 9 ticks, so the marker stays visible
            // without gaps.
            if (lastT % 8 == 0) Telegraaf
                .cirkel(sl, new Vec3(p.getX(), Math.floor(p.getY() + 0.01D), p.getZ()), 3.0D, 9, 0xFFD62A);
            // The check uses the value before the decrement, so it fires on the tick the counter
            // is 0 and leaves it at -1; from 70 that is 71 ticks.
            if (lastT-- == 0) {
                // De schade wordt verdeeld over de groep rond de speler — samen staan loont.
                List<ServerPlayer> samen = new ArrayList<>();
                // The marked player counts in the group when they are among the fighters, since
                // their distance to themselves is 0.
                for (ServerPlayer q : vechters()) if (q.distanceToSqr(p) <= 3.2D * 3.2D) samen.add(q);
                // Shares 3.2 times the base, never less than the base each, e.g. base 30: alone
                // 96, two players 48, three 32, four or more 30.
                double elk = basisSchade(mobLevel()) * Math.max(1.0D, 3.2D / Math.max(1, samen.size()));
                for (ServerPlayer q : samen) Schade.doe(new Schade.Klap(
                    this, q, elk, element(), Schade.Soort.MAGIE, false, "bazen_sporenlast"));
                sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, p.getX(), p.getY() + 1.0D, p.getZ(), 80, 1.5D, 1.0D, 1.5D, 0.05D);
                sl.sendParticles(ParticleTypes.FALLING_SPORE_BLOSSOM, p.getX(), p.getY() + 2.0D, p.getZ(), 40, 1.5D, 0.5D, 1.5D, 0.01D);
                sl.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 1.4F);
                // Clearing the target makes the next tick take the else branch, which keeps the
                // counter at -1.
                last = null;
            }
        } else lastT = -1;

        // Spreidsporen: de uitbarsting schaalt met het aantal buren dichtbij.
        if (spreidT >= 0) {
            List<ServerPlayer> l = new ArrayList<>();
            // The list is rebuilt every tick, so dead or missing players drop out of both the
            // markers and the blast.
            for (UUID id : spreid) if (sl.getEntity(id) instanceof ServerPlayer p && p.isAlive()) l.add(p);
            if (spreidT % 8 == 0) for (ServerPlayer p : l) Telegraaf
                .cirkel(sl, new Vec3(p.getX(), Math.floor(p.getY() + 0.01D), p.getZ()), 3.0D, 9, 0xA040FF);
            if (spreidT-- == 0) {
                for (ServerPlayer p : l) {
                    int buren = 0;
                    // Counts other marked players within 3.2 blocks, excluding the player
                    // themselves.
                    for (ServerPlayer q : l) if (q != p && q.distanceToSqr(p) <= 3.2D * 3.2D) buren++;
                    // Damage is 0.6 plus 1.4 per neighbour times the base, e.g. alone 0.6 times,
                    // one neighbour 2.0 times, two neighbours 3.4 times, so spreading out pays.
                    Schade.doe(new Schade.Klap(
                        this, p, basisSchade(mobLevel()) * (0.6D + 1.4D * buren), element(),
                        Schade.Soort.MAGIE, false, "bazen_spreidsporen"));
                    sl.sendParticles(ParticleTypes.WITCH, p.getX(), p.getY() + 1.0D, p.getZ(), 40, 1.2D, 0.8D, 1.2D, 0.05D);
                }
                spreid.clear();
            }
        }
    }

    // --- de arena ------------------------------------------------------------

    private void wortelvelden(ServerLevel sl, int aantal) {
        Vec3 m = midden();
        // Patches sit one block below the centre, on the floor layer; the Y offset below stays 0.
        BlockPos c = BlockPos.containing(m).below();
        for (int i = 0; i < aantal; i++) {
            double a = getRandom().nextDouble() * Math.PI * 2.0D;
            // Distance from the centre runs from 5 to straal minus 3, e.g. 5 to 19 for a radius of
            // 22, which keeps patches off the centre and the edge.
            double d = 5.0D + getRandom().nextDouble() * (straal() - 8.0D);
            BlockPos v = c.offset((int) Math.round(Math.cos(a) * d), 0, (int) Math.round(Math.sin(a) * d));
            for (BlockPos p : BlockPos.betweenClosed(v.offset(-2, 0, -2), v.offset(2, 0, 2))) {
                // Of the 5x5 box, distSqr <= 5 keeps 21 blocks and drops the four corners (distSqr
                // 8). Only solid full blocks with air above become rooted dirt.
                if (p.distSqr(v) <= 5.0D && sl.getBlockState(p).isSolidRender() && sl.getBlockState(p.above()).isAir()) {
                    Herstel.zet(sl, H_VLOER, p, Blocks.ROOTED_DIRT.defaultBlockState());
                    if (getRandom().nextInt(3) == 0) {
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                            p.getX() + 0.5D, p.getY() + 1.1D, p.getZ() + 0.5D, 4, 0.3D, 0.1D, 0.3D, 0.05D);
                    }
                }
            }
        }
        sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.0F, 0.4F);
        zeg(sl, "vadsrijk.bazen.oz.vloer", ChatFormatting.DARK_GREEN);
    }

    /** De toren groeit laag voor laag uit paddenstoelstam, met een trede per
     *  laag eromheen en bovenop een platform. */
    public static final String H_TOREN = "oz_toren";
    /**
     * Seven layers, h = 0..6, one for each entry of TREDEN.
     */
    public static final int TOREN_HOOGTE = 7;
    private int torenT = -1;

    /**
     * One step offset (x, z) per layer, running around the stem from (2,-1) to (-1,2) so players
     * can climb it layer by layer.
     */
    private static final int[][] TREDEN = {
        {2, -1}, {2, 0}, {2, 1}, {2, 2}, {1, 2}, {0, 2}, {-1, 2}};

    /** De voet van de toren, vier blokken naast het midden. */
    public BlockPos torenVoet() {
        // Four blocks in +x at the centre's floor height, the height the boss is moved to during
        // the kantel.
        return BlockPos.containing(midden()).offset(4, 0, 0);
    }

    private void torenStap(ServerLevel sl, int h) {
        BlockPos v = torenVoet();
        // Blocks are only placed for layers inside the height; the particles and sound below run
        // for every call.
        if (h < TOREN_HOOGTE) {
            Herstel.zet(sl, H_TOREN, v.above(h), Blocks.MUSHROOM_STEM.defaultBlockState());
            // Per laag één trede rond de stam.
            BlockPos trede = v.offset(TREDEN[h][0], h, TREDEN[h][1]);
            // Steps and the platform only fill replaceable spots, so existing solid blocks stay.
            if (sl.getBlockState(trede).canBeReplaced()) Herstel.zet(sl, H_TOREN, trede, Blocks.ROOTED_DIRT.defaultBlockState());
            // The top layer also gets a 3x3 platform; immutable() is needed because betweenClosed
            // reuses one mutable position.
            if (h == 6) for (BlockPos p : BlockPos.betweenClosed(v.offset(-1, h, -1), v.offset(1, h, 1)))
                if (sl.getBlockState(p).canBeReplaced()) Herstel.zet(sl, H_TOREN, p.immutable(), Blocks.MUSHROOM_STEM.defaultBlockState());
        }
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
            v.getX() + 0.5D, v.getY() + h + 0.5D, v.getZ() + 0.5D, 12, 1.0D, 0.4D, 1.0D, 0.1D);
        sl.playSound(null, v.above(h), SoundEvents.ROOTED_DIRT_PLACE, SoundSource.BLOCKS, 1.5F, 0.6F);
    }

    /** In fase 3 doen aanvallers op torenhoogte dubbele schade, de rest de helft. */
    private double capFactor(@Nullable LivingEntity bron) {
        if (fase() < 3 || bron == null) return 1.0D;
        // The cutoff is 5.5 blocks above the boss's feet; standing on the platform, about 7 up,
        // doubles damage (40 becomes 80), while ground attacks are halved (40 becomes 20).
        return bron.getY() >= getY() + TOREN_HOOGTE - 1.5D ? 2.0D : 0.5D;
    }

    // --- de loop -------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // All fight logic runs on the server only.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;

        // spawnPlek is not read from saved data, so this also runs after a reload and undoes arena
        // changes left by an earlier fight.
        if (spawnPlek == null) {
            spawnPlek = position();
            if (!opgeruimd) {
                // Eerste tick: eerdere arena-veranderingen terugdraaien.
                opgeruimd = true;
                herstel(sl);
            }
        }

        // After defeat no attacks, markers or arena effects run.
        if (geplofd()) return;

        // Runs before the stil and jump checks, so a pending Sporenlast or Spreidsporen still
        // resolves while the boss is busy.
        markeringen(sl);

        // De toren groeit, laag voor laag.
        if (torenT >= 0 && tickCount % 6 == 0) {
            torenStap(sl, torenT++);
            if (torenT >= TOREN_HOOGTE) { torenT = -1; zeg(sl, "vadsrijk.bazen.oz.toren", ChatFormatting.GOLD); }
        }

        // De wortelgrond is plakkerig.
        if (tickCount % 10 == 0 && Herstel.heeft(sl, H_VLOER)) {
            for (ServerPlayer p : vechters()) {
                // The height limit keeps rooted dirt used as tower steps from applying the status;
                // only the floor patches do.
                if (sl.getBlockState(p.blockPosition().below()).is(Blocks.ROOTED_DIRT)
                    && p.getY() < midden().y + 1.0D) {
                    Statussen.geef(p, Status.PLAKKERIG, 30, 0.4D, this);
                }
            }
        }

        // In het donker krijgen de spelers Darkness.
        if (donker() && tickCount % 40 == 0) {
            for (ServerPlayer p : spelers(sl)) {
                // An 80-tick effect renewed every 40 ticks keeps the darkness unbroken.
                p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false));
            }
        }

        // The kantel skips the stil check, movement and the attack switch.
        if (doet == Doet.KANTEL) { kantelStap(sl); return; }

        // The timer below does not count down while this holds, so pending attacks wait.
        if (stil()) return;

        // The countdown also pauses during a jump or a running effect sequence.
        if (inSprong() || BaasVfx.loopt(this)) return;
        LivingEntity t = doel();
        timer--;

        // Naar het doel lopen (niet in fase 3), en dichtbij slaan.
        if (t != null && doet == Doet.RUST) {
            double d = distanceTo(t);
            // In the dark it closes to 2 blocks at higher speed; in phase 3 it never walks, so it
            // only reaches the else branch.
            if (d > (donker() ? 2.0D : 3.5D) && fase() < 3) getNavigation().moveTo(t, donker() ? 1.15D : 0.7D);
            else if (tickCount % 30 == 0 && d < 3.5D * getScale()) {
                aanval(t);
                speel("stamp");
            }
        }

        switch (doet) {
            case RUST -> {
                if (timer <= 0 && t != null) {
                    // A non-zero result from the effect attempt replaces the normal choice and
                    // sets how long to wait.
                    int vfx = donker() ? 0 : BaasVfx.probeer(this, sl);
                    if (vfx > 0) { timer = vfx; break; }
                    // Choice range: phase 3 allows all three attacks including stamp, earlier
                    // phases only wortels and sporen; in the dark the value is not used.
                    int keuze = getRandom().nextInt(donker() ? 1 : fase() >= 3 ? 3 : 2);
                    // The counter rises on every choice, the dark ones included, which shifts the
                    // schedule below.
                    zet++;
                    ServerPlayer ver = afstandsSpeler();
                    // Een sporenbal naar een speler op afstand.
                    if (!donker() && ver != null && zet % 3 == 0) {
                        lob(ver, 3.0, 26, 1.4, "bazen_sporenbal", Status.GESPOREN, 80, ParticleTypes.SPORE_BLOSSOM_AIR, 0xFF2A2A);
                        timer = 30;
                    }
                    // De Sporenlast: markeer een speler.
                    else if (!donker() && zet % 5 == 2 && volgendDoel() != null) {
                        // Fires on zet 2, 7, 12, ... as long as the earlier ball branch did not
                        // take it.
                        sporenlast(sl, volgendDoel());
                        timer = 45;
                    }
                    // Vanaf fase 2 de Spreidsporen.
                    else if (!donker() && fase() >= 2 && zet % 5 == 4) {
                        spreidSporen(sl);
                        timer = 45;
                    }
                    // In het donker springt hij op zijn doel af.
                    else if (donker()) {
                        doet = Doet.MIKT;
                        timer = 25;
                        // The jump target is fixed at the target's feet now; the target can step
                        // out during the 25-tick aim.
                        landing = voetenVan(t);
                        Telegraaf.cirkel(sl, landing, 3.0D, 41, 0xFF2A2A);
                    } else if (keuze == 0) wortels(sl);
                    else if (keuze == 1) sporen(sl);
                    else stamp(sl);
                }
            }
            case WORTELS -> {
                if (timer <= 0) {
                    // Resolution of the root attack: each circle bursts, and players within 2.6
                    // blocks take 1.4 times the base and the sticky status for 60 ticks.
                    for (Vec3 v : plekken) {
                        sl.sendParticles(ParticleTypes.COMPOSTER, v.x, v.y + 0.5D, v.z, 30, 1.2D, 0.8D, 1.2D, 0.1D);
                        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                            v.x, v.y + 0.3D, v.z, 30, 1.0D, 0.5D, 1.0D, 0.1D);
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 2.0F, 0.6F);
                    raak(sl, plekken, 2.6D, 1.4D, Status.PLAKKERIG, 60);
                    doet = Doet.RUST;
                    timer = 50;
                }
            }
            case SPOREN -> {
                // Redraws the spore cloud every 5 ticks while the attack is charging.
                if (timer % 5 == 0) {
                    // Sporenwolk over de hele arena, behalve rond de veilige plek.
                    Vec3 m = midden();
                    double r = straal();
                    for (int i = 0; i < 70; i++) {
                        double a = getRandom().nextDouble() * Math.PI * 2.0D;
                        // The square root spreads points evenly over the disc area instead of
                        // bunching them at the centre.
                        double d = Math.sqrt(getRandom().nextDouble()) * r;
                        Vec3 v = new Vec3(m.x + Math.cos(a) * d, m.y + 0.3D + getRandom().nextDouble() * 2.5D, m.z + Math.sin(a) * d);
                        // The drawn gap is 4.2 blocks, a bit smaller than the 4.5 used for damage,
                        // so standing at the edge of the visible gap still counts as safe.
                        if (v.distanceTo(new Vec3(veilig.x, v.y, veilig.z)) > 4.2D) {
                            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, v.x, v.y, v.z, 1, 0.2D, 0.2D, 0.2D, 0.0D);
                            if (i % 7 == 0) sl.sendParticles(ParticleTypes.CRIMSON_SPORE, v.x, v.y, v.z, 2, 0.4D, 0.3D, 0.4D, 0.0D);
                        }
                    }
                }
                if (timer <= 0) {
                    // Damage uses spelers, so every player in the arena is checked, not only the
                    // fighters.
                    for (ServerPlayer p : spelers(sl)) {
                        double dx = p.getX() - veilig.x, dz = p.getZ() - veilig.z;
                        if (dx * dx + dz * dz > 4.5D * 4.5D) {
                            Schade.doe(new Schade.Klap(
                                this, p, basisSchade(mobLevel()) * 1.2D, element(), Schade.Soort.MAGIE, false, "bazen_sporen"));
                            Statussen.geef(p, Status.GESPOREN, 120, mobLevel() * 0.8D, this);
                        }
                    }
                    doet = Doet.RUST;
                    timer = 50;
                }
            }
            case MIKT -> {
                if (timer <= 0) {
                    doet = Doet.SPRINGT;
                    // The sound plays at the take-off point because the jump starts here.
                    springNaar(landing, 16, 4.0D);
                    sl.playSound(null, blockPosition(), SoundEvents.RAVAGER_STEP, SoundSource.HOSTILE, 2.0F, 0.6F);
                }
            }
            // Only reached when no jump is in progress (see the early return above), so the jump
            // is over; geland normally resets the state already.
            case SPRINGT -> {
                // Niet (meer) in de lucht: terug naar rust.
                doet = Doet.RUST;
                timer = 30;
            }
            case STAMP -> {
                if (timer <= 0) {
                    sl.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5F, 0.6F);
                    for (Vec3 v : plekken) {
                        sl.sendParticles(ParticleTypes.EXPLOSION, v.x, v.y + 0.5D, v.z, 3, 1.5D, 0.3D, 1.5D, 0.0D);
                    }
                    // Players within 4.5 blocks of any point take 1.8 times the base and no
                    // status.
                    raak(sl, plekken, 4.5D, 1.8D, null, 0);
                    for (Vec3 v : plekken) {
                        BaasVfx.treffer(this, v, 4.5, 0xC8A0FF);
                        Vfx.deeltjes(sl, Deeltje.SPOOR, v.add(0, 0.5, 0), 14, 0xC8A0FF, 2.0, 0.15);
                    }
                    speel("stamp");
                    doet = Doet.RUST;
                    timer = 45;
                }
            }
        }
    }

    /** De landing van de sprong: schade rond de landingsplek. */
    @Override
    protected void geland() {
        if (level() instanceof ServerLevel sl) {
            // Only the landing spot is hit: 3.2 blocks, 1.6 times the base.
            raak(sl, List.of(position()), 3.2D, 1.6D, null, 0);
            speel("stamp");
        }
        // A landing during the kantel leaves that sequence running.
        if (doet != Doet.KANTEL) {
            doet = Doet.RUST;
            timer = 60;
        }
    }

    /** De grote kantel, 80 ticks lang: de Zwam gaat naar het midden en groeit,
     *  de vloer wortelt, de toren groeit en het plafond breekt ring voor ring open. */
    private void kantelStap(ServerLevel sl) {
        kantelT++;
        // On the first tick it stops, snaps to the centre, lays eight patches and starts the tower
        // growth that tick handles.
        if (kantelT == 1) {
            // Naar het midden, wortelvelden en de toren laten groeien.
            Vec3 m = midden();
            getNavigation().stop();
            snapTo(m.x, m.y, m.z, getYRot(), 0);
            wortelvelden(sl, 8);
            torenT = 0;
        }
        // Horizontal motion is zeroed each tick, but vertical is kept, so the boss stays put yet
        // still falls.
        setDeltaMovement(0.0D, getDeltaMovement().y, 0.0D);
        // Groeit de eerste 40 ticks.
        AttributeInstance schaal = getAttribute(Attributes.SCALE);
        // Scale rises linearly from 1.0 to 2.1 (REUS) over 40 ticks, e.g. kantelT 20 gives 1.55.
        if (schaal != null && kantelT <= 40) schaal.setBaseValue(1.0D + 1.1D * kantelT / 40.0D);
        // Het plafond breekt open.
        if (kantelT % 4 == 0) {
            // kantelT 4 and 8 give rings -2 and -1, which match nothing and act as a delay; 12
            // through 76 open rings 0 to 16 from the centre outward, and 80 gives 17, which
            // matches nothing.
            plafond(sl, kantelT / 4 - 3);
            sl.playSound(null, blockPosition(), SoundEvents.DEEPSLATE_BREAK, SoundSource.HOSTILE, 2.0F, 0.5F + sl.getRandom().nextFloat() * 0.3F);
        }
        if (kantelT % 10 == 0) {
            sl.sendParticles(ParticleTypes.END_ROD, midden().x, midden().y + 14.0D, midden().z, 30, 4.0D, 4.0D, 4.0D, 0.05D);
        }
        // Ending here returns to RUST with a short pause; the scale stays at its grown value.
        if (kantelT >= 80) {
            doet = Doet.RUST;
            timer = 30;
        }
    }

    private void wortels(ServerLevel sl) {
        doet = Doet.WORTELS;
        timer = 32;
        plekken.clear();
        for (ServerPlayer p : spelers(sl)) {
            // Circles sit at the floored Y of each player, and each lasts the 32 timer ticks so it
            // disappears when the roots hit.
            Vec3 v = new Vec3(p.getX(), Math.floor(p.getY()), p.getZ());
            plekken.add(v);
            Telegraaf.cirkel(sl, v, 2.5D, timer, 0xFF5FC8);
        }
        speel("stamp");
    }

    private void sporen(ServerLevel sl) {
        doet = Doet.SPOREN;
        timer = 70;
        Vec3 m = midden();
        int q = getRandom().nextInt(4);
        double o = straal() * 0.5D;
        // Quadrant by q: 0 → (-o,-o), 1 → (+o,-o), 2 → (-o,+o), 3 → (+o,+o), with o half the
        // radius, e.g. 11 blocks for 22.
        veilig = m.add(q % 2 == 0 ? -o : o, 0.0D, q < 2 ? -o : o);
        Telegraaf.cirkel(sl, veilig, 4.0D, timer, 0xFF5FC8);
        sl.sendParticles(ParticleTypes.END_ROD, veilig.x, veilig.y + 1.0D, veilig.z, 30, 1.5D, 1.0D, 1.5D, 0.02D);
        sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.HOSTILE, 2.0F, 0.5F);
        speel("brul");
        zeg(sl, "vadsrijk.bazen.oz.sporen", ChatFormatting.GREEN);
    }

    private void stamp(ServerLevel sl) {
        doet = Doet.STAMP;
        timer = 35;
        plekken.clear();
        List<ServerPlayer> l = spelers(sl);
        // Up to three points; a player can be picked more than once, and no player means no
        // points.
        for (int i = 0; i < 3 && !l.isEmpty(); i++) {
            ServerPlayer p = l.get(getRandom().nextInt(l.size()));
            // Each point is scattered around the chosen player by a Gaussian with a spread of 2
            // blocks, so standing still is not always a hit.
            Vec3 v = new Vec3(p.getX() + getRandom().nextGaussian() * 2.0D, Math.floor(p.getY()), p.getZ() + getRandom().nextGaussian() * 2.0D);
            plekken.add(v);
            Telegraaf.cirkel(sl, v, 4.5D, timer, 0xFF2A2A);
        }
        // Aanloop en cast-effect voor de stamp.
        BaasVfx.windup(this, timer);
        BaasVfx.cast(this, "sporenstamp", timer);
    }

    private void raak(ServerLevel sl, List<Vec3> waar, double r, double factor, @Nullable Status st, int stTicks) {
        for (ServerPlayer p : vechters()) {
            for (Vec3 v : waar) {
                double dx = p.getX() - v.x, dz = p.getZ() - v.z;
                // Horizontal circle test plus a 3-block height window.
                if (dx * dx + dz * dz <= r * r && Math.abs(p.getY() - v.y) < 3.0D) {
                    Schade.doe(new Schade.Klap(
                        this, p, basisSchade(mobLevel()) * factor, element(), Schade.Soort.MELEE, false, "bazen_wortel"));
                    if (st != null) Statussen.geef(p, st, stTicks, 0.4D, this);
                    // Getroffen spelers worden omhoog geslagen.
                    p.setDeltaMovement(p.getDeltaMovement().x, 0.6D, p.getDeltaMovement().z);
                    p.hurtMarked = true;
                    // The break limits each player to one hit per call, even when circles overlap.
                    break;
                }
            }
        }
    }

    @Override
    protected void opPlof() {
        super.opPlof();
        if (level() instanceof ServerLevel sl) {
            // Clears the darkness right away.
            entityData.set(DONKER, false);
            sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 3.0D, getZ(), 300, 4.0D, 3.0D, 4.0D, 0.1D);
            sl.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, getX(), getY() + 3.0D, getZ(), 200, 6.0D, 3.0D, 6.0D, 0.02D);
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.HOSTILE, 2.0F, 0.5F);
            zeg(sl, "vadsrijk.bazen.oz.verslagen", ChatFormatting.LIGHT_PURPLE);
            // Arena changes are undone 200 ticks later, so the defeated arena stays visible for a
            // while.
            BazenRegistry.later(sl.getServer(), 200, () -> herstel(sl));
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Unloads and dimension changes keep the arena as it is; after defeat the delayed herstel
        // from opPlof covers it, so only other removals clean up here.
        if (level() instanceof ServerLevel sl
            && reason != Entity.RemovalReason.UNLOADED_TO_CHUNK && reason != Entity.RemovalReason.UNLOADED_WITH_PLAYER
            && reason != Entity.RemovalReason.CHANGED_DIMENSION && !geplofd()) {
            // Echte verwijdering (uitdoving) — ruim z'n arena-werk op.
            herstel(sl);
        }
        super.remove(reason);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // After loading, darkness and size return to normal, and the new instance's first tick
        // runs herstel on the arena blocks.
        entityData.set(DONKER, false);
        AttributeInstance s = getAttribute(Attributes.SCALE);
        if (s != null) s.setBaseValue(1.0D);
    }
}
