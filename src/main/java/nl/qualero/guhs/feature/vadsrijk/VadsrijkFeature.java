/*
 * Gathers the vadsrijk subsystems behind two static entry points that the mod's setup code calls.
 * register passes the mod event bus to each subsystem's own static register method in one fixed
 * sequence, then runs ViaRoutes.register(), which takes no bus. payloads passes a NeoForge
 * PayloadRegistrar to the subsystems that define network payloads. Neither method calls the other
 * and they share no state, so the caller must invoke both, each with the object the platform
 * supplies for that stage. A new subsystem goes into register, and into payloads as well if it has
 * payloads.
 */
package nl.qualero.guhs.feature.vadsrijk;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.ambacht.AmbachtRegistry;
import nl.qualero.guhs.feature.vadsrijk.bazen.BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.beestjes.BeestjesRegistry;
import nl.qualero.guhs.feature.vadsrijk.biomen.BiomenRegistry;
import nl.qualero.guhs.feature.vadsrijk.contra.Contrapties;
import nl.qualero.guhs.feature.vadsrijk.dialoog.RijkDialoog;
import nl.qualero.guhs.feature.vadsrijk.dubbel.DubbelRegistry;
import nl.qualero.guhs.feature.vadsrijk.dungeon.DungeonNet;
import nl.qualero.guhs.feature.vadsrijk.dungeon.Dungeons;
import nl.qualero.guhs.feature.vadsrijk.economie.EconomieRegistry;
import nl.qualero.guhs.feature.vadsrijk.ftb.VrFtbRegistry;
import nl.qualero.guhs.feature.vadsrijk.geluid.GeluidRegistry;
import nl.qualero.guhs.feature.vadsrijk.gilden.BondRegistry;
import nl.qualero.guhs.feature.vadsrijk.grootte.GrootteRegistry;
import nl.qualero.guhs.feature.vadsrijk.grotkerker.GrotKerker;
import nl.qualero.guhs.feature.vadsrijk.grotten.Grotten;
import nl.qualero.guhs.feature.vadsrijk.hud.UHudRegistry;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.huizen.HuizenRegistry;
import nl.qualero.guhs.feature.vadsrijk.imker.ImkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.indeling.IndelingRegistry;
import nl.qualero.guhs.feature.vadsrijk.items.ItemsRegistry;
import nl.qualero.guhs.feature.vadsrijk.karakter.KarakterRegistry;
import nl.qualero.guhs.feature.vadsrijk.kern.KernRegistry;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenRegistry;
import nl.qualero.guhs.feature.vadsrijk.klassen.spec.SpecRegistry;
import nl.qualero.guhs.feature.vadsrijk.kleding.KledingRegistry;
import nl.qualero.guhs.feature.vadsrijk.luchtschip.LuchtschipRegistry;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.feature.vadsrijk.momenten.MomentenRegistry;
import nl.qualero.guhs.feature.vadsrijk.niemandsland.NlRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.npc.ViaRoutes;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagRegistry;
import nl.qualero.guhs.feature.vadsrijk.party.PartyRegistry;
import nl.qualero.guhs.feature.vadsrijk.piep.leven.PpRegistry;
import nl.qualero.guhs.feature.vadsrijk.piep.sfeer.PiepSfeer;
import nl.qualero.guhs.feature.vadsrijk.piep.wereld.PpBlokken;
import nl.qualero.guhs.feature.vadsrijk.piep.wezens.PpWezens;
import nl.qualero.guhs.feature.vadsrijk.piepcape.Piepcape;
import nl.qualero.guhs.feature.vadsrijk.puzzels.PuzzelRegistry;
import nl.qualero.guhs.feature.vadsrijk.questlopen.QuestLopenRegistry;
import nl.qualero.guhs.feature.vadsrijk.questrobot.QuestRobotRegistry;
import nl.qualero.guhs.feature.vadsrijk.rijdier.RijdierExtraRegistry;
import nl.qualero.guhs.feature.vadsrijk.ritme.RitmeRegistry;
import nl.qualero.guhs.feature.vadsrijk.ruiters.RuiterRegistry;
import nl.qualero.guhs.feature.vadsrijk.scheiding.Scheiding;
import nl.qualero.guhs.feature.vadsrijk.stadsleven.StadslevenRegistry;
import nl.qualero.guhs.feature.vadsrijk.stadsmuziek.StadsMuziek;
import nl.qualero.guhs.feature.vadsrijk.tapijt.TapijtRegistry;
import nl.qualero.guhs.feature.vadsrijk.tijd.TijdRegistry;
import nl.qualero.guhs.feature.vadsrijk.tmodels.TModels;
import nl.qualero.guhs.feature.vadsrijk.udeco.UDeco;
import nl.qualero.guhs.feature.vadsrijk.vfx.VfxRegistry;
import nl.qualero.guhs.feature.vadsrijk.vint.VInt;
import nl.qualero.guhs.feature.vadsrijk.vitrine.Vitrine;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.VoltooiingRegistry;
import nl.qualero.guhs.feature.vadsrijk.vriendjes.DraakVriendjes;
import nl.qualero.guhs.feature.vadsrijk.web.WebRegistry;
import nl.qualero.guhs.feature.vadsrijk.wereld.WereldRegistry;
import nl.qualero.guhs.feature.vadsrijk.wereld.sfeer.SfeerRegistry;
import nl.qualero.guhs.feature.vadsrijk.wezens.WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zichtbaar.ZichtbaarRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.bazen.Z2BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.npc.Z2NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.systemen.Z2SystemenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone2.wezens.Z2WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.bazen.Z3BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.npc.Z3NpcRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.systemen.Z3SystemenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone3.wezens.Z3WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.bazen.Z4BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.verhaal.Z4VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone4.wezens.Z4WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.droom.Z5DroomRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.verhaal.Z5VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone5.wezens.Z5WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.raid.Z6RaidRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.verhaal.Z6VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone6.wezens.Z6WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.kerker.Z7KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.raid.Z7RaidRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.rijdieren.Z7Rijdieren;
import nl.qualero.guhs.feature.vadsrijk.zone7.stad.Z7Stad;
import nl.qualero.guhs.feature.vadsrijk.zone7.verhaal.Z7VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone7.wezens.Z7WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.bazen.Z8BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.beweging.Z8BewegingRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.kerker.Z8KerkerRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.leven.Z8LevenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.raid.Z8RaidRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.rijdieren.Z8RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.spelen.Z8SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.verhaal.Z8VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wapen.Z8WapenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone8.wezens.Z8WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.Z9Stand;
import nl.qualero.guhs.feature.vadsrijk.zone9.bazen.Z9BazenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.decor.Z9DecorRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.figuren.Z9FigurenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.leven.Z9LevenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.rijdieren.Z9RijdierenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spelen.Z9SpelenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.spullen.Z9SpullenRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.verhaal.Z9VerhaalRegistry;
import nl.qualero.guhs.feature.vadsrijk.zone9.wezens.Z9WezensRegistry;
import nl.qualero.guhs.feature.vadsrijk.zonepoort.ZonePoortRegistry;

/**
 * Holds no state and only forwards calls to the subsystem classes, so everything here is static.
 */
public final class VadsrijkFeature {
    /**
     * Private so the class can't be instantiated; all use goes through the two static methods.
     */
    private VadsrijkFeature() {}

    /**
     * Calls each subsystem's register(modBus) one after another on the calling thread, passing the
     * same bus unchanged and without a null check, so a null bus reaches every subsystem as is. If
     * any call throws, the exception leaves this method, and the calls after it never run, so only
     * the earlier subsystems are hooked up. The sequence follows neither the alphabet nor the zone
     * numbers, so it can't be rebuilt by sorting; moving a line changes which subsystem's register
     * runs before which.
     */
    public static void register(IEventBus modBus) {
        // KernRegistry registers before every other subsystem in this list.
        KernRegistry.register(modBus);
        DubbelRegistry.register(modBus);
        KlassenRegistry.register(modBus);
        WezensRegistry.register(modBus);
        BazenRegistry.register(modBus);
        WereldRegistry.register(modBus);
        SfeerRegistry.register(modBus);
        NpcRegistry.register(modBus);
        // The zone 2 and 3 NPC registries come straight after the shared NpcRegistry, but the zone
        // 4 story registry only follows the Pp ones, so zone lines are not grouped by zone number.
        Z2NpcRegistry.register(modBus);
        Z3NpcRegistry.register(modBus);
        Z5VerhaalRegistry.register(modBus);
        Z6VerhaalRegistry.register(modBus);
        Z7VerhaalRegistry.register(modBus);
        Z8VerhaalRegistry.register(modBus);
        Z9VerhaalRegistry.register(modBus);
        NlRegistry.register(modBus);
        // PpBlokken runs before PpRegistry, while PpWezens and PiepSfeer from the same piep
        // packages only register much further down.
        PpBlokken.register(modBus);
        PpRegistry.register(modBus);
        Z4VerhaalRegistry.register(modBus);
        EconomieRegistry.register(modBus);   // de economie
        Z2SystemenRegistry.register(modBus); // Zone 2 — de systemen
        Z2WezensRegistry.register(modBus);
        MomentenRegistry.register(modBus);
        Z2BazenRegistry.register(modBus);
        Z3BazenRegistry.register(modBus);
        ImkerRegistry.register(modBus);
        BiomenRegistry.register(modBus);
        HuisdierenRegistry.register(modBus);
        RijdierExtraRegistry.register(modBus);
        VoltooiingRegistry.register(modBus);
        StadsMuziek.register(modBus);
        Z3SystemenRegistry.register(modBus);
        Z3WezensRegistry.register(modBus);
        Z4WezensRegistry.register(modBus);
        Z4BazenRegistry.register(modBus);
        Z5WezensRegistry.register(modBus);
        Z5DroomRegistry.register(modBus);
        Z6WezensRegistry.register(modBus);
        Z7WezensRegistry.register(modBus);
        Z8WezensRegistry.register(modBus);
        Z8BazenRegistry.register(modBus);
        Z9FigurenRegistry.register(modBus);
        Z9WezensRegistry.register(modBus);
        Z9BazenRegistry.register(modBus);
        // From here the list moves from the zone creature and boss registries to the general ones,
        // but zone 7, 8 and 9 entries recur further down between them.
        BeestjesRegistry.register(modBus);
        DraakVriendjes.register(modBus);
        IndelingRegistry.register(modBus);
        RijkDialoog.register(modBus);
        GeluidRegistry.register(modBus);
        TModels.register(modBus);
        VfxRegistry.register(modBus);
        BootRegistry.register(modBus);
        TapijtRegistry.register(modBus);
        Z7Rijdieren.register(modBus);
        Z8RijdierenRegistry.register(modBus);
        Z9RijdierenRegistry.register(modBus);
        PpWezens.register(modBus);
        QuestRobotRegistry.register(modBus);
        QuestLopenRegistry.register(modBus);
        WebRegistry.register(modBus);
        AmbachtRegistry.register(modBus);
        ItemsRegistry.register(modBus);
        PuzzelRegistry.register(modBus);
        OpslagRegistry.register(modBus);
        UHudRegistry.register(modBus);
        KledingRegistry.register(modBus);
        Piepcape.register(modBus);
        LuchtschipRegistry.register(modBus);
        KarakterRegistry.register(modBus);
        UDeco.register(modBus);
        Contrapties.register(modBus);
        Z7Stad.register(modBus);
        Z8BewegingRegistry.register(modBus);
        Z8SpelenRegistry.register(modBus);
        Z8WapenRegistry.register(modBus);
        Z8LevenRegistry.register(modBus);
        Z9DecorRegistry.register(modBus);
        Z9SpelenRegistry.register(modBus);
        Z9SpullenRegistry.register(modBus);
        Z9LevenRegistry.register(modBus);
        ZichtbaarRegistry.register(modBus);
        GrootteRegistry.register(modBus);
        RuiterRegistry.register(modBus);
        StadslevenRegistry.register(modBus);
        MenuServer.register(modBus);
        BondRegistry.register(modBus);
        HuizenRegistry.register(modBus);
        Grotten.register(modBus);
        // Dungeons takes the bus here, while the network payloads of its package come from
        // DungeonNet, which appears only in payloads; the dungeon package needs its entry in both
        // lists.
        Dungeons.register(modBus);
        GrotKerker.register(modBus);
        VInt.register(modBus);
        RitmeRegistry.register(modBus);
        TijdRegistry.register(modBus);
        // The raid and dungeon-like zone registries sit together near the end, after Grotten,
        // Dungeons and GrotKerker have registered.
        Z6RaidRegistry.register(modBus);
        Z7RaidRegistry.register(modBus);
        Z7KerkerRegistry.register(modBus);
        Z8RaidRegistry.register(modBus);
        Z8KerkerRegistry.register(modBus);
        PartyRegistry.register(modBus);
        ZonePoortRegistry.register(modBus);
        Vitrine.register(modBus);
        Scheiding.register(modBus);
        VrFtbRegistry.register(modBus);
        PiepSfeer.register(modBus);
        SpecRegistry.register(modBus);
        // Runs last and takes no bus, so every register(modBus) call above has already returned
        // when it runs; moving it earlier would change that.
        ViaRoutes.register();
    }

    /**
     * Passes the one PayloadRegistrar to each listed subsystem, so all of them register through
     * the same registrar with whatever settings the caller gave it. The list is shorter than in
     * register, and every class called here except DungeonNet and Z9Stand is also registered with
     * the bus above. As in register, an exception from one call stops the calls after it.
     */
    public static void payloads(PayloadRegistrar reg) {
        // The core registry again goes first, matching its place at the head of register.
        KernRegistry.payloads(reg);
        KlassenRegistry.payloads(reg);
        WezensRegistry.payloads(reg);
        BazenRegistry.payloads(reg);
        WereldRegistry.payloads(reg);
        SfeerRegistry.payloads(reg);
        NpcRegistry.payloads(reg);
        EconomieRegistry.payloads(reg);
        // Only the systems registry of zone 2 and zone 3 contributes payloads here; their creature
        // and NPC registries appear in register alone.
        Z2SystemenRegistry.payloads(reg);
        MomentenRegistry.payloads(reg);
        Z2BazenRegistry.payloads(reg);
        HuisdierenRegistry.payloads(reg);
        VoltooiingRegistry.payloads(reg);
        Z3SystemenRegistry.payloads(reg);
        GeluidRegistry.payloads(reg);
        VfxRegistry.payloads(reg);
        BootRegistry.payloads(reg);
        TapijtRegistry.payloads(reg);
        AmbachtRegistry.payloads(reg);
        ItemsRegistry.payloads(reg);
        OpslagRegistry.payloads(reg);
        UHudRegistry.payloads(reg);
        KledingRegistry.payloads(reg);
        Piepcape.payloads(reg);
        LuchtschipRegistry.payloads(reg);
        KarakterRegistry.payloads(reg);
        ZichtbaarRegistry.payloads(reg);
        MenuServer.payloads(reg);
        BondRegistry.payloads(reg);
        QuestLopenRegistry.payloads(reg);
        Z6RaidRegistry.payloads(reg);
        // DungeonNet appears only in this list; Dungeons, from the same package, is registered
        // with the bus instead.
        DungeonNet.payloads(reg);
        RitmeRegistry.payloads(reg);
        StadslevenRegistry.payloads(reg);
        PartyRegistry.payloads(reg);
        // Zone 8 and zone 9 supply payloads from nearly every one of their registries, unlike the
        // earlier zones, where only a few do.
        Z8VerhaalRegistry.payloads(reg);
        Z8WezensRegistry.payloads(reg);
        Z8BazenRegistry.payloads(reg);
        Z8KerkerRegistry.payloads(reg);
        Z8RaidRegistry.payloads(reg);
        Z8RijdierenRegistry.payloads(reg);
        Z8SpelenRegistry.payloads(reg);
        Z8WapenRegistry.payloads(reg);
        Z8BewegingRegistry.payloads(reg);
        Z8LevenRegistry.payloads(reg);
        // Z9Stand likewise appears only here, with no register(modBus) counterpart, so from this
        // class it contributes payloads and nothing on the event bus.
        Z9Stand.payloads(reg);
        Z9VerhaalRegistry.payloads(reg);
        Z9FigurenRegistry.payloads(reg);
        Z9WezensRegistry.payloads(reg);
        Z9BazenRegistry.payloads(reg);
        Z9RijdierenRegistry.payloads(reg);
        Z9DecorRegistry.payloads(reg);
        Z9SpelenRegistry.payloads(reg);
        Z9SpullenRegistry.payloads(reg);
        // Last payload call; a new zone registry that has payloads must be added here as well as
        // in register, since neither list is derived from the other.
        Z9LevenRegistry.payloads(reg);
    }
}
