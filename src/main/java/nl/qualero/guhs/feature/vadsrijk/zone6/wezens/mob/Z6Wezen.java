package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Levels;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Tips;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabellen;
import nl.qualero.guhs.feature.vadsrijk.kern.mob.Affix;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensApi;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensPlekken;

/**
 * Basis van de zone-6-wezens. Grond-wezens gebruiken gewone doelen; vliegende wezens
 * sturen zichzelf in `vliegTick`. De afloop bepaalt wat er bij de plof gebeurt.
 */
public abstract class Z6Wezen extends RijkWezen {

    /** Wat er met een wezen gebeurt als het ploft. */
    public enum Afloop {
        OPVROLIJKEN,
        MIKA,
        VERSLAAN
    }

    private boolean benoemd;
    private double hoek;

    protected Z6Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // This runs inside the constructor, before subclass fields are set, so vliegt() must not
        // depend on instance fields. The same holds for registerGoals, which the Mob constructor
        // calls.
        if (vliegt()) {
            setNoGravity(true);
        }
    }

    @Override
    protected boolean hogeZone() {
        return true;
    }

    /** De naam van het wezen; bepaalt de loot-tabel ("z6wezens:<naam>") en de tip-sleutel. */
    public abstract String naam();

    /** De HP-basis op level 1. */
    protected abstract double hpBasis();

    /** De klap-basis op level 1. */
    protected abstract double klapBasis();

    /** Hoe dit wezen ontvadst. Standaard OPVROLIJKEN. */
    public Afloop afloop() {
        return Afloop.OPVROLIJKEN;
    }

    /** Of de afloop MIKA is. */
    public final boolean mika() {
        return afloop() == Afloop.MIKA;
    }

    /** Weegfactor voor de xp-beloning. */
    protected double xpGewicht() {
        return 1.0;
    }

    /** Zweeft dit wezen? Dan stuurt `vliegTick` het in plaats van de navigatie. */
    public boolean vliegt() {
        return false;
    }

    /** Het id van het huisdier dat dit wezen kan geven; null = geen huisdier. */
    @Nullable
    public String huisdier() {
        return null;
    }

    /** De kans (0-1) op het huisdier. */
    public double huisdierKans() {
        return 0.01;
    }

    /** Een leider is een wezen waarvan de spawner met "z6wezens:leider_" begint. */
    public boolean leider() {
        return spawner.startsWith("z6wezens:leider_");
    }

    @Override
    protected double basisVads(int lv) {
        // HP grows linearly by 30% of the base per level above 1. Example: hpBasis 100 at level 11
        // gives 100 * (1 + 3.0) = 400.
        return hpBasis() * (1 + 0.30 * (lv - 1));
    }

    @Override
    protected double basisSchade(int lv) {
        // Damage grows by 22% of the base per level above 1. Example: klapBasis 10 at level 11
        // gives 10 * (1 + 2.2) = 32.
        return klapBasis() * (1 + 0.22 * (lv - 1));
    }

    @Override
    public int xp() {
        // The level is clamped to 1..99 before the lookup, so a level of 0 or above 99 still gives
        // a value. Example: beloningXp 1100 with xpGewicht 1.0 gives round(20.0) = 20; the result
        // is never below 1.
        int lv = Math.max(1, Math.min(99, mobLevel()));
        // De beloning-xp gedeeld door 55, gewogen met xpGewicht; minstens 1.
        return (int) Math.max(1, Math.round(Levels.beloningXp(lv) / 55.0 * xpGewicht()));
    }

    @Override
    public @Nullable String lootTabel() {
        return "z6wezens:" + naam();
    }

    @Override
    public Element standaardElement() {
        return Element.NATUUR;
    }

    @Override
    public void stelIn(int lv, @Nullable Element element, boolean elit, Set<Affix> affixen) {
        super.stelIn(lv, element, elit, affixen);
        // Alleen bij de afloop OPVROLIJKEN ontvadst het wezen.
        zetOntvadst(afloop() == Afloop.OPVROLIJKEN);
    }

    @Override
    protected @Nullable String tip() {
        return null;   // geen basis-tip; `tick` toont de tip per wezen
    }

    @Override
    protected SoundEvent piepGeluid() {
        return mika() ? SoundEvents.OCELOT_HURT : (afloop() == Afloop.VERSLAAN ? SoundEvents.SAND_HIT : SoundEvents.FOX_AMBIENT);
    }

    /** Vliegende wezens hebben geen zwaartekracht tot ze ploffen. */
    @Override
    public boolean isNoGravity() {
        // Once a flier has ploffed it gets gravity back and falls, whatever setNoGravity was
        // given.
        return vliegt() ? !geplofd() : super.isNoGravity();
    }

    /** Vliegende wezens krijgen geen valschade. */
    @Override
    protected void checkFallDamage(double hoogte, boolean opDeGrond, BlockState bs, BlockPos pos) {
        if (!vliegt()) super.checkFallDamage(hoogte, opDeGrond, bs, pos);
    }

    @Override
    protected boolean gebruiktNavigatie() {
        return !vliegt();        // een vlieger stuurt zelf, niet via het padvinden
    }

    /** Het punt waar een vlieger heen wil.
     *  `null` = geen vaste houding (het wezen zweeft naar huis of een willekeurige kant op). */
    @Nullable
    protected Vec3 stuur(ServerLevel level, @Nullable LivingEntity doel) {
        return null;
    }

    /** Hoe hoog boven de grond een vlieger zweeft. */
    protected double vliegHoogte() {
        return 2.5;
    }

    /** De vliegsnelheid. */
    protected double vliegSnelheid() {
        return 0.16;
    }

    @Override
    protected void registerGoals() {
        // Fliers get no FloatGoal, melee or stroll goals, because those would fight vliegTick for
        // the movement.
        if (vliegt()) {
            // Vliegers krijgen alleen kijken, wraak en aggro; de beweging regelt `vliegTick`.
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
            return;
        }
        doelen();
    }

    /** De doelen voor een grond-wezen; standaard `standaardDoelen(1.0, true)`. */
    protected void doelen() {
        standaardDoelen(1.0, true);
    }

    /** Zwemmen, melee-aanval, rondlopen, kijken, wraak (eventueel met alarm voor anderen) en aggro. */
    protected void standaardDoelen(double snelheid, boolean cirkelRoepen) {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        var wraak = new HurtByTargetGoal(this);
        targetSelector.addGoal(1, cirkelRoepen ? wraak.setAlertOthers() : wraak);
        targetSelector.addGoal(2, new RijkWezen.Aggro(this));
    }

    /** De horizontale kijkrichting als eenheidsvector. */
    protected Vec3 voor() {
        double r = Math.toRadians(getYRot());
        // Yaw 0 faces +z. Example: yaw 90 gives (-1, 0, 0).
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Klapt elke speler binnen `straal` van `midden`; geeft het aantal. */
    protected int klapRond(Vec3 midden, double straal, double schadeFactor, Schade.Soort soort, String skill) {
        int n = 0;
        // The count returned is the number of players hit.
        for (Player p : spelersRond(midden, straal)) {
            klap(p, schadeFactor, soort, skill);
            n++;
        }
        return n;
    }

    /** De y boven het eerste vaste blok of de eerste vloeistof onder `punt` (tot ~30 blokken
     *  diep); anders `punt.y - 4`. */
    protected double grond(Vec3 punt) {
        BlockPos.MutableBlockPos zoek = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(punt.x), bz = Mth.floor(punt.z);
        // The scan starts 6 blocks above the point and runs down to just above 30 below. Example:
        // punt.y 64.3 checks y from 70 down to 35.
        for (int y = Mth.floor(punt.y) + 6; y > punt.y - 30; y--) {
            zoek.set(bx, y - 1, bz);
            // The block below y is tested, so the result is the top face of the hit block. Fluid
            // counts as ground, so fliers hover above water too.
            if (!level().getBlockState(zoek).getCollisionShape(level(), zoek).isEmpty()
                    || !level().getFluidState(zoek).isEmpty()) {
                return y;
            }
        }
        return punt.y - 4;
    }

    /** Een levend doelwit dat geen speler in creative of spectator is. */
    protected static boolean geldig(@Nullable LivingEntity doel) {
        return doel != null && doel.isAlive()
                && (!(doel instanceof Player p) || (!p.isCreative() && !p.isSpectator()));
    }

    @Override
    public void tick() {
        super.tick();
        // All steering, naming and tips run only on the server.
        if (level().isClientSide() || !(level() instanceof ServerLevel level)) return;
        if (geplofd()) {
            // Wezens die niet opvrolijken verdwijnen kort na de plof.
            if (afloop() != Afloop.OPVROLIJKEN && plofTicks() >= 4) discard();
            return;
        }
        // Eenmalig de leidernaam zetten.
        if (!benoemd && leider()) {
            benoemd = true;
            // The name key is whatever follows the prefix. Example: spawner "z6wezens:leider_x"
            // gives "vadsrijk.z6wezens.leider.x".
            setCustomName(Component.translatable("vadsrijk.z6wezens.leider."
                    + spawner.substring("z6wezens:leider_".length())));
        }
        if (vliegt() && !isNoAi()) vliegTick(level);

        // Op een veilige plek: doel loslaten en naar huis.
        if (tickCount % 20 == 7 && !spawner.isEmpty() && Z6WezensPlekken.veilig(getX(), getZ())) {
            setTarget(null);
            Vec3 thuis = thuisDoel();
            // Fliers skip this; vliegTick already steers them to thuisDoel when stuur gives
            // nothing.
            if (thuis != null && gebruiktNavigatie()) {
                getNavigation().moveTo(thuis.x, thuis.y, thuis.z, 1.2);
            }
        }
        // Toon de tip van dit wezen aan een speler die het dichtbij als doel heeft.
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer p && distanceTo(p) < 14.0F) {
            Tips.toon(p, "vadsrijk.z6wezens.tip." + naam());
        }
    }

    /** De beweging van een vlieger. */
    private void vliegTick(ServerLevel level) {
        // While stil(), the speed halves each tick and no steering happens.
        if (stil()) {
            // Stil: afremmen.
            setDeltaMovement(getDeltaMovement().scale(0.5));
            return;
        }
        LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
        // A dead target, or a player in creative or spectator mode, is dropped here so that aggro
        // can pick a new one.
        if (doel == null && getTarget() != null) {
            // Een ongeldig doel loslaten.
            setTarget(null);
        }
        Vec3 wil = stuur(level, doel);
        double grondY = grond(position());
        if (wil == null) {
            // Geen stuurpunt: naar huis, of elke drie seconden een nieuwe willekeurige richting,
            // op vliegHoogte met een lichte golfbeweging.
            Vec3 thuis = thuisDoel();
            // A new heading is picked only every 60 ticks. In between, the aim point stays 2.5
            // blocks ahead in the same direction, which gives a steady drift.
            if (tickCount % 60 == 0) hoek = getRandom().nextDouble() * Math.PI * 2;
            wil = thuis != null ? thuis
                    : position().add(Math.cos(hoek) * 2.5, 0, Math.sin(hoek) * 2.5);
            // The bob is ±0.6 blocks, with a period of about 2π / 0.05 ≈ 126 ticks.
            wil = new Vec3(wil.x, grondY + vliegHoogte() + Math.sin(tickCount * 0.05) * 0.6, wil.z);
        }

        double waterY = grond(wil);
        // The flier never aims lower than 0.8 above the ground or water under the aim point, even
        // if stuur asks for lower.
        Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, waterY + 0.8) - getY(), wil.z - getZ());
        double snelheid = vliegSnelheid() * (affixen.contains(Affix.SNEL) ? 1.4 : 1.0);
        // The step is capped at the speed. Example: 0.16, or 0.224 with SNEL. Shorter offsets are
        // used as they are, so the flier does not overshoot.
        Vec3 v = naar.lengthSqr() > snelheid * snelheid ? naar.normalize().scale(snelheid) : naar;

        // Zacht bijsturen naar de gewenste snelheid.
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));

        // Kijk naar het doel, of in de vliegrichting.
        if (doel != null) {
            lookAt(doel, 30.0F, 30.0F);
        } else if (naar.horizontalDistanceSqr() > 0.01) {
            // This is the inverse of voor(), so the body faces the way it moves.
            setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
        }
        setYBodyRot(getYRot());
    }

    @Override
    protected void beloon(ServerLevel level, Set<ServerPlayer> helpers) {
        String tabel = lootTabel();
        // Een elite gebruikt de "_elite"-tabel als die bestaat en geeft drievoudige xp;
        // kleine wezens geven geen loot en 0,4 keer de xp.
        boolean zwaar = elite();
        // Small wezens drop no loot. An elite falls back to the base table when no "_elite" table
        // exists.
        LootTabel tab = tabel != null && !klein()
                ? (zwaar && LootTabellen.van(tabel + "_elite") != null
                        ? LootTabellen.van(tabel + "_elite") : LootTabellen.van(tabel))
                : null;
        // Example: xp() 20 gives 60 for an elite, 8 for a small wezen, and 24 for a small elite.
        int xpGroep = (int) Math.round(xp() * (zwaar ? 3 : 1) * (klein() ? 0.4 : 1.0));
        Spelers.geefXpGroep(helpers, xpGroep, "mob", mobLevel());
        for (ServerPlayer p : helpers) {
            // Only the OPVROLIJKEN afloop counts toward opgevrolijkt. XP and verslagen are still
            // given when there is no table.
            if (afloop() == Afloop.OPVROLIJKEN) Spelers.data(p).opgevrolijkt++;
            Z6WezensApi.verslagen(p, this);
            if (tab == null) continue;
            // Each helper gets an own roll, so loot is per player and not shared.
            LootTabel.Resultaat rol = tab.rol(mobLevel(), getRandom());
            List<ItemStack> items = new ArrayList<>(rol.items());
            LootBundel.laatVallen(p, position().add(0, 0.5, 0), new LootTabel.Resultaat(items, rol.munten()),
                    elite() ? 1 : 0);
        }
    }

    /** MIKA verdwijnt in rook, VERSLAAN in zand; de rest ploft standaard en laat een zoutkorst achter. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel level)) return;
        double b = getBbWidth(), h = getBbHeight();
        switch (afloop()) {
            case MIKA -> {
                // Rook, een knal en een korte afscheidstekst; daarna onzichtbaar.
                level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.8, getZ(),
                        40, b / 2 + 0.3, 0.8, b / 2 + 0.3, 0.04);
                level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(),
                        25, b / 2, 0.6, b / 2, 0.06);
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1.0F, 1.5F);
                // Een van vier afscheidsteksten boven het hoofd.
                Getallen.tekst(level, getX(), getY() + h + 0.5, getZ(),
                        Component.translatable("vadsrijk.z6wezens.mika.weg." + getRandom().nextInt(4)), 0.85F);
                setInvisible(true);
            }
            case VERSLAAN -> {
                // Vallend zand, glinsters en het geluid van brekend zand; daarna onzichtbaar.
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState()),
                        getX(), getY() + h / 2, getZ(),
                        (int) (30 * Math.max(1.0, b)), b / 2, h / 2, b / 2, 0.05);
                Z6Vfx.glinster(level, position().add(0, h / 2, 0), Math.max(0.8, b));
                level.playSound(null, getX(), getY(), getZ(), SoundEvents.SAND_BREAK, SoundSource.HOSTILE, 1.2F, 1.3F);
                setInvisible(true);
            }
            default -> {
                // De standaard-plof, dan een zoutkorst.
                super.opPlof();
                Z6Vfx.zoutKorst(level, position().add(0, h * 0.6, 0), b);
            }
        }
    }

    /** Een paar grijze stofdeeltjes boven het hoofd van het wezen. */
    protected void mopper(ServerLevel level) {
        level.sendParticles(new DustParticleOptions(0xB8B4C4, 1.2F),
                getX(), getY() + getBbHeight() + 0.2, getZ(), 4, 0.2, 0.1, 0.2, 0);
    }
}
