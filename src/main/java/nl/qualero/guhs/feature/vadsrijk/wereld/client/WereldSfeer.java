/*
 * Client-side ambience for the Vadsrijk. Each call to tick reads the local player's region, depth
 * and time of day, then spawns particles around the player and near the fixed light-beam spots.
 * Now and then it also plays one ambient sound, followed by crackles from nearby campfires. All
 * randomness comes from the shared generator R.
 */
package nl.qualero.guhs.feature.vadsrijk.wereld.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldPlekken;
import nl.qualero.guhs.world.GuhTime;

/**
 * De levende omgeving, puur aan de client: deeltjes in de lichtstralen,
 * druppels onder de grond, gebiedsgebonden deeltjes en af en toe een
 * omgevingsgeluid, plus het knetteren van kampvuren in de buurt.
 */
final class WereldSfeer {
    /**
     * Shared by tick and lichtstralen; every offset, chance and pitch draws from it.
     */
    private static final RandomSource R = RandomSource.create();

    private WereldSfeer() {
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer speler = mc.player;
        // Does nothing without a loaded level and player, outside the Vadsrijk, or while the game
        // is paused.
        if (level == null || speler == null || !Vadsrijk.in(level) || mc.isPaused()) {
            return;
        }

        lichtstralen(level, speler);

        Gebieden.Gebied gebied = Gebieden.op(speler.getX(), speler.getY(), speler.getZ());
        // Positions outside every region count as "zee", which falls through to the default sound
        // case below.
        String gb = gebied == null ? "zee" : gebied.id();
        int maaiveld = level.getHeight(Heightmap.Types.WORLD_SURFACE, speler.getBlockX(), speler.getBlockZ());
        // Underground means more than 6 blocks below the highest block in this column; with a
        // surface at 70, y 63.5 counts and y 64 does not.
        boolean onder = speler.getY() < maaiveld - 6;
        long tijd = GuhTime.timeOfDay(level);
        // Both bounds are exclusive, so night runs from 13001 to 22999 within the day.
        boolean nacht = tijd > 13000 && tijd < 23000;
        double x = speler.getX();
        double y = speler.getY();
        double z = speler.getZ();

        // deeltjes rondom de speler, afhankelijk van gebied en of hij onder de grond zit
        if (onder) {
            // The branches exclude each other and underground wins, so a player in a cave under
            // the spore forest gets drips, not spores.
            for (int i = 0; i < 2; i++) {
                level.addParticle(ParticleTypes.DRIPPING_WATER,
                        x + R.nextGaussian() * 6, y + 3 + R.nextDouble() * 3, z + R.nextGaussian() * 6, 0, 0, 0);
            }
        } else if (gb.equals("sporenwoud")) {
            for (int i = 0; i < 3; i++) {
                level.addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
                        x + R.nextGaussian() * 9, y + R.nextDouble() * 6, z + R.nextGaussian() * 9, 0, 0, 0);
            }
        } else if (gb.equals("klodderweide") || gb.equals("zwamzoet") || gb.equals("knuffelkamp")) {
            // About one tick in three, a leaf spawns 6 to 10 blocks above the player.
            if (R.nextInt(3) == 0) {
                level.addParticle(ParticleTypes.CHERRY_LEAVES,
                        x + R.nextGaussian() * 10, y + 6 + R.nextDouble() * 4, z + R.nextGaussian() * 10, 0, 0, 0);
            }
        } else if (gb.equals("zwamtempel") && R.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.WARPED_SPORE,
                    x + R.nextGaussian() * 8, y + R.nextDouble() * 5, z + R.nextGaussian() * 8, 0, 0, 0);
        }
        // Extra glow at night above ground in two regions, one tick in four, drifting slowly
        // upward.
        if (nacht && !onder && R.nextInt(4) == 0
                && (gb.equals("sporenwoud") || gb.equals("klodderweide"))) {
            level.addParticle(ParticleTypes.GLOW,
                    x + R.nextGaussian() * 8, y + 1 + R.nextDouble() * 3, z + R.nextGaussian() * 8, 0, 0.01, 0);
        }

        // af en toe een omgevingsgeluid; boven de grond niet in gebieden met eigen stadsmuziek
        if (R.nextInt(70) != 0 || (!onder && StadsMuziek.stadVan(gb) != null)) {
            // Only one tick in 70 passes, and above ground a region with its own city music gets
            // none. This return also skips the campfire loop, so crackles only sound on the same
            // ticks as an ambient sound.
            return;
        }
        // Default pitch is 0.9 to 1.2 and volume 0.35; the cases below may override either.
        float pitch = 0.9f + R.nextFloat() * 0.3f;
        float vol = 0.35f;
        SoundEvent geluid;
        // Underground ignores the region and picks one of two dripstone drips, played louder.
        if (onder) {
            geluid = R.nextBoolean() ? SoundEvents.POINTED_DRIPSTONE_DRIP_WATER
                    : SoundEvents.POINTED_DRIPSTONE_DRIP_WATER_INTO_CAULDRON;
            vol = 0.6f;
        } else {
            geluid = switch (gb) {
                case "klodderweide" -> {
                    pitch = 1.4f + R.nextFloat() * 0.4f;
                    yield R.nextInt(3) == 0 ? SoundEvents.SLIME_SQUISH_SMALL
                            : (nacht ? SoundEvents.FROG_AMBIENT : SoundEvents.PARROT_AMBIENT);
                }
                case "sporenwoud" -> {
                    pitch = 1.3f + R.nextFloat() * 0.4f;
                    yield R.nextInt(3) == 0 ? SoundEvents.AMETHYST_BLOCK_CHIME
                            : (nacht ? SoundEvents.FROG_AMBIENT : SoundEvents.PARROT_AMBIENT);
                }
                case "zwamtempel" -> {
                    pitch = 0.6f;
                    yield R.nextBoolean() ? SoundEvents.AMETHYST_BLOCK_RESONATE
                            : SoundEvents.POINTED_DRIPSTONE_DRIP_WATER;
                }
                case "druipgrotten" -> R.nextBoolean() ? SoundEvents.POINTED_DRIPSTONE_DRIP_WATER
                        : SoundEvents.TUFF_STEP;
                case "zwamzoet" -> {
                    pitch = 1.5f + R.nextFloat() * 0.3f;
                    vol = 0.2f;
                    yield R.nextBoolean() ? SoundEvents.PARROT_AMBIENT : SoundEvents.NOTE_BLOCK_CHIME.value();
                }
                case "haven", "knuffelkamp" -> {
                    pitch = 1.7f + R.nextFloat() * 0.2f;
                    yield R.nextBoolean() ? SoundEvents.PARROT_AMBIENT : SoundEvents.BOAT_PADDLE_WATER;
                }
                // Covers "zee" and every region id without its own case.
                default -> {
                    pitch = 1.5f;
                    yield nacht ? SoundEvents.FROG_AMBIENT : SoundEvents.PARROT_AMBIENT;
                }
            };
        }
        // Played at a random spot around the player, 2 blocks up, as a local sound heard only by
        // this client.
        level.playLocalSound(x + R.nextGaussian() * 8, y + 2, z + R.nextGaussian() * 8,
                geluid, SoundSource.AMBIENT, vol, pitch, false);
        for (BlockPos vuur : WereldPlekken.KAMPVUREN) {
            // 64 is a squared distance, so only campfires whose block centre lies within 8 blocks
            // are heard.
            if (vuur.distToCenterSqr(x, y, z) < 64) {
                level.playLocalSound(vuur.getX() + 0.5, vuur.getY() + 0.5, vuur.getZ() + 0.5,
                        SoundEvents.CAMPFIRE_CRACKLE, SoundSource.AMBIENT, 0.6f, 1f, false);
            }
        }
    }

    /**
     * Spawns sinking end-rod particles in each light beam the player is near, plus an occasional
     * cherry leaf.
     */
    private static void lichtstralen(ClientLevel level, LocalPlayer speler) {
        for (BlockPos straal : WereldPlekken.LICHTSTRALEN) {
            double afstand = straal.distToCenterSqr(speler.getX(), speler.getY(), speler.getZ());
            // Distances are squared: beams more than 96 blocks away are skipped, and within 32
            // blocks three particles spawn instead of one.
            if (afstand > 96 * 96) {
                continue;
            }
            int aantal = afstand < 32 * 32 ? 3 : 1;
            for (int i = 0; i < aantal; i++) {
                // Each particle starts somewhere in the first 38 blocks above the beam base,
                // spread around the block centre, with a downward speed of 0.03.
                double h = R.nextDouble() * 38;
                level.addParticle(ParticleTypes.END_ROD,
                        straal.getX() + 0.5 + R.nextGaussian() * 1.6,
                        straal.getY() + h,
                        straal.getZ() + 0.5 + R.nextGaussian() * 1.6, 0, -0.03, 0);
            }
            // af en toe een kersenblaadje dwarrelend in de bundel
            if (R.nextInt(4) == 0) {
                // One chance in four per beam, starting 30 blocks up with a wider spread than the
                // beam particles.
                level.addParticle(ParticleTypes.CHERRY_LEAVES,
                        straal.getX() + 0.5 + R.nextGaussian() * 2.5,
                        straal.getY() + 30,
                        straal.getZ() + 0.5 + R.nextGaussian() * 2.5, 0, 0, 0);
            }
        }
    }
}
