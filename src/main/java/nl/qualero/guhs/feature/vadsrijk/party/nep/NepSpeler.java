package nl.qualero.guhs.feature.vadsrijk.party.nep;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.NepBijdrage;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcVloer;

/**
 * Eén nep-speler: een {@link PathfinderMob} die z'n eigenaar volgt, zelf
 * een doel kiest ({@link #kiesDoel}) en per rol ({@link NepRol}) vecht,
 * heelt of mobs naar zich toe lokt. Elke klap gaat via {@link Schade#doe},
 * elke heling van een speler via {@link Schade#heal}.
 *
 * <p>Synced-data: naam, skin-nr, rol, level, het laatste zeg-bericht en
 * of 'ie flauw ligt.
 */
public class NepSpeler extends PathfinderMob {

    // ---- synced-data -----------------------------------------------------
    private static final EntityDataAccessor<String> NAAM =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Integer> SKIN =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ROL =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.INT);
    /** Sleutel van het laatste zeg-bericht ("" = stil). */
    private static final EntityDataAccessor<String> ZEG =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> FLAUW =
            SynchedEntityData.defineId(NepSpeler.class, EntityDataSerializers.BOOLEAN);

    /** Aantal skins. */
    public static final int SKINS = 9;
    /** Hoeveel ticks een zeg-bubbel zichtbaar blijft (5 sec). */
    public static final int ZEG_TICKS = 100;

    /** Of nep-spelers client-side aanklikbaar zijn (zie {@link #isPickable}). */
    public static BooleanSupplier ZICHTBAAR = () -> true;

    /** Wie 'm opriep; null = wild. */
    @Nullable public UUID eigenaar;
    /** UUID's van de groep waar 'ie bij hoort. */
    public final Set<UUID> groep = new LinkedHashSet<>();
    /** {@code -1} = niet ingesteld. */
    public long tot = -1;
    /** Naam van z'n dungeon; null = geen. */
    @Nullable public String dungeon;
    /** Gebied-id waar 'ie thuishoort; wilde neppen uit hetzelfde gebied
     *  helpen elkaar. */
    public String gebied = "";
    /** De plek waar 'ie is begonnen (z'n dwaal-centrum). null = geen. */
    @Nullable public BlockPos thuis;

    @Nullable private LivingEntity doel;
    private int volgendeKlap, flauwTot, volgendePraat, volgendeLoop,
            eigenaarWeg, buitenDungeon;
    /** {@code tickCount} waarop het laatste zeg-bericht binnenkwam. */
    public int zegSinds = -1000;

    public NepSpeler(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // It is never despawned, but shouldBeSaved is false, so it is also never stored with the
        // chunk.
        this.setPersistenceRequired();
        // eerste zinnetje niet meteen
        this.volgendePraat = 200 + level.getRandom().nextInt(600);
    }

    public static AttributeSupplier.Builder attributen() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.STEP_HEIGHT, 1.05)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 16.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.60);
    }

    @Override
    protected void registerGoals() {
        // Het brein (volgen/vechten/dwalen) zit in tick(); alleen FloatGoal
        // om te blijven drijven.
        this.goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(NAAM, "Nepper");
        b.define(SKIN, 0);
        // ROL is kept as an ordinal, so both sides must share NepRol's order.
        b.define(ROL, NepRol.SCHADE.ordinal());
        b.define(LEVEL, 1);
        b.define(ZEG, "");
        b.define(FLAUW, false);
    }

    // ---- public leeslaag -------------------------------------------------

    public String naam() {
        return entityData.get(NAAM);
    }

    public int skin() {
        // floor-mod i.p.v. rem: een negatieve waarde mag geen negatieve
        // skin-nr worden.
        return Math.floorMod(entityData.get(SKIN), SKINS);
    }

    public NepRol rol() {
        return NepRol.van(entityData.get(ROL));
    }

    public int nepLevel() {
        return entityData.get(LEVEL);
    }

    /** Sleutel van het laatste zeg-bericht (leeg = stil) — zie {@link NepNamen}. */
    public String zegKey() {
        return entityData.get(ZEG);
    }

    public boolean flauw() {
        return entityData.get(FLAUW);
    }

    // ---- opbouw ----------------------------------------------------------

    /** Geef 'm z'n naam, skin, rol, level en bewapening. */
    public void stelIn(String naam, int skin, NepRol rol, int level) {
        entityData.set(NAAM, naam);
        entityData.set(SKIN, skin);
        entityData.set(ROL, rol.ordinal());
        // The level is clamped to at least 1.
        entityData.set(LEVEL, Math.max(1, level));
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(switch (rol) {
            case SCHADE -> Items.BOW;
            case HELER -> Items.BLAZE_ROD;
            case TANK -> Items.IRON_SWORD;
        }));
        setItemSlot(EquipmentSlot.OFFHAND, rol == NepRol.TANK
                ? new ItemStack(Items.SHIELD) : ItemStack.EMPTY);
        for (EquipmentSlot s : EquipmentSlot.values()) {
            setDropChance(s, 0f); // laat niets vallen
        }
        naamplaatje();
    }

    /** Naamplaatje boven z'n hoofd: naam · rol · level. */
    public void naamplaatje() {
        setCustomName(Component.literal("[NPC] ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(naam()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.translatable(rol().key()).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" · Lv " + nepLevel()).withStyle(ChatFormatting.DARK_GRAY)));
        setCustomNameVisible(true);
    }

    /** Zet de sleutel van het huidige zeg-bericht. */
    void zetZeg(String key) {
        entityData.set(ZEG, key);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // nieuw zeg-bericht: klok opnieuw starten
        if (ZEG.equals(key)) {
            // This runs on both sides, so each side times the bubble from its own tickCount.
            zegSinds = tickCount;
        }
    }

    /** Geen eigenaar = een wilde nep. */
    public boolean wild() {
        return eigenaar == null;
    }

    // ---- het brein -------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) {
            return; // alleen server-side
        }
        // niet (meer) bekend: stil weg
        if (!NepSpelers.bekend(this)) {
            discard();
            return;
        }
        // eens per seconde: onder de kaart of vast in een blok?
        if (tickCount % 20 == 9 && uitDeGrond(sl)) {
            // Once removed, the rest of the brain must not run.
            return;
        }
        if (flauw()) {
            // stil liggen tot 't bijkomen
            getNavigation().stop();
            if (tickCount >= flauwTot) {
                entityData.set(FLAUW, false);
                setPose(Pose.STANDING);
                // komt bij op 60% van z'n leven
                setHealth(getMaxHealth() * 0.6f);
            }
            return;
        }

        // af en toe een zinnetje als er niks te vechten is
        if (tickCount >= volgendePraat) {
            // The next try comes 900 to 2399 ticks later (45 to 120 s). Even then it only speaks
            // without a target, 60% of the time.
            volgendePraat = tickCount + 900 + getRandom().nextInt(1500);
            if (doel == null && getRandom().nextFloat() < 0.6f) {
                NepSpelers.zeg(this, NepNamen.zeg("los", getRandom()), nepLevel());
            }
        }

        ServerPlayer baas = eigenaar == null ? null
                : sl.getServer().getPlayerList().getPlayer(eigenaar);
        if (eigenaar != null) {
            if (baas == null || baas.level() != level()) {
                // eigenaar offline of in een andere wereld: wachten, na
                // 60 sec afscheid nemen
                eigenaarWeg++;
                getNavigation().stop();
                // eigenaarWeg counts ticks in a row, so 1200 is 60 seconds. It returns every tick
                // while it waits, so the brain pauses fully.
                if (eigenaarWeg > 1200) {
                    NepSpelers.afscheid(this, "doei");
                }
                return;
            }
            // The count only resets once the owner is back in the same level.
            eigenaarWeg = 0;
        }

        if (tickCount % 10 == 0) {
            doel = kiesDoel(sl, baas);
        }
        if (rol() == NepRol.HELER && tickCount % 30 == 0) {
            heel(sl, baas);
        }
        if (rol() == NepRol.TANK && tickCount % 60 == 0) {
            lok(sl);
        }
        if (doel != null) {
            vecht(sl, baas);
        } else if (baas != null) {
            volg(baas);
        } else {
            dwaal();
        }
    }

    /** Hoe dichtbij 'ie bij z'n doel moet zijn om te kunnen klappen. */
    private double bereik() {
        return switch (rol()) {
            case TANK -> 2.8;
            case HELER -> 8.0;
            case SCHADE -> 7.0;
        };
    }

    private static boolean levend(@Nullable LivingEntity e) {
        return e != null && e.isAlive() && !e.isRemoved()
                && (!(e instanceof VadsrijkMob m) || !m.geplofd());
    }

    /** Kiest het doel: met eigenaar diens doel of een mob die de groep
     *  aanvalt; wild een mob rond z'n thuis. {@code null} = niks. */
    @Nullable
    private LivingEntity kiesDoel(ServerLevel sl, @Nullable ServerPlayer baas) {
        if (baas != null) {
            // het doel van de eigenaar
            LivingEntity d = NepSpelers.doelVan(baas);
            // The owner's target is only taken within 24 blocks. Otherwise the pick is the nearest
            // mob within a 16-block box that attacks a group member, this nep, or a nep whose
            // group holds the owner.
            if (levend(d) && d.distanceTo(this) < 24.0F) {
                return d;
            }
            // anders de dichtstbijzijnde mob die de groep, deze nep of een
            // nep uit de groep van de eigenaar aanvalt
            List<VadsrijkMob> rond = sl.getEntitiesOfClass(VadsrijkMob.class,
                    getBoundingBox().inflate(16), m -> {
                        if (!levend(m) || m.getTarget() == null) {
                            return false;
                        }
                        if (groep.contains(m.getTarget().getUUID())
                                || m.getTarget() == this) {
                            return true;
                        }
                        LivingEntity doelEntiteit = m.getTarget();
                        return doelEntiteit instanceof NepSpeler n
                                && n.groep.contains(baas.getUUID());
                    });
            return rond.stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(this))).orElse(null);
        }
        // wild: bij het huidige doel blijven zolang het dichtbij is
        if (levend(doel) && doel.distanceTo(this) < 20.0F) {
            return doel;
        }
        // dichtstbijzijnde mob rond thuis, geen bazen
        Vec3 midden = thuis == null ? position() : Vec3.atCenterOf(thuis);
        // It searches 12 blocks around itself, but only keeps mobs within 28 of thuis, or of its
        // own spot if there is no thuis.
        List<VadsrijkMob> rond = sl.getEntitiesOfClass(VadsrijkMob.class,
                getBoundingBox().inflate(12),
                m -> levend(m) && !(m instanceof VadsrijkBaas)
                        && m.position().distanceTo(midden) < 28.0);
        return rond.stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(this))).orElse(null);
    }

    /** Loopt naar het doel en klapt zodra het in bereik en zicht is. */
    private void vecht(ServerLevel sl, @Nullable ServerPlayer baas) {
        LivingEntity d = doel;
        getLookControl().setLookAt(d, 30f, 30f);
        double afstand = distanceTo(d);
        if (afstand > bereik() - 0.4) {
            getNavigation().moveTo(d, 1.15);
        } else if (rol() != NepRol.TANK) {
            // Only the tank keeps walking once in range.
            getNavigation().stop(); // staan & slaan — de tank blijft oprukken
        }
        // Walking starts at 0.4 short of the range, but hitting is allowed up to the full range.
        // For a tank (2.8) it closes in past 2.4, yet a target that drifts back to 2.7 can still
        // be hit.
        if (afstand > bereik() || tickCount < volgendeKlap || !hasLineOfSight(d)) {
            return;
        }
        volgendeKlap = tickCount + rol().tempo;
        swing(InteractionHand.MAIN_HAND);

        double max = d instanceof VadsrijkMob m ? m.maxVads() : d.getMaxHealth();
        // Damage is a share of the target's max, with at least 1. A boss takes a tenth. For
        // example, with max 50 and deel 0.1 the hit is 5; the same against a boss gives 0.5, which
        // is raised to 1.
        double n = Math.max(1.0, max * rol().deel
                * (d instanceof VadsrijkBaas ? 0.1 : 1.0)); // baas: een tiende

        if (d instanceof VadsrijkMob mob) {
            // The hit counts for the owner only while the owner is within 64 blocks.
            if (baas != null && baas.distanceTo(this) < 64.0F) {
                NepBijdrage.namens(mob, baas, n);
            }
            // It only takes over a mob that has no target yet. A tank always pulls the mob onto
            // itself.
            if (mob.getTarget() == null || rol() == NepRol.TANK) {
                mob.setTarget(this);
            }
        }

        if (rol() == NepRol.TANK) {
            sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG,
                    SoundSource.NEUTRAL, 0.7f, 1.0f);
        } else {
            // spoor van deeltjes van z'n ogen naar het doel
            Vec3 van = getEyePosition();
            Vec3 naar = d.getBoundingBox().getCenter();
            for (int i = 1; i <= 6; i++) {
                // i/7 for i = 1..6 gives six points strictly between the eyes and the target,
                // never at either end.
                Vec3 p = van.lerp(naar, i / 7.0);
                sl.sendParticles(rol() == NepRol.HELER ? ParticleTypes.ENCHANT : ParticleTypes.CRIT,
                        p.x, p.y, p.z, 1, 0.0, 0.0, 0.0, 0.0);
            }
            sl.playSound(null, blockPosition(), rol() == NepRol.HELER
                            ? SoundEvents.ALLAY_THROW : SoundEvents.ARROW_SHOOT,
                    SoundSource.NEUTRAL, 0.6f, 1.2f);
        }
        Schade.doe(new Schade.Klap(this, d, n, Element.GEEN, Schade.Soort.WAAR, false, "nepspeler"));

        if (!levend(d)) {
            // A dead target is cleared at once, so the next tick does not swing at it before the
            // re-pick.
            doel = null;
            if (getRandom().nextFloat() < 0.25f) {
                NepSpelers.zeg(this, NepNamen.zeg("gg", getRandom()));
            }
        } else if (getRandom().nextFloat() < 0.04f) {
            NepSpelers.zeg(this, NepNamen.zeg("gevecht", getRandom()));
        }
    }

    /** Heler: heelt de zwaarst gewonde speler of nep uit de groep in de buurt. */
    private void heel(ServerLevel sl, @Nullable ServerPlayer baas) {
        LivingEntity zwakst = null;
        // The start value is the threshold: only someone below 85% is healed. Players are checked
        // first, so a nep has to be strictly lower to win a tie.
        double laagst = 0.85; // heelt pas onder 85%
        for (Player p : sl.players()) {
            if (p instanceof ServerPlayer sp && (groep.contains(sp.getUUID()) || sp == baas)
                    && sp.distanceTo(this) < 16.0F && sp.isAlive()) {
                // Math.max keeps a max vads of 0 from causing a division by zero.
                double r = Spelers.vads(sp) / Math.max(1.0, Spelers.maxVads(sp));
                if (r < laagst) {
                    laagst = r;
                    zwakst = sp;
                }
            }
        }
        for (NepSpeler n : sl.getEntitiesOfClass(NepSpeler.class,
                getBoundingBox().inflate(16), x -> !x.flauw())) {
            // It always counts itself. With an owner it counts neps whose group holds the owner; a
            // wild one counts wild neps from the same gebied. Fainted neps are filtered out above.
            boolean samen = n == this || (baas != null ? n.groep.contains(baas.getUUID())
                    : n.wild() && n.gebied.equals(gebied));
            double r = n.getHealth() / n.getMaxHealth();
            if (samen && r < laagst) {
                laagst = r;
                zwakst = n;
            }
        }
        if (zwakst == null) {
            return;
        }
        swing(InteractionHand.MAIN_HAND);
        if (zwakst instanceof ServerPlayer sp) {
            Schade.heal(this, sp, Spelers.maxVads(sp) * 0.12);
        } else {
            // 12% of max health; with the default 40 that is 4.8.
            zwakst.heal(zwakst.getMaxHealth() * 0.12f);
        }
        sl.sendParticles(ParticleTypes.HEART, zwakst.getX(),
                zwakst.getY() + zwakst.getBbHeight() + 0.3, zwakst.getZ(),
                3, 0.3, 0.2, 0.3, 0.0);
        sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, zwakst.getX(),
                zwakst.getY() + 1.0, zwakst.getZ(), 6, 0.4, 0.5, 0.4, 0.0);
        sl.playSound(null, zwakst.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 0.7f, 1.5f);
        if (zwakst != this && getRandom().nextFloat() < 0.15f) {
            NepSpelers.zeg(this, NepNamen.zeg("heal", getRandom()));
        }
    }

    /** Tank: trekt mobs in de buurt die de groep aanvallen naar zich toe. */
    private void lok(ServerLevel sl) {
        for (VadsrijkMob m : sl.getEntitiesOfClass(VadsrijkMob.class,
                getBoundingBox().inflate(8), NepSpeler::levend)) {
            LivingEntity t = m.getTarget();
            // valt een groepslid aan, of een nep die bij ons hoort
            boolean opGroep = t != null && t != this && (groep.contains(t.getUUID())
                    || (t instanceof NepSpeler n && (wild() ? n.wild() && n.gebied.equals(gebied) : n.groep.equals(groep))));
            // Bosses are never pulled, here or in wild target choice.
            if (opGroep && !(m instanceof VadsrijkBaas)) {
                m.setTarget(this);
                sl.sendParticles(ParticleTypes.ANGRY_VILLAGER, m.getX(),
                        m.getY() + m.getBbHeight() + 0.4, m.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    /** Volgt de eigenaar; te ver weg = naast 'm neergezet worden. */
    private void volg(ServerPlayer baas) {
        double a = distanceTo(baas);
        getLookControl().setLookAt(baas, 20f, 20f);
        // Past 28 blocks it teleports next to the owner. Past 4.5 it walks, and faster beyond 10.
        if (a > 28.0) {
            // te ver weg: vrije plek naast de eigenaar
            Vec3 plek = NpcVloer.vrijBij((ServerLevel) level(), baas.position(),
                    baas.position().add(
                            getRandom().nextDouble() * 2 - 1, 0.0,
                            getRandom().nextDouble() * 2 - 1));
            teleportTo(plek.x, plek.y, plek.z);
            getNavigation().stop();
        } else if (a > 4.5) {
            getNavigation().moveTo(baas, a > 10.0 ? 1.3 : 1.0);
        } else {
            getNavigation().stop();
        }
    }

    /**
     * Onder de kaart: terug naar de eigenaar als die in dezelfde wereld is,
     * anders weg. Vast in een blok: bevrijden. Geeft {@code true} als 'ie weg is.
     */
    private boolean uitDeGrond(ServerLevel sl) {
        if (NpcVloer.onderDeKaart(this)) {
            ServerPlayer baas = eigenaar == null ? null
                    : sl.getServer().getPlayerList().getPlayer(eigenaar);
            // Below the map it goes back to the owner only if the owner is in this level. Then it
            // resets fall distance so the drop does no harm.
            if (baas != null && baas.level() == sl) {
                teleportTo(baas.getX(), baas.getY(), baas.getZ());
                getNavigation().stop();
                resetFallDistance();
                return false;
            }
            // Anything else below the map is removed, and true ends this tick.
            NepSpelers.weg(this);
            return true;
        }
        if (NpcVloer.bevrijd(this)) {
            getNavigation().stop();
        }
        return false;
    }

    /** Geen baas, geen doel: dwaal wat rond thuis. */
    private void dwaal() {
        if (tickCount < volgendeLoop || thuis == null) {
            return;
        }
        volgendeLoop = tickCount + 80 + getRandom().nextInt(160);
        // The offset is -12..12 on x and z; y stays at thuis, so the path search has to find the
        // floor.
        BlockPos p = thuis.offset(getRandom().nextInt(25) - 12, 0,
                getRandom().nextInt(25) - 12);
        getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0.8);
    }

    /**
     * Telt hoe vaak achter elkaar 'ie buiten de dungeon is gemeld; 0 zodra
     * 'ie weer binnen is. Geeft de nieuwe stand terug.
     */
    int buitenDungeon(boolean buiten) {
        // Any report of being inside resets the run to 0.
        buitenDungeon = buiten ? buitenDungeon + 1 : 0;
        return buitenDungeon;
    }

    // ---- handtastingen ---------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // uit de wereld gevallen of gekilld: weg
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || source.is(DamageTypes.GENERIC_KILL)) {
            // Falling out of the world or a kill command goes through NepSpelers.weg and does not
            // faint. It returns true even though no health is taken.
            NepSpelers.weg(this);
            return true;
        }
        // spelers kunnen 'm niet raken, en flauw ligt 'ie veilig
        if (!flauw() && !(source.getEntity() instanceof Player)
                && !(source.getDirectEntity() instanceof Player)) {
            // alleen gewone schade en mob-aanvallen tellen
            if (source.is(DamageTypes.GENERIC) || source.is(DamageTypes.MOB_ATTACK)) {
                // The damage amount passed in is ignored. Each counted hit costs a fixed share
                // (rol().klap) of max health, so a scratch and a heavy blow cost the same.
                float verlies = (float) (getMaxHealth() * rol().klap);
                // The nep faints instead of dying once the blow would leave it at or below 5% of
                // max health. For example, with max 40 the limit is 2, so at health 3 a loss of 2
                // means fainting.
                if (getHealth() - verlies <= getMaxHealth() * 0.05f) {
                    valFlauw(level);
                    return true;
                }
                setHealth(getHealth() - verlies);
                // These set the hurt flash by hand, because setHealth skips the usual hurt
                // handling.
                hurtTime = 10;
                hurtDuration = 10;
                level.broadcastEntityEvent(this, (byte) 2);
                return true;
            }
        }
        // Player damage, hits while fainted and all other damage types land here. They change
        // nothing and report that no damage was taken.
        return false;
    }

    /**
     * Flauw vallen in plaats van doodgaan: ligt stil (zie {@link #tick}) en
     * mobs die 'm als doel hadden laten 'm los.
     */
    private void valFlauw(ServerLevel level) {
        // Health 1 rather than 0 keeps it alive. Waking happens in tick once flauwTot is reached.
        setHealth(1f);
        entityData.set(FLAUW, true);
        setPose(Pose.CROUCHING);
        flauwTot = tickCount + 200; // 10 sec
        doel = null;
        getNavigation().stop();
        // Mobs within 24 blocks that target it let go, so they do not keep hitting a body that
        // ignores damage.
        for (VadsrijkMob m : level.getEntitiesOfClass(VadsrijkMob.class,
                getBoundingBox().inflate(24), v -> v.getTarget() == this)) {
            m.setTarget(null);
        }
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 1.0, getZ(),
                12, 0.3, 0.5, 0.3, 0.02);
        NepSpelers.zeg(this, NepNamen.zeg("flauw", getRandom()));
    }

    /** Voor testen: direct flauw laten vallen. */
    public void testFlauw() {
        if (level() instanceof ServerLevel sl) {
            valFlauw(sl);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The offhand call passes, so one click triggers praat only once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            NepSpelers.praat(sp, this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isPickable() {
        // client-side alleen aanklikbaar als ZICHTBAAR het toelaat
        return !level().isClientSide() || ZICHTBAAR.getAsBoolean();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
        // duwt niemand weg
    }

    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }
}
