/*
 * Defines six hostile automaton mobs that share one server-side attack loop built on two counters
 * from Automaat: pauze counts ticks until the next attack and laden counts down a telegraph before
 * the blow lands. On each tick, after the parent tick, a mob with a valid target, an expired pauze
 * and the target in range picks a spot or a direction, draws a red warning shape and sets laden.
 * When laden reaches zero, the hit resolves against the players that spelersRond or inStrook find
 * at that moment. The boor and the wachter also use the houding state to freeze in place, and the
 * stoomkever runs a second ram timer beside the normal one.
 */
package nl.qualero.guhs.feature.vadsrijk.zone7.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7Vfx;

/**
 * De automaten. De poetser slaat alles in een ring om zich heen weg, de
 * bezorger gooit een pakket op je plek, de oogster haalt uit in een kegel,
 * de boor gaat ondergronds en komt onder de speler op, de wachter schijnt
 * een zoeklicht in een strook en de stoomkever ramt of blaast stoom.
 */
public final class Automaten {

    /** Houding waarin de wachter als standbeeld stilstaat. */
    public static final int STANDBEELD = 1;
    /** Houding waarin de boor ondergronds zit. */
    public static final int ONDER = 2;

    private Automaten() {}

    /**
     * These timers are shared by every automaton. pauze starts at 70, so the first wind-up can
     * come roughly 70 target ticks after spawning, and laden at -1 means idle. Because each tick
     * checks geldig(d) before --pauze, the cooldown only runs down while there is a valid target.
     */
    abstract static class Automaat extends Z7Wezen {
        protected int pauze = 70;
        /** Tel-terug tot de aanval; -1 = niet bezig. */
        protected int laden = -1;

        Automaat(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }

    // ---------- Poetser ----------

    /** POETSER — slaat alles in een ring om zich heen weg. MELEE. */
    public static class Poetser extends Automaat {
        public Poetser(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "automaat_poetser";
        }

        @Override
        protected double hpBasis() {
            return 32.0;
        }

        @Override
        protected double klapBasis() {
            return 6.2;
        }

        @Override
        public void tick() {
            super.tick();
            // Attack logic runs only on the server and only while geplofd() is false. The pattern
            // match also binds the ServerLevel that the effects and sounds need.
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // During a wind-up, laden drops by one per tick and the blow lands on the tick it
            // reaches zero. It then stays at 0, which is not above zero, so the else branch can
            // start the next wind-up once pauze runs out again.
            if (laden > 0) {
                if (--laden == 0) {
                    speel("speciaal");
                    // Targets are whoever stands within 3.2 on the tick of the hit, not only the
                    // player who triggered the wind-up.
                    for (Player p : spelersRond(position(), 3.2)) {
                        klap(p, 1.2, Schade.Soort.MELEE, "poetswervel");
                        // The push points horizontally away from the mob. A player standing nearly
                        // on the mob, with a squared distance of 0.01 or less, gets no push, so no
                        // near-zero vector is normalized. For example, a player 2 blocks east is
                        // pushed 0.6 east and 0.25 up.
                        Vec3 weg = p.position().subtract(position()).multiply(1, 0, 1);
                        if (weg.lengthSqr() > 0.01) {
                            weg = weg.normalize().scale(0.6);
                            p.push(weg.x, 0.25, weg.z);
                            // Flags the player so that the changed velocity is sent to their
                            // client.
                            p.hurtMarked = true;
                        }
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.BRUSH_GENERIC, SoundSource.HOSTILE, 1.4f, 0.8f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 3.5) {
                // The next cooldown is 120 to 149 ticks, counted from the start of this wind-up,
                // so it includes the 16-tick telegraph.
                pauze = 120 + getRandom().nextInt(30);
                laden = 16;
                Z7Vfx.cirkel(sl, position(), 3.2, 16, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    // ---------- Bezorger ----------

    /** BEZORGER — gooit een pakket en rolt een stukje naar je toe. AFSTAND. */
    public static class Bezorger extends Automaat {
        public Bezorger(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "automaat_bezorger";
        }

        @Override
        protected double hpBasis() {
            return 28.0;
        }

        @Override
        protected double klapBasis() {
            return 5.8;
        }

        @Override
        public double aggroBereik() {
            return 12.0;
        }

        @Override
        public String huisdier() {
            return "opwindmuisje";
        }

        @Override
        public double huisdierKans() {
            return 0.03;
        }

        /**
         * This is the landing spot of the current package, fixed at wind-up. It is only read when
         * laden fires, and laden is only set above zero in the same branch that assigns plek.
         */
        private Vec3 plek;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0) {
                if (--laden == 0) {
                    speel("spuug");
                    // The hit is centred on where the target stood at wind-up. Being more than 2
                    // blocks from that spot when the 18-tick warning ends avoids the damage.
                    Z7Vfx.stoom(sl, plek.add(0, 0.3, 0), 0.8);
                    for (Player p : spelersRond(plek, 2.0)) klap(p, 1.1, Schade.Soort.AFSTAND, "pakketje");
                    sl.playSound(null, blockPosition(), SoundEvents.CHISELED_BOOKSHELF_PICKUP, SoundSource.HOSTILE, 1f, 0.8f);
                    // After the throw, the mob lunges at the target's current position with
                    // horizontal speed 0.9 and a 0.2 hop. It does this only from the ground and
                    // only if the target is not straight above or below it.
                    if (geldig(d) && onGround()) {
                        Vec3 r = d.position().subtract(position()).multiply(1, 0, 1);
                        if (r.lengthSqr() > 0.01) {
                            r = r.normalize();
                            setDeltaMovement(r.x * 0.9, 0.2, r.z * 0.9);
                        }
                    }
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 10) {
                // The cooldown is 100 to 129 ticks, and the wind-up may start from up to 10 blocks
                // away.
                pauze = 100 + getRandom().nextInt(30);
                laden = 18;
                plek = voetVan(d);
                Z7Vfx.cirkel(sl, plek, 2.0, 18, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    // ---------- Oogster ----------

    /** OOGSTER — haalt uit in een kegel voor zich. MELEE. */
    public static class Oogster extends Automaat {
        public Oogster(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "automaat_oogster";
        }

        @Override
        protected double hpBasis() {
            return 42.0;
        }

        @Override
        protected double klapBasis() {
            return 7.0;
        }

        @Override
        protected double xpGewicht() {
            return 1.25;
        }

        @Override
        public double aggroBereik() {
            return 8.0;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            if (laden > 0) {
                if (--laden == 0) {
                    speel("uithaal");
                    // voor() is read on the hit tick, so the cone follows the facing the mob has
                    // at that moment.
                    Vec3 v = voor();
                    for (Player p : spelersRond(position(), 4.6)) {
                        Vec3 r = p.position().subtract(position()).multiply(1, 0, 1);
                        // A player within 4.6 is hit if they stand almost on the mob (squared
                        // distance under 0.5, about 0.71 blocks) or if their horizontal direction
                        // has a dot product above 0.34 with voor(). For a unit facing that is
                        // roughly 70 degrees to either side, which matches the 140 passed to the
                        // warning cone. The first test also keeps a zero vector from being
                        // normalized.
                        if (r.lengthSqr() < 0.5 || r.normalize().dot(v) > 0.34) {
                            klap(p, 1.3, Schade.Soort.MELEE, "maaiwerk");
                        }
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.SHEEP_SHEAR, SoundSource.HOSTILE, 1.4f, 0.6f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 4.5) {
                pauze = 120 + getRandom().nextInt(30);
                laden = 18;
                // The mob turns at once toward the target and aligns its body, so that voor() and
                // the drawn cone point at the target.
                lookAt(d, 360, 30);
                setYBodyRot(getYRot());
                Z7Vfx.kegel(sl, position(), voor(), 4.6, 140, 18, 0xFF2A2A);
                mopper(sl);
            }
        }
    }

    // ---------- Boor ----------

    /** BOOR — gaat onder de grond (houding ONDER, onkwetsbaar) en komt onder je op. AREA + MELEE. */
    public static class Boor extends Automaat {
        public Boor(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "automaat_boor";
        }

        @Override
        protected double hpBasis() {
            return 38.0;
        }

        @Override
        protected double klapBasis() {
            return 6.8;
        }

        /**
         * Only the ONDER posture maps to an animation name; every other posture returns null.
         */
        @Override
        protected String houdingAnim(int h) {
            return h == ONDER ? "onder" : null;
        }

        public boolean onder() {
            return houding() == ONDER;
        }

        /**
         * The burrowed posture lasts from the wind-up until the surfacing hit, so damage through
         * this method is ignored for those 24 ticks.
         */
        @Override
        public void krijgSchade(double n, @Nullable net.minecraft.world.entity.LivingEntity bron) {
            if (onder()) return; // onder de grond niet te raken
            super.krijgSchade(n, bron);
        }

        private Vec3 plek;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // ondergronds: blijf stil en "roer" de bodem
            if (onder()) {
                getNavigation().stop();
                // The y component is kept so that the mob can still fall or settle, and only
                // horizontal drift is removed. The particle puff appears on every fourth tick.
                setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                if (tickCount % 4 == 0) Z7Vfx.koper(sl, position().add(0, 0.2, 0), 0.4);
            }
            if (laden > 0) {
                if (--laden == 0) {
                    // The mob surfaces by teleporting to the target's footing recorded at wind-up.
                    // It clears the posture before dealing the blow, so it can be hurt again from
                    // that tick on.
                    setPos(plek.x, plek.y, plek.z); // kom omhoog
                    zetHouding(0);
                    speel("speciaal");
                    Z7Vfx.koper(sl, plek.add(0, 0.5, 0), 1.4);
                    for (Player p : spelersRond(plek, 2.1)) {
                        klap(p, 1.4, Schade.Soort.MELEE, "boorstoot");
                        // Each player hit is launched straight up by 0.5, with no horizontal push.
                        p.push(0, 0.5, 0);
                        p.hurtMarked = true;
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.COPPER_BREAK, SoundSource.HOSTILE, 1.4f, 0.6f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 10 && onGround()) {
                pauze = 140 + getRandom().nextInt(30);
                laden = 24;
                zetHouding(ONDER);
                plek = voetVan(d);
                Z7Vfx.cirkel(sl, plek, 2.1, 24, 0xFF2A2A);
                sl.playSound(null, blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.HOSTILE, 1f, 0.6f);
            }
        }
    }

    // ---------- Wachter ----------

    /** WACHTER — schijnt een zoeklicht in een strook voor zich (VERDOOFD). AFSTAND. */
    public static class Wachter extends Automaat {
        public Wachter(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "automaat_wachter";
        }

        @Override
        protected double hpBasis() {
            return 46.0;
        }

        @Override
        protected double klapBasis() {
            return 7.0;
        }

        @Override
        protected double xpGewicht() {
            return 1.3;
        }

        @Override
        public double aggroBereik() {
            return 6.0;
        }

        @Override
        protected String houdingAnim(int h) {
            return h == STANDBEELD ? "standbeeld" : null;
        }

        public boolean slaapt() {
            return houding() == STANDBEELD;
        }

        /**
         * These are the start and end of the searchlight strip, both fixed at wind-up.
         */
        private Vec3 van;
        private Vec3 naar;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // zonder doel gaat hij af en toe als standbeeld op wacht staan
            if (d == null && !slaapt() && tickCount % 60 == 0 && onGround() && getRandom().nextInt(3) == 0) {
                zetHouding(STANDBEELD);
            }
            // While it is a statue, the mob stands still and returns early, so neither pauze nor
            // laden changes. A valid target wakes it, and the attack logic resumes on the
            // following tick.
            if (slaapt()) {
                getNavigation().stop();
                setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
                if (geldig(d)) {
                    zetHouding(0);
                    Getallen.tekst(sl, getX(), getY() + getBbHeight() + 0.4, getZ(),
                            Component.translatable("vadsrijk.z7wezens.wachter.wakker"), 0.8f);
                    sl.playSound(null, blockPosition(), SoundEvents.COPPER_BULB_TURN_ON, SoundSource.HOSTILE, 1.2f, 0.7f);
                }
                return;
            }
            if (laden > 0) {
                if (--laden == 0) {
                    speel("glim");
                    // The beam and the hit both use van and naar from wind-up, so the strip stays
                    // where it was aimed even if the mob or the target has moved. Each player in
                    // the 1.8-wide strip is also given VERDOOFD, with this wachter passed as the
                    // source.
                    Z7Vfx.boog(sl, van.add(0, 1.4, 0), naar.add(0, 1.0, 0), 6);
                    for (Player p : inStrook(van, naar, 1.8)) {
                        klap(p, 1.2, Schade.Soort.AFSTAND, "zoeklicht");
                        Statussen.geef(p, Status.VERDOOFD, 16, 1.0, this);
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 0.8f, 1.8f);
                }
            } else if (geldig(d) && --pauze <= 0 && distanceTo(d) < 10) {
                pauze = 120 + getRandom().nextInt(30);
                laden = 20;
                lookAt(d, 360, 30);
                setYBodyRot(getYRot());
                van = position();
                // The end point lies 10 blocks along the facing and takes its height from grond()
                // at that x and z, so the strip can slope with the terrain.
                naar = van.add(voor().scale(10));
                naar = new Vec3(naar.x, grond(naar), naar.z);
                Z7Vfx.lijn(sl, van, naar, 1.8, 20, 0xFF2A2A);
            }
        }
    }

    // ---------- Stoomkever ----------

    /** STOOMKEVER — ramt in een lijn naar je toe of blaast een stoomstoot naar voren. MELEE + AFSTAND. */
    public static class Stoomkever extends Automaat {
        public Stoomkever(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "stoomkever";
        }

        @Override
        protected double hpBasis() {
            return 30.0;
        }

        @Override
        protected double klapBasis() {
            return 6.0;
        }

        @Override
        public String huisdier() {
            return "stoomkikker";
        }

        @Override
        public double huisdierKans() {
            return 0.03;
        }

        /**
         * The ram has its own countdown and cooldown. ramPauze starts at 160 and is separate from
         * pauze, so rams and steam puffs do not share a cooldown.
         */
        private int ram = -1; // tel-terug tot de ram; -1 = niet bezig
        private int ramPauze = 160;
        private Vec3 van;
        private Vec3 naar;

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) return;
            LivingEntity d = getTarget();
            // The ram resolves first. On its last tick the mob hits, moves and returns, so no puff
            // logic and no navigation stop run on that tick.
            if (ram > 0) {
                if (--ram == 0) {
                    // Setting ram back to -1 marks the ram as idle, which both start branches
                    // below require.
                    ram = -1;
                    speel("ram");
                    Vec3 eind = naar;
                    for (Player p : inStrook(van, eind, 1.6)) {
                        klap(p, 1.2, Schade.Soort.MELEE, "kevertje_ram");
                    }
                    // The mob does not travel along the line; after the strip hit it is placed at
                    // the end in one step.
                    setPos(eind.x, eind.y, eind.z);
                    Z7Vfx.stoom(sl, eind.add(0, 0.4, 0), 0.8);
                    sl.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1f, 1.5f);
                    return;
                }
            }
            if (laden > 0) {
                if (--laden == 0) {
                    speel("puf");
                    Vec3 v = voor();
                    Z7Vfx.stoom(sl, position().add(v.scale(2)).add(0, 0.5, 0), 1.0);
                    for (Player p : spelersRond(position(), 3.6)) {
                        Vec3 r = p.position().subtract(position()).multiply(1, 0, 1);
                        // This is the same cone test as the oogster's, but with a dot product
                        // above 0.5. For a unit facing that is about 60 degrees to either side,
                        // which matches the 120 passed to the warning cone.
                        if (r.lengthSqr() < 0.5 || r.normalize().dot(v) > 0.5) {
                            klap(p, 1.1, Schade.Soort.AFSTAND, "stoomstoot");
                        }
                    }
                    sl.playSound(null, blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.HOSTILE, 0.8f, 1.6f);
                }
            } else if (laden <= 0 && ram < 0 && geldig(d) && --ramPauze <= 0 && distanceTo(d) > 3 && distanceTo(d) < 8 && onGround()) {
                ramPauze = 200 + getRandom().nextInt(40);
                ram = 18;
                van = position();
                Vec3 r = d.position().subtract(van).multiply(1, 0, 1);
                // The ram length is the horizontal distance plus one, capped at 8. A target 5 away
                // gives a 6-block line that ends 1 block past it, and a target 7.5 away gives 8.
                // The 3-block minimum means r is never zero here.
                naar = van.add(r.normalize().scale(Math.min(8, r.length() + 1)));
                naar = new Vec3(naar.x, grond(naar), naar.z);
                Z7Vfx.lijn(sl, van, naar, 1.6, 18, 0xFF2A2A);
                mopper(sl);
            } else if (laden <= 0 && ram < 0 && geldig(d) && --pauze <= 0 && distanceTo(d) < 3.6) {
                pauze = 100 + getRandom().nextInt(30);
                laden = 14;
                lookAt(d, 360, 30);
                setYBodyRot(getYRot());
                Z7Vfx.kegel(sl, position(), voor(), 3.6, 120, 14, 0xFF2A2A);
                mopper(sl);
            }
            // tijdens de ram staat geen voortbeweging
            if (ram > 0) getNavigation().stop();
        }
    }
}
