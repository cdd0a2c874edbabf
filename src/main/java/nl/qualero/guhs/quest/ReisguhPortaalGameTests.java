package nl.qualero.guhs.quest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.gametest.GuhTest;

/**
 * Portaal-registratie van de Reisguh, met echte blokken en entiteiten: een
 * portaal krijgt precies één Reisguh — ook als je haar opraapt.
 */
public class ReisguhPortaalGameTests {

    /** Reisguhs op en rond het portaal (binnen 8 blokken). */
    private static List<GuhNpcEntity> reisguhs(ServerLevel level, BlockPos portaal) {
        // The 8-block inflation matches ReisguhPortalen.GEBIED. Discarded entities are filtered
        // out, so a Reisguh that was picked up no longer counts.
        return level.getEntitiesOfClass(GuhNpcEntity.class, new AABB(portaal).inflate(8),
                n -> n.getKind() == GuhNpcEntity.Kind.REISGUH && !n.isRemoved());
    }

    @GuhTest(template = "empty", batch = "reisguh_portaal")
    public static void reisguhPortaalMaarEenKeer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos portaal = helper.absolutePos(new BlockPos(2, 2, 2));
        // Een wollen vloer onder het portaal.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                level.setBlockAndUpdate(portaal.offset(dx, -1, dz), Blocks.PINK_WOOL.defaultBlockState());
            }
        }
        ReisguhPortalen gehad = ReisguhPortalen.van(level);
        // Clears any memory of this spot left by earlier runs in the same level. Otherwise the
        // first call could be a no-op and find no Reisguh.
        gehad.vergeet(portaal); // schone lei
        try {
            // Een nieuw portaal: precies één Reisguh, en het portaal wordt onthouden.
            Reisguh.nearPortalIn(level, portaal);
            // The second call must not add another Reisguh. The box check below expects exactly
            // one.
            Reisguh.nearPortalIn(level, portaal);
            List<GuhNpcEntity> eerst = reisguhs(level, portaal);
            helper.assertTrue(eerst.size() == 1, "a new portal gets one Reisguh: " + eerst.size());
            // The offset (1, 2, 0) is within 8 blocks on every axis, so it counts as the same
            // portal.
            helper.assertTrue(gehad.gehad(portaal) && gehad.gehad(portaal.offset(1, 2, 0)),
                    "the portal is remembered (every block of it)");

            // Ook als de speler haar opraapt: geen nieuwe Reisguh.
            eerst.forEach(n -> n.discard());
            // Calls on the portal and on a neighbouring block must both be stopped by the stored
            // memory alone, because no Reisguh is left standing there.
            for (int i = 0; i < 3; i++) {
                Reisguh.nearPortalIn(level, portaal);
                Reisguh.nearPortalIn(level, portaal.offset(1, 1, 0));
            }
            helper.assertTrue(reisguhs(level, portaal).isEmpty(),
                    "no new Reisguh after picking her up: " + reisguhs(level, portaal).size());

            // Een oud portaal met al een Reisguh erbij: geen tweede, en het
            // portaal wordt alsnog onthouden.
            gehad.vergeet(portaal);
            // She stands 3 blocks east and 2 blocks south, inside the box, and her name carries
            // X+3 and Z+2. The next call expects her to count as this portal's Reisguh.
            Reisguh.place(level, portaal.offset(3, 0, 2), 0F,
                    Component.translatable("quest.guhs.reis.portal_name", portaal.getX() + 3, portaal.getZ() + 2));
            Reisguh.nearPortalIn(level, portaal);
            helper.assertTrue(reisguhs(level, portaal).size() == 1 && gehad.gehad(portaal),
                    "an old portal with its Reisguh: no second one, remembered");
            reisguhs(level, portaal).forEach(n -> n.discard());
            Reisguh.nearPortalIn(level, portaal);
            helper.assertTrue(reisguhs(level, portaal).isEmpty(), "and after picking that one up: none either");

            // Een naam met dit portaal erin hoort bij dit portaal; andere
            // portalen en losse namen niet.
            helper.assertTrue(ReisguhPortalen.portaalNaamBij(
                    Component.translatable("quest.guhs.reis.portal_name", portaal.getX() + 3, portaal.getZ() - 2),
                    portaal), "her name says she came from this portal");
            // X+40 is far beyond 8 blocks. A literal name has no translatable contents, so both
            // checks must be false.
            helper.assertTrue(!ReisguhPortalen.portaalNaamBij(
                    Component.translatable("quest.guhs.reis.portal_name", portaal.getX() + 40, portaal.getZ()),
                    portaal) && !ReisguhPortalen.portaalNaamBij(Component.literal("Guhstation"), portaal),
                    "other names do not");
            // Ook een naam in het oude formaat wordt herkend.
            helper.assertTrue(ReisguhPortalen.portaalNaamBij(
                    Reisguh.vanOud(Component.literal("Guhportaal (" + (portaal.getX() - 4) + ", " + portaal.getZ() + ")")),
                    portaal), "a name saved before 1.2.0 too");
            // Een portaal verderop is een ander portaal.
            helper.assertTrue(!gehad.gehad(portaal.offset(30, 0, 0)), "a portal 30 blocks away is another portal");
        } finally {
            // This runs even when an assertion throws, so no stored portal or leftover Reisguh
            // leaks into later tests in the level.
            gehad.vergeet(portaal);
            reisguhs(level, portaal).forEach(n -> n.discard());
        }

        helper.succeed();
    }
}
