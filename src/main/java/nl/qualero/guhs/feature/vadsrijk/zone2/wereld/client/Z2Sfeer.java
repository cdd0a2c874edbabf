/*
 * Adds per-tick ambience while the local player is in Zone 2 of the Vadsrijk level. It looks up
 * the area under the player, decides whether the player is indoors and whether it is night, and
 * spawns snow and glow particles around the player. On about one tick in sixty it also plays a
 * sound chosen for the area. The sound is picked by a switch on the area id, whose branches also
 * set pitch and volume, and the shared RandomSource R drives every random choice.
 */
package nl.qualero.guhs.feature.vadsrijk.zone2.wereld.client;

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

import nl.qualero.guhs.feature.balto.BaltoFeature;
import nl.qualero.guhs.feature.vadsrijk.kern.Gebieden;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.Z2WereldRegistry;
import nl.qualero.guhs.world.GuhTime;

/** Zone 2 leeft mee: sneeuw, kristalvonken, nachtgloed en omgevingsgeluid. */
final class Z2Sfeer {

    private static final RandomSource R = RandomSource.create();

    private Z2Sfeer() {}

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel l = mc.level;
        LocalPlayer p = mc.player;
        // Returns early when the game is paused, when the player is outside Vadsrijk or Zone 2, or
        // when there is no level or player; every later step relies on both being present.
        if (l == null || p == null || !Vadsrijk.in(l) || mc.isPaused() || !Z2WereldRegistry.inZone2(p.getX(), p.getZ())) return;

        Gebieden.Gebied g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        // A position outside every Gebied gets the id "zee", which matches no area check and falls
        // to the default sound.
        String id = g == null ? "zee" : g.id();
        int maaiveld = l.getHeight(Heightmap.Types.WORLD_SURFACE, p.getBlockX(), p.getBlockZ());
        // Indoors means more than 4 blocks below the WORLD_SURFACE height of the player's column:
        // with a surface at 80, any y below 76 counts as indoors, which suppresses the snow and
        // the night glow.
        boolean binnen = p.getY() < maaiveld - 4;
        long t = GuhTime.timeOfDay(l);
        // A hard on/off window, 13000 to 23000 exclusive, used only for the glow particles below.
        boolean nacht = t > 13000 && t < 23000;

        double x = p.getX(), y = p.getY(), z = p.getZ();
        // Vallende sneeuw buiten, niet in de Spiegelburcht; minder in de Kandijkom.
        if (!binnen && !id.equals("z2_spiegelburcht")) {
            // Three flakes per tick normally and one in the Kandijkom areas, scattered with a
            // Gaussian spread of 10 blocks sideways and placed 5 to 11 blocks above the player.
            int n = id.equals("z2_kandijkom") || id.equals("z2_kandijkom_dok") ? 1 : 3;
            for (int i = 0; i < n; i++) {
                l.addParticle(ParticleTypes.SNOWFLAKE, x + R.nextGaussian() * 10, y + 5 + R.nextDouble() * 6,
                        z + R.nextGaussian() * 10, 0.04, -0.03, 0.02);
            }
        }
        // Tintelingen in de Spiegelburcht en zachte nachtlichtjes op de Galmhellingen.
        if (id.equals("z2_spiegelburcht") && R.nextInt(3) == 0) {
            l.addParticle(ParticleTypes.END_ROD, x + R.nextGaussian() * 6, y + 1 + R.nextDouble() * 4,
                    z + R.nextGaussian() * 6, 0, 0.005, 0);
        }
        if (nacht && !binnen && R.nextInt(5) == 0 && id.equals("z2_galmhellingen")) {
            l.addParticle(ParticleTypes.GLOW, x + R.nextGaussian() * 8, y + 1 + R.nextDouble() * 3,
                    z + R.nextGaussian() * 8, 0, 0.01, 0);
        }

        // Only about one tick in 60 continues past this point, and areas for which
        // StadsMuziek.stadVan finds a city get no ambience sound. The campfire loop below sits
        // behind the same gate, so it runs only on those ticks.
        if (R.nextInt(60) != 0 || StadsMuziek.stadVan(id) != null) return;
        float pitch = 0.9f + R.nextFloat() * 0.3f;
        float vol = 0.35f;
        // Each branch overrides the starting pitch (0.9 to 1.2) and volume (0.35) where it needs
        // to, then yields its sound.
        SoundEvent s = switch (id) {
            case "z2_kandijkom", "z2_kandijkom_dok" -> {
                SoundEvent keuze = R.nextBoolean() ? SoundEvents.NOTE_BLOCK_CHIME.value() : SoundEvents.CAMPFIRE_CRACKLE;
                pitch = 1.2f + R.nextFloat() * 0.5f; vol = 0.25f;
                yield keuze;
            }
            case "z2_galmhellingen" -> {
                SoundEvent keuze = R.nextInt(3) == 0 ? BaltoFeature.WIND.get() : SoundEvents.AMETHYST_BLOCK_CHIME;
                pitch = 0.8f + R.nextFloat() * 0.8f;
                yield keuze;
            }
            case "z2_knuffelmeer" -> {
                // The choices are glass hit with chance 1/2, powder snow step with 1/4 and wind
                // with 1/4.
                SoundEvent keuze = R.nextBoolean() ? SoundEvents.GLASS_HIT : R.nextBoolean() ? SoundEvents.POWDER_SNOW_STEP : BaltoFeature.WIND.get();
                pitch = 0.45f + R.nextFloat() * 0.2f; vol = 0.45f; // lage tonen
                yield keuze;
            }
            case "z2_splinterkloof" -> {
                SoundEvent keuze = R.nextBoolean() ? BaltoFeature.WIND.get() : SoundEvents.AMETHYST_CLUSTER_STEP;
                pitch = 0.6f + R.nextFloat() * 0.3f; vol = 0.45f;
                yield keuze;
            }
            case "z2_spiegelburcht" -> {
                SoundEvent keuze = R.nextBoolean() ? SoundEvents.AMETHYST_BLOCK_RESONATE : SoundEvents.AMETHYST_BLOCK_CHIME;
                pitch = 0.5f + R.nextFloat() * 0.3f;
                yield keuze;
            }
            default -> {
                pitch = 0.9f;
                yield BaltoFeature.WIND.get();
            }
        };
        // Wind wordt vervangen door een hoge kristalklank.
        if (s == BaltoFeature.WIND.get()) {
            // For example, the default branch always yields WIND, so it always ends as a chime at
            // pitch 1.1 to 1.6 and volume 0.25.
            s = SoundEvents.AMETHYST_BLOCK_CHIME;
            pitch = 1.1f + R.nextFloat() * 0.5f;
            vol = 0.25f;
        }
        // Wind binnen gedempt.
        if (binnen && s == BaltoFeature.WIND.get()) vol *= 0.4f;
        // The sound is placed at a Gaussian offset of 8 blocks around the player and 2 blocks up,
        // with distance delay turned off.
        l.playLocalSound(x + R.nextGaussian() * 8, y + 2, z + R.nextGaussian() * 8, s,
                SoundSource.AMBIENT, vol, pitch, false);
        // De vaste wereldvuren klinken alleen dichtbij.
        for (BlockPos k : Z2WereldPlekken.KAMPVUREN) {
            // The squared distance is compared with 64, so a fire counts when the player is within
            // 8 blocks of its block centre. Each fire in range plays its own crackle.
            if (k.distToCenterSqr(x, y, z) < 8 * 8) {
                l.playLocalSound(k.getX() + 0.5, k.getY() + 0.5, k.getZ() + 0.5, SoundEvents.CAMPFIRE_CRACKLE,
                        SoundSource.AMBIENT, 0.6f, 1.0f, false);
            }
        }
    }
}
