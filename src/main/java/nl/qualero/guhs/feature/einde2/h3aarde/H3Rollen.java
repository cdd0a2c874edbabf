/*
 * Provides the talk handlers for the residents of Ba Sing Guh in chapter 3, plus the listeners
 * that react when their dialogues finish. registreer attaches each handler to an NPC kind and a
 * "ba_sing_guh/" place, and each handler branches on the player's step from E2H3Aarde.stap.
 * Handlers open dialogues or scenes under the string keys below. The listener registered under the
 * same key through Praat.luister then advances E2H3Aarde.LIJN, sets a flag or gives an item.
 * Per-player counters and flags on that line carry state between calls, such as the current
 * counter question and each resident's chat rotation. bijMaken hides some residents outside a
 * range of steps; it is run through Bewoners.BIJ_MAKEN and again from opBinnenkomst.
 */
package nl.qualero.guhs.feature.einde2.h3aarde;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.Bewoners;
import nl.qualero.guhs.feature.einde2.Einde2Ids;
import nl.qualero.guhs.feature.einde2.reizen.E2Reizen;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.ring.Zicht;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Spreekrollen en gesprekken van de bewoners van Ba Sing Guh in hoofdstuk 3.
 */
public final class H3Rollen {

    /**
     * Dialogue keys. The key passed to Praat.open or Praat.scene must equal the key registered
     * with Praat.luister in registreer, or the answer reaches no listener.
     */
    static final String LOKET = "einde2_h3_aarde_loket";
    static final String TOPH = "einde2_h3_aarde_toph";
    static final String PAI_SHO = "einde2_h3_aarde_pai_sho";
    static final String PAI_SHO_KLAAR = "einde2_h3_aarde_pai_sho_klaar";
    static final String JOO_DEE = "einde2_h3_aarde_joo_dee";
    static final String KONING = "einde2_h3_aarde_koning";
    static final String TOPH_MEE = "einde2_h3_aarde_toph_mee";
    static final String KOOL = "einde2_h3_aarde_kool";
    /** Aantal vragen aan het loket. */
    static final int LOKET_VRAGEN = 3;
    /** Keuzes per loketvraag. */
    static final int LOKET_OPTIES = 3;
    /** Een stap die nooit bereikt wordt. */
    static final int NOOIT = 900;
    /**
     * Name key for narrator lines built with van() in the palace scene.
     */
    private static final String VERTELLER = "gui.guhs.einde2_h3_aarde.verteller";

    private H3Rollen() {}

    /**
     * Builds the place string, for example "toph" becomes "ba_sing_guh/toph". bijMaken and
     * opBinnenkomst test for this same prefix, so a change here must be made there too.
     */
    private static String plek(String marker) {
        return "ba_sing_guh/" + marker;
    }

    private static void rol(GuhNpcEntity.Kind kind, String marker, NpcRole rol) {
        NpcRollen.zet(kind, plek(marker), rol);
    }

    static void registreer() {
        // ─── Het loket ───────────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.LOKETGUH, "loketguh", H3Rollen::loketguh);

        // ─── Toph ────────────────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.TOPH_GUH, "toph", H3Rollen::toph);
        // The same kind is registered under two markers, so the place, not the kind, decides
        // whether toph or tophKamp answers.
        rol(GuhNpcEntity.Kind.TOPH_GUH, "team_toph", H3Rollen::tophKamp);
        // The number is the length of the chat rotation, so the stone cycles through lines kei.0
        // to kei.2.
        rol(GuhNpcEntity.Kind.KEI_GUH, "kei",
                (npc, p) -> klets(npc, p, "kei", 3, "brul"));
        rol(GuhNpcEntity.Kind.AARDROMMEL_OMROEPER, "omroeper",
                (npc, p) -> klets(npc, p, "omroeper", 3, "roep"));

        // ─── De theegarden ───────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.OOM_MIROH, "miroh", H3Rollen::miroh);
        rol(GuhNpcEntity.Kind.OOM_MIROH, "lu_ten_miroh",
                (npc, p) -> zeg(npc, p, "miroh.heuvel", "idle"));
        rol(GuhNpcEntity.Kind.OOM_MIROH, "miroh_thee", H3Rollen::mirohThee);
        rol(GuhNpcEntity.Kind.ZUKA, "zuka_ober", H3Rollen::zuka);

        // ─── De koolman ──────────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.KOOLMAN, "koolman", H3Rollen::koolman);

        // ─── Joo Dee ─────────────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.JOO_DEE_GUH, "joo_dee", H3Rollen::jooDee);

        // ─── Het paleis ──────────────────────────────────────────────────────
        rol(GuhNpcEntity.Kind.AARDEKONING_GUH, "aardekoning", H3Rollen::koning);
        rol(GuhNpcEntity.Kind.LONG_FENG_MIKA, "long_feng",
                (npc, p) -> klets(npc, p, "long_feng", 3, "fluister"));
        rol(GuhNpcEntity.Kind.AZULA_MIKA, "azula", (npc, p) -> zeg(npc, p, "azula", "grijns"));
        // All six markers dai_li_1 to dai_li_6 use the wie value "dai_li". They therefore share
        // one per-player counter, so talking to any guard advances the rotation for all of them.
        for (int i = 1; i <= 6; i++) {
            rol(GuhNpcEntity.Kind.DAI_LI_MIKA, "dai_li_" + i,
                    (npc, p) -> klets(npc, p, "dai_li", 4, "praat"));
        }
        rol(GuhNpcEntity.Kind.DAI_LI_MIKA, "volger", (npc, p) -> klets(npc, p, "volger", 3, "praat"));
        // The guard marker reuses "dai_li" and shares that counter as well.
        rol(GuhNpcEntity.Kind.DAI_LI_MIKA, "wacht", (npc, p) -> klets(npc, p, "dai_li", 4, "praat"));

        // ─── Burgerwijk ──────────────────────────────────────────────────────
        for (int i = 1; i <= 3; i++) {
            // The three customers share the counter "klets_klant" in the same way.
            rol(GuhNpcEntity.Kind.BA_SING_GUH_BURGER, "klant_" + i,
                    (npc, p) -> klets(npc, p, "klant", 4, "praat"));
        }

        // ─── Theebezoek ──────────────────────────────────────────────────────
        for (GuhNpcEntity.Kind k : List.of(GuhNpcEntity.Kind.AANG_GUH, GuhNpcEntity.Kind.KATARA_GUH,
                GuhNpcEntity.Kind.SOKKA_GUH, GuhNpcEntity.Kind.TOPH_GUH, GuhNpcEntity.Kind.ZUKA_TEAM,
                GuhNpcEntity.Kind.ZUKA_VUURHEER)) {
            // These roles use a place outside "ba_sing_guh/", so bijMaken and opBinnenkomst leave
            // them alone. The line key includes the kind id, so each visitor has its own line.
            NpcRollen.zet(k, "einde2_h3_aarde/theebezoek",
                    (npc, p) -> zeg(npc, p, "theebezoek." + k.id(), "praat"));
        }

        // ─── Gesprekken ──────────────────────────────────────────────────────
        Praat.luister(LOKET, H3Rollen::loketAntwoord);
        // At step 3, the end of Toph's lesson scene sets the "baan" flag once and gives the hints.
        // The flag check keeps a replayed scene from repeating them, and toph() reads the same
        // flag to switch from the lesson to the progress line.
        Praat.luister(TOPH, (p, spreker, optie) -> {
            if (optie < 0 && E2H3Aarde.stap(p) == 3 && !E2H3Aarde.LIJN.vlag(p, "baan")) {
                E2H3Aarde.LIJN.vlag(p, "baan", true);
                VerhaalSync.sync(p);
                GuhQuests.hint(p, "gui.guhs.verhalen.guhvatar_aarde.kort.3_baan");
                H3Hints.baan(p);
            }
        });
        // Only option 0, the "ja" answer in miroh(), starts the game. Option 1 does nothing, so
        // the player can ask again later.
        Praat.luister(PAI_SHO, (p, spreker, optie) -> {
            if (optie == 0 && E2H3Aarde.stap(p) == 7) {
                PaiShoSpel.metMiroh(p);
            }
        });
        // The step check makes the prize and the advance from step 7 happen once, because verder
        // moves the line past 7.
        Praat.luister(PAI_SHO_KLAAR, (p, spreker, optie) -> {
            if (optie < 0 && E2H3Aarde.stap(p) == 7) {
                PaiShoSpel.prijs(p);
                E2H3Aarde.LIJN.verder(p, 7);
            }
        });
        Praat.luister(JOO_DEE, H3Rollen::jooDeeAntwoord);
        // The king's scene ending at step 10 moves the line on. At any other step it changes
        // nothing.
        Praat.luister(KONING, (p, spreker, optie) -> {
            if (optie < 0 && E2H3Aarde.stap(p) == 10) {
                E2H3Aarde.LIJN.verder(p, 10);
            }
        });
        // The camp scene ending at step 14 finishes the chapter through klaar.
        Praat.luister(TOPH_MEE, (p, spreker, optie) -> {
            if (optie < 0 && E2H3Aarde.stap(p) == 14) {
                klaar(p);
            }
        });
        // The flag is set before the item is given, so a second run of the scene finds it set and
        // gives nothing more. The threshold of 3 matches the one in koolman().
        Praat.luister(KOOL, (p, spreker, optie) -> {
            if (optie < 0 && H3Kool.kapot(p) >= 3 && !E2H3Aarde.LIJN.vlag(p, "koolkraam")) {
                E2H3Aarde.LIJN.vlag(p, "koolkraam", true);
                Minigames.give(p, new net.minecraft.world.item.ItemStack(
                        E2H3AardeFeature.KOOLKRAAM_ITEM.get()));
            }
        });
        // Lets the shared resident setup apply the visibility limits below.
        Bewoners.BIJ_MAKEN.add(H3Rollen::bijMaken);

    }

    /**
     * Beperkt bepaalde bewoners van Ba Sing Guh tot een reeks stappen van de
     * verhaallijn; daarbuiten ziet de speler ze niet.
     */
    static void bijMaken(net.minecraft.world.entity.Entity e, String plek) {
        // Places outside Ba Sing Guh are not touched.
        if (!plek.startsWith("ba_sing_guh/")) {
            return;
        }
        // Strips the prefix and its slash: "ba_sing_guh/sluip_wacht_2" becomes "sluip_wacht_2".
        String m = plek.substring("ba_sing_guh".length() + 1);
        var lijn = E2H3Aarde.LIJN.id();
        // The two numbers are the first and last step passed to Zicht.alleenBij, per the method
        // comment. Azula uses 13 to 13, a single step. Lu Ten's Miroh uses NOOIT for both, a step
        // the line never reaches.
        switch (m) {
            case "miroh" -> Zicht.alleenBij(e, lijn, 0, 11);
            case "zuka_ober" -> Zicht.alleenBij(e, lijn, 0, 12);
            case "lu_ten_miroh" -> Zicht.alleenBij(e, lijn, NOOIT, NOOIT);
            case "long_feng" -> Zicht.alleenBij(e, lijn, 0, 10);
            case "azula" -> Zicht.alleenBij(e, lijn, 13, 13);
            case "toph" -> Zicht.alleenBij(e, lijn, 0, 13);
            default -> {
                // Any marker with this prefix gets the same range as Long Feng, up to step 10.
                if (m.startsWith("sluip_wacht_")) {
                    Zicht.alleenBij(e, lijn, 0, 10);
                }
            }
        }
    }

    /**
     * Zet het zicht opnieuw voor een bezette bewoner van Ba Sing Guh die de
     * wereld binnenkomt.
     */
    static void opBinnenkomst(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) {
        // Visibility is set only on the server side.
        if (event.getLevel().isClientSide()) {
            return;
        }
        // Only NPCs whose persistent data holds "guhs_bezetting" are handled. A missing
        // "guhs_plek" reads as "", which fails the prefix test.
        if (event.getEntity() instanceof GuhNpcEntity npc
                && npc.getPersistentData().contains("guhs_bezetting")) {
            var plek = npc.roleData.getStringOr("guhs_plek", "");
            if (plek.startsWith("ba_sing_guh/")) {
                bijMaken(npc, plek);
            }
        }
    }

    // ─── Spreken & kletsen ───────────────────────────────────────────────────

    private static void zeg(GuhNpcEntity npc, ServerPlayer p, String key, String animatie) {
        // The null player argument makes the sound play for all nearby players, including p.
        npc.level().playSound(null, npc, nl.qualero.guhs.registry.ModSounds.GUH_AMBIENT.get(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 1.0f, 1.0f);
        // Every spoken line in this class goes through zeg, so the sound, the animation and the
        // text stay together.
        npc.speel(animatie);
        E2H3Aarde.zeg(p, npc, key);
    }

    /** Loopt per speler rond door de kletsregels van wie. */
    private static void klets(GuhNpcEntity npc, ServerPlayer p, String wie, int n, String animatie) {
        // Reads the counter and stores it plus one, then picks line i % n. With counter 4 and n 3,
        // the line is "wie.1" and the counter becomes 5.
        int i = E2H3Aarde.LIJN.teller(p, "klets_" + wie);
        E2H3Aarde.LIJN.teller(p, "klets_" + wie, i + 1);
        zeg(npc, p, wie + "." + (i % n), animatie);
    }

    // ─── Regels en helpers ───────────────────────────────────────────────────

    private static Praat.Regel regel(@Nullable net.minecraft.world.entity.Entity spreker, String key) {
        // Line spoken by an entity. The name key is left empty.
        return new Praat.Regel(spreker, "", "quest.guhs.einde2_h3_aarde." + key);
    }

    /**
     * Line with a fixed name key and no speaking entity, used for characters who may be absent and
     * for the narrator.
     */
    private static Praat.Regel van(String naamKey, String key) {
        return new Praat.Regel(null, naamKey, "quest.guhs.einde2_h3_aarde." + key);
    }

    @Nullable
    private static net.minecraft.world.entity.Entity bij(ServerPlayer p,
            Class<? extends net.minecraft.world.entity.Entity> soort,
            java.util.function.Predicate<net.minecraft.world.entity.Entity> wie, double r) {
        // Searches the box around the player's block, grown by r in each direction, and returns
        // the first match in the order getEntitiesOfClass gives, or null. Casts in callers'
        // predicates are fine only because soort filters the class first.
        for (var e : p.level().getEntitiesOfClass(soort, new net.minecraft.world.phys.AABB(p.blockPosition())
                .inflate(r), wie::test)) {
            return e;
        }
        return null;
    }

    // ─── Het loket ───────────────────────────────────────────────────────────

    private static void loketguh(GuhNpcEntity npc, ServerPlayer p) {
        // Before step 1 the counter turns the player away. At step 1 the question counter is reset
        // to 0, so reopening restarts at the first question. After that, the counter chats.
        int stap = E2H3Aarde.stap(p);
        if (stap == 0) {
            zeg(npc, p, "loket.wacht", "nee");
        } else if (stap == 1) {
            E2H3Aarde.LIJN.teller(p, "loket", 0);
            vraag(p, npc, 0);
        } else {
            klets(npc, p, "loket.na", 3, "stempel");
        }
    }

    /**
     * The stamp animation plays only on the first question. Each of the three options gets key
     * "loket.vraag.nr.i", and the player's name is passed as the text argument.
     */
    private static void vraag(ServerPlayer p, net.minecraft.world.entity.Entity loketguh, int nr) {
        if (loketguh instanceof GuhNpcEntity npc) {
            npc.speel(nr == 0 ? "stempel" : "praat");
        }
        Praat.Optie[] opties = new Praat.Optie[LOKET_OPTIES];
        for (int i = 0; i < LOKET_OPTIES; i++) {
            opties[i] = new Praat.Optie(i, "quest.guhs.einde2_h3_aarde.loket.vraag." + nr + "." + i);
        }
        Praat.open(p, loketguh, LOKET, "quest.guhs.einde2_h3_aarde.loket.vraag." + nr,
                new Object[] {p.getName()}, opties);
    }

    private static void loketAntwoord(ServerPlayer p, @Nullable net.minecraft.world.entity.Entity spreker, int optie) {
        // Answers outside step 1, and negative option values, are ignored.
        if (E2H3Aarde.stap(p) != 1 || optie < 0) {
            return;
        }
        // nr is the question just answered. The reply key combines it with the choice, for example
        // "loket.antwoord.1.2".
        int nr = E2H3Aarde.LIJN.teller(p, "loket");
        if (spreker != null) {
            E2H3Aarde.zeg(p, spreker, "loket.antwoord." + nr + "." + optie);
        }
        // With nr 1, 2 is below 3, so question 2 follows. With nr 2, 3 is not below 3, so the
        // dialogue ends. A null speaker also ends it early, because vraag needs an entity.
        if (nr + 1 < LOKET_VRAGEN && spreker != null) {
            E2H3Aarde.LIJN.teller(p, "loket", nr + 1);
            vraag(p, spreker, nr + 1);
            return;
        }
        // Geen volgende vraag: het gesprek sluit en de loketscène speelt.
        Praat.sluit(p);
        // The counter scene plays only if a city is found for this level, and it refreshes
        // H3Schijn when done.
        E2H3Aarde.Stad stad = E2H3Aarde.Stad.van(p.level());
        if (stad != null) {
            H3Verloop.scene(p, stad, H3Scenes.LOKET, 1, () -> H3Schijn.ververs(p));
        }
    }

    /**
     * Before step 2 and at step 2 Toph has fixed lines. At step 3 she gives the lesson until
     * "baan" is set, then progress. Later she chats.
     */
    private static void toph(GuhNpcEntity npc, ServerPlayer p) {
        int stap = E2H3Aarde.stap(p);
        if (stap < 2) {
            zeg(npc, p, "toph.vroeg", "idle");
        } else if (stap == 2) {
            zeg(npc, p, "toph.ring", "stamp");
        } else if (stap == 3 && !E2H3Aarde.LIJN.vlag(p, "baan")) {
            npc.speel("praat");
            Praat.scene(p, TOPH, List.of(regel(npc, "toph.les.0"), regel(npc, "toph.les.1"),
                    regel(npc, "toph.les.2"), regel(npc, "toph.les.3")));
        } else if (stap == 3) {
            // Les gehad: hoeveel van de zes al gevonden zijn.
            E2H3Aarde.zeg(p, npc, "toph.bezig", Integer.bitCount(H3Blinddoek.gevonden(p)), 6);
        } else {
            klets(npc, p, "toph.na", 4, "lach");
        }
    }

    /**
     * Aarde is geleerd: Toph in de buurt zegt het, anders de verteller, en de
     * lijn gaat verder na stap 3.
     */
    static void tophGeleerd(ServerPlayer p) {
        // Searches 48 blocks around the player for Toph. If none is found, the narrator says the
        // line instead.
        net.minecraft.world.entity.Entity toph = bij(p, GuhNpcEntity.class,
                e -> ((GuhNpcEntity) e).getKind() == GuhNpcEntity.Kind.TOPH_GUH, 48);
        if (toph != null) {
            E2H3Aarde.zeg(p, toph, "toph.geleerd");
        } else {
            E2H3Aarde.verteller(p, "toph.geleerd");
        }
        p.sendSystemMessage(net.minecraft.network.chat.Component
                .translatable("quest.guhs.einde2_h3_aarde.aarde_geleerd")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        // Advances from step 3. The lesson listener only hinted; this is the step change.
        E2H3Aarde.LIJN.verder(p, 3);
    }

    /** Toph in het kamp; bij stap 14 volgt het gesprek met Katara, Sokka en Aang. */
    private static void tophKamp(GuhNpcEntity npc, ServerPlayer p) {
        // At any step other than 14, camp Toph only repeats the first after-line.
        if (E2H3Aarde.stap(p) != 14) {
            zeg(npc, p, "toph.na.0", "lach");
            return;
        }
        npc.speel("praat");
        Praat.scene(p, TOPH_MEE, List.of(regel(npc, "toph.mee.0"),
                van("entity.guhs.guh_npc.katara_guh", "toph.mee.1"),
                regel(npc, "toph.mee.2"),
                van("entity.guhs.guh_npc.sokka_guh", "toph.mee.3"),
                regel(npc, "toph.mee.4"),
                van("entity.guhs.guh_npc.aang_guh", "toph.mee.5")));
    }

    static void klaar(ServerPlayer p) {
        // The clothing is unlocked before the step check, so every call unlocks it, even when
        // verder fails.
        for (var kleid : E2H3Aarde.KLEDING) {
            nl.qualero.guhs.feature.kleding.KledingOntgrendel.ontgrendel(p, kleid);
        }
        // When verder does not advance from 14, the actor removal, the message and the flight are
        // skipped, so the chapter does not end twice.
        if (!E2H3Aarde.LIJN.verder(p, 14)) {
            return;
        }
        H3Acteurs.weg(p, "toph_kamp");
        p.sendSystemMessage(net.minecraft.network.chat.Component
                .translatable("quest.guhs.einde2_h3_aarde.klaar")
                .withStyle(net.minecraft.ChatFormatting.GOLD));
        // Door naar de hoofdstad van de Vuurnatie.
        E2Reizen.vlieg(p, "vuurnatie_hoofdstad", E2Reizen.Vlucht.H3_H4, null);
    }

    // ─── De theegarden ───────────────────────────────────────────────────────

    private static void miroh(GuhNpcEntity npc, ServerPlayer p) {
        // Steps 6 and 7 open dialogues. The step 6 dialogue has a null key, so no listener reacts
        // to it. From step 8 on, Miroh cycles six sayings.
        int stap = E2H3Aarde.stap(p);
        if (stap < 5) {
            zeg(npc, p, "miroh.vroeg", "lach");
        } else if (stap == 5) {
            zeg(npc, p, "miroh.welkom", "lach");
        } else if (stap == 6) {
            npc.speel("thee");
            Praat.open(p, npc, null, "quest.guhs.einde2_h3_aarde.miroh.thee.uitleg", new Object[] {});
        } else if (stap == 7) {
            npc.speel("pai_sho");
            Praat.open(p, npc, PAI_SHO, "quest.guhs.einde2_h3_aarde.miroh.pai_sho.vraag",
                    new Object[] {},
                    new Praat.Optie(0, "quest.guhs.einde2_h3_aarde.miroh.pai_sho.ja"),
                    new Praat.Optie(1, "quest.guhs.einde2_h3_aarde.miroh.pai_sho.straks"));
        } else {
            klets(npc, p, "miroh.wijs", 6, "wijsheid");
        }
    }

    /** Nagesprek van Miroh na het pai sho-spel. */
    static void paiShoKlaar(ServerPlayer p, char wie) {
        net.minecraft.world.entity.Entity miroh = PaiShoSpel.miroh(p);
        // 'a' maps to gewonnen and 'b' to verloren. Any other char, including an unexpected one,
        // counts as gelijk.
        String uitslag = wie == 'a' ? "gewonnen" : wie == 'b' ? "verloren" : "gelijk";
        Praat.scene(p, PAI_SHO_KLAAR, List.of(
                regel(miroh, "miroh.pai_sho." + uitslag),
                regel(miroh, "miroh.pai_sho.hoop"),
                regel(miroh, "miroh.pai_sho.tafel")));
    }

    private static void mirohThee(GuhNpcEntity npc, ServerPlayer p) {
        npc.speel("thee");
        // When eenmalig returns true, the reopening text shows. Otherwise one of four after-lines
        // is picked at random, indices 0 to 3.
        if (E2H3Aarde.LIJN.eenmalig(p, "miroh_heropend")) {
            Praat.open(p, npc, null, "quest.guhs.einde2_h3_aarde.miroh.heropend", new Object[] {});
        } else {
            E2H3Aarde.zeg(p, npc, "miroh.na." + p.getRandom().nextInt(4));
        }
        // The tea set is drunk only when the NPC is in a server level.
        if (npc.level() instanceof net.minecraft.server.level.ServerLevel level) {
            H3Blokken.Theeset.drink(p, level, npc.blockPosition());
        }
    }

    /**
     * Steps 5 to 11 and steps 14 and up all fall through to the waiter chat of five lines.
     */
    private static void zuka(GuhNpcEntity npc, ServerPlayer p) {
        int stap = E2H3Aarde.stap(p);
        if (stap < 5) {
            zeg(npc, p, "zuka.vroeg", "zucht");
        } else if (stap == 12) {
            npc.speel("zucht");
            Praat.open(p, npc, null, "quest.guhs.einde2_h3_aarde.zuka.lu_ten", new Object[] {});
        } else if (stap == 13) {
            npc.speel("praat");
            Praat.open(p, npc, null, "quest.guhs.einde2_h3_aarde.zuka.val", new Object[] {});
        } else {
            klets(npc, p, "zuka.ober", 5, "zucht");
        }
    }

    // ─── De koolman ──────────────────────────────────────────────────────────

    private static void koolman(GuhNpcEntity npc, ServerPlayer p) {
        // The scene needs at least three broken items, no earlier gift, and an NPC without the
        // actor tag, so cutscene copies never hand out the stall. A count of 1 or 2 picks
        // "kool.boos.1" or "kool.boos.2". At 3 or more after the gift, the koolman chats.
        int kapot = H3Kool.kapot(p);
        if (kapot >= 3 && !E2H3Aarde.LIJN.vlag(p, "koolkraam")
                && !npc.entityTags().contains("guhs_einde2_h3_aarde_acteur")) {
            npc.speel("poets_kool");
            Praat.scene(p, KOOL, List.of(regel(npc, "kool.geef.0"), regel(npc, "kool.geef.1")));
        } else if (kapot == 0) {
            klets(npc, p, "kool.hallo", 3, "poets_kool");
        } else if (kapot < 3) {
            zeg(npc, p, "kool.boos." + kapot, "mijn_kolen");
        } else {
            klets(npc, p, "kool.na", 3, "poets_kool");
        }
    }

    // ─── Joo Dee ─────────────────────────────────────────────────────────────

    private static void jooDee(GuhNpcEntity npc, ServerPlayer p) {
        // Joo Dee offers three choices only at step 8. Earlier she greets, and later she chats.
        int stap = E2H3Aarde.stap(p);
        if (stap < 8) {
            zeg(npc, p, "joo_dee.welkom", "glimlach");
        } else if (stap == 8) {
            npc.speel("glimlach");
            Praat.open(p, npc, JOO_DEE, "quest.guhs.einde2_h3_aarde.joo_dee.vraag", new Object[] {},
                    new Praat.Optie(0, "quest.guhs.einde2_h3_aarde.joo_dee.vraag.0"),
                    new Praat.Optie(1, "quest.guhs.einde2_h3_aarde.joo_dee.vraag.1"),
                    new Praat.Optie(2, "quest.guhs.einde2_h3_aarde.joo_dee.vraag.2"));
        } else {
            klets(npc, p, "joo_dee.na", 3, "glimlach");
        }
    }

    private static void jooDeeAntwoord(ServerPlayer p, @Nullable net.minecraft.world.entity.Entity spreker, int optie) {
        // Each choice index is accepted, but only at step 8.
        if (optie < 0 || E2H3Aarde.stap(p) != 8) {
            return;
        }
        Praat.sluit(p);
        // The reply lines need an entity. Without one, only the narrator line and the advance
        // happen.
        if (spreker instanceof GuhNpcEntity npc) {
            npc.speel("herstart");
            E2H3Aarde.zeg(p, npc, "joo_dee.antwoord." + optie);
            E2H3Aarde.zeg(p, npc, "joo_dee.knabbeltekort");
        }
        E2H3Aarde.verteller(p, "joo_dee.volgers");
        // Every choice leads to the same advance from step 8.
        E2H3Aarde.LIJN.verder(p, 8);
    }

    // ─── Het paleis ──────────────────────────────────────────────────────────

    private static void koning(GuhNpcEntity npc, ServerPlayer p) {
        // At step 10 Long Feng is searched within 16 blocks and Bosco within 24. Long Feng may be
        // null, in which case his line has no entity. Bosco's line falls back to the king.
        int stap = E2H3Aarde.stap(p);
        if (stap == 10) {
            npc.speel("klap");
            net.minecraft.world.entity.Entity longFeng = bij(p, GuhNpcEntity.class,
                    e -> ((GuhNpcEntity) e).getKind() == GuhNpcEntity.Kind.LONG_FENG_MIKA, 16);
            net.minecraft.world.entity.Entity bosco = bij(p, net.minecraft.world.entity.Entity.class,
                    e -> e.getType() == nl.qualero.guhs.feature.einde2.castschurk.E2CastSchurkFeature.BOSCO.get(), 24);
            Praat.scene(p, KONING, List.of(
                    regel(npc, "koning.0"),
                    van(VERTELLER, "koning.1"),
                    regel(longFeng, "koning.2"),
                    van(VERTELLER, "koning.3"),
                    regel(npc, "koning.4"),
                    regel(bosco != null ? bosco : npc, "koning.5"),
                    van(VERTELLER, "koning.6")));
        } else if (stap > 11 && E2H3Aarde.LIJN.eenmalig(p, "koning_waarheid")) {
            npc.speel("bril");
            Praat.open(p, npc, null, "quest.guhs.einde2_h3_aarde.koning.waarheid", new Object[] {});
        } else {
            // Below step 10 the early chat is used; every other step that reaches here uses the
            // after chat.
            klets(npc, p, stap < 10 ? "koning.vroeg" : "koning.na", 3, "praat");
        }
    }

    /** Alle sleutels van de loketvragen, hun keuzes en antwoorden. */
    static List<String> sleutels() {
        // Yields 3 question keys plus 3 × 3 × 2 option and answer keys, 21 in total, in the same
        // forms vraag and loketAntwoord build.
        List<String> uit = new ArrayList<>();
        for (int i = 0; i < LOKET_VRAGEN; i++) {
            uit.add("loket.vraag." + i);
            for (int j = 0; j < LOKET_OPTIES; j++) {
                uit.add("loket.vraag." + i + "." + j);
                uit.add("loket.antwoord." + i + "." + j);
            }
        }
        return uit;
    }

    @Nullable
    static BlockPos waar(ServerPlayer p, String marker) {
        // Looks the marker up through H3Verloop for this player, and may return null.
        return H3Verloop.pos(p, marker);
    }

    static boolean geleerd(ServerPlayer p) {
        // True when the player has learned the earth element in the chapter story.
        return E2Verhaal.elementGeleerd(p, Einde2Ids.Element.AARDE);
    }
}
