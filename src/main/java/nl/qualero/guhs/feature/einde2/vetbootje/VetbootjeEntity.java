package nl.qualero.guhs.feature.einde2.vetbootje;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.quest.GuhQuests;
import nl.qualero.guhs.registry.ModItems;

/**
 * Het vetbootje zelf: een zwevend GeckoLib-bootje, eentje per speler uit de {@linkplain Vloot vloot}. Hij onthoudt
 * wiens het is (een {@linkplain EntityReference entity-referentie}), zijn nummer, zijn kleur en zijn zeil, en als de
 * vloot hem niet meer kent verdwijnt hij met een wolkje.
 * <p>
 * De plekken van bestuurder en meevaarders worden berekend met {@link #getPassengerAttachmentPoint}. Wie voor het
 * eerst aan het stuur gaat, krijgt eenmalig een uitleg over de toetsen.
 */
public class VetbootjeEntity extends Entity implements GeoEntity {

    /** Maximale snelheid vooruit, in blokken per tik. */
    public static final double TOP = 0.22;

    /** Maximale snelheid achteruit, in blokken per tik. */
    public static final double ACHTERUIT = 0.08;

    /** Maximale stijg-/daalsnelheid (blokken per tik). */
    public static final double STIJG = 0.11;

    /** Aantal meevaarders naast de bestuurder. */
    public static final int MEEVAARDERS = 2;

    private static final double DEK = 0.375;
    private static final double KUSSEN = 0.46;
    private static final double STUUR_ACHTER = 0.42;
    private static final double KUSSEN_VOOR = 0.6;
    private static final double KUSSEN_OPZIJ = 0.3;

    private static final EntityDataAccessor<Optional<EntityReference<LivingEntity>>> DATA_EIGENAAR =
            SynchedEntityData.defineId(VetbootjeEntity.class, EntityDataSerializers.OPTIONAL_LIVING_ENTITY_REFERENCE);
    private static final EntityDataAccessor<Integer> DATA_KLEUR =
            SynchedEntityData.defineId(VetbootjeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ZEIL =
            SynchedEntityData.defineId(VetbootjeEntity.class, EntityDataSerializers.INT);

    /**
     * Levert op de client de stuurinvoer van de speler. Server-zijde wordt er niets mee gedaan.
     */
    @Nullable
    public static Supplier<Invoer> invoer;

    /**
     * Wordt op de client elke tik met dit bootje aangeroepen.
     */
    @Nullable
    public static Consumer<VetbootjeEntity> clientTick;

    /**
     * Values outside -1..1 are clamped in vaar.
     */
    public record Invoer(double vooruit, double stuur, double omhoog) {

        /**
         * Zero input: vaar then brakes to a stop.
         */
        public static final Invoer NIKS = new Invoer(0, 0, 0);
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Z'n nummer in de vloot van de eigenaar; klopt dat niet meer, dan verdwijnt hij. */
    int nr;

    /** De huidige snelheid, en de huidige stijg-/daalsnelheid omhoog. */
    public double snelheid;

    public double stijg;

    // Interpolatie naar de positie die de server doorgeeft
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot;

    private boolean gekeken;
    @Nullable
    private Vec3 vorige;

    /** Helling bij het draaien en draaiing van het stuurwiel, voor de weergave. */
    public float helling;

    public float hellingO;
    public float wiel;
    public float wielO;

    public VetbootjeEntity(EntityType<? extends VetbootjeEntity> type, Level level) {
        super(type, level);
        this.blocksBuilding = true;
        // No gravity: the boat hovers, and height comes only from stijg.
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_EIGENAAR, Optional.empty());
        b.define(DATA_KLEUR, Vetbootje.STANDAARD_KLEUR.getId());
        // The sail is synced as its ordinal but saved by its name.
        b.define(DATA_ZEIL, 0);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Van wie is hij, en hoe ziet hij eruit
    // -----------------------------------------------------------------------------------------------------------------

    public void zetEigenaar(@Nullable UUID id) {
        entityData.set(DATA_EIGENAAR, Optional.ofNullable(id).map(EntityReference::of));
    }

    @Nullable
    public UUID eigenaar() {
        // null means no owner. magSturen then lets everyone steer.
        return entityData.get(DATA_EIGENAAR).map(EntityReference::getUUID).orElse(null);
    }

    public boolean isVan(Player player) {
        return player.getUUID().equals(eigenaar());
    }

    /**
     * Mag deze speler het ding besturen? De eigenaar, of iedereen als het bootje geen eigenaar heeft.
     */
    public boolean magSturen(Player player) {
        UUID e = eigenaar();
        return e == null || e.equals(player.getUUID());
    }

    public DyeColor kleur() {
        return DyeColor.byId(entityData.get(DATA_KLEUR));
    }

    public void zetKleur(DyeColor kleur) {
        entityData.set(DATA_KLEUR, kleur.getId());
    }

    public Zeil zeil() {
        return Zeil.vanNummer(entityData.get(DATA_ZEIL));
    }

    public void zetZeil(Zeil zeil) {
        entityData.set(DATA_ZEIL, zeil.ordinal());
    }

    public Component naam() {
        Component c = getCustomName();
        return c != null ? c : getType().getDescription();
    }

    /** Neemt de stand van het bootje uit de vloot over (kleur, zeil en naam). */
    void neemOver(Vloot.Boot b) {
        // Compares first so unchanged values are not written again on every check.
        if (kleur() != b.kleur) zetKleur(b.kleur);
        if (zeil() != b.zeil) zetZeil(b.zeil);
        Component naam = b.toonNaam();
        if (!naam.equals(getCustomName())) setCustomName(naam);
    }

    /**
     * Zet alle opvarenden eruit en verdwijnt, op de server met een wolkje.
     */
    void vaarwel() {
        // Ejecting passengers and the cloud happen only on the server. discard runs on both sides.
        if (level() instanceof ServerLevel server) {
            ejectPassengers();
            server.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.6, getZ(), 10, 0.8, 0.3, 0.8, 0.01);
        }
        discard();
    }

    /** Legt het bootje meteen stil. */
    void stilLeggen() {
        stijg = 0;
        snelheid = 0;
        setDeltaMovement(Vec3.ZERO);
        // Also cancels any pending interpolation.
        lerpSteps = 0;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Tikken en sturen
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();

        // Interpolation only runs on the side that is not steering. f = 1/lerpSteps moves a
        // growing share of the remaining distance each tick: with 10 steps the first tick covers
        // 1/10, and the last (f = 1) lands exactly on the target.
        if (lerpSteps > 0 && !bestuurdHier()) {
            double f = 1.0 / lerpSteps;
            setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
            // wrapDegrees makes the turn take the short way across ±180 degrees.
            setYRot(getYRot() + (float) Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
            lerpSteps--;
        }

        if (bestuurdHier()) {
            // Only a player driver on their own client reads keyboard input. When the server
            // steers (no player at the wheel), it feeds NIKS, so the boat brakes to a stop and
            // levels off.
            Invoer in = getControllingPassenger() instanceof Player && level().isClientSide() && invoer != null
                    ? invoer.get() : Invoer.NIKS;
            vaar(in);
        } else if (level().isClientSide()) {
            // Elders bestuurd: geen eigen beweging tussen de updates door.
            setDeltaMovement(Vec3.ZERO);
        }

        if (!level().isClientSide()) {
            serverTick();
        } else if (clientTick != null) {
            clientTick.accept(this);
        }
    }

    /**
     * Verwerkt de invoer. {@code vooruit}, {@code stuur} en {@code omhoog} zijn elk -1..1.
     */
    public void vaar(Invoer in) {
        double vooruit = Mth.clamp(in.vooruit(), -1, 1);
        double stuur = Mth.clamp(in.stuur(), -1, 1);
        double omhoog = Mth.clamp(in.omhoog(), -1, 1);

        // Snelheid loopt langzaam op/af richting het gevraagde doel
        double doel = vooruit > 0.1 ? TOP : vooruit < -0.1 ? -ACHTERUIT : 0.0;
        // Speed moves toward the target by at most 0.006 per tick upward and 0.010 per tick
        // downward, so it brakes faster than it accelerates. From standstill, TOP (0.22) takes
        // about 37 ticks to reach, and stopping from TOP takes 22 ticks.
        snelheid += Mth.clamp(doel - snelheid, -0.010, 0.006);
        // Snaps to exactly zero so no tiny residual speed keeps drifting.
        if (doel == 0.0 && Math.abs(snelheid) < 0.004) snelheid = 0.0;

        // Stijgen en dalen, begrensd door de boven- en onderkant van de wereld
        double stijgDoel = omhoog * STIJG;
        // 24 blocks above the world top, climbing stops but descending is still allowed.
        if (stijgDoel > 0 && getY() >= level().getMaxY() + 24) stijgDoel = 0; // niet hoger dan 24 boven de wereld
        // Within 2 blocks of the world bottom, the boat always climbs at least 0.04, even if the
        // player pushes down.
        if (getY() <= level().getMinY() + 2) stijgDoel = Math.max(stijgDoel, 0.04); // vlak boven de bodem weer omhoog
        // The climb rate changes by at most 0.008 per tick, so full STIJG (0.11) is reached after
        // 14 ticks.
        stijg += Mth.clamp(stijgDoel - stijg, -0.008, 0.008);
        if (stijgDoel == 0.0 && Math.abs(stijg) < 0.004) stijg = 0.0;

        // Draaien — sneller naarmate je harder vaart
        double draai = stuur * (1.4 + 1.8 * Math.min(1.0, Math.abs(snelheid) / TOP));
        setYRot(getYRot() + (float) draai);

        // Helling en wiel voor de weergave
        hellingO = helling;
        // The tilt eases 15% per tick toward -3 times the turn. At full turn at top speed the
        // target is -9.6.
        helling += (float) ((-draai * 3.0 - helling) * 0.15);
        wielO = wiel;
        // The wheel angle keeps accumulating without a limit. Only the difference from wielO
        // matters for display.
        wiel += (float) (draai * 6.0);

        // Verplaatsen en botsingen afhandelen
        Vec3 dir = Vec3.directionFromRotation(0, getYRot());
        setDeltaMovement(dir.x * snelheid, stijg, dir.z * snelheid);
        move(MoverType.SELF, getDeltaMovement());
        // Hitting a wall halves the speed; hitting floor or ceiling stops the climb entirely.
        if (horizontalCollision) snelheid *= 0.5;
        if (verticalCollision) stijg = 0;
    }

    private void serverTick() {
        // Bij het laden en daarna elke seconde: kent de vloot dit bootje nog?
        if (!gekeken || tickCount % 20 == 0) {
            gekeken = true;
            UUID e = eigenaar();
            if (e != null) {
                Vloot.Boot b = Vloot.van(((ServerLevel) level()).getServer()).boot(e);
                // The fleet must still report a boat for this owner with the same number.
                // Otherwise this entity is removed, and the return keeps the rest of the tick off
                // it.
                if (!b.heeft || b.nr != nr) {
                    vaarwel();
                    return;
                }
                neemOver(b);
            }
        }

        // Af en toe kraken, maar alleen als er werkelijk wordt bewogen.
        double gevaren = vorige == null ? 0.0 : position().distanceTo(vorige);
        vorige = position();
        if (gevaren > 0.05 && tickCount % 90 == 0) {
            level().playSound(null, this, E2VetbootjeFeature.KRAAK.get(), SoundSource.NEUTRAL,
                    0.5F, 0.9F + random.nextFloat() * 0.2F);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Wie staat aan het stuur
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Draait de besturing hier? Met een speler als bestuurder op diens client, anders op de server.
     */
    public boolean bestuurdHier() {
        return getControllingPassenger() instanceof Player p ? p.isLocalPlayer() : !level().isClientSide();
    }

    /**
     * interpolateTo only stores the target and restarts the 10 steps. The stepping itself happens
     * in tick(), which is why interpolate() stays empty.
     */
    private final InterpolationHandler glijden = new InterpolationHandler(this) {
        @Override
        public void interpolateTo(Vec3 position, float yRot, float xRot) {
            lerpX = position.x;
            lerpY = position.y;
            lerpZ = position.z;
            lerpYRot = yRot;
            lerpSteps = 10;
        }

        @Override
        public boolean hasActiveInterpolation() {
            return lerpSteps > 0;
        }

        @Override
        public void interpolate() {
        }

        @Override
        public void cancel() {
            lerpSteps = 0;
        }
    };

    @Override
    public InterpolationHandler getInterpolation() {
        return glijden;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Passagiers
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public boolean isFlyingVehicle() {
        return true;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        for (Entity e : getPassengers()) {
            // The first passenger who may steer becomes the driver. On an owned boat that is only
            // the owner; on a boat without an owner it is the first player.
            if (e instanceof Player p && magSturen(p)) return p;
        }
        return null;
    }

    /** Hoeveel meevaarders er zitten (de chauffeur niet meegerekend). */
    public int meevaarders() {
        return getPassengers().size() - (getControllingPassenger() == null ? 0 : 1);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Wie mag sturen kan altijd aan een vrij stuur; verder is er plek voor de meevaarders.
        if (passenger instanceof Player p && magSturen(p) && getControllingPassenger() == null) return true;
        return meevaarders() < MEEVAARDERS;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        Vec3 voor = Vec3.directionFromRotation(0, getYRot());
        // This is the forward direction rotated a quarter turn in the horizontal plane.
        Vec3 opzij = new Vec3(-voor.z, 0, voor.x);

        if (passenger == getControllingPassenger()) {
            return voor.scale(-STUUR_ACHTER).add(0, DEK, 0);
        }

        // De meevaarders vóór het stuur, afwisselend aan weerszijden.
        int plek = 0;
        for (Entity e : getPassengers()) {
            if (e == passenger) break;
            if (e != getControllingPassenger()) plek++;
        }
        return voor.scale(KUSSEN_VOOR).add(opzij.scale(plek % 2 == 0 ? KUSSEN_OPZIJ : -KUSSEN_OPZIJ))
                .add(0, KUSSEN, 0);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Spelers draaien mee in kleine bochten; andere wezens kijken dezelfde kant op als het bootje.
        float draai = Mth.wrapDegrees(getYRot() - yRotO);
        if (passenger instanceof Player) {
            if (Math.abs(draai) < 45.0F) {
                passenger.setYRot(passenger.getYRot() + draai);
                passenger.setYHeadRot(passenger.getYHeadRot() + draai);
            }
        } else if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(getYRot());
            living.setYRot(getYRot());
            living.setYHeadRot(getYRot());
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        Meevaren.zachtLanden(this, passenger);
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Interactie
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        // Only the main hand counts, so one click is not handled twice. The client always reports
        // SUCCESS; the server decides.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;

        ItemStack held = player.getItemInHand(hand);
        UUID eigenaar = eigenaar();

        // Het werfboekje van de eigenaar opent de werf
        if (held.is(E2VetbootjeFeature.VETBOOTJE_WERFBOEKJE.get()) && isVan(player)) {
            Vetbootje.openWerf(sp);
            return InteractionResult.SUCCESS;
        }

        // Kaas-knabbels: wie mag sturen wisselt van plek; anderen horen dat het bootje niet van hen is.
        if (held.is(ModItems.KAAS_KNABBELS.get())) {
            // The last argument is the number of free passenger seats.
            if (magSturen(player)) Meevaren.wissel(this, sp, MEEVAARDERS - meevaarders());
            else nietVanJou(sp);
            return InteractionResult.SUCCESS;
        }

        // Terwijl je erin zit, opent rechts-klikken de kist (alleen voor de eigenaar)
        if (player.getVehicle() == this) {
            if (eigenaar != null && isVan(player)) {
                openKist(sp);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        }

        // Sluipend rechts-klikken opent de kist; anders instappen
        if (player.isSecondaryUseActive()) {
            if (eigenaar == null) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.leen.geen_kist")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
                return InteractionResult.SUCCESS;
            }
            openKist(sp);
            return InteractionResult.SUCCESS;
        }

        // startRiding fails when the boat is full. Only then, and only for someone not already
        // riding something, does the "full" message follow.
        if (!player.isPassenger() && player.startRiding(this)) {
            // De eerste keer aan het stuur: eenmalig de uitleg over de toetsen.
            if (getControllingPassenger() == player && !GuhQuests.saved(sp).getBooleanOr("guhs_einde2_vetbootje_uitleg", false)) {
                GuhQuests.saved(sp).putBoolean("guhs_einde2_vetbootje_uitleg", true);
                sp.sendSystemMessage(Component.translatable("gui.guhs.einde2_vetbootje.uitleg",
                        Component.keybind("key.jump"), Component.keybind("key.sprint")).withStyle(ChatFormatting.AQUA));
            }
            return InteractionResult.SUCCESS;
        }

        if (!player.isPassenger())
            sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.vol").withStyle(ChatFormatting.LIGHT_PURPLE));
        return InteractionResult.SUCCESS;
    }

    /** Meldt dat het bootje van iemand anders is, met de naam van de eigenaar. */
    private void nietVanJou(ServerPlayer sp) {
        Vloot.Boot b = Vloot.van(sp.level().getServer()).boot(eigenaar());
        sp.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.niet_van_jou",
                b.eigenaarNaam).withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    @Override
    public boolean canRiderInteract() {
        // Rechts-klikken werkt ook als je erín zit.
        return true;
    }

    /**
     * Opent de 9x3-kist van dit bootje (server-zijde). Niet van jou? Dan krijg je een melding. Geen eigenaar? Dan is
     * er ook geen kist.
     */
    public void openKist(ServerPlayer sp) {
        UUID eigenaar = eigenaar();
        if (eigenaar == null) return;
        if (!isVan(sp)) {
            nietVanJou(sp);
            return;
        }
        Vloot.Boot b = Vloot.van(sp.level().getServer()).boot(eigenaar);
        // GENERIC_9x3 with 3 rows gives 27 slots.
        sp.openMenu(new SimpleMenuProvider(
                (id, inv, speler) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, new Meevaren.Kist(b.kist, this), 3),
                Component.translatable("gui.guhs.einde2_vetbootje.kist", naam())));
    }

    /** De kist van de eigenaar; null zonder eigenaar of aan de client-zijde. */
    @Nullable
    public Container kist() {
        UUID eigenaar = eigenaar();
        return eigenaar != null && level() instanceof ServerLevel server
                ? Vloot.van(server.getServer()).boot(eigenaar).kist : null;
    }

    /**
     * Sluipend slaan door de eigenaar (of in creative bij een bootje zonder eigenaar) stuurt het bootje weg. Andere
     * schade doet niets.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Owned boat: only the sneaking owner. Boat without an owner: only a sneaking player in
        // creative. All other damage returns false and does nothing.
        if (source.getEntity() instanceof ServerPlayer player && player.isShiftKeyDown()
                && (eigenaar() == null ? player.getAbilities().instabuild : isVan(player))) {
            if (eigenaar() != null)
                player.sendOverlayMessage(Component.translatable("gui.guhs.einde2_vetbootje.naar_huis",
                        naam()).withStyle(ChatFormatting.GOLD));
            vaarwel();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPickable() {
        // Must be pickable, or clicks and hits never reach interact and hurtServer.
        return !isRemoved();
    }

    /**
     * No collision box for others, so nothing can stand on or bump into it.
     */
    @Override
    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return new ItemStack(E2VetbootjeFeature.VETBOOTJE_FLUITJE.get());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The comparison is against the squared distance: rendered up to 160 blocks.
        return distance < 160.0 * 160.0;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Opslaan (server-zijde; de client leest de synced data)
    // -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput tag) {
        // Without an "Eigenaar" tag, the boat stays without an owner. "Nr" defaults to 0.
        tag.read("Eigenaar", UUIDUtil.CODEC).ifPresent(this::zetEigenaar);
        nr = tag.getIntOr("Nr", 0);
        zetKleur(DyeColor.byId(tag.getIntOr("Kleur", Vetbootje.STANDAARD_KLEUR.getId())));
        zetZeil(Zeil.vanNaam(tag.getStringOr("Zeil", "")));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) {
        UUID e = eigenaar();
        // The owner is only written when there is one, matching the optional read above.
        if (e != null) tag.store("Eigenaar", UUIDUtil.CODEC, e);
        tag.putInt("Nr", nr);
        tag.putInt("Kleur", kleur().getId());
        tag.putString("Zeil", zeil().name());
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Geckolib
    // -----------------------------------------------------------------------------------------------------------------

    private static final RawAnimation ZWEVEN = RawAnimation.begin().thenLoop("animation.vetbootje.zweven");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition is 0 ticks, and the animation loops continuously.
        controllers.add(new AnimationController<>("zweven", 0, state -> state.setAndContinue(ZWEVEN)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
