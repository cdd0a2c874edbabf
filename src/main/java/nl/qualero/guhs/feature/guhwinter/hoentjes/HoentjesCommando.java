/*
 * Registers a dev command with three subcommands, each of which resolves the calling player and
 * hands off to other hoentje code. scene spawns a crossing hoentje in front of the player through
 * GuhwinterHoentjes.spawnScene, zoek asks HoentjesSpawner.probeer for one spawn attempt near the
 * player, and noway clears the player's cooldowns in both HoentjesEvents and HoentjesSpawner. Each
 * handler returns 1 on success, or 0 with a failure message.
 */
package nl.qualero.guhs.feature.guhwinter.hoentjes;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;

/**
 * Dev-commando `hoentje` om hoentjes op te roepen.
 *
 *  - `scene <soort>` laat er een vlak voor je langs oversteken, van links naar rechts.
 *  - `zoek` probeert een hoentje rond jou te laten verschijnen zoals de spawner dat doet.
 *  - `noway` vergeet je afkoeltijden voor de mededelingen en het spawnen.
 */
public final class HoentjesCommando {

    private HoentjesCommando() {
    }

    static void register() {
        // The suggestions offer only two names, but any typed word is passed on unchecked, so
        // spawnScene decides which names resolve; a null result becomes the failure reply.
        GuhwinterCommando.voegToe(ctx -> GuhwinterCommando.dev("hoentje")
                .then(Commands.literal("scene")
                        .then(Commands.argument("soort", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[]{"waterhoen", "alpinehoen"}, b))
                                .executes(c -> scene(c.getSource(),
                                        StringArgumentType.getString(c, "soort")))))
                .then(Commands.literal("zoek")
                        .executes(c -> zoek(c.getSource())))
                .then(Commands.literal("noway")
                        .executes(c -> noway(c.getSource()))));
    }

    private static int scene(CommandSourceStack src, String soort) throws CommandSyntaxException {
        // This throws CommandSyntaxException when the source is not a player, so a console run
        // fails before anything spawns.
        ServerPlayer p = src.getPlayerOrException();
        Vec3 voor = Vec3.directionFromRotation(0, p.getYRot());
        // This turns the facing vector a quarter turn in the horizontal plane. For yaw 0, voor is
        // (0,0,1) and links is (1,0,0).
        Vec3 links = new Vec3(voor.z, 0, -voor.x);
        Vec3 midden = p.position().add(voor.scale(4));
        // The start and end lie 6 blocks to either side of a point 4 blocks ahead, so the hoentje
        // walks a 12-block line across the player's view.
        Hoentje h = GuhwinterHoentjes.spawnScene(p.level(), soort,
                midden.add(links.scale(6)), midden.add(links.scale(-6)));
        if (h == null) {
            src.sendFailure(Component.literal("Onbekend hoentje: " + soort + " (waterhoen of alpinehoen)"));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Daar gaat een " + h.soort() + "! (scène)"), false);
        return 1;
    }

    private static int zoek(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        Hoentje h = HoentjesSpawner.probeer(p, p.getRandom(), true);
        if (h == null) {
            src.sendFailure(Component.literal("Geen plekje gevonden (zoek een waterkant of hoge sneeuw, 20-48 blokken om je heen)."));
            return 0;
        }
        src.sendSuccess(() -> Component.literal("Een " + h.soort() + " op " + h.blockPosition().toShortString()), false);
        return 1;
    }

    private static int noway(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Once the entry is removed, kijk recreates the array with values of -NOWAY_AFKOEL, so the
        // next hoentje the player sees triggers a message straight away.
        HoentjesEvents.vergeet(p.getUUID());
        HoentjesSpawner.vergeet(p.getUUID());
        src.sendSuccess(() -> Component.literal("Hoentjes-afkoeltijden vergeten."), false);
        return 1;
    }
}
