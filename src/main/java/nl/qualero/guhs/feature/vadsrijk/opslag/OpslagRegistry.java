/*
 * Sets up the storage feature. Static deferred registers declare one attachment and two menus.
 * register() attaches those registers to the mod bus, adds item rules for the material bag,
 * initializes the bank, the craft bag and the HUD source, adds a cast-bar source, and hooks
 * game-bus listeners for pickup, server ticks, logout and commands. payloads() is called on its
 * own with a payload registrar and forwards to OpslagPayloads.register.
 */
package nl.qualero.guhs.feature.vadsrijk.opslag;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import nl.qualero.guhs.feature.vadsrijk.economie.EcoSpul;
import nl.qualero.guhs.feature.vadsrijk.kern.veilig.Losknuffelen;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Kristallen;
import nl.qualero.guhs.world.TikWacht;

/** Registraties van de t-opslag: attachments, menu's, payloads en listeners. */
public final class OpslagRegistry {

    /**
     * Both registers use the "guhs" namespace, so entries below become ids such as
     * guhs:vr_t_opslag.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "guhs");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "guhs");

    /**
     * Built as serializable with copyOnDeath, so the data is saved with the player and copied to
     * the new player entity on respawn.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<OpslagData>> DATA =
            ATTACHMENTS.register("vr_t_opslag", () ->
                    AttachmentType.serializable(OpslagData::new).copyOnDeath().build());

    /** Het opslagscherm. */
    public static final DeferredHolder<MenuType<?>, MenuType<OpslagMenu>> OPSLAG_MENU =
            MENUS.register("vr_t_opslag", () -> IMenuTypeExtension.create(OpslagMenu::new));

    /** Het menu van de materiaaltas. */
    public static final DeferredHolder<MenuType<?>, MenuType<MateriaalMenu>> TAS_MENU =
            MENUS.register("vr_t_opslag_tas", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new MateriaalMenu(id, inv, null, null)));

    private OpslagRegistry() {
    }

    public static void register(IEventBus modBus) {
        // Attaching the registers to the mod bus is what binds DATA, OPSLAG_MENU and TAS_MENU;
        // without it those holders never resolve.
        ATTACHMENTS.register(modBus);
        MENUS.register(modBus);
        // items die de materiaaltas bewaart
        Materiaaltas.regel(s -> s.is(EcoSpul.VERBETERSTEENTJE.get()) || s.is(EcoSpul.HERROLKNABBEL.get())
                || s.is(EcoSpul.PLUISDRAAD.get()));
        Materiaaltas.regel(s -> s.getItem() instanceof Kristallen.KristalItem);
        Bank.init();
        AmbachtTas.koppel();
        HudBron.init();
        // het gietkanaal van het losknuffelen in de giet-balk
        Gietbalk.BRONNEN.add(p -> {
            // A negative start from kanaalBegin becomes null; otherwise the channel is built with
            // the start b, 60 and the colour 0xFF9AD5.
            long b = Losknuffelen.kanaalBegin(p.getUUID());
            return b < 0 ? null
                    : new Gietbalk.Kanaal("vadsrijk.opslag.giet.losknuffelen", b, 60, 0xFF9AD5);
        });
        NeoForge.EVENT_BUS.addListener(Materiaaltas::opraap);
        // Each event handed over by TikWacht passes its server to HudBron.tick.
        TikWacht.post("OpslagRegistry:59", e -> HudBron.tick(e.getServer()));
        // On logout, the leaving player's UUID is passed to HudBron.vergeet.
        NeoForge.EVENT_BUS.addListener(
                (PlayerEvent.PlayerLoggedOutEvent e) ->
                        HudBron.vergeet(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener(OpslagCommando::register);
    }

    /** Registreert de t-opslag-payloads. */
    public static void payloads(PayloadRegistrar registrar) {
        OpslagPayloads.register(registrar);
    }
}
