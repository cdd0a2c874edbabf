/*
 * Registers the /guhs slaapzorg test commands, which need gamemaster permission. Most subcommands
 * act on living guhs in a box around the command source, call into Slapen, Slaapliedje or
 * GuhEmotes, and report a count in chat. That count is also returned as the command result.
 * spullen hands the player one item of each block in SlaapzorgFeature.ALLE.
 */
package nl.qualero.guhs.feature.slaapzorg;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.emotes.Emote;
import nl.qualero.guhs.feature.emotes.GuhEmotes;

/**
 * {@code /guhs slaapzorg ...} — testcommando's voor slaapzorg.
 */
public final class SlaapzorgCommando {

    /** Bereik waarbinnen guhs onder jouw commando staan */
    static final double BEREIK = 16.0;

    private SlaapzorgCommando() {
    }

    /**
     * Each literal runs with the source only; none of the six subcommands takes arguments.
     */
    static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("guhs")
                .then(Commands.literal("slaapzorg").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("moe")
                                .executes(c -> moe(c.getSource())))
                        .then(Commands.literal("slaap")
                                .executes(c -> slaap(c.getSource())))
                        .then(Commands.literal("liedje")
                                .executes(c -> liedje(c.getSource())))
                        .then(Commands.literal("wakker")
                                .executes(c -> wakker(c.getSource())))
                        .then(Commands.literal("plekjes")
                                .executes(c -> plekjes(c.getSource())))
                        .then(Commands.literal("spullen")
                                .executes(c -> spullen(c.getSource())))));
    }

    private static List<GuhEntity> guhs(CommandSourceStack source) {
        // ofSize takes full widths centred on the source, giving 32 by 16 by 32 blocks: 16 blocks
        // sideways but only 8 up or down.
        return source.getLevel().getEntitiesOfClass(GuhEntity.class,
                AABB.ofSize(source.getPosition(), BEREIK * 2, BEREIK, BEREIK * 2),
                LivingEntity::isAlive);
    }

    /** Ze moeten even gapen */
    private static int moe(CommandSourceStack source) {
        int n = 0;
        for (GuhEntity g : guhs(source)) {
            // Only guhs whose emote actually started are counted and marked.
            if (g.emotes.start(Emote.GAPEN, false, GuhEmotes.Source.SELF)) {
                // The mark runs 36 ticks past the end of the yawn; with a 40-tick yawn at game
                // time 1000 it holds 1076.
                g.getPersistentData().putLong("guhs_slaapzorg_knik_tot",
                        g.level().getGameTime() + Emote.GAPEN.ticks + 36L);
                n++;
            }
        }
        // Copied into an effectively final local, because the message lambda cannot capture the
        // changing counter.
        int aantal = n;
        source.sendSuccess(() -> Component.literal("Gapende guhs: " + aantal), false);
        return n;
    }

    /** Laat de guhs in de buurt inslapen */
    private static int slaap(CommandSourceStack source) {
        int n = 0;
        for (GuhEntity g : guhs(source)) {
            // Counts only guhs for which slaapIn reports success.
            if (Slapen.slaapIn(g)) n++;
        }
        int aantal = n;
        source.sendSuccess(() -> Component.literal("In slaap: " + aantal + " guhs. Sst!"), false);
        return n;
    }

    /** Ze moeten het slaapliedje horen */
    private static int liedje(CommandSourceStack source) {
        // inflate(8) around the block makes a 17-block cube, smaller than the box used by the
        // other subcommands.
        int n = Slaapliedje.zing(source.getLevel(), BlockPos.containing(source.getPosition()), 8.0, 0.9F);
        source.sendSuccess(() -> Component.literal("Slaapliedje voor " + n + " guhs"), false);
        return n;
    }

    /** Wekken */
    private static int wakker(CommandSourceStack source) {
        int n = 0;
        for (GuhEntity g : guhs(source)) {
            // Guhs that are already awake are skipped and not counted.
            if (Slapen.slaapt(g)) {
                Slapen.wordWakker(g, true);
                n++;
            }
        }
        int aantal = n;
        source.sendSuccess(() -> Component.literal("Wakker gemaakt: " + aantal), false);
        return n;
    }

    /** Hoeveel slaapplekjes zijn er hier? */
    private static int plekjes(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        BlockPos hier = BlockPos.containing(source.getPosition());
        int plekken = 0;
        // Counts matching blocks in a 33 by 9 by 33 box (9801 positions), a different area from
        // the one that guhs searches for sleepers.
        for (BlockPos p : BlockPos.betweenClosed(hier.offset(-16, -4, -16), hier.offset(16, 4, 16))) {
            if (Slapen.isSlaapplek(level.getBlockState(p))) plekken++;
        }
        // Sleepers come from the guhs box, so the two numbers in the message cover different
        // areas.
        long slapers = guhs(source).stream().filter(Slapen::slaapt).count();
        int pl = plekken;
        source.sendSuccess(() -> Component.literal("Slaapplekjes (#guhs:guh_slaapplekken, zonder nestjes): "
                + pl + ", slapende guhs: " + slapers), false);
        return plekken;
    }

    private static int spullen(CommandSourceStack source) throws CommandSyntaxException {
        // Throws for a non-player source such as the console, which Brigadier reports as a command
        // error.
        ServerPlayer p = source.getPlayerOrException();
        for (DeferredBlock<? extends Block> b : SlaapzorgFeature.ALLE) {
            // Each deferred block is resolved and given as a one-item stack through
            // Minigames.give.
            Minigames.give(p, new ItemStack((ItemLike) b.get()));
        }
        source.sendSuccess(() -> Component.literal("Slaapzorg-spullen: " + SlaapzorgFeature.ALLE.size()), false);
        // Returns 1 regardless of how many items were given.
        return 1;
    }
}
