/*
 * Registers the tabs of the E-menu with VadsrijkMenu and handles the server's answers for them.
 * Each tab gets an icon supplier and an opener that sends a request packet, opens a client screen
 * directly, or does both. Some tabs are also tied to a key mapping through toets, and two tabs get
 * a subtab. Tabs opened with vraag send a MenuServer.Vraag. MenuClient.init routes the matching
 * MenuServer.Antwoord onto the client thread through Minecraft.execute and into ontvang. ontvang
 * switches on the answer's wat field to refresh an open panel or set a new screen.
 */
package nl.qualero.guhs.feature.vadsrijk.menu.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import nl.qualero.guhs.feature.vadsrijk.ambacht.client.AmbachtClient;
import nl.qualero.guhs.feature.vadsrijk.economie.EcoPayloads;
import nl.qualero.guhs.feature.vadsrijk.economie.client.RijdierClient;
import nl.qualero.guhs.feature.vadsrijk.huisdieren.client.HuisdierClient;
import nl.qualero.guhs.feature.vadsrijk.karakter.KarakterPayloads;
import nl.qualero.guhs.feature.vadsrijk.klassen.KlassenPayloads;
import nl.qualero.guhs.feature.vadsrijk.klassen.client.KlassenClient;
import nl.qualero.guhs.feature.vadsrijk.kleding.client.KledingClient;
import nl.qualero.guhs.feature.vadsrijk.menu.MenuServer;
import nl.qualero.guhs.feature.vadsrijk.npc.NpcPayloads;
import nl.qualero.guhs.feature.vadsrijk.npc.client.NpcClient;
import nl.qualero.guhs.feature.vadsrijk.npc.client.ReiskaartScherm;
import nl.qualero.guhs.feature.vadsrijk.opslag.OpslagPayloads;
import nl.qualero.guhs.feature.vadsrijk.opslag.client.OpslagClient;
import nl.qualero.guhs.feature.vadsrijk.voltooiing.client.VoltooiingClient;
import nl.qualero.guhs.feature.vadsrijk.zone4.boot.BootPayloads;

/**
 * De tabbladen van het E-menu, en hun vraag aan de server.
 */
final class MenuTabs {

    private MenuTabs() {}

    /**
     * MenuClient.init calls this once during setup. Tab ids are plain strings, so a subtab or
     * toets call must repeat its parent's id exactly.
     */
    static void registreer() {
        // The karakter tab is bound to MenuClient.MENU, the same key that opens the whole menu.
        // Its request is answered through the "karakter" case in ontvang.
        VadsrijkMenu.tab("karakter", () -> new ItemStack(Items.IRON_CHESTPLATE), () -> vraag("karakter"), 10);
        VadsrijkMenu.toets("karakter", MenuClient.MENU);

        // The skill tree sends its own KlassenPayloads.Vraag instead of going through vraag, so
        // ontvang has no case for it.
        VadsrijkMenu.tab("skillboom", () -> new ItemStack(Items.ENCHANTED_BOOK),
                () -> ClientPacketDistributor.sendToServer(new KlassenPayloads.Vraag()), 20);
        VadsrijkMenu.toets("skillboom", KlassenClient.BOOM);

        VadsrijkMenu.tab("questlog", () -> new ItemStack(Items.WRITABLE_BOOK),
                () -> ClientPacketDistributor.sendToServer(new NpcPayloads.LogVraag()), 30);
        VadsrijkMenu.toets("questlog", NpcClient.QUESTLOG);

        var boek = "voltooiing";
        // The voltooiing tab opens its client screen directly, and no request is made here.
        VadsrijkMenu.tab(boek, () -> new ItemStack(Items.FILLED_MAP), VoltooiingClient::open, 40);
        VadsrijkMenu.toets(boek, VoltooiingClient.BOEK);

        var rij = "rijdieren";
        VadsrijkMenu.tab(rij, () -> new ItemStack(Items.SADDLE), () -> ClientPacketDistributor.sendToServer(new EcoPayloads.RijdierToets(1)), 50);
        VadsrijkMenu.toets(rij, RijdierClient.SCHERM);
        // Het zeilbootje hangt als subtab onder de rijdieren.
        VadsrijkMenu.subtab(rij, "zeilbootje",
                () -> Component.translatable("vadsrijk.z4boot.tab"),
                () -> ClientPacketDistributor.sendToServer(new BootPayloads.Doe("open", "")), 10);
        var huis = "huisdieren";
        VadsrijkMenu.tab(huis, () -> new ItemStack(Items.LEAD), HuisdierClient::open, 60);
        VadsrijkMenu.toets(huis, HuisdierClient.SCHERM);

        var kast = "kledingkast";
        VadsrijkMenu.tab(kast, () -> new ItemStack(Items.LEATHER_CHESTPLATE), KledingClient::open, 70);
        VadsrijkMenu.toets(kast, KledingClient.KAST);

        // De materiaaltas hangt als subtab onder de knapzak.
        VadsrijkMenu.tab("knapzak", () -> new ItemStack(Items.BUNDLE),
                () -> ClientPacketDistributor.sendToServer(new OpslagPayloads.Open(0)), 80);
        VadsrijkMenu.toets("knapzak", OpslagClient.KNAPZAK);
        // The knapzak tab and its materiaaltas subtab use the same OpslagPayloads.Open packet and
        // differ only in its argument, 0 against 1.
        VadsrijkMenu.subtab("knapzak", "materiaaltas",
                () -> Component.translatable("vadsrijk.menu.tab.materiaaltas"),
                () -> ClientPacketDistributor.sendToServer(new OpslagPayloads.Open(1)), 10);

        var amb = "ambachten";
        VadsrijkMenu.tab(amb, () -> new ItemStack(Items.CRAFTING_TABLE), AmbachtClient::open, 90);
        VadsrijkMenu.toets(amb, AmbachtClient.BOEK);

        VadsrijkMenu.tab("puzzels", () -> new ItemStack(Items.AMETHYST_SHARD),
                () -> {
                    // The panel is shown at once with an empty tag, so it draws its loading text
                    // until data arrives. VoltooiingClient.open is called after setScreen, so the
                    // panel is already the current screen by then.
                    Minecraft.getInstance().setScreen(new PuzzelPaneel(new CompoundTag()));
                    VoltooiingClient.open();
                }, 100);

        // The ridders tab sends a KarakterPayloads.Doe directly, so ontvang is not involved.
        VadsrijkMenu.tab("ridders", () -> new ItemStack(Items.ARMOR_STAND),
                () -> ClientPacketDistributor.sendToServer(new KarakterPayloads.Doe("open", new CompoundTag())), 110);
        VadsrijkMenu.tab("reiskaart", () -> new ItemStack(Items.MAP), () -> vraag("reiskaart"), 120);
        VadsrijkMenu.tab("bazen", () -> new ItemStack(Items.GOLDEN_HELMET), () -> vraag("bazen"), 125);

        // Geen server nodig: het scherm wordt direct gebouwd.
        VadsrijkMenu.scherm("instellingen", () -> new ItemStack(Items.COMPARATOR),
                InstellingenPaneel::new, 130);
    }

    /**
     * Vraagt de server om de gegevens van een tabblad; het antwoord komt
     * binnen via {@link #ontvang}.
     */
    static void vraag(String wat) {
        // The wat string sent here comes back as Antwoord.wat, and ontvang switches on that value.
        ClientPacketDistributor.sendToServer(new MenuServer.Vraag(wat));
    }

    /**
     * This runs on the client thread because MenuClient.init wraps each call in Minecraft.execute.
     */
    static void ontvang(MenuServer.Antwoord a) {
        var mc = Minecraft.getInstance();
        switch (a.wat()) {
            case "karakter" -> {
                // If a KarakterPanel is already open, it is updated in place, so its own state
                // survives a refresh. Otherwise a new panel replaces whatever screen is showing.
                if (mc.screen instanceof KarakterPaneel k) k.update(a.data(), a.items());
                else mc.setScreen(new KarakterPaneel(a.data(), a.items()));
            }
            case "bazen" -> {
                // The answer's item list is not passed on for bosses: an empty list is given
                // instead.
                if (mc.screen instanceof BazenPaneel b) b.update(a.data(), List.of());
                else mc.setScreen(new BazenPaneel(a.data()));
            }
            // Unlike karakter and bazen, each reiskaart answer builds a fresh screen from the
            // converted data.
            case "reiskaart" -> mc.setScreen(new ReiskaartScherm(MenuServer.reiskaartVan(a.data()), true));
            case "open" -> {
                // een leeg tab-veld opent het menu zonder bepaald tabblad
                String tab = a.data().getStringOr("tab", "");
                // een open chatscherm eerst sluiten
                if (mc.screen instanceof ChatScreen) mc.setScreen(null);
                // A missing or empty tab field gives "" from getStringOr, which becomes null here.
                VadsrijkMenu.open(tab.isEmpty() ? null : tab);
            }
            // Any other wat value is ignored.
            default -> {}
        }
    }
}
