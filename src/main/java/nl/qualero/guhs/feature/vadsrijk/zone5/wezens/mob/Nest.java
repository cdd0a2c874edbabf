/*
 * Defines a Mika that starts hidden in houding 9, frozen in place until a player comes within 4
 * blocks, then unmasks and targets that player. With a valid target it waits out blinkPauze, picks
 * a point behind the target, draws a telegraph there and teleports there when the blink countdown
 * ends, hitting players nearby. Losing its target cancels any pending blink and starts the
 * verveeld counter, which returns it to houding 9 after more than 400 ticks. ontmasker resets
 * verveeld so each reveal starts a fresh count.
 */
package nl.qualero.guhs.feature.vadsrijk.zone5.wezens.mob;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Element;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf;

/** Het nest: vermomde Mika. */
public final class Nest {

    private Nest() {}

    // =========================================================================
    //  Vermomde Mika — staat verstopt, valt aan als je te dichtbij komt
    //                  en blinkt daarna achter zijn doel
    // =========================================================================
    public static class VermomdeMika extends Z5Wezen {
        /**
         * -1 is idle, and a value of 0 or more is ticks until the teleport.
         */
        private int blink = -1;
        private int blinkPauze = 90;
        /**
         * Consecutive ticks without a valid target. It is reset on a reveal and on every tick that
         * has a target.
         */
        private int verveeld;
        private Vec3 blinkNaar = Vec3.ZERO;

        public VermomdeMika(EntityType<? extends Monster> t, Level w) {
            // houding 9 is the hidden pose that houdingAnim maps to "wacht", so a new mob starts
            // disguised.
            super(t, w);
            // begint verstopt
            zetHouding(9);
        }

        @Override public String naam() { return "vermomde_mika"; }
        @Override public Soort soort() { return Soort.MIKA; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int l) { return vads5(40, l); }
        @Override protected double basisSchade(int l) { return schade5(10, l); }
        @Override public int xp() { return xp5(1.2); }
        /**
         * The same 4-block range used for the reveal check in tick.
         */
        @Override public double aggroBereik() { return 4; }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.OCELOT_HURT; }

        /** Houding 9 = verstopt (anim "wacht"). */
        @Override protected String houdingAnim(int h) { return h == 9 ? "wacht" : null; }

        @Override
        protected void registerGoals() { standaardDoelen(1.20, true); }

        /** Ontmaskerd: uit de verstopte houding, met melding, rook en geluid. */
        public void ontmasker(ServerLevel sl) {
            // Leaving houding 9 ends the disguise. The verveeld reset further down keeps leftover
            // idle ticks from re-hiding it early.
            zetHouding(0);
            speel("speciaal");
            zegBoven(sl, "vermomd.ontmaskerd");
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 1, getZ(),
                    30, 0.5, 0.8, 0.5, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.WOOL_BREAK, SoundSource.HOSTILE, 1.4F, 1.2F);
            verveeld = 0;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || stil()) return;
            if (!(level() instanceof ServerLevel sl)) return;

            // Vermomming: sta stil tot een speler binnen 4 blokken komt
            if (verborgen()) {
                // Navigation stops and horizontal motion is zeroed, but vertical speed is kept so
                // a hidden mob still falls.
                getNavigation().stop();
                setDeltaMovement(0, getDeltaMovement().y, 0);
                // Only the single nearest player within 4 is checked, and a creative or spectator
                // player does not trigger the reveal.
                Player p = sl.getNearestPlayer(this, 4);
                if (p != null && !p.isCreative() && !p.isSpectator()) {
                    ontmasker(sl);
                    setTarget(p);
                }
                return;
            }
            LivingEntity doel = getTarget();
            if (!geldig(doel)) {
                // A pending blink is cancelled. After more than 400 ticks in a row without a valid
                // target it hides again.
                blink = -1;
                if (++verveeld > 400 && blink < 0) zetHouding(9);
                return;
            }
            verveeld = 0;
            // During the countdown the mob stands still. The return also keeps blinkPauze from
            // running down.
            if (blink >= 0) {
                getNavigation().stop();
                // The teleport fires when blink reads 0, which is 13 ticks after it was set to 12.
                if (blink-- == 0) {
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.8, getZ(),
                            20, 0.4, 0.6, 0.4, 0.02);
                    // blinkNaar was fixed at the start, so a target that moved away is no longer
                    // at the landing spot.
                    teleportTo(blinkNaar.x, blinkNaar.y, blinkNaar.z);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, blinkNaar.x, blinkNaar.y + 0.8, blinkNaar.z,
                            20, 0.4, 0.6, 0.4, 0.02);
                    sl.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.7F, 1.6F);
                    // Turn limits of 360 make the mob face its target immediately after landing.
                    lookAt(doel, 360, 360);
                    speel("aanval");
                    // All players within 1.8 of the landing spot are hit, which need not include
                    // the target.
                    for (Player p : spelersRond(blinkNaar, 1.8))
                        klap(p, 1.5, Schade.Soort.MELEE, "rugsteek");
                }
                return;
            }
            // The pause only counts down with a valid target and no pending blink, and it fires
            // once the target is within 10. The next pause is 140 to 179 ticks.
            if (--blinkPauze <= 0 && distanceTo(doel) < 10) {
                blinkPauze = 140 + getRandom().nextInt(40);
                // achter het doel: 1.8 blok tegen zijn horizontale kijkrichting in
                Vec3 achter = doel.position().subtract(
                        doel.getLookAngle().multiply(1, 0, 1).normalize().scale(1.8));
                // The height comes from grond(achter) rather than the target's own y.
                blinkNaar = new Vec3(achter.x, grond(achter), achter.z);
                blink = 12;
                Telegraaf.cirkel(sl, blinkNaar, 1.8, 12, 0xFF2A2A);
                sl.sendParticles(ParticleTypes.SMOKE, getX(), getY() + 1, getZ(),
                        10, 0.3, 0.5, 0.3, 0.02);
            }
        }
    }

}
