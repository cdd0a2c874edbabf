package nl.qualero.guhs.feature.vadsrijk.luchtschip.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipDek;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipEntity;

/**
 * Lopen op het dek: elke tik leest de loop de richting uit je WASD (relatief aan je
 * kijkrichting) plus sprint, stuurt de nieuwe plek naar de server en schrijft tegelijk de
 * lokale echo ({@link LuchtschipDek#zetEigen}). De plek blijft binnen het dek
 * ({@link LuchtschipEntity#klem}).
 */
public final class DekLopen {
    private DekLopen() {}

    /**
     * -1 means no ship. A change of ship id clears the last sent spot, so the first tick on a new
     * ship starts from that ship's own deck spot.
     */
    private static int schip = -1;
    /** Laatst verstuurde dekplek; alleen een echte verandering wordt opnieuw gestuurd. */
    private static Vec3 vorigGestuurd;

    static void init() {
        // The deck code asks this supplier for the local player's id. It returns -1 while there is
        // no player.
        LuchtschipDek.eigen = () -> {
            LocalPlayer p = Minecraft.getInstance().player;
            return p == null ? -1 : p.getId();
        };
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null || mc.isPaused() || !(p.getVehicle() instanceof LuchtschipEntity e)) {
            // Niet (meer) op een schip: echo vergeten.
            schip = -1;
            vorigGestuurd = null;
            return;
        }
        if (schip != e.getId()) {
            schip = e.getId();
            vorigGestuurd = null;
        }
        Vec3 nu = e.dekPlek(p);
        // De correctie van de server heeft voorrang op de eigen voorspelling.
        Vec3 correctie = LuchtschipDek.correctie;
        // A server correction is used only once. It also counts as already sent, so it is not sent
        // back to the server unchanged.
        if (correctie != null) {
            LuchtschipDek.correctie = null;
            nu = correctie;
            vorigGestuurd = correctie;
        }
        // Met een scherm open geen beweging.
        Vec2 in = mc.screen == null ? p.input.getMoveVector() : Vec2.ZERO;
        double len = Math.sqrt(in.x * in.x + in.y * in.y);
        Vec3 nieuw = nu;
        if (len > 1.0E-4) {
            boolean sprint = p.input.keyPresses.sprint() || mc.options.keySprint.isDown();
            double speler = sprint ? 0.28 : 0.2;
            // Schuin lopen is niet sneller: de invoer wordt op lengte 1 begrensd.
            double scaleer = speler / Math.max(1.0, len);
            double links = in.x * scaleer;
            double vooruit = in.y * scaleer;
            // WASD is relatief aan je kijkrichting; omrekenen naar schipcoördinaten.
            float visYaw = p.getYRot() * ((float) Math.PI / 180F);
            double sin = Mth.sin(visYaw), cos = Mth.cos(visYaw);
            // The (left, forward) input is first turned by the player's yaw into world x/z, then
            // by the ship's yaw into deck coordinates.
            Vec3 wereld = new Vec3(links * cos - vooruit * sin, 0, vooruit * cos + links * sin);
            Vec3 inSchip = wereld.yRot(e.getYRot() * ((float) Math.PI / 180F));
            nieuw = LuchtschipEntity.klem(nu.x + inSchip.x, nu.z + inSchip.z);
        }
        if (vorigGestuurd == null) {
            vorigGestuurd = nu; // eerste tik op dit schip: nog niets verstuurd
        }
        // Only moves longer than 0.001 blocks (1e-6 squared) are echoed and sent, so standing
        // still sends nothing.
        if (vorigGestuurd.distanceToSqr(nieuw) > 1.0E-6) {
            LuchtschipDek.zetEigen(e, p, nieuw);
            vorigGestuurd = nieuw;
            ClientPacketDistributor.sendToServer(
                    new LuchtschipDek.Stap(e.getId(), (float) nieuw.x, (float) nieuw.z));
        }
    }
}
