/*
 * Wires the mount extension into the game: each harness look from Uiterlijk becomes its own item,
 * and register() attaches quest rewards, pet-power hooks, extra stats, a logout listener, a server
 * tick and two gamemaster command trees. The harness items are collected in the static
 * initializer, so they already exist when register() hands ITEMS to the mod bus. The tick does its
 * real work once per second for each player inside the Vadsrijk: pet powers, Vahoegje growth and
 * scaling, and every ten seconds catching up on missed look rewards. The rijdier and maatje
 * commands are test and admin shortcuts into Aankleden, Rijdieren, Huisdieren, Maatjes and
 * Vahoegje.
 */
package nl.qualero.guhs.feature.vadsrijk.rijdier;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.feature.vadsrijk.economie.RijdierEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.RijdierSoort;
import nl.qualero.guhs.feature.vadsrijk.economie.Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdier;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.Huisdieren;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.Schade;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Stats;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.GoudenVeren;
import nl.qualero.guhs.world.TikWacht;

/**
 * Bedrading van de rijdier-uitbreiding: tuig-voorwerpen, quest-beloningen,
 * huisdier-krachten, de seconde-tik en de beheerderscommando's
 * {@code rijdier} en {@code maatje}.
 */
public final class RijdierExtraRegistry {

    private RijdierExtraRegistry() {}

    // ── het rijtuig als voorwerp ─────────────────────────────────
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    /**
     * Harness variant id to its registered item. The LinkedHashMap keeps the order in which
     * Uiterlijk.alle() lists the variants.
     */
    public static final Map<String, DeferredItem<TuigItem>> TUIG
            = new LinkedHashMap<>();
    static {
        // Only variants on the TUIG axis get an item, named "vr_rijtuig_" plus the variant id,
        // limited to a stack of one and marked rare. Vacht and patroon variants get no item here.
        for (Uiterlijk.Variant v : Uiterlijk.alle())
            if (v.as() == Uiterlijk.As.TUIG)
                TUIG.put(v.id(), ITEMS.registerItem("vr_rijtuig_" + v.id(),
                        p -> new TuigItem(p, v.id()),
                        () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    }

    /** Een rijtuig als voorwerp: rechter-klik voegt het tuig toe aan de garderobe. */
    public static class TuigItem extends Item {
        /**
         * The variant id this item unlocks, not the wardrobe key; sleutel() maps it to the key.
         */
        public final String tuig;

        public TuigItem(Properties p, String tuig) {
            super(p);
            this.tuig = tuig;
        }

        /**
         * Right-click only acts on the server player. The client side falls through and also
         * reports SUCCESS.
         */
        @Override
        public InteractionResult use(Level level, Player hero, InteractionHand hand) {
            if (hero instanceof ServerPlayer sp) {
                String sleutel = sleutel();
                // Aankleden.geef returns true only when the look is new (the geef command reads it
                // the same way). Then one item is used up, except in creative mode. If the player
                // already owns it, the item stays and an overlay message is shown.
                if (Aankleden.geef(sp, sleutel)) {
                    if (!sp.isCreative()) sp.getItemInHand(hand).shrink(1);
                } else {
                    sp.sendOverlayMessage(Component.translatable("vadsrijk.economie.rijdier.al")
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
            // Returned in every case, including when the look was already owned and nothing was
            // used up.
            return InteractionResult.SUCCESS;
        }

        /**
         * Finds the wardrobe key of the TUIG variant whose id matches this item. If no such
         * variant is found, it builds "tuig:" plus the id, so an item with id "x" gives the key
         * "tuig:x".
         */
        private String sleutel() {
            for (Uiterlijk.Variant v : Uiterlijk.alle())
                if (v.as() == Uiterlijk.As.TUIG && v.id().equals(tuig)) return v.sleutel();
            return "tuig:" + tuig; // terugval als de variant niet (meer) bestaat
        }

        /**
         * Ignores the stack and the tooltip flags: every harness item shows the same single gray
         * explanation line.
         */
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display, Consumer<Component> lijn, TooltipFlag flag) {
            lijn.accept(Component.translatable("vadsrijk.rijdier.tuig_item.uitleg")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /** Registreer items, haken, tik en commando's. */
    public static void register(IEventBus modBus) {
        // quest-beloningen
        NpcApi.QUEST_KLAAR.add((hero, quest) -> {
            // Only these two quest ids pay out, the first with the lampion plume colour and the
            // second with the duinhupper mount. Any other finished quest is ignored here.
            if (quest.equals("z4_s14_lampionnen"))
                Rijdieren.geefKleur(hero, RijdierSoort.PluimKleur.LAMPION);
            else if (quest.equals("z4_s15_strandavond"))
                Rijdieren.geef(hero, RijdierSoort.DUINHUPPER);
        });

        // Registers the harness items collected by the static initializer with the mod bus.
        ITEMS.register(modBus);
        // Adds the pet powers' stat contributions to the player's extra stats.
        Spelers.EXTRA_STATS.add(Maatjes::stats);

        // huisdier-krachten haken in op schade en verslagen vijanden
        Schade.NA_KLAP.add(Maatjes::klap);
        // Maatjes.klap runs after a hit goes through Schade, and Maatjes.verslagen runs when an
        // enemy is defeated.
        Haken.VERSLAGEN.add(Maatjes::verslagen);

        // Runs tick on each server tick. tick itself thins this down to once per second.
        TikWacht.post("RijdierExtraRegistry:130", e -> tick(e.getServer()));
        VahoegjeGroei.register();
        PluimTraining.register();

        // On logout, only server-side players are passed to Maatjes.uitgelogd.
        NeoForge.EVENT_BUS.addListener((
                PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) Maatjes.uitgelogd(sp);
        });
        // The command trees are built fresh each time the server fires RegisterCommandsEvent.
        NeoForge.EVENT_BUS.addListener(RijdierExtraRegistry::commando);
    }

    // ── tik: eens per seconde voor elke speler in het Vadsrijk ──
    static void tick(MinecraftServer server) {
        // Server tick counter, which drives both the one-second and the ten-second rhythm below.
        int tick = server.getTickCount();
        // At twenty ticks a second this passes on ticks 7, 27, 47 and so on. The ten-second check
        // further down needs tick % 200 == 7, which holds on every tenth of those, so tick 207
        // runs both while tick 227 runs only the per-second work.
        if (tick % 20 != 7) return; // eens per seconde
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            // Players outside the Vadsrijk get no pet powers, no Vahoegje growth and no reward
            // catch-up at all.
            if (!Vadsrijk.in(sp)) continue;
            Maatjes.tick(sp);
            VahoegjeGroei.tick(sp, sp.level().getGameTime());
            // het meelopende Vahoegje-huisdier krijgt de grootte van zijn stadium
            HuisdierEntity uit = Huisdieren.uit(sp);
            if (uit != null) uit.zetGrootte("vahoegje".equals(uit.soortId())
                    ? Vahoegje.schaal(Vahoegje.stadium(sp)) : 1.0F);
            // elke tien seconden: gemiste uiterlijk-beloningen inhalen
            if (tick % 200 == 7) Aankleden.inhalen(sp);
        }
    }

    /**
     * Throws CommandSyntaxException when the source is not a player, for example the server
     * console, and Brigadier reports that as a failed command.
     */
    private static ServerPlayer speler(
            CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    /**
     * Sends the text as plain feedback. The false means it is not broadcast to other operators.
     */
    private static void zeg(CommandContext<CommandSourceStack> c, String t) {
        c.getSource().sendSuccess(() -> Component.literal(t), false);
    }

    private static void commando(RegisterCommandsEvent event) {
        // Requires gamemaster permission, level 2, so ordinary players never see this tree.
        LiteralArgumentBuilder<CommandSourceStack> rijdier =
                Commands.literal("rijdier").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));

        // garderobe — alles ontgrendelen, wissen of inhalen
        rijdier.then(Commands.literal("garderobe")
                .then(Commands.literal("alles").executes(c -> { // ontgrendel alle uiterlijken
                    // Unlocks every look and confirms it.
                    Aankleden.alles(speler(c));
                    zeg(c, "alle vachten, patronen en tuig zijn van jou");
                    return 1;
                }))
                .then(Commands.literal("reset").executes(c -> {
                    // Clears the wardrobe and, as the message says, removes every worn look.
                    Aankleden.reset(speler(c));
                    zeg(c, "garderobe gewist (en alles uitgetrokken)");
                    return 1;
                }))
                .then(Commands.literal("inhalen").executes(c -> {
                    // Runs the same catch-up the tick does every ten seconds, and reports how many
                    // new things it found. The command returns 1 even when that count is 0.
                    int n = Aankleden.inhalen(speler(c));
                    zeg(c, n + " nieuwe dingen uit prestaties/bazen/geheimen");
                    return 1;
                }))
        );

        // geef <sleutel> — geef één uiterlijk
        rijdier.then(Commands.literal("geef")
                .then(Commands.argument("sleutel", StringArgumentType.greedyString())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Uiterlijk.alle().stream().map(Uiterlijk.Variant::sleutel), b))
                        .executes(c -> {
                            // A greedy string takes the whole rest of the line as the key. The
                            // command returns 0 when the key is unknown or already owned, because
                            // geef then reports false.
                            boolean nieuw = Aankleden.geef(speler(c), StringArgumentType.getString(c, "sleutel"));
                            zeg(c, nieuw ? "gegeven" : "onbekend of al van jou");
                            // The command result follows whether anything new was given.
                            return nieuw ? 1 : 0;
                        })));

        // look <soort> <vacht|patroon|tuig> <id|geen> — geeft rijdier en variant en trekt die aan;
        // 'geen' trekt uit
        rijdier.then(Commands.literal("look")
                .then(Commands.argument("soort", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(RijdierSoort.values()).map(RijdierSoort::id), b))
                        .then(Commands.argument("as", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        new String[] { "vacht", "patroon", "tuig" }, b))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .suggests((c, b) -> {
                                            // Suggests only variant ids on the chosen axis. If the
                                            // typed species is known, the list is narrowed to
                                            // variants for that species; if not, all species
                                            // count. distinct() drops ids shared by several
                                            // species.
                                            RijdierSoort s = RijdierSoort.van(
                                                    StringArgumentType.getString(c, "soort"));
                                            String as = StringArgumentType.getString(c, "as");
                                            return SharedSuggestionProvider.suggest(Uiterlijk.alle().stream()
                                                    .filter(v -> v.as().id().equals(as)
                                                            && (s == null || v.voor(s)))
                                                    .map(Uiterlijk.Variant::id).distinct().toList(), b);
                                        })
                                        .executes(c -> {
                                            ServerPlayer sp = speler(c);
                                            RijdierSoort s = RijdierSoort.van(
                                                    StringArgumentType.getString(c, "soort"));
                                            String as = StringArgumentType.getString(c, "as");
                                            String id = StringArgumentType.getString(c, "id");
                                            // An unknown species fails before anything is handed
                                            // out.
                                            if (s == null) { c.getSource().sendFailure(
                                                    Component.literal("onbekend rijdier")); return 0; }
                                            // The mount itself is given first, so a look can be
                                            // put on even if the player did not own this mount
                                            // yet.
                                            Rijdieren.geef(sp, s);
                                            // valueOf needs the axis word to match an As constant
                                            // once upper-cased, for example "tuig" becomes TUIG.
                                            // The variant is given only when one exists for this
                                            // species, axis and id.
                                            Uiterlijk.Variant v = Uiterlijk.van(s,
                                                    Uiterlijk.As.valueOf(as.toUpperCase(Locale.ROOT)), id);
                                            if (v != null) Aankleden.geef(sp, v, false);
                                            // The literal id "geen" is passed as an empty string,
                                            // which the usage note above describes as taking the
                                            // look off.
                                            boolean ok = Aankleden.kies(sp, s,
                                                    Uiterlijk.As.valueOf(as.toUpperCase(Locale.ROOT)),
                                                    id.equals("geen") ? "" : id);
                                            // On success, reports the species id and what it now
                                            // wears according to Aankleden.uiterlijk; otherwise
                                            // "kan niet".
                                            zeg(c, ok ? s.id() + " draagt nu: "
                                                    + Aankleden.uiterlijk(sp, s) : "kan niet");
                                            return ok ? 1 : 0;
                                        })))));

        // veren <n> — geef n gouden veren
        rijdier.then(Commands.literal("veren")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 500))
                        .executes(c -> { GoudenVeren.geef(speler(c), IntegerArgumentType.getInteger(c, "n")); return 1; })));

        // bronnen — lijst van alle bronnen en of ze gehaald zijn
        rijdier.then(Commands.literal("bronnen").executes(c -> {
            // Lists every reward source with a ✔ or ✘ for this player, as one multi-line chat
            // message.
            ServerPlayer sp = speler(c);
            StringBuilder b = new StringBuilder("Bronnen (✔ = gehaald):");
            // The first part covers only variants whose source reports vanzelf(). For each one it
            // shows the key, the source type and the source key.
            for (Uiterlijk.Variant v : Uiterlijk.alle())
                if (v.bron().vanzelf())
                    b.append("\n ").append(Aankleden.gehaald(sp, v.bron()) ? "✔ " : "✘ ")
                            .append(v.sleutel()).append(" <- ").append(v.bron().soort()).append(" ")
                            .append(v.bron().sleutel());
            // The second part covers mount sources from Aankleden.SOORT_BRON. The source value is
            // appended only when it is above 0.
            for (Map.Entry<RijdierSoort, Uiterlijk.Bron> e : Aankleden.SOORT_BRON.entrySet())
                b.append("\n ").append(Aankleden.gehaald(sp, e.getValue()) ? "✔ " : "✘ ")
                        .append("rijdier ").append(e.getKey().id()).append(" <- ")
                        .append(e.getValue().soort()).append(" ").append(e.getValue().sleutel())
                        .append(e.getValue().waarde() > 0 ? " " + e.getValue().waarde() : "");
            // The built text is copied into a local so the feedback lambda can capture it.
            String uit = b.toString();
            c.getSource().sendSuccess(() -> Component.literal(uit), false);
            return 1;
        }));

        // schrik — doe je rijdier een klein beetje schade
        rijdier.then(Commands.literal("schrik").executes(c -> {
            // Deals 1.0 generic damage to the mount being ridden, so damage-triggered behaviour
            // can be tried out.
            ServerPlayer sp = speler(c);
            Entity voor = sp.getVehicle();
            // Fails when the player is not riding, or when the vehicle is not a RijdierEntity.
            if (!(voor instanceof RijdierEntity rij)) {
                c.getSource().sendFailure(Component.literal("je rijdt niet")); return 0;
            }
            rij.hurtServer(sp.level(), sp.level().damageSources().generic(), 1.0F);
            return 1;
        }));

        // The rijdier tree is registered through VadsrijkCommando.wortel rather than directly as a
        // top-level command.
        event.getDispatcher().register(VadsrijkCommando.wortel(rijdier));

        // maatje — testcommando's voor de huisdier-krachten
        LiteralArgumentBuilder<CommandSourceStack> maatje =
                Commands.literal("maatje").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // Checks that the pet id exists, gives and selects that pet, clears power cooldowns, then
        // reports its power's role and id and its level.
        maatje.then(Commands.literal("test")
                .then(Commands.argument("id", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                Huisdieren.alle().stream().map(Huisdier::id), b))
                        .executes(c -> {
                            ServerPlayer sp = speler(c);
                            String id = StringArgumentType.getString(c, "id");
                            // Unknown ids fail here, before anything is given to the player.
                            if (Huisdieren.van(id) == null) { c.getSource().sendFailure(
                                    Component.literal("onbekend huisdier")); return 0; }
                            Huisdieren.geef(sp, id);
                            Huisdieren.kies(sp, id);
                            Maatjes.wisCooldowns(sp);
                            Maatjes.Kracht k = Maatjes.van(Huisdieren.van(id));
                            zeg(c, id + " loopt mee: " + k.rol() + " / " + k.id()
                                    + " (lv " + Maatjes.level(sp, id) + ")");
                            return 1;
                        })));
        // Sets the active pet's level to a value from 1 to 10. It fails when no pet is out.
        maatje.then(Commands.literal("level")
                .then(Commands.argument("lv", IntegerArgumentType.integer(1, 10))
                        .executes(c -> {
                            ServerPlayer sp = speler(c);
                            Huisdier h = Huisdieren.actief(sp);
                            if (h == null) { c.getSource().sendFailure(
                                    Component.literal("geen huisdier mee")); return 0; }
                            Maatjes.zetLevel(sp, h.id(), IntegerArgumentType.getInteger(c, "lv"));
                            zeg(c, h.id() + " is nu lv " + Maatjes.level(sp, h.id()));
                            return 1;
                        })));
        // Gives the active pet between 1 and 10000 experience through Maatjes.geefXp. It sends no
        // confirmation text and fails when no pet is out.
        maatje.then(Commands.literal("xp")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 10000))
                        .executes(c -> {
                            ServerPlayer sp = speler(c);
                            Huisdier h = Huisdieren.actief(sp);
                            if (h == null) { c.getSource().sendFailure(
                                    Component.literal("geen huisdier mee")); return 0; }
                            Maatjes.geefXp(sp, h.id(), IntegerArgumentType.getInteger(c, "n"));
                            return 1;
                        })));
        // Turns the Maatjes combat state on or off. Only "aan" sends a message, which speaks of 5
        // seconds.
        maatje.then(Commands.literal("gevecht")
                .then(Commands.literal("aan").executes(c -> {
                    Maatjes.zetGevecht(speler(c), true);
                    zeg(c, "je telt 5 s als 'in gevecht'");
                    return 1;
                }))
                .then(Commands.literal("uit").executes(c -> {
                    Maatjes.zetGevecht(speler(c), false);
                    return 1;
                })));
        // Puts the player in a low state in one step: Vads at 30 % of the maximum (a maximum of
        // 200 gives 60), energy 0, marked as in combat, and cooldowns cleared.
        maatje.then(Commands.literal("laag").executes(c -> {
            ServerPlayer sp = speler(c);
            Spelers.data(sp).vads = Spelers.maxVads(sp) * 0.3;
            Spelers.data(sp).energie = 0;
            // Spelers.sync runs right after Vads and energy are changed in the player data.
            Spelers.sync(sp);
            Maatjes.zetGevecht(sp, true);
            Maatjes.wisCooldowns(sp);
            zeg(c, "Vads 30 %, energie 0, in gevecht");
            return 1;
        }));
        // vahoegje <stadium> — zet het groeistadium, of speel het groeimoment / de keizer-stap af
        maatje.then(Commands.literal("vahoegje")
                .then(Commands.argument("stadium", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                new String[] { "klein", "middel", "2", "3", "4", "5", "keizer", "auto",
                                        "moment", "rijdier" }, b))
                        .executes(c -> {
                            // "moment" replays the growth moment of the current stage, and
                            // "rijdier" runs the keizer step. Any other word is turned into a
                            // stage number and set through zetDev.
                            String s = StringArgumentType.getString(c, "stadium");
                            ServerPlayer sp = speler(c);
                            switch (s) {
                                case "moment" -> VahoegjeGroei.moment(sp, Vahoegje.stadium(sp));
                                case "rijdier" -> VahoegjeGroei.keizer(sp);
                                default -> {
                                    // "klein" gives 0, "middel" gives 1, "keizer" gives the top
                                    // stage, and "auto" gives -1.
                                    int st = switch (s) {
                                        case "klein" -> 0;
                                        case "middel" -> 1;
                                        case "keizer" -> Vahoegje.keizerStadium();
                                        case "auto" -> -1;
                                        default -> {
                                            // A number is clamped to the range 0 to
                                            // keizerStadium(). If that returned 5, "9" would give
                                            // 5 and "-3" would give 0. A word that is not a number
                                            // gives -1, the same as "auto".
                                            try { yield Math.max(0,
                                                    Math.min(Vahoegje.keizerStadium(), Integer.parseInt(s))); }
                                            catch (NumberFormatException e) { yield -1; }
                                        }
                                    };
                                    Vahoegje.zetDev(sp, st);
                                }
                            }
                            // Always reports the word typed plus the resulting stage, top stage,
                            // raids and keizer state. This happens even after "moment" or
                            // "rijdier", which do not set a stage.
                            zeg(c, "Vahoegje: " + s + " (stadium nu " + Vahoegje.stadium(sp)
                                    + "/" + Vahoegje.keizerStadium() + ", raids " + Vahoegje.raids(sp)
                                    + ", keizer " + Vahoegje.keizer(sp) + ")");
                            return 1;
                        })));
        // snuffel — toon het dichtstbijzijnde geheim binnen 64 blokken
        maatje.then(Commands.literal("snuffel").executes(c -> {
            ServerPlayer sp = speler(c);
            // Searches within a radius of 64.0. A null result means no secret was found in that
            // range.
            BlockPos dichtstbij = Snuffelen.dichtstbij(sp, 64.0);
            // The distance is the square root of the squared distance from the player to the block
            // centre, cut down to an int. A squared distance of 50 prints as 7 blocks.
            zeg(c, dichtstbij == null ? "geen geheim binnen 64 blokken"
                    : "dichtstbijzijnde geheim: " + dichtstbij.toShortString() + " ("
                    + (int) Math.sqrt(dichtstbij.distToCenterSqr(sp.position())) + " blokken)");
            return 1;
        }));
        // strooi — leg een paar hoopjes goud voor de speler neer
        maatje.then(Commands.literal("strooi").executes(c -> {
            ServerPlayer sp = speler(c);
            // Drops five stacks of two gold nuggets in a row, 3 blocks along +Z and half a block
            // up. The X offsets are (i - 2) * 1.2: -2.4, -1.2, 0, 1.2 and 2.4.
            for (int i = 0; i < 5; i++) {
                ItemEntity hoop = new ItemEntity(sp.level(),
                        sp.getX() + (i - 2) * 1.2, sp.getY() + 0.5, sp.getZ() + 3.0,
                        new ItemStack(Items.GOLD_NUGGET, 2));
                // Ties the drops to this player's UUID as their target.
                hoop.setTarget(sp.getUUID());
                // The drops cannot be picked up for the first 10 ticks.
                hoop.setPickUpDelay(10);
                sp.level().addFreshEntity(hoop);
            }
            zeg(c, "5 hoopjes goud op 3 blokken; een Snuffelaar raapt ze op");
            return 1;
        }));
        // The maatje tree goes through the same VadsrijkCommando.wortel wrapper as rijdier.
        event.getDispatcher().register(VadsrijkCommando.wortel(maatje));
    }
}
