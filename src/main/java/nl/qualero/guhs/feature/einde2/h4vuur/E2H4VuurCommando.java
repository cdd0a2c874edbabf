/*
 * Dev-only command tree for the fire chapter that lets a gamemaster put a player on any step,
 * replay a single cutscene, pick a duel round, skip a step as won, or reset the chapter. Two
 * static tables built at class load drive it: PLEK maps each step name to the marker the player is
 * teleported to, and ANKER maps each short scene name to the marker the scene is anchored on. zet
 * turns a step index into progress on two story lines, guhvatar_vuur below index 12 and
 * guhvatar_finale from 12 on, and both ga and ronde build on it. Every handler needs a player as
 * command source and reports back in chat.
 */
package nl.qualero.guhs.feature.einde2.h4vuur;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.appa.Appa;
import nl.qualero.guhs.feature.einde2.appa.Momo;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.reizen.E2Team;
import nl.qualero.guhs.feature.einde2.verhaal.E2VerhaalDev;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;

/**
 * /guhs einde2 h4 (dev-commando's, niet in productie). {@code ga <stap>} zet
 * de staat en ploft de speler op zijn vaste plek; {@code scene <naam>} speelt een losse filmpje
 * (ook als de speler het al zag), {@code ronde <1-5>} springt het duel naar een ronde,
 * {@code win} slaat de huidige stap over als een winst, en {@code wis} begint het hoofdstuk opnieuw.
 */
public final class E2H4VuurCommando {

    /** Stapnaam naar vaste plek in de vuurnatiehoofdstad. */
    private static final Map<String, String> PLEK = new LinkedHashMap<>();
    /** Scenenaam (zonder prefix) naar het anker. */
    private static final Map<String, String> ANKER = new LinkedHashMap<>();

    static {
        // Entries are positional: plekken[j] belongs to the j-th name in E2H4Vuur.STAPNAMEN, so
        // reordering either list sends players to the wrong spot; repeated markers such as kamp,
        // rustpunt_10 and kroning mean consecutive steps start at the same place.
        String[] plekken = {
            "aankomst_speler", "rustpunt_3", "dans_speler", "paleistuin", "invasie_strand",
            "rustpunt_4", "kamp", "kamp", "rustpunt_5", "trap_boven", "publiek_speler",
            "rustpunt_10", "rustpunt_10", "rustpunt_10", "leeuwschildpad_kade",
            "agni_kai_plein", "duel_speler", "kroning", "kroning", "rustpunt_2"};
        // The loop runs over the step list's size, not the array's, so every step name gets an
        // entry and plekken must have an element for each index.
        for (int j = 0; j < E2H4Vuur.STAPNAMEN.size(); j++) {
            PLEK.put(E2H4Vuur.STAPNAMEN.get(j), plekken[j]);
        }
        // Keys are scene names without the einde2_h4_vuur_ prefix and also feed the tab completion
        // of scene; the empty anchor of top only serves the containsKey check, because scene
        // resolves top through Scenes.TOP_ANKER.
        String[][] ankers = {
            {"aankomst", "aankomst_speler"}, {"school", "schoolbank_speler"},
            {"zwarte_zon", "rustpunt_2"}, {"gevangenis", "miroh_cel"},
            {"kamp", "appa_kamp"}, {"kokend_rotsblok", "gondel_onder"},
            {"draken", "trap_boven"}, {"toneel", "publiek_speler"},
            {"tent", "verzoening_zuka"}, {"top", ""},
            {"leeuwschildpad", "leeuwschildpad_rug"}, {"agni_kai", "agni_kai_midden"},
            {"omslag", "duel_speler"}, {"trek_weg", "duel_speler"},
            {"kroning", "kroning_zuka"}, {"aftiteling", "kroning_zuka"},
            {"knipoog_stitch", "knipoog_stitch_paneel"},
            {"knipoog_sjokkel_finish", "knipoog_sjokkel_finish"},
            {"plan", "aankomst_speler"},
            {"vijver", "brood"},
            {"rotsblok_plan", "appa_kamp"},
            {"zonnekrijgers", "trap_boven"},
            {"lotus_tegel", "publiek_speler"},
            {"vloot_plan", "leeuwschildpad_kade"},
            {"duel_begin", "duel_speler"}};
        for (String[] plak : ankers) {
            ANKER.put(plak[0], plak[1]);
        }
    }

    private E2H4VuurCommando() {}

    /**
     * The guhs root carries no permission check of its own; the requires on einde2 gates
     * everything below it at gamemaster level.
     */
    static void register(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) {
            return; // Dev-commando's alleen buiten productie
        }
        event.getDispatcher().register(Commands.literal("guhs")
            .then(Commands.literal("einde2").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("h4")
                    .then(Commands.literal("ga")
                        .then(Commands.argument("stap", StringArgumentType.word())
                            .suggests((ctx, builder) ->
                                SharedSuggestionProvider.suggest(E2H4Vuur.STAPNAMEN, builder))
                            .executes(ctx -> ga(ctx.getSource(),
                                StringArgumentType.getString(ctx, "stap")))))
                    .then(Commands.literal("scene")
                        .then(Commands.argument("naam", StringArgumentType.word())
                            .suggests((ctx, builder) ->
                                SharedSuggestionProvider.suggest(ANKER.keySet(), builder))
                            .executes(ctx -> scene(ctx.getSource(),
                                StringArgumentType.getString(ctx, "naam")))))
                    .then(Commands.literal("ronde")
                        .then(Commands.argument("nr", IntegerArgumentType.integer(1, 5))
                            .executes(ctx -> ronde(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "nr")))))
                    .then(Commands.literal("win")
                        .executes(ctx -> win(ctx.getSource())))
                    .then(Commands.literal("wis")
                        .executes(ctx -> wis(ctx.getSource()))))));
    }

    /** Zet beide lijnen op de stap die de staat van "ga <stap>" oplevert. */
    public static boolean zet(ServerPlayer speler, String stap) {
        // The position in STAPNAMEN is the step index; an unknown name returns false before any
        // state is touched.
        int i = E2H4Vuur.STAPNAMEN.indexOf(stap);
        if (i < 0) {
            return false;
        }
        // Chapter state is wiped first so nothing from the player's previous position carries over
        // into the chosen step.
        E2H4Vuur.wisEigen(speler);
        // Indexes 0 to 11 live on the vuur line: the finale line is cleared and vuur is set to i,
        // so index 5 gives guhvatar_vuur 5 with an empty finale.
        if (i < 12) {
            E2VerhaalDev.wis(speler, "guhvatar_finale");
            E2VerhaalDev.zetTot(speler, "guhvatar_vuur", i);
            // Only indexes 10 and 11 also get the zuka_team and geleerd flags; for 0 to 9 they
            // stay unset.
            if (i > 9) {
                E2H4Vuur.VUUR.vlag(speler, "zuka_team", true);
                E2H4Vuur.VUUR.vlag(speler, "geleerd", true);
            }
        } else {
            // De stappen vanaf 12 horen bij de finale-lijn (hoogstens 7).
            int f = Math.min(7, i - 12);
            // Example: index 15 gives f = 3 and index 19 gives 7; the min caps any later index at
            // 7, the finale total that ga reports.
            E2VerhaalDev.zetTot(speler, "guhvatar_finale", f);
            // Every finale step past 0 gets witte_lotus, the same flag that win sets when it
            // completes finale step 0.
            if (f > 0) {
                E2H4Vuur.FINALE.vlag(speler, "witte_lotus", true);
            }
        }
        // Syncing happens after all story and flag changes, so the client receives the final state
        // rather than an intermediate one.
        VerhaalSync.sync(speler);
        Look.sync(speler);
        return true;
    }

    private static int ga(CommandSourceStack bron, String stap) throws CommandSyntaxException {
        // Throws a command syntax error when the source is not a player, for example the server
        // console.
        ServerPlayer speler = bron.getPlayerOrException();
        if (!zet(speler, stap)) {
            bron.sendFailure(Component.literal("No step " + stap + "; steps: " + E2H4Vuur.STAPNAMEN));
            return 0;
        }
        MinecraftServer server = speler.level().getServer();
        ServerLevel level = server.getLevel(GuheindeFeature.GUHEINDE);
        // Without the Guheinde level or a known origin of the capital, the step stays set, no
        // teleport happens and the command still counts as a success.
        BlockPos hoek = level == null ? null : Plekken.oorsprong(level, "vuurnatie_hoofdstad");
        if (hoek == null) {
            bron.sendSuccess(() -> Component.literal(
                "Step set; the capital is not known yet (go to the Guheinde first)"), false);
            return 1;
        }
        // Appa is given again when the player already has him or the step sits at or after
        // luchtvloot in the list; Momo is only given when missing.
        if (Appa.heeft(speler) || E2H4Vuur.STAPNAMEN.indexOf(stap)
            >= E2H4Vuur.STAPNAMEN.indexOf("luchtvloot")) {
            Appa.geef(speler);
        }
        if (!Momo.heeft(speler)) {
            Momo.geef(speler);
        }
        // stap is known to be in STAPNAMEN here because zet accepted it, so the lookup finds the
        // marker name from the table above.
        String plek = PLEK.get(stap);
        Plekken.Plek mk = Plekken.plek("vuurnatie_hoofdstad", plek);
        if (mk == null) {
            bron.sendFailure(Component.literal("Marker " + plek + " is not in the build"));
            return 0;
        }
        // Midden van de markeerder, op zijn laagste hoogte.
        BlockPos eind = mk.tot() == null ? mk.pos() : mk.tot();
        // Marker coordinates are relative to the capital origin hoek: X and Z take the midpoint of
        // pos and tot plus 0.5 for the block centre, Y the lower of the two. Example: pos (10, 64,
        // 2) and tot (14, 60, 2) give hoek + (12.5, 60, 2.5).
        Vec3 naar = new Vec3(hoek.getX() + (mk.pos().getX() + eind.getX()) / 2.0 + 0.5,
            hoek.getY() + Math.min(mk.pos().getY(), eind.getY()),
            hoek.getZ() + (mk.pos().getZ() + eind.getZ()) / 2.0 + 0.5);
        // The player lands in the Guheinde level with their current yaw kept.
        Plek.breng(speler, level, naar, speler.getYRot());
        E2Team.zetInStructuur(speler, "vuurnatie_hoofdstad");
        // Both line positions are shown against their totals of 12 and 7.
        bron.sendSuccess(() -> Component.literal("h4: at step " + stap
            + " (guhvatar_vuur " + E2H4Vuur.VUUR.stap(speler) + "/12"
            + ", guhvatar_finale " + E2H4Vuur.FINALE.stap(speler) + "/7)"), false);
        return 1;
    }

    private static int scene(CommandSourceStack bron, String naam) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // A scene needs both a cutscene registered under the prefixed id and an ANKER entry;
        // either one missing gives the same failure.
        Cutscene scene = Cutscene.van("einde2_h4_vuur_" + naam);
        if (scene == null || !ANKER.containsKey(naam)) {
            bron.sendFailure(Component.literal("No scene " + naam));
            return 0;
        }
        // Clearing the seen mark is what lets a scene the player already watched play again.
        Cutscenes.vergeet(speler, scene.id()); // het dev-startpunt mag altijd, ook al gezien
        BlockPos anker;
        if (naam.equals("top")) {
            // De Top speelt in de Geestenwereld.
            anker = Geestenwereld.in(speler) ? Geestenwereld.wereld(Scenes.TOP_ANKER) : null;
            if (anker == null) {
                bron.sendFailure(Component.literal(
                    "The Top plays in the Geestenwereld: /guhs einde2 geest ga top_voorgangers first"));
                return 0;
            }
        } else {
            // When its own marker cannot be resolved, agni_kai falls back to kroning_zuka.
            anker = Plek.blok(speler, ANKER.get(naam));
            if (anker == null && naam.equals("agni_kai")) {
                anker = Plek.blok(speler, "kroning_zuka");
            }
        }
        if (anker == null) {
            bron.sendFailure(Component.literal("Go to the Guheinde (the capital must be known)"));
            return 0;
        }
        // Only for leeuwschildpad, and only when Lagen.toon returns true, does the callback passed
        // to speel call Lagen.weg on the viewer; for every other scene it does nothing.
        boolean laag = naam.equals("leeuwschildpad") && Lagen.toon(speler);
        boolean gestart = Cutscenes.speel(speler, scene, anker, Rotation.NONE,
            kijker -> { if (laag) Lagen.weg(kijker); });
        bron.sendSuccess(() -> Component.literal(gestart
            ? "Playing " + scene.id() : "Could not start (already watching something?)"), false);
        // Returns 0 when speel refuses to start, which the message puts down to a cutscene already
        // running.
        return gestart ? 1 : 0;
    }

    private static int ronde(CommandSourceStack bron, int nr) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // zet runs only when the finale line is not at step 4, so a player already there keeps
        // their chapter state and only the round is changed.
        if (E2H4Vuur.FINALE.stap(speler) != 4) {
            zet(speler, "duel");
        }
        Duel.naarRonde(speler, nr);
        // Reports Duel.ronde after the jump rather than echoing nr.
        bron.sendSuccess(() -> Component.literal(
            "Duel: round " + Duel.ronde(speler)), false);
        return 1;
    }

    private static int win(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        // Both steps are read once up front, and every case advances from these values.
        int vuur = E2H4Vuur.VUUR.stap(speler);
        int finale = E2H4Vuur.FINALE.stap(speler);
        // The vuur line is handled first; the finale line is only touched once vuur is klaar, and
        // when both are klaar nothing changes but the report is still sent.
        if (!E2H4Vuur.VUUR.klaar(speler)) {
            // Dev-winst: rond de huidige stap af alsof de speler hem won.
            switch (vuur) {
                // Step 7 needs the toph and katara flags before advancing, while steps 2 and 9
                // hand the win to Dansfeest and Drakendans instead of calling verder here.
                case 7 -> {
                    E2H4Vuur.VUUR.vlag(speler, "toph", true);
                    E2H4Vuur.VUUR.vlag(speler, "katara", true);
                    E2H4Vuur.VUUR.verder(speler, vuur);
                }
                case 2 -> Dansfeest.winVoorTest(speler);
                case 9 -> Drakendans.winVoorTest(speler);
                // Every other vuur step stops Rotsblok first and then calls verder with the step
                // read above.
                default -> {
                    Rotsblok.stop(speler);
                    E2H4Vuur.VUUR.verder(speler, vuur);
                }
            }
        } else if (!E2H4Vuur.FINALE.klaar(speler)) {
            switch (finale) {
                // Finale step 0 sets witte_lotus before advancing; steps 2 and 4 hand the win to
                // Luchtvloot and Duel.
                case 0 -> {
                    E2H4Vuur.FINALE.vlag(speler, "witte_lotus", true);
                    E2H4Vuur.FINALE.verder(speler, finale);
                }
                case 2 -> Luchtvloot.winVoorTest(speler);
                case 4 -> Duel.winVoorTest(speler);
                default -> E2H4Vuur.FINALE.verder(speler, finale);
            }
        }
        bron.sendSuccess(() -> Component.literal("h4: guhvatar_vuur "
            + E2H4Vuur.VUUR.stap(speler) + ", guhvatar_finale " + E2H4Vuur.FINALE.stap(speler)), false);
        // Always 1, even when both lines were already klaar and nothing advanced.
        return 1;
    }

    private static int wis(CommandSourceStack bron) throws CommandSyntaxException {
        ServerPlayer speler = bron.getPlayerOrException();
        E2H4Vuur.wisEigen(speler);
        E2VerhaalDev.wis(speler, "guhvatar_vuur");
        E2VerhaalDev.wis(speler, "guhvatar_finale");
        // Only Look is synced after the reset.
        Look.sync(speler);
        bron.sendSuccess(() -> Component.literal(
            "h4: both lines and every scene of the chapter forgotten"), false);
        return 1;
    }
}
