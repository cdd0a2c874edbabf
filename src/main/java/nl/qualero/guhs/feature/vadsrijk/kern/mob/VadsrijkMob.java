/*
 * Gives the realm's monsters their own synced VADS pool in place of vanilla health, along with a
 * level, an element, an elite flag, affixes and a "plof" counter, all synced to clients. stelIn
 * works out the maximum VADS from the subclass's basisVads, the MobBalans level factor, the elite
 * multiplier and levenExtra. It runs when called from outside, from readAdditionalSaveData, or on
 * the first server tick if it has not run yet. Damage enters through krijgSchade, which records
 * what each player and each class contributed. At zero VADS, verslagen rewards nearby
 * contributors, fires Haken.VERSLAGEN and starts the plof animation, which tick() plays until the
 * entity discards itself.
 */
package nl.qualero.guhs.feature.vadsrijk.kern.mob;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.LevelKloof;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.BaasStats;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;

/**
 * Basis voor alle Vadsrijk-mobs.
 */
public abstract class VadsrijkMob extends Monster {
    /**
     * Current and maximum VADS are synced floats, so clients can draw the bar; callers compute in
     * double and cast down when writing.
     */
    private static final EntityDataAccessor<Float> VADS = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> MAX_VADS = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.FLOAT);
    /**
     * The element is stored by ordinal, so reordering Element changes what synced and saved values
     * mean.
     */
    private static final EntityDataAccessor<Integer> LEVEL = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ELEMENT = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.INT);
    /**
     * Only read and written through ontvadst and zetOntvadst and the save data; defaults to true.
     */
    private static final EntityDataAccessor<Boolean> ONTVADST = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.BOOLEAN);
    /** Plof-tel: -1 levend, anders ticks sinds de mob verslagen is. */
    private static final EntityDataAccessor<Integer> PLOF = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.INT);
    /** Elite-status: sterker, meer XP en betere loot. */
    private static final EntityDataAccessor<Boolean> ELITE = SynchedEntityData.defineId(VadsrijkMob.class, EntityDataSerializers.BOOLEAN);

    /**
     * Live affix set, replaced in place by stelIn and handed out by reference from affixen().
     */
    protected final Set<Affix> affixen = EnumSet.noneOf(Affix.class);
    /**
     * Server-side copy of the ELITE flag; damage, XP and loot read this field, while plaatje reads
     * the synced value.
     */
    protected boolean elite;
    /** Hoeveel schade elke speler deed. */
    protected final Map<UUID, Double> bijdrage = new HashMap<>();
    /** Per speler: hoeveel schade per klasse. */
    protected final Map<UUID, Map<String, Double>> klasseBijdrage = new HashMap<>();

    /** Spawner-id van deze mob, anders leeg. */
    public String spawner = "";
    /**
     * False until stelIn has run; tick uses it to run stelIn once, so a mob never set up still
     * gets VADS for its level.
     */
    private boolean ingesteld;

    protected VadsrijkMob(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 0; // Vadsrijk-mobs geven geen vanilla-XP
    }

    /**
     * These are vanilla attributes; the real damage pool is VADS. SNEL scales whatever base
     * movement speed the concrete type has registered as its default.
     */
    public static AttributeSupplier.Builder basisAttributen() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.26)
                .add(Attributes.FOLLOW_RANGE, 20.0)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.2);
    }

    // ---- per-mob balans ----

    /** Basis-VADS op dit level (zonder leven-factor). */
    protected abstract double basisVads(int level);
    /** Basis-schade (per hit) op dit level. */
    protected abstract double basisSchade(int level);
    /** Basis-XP per kill. */
    public abstract int xp();

    /** Naam van de loot-tabel, of null. */
    public abstract @Nullable String lootTabel();

    /** Natuurlijk element van deze soort. */
    public Element standaardElement() {
        // Used when stelIn gets a null element and when a save has no vr_element.
        return Element.WATER;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // Placeholder values (20 VADS, level 1) that last until stelIn runs; PLOF -1 means alive.
        super.defineSynchedData(b);
        b.define(VADS, 20f);
        b.define(MAX_VADS, 20f);
        b.define(LEVEL, 1);
        b.define(ELEMENT, Element.WATER.ordinal());
        b.define(ONTVADST, true);
        b.define(PLOF, -1);
        b.define(ELITE, false);
    }

    @Override
    protected void registerGoals() {
        // Lower priority numbers win. Floating comes first, then melee, then wandering and looking
        // around. For targets, retaliation goes before the nearest visible player.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- balans toepassen ----

    /** Zet level (+ optionele element-override, elite-status en affixen) en rekent VADS uit. */
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
        // The stored level is clamped to at least 1.
        entityData.set(LEVEL, Math.max(1, level));
        entityData.set(ELEMENT, (element == null ? standaardElement() : element).ordinal());
        this.elite = elite;
        entityData.set(ELITE, elite);
        this.affixen.clear();
        this.affixen.addAll(affixen);
        // For example, vadsOp 40 on an elite with levenExtra 1.2 gives 40 * 2.5 * 1.2 = 120.
        // Current VADS is set to that full value, so every call to stelIn refills the mob.
        double max = vadsOp(level) * (elite ? 2.5 : 1.0) * levenExtra;
        entityData.set(MAX_VADS, (float) max);
        entityData.set(VADS, (float) max);
        if (affixen.contains(Affix.SNEL) && getAttribute(Attributes.MOVEMENT_SPEED) != null) {
            // SNEL sets the base speed 40% above the type's default, e.g. 0.26 becomes 0.364.
            @SuppressWarnings("unchecked")
            double basis = DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) getType()).getBaseValue(Attributes.MOVEMENT_SPEED);
            // Scaling the type's default rather than the current value keeps repeated stelIn calls
            // from stacking the 1.4.
            getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(basis * 1.4);
        }
        ingesteld = true;
        naamplaatje();
    }

    /** VADS op dit level, inclusief leven-factor. */
    public double vadsOp(int level) {
        // Combines the subclass's base curve with levenFactor; levenExtra and elite are applied
        // only in stelIn.
        return basisVads(level) * levenFactor(level);
    }

    /** VADS-multiplier per level; zonder loot-tabel geldt de baas-curve. */
    protected double levenFactor(int level) {
        // Mobs with a loot table use MobBalans.leven, multiplied by MobBalans.hoog when hogeZone()
        // is true. Any subclass whose lootTabel() returns null follows the boss curve instead.
        return lootTabel() != null
                ? MobBalans.leven(level) * (hogeZone() ? MobBalans.hoog(level) : 1.0)
                : MobBalans.baas(level);
    }

    /** Of de mob in een hoge zone staat (extra leven-factor); standaard niet. */
    protected boolean hogeZone() { return false; }

    /** Externe extra leven-factor op de VADS; standaard 1. */
    private double levenExtra = 1.0;
    public static final int PLOF_ALPHA = 140;

    /**
     * Rescales the maximum by new/old factor, with the new factor clamped to at least 0.1, then
     * refills. For example, max 100 at factor 1.0 set to 2.0 becomes max 200 with VADS 200. The
     * old factor is never below 0.1, so the division is safe.
     */
    public void zetLevenExtra(double f) {
        double was = levenExtra;
        levenExtra = Math.max(0.1, f);
        zetMaxVads(maxVads() / was * levenExtra, false);
        entityData.set(VADS, (float) entityData.get(MAX_VADS));
        naamplaatje();
    }

    public double levenExtra() { return levenExtra; }

    // ---- toestand ----

    public int mobLevel() { return entityData.get(LEVEL); }
    /**
     * An out-of-range ordinal falls back to GEEN instead of throwing.
     */
    public Element element() {
        int i = entityData.get(ELEMENT);
        return i >= 0 && i < Element.values().length ? Element.values()[i] : Element.GEEN;
    }
    public boolean ontvadst() { return entityData.get(ONTVADST); }
    public void zetOntvadst(boolean o) { entityData.set(ONTVADST, o); }
    public boolean elite() { return entityData.get(ELITE); }
    public Set<Affix> affixen() { return affixen; }
    public double vads() { return entityData.get(VADS); }
    public double maxVads() { return entityData.get(MAX_VADS); }

    /** Zet max-VADS; houdt de verhouding aan, of kapt de huidige VADS af op het nieuwe max. */
    protected void zetMaxVads(double max, boolean houdVerhouding) {
        // The ratio is taken before the maximum changes, and is 1 when the old maximum is not
        // positive. For example, 30/60 moved to max 100 gives 50 when keeping the ratio, or
        // min(30, 100) = 30 otherwise.
        double r = maxVads() <= 0 ? 1 : vads() / maxVads();
        entityData.set(MAX_VADS, (float) max);
        entityData.set(VADS, (float) (houdVerhouding ? max * r : Math.min(vads(), max)));
        naamplaatje();
    }

    public int plofTicks() { return entityData.get(PLOF); }

    /** Laat de mob alleen voor {@code p} gloeien. */
    public void gloeiVoor(ServerPlayer p, boolean aan) {
        // Nothing is sent when the player has no connection.
        if (p.connection == null) return;
        // Starts from the real shared flags byte, so the other flags stay as they are, and flips
        // only bit 0x40. The packet goes to this one player and the server's own entity data is
        // left unchanged.
        byte b = entityData.get(net.minecraft.world.entity.Entity.DATA_SHARED_FLAGS_ID);
        b = (byte) (aan ? (b | 0x40) : (b & ~0x40));
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket(getId(),
                List.of(net.minecraft.network.syncher.SynchedEntityData.DataValue.create(
                        net.minecraft.world.entity.Entity.DATA_SHARED_FLAGS_ID, b))));
    }

    /** Of de mob in de "plof"-animatie zit. */
    public boolean geplofd() { return plofTicks() >= 0; }

    /** Verwerkt Vads-schade, houdt de bijdrage bij en verslaat de mob bij nul. */
    public void krijgSchade(double n, @Nullable LivingEntity bron) {
        // Ignored during plof and for non-positive amounts. The full n is credited even past the
        // remaining VADS: a 20 hit on 5 VADS adds 20 to the tally.
        if (geplofd() || n <= 0) return;
        if (bron instanceof ServerPlayer p) {
            bijdrage.merge(p.getUUID(), n, Double::sum);
            // Per-class tallies are keyed by the class stored in the player's Spelers data at the
            // moment of the hit.
            klasseBijdrage.computeIfAbsent(p.getUUID(), x -> new java.util.HashMap<>())
                    .merge(nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).klasse, n, Double::sum);
            // Switches to the attacker only when the current target is missing or not a player, so
            // a mob already chasing a player keeps chasing it.
            if (getTarget() == null || !(getTarget() instanceof Player)) {
                setTarget(p);
            }
        }
        double v = vads() - n;
        // The stored value is clamped at 0, but the unclamped v decides below whether the mob is
        // defeated.
        entityData.set(VADS, (float) Math.max(0, v));
        // Setting hurtTime and broadcasting event 2 makes clients play the hurt flash and sound
        // without going through vanilla damage.
        hurtTime = 10;
        hurtDuration = 10;
        if (level() instanceof ServerLevel sl) {
            sl.broadcastEntityEvent(this, (byte) 2); // hurt-rode flits + geluid
        }
        naamplaatje();
        // bron may be null or a non-player; verslagen then adds no killer to the helpers.
        if (v <= 0) verslagen(bron);
    }

    /** Heelt tot maximaal de max-VADS. */
    public void heal(double n) {
        // No healing during plof; the result is capped at maxVads.
        if (geplofd()) return;
        entityData.set(VADS, (float) Math.min(maxVads(), vads() + n));
        naamplaatje();
    }

    /** Vanilla-schade gaat niet door; speleraanvallen lopen via Vads. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returning false without touching vanilla health keeps the vanilla health pool out of
        // play.
        if (geplofd()) return false;
        // Systeem-/wereld-schade (uit de wereld, /kill) raakt de mob wel.
        if (source.is(DamageTypes.GENERIC_KILL) || source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            // Falling out of the world discards the mob at once, with no rewards and no hooks.
            if (source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
                discard();
            } else {
                // vads() + 1 always brings v below zero (7 left means 8 damage and v = -1), so
                // verslagen runs with no killer and helpers come only from recorded contributors.
                krijgSchade(vads() + 1, null);
            }
            return true;
        }
        // directe speleraanvallen binnen Vadsrijk lopen via de basisaanval
        if (source.getEntity() instanceof ServerPlayer p && source.getDirectEntity() == p && nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(p)) {
            // Covers only direct hits by a player inside Vadsrijk; projectiles have a different
            // direct entity and fall through to false. Short-circuiting means basisaanval runs
            // only when voorAanval allows it.
            return nl.qualero.guhs.feature.vadsrijk.kern.Spelers.voorAanval(p) && nl.qualero.guhs.feature.vadsrijk.kern.Schade.basisaanval(p, this);
        }
        return false;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        // Refuses during plof, while VERDOOFD, or against a non-living target; no swing happens
        // then.
        if (geplofd() || !(target instanceof LivingEntity l) || Statussen.heeft(this, Status.VERDOOFD)) return false;
        aanval(l);
        swing(InteractionHand.MAIN_HAND);
        return true;
    }

    /** Nabije aanval op {@code doel}. */
    public void aanval(LivingEntity doel) {
        // Uses the elite field: for example, basisSchade 10 becomes 14 on an elite.
        Schade.doe(new Schade.Klap(this, doel, basisSchade(mobLevel())
                * (elite ? 1.4 : 1.0), element(), nl.qualero.guhs.feature.vadsrijk.kern.Schade.Soort.MELEE, false, "mob"));
        if (affixen.contains(Affix.GLOEIEND)) {
            // BRANDEND lasts 60 ticks with strength level * 0.5, floored at 1: level 1 gives 1,
            // level 10 gives 5.
            Statussen.geef(doel, Status.BRANDEND, 60, Math.max(1, mobLevel() * 0.5), this);
        }
    }

    /** Extra spelers die bij een kill als kijker meetellen; standaard niemand. */
    protected List<ServerPlayer> ookVoorQuests(ServerLevel sl) { return List.of(); }

    /** Verslagen: beloon de helpers, roep de haken aan en plof uit. */
    public void verslagen(@Nullable LivingEntity laatste) {
        // Runs only once and only on the server. PLOF is set to 0 first, so any damage or repeat
        // calls during the rewards see geplofd() and return.
        if (geplofd() || !(level() instanceof ServerLevel sl)) return;
        entityData.set(PLOF, 0);
        entityData.set(VADS, 0f);

        // bijdragers binnen straal (+ laatste hit)
        Set<ServerPlayer> helpers = new LinkedHashSet<>();
        // Only contributors loaded in this same level and within 64 blocks count; players
        // elsewhere are skipped even if they dealt damage.
        for (UUID id : bijdrage.keySet()) {
            if (sl.getEntity(id) instanceof ServerPlayer p && p.distanceTo(this) < 64) helpers.add(p);
        }
        // The killer is added even without recorded damage. The LinkedHashSet removes duplicates
        // and keeps insertion order.
        if (laatste instanceof ServerPlayer p) helpers.add(p);

        // bazen: kill registreren, daarna belonen
        String baasId = this instanceof VadsrijkBaas vb ? BaasStats.kill(vb, helpers) : null;
        BaasStats.metBaas(baasId, () -> nl.qualero.guhs.feature.vadsrijk.kern.Spelers.metKlasseBijdrage(klasseBijdrage,
                () -> beloon(sl, helpers)));
        // Extra viewers minus the helpers, so no player appears in both sets passed to the hooks.
        Set<ServerPlayer> kijkers = new LinkedHashSet<>(ookVoorQuests(sl));
        kijkers.removeAll(helpers);
        Haken.VERSLAGEN.forEach(h -> h.accept(new Haken.Verslagen(this, helpers, kijkers)));

        // Cleanup comes after the hooks, so hook code still sees the mob's target and statuses.
        setTarget(null);
        getNavigation().stop();
        Statussen.wisAlles(this);
        opPlof();
        naamplaatje();
    }

    /** XP voor de groep en loot per helper. */
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        // t may be null either when there is no table name or when LootTabellen.van gives none
        // back; then only XP is given.
        LootTabel t = lootTabel() == null ? null : LootTabellen.van(lootTabel());
        // XP gaat naar de hele groep
        Spelers.geefXpGroep(helpers, xp() * (elite ? 3 : 1), "mob", mobLevel());
        // Each helper gets their own roll and bundle, and an elite adds one extra.
        for (ServerPlayer p : helpers) {
            nl.qualero.guhs.feature.vadsrijk.kern.Spelers.data(p).opgevrolijkt++;
            if (t != null) {
                LootTabel.Resultaat r = t.rol(mobLevel(), getRandom());
                // loot-bundel bij de mob (elite = één extra)
                nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel.laatVallen(
                        p, position().add(0, 0.5, 0), r, elite ? 1 : 0);
            }
        }
    }

    /** Deeltjes en geluidjes bij het ploffen. */
    protected void opPlof() {
        // Server only: particles and sounds are sent from the ServerLevel.
        if (!(level() instanceof ServerLevel sl)) return;
        sl.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + getBbHeight() / 2, getZ(), 30,
                getBbWidth() / 2, getBbHeight() / 2, getBbWidth() / 2, 0.05);
        sl.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight(), getZ(), 4, 0.3, 0.2, 0.3, 0);
        sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() / 2, getZ(), 8, 0.3, 0.3, 0.3, 0.02);
        sl.playSound(null, blockPosition(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 1.0f, 1.8f);
        sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0f, 1.6f);
    }

    @Override
    public void tick() {
        // Vanilla ticking still runs on both sides; the rest is server only.
        super.tick();
        if (level().isClientSide()) return;

        // A mob never set up is given VADS from the current synced level and element.
        if (!ingesteld) stelIn(mobLevel(), element(), elite, affixen);

        // verdoofd / geplofd: doodstil
        boolean stil = stil();
        // Every control flag of both selectors is switched off while stil and back on otherwise,
        // each tick. This also turns back on any flag that other code disabled.
        for (Goal.Flag f : Goal.Flag.values()) {
            if (stil) {
                goalSelector.disableControlFlag(f);
                targetSelector.disableControlFlag(f);
            } else {
                goalSelector.enableControlFlag(f);
                targetSelector.enableControlFlag(f);
            }
        }
        if (stil) getNavigation().stop();

        // The value is read before the increment, so the first tick after verslagen sees 0. The
        // first 30 ticks hop on ticks 0, 8, 16 and 24 while grounded. With the default plofDuur of
        // 30, the later 14-tick branch never fires; it only matters when a subclass lengthens
        // plofDuur.
        int plof = plofTicks();
        if (plof >= 0) {
            entityData.set(PLOF, plof + 1);
            if (plof < 30 && plof % 8 == 0 && onGround()) {
                // bange bibbersprongetjes
                double a = getYRot() * Math.PI / 180;
                setDeltaMovement(-Math.sin(a) * 0.3, 0.42, Math.cos(a) * 0.3);
            } else if (plof >= 30 && plof % 14 == 0 && onGround() && level() instanceof ServerLevel server) {
                // giegel-springetje: willekeurige kant + hartjes-flits
                double a = getRandom().nextDouble() * Math.PI * 2;
                // atan2(-x, z) of the hop vector (cos a, sin a) turns the mob toward the direction
                // it is about to hop.
                setYRot((float) Math.toDegrees(Math.atan2(-Math.cos(a), Math.sin(a))));
                setYBodyRot(getYRot());
                setDeltaMovement(Math.cos(a) * 0.15, 0.38, Math.sin(a) * 0.15);
                // A heart appears on roughly one hop in three.
                if (getRandom().nextInt(3) == 0) {
                    server.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2, getZ(), 1, 0.2, 0.1, 0.2, 0);
                }
            }
            // With the default of 30, the mob is discarded when it reads 31, which is 32 ticks
            // after verslagen.
            if (plof > plofDuur()) {
                // laatste blaadjes, dan weg
                if (level() instanceof ServerLevel sl2) {
                    sl2.sendParticles(ParticleTypes.CHERRY_LEAVES, getX(), getY() + 0.3, getZ(), 10, 0.3, 0.2, 0.3, 0.02);
                }
                discard();
            }
            // Returning here means SCHILDEND cannot trigger during plof.
            return;
        }
        // schildend-affix: elke 200 ticks een knuffelschild
        if (affixen.contains(Affix.SCHILDEND) && tickCount % 200 == 0) {
            // Every 200 ticks, a 100-tick shield worth 15% of max VADS; max 200 gives 30.
            Statussen.geef(this, Status.KNUFFELSCHILD, 100, maxVads() * 0.15, this);
        }
    }

    /** Geplofd = géén botsing/hitbox — je loopt er dwars doorheen. */
    @Override
    public boolean isPickable() { return !geplofd() && super.isPickable(); }
    /** Klein prikgebiedje: smalle mobs 0.3, brede 0.1. */
    @Override
    public float getPickRadius() { return getBbWidth() < 1.2f ? 0.3f : 0.1f; }
    /**
     * Like the overrides around it, this turns the vanilla check off during plof, so the mob stops
     * being hit, pushed or collided with.
     */
    @Override
    public boolean canBeHitByProjectile() { return !geplofd() && super.canBeHitByProjectile(); }
    @Override
    public boolean isPushable() { return !geplofd() && super.isPushable(); }
    @Override
    public boolean isAttackable() { return !geplofd() && super.isAttackable(); }
    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) { return !geplofd() && super.canBeCollidedWith(other); }

    /**
     * Plof length in ticks; the mob disappears on the first tick whose counter reads past this
     * value.
     */
    protected int plofDuur() { return 30; }

    /** Niet bewegen: verdoofd of geplofd. */
    public boolean stil() { return geplofd() || Statussen.heeft(this, Status.VERDOOFD); }

    /** Hook om het naamplaatje bij te werken; standaard niets. */
    public void naamplaatje() {}

    /** Naamplaatje zonder speler-kleur. */
    public Component plaatje() { return plaatje(0); }

    /** Speler-gerichte versie: bij {@code speler} > 0 kleurt het level volgens de level-kloof, anders geel. */
    public Component plaatje(int speler) {
        Element e = element();
        MutableComponent n = e.icoon();
        // Built as element icon, optional gold elite tag, name, level, then either a heart or the
        // bar.
        if (elite()) n.append(Component.translatable("vadsrijk.kern.elite").withStyle(ChatFormatting.GOLD)).append(" ");
        Component naam = hasCustomName() ? getCustomName() : getType().getDescription();
        n.append(naam.copy().withStyle(geplofd() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
        // The level gets a level-gap colour only when speler is positive and LevelKloof applies to
        // this mob; otherwise it is yellow.
        n.append(Component.literal(" Lv" + mobLevel())
                .withStyle(speler > 0 && LevelKloof.geldt(this) ? LevelKloof.kleur(speler, mobLevel()) : ChatFormatting.YELLOW));
        if (geplofd()) {
            n.append(Component.literal(" ♥").withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            int balk = 10;
            // Ten segments, rounded up, so any positive VADS shows at least one. For example,
            // 37/100 gives ceil(3.7) = 4, shown in gold. Max(1, …) avoids dividing by zero.
            int vol = (int) Math.ceil(balk * vads() / Math.max(1, maxVads()));
            n.append(Component.literal(" " + "▌".repeat(vol))
                    .withStyle(vol > 5 ? ChatFormatting.GREEN : vol > 2 ? ChatFormatting.GOLD : ChatFormatting.RED));
            n.append(Component.literal("▌".repeat(balk - vol)).withStyle(ChatFormatting.DARK_GRAY));
        }
        return n;
    }

    @Override
    public boolean removeWhenFarAway(double d) { return false; } // mobs blijven staan

    @Override
    protected boolean shouldDropLoot(ServerLevel level) { return false; } // onze loot-bundels doen het werk

    // ---- opslaan ----

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Both current and maximum VADS are saved, so loading can rescale against a recomputed
        // maximum.
        super.addAdditionalSaveData(out);
        out.putInt("vr_level", mobLevel());
        out.putInt("vr_element", element().ordinal());
        out.putBoolean("vr_elite", elite);
        out.putBoolean("vr_ontvadst", ontvadst());
        out.putFloat("vr_vads", (float) vads());
        out.putFloat("vr_max", (float) maxVads());
        // Written only when it differs from 1.0; loading defaults to 1.0.
        if (levenExtra != 1.0) out.putDouble("vr_extra", levenExtra);
        out.putString("vr_spawner", spawner);
        // Affix names joined by commas; an empty set saves as an empty string.
        out.putString("vr_affixen", String.join(",", affixen.stream().map(Enum::name).toList()));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        int lvl = in.getIntOr("vr_level", 1);
        int el = in.getIntOr("vr_element", standaardElement().ordinal());
        boolean el2 = in.getBooleanOr("vr_elite", false);
        Set<Affix> af = EnumSet.noneOf(Affix.class);
        // Blank pieces and unknown names are skipped silently.
        for (String s : in.getStringOr("vr_affixen", "").split(",")) {
            if (!s.isEmpty()) try { af.add(Affix.valueOf(s)); } catch (IllegalArgumentException ignored) {}
        }
        // Restored before stelIn because stelIn multiplies by it.
        levenExtra = in.getDoubleOr("vr_extra", 1.0);
        // The ordinal is clamped into range here. stelIn also refills VADS, so the saved value is
        // applied afterwards.
        stelIn(lvl, Element.values()[Math.max(0, Math.min(Element.values().length - 1, el))], el2, af);
        zetOntvadst(in.getBooleanOr("vr_ontvadst", true));
        float max = in.getFloatOr("vr_max", -1f);
        float v = in.getFloatOr("vr_vads", (float) maxVads());
        // Saved VADS is rescaled to the recomputed maximum: 30 of 60 with a new max of 90 becomes
        // 45. Without vr_max, the saved value stands unless volNaOudeOpslag asks for a full pool;
        // a missing vr_vads defaults to full.
        if (max > 0) v = (float) (v / max * maxVads()); else if (volNaOudeOpslag()) v = (float) maxVads(); // oudere opslag had geen vr_max
        // Capped so a saved value can never exceed the new maximum.
        entityData.set(VADS, Math.min((float) maxVads(), v));
        spawner = in.getStringOr("vr_spawner", "");
        naamplaatje();
    }

    /** Of opslag zonder vr_max met volle VADS moet starten; standaard niet. */
    protected boolean volNaOudeOpslag() { return false; }
}
