/*
 * Runs a staged quest in which the player hands materials to an NPC over five build phases and
 * then launches a balloon through a cutscene, after which a daily bag can be collected. The step
 * stored in LIJN drives everything: 0 is not started, 1 to 5 are build phases, KLAAR is the
 * launch, and a later step means finished. klik is the entry point on interaction. It branches on
 * the step, calls lever to take items and advance, and asks for the next phase or the launch.
 * lanceer starts the cutscene, and geland completes the line and hands out the rewards. Per-phase
 * progress is kept in LIJN counters. OPGESTEGEN is shared state that marks players who are
 * mid-launch. luister must run before the dialogue options have any effect.
 */
package nl.qualero.guhs.feature.einde2.ballon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.Minigames;
import nl.qualero.guhs.feature.bestaand.Schijn;
import nl.qualero.guhs.feature.einde2.Plekken;
import nl.qualero.guhs.feature.einde2.audio.E2Audio;
import nl.qualero.guhs.feature.einde2.verhaal.E2Verhaal;
import nl.qualero.guhs.feature.einde2.vetbootje.Heteluchtballon;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.gids.VerhaalStand;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.verhaal.Cutscenes;
import nl.qualero.guhs.feature.verhaal.Doel;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.feature.verhaal.Verhaallijnen;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.quest.GuhQuests;

/**
 * Trap 5 van einde 2: de werktuigguh bouwt in vijf fasen een vredesballon uit
 * materialen die de speler levert, waarna de speler hem lanceert.
 */
public final class Vredesballon {

    // === Verhaallijn ==============================================

    public static final String ID = "vredesballon";
    /**
     * The line that must be finished first; it is checked both by .na in LIJN and by magBeginnen.
     */
    public static final String VORIGE = "werktuigguh";
    /**
     * The structure name used to look up positions through Plekken and as the quest goal.
     */
    public static final String STRUCTUUR = "zuidelijke_luchttempel";
    /**
     * A named spot in the structure; the growth effects and the launch cutscene are placed
     * relative to it.
     */
    public static final String ANKER = "vredesballon_anker";

    // === Teller & plekken =========================================

    public static final String TELLER = "vredesballon_teller";
    public static final String BOUWPLAATS = "vredesballon_bouwplaats";

    /** Aantal bouwfasen. */
    public static final int AANTAL_FASEN = 5;

    /** Stap na de laatste fase: lanceren. */
    public static final int KLAAR = AANTAL_FASEN + 1;

    /** Totaal aantal stappen van de lijn. */
    public static final int STAPPEN = AANTAL_FASEN + 2;

    // === Beloning =================================================

    /** Titel die na de lancering getoond wordt. */
    public static final String TITEL = "vredesbrenger";

    /** Laatste dag waarop het dagelijkse zakje is opgehaald. */
    public static final String DAG = "guhs_einde2_trap5_ballon_dag";
    /** Ontwikkelvlag: laat de lijn beginnen zonder de finale, alleen buiten productie. */
    public static final String DEV_VRIJ = "guhs_einde2_trap5_ballon_dev_vrij";

    public static final String ADV_BEELDJE = "einde2_trap5_ballon_beeldje";
    /**
     * Granted again every time zakje hands out a bag.
     */
    public static final String ADV_ZAKJE = "einde2_trap5_ballon_dagelijks";
    /**
     * Carries a path prefix and goes through GidsFeature in beloon, unlike ADV_ZAKJE, which goes
     * through GuhAdvancements.
     */
    public static final String ADV_ZICHTBAAR = "guheinde/einde2_trap5_ballon_vredesbrenger";

    /**
     * Prefix for every translation key here; for example, zeg with "wg.dank" resolves to
     * "gui.guhs.einde2_trap5_ballon.wg.dank".
     */
    static final String T = "gui.guhs.einde2_trap5_ballon.";

    // === Dialoogscènes ============================================

    static final String PRAAT_LANCEER = "einde2_trap5_ballon_lanceer";
    /**
     * Offered only after the line is finished, and only when the player sneaks while clicking.
     */
    static final String PRAAT_KWIJT = "einde2_trap5_ballon_kwijt";
    /**
     * The opening scene; its handler in luister ignores the choice.
     */
    static final String PRAAT_PLAN = "einde2_trap5_ballon_plan";

    /** Inhoud van het dagelijkse zakje. */
    public static final int ZAKJE = 12;
    public static final int ZAKJE_GEFRITUURD = 2;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private Vredesballon() {}

    // === Fasen ====================================================

    /** Eén te leveren post in een fase. */
    public record Levering(String naam, String icoon, int aantal, Predicate<ItemStack> wat,
            @Nullable Identifier moetBestaan) {
        public String tekst() {
            // For example, naam "draad" gives the key T + "levering.draad".
            return T + "levering." + naam;
        }

        /** Alleen posten waarvan het vereiste item geregistreerd is tellen mee. */
        public boolean bestaat() {
            // Entries with a null id, which are matched by a predicate, always count. The others
            // disappear from leveringen when their item is not registered, so a phase can be
            // completed without them.
            return moetBestaan == null || BuiltInRegistries.ITEM.containsKey(moetBestaan);
        }
    }

    /**
     * Builds an entry that matches exactly one item id; that id also serves as the icon and as the
     * registry check.
     */
    private static Levering levering(String naam, String id, int aantal) {
        Identifier rl = Identifier.parse(id);
        return new Levering(naam, id, aantal,
                s -> BuiltInRegistries.ITEM.getKey(s.getItem()).equals(rl), rl);
    }

    /** Elk campingmarkt-tentdoek, behalve trappen en platen. */
    private static boolean isTentdoek(ItemStack s) {
        // Matches on the registry id rather than the item class.
        Identifier id = BuiltInRegistries.ITEM.getKey(s.getItem());
        String p = id.getPath();
        // For example, "campingmarkt_tentdoek_geel" matches, but "campingmarkt_tentdoek_geel_trap"
        // does not.
        return id.getNamespace().equals("guhs") && p.startsWith("campingmarkt_tentdoek_")
                && !p.endsWith("_trap") && !p.endsWith("_plaat");
    }

    /** Per fase: wat er verwacht wordt. */
    public static final List<List<Levering>> FASEN = List.of(
            List.of(new Levering("tentdoek", "guhs:campingmarkt_tentdoek_geel", 128, Vredesballon::isTentdoek, null),
                    levering("draad", "guhs:guh_wire", 64)),
            List.of(new Levering("hout", "minecraft:oak_log", 256, s -> s.is(ItemTags.LOGS), null),
                    levering("doosschil", "guhs:doosschil", 16)),
            List.of(levering("vuurkorf", "guhs:vuurkorf", 2), levering("ontvanger", "guhs:vadsontvanger", 1),
                    levering("grillkool", "guhs:grillkool", 96), levering("kristalkaas", "guhs:kristalkaas", 16)),
            List.of(levering("knabbels", "guhs:kaas_knabbels", 512),
                    levering("frituur", "guhs:gefrituurde_kaasknabbels", 128)),
            List.of(levering("lichtstaafjes", "guhs:lichtstaafje", 64),
                    levering("flitskruimel", "guhs:flitskruimel", 32)));

    // === Verhaallijn ==============================================

    public static final Verhaallijn LIJN = Verhaallijn.maak(ID, "techniek")
            .stappen(STAPPEN)
            .icoon("guhs:vredesballon")
            // Begint pas als de vorige lijn klaar is.
            .na(VORIGE)
            .doelregel(true)
            .nodig(Vredesballon::nodig)
            .beloningen(p -> List.of(
                    Verhaallijn.beloning("guhs:vredesballon", Vredesballon.LIJN.klaar(p)),
                    Verhaallijn.beloning("guhs:heteluchtballon", Vredesballon.LIJN.klaar(p))))
            .doel((p, stap) -> Doel.structuur(GuheindeFeature.GUHEINDE, STRUCTUUR,
                    Component.translatable("structure.guhs.zuidelijke_luchttempel")))
            .registreer();

    // === Startvoorwaarde ==========================================

    /** Spelers die nu in de lanceer-cutscene zitten. */
    static final Set<UUID> OPGESTEGEN = ConcurrentHashMap.newKeySet();

    /**
     * Decides whether klik may open the plan scene at step 0 and whether wijsNaarBord responds.
     */
    public static boolean magBeginnen(ServerPlayer p) {
        // Is de vorige lijn geregistreerd, dan moet die klaar zijn;
        // anders volstaat de finale of de ontwikkelvlag.
        Verhaallijn vorige = Verhaallijnen.van(VORIGE);
        // Once the previous line is registered, only its completion counts; the finale and the dev
        // flag are then ignored.
        if (vorige != null) {
            return vorige.klaar(p);
        }
        return E2Verhaal.finaleKlaar(p) || devVrij(p);
    }

    /** Werkt alleen buiten productie. */
    static boolean devVrij(ServerPlayer p) {
        // isProduction short-circuits, so the saved flag is never read in production.
        return !FMLEnvironment.isProduction()
                && GuhQuests.saved(p).getBooleanOr(DEV_VRIJ, false);
    }

    // === Spelregels ===============================================

    /** De huidige bouwfase (1..{@link #AANTAL_FASEN}), of 0 buiten de bouwfasen. */
    public static int fase(ServerPlayer p) {
        int stap = LIJN.stap(p);
        // For example, step 3 gives 3, while step 0 or KLAAR (6) gives 0.
        return stap >= 1 && stap <= AANTAL_FASEN ? stap : 0;
    }

    /** Hoeveel fasen van de ballon al af zijn. */
    public static int laag(ServerPlayer p) {
        int stap = LIJN.stap(p);
        // For example, step 1 gives 0, step 4 gives 3, and step 7 is capped to 5.
        return stap <= 1 ? 0 : Math.min(AANTAL_FASEN, stap - 1);
    }

    public static List<Levering> leveringen(int fase) {
        // Phases are 1-based, so phase 1 maps to index 0. A value of 0 or above AANTAL_FASEN would
        // throw, which is why callers check the range first.
        return FASEN.get(fase - 1).stream().filter(Levering::bestaat).toList();
    }

    private static String teller(int fase, Levering l) {
        // The counter key, for example "f2_hout" for logs in phase 2.
        return "f" + fase + "_" + l.naam();
    }

    /** Hoeveel er binnen is, nooit meer dan nodig. */
    public static int geleverd(ServerPlayer p, int fase, Levering l) {
        // The cap keeps a counter that has gone past the target from showing more than required.
        return Math.min(l.aantal(), LIJN.teller(p, teller(fase, l)));
    }

    /** Resultaat van een leverpoging: hoeveel items meegingen en of de fase rond is. */
    public record Uitkomst(int genomen, boolean faseKlaar) {}

    /**
     * Neemt uit de inventaris wat de huidige fase nog nodig heeft en gaat een
     * stap verder zodra alle posten compleet zijn.
     */
    public static Uitkomst lever(ServerPlayer p) {
        int fase = fase(p);
        // Outside the build phases nothing is taken, and faseKlaar stays false.
        if (fase == 0) {
            return new Uitkomst(0, false);
        }
        int genomen = 0;
        boolean compleet = true;
        Inventory inv = p.getInventory();
        // Each entry starts from its stored count and walks the slots in order. The inner loop
        // stops as soon as the target is met. For example, if 64 draad are needed and 50 are
        // stored, a stack of 20 gives 14 and keeps 6.
        for (Levering l : leveringen(fase)) {
            int heeft = geleverd(p, fase, l);
            for (int i = 0; i < inv.getContainerSize() && heeft < l.aantal(); i++) {
                ItemStack stack = inv.getItem(i);
                if (stack.isEmpty() || !l.wat().test(stack)) {
                    continue;
                }
                int n = Math.min(stack.getCount(), l.aantal() - heeft);
                // Shrinks the inventory stack in place; setChanged below marks the inventory once.
                stack.shrink(n);
                heeft += n;
                genomen += n;
            }
            // Written even when nothing matched, so the stored value is at least the capped
            // earlier value.
            LIJN.teller(p, teller(fase, l), heeft);
            // The phase is complete only when every remaining entry has reached its amount.
            compleet &= heeft >= l.aantal();
        }
        if (genomen > 0) {
            inv.setChanged();
        }
        // Thanks to &&, verder is only attempted when everything is in, and faseKlaar is true only
        // if that advance succeeds.
        return new Uitkomst(genomen, compleet && LIJN.verder(p, fase));
    }

    /** Wat er in deze fase geleverd moet worden, met de voortgang per post. */
    static List<VerhaalStand.Nodig> nodig(ServerPlayer p, int stap) {
        // Gives the goal display an empty list during step 0, the launch step and afterwards.
        if (stap < 1 || stap > AANTAL_FASEN) {
            return List.of();
        }
        List<VerhaalStand.Nodig> out = new ArrayList<>();
        for (Levering l : leveringen(stap)) {
            out.add(Verhaallijn.nodig(l.icoon(), l.tekst(), geleverd(p, stap, l), l.aantal()));
        }
        return out;
    }

    // === Dialoog ==================================================

    static void klik(ServerPlayer p) {
        // Ignores clicks during any cutscene and while launched, so a launch cannot be triggered
        // twice.
        if (Cutscenes.bezig(p) || OPGESTEGEN.contains(p.getUUID())) {
            return;
        }
        int stap = LIJN.stap(p);
        if (stap == 0) {
            if (!magBeginnen(p)) {
                zeg(p, "wg.dicht");
                return;
            }
            Praat.scene(p, PRAAT_PLAN, List.of(
                    regel(p, "wg.plan1"), regel(p, "wg.plan2"),
                    regel(p, "wg.plan3"), regel(p, "wg.plan4")));
            // The plan scene plays regardless; the hint and the first request follow only if the
            // step really moves from 0 to 1.
            if (LIJN.verder(p, 0)) {
                GuhQuests.hint(p, T + "hint.bord");
                vraag(p, 1);
            }
        } else if (stap <= AANTAL_FASEN) {
            Uitkomst uit = lever(p);
            if (uit.faseKlaar()) {
                // Uses the step read before delivery, so completing phase 3 says "wg.fase3".
                zeg(p, "wg.fase" + stap);
                groei(p);
                // The step is read again because lever has advanced it; after phase 5 it equals
                // KLAAR.
                if (LIJN.stap(p) == KLAAR) {
                    vraagLancering(p);
                } else {
                    vraag(p, stap + 1);
                }
            } else {
                // A partial delivery thanks the player with the count. An empty one gives a
                // one-in-three chance of a random tip from wg.tip0 to wg.tip2.
                if (uit.genomen() > 0) {
                    zeg(p, "wg.dank", uit.genomen());
                    Schijn.geluid(p, SoundEvents.WOOL_PLACE, p.blockPosition(), 0.8f, 1.2f);
                } else if (p.getRandom().nextInt(3) == 0) {
                    zeg(p, "wg.tip" + p.getRandom().nextInt(3));
                }
                // Repeats the request for the same phase with the updated progress.
                vraag(p, stap);
            }
        } else if (stap == KLAAR) {
            // Reached when a player chose to wait in the launch scene or reopens it later.
            vraagLancering(p);
        } else {
            // Na de lancering: sluipend een nieuwe ballon vragen, anders het dagelijkse zakje.
            if (p.isShiftKeyDown()) {
                Praat.scene(p, PRAAT_KWIJT, List.of(regel(p, "wg.kwijt")),
                        new Praat.Optie(1, T + "wg.kwijt_ja"),
                        new Praat.Optie(0, T + "wg.kwijt_nee"));
            } else {
                zakje(p);
            }
        }
        // Runs on every branch except the early returns above.
        BallonBord.ververs(p);
    }

    /**
     * Registers the handlers for the three scene ids; options 1 and 0 match the Optie values
     * passed to Praat.scene.
     */
    static void luister() {
        Praat.luister(PRAAT_LANCEER, (p, spreker, optie) -> {
            if (optie == 1) {
                lanceer(p);
            } else if (optie == 0) {
                zeg(p, "wg.wachten");
            }
        });
        Praat.luister(PRAAT_KWIJT, (p, spreker, optie) -> {
            // Only "yes" acts; any other choice closes silently.
            if (optie != 1) {
                return;
            }
            // The outcome of Heteluchtballon.opnieuw decides which reply is shown.
            if (Heteluchtballon.opnieuw(p)) {
                zeg(p, "wg.kwijt_nieuw");
            } else {
                zeg(p, "wg.kwijt_nooit");
            }
        });
        Praat.luister(PRAAT_PLAN, (p, spreker, optie) -> {});
    }

    private static void vraagLancering(ServerPlayer p) {
        // Option 1 reaches lanceer through luister, and option 0 only answers that the NPC will
        // wait.
        Praat.scene(p, PRAAT_LANCEER, List.of(regel(p, "wg.klaar")),
                new Praat.Optie(1, T + "wg.lanceren"),
                new Praat.Optie(0, T + "wg.wacht"));
    }

    /** Noemt wat er in deze fase nodig is, met de voortgang per post. */
    static void vraag(ServerPlayer p, int fase) {
        // Out-of-range phases print nothing, for example after phase 5, when klik asks for the
        // launch instead.
        if (fase < 1 || fase > AANTAL_FASEN) {
            return;
        }
        zeg(p, "wg.vraag", fase, Component.translatable(T + "fase." + fase));
        for (Levering l : leveringen(fase)) {
            int heeft = geleverd(p, fase, l);
            // Complete entries show green and unfinished ones gold, with delivered and required
            // counts.
            boolean binnen = heeft >= l.aantal();
            p.sendSystemMessage(Component.literal("  ")
                    .append(Component.translatable(T + "bord.regel",
                            Component.translatable(l.tekst()), heeft, l.aantal()))
                    .withStyle(binnen ? ChatFormatting.GREEN : ChatFormatting.GOLD));
        }
    }

    // === Opbouw ===================================================

    /** Toont de groei van de ballon na een afgeronde fase. */
    private static void groei(ServerPlayer p) {
        // The visuals are refreshed first. The particles and sounds play only if the anchor
        // resolves, but the overlay message is always sent.
        Schijn.ververs(p);
        BlockPos anker = plek(p.level(), ANKER);
        if (anker != null) {
            // For example, an anchor at (100, 64, 100) gives a bottom center of (100.5, 64, 100.5)
            // and a midpoint of (112.5, 72, 112.5).
            Vec3 midden = Vec3.atBottomCenterOf(anker).add(12.0, 8.0, 12.0);
            Schijn.deeltjes(p, ParticleTypes.CLOUD, midden, 40, 4.0, 0.02);
            Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER, midden, 30, 5.0, 0.02);
            Schijn.geluid(p, SoundEvents.ANVIL_USE, anker, 0.7f, 1.1f);
            Schijn.geluid(p, SoundEvents.PLAYER_LEVELUP, anker, 0.6f, 1.4f);
        }
        p.sendOverlayMessage(Component.translatable(T + "groeit").withStyle(ChatFormatting.GOLD));
    }

    // === Lancering ================================================

    /** Start de lanceer-cutscene; geeft terug of die begonnen is. */
    public static boolean lanceer(ServerPlayer p) {
        // Launches only at KLAAR, outside any other cutscene, and inside the Guheinde.
        if (LIJN.stap(p) != KLAAR || Cutscenes.bezig(p) || !GuheindeFeature.isGuheinde(p.level())) {
            return false;
        }
        BlockPos anker = plek(p.level(), ANKER);
        if (anker == null) {
            return false;
        }
        // The player is marked before the refresh and the cutscene, so both the visuals and klik
        // already treat them as launched.
        OPGESTEGEN.add(p.getUUID());
        Schijn.ververs(p);
        E2Audio.moment(p, "appa");
        // geland runs as the callback when the cutscene ends.
        boolean gestart = Cutscenes.speel(p, BallonScene.VREDESBALLON, anker, Rotation.NONE,
                Vredesballon::geland);
        // If the cutscene did not start, the mark, audio and visuals are rolled back so klik works
        // again.
        if (!gestart) {
            OPGESTEGEN.remove(p.getUUID());
            E2Audio.stopMoment(p, 0);
            Schijn.ververs(p);
        }
        return gestart;
    }

    /** Na de cutscene: de lijn afronden en belonen. */
    static void geland(ServerPlayer p) {
        // Clears the launch mark and stops the audio with 40, where the failed start passes 0.
        OPGESTEGEN.remove(p.getUUID());
        E2Audio.stopMoment(p, 40);
        // verder moves the step past KLAAR, and the reward follows only when that advance
        // succeeds.
        if (LIJN.verder(p, KLAAR)) {
            beloon(p);
        }
        Schijn.ververs(p);
        BallonBord.ververs(p);
    }

    static void beloon(ServerPlayer p) {
        zeg(p, "wg.af1");
        zeg(p, "wg.af2");
        // Only the figurine is guarded by eenmalig; the balloon, advancement and title message are
        // given on every call.
        if (LIJN.eenmalig(p, "beeldje")) {
            Minigames.give(p, new ItemStack(E2BallonFeature.VREDESBALLON_ITEM.get()));
        }
        Heteluchtballon.geef(p);
        GidsFeature.grant(p, ADV_ZICHTBAAR);
        p.sendSystemMessage(Component.translatable(T + "titel",
                        Component.translatable("gui.guhs.titel." + TITEL).withStyle(ChatFormatting.GOLD))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /** Haalt de speler uit de lijst van opgestegen spelers. */
    static void vergeet(UUID speler) {
        // Without this, klik would ignore the player until geland ran.
        OPGESTEGEN.remove(speler);
    }

    // === Het zakje ================================================

    /** Speldag volgens de klok van de overworld. */
    public static long dag(ServerPlayer p) {
        // Integer division by 24000 ticks; for example, game time 50000 gives day 2.
        return p.level().getServer().overworld().getGameTime() / 24000L;
    }

    public static boolean zakjeKlaar(ServerPlayer p) {
        // The default of -1 means the bag was never collected, so it is ready as soon as the line
        // is finished.
        return LIJN.klaar(p) && GuhQuests.saved(p).getLongOr(DAG, -1L) != dag(p);
    }

    @SuppressWarnings("deprecation")
    static boolean zakje(ServerPlayer p) {
        if (!zakjeKlaar(p)) {
            zeg(p, "wg.morgen");
            return false;
        }
        // The day is stored before anything is given, so a second click that same day gets
        // "wg.morgen".
        GuhQuests.saved(p).putLong(DAG, dag(p));
        Item knabbels = BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:kaas_knabbels"));
        Item gefrituurd = BuiltInRegistries.ITEM.getValue(Identifier.parse("guhs:gefrituurde_kaasknabbels"));
        // The counts match ZAKJE and ZAKJE_GEFRITUURD.
        Minigames.give(p, new ItemStack(knabbels, 12));
        Minigames.give(p, new ItemStack(gefrituurd, 2));
        GuhAdvancements.grant(p, ADV_ZAKJE);
        zeg(p, "wg.zakje");
        Schijn.geluid(p, SoundEvents.BUNDLE_DROP_CONTENTS, p.blockPosition(), 0.8f, 1.1f);
        Schijn.deeltjes(p, ParticleTypes.HAPPY_VILLAGER, p.position().add(0, 1.2, 0), 12, 0.5, 0.02);
        return true;
    }

    // === Plekken & personen =======================================

    /** Een plek in de tempel; alleen in het Guheinde en als de structuur bekend is. */
    @Nullable
    static BlockPos plek(ServerLevel level, String id) {
        // Returns null outside the Guheinde or while the structure is unknown; groei and lanceer
        // then skip their work.
        if (!GuheindeFeature.isGuheinde(level) || !Plekken.bekend(level, STRUCTUUR)) {
            return null;
        }
        return Plekken.wereld(level, STRUCTUUR, id);
    }

    /** Een levende werktuigguh binnen 48 blokken, of null. */
    @Nullable
    static GuhNpcEntity werktuigguh(ServerPlayer p) {
        // Searches a box that reaches 48 blocks in every direction from the player's bounding box
        // and keeps only living werktuigguh NPCs.
        List<GuhNpcEntity> bij = p.level().getEntitiesOfClass(GuhNpcEntity.class,
                p.getBoundingBox().inflate(48),
                n -> n.getKind() == GuhNpcEntity.Kind.WERKTUIGGUH && n.isAlive());
        // With several matches, the first one in the query's order is used.
        return bij.isEmpty() ? null : bij.get(0);
    }

    private static Praat.Regel regel(ServerPlayer p, String key) {
        // The speaker may be null when no NPC is near; the name key still labels the line.
        return new Praat.Regel(werktuigguh(p), "entity.guhs.guh_npc.werktuigguh", T + key);
    }

    // === Advisor ==================================================

    /** Verwijst de speler naar het bord; false als de lijn klaar is of nog niet mag beginnen. */
    public static boolean wijsNaarBord(ServerPlayer p) {
        // Gives no message when the line is finished or cannot start yet, so the caller can try
        // other advice.
        if (LIJN.klaar(p) || !magBeginnen(p)) {
            return false;
        }
        int stap = LIJN.stap(p);
        // Steps at or past KLAAR get the launch hint, and the phases in between name the current
        // phase.
        if (stap <= 0) {
            zeg(p, "wg.wijs_begin");
        } else if (stap >= KLAAR) {
            zeg(p, "wg.wijs_klaar");
        } else {
            zeg(p, "wg.wijs_fase", stap, Component.translatable(T + "fase." + stap));
        }
        return true;
    }

    /** Laat de werktuigguh iets zeggen in de chat. */
    static void zeg(ServerPlayer p, String key, Object... args) {
        MutableComponent naam =
                Component.translatable("entity.guhs.guh_npc.werktuigguh");
        // Mimics a chat line: the speaker's name appears in purple and the message in white.
        p.sendSystemMessage(Component.literal("<").append(naam).append("> ")
                .withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.translatable(T + key, args).withStyle(ChatFormatting.WHITE)));
    }
}
