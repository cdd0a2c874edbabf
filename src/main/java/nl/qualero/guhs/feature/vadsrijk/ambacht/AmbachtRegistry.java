/*
 * Connects the crafting features to the mod bus, NeoForge's event bus and the shared hook lists of
 * the game core. It also decides which core or core splinter a defeated boss or elite drops for
 * each helper, and prices materials, dishes and drinks for trade. The command listener builds a
 * tree of test and admin subcommands under "ambacht", each passing the executing player to the
 * screens, player data, gathering and hive helpers. Recipes can be written to a JSON file beside
 * the leaderboard export. All members are static, and register must run before the hooks and
 * listeners take effect.
 */
package nl.qualero.guhs.feature.vadsrijk.ambacht;

import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoUtil;
import nl.qualero.guhs.feature.vadsrijk.economie.Waarde;
import nl.qualero.guhs.feature.vadsrijk.indeling.VadsrijkZones;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stat;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootTabel;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.vadsrijk.web.WebExport;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone5.wereld.Z5WereldPlekken;
import nl.qualero.guhs.feature.vadsrijk.zone6.wereld.Z6WereldPlekken;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Bedrading van ambachten.
 */
public final class AmbachtRegistry {

    /** Kans dat een baas zijn kern geeft als het niet de eerste keer is; anders valt een splinter. */
    public static final double KERN_KANS = 0.25;
    /** Kans dat een elite een kernsplinter laat vallen. */
    public static final double SPLINTER_KANS = 0.10;

    /** Lijst in de spelerdata van bazen waarvan de speler de kern al kreeg. */
    static final String KERN_BAZEN = "kern_bazen";

    /**
     * Not instantiable; every member is static.
     */
    private AmbachtRegistry() {}

    /**
     * Wires everything at mod construction. The statics are touched before Materialen.ITEMS and
     * COMPONENTS are registered, so the entries created during those classes' initialisation exist
     * before the registers are attached to the mod bus.
     */
    public static void register(IEventBus modBus) {
        // raakt de klassen aan zodat hun statische registers er staan
        Materialen.ALLE.size();
        Gemaakt.VADSIGHEID.getId();
        Eten.GERECHTEN.size();
        Brouwsels.DRANKEN.size();
        Maatwerk.SOORTEN.size();
        // The item and component registers are handed to the mod bus only after the touches above
        // have initialised their owners.
        Materialen.ITEMS.register(modBus);
        Materialen.COMPONENTS.register(modBus);
        Grondstoffen.register(modBus);
        Maatwerk.basisTypes();
        AmbachtBoek.registreer();
        PlekGids.registreer();
        // Food adds extra stats and scales combat XP; custom gear gets a say before each hit
        // through the shared damage hook.
        Spelers.EXTRA_STATS.add(Eten::stats);
        Spelers.XP_FACTOR.add(Eten::gevechtXp);
        Schade.VOOR_KLAP.add(Maatwerk::voorKlap);
        // kernen en splinters van bazen en elites
        Haken.VERSLAGEN.add(AmbachtRegistry::kernDrop);
        // The NPC click hook runs before the quest engine's own handling, and dialogue lines under
        // the "vr_amb" key are answered by the crafting NPCs.
        QuestMotor.KLIK_VOOR.add(AmbachtNpcs::klik);
        Praat.luister("vr_amb", AmbachtNpcs::antwoord);
        Waarde.EXTRA.add(AmbachtRegistry::waarde);
        // The leaderboard can only be bound once a server instance exists, so this waits for
        // ServerStartedEvent.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> Ranglijst.koppel(e.getServer()));
        // One callback per tick advances gathering spots, crafting NPCs and the leaderboard, in
        // that order, each with the running server.
        TikWacht.post("AmbachtRegistry:76", e -> {
            Verzamelen.tick(e.getServer());
            AmbachtNpcs.tick(e.getServer());
            Ranglijst.tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The instanceof check skips events for players that are not server players; tag is
            // called first, then title migration, login bookkeeping and the mastery check.
            if (e.getEntity() instanceof ServerPlayer p) {
                AmbachtData.tag(p);
                AmbachtData.migreerTitel(p);
                AmbachtData.ingelogd(p);
                Meesterschap.check(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // The player's data is closed first and their rank updated, then the per-UUID caches
            // of gathering, screens and NPCs are dropped so nothing lingers after logout.
            if (e.getEntity() instanceof ServerPlayer p) {
                AmbachtData.uitgelogd(p);
                Ranglijst.bij(p);
                Verzamelen.vergeet(p.getUUID());
                AmbachtSchermen.vergeet(p.getUUID());
                AmbachtNpcs.vergeetSpeler(p.getUUID());
                // The export is skipped when the level no longer has a server.
                if (p.level().getServer() != null) Ranglijst.exporteer(p.level().getServer());
            }
        });
        NeoForge.EVENT_BUS.addListener(AmbachtRegistry::commando);
        // Lets the site's hiscore export include the crafting leaderboard.
        WebExport.EXTRA_HISCORES.add(Ranglijst::exporteer);
        AmbachtVerhaal.register(modBus);
        HoogvadsGilde.koppel();
    }

    /**
     * Network payloads are set up separately because they need the registrar from the payload
     * event, not the mod bus.
     */
    public static void payloads(PayloadRegistrar registrar) {
        AmbachtPayloads.register(registrar);
    }

    /** Bazen en elites laten per helper een kern of een kernsplinter vallen. */
    static void kernDrop(Haken.Verslagen v) {
        boolean baas = v.mob() instanceof VadsrijkBaas;
        if (!baas && !v.mob().elite()) return;
        String kern = kernVoor(v.mob().mobLevel(), v.mob().getX(), v.mob().getY(), v.mob().getZ());
        // bazen van zone 7 geven altijd de raderkern
        if (Zone7Haken.zone7Baas(BuiltInRegistries.ENTITY_TYPE.getKey(v.mob().getType()).getPath())) kern = "raderkern";
        String sleutel = v.mob() instanceof VadsrijkBaas b ? b.killSleutelVoorBuit() : "";
        for (ServerPlayer p : v.helpers()) {
            // voegToe is called only for a boss with a non-empty key; its result decides whether
            // this counts as the first kill for this player.
            boolean eerste = baas && !sleutel.isEmpty() && AmbachtData.voegToe(p, KERN_BAZEN, sleutel);
            ItemStack s = buit(baas, eerste, kern, p.getRandom().nextDouble());
            if (!s.isEmpty()) LootBundel.laatVallen(p, v.mob().position().add(0, 0.5, 0), new LootTabel.Resultaat(List.of(s), 0), baas ? 3 : 2);
        }
    }

    /**
     * De kernbuit van één speler. Een baas geeft de eerste keer altijd zijn kern, daarna met
     * {@link #KERN_KANS} kans, en anders een splinter. Een elite geeft met {@link #SPLINTER_KANS} kans een
     * splinter.
     */
    static ItemStack buit(boolean baas, boolean eersteKeer, String kern, double worp) {
        // A boss never returns an empty stack: first kill or worp below 0.25 gives the core,
        // otherwise a splinter. Example: worp 0.2 on a repeat kill gives the core, 0.3 gives a
        // splinter. An elite with worp 0.05 gets a splinter, with 0.5 nothing.
        if (baas) return eersteKeer || worp < KERN_KANS
                ? new ItemStack(Materialen.KERN.get(kern).get())
                : new ItemStack(Materialen.KERNSPLINTER.get());
        return worp < SPLINTER_KANS ? new ItemStack(Materialen.KERNSPLINTER.get()) : ItemStack.EMPTY;
    }

    /** De kernsoort naar de zone waar het monster verslagen is, en daarbuiten naar zijn niveau. */
    static String kernVoor(int lv, double x, double y, double z) {
        // The zone checks run in this order and the first match wins, so a position inside several
        // zones takes the earlier kind; only zone 5 also looks at height.
        if (Zone7Haken.inZone7(x, z)) return "raderkern";
        if (VadsrijkZones.inZone8(x, z)) return "raderkern";
        if (VadsrijkZones.inZone9(x, z)) return "raderkern";
        if (Z6WereldPlekken.inZone6(x, z)) return "sterrenkern";
        if (Z5WereldPlekken.inZone5(x, y, z)) return "wolkkern";
        if (Z4WezensPlekken.inZone(x, z)) return "lampionkern";
        // Level fallback outside the zones: 20 or lower gives zwamkern, 21 to 35 splinterkern, 36
        // to 49 wortelkern, 50 to 55 lampionkern, 56 and above wolkkern. Example: level 50 fails
        // the 49 test and passes the 55 test, so lampionkern.
        return lv <= 20 ? "zwamkern" : lv <= 35 ? "splinterkern" : lv <= 49 ? "wortelkern" : lv <= 55 ? "lampionkern" : "wolkkern";
    }

    /** De handelswaarde van materialen, gerechten en dranken. */
    static long waarde(ItemStack s) {
        // Materials are checked first; a stack that is not a material gives null here and falls
        // through to food and drink.
        Materialen.Materiaal m = Materialen.van(s);
        if (m != null) {
            // Base prices indexed by material tier; tiers above the last index are clamped to the
            // last entry.
            long[] t = {60, 3, 8, 15, 25, 38, 52};
            // Quality raises the price by half of the base per quality step. Example: tier 3 with
            // quality 2 is 15 times 2, so 30; tier 9 is clamped to index 6 and priced from 52.
            return Math.round(t[Math.min(t.length - 1, m.tier())] * (1 + 0.5 * Materialen.kwaliteit(s)));
        }
        // Dishes grow with the square of their tier, so tier 3 is worth 8 times 9, which is 72;
        // drinks use 10 as factor, giving 90 at tier 3. Anything else is worth 0.
        if (s.getItem() instanceof Eten.EtenItem e) return 8L * e.gerecht.tier() * e.gerecht.tier();
        if (s.getItem() instanceof Brouwsels.DrankItem d) return 10L * d.drank.tier() * d.drank.tier();
        return 0;
    }

    // --- commando's ---

    private static net.minecraft.server.level.ServerPlayer speler(
            com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Throws a CommandSyntaxException when the source is not a player, which Brigadier reports
        // to the sender as a failed command.
        return c.getSource().getPlayerOrException();
    }

    private static void zeg(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c, String tekst) {
        // Sends the text to the command source only; the false flag keeps it from being broadcast
        // to other operators.
        c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(tekst), false);
    }

    /**
     * Returns a new mutable list each call, which lijstMetAlle relies on to append "alle".
     */
    private static List<String> ambachten() {
        List<String> l = new ArrayList<>();
        for (Ambacht a : Ambacht.values()) l.add(a.id);
        return l;
    }

    /**
     * Builds the test and admin tree. The whole "ambacht" node requires gamemaster permission, and
     * it is registered wrapped by VadsrijkCommando.wortel rather than as a top-level command.
     */
    private static void commando(RegisterCommandsEvent event) {
        com.mojang.brigadier.builder.LiteralArgumentBuilder<net.minecraft.commands.CommandSourceStack> k =
                literal("ambacht").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Without an argument the book opens on the overview tab; with one it opens the named tab,
        // suggested from AmbachtSchermen.TABS but not checked here.
        k.then(literal("boek").executes(c -> { AmbachtSchermen.boek(speler(c), "overzicht", null); return 1; })
                .then(argument("tab", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(AmbachtSchermen.TABS, b))
                        .executes(c -> { AmbachtSchermen.boek(speler(c), getString(c, "tab"), null); return 1; })));
        // opent de werkplaats, eventueel meteen met een recept
        k.then(literal("werk").then(argument("ambacht", word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("smeden", "koken"), b))
                .executes(c -> { Ambacht a = Ambacht.van(getString(c, "ambacht")); if (a != null)
                        AmbachtSchermen.werkplaats(speler(c), a, null); return 1; })
                .then(argument("recept", word()).executes(c -> { Ambacht a = Ambacht.van(getString(c, "ambacht"));
                        // The workshop is opened first, then the recipe is sent with an empty
                        // string as the third argument; an unknown craft name does nothing and
                        // still returns 1.
                        if (a != null) { AmbachtSchermen.werkplaats(speler(c), a, null);
                        AmbachtSchermen.stuurWerk(speler(c), a, "", getString(c, "recept")); } return 1; }))));
        // The level argument accepts 1 to 100 and is applied to every craft when the name is
        // "alle".
        k.then(literal("level").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(lijstMetAlle(), b))
                .then(argument("n", integer(1, 100)).executes(c -> {
                    ServerPlayer p = speler(c);
                    String w = getString(c, "ambacht");
                    int n = getInteger(c, "n");
                    // A name that matches no craft and is not "alle" changes nothing, yet the
                    // confirmation is still sent.
                    for (Ambacht a : Ambacht.values()) if (w.equals("alle") || a.id.equals(w)) AmbachtData.zetLevel(p, a, n);
                    // The leaderboard entry is refreshed right away so the new level shows without
                    // waiting for logout.
                    Ranglijst.bij(p);
                    zeg(c, "Ambacht " + w + " -> lv " + n);
                    return 1;
                }))));
        k.then(literal("xp").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ambachten(), b))
                .then(argument("n", integer(1, 10_000_000)).executes(c -> {
                    // XP from 1 to 10,000,000 goes to one craft; unknown names are silently
                    // ignored.
                    Ambacht a = Ambacht.van(getString(c, "ambacht"));
                    if (a != null) AmbachtData.geefXp(speler(c), a, getInteger(c, "n"), false); return 1; }))));
        // "alles" gives every material at quality 1, 4 of each rare one and 16 of the rest, plus
        // two of every core, which end up in the inventory or in storage through geefOfBewaar.
        k.then(literal("geef")
                .then(literal("alles").executes(c -> { ServerPlayer p = speler(c);
                    for (Materialen.Materiaal m : Materialen.ALLE.values())
                        MateriaalTas.geef(p, Materialen.stack(m.id(), 1, m.zeldzaam() ? 4 : 16));
                    for (String kern : Materialen.KERNEN)
                        EcoUtil.geefOfBewaar(p, new ItemStack(Materialen.KERN.get(kern).get(), 2));
                    return 1; }))
                // de materialen van één tier, plus die van tier 0 en de kern van die tier
                .then(literal("tier").then(argument("t", integer(1, 7)).executes(c -> { ServerPlayer p = speler(c);
                    // Tier-0 materials come with every tier, and the core is looked up by position
                    // in KERNEN, so tier t picks entry t minus 1. Example: tier 3 gives
                    // KERNEN.get(2).
                    int t = getInteger(c, "t");
                    for (Materialen.Materiaal m : Materialen.ALLE.values())
                        if (m.tier() == t || m.tier() == 0)
                            MateriaalTas.geef(p, Materialen.stack(m.id(), 1, m.zeldzaam() ? 4 : 16));
                    // Eight bijenwas are added whatever tier is asked for.
                    MateriaalTas.geef(p, Materialen.stack("bijenwas", 1, 8));
                    EcoUtil.geefOfBewaar(p, new ItemStack(Materialen.KERN.get(Materialen.KERNEN.get(t - 1)).get(), 2));
                    return 1; })))
                .then(argument("materiaal", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(materiaalIds(), b))
                        .executes(c -> { MateriaalTas.geef(speler(c), Materialen.stack(getString(c, "materiaal"), 0, 16)); return 1; })
                        .then(argument("kwaliteit", integer(0, 2)).then(argument("n", integer(1, 999)).executes(c -> {
                            MateriaalTas.geef(speler(c), Materialen.stack(getString(c, "materiaal"), getInteger(c, "kwaliteit"), getInteger(c, "n")));
                            return 1; })))));
        k.then(literal("korfwissel").executes(c -> { Imkeren.demoWissel(speler(c)); return 1; }));
        // Compares the spots the registry knows within 96 blocks with the blocks Grondstoffen has
        // really placed, and reports old spots that wait for their chunk only when there are any.
        k.then(literal("plekken").executes(c -> { ServerPlayer p = speler(c);
            List<PlekWereld.Spot> l = Verzamelen.inBuurt(p, 96);
            // de dubbele boekhouding: wat het register denkt en wat er werkelijk in de wereld staat.
            Grondstoffen gs = Grondstoffen.get(c.getSource().getServer());
            zeg(c, l.size() + " plekken in de buurt (96); echte blokken in de wereld: "
                    + gs.geplaatst() + " " + gs.perSoort()
                    + (gs.wezen() > 0 ? ", " + gs.wezen() + " oude plekken wachten op hun chunk" : ""));
            int n = 0;
            for (PlekWereld.Spot s : l) {
                BlockPos pos = Verzamelen.positie(p, s);
                // The post-increment prints only the first 20 spots (n from 0 to 19), though the
                // loop still walks and positions every spot.
                if (n++ < 20) zeg(c, " " + s.id() + " " + pos.toShortString()
                        + (Verzamelen.beschikbaar(p, s) ? "" : " (leeg)")
                        + (Verzamelen.zeldzaam(p, s) ? " *glinster*" : ""));
            }
            return 1; }));
        k.then(literal("tp").then(argument("groep", word())
                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                        AmbachtPlekken.GROEPEN.stream().map(AmbachtPlekken.Groep::id), b))
                .executes(c -> { ServerPlayer p = speler(c);
                    // An unknown group or one without an anchor leaves the player where they are.
                    AmbachtPlekken.Groep g = AmbachtPlekken.groep(getString(c, "groep"));
                    BlockPos a = g == null ? null : g.anker();
                    if (a != null && p.level() instanceof ServerLevel sl) {
                        // de eerste bekende plek van de groep, anders het anker
                        java.util.List<PlekWereld.Spot> l = PlekWereld.get(sl.getServer()).bekend(g);
                        // Teleports to the first known spot of the group, or to the anchor when
                        // none is known yet.
                        BlockPos naar = l == null || l.isEmpty() ? a : Verzamelen.positie(p, l.get(0));
                        // Lands on the block centre one block up and keeps the player's own yaw
                        // and pitch.
                        p.teleportTo(sl, naar.getX() + 0.5, naar.getY() + 1, naar.getZ() + 0.5, Set.of(), p.getYRot(), p.getXRot(), false);
                    }
                    return 1; })));
        k.then(literal("zeldzaam").executes(c -> { ServerPlayer p = speler(c);
            PlekWereld.Spot s = dichtste(p);
            // Nothing happens when no spot lies within 96 blocks; otherwise the change is synced
            // to the player at once.
            if (s != null) { Verzamelen.maakZeldzaam(p, s); Verzamelen.sync(p, true); zeg(c, s.id() + " glinstert nu"); }
            return 1; }));
        k.then(literal("vul").executes(c -> { ServerPlayer p = speler(c);
            // Refills every spot within 128 blocks; hives are also filled, but only those Imkeren
            // counts as the player's own. A single sync follows the loop.
            for (PlekWereld.Spot s : Verzamelen.inBuurt(p, 128)) {
                Verzamelen.maakVol(p, s);
                if (s.groep().soort() == NodeSoort.KORF && Imkeren.eigen(p, s)) Imkeren.vul(p, s);
            }
            Verzamelen.sync(p, true);
            return 1; }));
        k.then(literal("oogst").executes(c -> { ServerPlayer p = speler(c);
            PlekWereld.Spot s = dichtste(p);
            // Harvests the nearest spot with 2 and false as arguments and prints the result, or
            // "geen plek" when nothing is in range.
            zeg(c, s == null ? "geen plek" : s.id() + ": " + Verzamelen.oogst(p, s.id(), 2, false));
            return 1; }));
        k.then(literal("korven").then(argument("wie", EntityArgument.player()).executes(c -> {
                    ServerPlayer p = EntityArgument.getPlayer(c, "wie");
                    List<String> l = Imkeren.lijst(p);
                    zeg(c, p.getGameProfile().name() + " heeft " + l.size() + " korf/korven:");
                    for (String r : l) zeg(c, " " + r);
                    // The hive count is the command's result, so a command block or execute store
                    // can read it.
                    return l.size();
                }))
                .then(literal("weg").then(argument("speler", EntityArgument.player())
                        .executes(c -> { ServerPlayer p = EntityArgument.getPlayer(c, "speler");
                            // Removes all hives of the chosen player and returns how many went.
                            int n = Imkeren.allesWeg(p);
                            zeg(c, n + " korf/korven van " + p.getGameProfile().name() + " weggehaald.");
                            return n; })
                        .then(argument("korf", word())
                                .suggests((c, b) -> { try { return SharedSuggestionProvider.suggest(
                                        Imkeren.ids(EntityArgument.getPlayer(c, "speler")), b); }
                                    catch (Exception e) { return b.buildFuture(); } })
                                .executes(c -> { ServerPlayer p = EntityArgument.getPlayer(c, "speler");
                                    String id = getString(c, "korf");
                                    // A missing hive id reports a failure pointing to the list
                                    // command and returns 0.
                                    if (!Imkeren.eenWeg(p, id)) { c.getSource().sendFailure(net.minecraft.network.chat.Component.literal(
                                            p.getGameProfile().name() + " heeft geen korf " + id
                                            + ". Zie: /guhs vadsrijk ambacht korven " + p.getGameProfile().name())); return 0; }
                                    zeg(c, "Korf " + id + " van " + p.getGameProfile().name() + " weggehaald (" + Imkeren.ids(p).size() + " over).");
                                    return 1; })))));
        // Placed blocks are removed only when the vadsrijk level is loaded, but known spots and
        // NPCs are forgotten in any case, so both are searched again once a player comes near.
        k.then(literal("scan").executes(c -> { var vr = Vadsrijk.level(c.getSource().getServer());
            // haalt de geplaatste blokken weg en vergeet de bekende plekken en werkplaats-guhs
            if (vr != null) Grondstoffen.get(c.getSource().getServer()).allesWeg(vr);
            PlekWereld.get(c.getSource().getServer()).vergeet(); AmbachtNpcs.vergeet();
            zeg(c, "Plekken en werkplaats-guhs worden opnieuw gezocht als je in de buurt komt."); return 1; }));
        k.then(literal("eten").then(argument("id", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(Eten.GERECHTEN.keySet(), b))
                .executes(c -> { Eten.Gerecht g = Eten.GERECHTEN.get(getString(c, "id")); if (g != null) Eten.eet(speler(c), g, 100); return 1; })));
        // Sets the rested time in seconds, from 0 to two hours.
        k.then(literal("uitgerust").then(argument("seconden", integer(0, 7200))
                .executes(c -> { AmbachtData.zetUitgerust(speler(c), getInteger(c, "seconden")); return 1; })));
        k.then(literal("bestel").executes(c -> { AmbachtSchermen.boek(speler(c), "bestel", null); return 1; })
                .then(literal("nieuw").executes(c -> { AmbachtData.tag(speler(c)).remove("bestel");
                    AmbachtSchermen.boek(speler(c), "bestel", null); return 1; }))
                .then(literal("klaar").then(argument("slot", integer(0, 2)).executes(c -> { ServerPlayer p = speler(c);
                    int s = getInteger(c, "slot");
                    // Edits a copy of today's board and stores the whole copy back under "bestel".
                    // The slot from 0 to 2 indexes the progress array, whose entry is set to 999.
                    CompoundTag t = Bestelbord.vandaag(p).copy();
                    int[] v = Bestelbord.getallen(t, "voortgang"); v[s] = 999;
                    t.putIntArray("voortgang", v);
                    AmbachtData.tag(p).put("bestel", t);
                    // bij een brengopdracht komen de gevraagde spullen erbij
                    Bestelbord.Bestelling b = Bestelbord.POOL.get(Bestelbord.ids(p).get(s));
                    // Only fetch orders give the requested goods. An id starting with "eten:" or
                    // "drank:" has its prefix cut off (5 or 6 characters) and is looked up as a
                    // dish or drink, so "eten:x" becomes "x"; anything else becomes a quality 0
                    // material stack.
                    if (b != null && b.soort().equals("breng")) {
                        String w = b.wat();
                        ItemStack st = w.startsWith("eten:") ? new ItemStack(Eten.ITEM.get(w.substring(5)).get(), b.aantal())
                                : w.startsWith("drank:") ? new ItemStack(nl.qualero.guhs.feature.vadsrijk.ambacht.Brouwsels.ITEM.get(w.substring(6)).get(), b.aantal())
                                : Materialen.stack(w, 0, b.aantal());
                        EcoUtil.geefOfBewaar(p, st);
                    }
                    return 1; })))
                .then(literal("week").executes(c -> { ServerPlayer p = speler(c);
                    CompoundTag t = Bestelbord.vandaag(p).copy();
                    // Sets the week counter to 11; the reply tells that one more order remains
                    // before the weekly chest.
                    t.putInt("weekN", 11);
                    AmbachtData.tag(p).put("bestel", t);
                    zeg(c, "Nog 1 bestelling tot de weekkist."); return 1; })));
        k.then(literal("verhaal").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ambachten(), b))
                .then(argument("stap", integer(0, AmbachtNpcs.VERHAAL_LEVELS.length))
                        .executes(c -> { Ambacht a = Ambacht.van(getString(c, "ambacht"));
                            if (a != null) AmbachtData.zetVerhaal(speler(c), a, getInteger(c, "stap"));
                            return 1; }))));
        k.then(literal("npc").then(argument("id", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(AmbachtNpcs.ids(), b))
                .executes(c -> { AmbachtPlekken.Werkplaats w = AmbachtPlekken.werkplaats(getString(c, "id"));
                    if (w != null) AmbachtNpcs.praat(speler(c), null, w); return 1; })));
        k.then(literal("npcs").executes(c -> { for (String id : AmbachtNpcs.ids()) {
                    BlockPos p = AmbachtNpcs.waar(id);
                    // NPCs that have not been placed yet are listed with a hint instead of a
                    // position.
                    zeg(c, " " + id + ": " + (p == null ? "(nog niet geplaatst: kom in de buurt van de hub)" : p.toShortString())); }
                return 1; }));
        k.then(literal("tpnpc").then(argument("id", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(AmbachtNpcs.ids(), b))
                .executes(c -> { ServerPlayer p = speler(c);
                    String id = getString(c, "id");
                    BlockPos pos = AmbachtNpcs.waar(id);
                    var w = AmbachtPlekken.werkplaats(id);
                    // Falls back to the workshop anchor when the NPC has not been placed yet.
                    if (pos == null && w != null) pos = w.anker();
                    if (pos != null && p.level() instanceof ServerLevel sl)
                        p.teleportTo(sl, pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5, Set.of(), 180, 0, false);
                    return 1; })));
        k.then(literal("maatwerk").then(argument("soort", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(Maatwerk.SOORTEN.keySet(), b))
                .then(argument("tier", integer(1, 7)).executes(c -> { ServerPlayer p = speler(c);
                    Maatwerk.Soort s = Maatwerk.SOORTEN.get(getString(c, "soort"));
                    // Makes the piece at the given tier with fixed stats KRITIEK, KRACHT and VADS,
                    // the player's name as an argument, and the BAZEN trait only for jewellery
                    // slots.
                    if (s != null) { boolean m = s.slot().sieraad();
                    EcoUtil.geefOfBewaar(p, Maatwerk.maak(s, getInteger(c, "tier"), List.of(Stat.KRITIEK, Stat.KRACHT, Stat.VADS), 100, p.getGameProfile().name(),
                            m ? Maatwerk.Eigenschap.BAZEN : null, p.getRandom())); }
                    return 1; }))));
        k.then(literal("kist").executes(c -> { EcoUtil.geefOfBewaar(speler(c), new ItemStack(Materialen.AMBACHTSKIST.get())); return 1; }));
        // export voor de website: de ranglijst en de recepten.
        k.then(literal("export").executes(c -> {
            // The web export runs first; the recipe file is then written into the parent folder of
            // the leaderboard path, created if needed.
            WebExport.nu(c.getSource().getServer());
            java.nio.file.Path map = Ranglijst.map(c.getSource().getServer());
            java.nio.file.Path recepten = map.getParent().resolve("ambachten_recepten.json");
            try {
                java.nio.file.Files.createDirectories(map.getParent());
                java.nio.file.Files.writeString(recepten, receptenJson(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (java.io.IOException e) { zeg(c, "Kon recepten niet schrijven: " + e); }
            zeg(c, "Ranglijsten -> " + map.toAbsolutePath() + ", recepten -> " + recepten.toAbsolutePath());
            return 1; }));
        k.then(literal("penningen").executes(c -> { zeg(c, "Knutselpenningen: " + Knutselwinkel.penningen(speler(c))); return 1; })
                .then(argument("n", integer(0, 100_000)).executes(c -> { Knutselwinkel.zet(speler(c), getInteger(c, "n"));
                    AmbachtSchermen.boek(speler(c), "winkel", null); return 1; })));
        k.then(literal("winkel").executes(c -> { AmbachtSchermen.boek(speler(c), "winkel", null); return 1; }));
        k.then(literal("opdracht").executes(c -> { AmbachtSchermen.boek(speler(c), "opdracht", null); return 1; })
                .then(literal("nep").then(argument("recept", word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(Opdrachten.vraagbaar().stream().map(Recepten.Recept::id), b))
                        .executes(c -> { zeg(c, Opdrachten.nep(c.getSource().getServer(), getString(c, "recept")));
                            AmbachtSchermen.boek(speler(c), "opdracht", null); return 1; }))));
        // zet het verhaal van een ambacht af en start het gildeverhaal
        k.then(literal("gilde").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ambachten(), b))
                .executes(c -> { Ambacht a = Ambacht.van(getString(c, "ambacht"));
                    if (a != null) { ServerPlayer p = speler(c);
                        // Story progress is raised to the full length only when it is lower, so
                        // finished stories are not reset.
                        if (AmbachtData.verhaal(p, a) < AmbachtNpcs.VERHAAL_LEVELS.length) AmbachtData.zetVerhaal(p, a, AmbachtNpcs.VERHAAL_LEVELS.length);
                        // Gathering crafts open the guild master's story; other crafts open their
                        // own teacher, whose id ends in the craft id.
                        HoogvadsGilde.verhaal(p, a.verzamel ? "z5_gildemeester" : "z5_leermeester_" + a.id, List.of(a)); }
                    return 1; })));
        k.then(literal("meester").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ambachten(), b))
                .executes(c -> { Ambacht a = Ambacht.van(getString(c, "ambacht"));
                    // The level is set to one below the cap, then the XP for that level is
                    // granted.
                    if (a != null) { ServerPlayer p = speler(c); AmbachtData.zetLevel(p, a, AmbachtXp.CAP - 1);
                        AmbachtData.geefXp(p, a, AmbachtXp.xpVoor(AmbachtXp.CAP - 1), false); }
                    return 1; })));
        k.then(literal("proeven").then(argument("ambacht", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(ambachten(), b))
                .executes(c -> proeven(c, ""))
                .then(argument("wat", word()).suggests((c, b) -> SharedSuggestionProvider.suggest(java.util.List.of("bijna", "klaar", "reset"), b))
                        .executes(c -> proeven(c, getString(c, "wat"))))));
        // Lists only groups with their own level, sorted by level from low to high.
        k.then(literal("niveaus").executes(c -> { AmbachtPlekken.GROEPEN.stream().filter(AmbachtPlekken.Groep::eigenLevel)
                .sorted(java.util.Comparator.comparingInt(AmbachtPlekken.Groep::level))
                .forEach(g -> zeg(c, " " + g.level() + " " + g.ambacht().id + " " + g.id())); return 1; }));
        k.then(literal("reset").executes(c -> { ServerPlayer p = speler(c);
            // Clears the crafting data and also the gathering cache for this player.
            AmbachtData.reset(p); Verzamelen.vergeet(p.getUUID());
            zeg(c, "Ambachten van " + p.getGameProfile().name() + " gewist."); return 1; }));
        event.getDispatcher().register(VadsrijkCommando.wortel(k));
    }

    /** Toont de meesterproeven van een ambacht en zet ze zo nodig op bijna, klaar of nul. */
    private static int proeven(com.mojang.brigadier.context.CommandContext<net.minecraft.commands.CommandSourceStack> c, String wat)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Unknown crafts return 0 without a message. With "reset" each trial goes to 0, with
        // "klaar" to its goal, and with any other non-empty word, such as "bijna", to one below
        // the goal: a goal of 10 becomes 9. An empty word only shows the standings.
        Ambacht a = Ambacht.van(getString(c, "ambacht"));
        if (a == null) return 0;
        ServerPlayer p = speler(c);
        for (Meesterproeven.Proef pr : Meesterproeven.van(a)) {
            if (!wat.isEmpty()) Meesterproeven.zet(p, pr, wat.equals("reset") ? 0 : wat.equals("klaar") ? pr.doel() : pr.doel() - 1);
            zeg(c, " " + pr.id() + " " + Meesterproeven.stand(p, pr) + "/" + pr.doel());
        }
        // The closing line tells whether trials count yet for this player.
        zeg(c, "Proeven van " + a.id + (Meesterproeven.open(p, a) ? " tellen nu"
                : " tellen nog niet (niveau 80 en zone 7 open)"));
        return 1;
    }

    private static List<String> lijstMetAlle() { List<String> l = ambachten(); l.add("alle"); return l; }

    /**
     * Material ids plus every core id and the splinter id, the same set that Materialen.stack is
     * asked for by the give command.
     */
    private static List<String> materiaalIds() {
        List<String> l = new ArrayList<>(Materialen.ALLE.keySet());
        l.addAll(Materialen.KERNEN);
        l.add("kernsplinter");
        return l;
    }

    /** De plek binnen 96 blokken waar je het dichtst bij staat, voor de testcommando's. */
    @Nullable
    static PlekWereld.Spot dichtste(ServerPlayer p) {
        // Compares squared distances, which keeps the same order as real distances. Returns null
        // when no spot is within 96 blocks; on a tie the first spot found stays.
        PlekWereld.Spot beste = null;
        double bd = Double.MAX_VALUE;
        for (PlekWereld.Spot s : Verzamelen.inBuurt(p, 96)) {
            double d = Verzamelen.positie(p, s).distSqr(p.blockPosition());
            if (d < bd) { bd = d; beste = s; }
        }
        return beste;
    }

    /** Alle recepten als JSON, voor naast de ranglijsten op de site. */
    static String receptenJson() {
        // One object per recipe holding its craft, level, tier, output and amount, plus an "in"
        // array where every ingredient lists its options and how many are needed; the result is
        // pretty-printed.
        com.google.gson.JsonArray l = new com.google.gson.JsonArray();
        for (Recepten.Recept r : Recepten.ALLE.values()) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.addProperty("id", r.id());
            o.addProperty("ambacht", r.ambacht().id);
            o.addProperty("level", r.level());
            o.addProperty("tier", r.tier());
            o.addProperty("uit", r.uit());
            o.addProperty("aantal", r.aantal());
            com.google.gson.JsonArray in = new com.google.gson.JsonArray();
            for (Recepten.Ingredient i : r.in()) {
                com.google.gson.JsonObject x = new com.google.gson.JsonObject();
                com.google.gson.JsonArray opties = new com.google.gson.JsonArray();
                // Each option is added to the JSON array as a separate entry.
                i.opties().forEach(opties::add);
                x.add("opties", opties);
                x.addProperty("aantal", i.aantal());
                in.add(x);
            }
            o.add("in", in);
            l.add(o);
        }
        return new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(l);
    }
}
