/*
 * Gathers the mod's feature classes behind four static entry points that a caller feeds with
 * platform objects. register hands the mod event bus (or nothing) to each feature's setup hook.
 * payloads hands one network payload registrar to the features that define packets. creative
 * passes one item consumer through the features' creative-tab contributions, and role maps an NPC
 * kind to the role its owning feature supplies. The class keeps no mutable state, and the four
 * lists run strictly top to bottom but differ in who is in them and in what order, so a new
 * feature must be added to each list it takes part in.
 */
package nl.qualero.guhs.feature;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.bakkerij.BakkerijFeature;
import nl.qualero.guhs.feature.ballon.BallonFeature;
import nl.qualero.guhs.feature.balto.BaltoFeature;
import nl.qualero.guhs.feature.baltoslee.BaltoSleeFeature;
import nl.qualero.guhs.feature.band.BandFeature;
import nl.qualero.guhs.feature.bank.BankFeature;
import nl.qualero.guhs.feature.barbecuether.BarbecuetherFeature;
import nl.qualero.guhs.feature.beauty.BeautyFeature;
import nl.qualero.guhs.feature.bedden.BeddenFeature;
import nl.qualero.guhs.feature.beroepen.BeroepenFeature;
import nl.qualero.guhs.feature.bestaand.BestaandFeature;
import nl.qualero.guhs.feature.beverbeek.BeverbeekFeature;
import nl.qualero.guhs.feature.bibliotheek.BibliotheekFeature;
import nl.qualero.guhs.feature.bio.BioFeature;
import nl.qualero.guhs.feature.bleekwoud.BleekwoudFeature;
import nl.qualero.guhs.feature.blub.BlubFeature;
import nl.qualero.guhs.feature.boerderij.BoerderijFeature;
import nl.qualero.guhs.feature.bouwhulp.BouwhulpFeature;
import nl.qualero.guhs.feature.bouwhulp.GereedschapFeature;
import nl.qualero.guhs.feature.bouwhulp.blokken.BouwBlokken;
import nl.qualero.guhs.feature.bouwhulp.helpers.HelpersFeature;
import nl.qualero.guhs.feature.campingmarkt.CampingmarktFeature;
import nl.qualero.guhs.feature.centrale.CentraleFeature;
import nl.qualero.guhs.feature.circuit.CircuitFeature;
import nl.qualero.guhs.feature.creche.CrecheFeature;
import nl.qualero.guhs.feature.dexdromen.DexDromenFeature;
import nl.qualero.guhs.feature.dirigent.DirigentFeature;
import nl.qualero.guhs.feature.disco.DiscoFeature;
import nl.qualero.guhs.feature.doolhof.DoolhofFeature;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.liedjes.BlubKoortje;
import nl.qualero.guhs.feature.droombadje.DroombadjeFeature;
import nl.qualero.guhs.feature.droomblokken.DroomblokkenFeature;
import nl.qualero.guhs.feature.droomplein.DroompleinFeature;
import nl.qualero.guhs.feature.droomsfeer.DroomsfeerFeature;
import nl.qualero.guhs.feature.droomspul.DroomspulFeature;
import nl.qualero.guhs.feature.droomweer.DroomweerFeature;
import nl.qualero.guhs.feature.droomwezens.DroomwezensFeature;
import nl.qualero.guhs.feature.droomwinkel.DroomWinkelFeature;
import nl.qualero.guhs.feature.droomwolkje.DroomwolkjeFeature;
import nl.qualero.guhs.feature.droomzand.DroomzandFeature;
import nl.qualero.guhs.feature.eilanden.EilandenFeature;
import nl.qualero.guhs.feature.einde2.Einde2;
import nl.qualero.guhs.feature.elftocht.ElftochtFeature;
import nl.qualero.guhs.feature.emotes.EmotesFeature;
import nl.qualero.guhs.feature.erfenis.ErfenisFeature;
import nl.qualero.guhs.feature.erfenis.ftb.ErfenisFtbFeature;
import nl.qualero.guhs.feature.erfenis.kaart.KaartFeature;
import nl.qualero.guhs.feature.erfenis.koppeling.KoppelingFeature;
import nl.qualero.guhs.feature.erfenis.sherlock.SherlockFeature;
import nl.qualero.guhs.feature.erfenis.vorm.VormenFeature;
import nl.qualero.guhs.feature.evenementen.EvenementenFeature;
import nl.qualero.guhs.feature.fabriek.FabriekFeature;
import nl.qualero.guhs.feature.favorietjes.FavorietjesFeature;
import nl.qualero.guhs.feature.fossiel.FossielFeature;
import nl.qualero.guhs.feature.fossielmijn.FossielmijnFeature;
import nl.qualero.guhs.feature.frituur.FrituurFeature;
import nl.qualero.guhs.feature.gatenkaas.GatenkaasFeature;
import nl.qualero.guhs.feature.gids.GidsFeature;
import nl.qualero.guhs.feature.golf.GolfFeature;
import nl.qualero.guhs.feature.grotspellen.GrotSpellenFeature;
import nl.qualero.guhs.feature.guheinde.GuheindeFeature;
import nl.qualero.guhs.feature.guhkamer.GuhkamerFeature;
import nl.qualero.guhs.feature.guhoven.GuhovenFeature;
import nl.qualero.guhs.feature.guhpad.GuhpadFeature;
import nl.qualero.guhs.feature.guhpixel.GuhpixelFeature;
import nl.qualero.guhs.feature.guhpolder.GuhpolderFeature;
import nl.qualero.guhs.feature.guhrio.GuhrioFeature;
import nl.qualero.guhs.feature.guhriobeloning.GuhrioBeloningFeature;
import nl.qualero.guhs.feature.guhriow1.GuhrioW1Feature;
import nl.qualero.guhs.feature.guhriow2.GuhrioW2Feature;
import nl.qualero.guhs.feature.guhriow3.GuhrioW3Feature;
import nl.qualero.guhs.feature.guhvillagers.GuhVillagersFeature;
import nl.qualero.guhs.feature.guhwaii.GuhwaiiFeature;
import nl.qualero.guhs.feature.guhwaiispellen.GuhwaiiSpellenFeature;
import nl.qualero.guhs.feature.guhwinter.GuhwinterFeature;
import nl.qualero.guhs.feature.hamsterbuis.HamsterbuisFeature;
import nl.qualero.guhs.feature.hemel.HemelFeature;
import nl.qualero.guhs.feature.herinnering.HerinneringFeature;
import nl.qualero.guhs.feature.huisje.HuisjeFeature;
import nl.qualero.guhs.feature.kaaskas.KaaskasFeature;
import nl.qualero.guhs.feature.kaasmijn.KaasmijnFeature;
import nl.qualero.guhs.feature.kaasmoeras.KaasmoerasFeature;
import nl.qualero.guhs.feature.kamperen.KamperenFeature;
import nl.qualero.guhs.feature.kapper.KapperFeature;
import nl.qualero.guhs.feature.katapult.KatapultFeature;
import nl.qualero.guhs.feature.kermiskraam.KermisKraamFeature;
import nl.qualero.guhs.feature.kermisritten.KermisrittenFeature;
import nl.qualero.guhs.feature.kermisritten2.Ritten2Feature;
import nl.qualero.guhs.feature.kermisuitbouw.KermisUitbouwFeature;
import nl.qualero.guhs.feature.kleding.KledingFeature;
import nl.qualero.guhs.feature.klusjes.KlusjesFeature;
import nl.qualero.guhs.feature.knabbelspelen.KnabbelspelenFeature;
import nl.qualero.guhs.feature.knabbelvelden.KnabbelveldenFeature;
import nl.qualero.guhs.feature.knuffelbad.KnuffelbadFeature;
import nl.qualero.guhs.feature.knuffeldal.KnuffeldalFeature;
import nl.qualero.guhs.feature.knus.Knus;
import nl.qualero.guhs.feature.koepel.KoepelFeature;
import nl.qualero.guhs.feature.landdiertjes.LanddiertjesFeature;
import nl.qualero.guhs.feature.maagwand.MaagwandFeature;
import nl.qualero.guhs.feature.meppen.MeppenFeature;
import nl.qualero.guhs.feature.mewtwo.MewtwoFeature;
import nl.qualero.guhs.feature.mijnhuisje.MijnhuisjeFeature;
import nl.qualero.guhs.feature.mijnhulp.MijnhulpFeature;
import nl.qualero.guhs.feature.mijnspellen.MijnspellenFeature;
import nl.qualero.guhs.feature.molentje.MolentjeFeature;
import nl.qualero.guhs.feature.onderwater.OnderwaterFeature;
import nl.qualero.guhs.feature.onderwol.OnderWolFeature;
import nl.qualero.guhs.feature.onderwol.bouw.OnderWolBouw;
import nl.qualero.guhs.feature.onderwol.bouw.OnderWolStructuren2;
import nl.qualero.guhs.feature.onderwol.stadje.Vadsmijnstadje;
import nl.qualero.guhs.feature.onderwol.structuren3.OnderWolStructuren3;
import nl.qualero.guhs.feature.onderwol.wezens.OnderWolWezens;
import nl.qualero.guhs.feature.oudescenes.OudeScenesFeature;
import nl.qualero.guhs.feature.paleizen.PaleizenFeature;
import nl.qualero.guhs.feature.park.ParkFeature;
import nl.qualero.guhs.feature.piep.PiepFeature;
import nl.qualero.guhs.feature.race.RaceFeature;
import nl.qualero.guhs.feature.raket.RaketFeature;
import nl.qualero.guhs.feature.ring.RingFeature;
import nl.qualero.guhs.feature.ringh1.RingH1Feature;
import nl.qualero.guhs.feature.ringh2.RingH2Feature;
import nl.qualero.guhs.feature.ringh3.RingH3Feature;
import nl.qualero.guhs.feature.ringh4.RingH4Feature;
import nl.qualero.guhs.feature.ringh5.RingH5Feature;
import nl.qualero.guhs.feature.ringh6.RingH6Feature;
import nl.qualero.guhs.feature.ringknipoog.RingKnipoogFeature;
import nl.qualero.guhs.feature.ringsausuman.RingSausumanFeature;
import nl.qualero.guhs.feature.ringvlucht.RingVluchtFeature;
import nl.qualero.guhs.feature.rozegraan.RozegraanFeature;
import nl.qualero.guhs.feature.safari.SafariFeature;
import nl.qualero.guhs.feature.safari.camera.CameraFeature;
import nl.qualero.guhs.feature.safari.kriebel.KriebelBlokken;
import nl.qualero.guhs.feature.safari.lobby.SafariLobby;
import nl.qualero.guhs.feature.safari.quests.SafariQuests;
import nl.qualero.guhs.feature.safari.spullen.SafariSpullen;
import nl.qualero.guhs.feature.safari.verblijf.VerblijfFeature;
import nl.qualero.guhs.feature.samen.SamenFeature;
import nl.qualero.guhs.feature.sausdieren.SausdierenFeature;
import nl.qualero.guhs.feature.sjoelen.SjoelenFeature;
import nl.qualero.guhs.feature.slaapkleding.SlaapkledingFeature;
import nl.qualero.guhs.feature.slaapzorg.SlaapzorgFeature;
import nl.qualero.guhs.feature.slijmhuisje.SlijmhuisjeFeature;
import nl.qualero.guhs.feature.smul.SmulFeature;
import nl.qualero.guhs.feature.snackbar.SnackbarFeature;
import nl.qualero.guhs.feature.snoesverhaal.SnoesVerhaalFeature;
import nl.qualero.guhs.feature.snuffel.SnuffelFeature;
import nl.qualero.guhs.feature.snuffeldorp.SnuffeldorpFeature;
import nl.qualero.guhs.feature.snuffelsteiger.SnuffelsteigerFeature;
import nl.qualero.guhs.feature.speelgoed.SpeelgoedFeature;
import nl.qualero.guhs.feature.spelen.SpelenFeature;
import nl.qualero.guhs.feature.spiesburcht.SpiesburchtFeature;
import nl.qualero.guhs.feature.sterrenveld.SterrenveldFeature;
import nl.qualero.guhs.feature.sterrenwacht.SterrenwachtFeature;
import nl.qualero.guhs.feature.techbeurs.TechbeursFeature;
import nl.qualero.guhs.feature.techbezorg.TechbezorgFeature;
import nl.qualero.guhs.feature.techbron.TechbronFeature;
import nl.qualero.guhs.feature.techbuis.TechbuisFeature;
import nl.qualero.guhs.feature.techklus.TechklusFeature;
import nl.qualero.guhs.feature.techmachine.TechmachineFeature;
import nl.qualero.guhs.feature.techquest.TechquestFeature;
import nl.qualero.guhs.feature.techsaus.TechsausFeature;
import nl.qualero.guhs.feature.theehuis.TheehuisFeature;
import nl.qualero.guhs.feature.timmerguh.TimmerguhFeature;
import nl.qualero.guhs.feature.titels.TitelsFeature;
import nl.qualero.guhs.feature.torenpeper.TorenpeperFeature;
import nl.qualero.guhs.feature.toveren.ToverenFeature;
import nl.qualero.guhs.feature.tuintjes.TuintjesFeature;
import nl.qualero.guhs.feature.vadsbasis.VadsbasisFeature;
import nl.qualero.guhs.feature.vadskracht.VadskrachtFeature;
import nl.qualero.guhs.feature.vadsrijk.VadsrijkFeature;
import nl.qualero.guhs.feature.vadsrijk.ftb.VrFtbRegistry;
import nl.qualero.guhs.feature.vadswoud.VadswoudFeature;
import nl.qualero.guhs.feature.verhaal.NpcRollen;
import nl.qualero.guhs.feature.verhaal.VerhaalFeature;
import nl.qualero.guhs.feature.vissen.VissenFeature;
import nl.qualero.guhs.feature.vksurvival.VkFeature;
import nl.qualero.guhs.feature.vliegdroom.VliegdroomFeature;
import nl.qualero.guhs.feature.voetjes.VoetjesFeature;
import nl.qualero.guhs.feature.vogels.VogelsFeature;
import nl.qualero.guhs.feature.waterdiertjes.WaterdiertjesFeature;
import nl.qualero.guhs.feature.weer.WeerFeature;
import nl.qualero.guhs.feature.weerder.WeerderFeature;
import nl.qualero.guhs.feature.wereld.WereldFeature;
import nl.qualero.guhs.feature.wereldleven.WereldlevenFeature;
import nl.qualero.guhs.feature.zingendeweide.ZingendeWeideFeature;
import nl.qualero.guhs.quest.Kermis;
import nl.qualero.guhs.world.VerstopProtection;

/**
 * Central wiring of all features: their registration on the mod bus, their
 * network payloads, their creative-tab contents and the NPC roles.
 */
public final class Features {

	/**
	 * Runs each setup hook once, in the listed order, on the calling thread, so a hook that throws
	 * keeps every hook below it from running. The method keeps no flag of its own, so whether a
	 * second call would be harmless depends entirely on each hook it calls.
	 */
	public static void register(IEventBus modBus) {
		// Minigames, Protected, Loaned and Kermis run before any feature hook, so whatever state
		// of theirs the later hooks read is already set up by the time those run.
		Minigames.register();
		Protected.register();
		// The method reference is only handed over here, not invoked, so
		// VerstopProtection.protectedAt runs only when Protected calls it later; it is added after
		// Protected.register has already run.
		Protected.add(VerstopProtection::protectedAt);
		// Loaned takes no bus. isLoaned further down does not go through Loaned at all; it tests
		// the LOANED item tag directly.
		Loaned.register();
		Kermis.register();
		// KermisUitbouwFeature takes no bus and has no call in payloads or creative, so this line
		// is its only entry point from this class.
		KermisUitbouwFeature.register();
		// Knus is set up ahead of the feature block and takes the bus. Its payload hook sits much
		// later, between SpiesburchtFeature and KnuffeldalFeature in payloads, and it adds nothing
		// to the creative tab from here.
		Knus.register(modBus);

		// From here on, almost every hook receives the same mod bus; the few bus-free calls
		// further down are noted where they occur. This order only loosely matches payloads and
		// creative, so the order of one list cannot be read off another.
		BeautyFeature.register(modBus);
		RaceFeature.register(modBus);
		MeppenFeature.register(modBus);
		DiscoFeature.register(modBus);
		GolfFeature.register(modBus);
		SmulFeature.register(modBus);
		VissenFeature.register(modBus);
		EilandenFeature.register(modBus);
		KaasmijnFeature.register(modBus);
		BibliotheekFeature.register(modBus);
		EvenementenFeature.register(modBus);
		EmotesFeature.register(modBus);
		OnderwaterFeature.register(modBus);
		GuheindeFeature.register(modBus);
		// Einde2 is wired the same way as the Feature classes and follows GuheindeFeature directly
		// in register, payloads and creative alike.
		Einde2.register(modBus);
		GatenkaasFeature.register(modBus);
		KaasmoerasFeature.register(modBus);
		VadswoudFeature.register(modBus);
		BarbecuetherFeature.register(modBus);
		SpiesburchtFeature.register(modBus);
		KnuffeldalFeature.register(modBus);
		BakkerijFeature.register(modBus);
		CrecheFeature.register(modBus);
		TheehuisFeature.register(modBus);
		KapperFeature.register(modBus);
		BoerderijFeature.register(modBus);
		TuintjesFeature.register(modBus);
		SterrenwachtFeature.register(modBus);
		BallonFeature.register(modBus);
		KamperenFeature.register(modBus);
		KnuffelbadFeature.register(modBus);
		WereldlevenFeature.register(modBus);
		PiepFeature.register(modBus);
		SpelenFeature.register(modBus);
		KledingFeature.register(modBus);
		GidsFeature.register(modBus);
		TitelsFeature.register(modBus);
		SjoelenFeature.register(modBus);
		DoolhofFeature.register(modBus);
		KatapultFeature.register(modBus);
		KnabbelspelenFeature.register(modBus);
		GuhpolderFeature.register(modBus);
		ElftochtFeature.register(modBus);
		CircuitFeature.register(modBus);
		BeroepenFeature.register(modBus);
		BandFeature.register(modBus);
		HuisjeFeature.register(modBus);
		KlusjesFeature.register(modBus);
		SpeelgoedFeature.register(modBus);
		GuhkamerFeature.register(modBus);
		SamenFeature.register(modBus);
		FavorietjesFeature.register(modBus);
		VerhaalFeature.register(modBus);
		TimmerguhFeature.register(modBus);
		BaltoFeature.register(modBus);
		BaltoSleeFeature.register(modBus);
		MewtwoFeature.register(modBus);
		HemelFeature.register(modBus);
		GuhwaiiFeature.register(modBus);
		GuhwaiiSpellenFeature.register(modBus);
		VogelsFeature.register(modBus);
		WaterdiertjesFeature.register(modBus);
		LanddiertjesFeature.register(modBus);
		WeerderFeature.register(modBus);
		// GuhovenFeature and BleekwoudFeature on the next line are registered and add creative
		// items, but neither has a payload hook in this class.
		GuhovenFeature.register(modBus);
		BleekwoudFeature.register(modBus);
		BioFeature.register(modBus);
		ParkFeature.register(modBus);
		GuhpixelFeature.register(modBus);
		VadskrachtFeature.register(modBus);
		WereldFeature.register(modBus);
		BankFeature.register(modBus);
		TechbronFeature.register(modBus);
		TechbuisFeature.register(modBus);
		TechmachineFeature.register(modBus);
		TechsausFeature.register(modBus);
		// VadsbasisFeature sits inside the Tech block here and in creative, but payloads skips it
		// and goes straight from TechsausFeature to TechbezorgFeature.
		VadsbasisFeature.register(modBus);
		TechbezorgFeature.register(modBus);
		TechklusFeature.register(modBus);
		TechquestFeature.register(modBus);
		PaleizenFeature.register(modBus);
		BestaandFeature.register(modBus);
		FossielmijnFeature.register(modBus);
		SausdierenFeature.register(modBus);
		CampingmarktFeature.register(modBus);
		TorenpeperFeature.register(modBus);
		// RingFeature and RingH1 through RingH6 appear as the same consecutive run in register,
		// payloads and creative, followed each time by RingSausumanFeature.
		RingFeature.register(modBus);
		RingH1Feature.register(modBus);
		RingH2Feature.register(modBus);
		RingH3Feature.register(modBus);
		RingH4Feature.register(modBus);
		RingH5Feature.register(modBus);
		RingH6Feature.register(modBus);
		RingSausumanFeature.register(modBus);
		// GuhrioFeature comes before its W1, W2, W3 and Beloning hooks, in this same order in all
		// three lists.
		GuhrioFeature.register(modBus);
		GuhrioW1Feature.register(modBus);
		GuhrioW2Feature.register(modBus);
		GuhrioW3Feature.register(modBus);
		GuhrioBeloningFeature.register(modBus);
		RingKnipoogFeature.register(modBus);
		GuhpadFeature.register(modBus);
		OudeScenesFeature.register(modBus);
		SnuffelFeature.register(modBus);
		SnuffelsteigerFeature.register(modBus);
		// SnuffeldorpFeature is called only here; payloads and creative both go from
		// SnuffelsteigerFeature straight to RingVluchtFeature.
		SnuffeldorpFeature.register(modBus);
		RingVluchtFeature.register(modBus);
		// SafariFeature is the only safari class with a register or payload call in this class and
		// has no creative call. The creative list instead calls SafariLobby, SafariSpullen,
		// KriebelBlokken, VerblijfFeature, SafariQuests and CameraFeature directly, and none of
		// these is called in this method.
		SafariFeature.register(modBus);
		// BouwBlokken, like HelpersFeature, OnderWolWezens, OnderWolBouw, OnderWolStructuren3 and
		// Vadsmijnstadje below, gets the bus here but has no payload or creative call in this
		// class.
		BouwBlokken.register(modBus);
		KnabbelveldenFeature.register(modBus);
		BouwhulpFeature.register(modBus);
		// GereedschapFeature has a payload hook but no creative call, while BouwhulpFeature just
		// above has both.
		GereedschapFeature.register(modBus);
		HelpersFeature.register(modBus);
		BeverbeekFeature.register(modBus);
		OnderWolFeature.register(modBus);
		OnderWolWezens.register(modBus);
		ToverenFeature.register(modBus);
		MijnhulpFeature.register(modBus);
		GuhVillagersFeature.register(modBus);
		VoetjesFeature.register(modBus);
		OnderWolBouw.register(modBus);
		OnderWolStructuren3.register(modBus);
		// OnderWolStructuren2 is called without the bus, between hooks that take it, and its
		// numbering does not follow the call order, since OnderWolStructuren3 runs first.
		OnderWolStructuren2.register();
		MijnhuisjeFeature.register(modBus);
		GrotSpellenFeature.register(modBus);
		MijnspellenFeature.register(modBus);
		Vadsmijnstadje.register(modBus);
		TechbeursFeature.register(modBus);
		VkFeature.register(modBus);
		BlubFeature.register(modBus);
		WeerFeature.register(modBus);
		DroomblokkenFeature.register(modBus);
		DromenFeature.register(modBus);
		SlaapzorgFeature.register(modBus);
		BeddenFeature.register(modBus);
		DroombadjeFeature.register(modBus);
		DroomwezensFeature.register(modBus);
		DroompleinFeature.register(modBus);
		// HerinneringFeature and BlubKoortje on the next line take no bus; both run after
		// DroompleinFeature and before SterrenveldFeature, and neither has a payload or creative
		// call here.
		HerinneringFeature.register();
		BlubKoortje.register();
		SterrenveldFeature.register(modBus);
		DroomzandFeature.register(modBus);
		MolentjeFeature.register(modBus);
		SnoesVerhaalFeature.register(modBus);
		ZingendeWeideFeature.register(modBus);
		DexDromenFeature.register(modBus);
		DroomsfeerFeature.register(modBus);
		DroomspulFeature.register(modBus);
		FrituurFeature.register(modBus);
		SnackbarFeature.register(modBus);
		RozegraanFeature.register(modBus);
		KaaskasFeature.register(modBus);
		SlaapkledingFeature.register(modBus);
		DroomweerFeature.register(modBus);
		MaagwandFeature.register(modBus);
		KoepelFeature.register(modBus);
		FossielFeature.register(modBus);
		RaketFeature.register(modBus);
		KermisKraamFeature.register(modBus);
		KermisrittenFeature.register(modBus);
		DroomWinkelFeature.register(modBus);
		DirigentFeature.register(modBus);
		VliegdroomFeature.register(modBus);
		DroomwolkjeFeature.register(modBus);
		// Ritten2Feature runs here after DroomwolkjeFeature, but creative places it between
		// SlaapkledingFeature and DroomweerFeature, so its items show up earlier in the tab than
		// this position would suggest.
		Ritten2Feature.register(modBus);
		HamsterbuisFeature.register(modBus);
		CentraleFeature.register(modBus);
		FabriekFeature.register(modBus);
		// ErfenisFeature is followed by KaartFeature, VormenFeature, KoppelingFeature,
		// SherlockFeature and ErfenisFtbFeature. Of these, only VormenFeature takes no bus, and
		// only ErfenisFeature and SherlockFeature add creative items, with SherlockFeature first.
		ErfenisFeature.register(modBus);
		KaartFeature.register(modBus);
		VormenFeature.register();
		KoppelingFeature.register(modBus);
		SherlockFeature.register(modBus);
		ErfenisFtbFeature.register(modBus);
		// VadsrijkFeature has a payload hook but no creative call; the creative list instead calls
		// VrFtbRegistry from the vadsrijk.ftb package directly, right after Einde2.
		VadsrijkFeature.register(modBus);
		SlijmhuisjeFeature.register(modBus);
		// GuhwinterFeature is the last call in register, payloads and creative, so a feature
		// appended to the end of each list lands after it.
		GuhwinterFeature.register(modBus);
	}

	/**
	 * Hands the caller's registrar to each feature that defines network payloads, in the listed
	 * order. Every call gets the same registrar instance, so any configuration the caller applied
	 * to it beforehand is shared by all of them. A feature that sends or receives packets needs a
	 * line here as well, because calling its register hook does not reach this registrar.
	 */
	public static void payloads(PayloadRegistrar registrar) {
		// MaagwandFeature comes first here even though it is set up near the end of register.
		// Payload order is kept independently of setup order.
		MaagwandFeature.payloads(registrar);
		BeautyFeature.payloads(registrar);
		RaceFeature.payloads(registrar);
		MeppenFeature.payloads(registrar);
		DiscoFeature.payloads(registrar);
		GolfFeature.payloads(registrar);
		SmulFeature.payloads(registrar);
		VissenFeature.payloads(registrar);
		EilandenFeature.payloads(registrar);
		KaasmijnFeature.payloads(registrar);
		BibliotheekFeature.payloads(registrar);
		EvenementenFeature.payloads(registrar);
		EmotesFeature.payloads(registrar);
		OnderwaterFeature.payloads(registrar);
		GuheindeFeature.payloads(registrar);
		Einde2.payloads(registrar);
		GatenkaasFeature.payloads(registrar);
		KaasmoerasFeature.payloads(registrar);
		VadswoudFeature.payloads(registrar);
		BarbecuetherFeature.payloads(registrar);
		SpiesburchtFeature.payloads(registrar);
		// Knus appears here among the feature hooks, although its register call runs before all of
		// them.
		Knus.payloads(registrar);
		KnuffeldalFeature.payloads(registrar);
		BakkerijFeature.payloads(registrar);
		CrecheFeature.payloads(registrar);
		TheehuisFeature.payloads(registrar);
		KapperFeature.payloads(registrar);
		BoerderijFeature.payloads(registrar);
		TuintjesFeature.payloads(registrar);
		SterrenwachtFeature.payloads(registrar);
		BallonFeature.payloads(registrar);
		KamperenFeature.payloads(registrar);
		KnuffelbadFeature.payloads(registrar);
		WereldlevenFeature.payloads(registrar);
		PiepFeature.payloads(registrar);
		SpelenFeature.payloads(registrar);
		KledingFeature.payloads(registrar);
		GidsFeature.payloads(registrar);
		TitelsFeature.payloads(registrar);
		SjoelenFeature.payloads(registrar);
		DoolhofFeature.payloads(registrar);
		KatapultFeature.payloads(registrar);
		KnabbelspelenFeature.payloads(registrar);
		GuhpolderFeature.payloads(registrar);
		ElftochtFeature.payloads(registrar);
		CircuitFeature.payloads(registrar);
		BeroepenFeature.payloads(registrar);
		BandFeature.payloads(registrar);
		HuisjeFeature.payloads(registrar);
		KlusjesFeature.payloads(registrar);
		SpeelgoedFeature.payloads(registrar);
		GuhkamerFeature.payloads(registrar);
		SamenFeature.payloads(registrar);
		FavorietjesFeature.payloads(registrar);
		VerhaalFeature.payloads(registrar);
		TimmerguhFeature.payloads(registrar);
		BaltoFeature.payloads(registrar);
		BaltoSleeFeature.payloads(registrar);
		MewtwoFeature.payloads(registrar);
		HemelFeature.payloads(registrar);
		GuhwaiiFeature.payloads(registrar);
		GuhwaiiSpellenFeature.payloads(registrar);
		VogelsFeature.payloads(registrar);
		WaterdiertjesFeature.payloads(registrar);
		LanddiertjesFeature.payloads(registrar);
		WeerderFeature.payloads(registrar);
		BioFeature.payloads(registrar);
		ParkFeature.payloads(registrar);
		GuhpixelFeature.payloads(registrar);
		VadskrachtFeature.payloads(registrar);
		WereldFeature.payloads(registrar);
		BankFeature.payloads(registrar);
		TechbronFeature.payloads(registrar);
		TechbuisFeature.payloads(registrar);
		TechmachineFeature.payloads(registrar);
		TechsausFeature.payloads(registrar);
		TechbezorgFeature.payloads(registrar);
		TechklusFeature.payloads(registrar);
		TechquestFeature.payloads(registrar);
		PaleizenFeature.payloads(registrar);
		BestaandFeature.payloads(registrar);
		FossielmijnFeature.payloads(registrar);
		SausdierenFeature.payloads(registrar);
		CampingmarktFeature.payloads(registrar);
		TorenpeperFeature.payloads(registrar);
		RingFeature.payloads(registrar);
		RingH1Feature.payloads(registrar);
		RingH2Feature.payloads(registrar);
		RingH3Feature.payloads(registrar);
		RingH4Feature.payloads(registrar);
		RingH5Feature.payloads(registrar);
		RingH6Feature.payloads(registrar);
		RingSausumanFeature.payloads(registrar);
		GuhrioFeature.payloads(registrar);
		GuhrioW1Feature.payloads(registrar);
		GuhrioW2Feature.payloads(registrar);
		GuhrioW3Feature.payloads(registrar);
		GuhrioBeloningFeature.payloads(registrar);
		RingKnipoogFeature.payloads(registrar);
		GuhpadFeature.payloads(registrar);
		OudeScenesFeature.payloads(registrar);
		SnuffelFeature.payloads(registrar);
		SnuffelsteigerFeature.payloads(registrar);
		RingVluchtFeature.payloads(registrar);
		// SafariFeature is the only safari class in this list; none of the safari classes that
		// creative calls directly have a payload hook here.
		SafariFeature.payloads(registrar);
		BouwhulpFeature.payloads(registrar);
		GereedschapFeature.payloads(registrar);
		MijnhulpFeature.payloads(registrar);
		GrotSpellenFeature.payloads(registrar);
		BlubFeature.payloads(registrar);
		// DexDromenFeature comes before WeerFeature and DroomsfeerFeature here, whereas in
		// register WeerFeature runs well before DexDromenFeature.
		DexDromenFeature.payloads(registrar);
		WeerFeature.payloads(registrar);
		DroomsfeerFeature.payloads(registrar);
		KermisKraamFeature.payloads(registrar);
		DroomWinkelFeature.payloads(registrar);
		SnoesVerhaalFeature.payloads(registrar);
		HamsterbuisFeature.payloads(registrar);
		ErfenisFeature.payloads(registrar);
		KaartFeature.payloads(registrar);
		SherlockFeature.payloads(registrar);
		ErfenisFtbFeature.payloads(registrar);
		VadsrijkFeature.payloads(registrar);
		GuhwinterFeature.payloads(registrar);
	}

	/** The whole custom creative tab, in order. */
	public static void creative(Consumer<ItemStack> output) {
		// Each call appends its items to the same output, so the position of a line here is the
		// position of that feature's items in the tab, and moving a line moves those items.
		BeautyFeature.creative(output);
		RaceFeature.creative(output);
		MeppenFeature.creative(output);
		DiscoFeature.creative(output);
		GolfFeature.creative(output);
		SmulFeature.creative(output);
		VissenFeature.creative(output);
		EilandenFeature.creative(output);
		KaasmijnFeature.creative(output);
		BibliotheekFeature.creative(output);
		EvenementenFeature.creative(output);
		EmotesFeature.creative(output);
		OnderwaterFeature.creative(output);
		GuheindeFeature.creative(output);
		Einde2.creative(output);
		// VrFtbRegistry and CameraFeature are called here directly although register calls neither
		// of them, which puts their items after Einde2's and before GatenkaasFeature's.
		VrFtbRegistry.creative(output);
		CameraFeature.creative(output);
		GatenkaasFeature.creative(output);
		KaasmoerasFeature.creative(output);
		VadswoudFeature.creative(output);
		BarbecuetherFeature.creative(output);
		SpiesburchtFeature.creative(output);
		KnuffeldalFeature.creative(output);
		BakkerijFeature.creative(output);
		CrecheFeature.creative(output);
		TheehuisFeature.creative(output);
		KapperFeature.creative(output);
		BoerderijFeature.creative(output);
		TuintjesFeature.creative(output);
		SterrenwachtFeature.creative(output);
		BallonFeature.creative(output);
		KamperenFeature.creative(output);
		KnuffelbadFeature.creative(output);
		WereldlevenFeature.creative(output);
		PiepFeature.creative(output);
		SpelenFeature.creative(output);
		KledingFeature.creative(output);
		// TitelsFeature is registered and has a payload hook but adds nothing here, so the tab
		// goes from GidsFeature's items straight to SjoelenFeature's.
		GidsFeature.creative(output);
		SjoelenFeature.creative(output);
		DoolhofFeature.creative(output);
		KatapultFeature.creative(output);
		KnabbelspelenFeature.creative(output);
		GuhpolderFeature.creative(output);
		ElftochtFeature.creative(output);
		CircuitFeature.creative(output);
		BeroepenFeature.creative(output);
		BandFeature.creative(output);
		HuisjeFeature.creative(output);
		KlusjesFeature.creative(output);
		SpeelgoedFeature.creative(output);
		GuhkamerFeature.creative(output);
		SamenFeature.creative(output);
		FavorietjesFeature.creative(output);
		VerhaalFeature.creative(output);
		TimmerguhFeature.creative(output);
		BaltoFeature.creative(output);
		BaltoSleeFeature.creative(output);
		MewtwoFeature.creative(output);
		HemelFeature.creative(output);
		GuhwaiiFeature.creative(output);
		GuhwaiiSpellenFeature.creative(output);
		VogelsFeature.creative(output);
		WaterdiertjesFeature.creative(output);
		LanddiertjesFeature.creative(output);
		WeerderFeature.creative(output);
		GuhovenFeature.creative(output);
		BleekwoudFeature.creative(output);
		BioFeature.creative(output);
		ParkFeature.creative(output);
		// SafariLobby is placed after ParkFeature, while the other safari classes come much later,
		// after RingVluchtFeature, so safari items end up in two separate places in the tab.
		SafariLobby.creative(output);
		GuhpixelFeature.creative(output);
		VadskrachtFeature.creative(output);
		WereldFeature.creative(output);
		BankFeature.creative(output);
		TechbronFeature.creative(output);
		TechbuisFeature.creative(output);
		TechmachineFeature.creative(output);
		TechsausFeature.creative(output);
		VadsbasisFeature.creative(output);
		TechbezorgFeature.creative(output);
		TechklusFeature.creative(output);
		TechquestFeature.creative(output);
		PaleizenFeature.creative(output);
		BestaandFeature.creative(output);
		FossielmijnFeature.creative(output);
		SausdierenFeature.creative(output);
		CampingmarktFeature.creative(output);
		TorenpeperFeature.creative(output);
		RingFeature.creative(output);
		RingH1Feature.creative(output);
		RingH2Feature.creative(output);
		RingH3Feature.creative(output);
		RingH4Feature.creative(output);
		RingH5Feature.creative(output);
		RingH6Feature.creative(output);
		RingSausumanFeature.creative(output);
		GuhrioFeature.creative(output);
		GuhrioW1Feature.creative(output);
		GuhrioW2Feature.creative(output);
		GuhrioW3Feature.creative(output);
		GuhrioBeloningFeature.creative(output);
		RingKnipoogFeature.creative(output);
		GuhpadFeature.creative(output);
		OudeScenesFeature.creative(output);
		SnuffelFeature.creative(output);
		SnuffelsteigerFeature.creative(output);
		RingVluchtFeature.creative(output);
		// SafariSpullen, KriebelBlokken, VerblijfFeature and SafariQuests follow one another in
		// this order, between RingVluchtFeature and BouwhulpFeature.
		SafariSpullen.creative(output);
		KriebelBlokken.creative(output);
		VerblijfFeature.creative(output);
		SafariQuests.creative(output);
		BouwhulpFeature.creative(output);
		OnderWolFeature.creative(output);
		ToverenFeature.creative(output);
		MijnhulpFeature.creative(output);
		GuhVillagersFeature.creative(output);
		MijnhuisjeFeature.creative(output);
		GrotSpellenFeature.creative(output);
		MijnspellenFeature.creative(output);
		TechbeursFeature.creative(output);
		VkFeature.creative(output);
		BlubFeature.creative(output);
		WeerFeature.creative(output);
		DroomblokkenFeature.creative(output);
		DromenFeature.creative(output);
		SlaapzorgFeature.creative(output);
		BeddenFeature.creative(output);
		DroomwezensFeature.creative(output);
		DroompleinFeature.creative(output);
		SterrenveldFeature.creative(output);
		DroomzandFeature.creative(output);
		MolentjeFeature.creative(output);
		ZingendeWeideFeature.creative(output);
		DroomspulFeature.creative(output);
		FrituurFeature.creative(output);
		SnackbarFeature.creative(output);
		RozegraanFeature.creative(output);
		KaaskasFeature.creative(output);
		SlaapkledingFeature.creative(output);
		Ritten2Feature.creative(output);
		DroomweerFeature.creative(output);
		KoepelFeature.creative(output);
		FossielFeature.creative(output);
		RaketFeature.creative(output);
		KermisKraamFeature.creative(output);
		KermisrittenFeature.creative(output);
		DroomWinkelFeature.creative(output);
		DirigentFeature.creative(output);
		VliegdroomFeature.creative(output);
		DroomwolkjeFeature.creative(output);
		HamsterbuisFeature.creative(output);
		CentraleFeature.creative(output);
		FabriekFeature.creative(output);
		// SherlockFeature's items come before ErfenisFeature's, the reverse of their order in
		// register and payloads.
		SherlockFeature.creative(output);
		ErfenisFeature.creative(output);
		SlijmhuisjeFeature.creative(output);
		GuhwinterFeature.creative(output);
	}

	/** Item tag marking items that are only on loan. */
	public static final TagKey<Item> LOANED =
			TagKey.create(Registries.ITEM, Guhs.id("loaned"));

	/**
	 * Returns false for an empty stack before any tag lookup, so an empty slot never counts as
	 * loaned. Otherwise the result is simply whether the stack's item is in the LOANED tag: a
	 * non-empty stack of an item listed in that tag gives true, and any other item gives false.
	 */
	public static boolean isLoaned(ItemStack stack) {
		// Tag membership comes from the item tag as loaded from data, so which items count as
		// loaned is set by tag data, not by code in this class.
		return !stack.isEmpty() && stack.is(LOANED);
	}

	/** NPC kind → its role, as provided by the owning feature. */
	@Nullable
	public static NpcRole role(GuhNpcEntity.Kind kind) {
		// Switching on a null enum throws NullPointerException, so the kind must be non-null even
		// though the result may be null. The @Nullable result can come from any branch, so callers
		// must check it whichever feature answered.
		return switch (kind) {
			// Most listed kinds go to their feature's single role() method. A feature that owns
			// two kinds exposes one named method per kind instead, as VadswoudFeature,
			// KnuffeldalFeature and ElftochtFeature do below.
			case SHOWGUH -> BeautyFeature.role();
			case RACEGUH -> RaceFeature.role();
			case MEPGUH -> MeppenFeature.role();
			case DJGUH -> DiscoFeature.role();
			case GOLFGUH -> GolfFeature.role();
			case SMULGUH -> SmulFeature.role();
			case VISGUH -> VissenFeature.role();
			case MIJNGUH -> KaasmijnFeature.role();
			case BIBLIOTHECARIS -> BibliotheekFeature.role();
			case ZEEMEERGUH -> OnderwaterFeature.role();
			case BOSWACHTERGUH -> VadswoudFeature.boswachterguh();
			case KNABBELPLUKKER -> VadswoudFeature.knabbelplukker();
			case GRILLGUH -> BarbecuetherFeature.role();
			case BURGEMEESTERGUH -> KnuffeldalFeature.burgemeester();
			case COCOTJE -> KnuffeldalFeature.cocotje();
			case BAKKERGUH -> BakkerijFeature.role();
			case JUF_KNUFFEL -> CrecheFeature.role();
			case THEEGUH -> TheehuisFeature.role();
			case KAPPERGUH -> KapperFeature.role();
			case BOERINNEGUH -> BoerderijFeature.role();
			case STERRENKIJKERGUH -> SterrenwachtFeature.role();
			case BALLONGUH -> BallonFeature.role();
			case OPA_GUH -> KamperenFeature.role();
			case BADMEESTERGUH -> KnuffelbadFeature.role();
			case SJOELGUH -> SjoelenFeature.role();
			case DOOLHOFGUH -> DoolhofFeature.role();
			case KATAPULTGUH -> KatapultFeature.role();
			case SPELLEIDERGUH -> KnabbelspelenFeature.role();
			case SCHAATSMEESTERGUH -> ElftochtFeature.schaatsmeester();
			case STEMPELGUH -> ElftochtFeature.stempelguh();
			case CIRCUITGUH -> CircuitFeature.role();
			// These four kinds share one case and pass the kind itself on, so BeroepenFeature.role
			// picks the role per kind. A new kind meant for BeroepenFeature must be added to this
			// case, or it falls through to the default branch.
			case BRANDWEERGUH, POLITIEGUH, APOTHEKERGUH, BOUWVAKKERGUH -> BeroepenFeature.role(kind);
			// all other kinds are resolved by NpcRollen
			default -> NpcRollen.rol(kind);
		};
	}

	/**
	 * The private constructor stops instantiation, since every member is static and reached
	 * through the class name.
	 */
	private Features() {}
}
