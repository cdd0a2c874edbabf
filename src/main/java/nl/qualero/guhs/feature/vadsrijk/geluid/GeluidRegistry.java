/*
 * Registers the mod's sound events under the "guhs" namespace and keeps each holder by id, in
 * registration order. On register it wires game hooks that send a play payload to players: a
 * stinger on level-up (debounced per player), on entering an area that is neither excluded nor
 * already marked, and on quest completion; and a fanfare to every helper when a Vadsrijk boss is
 * defeated. fase sends a phase cue to players within 64 blocks. Stingers, fanfares and phase cues
 * are also logged per player, capped at 64 entries, and both per-player maps are cleared on
 * logout. Game-master commands list every playable name as clickable chat buttons and send a
 * chosen kind and name to the issuing player.
 */
package nl.qualero.guhs.feature.vadsrijk.geluid;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.Haken;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcApi;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.Voltooiing;

/**
 * Registratie van de Vadsrijk-geluiden ({@link #ALLE}, benamingen uit {@link GeluidPlan}), de haken
 * die stingers, fanfares en fasecues als {@link GeluidPayloads} naar spelers sturen, en de
 * dev-commando's onder {@code /guhs vadsrijk geluid}.
 */
public final class GeluidRegistry {
    /**
     * The holders only resolve once this register is attached to the mod bus, which happens in
     * register.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "guhs");

    /** Alle vad-geluiden in vaste volgorde. */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> ALLE = new LinkedHashMap<>();

    /** Gebieden waarin het betreden geen ontdekkings-stinger geeft. */
    private static final List<String> GEEN_ONTDEKKING =
            List.of("ring", "z2_ring", "z3_ring", "proeftuin");
    /**
     * Game time of the last level-up seen per player, used only to debounce the level-up stinger
     * and dropped on logout.
     */
    private static final Map<UUID, Long> LAATSTE_LEVEL = new HashMap<>();
    /** Wat per speler is gestuurd (hooguit 64 meldingen per speler). */
    static final Map<UUID, List<String>> GESTUURD = new ConcurrentHashMap<>();
    /** De namen die het geroezemoes-dev-commando aanbiedt. */
    static final List<String> GEROEZEMOES_DEV;

    static {
        // Runs at class load, so every id is queued before register attaches SOUNDS to the mod
        // bus. An id must not appear in two lists, because DeferredRegister rejects a name
        // registered twice.
        for (String t : GeluidPlan.GEBIED_THEMAS) geluid(GeluidPlan.gebiedId(t));
        for (String t : GeluidPlan.BAAS_THEMAS) geluid(GeluidPlan.baasId(t));
        for (String t : GeluidPlan.STINGERS) geluid(GeluidPlan.stingerId(t));
        // Each bed gets two sounds, its bed piece and its sfeer piece.
        for (String b : GeluidPlan.BEDDEN) {
            geluid(GeluidPlan.bedId(b));
            geluid(GeluidPlan.sfeerId(b));
        }
        // Each boss theme also gets a phase cue and a fanfare, the two kinds that fase and fanfare
        // send.
        for (String t : GeluidPlan.BAAS_THEMAS) {
            geluid(GeluidPlan.faseId(t));
            geluid(GeluidPlan.fanfareId(t));
        }
        for (String s : StemPlan.SOORTEN) geluid(StemPlan.id(s));
        for (String w : WereldBron.SOORTEN) geluid(WereldBron.id(w));
        for (String b : Geroezemoes.BEDDEN) geluid(Geroezemoes.bedId(b));
        for (String s : Geroezemoes.LOS) geluid(Geroezemoes.losId(s));
        // Losse stukken buiten de vaste thema-lijsten.
        geluid("vr.z7raid.muziek.mo");
        geluid("vr.z7raid.muziek.wachtzaal");
        geluid(GeluidPlan.baasId("brie_vals"));
        geluid(GeluidPlan.baasId("wolf_oma"));
        geluid("vr.z8raid.muziek.achtervolging");
        geluid("vr.z8leven.film.finale");
        geluid("vr.z8leven.juich");
        geluid("vr.z9leven.blad");
        // info and auto come first, then the same three beds and six loose cries as
        // Geroezemoes.BEDDEN and LOS. Sending the name info suppresses the chat confirmation in
        // stuur.
        GEROEZEMOES_DEV = List.of("info", "auto", "rustig", "druk", "markt", "njeg", "lach", "guh", "oeh",
                "piep", "blub");
    }

    /**
     * Only static members, so no instances.
     */
    private GeluidRegistry() {
    }

    /**
     * The supplier runs when the registry fires and creates a variable-range event at Guhs.id(id).
     * ALLE keeps the returned holder under the same id.
     */
    private static void geluid(String id) {
        ALLE.put(id, SOUNDS.register(id, () ->
                SoundEvent.createVariableRangeEvent(Guhs.id(id))));
    }

    /**
     * Each call adds every hook and listener again, so it runs once during mod setup.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
        NpcApiHaak.koppel();
        Z7Klank.register();
        // put stores the new time and returns the previous one, so the gap is measured from the
        // last level-up, not from the last stinger. Example: level-ups at ticks 1000, 1015 and
        // 1030 give one stinger, because each gap is 15, which is not above 20.
        Haken.LEVEL_OP.add((p, wat) -> {
            long nu = p.level().getGameTime();
            Long oud = LAATSTE_LEVEL.put(p.getUUID(), nu);
            // Meerdere level-ups binnen een seconde geven één stinger.
            if (oud == null || nu - oud > 20L) stinger(p, "level_op");
        });
        // Only bosses of type VadsrijkBaas trigger this. Every helper gets the same theme.
        Haken.VERSLAGEN.add(v -> {
            if (v.mob() instanceof VadsrijkBaas b) {
                String thema = themaVan(b);
                v.helpers().forEach(p -> fanfare(p, thema));
            }
        });
        // Added at index 0, so it runs before hooks already in the list. The gemarkeerd check
        // therefore depends on hook order. z6_moederoase gets its own stinger, and the excluded
        // areas get none.
        Haken.GEBIED_BETREDEN.add(0, (p, gebied) -> {
            if (!GEEN_ONTDEKKING.contains(gebied) && !Voltooiing.gemarkeerd(p, gebied)) {
                stinger(p, "z6_moederoase".equals(gebied) ? "moederoase" : "ontdekking");
            }
        });
        // Commands are registered on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(GeluidRegistry::commandos);
        // Clears both per-player maps so they do not grow with past players.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            LAATSTE_LEVEL.remove(e.getEntity().getUUID());
            GESTUURD.remove(e.getEntity().getUUID());
        });
    }

    /** Registreert de speel-payload naar de client. */
    public static void payloads(PayloadRegistrar registrar) {
        // The client side only passes the payload on to the GeluidPayloads.speel consumer.
        registrar.playToClient(GeluidPayloads.Speel.TYPE, GeluidPayloads.Speel.STREAM_CODEC,
                (payload, context) -> GeluidPayloads.speel.accept(payload));
    }

    // --- Meldingen naar de spelers ---

    /** Noteert de stinger en stuurt hem naar de speler. */
    public static void stinger(ServerPlayer p, String soort) {
        // Once 64 entries are logged, further kinds are no longer recorded, but the payload is
        // still sent.
        List<String> l = GESTUURD.computeIfAbsent(p.getUUID(), k -> new CopyOnWriteArrayList<>());
        if (l.size() < 64) l.add(soort);
        PacketDistributor.sendToPlayer(p, new GeluidPayloads.Speel("stinger", soort));
    }

    /** Het muziekthema van een Vadsrijk-baas: uit zijn muziek-id, anders uit zijn entiteitstype. */
    public static String themaVan(VadsrijkBaas b) {
        // A null music id, or one that themaVanId cannot map, falls back to the path of the entity
        // type key. Example: type key guhs:x gives baasThema("x").
        Identifier m = b.muziek();
        String t = m == null ? null : GeluidPlan.themaVanId(m.toString());
        return t != null ? t : GeluidPlan.baasThema(
                BuiltInRegistries.ENTITY_TYPE
                        .getKey(b.getType()).getPath());
    }

    /** De fanfare voor een speler die een baas heeft helpen verslaan. */
    public static void fanfare(ServerPlayer p, String thema) {
        // Logged as fanfare:<theme>, which keeps it apart from bare stinger kinds in the same
        // list.
        noteer(p, "fanfare:" + thema);
        PacketDistributor.sendToPlayer(p, new GeluidPayloads.Speel("fanfare", thema));
    }

    /** De muziekcue wanneer een Vadsrijk-baas van fase wisselt, naar de spelers binnen 64 blokken. */
    public static void fase(VadsrijkBaas b, int fase, int max) {
        // Returns without sending anything when the boss is not in a server level. Example: entity
        // id 42 in phase 2 of 3 sends the name 42:2:3 and logs fase:2/3.
        if (!(b.level() instanceof ServerLevel sl)) return;
        String naam = b.getId() + ":" + fase + ":" + max;
        for (ServerPlayer p : sl.players()) {
            // Compares squared distances, 64*64 = 4096, so no square root is needed.
            if (p.distanceToSqr(b) <= 64 * 64) {
                noteer(p, "fase:" + fase + "/" + max);
                PacketDistributor.sendToPlayer(p, new GeluidPayloads.Speel("fase", naam));
            }
        }
    }

    /** Alleen de registratie in {@link #GESTUURD}, zonder payload. */
    private static void noteer(ServerPlayer p, String wat) {
        // Same 64-entry cap as in stinger. The caller sends its own payload.
        List<String> l = GESTUURD.computeIfAbsent(p.getUUID(), k -> new CopyOnWriteArrayList<>());
        if (l.size() < 64) l.add(wat);
    }

    // --- Dev-commando's ---

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Every dev node requires game-master permission.
        return Commands.literal(naam).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    private static void commandos(RegisterCommandsEvent event) {
        // A bare geluid shows the same list as geluid lijst.
        LiteralArgumentBuilder<CommandSourceStack> g = dev("geluid")
                .executes(c -> lijst(c.getSource()));
        g.then(Commands.literal("lijst").executes(c -> lijst(c.getSource())));
        g.then(Commands.literal("stop").executes(c -> stuur(c.getSource(), "stop", "")));
        g.then(Commands.literal("nu").executes(c -> stuur(c.getSource(), "nu", "")));
        g.then(Commands.literal("info").executes(c -> stuur(c.getSource(), "info", "")));
        g.then(soort("gebied", GeluidPlan.GEBIED_THEMAS));
        g.then(soort("baas", GeluidPlan.BAAS_THEMAS));
        g.then(soort("stinger", GeluidPlan.STINGERS));
        g.then(soort("bed", GeluidPlan.BEDDEN));
        // fase and fanfare take boss themes, just like baas.
        g.then(soort("fase", GeluidPlan.BAAS_THEMAS));
        g.then(soort("fanfare", GeluidPlan.BAAS_THEMAS));
        g.then(soort("stem", StemPlan.SOORTEN));
        g.then(soort("wereld", WereldBron.SOORTEN));
        g.then(Commands.literal("wereldinfo").executes(
                c -> stuur(c.getSource(), "wereldinfo", "")));
        // The city pieces are counted once, when commands are registered.
        g.then(soort("stad", stadDeuntjes()));
        // Adds geroezemoes kracht <0–100> next to the name argument. kracht 40 sends kind
        // geroezemoes with the name kracht:40.
        g.then(soort("geroezemoes", GEROEZEMOES_DEV)
                .then(Commands.literal("kracht")
                        .then(Commands.argument("procent", IntegerArgumentType.integer(0, 100))
                                .executes(c -> stuur(c.getSource(), "geroezemoes",
                                        "kracht:" + IntegerArgumentType.getInteger(c, "procent"))))));
        // wortel places this tree under the root. The click commands in lijst and regel assume the
        // path /guhs vadsrijk geluid.
        event.getDispatcher().register(VadsrijkCommando.wortel(g));
    }

    /** De muziek-deuntjes per stad als {@code <stad>_<nr>}. */
    static List<String> stadDeuntjes() {
        // Numbers start at 1 for each city. A city with three pieces gives stad_1, stad_2 and
        // stad_3, and one with none adds nothing.
        List<String> l = new ArrayList<>();
        for (String stad : StadsMuziek.STEDEN)
            for (int i = 1; i <= StadsMuziek.muziekVan(stad).size(); i++)
                l.add(stad + "_" + i);
        return l;
    }

    /**
     * Suggestions only help, because word() accepts any word. The explicit contains check rejects
     * unknown names with the valid choices and returns 0, meaning failure.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> soort(
            String soort, List<String> namen) {
        return Commands.literal(soort).then(Commands.argument("naam",
                        StringArgumentType.word())
                .suggests((c, s) -> SharedSuggestionProvider.suggest(namen, s))
                .executes(c -> {
                    String n = StringArgumentType
                            .getString(c, "naam");
                    if (!namen.contains(n)) {
                        c.getSource().sendFailure(Component.literal(
                                "Onbekend: " + n + " (kies uit: " + String.join(", ", namen) + ")"));
                        return 0;
                    }
                    return stuur(c.getSource(), soort, n);
                }));
    }

    /**
     * getPlayerOrException throws for sources without a player, such as the console, so nothing is
     * sent then.
     */
    private static int stuur(CommandSourceStack src, String soort, String naam)
            throws CommandSyntaxException {
        // Returns 1 after sending, whether or not a confirmation is shown.
        ServerPlayer p = src.getPlayerOrException();
        PacketDistributor.sendToPlayer(p, new GeluidPayloads.Speel(soort, naam));
        // Info-opvragingen krijgen geen bevestiging in de chat.
        if (!soort.equals("info") && !soort.equals("wereldinfo") && !naam.equals("info"))
            src.sendSuccess(() -> Component.literal("Geluid: " + soort
                    + (naam.isEmpty() ? "" : " " + naam)).withStyle(ChatFormatting.LIGHT_PURPLE), false);
        return 1;
    }

    /**
     * Each line is sent as a separate chat message, in the order built here.
     */
    private static int lijst(CommandSourceStack src) {
        // Per soort een regel met klikbare knoppen die het bijbehorende commando uitvoeren.
        List<Component> regels = new ArrayList<>();
        regels.add(Component.literal("Vadsrijk-geluid (klik om te luisteren):")
                .withStyle(ChatFormatting.GOLD));
        regels.add(regel("gebied", GeluidPlan.GEBIED_THEMAS));
        regels.add(regel("baas", GeluidPlan.BAAS_THEMAS));
        regels.add(regel("stinger", GeluidPlan.STINGERS));
        regels.add(regel("bed", GeluidPlan.BEDDEN));
        regels.add(regel("fase", GeluidPlan.BAAS_THEMAS));
        regels.add(regel("fanfare", GeluidPlan.BAAS_THEMAS));
        regels.add(regel("stem", StemPlan.SOORTEN));
        regels.add(regel("wereld", WereldBron.SOORTEN));
        regels.add(regel("stad", stadDeuntjes()));
        regels.add(regel("geroezemoes", GEROEZEMOES_DEV));
        // The closing line holds the three commands that take no name: stop, nu and info.
        regels.add(Component.literal("[stop] ").withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand("/guhs vadsrijk geluid stop")))
                .append(Component.literal("[nu: gebiedsmuziek zonder stilte] ")
                        .withStyle(s -> s.withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent.RunCommand("/guhs vadsrijk geluid nu"))))
                .append(Component.literal("[info]").withStyle(s -> s.withColor(ChatFormatting.YELLOW)
                        .withClickEvent(new ClickEvent.RunCommand("/guhs vadsrijk geluid info")))));
        regels.forEach(r -> src.sendSuccess(() -> r, false));
        return 1;
    }

    /**
     * Each name becomes a button that runs the matching subcommand. An empty list gives just the
     * gold label.
     */
    private static Component regel(String soort, List<String> namen) {
        MutableComponent r = Component.literal(soort + ": ").withStyle(ChatFormatting.GOLD);
        for (String n : namen) {
            r.append(Component.literal("[" + n + "] ")
                    .withStyle(s -> s.withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent.RunCommand(
                                    "/guhs vadsrijk geluid " + soort + " " + n))));
        }
        return r;
    }

    /** Koppelt de quest-klaar-stinger aan de NPC-haken. */
    private static final class NpcApiHaak {
        /**
         * The QUEST_KLAAR hook ignores the quest itself and always sends the same stinger.
         */
        static void koppel() {
            NpcApi.QUEST_KLAAR.add((p, quest) -> stinger(p, "quest_klaar"));
        }
    }
}
