/*
 * Spawns purely visual ambient particles around the local player on the client, only in the
 * Vadsrijk dimension and only on even game ticks. init hooks tick into the client tick. Each run
 * asks Gebieden.op for the area under the player and picks a particle recipe by that area's id,
 * using the level's random source for positions and chances. Two helpers read block states: grond
 * finds a floor for ground-level fireflies, and plafond finds a solid block overhead for cave
 * drips. Nothing is kept between ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.wezens.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensPlekken;

/** Sfeerdeeltjes die wat leven geven aan de wereld: zweefdeeltjes, druppels
 *  en sporen. Louter visueel, rijk-only. */
public final class SfeerClient {

    private SfeerClient() {}

    public static void init() {
        // The listener goes on the game event bus and runs after every client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        Player p = mc.player;
        // The level and player are null outside a world, so nothing runs then, and nothing spawns
        // while the game is paused.
        if (l == null || p == null || mc.isPaused()) return;
        if (!l.dimension().equals(Vadsrijk.DIM)) return;
        // At the usual 20 ticks a second this gives 10 runs a second.
        if (l.getGameTime() % 2 != 0) return;        // elke 2e tick genoeg
        Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        if (g == null) return;
        RandomSource r = l.getRandom();
        // Night is taken as any time the level is not bright outside.
        boolean nacht = !l.isBrightOutside();
        switch (g.id()) {
            case "sporenwoud" -> {
                // zwevende gloeivliegjes; 's nachts meer
                for (int i = 0; i < (nacht ? 3 : 1); i++) {
                    // (nextDouble() - 0.5) * 32 spreads x and z over -16..+16 blocks around the
                    // player; for example 0.75 gives +8. At night each run makes three fireflies,
                    // and by day one.
                    double x = p.getX() + (r.nextDouble() - 0.5) * 32;
                    double z = p.getZ() + (r.nextDouble() - 0.5) * 32;
                    // Fireflies float 0.5 to 4.5 blocks above the floor that grond finds, not
                    // relative to the player.
                    double y = grond(l, x, z, p.getY()) + 0.5 + r.nextDouble() * 4;
                    l.addParticle(ParticleTypes.FIREFLY, x, y, z, 0, 0, 0);
                }
                // One spore particle per run, day or night, within ±12 blocks and up to 6 blocks
                // above the player's feet.
                double x = p.getX() + (r.nextDouble() - 0.5) * 24;
                double z = p.getZ() + (r.nextDouble() - 0.5) * 24;
                l.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR, x,
                        p.getY() + r.nextDouble() * 6, z, 0, 0, 0);
            }
            case "druipgrotten" -> {
                // onder de grond: druppels van het plafond en gloed; anders wat as
                if (p.getY() < 62 && !l.canSeeSky(p.blockPosition())) {
                    // The player counts as underground only below y 62 with no sky view. Two drip
                    // columns are tried per run.
                    for (int i = 0; i < 2; i++) {
                        int x = (int) Math.floor(p.getX() + (r.nextDouble() - 0.5) * 24);
                        int z = (int) Math.floor(p.getZ() + (r.nextDouble() - 0.5) * 24);
                        // (int) truncates toward zero, so a y of -3.5 gives -3 and not -4.
                        BlockPos plafond = plafond(l, x, (int) p.getY(), z);
                        // A column with no ceiling within reach gives no drip.
                        if (plafond != null) {
                            // One drip in three uses the dripstone variant. The y of the ceiling
                            // block is its bottom face, so -0.05 puts the drip just under it. x +
                            // nextDouble() spreads it inside the block column.
                            l.addParticle(r.nextInt(3) == 0 ? ParticleTypes.DRIPPING_DRIPSTONE_WATER
                                            : ParticleTypes.DRIPPING_WATER,
                                    x + r.nextDouble(), plafond.getY() - 0.05,
                                    z + r.nextDouble(), 0, 0, 0);
                        }
                    }
                    // The glow particle gets a slight upward speed of 0.01.
                    l.addParticle(ParticleTypes.GLOW,
                            p.getX() + (r.nextDouble() - 0.5) * 16,
                            p.getY() + r.nextDouble() * 4,
                            p.getZ() + (r.nextDouble() - 0.5) * 16, 0, 0.01, 0);
                } else if (r.nextInt(4) == 0) {
                    // Above ground, ash appears on about one run in four.
                    l.addParticle(ParticleTypes.WHITE_ASH,
                            p.getX() + (r.nextDouble() - 0.5) * 24,
                            p.getY() + r.nextDouble() * 6,
                            p.getZ() + (r.nextDouble() - 0.5) * 24, 0, 0, 0);
                }
            }
            case "klodderweide" -> {
                // Cherry leaves appear on one run in three, 3 to 8 blocks above the player.
                if (r.nextInt(3) == 0) {
                    l.addParticle(ParticleTypes.CHERRY_LEAVES,
                            p.getX() + (r.nextDouble() - 0.5) * 28,
                            p.getY() + 3 + r.nextDouble() * 5,
                            p.getZ() + (r.nextDouble() - 0.5) * 28, 0, 0, 0);
                }
                // Fireflies here only come at night and stay lower, 0.5 to 2.5 above the floor.
                if (nacht) {
                    double x = p.getX() + (r.nextDouble() - 0.5) * 32;
                    double z = p.getZ() + (r.nextDouble() - 0.5) * 32;
                    l.addParticle(ParticleTypes.FIREFLY, x,
                            grond(l, x, z, p.getY()) + 0.5 + r.nextDouble() * 2, z, 0, 0, 0);
                }
                // zo nu en dan een plons bij de wezenvijvers
                if (r.nextInt(30) == 0) {
                    // Splashes happen on one run in 30. Each pond entry is read as x, z and
                    // radius. A pond counts when the player is within its radius plus 40 blocks
                    // horizontally.
                    for (int[] v : WezensPlekken.VIJVERS) {
                        if (Math.hypot(p.getX() - v[0], p.getZ() - v[1]) < v[2] + 40) {
                            double a = r.nextDouble() * Math.PI * 2;
                            // The distance is at most 70% of the radius, so a radius of 10 puts
                            // the splash within 7 blocks of the centre.
                            double d = r.nextDouble() * v[2] * 0.7;
                            int x = (int) Math.floor(v[0] + Math.cos(a) * d);
                            int z = (int) Math.floor(v[1] + Math.sin(a) * d);
                            // WORLD_SURFACE gives the y just above the top block, so y - 1 is that
                            // block, and only water there makes a splash.
                            int y = l.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                            if (l.getFluidState(new BlockPos(x, y - 1, z)).is(FluidTags.WATER)) {
                                for (int i = 0; i < 8; i++) {
                                    l.addParticle(ParticleTypes.SPLASH, x + 0.5, y + 0.1, z + 0.5,
                                            (r.nextDouble() - 0.5) * 0.3, 0.3, (r.nextDouble() - 0.5) * 0.3);
                                }
                                l.addParticle(ParticleTypes.BUBBLE_POP, x + 0.5, y + 0.1, z + 0.5, 0, 0, 0);
                            }
                            // The loop stops after the first pond in range, even when no water was
                            // hit, so at most one pond is tried per run.
                            break;
                        }
                    }
                }
            }
            default -> {}
        }
    }

    /** De bodemhoogte nabij vanY — particles liggen op de echte grond. */
    private static double grond(ClientLevel l, double x, double z, double vanY) {
        // The scan starts 4 blocks above vanY and walks down 16 blocks. It returns the top face of
        // the first non-air block, or vanY if every block is air. For example, vanY 70.3 checks y
        // 74 down to 59.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(
                (int) Math.floor(x), (int) Math.floor(vanY) + 4, (int) Math.floor(z));
        for (int i = 0; i < 16; i++) {
            if (!l.getBlockState(m).isAir()) return m.getY() + 1;
            m.move(0, -1, 0);
        }
        return vanY;
    }

    /** Het gesteente waar een grot-druppel aan hangt, of null als er binnen 12 blokken niets boven zit. */
    private static BlockPos plafond(ClientLevel l, int x, int y, int z) {
        // Starting at dy 2 skips the block directly above y. Only blocks that pass isSolidRender
        // count as a ceiling.
        for (int dy = 2; dy <= 12; dy++) {
            BlockPos b = new BlockPos(x, y + dy, z);
            if (l.getBlockState(b).isSolidRender()) return b;
        }
        return null;
    }
}
