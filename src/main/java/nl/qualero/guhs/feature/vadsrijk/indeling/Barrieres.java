package nl.qualero.guhs.feature.vadsrijk.indeling;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;

/**
 * De gebiedsgrenzen van Vadsrijk: wie buiten een begaanbaar gebied komt, wordt
 * teruggeduwd of naar zijn laatste vrije plek teruggezet, met een melding.
 */
public final class Barrieres {

    private Barrieres() {}

    /** Tag voor wie (of wiens rijdier) vrij door de grenzen mag: het luchtschip. */
    public static final String TAG_VRIJ = "guhs_luchtschip";

    /** Extra vrijstellingen: wie één van deze voorwaarden haalt, laat {@link #controleer} ongemoeid. */
    public static final List<java.util.function.Predicate<ServerPlayer>> VRIJSTELLING =
            new CopyOnWriteArrayList<>();

    /** Zet de barrières aan of uit. */
    public static volatile boolean aan = true;

    /** Een begaanbaar gebied: een superellips (macht 4) rond (cx, cz), geldig vanaf hoogte {@code vanafY}. */
    public record Vrij(String zone, double cx, double cz, double rx, double rz, int vanafY) {
        /** Genormaliseerde afstand tot het midden: 1,0 ligt op de rand. */
        public double maat(double x, double z) {
            // Dividing by rx and rz needs both radii to be non-zero. Example: a point at (cx +
            // rx/2, cz + rz/2) gives a = b = 0.5, sum 0.125, fourth root ≈ 0.59.
            double a = Math.abs(x - cx) / rx;
            double b = Math.abs(z - cz) / rz;
            return Math.pow(a * a * a * a + b * b * b * b, 0.25);
        }

        public boolean bevat(double x, double y, double z) {
            // The height bound is inclusive, so z5 is only passable from y 150 upward.
            return y >= vanafY && maat(x, z) <= 1.0;
        }
    }

    /**
     * Order matters for dichtste: on equal distance the earlier entry wins, and index 1 is its
     * fallback.
     */
    public static final List<Vrij> VRIJ = List.of(
            new Vrij("kamp", -373.0, 996.0, 205.0, 200.0, -64),
            new Vrij("kamp_ambachtseiland", -610.0, 1030.0, 110.0, 95.0, -64),
            new Vrij("z1", 0.0, -20.0, 715.0, 660.0, -64),
            new Vrij("z1_zw", -560.0, 600.0, 120.0, 110.0, -64),
            new Vrij("z1_schildpad", 520.0, 720.0, 90.0, 90.0, -64),
            new Vrij("z1_schildpad_vaarweg", 470.0, 640.0, 90.0, 60.0, -64),
            new Vrij("z2", 704.0, -1143.0, 330.0, 395.0, -64),
            new Vrij("z3", 1404.0, -576.0, 300.0, 300.0, -64),
            new Vrij("z3_werf", 1655.0, -827.0, 115.0, 115.0, -64),
            new Vrij("z4", 2184.0, -491.0, 426.0, 270.0, -64),
            new Vrij("z5", 2795.0, -520.0, 420.0, 200.0, 150),
            new Vrij("z6", 3730.0, -760.0, 470.0, 330.0, -64),
            new Vrij("z7", 4000.0, -2048.0, 490.0, 460.0, -64),
            new Vrij("z8", 5184.0, -352.0, 660.0, 500.0, -64),
            new Vrij("z9", 5952.0, -1248.0, 430.0, 460.0, -64),
            new Vrij("proeftuin", 3096.0, 3096.0, 140.0, 140.0, -64));

    /** Het gebied waarbinnen de barrières gelden; daarbuiten is alles vrij. */
    public static boolean inZeegebied(double x, double z) {
        // All four bounds are exclusive.
        return x > -1300.0 && x < 7168.0 && z > -4288.0 && z < 1700.0;
    }

    private static final Map<UUID, Vec3> LAATST_VRIJ = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> MELDING = new ConcurrentHashMap<>();
    /**
     * Must match the literal 3 used in sleutel.
     */
    public static final int NEVEL_REGELS = 3;

    /** Begaanbaar, met de nevel meegeteld. */
    public static boolean vrij(double x, double y, double z) {
        return vrij(x, y, z, true);
    }

    /** Als {@link #vrij(double, double, double)}, met de keuze of de nevel meetelt. */
    public static boolean vrij(double x, double y, double z, boolean meetNevel) {
        // Forbidden land and a closed paradise apply everywhere, so they are checked before the
        // sea-area shortcut.
        if (VastelandVorm.verboden(x, y, z)) return false;
        if (meetNevel && GrauweNevel.paradijsDicht(x, y, z)) return false;
        if (!inZeegebied(x, z)) return true;
        for (Vrij gebied : VRIJ) {
            // A zone closed by the mist no longer counts as passable, even for points inside it.
            if (gebied.bevat(x, y, z) && !GrauweNevel.dicht(gebied.zone())) return true;
        }
        // This is the fallback for points inside the sea area but in no open zone.
        return VastelandVorm.vrij(x, z) && (!meetNevel || !GrauweNevel.inNevel(x, z));
    }

    /**
     * Het nabije open gebied om naartoe te duwen: afstand buiten de rand, plus
     * een hoogtestraf voor wie onder {@code vanafY} zit. Dichte zones tellen niet mee.
     */
    public static Vrij dichtste(double x, double y, double z) {
        // Returned unchanged when every zone is closed by the mist.
        Vrij best = VRIJ.get(1);
        double bd = Double.MAX_VALUE;
        for (Vrij gebied : VRIJ) {
            if (GrauweNevel.dicht(gebied.zone())) continue;
            // Roughly blocks beyond the edge, negative inside. Example: maat 1.1 with smallest
            // radius 200 gives 20. At y 100, z5 adds 150 - 100 = 50.
            double d = (gebied.maat(x, z) - 1.0) * Math.min(gebied.rx(), gebied.rz())
                    + (y < gebied.vanafY() ? gebied.vanafY() - y : 0);
            if (d < bd) { bd = d; best = gebied; }
        }
        return best;
    }

    /** Het soort grens op deze plek; bepaalt melding en deeltjes. */
    public static String soort(double x, double y, double z, boolean inWater) {
        if (VastelandVorm.inGebied(x, z)) {
            if (VastelandVorm.inKeizer(x, z)) return "keizer";
            if (VastelandVorm.inRing(x, y, z)) return "bergring";
            if (GrauweNevel.paradijsDicht(x, y, z)) return "paradijs";
            if (VastelandVorm.vrij(x, z) && GrauweNevel.inNevel(x, z)) return "nevel";
            if (x > 3330.0 && !VastelandVorm.vrij(x, z)) return "vasteland";
        }
        if (x > 4150.0 && x < 4288.0 && z > -1250.0 && z < -300.0) return "oostgrens";
        if (x > 3060.0 && x < 3330.0 && z > -1150.0 && z < -360.0) return "zijdewind";
        if (!inWater && y > 100.0) return "wind";
        if (x > 2380.0 && z > -420.0) return "mist";
        if (z < -640.0 && z > -820.0 && x < 1000.0) return "wand";
        if (x > 1000.0 && x < 1130.0 && z < -300.0) return "kloof";
        if (x > 1650.0 && x < 1800.0) return "wolkenval";
        return "stroming";
    }

    static boolean vrijgesteld(ServerPlayer p) {
        if (p.isCreative() || p.isSpectator() || RijkScenes.bezig(p)) return true;
        if (p.entityTags().contains(TAG_VRIJ)) return true;
        Entity vehicle = p.getRootVehicle();
        // When not riding, getRootVehicle returns the player itself, hence the identity check.
        if (vehicle != p && vehicle.entityTags().contains(TAG_VRIJ)) return true;
        for (java.util.function.Predicate<ServerPlayer> f : VRIJSTELLING) {
            if (f.test(p)) return true;
        }
        return false;
    }

    /** Beheerders mogen door de nevel als {@link GrauweNevel#opsVrij} aan staat. */
    static boolean opVrij(ServerPlayer p) {
        return GrauweNevel.opsVrij && p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    static void tik(MinecraftServer server, long t) {
        // Runs every 4th tick, so the later t % 20 and t % 8 checks only fire because 20 and 8 are
        // multiples of 4.
        if (!aan || t % 4 != 0) return;
        ServerLevel sl = Vadsrijk.level(server);
        if (sl == null) return;
        for (ServerPlayer p : sl.players()) controleer(sl, p, t);
    }

    /** Duwt de speler terug als hij niet op een begaanbare plek staat; geeft aan of er geduwd is. */
    public static boolean controleer(ServerLevel sl, ServerPlayer p, long t) {
        if (vrijgesteld(p)) return false;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        // Beheerders komen wel door de nevel, niet door de overige grenzen.
        if (!vrij(x, y, z) && (!opVrij(p) || !vrij(x, y, z, false))) {
            duw(sl, p, t);
            return true;
        }
        // Begaanbaar: eens per seconde onthouden als terugvalplek.
        if (t % 20 == 0) LAATST_VRIJ.put(p.getUUID(), p.position());
        return false;
    }

    /** Zet (of wist, bij {@code null}) de laatste vrije plek van de speler. */
    public static void zetLaatstVrij(ServerPlayer p, @Nullable Vec3 v) {
        if (v == null) LAATST_VRIJ.remove(p.getUUID());
        else LAATST_VRIJ.put(p.getUUID(), v);
    }

    private static void duw(ServerLevel sl, ServerPlayer p, long t) {
        double x = p.getX(), y = p.getY(), z = p.getZ();

        // Verboden land, het paradijs en het oostelijke vasteland hebben hun eigen afhandeling.
        if (VastelandVorm.verboden(x, y, z) || GrauweNevel.paradijsDicht(x, y, z)
                || (x > 3330.0 && VastelandVorm.inGebied(x, z))) {
            duwVasteland(sl, p, t);
            return;
        }

        Vrij gebied = dichtste(x, y, z);
        // Hoe ver (in blokken, ongeveer) voorbij de rand van het dichtste gebied.
        double buiten = (gebied.maat(x, z) - 1.0) * Math.min(gebied.rx(), gebied.rz());
        Vec3 naar = new Vec3(gebied.cx() - x, 0, gebied.cz() - z);
        Vec3 terug = LAATST_VRIJ.get(p.getUUID());
        Entity rijdt = p.getRootVehicle();

        // Ver erover: afstappen en terug naar de laatste vrije plek.
        if (buiten > 60.0 && terug != null) {
            if (rijdt != p) p.stopRiding();
            p.teleport(new TeleportTransition(sl, terug, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
            meld(p, soort(x, y, z, p.isInWater()), t, true);
            return;
        }
        // Normalising a zero vector is undefined; this only happens at the exact centre of the
        // zone.
        if (naar.lengthSqr() < 1e-4) return;
        // Hoe verder buiten, hoe harder de duw; vliegers en rijders worden omlaag gedrukt.
        double kracht = 0.32 + Math.min(0.5, buiten / 60.0);
        Vec3 duw = naar.normalize().scale(kracht);
        // The root vehicle gets the push, otherwise the rider would be moved off the mount.
        Entity e = rijdt != p ? rijdt : p; // wie reed, reist met de duw mee
        Vec3 dm = e.getDeltaMovement();
        double vy = dm.y;
        if (!p.isInWater() && y > 70 && (p.isFallFlying() || rijdt != p)) vy = Math.min(vy, -0.08);
        // Keeps 40% of the current horizontal motion so the push wins within a few ticks.
        e.setDeltaMovement(dm.x * 0.4 + duw.x, vy, dm.z * 0.4 + duw.z);
        // Marks the motion to be sent to the client; without it the client keeps its own velocity.
        e.hurtMarked = true;
        p.hurtMarked = true;
        String s = soort(x, y, z, p.isInWater());

        // Every 8 ticks, which is every second check.
        if (t % 8 == 0) {
            if (p.isInWater()) {
                sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, x, y + 0.3, z, 14, 0.8, 0.4, 0.8, 0.05);
                sl.sendParticles(ParticleTypes.SPLASH, x, y + 1.0, z, 10, 0.8, 0.2, 0.8, 0.1);
            } else if (s.equals("zijdewind")) {
                sl.sendParticles(ParticleTypes.CHERRY_LEAVES, x, y + 1.0, z, 12, 1.4, 0.8, 1.4, 0.02);
                sl.sendParticles(ParticleTypes.END_ROD, x, y + 1.2, z, 2, 1.0, 0.5, 1.0, 0.01);
            } else if (s.equals("mist") || s.equals("oostgrens")) {
                sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, x, y + 1.0, z, 6, 1.5, 0.6, 1.5, 0.01);
            } else {
                sl.sendParticles(ParticleTypes.CLOUD, x, y + 1.0, z, 8, 1.0, 0.5, 1.0, 0.05);
            }
        }
        meld(p, s, t, false);
    }

    /** Terugduwen op het vasteland, in de nevel en in het paradijs. */
    private static void duwVasteland(ServerLevel sl, ServerPlayer p, long t) {
        double x = p.getX(), y = p.getY(), z = p.getZ();
        Vec3 terug = LAATST_VRIJ.get(p.getUUID());
        Entity rijdt = p.getRootVehicle();
        String s = soort(x, y, z, p.isInWater());
        Vec3 naar;
        if (terug != null) {
            naar = new Vec3(terug.x - x, 0, terug.z - z);
            // Te ver van de laatste vrije plek, of te hoog de bergring op: terugzetten.
            if (naar.lengthSqr() > 24 * 24 || (s.equals("bergring") && y > terug.y + 12)) {
                if (rijdt != p) p.stopRiding();
                p.teleport(new TeleportTransition(sl, terug, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
                meld(p, s, t, true);
                return;
            }
        } else if (s.equals("nevel") || s.equals("paradijs")) {
            // Uit het paradijs, of diep in de nevel: naar een terugpunt op maaiveldhoogte zetten.
            boolean nevel = s.equals("nevel");
            // The paradise always teleports. The mist teleports only when its depth is below -24.
            if (!nevel || GrauweNevel.diepte(x, z) < -24.0) {
                double[] doel = nevel ? GrauweNevel.terugPunt(x, z, 10) : GrauweNevel.paradijsUitgang();
                // Floor, not a cast, so negative coordinates land in the right block.
                int bx = (int) Math.floor(doel[0]), bz = (int) Math.floor(doel[1]);
                // bx >> 4 selects the chunk and bx & 15 the column inside it. The + 1 and + 0.5
                // put the player on top of the surface, centred on the block.
                Vec3 v = new Vec3(bx + 0.5, sl.getChunk(bx >> 4, bz >> 4)
                        .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx & 15, bz & 15) + 1, bz + 0.5);
                if (rijdt != p) p.stopRiding();
                p.teleport(new TeleportTransition(sl, v, Vec3.ZERO, p.getYRot(), p.getXRot(), TeleportTransition.DO_NOTHING));
                // Stored as the last free spot so the next check uses it instead of teleporting
                // again.
                LAATST_VRIJ.put(p.getUUID(), v);
                meld(p, s, t, true);
                return;
            }
            // Aan de rand van de nevel: in de terugrichting duwen.
            double[] l = GrauweNevel.terugRichting(x, z);
            naar = new Vec3(l[0], 0, l[1]);
        } else if (s.equals("keizer")) {
            // Points away from (6250, -3150).
            naar = new Vec3(x - 6250.0, 0, z - -3150.0); // weg van het midden van het keizergebied
        } else if (s.equals("bergring")) {
            double[] r = VastelandVorm.ring(x, z);
            // Pushes away from (4950, -1380) when r[0] is above the mean of r[1] and r[2], towards
            // it otherwise.
            double uit = (r[0] > (r[1] + r[2]) / 2) ? 1 : -1;
            naar = new Vec3(uit * (x - 4950.0), 0, uit * (z - -1380.0));
        } else {
            // Points towards (5000, -1800).
            naar = new Vec3(5000 - x, 0, -1800 - z);
        }
        if (naar.lengthSqr() < 1e-4) return;
        Entity e = rijdt != p ? rijdt : p;
        Vec3 duw = naar.normalize().scale(0.45);
        Vec3 dm = e.getDeltaMovement();
        // Op het vasteland blijft de verticale snelheid; elders wordt stijgen afgekapt.
        double vy = Math.min(dm.y, s.equals("vasteland") ? dm.y : 0.0);
        e.setDeltaMovement(dm.x * 0.3 + duw.x, vy, dm.z * 0.3 + duw.z);
        e.hurtMarked = true;
        p.hurtMarked = true;
        if (t % 8 == 0) {
            if (p.isInWater()) {
                sl.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, x, y + 0.3, z, 14, 0.8, 0.4, 0.8, 0.05);
            } else if (s.equals("keizer")) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 1.0, z, 8, 1.0, 0.6, 1.0, 0.01);
            } else if (s.equals("nevel")) {
                sl.sendParticles(ParticleTypes.WHITE_SMOKE, x, y + 1.0, z, 10, 1.4, 0.8, 1.4, 0.01);
                sl.sendParticles(ParticleTypes.CLOUD, x, y + 1.0, z, 4, 1.2, 0.6, 1.2, 0.02);
            } else if (s.equals("paradijs")) {
                sl.sendParticles(ParticleTypes.END_ROD, x, y + 1.2, z, 3, 0.8, 0.5, 0.8, 0.01);
                sl.sendParticles(ParticleTypes.CLOUD, x, y + 1.0, z, 4, 1.0, 0.5, 1.0, 0.03);
            } else {
                sl.sendParticles(ParticleTypes.CLOUD, x, y + 1.0, z, 8, 1.0, 0.5, 1.0, 0.05);
            }
        }
        meld(p, s, t, false);
    }

    private static void meld(ServerPlayer p, String soort, long t, boolean nu) {
        Long vorig = MELDING.get(p.getUUID());
        // 60 ticks is 3 seconds. Teleports (nu) bypass the wait but still reset the timer.
        if (!nu && vorig != null && t - vorig < 60) return; // maximaal één melding per 3s
        MELDING.put(p.getUUID(), t);
        net.minecraft.network.chat.MutableComponent tekst
                = Component.translatable(sleutel(soort, t));
        ChatFormatting kleur = switch (soort) {
            case "nevel" -> ChatFormatting.GRAY;
            case "paradijs" -> ChatFormatting.LIGHT_PURPLE;
            default -> ChatFormatting.AQUA;
        };
        p.sendOverlayMessage(tekst.withStyle(kleur));
    }

    /** Vertaalsleutel voor de melding; de nevel wisselt elke 60 ticks tussen drie regels. */
    public static String sleutel(String soort, long t) {
        // Example: t = 125 gives 125 / 60 = 2, floorMod 2, so key suffix ".3". Ticks 0–59 give
        // ".1".
        return "vadsrijk.indeling.barriere."
                + soort + (soort.equals("nevel") ? "." + (1 + Math.floorMod(t / 60, 3)) : "");
    }

    /**
     * Drops all state kept for this player; entries stay in both maps until this is called.
     */
    static void vergeet(java.util.UUID id) { LAATST_VRIJ.remove(id); MELDING.remove(id); }
}
