/*
 * Turns lift rides into short camera scenes. klik maps a clicked block to a lift and a direction,
 * and rijd plays the scene with sounds, then hands the landing at the other stop to Z3Reizen.
 * viaRoutes registers one via route per building below the deck, each pointing at its lift's top
 * stop. lift finds a lift in Z3WereldPlekken.LIFTEN by id.
 */
package nl.qualero.guhs.feature.vadsrijk.zone3.wereld;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScene;

/**
 * De liften: omhoog of omlaag rijden als korte camerascène.
 * De honinglift vraagt een vlag.
 */
public final class Z3Liften {

    /** Mag de speler de honinglift nemen: de vlag z3_honinglift. */
    public static java.util.function.Predicate<net.minecraft.server.level.ServerPlayer> MAG_HONINGLIFT =
            p -> nl.qualero.guhs.feature.vadsrijk.npc.Questlog.vlag(p, "z3_honinglift");

    private Z3Liften() {}

    /**
     * Compared with distSqr as KLIK_RUIM + 3 = 10, so a click within a squared distance of 10
     * (about 3.16 blocks) of a stop counts.
     */
    static final double KLIK_RUIM = 7;

    /**
     * Een klik bij een stop rijdt die lift. Een klik op ketting, houten hek of
     * honingraatblok (zonder lijn in de hand) rijdt de dichtstbijzijnde stop in de buurt.
     */
    static boolean klik(net.minecraft.server.level.ServerPlayer p, net.minecraft.core.BlockPos pos) {
        // The first lift in LIFTEN order wins, and its top stop is tested before its bottom stop.
        // Near the top it rides down; near the bottom it rides up.
        for (var l : Z3WereldPlekken.LIFTEN) {
            if (l.boven().distSqr(pos) <= KLIK_RUIM + 3) return rijd(p, l, false);
            if (l.onder().distSqr(pos) <= KLIK_RUIM + 3) return rijd(p, l, true);
        }
        // Clicks made with a lead in the main hand, or on a block that is not a lift block, do not
        // ride.
        if (p.getMainHandItem().is(net.minecraft.world.item.Items.LEAD)
                || !liftBlok(p.level().getBlockState(pos))) return false;
        Z3WereldPlekken.Lift beste = null;
        boolean omhoog = false;
        double bd = Double.MAX_VALUE;
        // Searches both stops of every lift. A stop qualifies when the click is from 3 below to 8
        // above it and at most 7 blocks away horizontally (squared distance 49). For example, a
        // click 2 up and (3, 4) across gives h=25, which qualifies. The nearest stop wins, and on
        // ties the first one found stays.
        for (var l : Z3WereldPlekken.LIFTEN) {
            for (boolean onder : new boolean[]{false, true}) {
                net.minecraft.core.BlockPos s = onder ? l.onder() : l.boven();
                int dy = pos.getY() - s.getY();
                double h = sq(pos.getX() - s.getX()) + sq(pos.getZ() - s.getZ());
                if (dy < -3 || dy > 8 || h > 49) continue;
                if (h < bd) {
                    bd = h;
                    beste = l;
                    omhoog = onder;
                }
            }
        }
        return beste != null && rijd(p, beste, omhoog);
    }

    static boolean liftBlok(net.minecraft.world.level.block.state.BlockState s) {
        return s.is(net.minecraft.world.level.block.Blocks.IRON_CHAIN)
                || s.is(net.minecraft.tags.BlockTags.WOODEN_FENCES)
                || s.is(net.minecraft.world.level.block.Blocks.HONEYCOMB_BLOCK);
    }

    private static double sq(double v) {
        return v * v;
    }

    /** De via-routes naar de gebouwen onder het dek, elk via de eigen lift;
     *  café en raattros alleen vanaf het dek. */
    public static void viaRoutes() {
        // The dek area is passed as van for the café and raattros routes only; the nestkapel route
        // gets null and so also applies from the ground.
        var dek = nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.cilinder(
                1404.5, -575.5, 160, 165, 215);
        via("z3_nestkapel", "nestkapel", 10, "lift_kapel", null);
        via("z3_cafe", "cafe", 9, "lift_cafe", dek);
        via("z3_raattros", "raattros", 6, "lift_raattros", dek);
    }

    /**
     * Returns without registering when the building's inside spot or the lift is missing. gebied
     * is a cylinder of radius r+1 around the inside spot, running from 2 below that spot to 3
     * below the top stop (radius 11 for the nestkapel). binnen adds a cylinder of radius 4 around
     * the bottom stop. The route targets the top stop with where-key "vadsrijk.npc.stap.via." +
     * id.
     */
    private static void via(String id, String cel, double r, String liftId,
                             @javax.annotation.Nullable nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.Gebied van) {
        net.minecraft.core.BlockPos m = Z3WereldPlekken.plek("gebouw." + cel + ".binnen");
        var l = lift(liftId);
        if (m == null || l == null) return;
        double cx = m.getX() + 0.5, cz = m.getZ() + 0.5;
        // Binnen telt ook de cilinder rond de onder-stop van de lift.
        int dekY = l.boven().getY();
        var gebied = nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.cilinder(cx, cz, r + 1, m.getY() - 2, dekY - 3);
        var binnen = gebied.of(nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.cilinder(
                l.onder().getX() + 0.5, l.onder().getZ() + 0.5, 4, l.onder().getY() - 2, dekY - 3));
        nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.voegToe(new nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes.Via(
                id, gebied, binnen, van, l.boven(), "vadsrijk.npc.stap.via." + id));
    }

    /**
     * Linear search; returns null when no lift has this id.
     */
    public static Z3WereldPlekken.Lift lift(String id) {
        for (var l : Z3WereldPlekken.LIFTEN) if (l.id().equals(id)) return l;
        return null;
    }

    /**
     * Returns false outside a ServerLevel, outside Vadsrijk, or while a scene is already playing.
     * It returns true after only showing the closed message for a blocked honinglift.
     */
    public static boolean rijd(net.minecraft.server.level.ServerPlayer p, Z3WereldPlekken.Lift l, boolean omhoog) {
        if (!(p.level() instanceof net.minecraft.server.level.ServerLevel sl)
                || !nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk.in(sl)
                || nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.bezig(p)) return false;
        boolean groot = l.id().equals("honinglift");
        if (groot && !p.getAbilities().instabuild && !MAG_HONINGLIFT.test(p)) {
            p.sendOverlayMessage(net.minecraft.network.chat.Component.translatable("vadsrijk.wereld.z3.honinglift.dicht")
                    .withStyle(net.minecraft.ChatFormatting.GOLD));
            return true;
        }
        Vec3 van = Vec3.atBottomCenterOf(omhoog ? l.onder() : l.boven());
        Vec3 naar = Vec3.atBottomCenterOf(omhoog ? l.boven() : l.onder());
        double afstand = van.distanceTo(naar);
        // For example, a ride of 50 blocks takes 110 ticks on a normal lift (50 × 2.2) and 60 on
        // the honinglift (30, raised to the floor).
        int duur = (int) Math.max(60, Math.min(260, afstand * (groot ? 0.6 : 2.2)));   // begrensd op 60..260 ticks
        RijkScene.Builder b = RijkScene.maak("vr_z3_lift_" + l.id(), duur);
        // Keyframes sit at f = i/stappen, at tick round(f·(duur−2)), so with 3 steps and duur 110
        // they fall at ticks 0, 36, 72 and 108. On the honinglift the camera dips up to 10 blocks
        // below the path at the midpoint (sin(πf) = 1).
        int stappen = groot ? 6 : 3;
        for (int i = 0; i <= stappen; i++) {
            double f = i / (double) stappen;
            Vec3 c = van.lerp(naar, f).add(0, 2.2 - (groot ? 10 * Math.sin(Math.PI * f) : 0), 0);
            Vec3 kijk = groot ? naar.add(0, 1.0, 0) : c.add(6, omhoog ? 4 : -4, 6);
            b.camera((int) Math.round(f * (duur - 2)), c.add(groot ? 3 : 2.5, 0, groot ? 3 : 2.5), kijk);
        }
        // The title key is chosen as honinglift, schorslift for ids with that prefix, or honing
        // otherwise. Since duur is at least 60, the middle value is at least 40.
        b.titel("vadsrijk.wereld.z3.lift.titel." + (groot ? "honinglift"
                        : l.id().startsWith("schorslift") ? "schorslift" : "honing"),
                omhoog ? "vadsrijk.wereld.z3.lift.omhoog" : "vadsrijk.wereld.z3.lift.omlaag",
                10, Math.min(60, duur - 20), 0xFFD27A);
        nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes.speel(p, b.bouw());
        sl.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1f, 0.7f);
        sl.playSound(null, p.blockPosition(), SoundEvents.BEEHIVE_WORK, SoundSource.BLOCKS, 0.8f, 1.1f);
        // Plays a chain step at the destination halfway through the ride.
        nl.qualero.guhs.feature.vadsrijk.wereld.Later.na(duur / 2, () ->
                sl.playSound(null, naar.x, naar.y, naar.z, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 1f, 0.8f));
        Z3Reizen.landOp(p, naar, duur);
        return true;
    }

}
