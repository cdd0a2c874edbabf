/*
 * Wires up the drawing feature. Items, entity types and one data component are declared in
 * deferred registers under the namespace "guhs", which take effect only once register() attaches
 * them to the mod bus. The same call adds game-bus listeners for login, logout, server stop and
 * clicks, a server-tick hook, an album moment and the dev commands. A login gives the player an
 * album if needed, a logout passes the player's UUID to Tekeningen, and a server stop clears
 * Tekeningen, KerstboomTekeningen and TekenPlek. payloads() and creative() are separate entry
 * points that call into TekenPayloads and the album item.
 */
package nl.qualero.guhs.feature.guhwinter.tekenen;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.guhwinter.Guhwinter;
import nl.qualero.guhs.feature.guhwinter.GuhwinterCommando;
import nl.qualero.guhs.world.TikWacht;

/**
 * 🎄 De tekenfeature: tekeningen, het kerstalbum en de kaartjes aan de kerstboom, met hun items,
 * entiteiten, pakketten en dev-commando's. Zie {@link Guhwinter} voor het feest.
 */
public final class TekenenFeature {

    /**
     * These three registers do nothing until register(modBus) attaches them, so that call must
     * come before the registries are frozen.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "guhs");

    /** Verwijst vanuit een item naar een opgeslagen tekening. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TekeningRef>> TEKENING_REF =
            COMPONENTS.registerComponentType("guhwinter_tekening", b -> b.persistent(TekeningRef.CODEC)
                    .networkSynchronized(TekeningRef.STREAM_CODEC));

    /**
     * stacksTo(1) keeps each drawing in its own stack, so every stack carries its own TEKENING_REF
     * component. The item shares the name "guhwinter_tekening" with the entity type, which is
     * allowed because they live in different registries.
     */
    public static final DeferredItem<TekeningItem> TEKENING =
            ITEMS.registerItem("guhwinter_tekening", TekeningItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

    /** Het kerstalbum. */
    public static final DeferredItem<Kerstalbum.AlbumItem> KERSTALBUM =
            ITEMS.registerItem("guhwinter_kerstalbum", Kerstalbum.AlbumItem::new,
                    () -> new Item.Properties().stacksTo(1).rarity(Rarity.RARE));

    /**
     * Because updateInterval is Integer.MAX_VALUE, the periodic position resend after spawn
     * practically never comes around. The ResourceKey passed to build uses the same id as the
     * register name.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TekeningEntity>> TEKENING_ENTITY =
            ENTITIES.register("guhwinter_tekening", () -> EntityType.Builder.<TekeningEntity>of(TekeningEntity::new, MobCategory.MISC)
                    .noLootTable()
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guhwinter_tekening"))));

    /** Een kaartje aan de kerstboom; wordt niet opgeslagen en is niet te summonen. */
    public static final DeferredHolder<EntityType<?>, EntityType<BoomKaartje>> BOOMKAARTJE =
            ENTITIES.register("guhwinter_boomkaartje", () -> EntityType.Builder.of(BoomKaartje::new, MobCategory.MISC)
                    .noLootTable()
                    .noSave()
                    .noSummon()
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(6)
                    .updateInterval(20)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("guhwinter_boomkaartje"))));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private TekenenFeature() {}

    /**
     * The deferred registers are attached to the mod bus first. Everything after that hooks into
     * NeoForge.EVENT_BUS or into the feature's own helpers.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        COMPONENTS.register(modBus);
        KerstboomTekeningen.init();
        // Bij inloggen krijgt de speler zo nodig een album.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // The instanceof check limits the album handout to ServerPlayer.
            if (e.getEntity() instanceof ServerPlayer sp) Kerstalbum.geefAlsNodig(sp);
        });
        // Only the UUID is passed on, so Tekeningen does not keep a reference to the player object
        // after logout.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) -> Tekeningen.uitgelogd(e.getEntity().getUUID()));
        // Na het stoppen van de server alles vergeten.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clearing on stop keeps a server started later in the same process from inheriting
            // drawings, tree cards or state from the previous one.
            Tekeningen.wis();
            KerstboomTekeningen.weg();
            // TekenPlek.vergeet has an empty body, because TekenPlek looks up the anchor again on
            // every call.
            TekenPlek.vergeet();
        });
        // Kliks voor de kerstboomtekeningen, met hoge prioriteit.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, KerstboomTekeningen::klik);
        // De kerstboomtekeningen bijwerken op de servertick.
        TikWacht.post("TekenenFeature", e -> KerstboomTekeningen.tick(e.getServer()));
        // Het albummoment.
        Guhwinter.opMoment("album:tekenen", Kerstalbum::opAlbumMoment);
        // Dev-commando's onder 'tekenen'.
        GuhwinterCommando.voegToe(ctx -> commandos());
    }

    /** Het album in de creative-tab. */
    public static void creative(Consumer<ItemStack> output) {
        // Only the album goes into the creative tab; the drawing item is left out.
        output.accept(new ItemStack(KERSTALBUM.get()));
    }

    /** Alle pakketten van de feature registreren. */
    public static void payloads(PayloadRegistrar registrar) {
        // Delegates to TekenPayloads.register so all packets of the feature are registered in one
        // place.
        TekenPayloads.register(registrar);
    }

    // ── Commando's ────────────────────────────────────────────────────────

    private static LiteralArgumentBuilder<CommandSourceStack> commandos() {
        // The commands hang under GuhwinterCommando.dev("tekenen"). This builder is created anew
        // each time the lambda passed to voegToe runs.
        LiteralArgumentBuilder<CommandSourceStack> t = GuhwinterCommando.dev("tekenen");

        // Opent de kerstboomtekening voor de speler.
        t.then(Commands.literal("kerstboom").executes(c -> {
            // getPlayerOrException throws a command error when the source is not a player, such as
            // the console. Returning 1 reports one success.
            KerstboomTekeningen.open(c.getSource().getPlayerOrException());
            return 1;
        }));

        // Editor voor een lootje-tekening.
        t.then(Commands.literal("lootje").executes(c -> {
            // The callback runs with the saved drawing and reports its id and version to whoever
            // ran the command. The third argument is passed as null.
            Tekeningen.openEditor(c.getSource().getPlayerOrException(), Doel.LOOTJE, null,
                    tk -> c.getSource().sendSuccess(() -> Component.literal(
                            "Lootje-tekening " + tk.id() + " (v" + tk.versie() + ")"), false));
            return 1;
        }));

        // Geeft een album.
        t.then(Commands.literal("album").executes(c -> {
            Kerstalbum.geef(c.getSource().getPlayerOrException());
            return 1;
        }));

        t.then(Commands.literal("lijst").executes(c -> {
            // The drawing count from the server's TekeningenData is also the command's return
            // value, so 0 means no drawings. The "(dev)" suffix appears when Guhwinter.nepDatum is
            // true for the server.
            TekeningenData d = TekeningenData.get(c.getSource().getServer());
            c.getSource().sendSuccess(() -> Component.literal(d.aantal() + " tekeningen, "
                    + d.kerstboomTekeningen().size() + " in de kerstboom; tijd "
                    + Guhwinter.nu(c.getSource().getServer()).format(Guhwinter.DATUM)
                    + (Guhwinter.nepDatum(c.getSource().getServer()) ? " (dev)" : "")), false);
            // Sends one chat line per drawing, showing doel id, maker, version and UUID.
            for (Tekening tk : d.alle()) {
                c.getSource().sendSuccess(() -> Component.literal(" - " + tk.doel().id() + " "
                        + tk.makerNaam() + " v" + tk.versie() + " " + tk.id()), false);
            }
            return d.aantal();
        }));

        // Geeft jezelf het item van de tekening met dit id.
        t.then(Commands.literal("item").then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
            // An invalid UUID string gives a failure message and a result of 0, instead of an
            // exception escaping the command.
            UUID id;
            try {
                id = UUID.fromString(StringArgumentType.getString(c, "id"));
            } catch (IllegalArgumentException ex) {
                c.getSource().sendFailure(Component.literal("Geen geldige UUID"));
                return 0;
            }
            // Builds the item for the parsed id and gives it to the player running the command.
            Tekeningen.geef(c.getSource().getPlayerOrException(), Tekeningen.maakItem(id));
            return 1;
        })));

        // Maximaal aantal kaartjes aan de boom; de bestaande worden weggehaald.
        t.then(Commands.literal("kaartjes").then(Commands.argument("aantal", IntegerArgumentType.integer(0, 24))
                .executes(c -> {
                    // The argument type limits the value to 0..24, so "kaartjes 30" is rejected
                    // before this runs. The static maximum is set first, and then the current
                    // cards are removed.
                    KerstboomTekeningen.KAARTJES_MAX = IntegerArgumentType.getInteger(c, "aantal");
                    KerstboomTekeningen.weg();
                    return 1;
                })));

        // Returned to the lambda in register(), which hands it to GuhwinterCommando.voegToe.
        return t;
    }
}
