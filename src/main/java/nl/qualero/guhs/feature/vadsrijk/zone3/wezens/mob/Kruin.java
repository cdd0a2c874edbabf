/*
 * Three zone-3 monsters, each run by a server-side state machine in tick(). A countdown field is
 * -1 when idle and is set to a wind-up length when an attack begins; it then counts down to the
 * release. At the start of each wind-up, Telegraaf.lijn marks the path along a direction fixed at
 * that moment, so a player who leaves that line escapes. Bladrover throws a hook and pulls the
 * first player in its strip. GrauweRups rolls along its line and hits each player once, and
 * Bijtbloesem stays rooted and blows a cone. The pose numbers passed to zetHouding select the
 * animation names returned by houdingAnim.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.RijkWezen;

/** De wezens van De Kruin: Bladrover, Grauwe rups en Bijtbloesem. */
public final class Kruin {
    private Kruin() {}

    /** Bladrover: werpt een enterhaak tot 11 blokken ver en trekt een
     *  geraakte speler naar zich toe voor een klap. */
    public static class Bladrover extends Z3Wezen {
        /**
         * Pose number for the wind-up; houdingAnim maps it to "mik".
         */
        public static final int HAAK = 1;
        /**
         * haak is -1 when idle, otherwise the wind-up ticks left. haakPauze counts down between
         * throws only while a valid target exists. trekTicks is the delay between the pull and the
         * follow-up blow.
         */
        private int haak = -1, haakPauze = 60, trekTicks;
        /**
         * Start point and direction are captured when the wind-up begins, so the throw ignores
         * where the target moves afterwards.
         */
        private Vec3 haakVan, haakRichting;
        /**
         * Player caught by the last hook. It is not cleared afterwards; only the trekTicks check
         * decides whether it is still in use.
         */
        private LivingEntity getrokken;

        public Bladrover(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "bladrover"; }
        @Override public WezenAard wezenAard() { return WezenAard.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int z) { return vads3(40, z); }
        @Override protected double basisSchade(int z) { return schade3(7.5, z); }
        @Override public int xp() { return xp3(1.0); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }
        @Override protected String houdingAnim(int h) { return h == HAAK ? "mik" : null; }
        @Override protected void registerGoals() { standaardDoelen(1.05, true); }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil() || !(level() instanceof ServerLevel sl)) return;
            // While a pull is pending, the whole hook logic, including the pause countdown, is
            // skipped. After 8 ticks the blow lands only if the player is still valid and within
            // 3.5 blocks, so a player who gets clear in time takes no second hit.
            if (trekTicks > 0 && getrokken != null) {
                trekTicks--;
                if (trekTicks == 0 && geldig(getrokken) && distanceTo(getrokken) < 3.5) {
                    speel("aanval");
                    klap(getrokken, 1.3, Schade.Soort.MELEE, "enterhaak");
                }
                return;
            }
            LivingEntity doel = getTarget();
            // Navigation is stopped on every wind-up tick so the mob stays near haakVan.
            if (haak >= 0) {
                getNavigation().stop();
                // Post-decrement: with haak set to 20, the value counts 20, 19, ... 0 and the
                // throw fires on the 21st tick after the wind-up starts, when it reads 0 and drops
                // to -1.
                if (haak-- == 0) {
                    zetHouding(0);
                    speel("spuug");
                    sl.playSound(null, blockPosition(), SoundEvents.FISHING_BOBBER_THROW, SoundSource.HOSTILE, 1.3f, 0.7f);
                    // De draad-telegraaf is voorbij: de draad is er.
                    for (int i = 1; i <= 10; i++) {
                        // Ten points spaced 1.1 blocks apart draw the rope out to 11 blocks,
                        // raised 1.1 above the feet.
                        Vec3 p = haakVan.add(haakRichting.scale(i * 1.1)).add(0, 1.1, 0);
                        sl.sendParticles(new DustParticleOptions(0x8A8A90, 0.9f), p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0);
                    }
                    // The search box reaches 12 blocks sideways, just past the 11-block strip. The
                    // break stops at the first matching player, so one throw pulls at most one
                    // player.
                    for (Player p : spelersIn(getBoundingBox().inflate(12, 3, 12))) {
                        if (Hulp.inStrook(haakVan, haakRichting, 11, 1.6, p.position()) && voor(p)) {
                            // Horizontal vector from the player to the mob. The pull is 0.28 per
                            // block of distance, capped at 1.6, plus 0.35 upward: at 4 blocks it
                            // is 1.12, while at 8 blocks 2.24 is capped to 1.6.
                            Vec3 naar = position().subtract(p.position()).multiply(1, 0, 1);
                            Hulp.duw(p, naar.normalize().scale(Math.min(1.6, naar.length() * 0.28)).add(0, 0.35, 0));
                            klap(p, 0.5, Schade.Soort.AFSTAND, "enterhaak");
                            getrokken = p;
                            trekTicks = 8;
                            sl.playSound(null, p.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.HOSTILE, 1f, 0.8f);
                            break;
                        }
                    }
                }
                return;
            }
            // The pause only runs down while a valid target exists. The 4 to 11 range keeps the
            // hook out of melee distance and inside its own reach. A failed check retries after 20
            // ticks rather than every tick.
            if (geldig(doel) && --haakPauze <= 0) {
                double d = distanceTo(doel);
                if (d > 4 && d < 11 && hasLineOfSight(doel)) {
                    // The next throw comes 110 to 159 ticks later. The pause is frozen during the
                    // wind-up and the pull, because both branches return first, so it starts
                    // counting after the throw.
                    haakPauze = 110 + getRandom().nextInt(50);
                    haak = 20;
                    zetHouding(HAAK);
                    haakVan = position();
                    haakRichting = Hulp.richting(position(), doel.position());
                    Telegraaf.lijn(sl, haakVan, haakVan.add(haakRichting.scale(11)), 1.6, 20, 0xFF2A2A);
                    sl.playSound(null, blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.HOSTILE, 1f, 1.2f);
                } else haakPauze = 20;
            }
        }
    }

    /** Grauwe rups: krult zich op en rolt in een rechte lijn door spelers
     *  heen. Na de rol is hij 2 s duizelig. */
    public static class GrauweRups extends Z3Wezen {
        /**
         * Pose numbers that also mark phases: BAL is the curl wind-up, ROL the roll and DUIZELIG
         * the dazed rest.
         */
        public static final int BAL = 1, ROL = 2, DUIZELIG = 3;
        /**
         * fase is -1 when idle, otherwise the ticks left in the current pose. rollen counts the
         * rolls in one contract chain.
         */
        private int fase = -1, rolPauze = 60, rollen;
        private Vec3 rolRichting;
        /**
         * UUIDs of players already struck in the current roll. The set is cleared when a roll
         * starts, so each player is hit at most once per roll.
         */
        private final Set<UUID> geraakt = new HashSet<>();

        public GrauweRups(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "grauwe_rups"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override protected double basisVads(int z) { return vads3(54, z); }
        @Override protected double basisSchade(int z) { return schade3(8, z); }
        @Override public int xp() { return xp3(1.2); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.SILVERFISH_AMBIENT; }
        @Override protected String houdingAnim(int h) {
            return h == BAL ? "bal" : h == ROL ? "rol" : h == DUIZELIG ? "duizelig" : null;
        }
        public boolean duizelig() { return houding() == DUIZELIG; }
        @Override protected void registerGoals() { standaardDoelen(0.9, true); }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;
            // fase drops before the pose checks, so a pose set with fase = n lasts n ticks. After
            // krul(..., 20) the roll starts on the 20th tick. The 20 roll ticks at 0.62 per tick
            // cover about 12.4 blocks, matching the 12-block line drawn in krul.
            if (fase >= 0) {
                getNavigation().stop();
                fase--;
                if (houding() == BAL && fase == 0) {
                    zetHouding(ROL);
                    fase = 20;
                    geraakt.clear();
                    sl.playSound(null, blockPosition(), SoundEvents.ARMADILLO_ROLL, SoundSource.HOSTILE, 1.4f, 0.6f);
                } else if (houding() == ROL) {
                    // Only horizontal velocity is replaced; keeping y lets gravity act during the
                    // roll. The yaw of atan2(-x, z) turns the body toward the roll direction.
                    setDeltaMovement(rolRichting.x * 0.62, getDeltaMovement().y, rolRichting.z * 0.62);
                    setYRot((float) Math.toDegrees(Math.atan2(-rolRichting.x, rolRichting.z)));
                    sl.sendParticles(new DustParticleOptions(0x9C9AA8, 1.2f), getX(), getY() + 0.2, getZ(), 3, 0.4, 0.1, 0.4, 0);
                    // geraakt.add returns false for a repeated UUID, so a player inside the box on
                    // several ticks is struck only once.
                    for (Player p : spelersIn(getBoundingBox().inflate(0.6, 0.5, 0.6))) if (voor(p) && geraakt.add(p.getUUID())) {
                        klap(p, 1.7, Schade.Soort.MELEE, "rol");
                        Hulp.duw(p, rolRichting.scale(0.9).add(0, 0.45, 0));
                    }
                    // The roll ends at a wall or when its 20 ticks run out.
                    if (horizontalCollision || fase == 0) {
                        if (horizontalCollision) sl.playSound(null, blockPosition(), SoundEvents.SHIELD_BLOCK.value(), SoundSource.HOSTILE, 1f, 0.6f);
                        // Met het contract grootvader_rups rolt hij tot drie keer achter elkaar.
                        if ("grootvader_rups".equals(contract()) && ++rollen < 3 && geldig(getTarget())) {
                            krul(sl, getTarget(), 12);
                        } else {
                            rollen = 0;
                            zetHouding(DUIZELIG);
                            fase = 40;
                            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + getBbHeight() + 0.3, getZ(), 8, 0.3, 0.1, 0.3, 0.05);
                        }
                    }
                } else if (houding() == DUIZELIG && fase == 0) {
                    zetHouding(0);
                    fase = -1;
                }
                // A countdown reaching 0 in pose 0 goes idle at once, instead of spending one more
                // tick in this branch.
                if (fase == 0 && houding() == 0) fase = -1;
                return;
            }
            LivingEntity doel = getTarget();
            // rolPauze only decrements while a valid target exists. If the 3.5 to 14 range or the
            // sight check fails, the pause stays at or below zero and the check repeats every
            // tick.
            if (geldig(doel) && --rolPauze <= 0 && distanceTo(doel) > 3.5 && distanceTo(doel) < 14 && hasLineOfSight(doel)) {
                rolPauze = 140 + getRandom().nextInt(60);
                krul(sl, doel, 20);
            }
        }

        /** Krult zich op en telegrafeert het rolpad gedurende het gegeven aantal ticks. */
        private void krul(ServerLevel sl, LivingEntity doel, int ticks) {
            zetHouding(BAL);
            fase = ticks;
            // The direction is fixed here; the roll follows it even if the target moves.
            rolRichting = Hulp.richting(position(), doel.position());
            Telegraaf.lijn(sl, position(), position().add(rolRichting.scale(12)), 1.8, ticks, 0xFF2A2A);
            sl.playSound(null, blockPosition(), SoundEvents.ARMADILLO_HURT_REDUCED, SoundSource.HOSTILE, 1.2f, 0.7f);
        }
    }

    /** Bijtbloesem: staat vermomd stil tot een doel dichtbij komt en blaast
     *  dan stuifmeel in een kegel voor zich uit. */
    public static class Bijtbloesem extends Z3Wezen {
        public static final int VERMOMD = 1, BLAAS = 2;
        /**
         * blaas is -1 when idle, otherwise the wind-up ticks left. blaasPauze starting at 40
         * delays the first puff.
         */
        private int blaas = -1, blaasPauze = 40;
        private Vec3 blaasRichting;

        public Bijtbloesem(EntityType<? extends Monster> t, Level l) { super(t, l); }
        @Override public String naam() { return "bijtbloesem"; }
        @Override public WezenAard wezenAard() { return WezenAard.ROT; }
        @Override protected double basisVads(int z) { return vads3(36, z); }
        @Override protected double basisSchade(int z) { return schade3(8, z); }
        @Override public int xp() { return xp3(1.0); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.BIG_DRIPLEAF_TILT_DOWN; }
        @Override protected String houdingAnim(int h) { return h == VERMOMD ? "vermomd" : h == BLAAS ? "blaas" : null; }
        /**
         * While disguised it reports true regardless of the parent's answer.
         */
        @Override public boolean zonderNaam() { return houding() == VERMOMD || super.zonderNaam(); }
        @Override public double aggroBereik() { return 6; }

        /**
         * It has no movement goals, only looking at players and picking targets, either when hurt
         * or through RijkWezen.Aggro.
         */
        @Override protected void registerGoals() {
            goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8));
            targetSelector.addGoal(1, new HurtByTargetGoal(this));
            targetSelector.addGoal(2, new RijkWezen.Aggro(this));
        }

        @Override protected boolean gebruiktNavigatie() { return false; }
        @Override public boolean isPushable() { return false; }

        @Override public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;
            // Zeroing horizontal velocity every tick keeps it in place, while y still falls under
            // gravity.
            setDeltaMovement(0, getDeltaMovement().y, 0); // wortelt
            LivingEntity doel = geldig(getTarget()) ? getTarget() : null;
            // A target more than 14 blocks away is dropped, which sends the mob back into disguise
            // below.
            if (doel != null && distanceTo(doel) > 14) { setTarget(null); doel = null; }
            if (doel == null) {
                // A pending blow is dropped and it returns to disguise.
                blaas = -1;
                if (houding() != VERMOMD && blaas < 0) zetHouding(VERMOMD);
                return;
            }
            // The reveal runs once per disguise break, playing "speciaal" and its sound before any
            // attack this tick.
            if (houding() == VERMOMD) {
                zetHouding(0);
                speel("speciaal");
                sl.playSound(null, blockPosition(), SoundEvents.BIG_DRIPLEAF_TILT_UP, SoundSource.HOSTILE, 1.3f, 0.6f);
            }
            lookAt(doel, 30, 30);
            if (blaas >= 0) {
                // Same post-decrement as Bladrover: 18 gives a release on the 19th tick after the
                // wind-up starts.
                if (blaas-- == 0) {
                    zetHouding(0);
                    speel("spuug");
                    sl.playSound(null, blockPosition(), SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.HOSTILE, 1.2f, 0.7f);
                    // Six puffs one block apart, with a spread that widens with distance to sketch
                    // the cone.
                    for (int i = 1; i <= 6; i++) {
                        Vec3 p = position().add(blaasRichting.scale(i)).add(0, 0.8, 0);
                        sl.sendParticles(new DustParticleOptions(0xC8C070, 1.3f), p.x, p.y, p.z, 4, i * 0.12, 0.2, i * 0.12, 0);
                    }
                    for (Player p : spelersIn(getBoundingBox().inflate(7, 2, 7))) {
                        Vec3 d = p.position().subtract(position()).multiply(1, 0, 1);
                        // Cone test on the horizontal offset: within 6.5 blocks, and the cosine of
                        // the angle to blaasRichting above 0.7. That is about 45 degrees either
                        // side when blaasRichting has unit length.
                        if (voor(p) && d.length() < 6.5 && d.normalize().dot(blaasRichting) > 0.7) {
                            klap(p, 0.9, Schade.Soort.MAGIE, "stuifmeel");
                            // Strength is 0.4 per mob level with a floor of 1, applied for 100
                            // ticks: level 1 gives 1, level 5 gives 2.0.
                            Hulp.status(p, Status.GESPOREN, 100, Math.max(1, mobLevel() * 0.4), this);
                        }
                    }
                }
                return;
            }
            double d = distanceTo(doel);
            // blaasPauze is decremented before the distance test. Once it runs out, the puff
            // starts on the first tick the target is within 6.5. While the puff is ready and the
            // target is close, it takes priority over the melee hit in the else branch.
            if (--blaasPauze <= 0 && d < 6.5) {
                // The gap between puffs is 90 to 129 ticks. It is frozen during the wind-up,
                // because that branch returns first.
                blaasPauze = 90 + getRandom().nextInt(40);
                blaas = 18;
                zetHouding(BLAAS);
                blaasRichting = Hulp.richting(position(), doel.position());
                Telegraaf.lijn(sl, position(), position().add(blaasRichting.scale(6)), 4.5, 18, 0xFFD62A);
            } else if (d < 2.8 && aanvalPauze <= 0) { aanvalPauze = 25; aanval(doel); }
        }
    }
}
