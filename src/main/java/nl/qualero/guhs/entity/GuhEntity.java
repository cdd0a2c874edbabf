/*
 * Implements a tamable creature whose look (variant, hair colour and clothes) lives in synced
 * entity data so clients can render it. Personality, behaviour, the wander and teleport switches
 * and the backpack live only in plain fields and the save data. Goals read behavior and mayWander
 * each time they decide to start, so changing those fields takes effect without registering goals
 * again. Per-variant code from VariantGedragen joins in at tick and travel, and GuhHooks gets the
 * first say on clicks, takes part in food checks and adds goals. Saving writes the variant and
 * clothes by id rather than by enum position, and reading falls back to defaults for absent keys.
 */
package nl.qualero.guhs.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.FollowOwnerGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.voetjes.Voetjes;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.rozegraan.RozegraanFeature;
import nl.qualero.guhs.feature.verhaal.VariantGedrag;
import nl.qualero.guhs.feature.verhaal.VariantGedragen;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.world.GuhWorldData;
import nl.qualero.guhs.world.WildeDieren;

/**
 * De guh: een tembaar knuffeldier met een variant (vacht), een aard, een haarkleur, kleren per
 * slot en een eigen grootte. Getemd volgt hij zijn eigenaar, gaat op bevel zitten en springt bij
 * zijn eigenaar als die te ver weg is (tenzij teleporteren uit staat).
 */
public class GuhEntity extends TamableAnimal implements GeoEntity {

    /**
     * Stored as the enum ordinal, so server and client must share the same GuhVariant order; the
     * save file uses the id instead.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(GuhEntity.class, EntityDataSerializers.INT);
    /**
     * -1 means no colour of its own; any RGB value from 0 to 0xFFFFFF is non-negative, which is
     * what the save code tests for.
     */
    private static final EntityDataAccessor<Integer> DATA_HAARKLEUR =
            SynchedEntityData.defineId(GuhEntity.class, EntityDataSerializers.INT);
    /**
     * Comma-separated clothes ids, at most one per slot; clothes() parses it again on every read.
     */
    private static final EntityDataAccessor<String> DATA_CLOTHES =
            SynchedEntityData.defineId(GuhEntity.class, EntityDataSerializers.STRING);
    /**
     * Synced so clients see it too; mayWander reads it to keep the guh from strolling while it is
     * in the wheel.
     */
    private static final EntityDataAccessor<Boolean> DATA_IN_WHEEL =
            SynchedEntityData.defineId(GuhEntity.class, EntityDataSerializers.BOOLEAN);

    /** Tag die een guh uit het guheinde draagt: hij komt en gaat, zolang hij wild is. */
    public static final String ENDERGUH_TAG = "guhs_guheinde_enderguh";

    /** Hoe een guh zich gedraagt. */
    public enum Behavior {
        /** Gewoon: slentert rond en volgt getemd zijn eigenaar. */
        NORMAL,
        /** Blijft rustig op zijn plek: slentert niet en volgt niemand. */
        PASSIVE
    }

    /** De emote die de guh nu doet. */
    public final GuhEmotes emotes = new GuhEmotes(this);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Nine slots, saved and loaded as the list Backpack.
     */
    private final SimpleContainer backpack = new SimpleContainer(9);

    /**
     * These fields are not in synced data; they persist only through the save keys written in
     * addAdditionalSaveData.
     */
    private GuhPersonality personality = GuhPersonality.VROLIJK;
    private Behavior behavior = Behavior.NORMAL;
    private boolean wandering = true;
    private boolean teleportEnabled = true;
    private boolean secretNote;
    /** De speler die deze guh verstopte, of null. */
    @Nullable
    private UUID hiddenBy;

    public GuhEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Base attributes for the entity type: 20 health, speed 0.3 and a follow range of 16 blocks
     * for pathfinding.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The super call must define its entries first; each define here gives the value a fresh
        // guh has before finalizeSpawn or loading sets real values.
        super.defineSynchedData(builder);
        builder.define(DATA_VARIANT, GuhVariant.NORMAL.ordinal());
        builder.define(DATA_HAARKLEUR, -1);
        builder.define(DATA_CLOTHES, "");
        builder.define(DATA_IN_WHEEL, false);
    }

    @Override
    protected void registerGoals() {
        // Lower numbers have priority, so floating and sitting claim their control flags before
        // following (2), breeding (3) and strolling (5).
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new SitWhenOrderedToGoal(this));
        // Starts following at speed 1.0 once the owner is more than 6 blocks away and stops within
        // 2; the override keeps a PASSIVE guh from starting to follow at all.
        goalSelector.addGoal(2, new FollowOwnerGoal(this, 1.0, 6.0F, 2.0F) {
            @Override
            public boolean canUse() {
                return behavior != Behavior.PASSIVE && super.canUse();
            }
        });
        goalSelector.addGoal(3, new BreedGoal(this, 1.0));
        // Strolling at speed 0.8 only starts while mayWander allows it; the check is made in
        // canUse, so it gates the start of a stroll.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                return mayWander() && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 6.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        // Runs last, so any goals added there come on top of the fixed list above.
        GuhHooks.opDoelen(this, goalSelector);
    }

    // ---- uiterlijk ----

    public GuhVariant getVariant() {
        int i = entityData.get(DATA_VARIANT);
        GuhVariant[] alle = GuhVariant.values();
        // An ordinal outside the enum range falls back to NORMAL instead of throwing.
        return i >= 0 && i < alle.length ? alle[i] : GuhVariant.NORMAL;
    }

    public void setVariant(GuhVariant variant) {
        entityData.set(DATA_VARIANT, variant.ordinal());
    }

    public GuhPersonality getPersonality() {
        return personality;
    }

    public void setPersonality(GuhPersonality personality) {
        this.personality = personality;
    }

    /** De haarkleur (RGB), of -1 voor de kleur van de variant. */
    public int getHaarkleur() {
        return entityData.get(DATA_HAARKLEUR);
    }

    public void setHaarkleur(int kleur) {
        entityData.set(DATA_HAARKLEUR, kleur);
    }

    /** De grootte van de guh (1 = gewoon). */
    public float getGuhScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        // Reads only the base value, so modifiers on SCALE are not included; without the attribute
        // the answer is 1.
        return scale == null ? 1.0F : (float) scale.getBaseValue();
    }

    public void setGuhScale(float scale) {
        AttributeInstance a = getAttribute(Attributes.SCALE);
        if (a != null) {
            a.setBaseValue(scale);
        }
        // Recomputes the bounding box so collision and the hitbox follow the new scale.
        refreshDimensions();
    }

    // ---- kleren ----

    private Map<GuhClothes.Slot, GuhClothes> clothes() {
        // EnumMap keeps slot declaration order, and setClothes writes the ids back in that same
        // order.
        Map<GuhClothes.Slot, GuhClothes> uit = new EnumMap<>(GuhClothes.Slot.class);
        String s = entityData.get(DATA_CLOTHES);
        if (!s.isEmpty()) {
            // Unknown ids are skipped, and when two ids share a slot the later one wins: with ids
            // a and b in one slot, "a,b" keeps only b.
            for (String id : s.split(",")) {
                GuhClothes c = GuhClothes.byId(id);
                if (c != null) uit.put(c.slot, c);
            }
        }
        return uit;
    }

    private void setClothes(Map<GuhClothes.Slot, GuhClothes> kleren) {
        // Joins the ids with commas and replaces the whole synced string; an empty map gives "",
        // which clothes() reads as nothing worn.
        StringBuilder b = new StringBuilder();
        for (GuhClothes c : kleren.values()) {
            if (b.length() > 0) b.append(',');
            b.append(c.id());
        }
        entityData.set(DATA_CLOTHES, b.toString());
    }

    /** Het stuk in dit slot, of null. */
    @Nullable
    public GuhClothes getClothes(GuhClothes.Slot slot) {
        return clothes().get(slot);
    }

    /** Alle gedragen stukken, per slot. */
    public List<GuhClothes> getWorn() {
        // A new list on every call, so changing it does not change what the guh wears.
        return new ArrayList<>(clothes().values());
    }

    /** Trekt een stuk aan; wat er in dat slot zat gaat uit. */
    public void wear(GuhClothes piece) {
        // Read, change, write back: the synced string is the only storage, so a change is lost
        // unless setClothes runs.
        Map<GuhClothes.Slot, GuhClothes> kleren = clothes();
        kleren.put(piece.slot, piece);
        setClothes(kleren);
    }

    /** Trekt het stuk in dit slot uit en geeft het terug, of null. */
    @Nullable
    public GuhClothes takeOff(GuhClothes.Slot slot) {
        Map<GuhClothes.Slot, GuhClothes> kleren = clothes();
        GuhClothes weg = kleren.remove(slot);
        // Writes back even when the slot was already empty; the string then stays the same.
        setClothes(kleren);
        return weg;
    }

    /** Trekt alle kleren uit (het haar blijft) en geeft de uitgetrokken stukken terug. */
    public List<GuhClothes> takeOffClothes() {
        List<GuhClothes> weg = new ArrayList<>();
        // Only the slots from kleding() are emptied, with one takeOff each, so the string is
        // rewritten once per slot.
        for (GuhClothes.Slot slot : GuhClothes.Slot.kleding()) {
            GuhClothes c = takeOff(slot);
            if (c != null) weg.add(c);
        }
        return weg;
    }

    /** De rugzak van de guh. */
    public SimpleContainer getBackpack() {
        // Returned directly; callers change the guh's own container.
        return backpack;
    }

    // ---- gedrag ----

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    public Behavior getBehavior() {
        return behavior;
    }

    public void setWandering(boolean wandering) {
        this.wandering = wandering;
    }

    /** Mag de guh nu uit zichzelf rondlopen? */
    public boolean mayWander() {
        // Every condition must hold: wandering on, not PASSIVE, not ordered to sit or in the
        // sitting pose, not riding, not leashed and not in the wheel.
        return wandering && behavior != Behavior.PASSIVE && !isOrderedToSit() && !isInSittingPose()
                && !isPassenger() && !isLeashed() && !isRunningInWheel();
    }

    public void setTeleportEnabled(boolean teleport) {
        this.teleportEnabled = teleport;
    }

    public boolean isTeleportEnabled() {
        return teleportEnabled;
    }

    @Override
    public boolean canTeleportToOwner() {
        // Both this switch and the checks of the super class must allow the jump to the owner.
        return teleportEnabled && super.canTeleportToOwner();
    }

    public void setRunningInWheel(boolean inWheel) {
        entityData.set(DATA_IN_WHEEL, inWheel);
    }

    public boolean isRunningInWheel() {
        return entityData.get(DATA_IN_WHEEL);
    }

    public boolean hasSecretNote() {
        return secretNote;
    }

    /** De speler die deze guh verstopte, of null als hij niet verstopt is. */
    @Nullable
    public UUID getHiddenBy() {
        return hiddenBy;
    }

    public void setHiddenBy(@Nullable UUID speler) {
        this.hiddenBy = speler;
    }

    /** Een wilde guh die komt en gaat: nooit opgeslagen, weg als niemand in de buurt is. */
    public boolean isKomEnGaGuh() {
        // Taming ends it: a tame guh is never treated as kom-en-ga, even while it still carries
        // the tag.
        return !isTame() && (entityTags().contains(ENDERGUH_TAG) || WildeDieren.isKomEnGa(this));
    }

    @Override
    public boolean shouldBeSaved() {
        // Left out of chunk saves, so such a guh is gone once its chunk unloads.
        return !isKomEnGaGuh() && super.shouldBeSaved();
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Ignores the distance: the answer is yes for a kom-en-ga guh and no for every other guh.
        return isKomEnGaGuh();
    }

    /** Met passende voetjes op hun vloeistof brandt niets hem ({@link Voetjes#vuurvast}). */
    @Override
    public boolean fireImmune() {
        return Voetjes.vuurvast(this) || super.fireImmune();
    }

    /** Een variant voor een wilde guh; zonder {@code zeldzaam} nooit een van de zeldzame. */
    public static GuhVariant wildeVariant(RandomSource random, boolean zeldzaam) {
        GuhVariant v = GuhVariant.roll(random);
        // A weight of 5 or more counts as common; for example, a roll with weight 2 becomes NORMAL
        // unless zeldzaam is true.
        return zeldzaam || v.weight >= 5 ? v : GuhVariant.NORMAL;
    }

    /** De eigenaar tikt zijn guh aan: zitten of opstaan. */
    public void onOwnerTap(Player player) {
        // Toggles between sitting and standing; order and pose are set together so the sitting
        // goal and the sit animation agree, and stopping navigation drops any path in progress.
        boolean zit = !isOrderedToSit();
        setOrderedToSit(zit);
        setInSittingPose(zit);
        getNavigation().stop();
    }

    /** De berijder drukt op springen: de guh springt op. */
    public void onLaunchPressed(Player rider) {
        // Only from the ground, so pressing jump in the air adds nothing; 0.6 is added to the
        // current vertical speed, and hurtMarked makes the server send the new motion to clients.
        if (onGround()) {
            setDeltaMovement(getDeltaMovement().add(0.0, 0.6, 0.0));
            hurtMarked = true;
        }
    }

    /** Kan er een zadel op? */
    public boolean isSaddleable() {
        return isTame() && !isBaby();
    }

    // ---- spel ----

    @Override
    public void tick() {
        super.tick();
        // Runs on both sides; a variant without a behaviour of its own gives null here.
        VariantGedrag gedrag = VariantGedragen.van(getVariant());
        if (gedrag != null) gedrag.tick(this);
        // Emotes, hooks and the stuck check run only on the server.
        if (!level().isClientSide()) {
            emotes.tick();
            GuhHooks.opTick(this);
            // A guh stuck in a block is moved (or, when wild, shrunk) until it stands free.
            if (tickCount % 10 == 0 && !GuhSpawnRuimte.vrij(level(), this)) {
                GuhSpawnRuimte.bevrijd(level(), this);
            }
        }
    }

    @Override
    public void travel(Vec3 input) {
        // A variant with a movement of its own moves itself; the others move as usual.
        VariantGedrag gedrag = VariantGedragen.van(getVariant());
        // A false result from the variant's travel hands the movement back to the normal code.
        if (gedrag == null || !gedrag.travel(this, input)) super.travel(input);
    }

    /**
     * Wall damage is always ignored; every other source goes through the normal checks.
     */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Stuck in a wall it is moved free in tick, so it never suffocates.
        return source.is(DamageTypeTags.IS_IN_WALL) || super.isInvulnerableTo(level, source);
    }

    /**
     * Does not call super, so whether the guh stands on any fluid is decided only by Voetjes.
     */
    @Override
    public boolean canStandOnFluid(FluidState fluid) {
        // Lopers on the feet carry the guh over kaassaus (and lava).
        return Voetjes.kanStaanOp(this, fluid);
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Whatever the spawn reason, this rolls a new variant with the rare ones allowed, and
        // picks a personality uniformly at random.
        setVariant(wildeVariant(getRandom(), true));
        GuhPersonality[] aarden = GuhPersonality.values();
        setPersonality(aarden[getRandom().nextInt(aarden.length)]);
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Anything other than PASS from the hooks ends the click with their result.
        InteractionResult hook = GuhHooks.opKlik(this, player, hand);
        if (hook != InteractionResult.PASS) return hook;
        ItemStack stack = player.getItemInHand(hand);
        // Only the owner with an empty main hand toggles sitting; the client just returns SUCCESS
        // while the server does the work.
        if (isTame() && isOwnedBy(player) && hand == InteractionHand.MAIN_HAND && stack.isEmpty()) {
            if (!level().isClientSide()) {
                onOwnerTap(player);
            }
            return InteractionResult.SUCCESS;
        }
        // Kaas knabbels on a wild guh are a taming try: one item is used up on every try, whether
        // it succeeds or not.
        if (!isTame() && stack.is(ModItems.KAAS_KNABBELS.get())) {
            if (!level().isClientSide()) {
                stack.consume(1, player);
                // One in three knabbels tames a wild guh.
                if (getRandom().nextInt(3) == 0) {
                    // On success the guh is told to sit so it stays where it is; entity event 7 is
                    // sent on success and 6 on a failed try, the codes the tamable-animal code
                    // uses for its taming particles.
                    tame(player);
                    setOrderedToSit(true);
                    level().broadcastEntityEvent(this, (byte) 7);
                } else {
                    level().broadcastEntityEvent(this, (byte) 6);
                }
            }
            return InteractionResult.SUCCESS;
        }
        // Every other click goes to the normal animal handling, which uses isFood for feeding and
        // breeding.
        return super.mobInteract(player, hand);
    }

    @Override
    public void tame(Player player) {
        super.tame(player);
        // Only for a server player: the variant at the moment of taming goes into that player's
        // seen and tamed records, and setDirty makes the world data get saved.
        if (player instanceof ServerPlayer sp) {
            GuhWorldData.PlayerData data = GuhWorldData.get(sp.level().getServer()).player(sp.getUUID());
            data.seen.add(getVariant());
            data.tamed.add(getVariant());
            GuhWorldData.get(sp.level().getServer()).setDirty();
        }
    }

    @Override
    public boolean isFood(ItemStack stack) {
        // A stack counts as food if it is kaas knabbels, a broodje from RozegraanFeature, or an
        // item the hooks accept.
        return stack.is(ModItems.KAAS_KNABBELS.get()) || RozegraanFeature.isBroodje(stack) || GuhHooks.isItem(this, stack);
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        // create can give null, and that null is passed on.
        GuhEntity kind = ModEntities.GUH.get().create(level, EntitySpawnReason.BREEDING);
        if (kind != null) {
            // A coin flip picks either parent's variant; a partner that is not a guh always gives
            // this guh's variant. Only the variant is set here.
            kind.setVariant(getRandom().nextBoolean() || !(partner instanceof GuhEntity g) ? getVariant() : g.getVariant());
        }
        return kind;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ModSounds.GUH_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return ModSounds.GUH_HURT.get();
    }

    // ---- opslaan ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Saved by id rather than ordinal, so reordering the enum does not change what a save
        // means.
        out.putString("Variant", getVariant().id());
        out.putString("Personality", personality.id());
        // -1 is not written; reading a save without the key gives -1 again.
        if (getHaarkleur() >= 0) {
            out.putInt("Haarkleur", getHaarkleur());
        }
        // One key per worn slot, named by clothesKey; an empty slot leaves no key.
        for (GuhClothes c : clothes().values()) {
            out.putString(clothesKey(c.slot), c.id());
        }
        out.putString("Behavior", behavior.name());
        out.putBoolean("Wandering", wandering);
        out.putBoolean("TeleportEnabled", teleportEnabled);
        // Written only when true; a missing key reads as false.
        if (secretNote) {
            out.putBoolean("SecretNote", true);
        }
        backpack.storeAsItemList(out.list("Backpack", ItemStack.CODEC));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        setVariant(GuhVariant.byId(in.getStringOr("Variant", "")));
        // An unknown or missing personality keeps the current one.
        GuhPersonality p = GuhPersonality.byId(in.getStringOr("Personality", ""));
        if (p != null) {
            personality = p;
        }
        setHaarkleur(in.getIntOr("Haarkleur", -1));
        Map<GuhClothes.Slot, GuhClothes> kleren = new EnumMap<>(GuhClothes.Slot.class);
        // Every slot is read, not only those from kleding(), and a piece is kept only if its own
        // slot matches the key it was found under.
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(in.getStringOr(clothesKey(slot), ""));
            // A piece saved under the wrong slot is dropped.
            if (c != null && c.slot == slot) {
                kleren.put(slot, c);
            }
        }
        setClothes(kleren);
        // valueOf throws on an unknown name, so a bad stored value falls back to NORMAL.
        try {
            behavior = Behavior.valueOf(in.getStringOr("Behavior", Behavior.NORMAL.name()));
        } catch (IllegalArgumentException e) {
            behavior = Behavior.NORMAL;
        }
        // Missing keys give the same values a new guh starts with.
        wandering = in.getBooleanOr("Wandering", true);
        teleportEnabled = in.getBooleanOr("TeleportEnabled", true);
        secretNote = in.getBooleanOr("SecretNote", false);
        backpack.fromItemList(in.listOrEmpty("Backpack", ItemStack.CODEC));
    }

    /** "Clothes" en de slotnaam met één hoofdletter: HEAD wordt ClothesHead. */
    static String clothesKey(GuhClothes.Slot slot) {
        String s = slot.name();
        // Keeps the first letter, lowers the rest in the root locale so the key is the same
        // whatever the system language; for example, a slot named AB_CD gives ClothesAb_cd.
        return "Clothes" + s.charAt(0) + s.substring(1).toLowerCase(java.util.Locale.ROOT);
    }

    // ---- animaties ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Base layer with a 4-tick blend: sitting overrides moving, and moving picks loop over
        // idle.
        controllers.add(new AnimationController<GuhEntity>("beweeg", 4, state -> {
            if (isInSittingPose()) return state.setAndContinue(RawAnimation.begin().thenLoop("zit"));
            return state.setAndContinue(RawAnimation.begin().thenLoop(state.isMoving() ? "loop" : "idle"));
        }));
        // Loops the current emote; with none it stops, and the base layer shows through.
        controllers.add(new AnimationController<GuhEntity>("emote", 2, state -> {
            String anim = emotes.animation();
            if (anim == null) return PlayState.STOP;
            return state.setAndContinue(RawAnimation.begin().thenLoop(anim));
        }));
        // Always stops, so this layer plays nothing.
        controllers.add(new AnimationController<GuhEntity>("actie", 2, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
