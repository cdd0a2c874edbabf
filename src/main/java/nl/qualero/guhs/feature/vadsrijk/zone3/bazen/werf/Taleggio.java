/*
 * Runs a two-phase boss fight in the Werf: below half health it rises to hover above the arena and
 * places lever blocks at three rope spots through Herstel under the H_TOUWEN key. kiesAanval picks
 * one attack per call by cooldown priority, and vecht counts down the cooldowns each call and
 * moves the boss along its hover circle. A player who uses a lever calls touw, which drops the
 * boss and stuns it for 100 ticks, raising its damage factor to 1.5 before it climbs back up. Two
 * hanging flags are kept: hangtLogisch drives server logic, and the synced HANGT drives the client
 * animation, so the two differ while it is pulled down.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.bazen.werf;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.bazen.Herstel;
import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.vfx.BaasVfx;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3Baas;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3Xp;

/**
 * Taleggio, baas van de Werf. In fase 2 hangt hij boven het veld; spelers kunnen hem met een touw neertrekken
 * (Verdoofd), waarna hij tijdelijk extra schade krijgt en daarna weer omhoog klimt.
 */
public class Taleggio extends Z3Baas {

    /**
     * Herstel key shared by every lever placement, so zetTouwen, vecht, verslagen and remove all
     * restore the same set of blocks.
     */
    public static final String H_TOUWEN = "z3_taleggio_touwen";
    /**
     * Synced copy of the hanging state, read by hangtZichtbaar for the hang animation; it is false
     * during a pull-down even though hangtLogisch stays true.
     */
    private static final EntityDataAccessor<Boolean> HANGT = SynchedEntityData.defineId(Taleggio.class, EntityDataSerializers.BOOLEAN);

    /** Touw-posities relatief aan het midden van de arena. */
    public static final int[][] TOUWEN = {{7,0,0},
            {-4,0,6}, {-4,0,-6}};

    /**
     * Initial cooldowns delay the first attacks: vecht lowers each by one per call, so the first
     * cut comes after 60 calls. valT is the pull-down timer; while it is above zero the boss bites
     * and takes extra damage.
     */
    private int snijCd = 60, mesCd = 40, sprongCd = 120, valT;
    private double hoek;
    /**
     * Makes vecht restore the H_TOUWEN blocks once, on its first call for this entity.
     */
    private boolean opgezet;
    /**
     * Incremented on each successful pull in touw.
     */
    public int neergetrokken;
    /**
     * Set only when phase 2 starts and cleared only in verslagen, so a pull-down does not reset
     * it.
     */
    private boolean hangtLogisch;

    public Taleggio(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) { super.defineSynchedData(b); b.define(HANGT, false); }

    public boolean hangt() { return hangtLogisch; }
    public boolean hangtZichtbaar() { return entityData.get(HANGT); }
    @Override public String baasId() { return "taleggio"; }
    @Override public String kerker() { return "werf"; }
    @Override protected boolean isMika() { return true; }
    @Override protected String[] actieAnimaties() { return new String[]{"slag", "worp", "sprong"}; }
    /**
     * Scales linearly; at level 10 this gives 5400 + 2300 = 7700.
     */
    @Override protected double hp(int level) { return 5400 + 230 * level; }
    @Override protected double klap(int level) { return 16 + 2 * level; }
    @Override public int xp() { return Z3Xp.baas(Math.min(50, mobLevel())); } // level gecapt op 50
    @Override public Element standaardElement() { return Element.NATUUR; }

    /**
     * A single threshold at 0.5, so opFase is reached with fase 2 once health drops past half.
     */
    @Override protected double[] fases() { return new double[]{0.5}; }

    // Terwijl hij hangt bijt hij niet, behalve wanneer hij net is neergetrokken.
    @Override
    protected void bijt(ServerLevel sl, ServerPlayer speler) {
        // Bites are skipped only while it hangs and is not pulled down; before phase 2 hangt() is
        // false, so it bites normally.
        if (hangt() && valT <= 0) return;
        super.bijt(sl, speler);
    }

    // Neergetrokken (valT loopt) = meer schade.
    @Override protected double schadeFactor(@Nullable LivingEntity bron) { return valT > 0 ? 1.5 : 1; }

    @Override
    protected void opFase(int fase) {
        if (fase == 2 && level() instanceof ServerLevel sl) {
            kaart("vadsrijk.z3bazen.ta.fase2", 0xA040FF);
            // Gravity is switched off because vecht places the boss with setPos each tick rather
            // than letting it fall.
            hangtLogisch = true; entityData.set(HANGT, true); setNoGravity(true);
            zetTouwen(sl);
            zeg("vadsrijk.z3bazen.ta.hangt", net.minecraft.ChatFormatting.LIGHT_PURPLE);
        }
    }

    /** De touw-posities in het level. */
    public List<BlockPos> touwen() {
        List<BlockPos> l = new ArrayList<>();
        // blok turns each offset into a world position, so the list follows the arena the boss is
        // in.
        for (int[] o : TOUWEN) l.add(blok(o));
        return l;
    }

    /** Plaatst hendel-blokken op de vrije touw-posities. */
    private void zetTouwen(ServerLevel sl) {
        for (BlockPos b : touwen()) {
            // Only empty or replaceable blocks are taken, so solid blocks at a rope spot are left
            // as they are.
            if (sl.getBlockState(b).isAir() || sl.getBlockState(b).canBeReplaced()) {
                Herstel.zet(sl, H_TOUWEN, b, Z3BazenRegistry.HENDEL.get().defaultBlockState());
            }
        }
    }

    @Override
    protected void kiesAanval(ServerLevel sl, List<ServerPlayer> levenden) {
        // Checks run in a fixed order: cut, then knife throw, then leap; the first ready attack
        // returns, so at most one fires per call.
        boolean vah = vahoeg();
        if (snijCd <= 0) {
            // SNIJBEURT: rode inslagen met Plakkerig
            int pads = 1 + (vah ? 1 : 0) + (fase() >= 2 ? 1 : 0);
            snij(sl, levenden, pads);
            snijCd = hangt() ? 140 : 180; laatsteAanval = "snij"; rustT = 50;
            return;
        }
        if (mesCd <= 0) {
            // MESWORP: inslag op de voeten van een doelwit
            ServerPlayer d = (iemandOpAfstand() || hangt()) ? afstandsDoel() : zDoel();
            if (d != null) {
                speel("worp");
                inslag(voetVan(d), 2.5, 25, 0.25, "mes", null, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BLOCK.defaultBlockState()));
                mesCd = hangt() ? 40 : 70; laatsteAanval = "mes"; rustT = 20;
                return;
            }
        }
        // The leap is only used on the ground; while hanging its position is set by the hover
        // circle.
        if (!hangt() && sprongCd <= 0) {
            // SPRONG: springt naar een speler op afstand
            ServerPlayer d = afstandsDoel();
            if (d != null) {
                Vec3 dest = voetVan(d);
                // The circle and wind-up last tg(22), the same delay used before zSpring, so the
                // landing matches the warning. dest is fixed now, so moving away after the warning
                // still leaves the landing spot unchanged.
                Telegraaf.cirkel(sl, dest, 3, tg(22), 0xFF2A2A);
                BaasVfx.windup(this, tg(22));
                speel("sprong");
                later(tg(22), () -> zSpring(dest, 14, 5.0));
                sprongCd = 160; laatsteAanval = "sprong"; rustT = 50;
                return;
            }
        }
        // Reached when no attack fired, so the next choice comes soon instead of waiting a full
        // rest.
        rustT = 10; // korte pauze tot een cooldown klaar is
    }

    private void snij(ServerLevel sl, List<ServerPlayer> levenden, int pads) {
        // Het eerste snijpunt ligt op een speler, de overige willekeurig in een ring rond het midden
        Vec3 mid = zMidden();
        List<Vec3> roods = new ArrayList<>();
        for (int i = 0; i < pads; i++) {
            // A player is drawn on each pass, but only the first pass uses it.
            ServerPlayer p = levenden.get(getRandom().nextInt(levenden.size()));
            Vec3 v = i == 0 ? voetVan(p) : ring(mid, 4 + getRandom().nextDouble() * 6, getRandom().nextDouble() * Math.PI * 2);
            // The height is flattened to the arena centre so every pad sits on the floor level.
            roods.add(new Vec3(v.x, mid.y, v.z));
        }
        for (int i = 0; i < 2; i++) { // twee veilige plekken, zo ver mogelijk van de rode inslagen
            Vec3 kandidaat = mid;
            double beste = -1;
            for (int t = 0; t < 10; t++) {
                // Ten random candidates per safe spot; the one whose nearest red pad is farthest
                // away wins, so spots get better with more tries but may overlap a pad when the
                // ring is small.
                Vec3 c = ring(mid, 3 + getRandom().nextDouble() * (zStraal() - 5), getRandom().nextDouble() * Math.PI * 2);
                double afst = roods.stream().mapToDouble(r -> r.distanceTo(c)).min().orElse(99);
                if (afst > beste) { beste = afst; kandidaat = c; }
            }
            Telegraaf.cirkel(sl, kandidaat, 1.6, tg(60), 0xFF5FC8);
        }
        for (Vec3 v : roods) inslag(v, 3.5, 60, 0.4, "platform", Status.PLAKKERIG, new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SPRUCE_PLANKS.defaultBlockState()));
        speel("slag");
        sl.playSound(null, blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.HOSTILE, 2.0f, 0.6f);
        zeg("vadsrijk.z3bazen.ta.snij", net.minecraft.ChatFormatting.RED);
    }

    @Override
    protected void vecht(ServerLevel sl, List<ServerPlayer> levenden) {
        // Cooldowns can go below zero; kiesAanval only tests for at most zero.
        snijCd--; mesCd--; sprongCd--;
        if (!opgezet) { opgezet = true; Herstel.terug(sl, H_TOUWEN); }

        if (hangt()) {
            // While pulled down the hover movement is skipped, so the boss stays where touw put it
            // until the timer runs out.
            if (valT > 0) {
                valT--;
                // Turning HANGT and no-gravity back on here makes the next call snap it onto the
                // hover circle.
                if (valT == 0) { zeg("vadsrijk.z3bazen.ta.klimt", net.minecraft.ChatFormatting.GOLD); setNoGravity(true); entityData.set(HANGT, true); }
                return;
            }
            // Zweeft in een cirkel boven het midden van de arena
            hoek += 0.035;
            Vec3 mid = zMidden();
            Vec3 doel = new Vec3(mid.x + Math.cos(hoek) * 6.5, mid.y + 7 + Math.sin(hoek * 2) * 0.8, mid.z + Math.sin(hoek) * 6.5);
            setPos(doel.x, doel.y, doel.z);
            setDeltaMovement(Vec3.ZERO);
            getNavigation().stop();
            // Rope markers last 20 ticks and are redrawn every 20, so they stay visible with no
            // gap.
            if (tickCount % 20 == 0) for (BlockPos b : touwen()) Telegraaf.cirkel(sl, Vec3.atBottomCenterOf(b), 1.2, 20, 0xFF5FC8);
        }
    }

    /** Een speler trekt aan een touw: trekt hem neer (Verdoofd), alleen als hij hangt en dichtbij genoeg is. */
    public boolean touw(ServerLevel sl, BlockPos b, ServerPlayer p) {
        // A second pull during the 100-tick fall is refused, as is any player zDoetMee rejects.
        if (!hangt() || valT > 0 || !zDoetMee(p)) return false;
        // Hij moet horizontaal dicht genoeg bij dit touw hangen
        double dx = getX() - (b.getX() + 0.5), dz = getZ() - (b.getZ() + 0.5);
        double vermogen = vahoeg() ? 3.5 : 5.0;
        // Compared squared to avoid a root: with dx = 3 and dz = 3, 18 exceeds 3.5² = 12.25 when
        // vahoeg holds but fits within 5² = 25 otherwise.
        if (dx * dx + dz * dz > vermogen * vermogen) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("vadsrijk.z3bazen.ta.te_ver").withStyle(ChatFormatting.GOLD));
            return false;
        }
        neergetrokken++;
        // The stun of 100 matches valT, so the stun and the extra-damage window end together.
        valT = 100; entityData.set(HANGT, false); setNoGravity(false);
        Statussen.geef(this, Status.VERDOOFD, 100, 1, null);
        setPos(getX(), zMidden().y + 0.2, getZ());
        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 30, 1, 0.3, 1, 0.05);
        sl.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1f, 0.8f);
        zeg("vadsrijk.z3bazen.ta.gevallen", net.minecraft.ChatFormatting.GREEN);
        return true;
    }

    @Override
    public void verslagen(@Nullable LivingEntity laatste) {
        boolean was = geplofd();
        super.verslagen(laatste);
        // Comparing geplofd before and after the super call makes this run only on the change to
        // defeated, not on repeated calls.
        if (!was && geplofd() && level() instanceof ServerLevel sl) {
            hangtLogisch = false; entityData.set(HANGT, false); setNoGravity(false);
            spreek("vadsrijk.z3bazen.ta.vlucht");
            Herstel.terug(sl, H_TOUWEN);
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only a discard while still undefeated restores the levers here; a defeat already
        // restored them in verslagen.
        if (reason == Entity.RemovalReason.DISCARDED && level() instanceof ServerLevel sl && !geplofd()) Herstel.terug(sl, H_TOUWEN);
        super.remove(reason);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        final RawAnimation idle = RawAnimation.begin().thenLoop("idle");
        final RawAnimation walk = RawAnimation.begin().thenLoop("walk");
        final RawAnimation hang = RawAnimation.begin().thenLoop("hang");
        controllers.add(new AnimationController<>("beweeg", 4, state ->
                state.setAndContinue(((Taleggio) state.animatable()).hangtZichtbaar() ? hang : (state.isMoving() ? walk : idle))));
        // Returns STOP by default, so this controller plays only the animations triggered through
        // speel, one for each name in actieAnimaties.
        AnimationController<Taleggio> actie = new AnimationController<>("actie", 2, state -> PlayState.STOP);
        for (String n : actieAnimaties()) actie.triggerableAnim(n, RawAnimation.begin().thenPlay(n));
        controllers.add(actie);
    }
}
