package nl.qualero.guhs.feature.einde2.sponsguh;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Einde2Bescherming;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.registry.ModFluids;
import nl.qualero.guhs.world.GuhTime;

/**
 * Sponsguh: zuigt vloeistof rond zich op, bakt zijn baas eens per dag een burger
 * ({@link #burgerDag}, {@link #bakt}) en laat Guhs in de buurt springen als hij lacht.
 */
public class SponsguhEntity extends EigenWezen {

    /** Hoe ver hij horizontaal om zich heen zuigt. */
    public static final int ZUIG_BEREIK = 4;
    public static final int ZUIG_RUST = 1200; // 60 s

    /** Hoelang het bakken duurt voordat de burger klaar is (~1,7 s). */
    private static final int BAK_TICKS = 34;
    /** Straal waarin Guhs meespringen als hij lacht. */
    public static final int LACH_BEREIK = 8;
    private static final long LACH_RUST = 1800; // 90 s

    private long volgendeZuig;
    private long volgendeLach;

    /** Sentinel: nog geen dag bijgehouden. */
    private static final long NOOIT = Long.MIN_VALUE;

    /** Dag van de laatste burger ({@link #NOOIT} = nog niet bijgehouden). */
    private long burgerDag = NOOIT;
    /** Ticks tot de burger klaar is; 0 = bakt niet. */
    private int baktNog;

    public SponsguhEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected String soortNaam() {
        return "sponsguh";
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("BurgerDag", burgerDag);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        burgerDag = tag.getLongOr("BurgerDag", NOOIT);
    }

    @Override
    @Nullable
    protected SoundEvent geluid() {
        return E2SponsguhFeature.SPONSGUH_LACH.get();
    }

    @Override
    protected float stem() {
        // This gives a pitch between 1.0 and 1.15.
        return 1.0f + random.nextFloat() * 0.15f;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || !heeftEigenaar()) {
            return;
        }
        ServerLevel level = (ServerLevel) level();
        long nu = level.getGameTime();
        // Na het aftellen is de burger klaar.
        if (baktNog > 0 && --baktNog == 0) {
            geefBurger();
        }

        // Adding the entity id spreads the checks of different Sponsguhs over different ticks, so
        // they don't all run their checks on the same tick.
        if ((tickCount + getId()) % 40 != 0) return; // maar eens per 40 ticks
        ServerPlayer baas = baas();
        if (baas == null || baas.isSpectator()) return;

        // On the first check (or after loading data without BurgerDag), only the day is recorded,
        // so the first burger comes on a later day.
        if (burgerDag == NOOIT) {
            // Eerste keer: onthoud de dag, geen burger op die eerste dag.
            burgerDag = GuhTime.day(level);
        } else if (baktNog == 0 && GuhTime.day(level) > burgerDag && distanceToSqr(baas) < 64) {
            bak();
        }
        // The cooldown only starts after something was sucked up. With nothing in range, it tries
        // again on the next 40-tick check.
        if (nu >= volgendeZuig && zuig(baas)) {
            volgendeZuig = nu + ZUIG_RUST;
        }
        if (nu >= volgendeLach
                && distanceToSqr(baas) < 36) { // lacht voor zíjn baas
            // The next attempt comes 1800 to 3599 ticks later. The cooldown is set even when the
            // 1-in-3 roll below fails.
            volgendeLach = nu + LACH_RUST + random.nextInt(1800);
            if (random.nextInt(3) == 0) {
                lach();
            }
        }
    }

    // ── Loeizuigen ──────────────────────────────────────────────────────────────

    /** Mag deze vloeistof opgezogen worden? */
    public static boolean magOpzuigen(ServerLevel level, BlockPos pos, @Nullable ServerPlayer zuiger) {
        BlockState state = level.getBlockState(pos);
        FluidState fluid = state.getFluidState();
        if (!(state.getBlock() instanceof LiquidBlock) || fluid.isEmpty() || !isSpilbaar(fluid)) {
            return false;
        }
        // Alleen vloeistof die niet terugstroomt: een bron met zijn eigen soort keert overal terug.
        if (fluid.isSource()) {
            for (Direction dir : Direction.values()) {
                FluidState buur = level.getFluidState(pos.relative(dir));
                if (buur.isSource() && buur.getType().isSame(fluid.getType())) {
                    return false;
                }
            }
        }
        // Niet in beschermd gebied of bij huisjes die de zuiger niet mag bewerken.
        if (Einde2Bescherming.beschermd(level, pos)) {
            return false;
        }
        // Any house within 32 blocks blocks suction unless the sucker may edit it. With a null
        // sucker, every nearby house blocks it.
        for (Huisje huisje : Huisjes.rond(level, pos, 32)) {
            if (zuiger != null && Huisjes.magBewerken(zuiger, huisje)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean isSpilbaar(FluidState fluid) {
        return fluid.getType().isSame(Fluids.WATER) || fluid.getType().isSame(ModFluids.KAAS_SAUS.get());
    }

    /**
     * Zuigt een vloeistofblok rond zich op (bronnen eerst, dan de dichtstbijzijnde): de
     * vloeistof verdwijnt, met een sponsgeluid en spetters. Geeft false als er niets in bereik is.
     */
    public boolean zuig(@Nullable ServerPlayer zuiger) {
        if (!(level() instanceof ServerLevel level)) {
            return false;
        }
        BlockPos hier = blockPosition();
        BlockPos beste = null;
        boolean besteBron = false;
        double besteAfstand = Double.MAX_VALUE;
        // The box is 9 × 4 × 9 blocks (y from -1 to +2), so 324 positions.
        for (BlockPos pos : BlockPos.betweenClosed(hier.offset(-ZUIG_BEREIK, -1, -ZUIG_BEREIK), hier.offset(ZUIG_BEREIK, 2, ZUIG_BEREIK))) {
            // The cheap empty check runs first, so magOpzuigen only runs for blocks that hold
            // fluid.
            if (level.getFluidState(pos).isEmpty() || !magOpzuigen(level, pos, zuiger)) {
                continue;
            }
            boolean bron = level.getFluidState(pos).isSource();
            double afstand = pos.distSqr(hier);
            if (beste == null) {
                // betweenClosed reuses one mutable position, so the best one must be copied.
                beste = pos.immutable();
                besteBron = bron;
                besteAfstand = afstand;
                continue;
            }
            // Bronnen vóór stromende vloeistof; bij gelijk type: de dichtstbijzijnde.
            if (bron != besteBron ? (bron && !besteBron) : (afstand < besteAfstand)) {
                beste = pos.immutable();
                besteBron = bron;
                besteAfstand = afstand;
            }
        }
        if (beste == null) {
            return false;
        }
        getLookControl().setLookAt(beste.getX() + 0.5, beste.getY(), beste.getZ() + 0.5);
        // setBlockAndUpdate notifies neighbours, so nearby flowing fluid reacts to the removal.
        level.setBlockAndUpdate(beste, Blocks.AIR.defaultBlockState());
        zetAnimatie("zuig");
        level.playSound(null, blockPosition(), SoundEvents.SPONGE_ABSORB, SoundSource.NEUTRAL, 0.8f, 1.2f);
        level.sendParticles(ParticleTypes.SPLASH, beste.getX() + 0.5, beste.getY() + 0.4, beste.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.1);
        return true;
    }

    // ── Burger bakken ───────────────────────────────────────────────────────────

    /**
     * Begint een burger te bakken; na {@link #BAK_TICKS} krijgt de baas hem. Onthoudt de
     * dag, zodat het hoogstens één keer per dag gebeurt.
     */
    public void bak() {
        if (level().isClientSide() || baktNog > 0) {
            return;
        }
        // The day is recorded when baking starts, so the burger counts for that day even if the
        // owner is gone when it is ready.
        burgerDag = GuhTime.day(level());
        baktNog = BAK_TICKS;
        zetAnimatie("bak");
        level().playSound(null, blockPosition(), E2SponsguhFeature.GRILL_SIS.get(), SoundSource.NEUTRAL, 0.7f, 1.2f);
        ((ServerLevel) level()).sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1.1, getZ(), 6, 0.2, 0.1, 0.2, 0.01);
    }

    private void geefBurger() {
        ServerPlayer baas = baas();
        ItemStack burger = new ItemStack(E2SponsguhFeature.KNABBELBURGER.get());
        // With no owner to give it to, the burger is dropped at the Sponsguh's position.
        if (baas != null) {
            Minigames.give(baas, burger);
            baas.sendOverlayMessage(Component.translatable("gui.guhs.einde2_sponsguh_wezens.sponsguh.burger",
                    getDisplayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            spawnAtLocation((ServerLevel) level(), burger);
        }
        playSound(SoundEvents.ITEM_PICKUP, 0.6f, 1.3f);
    }

    /** Dag van de laatste burger ({@link #NOOIT} = nog niet bijgehouden). */
    public long burgerDag() {
        return burgerDag;
    }

    public void zetBurgerDag(long dag) {
        this.burgerDag = dag;
    }

    /** Is hij nu aan het bakken? */
    public boolean bakt() {
        return baktNog > 0;
    }

    // ── Lachen ──────────────────────────────────────────────────────────────────

    /**
     * Lacht; Guhs binnen {@link #LACH_BEREIK} springen mee als ze op de grond staan en niet
     * zitten. Geeft terug hoeveel Guhs er in bereik waren.
     */
    public int lach() {
        if (!(level() instanceof ServerLevel level)) {
            return 0;
        }
        zetAnimatie("lach");
        playSound(E2SponsguhFeature.SPONSGUH_LACH.get(), 1.0f, 0.95f + random.nextFloat() * 0.15f);
        int n = 0;
        // Passengers are skipped entirely. Sitting or airborne Guhs don't jump, but they still get
        // a note and count towards n.
        for (GuhEntity guh : level.getEntitiesOfClass(GuhEntity.class,
                getBoundingBox().inflate(LACH_BEREIK), g -> g.isAlive() && !g.isPassenger())) {
            // Zittende Guhs blijven zitten.
            if (guh.onGround() && !guh.isOrderedToSit()) {
                guh.getJumpControl().jump();
            }
            level.sendParticles(ParticleTypes.NOTE, guh.getX(), guh.getY() + guh.getBbHeight() + 0.3, guh.getZ(), 1, 0.1, 0, 0.1, 0);
            n++;
        }
        return n;
    }

    @Override
    protected void geaaid(ServerPlayer player) {
        // Geaaid worden maakt hem aan het lachen.
        super.geaaid(player);
        // Petting always laughs, without the cooldown or the 1-in-3 roll, and it leaves
        // volgendeLach unchanged.
        lach();
    }
}
