package nl.qualero.guhs.feature.einde2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.einde2.castschurk.CastSchurk;
import nl.qualero.guhs.feature.einde2.castteam.CastTeam;
import nl.qualero.guhs.feature.einde2.castvolk.CastVolk;
import nl.qualero.guhs.feature.einde2.geestwezens.GeestKinds;
import nl.qualero.guhs.feature.einde2.spcast.KroegMikas;
import nl.qualero.guhs.feature.verhaal.Cutscene;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.gametest.GuhTest;
import nl.qualero.guhs.registry.ModEntities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bewaakt de animaties van de einde2-scenes: elke naam die een einde2-scene aan een kind geeft,
 * moet in de tabel van dat kind staan en in diens animatiebestand in dit jar zitten.
 * De lengte van elke einde2-scene komt in het verslag.
 */
public class E2AnimatieGameTests {

    private static final String BATCH = "einde2_animatie";

    /** De animaties die de cutscene-engine zelf kent; die worden niet per kind gecontroleerd. */
    private static final Set<String> ENGINE = Set.of("zwaai", "buk", "sta", "spring");

    private static final Logger LOG = LoggerFactory.getLogger("guhs");

    /** De naam van het animatiebestand van een kind, of {@code null} als die onbekend is. */
    static String bestand(GuhNpcEntity.Kind kind) {
        // Volk files come from the row's bestand, not from the kind id. Schurk and geest kinds
        // share the file of their basis kind.
        if (CastTeam.rij(kind) != null) {
            return CastTeam.animatieBestand(kind);
        }
        for (CastVolk r : CastVolk.values()) {
            if (r.kind == kind) {
                return "guh_npc_" + r.bestand.id();
            }
        }
        if (CastSchurk.rij(kind) != null) {
            // Het animatiebestand van het basis-kind.
            return "guh_npc_" + CastSchurk.basis(kind).id();
        }
        if (GeestKinds.rij(kind) != null) {
            // Het animatiebestand van het basis-kind.
            return "guh_npc_" + GeestKinds.basis(kind).id();
        }
        if (KroegMikas.rij(kind) != null) {
            return "guh_npc_" + kind.id();
        }
        return null;
    }

    private static final Map<String, String> BESTANDEN = new HashMap<>();

    /** De inhoud van een animatiebestand uit dit jar, leeg bij ontbreken. */
    static String inhoud(String bestand) {
        // A missing resource or failed read is cached as "", so it is never retried and every
        // later contains check on that file fails.
        return BESTANDEN.computeIfAbsent(bestand, b -> {
            try (InputStream in = E2AnimatieGameTests.class
                    .getResourceAsStream("/assets/guhs/geckolib/animations/entity/" + b + ".animation.json")) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        });
    }

    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2SceneAnimaties(GameTestHelper helper) {
        List<String> fout = new ArrayList<>();
        Map<String, String> lengtes = new TreeMap<>();
        int npcAnimaties = 0;
        int scenes = 0;

        for (Cutscene s : Cutscene.alle()) {
            // Only scenes whose id starts with einde2_ are checked or reported.
            if (!s.id().startsWith("einde2_")) {
                continue;
            }
            scenes++;

            // De lengte van de scene hoort in het verslag.
            int zeg = 0;
            int lied = 0;
            for (Cutscene.Zeg z : s.zinnen()) {
                if (z.lied()) {
                    lied++;
                } else {
                    zeg++;
                }
            }
            // duur is in ticks at 20 per second, so 150 ticks prints as "7.50 s (150 ticks)".
            // Locale.ROOT keeps the dot as the decimal separator.
            lengtes.put(s.id(), String.format(Locale.ROOT, "%.2f s (%d ticks), %d click lines, %d lied lines",
                    s.duur() / 20.0, s.duur(), zeg, lied));

            Map<String, GuhNpcEntity.Kind> kinds = new HashMap<>();
            Set<String> acteurs = new HashSet<>();
            for (Cutscene.Acteur a : s.acteurs()) {
                acteurs.add(a.naam());
                // Only guh_npc actors with NBT get a kind. All other actors can be named by
                // animations, but their animations are not checked per kind.
                if (a.type() != null && a.type().get() == ModEntities.GUH_NPC.get() && a.nbt() != null) {
                    CompoundTag tag = new CompoundTag();
                    a.nbt().accept(tag);
                    // A missing Kind tag reads as "", which matches no kind and is reported as
                    // unknown.
                    String id = tag.getStringOr("Kind", "");
                    for (GuhNpcEntity.Kind k : GuhNpcEntity.Kind.values()) {
                        if (k.id().equals(id)) {
                            kinds.put(a.naam(), k);
                        }
                    }
                    if (!kinds.containsKey(a.naam())) {
                        fout.add(s.id() + ": actor " + a.naam() + " has an unknown Kind '" + id + "'");
                    }
                }
            }

            for (Cutscene.Animatie an : s.animaties()) {
                // Every animation must name an actor of the same scene, whatever its type.
                if (!acteurs.contains(an.acteur())) {
                    fout.add(s.id() + " t" + an.t() + ": '" + an.naam() + "' for an actor that is not in the scene: "
                            + an.acteur());
                    continue;
                }
                GuhNpcEntity.Kind kind = kinds.get(an.acteur());
                if (kind == null || ENGINE.contains(an.naam())) {
                    continue;
                }
                npcAnimaties++;

                // 1. Het kind heeft een animatietabel, en de animatie staat erin.
                if (!GuhNpcEntity.ANIMATIE_DUUR.containsKey(kind)) {
                    fout.add(s.id() + ": " + an.acteur() + " (" + kind.id()
                            + ") has no animation table, '" + an.naam() + "' cannot play");
                    continue;
                }
                // The probe is never added to the level. It only exists so that duur can be asked
                // for this kind.
                GuhNpcEntity probe = ModEntities.GUH_NPC.get().create(helper.getLevel(), EntitySpawnReason.COMMAND);
                probe.setKind(kind);
                if (probe.duur(an.naam()) < 0) {
                    fout.add(s.id() + ": " + kind.id() + " has no animation '" + an.naam() + "' (its table: "
                            + (GeestKinds.rij(kind) != null
                                    ? GeestKinds.animaties(kind) : CastTabellen.animaties(kind)) + ")");
                    continue;
                }

                // 2. Hij zit in het animatiebestand van het kind, in dit jar.
                String b = bestand(kind);
                // The quotes around the key keep a name from matching a longer animation name that
                // starts with it.
                if (b == null || !inhoud(b).contains("\"animation.guh_sitting." + an.naam() + "\"")) {
                    fout.add(s.id() + ": the file " + b + " of " + kind.id() + " holds no animation.guh_sitting."
                            + an.naam());
                }
            }
        }

        LOG.info("[einde2 integratie_b] {} einde2 scenes, {} named character animations checked", scenes, npcAnimaties);
        lengtes.forEach((id, l) -> LOG.info("[einde2 scene] {} - {}", id, l));
        if (!fout.isEmpty()) {
            fout.forEach(f -> LOG.warn("[einde2 animatie] {}", f));
        }
        // The lower bounds keep the test from passing when scenes or their actor data fail to
        // register and nothing is left to check.
        helper.assertTrue(scenes > 50, "the einde2 scenes are registered: " + scenes);
        helper.assertTrue(npcAnimaties > 50,
                "the scenes name character animations: " + npcAnimaties);
        helper.assertTrue(fout.isEmpty(), fout.size() + " named animations cannot play, first: "
                + (fout.isEmpty() ? "" : fout.get(0)));
        helper.succeed();
    }

    /**
     * Een scene-animatie start bij de eerste vraag, speelt door zolang dezelfde naam blijft staan,
     * ook over een klik-pauze heen, en begint opnieuw bij een andere naam of een latere herhaling.
     */
    @GuhTest(template = "empty", batch = BATCH, timeoutTicks = 100)
    public static void einde2SceneAnimatieKlik(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GuhNpcEntity aang = ModEntities.GUH_NPC.get().create(level, EntitySpawnReason.COMMAND);
        aang.setKind(GuhNpcEntity.Kind.AANG_GUH);
        BlockPos at = helper.absolutePos(new BlockPos(1, 2, 1));
        aang.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0f, 0f);

        try {
            // Cutscenes holds static state, so it is cleared first to keep leftovers from other
            // tests out.
            Cutscenes.wisAnimaties();
            Cutscenes.zetGepauzeerd(false, level.getGameTime());

            // Geen scene: niets.
            helper.assertTrue(aang.sceneAnimatie().isEmpty() && !aang.sceneBegonnen(), "no scene: nothing");

            // Een scene-animatie start.
            Cutscenes.zetAnimatie(aang, "praat");
            // The && calls sceneAnimatie before sceneBegonnen, and each call counts as one query.
            // The first query reports a start, and the next one does not.
            helper.assertTrue(aang.sceneAnimatie().equals("praat") && aang.sceneBegonnen(),
                    "a scene's praat starts");

            // Bij een volgende vraag speelt hij door en begint hij niet opnieuw.
            helper.assertTrue(aang.sceneAnimatie().equals("praat") && !aang.sceneBegonnen(),
                    "and keeps playing, not from the top every frame");

            // Tijdens het wachten op een klik rust elke acteur in de engine,
            // maar de animatie blijft staan.
            long t0 = level.getGameTime();
            Cutscenes.zetGepauzeerd(true, t0);
            // While paused, the engine reports no animation, but the entity keeps its own name.
            helper.assertTrue(Cutscenes.animatie(aang).isEmpty(),
                    "(the engine: every actor rests during the wait)");
            helper.assertTrue(aang.sceneAnimatie().equals("praat") && !aang.sceneBegonnen(),
                    "the wait for a click holds it");

            // Na de klik begint hij niet opnieuw.
            Cutscenes.zetGepauzeerd(false, t0 + 40);
            // The game resumes 40 ticks after the pause began, and the same name must not restart.
            helper.assertTrue(aang.sceneAnimatie().equals("praat") && !aang.sceneBegonnen(),
                    "the click does not start it again");

            // Een andere naam start wel.
            Cutscenes.zetAnimatie(aang, "lach");
            helper.assertTrue(aang.sceneAnimatie().equals("lach") && aang.sceneBegonnen(), "another name starts");

            // Dezelfde naam, later opnieuw gevraagd, begint weer van voren af aan.
            helper.runAfterDelay(3, () -> {
                // Querying once more first makes the next request a later repeat of "lach", not
                // the first one.
                aang.sceneAnimatie();
                Cutscenes.zetAnimatie(aang, "lach");
                boolean opnieuw = aang.sceneAnimatie().equals("lach") && aang.sceneBegonnen();
                // De scene is voorbij: niets.
                Cutscenes.wisAnimaties();
                helper.assertTrue(opnieuw, "the same name asked again starts from the top");
                helper.assertTrue(aang.sceneAnimatie().isEmpty(), "the scene is over: nothing");

                helper.assertTrue(EntityType.getKey(aang.getType()).getPath().equals("guh_npc"),
                        "a guh character");
                helper.succeed();
            });
        } catch (RuntimeException e) {
            // This catch only covers the code up to scheduling, because the delayed block runs
            // after the try has exited.
            Cutscenes.wisAnimaties();
            Cutscenes.zetGepauzeerd(false, level.getGameTime());
            throw e;
        }
    }
}
