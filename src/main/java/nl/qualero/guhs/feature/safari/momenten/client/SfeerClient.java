package nl.qualero.guhs.feature.safari.momenten.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.balto.client.Sneeuwstorm;
import nl.qualero.guhs.feature.safari.ParkData;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.momenten.Momenten;
import nl.qualero.guhs.feature.safari.rit.RitData;
import nl.qualero.guhs.feature.safari.rit.TruckEntity;

/**
 * Sfeer rond de speler in het park: sneeuw en mist per zone, buien in het
 * regenwoud, stof op de savanne, stoom bij de bronnen, de fontein, het
 * noorderlicht en lampions bij de nachtsafari. Louter client, louter sfeer.
 */
public final class SfeerClient {

    /**
     * Four colours; each aurora band picks its own or the next one.
     */
    private static final DustParticleOptions[] NOORDERLICHT = {
            new DustParticleOptions(0x5CFF9A, 3.5f),
            new DustParticleOptions(0x3FE0D0, 3.5f),
            new DustParticleOptions(0xB070FF, 3.0f),
            new DustParticleOptions(0x7DFFB8, 2.5f),
    };
    private static final DustParticleOptions LAMPION =
            new DustParticleOptions(0xFFC060, 1.2f);

    /**
     * Ticks until the next rain sound. It only counts down while it rains here.
     */
    private static int regenGeluid;

    public static void init(IEventBus modBus) {
        // Runs on the game event bus after every client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Player p = mc.player;
        // Without a world, a player or a real park, the "safari" snowstorm is switched off so it
        // does not stay on after leaving.
        if (level == null || p == null || !Safari.echt(level)) {
            Sneeuwstorm.uit("safari");
            return;
        }
        // Returns only after the check above, so a pause keeps the storm as it was.
        if (mc.isPaused()) return;

        RandomSource r = level.getRandom();
        int zi = ParkData.get().zone(p.getBlockX(), p.getBlockZ());
        // A negative index means no zone. The empty name matches no case below, so the storm goes
        // off.
        String zone = zi >= 0 ? ParkData.get().zoneNaam(zi) : "";
        int tijd = Momenten.tijd(level);
        long t = level.getGameTime();

        // Sneeuwstorm-instellingen per zone; elders staat hij uit.
        switch (zone) {
            case "ijskust" -> Sneeuwstorm.zet("safari", 0.16f, 0.25f, 0.15f, 0.02f);
            case "oertijd" -> Sneeuwstorm.zet("safari", 0.28f, 0.35f, 0.20f, 0.12f);
            case "bamboe" -> Sneeuwstorm.zet("safari", 0.00f, 0.00f, 0.00f, 0.42f);
            default -> Sneeuwstorm.uit("safari");
        }

        // De regen: in één van elke drie blokken van 2400 ticks.
        if (zone.equals("regenwoud") && Math.floorMod(t / 2400, 3) == 0) {
            bui(mc, level, p, r);
        }
        // Stof op de savanne, tussen tijd 4000 en 9000.
        if (zone.equals("savanne") && tijd > 4000 && tijd < 9000 && r.nextInt(2) == 0) {
            double x = p.getX() + (r.nextDouble() - 0.5) * 24;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 24;
            // Ash rises just above the ground, with leaves ignored.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
            level.addParticle(ParticleTypes.WHITE_ASH,
                    x, y + 0.3 + r.nextDouble(), z, 0, 0.03, 0);
        }
        // Stoom bij de bronnen binnen 48 blokken.
        RitData d = RitData.get();
        for (Vec3 b : d.bronnen) {
            // Compares squared distances: 48 blocks is 2304.
            if (b.distanceToSqr(p.position()) < 48 * 48 && r.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.CLOUD,
                        b.x + (r.nextDouble() - 0.5) * 2.5, b.y + 0.2, b.z + (r.nextDouble() - 0.5) * 2.5,
                        (r.nextDouble() - 0.5) * 0.01, 0.04 + r.nextDouble() * 0.03, (r.nextDouble() - 0.5) * 0.01);
            }
        }
        // Spetters van de fontein binnen 40 blokken, drie per tick.
        if (d.fontein != null && d.fontein.distanceToSqr(p.position()) < 40 * 40) {
            for (int i = 0; i < 3; i++) {
                double hoek = r.nextDouble() * Mth.TWO_PI;
                level.addParticle(ParticleTypes.SPLASH, d.fontein.x, d.fontein.y, d.fontein.z,
                        Math.cos(hoek) * 0.12, 0.35 + r.nextDouble() * 0.15, Math.sin(hoek) * 0.12);
            }
        }
        // Het noorderlicht, zolang dat moment hier loopt.
        if (Momenten.noorderlicht(level, p.blockPosition())) noorderlicht(level, p, r, t);
        // De nachtsafari: lampions op de hoeken van de trucks die 's nachts rijden.
        if (Momenten.nachtsafari(level)) {
            // Only trucks within 64 blocks that pass TruckEntity::nacht.
            for (var truck : level.getEntitiesOfClass(TruckEntity.class, p.getBoundingBox().inflate(64),
                    TruckEntity::nacht)) {
            if (r.nextInt(2) == 0) {
                // Corner offsets of ±1.2 by ±1.6 at height 2.4, turned with the truck's yaw so the
                // lamps keep to its corners as it turns.
                Vec3 hoek = new Vec3(r.nextBoolean() ? 1.2 : -1.2, 2.4, r.nextBoolean() ? 1.6 : -1.6)
                        .yRot(-truck.getYRot() * Mth.DEG_TO_RAD);
                level.addParticle(LAMPION, truck.getX() + hoek.x, truck.getY() + hoek.y,
                        truck.getZ() + hoek.z, 0, 0, 0);
            }
            }
        }
    }

    /** Regendruppels rond de speler, met af en toe regengeluid. */
    private static void bui(Minecraft mc, ClientLevel level, Player p, RandomSource r) {
        // One mutable position reused for all 14 drops.
        BlockPos.MutableBlockPos b = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 14; i++) {
            double x = p.getX() + (r.nextDouble() - 0.5) * 20;
            double z = p.getZ() + (r.nextDouble() - 0.5) * 20;
            b.set(x, p.getY(), z);
            // MOTION_BLOCKING counts leaves, so a canopy acts as a roof.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING, b.getX(), b.getZ());
            // Onder een dak druppelt het, in de open lucht valt regen.
            double y = Math.max(top, p.getY()) + 2 + r.nextDouble() * 6;
            // Anything more than 2 blocks above the player counts as a roof.
            level.addParticle(top > p.getY() + 2 ? ParticleTypes.DRIPPING_WATER : ParticleTypes.FALLING_WATER,
                    x, y, z, 0, -0.5, 0);
        }
        // Starts at 0, so the first shower plays a sound at once.
        if (--regenGeluid <= 0) {
            // Elke 40 tot 59 ticks een regengeluid.
            regenGeluid = 40 + r.nextInt(20);
            // Quiet, pitch 0.9 to 1.1, three blocks above the player.
            mc.getSoundManager().play(new SimpleSoundInstance(SoundEvents.WEATHER_RAIN, SoundSource.WEATHER,
                    0.25f, 0.9f + r.nextFloat() * 0.2f, r, p.getX(), p.getY() + 3, p.getZ()));
        }
    }

    /** Drie golvende banden hoog boven de speler, zwakker aan het begin en
     *  het eind van de nacht. */
    private static void noorderlicht(ClientLevel level, Player p, RandomSource r, long t) {
        float sterkte = 1f;
        int tijd = Momenten.tijd(level);
        // Fades in from 13000 to 14000 and out from 22000 to 23000: at 13500 the strength is 0.5,
        // which gives 5 particles a tick. Before 13000 it is negative and clamps to 0.
        if (tijd < 14000) sterkte = (tijd - 13000) / 1000f;
        else if (tijd > 22000) sterkte = (23000 - tijd) / 1000f;
        // The ceiling gives at least one particle as soon as the strength is above 0.
        int n = Mth.ceil(10 * Mth.clamp(sterkte, 0, 1));
        for (int i = 0; i < n; i++) {
            // Band 0, 1 or 2 sits higher and further away: z from -45 to -73 plus a wave of ±14,
            // and y from 48 up to 74 above the player.
            int band = r.nextInt(3);
            double x = (r.nextDouble() - 0.5) * 160;
            // The wave drifts with game time, and each band is phase-shifted by 2.1.
            double golf = Mth.sin((float) (x * 0.035 + t * 0.01 + band * 2.1)) * 14;
            double z = -45 - band * 14 + golf;
            double y = 48 + band * 6 + r.nextDouble() * 14;
            // Always visible, so bands this far away still render.
            level.addAlwaysVisibleParticle(NOORDERLICHT[(band + r.nextInt(2)) % NOORDERLICHT.length],
                    p.getX() + x, p.getY() + y, p.getZ() + z, 0, 0.01, 0);
        }
    }

    private SfeerClient() {
    }
}
