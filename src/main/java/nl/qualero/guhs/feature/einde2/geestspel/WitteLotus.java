/*
 * Runs the Witte Lotus quest in the spirit world as a per-player step machine, stored in the
 * Verhaallijn from GeestLijnen.witteLotus(). Each player runs through steps 0 to 6: tick advances
 * steps from where the player stands, klik handles clicks on pedestals, the stone lotus and the
 * archive, and LidRol handles the member conversations. The solved tile puzzle (step 0) reaches
 * opgelost through the listener on Lotuspuzzel.OPGELOST and also through tick. BIJ_PUZZEL, GETELD
 * and GEZEGD are static, keyed by player UUID and shared across all players, so they reset only on
 * server restart or by the clears in this class.
 */
package nl.qualero.guhs.feature.einde2.geestspel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.NpcRole;
import nl.qualero.guhs.feature.einde2.geestenwereld.GeestBlokken;
import nl.qualero.guhs.feature.einde2.geestenwereld.Geestenwereld;
import nl.qualero.guhs.feature.einde2.geestenwereld.Lotuspuzzel;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.feature.verhaal.VerhaalSync;
import nl.qualero.guhs.feature.verhaal.Verhaallijn;
import nl.qualero.guhs.quest.GuhAdvancements;
import nl.qualero.guhs.registry.ModItems;

/**
 * De Witte Lotus in de geestenwereld.
 *
 * <p>Stap 0: de poort zit op slot tot de negen lotustegels goed gedraaid zijn. Stap 1: de hof
 * bereiken. Stap 2: alle meestertegels verzamelen. Stap 3: bij de stichter de Witte Lotus-tegel
 * halen, nadat alle leden gesproken zijn. Stap 4: de zes tegels op hun voetstukken leggen.
 * Stap 5: het archief openen, dat het boek van de oude reiger geeft.
 *
 * <p>Wie zonder opgeloste puzzel de poort door wil, wordt teruggeduwd.
 */
public final class WitteLotus {

    /** De drie leden van de Witte Lotus. */
    public static final List<String> LEDEN = List.of("lid_1", "lid_2", "lid_3");
    /** De stichter. */
    public static final String STICHTER = "lid_stichter";

    /**
     * Conversation key passed both to Praat.luister in register and to every GeestSpel.praat call
     * in LidRol, so the two must stay equal.
     */
    private static final String SLEUTEL_LID = "einde2_geest_spel_lid";
    /** Spelers die de poort-melding in deze tick al kregen. */
    private static final Set<UUID> GEZEGD = ConcurrentHashMap.newKeySet();
    /**
     * ANDER is the radius around the middle tile within which another player blocks the
     * re-scramble in bijPuzzel. BIJ is the distance up to which that player sees tile particles
     * and the counter.
     */
    static final int AANKOMST = 20, ANDER = 12, BIJ = 14;

    private WitteLotus() {
    }

    /** Bedraad luister en rol. */
    static void register() {
        // de lotustegels opgelost: de poort gaat open voor wie in de buurt staat.
        Lotuspuzzel.OPGELOST.add(WitteLotus::opgelost);

        // The founder and the three members share LidRol but use two NPC kinds; each is bound by
        // its "geestenwereld/"-prefixed marker name.
        NpcRollen.zet(GuhNpcEntity.Kind.LOTUS_STICHTER_ECHO, "geestenwereld/" + STICHTER,
                new LidRol(STICHTER));
        for (String lid : LEDEN) {
            NpcRollen.zet(GuhNpcEntity.Kind.LOTUS_LID_ECHO, "geestenwereld/" + lid,
                    new LidRol(lid));
        }

        // de gesprekken lopen via LidRol; de luisteraar doet niets.
        Praat.luister(SLEUTEL_LID, (p, spreker, oId) -> { });
    }

    // --- poort + reiger ------------------------------------------------------------------

    private static Verhaallijn lijn() {
        // Every step and flag read in this class goes through this Verhaallijn, so all of them
        // share one per-player state.
        return GeestLijnen.witteLotus();
    }

    private static boolean magLotus(ServerPlayer p) {
        // Every entry point checks this first; without access to the "lotus_ruines" zone the quest
        // neither advances nor reacts.
        return GeestToegang.zoneOpen(p, "lotus_ruines");
    }

    /** De lotustegels zitten goed: de poort gaat open - alleen voor wie in de buurt staat. */
    private static void opgelost(ServerPlayer p, ServerLevel level) {
        // Nearby means within 16 blocks, since 256 is 16 squared. Only players still at step 0 are
        // moved on, so a later call cannot push anyone back or repeat the fanfare.
        for (ServerPlayer q : level.players()) {
            if ((q == p || q.distanceToSqr(p) <= 256.0) && magLotus(q)
                    && lijn().stap(q) == 0) {
                lijn().zet(q, 1);
                // Clearing the arrival mark and the last count stops bijPuzzel from scrambling or
                // recounting for a player who has already passed the gate.
                BIJ_PUZZEL.remove(q.getUUID());
                GETELD.remove(q.getUUID());
                GeestSpel.titel(q, "gui.guhs.einde2_geest_spel.lotus.poort_titel",
                        "gui.guhs.einde2_geest_spel.lotus.poort_sub");
                GeestSpel.verteller(q, "gui.guhs.einde2_geest_spel.lotus.poort_open");
                GeestSpel.geluid(q, "stinger.opgelost", 0.9F, 1.0F);
                GeestSpel.geluid(q, SoundEvents.PLAYER_LEVELUP, 0.6F, 1.2F);
            }
        }
    }

    /** Alle negen lotustegels in hun goede draai? */
    static boolean puzzelGoed(ServerLevel level) {
        // Lotuspuzzel.opgelost is given a lookup from tile number to block state; it returns null
        // when the "tegel_n" position is not known.
        return Lotuspuzzel.opgelost(n -> {
            BlockPos at = Geestenwereld.wereld("tegel_" + n);
            return at == null ? null : level.getBlockState(at);
        });
    }

    // --- de tegelpuzzel ------------------------------------------------------------------

    /** Bezoekers die aan de lotustegels stonden. */
    private static final Set<UUID> BIJ_PUZZEL = ConcurrentHashMap.newKeySet();
    /** Per speler het laatst geteld aantal goed-gedraaide tegels. */
    private static final Map<UUID, Integer> GETELD = new ConcurrentHashMap<>();

    /** Aantal lotustegels die nu in hun goede stand staan. */
    static int goedeTegels(ServerLevel level) {
        // A tile counts only if its position exists, it has a required rotation (GOED not
        // negative) and its DRAAI property equals that rotation. Missing tiles are skipped rather
        // than counted as wrong.
        int n = 0;
        for (int i = 1; i <= 9; i++) {
            BlockPos at = Geestenwereld.wereld("tegel_" + i);
            int goed = Lotuspuzzel.GOED[i - 1];
            if (at == null || goed < 0) {
                continue;
            }
            BlockState s = level.getBlockState(at);
            if (s.hasProperty(GeestBlokken.Lotuspuzzeltegel.DRAAI)
                    && s.getValue(GeestBlokken.Lotuspuzzeltegel.DRAAI) == goed) {
                n++;
            }
        }
        return n;
    }

    /** De negen tegels uit hun goede stand draaien. */
    static void draaiTerug(ServerLevel level) {
        for (int n = 1; n <= 9; n++) {
            BlockPos at = Geestenwereld.wereld("tegel_" + n);
            int goed = Lotuspuzzel.GOED[n - 1];
            if (at == null || goed < 0) {
                continue;
            }
            BlockState s = level.getBlockState(at);
            if (s.hasProperty(GeestBlokken.Lotuspuzzeltegel.DRAAI)) {
                // The offset 1 + n % 3 is 1, 2 or 3, so for a correct rotation in 0..3 the new
                // value always differs from it. Example: goed 2 on tile 4 gives (2 + 1 + 1) % 4 =
                // 0. Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(at, s.setValue(GeestBlokken.Lotuspuzzeltegel.DRAAI,
                        (goed + 1 + (n % 3)) % 4), 3);
            }
        }
        // The cloud and grindstone sound are played once at the middle tile, for everyone nearby,
        // to mark the reset.
        BlockPos midden = Geestenwereld.wereld("tegel_5");
        if (midden != null) {
            level.sendParticles(ParticleTypes.CLOUD, midden.getX() + 0.5,
                    midden.getY() + 1.0, midden.getZ() + 0.5, 30, 1.4, 0.2, 1.4, 0.02);
            level.playSound(null, midden, SoundEvents.GRINDSTONE_USE,
                    SoundSource.BLOCKS, 0.8F, 0.7F);
        }
    }

    /**
     * De bezoeker komt bij de lotustegels. Liggen die al goed terwijl niemand anders in de buurt
     * staat, dan draaien ze terug zodat hij de puzzel zelf oplost. Dichtbij lichten de goede
     * tegels op en toont de balk de telling.
     */
    private static void bijPuzzel(ServerPlayer p) {
        ServerLevel level = p.level();
        Vec3 midden = GeestPlek.midden("tegel_5");
        if (midden == null) {
            return;
        }
        // Distance is measured to the centre of "tegel_5". Leaving beyond 28 forgets the player,
        // while arriving needs 20 or less, so hovering between the two does not trigger the
        // scramble again.
        double d = p.position().distanceTo(midden);
        UUID u = p.getUUID();
        if (d > 28.0) {
            BIJ_PUZZEL.remove(u);
            GETELD.remove(u);
            return;
        }
        // BIJ_PUZZEL.add is true only on the first arrival since the last reset, so the tiles are
        // scrambled at most once per visit, and only if they were already solved.
        if (d <= 20.0 && BIJ_PUZZEL.add(u) && puzzelGoed(level)) {
            boolean ander = false;
            // Another player within ANDER of the middle may be solving the puzzle, so the tiles
            // are left as they are for them.
            for (ServerPlayer q : level.players()) {
                if (q != p && q.position().closerThan(midden, ANDER)) {
                    ander = true;
                    break;
                }
            }
            if (!ander) {
                draaiTerug(level);
                GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.tegels_om");
            }
        }
        // alleen dichtbij: de goede tegels glanzen op, en de balk telt mee.
        if (d > BIJ) {
            return;
        }
        for (int i = 1; i <= 9; i++) {
            BlockPos at = Geestenwereld.wereld("tegel_" + i);
            int goed = Lotuspuzzel.GOED[i - 1];
            if (at == null || goed < 0) {
                continue;
            }
            BlockState s = level.getBlockState(at);
            if (s.hasProperty(GeestBlokken.Lotuspuzzeltegel.DRAAI)
                    && s.getValue(GeestBlokken.Lotuspuzzeltegel.DRAAI) == goed) {
                // Particles go only to this player, two per correct tile, each time the method
                // runs while within BIJ.
                level.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false, at.getX() + 0.5,
                        at.getY() + 1.15, at.getZ() + 0.5, 2, 0.25, 0.05, 0.25, 0);
            }
        }
        int n = goedeTegels(level);
        // put returns the previous count, so the bar is sent only when the number of correct tiles
        // changes, not every tick.
        Integer was = GETELD.put(u, n);
        if (was == null || was != n) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.puzzel_goed", n, 8);
        }
    }

    static void tick(ServerPlayer p) {
        // Any player without zone access is ignored entirely, including the pointer and pedestal
        // displays below.
        if (!magLotus(p)) {
            return;
        }
        int stap = lijn().stap(p);
        if (stap == 0) {
            // begin is expected to return true only when the line actually starts for this player,
            // so the hint shows once.
            if (lijn().begin(p)) {
                GeestHints.lotusBegonnen(p);
            }
            bijPuzzel(p);
            // de poortdoorgang: opgeloste puzzel opent de poort, anders wordt hij teruggeduwd.
            if (GeestPlek.in(p, "poort_doorgang")) {
                // Standing in the gate passage is itself a check: a solved puzzle opens the gate
                // through the same opgelost as the listener, and otherwise the player is pushed
                // back.
                if (puzzelGoed(p.level())) {
                    opgelost(p, p.level());
                } else {
                    duwTerug(p);
                }
            }
        } else if (stap == 1 && (GeestPlek.in(p, "lotus_hof")
                // zonder hof-zone telt deze stap meteen.
                || GeestPlek.doos("lotus_hof") == null)) {
            // in de hof.
            lijn().zet(p, 2);
            // Steps 1 to 2 fire once per player because the step is raised first, so the
            // advancement, tune and two narrator lines are not repeated.
            GuhAdvancements.grant(p, "einde2_geest_spel_lotus_hof");
            GeestSpel.geluid(p, "deuntje.pai_sho", 0.8F, 1.0F);
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.hof");
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.hof2");
        } else if (stap == 2 && GeestLijnen.meesterTegels(p) == GeestLijnen.MEESTERS.size()) {
            // alle meestertegels - terug naar de stichter.
            lijn().zet(p, 3);
            // Reaching step 3 needs meesterTegels to equal the full MEESTERS count; the founder
            // then hands out the Witte Lotus tile.
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.vijf");
        } else if (stap == 5 && (GeestPlek.in(p, "lotusarchief")
                || GeestPlek.bij(p, "archief_ingang", 2.5)
                // zonder archief-zone en ingang telt deze stap meteen.
                || (GeestPlek.doos("lotusarchief") == null && GeestPlek.pos("archief_ingang") == null))) {
            // in het archief: het geeft het boek mee.
            archief(p);
        }

        // From step 4 on, the laid tiles are shown floating, including after the quest ends at
        // step 6.
        if (stap >= 4) {
            toonTegels(p);
        }
        // de wijzer: lege voetstukken waarvan de speler de tegel draagt lichten op.
        if ((stap == 2 || stap == 4) && p.tickCount % 40 < 10) {
            for (int i = 1; i <= 6; i++) {
                String m = GeestLijnen.TEGELS.get(i - 1);
                Vec3 v = GeestPlek.midden("tegel_voetstuk_" + i);
                if (v == null || !GeestLijnen.heeftTegel(p, m)
                        || lijn().vlag(p, "voetstuk_" + m)
                        || !p.position().closerThan(v, 24)) {
                    continue;
                }
                p.level().sendParticles(p, ParticleTypes.END_ROD, false, false,
                        v.x, v.y + 1.3, v.z, 3, 0.15, 0.2, 0.15, 0.01);
            }
        }
    }

    /** De bezoeker staat in de gesloten poort - duw hem terug. */
    private static void duwTerug(ServerPlayer p) {
        // The target comes from a fallback chain: the ruins spot first, then 4 blocks along +Z
        // from the gate's bottom centre, and last the world arrival point at the player's X and Z.
        BlockPos poort = GeestPlek.pos("poort");
        // liever naar de vaste plek in de ruines dan naar de aankomst.
        Vec3 terug = GeestPlek.midden("plek_lotus_ruines");
        if (terug == null) {
            terug = poort == null ? Geestenwereld.aankomst(p.level(), p.getX(), p.getZ())
                    : Vec3.atBottomCenterOf(poort).add(0, 0, 4);
        }
        // An empty relative set makes the coordinates absolute. The yaw is turned 180 degrees so
        // the player faces away from the gate, with pitch reset to 0.
        p.teleportTo(p.level(), terug.x, terug.y, terug.z, java.util.Set.of(),
                p.getYRot() + 180.0F, 0.0F, true);
        // Clearing velocity keeps leftover momentum from carrying the player straight back into
        // the passage.
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        // GEZEGD lets the narrator line through once; removal is queued on the server executor, so
        // the line can repeat only after that task runs. The bar message below is sent on every
        // push.
        if (GEZEGD.add(p.getUUID())) {
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.poort_dicht");
            p.level().getServer().execute(() -> GEZEGD.remove(p.getUUID()));
        }
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.poort_balk");
    }

    // --- de lotus (voetstukken, reiger, archief) -----------------------------------------

    /** Klik op de voetstukken / het archief. */
    static boolean klik(ServerPlayer p, String prop) {
        // Returning false for unknown props and for players without access lets other click
        // handlers take the click.
        if (!prop.startsWith("tegel_voetstuk_") && !prop.equals("archief_ingang")
                && !prop.equals("stenen_lotus")) {
            return false;
        }
        if (!magLotus(p)) {
            return false;
        }
        int stap = lijn().stap(p);
        // The archive answers by step: step 5 opens it, below 5 it is closed, and above 5 the
        // player has already been.
        if (prop.equals("archief_ingang")) {
            if (stap == 5) {
                archief(p);
            } else if (stap < 5) {
                GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.archief_dicht");
            } else {
                GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.archief_weer");
            }
            return true;
        }
        if (prop.equals("stenen_lotus")) {
            GeestSpel.verteller(p, stap > 4
                    ? "gui.guhs.einde2_geest_spel.lotus.lotus_open"
                    : "gui.guhs.einde2_geest_spel.lotus.lotus_dicht");
            return true;
        }

        int n;
        try {
            // The pedestal number follows the "tegel_voetstuk_" prefix. A non-number or a value
            // outside 1..6 is not handled here.
            n = Integer.parseInt(prop.substring("tegel_voetstuk_".length()));
        } catch (NumberFormatException e) {
            return false;
        }
        if (n < 1 || n > 6) {
            return false;
        }
        String m = GeestLijnen.TEGELS.get(n - 1);
        // Checks run in a fixed order: already laid, then too early (step below 4), then tile not
        // carried. The last two share one message.
        if (lijn().vlag(p, "voetstuk_" + m)) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.ligt_al",
                    Component.translatable("item.guhs.pai_sho_tegel_" + m));
            return true;
        }
        if (stap < 4) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.voetstuk_wacht",
                    Component.translatable("item.guhs.pai_sho_tegel_" + m));
            return true;
        }
        if (!GeestLijnen.heeftTegel(p, m)) {
            GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.voetstuk_wacht",
                    Component.translatable("item.guhs.pai_sho_tegel_" + m));
            return true;
        }
        lijn().vlag(p, "voetstuk_" + m, true);
        // Pitch rises with the pedestal number: pedestal 1 gives 0.88, pedestal 6 gives 1.28.
        GeestSpel.geluid(p, "stinger.tegel", 0.9F, 0.8F + n * 0.08F);
        Vec3 v = GeestPlek.midden(prop);
        if (v != null) {
            p.level().sendParticles(p, ParticleTypes.END_ROD, false, false,
                    v.x, v.y + 1.2, v.z, 20, 0.2, 0.3, 0.2, 0.03);
        }
        // Laid tiles are recounted from the flags rather than kept in a counter, so the total
        // stays right even if pedestals are filled out of order.
        int liggen = 0;
        for (String t : GeestLijnen.TEGELS) {
            if (lijn().vlag(p, "voetstuk_" + t)) {
                liggen++;
            }
        }
        GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lotus.gelegd",
                liggen, GeestLijnen.TEGELS.size());
        // de client krijgt de gelegde tegels mee.
        VerhaalSync.sync(p);
        // Only the click that fills the last pedestal starts the scene.
        if (liggen == GeestLijnen.TEGELS.size()) {
            ontwaak(p);
        }
        return true;
    }

    /** Alle zes liggen: de scene, en het archief gaat open. */
    static void ontwaak(ServerPlayer p) {
        GeestScenes.speel(p, "einde2_geest_spel_reiger", speler -> {
            // The scene callback moves on only from step 4, so a replayed scene or callback cannot
            // skip or repeat a step.
            if (lijn().stap(speler) == 4) {
                lijn().zet(speler, 5);
                GeestSpel.verteller(speler, "gui.guhs.einde2_geest_spel.lotus.archief_open");
            }
        });
    }

    /** Het archief: en het boek komt mee. */
    static void archief(ServerPlayer p) {
        // The step is raised to 6 before anything is handed out, so repeated clicks or ticks give
        // the book and snacks only once.
        if (lijn().stap(p) != 5) {
            return;
        }
        lijn().zet(p, 6);
        GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.archief");
        p.getInventory().add(boek());
        GeestSpel.geef(p, ModItems.KAAS_KNABBELS.get(), 16);
        GeestSpel.geluid(p, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 0.6F, 1.2F);
    }

    /** Het geschreven boek van de oude reiger. */
    public static ItemStack boek() {
        // Builds a new written book on each call, with five translated page keys ".pagina.1" to
        // ".pagina.5". passThrough gives each page no separate filtered text.
        ItemStack boek = new ItemStack(Items.WRITTEN_BOOK);
        List<Filterable<Component>> paginas = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            paginas.add(Filterable.passThrough(
                    Component.translatable("gui.guhs.einde2_geest_spel.boek.pagina." + i)));
        }
        // Generation 0 marks the book as an original. The title and author are fixed literals, but
        // the custom name below sets the displayed name.
        boek.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Uit het Lotusarchief"), "De Oude Reiger", 0, paginas, true));
        boek.set(DataComponents.CUSTOM_NAME,
                Component.translatable("gui.guhs.einde2_geest_spel.boek.titel"));
        return boek;
    }

    /** De gelegde tegels als zweef-item op hun voetstuk. */
    private static void toonTegels(ServerPlayer p) {
        for (int i = 1; i <= 6; i++) {
            String m = GeestLijnen.TEGELS.get(i - 1);
            String naam = "voetstuk_" + m;
            Vec3 v = GeestPlek.midden("tegel_voetstuk_" + i);
            // A tile floats only while it is laid and the player is within 40 blocks. The heeft
            // checks make sure the display is spawned once and removed once, not every tick.
            boolean wil = v != null && lijn().vlag(p, naam)
                    && p.position().closerThan(v, 40);
            if (wil && !GeestActeurs.heeft(p, naam)) {
                // An item display 1.25 above the pedestal centre shows the matching pai sho tile
                // item. The "vertical" billboard turns it toward the viewer around the upright
                // axis.
                GeestActeurs.zorg(p, naam, "minecraft:item_display", v.add(0, 1.25, 0), 0F, t -> {
                    CompoundTag item = new CompoundTag();
                    item.putString("id", "guhs:pai_sho_tegel_" + m);
                    item.putInt("count", 1);
                    t.put("item", item);
                    t.putString("billboard", "vertical");
                });
            } else if (!wil && GeestActeurs.heeft(p, naam)) {
                GeestActeurs.weg(p, naam, false);
            }
        }
    }

    // --- het gesprek in de lotus ---------------------------------------------------------

    /**
     * Een lid in de lotus. De stichter geeft de Witte Lotus-tegel zodra alle leden gesproken zijn.
     */
    private record LidRol(String marker) implements NpcRole {

        @Override
        public void talk(GuhNpcEntity npc, ServerPlayer p) {
            // Without zone access every member, the founder included, answers only with the silent
            // line.
            if (!magLotus(p)) {
                GeestSpel.zeg(p, npc, "", "gui.guhs.einde2_geest_spel.lid.stil");
                return;
            }
            Verhaallijn l = lijn();
            // Member flags become "lid_" + marker, for example "lid_lid_1", matching the keys
            // leden counts. The founder's flag is "lid_stichter".
            String naam = marker.equals(STICHTER) ? "stichter" : marker;
            // The earlier value is read before the flag is set, so the progress bar below shows
            // only on the first talk with each member.
            boolean eerder = l.vlag(p, "lid_" + naam);
            l.vlag(p, "lid_" + naam, true);

            if (!marker.equals(STICHTER)) {
                GeestSpel.praat(p, SLEUTEL_LID, List.of(
                        GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid." + naam + ".1"),
                        GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid." + naam + ".2"),
                        GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid." + naam + ".3")),
                        new Praat.Optie(1, "gui.guhs.einde2_geest_spel.optie.dank"));
                if (!eerder) {
                    GeestSpel.balk(p, "gui.guhs.einde2_geest_spel.lid.gehoord",
                            leden(p), LEDEN.size());
                }
                return;
            }

            int stap = l.stap(p);
            // Carrying the Witte Lotus tile comes first, so the founder then only gives the
            // after-line and never a second tile.
            if (GeestLijnen.heeftTegel(p, "witte_lotus")) {
                GeestSpel.praat(p, SLEUTEL_LID, List.of(
                        GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.na")),
                        new Praat.Optie(1, "gui.guhs.einde2_geest_spel.optie.dank"));
                return;
            }
            // Before step 3 the founder asks for the master tiles; after that, for the remaining
            // members. Both lines carry the count of members spoken to and the total.
            if (stap < 3 || leden(p) != LEDEN.size()) {
                String key = stap < 3
                        ? "gui.guhs.einde2_geest_spel.lid.stichter.eerst_tegels"
                        : "gui.guhs.einde2_geest_spel.lid.stichter.eerst_leden";
                GeestSpel.praat(p, SLEUTEL_LID, List.of(
                        GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.hallo"),
                        GeestSpel.regel(npc, "", key, leden(p), LEDEN.size())),
                        new Praat.Optie(1, "gui.guhs.einde2_geest_spel.optie.dank"));
                return;
            }

            GeestSpel.praat(p, SLEUTEL_LID, List.of(
                    GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.1"),
                    GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.2"),
                    GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.3"),
                    GeestSpel.regel(npc, "", "gui.guhs.einde2_geest_spel.lid.stichter.tegel")),
                    new Praat.Optie(1, "gui.guhs.einde2_geest_spel.optie.dank"));
            // The tile flag is set and the item given in the same call. The step moves only from 3
            // to 4, so a later step is never lowered.
            l.vlag(p, "tegel_witte_lotus", true);
            GeestSpel.geef(p, E2GeestSpelFeature.tegel("witte_lotus"), 1);
            GeestSpel.geluid(p, "stinger.tegel", 1.0F, 1.0F);
            if (l.stap(p) == 3) {
                l.zet(p, 4);
            }
            GeestSpel.verteller(p, "gui.guhs.einde2_geest_spel.lotus.naar_voetstukken");
        }
    }

    /** Aantal leden waarmee de speler sprak. */
    static int leden(ServerPlayer p) {
        // Counts only the three LEDEN flags; the founder's flag is not part of the total.
        int n = 0;
        for (String lid : LEDEN) {
            if (lijn().vlag(p, "lid_" + lid)) {
                n++;
            }
        }
        return n;
    }

    /** De echo van een meester. */
    @Nullable
    static Entity echo(ServerPlayer p, String meester) {
        // The resident placed under "echo_" + the master's name is looked up; the result may be
        // null.
        return GeestPlek.bewoner(p.level(), "echo_" + meester);
    }
}
