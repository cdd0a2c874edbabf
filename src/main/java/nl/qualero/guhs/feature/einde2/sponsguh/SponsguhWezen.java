package nl.qualero.guhs.feature.einde2.sponsguh;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * De gedeelde basis van alle Sponsguh-wezens: een PathfinderMob met GeckoLib-model, met een doorlopende
 * **houding** en daarbovenop **eenmalige animaties**. Het roaming zit in de basis-doelen, eigen gedrag voegen
 * subklassen toe via [#eigenDoelen]. Klik => een praatje (sleutel
 * gui.guhs.einde2_sponsguh_wezens.praatje.<cast-id>).
 */
public class SponsguhWezen extends PathfinderMob implements GeoEntity {

    /**
     * Registreerbare reacties van het wezen op kliks.
     * Retourneert true als de klik verwerkt is: dan wordt het standaard-praatje overgeslagen.
     * null of false = doorvallen naar de volgende handler en daarna het eigen klikgedrag.
     * Lijst-volgorde bepaalt prioriteit. Alleen server-side.
     */
    public static final List<BiFunction<SponsguhWezen, ServerPlayer, Boolean>> BIJ_KLIK = new CopyOnWriteArrayList<>();

    private static final EntityDataAccessor<String> DATA_ANIMATIE =
            SynchedEntityData.defineId(SponsguhWezen.class, EntityDataSerializers.STRING);
    /** Vlag aan of uit ([Cast.vlag]). */
    private static final EntityDataAccessor<Boolean> DATA_VLAG =
            SynchedEntityData.defineId(SponsguhWezen.class, EntityDataSerializers.BOOLEAN);
    /** Kleursoort-index ([Cast.soorten]), -1 = nog niet gekozen. */
    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(SponsguhWezen.class, EntityDataSerializers.INT);
    /** Roaming uit als true. */
    private static final EntityDataAccessor<Boolean> DATA_STIL =
            SynchedEntityData.defineId(SponsguhWezen.class, EntityDataSerializers.BOOLEAN);
    /** Look-toggles als **bitmask** ([Cast.LOOKS]-bits). */
    private static final EntityDataAccessor<Integer> DATA_LOOKS =
            SynchedEntityData.defineId(SponsguhWezen.class, EntityDataSerializers.INT);

    /** Prefix van de stand-in-tags op de persistent data: guhs_einde2_sp_cast_look_<naam> = true. */
    public static final String STANDIN_LOOK = "guhs_einde2_sp_cast_look_";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    protected final Cast cast;

    private int honk;
    private boolean honkGezet;
    /** Huidige eenmalige animatie en wanneer hij voorbij is. */
    private String eenmalig = "";
    private long eenmaligTot;
    // Ver in het verleden, zonder overloop bij het aftrekken van de speltijd.
    private long laatsteKlik = -4611686018427387904L;

    /** Zijn de stand-in-tags al uitgelezen naar DATA_LOOKS? */
    private boolean standInGelezen;
    /* Cutscene-stand (client): welke scene-animatie nu speelt en hoeveel ticks erin. Zie [#sceneAnimatie]. */
    private String sceneGezien = "";
    private int sceneTicks;
    private boolean sceneOpnieuw;
    /** Wanneer hij het laatst zelf zwaaide (client), voor de zwaai-scene. */
    private long zwaaiSinds = -4611686018427387904L;

    public SponsguhWezen(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        Cast c = Cast.van(type);
        // Een entiteittype dat geen Cast is valt terug op een vaste cast in plaats van te crashen.
        this.cast = c != null ? c : Cast.BIKINIBODEM_GUH;
        // Together with removeWhenFarAway, this means the creature never despawns.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    public Cast cast() {
        return cast;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANIMATIE, "idle");
        builder.define(DATA_VLAG, false);
        // -1 marks "no colour variant chosen yet". tick() replaces it.
        builder.define(DATA_SOORT, -1);
        builder.define(DATA_STIL, false);
        builder.define(DATA_LOOKS, 0);
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Animatie", entityData.get(DATA_ANIMATIE));
        tag.putBoolean("Stil", stil());
        tag.putInt("Honk", honk);
        tag.putBoolean("HonkGezet", honkGezet);
        if (cast.vlag != null) tag.putBoolean(cast.vlag, vlag());
        if (cast.soorten > 0) tag.putInt("Soort", soort());
        // Looks are stored as names, not the raw mask. This keeps saves valid if the order of
        // Cast.LOOKS changes, because a bit index would shift.
        if (looks() != 0) tag.putString("Looks", String.join(",", lookNamen()));
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        String naam = tag.getStringOr("Animatie", "idle");
        // Only a continuous posture the cast actually has is restored. One-shot animations are
        // never saved, so anything else falls back to idle.
        entityData.set(DATA_ANIMATIE, cast.heeft(naam) && Cast.DOORLOPEND.contains(naam) ? naam : "idle");
        entityData.set(DATA_STIL, tag.getBooleanOr("Stil", false));
        // A negative radius from the save is clamped to 0, which means no home.
        honk = Math.max(0, tag.getIntOr("Honk", 0));
        honkGezet = tag.getBooleanOr("HonkGezet", false);
        // A missing key falls back to the subclass's default flag state.
        if (cast.vlag != null) zetVlag(tag.getBooleanOr(cast.vlag, standaardVlag()));
        // A missing key gives -1, and tick() then picks a random colour variant.
        if (cast.soorten > 0) entityData.set(DATA_SOORT, tag.getIntOr("Soort", -1));
        int mask = 0;
        for (String look : tag.getStringOr("Looks", "").split(",")) {
            int bit = Cast.LOOKS.indexOf(look.trim());
            // Names not in Cast.LOOKS, or not allowed for this cast, are dropped silently.
            if (bit >= 0 && cast.kanLook(look.trim())) mask |= 1 << bit;
        }
        entityData.set(DATA_LOOKS, mask);
        leesStandIn();
    }

    // ==================== looks ====================

    /** Bitmask van de gezette look-toggles (zie [Cast.LOOKS]). */
    public int looks() {
        return entityData.get(DATA_LOOKS);
    }

    /** De namen van de gezette toggles, in [Cast.LOOKS]-volgorde. */
    public List<String> lookNamen() {
        List<String> uit = new ArrayList<>();
        int mask = looks();
        for (int i = 0; i < Cast.LOOKS.size(); i++) {
            if ((mask & (1 << i)) != 0) uit.add(Cast.LOOKS.get(i));
        }
        return uit;
    }

    /** Staat deze look-toggle aan? */
    public boolean heeftLook(String look) {
        int bit = Cast.LOOKS.indexOf(look);
        // An unknown name counts as switched off.
        return bit >= 0 && (looks() & (1 << bit)) != 0;
    }

    /** Zet (of wis) een look-toggle. Toggles die dit wezen niet kan hebben worden geweigerd. */
    public void zetLook(String look, boolean aan) {
        int bit = Cast.LOOKS.indexOf(look);
        // Unknown names and looks this cast cannot have are ignored without error.
        if (bit < 0 || !cast.kanLook(look)) return;
        int mask = looks();
        entityData.set(DATA_LOOKS, aan ? (mask | (1 << bit)) : (mask & ~(1 << bit)));
    }

    /**
     * Leest de stand-in-tags (STANDIN_LOOK + naam) uit de persistent data en zet ze als echte toggles;
     * daarna is de tag opgeruimd.
     */
    private void leesStandIn() {
        // The flag is set first so tick() never reads again. Each tag is removed once applied, so
        // a toggle cleared later is not switched back on by a second read.
        standInGelezen = true;
        CompoundTag data = getPersistentData();
        for (String look : Cast.LOOKS) {
            if (data.getBooleanOr(STANDIN_LOOK + look, false)) {
                zetLook(look, true);
                data.remove(STANDIN_LOOK + look);
            }
        }
    }

    // ==================== cutscene-stand ====================

    /**
     * De scene-animatie die nu op dit wezen speelt (uit [Cutscenes], of een eigen zwaai), en hoeveel ticks
     * erin. Houdt ook bij of er een nieuwe scene begon ([#sceneBegonnen]).
     */
    public String sceneAnimatie() {
        // Tijdens een pauze blijft de laatst geziene scene staan.
        if (Cutscenes.gepauzeerd()) return sceneGezien;

        String scene = Cutscenes.animatie(this);
        int ticks = Cutscenes.animatieTicks(this);
        // Zonder cutscene speelt een eigen zwaai als scene zolang hij duurt.
        if (scene.isEmpty() && cast.heeft("zwaai")
                && level().getGameTime() - zwaaiSinds < Cast.duur("zwaai")) {
            scene = "zwaai";
            // ticks is the time since the swing. For example, 12 ticks after the swing the wave
            // scene is 12 ticks in.
            ticks = (int) (level().getGameTime() - zwaaiSinds);
        }
        // Een andere scene, of dezelfde opnieuw begonnen: de scene-laag moet herstarten.
        if (!scene.equals(sceneGezien) || (!scene.isEmpty() && ticks < sceneTicks)) {
            sceneGezien = scene;
            sceneOpnieuw = true;
        }
        sceneTicks = ticks;
        return scene;
    }

    /** Moet de scene-laag herstarten? Geeft het signaal één keer terug en wist het dan. */
    public boolean sceneBegonnen() {
        // Read-and-clear, so the restart signal is delivered exactly once per new scene.
        boolean b = sceneOpnieuw;
        sceneOpnieuw = false;
        return b;
    }

    @Override
    public void swing(InteractionHand hand, boolean updateSelf) {
        super.swing(hand, updateSelf);
        // Only the client records swings, so the wave scene only exists client-side.
        if (level().isClientSide()) zwaaiSinds = level().getGameTime();
    }

    @Override
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // Meteen bij het spawnen de standaard vlag-stand zetten.
        if (cast.vlag != null) zetVlag(standaardVlag());
        return super.finalizeSpawn(level, difficulty, reason, data);
    }

    /**
     * Zet een animatie. Een [Cast.DOORLOPEND]-naam blijft als houding staan; elke andere naam speelt éénmalig
     * over de houding heen (via triggerAnim, met geluid). Alleen server-side.
     */
    public void zetAnimatie(String naam) {
        if (level().isClientSide() || !cast.heeft(naam)) return;
        if (Cast.DOORLOPEND.contains(naam)) {
            entityData.set(DATA_ANIMATIE, naam);
            // Setting a posture drops any pending one-shot from animatie().
            eenmalig = "";
        } else {
            eenmalig = naam;
            eenmaligTot = level().getGameTime() + Cast.duur(naam);
            // "actie" must match the controller name registered in registerControllers. Only names
            // registered there as triggerable can play.
            triggerAnim("actie", naam);
            animatieGeluid(naam);
        }
    }

    /** Geluid bij sommige eenmalige animaties. */
    private void animatieGeluid(String naam) {
        switch (naam) {
            case "brul" -> playSound(E2SponsguhFeature.MONSTER_BRUL.get(), 1.2f, 0.7f + random.nextFloat() * 0.2f);
            case "schrik" -> {
                SoundEvent geluid = geluid();
                // Scared sounds sit 0.4 above the speaking pitch.
                if (geluid != null) playSound(geluid, 0.8f, stem() + 0.4f);
            }
            case "bevries" -> playSound(SoundEvents.GLASS_BREAK, 0.9f, 0.6f);
            case "zucht" -> playSound(E2SponsguhFeature.MIKA_BROM.get(), 0.7f, 0.6f);
            default -> {
            }
        }
    }

    /** De af te spelen animatie: de eenmalige als die nog loopt, anders de houding. */
    public String animatie() {
        // The one-shot expires by game time, so nothing has to clear it. eenmalig is only set on
        // the server, so on the client this always returns the posture.
        if (!eenmalig.isEmpty() && level().getGameTime() < eenmaligTot) return eenmalig;
        return entityData.get(DATA_ANIMATIE);
    }

    /** Alleen de doorlopende houding ([#zetAnimatie] met een [Cast.DOORLOPEND]-naam), zonder eenmalige animatie. */
    public String houding() {
        return entityData.get(DATA_ANIMATIE);
    }

    /** Zet het roaming uit (true) of weer aan (false); bij uit stopt de navigatie meteen. */
    public void zetStil(boolean stil) {
        entityData.set(DATA_STIL, stil);
        if (stil) getNavigation().stop();
    }

    public boolean stil() {
        return entityData.get(DATA_STIL);
    }

    /** De vlag-stand van dit wezen (alleen betekenisvol met een [Cast.vlag]). */
    public boolean vlag() {
        return entityData.get(DATA_VLAG);
    }

    protected void zetVlag(boolean aan) {
        entityData.set(DATA_VLAG, aan);
    }

    /** Is deze data-sleutel de vlag-stand? */
    protected static boolean isVlagData(EntityDataAccessor<?> key) {
        return DATA_VLAG.equals(key);
    }

    /** De standaard vlag-stand; subklassen kunnen die overschrijven. */
    protected boolean standaardVlag() {
        return false;
    }

    /** De kleursoort van dit wezen (0..{@link Cast#soorten}-1). */
    public int soort() {
        if (cast.soorten <= 0) return 0;
        // An unset -1 is treated as 0. Out-of-range values wrap: with soorten 3, a stored 5 gives
        // 2.
        return Math.floorMod(Math.max(0, entityData.get(DATA_SOORT)), cast.soorten);
    }

    /** Geef dit wezen een kleursoort. */
    public void zetSoort(int soort) {
        // floorMod also wraps negatives. With soorten 3, -1 becomes 2.
        if (cast.soorten > 0) entityData.set(DATA_SOORT, Math.floorMod(soort, cast.soorten));
    }

    // ==================== roaming en eigen gedrag ====================

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Het eigen gedrag van het wezen, vóór de generieke doelen.
        eigenDoelen();
        // Roaming is gated by magLopen(), so a still creature, a passenger or one in any posture
        // other than idle or loop does not wander.
        goalSelector.addGoal(5, new MoveTowardsRestrictionGoal(this, 0.9D) {
            @Override
            public boolean canUse() {
                return magLopen() && super.canUse();
            }
        });
        // 0.002 per tick means a stroll starts on average about once every 500 ticks.
        // canContinueToUse also stops a walk in progress.
        goalSelector.addGoal(6, new WaterAvoidingRandomStrollGoal(this, 0.8D, 0.002f) {
            @Override
            public boolean canUse() {
                return magLopen() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return magLopen() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(7, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
    }

    /** Het eigen, soort-specifieke gedrag. Override dit. */
    protected void eigenDoelen() {
    }

    /** Mag het wezen ronddolen: niet stil, geen passagier, en in de houding idle of loop. */
    protected boolean magLopen() {
        String houding = houding();
        return !stil() && !isPassenger() && (houding.equals("idle") || houding.equals("loop"));
    }

    // ==================== tick en klikantwoord ====================

    @Override
    public void tick() {
        super.tick();
        // De stand-in-tags op de persistent data eenmalig uitlezen.
        if (!standInGelezen) leesStandIn();
        if (level().isClientSide()) return;
        // Nog geen kleursoort gekozen: kies een willekeurige.
        if (cast.soorten > 0 && entityData.get(DATA_SOORT) < 0) entityData.set(DATA_SOORT, random.nextInt(cast.soorten));
        // The home is set once, at the block the creature stands on at that tick. HonkGezet is
        // saved, so after a reload this does not run again.
        if (honk > 0 && !honkGezet) {
            honkGezet = true;
            setHomeTo(blockPosition(), honk);
        }
        // Mag hij niet lopen, dan stopt een navigatie die nog loopt.
        if (!magLopen() && !getNavigation().isDone()) {
            getNavigation().stop();
        }
        String houding = houding();
        // Muziek en noten bij de houdingen "speel" en "zing".
        if (houding.equals("speel") && tickCount % 44 == 0) {
            playSound(E2SponsguhFeature.OCTO_KLARINET.get(), 0.9f, 0.7f + random.nextFloat() * 0.8f);
            ((ServerLevel) level()).sendParticles(ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.2,
                    getZ(), 1, 0.2, 0.0, 0.2, 0.0);
        } else if (houding.equals("zing") && tickCount % 40 == 0) {
            playSound(E2SponsguhFeature.MONSTER_ZING.get(), 1.0f, 0.6f + random.nextFloat() * 0.3f);
            ((ServerLevel) level()).sendParticles(ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.2,
                    getZ(), 2, 0.4, 0.0, 0.4, 0.0);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main hand is handled, so one click does not run the handlers twice.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success. All handling happens on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        ServerPlayer sp = (ServerPlayer) player;
        // Kliks vlak na elkaar (binnen 5 ticks) negeren.
        if (level().getGameTime() - laatsteKlik < 5) return InteractionResult.SUCCESS;
        laatsteKlik = level().getGameTime();

        // Verhaal-handlers hebben voorrang; daarna de eigen klik van het wezen, anders het standaard-praatje.
        for (java.util.function.BiFunction<SponsguhWezen, ServerPlayer, Boolean> klik : verhaalKlikken()) {
            // A null result counts as not handled and falls through to the next handler.
            if (Boolean.TRUE.equals(klik.apply(this, sp))) return InteractionResult.SUCCESS;
        }
        if (!eigenKlik(sp)) praatje(sp);
        return InteractionResult.SUCCESS;
    }

    /**
     * Subclasses can return a different list to change which handlers run.
     */
    protected java.util.List<BiFunction<SponsguhWezen, ServerPlayer, Boolean>> verhaalKlikken() {
        return BIJ_KLIK;
    }

    /** Eigen klikreactie van een wezen; true = verwerkt, dan volgt geen praatje. */
    protected boolean eigenKlik(ServerPlayer speler) {
        return false;
    }

    protected void praatje(ServerPlayer speler) {
        this.getLookControl().setLookAt(speler);
        zetAnimatie("praat");
        SoundEvent geluid = geluid();
        if (geluid != null) playSound(geluid, 0.8f, stem());
        GuhQuests.say(speler, this, "gui.guhs.einde2_sponsguh_wezens.praatje." + cast.id());
    }

    /** Het praatgeluid (null = stil wezen). Mika-wezens brommen, de rest babbelt. */
    protected @Nullable SoundEvent geluid() {
        return isMika() ? E2SponsguhFeature.MIKA_BROM.get() : E2SponsguhFeature.GUH_BABBEL.get();
    }

    /** Geldt dit wezen als een Mika (en praat het dus als Mika)? */
    public boolean isMika() {
        return cast.id().endsWith("_mika") || cast == Cast.OCTOLIAM || cast == Cast.PLANKMIKA;
    }

    /** Toonhoogte van de stem: lager naarmate [Cast.hoog] groter is, met wat willekeurige variatie. */
    protected float stem() {
        // Worked examples: hoog 0 gives 1.7, clamped to 1.6; hoog 2 gives 1.0; hoog 4 gives 0.3,
        // raised to 0.55. Then 0 to 0.1 is added.
        return Mth.clamp(1.7f - cast.hoog * 0.35f, 0.55f, 1.6f) + random.nextFloat() * 0.1f;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return null;
    }

    // ==================== schade, duwen en thuisplek ====================

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage that bypasses invulnerability goes through normally. All other damage is refused,
        // and false is returned even when the creature is removed.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        // Alleen een sluipende creatieve speler haalt het wezen weg; verder is het onkwetsbaar.
        if (source.getEntity() instanceof Player player && player.getAbilities().instabuild && player.isShiftKeyDown()) {
            level.sendParticles(ParticleTypes.POOF, getX(), getY() + getBbHeight() / 2.0f, getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            // discard() removes the creature without dying, so there are no drops or death
            // effects.
            discard();
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    /** De honk-straal (blokken; 0 = geen vaste plek). */
    public int honk() {
        return honk;
    }

    /** De thuisplek als er een gezet is ([#honk]), anders null. */
    public @Nullable BlockPos thuisplek() {
        return hasHome() ? getHomePosition() : null;
    }

    // ==================== animatie ====================

    /** Animatie voor de bewegingslaag: een andere houding dan idle/loop blijft staan, anders loop bij bewegen en idle in rust. */
    protected String beweging(boolean beweegt) {
        String houding = houding();
        if (!houding.equals("idle") && !houding.equals("loop")) return houding;
        // "loop" as posture always loops the walk. "idle" switches to the walk only while moving.
        return !beweegt && !houding.equals("loop") ? "idle" : "loop";
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<SponsguhWezen>("beweeg", 4, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop(beweging(state.isMoving())))));
        // Vlag-stand of, zonder vlag, de kleursoort als doorlopende laag.
        if (cast.vlag != null || cast.soorten > 0) controllers.add(new AnimationController<SponsguhWezen>("vlag", 3, state ->
                state.setAndContinue(RawAnimation.begin().thenLoop(cast.vlag != null
                        ? (vlag() ? "vlag_aan" : "vlag_uit")
                        : "soort_" + soort()))));
        // Eenmalige animaties, af te spelen via triggerAnim; doorlopende, vlag- en soort-namen horen hier niet bij.
        AnimationController<SponsguhWezen> actie = new AnimationController<SponsguhWezen>("actie", 2, state -> PlayState.STOP);
        for (String naam : cast.animaties()) {
            // Names excluded here cannot be triggered, because they belong to the movement, flag
            // and colour layers.
            if (!Cast.DOORLOPEND.contains(naam) && !naam.startsWith("vlag_") && !naam.startsWith("soort_")) {
                actie.triggerableAnim(naam, RawAnimation.begin().thenPlay(naam));
            }
        }
        controllers.add(actie);
        // Scene-laag: doorlopende scenes lopen door, eenmalige stoppen kort na hun duur; een nieuwe scene herstart de laag.
        controllers.add(new AnimationController<SponsguhWezen>("scene", 2, state -> {
            // sceneAnimatie() must run before sceneOpnieuw is read below, because it is what sets
            // the restart flag for a new scene. sceneBegonnen() then consumes it, so nothing else
            // may call sceneBegonnen() or the reset is lost.
            String naam = sceneAnimatie();
            boolean doorlopend = Cast.DOORLOPEND.contains(naam);
            if (naam.isEmpty() || !cast.heeft(naam)
                    || (!doorlopend && !sceneOpnieuw && sceneTicks > Cast.duur(naam) + 2)) {
                return PlayState.STOP;
            }
            if (sceneBegonnen()) state.controller().reset();
            return state.setAndContinue(doorlopend
                    ? RawAnimation.begin().thenLoop(naam) : RawAnimation.begin().thenPlay(naam));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
