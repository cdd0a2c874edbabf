/*
 * Holds two canyon mob types. Dadelaapje steals coins when its melee attack lands on a player. It
 * keeps a running total per player UUID and pays each total back when it plofs, and separately it
 * lobs a delayed throw at the ground spot of a target 3 to 12 blocks away. Gierguh flies without
 * gravity, circling 6 blocks above its target, then charges and dives in a straight line at the
 * lowest nearby player. After the dive it sits for 40 ticks with gravity back on, then takes off
 * again.
 */
package nl.qualero.guhs.feature.vadsrijk.zone6.wezens.mob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6Vfx;

public final class Kloof {

    /**
     * Posture value for Gierguh's sitting state after a dive; posture 0 restores the normal
     * stance.
     */
    public static final int ZIT = 1;

    private Kloof() {
    }

    public static class Dadelaapje extends Z6Wezen {

        private int pauze = 50;
        private int laden = -1;
        private Vec3 plek;
        /**
         * Coins taken per player UUID, summed over repeated thefts; it lives only on this entity
         * and is emptied in opPlof.
         */
        private final Map<UUID, Long> gepikt = new HashMap<>();

        public Dadelaapje(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "dadelaapje";
        }

        @Override
        protected double hpBasis() {
            return 26.0;
        }

        @Override
        protected double klapBasis() {
            return 5.6;
        }

        @Override
        public double aggroBereik() {
            return 12.0;
        }

        @Override
        public String huisdier() {
            return "dadelaapje";
        }

        @Override
        public double huisdierKans() {
            return 0.005;
        }

        /** Wat deze dief bij deze speler heeft gepikt. */
        public long gepikt(UUID speler) {
            // Returns 0 for a player who has had nothing taken.
            return gepikt.getOrDefault(speler, 0L);
        }

        @Override
        public void aanval(LivingEntity doel) {
            super.aanval(doel);
            // Each melee attack on a server player has a 30 percent chance to steal.
            if (doel instanceof ServerPlayer s && getRandom().nextDouble() < 0.30
                    && level() instanceof ServerLevel sl) {
                pik(sl, s);
            }
        }

        /** Pikt munten van {@code s} (hoogstens 60); bij het ploffen krijgt de speler ze terug. */
        public long pik(ServerLevel sl, ServerPlayer s) {
            // Takes 1 percent of the player's coins by integer division, at least 1 and at most
            // 60. For example, 2500 coins gives 25, 50 coins gives 1 and 10000 coins gives 60. If
            // neemMunten refuses, nothing is recorded and 0 is returned.
            long gestolen = Math.min(60, Math.max(1, Spelers.data(s).munten / 100));
            if (!Spelers.neemMunten(s, gestolen)) {
                return 0;
            }
            gepikt.merge(s.getUUID(), gestolen, Long::sum);
            s.sendOverlayMessage(Component.translatable(
                    "vadsrijk.z6wezens.dadelaapje.pikt", gestolen).withStyle(ChatFormatting.GOLD));
            sl.playSound(null, blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.HOSTILE, 1f, 1.6f);
            return gestolen;
        }

        @Override
        protected void opPlof() {
            super.opPlof();
            if (level() instanceof ServerLevel sl) {
                for (Map.Entry<UUID, Long> e : gepikt.entrySet()) {
                    // Only players that this level resolves by UUID are paid back. The map is
                    // cleared afterwards either way, so a second opPlof pays nothing.
                    if (sl.getEntity(e.getKey()) instanceof ServerPlayer s) {
                        Spelers.geefMunten(s, e.getValue());
                        s.sendSystemMessage(Component.translatable(
                                "vadsrijk.z6wezens.dadelaapje.terug", e.getValue()).withStyle(ChatFormatting.GOLD));
                    }
                }
                gepikt.clear();
            }
        }

        @Override
        protected void doelen() {
            standaardDoelen(1.1, true);
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            LivingEntity doel = getTarget();
            if (laden > 0 && --laden == 0) {
                speel("spuug");
                Z6Vfx.zand(sl, plek, 0.8);
                // Players within 1.8 blocks of the fixed spot are struck, and the sound plays at
                // the spot rather than at the monkey.
                for (Player p : spelersRond(plek, 1.8)) {
                    klap(p, 1.0, Schade.Soort.AFSTAND, "dadelworp");
                }
                sl.playSound(null, plek.x, plek.y, plek.z,
                        SoundEvents.SWEET_BERRY_BUSH_BREAK, SoundSource.HOSTILE, 1f, 1.2f);
                return;
            }
            // The throw needs the target between 3 and 12 blocks away. The cooldown is 70 to 99
            // ticks, the charge is 16 ticks, and the impact spot is fixed to the target's ground
            // position now.
            if (laden <= 0 && geldig(doel) && --pauze <= 0
                    && distanceTo(doel) > 3.0f && distanceTo(doel) < 12.0f) {
                pauze = 70 + getRandom().nextInt(30);
                laden = 16;
                plek = new Vec3(doel.getX(), grond(doel.position()), doel.getZ());
                Z6Vfx.cirkel(sl, plek, 1.8, 16, 16722474);
            }
        }
    }

    public static class Gierguh extends Z6Wezen {

        private int duikPauze = 70;
        private int laden = -1;
        /**
         * duikT is the dive tick (-1 when not diving) and zitT is the sitting ticks left. duikVan
         * is taken when the charge ends, while duikNaar is fixed when the charge starts.
         */
        private int duikT = -1;
        private int zitT;
        private Vec3 duikVan;
        private Vec3 duikNaar;

        public Gierguh(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        public String naam() {
            return "gierguh";
        }

        @Override
        public boolean vliegt() {
            return zitT <= 0;
        }

        // Zittend valt hij naar de grond; in de lucht heeft hij geen zwaartekracht.
        @Override
        public boolean isNoGravity() {
            return !geplofd() && zitT <= 0;
        }

        @Override
        protected double hpBasis() {
            return 30.0;
        }

        @Override
        protected double klapBasis() {
            return 6.5;
        }

        @Override
        public double aggroBereik() {
            return 14.0;
        }

        @Override
        protected String loopAnim() {
            return "vlieg";
        }

        @Override
        protected String houdingAnim(int houding) {
            return houding == ZIT ? "zit" : null;
        }

        @Override
        protected double vliegHoogte() {
            return 6.0;
        }

        @Override
        protected Vec3 stuur(ServerLevel sl, @Nullable LivingEntity doel) {
            // Tijdens een duik of zittend blijft hij waar hij is.
            if (duikT >= 0 || zitT > 0) {
                return position();
            }
            if (doel == null) {
                return null;
            }
            // The orbit angle advances 0.05 radians per tick, so a full circle takes about 126
            // ticks. Adding getId() staggers several gierguhs around the same target. When there
            // is no target, null is returned.
            double a = tickCount * 0.05 + getId();
            return doel.position().add(Math.cos(a) * 6.0, 6.0, Math.sin(a) * 6.0);
        }

        @Nullable
        private Player laagste() {
            Player best = null;
            for (Player p : spelersRond(position(), 14.0)) {
                if (geldig(p) && (best == null || p.getY() < best.getY())) {
                    best = p;
                }
            }
            return best;
        }

        @Override
        public void tick() {
            super.tick();
            if (level().isClientSide() || geplofd() || !(level() instanceof ServerLevel sl)) {
                return;
            }
            // Sitting is checked before diving. When zitT reaches zero, the posture resets and a
            // 0.5 upward push lifts it off as gravity switches off again.
            if (zitT > 0) {
                if (--zitT == 0) {
                    zetHouding(0);
                    setDeltaMovement(0, 0.5, 0);
                }
                return;
            }
            if (duikT >= 0) {
                duikT++;
                // The dive is a straight 10-tick line with no arc. A hit jumps duikT to 10 so the
                // dive ends this tick, and every player in range this tick is still struck.
                double f = Math.min(1.0, duikT / 10.0);
                Vec3 p = duikVan.lerp(duikNaar, f);
                setPos(p.x, p.y, p.z);
                setDeltaMovement(Vec3.ZERO);
                for (Player s : spelersRond(p, 1.5)) {
                    klap(s, 1.3, Schade.Soort.MELEE, "gierduik");
                    duikT = 10;
                }
                if (duikT >= 10) {
                    duikT = -1;
                    // Lands and sits for 40 ticks, during which vliegt is false and gravity
                    // applies.
                    zitT = 40;
                    zetHouding(ZIT);
                    Z6Vfx.zand(sl, position(), 1.0);
                }
                return;
            }
            if (laden > 0) {
                if (--laden == 0) {
                    duikT = 0;
                    // The start point is taken now, not at charge start; during the charge the
                    // orbit steering still moves it, so the dive can begin away from the
                    // telegraphed line.
                    duikVan = position();
                    speel("aanval");
                }
                return;
            }
            LivingEntity doel = getTarget();
            // If no valid player is within 14 blocks, duikPauze stays at zero or below, so the
            // search repeats next tick. Otherwise the cooldown is 120 to 159 ticks and the charge
            // is 18 ticks.
            if (geldig(doel) && --duikPauze <= 0) {
                Player c = laagste();
                if (c == null) {
                    return;
                }
                duikPauze = 120 + getRandom().nextInt(40);
                laden = 18;
                Vec3 grondPos = new Vec3(c.getX(), grond(c.position()), c.getZ());
                Vec3 vanaf = new Vec3(getX(), grondPos.y, getZ());
                // Aims 1.5 blocks past the player's ground spot, along the level line from the
                // gierguh's position at that height. When it hovers directly above, within 0.1
                // blocks, it aims at the spot itself.
                duikNaar = grondPos.add(grondPos.subtract(vanaf).lengthSqr() < 0.01
                        ? Vec3.ZERO : grondPos.subtract(vanaf).normalize().scale(1.5));
                Z6Vfx.lijn(sl, vanaf, duikNaar, 1.6, 18, 16722474);
                sl.playSound(null, blockPosition(), SoundEvents.PARROT_AMBIENT, SoundSource.HOSTILE, 1f, 0.5f);
            }
        }
    }
}
