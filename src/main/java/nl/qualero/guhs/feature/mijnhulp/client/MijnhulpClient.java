package nl.qualero.guhs.feature.mijnhulp.client;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import nl.qualero.guhs.feature.mijnhulp.Wolkenliftje;

/**
 * MijnHulp-client: ritten met het wolkenliftje vanuit spring- en sluipinput, en een
 * uitlegregel in de tooltip van een vaste lijst items.
 */
public final class MijnhulpClient {
    private MijnhulpClient() {
    }

    /** Welke items nog een uitlegregel krijgen (path in de guhs-namespace). */
    private static final Set<String> LORE = Set.of("vahoegietstaaf", "super_vads_sjabloon",
            "wolkenliftje", "pluisladder", "terrariumbodem", "mijnlampje",
            "super_vahoege_vads_sword", "super_vahoege_vads_pickaxe", "super_vahoege_vads_axe",
            "super_vahoege_vads_shovel", "super_vahoege_vads_hoe", "super_vahoege_vads_paxel",
            "super_vahoege_vads_helmet", "super_vahoege_vads_chestplate",
            "super_vahoege_vads_leggings", "super_vahoege_vads_boots");

    /**
     * These hold last tick's jump and sneak state, so a ride is sent only on the tick a key goes
     * down and not on every tick it is held.
     */
    private static boolean sprong;
    private static boolean sloop;

    public static void init(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(MijnhulpClient::tick);
        NeoForge.EVENT_BUS.addListener(MijnhulpClient::lore);
    }

    /** Springen stuurt een rit omhoog, sluipen (op de grond) een rit omlaag, maar alleen
     * als er een wolkenliftje onder je is en alleen op het moment dat de toets ingaat. */
    private static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer speler = mc.player;
        // Clearing both flags while there is no player, a screen is open or the player is
        // spectating means a key still held when the screen closes counts as a new press.
        if (speler == null || mc.screen != null || speler.isSpectator()) {
            sloop = false;
            sprong = false;
            return;
        }
        boolean springt = speler.input.keyPresses.jump();
        boolean sluipt = speler.input.keyPresses.shift();
        if (springt && !sprong && Wolkenliftje.onder(speler) != null) {
            ClientPacketDistributor.sendToServer(new Wolkenliftje.Rit(true));
        }
        // Only the downward ride requires standing on the ground.
        if (sluipt && !sloop && speler.onGround() && Wolkenliftje.onder(speler) != null) {
            ClientPacketDistributor.sendToServer(new Wolkenliftje.Rit(false));
        }
        // Updated after both checks, so each check compares against the previous tick.
        sprong = springt;
        sloop = sluipt;
    }

    /** Voegt na de eerste tooltipregel een grijze uitlegregel toe voor items uit de lijst,
     * uit de item- of anders de block-vertaalsleutel met ".lore" erachter. */
    private static void lore(ItemTooltipEvent event) {
        Identifier id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        // Only items in the guhs namespace whose path is in LORE get a line.
        if (!"guhs".equals(id.getNamespace()) || !LORE.contains(id.getPath())) return;
        String key = "item.guhs." + id.getPath() + ".lore";
        // The item key is tried first, then the block key. If neither exists, no line is added.
        if (!I18n.exists(key)) {
            key = "block.guhs." + id.getPath() + ".lore";
        }
        if (!I18n.exists(key)) return;
        // Inserts at index 1, right below the item name. On an empty tooltip the index is 0, so
        // add does not go out of bounds.
        event.getToolTip().add(Math.min(1, event.getToolTip().size()),
                Component.translatable(key).withStyle(ChatFormatting.GRAY));
    }
}
