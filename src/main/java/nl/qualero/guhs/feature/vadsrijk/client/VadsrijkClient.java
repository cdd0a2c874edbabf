/*
 * Starts the client side of the Vadsrijk feature by calling one static setup method per feature
 * module, in a fixed sequence. The only public entry point, init, receives an IEventBus and passes
 * that same instance to each module initialiser that accepts one. Six setup calls take no
 * argument. The class keeps no state and only fans the call out, so whatever the modules register
 * stays with them. The sequence starts with KernClient, groups the zone 8 and zone 9 modules near
 * the end, and finishes with MenuClient and VIntClient.
 */
package nl.qualero.guhs.feature.vadsrijk.client;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.vadsrijk.ambacht.client.AmbachtClient;
import nl.qualero.guhs.feature.vadsrijk.bazen.client.BazenClient;
import nl.qualero.guhs.feature.vadsrijk.beestjes.client.NlBeestjesClient;
import nl.qualero.guhs.feature.vadsrijk.contra.client.ContraClient;
import nl.qualero.guhs.feature.vadsrijk.dialoog.client.DialoogClient;
import nl.qualero.guhs.feature.vadsrijk.dungeon.client.DungeonScherm;
import nl.qualero.guhs.feature.vadsrijk.dungeon.client.DungeonVerlaatKnop;
import nl.qualero.guhs.feature.vadsrijk.economie.client.EconomieClient;
import nl.qualero.guhs.feature.vadsrijk.geluid.client.GeluidClient;
import nl.qualero.guhs.feature.vadsrijk.gilden.client.BondClient;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.client.GrotKerkerClient;
import nl.qualero.guhs.feature.vadsrijk.grotten.client.GrotSfeerClient;
import nl.qualero.guhs.feature.vadsrijk.hud.client.UHudClient;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.client.HuisdierClient;
import nl.qualero.guhs.feature.vadsrijk.imker.client.ImkerClient;
import nl.qualero.guhs.feature.vadsrijk.indeling.client.GrauweNevelClient;
import nl.qualero.guhs.feature.vadsrijk.items.client.ItemsClient;
import nl.qualero.guhs.feature.vadsrijk.karakter.client.KarakterClient;
import nl.qualero.guhs.feature.vadsrijk.kern.client.KernClient;
import nl.qualero.guhs.feature.vadsrijk.klassen.client.KlassenClient;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.client.SpecClient;
import nl.qualero.guhs.feature.vadsrijk.kleding.client.KledingClient;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.client.LuchtschipClient;
import nl.qualero.guhs.feature.vadsrijk.menu.client.MenuClient;
import nl.qualero.guhs.feature.vadsrijk.momenten.client.MomentenClient;
import nl.qualero.guhs.feature.vadsrijk.npc.client.NpcClient;
import nl.qualero.guhs.feature.vadsrijk.opslag.client.OpslagClient;
import nl.qualero.guhs.feature.vadsrijk.party.client.PartyClient;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.client.PpLevenClient;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.client.PiepSfeerClient;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.client.PpWezensClient;
import nl.qualero.guhs.feature.vadsrijk.piepcape.client.PiepcapeClient;
import nl.qualero.guhs.feature.vadsrijk.questlopen.client.QuestLopenClient;
import nl.qualero.guhs.feature.vadsrijk.ritme.client.RitmeClient;
import nl.qualero.guhs.feature.vadsrijk.ruiters.client.RuitersClient;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.client.StadslevenClient;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.client.StadsMuziekSpeler;
import nl.qualero.guhs.feature.vadsrijk.tapijt.client.TapijtClient;
import nl.qualero.guhs.feature.vadsrijk.toetsen.client.ToetsenClient;
import nl.qualero.guhs.feature.vadsrijk.vfx.client.VfxClient;
import nl.qualero.guhs.feature.vadsrijk.vint.client.VIntClient;
import nl.qualero.guhs.feature.vadsrijk.vitrine.client.VitrineClient;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.client.VoltooiingClient;
import nl.qualero.guhs.feature.vadsrijk.vondst.client.VondstClient;
import nl.qualero.guhs.feature.vadsrijk.vondst.client.VondstWezensClient;
import nl.qualero.guhs.feature.vadsrijk.vriendjes.client.VriendjesClient;
import nl.qualero.guhs.feature.vadsrijk.wereld.client.WereldClient;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.client.SfeerClient;
import nl.qualero.guhs.feature.vadsrijk.wezens.client.WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zichtbaar.client.ZichtbaarClient;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.client.Z2BazenClient;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.client.Z2SystemenClient;
import nl.qualero.guhs.feature.vadsrijk.zone2.wereld.client.Z2WereldClient;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.client.Z2WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.client.Z3BazenClient;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.client.Z3SystemenClient;
import nl.qualero.guhs.feature.vadsrijk.zone3.wereld.client.Z3WereldClient;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.client.Z3WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.client.Z4BazenClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.client.BootClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.dieren.client.Z4DierenClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.wereld.client.Z4WereldClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.client.Z4WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.client.Z5DroomClient;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.client.Z5WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.client.Z6RaidClient;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.client.Z6WezensClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.deco.client.VwDecoClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.client.Z7KerkerClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.client.Z7RaidClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren.client.Z7RijdierenClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.client.StadClient;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.client.Z7WezensClient;

/**
 * Client-kant van Vadsrijk: initialiseert alle client-onderdelen, zone 1 tot en met 9.
 */
public final class VadsrijkClient {

    /**
     * The private constructor, together with the final class and its static-only members, keeps
     * the class from being instantiated or subclassed, so init is only reached through the class
     * itself.
     */
    private VadsrijkClient() {}

    /**
     * Makes 95 calls in straight-line order on the caller's thread, with no branching and no error
     * handling. An exception from any module initialiser therefore propagates out of init and
     * skips every call after it. A null modBus is not checked here; it is forwarded as is to each
     * module that takes the bus. Adding a module means adding one line, and where that line goes
     * decides which other setups have already run when it starts.
     */
    public static void init(IEventBus modBus) {
        // KernClient runs before every other module, so every later initialiser starts after it
        // has completed; moving this line changes that.
        KernClient.init(modBus);
        KlassenClient.init(modBus);
        WezensClient.init(modBus);
        BazenClient.init(modBus);
        WereldClient.init(modBus);
        SfeerClient.init(modBus);
        GrauweNevelClient.init(modBus);
        NpcClient.init(modBus);
        // VondstClient and VondstWezensClient take no bus, so they receive nothing from this
        // method beyond being called at this point in the sequence.
        VondstClient.init();
        VondstWezensClient.init();
        EconomieClient.init(modBus);
        Z2WereldClient.init(modBus);
        Z2SystemenClient.init(modBus);
        Z2WezensClient.init(modBus);
        MomentenClient.init(modBus);
        Z2BazenClient.init(modBus);
        Z3BazenClient.init(modBus);
        ImkerClient.init(modBus);
        // UitrustingTips has no import, so under Java's name resolution it lives in this same
        // client package. Like the two Vondst calls, it gets no bus argument.
        UitrustingTips.init();
        HuisdierClient.init(modBus);
        VoltooiingClient.init(modBus);
        // StadsMuziekSpeler is another argument-free setup. It runs after VoltooiingClient and
        // before the zone 3 world and systems modules.
        StadsMuziekSpeler.init();
        Z3WereldClient.init(modBus);
        Z3SystemenClient.init(modBus);
        ItemsClient.init(modBus);
        Z3WezensClient.init(modBus);
        Z4WereldClient.init(modBus);
        Z4DierenClient.init(modBus);
        Z4WezensClient.init(modBus);
        Z4BazenClient.init(modBus);
        Z5WezensClient.init(modBus);
        Z5DroomClient.init(modBus);
        Z6WezensClient.init(modBus);
        Z7WezensClient.init(modBus);
        NlBeestjesClient.init(modBus);
        VriendjesClient.init(modBus);
        DialoogClient.init(modBus);
        GeluidClient.init(modBus);
        VfxClient.init(modBus);
        BootClient.init(modBus);
        TapijtClient.init(modBus);
        Z7RijdierenClient.init(modBus);
        PpWezensClient.init(modBus);
        AmbachtClient.init(modBus);
        OpslagClient.init(modBus);
        UHudClient.init(modBus);
        KledingClient.init(modBus);
        PiepcapeClient.init(modBus);
        LuchtschipClient.init(modBus);
        Z6RaidClient.init(modBus);
        Z7RaidClient.init(modBus);
        KarakterClient.init(modBus);
        ZichtbaarClient.init(modBus);
        RuitersClient.init(modBus);
        StadslevenClient.init(modBus);
        SpecClient.init(modBus);
        ToetsenClient.init(modBus);
        BondClient.init(modBus);
        GrotSfeerClient.init(modBus);
        GrotKerkerClient.init(modBus);
        // Both dungeon classes are started through installeer rather than init and take no bus.
        // They are the last two of the six argument-free calls in this method.
        DungeonScherm.installeer();
        DungeonVerlaatKnop.installeer();
        RitmeClient.init(modBus);
        QuestLopenClient.init(modBus);
        VitrineClient.init(modBus);
        VwDecoClient.init(modBus);
        Z7KerkerClient.init(modBus);
        ContraClient.init(modBus);
        StadClient.init(modBus);
        PiepSfeerClient.init(modBus);
        PpLevenClient.init(modBus);
        PartyClient.init(modBus);
        // The eleven zone 8 modules are named by fully qualified class names instead of imports.
        // The compiled call is the same either way, so switching to imports changes nothing at
        // runtime, provided the simple names don't clash with the ones already imported.
        nl.qualero.guhs.feature.vadsrijk.zone8.wereld.client.Z8WereldClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.client.Z8VerhaalClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.wezens.client.Z8WezensClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.bazen.client.Z8BazenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.kerker.client.Z8KerkerClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.raid.client.Z8RaidClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.client.Z8RijdierenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.spelen.client.Z8SpelenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.wapen.client.Z8WapenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.beweging.client.Z8BewegingClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone8.leven.client.Z8LevenClient.init(modBus);
        // The ten zone 9 modules use the same fully qualified style and all run after every zone 8
        // module has finished its init.
        nl.qualero.guhs.feature.vadsrijk.zone9.wereld.client.Z9WereldClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.client.Z9VerhaalClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.figuren.client.Z9FigurenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.wezens.client.Z9WezensClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.bazen.client.Z9BazenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.client.Z9RijdierenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.decor.client.Z9DecorClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.spelen.client.Z9SpelenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.spullen.client.Z9SpullenClient.init(modBus);
        nl.qualero.guhs.feature.vadsrijk.zone9.leven.client.Z9LevenClient.init(modBus);
        // MenuClient and VIntClient run last, after every zone module above, including zones 8 and
        // 9, has been set up with the same bus.
        MenuClient.init(modBus);
        VIntClient.init(modBus);
    }
}
