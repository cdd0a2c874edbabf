/*
 * Adds a development-only `/guhs einde2 reizen` command tree and its handlers. The `ga` subcommand
 * jumps the calling player to one stage of the travel content. The handler `ga` looks at the step
 * name: `vlucht_` steps go to `vlucht`, `walvis_N` goes to `walvis`, `platform` builds a landing
 * floor, and the `team_`/`fluit` steps set story progress and move the player. Most handlers need
 * the Guheinde level and place the player through Plekken lookups in `naarAankomst` or
 * `naarKapitein`, and they fail with a message when a place is not yet known. Each handler returns
 * 1 on success or 0 otherwise as the Brigadier command result.
 */
package nl.qualero.guhs.feature.einde2.reizen;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.AppaGuhEntity;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.biomes.E2BiomesFeature;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.einde2.zwevers.E2ZweversFeature;
import nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity;
import nl.qualero.guhs.feature.einde2.zwevers.Walviszicht;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.quest.GuhQuests;

/** Dev-commando om de reizen na te klikken; alleen buiten productie en alleen voor gamemasters. */
public final class E2ReizenCommando {

    /**
     * Offered as suggestions for the `stap` argument and listed in the unknown-step message. `ga`
     * dispatches on the prefixes `vlucht_`, `team_` and `walvis_`, so each new entry here must
     * match one of those prefixes or one of the exact names.
     */
    static final List<String> STAPPEN = List.of(
            "vlucht_start", "vlucht_h1_h2", "vlucht_h2_h3", "vlucht_h3_h4",
            "team_zuidelijke_luchttempel", "team_noordelijke_waterstam",
            "team_ba_sing_guh", "team_vuurnatie_hoofdstad",
            "fluit", "fluit_alles", "platform", "walvis_0", "walvis_1", "walvis_2", "walvis_3", "walvis_4");

    /**
     * Static-only holder, never instantiated.
     */
    private E2ReizenCommando() {
    }

    /**
     * Called from `E2ReizenEvents.onCommands`. In production it returns before registering, so the
     * command tree does not exist there at all.
     */
    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return;
        }
        // The `requires` sits on the `einde2` node, so every `reizen` subcommand below it needs
        // gamemaster permission. Brigadier merges this `guhs` literal with any other registration
        // of the same name.
        event.getDispatcher().register(Commands.literal("guhs").then(Commands.literal("einde2")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("reizen")
                        .then(Commands.literal("ga").then(Commands.argument("stap", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(STAPPEN, b))
                                .executes(c -> ga(c.getSource(), StringArgumentType.getString(c, "stap")))))
                        // speel een walvis-cutscene opnieuw af
                        .then(Commands.literal("scene").then(Commands.argument("naam", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("walvis", "walvis_kroeg"), b))
                                .executes(c -> scene(c.getSource(), StringArgumentType.getString(c, "naam")))))
                        // haal alles van reizen weg (walvislijn, eigen walvis, wachtende vlucht): terug naar nul.
                        .then(Commands.literal("wis").executes(c -> wis(c.getSource())))
                        .then(Commands.literal("land").executes(c -> land(c.getSource())))
                        .then(Commands.literal("gast").then(Commands.argument("speler",
                                        net.minecraft.commands.arguments.EntityArgument.player())
                                .executes(c -> gast(c.getSource(), net.minecraft.commands.arguments.EntityArgument
                                        .getPlayer(c, "speler"))))))));
    }

    /**
     * Feedback goes only to the command source; `false` keeps it from being broadcast to other
     * operators.
     */
    private static void zeg(CommandSourceStack src, String tekst) {
        src.sendSuccess(() -> Component.literal(tekst), false);
    }

    /** Roept de Appa van de speler naast hem en zet hem erop. */
    private static void opAppa(ServerPlayer p) {
        // `Appa.roep` can return null, and then nothing happens. The player is only remounted when
        // not already on this Appa, and `stopRiding` first drops any other vehicle.
        AppaGuhEntity appa = Appa.roep(p);
        if (appa != null && p.getVehicle() != appa) {
            p.stopRiding();
            p.startRiding(appa, true, false);
        }
    }

    private static int ga(CommandSourceStack src, String stap) throws CommandSyntaxException {
        // Throws when the source is not a player, for example the console, so every step needs an
        // in-game caller.
        ServerPlayer p = src.getPlayerOrException();
        // Null when the Guheinde dimension is not present on this server, and every step stops
        // here in that case.
        ServerLevel guheinde = p.level().getServer().getLevel(GuheindeFeature.GUHEINDE);
        if (guheinde == null) {
            zeg(src, "Geen Guheinde in deze wereld.");
            return 0;
        }
        if (stap.startsWith("vlucht_")) {
            // Only the part after the prefix is passed on, e.g. `vlucht_h2_h3` becomes `h2_h3`.
            return vlucht(src, p, guheinde, stap.substring("vlucht_".length()));
        }
        if (stap.startsWith("team_")) {
            // The rest of the step name is used directly as the Plekken place key, e.g.
            // `team_ba_sing_guh` gives `ba_sing_guh`.
            String s = stap.substring("team_".length());
            // finale klaar en Zuka in het team, dan naar de aankomstplek
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
            E2VerhaalDev.klaar(p, "guhvatar_finale");
            E2VerhaalDev.vlag(p, "guhvatar_vuur", "zuka_team", true);
            if (!naarAankomst(p, guheinde, s)) {
                zeg(src, "De plek van " + s + " is nog niet bekend (laat de wereld eerst verder laden).");
                return 0;
            }
            zeg(src, "Hele team: kijk bij het kampvuur (team_*). Klik ze voor hun praatjes.");
            return 1;
        }
        if (stap.equals("platform")) {
            return platform(src, p);
        }
        // Same as `fluit` below, except that the finale is also marked done.
        if (stap.equals("fluit_alles")) {
            // iedereen beschikbaar: alles af, op Appa, fluitmenu — klik zelf wie komt
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
            E2VerhaalDev.klaar(p, "guhvatar_finale");
            // Compares level references. The result of `naarAankomst` is ignored, so if the
            // Leegtehaven is unknown the player stays where they are and still gets Appa and the
            // whistle menu.
            if (p.level() != guheinde) {
                naarAankomst(p, guheinde, "leegtehaven");
            }
            opAppa(p);
            Fluitlijst.open(p);
            return 1;
        }
        if (stap.equals("fluit")) {
            // buiten Guheinde eerst naar de Leegtehaven, dan op Appa en het fluitmenu open
            E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
            if (p.level() != guheinde) {
                naarAankomst(p, guheinde, "leegtehaven");
            }
            opAppa(p);
            Fluitlijst.open(p);
            return 1;
        }
        if (stap.startsWith("walvis_")) {
            // walvislijn: 0 bij de kapitein, 1 op de wachtplek, 2 met leegteparel, 3 walvis voeren,
            // 4 eigen walvis, helemaal ingericht
            int stap2 = Integer.parseInt(stap.substring("walvis_".length()));
            return walvis(src, p, guheinde, stap2);
        }
        zeg(src, "Onbekende stap: " + stap + " (" + String.join(", ", STAPPEN) + ")");
        return 0;
    }

    /** Zet alles klaar voor de walvislijn; stap 4 eindigt met de eigen walvis en jij op zijn rug. */
    private static int walvis(CommandSourceStack src, ServerPlayer p, ServerLevel guheinde, int stap) {
        // dev-start: lijn leeg, geen oude wachtplek
        Leegtewalvis.LIJN.wis(p);
        // Every stage starts from scratch. For example, stage 3 clears the line, teleports to the
        // captain, accepts the quest, sets the line to 2 and then 3, gives the horn, moves to the
        // waiting spot and summons a whale.
        GuhQuests.saved(p).remove("guhs_einde2_reizen_wachtplek");
        // Stage 0 turns whale sight off and returns 1 even when the teleport to the captain fails.
        if (stap == 0) {
            Walviszicht.zet(p, false);
            naarKapitein(src, p, guheinde);
            return 1;
        }
        // From stage 1 on, a failed teleport stops everything, because the captain must be nearby
        // for the next steps.
        if (!naarKapitein(src, p, guheinde)) {
            return 0;
        }
        // Looked up after the teleport, so the 12-block search runs around the captain's position.
        // It can still be null and is passed on as is.
        Entity kapitein = kapitein(p);
        Leegtewalvis.neemAan(p, kapitein);
        if (stap == 1) {
            // Can be null. In that case the player stays at the captain and the command still
            // returns 1.
            BlockPos plek = Leegtewalvis.wachtplek(p);
            if (plek != null) {
                // Adding 0.5 centres the player on the block; pitch 0 makes the player look level.
                p.teleportTo(guheinde, plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, Set.of(),
                        p.getYRot(), 0f, true);
                opAppa(p);
                zeg(src, "Wacht hier boven de leegte (10 s). Het lied komt vanzelf.");
            }
            return 1;
        }
        // Set before the stage-2 check, so stage 2 and every later stage continue from line value
        // 2.
        Leegtewalvis.LIJN.zet(p, 2);
        if (stap == 2) {
            Minigames.give(p, new ItemStack(E2ZweversFeature.LEEGTEPAREL.get()));
            zeg(src, "Je hebt een leegteparel: klik de kapitein.");
            return 1;
        }
        Leegtewalvis.LIJN.zet(p, 3);
        // Given at stage 3 and stage 4, because stage 4 passes through this code too.
        Minigames.give(p, new ItemStack(E2ReizenFeature.WALVISHOORN.get())); // stuur- en inrichtvoorwerp
        BlockPos plek = Leegtewalvis.wachtplek(p);
        if (plek != null) {
            p.teleportTo(guheinde, plek.getX() + 0.5, plek.getY(), plek.getZ() + 0.5, Set.of(),
                    p.getYRot(), 0f, true);
            opAppa(p);
        }
        // Can be null when no whale could be made here. Stage 3 only reports that, while stage 4
        // fails on it.
        LeegtewalvisguhEntity w = Leegtewalvis.stuurWalvis(p);
        if (stap == 3) {
            Minigames.give(p, new ItemStack(E2BiomesFeature.KNABBELKOORVRUCHT.get(), 8));
            zeg(src, w != null ? "Een walvis zwemt naast je: voer hem 8 knabbelkoorvruchten."
                    : "Geen walvis kunnen maken hier.");
            return 1;
        }
        // stap 4: de walvis wordt van jou, krijgt alle delen en jij staat op zijn rug
        if (w == null) {
            zeg(src, "Geen walvis kunnen maken hier (te dicht bij een eiland?).");
            return 0;
        }
        // Ownership is set first, then line value 4, then every entry of `Walvis.DELEN` is
        // switched on, so the whale arrives fully furnished.
        Walvis.maakEigen(p, w);
        Leegtewalvis.LIJN.zet(p, 4);
        for (String deel : Walvis.DELEN) {
            Walvis.zetDeel(p, deel, true);
        }
        // Appa is sent away and the player dismounted before the teleport, so the player lands on
        // the whale and not in a saddle.
        Appa.stop(p);
        p.stopRiding();
        // Half a block above `rugY`, so the player stands on the back rather than inside it.
        net.minecraft.world.phys.Vec3 rug = new net.minecraft.world.phys.Vec3(w.getX(), w.rugY() + 0.5, w.getZ());
        p.teleportTo(guheinde, rug.x, rug.y, rug.z, Set.of(), p.getYRot(), 0f, true);
        zeg(src, "Je eigen walvis, helemaal ingericht. Hoorn in de hand op zijn rug = sturen; sluip + hoorn = inrichting.");
        return 1;
    }

    /** Naar de Leegtehaven, vlak voor de kapitein. */
    private static boolean naarKapitein(CommandSourceStack src, ServerPlayer p, ServerLevel guheinde) {
        // Two checks are needed: the harbour must be known, and the captain spot inside it must
        // resolve to a world position.
        if (!Plekken.bekend(guheinde, "leegtehaven")) {
            zeg(src, "De Leegtehaven is nog niet bekend.");
            return false;
        }
        BlockPos k = Plekken.wereld(guheinde, "leegtehaven", "kapitein");
        if (k == null) {
            return false;
        }
        p.stopRiding();
        // Yaw -90 faces +X, toward the captain. For example, a captain at (100, 64, 50) puts the
        // player at (98.5, 64, 50.5), looking at him.
        p.teleportTo(guheinde, k.getX() - 1.5, k.getY(), k.getZ() + 0.5, Set.of(), -90f, 0f, true);
        return true;
    }

    /**
     * Returns the first captain NPC within 12 blocks of the player's bounding box, or null. With
     * several captains, whichever comes first in the entity list wins.
     */
    private static Entity kapitein(ServerPlayer p) {
        for (Entity e : p.level().getEntities(p, p.getBoundingBox().inflate(12))) {
            if (e instanceof GuhNpcEntity npc && npc.getKind() == GuhNpcEntity.Kind.KAPITEINGUH) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Returns false when the place is unknown or has no arrival point. Otherwise it dismounts the
     * player and teleports them 0.1 above the arrival point, keeping the current yaw.
     */
    private static boolean naarAankomst(ServerPlayer p, ServerLevel guheinde, String s) {
        if (!Plekken.bekend(guheinde, s)) {
            return false;
        }
        net.minecraft.world.phys.Vec3 a = Plekken.aankomst(guheinde, s);
        if (a == null) {
            return false;
        }
        p.stopRiding();
        p.teleportTo(guheinde, a.x, a.y + 0.1, a.z, java.util.Set.of(), p.getYRot(), 0f, true);
        return true;
    }

    private static int vlucht(CommandSourceStack src, ServerPlayer p, ServerLevel guheinde, String welke) {
        E2Reizen.Vlucht soort;
        String van;
        String naar;
        // Each case sets the story chapter for that leg and its start and destination place keys.
        // Only `start` has no origin place.
        switch (welke) {
            case "start" -> {
                soort = E2Reizen.Vlucht.START;
                E2VerhaalDev.zetTot(p, "guhvatar_lucht", 1);
                van = null;
                naar = "zuidelijke_luchttempel";
            }
            case "h1_h2" -> {
                soort = E2Reizen.Vlucht.H1_H2;
                E2VerhaalDev.zetTot(p, "guhvatar_water", 0);
                van = "zuidelijke_luchttempel";
                naar = "noordelijke_waterstam";
            }
            case "h2_h3" -> {
                soort = E2Reizen.Vlucht.H2_H3;
                E2VerhaalDev.zetTot(p, "guhvatar_aarde", 0);
                van = "noordelijke_waterstam";
                naar = "ba_sing_guh";
            }
            case "h3_h4" -> {
                soort = E2Reizen.Vlucht.H3_H4;
                E2VerhaalDev.zetTot(p, "guhvatar_vuur", 0);
                van = "ba_sing_guh";
                naar = "vuurnatie_hoofdstad";
            }
            default -> {
                zeg(src, "vlucht_start | vlucht_h1_h2 | vlucht_h2_h3 | vlucht_h3_h4");
                return 0;
            }
        }
        if (van == null) {
            // vaste startplek op (72, 6), minstens boven y 60
            int y = guheinde.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 72, 6);
            p.teleportTo(guheinde, 72.5, Math.max(y, 60) + 1, 6.5, java.util.Set.of(), p.getYRot(), 0f, true);
        } else if (!naarAankomst(p, guheinde, van)) {
            zeg(src, "De plek van " + van + " is nog niet bekend.");
            return 0;
        }
        // Appa and Momo are given and the player is mounted before `vlieg`, so the flight starts
        // with the player riding.
        Appa.houdWeg(p, false);
        Appa.geef(p);
        Momo.geef(p);
        opAppa(p);
        // The callback only sends a dev chat line naming the destination. The return value decides
        // both the message and the command result.
        boolean ok = E2Reizen.vlieg(p, naar, soort,
                s -> s.sendSystemMessage(net.minecraft.network.chat.Component
                        .literal("[dev] daarna: geland bij " + naar)));
        zeg(src, ok ? "Vlucht " + soort + " naar " + naar + " gestart." : "Vlucht kon niet starten (plek onbekend?).");
        return ok ? 1 : 0;
    }

    /** Legt een 5×5-vloer van gladde steen met een Appa-platform in het midden onder je voeten. */
    private static int platform(CommandSourceStack src, ServerPlayer p) {
        // The finale is marked done before the platform is built.
        E2VerhaalDev.zetTot(p, "guhvatar_finale", 0);
        E2VerhaalDev.klaar(p, "guhvatar_finale");
        Appa.houdWeg(p, false);
        Appa.geef(p);
        net.minecraft.server.level.ServerLevel level = p.level();
        // `midden` is the block under the player's feet. The loops cover 5 by 5 columns: the
        // centre gets the Appa platform block and the other 24 get smooth stone.
        net.minecraft.core.BlockPos midden = p.blockPosition().below();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                net.minecraft.core.BlockPos q = midden.offset(dx, 0, dz);
                level.setBlockAndUpdate(q, dx == 0 && dz == 0
                        ? E2ReizenFeature.APPA_PLATFORM.get().defaultBlockState()
                        : net.minecraft.world.level.block.Blocks.SMOOTH_STONE.defaultBlockState());
                // Clears three blocks of air above each floor block, so the player and Appa have
                // headroom.
                for (int dy = 1; dy <= 3; dy++) {
                    level.setBlockAndUpdate(q.above(dy), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
            }
        }
        // Stores this platform for the player in the current dimension, so whistling can later
        // find it.
        AppaPlatform.zet(p, level.dimension(), midden);
        // twee blokken ten noorden van het midden, op de vloer
        p.teleportTo(midden.getX() + 0.5, midden.getY() + 1, midden.getZ() + 0.5 - 2);
        // Reports the result of checking the freshly built platform right away.
        AppaPlatform.meld(p, level, midden, AppaPlatform.controleer(level, midden));
        zeg(src, "Appa-platform onder je in " + level.dimension().identifier() + ". Loop meer dan 20 blokken "
                + "weg en fluit (hij komt niet), kom terug en fluit (hij landt erop). Haal een vloerblok weg en "
                + "klik het platform: wat mist er?");
        return 1;
    }

    /** Speelt een walvis-cutscene opnieuw af. */
    private static int scene(CommandSourceStack src, String naam) throws CommandSyntaxException {
        // Throws for non-player sources.
        ServerPlayer p = src.getPlayerOrException();
        // dev: voor déze speler even vergeten dat 'm gezien is, zodat je 'm oneindig na kan klikken
        if (naam.equals("walvis")) {
            // Forgets the seen mark first so the scene plays again on every call. Whale sight is
            // switched on before the scene starts.
            Cutscenes.vergeet(p, Leegtewalvis.WALVIS.id());
            Walviszicht.zet(p, true);
            Cutscenes.speel(p, Leegtewalvis.WALVIS, p.blockPosition(), Rotation.NONE, null);
            return 1;
        }
        if (naam.equals("walvis_kroeg")) {
            // anker bij de lessenaar van de kapitein, anders bij je voeten
            Cutscenes.vergeet(p, Leegtewalvis.KROEG.id());
            net.minecraft.world.entity.Entity k = kapitein(p);
            // The anchor is the captain's desk when a captain is within 12 blocks and the level is
            // a server level; otherwise it is the player's feet.
            BlockPos anker = k != null && p.level() instanceof ServerLevel level
                    ? Leegtewalvis.lessenaar(level, k) : p.blockPosition();
            Cutscenes.speel(p, Leegtewalvis.KROEG, anker, Rotation.NONE, null);
            return 1;
        }
        zeg(src, "walvis | walvis_kroeg");
        return 0;
    }

    /** Haal alles van reizen weg: walvislijn (+de opgeroepen walvis), wachtende vlucht, en de keuze voor gasten. */
    private static int wis(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        // Clears the whale line first. Then the summoned whale, if loaded, is removed and the
        // saved whale data is dropped.
        Leegtewalvis.LIJN.wis(p);
        // eigen walvis opgeroepen? Weg ermee en uit het geheugen.
        nl.qualero.guhs.feature.einde2.zwevers.LeegtewalvisguhEntity w =
                nl.qualero.guhs.feature.einde2.reizen.Walvis.geladen(p);
        if (w != null) {
            w.discard();
        }
        // Removes the whale, waiting-spot and trip keys from the player's saved quest tag.
        CompoundTagWis.wis(p);
        nl.qualero.guhs.feature.einde2.zwevers.Walviszicht.zet(p, false);
        // Both whale cutscenes become unseen again, so they can play once more.
        nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, Leegtewalvis.WALVIS.id());
        nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, Leegtewalvis.KROEG.id());
        // Ends any waiting flight and, with null, the guest choice for the team.
        E2Reizen.weg(p);
        E2Team.weg(p, null);
        zeg(src, "Alles van reizen vergeten (walvislijn, eigen walvis, wachtende vlucht, gasten).");
        return 1;
    }

    /** Landt een lopende vlucht meteen. */
    private static int land(CommandSourceStack src) throws CommandSyntaxException {
        // Returns 1 only when a flight was running.
        boolean ok = E2Reizen.landNu(src.getPlayerOrException());
        zeg(src, ok ? "Geland." : "Geen vlucht.");
        return ok ? 1 : 0;
    }

    /** Maakt een andere speler gast van jou, bij de structuur waar je nu bent. */
    private static int gast(CommandSourceStack src, ServerPlayer gast) throws CommandSyntaxException {
        // The host is the command caller; the guest is bound to whatever structure `structuurBij`
        // finds at the host's position.
        ServerPlayer host = src.getPlayerOrException();
        E2Reizen.maakGast(gast, host, E2Reizen.structuurBij(host));
        zeg(src, gast.getName().getString() + " is nu jouw gast.");
        return 1;
    }

    /**
     * Holds only the saved-tag cleanup for `wis`; the waiting-spot key is also removed on its own
     * at the start of `walvis`.
     */
    private static final class CompoundTagWis {
        static void wis(ServerPlayer p) {
            net.minecraft.nbt.CompoundTag saved = GuhQuests.saved(p);
            saved.remove("guhs_einde2_reizen_walvis");
            saved.remove("guhs_einde2_reizen_wachtplek");
            saved.remove("guhs_einde2_reizen_reis");
        }
    }
}
