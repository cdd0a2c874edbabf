/*
 * Holds the castle's creature types, and the holder class itself is never instantiated.
 * Spiegelwacht reflects attacks that come from in front of it. After a telegraphed wind-up that
 * aanval starts and tick counts down, it hits players in a strip ahead of it. The swing counter
 * zwaai is shared by aanval, tick and spiegelt, so the guard cannot reflect while a swing is
 * pending. Scherfgeest steers through stuur, which on each call advances its orbit angle, counts
 * down to a blink to a free spot around the target, and fires a three-shard fan twelve calls after
 * a successful blink.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wezens.mob;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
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
import nl.qualero.guhs.feature.vadsrijk.wezens.mob.Effecten;

/** Wezens van de burcht. */
public final class Burcht {

    private Burcht() {}

    /**
     * Kristallen wachter met een hellebaard: kaatst aanvallen van voren terug en haalt na een
     * telegraaf uit in een strook vóór zich.
     */
    public static class Spiegelwacht extends Z2Wezen {
        /** Houding van de uithaal. */
        public static final int ZWAAI = 1;
        /**
         * Ticks left until the swing lands, where -1 means no swing. From 18, the check in tick
         * fires on the 19th tick, when the value reaches 0, and it leaves the counter at -1.
         */
        private int zwaai = -1;

        public Spiegelwacht(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "spiegelwacht"; }
        @Override public Aard aard() { return Aard.KRISTAL; }
        @Override public boolean versteend() { return true; }
        @Override public Element standaardElement() { return Element.GEEN; }
        @Override protected double basisVads(int level) { return vads(80, level); }
        @Override protected double basisSchade(int level) { return schade(9.5, level); }
        @Override public int xp() { return 46 + 5 * mobLevel(); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.AMETHYST_BLOCK_HIT; }

        /** 1 = uithaal-animatie, anders geen. */
        @Override protected String houdingAnim(int houding) { return houding == 1 ? "uithaal" : null; }

        @Override
        protected void registerGoals() { standaardDoelen(0.95, true); }

        /** Kaatst terug als de bron vóór de wacht staat en hij niet aan het zwaaien is. */
        public boolean spiegelt(@Nullable LivingEntity bron) {
            // A pending swing disables reflection, which leaves the wind-up as the opening to hit
            // it.
            if (bron == null || geplofd() || stil() || zwaai >= 0) return false;
            // The y component is zeroed, so a height difference does not change the angle test.
            Vec3 naar = bron.position().subtract(position()).multiply(1, 0, 1);
            // The length guard stops a zero vector from being normalized when the source stands on
            // the same spot. If voor() is unit length, dot > 0.35 accepts sources within about 69
            // degrees of the facing on either side.
            return naar.lengthSqr() > 0.0001 && naar.normalize().dot(voor()) > 0.35;
        }

        /** Effect bij een teruggekaatste aanval. */
        public void spiegelEffect(ServerLevel sl) {
            speel("speciaal");
            sl.sendParticles(ParticleTypes.END_ROD,
                    getX() + voor().x * 0.8, getY() + 1.4, getZ() + voor().z * 0.8, 8, 0.3, 0.4, 0.3, 0.05);
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.HOSTILE, 1f, 1.8f);
        }

        @Override
        public void aanval(LivingEntity doel) {
            // The guard allows only one swing at a time and respects the cooldown, and the swing
            // only runs server-side.
            if (zwaai >= 0 || aanvalPauze > 0 || !(level() instanceof ServerLevel sl)) return;
            zwaai = 18;
            aanvalPauze = 45;
            lookAt(doel, 90, 90);
            // The body rotation is aligned here because tick copies yBodyRot back into the yaw on
            // every swing tick, which freezes this heading.
            setYBodyRot(getYRot()); // lichaam volgt de blik

            zetHouding(1);
            // The forward line is 4.5 blocks long and roughly matches the 4.8-block reach checked
            // when the hit lands. The 18 matches the swing counter.
            Telegraaf.lijn(sl, position(), position().add(voor().scale(4.5)), 3.0, 18, 0xFF2A2A);
            sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1f, 0.6f);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || isNoAi() || !(level() instanceof ServerLevel sl)) return;

            if (zwaai >= 0) {
                // The guard stands still while swinging, so the strip it telegraphed stays where
                // it was drawn.
                getNavigation().stop();
                setYRot(yBodyRot); // blik staat vast tijdens de zwaai
                if (zwaai-- == 0) {
                    Vec3 v = voor();
                    // Turns v a quarter turn in the horizontal plane; for example v = (1,0,0)
                    // gives z = (0,0,1).
                    Vec3 z = new Vec3(-v.z, 0, v.x); // dwarsas
                    // A box inflated by 5 horizontally covers the whole 4.8-block strip.
                    for (Player p : spelersIn(getBoundingBox().inflate(5, 2, 5))) {
                        Vec3 d = p.position().subtract(position());
                        // The strip runs from 0.5 behind to 4.8 ahead and 1.8 to either side. With
                        // v = (1,0,0), a player at offset (3,0,1) is hit, and one at (3,0,2) is
                        // not.
                        if (d.dot(v) > -0.5 && d.dot(v) < 4.8 && Math.abs(d.dot(z)) < 1.8) {
                            klap(p, 2.1, Schade.Soort.MELEE, "hellebaard");
                        }
                    }
                    sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            getX() + v.x * 2, getY() + 1, getZ() + v.z * 2, 3, 0.8, 0.1, 0.8, 0);
                    sl.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1.2f, 0.7f);
                    zetHouding(0); // zwaai klaar
                }
                // Returning here keeps the pose release below from cancelling pose 1 during the
                // wind-up.
                return;
            }
            if (houding() == 1) zetHouding(0); // geen lopende zwaai meer: houding loslaten
        }
    }

    /**
     * Zwevende kristalgeest: cirkelt rond het doel, blinkt af en toe naar een nieuwe plek
     * en schiet kort daarna een waaier van drie lichtscherven.
     */
    public static class Scherfgeest extends Vliegwezen {
        /**
         * Calls to stuur until the next blink attempt; the first attempt comes after 50 calls.
         */
        private int blinkPauze = 50;
        /**
         * Calls until the fan fires. A successful blink sets it to 12, and a value of 0 or below
         * means nothing is pending.
         */
        private int waaierOver = -1;

        public Scherfgeest(EntityType<? extends Monster> type, Level level) { super(type, level); }

        @Override public String naam() { return "scherfgeest"; }
        @Override public Aard aard() { return Aard.KRISTAL; }
        @Override public Element standaardElement() { return Element.VUUR; }
        @Override protected double basisVads(int level) { return vads(36, level); }
        @Override protected double basisSchade(int level) { return schade(7.5, level); }
        @Override public int xp() { return 38 + 4 * mobLevel(); }
        @Override protected SoundEvent piepGeluid() { return SoundEvents.AMETHYST_CLUSTER_HIT; }
        @Override protected double minHoogte() { return 1.2; }

        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // With no target, the method returns before any counter or the angle advances.
            if (doel == null) return null;
            // At 0.05 radians per call, a full orbit takes about 126 calls.
            hoek += 0.05;

            // waaier kort na het blinken
            if (waaierOver > 0 && --waaierOver == 0) {
                speel("spreuk");
                sl.playSound(null, blockPosition(), SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.HOSTILE, 1f, 1.6f);
                Vec3 van = position().add(0, 0.8, 0);
                // Aims 0.4 below the target's eyes, measured from a point 0.8 above the spirit's
                // feet.
                Vec3 naar = doel.getEyePosition().subtract(0, 0.4, 0).subtract(van);
                for (int i = -1; i <= 1; i++) {
                    double a = Math.toRadians(i * 15);
                    // Rotates the aim about the vertical axis by -15, 0 and +15 degrees and keeps
                    // y, so all three shards rise or drop alike. For i = 1, cos is 0.966 and sin
                    // is 0.259.
                    Vec3 r = new Vec3(naar.x * Math.cos(a) - naar.z * Math.sin(a), naar.y,
                            naar.x * Math.sin(a) + naar.z * Math.cos(a));
                    Effecten.schiet(sl, van, van.add(r), 0.6, new DustParticleOptions(0xFFE6A8, 1.3f),
                            p -> klap(p, 0.9, Schade.Soort.MAGIE, "lichtscherf"));
                }
            }
            // na de blinkpauze naar een vrije plek rond het doel springen
            if (--blinkPauze <= 0) {
                // The next pause, 60 to 89 calls, is drawn before the free-space check, so a
                // failed blink also waits the full pause.
                blinkPauze = 60 + getRandom().nextInt(30);
                double a = getRandom().nextDouble() * Math.PI * 2;
                Vec3 nieuw = doel.position().add(Math.cos(a) * 5.5, 1.6, Math.sin(a) * 5.5);
                BlockPos b = BlockPos.containing(nieuw);
                // The spot and the block above it must both have empty collision shapes. Otherwise
                // the spirit stays put and no fan is scheduled.
                if (sl.getBlockState(b).getCollisionShape(sl, b).isEmpty()
                        && sl.getBlockState(b.above()).getCollisionShape(sl, b.above()).isEmpty()) {
                    // Particles appear at the old spot here and at the new spot after setPos,
                    // because getX reads the current position.
                    sl.sendParticles(new DustParticleOptions(0xDCD8F0, 1.2f), getX(), getY() + 0.6, getZ(), 16, 0.3, 0.4, 0.3, 0);
                    sl.playSound(null, blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 0.6f, 1.6f);
                    setPos(nieuw.x, nieuw.y, nieuw.z);
                    sl.sendParticles(new DustParticleOptions(0xDCD8F0, 1.2f), getX(), getY() + 0.6, getZ(), 16, 0.3, 0.4, 0.3, 0);
                    // The orbit continues from the landing angle instead of snapping back to the
                    // old angle.
                    hoek = a;
                    waaierOver = 12;
                }
            }
            // cirkel op 5,5 blokken rond het doel, 1,8 blok hoger
            return doel.position().add(Math.cos(hoek) * 5.5, 1.8, Math.sin(hoek) * 5.5);
        }
    }
}
