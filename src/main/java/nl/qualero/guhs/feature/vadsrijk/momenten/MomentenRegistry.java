/*
 * Registers the caravan and trader entity types and the rainbow potion item, and hooks both the
 * mod bus and the game event bus for the "moments" feature. The mod bus gets the registers, the
 * trader's attributes and the creative tab entry. The game bus gets a combined tick for Golf and
 * Karavaan, a join filter for stray caravan entities, cleanup on logout and server stop, and
 * command registration. Golf and Karavaan are initialised before their tick hook is added, and the
 * dev commands act on the same static state those classes keep.
 */
package nl.qualero.guhs.feature.vadsrijk.momenten;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.vadsrijk.economie.Drinken;
import nl.qualero.guhs.feature.vadsrijk.economie.Winkels;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.VadsrijkCommando;
import nl.qualero.guhs.feature.vadsrijk.wereld.Littekens;
import nl.qualero.guhs.registry.ModCreativeTabs;
import nl.qualero.guhs.world.TikWacht;

/** Registraties, server-tick en commando's voor de momenten. */
public final class MomentenRegistry {

    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "guhs");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("guhs");

    /**
     * Caravan body is 2.0 wide by 1.9 high; noSave keeps it out of saved chunks, and
     * updateInterval 1 sends its position to clients every update.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KaravaanSlak>> KARAVAAN = ENTITIES.register("vr_mom_karavaan", () ->
            EntityType.Builder.of(KaravaanSlak::new, MobCategory.MISC)
                    .sized(2.0f, 1.9f)
                    .noSave().fireImmune()
                    .clientTrackingRange(10).updateInterval(1)
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_mom_karavaan"))));

    /**
     * The trader is also noSave; its attributes come from GuhEntity.createAttributes in the
     * attribute listener inside register.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HandelGuh>> HANDELAAR = ENTITIES.register("vr_mom_handelaar", () ->
            EntityType.Builder.of(HandelGuh::new, MobCategory.MISC)
                    .sized(0.9f, 0.8f).eyeHeight(0.55f)
                    .clientTrackingRange(10).noSave()
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Guhs.id("vr_mom_handelaar"))));

    /**
     * Item properties start from Drinken.eigenschappen(true), then allow stacks of at most 8 with
     * epic rarity.
     */
    public static final DeferredItem<RegenboogDrankje> REGENBOOGDRANKJE = ITEMS.registerItem("vr_mom_regenboogdrankje",
            RegenboogDrankje::new,
            () -> Drinken.eigenschappen(true).stacksTo(8).rarity(Rarity.EPIC));

    private MomentenRegistry() {}

    /**
     * Must get the mod event bus; the two DeferredRegisters are attached here, so the holders
     * above resolve only after that bus has fired registration.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener((EntityAttributeCreationEvent e) -> e.put(HANDELAAR.get(), GuhEntity.createAttributes().build()));
        modBus.addListener((BuildCreativeModeTabContentsEvent e) -> {
            // Only the Guhs creative tab receives the potion; every other tab is skipped.
            if (e.getTabKey() == ModCreativeTabs.GUHS_TAB.getKey()) e.accept(new ItemStack(REGENBOOGDRANKJE.get()));
        });

        // Both init calls run before the tick hook below is added, and each tick runs Golf.tick
        // before Karavaan.tick on the same server.
        Golf.init();
        Karavaan.init();
        TikWacht.post("MomentenRegistry:78", e -> { Golf.tick(e.getServer()); Karavaan.tick(e.getServer()); });
        // karavaan-entiteiten die niet bij de huidige karavaan horen, worden niet geladen
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            // Runs only on the server and only for entities carrying the "vr_mom_karavaan" tag;
            // untagged entities always join.
            if (!e.getLevel().isClientSide() && e.getEntity().entityTags().contains("vr_mom_karavaan") && !Karavaan.hoortBij(e.getEntity()))
                e.setCanceled(true);
        });
        // Per-player golf data is dropped by UUID on logout.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> Golf.vergeet(e.getEntity().getUUID()));
        // Caravan state is wiped once the server has stopped.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> Karavaan.wis());
        NeoForge.EVENT_BUS.addListener(MomentenRegistry::commandos);
    }

    public static void payloads(PayloadRegistrar registrar) {
        MomentenPayloads.registreer(registrar);
    }

    // ---- ontwikkelcommando's onder /... momenten: golf, karavaan ----

    private static LiteralArgumentBuilder<CommandSourceStack> dev(String naam) {
        // Permission level gamemaster (2) is required for each dev subcommand built here.
        return Commands.<CommandSourceStack>literal(naam)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Builds a "momenten" literal with golf and karavaan branches and registers it under the root
     * node from VadsrijkCommando.wortel.
     */
    private static void commandos(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> momenten = Commands.literal("momenten");

        momenten.then(dev("golf")
                .executes(c -> {
                    // getPlayerOrException fails the command with an error when the source is not
                    // a player.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Outside the Vadsrijk the command returns 0 without playing anything or
                    // sending a message.
                    if (!Vadsrijk.in(p)) return 0;
                    Golf.speel(p);
                    return 1;
                })
                .then(Commands.literal("plan").executes(c -> {
                    // plan and grijs do not check whether the player is in the Vadsrijk.
                    Golf.plan(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("grijs").executes(c -> {
                    Littekens.zetKlaar(c.getSource().getPlayerOrException(), false);
                    return 1;
                })));

        momenten.then(dev("karavaan")
                .then(Commands.literal("info").executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal(Karavaan.info()), false);
                    return 1;
                }))
                .then(Commands.literal("hier").executes(c -> {
                    Karavaan.hier(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.literal(Karavaan.info()), false);
                    return 1;
                }))
                .then(Commands.literal("tp").executes(c -> {
                    // zet de speler 8 blokken opzij van de karavaan, kijkend naar de karavaan
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Returns 0 when no Vadsrijk level is available on this server.
                    ServerLevel sl = Vadsrijk.level(p.level().getServer());
                    if (sl == null) return 0;
                    // The current state is read with the level's random; st.s() is the position
                    // along the route.
                    KaravaanStaat st = Karavaan.staat(sl.getRandom());
                    Vec3 pos = st.route().op(st.s());
                    Vec3 zij = st.route().richting(st.s(), st.richting());
                    // (-zij.z, zij.x) turns the direction vector a quarter turn in the horizontal
                    // plane; for zij = (1,0,0) the offset is (0, 2, 8), so the player lands 2
                    // blocks higher and 8 blocks along +z.
                    Vec3 naar = pos.add(-zij.z * 8, 2, zij.x * 8);
                    // For that example pos.x - naar.x = 0 and pos.z - naar.z = -8, giving
                    // atan2(-0, -8) = ±180°, a yaw facing -z back toward the caravan; pitch 15
                    // tilts the view slightly down.
                    float yaw = (float) Math.toDegrees(Math.atan2(-(pos.x - naar.x), pos.z - naar.z));
                    p.teleport(new TeleportTransition(sl, naar, Vec3.ZERO, yaw, 15, TeleportTransition.DO_NOTHING));
                    return 1;
                }))
                .then(Commands.literal("aanval").executes(c -> {
                    boolean ok = Karavaan.aanvalNu(c.getSource().getPlayerOrException());
                    // The command returns 1 or 0 to match the result of aanvalNu.
                    c.getSource().sendSuccess(() -> Component.literal(ok ? "aanval komt (als je binnen 40 blokken bent)" : "kan nu niet"), false);
                    return ok ? 1 : 0;
                }))
                .then(Commands.literal("winkel").executes(c -> {
                    Winkels.open(c.getSource().getPlayerOrException(), "karavaan");
                    return 1;
                })));

        event.getDispatcher().register(VadsrijkCommando.wortel(momenten));
    }
}
