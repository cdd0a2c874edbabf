package nl.qualero.guhs.feature.vadsrijk.scheiding;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent;

import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;

/**
 * De handhaving van de scheiding rond het Vadsrijk: reizen over de grens, geen eigen spawnpunt
 * binnen het Vadsrijk, en geen geweigerde commando's voor wie binnen is — vrijgestelde spelers
 * ([Scheiding#vrijgesteld]) uitgezonderd.
 */
public final class Grens {

    /** Klassenamen-voorvoegsels die "van ons" zijn: een aanroep vanuit deze code mag de grens over. */
    public static final List<String> VAN_ONS =
            new CopyOnWriteArrayList<>(List.of("nl.qualero.guhs."));

    /** Voorvoegsels die ondanks een VAN_ONS-naam niet meetellen: gametests en dit eigen pakket. */
    static final List<String> NIET_VAN_ONS = List.of(
            "nl.qualero.guhs.gametest.",
            Grens.class.getPackageName() + ".");

    /** Commando-wortels die binnen het Vadsrijk vóór uitvoering geweigerd worden. */
    public static final Set<String> GEWEIGERD = Set.of(
            // thuis/warp/tp en dergelijke
            "home", "sethome", "delhome", "back", "warp", "rtp", "tpa", "tpahere", "tpaccept", "tpl", "tpx",
            "enderchest", "ec", "spawn",
            // werkbank-commando's
            "open", "anvil",
            "crafting", "craft", "workbench", "smithing", "stonecutter", "grindstone", "loom", "cartography");

    /** De werkbank-commando's. */
    public static final Set<String> WERKBANKEN = Set.of(
            "open", "anvil", "crafting", "craft", "workbench", "smithing",
            "stonecutter", "grindstone", "loom", "cartography");

    private Grens() {}

    // ─── reizen over de grens ───
    static void reis(EntityTravelToDimensionEvent e) {
        Entity ent = e.getEntity();
        ResourceKey<Level> van = ent.level().dimension();
        ResourceKey<Level> naar = e.getDimension();
        // Only the server side decides. Client-side travel events are ignored.
        if (ent.level().isClientSide()) return;
        if (van == naar) return; // geen werkelijke reis
        // The stack is walked here, inside the event, so it still holds the code that started this
        // journey.
        boolean vanOns = vanOns();
        if (magReizen(ent, van, naar, vanOns)) {
            // een speler die de grens over gaat laat rijdieren, passagiers en leibanden achter
            if (ent instanceof ServerPlayer p && (van == Vadsrijk.DIM || naar == Vadsrijk.DIM)) {
                losLaten(p);
            }
            return;
        }
        // Every refused entity has its journey cancelled, but only players get a message.
        e.setCanceled(true);
        if (ent instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.translatable("vadsrijk.scheiding.reis.geweigerd")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** De reisbeslissing (pure logica uit [#reis]): buiten de grens mag alles; een speler mag het
     *  Vadsrijk altijd uit, en erin alleen via onze eigen code of als hij vrijgesteld is;
     *  andere entiteiten passeren de grens nooit. */
    public static boolean magReizen(Entity e, ResourceKey<Level> van, ResourceKey<Level> naar, boolean vanOns) {
        // Travel that neither starts nor ends in the Vadsrijk is never blocked.
        boolean grens = van != naar && (van == Vadsrijk.DIM || naar == Vadsrijk.DIM);
        if (!grens) return true;
        if (e instanceof ServerPlayer p) {
            if (van == Vadsrijk.DIM) return true; // uit mag altijd
            return vanOns || Scheiding.vrijgesteld(p);
        }
        // Non-player entities never cross the border, in either direction.
        return false;
    }

    /** Staat er op de aanroep-stapel een klasse van ons (buiten de uitgezonderde pakketten)? */
    static boolean vanOns() {
        // Frames from this package are filtered out before matching. Otherwise this handler's own
        // frames would always count as ours, and every caller would pass. Gametest frames are
        // filtered out the same way.
        return StackWalker.getInstance()
                .walk(s -> s.map(StackWalker.StackFrame::getClassName)
                        .filter(c -> NIET_VAN_ONS.stream().noneMatch(c::startsWith))
                        .anyMatch(c -> VAN_ONS.stream().anyMatch(c::startsWith)));
    }

    /** Laat alles los wat aan de speler hangt: rijdier, passagiers en leibanden. */
    static void losLaten(ServerPlayer p) {
        // The player first dismounts, then loses their own passengers, then every leash tied to
        // them.
        if (p.isPassenger()) p.stopRiding();
        p.ejectPassengers();
        for (Leashable l : Leashable.leashableLeashedTo(p)) l.dropLeash();
    }

    // ─── geen spawnpunt binnen het Vadsrijk (vrijgestelden uitgezonderd) ───
    static void spawnpunt(PlayerSetSpawnEvent e) {
        // Only a spawn point inside the Vadsrijk is refused. Exempt players may still set one
        // there.
        if (e.getEntity() instanceof ServerPlayer p
                && e.getSpawnLevel() == Vadsrijk.DIM
                && !Scheiding.vrijgesteld(p)) {
            e.setCanceled(true);
        }
    }

    // ─── commando's weigeren vóór uitvoering ───
    static void commando(CommandEvent e) {
        CommandSourceStack src = e.getParseResults().getContext().getSource();
        // Commands not run by a player, such as from the console, are never blocked.
        if (!(src.getEntity() instanceof ServerPlayer p)) return;
        // Players outside the Vadsrijk and exempt players can use every command.
        if (!Scheiding.binnen(p) || Scheiding.vrijgesteld(p)) return;
        String wortel = wortel(e.getParseResults().getContext().getNodes().stream()
                .map(n -> n.getNode().getName()).toList());
        // A parse without nodes gives a null root, and nothing is refused.
        if (wortel != null && GEWEIGERD.contains(wortel)) {
            e.setCanceled(true);
            p.sendSystemMessage(Component.translatable("vadsrijk.scheiding.commando.geweigerd", "/" + wortel)
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** De commando-wortel: de eerste node, in kleine letters. {@code /ftbessentials tpa} telt
     *  als {@code tpa}. */
    @Nullable
    static String wortel(List<String> nodes) {
        if (nodes.isEmpty()) return null;
        // Locale.ROOT keeps the lowercasing the same on every system locale.
        String w = nodes.get(0).toLowerCase(Locale.ROOT);
        // A bare /ftbessentials with no subcommand stays "ftbessentials", which is not in the
        // refused list.
        if (w.equals("ftbessentials") && nodes.size() > 1) w = nodes.get(1).toLowerCase(Locale.ROOT);
        return w;
    }
}
