package nl.qualero.guhs.feature.vadsrijk.momenten.client;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.mob.VadsrijkMob;
import nl.qualero.guhs.feature.vadsrijk.momenten.GolfBaan;
import nl.qualero.guhs.feature.vadsrijk.npc.RijkGuh;
import nl.qualero.guhs.feature.vadsrijk.wereld.client.WereldClient;
import nl.qualero.guhs.registry.ModSounds;

/** Client-kant van de guhengolf-show. */
public final class GolfClient {
    // Actieve golfbaan; null als er geen golf loopt.
    @Nullable
    private static GolfBaan baan;
    private static int ticks;

    /** Resterende ticks tot het wachten klaar is en het filter verdwijnt; 0 als er niet gewacht wordt. */
    private static int wachtTot;

    /**
     * Huidige straal van de golf. `volatile` omdat het filter deze vanaf andere threads kan lezen. Een negatieve
     * waarde betekent "geen golf".
     */
    private static volatile double straal = -1;

    /** Straal van de vorige tick, om te zien wat de golf net heeft gepasseerd. */
    private static double vorig;

    /** Of de golf de speler al is gepasseerd. */
    private static boolean langsSpeler;

    /** Alleen voor cosmetische deeltjes en geluiden, dus niet verbonden aan de wereld-seed. */
    private static final RandomSource R = RandomSource.create();

    /** Stof: roze, zachter roze en een beetje wit. */
    private static final int ROZE = 0xFF8FC8, LICHTROZE = 0xFFC8E4, WIT = 0xFFF4FA;

    private GolfClient() {}

    /** Een golf komt eraan: het filter staat aan maar verbergt nog niets, tot start() of tot de ticks op zijn. */
    static void wacht(int ticks) {
        // Ignored during a wave, so a late announcement cannot replace the running filter.
        if (baan != null) return; // er loopt al een golf
        wachtTot = ticks;
        straal = -1;
        WereldClient.golf = pos -> false;
        alles();
    }

    /** De golf begint: het filter volgt vanaf nu de straal van de golf. */
    static void start(GolfBaan b) {
        baan = b;
        ticks = 0;
        wachtTot = 0;
        vorig = 0;
        straal = 0;
        langsSpeler = false;
        WereldClient.golf = GolfClient::heel;
        alles();
    }

    /** Zet de golf uit en haalt het filter weg; met herteken wordt de wereld opnieuw opgebouwd als er iets liep. */
    static void stop(boolean herteken) {
        // Decided before the fields are cleared, so a stop with nothing running causes no rebuild.
        boolean was = baan != null || wachtTot > 0;
        baan = null;
        wachtTot = 0;
        straal = -1;
        WereldClient.golf = null;
        if (was && herteken) alles();
    }

    /**
     * Filter called from other threads. Baan and straal are read once into locals so a concurrent
     * stop() cannot null them between the check and the maths. A radius of 0 or less never
     * matches. Otherwise it is true only when the block's centre (+0.5) lies strictly inside the
     * radius.
     */
    private static boolean heel(BlockPos pos) {
        GolfBaan b = baan;
        double r = straal;
        if (b == null || r <= 0) return false;
        double dx = pos.getX() + 0.5 - b.tx();
        double dz = pos.getZ() + 0.5 - b.tz();
        return dx * dx + dz * dz < r * r;
    }

    /** Wereldbreed alle meshes opnieuw opbouwen. */
    private static void alles() {
        Minecraft mc = Minecraft.getInstance();
        // Skipped when no world or renderer exists, for example while logging out.
        if (mc.levelRenderer != null && mc.level != null) mc.levelRenderer.allChanged();
    }

    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;

        if (baan == null) {
            // Nog geen golf: stoppen zodra de wachttijd om is.
            if (wachtTot > 0 && --wachtTot == 0) stop(true);
            return;
        }
        GolfBaan b = baan;
        ticks++;

        // Straal is published before vuil() marks sections, so meshes rebuilt for this tick see
        // the new radius.
        double r = b.straal(ticks);
        straal = r;

        // Alleen de chunks die de golf net heeft geraakt worden opnieuw gemesht.
        vuil(mc, b, vorig, r);

        // Stof langs de rand van de golf.
        golfwand(mc, b, r);

        // Wezens die de golf net passeert juichen.
        juichen(mc, b, vorig, r);

        // Fires once per wave, on the first tick the radius reaches the player's distance. Start()
        // resets the flag.
        if (!langsSpeler && r >= b.afstand()) {
            langsSpeler = true;
            Vec3 p = mc.player.position();
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1.2F, 1.2F, false);
            mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.BEACON_ACTIVATE, SoundSource.AMBIENT, 0.8F, 1.6F, false);
            mc.level.playLocalSound(p.x, p.y, p.z, ModSounds.GUH_HAPPY.get(), SoundSource.AMBIENT, 1.0F, 1.1F, false);
        }
        // Vorig is updated only after vuil() and juichen(), which use it as the lower bound of
        // this tick's ring.
        vorig = r;

        // Na afloop van de golf het filter weghalen.
        if (ticks >= 405) {
            baan = null;
            straal = -1;
            WereldClient.golf = null;
        }
    }

    /**
     * Markeert de chunks die de golf zojuist heeft geraakt om opnieuw te meshen.
     */
    private static void vuil(Minecraft mc, GolfBaan b, double r0, double r1) {
        if (r1 <= r0) return;
        int view = mc.options.getEffectiveRenderDistance() + 1;
        int pcx = mc.player.chunkPosition().x(), pcz = mc.player.chunkPosition().z();
        int minS = mc.level.getMinSectionY(), maxS = mc.level.getMaxSectionY();
        // Alleen secties 2 tot en met 13 worden opnieuw gemesht.
        int s0 = Math.max(minS, 2), s1 = Math.min(maxS, 13);
        for (int cx = pcx - view; cx <= pcx + view; cx++) {
            for (int cz = pcz - view; cz <= pcz + view; cz++) {
                double x0 = cx * 16 - b.tx(), x1 = x0 + 16;
                double z0 = cz * 16 - b.tz(), z1 = z0 + 16;
                // Nearest offset per axis, which is 0 when the centre lies within the chunk's
                // span. For example, x0 = -5 and x1 = 11 give nx = 0 and fx = 11.
                double nx = x0 > 0 ? x0 : x1 < 0 ? -x1 : 0;
                double nz = z0 > 0 ? z0 : z1 < 0 ? -z1 : 0;
                double fx = Math.max(Math.abs(x0), Math.abs(x1));
                double fz = Math.max(Math.abs(z0), Math.abs(z1));
                double dmin = Math.sqrt(nx * nx + nz * nz);
                double dmax = Math.sqrt(fx * fx + fz * fz);
                // Een chunk geldt als geraakt zodra de golf zijn dichtste, middelste of verste afstand passeert.
                double dmid = (dmin + dmax) / 2;
                // The middle distance catches a wave that stays inside the chunk's span for
                // several ticks. Such a chunk can be marked up to three times as dmin, dmid and
                // dmax are passed.
                if (kruist(r0, r1, dmin) || kruist(r0, r1, dmid) || kruist(r0, r1, dmax)) {
                    for (int sy = s0; sy <= s1; sy++) mc.levelRenderer.setSectionDirty(cx, sy, cz);
                }
            }
        }
    }

    /**
     * Half-open interval (r0, r1]. While the radius keeps growing, each distance is crossed in
     * exactly one tick and never counted twice.
     */
    private static boolean kruist(double r0, double r1, double d) {
        return r0 < d && d <= r1;
    }

    private static void golfwand(Minecraft mc, GolfBaan b, double r) {
        ClientLevel lvl = mc.level;
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        double cx = cam.x - b.tx(), cz = cam.z - b.tz();
        double dc = Math.sqrt(cx * cx + cz * cz);
        double bereik = 140; // alleen deeltjes binnen dit bereik van de camera

        // Alleen als de rand van de golf dicht genoeg bij de camera is.
        if (r < 1 || Math.abs(dc - r) > bereik) return;

        double hoek = Math.atan2(cz, cx);
        // Half-width of the arc around the camera's bearing. At r = 280 it is 140 / 280 * 1.2 =
        // 0.6 rad, about ±168 blocks along the rim. Small radii are capped at π, the full circle.
        double breed = Math.min(Math.PI, bereik / Math.max(r, 1) * 1.2);
        int n = 70;
        for (int i = 0; i < n; i++) {
            double a = hoek + (R.nextDouble() * 2 - 1) * breed;
            // Radius jitter runs from -2.1 to +0.9, so dust mostly sits just inside the rim.
            double x = b.tx() + Math.cos(a) * (r + (R.nextDouble() - 0.7) * 3);
            double z = b.tz() + Math.sin(a) * (r + (R.nextDouble() - 0.7) * 3);
            double ddx = x - cam.x, ddz = z - cam.z;
            if (ddx * ddx + ddz * ddz > bereik * bereik) continue;

            int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
            if (y <= lvl.getMinY() + 1) continue; // nog niet geladen chunk

            // Stof schiet naar buiten, weg van het middelpunt van de golf.
            double hy = y + R.nextDouble() * 4.5;
            double vx = Math.cos(a) * 0.08, vz = Math.sin(a) * 0.08;
            // Altijd zichtbaar, ook op afstand.
            int k = R.nextInt(3) == 0 ? LICHTROZE : R.nextInt(5) == 0 ? WIT : ROZE;
            lvl.addAlwaysVisibleParticle(new DustParticleOptions(k, 2.6f + R.nextFloat() * 1.4f), true, x, hy, z, vx, 0.06, vz);
            // Af en toe een kersenblad.
            if (R.nextInt(3) == 0) lvl.addAlwaysVisibleParticle(ParticleTypes.CHERRY_LEAVES, true, x, hy + 1.5, z, vx, 0.02, vz);

            if (R.nextInt(9) == 0) {
                lvl.addAlwaysVisibleParticle(ParticleTypes.END_ROD, true, x, y + 4 + R.nextDouble() * 2, z, vx * 0.5, 0.05, vz * 0.5);
            }

            // Zelden een hartje.
            if (R.nextInt(25) == 0) {
                lvl.addAlwaysVisibleParticle(ParticleTypes.HEART, true, x, y + 5, z, 0.0, 0.05, 0.0);
            }
        }
    }

    /**
     * Wezens die de golf net passeert krijgen hartjes, een noot, een totem en een geluid.
     */
    private static void juichen(Minecraft mc, GolfBaan b, double r0, double r1) {
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        int geluiden = 0;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity) || e instanceof Player) continue;
            if (e.distanceToSqr(cam) > 110 * 110) continue;
            double dx = e.getX() - b.tx(), dz = e.getZ() - b.tz();
            double d = Math.sqrt(dx * dx + dz * dz);
            if (!kruist(r0, r1, d)) continue;

            double top = e.getY() + e.getBbHeight();
            for (int i = 0; i < 4; i++) {
                mc.level.addAlwaysVisibleParticle(ParticleTypes.HEART, true,
                        e.getX() + (R.nextDouble() - 0.5), top + 0.3 + R.nextDouble() * 0.5,
                        e.getZ() + (R.nextDouble() - 0.5), 0, 0.08, 0);
            }
            mc.level.addAlwaysVisibleParticle(ParticleTypes.NOTE, true, e.getX(), top + 0.9, e.getZ(), R.nextDouble(), 0, 0);
            // Een kleine totem erboven.
            mc.level.addAlwaysVisibleParticle(ParticleTypes.TOTEM_OF_UNDYING, true, e.getX(), top, e.getZ(), 0, 0.3, 0);

            // Hooguit vier wezens per tick maken geluid.
            if (geluiden++ < 4) {
                if (e instanceof RijkGuh) {
                    mc.level.playLocalSound(e.getX(), e.getY(), e.getZ(), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL,
                            0.9f, 1.0f + R.nextFloat() * 0.3f, false);
                } else if (e instanceof VadsrijkMob) {
                    mc.level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.SLIME_JUMP_SMALL, SoundSource.NEUTRAL, 1.0f, 1.8f, false);
                    mc.level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8f, 1.6f, false);
                } else {
                    mc.level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.6f, 1.8f, false);
                }
            }
        }
    }
}
