/*
 * Keeps a two-line floating sign at both stops of three lifts. For each stop, tick acts only when
 * a player is within 48 blocks and Dubbel.klaar holds for the sign's block. zorg then keeps or
 * recreates each line's entity, found through Dubbel.zoek by a key from sleutel. bord looks signs
 * up by that same key.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

/**
 * De liftborden: aan elke lift een bord/hologram dat zegt welke lift het is en
 * waar hij heen gaat. Ontbreekt of verschuift een bord, dan wordt het opnieuw gezet.
 */
public final class Z3LiftBorden {

    /**
     * Only these ids get signs; an id that Z3Liften.lift cannot find is skipped.
     */
    static final String[] LIFTEN = {"lift_kapel", "lift_cafe", "lift_raattros"};
    /**
     * Radius for getNearestPlayer; stops with no player this close are left untouched.
     */
    static final double AFSTAND = 48;
    static final int KLEUR = 0xFFD27A;

    private Z3LiftBorden() {}

    static void tick(net.minecraft.server.level.ServerLevel sl) {
        for (String id : LIFTEN) {
            var l = Z3Liften.lift(id);
            if (l == null) continue;
            for (boolean onder : new boolean[] {false, true}) {
                var v = plek(l, onder);
                if (sl.getNearestPlayer(v.x, v.y, v.z, AFSTAND, false) == null) continue;
                // Stops where Dubbel.klaar is false for the sign's block are skipped.
                if (!nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel.klaar(sl, net.minecraft.core.BlockPos.containing(v)))
                    continue;
                zorg(sl, l, onder, v);
            }
        }
    }

    /** Beneden: boven de onder-stop. Boven: drie blokken naar buiten, weg van het midden (1404, -576). */
    static net.minecraft.world.phys.Vec3 plek(Z3WereldPlekken.Lift l, boolean onder) {
        if (onder) {
            return net.minecraft.world.phys.Vec3.atBottomCenterOf(l.onder()).add(0, 2.2, 0);
        }
        net.minecraft.core.BlockPos b = l.boven();
        double dx = b.getX() - 1404, dz = b.getZ() - -576;
        double n = Math.max(0.001, Math.hypot(dx, dz));
        return new net.minecraft.world.phys.Vec3(
                b.getX() + 0.5 + dx / n * 3.0, b.getY() + 2.0, b.getZ() + 0.5 + dz / n * 3.0);
    }

    /**
     * Returns the bold name line in KLEUR, then a white second line: "omhoog" at the bottom stop,
     * or "omlaag" at the top with the lift's cel key as argument.
     */
    static net.minecraft.network.chat.Component[] regels(Z3WereldPlekken.Lift l, boolean onder) {
        String z = "vadsrijk.wereld.z3.liftbord.";
        var naam = net.minecraft.network.chat.Component.translatable(z + l.id())
                .withStyle(s -> s.withBold(true).withColor(KLEUR));
        var klein = onder
                ? net.minecraft.network.chat.Component.translatable(z + "omhoog").withStyle(net.minecraft.ChatFormatting.WHITE)
                : net.minecraft.network.chat.Component.translatable(z + "omlaag",
                        net.minecraft.network.chat.Component.translatable(z + "cel." + l.id()))
                        .withStyle(net.minecraft.ChatFormatting.WHITE);
        return new net.minecraft.network.chat.Component[] {naam, klein};
    }

    /**
     * For example, "z3liftbord:lift_kapel:boven:0". zorg and bord share this format, so changing
     * it leaves existing entities unfound.
     */
    static String sleutel(Z3WereldPlekken.Lift l, boolean onder, int regel) {
        return "z3liftbord:" + l.id() + ":" + (onder ? "onder" : "boven") + ":" + regel;
    }

    static void zorg(net.minecraft.server.level.ServerLevel sl, Z3WereldPlekken.Lift l, boolean onder,
                      net.minecraft.world.phys.Vec3 v) {
        var r = regels(l, onder);
        double[] hoog = {0.32, 0.0};
        float[] schaal = {1.3f, 0.8f};
        for (int i = 0; i < 2; i++) {
            var p = v.add(0, hoog[i], 0);
            String k = sleutel(l, onder, i);
            var e = nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel.zoek(sl, k);
            // A squared distance under 0.04 means within 0.2 blocks, so the entity is kept; a
            // farther one is discarded and made again.
            if (e != null && e.position().distanceToSqr(p) < 0.04) continue;
            if (e != null) e.discard();
            nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonBord.maak(sl, p, r[i], schaal[i], k);
        }
        // Boven: was-deeltjes zodra er een speler dichtbij is.
        if (!onder && sl.getNearestPlayer(v.x, v.y, v.z, 20, false) != null) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.WAX_ON,
                    v.x, v.y - 1.5, v.z, 4, 0.5, 1.2, 0.5, 0);
        }
    }

    /** Het bord van een lift, of null. */
    @javax.annotation.Nullable
    public static net.minecraft.world.entity.Entity bord(net.minecraft.server.level.ServerLevel sl,
                                                          String liftId, boolean onder, int regel) {
        // Null when the lift id is unknown or no entity carries the key.
        var l = Z3Liften.lift(liftId);
        return l == null ? null : nl.qualero.guhs.feature.vadsrijk.dubbel.Dubbel.zoek(sl, sleutel(l, onder, regel));
    }
}
