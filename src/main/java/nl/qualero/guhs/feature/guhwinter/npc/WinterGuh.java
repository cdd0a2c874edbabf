/*
 * A village NPC entity built on GuhEntity and driven from the server side. stelIn sets it up from
 * a definition: name in synced data, home spot, behaviour, variant, clothes, scale and seating.
 * Scene code steers it through loopNaar, kijkNaar and vasthouden, then hands it back with
 * losLaten; the vast flag and sceneDoel are shared by these calls, tick and the two inner goals.
 * Each server tick runs timed looking and keeps a sled in front of its puller, and unless the NPC
 * is held it also runs waves, idle emotes and per-name chores. The entity ignores most damage,
 * cannot be pushed, leashed or fed, and is never despawned.
 */
package nl.qualero.guhs.feature.guhwinter.npc;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;

/**
 * Een NPC-guh in het winterdorp. Ingesteld vanuit een {@link NpcDefs.Def},
 * per fase gekleed, en te sturen met loopNaar/kijkNaar/vasthouden.
 */
public class WinterGuh extends GuhEntity {

    /** Welke NPC dit is (sleutel voor NpcDefs). */
    private static final EntityDataAccessor<String> DATA_NAAM =
            SynchedEntityData.defineId(WinterGuh.class, EntityDataSerializers.STRING);

    /** Thuisplek en -richting. */
    @Nullable Vec3 thuis;
    /**
     * Facing restored by losLaten when a seated NPC is put back on its home spot.
     */
    float thuisYaw;

    /**
     * Stays STAAN until stelIn copies the definition's behaviour; it picks the IdleGoal pattern,
     * the sled following and whether the NPC sits.
     */
    NpcDefs.Gedrag gedrag = NpcDefs.Gedrag.STAAN;
    /** Fase waarin de kleren het laatst zijn aangetrokken. */
    @Nullable NpcFase gekleed;

    // Scène-sturing. Vast = een scène heeft de NPC in handen; het eigen
    // idle-gedrag ligt dan stil.
    @Nullable private Vec3 sceneDoel;
    /**
     * Speed given to navigation by SceneGoal, both on start and on each retry.
     */
    private double sceneSnelheid = 1.0;
    /**
     * While true, IdleGoal cannot start and tick skips sled following, waving, idle emotes and
     * chores.
     */
    private boolean vast;

    /**
     * At most one of kijkDoel and kijkEntity is set; kijkTot is the game time the look ends, and 0
     * means no look is active.
     */
    @Nullable private Vec3 kijkDoel;
    @Nullable private Entity kijkEntity;
    private long kijkTot;

    // Idle-bezigheden.
    int natTellen;
    /**
     * Ticks left before the next wave may happen; counted down only while the NPC is not held.
     */
    private int zwaaiPauze;
    /**
     * The first chore comes after 200 ticks; later pauses are drawn in tick.
     */
    private int klusPauze = 200;

    public WinterGuh(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        // Village NPCs must not despawn while their chunk is loaded.
        setPersistenceRequired();
        // niet door water lopen, en de waterkant liever mijden.
        setPathfindingMalus(PathType.WATER, -1.0F);
        // A malus of -1 makes water blocks impassable to the path finder, and 16 makes tiles next
        // to water costly but still usable.
        setPathfindingMalus(PathType.WATER_BORDER, 16.0F);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Empty until stelIn writes the definition's name.
        builder.define(DATA_NAAM, "");
    }

    public String naam() {
        return entityData.get(DATA_NAAM);
    }

    @Nullable
    public NpcDefs.Def def() {
        // Can be null, so losLaten checks the result before using it.
        return NpcDefs.van(naam());
    }

    /** Stelt de NPC in vanuit zijn definitie en eerste fase. */
    void stelIn(NpcDefs.Def d, Vec3 plek, float yaw, NpcFase fase) {
        // The name is written first so def() and the chores in klusje can find this NPC.
        entityData.set(DATA_NAAM, d.naam());
        thuis = plek;
        thuisYaw = yaw;
        gedrag = d.gedrag();
        setVariant(d.variant());
        kleed(d, fase);
        setCustomName(Component.translatable(d.naamKey()));
        setCustomNameVisible(true);
        // Scale is only touched when it differs from 1 and the entity has the attribute.
        if (d.maat() != 1.0F && getAttribute(Attributes.SCALE) != null) {
            getAttribute(Attributes.SCALE).setBaseValue(d.maat());
        }
        // ZITTEN and SLEE NPCs both start seated; every other behaviour stands.
        boolean zit = d.gedrag() == NpcDefs.Gedrag.ZITTEN || d.gedrag() == NpcDefs.Gedrag.SLEE;
        setOrderedToSit(zit);
        setInSittingPose(zit);
    }

    /** Trekt de kleren (en haarkleur) van deze fase aan. */
    void kleed(NpcDefs.Def d, NpcFase fase) {
        // Clothes and the hair slot are cleared first, so nothing from the previous phase stays on
        // next to the new phase's list.
        takeOffClothes();
        takeOff(GuhClothes.Slot.HAAR);
        for (GuhClothes c : d.kleren(fase)) wear(c);
        setHaarkleur(d.haarkleur());
        // Records the phase just dressed for.
        gekleed = fase;
    }

    // --- Scène-sturing ---

    public void loopNaar(Vec3 doel, double snelheid) {
        // Setting the target is enough to start SceneGoal; vast also stops idle behaviour, and
        // standing up lets the NPC actually walk.
        this.sceneDoel = doel;
        this.sceneSnelheid = snelheid;
        this.vast = true;
        setOrderedToSit(false);
        setInSittingPose(false);
    }

    public boolean loopt() {
        // True until SceneGoal clears the target, either on arrival or after teleporting.
        return sceneDoel != null;
    }

    public void kijkNaar(Vec3 doel, int ticks) {
        this.kijkDoel = doel;
        this.kijkEntity = null;
        // Example: at game time 1000 with 40 ticks, kijkTot is 1040 and tick drops the target at
        // game time 1041.
        this.kijkTot = level().getGameTime() + ticks;
    }

    public void kijkNaar(Entity doel, int ticks) {
        // Clears the point target so tick follows only the entity.
        this.kijkEntity = doel;
        this.kijkDoel = null;
        this.kijkTot = level().getGameTime() + ticks;
    }

    public void vasthouden(boolean v) {
        this.vast = v;
        // Only navigation stops; any sceneDoel stays, so SceneGoal can still be running.
        if (v) getNavigation().stop();
    }

    public boolean isVast() {
        return vast;
    }

    /** Geeft de NPC weer vrij; zitters gaan terug op hun plek zitten. */
    public void losLaten() {
        // kijkTot is left as it is; with both targets null, tick just clears it once it expires.
        vast = false;
        sceneDoel = null;
        kijkDoel = null;
        kijkEntity = null;
        NpcDefs.Def d = def();
        if (d != null && thuis != null
                && (d.gedrag() == NpcDefs.Gedrag.ZITTEN || d.gedrag() == NpcDefs.Gedrag.SLEE)) {
            // Seated NPCs may have been walked away by a scene, so they are snapped back to home
            // and home facing before sitting down again.
            snapTo(thuis.x, thuis.y, thuis.z, thuisYaw, 0);
            setOrderedToSit(true);
            setInSittingPose(true);
        }
    }

    public void zitten(boolean zit) {
        setOrderedToSit(zit);
        setInSittingPose(zit);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers win: floating, then scene walking, then looking at players, then idling,
        // then random looking.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SceneGoal());
        goalSelector.addGoal(2, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(3, new IdleGoal());
        goalSelector.addGoal(4, new RandomLookAroundGoal(this));
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand server call with a real server player is passed on, so a single click
        // triggers one action.
        if (hand == InteractionHand.MAIN_HAND && !level().isClientSide()
                && player instanceof ServerPlayer sp) {
            GuhwinterNpcs.klik(sp, this);
        }
        // SUCCESS is returned for both hands and on the client, so every interaction is consumed
        // here.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;

        // Tijdelijk ergens naar kijken.
        if (kijkTot > 0) {
            // The look ends once its time has passed, or early if the watched entity has died.
            if (level().getGameTime() > kijkTot
                    || (kijkEntity != null && !kijkEntity.isAlive())) {
                kijkTot = 0;
                kijkDoel = null;
                kijkEntity = null;
            } else if (kijkEntity != null) {
                getLookControl().setLookAt(kijkEntity);
            } else if (kijkDoel != null) {
                getLookControl().setLookAt(kijkDoel.x, kijkDoel.y, kijkDoel.z);
            }
        }

        // De slee blijft voor de trekker.
        if (gedrag == NpcDefs.Gedrag.SLEE && !vast) opDeSlee(sl);

        // A held NPC stops here; the scene owns it.
        if (vast) return;

        if (zwaaiPauze > 0) zwaaiPauze--;
        // Checked once per second (when tickCount mod 20 is 7): with a player within 5 blocks, a 1
        // in 4 chance to wave, followed by a 1800-tick (30*60) pause.
        if (tickCount % 20 == 7 && zwaaiPauze == 0) {
            Player p = sl.getNearestPlayer(this, 5);
            if (p != null && getRandom().nextInt(4) == 0) {
                emotes.start(Emote.ZWAAIEN, false, GuhEmotes.Source.SELF);
                zwaaiPauze = 30 * 60;
            }
        }

        // Af en toe een idle-emote.
        if (tickCount % 600 == 300 && getRandom().nextInt(3) == 0) {
            // Sitting NPCs draw from a set without VAHOEG and DANSEN.
            boolean zit = isInSittingPose();
            Emote[] idle = zit
                    ? new Emote[] { Emote.GAPEN, Emote.ZINGEN, Emote.SMAKKEN, Emote.HARTJES }
                    : new Emote[] { Emote.VAHOEG, Emote.ZINGEN, Emote.DANSEN, Emote.HARTJES, Emote.GAPEN };
            // Runs every 600 ticks at offset 300, with a 1 in 3 chance.
            emotes.start(idle[getRandom().nextInt(idle.length)], false, GuhEmotes.Source.SELF);
        }

        // Af en toe een eigen klusje.
        if (--klusPauze <= 0) {
            // nextInt(25) gives 0 to 24, so the next chore is 20*(20..44), that is 400 to 880
            // ticks away.
            klusPauze = 20 * (20 + getRandom().nextInt(25));
            klusje(sl);
        }
    }

    /** Eigen klusje per NPC, alleen als er een speler in de buurt is. */
    private void klusje(ServerLevel sl) {
        // A chore is skipped when no player is within 12 blocks, but its pause is still drawn
        // again.
        if (sl.getNearestPlayer(this, 12) == null) return;

        String n = naam();
        if (n.equals("sterrenkijker")) {
            // A point 0.6 times the scale ahead along the head's yaw, at half scale height.
            Vec3 voor = Vec3.directionFromRotation(0, getYHeadRot()).scale(0.6 * getScale());
            sl.sendParticles(ParticleTypes.END_ROD,
                    getX() + voor.x, getY() + 0.5 * getScale(), getZ() + voor.z, 8,
                    0.15, 0.15, 0.15, 0.03);
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.SPYGLASS_USE, SoundSource.NEUTRAL, 1.0F, 1.6F);
            emotes.start(Emote.VAHOEG, false, GuhEmotes.Source.SELF);
        } else if (n.startsWith("pakjesguh_")) {
            // A pitch of -35 tilts the direction upward, so the cookie particles are tossed up and
            // forward.
            Vec3 voor = Vec3.directionFromRotation(-35, getYRot());
            var noot = new ItemParticleOption(ParticleTypes.ITEM, Items.COOKIE);
            for (int i = 0; i < 10; i++) {
                double s = 0.25 + getRandom().nextDouble() * 0.2;
                // With count 0, sendParticles uses the offset as a single particle's direction and
                // s as its speed, so each loop pass sends one moving particle.
                sl.sendParticles(noot, getX(), getY() + 0.7, getZ(), 0,
                        voor.x + (getRandom().nextDouble() - 0.5) * 0.6, voor.y,
                        voor.z + (getRandom().nextDouble() - 0.5) * 0.6, s);
            }
            sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.SNOW_GOLEM_SHOOT, SoundSource.NEUTRAL, 0.7F, 1.4F);
            emotes.start(getRandom().nextBoolean() ? Emote.DANSEN : Emote.VAHOEG,
                    false, GuhEmotes.Source.SELF);
        } else if (n.equals("sint") && getRandom().nextInt(3) == 0) {
            // The one named sint only sings on one in three chores.
            emotes.start(Emote.ZINGEN, false, GuhEmotes.Source.SELF);
        }
    }

    /** Zet de slee vlak voor de trekker, zolang die vrij is en dichtbij staat. */
    private void opDeSlee(ServerLevel sl) {
        // Looks up the puller by its name through GuhwinterNpcs.
        Entity daan = GuhwinterNpcs.get(sl, "sleetrekker");
        // 144 is 12 blocks squared; the sled does not follow when the puller is held or further
        // away than that.
        if (!(daan instanceof WinterGuh e) || e.vast || e.distanceToSqr(this) >= 144) return;
        // The spot 1.1 blocks ahead of the puller's body yaw, at the puller's height.
        Vec3 voor = Vec3.directionFromRotation(0, e.getYRot()).scale(1.1);
        double x = e.getX() + voor.x, z = e.getZ() + voor.z;
        // 0.0025 is 0.05 squared, so the sled only snaps when it has drifted more than 0.05
        // blocks.
        if (distanceToSqr(x, e.getY(), z) > 0.0025) {
            snapTo(x, e.getY(), z, e.getYRot(), 0);
            setYBodyRot(e.getYRot());
        }
    }

    /** Loopt naar het scènedoel; lukt dat niet, dan wordt er geteleporteerd. */
    private final class SceneGoal extends Goal {
        /**
         * Counts failed navigations since this start.
         */
        private int opnieuw;

        SceneGoal() {
            // Claiming MOVE keeps IdleGoal, which also needs MOVE, from running at the same time.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return sceneDoel != null;
        }

        @Override
        public void start() {
            opnieuw = 0;
            // canUse already proved sceneDoel non-null, so reading it here is fine.
            getNavigation().moveTo(sceneDoel.x, sceneDoel.y, sceneDoel.z, sceneSnelheid);
        }

        @Override
        public void tick() {
            if (sceneDoel == null) return;
            // 1.44 is 1.2 blocks squared; within that distance the target counts as reached.
            if (position().distanceToSqr(sceneDoel) < 1.44) {
                getNavigation().stop();
                sceneDoel = null;
            } else if (getNavigation().isDone()) {
                // Pad-zoeker geeft het op: opnieuw proberen, na 6 keer teleporteren.
                if (++opnieuw > 6) {
                    // On the seventh time the path finder finishes without arriving, the NPC is
                    // teleported so the scene is never stuck.
                    snapTo(sceneDoel.x, sceneDoel.y, sceneDoel.z);
                    sceneDoel = null;
                } else {
                    getNavigation().moveTo(sceneDoel.x, sceneDoel.y, sceneDoel.z, sceneSnelheid);
                }
            }
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stays on exactly as long as a scene target exists.
            return canUse();
        }
    }

    /** Rondhangen rond de thuisplek, naar gelang het gedrag. */
    private final class IdleGoal extends Goal {
        /**
         * Counted down in canUse, so the first idle move waits about 40 checks.
         */
        private int pauze = 40;
        private double hoek; // voor rondjes om de thuisplek

        IdleGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (thuis == null || vast || isInSittingPose()) return false;
            // Every check costs one step, and only when the count reaches zero is a new pause
            // drawn below.
            if (--pauze > 0) return false;
            switch (gedrag) {
                // Pauses: skating 2 to 11, pushing 60 to 139, all others 120 to 319.
                case SCHAATSEN -> pauze = 2 + getRandom().nextInt(10);
                case DUWEN -> pauze = 60 + getRandom().nextInt(80);
                default -> pauze = 120 + getRandom().nextInt(200);
            }
            // Wanderers, skaters and pushers always move; the others only walk back when more than
            // 2 blocks (squared 4) from home horizontally.
            return gedrag == NpcDefs.Gedrag.SLENTER || gedrag == NpcDefs.Gedrag.SCHAATSEN
                    || gedrag == NpcDefs.Gedrag.DUWEN
                    || distanceToSqr(thuis.x, getY(), thuis.z) > 2.0 * 2.0;
        }

        @Override
        public void start() {
            // Any behaviour not handled below simply walks back to home.
            double x = thuis.x, z = thuis.z;
            double snel = 0.6;
            switch (gedrag) {
                case SCHAATSEN -> { // snelle rondjes
                    // Each step advances 0.7 to 1.1 radians around a circle of radius 4.5 centred
                    // on home.
                    hoek += 0.7 + getRandom().nextDouble() * 0.4;
                    x += Math.cos(hoek) * 4.5;
                    z += Math.sin(hoek) * 4.5;
                    snel = 1.15;
                }
                case DUWEN -> { // langzame rondjes
                    hoek += 0.5;
                    x += Math.cos(hoek) * 3.5;
                    z += Math.sin(hoek) * 3.5;
                    snel = 0.45;
                }
                case SLENTER -> { // willekeurige droge plek in de buurt
                    for (int i = 0; i < 8; i++) {
                        // Integer offsets from -4 to 4; after 8 wet or groundless picks the target
                        // stays at home.
                        double px = thuis.x + getRandom().nextInt(9) - 4.0;
                        double pz = thuis.z + getRandom().nextInt(9) - 4.0;
                        if (droog(px, thuis.y, pz)) { x = px; z = pz; break; }
                    }
                }
                default -> { }
            }
            // Always the home height, whatever x and z were picked.
            getNavigation().moveTo(x, thuis.y, z, snel);
        }

        @Override
        public boolean canContinueToUse() {
            // Ends when the path finder finishes, or as soon as a scene takes hold.
            return !getNavigation().isDone() && !vast;
        }
    }

    /** Geen vloeistof op de plek en grond eronder. */
    private boolean droog(double x, double y, double z) {
        // The spot and the two blocks below it must hold no fluid, and at least one of the two
        // blocks under it must not be air.
        BlockPos p = BlockPos.containing(x, y, z);
        for (int dy = -2; dy <= 0; dy++) {
            if (!level().getFluidState(p.above(dy)).isEmpty()) return false;
        }
        // grond onder de plek?
        return !level().getBlockState(p.below()).isAir()
                || !level().getBlockState(p.below(2)).isAir();
    }

    /**
     * Taps by an owner do nothing for these NPCs.
     */
    @Override
    public void onOwnerTap(Player player) {
    }

    /**
     * Launch input from a rider is ignored.
     */
    @Override
    public void onLaunchPressed(Player rider) {
    }

    /** Alleen kwetsbaar voor schade die onkwetsbaarheid omzeilt. */
    @Override
    public boolean isInvulnerableTo(ServerLevel serverLevel, DamageSource source) {
        // True for every source that does not carry the bypass tag.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected void dropEquipment(ServerLevel serverLevel) {
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean isSaddleable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Does nothing, so other entities cannot shove the NPC.
     */
    public void push(Entity entity) {
    }

    /**
     * Does nothing, so the NPC does not push others either.
     */
    @Override
    protected void doPush(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Distance never despawns the NPC.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The NPC is not written out with its chunk.
        return false;
    }

    @Override
    public boolean shouldShowName() {
        // The name tag is always shown.
        return true;
    }

    static float yaw(float y) {
        // Wraps into the range -180 to 180; for example 270 becomes -90.
        return Mth.wrapDegrees(y);
    }
}
