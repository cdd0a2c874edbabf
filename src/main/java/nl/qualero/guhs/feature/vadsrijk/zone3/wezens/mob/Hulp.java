package nl.qualero.guhs.feature.vadsrijk.zone3.wezens.mob;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.Getallen;
import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;

/** Gedeelde hulpjes voor de dieptewezens. */
final class Hulp {
    private Hulp() {}

    /** Een korte vertaalde regel boven het hoofd. */
    static void zeg(ServerLevel sl, LivingEntity e, String key) {
        Getallen.tekst(sl, e.getX(), e.getY() + e.getBbHeight() + 0.5, e.getZ(),
            Component.translatable("vadsrijk.z3wezens." + key), 0.85f);
    }

    static void duw(LivingEntity p, Vec3 v) {
        p.setDeltaMovement(v);
        // Marks the entity so the new velocity is sent to the client. Without it, a player's
        // client may not show the push.
        p.hurtMarked = true;
    }

    static void status(LivingEntity p, Status s, int ticks, double sterkte, LivingEntity bron) {
        Statussen.geef(p, s, ticks, sterkte, bron);
    }

    /** Ligt het punt in de strook van breedte/2 aan elke kant, voorwaarts over lengte? */
    static boolean inStrook(Vec3 van, Vec3 richting, double lengte, double breedte, Vec3 punt) {
        // Height is ignored here and checked on its own at the end. richting must be a horizontal
        // unit vector, so that langs and dwars are distances in blocks.
        Vec3 d = punt.subtract(van).multiply(1, 0, 1);
        double langs = d.dot(richting);
        double dwars = Math.abs(d.x * (-richting.z) + d.z * richting.x);
        // With margins: for length 3.2 and width 2.2, langs is accepted from -0.5 to 3.7 and dwars
        // under 1.5.
        return langs > -0.5 && langs < lengte + 0.5 && dwars < breedte / 2 + 0.4 && Math.abs(punt.y - van.y) < 3;
    }

    /** Horizontale eenheidsrichting van a naar b. */
    static Vec3 richting(Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a).multiply(1, 0, 1);
        // If the points are less than 0.01 blocks apart, return +Z instead of normalizing a zero
        // vector.
        return d.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : d.normalize();
    }

    /** Mag deze entiteit een speler heten? (geen creatief/spectator) */
    static boolean speler(LivingEntity e) {
        return e instanceof Player p && !p.isCreative() && !p.isSpectator() && p.isAlive();
    }
}
