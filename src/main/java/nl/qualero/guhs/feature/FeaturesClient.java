/*
 * Starts up the client side of the feature modules. A single static init call takes the mod event
 * bus and passes that same bus, one call after another, to the static init of each feature class
 * imported here. Two of these classes, TitelsCache and KraamClient, are started without the bus.
 * The class holds no state, and a private constructor stops anyone from creating an instance. The
 * only order of calls is the order in which the lines are written, because nothing here loops,
 * branches or checks a result.
 */
package nl.qualero.guhs.feature;

import net.neoforged.bus.api.IEventBus;

import nl.qualero.guhs.feature.bakkerij.client.BakkerijClient;
import nl.qualero.guhs.feature.ballon.client.BallonClient;
import nl.qualero.guhs.feature.balto.client.BaltoClient;
import nl.qualero.guhs.feature.baltoslee.client.BaltoSleeClient;
import nl.qualero.guhs.feature.band.client.BandClient;
import nl.qualero.guhs.feature.bank.client.BankClient;
import nl.qualero.guhs.feature.barbecuether.client.BarbecuetherClient;
import nl.qualero.guhs.feature.beauty.client.BeautyClient;
import nl.qualero.guhs.feature.beroepen.client.BeroepenClient;
import nl.qualero.guhs.feature.bestaand.client.BestaandClient;
import nl.qualero.guhs.feature.bibliotheek.client.BibliotheekClient;
import nl.qualero.guhs.feature.bio.client.BioClient;
import nl.qualero.guhs.feature.bleekwoud.client.BleekwoudClient;
import nl.qualero.guhs.feature.blub.client.BlubClient;
import nl.qualero.guhs.feature.boerderij.client.BoerderijClient;
import nl.qualero.guhs.feature.bouwhulp.client.BouwhulpClient;
import nl.qualero.guhs.feature.bouwhulp.client.GereedschapClient;
import nl.qualero.guhs.feature.campingmarkt.client.CampingmarktClient;
import nl.qualero.guhs.feature.circuit.client.CircuitClient;
import nl.qualero.guhs.feature.creche.client.CrecheClient;
import nl.qualero.guhs.feature.disco.client.DiscoClient;
import nl.qualero.guhs.feature.doolhof.client.DoolhofClient;
import nl.qualero.guhs.feature.droomsfeer.client.DroomsfeerClient;
import nl.qualero.guhs.feature.droomweer.client.DroomweerClient;
import nl.qualero.guhs.feature.droomwezens.client.DroomwezensClient;
import nl.qualero.guhs.feature.droomwinkel.client.DroomWinkelClient;
import nl.qualero.guhs.feature.effecttips.client.EffectTips;
import nl.qualero.guhs.feature.eilanden.client.EilandenClient;
import nl.qualero.guhs.feature.einde2.client.Einde2Client;
import nl.qualero.guhs.feature.elftocht.client.ElftochtClient;
import nl.qualero.guhs.feature.emotes.client.EmotesClient;
import nl.qualero.guhs.feature.erfenis.client.ErfenisClient;
import nl.qualero.guhs.feature.erfenis.ftb.client.ErfenisFtbClient;
import nl.qualero.guhs.feature.erfenis.kaart.client.KaartClient;
import nl.qualero.guhs.feature.erfenis.koppeling.client.KoppelingClient;
import nl.qualero.guhs.feature.erfenis.sherlock.client.SherlockClient;
import nl.qualero.guhs.feature.evenementen.client.EvenementenClient;
import nl.qualero.guhs.feature.favorietjes.client.FavorietjesClient;
import nl.qualero.guhs.feature.fossiel.client.FossielClient;
import nl.qualero.guhs.feature.fossielmijn.client.FossielmijnClient;
import nl.qualero.guhs.feature.gatenkaas.client.GatenkaasClient;
import nl.qualero.guhs.feature.gids.client.GidsClient;
import nl.qualero.guhs.feature.golf.client.GolfClient;
import nl.qualero.guhs.feature.grotspellen.client.GrotSpellenClient;
import nl.qualero.guhs.feature.guheinde.client.GuheindeClient;
import nl.qualero.guhs.feature.guhkamer.client.GuhkamerClient;
import nl.qualero.guhs.feature.guhoven.client.GuhovenClient;
import nl.qualero.guhs.feature.guhpad.client.GuhpadClient;
import nl.qualero.guhs.feature.guhpixel.client.GuhpixelClient;
import nl.qualero.guhs.feature.guhpolder.client.GuhpolderClient;
import nl.qualero.guhs.feature.guhrio.client.GuhrioClient;
import nl.qualero.guhs.feature.guhriobeloning.client.GuhrioBeloningClient;
import nl.qualero.guhs.feature.guhriow1.client.GuhrioW1Client;
import nl.qualero.guhs.feature.guhriow2.client.GuhrioW2Client;
import nl.qualero.guhs.feature.guhriow3.client.GuhrioW3Client;
import nl.qualero.guhs.feature.guhvillagers.client.GuhVillagersClient;
import nl.qualero.guhs.feature.guhwaii.client.GuhwaiiClient;
import nl.qualero.guhs.feature.guhwaiispellen.client.GuhwaiiSpellenClient;
import nl.qualero.guhs.feature.guhwinter.client.GuhwinterClient;
import nl.qualero.guhs.feature.hamsterbuis.client.HamsterbuisClient;
import nl.qualero.guhs.feature.hemel.client.HemelClient;
import nl.qualero.guhs.feature.huisje.client.HuisjeClient;
import nl.qualero.guhs.feature.kaasmijn.client.KaasmijnClient;
import nl.qualero.guhs.feature.kaasmoeras.client.KaasmoerasClient;
import nl.qualero.guhs.feature.kamperen.client.KamperenClient;
import nl.qualero.guhs.feature.kapper.client.KapperClient;
import nl.qualero.guhs.feature.katapult.client.KatapultClient;
import nl.qualero.guhs.feature.kermiskraam.client.KraamClient;
import nl.qualero.guhs.feature.kermisritten.client.KermisrittenClient;
import nl.qualero.guhs.feature.kermisritten2.client.Ritten2Client;
import nl.qualero.guhs.feature.kleding.client.KledingClient;
import nl.qualero.guhs.feature.klusjes.client.KlusjesClient;
import nl.qualero.guhs.feature.knabbelspelen.client.KnabbelspelenClient;
import nl.qualero.guhs.feature.knabbelvelden.client.KnabbelveldenClient;
import nl.qualero.guhs.feature.knuffelbad.client.KnuffelbadClient;
import nl.qualero.guhs.feature.knuffeldal.client.KnuffeldalClient;
import nl.qualero.guhs.feature.knus.client.KnusClient;
import nl.qualero.guhs.feature.landdiertjes.client.LanddiertjesClient;
import nl.qualero.guhs.feature.maagwand.client.MaagwandClient;
import nl.qualero.guhs.feature.meppen.client.MeppenClient;
import nl.qualero.guhs.feature.mewtwo.client.MewtwoClient;
import nl.qualero.guhs.feature.mijnhuisje.client.MijnhuisjeClient;
import nl.qualero.guhs.feature.mijnhulp.client.MijnhulpClient;
import nl.qualero.guhs.feature.mijnspellen.client.MijnspellenClient;
import nl.qualero.guhs.feature.molentje.client.MolentjeClient;
import nl.qualero.guhs.feature.onderwater.client.OnderwaterClient;
import nl.qualero.guhs.feature.onderwol.wezens.client.OnderWolWezensClient;
import nl.qualero.guhs.feature.oudescenes.client.OudeScenesClient;
import nl.qualero.guhs.feature.paleizen.client.PaleizenClient;
import nl.qualero.guhs.feature.park.client.ParkClient;
import nl.qualero.guhs.feature.piep.client.PiepClient;
import nl.qualero.guhs.feature.race.client.RaceClient;
import nl.qualero.guhs.feature.ring.client.RingClient;
import nl.qualero.guhs.feature.ringh1.client.RingH1Client;
import nl.qualero.guhs.feature.ringh2.client.RingH2Client;
import nl.qualero.guhs.feature.ringh3.client.RingH3Client;
import nl.qualero.guhs.feature.ringh4.client.RingH4Client;
import nl.qualero.guhs.feature.ringh5.client.RingH5Client;
import nl.qualero.guhs.feature.ringh6.client.RingH6Client;
import nl.qualero.guhs.feature.ringknipoog.client.RingKnipoogClient;
import nl.qualero.guhs.feature.ringsausuman.client.RingSausumanClient;
import nl.qualero.guhs.feature.ringvlucht.client.RingVluchtClient;
import nl.qualero.guhs.feature.safari.camera.client.CameraClient;
import nl.qualero.guhs.feature.safari.client.SafariClient;
import nl.qualero.guhs.feature.safari.lobby.client.LobbyClient;
import nl.qualero.guhs.feature.safari.momenten.client.SfeerClient;
import nl.qualero.guhs.feature.safari.quests.client.SafariQuestsClient;
import nl.qualero.guhs.feature.safari.rit.client.RitClient;
import nl.qualero.guhs.feature.safari.spullen.client.SafariSfeer;
import nl.qualero.guhs.feature.safari.verblijf.client.VerblijfClient;
import nl.qualero.guhs.feature.samen.client.SamenClient;
import nl.qualero.guhs.feature.sausdieren.client.SausdierenClient;
import nl.qualero.guhs.feature.sjoelen.client.SjoelenClient;
import nl.qualero.guhs.feature.slaapzorg.client.SlaapzorgClient;
import nl.qualero.guhs.feature.slijmhuisje.client.SlijmhuisjeClient;
import nl.qualero.guhs.feature.smul.client.SmulClient;
import nl.qualero.guhs.feature.snoesverhaal.client.SnoesHudLaag;
import nl.qualero.guhs.feature.snuffel.client.SnuffelClient;
import nl.qualero.guhs.feature.snuffelsteiger.client.SnuffelsteigerClient;
import nl.qualero.guhs.feature.speelgoed.client.SpeelgoedClient;
import nl.qualero.guhs.feature.spelen.client.SpelenClient;
import nl.qualero.guhs.feature.spiesburcht.client.SpiesburchtClient;
import nl.qualero.guhs.feature.sterrenveld.client.SterrenveldClient;
import nl.qualero.guhs.feature.sterrenwacht.client.SterrenwachtClient;
import nl.qualero.guhs.feature.techbezorg.client.TechbezorgClient;
import nl.qualero.guhs.feature.techbron.client.TechbronClient;
import nl.qualero.guhs.feature.techbuis.client.TechbuisClient;
import nl.qualero.guhs.feature.techklus.client.TechklusClient;
import nl.qualero.guhs.feature.techmachine.client.TechmachineClient;
import nl.qualero.guhs.feature.techquest.client.TechquestClient;
import nl.qualero.guhs.feature.techsaus.client.TechsausClient;
import nl.qualero.guhs.feature.theehuis.client.TheehuisClient;
import nl.qualero.guhs.feature.timmerguh.client.TimmerguhClient;
import nl.qualero.guhs.feature.titels.client.TitelsCache;
import nl.qualero.guhs.feature.torenpeper.client.TorenpeperClient;
import nl.qualero.guhs.feature.toveren.client.ToverenClient;
import nl.qualero.guhs.feature.tuintjes.client.TuintjesClient;
import nl.qualero.guhs.feature.vadskracht.client.VadskrachtClient;
import nl.qualero.guhs.feature.vadsrijk.client.VadsrijkClient;
import nl.qualero.guhs.feature.vadswoud.client.VadswoudClient;
import nl.qualero.guhs.feature.verhaal.client.VerhaalClient;
import nl.qualero.guhs.feature.vissen.client.VissenClient;
import nl.qualero.guhs.feature.vksurvival.client.VkClient;
import nl.qualero.guhs.feature.vliegdroom.client.VliegdroomClient;
import nl.qualero.guhs.feature.vogels.client.VogelsClient;
import nl.qualero.guhs.feature.waterdiertjes.client.WaterdiertjesClient;
import nl.qualero.guhs.feature.weer.client.WeerClient;
import nl.qualero.guhs.feature.weerder.client.WeerderClient;
import nl.qualero.guhs.feature.wereld.client.WereldClient;
import nl.qualero.guhs.feature.wereldleven.client.WereldlevenClient;
import nl.qualero.guhs.feature.zingendeweide.client.WeideClient;

/** FeaturesClient — initialiseert de clientside feature-modules. Voeg bij een
 *  nieuwe client-feature hier één regel toe. */
public final class FeaturesClient {

    /**
     * Each call gets the exact bus object it was given, and nothing is stored or returned. There
     * is no try/catch, so if one module's init throws, the exception leaves this method at once
     * and every module listed below it is not started. A new line therefore runs after everything
     * above it. For example, a line added after GuhwinterClient runs last, and it only runs if all
     * earlier calls return normally.
     */
    public static void init(IEventBus modBus) {
        // The calls run in the order written. The blank lines further down only group the calls
        // visually and have no effect at run time.
        BeautyClient.init(modBus);
        RaceClient.init(modBus);
        MeppenClient.init(modBus);
        DiscoClient.init(modBus);
        GolfClient.init(modBus);
        SmulClient.init(modBus);
        VissenClient.init(modBus);
        EilandenClient.init(modBus);
        KaasmijnClient.init(modBus);
        BibliotheekClient.init(modBus);
        EvenementenClient.init(modBus);
        EmotesClient.init(modBus);
        OnderwaterClient.init(modBus);
        GuheindeClient.init(modBus);
        Einde2Client.init(modBus);
        GatenkaasClient.init(modBus);
        KaasmoerasClient.init(modBus);
        VadswoudClient.init(modBus);
        BarbecuetherClient.init(modBus);
        SpiesburchtClient.init(modBus);
        KnusClient.init(modBus);
        KnuffeldalClient.init(modBus);
        BakkerijClient.init(modBus);
        CrecheClient.init(modBus);
        TheehuisClient.init(modBus);
        KapperClient.init(modBus);
        BoerderijClient.init(modBus);
        TuintjesClient.init(modBus);
        SterrenwachtClient.init(modBus);
        BallonClient.init(modBus);
        KermisrittenClient.init(modBus);
        KamperenClient.init(modBus);
        KnuffelbadClient.init(modBus);
        WereldlevenClient.init(modBus);

        // Everything from here to the end of the method runs only after the first block above has
        // finished.
        PiepClient.init(modBus);
        SpelenClient.init(modBus);
        KledingClient.init(modBus);
        GidsClient.init(modBus);
        // Unlike its neighbours, TitelsCache.init takes no argument, so this method hands it no
        // bus and it must get whatever it needs some other way.
        TitelsCache.init();
        SjoelenClient.init(modBus);
        DoolhofClient.init(modBus);

        // Another visual group starts here. Its calls still run directly after DoolhofClient and
        // before KlusjesClient.
        KatapultClient.init(modBus);
        KnabbelspelenClient.init(modBus);
        GuhpolderClient.init(modBus);
        ElftochtClient.init(modBus);
        CircuitClient.init(modBus);
        BeroepenClient.init(modBus);
        BandClient.init(modBus);
        HuisjeClient.init(modBus);

        KlusjesClient.init(modBus);
        SpeelgoedClient.init(modBus);
        GuhkamerClient.init(modBus);
        SamenClient.init(modBus);
        FavorietjesClient.init(modBus);
        VerhaalClient.init(modBus);
        TimmerguhClient.init(modBus);
        BaltoClient.init(modBus);
        BaltoSleeClient.init(modBus);
        MewtwoClient.init(modBus);
        HemelClient.init(modBus);
        GuhwaiiClient.init(modBus);
        GuhwaiiSpellenClient.init(modBus);
        VogelsClient.init(modBus);
        WaterdiertjesClient.init(modBus);
        LanddiertjesClient.init(modBus);
        WeerderClient.init(modBus);
        GuhovenClient.init(modBus);
        BleekwoudClient.init(modBus);
        BioClient.init(modBus);
        ParkClient.init(modBus);
        GuhpixelClient.init(modBus);
        VadskrachtClient.init(modBus);
        VkClient.init(modBus);
        WereldClient.init(modBus);
        BankClient.init(modBus);
        TechbronClient.init(modBus);
        TechbuisClient.init(modBus);
        TechmachineClient.init(modBus);
        TechsausClient.init(modBus);
        TechbezorgClient.init(modBus);
        TechklusClient.init(modBus);
        TechquestClient.init(modBus);
        PaleizenClient.init(modBus);
        BestaandClient.init(modBus);
        FossielmijnClient.init(modBus);
        SausdierenClient.init(modBus);
        CampingmarktClient.init(modBus);
        TorenpeperClient.init(modBus);
        // The Ring module is started before its numbered sub-modules H1 to H6 and the Sausuman
        // module. RingKnipoog and RingVlucht come later in the list, separated from this run by
        // Guhrio and other calls.
        RingClient.init(modBus);
        RingH1Client.init(modBus);
        RingH2Client.init(modBus);
        RingH3Client.init(modBus);
        RingH4Client.init(modBus);
        RingH5Client.init(modBus);
        RingH6Client.init(modBus);
        RingSausumanClient.init(modBus);
        // Guhrio is started first, then its world modules W1 to W3, and then the reward module.
        // All of them get the same bus.
        GuhrioClient.init(modBus);
        GuhrioW1Client.init(modBus);
        GuhrioW2Client.init(modBus);
        GuhrioW3Client.init(modBus);
        GuhrioBeloningClient.init(modBus);
        RingKnipoogClient.init(modBus);
        GuhpadClient.init(modBus);
        OudeScenesClient.init(modBus);
        SnuffelClient.init(modBus);
        SnuffelsteigerClient.init(modBus);
        RingVluchtClient.init(modBus);
        // The Safari base client is started before the classes from its sub-packages: sfeer,
        // camera, lobby, verblijf, rit, momenten and quests.
        SafariClient.init(modBus);
        SafariSfeer.init(modBus);
        CameraClient.init(modBus);
        LobbyClient.init(modBus);
        VerblijfClient.init(modBus);
        RitClient.init(modBus);
        SfeerClient.init(modBus);
        SafariQuestsClient.init(modBus);
        KnabbelveldenClient.init(modBus);
        // BouwhulpClient and GereedschapClient come from the same client package, bouwhulp.client,
        // and each needs its own init line to be started.
        BouwhulpClient.init(modBus);
        GereedschapClient.init(modBus);
        OnderWolWezensClient.init(modBus);
        ToverenClient.init(modBus);
        MijnhulpClient.init(modBus);
        GuhVillagersClient.init(modBus);
        MijnhuisjeClient.init(modBus);
        GrotSpellenClient.init(modBus);
        MijnspellenClient.init(modBus);
        BlubClient.init(modBus);
        WeerClient.init(modBus);
        SlaapzorgClient.init(modBus);
        DroomwezensClient.init(modBus);
        SterrenveldClient.init(modBus);
        MolentjeClient.init(modBus);
        WeideClient.init(modBus);
        DroomsfeerClient.init(modBus);
        // SnoesHudLaag and EffectTips do not follow the usual naming of the other classes but are
        // called in the same way, with the mod bus.
        SnoesHudLaag.init(modBus);
        EffectTips.init(modBus);
        MaagwandClient.init(modBus);
        DroomweerClient.init(modBus);
        FossielClient.init(modBus);
        // Like TitelsCache, KraamClient.init is called with no argument, so the bus does not reach
        // this module through this method.
        KraamClient.init();
        DroomWinkelClient.init(modBus);
        VliegdroomClient.init(modBus);

        // The last group starts here, with Ritten2Client from the separate kermisritten2 package.
        Ritten2Client.init(modBus);
        HamsterbuisClient.init(modBus);
        // Erfenis is started before its sub-packages kaart, koppeling, sherlock and ftb, which
        // follow directly in that order.
        ErfenisClient.init(modBus);
        KaartClient.init(modBus);
        KoppelingClient.init(modBus);
        SherlockClient.init(modBus);
        ErfenisFtbClient.init(modBus);
        VadsrijkClient.init(modBus);
        SlijmhuisjeClient.init(modBus);
        // GuhwinterClient is currently the last call, so it runs only when every module above it
        // has been started without an exception.
        GuhwinterClient.init(modBus);
    }

    /**
     * The private constructor means FeaturesClient cannot be instantiated, so it is used only
     * through its static init method.
     */
    private FeaturesClient() {}
}
