/*
 * Runs a tameable creature whose traits (meter, soort, tint, size through the SCALE attribute),
 * clothing string and emotion, sleep and hiding flags are kept in synced entity data, so clients
 * can render them. The server-side tick drives timed effects from game-time deadlines held in long
 * fields: the emotion timeout, sleep sounds, the lullaby countdown, the hide-and-seek timeout,
 * bubbles, puddle jumps, self-chosen tricks, sparkles and the landing sound. Inner Goal classes
 * handle movement for sleeping, hopping in a circle, hiding, tag, sharing and cuddling. Public
 * entry points such as truc, hupsen, verstoppertje, slaapliedje and knuffelGuh only set fields,
 * and the tick and the goals act on them later. While untamed outside the dream dimension, its
 * sounds and particles go only to players for whom BlubSnoes.heeft is true, and its hitbox is not
 * pickable on such clients.
 */
package nl.qualero.guhs.feature.blub;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.state.AnimationTest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.BreedGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.Owners;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.bio.bouwwolk2.BouwWolk2Slice;
import nl.qualero.guhs.feature.dexdromen.BlubMeterkaart;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.huisje.Huisje;
import nl.qualero.guhs.feature.huisje.HuisjeGoal;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.feature.knus.GuhHooks;
import nl.qualero.guhs.feature.landdiertjes.Landdiertje;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepInstelling;
import nl.qualero.guhs.feature.piep.Schouder;
import nl.qualero.guhs.feature.rozegraan.RozegraanFeature;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.zingendeweide.WeideDeel;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.taal.Tekst;
import nl.qualero.guhs.world.ModDimensions;

/**
 * De blubguh: een tembaar landdiertje met meter, soort, tint, grootte en kleding, dat slaapt,
 * trucjes doet, verstoppertje speelt, hupst en guhs in de buurt knuffelt. Een wilde blub is
 * alleen te zien en te horen voor spelers met de snoes.
 */
public class BlubGuhEntity extends Landdiertje {

    /** Waarde van {@link #temKans()}. */
    public static final int TAME_CHANCE = 3;

    public static final int RECHTOP = 0, PLAT = 1, KRUL = 2;

    /** Op zijn hoogst zoveel blokken ver verstoppen. */
    public static final int VERSTOP_BEREIK = 12;
    /** Hoe lang een verstoppertje duurt, in ticks. */
    public static final int VERSTOP_TICKS = 1200;

    // --- gesynchroniseerde staat ---
    private static final EntityDataAccessor<Integer> DATA_METER =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the ordinal of BlubTrekking.Soort, so reordering that enum changes which kind a loaded
     * entity shows in memory; saved data and knuffelData store the id string instead.
     */
    private static final EntityDataAccessor<Integer> DATA_SOORT =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.INT);
    /**
     * Kept in the range 0 to 2 because zetWaarden clamps every value written here.
     */
    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.INT);
    /**
     * Clothing packed as plek-id=stuk-id pairs joined by ';'. kleding() parses it and zetKleding()
     * writes it; an empty string means nothing is worn.
     */
    private static final EntityDataAccessor<String> DATA_KLEDING =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.STRING);
    /**
     * 0 is the neutral value the tick falls back to; oortjes maps 1 to the fright sound, 2 to the
     * curious sound and anything else to the happy sound.
     */
    private static final EntityDataAccessor<Integer> DATA_EMOTIE =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.INT);
    /**
     * Toggled by SlaapGoal and cleared by most actions through setSlaapt, which also plays the
     * wake sound on a true-to-false change.
     */
    private static final EntityDataAccessor<Boolean> DATA_SLAAPT =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * True from verstoppertje until gevonden or the timeout in tick; while set, VerstopGoal runs
     * and isBezig reports busy.
     */
    private static final EntityDataAccessor<Boolean> DATA_VERSTOPT =
            SynchedEntityData.defineId(BlubGuhEntity.class, EntityDataSerializers.BOOLEAN);

    // Gezet zodra er waarden zijn; dan trekt finalizeSpawn geen nieuwe.
    private boolean getrokken;
    /**
     * All game-time deadlines start at 0, so each periodic effect in tick fires on the first
     * server tick and then reschedules itself; emotieTot and verstopTot are end times set by
     * emotie and verstoppertje.
     */
    private long emotieTot, volgendeBel, volgendePlas, volgendeBlij, volgendeKrul, volgendeGlinster, verstopTot;
    @Nullable
    private BlockPos verstopPlek;
    /**
     * hupsenOver counts hops still to do and doubles as the "hopping" flag in isBezig,
     * hupsenGedaan counts hops done in this run, hupsRecord is the saved best run, and hupsWacht
     * is the cooldown in ticks before the next hop.
     */
    private int hupsenOver, hupsenGedaan, hupsRecord, hupsWacht;
    private boolean hupsZat; // zat hij al toen het hupsen begon
    private int liedje; // resterende ticks van het slaapliedje; bij 0 vallen de omwonenden in slaap
    public static final int LIEDJE_TICKS = 480; // 24 sec
    /**
     * Next game time at which the sleeping sound and the floating ZZZ particle may play again.
     */
    private long volgendSlaapGeluid;
    private int inDeLucht; // bijgehouden voor de landingsplof
    @Nullable
    private ServerPlayer liedjeVoor; // wie om het liedje vroeg — krijgt de melding als het klaar is
    @Nullable
    private BlubGeluid oppakModus; // hoe het eerstvolgende opberggeluid moet klinken
    private boolean vanSchouder; // kwam hij van de schouder; bepaalt het volgende opberggeluid
    private long juichOp; // voor het juichmomentje na een truc
    /**
     * Also blocks self-chosen tricks through magZelfTruc until tick resets it to 0 after the
     * stand-up sound.
     */
    private long weerOp; // wanneer hij na de dood-truc weer opstaat

    public BlubGuhEntity(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /**
     * Health only matters for damage that bypasses invulnerability, because hurtServer rejects
     * every other source.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return TamableAnimal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 10.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // 35 matches the fallback meter in laadKnuffel and readAdditionalSaveData, so an entity
        // without stored values starts at the same meter.
        builder.define(DATA_METER, 35);
        builder.define(DATA_SOORT, 0);
        builder.define(DATA_TINT, 0);
        builder.define(DATA_KLEDING, "");
        builder.define(DATA_EMOTIE, 0);
        builder.define(DATA_SLAAPT, false);
        builder.define(DATA_VERSTOPT, false);
    }

    // --- genen ---

    public int meter() {
        return entityData.get(DATA_METER);
    }

    public BlubTrekking.Soort blubSoort() {
        // Converts the stored ordinal back to a kind through BlubTrekking.Soort.van.
        return BlubTrekking.Soort.van(entityData.get(DATA_SOORT));
    }

    public int tint() {
        return entityData.get(DATA_TINT);
    }

    public float grootte() {
        // Size lives in the SCALE attribute's base value rather than in entity data; without that
        // attribute the size reads as 1.
        AttributeInstance a = getAttribute(Attributes.SCALE);
        return a == null ? 1f : (float) a.getBaseValue();
    }

    public int grootteProcent() {
        // knuffelData stores size as this integer, while save data stores the float from
        // grootte().
        return BlubTrekking.procent(grootte());
    }

    public BlubTrekking.Waarden waarden() {
        // Snapshot of the four traits; breeding passes both parents' snapshots to
        // BlubTrekking.erf.
        return new BlubTrekking.Waarden(meter(), blubSoort(), tint(), grootte());
    }

    /** Zet de waarden hard op deze blub. */
    public void zetWaarden(BlubTrekking.Waarden w) {
        // Clamping to 0..100 means titel() sees the two ends exactly; an incoming 120 is stored as
        // 100 and earns the "vol" title.
        entityData.set(DATA_METER, Mth.clamp(w.meter(), 0, 100));
        entityData.set(DATA_SOORT, w.soort().ordinal());
        // Any tint outside 0..2 is pulled to the nearest end, e.g. 5 becomes 2.
        entityData.set(DATA_TINT, Mth.clamp(w.tint(), 0, 2));
        AttributeInstance a = getAttribute(Attributes.SCALE);
        // The size is passed through BlubTrekking.rond before becoming the SCALE base value.
        if (a != null) a.setBaseValue(BlubTrekking.rond(w.grootte()));
        // Marks the traits as chosen, so a later finalizeSpawn keeps values set by breeding,
        // loading or knuffel data instead of drawing new ones.
        getrokken = true;
        // Recomputes the hitbox so it follows the new scale.
        refreshDimensions();
    }

    // --- kleding ---

    @Nullable
    public BlubKleding.Stuk draagt(BlubKleding.Plek plek) {
        // Looks up the stuk id for this plek, passes an empty string when nothing is stored there,
        // and lets BlubKleding.stuk resolve it.
        return BlubKleding.stuk(kleding().getOrDefault(plek.id(), ""));
    }

    /** De huidige kleren als plek-id → stuk-id. */
    public Map<String, String> kleding() {
        // A LinkedHashMap keeps pairs in string order, so a read-modify-write through zetKleding
        // keeps the other pieces in place.
        Map<String, String> m = new LinkedHashMap<>();
        // For "a=x;b=y" this yields {a=x, b=y}; an empty string splits into one empty part, which
        // has no '=' and leaves the map empty.
        for (String deel : entityData.get(DATA_KLEDING).split(";")) {
            int i = deel.indexOf('=');
            // Requires i > 0, so parts without '=' or with an empty key are skipped; an empty
            // value after '=' is kept.
            if (i > 0) m.put(deel.substring(0, i), deel.substring(i + 1));
        }
        return m;
    }

    private void zetKleding(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        // The separator goes only between pairs, so {a=x, b=y} becomes "a=x;b=y"; ids containing
        // ';' or '=' would be split differently when kleding() reads them back.
        m.forEach((k, v) -> b.append(b.isEmpty() ? "" : ";").append(k).append('=').append(v));
        entityData.set(DATA_KLEDING, b.toString());
    }

    // --- knuffeldata ---

    /** Alles wat een knuffeldiertje moet thuisgeven om identiek terug te keren. */
    public CompoundTag knuffelData() {
        // Size goes in as a percentage and the clothing as the raw synced string; laadKnuffel
        // reads the same keys back.
        CompoundTag t = new CompoundTag();
        t.putInt("Meter", meter());
        t.putString("BlubSoort", blubSoort().id());
        t.putInt("Tint", tint());
        t.putInt("Grootte", grootteProcent());
        t.putString("Kleding", entityData.get(DATA_KLEDING));
        // The name is stored only when one was set, so a plain blub comes back without a custom
        // name.
        if (hasCustomName()) Tekst.put(t, "Naam", getCustomName());
        return t;
    }

    public void laadKnuffel(CompoundTag t) {
        // Missing keys fall back to meter 35, an empty soort id, tint 0 and 100 percent; routing
        // through zetWaarden applies the clamps and sets getrokken.
        zetWaarden(new BlubTrekking.Waarden(t.getIntOr("Meter", 35),
                BlubTrekking.Soort.van(t.getStringOr("BlubSoort", "")),
                t.getIntOr("Tint", 0),
                BlubTrekking.uitProcent(t.getIntOr("Grootte", 100))));
        // The clothing string is taken as is, unlike readAdditionalSaveData, which drops unknown
        // stuk ids.
        entityData.set(DATA_KLEDING, t.getStringOr("Kleding", ""));
    }

    /** Trekt een stuk aan op een plek; {@code stuk} null = uitdoen. */
    public void kleedAan(BlubKleding.Plek plek, @Nullable BlubKleding.Stuk stuk) {
        // Rewrites the whole clothing string, so putting on a piece replaces whatever was at the
        // same plek.
        Map<String, String> m = kleding();
        if (stuk == null) {
            m.remove(plek.id());
        } else {
            m.put(plek.id(), stuk.id());
        }
        zetKleding(m);
    }

    /** De strikskleur voor de model-laag, of -1 als er geen strik zit. */
    public int strik() {
        BlubKleding.Stuk s = draagt(BlubKleding.Plek.STRIK);
        // -1 is the "no bow" value for the model layer; otherwise the worn piece's kleur is passed
        // through.
        return s == null ? -1 : s.kleur();
    }

    public int emotie() {
        return entityData.get(DATA_EMOTIE);
    }

    /** Toont een emotie voor een aantal ticks. */
    public void emotie(int e, int ticks) {
        // The synced value is what clients see; tick returns it to 0 once game time reaches
        // emotieTot.
        entityData.set(DATA_EMOTIE, e);
        emotieTot = level().getGameTime() + ticks;
    }

    public boolean slaapt() {
        return entityData.get(DATA_SLAAPT);
    }

    public void setSlaapt(boolean ja) {
        // The state is read before it is written, so the wake sound plays only on a real change
        // from asleep to awake, and only on the server.
        if (slaapt() && !ja && !level().isClientSide()) BlubGeluid.WAKKER.speel(this);
        entityData.set(DATA_SLAAPT, ja);
    }

    /** Toont emotie {@code e} met het bijpassende geluid. */
    public void oortjes(int e) {
        // Every emotion shown this way lasts 100 ticks, e.g. oortjes(2) shows emotion 2 and plays
        // the curious sound.
        emotie(e, 100);
        (e == 1 ? BlubGeluid.SCHRIK : e == 2 ? BlubGeluid.NIEUWSGIERIG : BlubGeluid.BLIJ).speel(this);
    }

    public boolean verstopt() {
        return entityData.get(DATA_VERSTOPT);
    }

    public int hupsRecord() {
        return hupsRecord;
    }

    // --- titels: puur/vol ---

    /** De titel-sleutel ("puur"/"vol") als deze blub erkend is, anders null. */
    @Nullable
    public String titel() {
        // Only the exact ends of the clamped meter count: 0 gives "puur", 100 gives "vol", and
        // every value in between gives no title.
        int m = meter();
        return m == 0 ? "puur" : m == 100 ? "vol" : null;
    }

    /** Een blub met een titel heet naar die titel. */
    @Override
    protected Component getTypeName() {
        String t = titel();
        // The translation key is built from the title, so a titled blub without a custom name
        // shows the title as its type name.
        return t == null ? super.getTypeName() : Component.translatable("entity.guhs.blubguh." + t);
    }

    @Override
    public Component getDisplayName() {
        Component naam = super.getDisplayName();
        String t = titel();
        // The gold title suffix is added only to custom names, because an unnamed titled blub
        // already carries the title through getTypeName.
        if (t != null && hasCustomName()) {
            return naam.copy().append(Component.literal(" ✦ ").withStyle(ChatFormatting.GOLD))
                    .append(Component.translatable("entity.guhs.blubguh." + t).withStyle(ChatFormatting.GOLD));
        }
        return naam;
    }

    @Override
    public boolean shouldShowName() {
        // Hides the name tag while hiding, so the tag cannot give away the spot.
        return !verstopt() && !isInvisible();
    }

    /** Een wilde blub is op de client alleen aanklikbaar in de droom of met hulp van de snoes. */
    @Override
    public boolean isPickable() {
        // Applies only on the client, so server-side logic still treats the entity as pickable.
        if (level().isClientSide() && !isTame() && !BlubSnoes.inDroom(level()) && !BlubSnoes.Client.geholpen) {
            return false;
        }
        return super.isPickable();
    }

    @Nullable
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason spawnType,
                                        @Nullable SpawnGroupData data) {
        // New traits are drawn only for a fresh entity; the soort pool comes from
        // WeideDeel.blubSoort at the spawn position.
        if (!getrokken) zetWaarden(BlubTrekking.trek(random, WeideDeel.blubSoort(level, blockPosition())));
        return super.finalizeSpawn(level, difficulty, spawnType, data);
    }

    // --- de landdiertje-configuratie ---

    @Override
    public String soort() {
        return "blubguh";
    }

    @Override
    public Item oppakItem() {
        return BlubFeature.BLUBGUH_ITEM.get();
    }

    @Override
    public boolean isVoer(ItemStack stack) {
        // Food is either the cheese snack item or anything RozegraanFeature.isBroodje accepts.
        return stack.is(ModItems.KAAS_KNABBELS.get())
                || RozegraanFeature.isBroodje(stack);
    }

    @Override
    public int temKans() {
        return TAME_CHANCE;
    }

    @Override
    protected SoundEvent geluid() {
        return BlubGeluid.IDLE.get();
    }

    @Override
    public SoundEvent oppakGeluid() {
        // Eenmalig het geluid dat bij de manier van oppakken hoort, daarna weer het standaardgeluid.
        BlubGeluid g = oppakModus != null ? oppakModus : vanSchouder ? BlubGeluid.SCHOUDER_AF : BlubGeluid.NEERZETTEN;
        // Both fields are cleared so the special sound applies to one call only.
        oppakModus = null;
        vanSchouder = false;
        return g.get();
    }

    @Override
    public boolean kanOpSchouder() {
        return true;
    }

    @Override
    public float schouderSchaal() {
        return 0.8f;
    }

    @Override
    public CompoundTag rijLook() {
        // Describes the look for another holder: the bow's colour and name under their own keys,
        // then the other pieces.
        CompoundTag t = new CompoundTag();
        BlubKleding.Stuk s = draagt(BlubKleding.Plek.STRIK);
        if (s != null) {
            t.putInt("Strik", s.kleur());
            Tekst.put(t, "StrikNaam", s.naam());
        }
        // Only worn pieces other than the bow get keys, numbered without gaps, so if the second of
        // three non-bow plekken is empty the keys are Kleding0 and Kleding1.
        int n = 0;
        for (BlubKleding.Plek plek : BlubKleding.Plek.values()) {
            BlubKleding.Stuk k = plek == BlubKleding.Plek.STRIK ? null : draagt(plek);
            if (k != null) Tekst.put(t, "Kleding" + n++, k.naam());
        }
        return t;
    }

    @Override
    public boolean opHoofd() {
        return true;
    }

    @Override
    public boolean isBezig() {
        // Being busy blocks the owner menu, self-chosen tricks and most goals.
        return verstopt() || hupsenOver > 0;
    }

    /** Zet hem op de schouder van de speler, als daar nog plek is. */
    @Override
    public void speciaal(ServerPlayer player) {
        // Only one creature per shoulder, so a player who already carries one just gets a grey
        // message.
        if (Schouder.heeft(player)) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.landdiertjes.schouder_vol").withStyle(ChatFormatting.GRAY));
            return;
        }
        Component naam = getDisplayName();
        setSlaapt(false);
        // Set before Schouder.zet, so the next oppakGeluid call returns SCHOUDER_OP, and the
        // vanSchouder flag is in place for later.
        oppakModus = BlubGeluid.SCHOUDER_OP;
        vanSchouder = true;
        Schouder.zet(player, this);
        player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.op_schouder", naam).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Neemt geen gewone schade; van een aanvaller schrikt hij alleen.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);
        // A source with an attacking or direct entity triggers a 60-tick fright; environmental
        // damage passes silently, and either way the method reports no damage.
        if (source.getEntity() != null || source.getDirectEntity() != null) {
            emotie(1, 60);
            BlubGeluid.SCHRIK.speel(this);
        }
        return false;
    }

    @Override
    public boolean isPushable() {
        // Together with the empty push below, collisions do not shove this creature around.
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    protected int calculateFallDamage(double distance, float multiplier) {
        // Falls never cost health.
        return 0;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Only untamed blubs in GUHMENSION may despawn; the distance argument is ignored.
        return !isTame() && level().dimension() == ModDimensions.GUHMENSION;
    }

    /** Een wilde blub die niet bewaard wordt en verdwijnt als er niemand in de buurt is. */
    public boolean isKomEnGaBlub() {
        // Every condition must hold, including the despawn rule, which removeWhenFarAway(0) checks
        // regardless of distance.
        return !isTame() && !isPersistenceRequired() && !requiresCustomPersistence()
                && !hasCustomName() && removeWhenFarAway(0);
    }

    @Override
    public boolean shouldBeSaved() {
        // Such a blub is left out of saved chunks, so it is gone after an unload.
        return super.shouldBeSaved() && !isKomEnGaBlub();
    }

    @Override
    protected void eigenDoelen() {
        // Lower numbers have higher priority; goals that share MOVE cannot run at once, so
        // breeding and sleeping can pre-empt hopping, hiding, cuddling and the huisje tasks, and
        // those can pre-empt tag and sharing.
        goalSelector.addGoal(2, new BreedGoal(this, 1.0));
        goalSelector.addGoal(2, new SlaapGoal());
        goalSelector.addGoal(3, new HupsGoal());
        goalSelector.addGoal(3, new VerstopGoal());
        goalSelector.addGoal(5, new TikkertjeGoal()); // rent naar een guh, tikt hem en rent weg
        goalSelector.addGoal(5, new DeelGoal()); // deelt een kaasje met een guh dichtbij
        goalSelector.addGoal(3, new KnuffelGoal()); // gaat op zoek naar een guh om tegenaan te knuffelen
        goalSelector.addGoal(3, new HuisjeGoal(this)); // doet de Blub-klusjes bij haar huisje
    }

    @Override
    public boolean canMate(Animal other) {
        // Both parents must be distinct blubs, tamed and in love.
        return other != this
                && other instanceof BlubGuhEntity b
                && isTame() && b.isTame()
                && this.isInLove() && b.isInLove();
    }

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Breeding with anything other than a blub gives no offspring.
        if (!(other instanceof BlubGuhEntity ander)) return null;
        BlubGuhEntity baby = BlubFeature.BLUBGUH.get().create(level, EntitySpawnReason.BREEDING);
        if (baby == null) return null;
        // The baby's traits come from both parents through BlubTrekking.erf; zetWaarden sets
        // getrokken, so a later finalizeSpawn keeps them.
        baby.zetWaarden(BlubTrekking.erf(waarden(), ander.waarden(), random));
        BlubGeluid.BABY.speel(this);
        // Only this parent's owner is used to tame the baby, and a server player also gets the
        // baby added to their BlubMeterkaart.
        if (getOwner() instanceof Player owner) {
            baby.tame(owner);
            if (owner instanceof ServerPlayer sp) BlubMeterkaart.vul(sp, baby);
        }
        return baby;
    }

    @Override
    protected InteractionResult voer(ServerPlayer player, ItemStack stack) {
        // Een getemde volwassen blub wordt van voer verliefd.
        if (isTame() && !isBaby() && canFallInLove()) {
            stack.consume(1, player);
            eetEffect(stack);
            setInLove(player);
            return InteractionResult.SUCCESS;
        }
        return super.voer(player, stack);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // Players who cannot see this wild blub get PASS, so the click goes on as if nothing were
        // there; holding food only earns a hint on the server.
        if (!isTame() && !BlubSnoes.zichtbaar(this, player)) {
            // Een wilde blub is onzichtbaar voor deze speler: alleen een hint bij voer.
            if (!level().isClientSide() && isVoer(stack)) {
                ((ServerPlayer) player).sendOverlayMessage(
                        Component.translatable("gui.guhs.blubguh.snoes_eerst").withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.PASS;
        }

        // Verstopt: aanklikken betekent gevonden.
        if (verstopt()) {
            // mobInteract runs once per hand, so only the main hand counts as finding it; SUCCESS
            // for both hands stops other handling.
            if (!level().isClientSide() && hand == InteractionHand.MAIN_HAND) {
                gevonden((ServerPlayer) player);
            }
            return InteractionResult.SUCCESS;
        }

        boolean voer = isVoer(stack);
        // An empty off hand does not count, so an off-hand click with nothing falls through to
        // super.
        boolean leeg = stack.isEmpty() && hand == InteractionHand.MAIN_HAND;

        // Items that are neither food nor an empty main hand go to Landdiertje's handling.
        if (!voer && !leeg) return super.mobInteract(player, hand);
        // The client just reports success; all effects are decided on the server.
        if (level().isClientSide()) return InteractionResult.SUCCESS;

        ServerPlayer sp = (ServerPlayer) player;
        // Feeding a wild blub needs the snoes; without it the click is used up and nothing is
        // eaten.
        if (voer && !isTame() && !BlubSnoes.heeft(sp)) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.snoes_eerst_droom")
                    .withStyle(ChatFormatting.GRAY));
            return InteractionResult.SUCCESS;
        }
        if (voer) return voer(sp, stack);

        // Sluipend met lege hand pakt de eigenaar hem op.
        if (player.isSecondaryUseActive() && isTame() && isOwnedBy(player)) {
            oppakModus = BlubGeluid.OPPAKKEN;
            PiepDierItem.pakOp(this, sp);
            return InteractionResult.SUCCESS;
        }

        // Any other empty-hand click squishes it, and the owner also gets the menu unless it is
        // hiding or hopping.
        squish(sp);
        if (isTame() && isOwnedBy(player) && !isBezig()) BlubMenu.open(sp, this);
        return InteractionResult.SUCCESS;
    }

    /** Knuffelen: hartjes, animatie en geluid. */
    public void squish(@Nullable ServerPlayer player) {
        // Any squish wakes it.
        setSlaapt(false);
        if (player != null) {
            // With a player, aaien adds hearts, the happy animation and the guide entry; without
            // one only the hearts appear.
            aaien(player);
        } else {
            if (level() instanceof ServerLevel sl) {
                deeltjes(sl, ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.1, getZ(), 2, 0.2, 0.1, 0.2, 0);
            }
        }
        triggerAnim("actie", "squish");
        BlubGeluid.SQUISH.speel(this);
        // Uses emotion 0 for 80 ticks.
        emotie(0, 80);
    }

    /** Doet truc {@code welke}: 0 rondvadsen aan/uit, 1 rondje, 2 dood, anders een sprong. */
    public void truc(@Nullable ServerPlayer player, int welke) {
        // Doing a trick wakes it first.
        setSlaapt(false);
        switch (welke) {
            // Trick 0 only flips the RONDVADSEN setting; it plays its sound but no animation and
            // no cheer.
            case 0 -> zet(PiepInstelling.RONDVADSEN, !aan(PiepInstelling.RONDVADSEN));
            case 1 -> triggerAnim("actie", "rondje");
            case 2 -> triggerAnim("actie", "dood");
            // Every value other than 0, 1 and 2, including negatives, means the jump.
            default -> {
                triggerAnim("actie", "sprong");
                // Adds 0.62 upward velocity, and needsSync pushes the new motion to clients.
                setDeltaMovement(getDeltaMovement().add(0, 0.62, 0));
                needsSync = true;
            }
        }
        (welke == 0 ? BlubGeluid.TRUC_ZIT : welke == 1 ? BlubGeluid.TRUC_RONDJE : welke == 2 ? BlubGeluid.TRUC_DOOD : BlubGeluid.TRUC_SPRONG).speel(this);
        // The stand-up sound comes 46 ticks after the play-dead trick; until then magZelfTruc
        // refuses self-chosen tricks.
        if (welke == 2) weerOp = level().getGameTime() + 46L;
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.truc_melding." + welke, getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        // Nearby guhs cheer 70 ticks after play-dead and 20 ticks after the turn or the jump.
        if (welke != 0) juichen(welke == 2 ? 70 : 20);
    }

    /** Laat guhs in de buurt na {@code na} ticks juichen. */
    private void juichen(int na) {
        // tick checks this deadline and fires the cheer once, then resets it to 0.
        juichOp = level().getGameTime() + na;
    }

    /**
     * -1 means "not yet scheduled"; the first tick sets a deadline 600 to 1799 ticks ahead.
     */
    private long volgendeTruc = -1L;
    @Nullable
    private GuhEntity knuffelGuh;

    /** Of hij nu uit zichzelf een truc mag doen. */
    public boolean magZelfTruc() {
        // Refuses while it is removed, asleep, hiding, hopping, riding, on a shoulder, singing,
        // playing dead, cuddling or walking a path.
        return !isRemoved() && !slaapt() && !verstopt() && !isBezig() && !isPassenger()
                && !opSchouder && liedje == 0 && weerOp == 0 && knuffelGuh == null
                && !getNavigation().isInProgress();
    }

    /** Is er rondom, op twee blokken afstand, overal plek om te staan? */
    private boolean vrijOmHeen() {
        BlockPos hier = blockPosition();
        // Checks eight points 45 degrees apart at radius 2, rounded to blocks: angle 0 gives
        // (2,0), 45 degrees gives (1,1) and 90 degrees gives (0,2).
        for (int i = 0; i < 8; i++) {
            double hoek = i * Math.PI / 4;
            if (!kanStaan(hier.offset((int) Math.round(Math.cos(hoek) * 2), 0,
                    (int) Math.round(Math.sin(hoek) * 2)))) return false;
        }
        return true;
    }

    /** De trucjes die hij nu uit zichzelf kan doen. */
    List<BlubTruc> zelfTrucKeuzes() {
        List<BlubTruc> kan = new ArrayList<>();
        for (BlubTruc t : BlubTruc.values()) {
            // Only tricks marked zelf qualify; HUPSEN also needs it not to be ordered to sit and
            // to have room all around.
            if (t.zelf && (t != BlubTruc.HUPSEN || (!isOrderedToSit() && vrijOmHeen()))) kan.add(t);
        }
        return kan;
    }

    @Nullable
    public BlubTruc zelfTruc() {
        if (!magZelfTruc()) return null;
        List<BlubTruc> kan = zelfTrucKeuzes();
        // Picks uniformly among the allowed tricks and lets the trick run itself with no player.
        BlubTruc t = kan.get(random.nextInt(kan.size()));
        t.doe(this, null);
        return t;
    }

    /**
     * -1 means "not yet scheduled"; KnuffelGoal.canUse sets the first deadline.
     */
    private long volgendeKnuffel = -1L;
    public static final int KNUFFEL_BEREIK = 8;

    /** Laat hem een guh in de buurt gaan knuffelen; false als er geen is. */
    public boolean knuffelGuh(@Nullable ServerPlayer player) {
        GuhEntity g = knuffelPartner();
        if (g == null) {
            if (player != null) player.sendOverlayMessage(
                    Component.translatable("gui.guhs.blubguh.knuffel.geen", getDisplayName()).withStyle(ChatFormatting.GRAY));
            return false;
        }
        setSlaapt(false);
        // Setting knuffelGuh is the request itself: KnuffelGoal.canUse returns true as soon as it
        // is non-null.
        knuffelGuh = g;
        return true;
    }

    /** De dichtstbijzijnde vrije getemde guh; die van dezelfde eigenaar gaan voor. */
    @Nullable
    public GuhEntity knuffelPartner() {
        // Without an owner uuid every candidate gets rank 1, so only distance decides.
        UUID eigen = Owners.uuid(this);
        // Candidates must be alive, tamed, without a running emote, not busy and not inside a
        // huisje, within 8 blocks of the bounding box.
        return level().getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(KNUFFEL_BEREIK),
                        g -> g.isAlive() && g.isTame() && g.emotes.current() == null
                                && !GuhHooks.isBezig(g) && !Huisjes.isBinnen(g)).stream()
                .min(Comparator
                        .comparingInt((GuhEntity g) -> eigen != null && eigen.equals(Owners.uuid(g)) ? 0 : 1)
                        .thenComparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /** Wonen hij en de guh in hetzelfde huisje? */
    private boolean zelfdeHuisje(GuhEntity g) {
        // Both need an owner uuid and a server level; otherwise they never count as housemates.
        if (!(level() instanceof ServerLevel sl) || Owners.uuid(this) == null || Owners.uuid(g) == null) return false;
        try {
            // Each side's huisje is looked up by owner and band; any runtime failure in the lookup
            // counts as "not the same".
            Huisje a = Huisjes.vanBewoner(sl.getServer(), Owners.uuid(this), Band.id(this));
            Huisje b = Huisjes.vanBewoner(sl.getServer(), Owners.uuid(g), Band.id(g));
            return a != null && b != null && a.pos().equals(b.pos());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Het knuffelen zelf, met hartjes tussen beiden in. */
    public void knuffelMoment(GuhEntity g) {
        // Both stop walking and face each other so the cuddle plays in place.
        getNavigation().stop();
        g.getNavigation().stop();
        g.getLookControl().setLookAt(this, 90f, 90f);
        getLookControl().setLookAt(g, 90f, 90f);
        g.emotes.start(Emote.KNUFFELEN, false, GuhEmotes.Source.SELF);
        triggerAnim("actie", "squish");
        emotie(0, 80);
        BlubGeluid.KNUFFEL_GUH.speel(this);
        if (level() instanceof ServerLevel sl) {
            // Hearts appear at the midpoint between the two, just above whichever is taller.
            double mx = (getX() + g.getX()) / 2, mz = (getZ() + g.getZ()) / 2;
            deeltjes(sl, ParticleTypes.HEART, mx, getY() + Math.max(getBbHeight(), g.getBbHeight()) + 0.2,
                    mz, 6, 0.4, 0.2, 0.4, 0);
        }
    }

    /** Loopt naar een guh toe en knuffelt hem, uit zichzelf of op verzoek. */
    class KnuffelGoal extends Goal {
        private int ticks;
        private boolean klaar;

        KnuffelGoal() {
            // Takes both movement and looking, so goals needing either wait until the cuddle ends.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // A request from knuffelGuh skips the timer, tame, busy, sleep and lullaby checks.
            if (knuffelGuh != null) return true; // op verzoek
            long nu = level().getGameTime();
            // The first call only schedules a spontaneous cuddle 600 to 2999 ticks later.
            if (volgendeKnuffel < 0) volgendeKnuffel = nu + 600 + random.nextInt(2400);
            if (nu < volgendeKnuffel || !isTame() || isBezig() || slaapt() || isPassenger() || liedje > 0) return false;

            GuhEntity g = knuffelPartner();
            if (g == null) {
                // With nobody to cuddle it tries again in 200 ticks.
                volgendeKnuffel = nu + 200;
                return false;
            }
            // Housemates get cuddled more often: 1200 to 2999 ticks until the next one, against
            // 2400 to 5999 otherwise.
            volgendeKnuffel = nu + (zelfdeHuisje(g) ? 1200 + random.nextInt(1800) : 2400 + random.nextInt(3600));
            knuffelGuh = g;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends after the cuddle, when the partner dies, after 300 ticks, or once it becomes
            // busy.
            return !klaar && knuffelGuh != null && knuffelGuh.isAlive() && ticks < 300 && !isBezig();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            ticks = 0;
            klaar = false;
        }

        @Override
        public void tick() {
            GuhEntity g = knuffelGuh;
            if (g == null) return;
            ticks++;
            getLookControl().setLookAt(g);
            // Reach is 1.3 plus half of both widths, e.g. widths 0.6 and 0.8 give 2.0, compared
            // squared as 4.0.
            double reik = 1.3 + (getBbWidth() + g.getBbWidth()) * 0.5;
            if (distanceToSqr(g) <= reik * reik) {
                knuffelMoment(g);
                klaar = true;
            } else if (ticks % 10 == 1) {
                getNavigation().moveTo(g, 1.2);
                // Na een tijdje komt de guh ook een stukje tegemoet.
                if (!g.isOrderedToSit() && ticks > 20) g.getNavigation().moveTo(BlubGuhEntity.this, 0.9);
            }
        }

        @Override
        public void stop() {
            // Clearing the target also drops any pending request, so the next run must find or
            // receive a new partner.
            knuffelGuh = null;
            getNavigation().stop();
        }
    }

    /** Zingt een slaapliedje; guhs in de buurt gapen en vallen aan het eind in slaap. */
    public void slaapliedje(@Nullable ServerPlayer player) {
        // A lullaby already playing is not restarted.
        if (liedje > 0) return;
        liedje = LIEDJE_TICKS;
        BlubGeluid.LIEDJE.speel(this);
        // Without a player there is nobody to send the completion message to.
        if (player == null) return;
        liedjeVoor = player;
        player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.liedje", getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Begint verstoppertje met de speler; false als er geen plek is. */
    public boolean verstoppertje(ServerPlayer player) {
        BlockPos plek = verstopPlek(player);
        // No reachable spot means no game; the player is told why.
        if (plek == null) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.verstop.geen_plek", getDisplayName())
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        setSlaapt(false);
        zet(PiepInstelling.RONDVADSEN, true);
        verstopPlek = plek;
        // The game lasts VERSTOP_TICKS, 1200 ticks, unless the player finds it first.
        verstopTot = level().getGameTime() + VERSTOP_TICKS;
        entityData.set(DATA_VERSTOPT, true);
        // Runs at speed 1.6 to the block centre; VerstopGoal re-issues the path if navigation ends
        // early.
        getNavigation().moveTo(plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, 1.6);
        BlubGeluid.VERSTOPPEN.speel(this);
        player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.verstop.start", getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /** Een plekje in de nabijheid, liefst uit het zicht van de speler. */
    @Nullable
    private BlockPos verstopPlek(ServerPlayer player) {
        BlockPos beste = null;
        for (int i = 0; i < 60; i++) {
            // Samples 60 random columns within 12 blocks on each axis around its own block.
            BlockPos kolom = blockPosition().offset(random.nextInt(25) - 12, 0, random.nextInt(25) - 12);
            BlockPos p = null;
            // Scans from 3 above to 3 below, so the first standable block is the highest in that
            // column.
            for (int dy = 3; dy >= -3; dy--) { // de hoogste staan-plek in die kolom
                if (kanStaan(kolom.above(dy))) {
                    p = kolom.above(dy);
                    break;
                }
            }
            // Spots closer than 4 blocks to the player (squared distance 16) are skipped.
            if (p == null || p.distSqr(player.blockPosition()) < 16) continue; // niet vlak bij de speler
            if (getNavigation().createPath(p, 0) == null) continue;
            // Each reachable spot replaces the previous one, so without a hidden spot the last
            // reachable one found is used.
            beste = p; // een geldige plek in elk geval
            // Achter iets: alleen als de lijn van het oog naar die plek door een blok gaat.
            Vec3 oog = player.getEyePosition();
            HitResult hit = level().clip(new ClipContext(oog, Vec3.atCenterOf(p),
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            // A spot counts as hidden when the visual ray from the player's eye to its centre hits
            // a block; the first such spot is returned at once.
            if (hit.getType() == HitResult.Type.BLOCK) return p;
        }
        // Niets gevonden? Dan de dichtstbijzijnde geschikte plek.
        if (beste == null) beste = naasteVerstopPlek(player);
        return beste;
    }

    /** De dichtstbijzijnde geschikte plek, ring voor ring naar buiten. */
    @Nullable
    private BlockPos naasteVerstopPlek(ServerPlayer player) {
        BlockPos midden = blockPosition();
        // Searches outward ring by ring up to VERSTOP_BEREIK, so the first hit is among the
        // nearest in block distance; null when nothing within 12 works.
        for (int r = 1; r <= VERSTOP_BEREIK; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only the square ring at Chebyshev distance r; for r = 1 that is the 8
                    // cells around the centre.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // alleen ring op afstand r
                    for (int dy = 3; dy >= -3; dy--) {
                        BlockPos p = midden.offset(dx, dy, dz);
                        if (kanStaan(p) && p.distSqr(player.blockPosition()) >= 16
                                && getNavigation().createPath(p, 0) != null) return p;
                    }
                }
            }
        }
        return null;
    }

    /** Twee blokken vrije ruimte op een stevige vloer, zonder vloeistof. */
    private boolean kanStaan(BlockPos p) {
        // Needs empty collision at feet and head height, a floor whose top face is sturdy, and no
        // fluid at the feet.
        return level().getBlockState(p).getCollisionShape(level(), p).isEmpty()
                && level().getBlockState(p.above()).getCollisionShape(level(), p.above()).isEmpty()
                && level().getBlockState(p.below()).isFaceSturdy(level(), p.below(), Direction.UP)
                && level().getFluidState(p).isEmpty();
    }

    private void gevonden(ServerPlayer player) {
        // Clears all hiding state at once, so the tick timeout and VerstopGoal both stop.
        entityData.set(DATA_VERSTOPT, false);
        verstopTot = 0;
        verstopPlek = null;
        zet(PiepInstelling.RONDVADSEN, true);
        triggerAnim("actie", "sprong");
        emotie(0, 100);
        BlubGeluid.GEVONDEN.speel(this);
        if (level() instanceof ServerLevel sl) {
            // 24 hearts spread widely mark the find.
            deeltjes(sl, ParticleTypes.HEART, getX(), getY() + 1.6, getZ(), 24, 1.6, 0.6, 1.6, 0);
        }
        player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.verstop.gevonden", getDisplayName())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Begint een reeks hupsjes in een kring. */
    public void hupsen(@Nullable ServerPlayer player) {
        setSlaapt(false);
        // The OR keeps an earlier true value, so starting again mid-run still restores sitting
        // afterwards.
        hupsZat = hupsZat || (isTame() && isOrderedToSit());
        if (isTame()) zet(PiepInstelling.RONDVADSEN, true);
        // A run is 6 to 10 hops.
        hupsenOver = 6 + random.nextInt(5);
        hupsenGedaan = 0;
        hupsWacht = 0;
        if (player != null) {
            player.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.hupsen.start", getDisplayName())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    // --- de levende kluwen zelf ---

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        long nu = sl.getGameTime();

        // Emotie verlopen? Terug naar neutraal.
        if (emotie() != 0 && nu >= emotieTot) entityData.set(DATA_EMOTIE, 0);

        // Slaapgeluid en deeltjes als hij slaapt
        if (slaapt()) {
            if (sl.getGameTime() >= volgendSlaapGeluid) {
                // The sleep sound repeats every 70 to 100 ticks.
                volgendSlaapGeluid = sl.getGameTime() + 70 + random.nextInt(31);
                BlubGeluid.SLAPEN.speel(this);
                // With a count of 0 the client spawns one particle and uses the offsets, scaled by
                // the speed, as its motion, so the ZZZ drifts sideways by 0 to 2.
                deeltjes(sl, BouwWolk2Slice.ZZZ.get(), getX(), getY() + getBbHeight() + 0.2, getZ(), 0, random.nextInt(3), 0.02, 0.0, 1.0);
            }
            // A puff of smoke every 120 ticks, offset so it does not coincide with other tick
            // multiples.
            if (tickCount % 120 == 60) {
                deeltjes(sl, ParticleTypes.WHITE_SMOKE, getX() + 0.3, getY() + getBbHeight() + 0.5, getZ(), 4, 0.12, 0.05, 0.12, 0);
            }
        }

        // Slaapliedje: noten, gapende guhs, en aan het eind slapen ze
        if (liedje > 0) {
            liedje--;
            // After the decrement a note appears every 15 ticks of the countdown.
            if (liedje % 15 == 0) {
                deeltjes(sl, ParticleTypes.NOTE, getX(), getY() + getBbHeight() + 0.3, getZ(), 0, random.nextFloat(), 0, 0, 1.0);
            }
            // Starting from 480 this fires at 450, 350, 250, 150 and 50 remaining; each guh within
            // 10 blocks then yawns with a one-in-three chance.
            if (liedje % 100 == 50) {
                for (GuhEntity guh : sl.getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(10))) {
                    if (random.nextInt(3) == 0) guh.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF);
                }
            }
            // Fires once when the countdown reaches 0.
            if (liedje == 0) {
                int slapers = 0;
                for (GuhEntity guh : sl.getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(10))) {
                    // Overdag slaapt maar de helft; de rest gaapt.
                    if (guh.emotes.start(sl.isDarkOutside() || random.nextBoolean() ? Emote.SLAPEN : Emote.GAPEN, false, GuhEmotes.Source.SELF))
                        slapers++;
                }
                if (liedjeVoor != null) {
                    liedjeVoor.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.liedje.klaar", slapers)
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                // Cleared so a later lullaby without a player sends no stale message.
                liedjeVoor = null;
            }
        }
        // 0 means no cheer pending; the deadline fires once and resets.
        if (juichOp > 0 && nu >= juichOp) {
            juichOp = 0;
            for (GuhEntity guh : sl.getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(8))) {
                guh.emotes.start(Emote.HARTJES, false, GuhEmotes.Source.SELF);
                deeltjes(sl, ParticleTypes.HAPPY_VILLAGER, guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 4, 0.3, 0.2, 0.3, 0);
            }
        }

        // Verstoppertje voorbij zonder dat hij gevonden is
        if (verstopt() && nu >= verstopTot) {
            entityData.set(DATA_VERSTOPT, false);
            verstopPlek = null;
            BlubGeluid.GEVONDEN.speel(this, 0.85f);
            triggerAnim("actie", "sprong");
            if (getOwner() instanceof ServerPlayer owner) {
                owner.sendOverlayMessage(Component.translatable("gui.guhs.blubguh.verstop.op", getDisplayName())
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }

        // Belletjes; onder water krijgt een nabije eigenaar waterademhaling
        if (nu >= volgendeBel) {
            // Under water the bubbles repeat every 60 ticks, on land every 300 to 699.
            volgendeBel = nu + (isInWater() ? 60 : 300 + random.nextInt(400));
            if (isInWater()) {
                deeltjes(sl, ParticleTypes.BUBBLE, getX(), getY() + 0.3, getZ(), 8, 0.25, 0.2, 0.25, 0.05);
                // A tamed blub gives water breathing for 200 ticks to its owner when the owner is
                // under water within 6 blocks (squared distance 36).
                if (isTame() && getOwner() instanceof ServerPlayer owner && owner.isUnderWater()
                        && owner.distanceToSqr(this) < 36) {
                    owner.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 200, 0, true, true, true));
                }
            } else if (!slaapt()) {
                Vec3 voor = Vec3.directionFromRotation(0, getYRot()).scale(0.5);
                deeltjes(sl, ParticleTypes.BUBBLE_POP, getX() + voor.x, getY() + getBbHeight() * 0.5, getZ() + voor.z, 6, 0.15, 0.15, 0.15, 0.02);
                BlubGeluid.BELLEN.speel(this);
            }
        }

        // In de regen springt hij in de plassen
        if (nu >= volgendePlas && onGround() && !slaapt()
                && WeerZones.regentOp(sl, blockPosition().above())) {
            // Puddle jumps repeat every 40 to 99 ticks with a small 0.42 hop.
            volgendePlas = nu + 40 + random.nextInt(60);
            setDeltaMovement(getDeltaMovement().add(0, 0.42, 0));
            needsSync = true;
            deeltjes(sl, ParticleTypes.SPLASH, getX(), getY() + 0.05, getZ(), 14, 0.3, 0.05, 0.3, 0.1);
            BlubGeluid.PLAS.speel(this);
            // One jump in three ends with shaking off water.
            if (random.nextInt(3) == 0) {
                triggerAnim("actie", "uitschudden");
                BlubGeluid.UITSCHUDDEN.speel(this);
                deeltjes(sl, ParticleTypes.FALLING_WATER, getX(), getY() + getBbHeight() * 0.7, getZ(), 10, 0.3, 0.2, 0.3, 0);
            }
        }

        // Zo nu en dan een hartje boven guhs in de buurt
        if (nu >= volgendeBlij) {
            // Every 200 to 399 ticks each guh within 5 blocks has a one-in-three chance of a
            // heart.
            volgendeBlij = nu + 200 + random.nextInt(200);
            for (GuhEntity guh : sl.getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(5))) {
                if (random.nextInt(3) == 0) {
                    deeltjes(sl, ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 1, 0.2, 0.1, 0.2, 0);
                }
            }
        }

        // Nieuwsgierig naar losse items en vreemde spelers in de buurt
        if (nu >= volgendeKrul && emotie() == 0 && !slaapt()) {
            // Checked every 80 to 199 ticks and only while neutral and awake; a loose item or a
            // non-owner, non-spectator player within 4 blocks gives a 50 percent chance of
            // curiosity.
            volgendeKrul = nu + 80 + random.nextInt(120);
            boolean nieuw = !sl.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(4)).isEmpty()
                    || !sl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(4),
                    p -> !isOwnedBy(p) && !p.isSpectator()).isEmpty();
            if (nieuw && random.nextInt(2) == 0) {
                emotie(2, 60);
                BlubGeluid.NIEUWSGIERIG.speel(this);
            }
        }

        // Af en toe uit zichzelf een truc
        if (volgendeTruc < 0) {
            volgendeTruc = nu + 600 + random.nextInt(1200);
        } else if (nu >= volgendeTruc) {
            volgendeTruc = nu + 600 + random.nextInt(1200);
            zelfTruc();
        }

        // Een blub met titel glinstert
        if (titel() != null && nu >= volgendeGlinster) {
            volgendeGlinster = nu + 30 + random.nextInt(30);
            deeltjes(sl, ParticleTypes.END_ROD, getX(), getY() + getBbHeight() * 0.8, getZ(), 1, 0.25, 0.2, 0.25, 0.005);
            if (random.nextInt(3) == 0) BlubGeluid.GLINSTER.speel(this);
        }

        // Weer op na de dood-truc
        if (weerOp > 0 && nu >= weerOp) {
            // Resetting to 0 also lets magZelfTruc allow tricks again.
            weerOp = 0;
            BlubGeluid.TRUC_OP.speel(this);
        }
        // Verstopt? Dan piept hij af en toe.
        if (verstopt() && tickCount % 120 == 60) BlubGeluid.VERSTOPT_PIEP.speel(this);
        // Landingsgeluid na een tijdje in de lucht
        if (onGround()) {
            if (inDeLucht > 6) BlubGeluid.LANDEN.speel(this);
            inDeLucht = 0;
        } else if (!isInWater() && !isPassenger()) {
            inDeLucht++;
        }
    }

    // --- slapen: 's nachts bij een guh of een guhnestje ---

    class SlaapGoal extends Goal {
        @Nullable
        private Vec3 doel;
        private long volgende;
        private int ticks;

        SlaapGoal() {
            // Holding MOVE, JUMP and LOOK keeps other movement goals off while it walks to bed and
            // sleeps.
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            long nu = level().getGameTime();
            // The 100-tick retry delay is set only after the darkness and busy checks pass, so
            // those are re-checked every tick.
            if (nu < volgende || !level().isDarkOutside() || isBezig() || isPassenger() || isInWater()) return false;
            volgende = nu + 100;
            // Volgt hij een eigenaar die ver weg is, dan gaat hij niet slapen.
            if (isTame() && aan(PiepInstelling.VOLGEN) && getOwner() != null
                    && getOwner().distanceToSqr(BlubGuhEntity.this) > 64) return false;
            doel = slaapPlek();
            return true;
        }

        @Nullable
        private Vec3 slaapPlek() {
            // The nearest guh within 10 blocks wins; it lies down just beside that guh's position.
            GuhEntity guh = level().getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(10)).stream()
                    .min(Comparator.comparingDouble(BlubGuhEntity.this::distanceToSqr)).orElse(null);
            if (guh != null) return guh.position().add(0.6, 0, 0.3); // naast de dichtstbijzijnde guh
            BlockPos hier = blockPosition();
            // Without a guh it takes the first nest block found in a 17 by 5 by 17 box in
            // iteration order, not necessarily the nearest; null means sleep on the spot.
            for (BlockPos p : BlockPos.betweenClosed(hier.offset(-8, -2, -8), hier.offset(8, 2, 8))) {
                if (level().getBlockState(p).is(VadswoudFeature.GUHNESTJE.get())) return Vec3.atBottomCenterOf(p);
            }
            return null;
        }

        @Override
        public boolean canContinueToUse() {
            // Dawn, becoming busy or riding ends the goal, and stop wakes it.
            return level().isDarkOutside() && !isBezig() && !isPassenger();
        }

        @Override
        public void start() {
            ticks = 0;
            // Walks first when the target is farther than about 1.2 blocks (squared 1.5);
            // otherwise it falls asleep immediately.
            if (doel != null && distanceToSqr(doel) > 1.5) {
                getNavigation().moveTo(doel.x, doel.y, doel.z, 1.0);
            } else {
                setSlaapt(true);
            }
        }

        @Override
        public void tick() {
            ticks++;
            if (!slaapt()) {
                // Falls asleep on arrival, after 300 ticks, or when navigation gives up, so an
                // unreachable target still ends in sleep.
                if (doel == null || distanceToSqr(doel) < 1.5 || ticks > 300
                        || getNavigation().isDone()) {
                    getNavigation().stop();
                    setSlaapt(true);
                }
            } else {
                // Keeps navigation stopped while asleep so nothing moves it.
                getNavigation().stop();
            }
        }

        @Override
        public void stop() {
            // Waking through setSlaapt plays the wake sound when it was asleep.
            setSlaapt(false);
            doel = null;
        }
    }

    /** Rent naar een guh, tikt hem en rent weer weg. */
    class TikkertjeGoal extends Goal {
        @Nullable
        private GuhEntity guh;
        private long volgende;
        private int ticks;
        private boolean getikt;

        TikkertjeGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            long nu = level().getGameTime();
            // Even a failed attempt below pushes the next try 200 to 599 ticks ahead.
            if (nu < volgende || isBezig() || slaapt() || isOrderedToSit() || isPassenger()) return false;
            volgende = nu + 200 + random.nextInt(400);
            // Any guh within 8 blocks may be chosen, not the nearest, and the goal starts only on
            // a 50 percent roll.
            guh = level().getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(8)).stream().findAny().orElse(null);
            return guh != null && random.nextInt(2) == 0;
        }

        @Override
        public boolean canContinueToUse() {
            // Ends after 200 ticks; tick sets ticks to 999 to end it early once the run-away path
            // is done.
            return guh != null && guh.isAlive() && ticks < 200 && !isBezig() && !slaapt();
        }

        @Override
        public void start() {
            ticks = 0;
            getikt = false;
            getNavigation().moveTo(guh, 1.35);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ticks++;
            if (guh == null) return;
            if (!getikt) {
                // A squared distance under 2, about 1.4 blocks, counts as a tag.
                if (distanceToSqr(guh) < 2.0) {
                    getikt = true;
                    BlubGeluid.TIKKERTJE.speel(BlubGuhEntity.this);
                    if (level() instanceof ServerLevel sl) {
                        deeltjes(sl, ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 2, 0.2, 0.1, 0.2, 0);
                    }
                    // Zes blokken van de guh vandaan rennen
                    Vec3 weg = position().subtract(guh.position()).normalize().scale(6).add(position());
                    getNavigation().moveTo(weg.x, weg.y, weg.z, 1.45);
                } else if (ticks % 10 == 0) {
                    getNavigation().moveTo(guh, 1.35);
                }
            } else if (getNavigation().isDone()) {
                // 999 exceeds the 200-tick limit, so canContinueToUse ends the goal.
                ticks = 999; // klaar
            }
        }

        @Override
        public void stop() {
            guh = null;
        }
    }

    /** Loopt naar een guh en deelt een kaasje met hem. */
    class DeelGoal extends Goal {
        @Nullable
        private GuhEntity guh;
        private long volgende;
        private int ticks;

        DeelGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            long nu = level().getGameTime();
            // Sharing is tried every 600 to 1799 ticks with any guh within 8 blocks.
            if (nu < volgende || isBezig() || slaapt() || isOrderedToSit() || isPassenger()) return false;
            volgende = nu + 600 + random.nextInt(1200);
            guh = level().getEntitiesOfClass(GuhEntity.class, getBoundingBox().inflate(8)).stream().findAny().orElse(null);
            return guh != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Runs at most 160 ticks; a successful share sets ticks to 999 to end it.
            return guh != null && guh.isAlive() && ticks < 160;
        }

        @Override
        public void start() {
            ticks = 0;
            getNavigation().moveTo(guh, 1.0);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            ticks++;
            getLookControl().setLookAt(guh);
            // Within a squared distance of 2.2 it shares once: eating effect, smacking emote on
            // the guh and a heart above each.
            if (distanceToSqr(guh) < 2.2) {
                deelEffect();
                guh.emotes.start(Emote.SMAKKEN, false, GuhEmotes.Source.SELF);
                if (level() instanceof ServerLevel sl) {
                    deeltjes(sl, ParticleTypes.HEART, guh.getX(), guh.getY() + guh.getBbHeight() + 0.2, guh.getZ(), 1, 0.1, 0.1, 0.1, 0);
                    deeltjes(sl, ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2, getZ(), 1, 0.1, 0.1, 0.1, 0);
                }
                ticks = 999;
            } else if (ticks % 15 == 0) {
                getNavigation().moveTo(guh, 1.0);
            }
        }

        @Override
        public void stop() {
            guh = null;
        }
    }

    /** Loopt tijdens verstoppertje naar de verstopplek en blijft daar. */
    class VerstopGoal extends Goal {
        VerstopGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            // Without its own canContinueToUse the goal keeps running only while canUse holds, so
            // it stops the moment hiding ends.
            return verstopt();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // Nog niet op zijn plek: opnieuw erheen zodra de navigatie klaar is.
            if (verstopPlek != null && distanceToSqr(Vec3.atBottomCenterOf(verstopPlek)) > 1.2) {
                // A new path is issued only when the previous one has finished, so navigation is
                // not restarted every tick.
                if (getNavigation().isDone()) {
                    getNavigation().moveTo(verstopPlek.getX() + 0.5, verstopPlek.getY(), verstopPlek.getZ() + 0.5, 1.6);
                }
            } else {
                getNavigation().stop();
            }
        }
    }

    /** Hupst in een kring rond de eigenaar (of rond zichzelf), elke hups iets sneller. */
    class HupsGoal extends Goal {
        HupsGoal() {
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return hupsenOver > 0;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            // hupsWacht counts down between hops before anything else happens.
            if (hupsWacht > 0) {
                hupsWacht--;
                return;
            }
            // Hops start only from the ground, so each hop lands before the next.
            if (!onGround()) return;
            var owner = getOwner();
            // Circles the owner when within 10 blocks (squared 100), otherwise its own current
            // position.
            Vec3 midden = owner != null && owner.distanceToSqr(BlubGuhEntity.this) < 100
                    ? owner.position() : position();
            // Advances 0.7 radians, about 40 degrees, along a circle of radius 2.2 around the
            // centre.
            double hoek = Math.atan2(getZ() - midden.z, getX() - midden.x) + 0.7; // een stukje verder op de kring
            Vec3 doel = midden.add(Math.cos(hoek) * 2.2, 0, Math.sin(hoek) * 2.2);
            Vec3 stap = doel.subtract(position()).multiply(1, 0, 1);
            // Speed grows by 0.02 per hop done: 0.18 for the first hop, 0.28 for the sixth.
            double snel = 0.18 + hupsenGedaan * 0.02;
            // A near-zero step is not normalized, so it just hops straight up.
            stap = stap.lengthSqr() > 1.0E-4 ? stap.normalize().scale(snel) : Vec3.ZERO;
            setDeltaMovement(stap.x, 0.42, stap.z);
            // Converts the step direction to the entity's yaw, which is offset by 90 degrees from
            // the atan2 angle.
            setYRot((float) (Mth.atan2(stap.z, stap.x) * (180 / Math.PI)) - 90);
            yBodyRot = getYRot();
            needsSync = true;
            BlubGeluid.HUPSEN.speel(BlubGuhEntity.this, 1.0f + hupsenGedaan * 0.06f); // elke hups iets hoger
            hupsenGedaan++;
            hupsenOver--;
            // The pause shrinks with each hop: 11 ticks after the first, down to the floor of 4
            // from the eighth on.
            hupsWacht = Math.max(4, 12 - hupsenGedaan);
            if (hupsenOver == 0) {
                // Switches RONDVADSEN back off only when the run started while it was sitting.
                if (hupsZat) {
                    hupsZat = false;
                    zet(PiepInstelling.RONDVADSEN, false);
                }
                // Compared before the update, so only a strictly longer run counts as a record and
                // gets 8 hearts instead of 3.
                boolean record = hupsenGedaan > hupsRecord;
                hupsRecord = Math.max(hupsRecord, hupsenGedaan);
                if (owner instanceof ServerPlayer sp) {
                    sp.sendOverlayMessage(Component.translatable(
                            record ? "gui.guhs.blubguh.hupsen.record" : "gui.guhs.blubguh.hupsen.klaar",
                            getDisplayName(), hupsenGedaan, hupsRecord).withStyle(ChatFormatting.LIGHT_PURPLE));
                }
                if (level() instanceof ServerLevel sl) {
                    deeltjes(sl, ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2, getZ(), record ? 8 : 3, 0.4, 0.2, 0.4, 0);
                }
            }
        }
    }

    // --- animaties ---

    static final RawAnimation SLAAP = RawAnimation.begin().thenLoop("slaap");

    @Override
    protected RawAnimation beweging(AnimationTest<Landdiertje> state) {
        // Sleeping takes priority over every other movement animation.
        if (slaapt()) return SLAAP;
        // While hiding and standing still it uses the sitting animation.
        if (verstopt() && !state.isMoving()) return ZIT;
        return super.beweging(state);
    }

    @Override
    protected void extraActies(AnimationController<Landdiertje> actie) {
        // Registers each name as a one-shot animation on the action controller, so
        // triggerAnim("actie", name) can play it.
        for (String a : List.of("squish", "rondje", "dood", "sprong", "uitschudden")) {
            actie.triggerableAnim(a, RawAnimation.begin().thenPlay(a));
        }
    }

    // --- geluiden ---

    @Override
    protected SoundEvent getAmbientSound() {
        // Ambient sounds are muted while hiding or sleeping.
        return verstopt() || slaapt() ? null : geluid();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return BlubGeluid.SCHRIK.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return BlubGeluid.WEG.get();
    }

    // --- alleen voor wie hem kan zien ---

    /** Zien en horen alle spelers hem (getemd of in de droom), of alleen spelers met de snoes? */
    public boolean voorIedereen() {
        // Tamed blubs, and all blubs in the dream, are seen and heard by everyone.
        return isTame() || BlubSnoes.inDroom(level());
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Een wilde blub is alleen te horen voor spelers met de snoes.
        if (isSilent() || !(level() instanceof ServerLevel sl) || voorIedereen()) {
            super.playSound(sound, volume, pitch);
            return;
        }
        Holder<SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        // Range is 16 blocks, growing with volume above 1: volume 2 reaches 32.
        double bereik = Math.max(16, 16 * volume);
        // One shared seed makes every listener hear the same sound variant.
        long seed = sl.getRandom().nextLong();
        for (ServerPlayer p : sl.players()) {
            // Only players with the snoes within range get the packet.
            if (!BlubSnoes.heeft(p) || p.distanceToSqr(this) >= bereik * bereik) continue;
            p.connection.send(new ClientboundSoundPacket(
                    holder, getSoundSource(), getX(), getY(), getZ(), volume, pitch, seed));
        }
    }

    /** Deeltjes voor iedereen, of alleen voor spelers met de snoes. */
    <T extends ParticleOptions> void deeltjes(ServerLevel sl, T soort, double x, double y, double z,
                                          int n, double dx, double dy, double dz, double snelheid) {
        // Visible blubs broadcast normally; otherwise each player with the snoes gets the
        // particles separately.
        if (voorIedereen()) {
            sl.sendParticles(soort, x, y, z, n, dx, dy, dz, snelheid);
            return;
        }
        for (ServerPlayer p : sl.players()) {
            if (BlubSnoes.heeft(p)) sl.sendParticles(p, soort, false, false, x, y, z, n, dx, dy, dz, snelheid);
        }
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        BlubGeluid.HUPPELEN.speel(this);
    }

    @Override
    protected void eetEffect(ItemStack stack) {
        // The crumb particles copy the eaten item, and an empty stack gives none.
        triggerAnim("actie", "eet");
        BlubGeluid.ETEN.speel(this);
        if (level() instanceof ServerLevel sl && !stack.isEmpty()) {
            deeltjes(sl, new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1).getItem()),
                    getX(), getY() + getBbHeight() * 0.6, getZ(), 6, 0.12, 0.05, 0.12, 0.03);
        }
    }

    /** Eet-effect met een kaasje, bij het delen. */
    private void deelEffect() {
        // Sharing shows cheese crumbs whatever it was fed, with the sharing sound instead of the
        // eating sound.
        triggerAnim("actie", "eet");
        BlubGeluid.DELEN.speel(this);
        if (level() instanceof ServerLevel sl) {
            deeltjes(sl, new ItemParticleOption(ParticleTypes.ITEM, ModItems.KAAS_KNABBELS.get()),
                    getX(), getY() + getBbHeight() * 0.6, getZ(), 6, 0.12, 0.05, 0.12, 0.03);
        }
    }

    @Override
    public void aaien(ServerPlayer player) {
        // Assumes a server level; squish with a player runs only from server-side paths.
        ServerLevel level = (ServerLevel) level();
        // Two hearts above the head, visible by the same rules as other particles.
        deeltjes(level, ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.1, getZ(), 2, 0.2, 0.1, 0.2, 0.0);
        // The happy animation is skipped while hiding or hopping.
        if (!isBezig()) triggerAnim("actie", "blij");
        BlubGeluid.BLIJ.speel(this);
        GidsFeature.grant(player, "diertjes/landdiertjes_geaaid");
    }

    @Override
    public void temmen(ServerPlayer player) {
        super.temmen(player);
        BlubGeluid.GETEMD.speel(this);
        // Taming also records this blub in the player's BlubMeterkaart.
        BlubMeterkaart.vul(player, this);
    }

    /** Aan- of uitkleden; aankleden gaat met geluid en een emotie. */
    public void kleed(BlubKleding.Plek plek, @Nullable BlubKleding.Stuk stuk) {
        kleedAan(plek, stuk);
        // Only putting on plays the bow sound and a short emotion; taking off is silent.
        if (stuk != null) {
            BlubGeluid.STRIKJE.speel(this);
            emotie(0, 60);
        }
    }

    // --- opslaan ---

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Meter", meter());
        tag.putString("BlubSoort", blubSoort().id());
        tag.putInt("Tint", tint());
        // Size is stored as the float here, while knuffelData stores the percentage.
        tag.putFloat("Grootte", grootte());
        // Clothing is stored as a compound with one string per plek rather than the packed string.
        CompoundTag kleren = new CompoundTag();
        kleding().forEach(kleren::putString);
        tag.store("Kleding", CompoundTag.CODEC, kleren);
        tag.putBoolean("VanSchouder", vanSchouder);
        tag.putInt("HupsRecord", hupsRecord);
        // HupsZat is written only while hops remain, since that is when sitting still needs
        // restoring.
        if (hupsZat && hupsenOver > 0) tag.putBoolean("HupsZat", true);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // Traits are applied only when a soort id was saved; otherwise the defaults stay and
        // getrokken stays false, so finalizeSpawn may still draw values.
        if (tag.getString("BlubSoort").isPresent()) {
            zetWaarden(new BlubTrekking.Waarden(tag.getIntOr("Meter", 35),
                    BlubTrekking.Soort.van(tag.getStringOr("BlubSoort", "")),
                    tag.getIntOr("Tint", 0),
                    tag.getFloatOr("Grootte", 1f)));
        }
        CompoundTag kleren = tag.read("Kleding", CompoundTag.CODEC).orElseGet(CompoundTag::new);
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : kleren.keySet()) {
            // Pieces whose id BlubKleding.stuk does not recognize are dropped on load.
            if (BlubKleding.stuk(kleren.getStringOr(k, "")) != null) m.put(k, kleren.getStringOr(k, ""));
        }
        zetKleding(m);
        vanSchouder = tag.getBooleanOr("VanSchouder", false);
        hupsRecord = tag.getIntOr("HupsRecord", 0);
        // Hop progress itself is not saved, so it is put back to sitting instead of finishing the
        // run.
        if (tag.getBooleanOr("HupsZat", false)) {
            // Opgeslagen midden in het hupsen terwijl hij zat: weer laten zitten.
            setOrderedToSit(true);
            setInSittingPose(true);
        }
    }
}
