/*
 * Registers `/guhs einde2 zij`, a set of test shortcuts that exist only outside production. `ga`
 * first grants all four lasting powers. It then either stops there, teleports to a fixed person,
 * or sets a line to a chosen step, hands out that step's items and teleports to the step's marker
 * in the Guheinde dimension. `scene` replays a cutscene at its anchor. `wis` erases the saved and
 * in-memory zij state of the calling player. `PLEK` maps each line to one marker per step; a null
 * entry or a step past the array end means there is no fixed spot.
 */
package nl.qualero.guhs.feature.einde2.zij;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;

/**
 * `/guhs einde2 zij` — dev-snelpaden voor de zij-lijnen (niet in productie).
 *
 *  - `ga <lijn.stap>`   speler op die stap, met wat de stap nodig heeft, en naar haar plek
 *  - `ga krachten`      speler heeft ze alle vier
 *  - `ga race|haven`    naar de racemeester / de veerman
 *  - `scene <naam>`     een cutscene afspelen ([Cutscenes])
 *  - `wis`              haar hele zij-geheugen ruimen
 */
public final class ZijCommando {

    private ZijCommando() {}

    /** Per lijn: per stap de markering waar de speler heen gaat (null: geen vaste plek). */
    static final Map<String, String[]> PLEK = Map.of(
            "omashguh", new String[]{"bumi", "proef_1_start", "proef_2_start", "proef_3_start", "glijbaan_start", "bumi"},
            "westelijke_luchttempel", new String[]{"luchtnon", "windfluit_1", "aankomst_speler", "luchtnon", "luchtnon"},
            "vuurtempel_roku", new String[]{"shyu", "vuurwijze_5", "vuurwijze_5", "roku", "shyu"},
            "kyoshi_dorp", new String[]{"krijgster_leider", "dans_speler", "schminktafel", "fan_guh", "krijgster_leider"},
            "bibliotheek_wan_shi_guh", new String[]{"kennis_balie", "kennis_balie", "vosguh_3", "professor", "kennis_balie"},
            "leeuwschildpad", new String[]{"aankomst_speler", "zegen_plek", "zegen_plek", "zegen_plek"},
            "mika_kok", new String[]{null, null, null, null, "mika_kok", "mika_kok"},
            "vetbootje", new String[]{null, "scheepsbouwer", "scheepsbouwer", "scheepsbouwer"});

    /**
     * Builds the command tree under the `einde2` node, whose permission check (gamemaster level)
     * covers `zij` and everything below it.
     */
    static void register(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        // In production nothing is registered, so the command does not exist there at all.
        if (net.neoforged.fml.loading.FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher().register(net.minecraft.commands.Commands.literal("guhs")
                .then(net.minecraft.commands.Commands.literal("einde2")
                        .requires(net.minecraft.commands.Commands.hasPermission(
                                net.minecraft.commands.Commands.LEVEL_GAMEMASTERS))
                .then(net.minecraft.commands.Commands.literal("zij")
                        .then(net.minecraft.commands.Commands.literal("ga")
                                .then(net.minecraft.commands.Commands.argument("stap", com.mojang.brigadier.arguments.StringArgumentType.string())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(stappen(), b))
                                        .executes(c -> ga(c.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(c, "stap")))))
                        .then(net.minecraft.commands.Commands.literal("scene")
                                .then(net.minecraft.commands.Commands.argument("naam", com.mojang.brigadier.arguments.StringArgumentType.word())
                                        .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                java.util.List.of("roku", "zegen", "mew", "opkomst", "gedicht"), b))
                                        .executes(c -> scene(c.getSource(), com.mojang.brigadier.arguments.StringArgumentType.getString(c, "naam")))))
                        .then(net.minecraft.commands.Commands.literal("wis")
                                .executes(c -> wis(c.getSource()))))));
    }

    /**
     * Suggestions for `ga`: every step of every line, written as `lijn.i`, plus the three fixed
     * words.
     */
    static java.util.List<String> stappen() {
        java.util.List<String> uit = new java.util.ArrayList<>();
        for (String lijn : ZijLijnen.ALLE) {
            int n = ZijLijnen.van(lijn).stappen();
            // The bound is inclusive, so a line whose `stappen()` returns 3 yields `lijn.0`
            // through `lijn.3`, four entries.
            for (int i = 0; i <= n; i++) {
                uit.add(lijn + "." + i);
            }
        }
        uit.add("race");
        uit.add("haven");
        uit.add("krachten");
        return uit;
    }

    private static int ga(net.minecraft.commands.CommandSourceStack source, String stap) {
        ServerPlayer p = source.getPlayer();
        // Without a player, for example from the console, the command does nothing and returns 0.
        if (p == null) {
            return 0;
        }
        // This runs before the word is inspected, so every `ga` call, including race, haven and
        // any line step, leaves the player with all four elements.
        for (Einde2Ids.Element e : Einde2Ids.Element.values()) {
            ZijKrachten.zetDev(p, e, true);
        }
        if (stap.equals("krachten")) {
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "The four lasting powers are yours (dev): tap your bending key, hold it for the wheel"), false);
            return 1;
        }
        if (stap.equals("race")) {
            return naar(source, p, "guhvleugel_ringenrace", "racemeester") ? 1 : 0;
        }
        if (stap.equals("haven")) {
            return naar(source, p, "leegtehaven", "veerman") ? 1 : 0;
        }
        // The split is at the last dot. `omashguh.2` gives line `omashguh` and step 2. A value
        // with no dot means step 0 of that line. `omashguh.x` fails the parse and is reported as
        // not a step.
        int punt = stap.lastIndexOf('.');
        String lijn = punt < 0 ? stap : stap.substring(0, punt);
        int i;
        try {
            i = punt < 0 ? 0 : Integer.parseInt(stap.substring(punt + 1));
        } catch (NumberFormatException ex) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Not a step: " + stap));
            return 0;
        }
        // The number is parsed before the line is checked, so a bad number is reported even when
        // the line name is also unknown.
        if (ZijLijnen.van(lijn) == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal("Not a line of zij: " + lijn));
            return 0;
        }
        // Step state and items are applied before the teleport is attempted. If `naar` fails, the
        // player stays on the new step with the items and the command returns 0.
        E2VerhaalDev.zetTot(p, lijn, i);
        benodigd(p, lijn, i);
        String[] plekken = PLEK.get(lijn);
        // The marker is null when the line has no `PLEK` entry, when the step is past the array,
        // or when the entry is null. For example, `mika_kok` steps 0 to 3 all end in the
        // Mika-vesting hint.
        String marker = plekken == null || i >= plekken.length ? null : plekken[i];
        if (marker == null) {
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(lijn + " at step " + i
                    + ": go to a Mika-vesting (/locate structure guhs:mika_vesting)"), false);
            return 1;
        }
        // `mika_kok` and `vetbootje` have their markers in `leegtehaven`. Every other line uses
        // the structure that `ZijLijnen` gives it.
        String structuur = lijn.equals("mika_kok") || lijn.equals("vetbootje") ? "leegtehaven" : ZijLijnen.structuur(lijn);
        if (naar(source, p, structuur, marker)) {
            source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    lijn + " is now at step " + i), false);
            return 1;
        }
        return 0;
    }

    /** Wat een stap nodig heeft, ook als je ernaartoe springt. */
    private static void benodigd(ServerPlayer p, String lijn, int stap) {
        // Each `INGREDIENTEN` row is read as an item name at index 0 and a count at index 1.
        if (lijn.equals("mika_kok") && stap == 1) {
            for (Object[] r : MikaKok.INGREDIENTEN) {
                Zij.geef(p, new net.minecraft.world.item.ItemStack(MikaKok.item((String) r[0]), (int) r[1]));
            }
        } else if (lijn.equals("bibliotheek_wan_shi_guh") && stap == 1) {
            Zij.geef(p, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COMPASS),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CLOCK),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.MAP));
        } else if (lijn.equals("leeuwschildpad") && stap == 2) {
            Zij.geef(p, new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModItems.KAAS_KNABBELS.get(), 4));
        } else if (lijn.equals("vetbootje") && stap == 1) {
            // Bouwmateriaal voor het bootje.
            Zij.geef(p, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_PLANKS, 24),
                    new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WHITE_WOOL, 8),
                    new net.minecraft.world.item.ItemStack(nl.qualero.guhs.registry.ModItems.MIKA_VET.get(), 4),
                    new net.minecraft.world.item.ItemStack(nl.qualero.guhs.feature.einde2.mikas.E2MikasFeature.FLITSKRUIMEL.get(), 2));
        }
    }

    /**
     * Returns false, after already sending the failure text, when the dimension is absent, the
     * structure has no start in it, or the marker is unknown. Callers only map the result to 1 or
     * 0.
     */
    private static boolean naar(net.minecraft.commands.CommandSourceStack source, ServerPlayer p, String structuur, String marker) {
        net.minecraft.server.level.ServerLevel guheinde =
                p.level().getServer().getLevel(nl.qualero.guhs.feature.guheinde.GuheindeFeature.GUHEINDE);
        if (guheinde == null || Plekken.start(guheinde, structuur) == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "The guaranteed " + structuur + " is not in this world"));
            return false;
        }
        BlockPos pos = Plekken.wereld(guheinde, structuur, marker);
        if (pos == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(structuur + " has no marker " + marker));
            return false;
        }
        // The player lands at the centre of the block one step south of the marker, with yaw 180,
        // which in Minecraft faces north, toward the marker.
        p.teleportTo(guheinde, pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5,
                java.util.Set.of(), 180f, 0f, true);
        return true;
    }

    // ---- cutscenes ----

    private static int scene(net.minecraft.commands.CommandSourceStack source, String naam) {
        ServerPlayer p = source.getPlayer();
        if (p == null) {
            return 0;
        }
        net.minecraft.server.level.ServerLevel guheinde =
                p.level().getServer().getLevel(nl.qualero.guhs.feature.guheinde.GuheindeFeature.GUHEINDE);
        nl.qualero.guhs.feature.verhaal.Cutscene s;
        BlockPos anker;
        // Each anchor is looked up only when the Guheinde level exists. Otherwise it stays null
        // and the check below rejects it.
        switch (naam) {
            case "roku" -> {
                s = ZijScenes.ROKU;
                anker = guheinde == null ? null : Plekken.wereld(guheinde, "vuurtempel_roku", "roku_beeld");
            }
            case "zegen" -> {
                s = ZijScenes.ZEGEN;
                anker = guheinde == null ? null : Plekken.wereld(guheinde, "leeuwschildpad_eiland", "zegen_plek");
            }
            case "mew" -> {
                s = ZijScenes.MEW;
                anker = guheinde == null ? null : Plekken.wereld(guheinde, "bibliotheek_wan_shi_guh", "wan_shi_guh");
            }
            case "opkomst" -> {
                s = ZijScenes.OPKOMST;
                anker = guheinde == null ? null : nl.qualero.guhs.feature.guheinde.GuheindeGevecht.of(guheinde).center();
            }
            // `gedicht` needs no anchor. It is forgotten first and then played through its own
            // method, whose boolean becomes the command result.
            case "gedicht" -> {
                nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, ZijScenes.GEDICHT.id());
                return ZijScenes.speelGedicht(p) ? 1 : 0;
            }
            default -> {
                source.sendFailure(net.minecraft.network.chat.Component.literal("No scene " + naam));
                return 0;
            }
        }
        // An unknown marker, or a missing dimension, stops the command before any teleport.
        if (anker == null || guheinde == null) {
            source.sendFailure(net.minecraft.network.chat.Component.literal(
                    "The place of the scene " + naam + " is not known in this world"));
            return 0;
        }
        // In een andere wereld of verder dan 64 blokken weg: eerst naar het anker.
        if (p.level() != guheinde || p.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(anker)) > 4096.0) {
            // Moves the player when they are in another dimension or more than 64 blocks away
            // (4096 is 64 squared). They land six blocks south of the anchor, facing north toward
            // it.
            p.teleportTo(guheinde, anker.getX() + 0.5, anker.getY(), anker.getZ() + 6.5,
                    java.util.Set.of(), 180f, 0f, true);
        }
        // Eerst vergeten, zodat de scene ook na een eerdere keer opnieuw speelt.
        nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, s.id());
        // The scene is played at the anchor with no rotation applied.
        nl.qualero.guhs.feature.verhaal.Cutscenes.speel(p, s, anker, net.minecraft.world.level.block.Rotation.NONE, null);
        return 1;
    }

    /**
     * Clears per-line story state, the five scene flags, the listed saved keys and the in-memory
     * per-player state, in that order.
     */
    private static int wis(net.minecraft.commands.CommandSourceStack source) {
        ServerPlayer p = source.getPlayer();
        if (p == null) {
            return 0;
        }
        for (String lijn : ZijLijnen.ALLE) {
            E2VerhaalDev.wis(p, lijn);
        }
        for (nl.qualero.guhs.feature.verhaal.Cutscene s : java.util.List.of(
                ZijScenes.ROKU, ZijScenes.ZEGEN, ZijScenes.MEW, ZijScenes.OPKOMST, ZijScenes.GEDICHT)) {
            nl.qualero.guhs.feature.verhaal.Cutscenes.vergeet(p, s.id());
        }
        // Removing `ZijBoeken.GEKREGEN` clears the bitset of handed-out books, so the next reward
        // starts again at the first book.
        for (String k : java.util.List.of("guhs_einde2_zij_dev_elementen", ZijBoeken.GEKREGEN, "guhs_einde2_zij_race_beste",
                "guhs_einde2_zij_bieb_dag", "guhs_einde2_zij_schildpad_dag", "guhs_einde2_zij_soep_dag",
                "guhs_einde2_zij_handel")) {
            nl.qualero.guhs.quest.GuhQuests.saved(p).remove(k);
        }
        // Reuses the logout path so the in-memory maps are cleared the same way as when the player
        // leaves.
        ZijEvents.onLogoutVergeet(p);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Everything of zij is forgotten for you"), false);
        return 1;
    }
}
