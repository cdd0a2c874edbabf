package nl.qualero.guhs.feature.safari.quests.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.safari.Safari;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;

/**
 * De zichtbare kanten van de quests op de client:
 *
 * - pootafdrukken vlak voor je uit gloeien op zolang je door een (verre)kijker kijkt;
 * - [QuestTrackerHud] — de taak-lijst van je lopende quests, linksboven op het scherm.
 */
public final class SafariQuestsClient {

    private static final int BEREIK = 32; // zoekafstand in blokken voor de gloed

    public static void init(IEventBus modBus) {
        // Ticks run on the game bus; the HUD layer registers on the mod bus.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAboveAll(
                Guhs.id("safari_quest_tracker"), QuestTrackerHud::extractRenderState));
    }

    private static void tick() {
        var mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        ClientLevel lvl = mc.level;
        if (p == null || lvl == null || mc.isPaused() || !Safari.echt(lvl)) return;
        // Every 6th tick, which is about 3.3 times a second at 20 ticks per second.
        if (p.tickCount % 6 != 0) return; // ~3× per seconde voldoet
        // alleen zichtbaar door een (verre)kijker
        boolean scoping = p.isScoping() || SafariQuests.VERREKIJKER.test(p);
        if (!scoping) return;

        Vec3 oog = p.getEyePosition();
        Vec3 kijk = p.getLookAngle();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int px = p.blockPosition().getX(), py = p.blockPosition().getY(), pz = p.blockPosition().getZ();
        // alleen blokken in een smalle kegel in de kijkrichting
        for (int dx = -BEREIK; dx <= BEREIK; dx++) {
            for (int dz = -BEREIK; dz <= BEREIK; dz++) {
                double ax = dx + 0.5, az = dz + 0.5;
                double afstand = Math.sqrt(ax * ax + az * az);
                // Horizontal distance to the column centre. Columns closer than 2 blocks are
                // skipped, along with everything beyond BEREIK.
                if (afstand > BEREIK || afstand < 2) continue;
                // Dot product with the x/z part of the 3D look vector. Looking up or down shrinks
                // that part, which narrows the cone; looking straight down passes nothing.
                double kegel = (ax * kijk.x + az * kijk.z) / afstand;
                if (kegel < 0.85) continue; // alleen vlak voor je uit
                // Only ±10 blocks around foot height.
                for (int dy = -10; dy <= 10; dy++) {
                    m.set(px + dx, py + dy, pz + dz);
                    if (!lvl.getBlockState(m).is(SafariQuests.POOTAFDRUK.get())) continue;
                    Vec3 c = Vec3.atBottomCenterOf(m).add(0, 0.05, 0);
                    // Full 3D distance from the eye must stay under BEREIK + 2 = 34.
                    if (c.distanceTo(oog) >= BEREIK + 2) continue;
                    // één gloeiend deeltje per pootafdruk
                    lvl.addParticle(ParticleTypes.GLOW,
                            c.x + (lvl.getRandom().nextDouble() - 0.5) * 0.6, c.y + 0.1,
                            c.z + (lvl.getRandom().nextDouble() - 0.5) * 0.6, 0, 0.02, 0);
                }
            }
        }
    }

    private SafariQuestsClient() {}
}
