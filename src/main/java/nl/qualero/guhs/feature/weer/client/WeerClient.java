/*
 * Runs the client side of the zone weather. Each client tick, `tick` eases `sterkte` toward the
 * zone weight under the camera and eases `mist` after it. `niveaus` then temporarily takes over
 * the level's rain and thunder levels, and `effecten` spawns the particles for the active
 * `weertje`. `neerslag`, the fog handlers and the ear hook read that same static state, so they
 * see whatever the last tick produced. Logging out clears the zones, the held levels, the fade
 * values and the running shooting stars.
 */
package nl.qualero.guhs.feature.weer.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.client.GuhRenderFrame;
import nl.qualero.guhs.client.GuhRenderer;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weer.WeerPayloads;
import nl.qualero.guhs.feature.weer.WeerZones;
import nl.qualero.guhs.feature.weer.Weertje;
import nl.qualero.guhs.world.GuhTime;

/**
 * Regie voor het weer op de client: deeltjes, neerslag naar wereld-regels, de
 * mist in de camera en vallende sterren.
 */
public final class WeerClient {
    /**
     * Horizontal half-width, in blocks, of the square around the camera where `val` drops
     * particles; it also sets the height span above the camera.
     */
    private static final int STRAAL = 16;
    /**
     * Step per tick for `Mth.approach`, so `sterkte` needs 50 ticks to go from 0 to 1 and `mist`,
     * at 0.6 of this, needs about 84.
     */
    private static final float VOLG = 0.02F;

    /**
     * One dust colour per rainbow ring, from the outer ring inward; the index doubles as the band
     * number in `regenboog`.
     */
    private static final int[] REGENBOOG = {
            0xFF5A6E, 0xFFA04A, 0xFFE15A, 0x7EE07A, 0x6AB8FF, 0x8A7CFF, 0xC88CFF
    };

    /** Wat hier wordt getekend en hoe sterk - allebei volgen ze de grenzen. */
    @Nullable
    private static Weertje weertje;
    private static float sterkte;
    /**
     * Fog strength this tick; it only rises while `weertje` is KNUSMIST and trails `sterkte`.
     */
    private static float mist;

    /**
     * `mist` as it was at the start of the previous tick, so `onFog` can interpolate between ticks
     * with the partial tick.
     */
    private static float oudMist;

    /** Het echte regen- en donderniveau, los van wat wij zelf hebben gezet. */
    private static boolean houdVast;
    /**
     * Rain level saved when we took over, and updated whenever the level changes it behind our
     * back; `niveaus` restores it on release.
     */
    private static float echtRegen;
    private static float echtDonder;
    /**
     * The last values we wrote to the level; `niveaus` compares against these to spot outside
     * changes.
     */
    private static float gezetRegen;
    private static float gezetDonder;

    /**
     * Fractional particle count carried over between ticks by `val`, so rates below one per tick
     * still produce particles now and then.
     */
    private static float rest;

    /**
     * Active shooting stars; they keep moving in `sterren` even after the camera has left the
     * zone.
     */
    private static final List<Ster> STERREN = new ArrayList<>();
    /**
     * Refreshed each unpaused tick, so the per-entity render hook can skip the zone lookup when no
     * blossom zone exists.
     */
    private static boolean bloesemErgens;

    private WeerClient() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(WeerClient::deeltjes);
        WeerPayloads.zonesOntvanger = p -> WeerZones.Client.zet(p.plekken(), p.weertjes(), p.stralen());
        WeerPayloads.menuOpener = p -> Minecraft.getInstance().setScreen(new WeerScherm(p));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(WeerClient::onFog);
        NeoForge.EVENT_BUS.addListener(WeerClient::onFogKleur);
        GuhRenderer.hook(WeerClient::oortjesWapperen);
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> {
            WeerZones.Client.wis();
            houdVast = false;
            weertje = null;
            oudMist = mist = sterkte = 0F;
            STERREN.clear();
        });
    }

    /** Wapperende oortjes onder de bloesemzegening. */
    private static void oortjesWapperen(GuhEntity guh, float partialTick, GuhRenderFrame frame) {
        if (!bloesemErgens) {
            return;
        }
        // The blossom check uses the entity's own position, not the camera's, so only entities
        // standing inside a blossom zone flap.
        WeerZones.Zone zone = WeerZones.zoneOp(guh.level(), guh.getX(), guh.getZ());
        if (zone == null || zone.weertje() != Weertje.BLOESEM) {
            return;
        }
        // The id term gives each entity its own phase. For example, id 20 gives 20 % 17 = 3, which
        // offsets t by 1.8, so a crowd does not flap in step.
        float t = (guh.tickCount + partialTick) * 0.35F + (guh.getId() % 17) * 0.6F;
        float links = (float) (Math.sin(t) * 0.12 + Math.sin(t * 2.3) * 0.05);
        // The right ear uses shifted phases and is subtracted, so the two ears move mirrored and
        // slightly out of sync.
        float rechts = (float) (Math.sin(t + 1.1) * 0.12 + Math.sin(t * 2.1 + 0.4) * 0.05);
        frame.bones(bones -> {
            bones.ifPresent("ear_left", b -> b.setRotZ(b.getRotZ() + links));
            bones.ifPresent("ear_right", b -> b.setRotZ(b.getRotZ() - rechts));
        });
    }

    /** Hoe sterk de droomzegening nu is. */
    public static float droomSterkte() {
        // The strength is reported only while DROOM is the active weertje, so it also covers the
        // fade-out after leaving a DROOM zone.
        return weertje == Weertje.DROOM ? sterkte : 0F;
    }

    private static void deeltjes(RegisterParticleProvidersEvent event) {
        // Each provider picks one sprite from the set when the particle is created; the `Soort`
        // argument decides how `WeerDeeltje` behaves.
        event.registerSpriteSet(WeerFeature.PLUISJE.get(), s ->
                (type, level, x, y, z, dx, dy, dz, random) ->
                        new WeerDeeltje(level, x, y, z, dx, dy, dz, s, WeerDeeltje.Soort.PLUISJE));
        event.registerSpriteSet(WeerFeature.ZEEPBEL.get(), s ->
                (type, level, x, y, z, dx, dy, dz, random) ->
                        new WeerDeeltje(level, x, y, z, dx, dy, dz, s, WeerDeeltje.Soort.ZEEPBEL));
        event.registerSpriteSet(WeerFeature.HARTJE.get(), s ->
                (type, level, x, y, z, dx, dy, dz, random) ->
                        new WeerDeeltje(level, x, y, z, dx, dy, dz, s, WeerDeeltje.Soort.HARTJE));
        event.registerSpriteSet(WeerFeature.BLOESEM.get(), s ->
                (type, level, x, y, z, dx, dy, dz, random) ->
                        new WeerDeeltje(level, x, y, z, dx, dy, dz, s, WeerDeeltje.Soort.BLOESEM));
        event.registerSpriteSet(WeerFeature.STER.get(), s ->
                (type, level, x, y, z, dx, dy, dz, random) ->
                        new WeerDeeltje(level, x, y, z, dx, dy, dz, s, WeerDeeltje.Soort.STER));
    }

    // -- Neerslag naar de wereld-regels ---------------------------------------

    /** Valt hier neerslag? {@code null} laat het echte weer beslissen. */
    @Nullable
    public static Biome.Precipitation neerslag(Level level, BlockPos pos) {
        // Without zones and without held levels, nothing of ours can be in effect, so the lookup
        // is skipped.
        if (WeerZones.Client.zones().isEmpty() && !houdVast) {
            return null;
        }
        // The block centre is tested, so a block counts as inside a zone by its middle.
        WeerZones.Zone z = WeerZones.zoneOp(level, pos.getX() + 0.5, pos.getZ() + 0.5);
        if (z != null) {
            Weertje w = z.weertje();
            if (!w.regent) {
                return Biome.Precipitation.NONE;
            }
            // A rainbow always rains as rain, even in a biome cold enough for snow.
            if (w == Weertje.REGENBOOG) {
                return Biome.Precipitation.RAIN;
            }
            Biome biome = level.getBiome(pos).value();
            return biome.coldEnoughToSnow(pos, level.getSeaLevel())
                    ? Biome.Precipitation.SNOW
                    : Biome.Precipitation.RAIN;
        }
        // Buiten de zones: het echte weer, behalve als wij het hebben platgelegd.
        return houdVast && echtRegen < 0.2F ? Biome.Precipitation.NONE : null;
    }

    // -- De tik ---------------------------------------------------------------

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // This is copied before the early returns, so while paused or without a level `oudMist`
        // equals `mist` and the fog stops sliding.
        oudMist = mist;
        if (level == null || mc.player == null) {
            return;
        }
        if (mc.isPaused()) {
            return;
        }

        bloesemErgens = WeerZones.Client.zones().stream()
                .anyMatch(z -> z.weertje() == Weertje.BLOESEM);

        // Volg de camera.
        Camera cam = mc.gameRenderer.getMainCamera();
        // The camera position is used once the camera is set up, so third-person views measure
        // from the camera and not from the player.
        Vec3 c = cam.isInitialized() ? cam.position() : mc.player.position();
        WeerZones.Zone zone = WeerZones.zoneOp(level, c.x, c.z);
        float doel = zone == null ? 0F : zone.gewicht(c.x, c.z);
        if (zone != null) {
            // The `weertje` is only replaced inside a zone. After leaving, the last one stays
            // active while `sterkte` fades to 0, and only then is it cleared.
            weertje = zone.weertje();
        }
        sterkte = Mth.approach(sterkte, doel, VOLG);
        if (sterkte <= 0.001F && zone == null) {
            weertje = null;
        }
        mist = Mth.approach(mist, weertje == Weertje.KNUSMIST ? sterkte : 0F, VOLG * 0.6F);

        // This runs every tick, even with no `weertje`, so that held levels are handed back once
        // the effect has faded.
        niveaus(level);
        if (weertje != null && sterkte > 0.01F) {
            effecten(mc, level, c, weertje, sterkte);
        }
        // This runs without a `weertje` check, so stars already in flight finish their path.
        sterren(level);
    }

    /** Zet regen- en donderniveau naar het weertje, en geeft ze terug als het voorbij is. */
    private static void niveaus(ClientLevel level) {
        // NORMAAL never holds the levels, and neither does a fade that has reached 0.
        boolean nodig = weertje != null && weertje != Weertje.NORMAAL && sterkte > 0.001F;
        if (!nodig) {
            if (houdVast) {
                // Hand terug aan het vanilla-weer.
                level.setRainLevel(echtRegen);
                level.setThunderLevel(echtDonder);
                houdVast = false;
            }
            return;
        }
        if (!houdVast) {
            // These are captured once when we take over. Later ticks must not overwrite them with
            // our own values.
            echtRegen = level.rainLevel;
            echtDonder = level.thunderLevel;
            houdVast = true;
        } else {
            // Verandert het niveau zonder onze hand: de stand is officieel geworden.
            if (Math.abs(level.rainLevel - gezetRegen) > 0.0001F) {
                echtRegen = level.rainLevel;
            }
            if (Math.abs(level.thunderLevel - gezetDonder) > 0.0001F) {
                echtDonder = level.thunderLevel;
            }
        }

        // This is the smoothstep of `sterkte`, easing the start and end. For example, 0.25 gives
        // 0.15625 and 0.5 gives 0.5.
        float s = sterkte * sterkte * (3F - 2F * sterkte);
        if (weertje.regent) {
            float hoeveel = weertje == Weertje.REGENBOOG ? 0.55F : 1F;
            // Rain never drops below the real level; a rainbow caps its own rain at 0.55, so at
            // full strength it gives 0.55 unless it is really raining harder.
            gezetRegen = Math.max(echtRegen, s * hoeveel);
            if (weertje == Weertje.ONWEER) {
                gezetDonder = Math.max(echtDonder, s);
            } else {
                // Rain without thunder fades out any real thunder as the zone strengthens.
                gezetDonder = echtDonder * (1F - s);
            }
        } else {
            // A dry `weertje` pushes both levels toward 0, and at full strength it hides the real
            // weather completely.
            gezetRegen = echtRegen * (1F - s);
            gezetDonder = echtDonder * (1F - s);
        }
        level.setRainLevel(gezetRegen);
        level.setThunderLevel(gezetDonder);
    }

    // -- Wat er in de lucht gebeurt -------------------------------------------

    private static void effecten(Minecraft mc, ClientLevel level, Vec3 c, Weertje w, float s) {
        RandomSource r = level.getRandom();
        switch (w) {
            // Rates are particles per tick, scaled by strength. PLUISJES at `sterkte` 0.5 gives 3
            // per tick.
            case PLUISJES -> val(level, c, r, WeerFeature.PLUISJE.get(), 6F * s);
            case BELLEN -> val(level, c, r, WeerFeature.ZEEPBEL.get(), 3.5F * s);
            case HARTJES -> val(level, c, r, WeerFeature.HARTJE.get(), 4F * s);
            case BLOESEM -> val(level, c, r, WeerFeature.BLOESEM.get(), 5F * s);
            case KNUSMIST -> val(level, c, r, WeerFeature.PLUISJE.get(), 0.8F * s);
            case KNABBEL -> {
                // Een enkele wolk moet genoeg zijn, niet een sneeuwstorm.
                if (r.nextInt(12) == 0) {
                    level.addParticle(ParticleTypes.CLOUD,
                            c.x + (r.nextDouble() * 2 - 1) * 12,
                            c.y + 10 + r.nextDouble() * 4,
                            c.z + (r.nextDouble() * 2 - 1) * 12,
                            0, 0, 0);
                }
            }
            case REGENBOOG -> regenboog(level, c, r, s);
            case STERREN -> {
                // At full strength, a star starts on about 7% of night ticks.
                if (isNacht(level) && r.nextFloat() < 0.07F * s) {
                    nieuweSter(c, r);
                }
            }
            case DROOM -> val(level, c, r, WeerFeature.STER.get(), 0.5F * s);
            // Any other `weertje` spawns nothing here; only its rain and thunder levels apply.
            default -> {
            }
        }
    }

    /**
     * Laat deeltjes vallen rond de camera - maar alleen boven de hoogste blokken
     * en waar nog een zone is.
     */
    private static void val(ClientLevel level, Vec3 c, RandomSource r,
                            SimpleParticleType type, float perTick) {
        // With a rate of 0.24 per tick, `n` first reaches 1 on the fifth tick, so one particle
        // falls about every four to five ticks.
        float n = rest + perTick;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        while (n >= 1F) {
            n -= 1F;
            double x = c.x + (r.nextDouble() * 2 - 1) * STRAAL;
            double z = c.z + (r.nextDouble() * 2 - 1) * STRAAL;
            // The height runs from 2 below to 12 above the camera.
            double y = c.y - 2 + r.nextDouble() * (STRAAL - 2);
            p.set(x, y, z);
            // Spots below the highest motion-blocking block are skipped, so nothing appears under
            // roofs; a skipped spot still uses up its count.
            if (y < level.getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ())) {
                continue;
            }
            // This keeps particles from spilling past the zone edge into the surrounding area.
            if (WeerZones.zoneOp(level, x, z) == null) {
                continue;
            }
            level.addParticle(type, x, y, z, 0, 0, 0);
        }
        rest = n;
    }

    /**
     * De regenboog: een halve boog van gekleurde stofdeeltjes op afstand van de
     * speler, altijd zichtbaar.
     */
    private static void regenboog(ClientLevel level, Vec3 c, RandomSource r, float s) {
        // Aan welke kant de boog staat hangt af van de tijd van de dag.
        long tijd = GuhTime.timeOfDay(level);
        // Between 6000 and 18000 the arc stands on the +x side of the camera, and otherwise on the
        // −x side.
        double kant = (tijd >= 6000 && tijd <= 18000) ? 1.0 : -1.0;
        double afstand = 46.0;         // ver weg
        double straal = 30.0;          // wijd boven de koppen
        // This many dust particles are placed per tick. At strength 0.5 that is 17, so the arc is
        // drawn from random samples that rebuild it every tick.
        int aantal = (int) (34 * s);
        for (int i = 0; i < aantal; i++) {
            double hoek = r.nextDouble() * Math.PI;      // een halve cirkel
            int band = r.nextInt(REGENBOOG.length);
            // Band 0 has radius 30, and each next band is 0.9 smaller, down to 24.6 for the last
            // of seven.
            double rr = straal - band * 0.9;             // ringen los van elkaar
            // The arc lies in the y–z plane, centred 6 blocks below the camera and 46 blocks away
            // along x.
            double y = c.y - 6 + Math.sin(hoek) * rr;
            double z = c.z + Math.cos(hoek) * rr;
            double x = c.x + kant * afstand;
            // With the force flag and always-visible spawning, the distant arc still shows up when
            // regular particle limits would drop it.
            level.addAlwaysVisibleParticle(
                    new DustParticleOptions(REGENBOOG[band], 3.6F),
                    true, x, y, z, 0, 0, 0);
        }
    }

    private static boolean isNacht(ClientLevel level) {
        long t = GuhTime.timeOfDay(level);
        // Both bounds are exclusive.
        return t > 12800 && t < 23200;
    }

    private static void nieuweSter(Vec3 c, RandomSource r) {
        double hoek = r.nextDouble() * Math.PI * 2;
        // The start lies 12 to 42 blocks away horizontally in a random direction, and 28 to 46
        // blocks above the camera.
        Vec3 start = new Vec3(
                c.x + Math.cos(hoek) * (12 + r.nextDouble() * 30),
                c.y + 28 + r.nextDouble() * 18,
                c.z + Math.sin(hoek) * (12 + r.nextDouble() * 30));
        // Schuin weg omlaag, als een ster die valt.
        double richting = r.nextDouble() * Math.PI * 2;
        // The horizontal speed is always 0.9 per tick, and the fall speed is 0.45 to 0.7 per tick.
        Vec3 v = new Vec3(Math.cos(richting) * 0.9, -0.45 - r.nextDouble() * 0.25, Math.sin(richting) * 0.9);
        STERREN.add(new Ster(new Vec3[]{start}, v, new int[]{0}));
    }

    private static void sterren(ClientLevel level) {
        Iterator<Ster> it = STERREN.iterator();
        while (it.hasNext()) {
            Ster s = it.next();
            // The age is raised before the check, so a star moves 34 times and is removed on its
            // 35th tick.
            if (++s.leeftijd()[0] > 34) {
                it.remove();
                continue;
            }
            // The record fields are final, so position and age live in one-slot arrays that can be
            // changed in place.
            Vec3 p = s.plek()[0].add(s.snelheid());
            s.plek()[0] = p;
            // De ster zelf en een heel klein spoortje erachter.
            level.addAlwaysVisibleParticle(WeerFeature.STER.get(), true, p.x, p.y, p.z, 0, 0, 0);
            // Two trail sparks per tick, one at the star and one half a step behind it, each
            // drifting slightly down with a little sideways jitter.
            for (int i = 0; i < 2; i++) {
                level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true,
                        p.x - s.snelheid().x * i * 0.5,
                        p.y - s.snelheid().y * i * 0.5,
                        p.z - s.snelheid().z * i * 0.5,
                        (level.getRandom().nextDouble() - 0.5) * 0.02, -0.01,
                        (level.getRandom().nextDouble() - 0.5) * 0.02);
            }
        }
    }

    // -- De mist --------------------------------------------------------------

    private static void onFog(ViewportEvent.RenderFog event) {
        // Only the normal open-air fog is changed; fog under water, in lava or in powder snow is
        // left alone.
        if (event.getType() != FogType.ATMOSPHERIC) {
            return;
        }
        float m = Mth.lerp((float) event.getPartialTick(), oudMist, mist);
        if (m <= 0.001F) {
            return;
        }
        // Smoothstep again. For example, m 0.5 stays 0.5, so a far plane of 192 becomes 110.
        m = m * m * (3F - 2F * m);
        // Het zicht schuift naar hooguit 28 blokken.
        float far = event.getFarPlaneDistance();
        float doel = Math.min(far, 28F);
        event.setFarPlaneDistance(Mth.lerp(m, far, doel));
        // Pulling the near plane toward 0 makes the fog start right at the camera.
        event.setNearPlaneDistance(Mth.lerp(m, event.getNearPlaneDistance(), 0F));
    }

    private static void onFogKleur(ViewportEvent.ComputeFogColor event) {
        // The colour uses the tick value without interpolation, unlike the fog distance.
        float m = mist;
        if (m <= 0.001F) {
            return;
        }
        // The factor 1.3 means the colour reaches full strength once `mist` is about 0.77.
        m = Math.min(1F, m * 1.3F);
        event.setRed(Mth.lerp(m, event.getRed(), 0.98F));
        event.setGreen(Mth.lerp(m, event.getGreen(), 0.82F));
        event.setBlue(Mth.lerp(m, event.getBlue(), 0.90F));
    }

    /**
     * The arrays act as mutable holders for position and age inside an otherwise immutable record.
     */
    private record Ster(Vec3[] plek, Vec3 snelheid, int[] leeftijd) {
    }
}
