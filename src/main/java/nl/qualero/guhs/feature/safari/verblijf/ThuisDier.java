package nl.qualero.guhs.feature.safari.verblijf;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.bouwhulp.helpers.Bouwopdracht;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.SafariDier;

/** Een safaridier dat bij een {@link VerblijfsbordBlockEntity} hoort: het blijft binnen zijn grens,
 *  helpt soms op een werkplek en kan gevoerd, geaaid en (als rijdier) bereden worden. */
public class ThuisDier extends SafariDier {

    /** Voer dat elk dier lust; daarnaast heeft elke soort zijn eigen voerlijst. */
    public static final TagKey<Item> SAFARIVOER = ItemTags.create(Guhs.id("safarivoer"));

    /**
     * Synchronised so that clients know the variation, see tint.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIATIE = SynchedEntityData.defineId(
            ThuisDier.class, EntityDataSerializers.INT);
    /** Gezet zolang het dier wegvliegt. */
    private static final EntityDataAccessor<Boolean> DATA_BUNDEL = SynchedEntityData.defineId(
            ThuisDier.class, EntityDataSerializers.BOOLEAN);

    /** Hoe ver een dier in een rechthoekig verblijf buiten zijn grens mag komen voordat het teruggezet wordt. */
    private static final int MARGE = 8;

    /**
     * BlockPos.ZERO until koppel or loading sets it.
     */
    private BlockPos bord = BlockPos.ZERO;
    private @Nullable UUID bordId;
    /** > 0: weggevlogen voor zoveel ticks; < 0: verstopt voor zoveel ticks; daarna terug naar huis. */
    private int wegTot;
    /** Ticks tot het dier weer om zich heen kijkt naar vrienden of speeltjes. */
    private int rondkijken = 100;
    /** Bord-vorm (kopie uit de BE). */
    private boolean rechthoek;
    private int halfBreed = 12, halfDiep = 12;
    /** Aaien/voer-log per spel-dag. */
    private long voerDag = -1, aaiDag = -1;
    /**
     * Snacks eaten on voerDag, 0 to 4.
     */
    private int snacks;
    /** Tick waarop het werkuitje afloopt als het niet verlengd wordt. */
    private int werkTot;
    /** Ticks die het dier na een werkuitje nog krijgt om zelf naar huis te lopen. */
    private int thuisLopen;
    private @Nullable BlockPos werkplek;
    private int werkStraal;
    private int volgendWerk;

    public ThuisDier(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VARIATIE, 0);
        builder.define(DATA_BUNDEL, false);
    }

    /** Koppel dit dier aan het bord waar het geboren/geplaatst is. */
    public void koppel(VerblijfsbordBlockEntity be, String variant, int variatie) {
        this.bord = be.getBlockPos().immutable();
        this.bordId = be.bordId();
        entityData.set(DATA_VARIATIE, variatie);
        neemVorm(be);
        zet(be.soort(), variant, be.middelpunt(), be.straal(), -1, -1, 0);
    }

    /** Neem de huidige vorm van het bord over. */
    public void neemVorm(VerblijfsbordBlockEntity be) {
        this.rechthoek = be.rechthoek();
        this.halfBreed = be.breedte();
        this.halfDiep = be.diepte();
        zetThuis(be.middelpunt(), be.straal());
    }

    /** De positie van het bord. */
    public BlockPos bord() {
        return bord;
    }

    /** De id van het bord. */
    public @Nullable UUID bordId() {
        return bordId;
    }

    public int variatie() {
        return entityData.get(DATA_VARIATIE);
    }

    public boolean bundel() {
        return entityData.get(DATA_BUNDEL);
    }

    @Override
    protected boolean binnenThuis(int x, int z) {
        // rechthoekig verblijf; tijdens een werkuitje geldt de ronde werkplek
        if (rechthoek && werkplek == null) {
            // Half sizes: halfBreed 12 allows 12 blocks either side of the centre, so a rectangle
            // 25 blocks wide.
            return Math.abs(x - thuis().getX()) <= halfBreed && Math.abs(z - thuis().getZ()) <= halfDiep;
        }
        return super.binnenThuis(x, z);
    }

    private boolean binnenMarge(double x, double z, int marge) {
        if (!rechthoek) {
            return Math.hypot(x - (thuis().getX() + 0.5), z - (thuis().getZ() + 0.5)) <= straal() + marge;
        }
        // With halfBreed 12 and marge 8 the animal may stray up to 20 blocks from the centre along
        // x. Distances are measured from the block centre, hence the +0.5.
        return Math.abs(x - (thuis().getX() + 0.5)) <= halfBreed + marge
                && Math.abs(z - (thuis().getZ() + 0.5)) <= halfDiep + marge;
    }

    @Override
    protected void bewaak(ServerLevel level) {
        // No guarding while ridden or flying away. The rider or the flight decides where the
        // animal is.
        if (isVehicle() || wegTot > 0) return;
        if (werkplek != null) {
            // op de werkplek: loslopen mag, maar te ver weg of gevallen betekent terug naar de werkplek
            boolean gevallen = getY() < werkplek.getY() - 24 || getY() < level.getMinY() + 2;
            // More than 96 blocks away horizontally also counts as lost.
            if (gevallen || horizontaal(werkplek) > 96) {
                poef(level);
                // Put back within one block of the workplace, on the ground.
                BlockPos p = grond(level, werkplek.getX() + random.nextInt(3) - 1,
                        werkplek.getZ() + random.nextInt(3) - 1);
                teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                poef(level);
            }
            return;
        }
        if (thuisLopen > 0) {
            thuisLopen--;
            // thuisLopen counts down from the 600 set in naarHuis. Coming inside the border ends
            // the walk. Running out while still outside teleports the animal home.
            if (binnenMarge(getX(), getZ(), 0)) {
                thuisLopen = 0; // thuis
            } else if (thuisLopen == 0) {
                // te lang onderweg geweest: terugzetten
                poef(level);
                terugNaarHuis(level);
                poef(level);
            } else if (getNavigation().isDone()) {
                getNavigation().moveTo(thuis().getX() + 0.5, thuis().getY(), thuis().getZ() + 0.5, 1.1D);
            }
            return;
        }
        if (!rechthoek) {
            super.bewaak(level); // rond verblijf: de gewone bewaking
            return;
        }
        boolean gevallen = getY() < thuis().getY() - 24 || getY() < level.getMinY() + 2;
        // Outside the 8-block margin: teleport. Between 2 and 8 blocks outside: walk back on its
        // own. Within 2 blocks nothing happens.
        if (!binnenMarge(getX(), getZ(), MARGE) || gevallen) {
            // te ver buiten de grens of gevallen: terugzetten
            terugNaarHuis(level);
        } else if (!binnenMarge(getX(), getZ(), 2) && getNavigation().isDone()) {
            // in de marge: zelf terug naar binnen lopen
            getNavigation().moveTo(thuis().getX() + 0.5, thuis().getY(), thuis().getZ() + 0.5, 1.0D);
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;
        if (wegTot != 0) onderweg(level);
        if (werkplek != null) opWerkuitje(level);
        // bord weg of dit dier hoort er niet meer bij: verdwijnen
        if ((tickCount + getId()) % 40 == 0 && !hoortBijBord(level)) {
            poef(level);
            discard();
            return;
        }
        // Next look around in 160 to 319 ticks.
        if (--rondkijken <= 0) {
            rondkijken = 160 + random.nextInt(160);
            if (!slaapt() && !isVehicle() && wegTot == 0) {
                vrienden(level);
            }
        }
    }

    /** Klopt (en bestaat) het bord waaraan dit dier z'n identiteit ontleent? */
    boolean hoortBijBord(ServerLevel level) {
        // An unloaded board counts as still belonging. A loaded board while this animal has no
        // bordId counts as not belonging, so the animal is then discarded like any other orphan.
        if (bordId == null || !level.isLoaded(bord)) return !level.isLoaded(bord); // bord niet geladen = nog goed
        return level.getBlockEntity(bord) instanceof VerblijfsbordBlockEntity be
                && bordId.equals(be.bordId()) && be.familie(getUUID());
    }

    /** Zoek gezelschap: een bevriende soort in de buurt, anders soms een speeltje. */
    private void vrienden(ServerLevel level) {
        // A species without an entry in VerblijfData looks for no company.
        VerblijfData.Dier d = VerblijfData.dier(soort());
        if (d == null) return;
        for (ThuisDier ander : level.getEntitiesOfClass(ThuisDier.class,
                getBoundingBox().inflate(6), t -> t != this && !t.slaapt())) {
            // The first friend found ends the search, with hearts halfway between the two.
            if (d.vriend(ander.soort())) {
                doeActie("blij", 60);
                ander.doeActie("blij", 60);
                level.sendParticles(ParticleTypes.HEART, (getX() + ander.getX()) / 2,
                        getY() + getBbHeight(), (getZ() + ander.getZ()) / 2, 3, 0.4, 0.2, 0.4, 0.0);
                return;
            }
        }
        // geen vriend in de buurt: soms naar een speeltje
        BlockPos speeltje = Tevredenheid.zoekSpeeltje(level, blockPosition(), 8, d.speeltje());
        // Only one time in three. More than 3 blocks away (square 9) means walking there first.
        if (speeltje != null && random.nextInt(3) == 0) {
            if (distanceToSqr(Vec3.atCenterOf(speeltje)) > 9) {
                getNavigation().moveTo(speeltje.getX() + 0.5, speeltje.getY(), speeltje.getZ() + 0.5, 1.0D);
            } else {
                doeActie("blij", 80);
            }
        }
    }

    /** Help een tijdje op {@code plek}; opnieuw aanroepen verlengt het werkuitje. */
    public void werkuitje(BlockPos plek, int straal) {
        // The deadline is pushed 100 ticks forward on every call, even for the same spot. The
        // early return keeps a repeated call from resetting the path or the home centre.
        this.werkTot = tickCount + 100;
        if (plek.equals(werkplek)) return;
        this.werkplek = plek.immutable();
        this.werkStraal = Math.max(2, straal);
        this.thuisLopen = 0;
        // For the duration of the outing the home centre becomes the workplace. naarHuis puts the
        // board's own shape back via neemVorm.
        zetThuis(werkplek, werkStraal); // rond de werkplek rondlopen
        getNavigation().stop();
    }

    public @Nullable BlockPos werkplek() {
        return werkplek;
    }

    /** Stop het werkuitje en loop terug naar huis; {@code blij} laat het dier blij reageren. */
    public void naarHuis(@Nullable VerblijfsbordBlockEntity be, boolean blij) {
        if (werkplek == null) return;
        // Cleared before neemVorm so that binnenThuis applies the rectangle again.
        werkplek = null;
        // geen BE meegegeven: neem de vorm van het eigen bord over
        if (be == null && level().getBlockEntity(bord) instanceof VerblijfsbordBlockEntity b) be = b;
        if (be != null) neemVorm(be);
        this.thuisLopen = 600;
        if (blij) {
            doeActie("blij", 60);
            if (level() instanceof ServerLevel level) {
                level.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2, getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            }
        }
    }

    /** Kijk naar {@code pos} en speel een van de werkanimaties van de soort (of blij als die er geen heeft). */
    public void werk(BlockPos pos) {
        List<String> anims = Bouwopdracht.werkAnimaties(soort());
        getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (!anims.isEmpty()) {
            // bouw_sjouw is voor onderweg (zie opWerkuitje), niet voor op de plek zelf
            List<String> staand = anims.stream().filter(a -> !a.equals("bouw_sjouw")).toList();
            // If bouw_sjouw is the species' only animation, it is used on the spot after all.
            List<String> keuze = staand.isEmpty() ? anims : staand;
            speelActie(keuze.get(random.nextInt(keuze.size())), 40);
        } else {
            doeActie("blij", 40); // geen werkanimatie
        }
        // Next task no earlier than 40 to 79 ticks from now.
        volgendWerk = tickCount + 40 + random.nextInt(40);
    }

    private double horizontaal(BlockPos p) {
        double dx = getX() - (p.getX() + 0.5), dz = getZ() - (p.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    private void opWerkuitje(ServerLevel level) {
        // An outing ends on its own 100 ticks after the last werkuitje call.
        if (tickCount > werkTot) {
            naarHuis(null, false);
            return;
        }
        if (slaapt() || isVehicle() || vast() != null) return;
        double d = horizontaal(werkplek);
        // One block of slack beyond the radius before walking back. New path attempts come at most
        // every 20 ticks, offset per entity.
        if (d > werkStraal + 1) {
            // naar de werkplek lopen, soms al sjouwend
            if (getNavigation().isDone() && (tickCount + getId()) % 20 == 0) {
                BlockPos g = grond(level, werkplek.getX(), werkplek.getZ());
                getNavigation().moveTo(g.getX() + 0.5, g.getY(), g.getZ() + 0.5, 1.15D);
                if (Bouwopdracht.werkAnimaties(soort()).contains("bouw_sjouw") && random.nextInt(3) == 0) {
                    speelActie("bouw_sjouw", 60);
                }
            }
        } else if (tickCount > volgendWerk && random.nextInt(40) == 0) {
            // Works on a random spot at most 2 blocks from the workplace in x and z.
            BlockPos naar = werkplek.offset(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
            werk(naar);
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!(level() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = player.getItemInHand(hand);
        VerblijfData.Dier d = VerblijfData.dier(soort());

        // rijdier: sneakend met lege hand opstappen
        if (d != null && d.rijdier() && !isBaby() && player.isSecondaryUseActive()
                && stack.isEmpty() && !isVehicle()) {
            player.startRiding(this);
            return InteractionResult.SUCCESS_SERVER;
        }

        // Feeding is checked before petting and after mounting, so sneaking with an empty hand on
        // a mount always rides.
        if (!stack.isEmpty() && d != null && (stack.is(SAFARIVOER) || d.voer().contains(itemId(stack)))) {
            voer(level, player, stack);
            return InteractionResult.SUCCESS_SERVER;
        }
        // alleen aaien met een lege hoofdhand
        if (stack.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            aai(level, player);
            return InteractionResult.SUCCESS_SERVER;
        }
        return super.mobInteract(player, hand);
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    private long dag(ServerLevel level) {
        // Uses total game time, 24000 ticks per day, so setting the time of day does not start a
        // new day.
        return level.getGameTime() / 24000L;
    }

    private void aai(ServerLevel level, Player player) {
        doeActie("blij", 50);
        level.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() + 0.2, getZ(), 4, 0.3, 0.2, 0.3, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.NEUTRAL, 0.8F, 1.3F + random.nextFloat() * 0.3F);
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.geaaid", getDisplayName()));
        }
        aaiDag = dag(level);
        if (level.getBlockEntity(bord) instanceof VerblijfsbordBlockEntity be) be.verzorgd();
    }

    private void voer(ServerLevel level, Player player, ItemStack stack) {
        long vandaag = dag(level);
        // A new day resets the snack count.
        if (voerDag != vandaag) {
            voerDag = vandaag;
            snacks = 0;
        }
        // At most 4 snacks a day: two safarivoer or four ordinary food fill the day. With 3
        // snacks, safarivoer still counts and is capped at 4.
        int waarde = stack.is(SAFARIVOER) ? 2 : 1; // safarivoer = 2 snacks, gewoon voer = 1
        if (snacks >= 4) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.vol", getDisplayName()));
            }
            return;
        }
        snacks = Math.min(4, snacks + waarde);
        // Consumed only after the cap check, so a full animal never eats the item.
        stack.consume(1, player);
        // Eating animation only if the species has one.
        doeActie(info() != null && info().animaties().contains("eet") ? "eet" : "blij", 60);
        level.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight() * 0.8, getZ(), 2 + waarde, 0.3, 0.2, 0.3, 0.0);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EAT.value(), SoundSource.NEUTRAL, 0.7F, 1.2F);
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.translatable("gui.guhs.verblijf.gevoerd", getDisplayName()));
        }
        if (level.getBlockEntity(bord) instanceof VerblijfsbordBlockEntity be) be.gevoerd();
    }

    private @Nullable ParkData.Soort info() {
        return ParkData.get().soort(soort());
    }

    /** Al gevoerd vandaag? */
    public boolean vandaagGevoerd() {
        return level() instanceof ServerLevel l && voerDag == dag(l);
    }

    /** Al geaaid vandaag? */
    public boolean vandaagGeaaid() {
        return level() instanceof ServerLevel l && aaiDag == dag(l);
    }

    /** Rookwolkje met geluid, bij verschijnen en verdwijnen. */
    public void poef(ServerLevel level) {
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + getBbHeight() / 2.0F, getZ(),
                12, getBbWidth() / 2, getBbHeight() / 2, getBbWidth() / 2, 0.02);
        level.playSound(null, blockPosition(), SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 0.6F, 1.6F);
    }

    /** Verdwijn met een poef voor zoveel ticks. */
    public void verstop(ServerLevel level, int ticks) {
        poef(level);
        setInvisible(true);
        // Negative counts the hiding ticks, at least 1. verstop(level, 100) gives -100, which
        // onderweg counts up to 0.
        wegTot = -Math.max(1, ticks); // negatief: verstopt
    }

    /** Stop het verstoppen meteen en word weer zichtbaar. */
    public void kom(ServerLevel level) {
        // Only ends hiding, not flying away.
        if (wegTot < 0) {
            wegTot = 0;
            setInvisible(false);
        }
    }

    /** Vlieg een tijdje weg en kom daarna thuis terug. */
    public void vliegWeg(int ticks) {
        entityData.set(DATA_BUNDEL, true);
        doeActie("vlieg", 40);
        // Flies away for at least 60 ticks.
        wegTot = Math.max(60, ticks);
        setNoGravity(true);
    }

    public boolean weg() {
        return wegTot != 0;
    }

    private void onderweg(ServerLevel level) {
        boolean lens = wegTot < 0;
        if (lens) {
            // Hiding ends in place, without a teleport home.
            if (++wegTot == 0) {
                setInvisible(false);
                poef(level);
            }
            return;
        }
        getNavigation().stop();
        int verstreken = tickCount;
        if (!isInvisible()) {
            // opstijgen; hoog genoeg of af en toe zomaar: verdwijnen
            setDeltaMovement(0, 0.12, 0);
            // Rises 0.12 per tick. Vanishes once 10 blocks above home, or on a tick that is a
            // multiple of 64 with a one-in-two chance.
            if (getY() > thuis().getY() + 10 || verstreken % 64 == 0 && random.nextInt(2) == 0) {
                poef(level);
                setInvisible(true);
            }
        }
        // Only at the end of the flight does it go home and get gravity back.
        if (--wegTot == 0) {
            // tijd om: thuis weer verschijnen
            setInvisible(false);
            setNoGravity(false);
            entityData.set(DATA_BUNDEL, false);
            terugNaarHuis(level);
            poef(level);
        }
    }

    // --- berijden: de ruiter stuurt, het dier draait mee met de kijkrichting ---

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most one rider, and only players.
        return getPassengers().isEmpty() && passenger instanceof Player;
    }

    @Override
    protected void tickRidden(Player controller, Vec3 riddenInput) {
        super.tickRidden(controller, riddenInput);
        // Pitch is halved relative to the rider. Body and head follow the rider's yaw.
        Vec2 rot = new Vec2(controller.getXRot() * 0.5F, controller.getYRot());
        setRot(rot.y, rot.x);
        yBodyRot = yHeadRot = getYRot();
        // Old yaw set equal to the new one, so the body doesn't swing from the previous rotation.
        yRotO = yBodyRot;
        // Forward on the ground: a small hop every 8 ticks.
        if (onGround() && riddenInput.z > 0.1 && (tickCount & 7) == 0) {
            setDeltaMovement(getDeltaMovement().x, 0.32, getDeltaMovement().z); // huppel
        }
    }

    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        // achteruit kan, maar een kwart zo snel als vooruit
        float zij = controller.xxa * 0.5F;
        float vooruit = controller.zza;
        return new Vec3(zij, 0, vooruit <= 0 ? vooruit * 0.25F : vooruit);
    }

    protected float getRiddenSpeed(Player controller) {
        // 15% faster than its own movement speed.
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.15F;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // After dismounting outside the 2-block margin, the animal walks home.
        if (level() instanceof ServerLevel level && !binnenMarge(getX(), getZ(), 2)) {
            getNavigation().moveTo(thuis().getX() + 0.5, thuis().getY(), thuis().getZ() + 0.5, 1.2D);
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("BordX", bord.getX());
        tag.putInt("BordY", bord.getY());
        tag.putInt("BordZ", bord.getZ());
        tag.storeNullable("BordId", UUIDUtil.CODEC, bordId);
        tag.putBoolean("Rechthoek", rechthoek);
        tag.putInt("HalfBreed", halfBreed);
        tag.putInt("HalfDiep", halfDiep);
        tag.putInt("Variatie", variatie());
        tag.putLong("VoerDag", voerDag);
        tag.putLong("AaiDag", aaiDag);
        tag.putInt("Snacks", snacks);
    }

    @Override
    public void readAdditionalSaveData(ValueInput tag) {
        super.readAdditionalSaveData(tag);
        // No saved board gives 0,0,0. Day -1 means never fed or petted.
        bord = new BlockPos(tag.getIntOr("BordX", 0), tag.getIntOr("BordY", 0), tag.getIntOr("BordZ", 0));
        bordId = tag.read("BordId", UUIDUtil.CODEC).orElse(null);
        rechthoek = tag.getBooleanOr("Rechthoek", false);
        halfBreed = tag.getIntOr("HalfBreed", 12);
        halfDiep = tag.getIntOr("HalfDiep", 12);
        entityData.set(DATA_VARIATIE, tag.getIntOr("Variatie", 0));
        voerDag = tag.getLongOr("VoerDag", -1L);
        aaiDag = tag.getLongOr("AaiDag", -1L);
        snacks = tag.getIntOr("Snacks", 0);
        // Hiding and flying away are not saved. A reloaded animal is always visible, back on the
        // ground and without the bundle, and gravity follows hangt() again.
        wegTot = 0; setInvisible(false); setNoGravity(hangt()); entityData.set(DATA_BUNDEL, false);
    }

    /** Kleurtint (ARGB) per variatie; variatie 0 geeft wit. */
    public static int tint(int variatie) {
        // positiveModulo also maps negative variations into 0..5: -1 gives 5 and 7 gives 1.
        return switch (Mth.positiveModulo(variatie, 6)) {
            case 1 -> 0xFFF4ECE2;
            case 2 -> 0xFFE8E0D8;
            case 3 -> 0xFFFFF2E4;
            case 4 -> 0xFFEDEDF4;
            case 5 -> 0xFFF7E9DF;
            default -> 0xFFFFFFFF;
        };
    }

    static Identifier id() {
        return Guhs.id("safari_thuisdier");
    }
}
