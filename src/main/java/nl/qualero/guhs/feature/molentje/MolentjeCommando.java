/*
 * Registers a "/guhs molentje" command for game masters with the subcommands "los", "schud" and
 * "info", which act on the mill that Molen.opEiland returns. Each subcommand first calls molen().
 * When no usable mill is found, molen() has already sent the failure message, so the subcommand
 * returns 0. "los" turns every cog to stand 0 and seats wild Blubs on the empty cushions. "schud"
 * hands the mill to Molen.reset. "info" reports the cog stands, the count from Molen.blubsVan and
 * the result of Molen.loopt.
 */
package nl.qualero.guhs.feature.molentje;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.blub.BlubGuhEntity;
import nl.qualero.guhs.feature.dromen.DromenFeature;

public final class MolentjeCommando {

    private MolentjeCommando() {
    }

    /**
     * Hooked onto the game event bus by MolentjeFeature.register. The permission check sits on the
     * "molentje" node, so all three subcommands need game-master level.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("molentje")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("los").executes(c -> los(c.getSource())))
                        .then(Commands.literal("schud").executes(c -> schud(c.getSource())))
                        .then(Commands.literal("info").executes(c -> info(c.getSource())))));
    }

    /**
     * Returns null in two cases, and both send the same "geen" failure message first. The first
     * case is a command source outside DromenFeature.DIM. The second is when opEiland yields
     * nothing or the sails position does not hold a Wieken block.
     */
    private static Molen.Plekken molen(CommandSourceStack source) {
        if (source.getLevel().dimension() != DromenFeature.DIM) {
            source.sendFailure(Component.translatable("gui.guhs.molentje.cmd.geen"));
            return null;
        }
        var p = Molen.opEiland();
        if (p == null || !(source.getLevel().getBlockState(p.wieken()).getBlock() instanceof MolenBlokken.Wieken)) {
            source.sendFailure(Component.translatable("gui.guhs.molentje.cmd.geen"));
            return null;
        }
        return p;
    }

    private static int los(CommandSourceStack source) {
        var p = molen(source);
        if (p == null) {
            return 0;
        }
        var level = source.getLevel();
        // Sets STAND to 0 directly on each cog instead of going through Molen.klik, so the
        // neighbour rule of a click does not apply here. UPDATE_ALL notifies neighbours and
        // clients.
        for (int i = 0; i < p.tandwielen().size(); i++) {
            var st = level.getBlockState(p.tandwielen().get(i));
            level.setBlock(p.tandwielen().get(i), st.setValue(MolenBlokken.Tandwiel.STAND, 0), Block.UPDATE_ALL);
        }
        // n counts every cushion that has a Blub after this pass, including cushions that were
        // already occupied.
        int n = 0;
        for (int i = 0; i < p.kussentjes().size(); i++) {
            if (Molen.bezetter(level, p, i) != null) {
                n++;
                continue;
            }
            // De eerste vrije volwassen wilde Blub in het gebied gaat op dit kussentje.
            for (BlubGuhEntity b : level.getEntitiesOfClass(BlubGuhEntity.class, p.gebied(),
                    b -> b.isAlive() && !b.isTame() && !b.isBaby() && b.getPersistentData().getIntOr("guhs_molen_kussen", 0) == 0)) {
                Molen.stuur(b, i);
                // Centres the Blub on the cushion block, a quarter block up, with yaw and pitch 0.
                b.snapTo(p.kussentjes().get(i).getX() + 0.5, p.kussentjes().get(i).getY() + 0.25, p.kussentjes().get(i).getZ() + 0.5, 0, 0);
                n++;
                break;
            }
        }
        // A copy that the success lambda can capture, since n is reassigned in the loop.
        int blubs = n;
        source.sendSuccess(() -> Component.translatable("gui.guhs.molentje.cmd.los", blubs), true);
        // Returns 1 even when no Blub could be placed; the message carries the count.
        return 1;
    }

    private static int schud(CommandSourceStack source) {
        var p = molen(source);
        if (p == null) {
            return 0;
        }
        // Calls Molen.reset rather than Molen.schud.
        Molen.reset(source.getLevel(), p);
        source.sendSuccess(() -> Component.translatable("gui.guhs.molentje.cmd.schud"), true);
        return 1;
    }

    private static int info(CommandSourceStack source) {
        var p = molen(source);
        if (p == null) {
            return 0;
        }
        var level = source.getLevel();
        String standen = Arrays.toString(Molen.standen(level, p));
        int blazen = Molen.blubsVan(level, p).size();
        boolean draait = Molen.loopt(level, p);
        // Passing false sends the info only to the caller, not to other operators. draait is
        // turned into a String for the translation argument.
        source.sendSuccess(() -> Component.translatable("gui.guhs.molentje.cmd.info", standen, blazen, String.valueOf(draait)), false);
        return 1;
    }
}
