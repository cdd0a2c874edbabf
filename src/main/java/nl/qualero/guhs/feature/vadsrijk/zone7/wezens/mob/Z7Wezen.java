package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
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
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensApi;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensPlekken;

/**
 * Basis voor een zone-7-wezen: afloop-soort, HP en schade opgeschaald vanaf een basis per soort,
 * en een eigen stuur-AI voor vliegers.
 *
 * <p><b>Afloop</b> (3 soorten):
 * <ul>
 *   <li>{@link Afloop#AFSTELLEN} — stoom-plof en 'afgesteld'-tekst; het wezen wordt ontvadst.</li>
 *   <li>{@link Afloop#DEMPER} — roet, poof en een 'weg'-tekst, daarna onzichtbaar.</li>
 *   <li>{@link Afloop#VONK} — vonken-plof, daarna onzichtbaar.</li>
 * </ul>
 *
 * <p>Leiders dragen een naam-tag uit hun {@code spawner} ({@code z7wezens:leider_...}).
 */
public abstract class Z7Wezen extends RijkWezen {

    private boolean benoemd;

    public enum Afloop { AFSTELLEN, DEMPER, VONK }

    protected Z7Wezen(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // vliegt() runs in the super constructor chain before subclass fields exist. Overrides
        // must return a constant and read no instance fields.
        if (vliegt()) setNoGravity(true);
    }

    @Override protected boolean hogeZone() { return true; }

    // ---- wat elk lid per soort instelt -------------------------------------------------

    /** De soortnaam; bepaalt de loot-tabel en de tip-sleutel. */
    public abstract String naam();

    /** HP bij level 1. Opschaling gaat over deze basis. */
    protected abstract double hpBasis();

    /** Klap-schade bij level 1. */
    protected abstract double klapBasis();

    /** Standaard: AFSTELLEN. */
    public Afloop afloop() { return Afloop.AFSTELLEN; }
    public final boolean demper() { return afloop() == Afloop.DEMPER; }

    /** XP-factor voor dit wezen. */
    protected double xpGewicht() { return 1.0; }

    /** Luchtvaart: geen zwaartekracht, geen valschade, stuur-AI i.p.v. grondnavigatie. */
    public boolean vliegt() { return false; }

    /**
     * Het huisdier van dit type. Default {@code null}: geen eigen huisdier.
     *
     * @see #huisdierKans()
     */
    @Nullable public String huisdier() { return null; }

    /** Kans op het huisdier. */
    public double huisdierKans() { return 0.01; }

    /** True voor leiders (spawner {@code z7wezens:leider_...}) — zij krijgen de naam-tag. */
    public boolean leider() { return spawner.startsWith("z7wezens:leider_"); }

    // ---- statblok: opschaal-formule-basis vervangen --------------------------------------

    /** +30%/level. */
    @Override protected double basisVads(int level) {
        // Example: hpBasis 100 at level 5 gives 100 × (1 + 0.30×4) = 220.
        return hpBasis() * (1 + 0.30 * (level - 1));
    }

    /** +22%/level. */
    @Override protected double basisSchade(int level) {
        // Example: klapBasis 10 at level 5 gives 10 × (1 + 0.22×4) = 18.8.
        return klapBasis() * (1 + 0.22 * (level - 1));
    }

    /** XP: {@link Levels#beloningXp} van het mob-level (1..99), gedeeld door 55, maal de factor. */
    @Override public int xp() {
        // The level is clamped to 1..99 before the lookup, and the result is never below 1 XP.
        int lvl = Math.max(1, Math.min(99, mobLevel()));
        return (int) Math.max(1, Math.round(
                Levels.beloningXp(lvl) / 55.0 * xpGewicht()));
    }

    @Override @Nullable public String lootTabel() { return "z7wezens:" + naam(); }

    @Override public Element standaardElement() {
        // VONK maps to ROZE, DEMPER to WATER, and AFSTELLEN to VUUR.
        return afloop() == Afloop.VONK ? Element.ROZE : demper() ? Element.WATER : Element.VUUR;
    }

    /** Alleen AFSTELLEN-wezens worden ontvadst. */
    @Override
    public void stelIn(int level, @Nullable Element element, boolean elite, Set<Affix> affixen) {
        super.stelIn(level, element, elite, affixen);
        // Set after super.stelIn, so it is decided from afloop() alone.
        zetOntvadst(afloop() == Afloop.AFSTELLEN);
    }

    // ---- klank & vlucht ------------------------------------------------------------------

    @Override @Nullable protected String tip() { return null; }

    @Override protected SoundEvent piepGeluid() {
        return demper() ? net.minecraft.sounds.SoundEvents.WOOL_PLACE
                        : afloop() == Afloop.VONK ? net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME
                                                  : net.minecraft.sounds.SoundEvents.COPPER_HIT;
    }

    /** Vliegers zweven met {@link #vliegTick} tot ze geplofd zijn. */
    @Override public boolean isNoGravity() { return vliegt() ? !geplofd() : super.isNoGravity(); }

    /** Vliegers krijgen geen valschade. */
    @Override
    protected void checkFallDamage(double y, boolean grond, BlockState state, BlockPos pos) {
        if (!vliegt()) super.checkFallDamage(y, grond, state, pos);
    }

    // ---- brein: vliegers zonder navigatie ------------------------------------------------

    /** Vliegers laten het pad-zoeken liggen: de stuur-tick (vliegTick) stuurt zelf. */
    @Override protected boolean gebruiktNavigatie() { return !vliegt(); }

    /** Stuurpunt net naast het doel, op een deel van de vlieghoogte. Zonder doel: null. */
    @Nullable protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
        if (doel == null) return null;
        Vec3 r = position().subtract(doel.position()).multiply(1, 0, 1);
        // The 0.05 rad added each call moves the aim point a little around the target. A flyer
        // that keeps steering therefore circles at 2.2 blocks, 0.6 × vliegHoogte above the
        // target's feet (1.2 with the default 2.0).
        double a = Math.atan2(r.z, r.x) + 0.05;
        return doel.position().add(Math.cos(a) * 2.2, vliegHoogte() * 0.6, Math.sin(a) * 2.2);
    }
    /** Houdhoogte boven de grond (blokken). */
    protected double vliegHoogte() { return 2.0; }
    /** Normale vliegsnelheid; een 'snel'-affix tilt hem ×1.4. */
    protected double vliegSnelheid() { return 0.16; }

    // ---- doelzoeken ----------------------------------------------------------------------

    @Override
    protected void registerGoals() {
        if (vliegt()) {
            // Flyers get no movement goals; all their movement comes from vliegTick.
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12f));
            targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
            targetSelector.addGoal(2, new Aggro(this));
        } else {
            doelen();
        }
    }

    /** Overschrijf voor een aangepaste grond-AI (zie {@link #standaardDoelen}). */
    protected void doelen() { standaardDoelen(1.0, true); }

    // ---- beweging ------------------------------------------------------------------------

    private double hoek;

    /** Vlieg-AI: stuurt de beweging zelf, zonder navigatie. */
    private void vliegTick(ServerLevel sl) {
        // A silenced flyer halves its velocity each tick and does not steer.
        if (stil()) {
            setDeltaMovement(getDeltaMovement().scale(0.5));
            return;
        }
        LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
        // Drops a dead, creative or spectator target so the flyer stops chasing it.
        if (doel == null && getTarget() != null) setTarget(null);

        Vec3 wil = stuur(sl, doel);
        double g = grond(position());
        if (wil == null) {
            // zonder doel: naar huis of zwerven op houdhoogte, met een zacht golfje
            Vec3 thuis = thuisDoel();
            // A new random wander heading every 60 ticks. Without a home point it drifts 2.5
            // blocks that way.
            if (tickCount % 60 == 0) hoek = getRandom().nextDouble() * Math.PI * 2;
            wil = thuis != null ? thuis : position().add(Math.cos(hoek) * 2.5, 0, Math.sin(hoek) * 2.5);
            // Height comes from the ground under the flyer itself, plus a ±0.5 bob with a period
            // of about 2π/0.07 ≈ 90 ticks.
            wil = new Vec3(wil.x, g + vliegHoogte() + Math.sin(tickCount * 0.07) * 0.5, wil.z);
        }
        // nooit de grond in schieten: het doel-punt minstens 0.8 boven de grond eronder
        double gw = grond(wil);
        // Keeps the aim point at least 0.8 above the ground under the target spot. The ground is
        // probed at the aim point, not under the flyer, so a flyer crossing a ledge climbs before
        // it reaches it.
        Vec3 naar = new Vec3(wil.x - getX(), Math.max(wil.y, gw + 0.8) - getY(), wil.z - getZ());
        double snel = vliegSnelheid() * (affixen.contains(Affix.SNEL) ? 1.4 : 1.0);
        // The step is capped at the speed. When the aim point is closer than one step, the exact
        // remainder is used, so the flyer doesn't overshoot.
        Vec3 v = naar.lengthSqr() > snel * snel ? naar.normalize().scale(snel) : naar;
        // Blends the old velocity (×0.6) with the new step (×0.5). Steering the same way each tick
        // settles at 0.5/(1−0.6) = 1.25× the step. With 0.16 that is 0.2 blocks/tick, or 0.28 with
        // SNEL.
        setDeltaMovement(getDeltaMovement().scale(0.6).add(v.scale(0.5)));

        if (doel != null) lookAt(doel, 30f, 30f);
        else if (naar.horizontalDistanceSqr() > 0.01)
            setYRot((float) Math.toDegrees(Math.atan2(-naar.x, naar.z)));
        setYBodyRot(getYRot());
    }

    /** Het afloop-moment: effecten per {@link Afloop}-soort. */
    @Override
    protected void opPlof() {
        if (!(level() instanceof ServerLevel sl)) return;
        double w = getBbWidth();
        double h = getBbHeight();
        switch (afloop()) {
            case DEMPER -> {
                Z7Vfx.roet(sl, position().add(0, 0.8, 0), w / 2 + 0.6);
                sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.8, getZ(), 25, w / 2, 0.6, w / 2, 0.06);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 1f, 1.5f);
                Getallen.tekst(sl, getX(), getY() + h + 0.5, getZ(),
                        Component.translatable("vadsrijk.z7wezens.demper.weg." + getRandom().nextInt(4)), 0.85f);
                setInvisible(true);
            }
            case VONK -> {
                Z7Vfx.vonken(sl, position().add(0, h / 2, 0), Math.max(0.8, w));
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_CLUSTER_BREAK,
                        SoundSource.HOSTILE, 1f, 1.6f);
                setInvisible(true);
            }
            default -> {
                // Only AFSTELLEN runs the parent plof; the other kinds replace it entirely.
                super.opPlof();
                Z7Vfx.stoom(sl, position().add(0, h * 0.7, 0), Math.max(1.0, w));
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.COPPER_BULB_TURN_ON,
                        SoundSource.NEUTRAL, 1f, 1.2f);
                Getallen.tekst(sl, getX(), getY() + h + 0.5, getZ(),
                        Component.translatable("vadsrijk.z7wezens.afgesteld"), 0.8f);
            }
        }
    }

    // ---- tick & beloning -----------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // All AI, naming and reward logic runs only on the server.
        if (level().isClientSide() || !(level() instanceof ServerLevel sl)) return;
        if (geplofd()) {
            // niet-AFSTELLEN-wezens verdwijnen kort na de plof
            if (afloop() != Afloop.AFSTELLEN && plofTicks() >= 4) discard();
            return;
        }
        // benoemd makes the name tag get set only once per loaded entity.
        if (!benoemd && leider()) { // leider krijgt eenmalig z'n naam-tag
            benoemd = true;
            // The translation key uses the spawner suffix after "z7wezens:leider_". For example,
            // "z7wezens:leider_x" gives "...leider.x".
            setCustomName(Component.translatable("vadsrijk.z7wezens.leider." + spawner.substring("z7wezens:leider_".length())));
        }
        if (vliegt() && !isNoAi()) vliegTick(sl);
        // op een veilige plek: doel loslaten en naar huis
        if (tickCount % 20 == 7 && !spawner.isEmpty() && Z7WezensPlekken.veilig(getX(), getY(), getZ())) {
            setTarget(null);
            Vec3 t = thuisDoel();
            if (t != null && gebruiktNavigatie()) getNavigation().moveTo(t.x, t.y, t.z, 1.2);
        }
        // The tip check runs once a second, only while the target is a player within 14 blocks.
        if (tickCount % 20 == 0 && getTarget() instanceof ServerPlayer p && distanceTo(p) < 14f)
            Tips.toon(p, "vadsrijk.z7wezens.tip." + naam());
        if (afloop() == Afloop.VONK && tickCount % 8 == 0)
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + getBbHeight() * 0.6, getZ(), 1,
                    getBbWidth() * 0.4, 0.2, getBbWidth() * 0.4, 0.02);
    }

    /**
     * XP voor alle helpers en per helper een loot-rol (de elite-tabel als die bestaat).
     * Kleine wezens geven geen loot en minder XP.
     */
    @Override
    protected void beloon(ServerLevel sl, Set<ServerPlayer> helpers) {
        String id = lootTabel();
        // Small wezens and a null table id get no loot, but still give XP and still count as
        // beaten. An elite falls back to the plain table when no "_elite" table exists.
        LootTabel t = id == null || klein() ? null
                : elite() && LootTabellen.van(id + "_elite") != null
                        ? LootTabellen.van(id + "_elite")
                        : LootTabellen.van(id);
        // Example: xp() 10 for an elite small wezen gives 10 × 3 × 0.4 = 12.
        int xp = (int) Math.round(xp() * (elite() ? 3 : 1) * (klein() ? 0.4 : 1));
        Spelers.geefXpGroep(helpers, xp, "mob", mobLevel());
        for (ServerPlayer p : helpers) {
            // Only AFSTELLEN kills raise opgevrolijkt.
            if (afloop() == Afloop.AFSTELLEN) Spelers.data(p).opgevrolijkt++;
            Z7WezensApi.verslagen(p, this);
            // Only skipped after the counters and verslagen, so lootless kills still count for
            // every helper.
            if (t == null) continue;
            LootTabel.Resultaat r = t.rol(mobLevel(), getRandom());
            // Rolls once per helper, so each helper gets a separate drop.
            List<ItemStack> items = new ArrayList<>(r.items());
            LootBundel.laatVallen(p, position().add(0, 0.5, 0),
                    new LootTabel.Resultaat(items, r.munten()),
                    elite() ? 1 : 0);
        }
    }

    // ---- helpers voor de subklassen ------------------------------------------------------

    /** Standaard grond-AI: zwemmen, melee, rondlopen, rondkijken; terugslaan met optioneel alarm. */
    protected void standaardDoelen(double snelheid, boolean alarm) {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, snelheid, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.7));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 10f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        HurtByTargetGoal h = new HurtByTargetGoal(this);
        // With alarm, being hit also calls nearby allies to the attacker.
        targetSelector.addGoal(1, alarm ? h.setAlertOthers() : h);
        targetSelector.addGoal(2, new Aggro(this));
    }

    /** Horizontale kijkrichting (eenheidsvector). */
    protected Vec3 voor() {
        // Yaw 0 faces +Z and yaw 90 faces −X, matching the yaw that setYRot gets from atan2(−x,
        // z).
        double a = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(a), 0, Math.cos(a));
    }

    /** Klapt alle spelers binnen r rond het midden; geeft het aantal geraakte spelers. */
    protected int klapRond(Vec3 midden, double r, double factor, Schade.Soort soort, String skill) {
        int n = 0;
        for (Player p : spelersRond(midden, r)) {
            klap(p, factor, soort, skill);
            n++;
        }
        return n;
    }

    /** Spelers in een horizontale strook van a naar b met de gegeven breedte. */
    protected List<Player> inStrook(Vec3 a, Vec3 b, double breed) {
        List<Player> uit = new ArrayList<>();
        Vec3 ab = b.subtract(a).multiply(1, 0, 1);
        double len2 = ab.lengthSqr();
        // The search radius of half the length plus the width plus 1 covers the whole strip around
        // its midpoint.
        for (Player p : spelersRond(a.lerp(b, 0.5), Math.sqrt(len2) / 2 + breed + 1)) {
            Vec3 ap = p.position().subtract(a).multiply(1, 0, 1);
            // Projects the player onto the segment, clamped to its ends. A segment shorter than
            // about 0.03 is treated as the point a.
            double t = len2 < 0.001 ? 0 : Mth.clamp(ap.dot(ab) / len2, 0.0, 1.0);
            Vec3 dichtst = a.add(ab.scale(t));
            double dx = p.getX() - dichtst.x, dz = p.getZ() - dichtst.z;
            // Hit when within half the width plus some slack. Example: breed 2 gives 1 + 0.25 =
            // 1.25, a radius of about 1.12. The player's feet must also be within 3 blocks of a.y.
            if (dx * dx + dz * dz <= breed * breed / 4 + 0.25 && Math.abs(p.getY() - a.y) < 3) uit.add(p);
        }
        return uit;
    }

    /** Hoogte van de eerste vaste of natte blok-bovenkant onder v (zoekt van 6 boven tot 30 onder). */
    protected double grond(Vec3 v) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(v.x), z = Mth.floor(v.z);
        // Scans from 6 above v down to 30 below it and returns the top of the first block with a
        // collision shape or fluid. If nothing is found, it falls back to v.y − 4.
        for (int y = Mth.floor(v.y) + 6; y > v.y - 30; y--) {
            m.set(x, y - 1, z);
            if (!level().getBlockState(m).getCollisionShape(level(), m).isEmpty()
                    || !level().getFluidState(m).isEmpty()) return y;
        }
        return v.y - 4;
    }

    /** Een levend doel dat geen creative- of toeschouwer-speler is. */
    protected static boolean geldig(@Nullable LivingEntity l) {
        return l != null && l.isAlive()
                && !(l instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    /** Het punt op de grond onder e. */
    protected Vec3 voetVan(LivingEntity e) { return new Vec3(e.getX(), grond(e.position()), e.getZ()); }

    /** Mopper-effect boven de kop: roet voor dempers, wolkjes voor AFSTELLEN. */
    protected void mopper(ServerLevel sl) {
        if (demper()) Z7Vfx.roet(sl, position().add(0, getBbHeight() + 0.2, 0), 0.3);
        else if (afloop() == Afloop.AFSTELLEN)
            sl.sendParticles(ParticleTypes.CLOUD, getX(), getY() + getBbHeight() + 0.1, getZ(),
                    4, 0.15, 0.1, 0.15, 0.02);
    }
}
