/*
 * Hooks the house features into the NeoForge game bus and into other features' hook lists, and
 * runs a server tick that spreads periodic house work over different ticks.
 */
package nl.qualero.guhs.feature.vadsrijk.huizen;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.feature.vadsrijk.huisdieren.HuisdierEntity;
import nl.qualero.guhs.feature.vadsrijk.karakter.Karakter;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.npc.QuestMotor;
import nl.qualero.guhs.feature.verhaal.Praat;
import nl.qualero.guhs.world.TikWacht;

/**
 * Registreert de commando's, regels, tik en haken van de huizen.
 */
public final class HuizenRegistry {

    private HuizenRegistry() {

    }

    /**
     * Placement, breaking and block-click rules listen at HIGH priority so they run before
     * listeners at normal priority; every listener here goes on NeoForge.EVENT_BUS.
     */
    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> HuizenCommando.register(e));
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Regels::plaats);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Regels::breek);
        NeoForge.EVENT_BUS.addListener(Regels::gereedschap);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, Regels::klikBlok);
        NeoForge.EVENT_BUS.addListener(Regels::klikItem);
        NeoForge.EVENT_BUS.addListener(Regels::klikEntiteit);
        NeoForge.EVENT_BUS.addListener(Regels::klikEntiteitPrecies);
        NeoForge.EVENT_BUS.addListener(Regels::aanval);
        NeoForge.EVENT_BUS.addListener(Regels::schade);
        NeoForge.EVENT_BUS.addListener(Regels::binnenkomen);
        NeoForge.EVENT_BUS.addListener(Regels::uitgelogd);
        NeoForge.EVENT_BUS.addListener(Regels::ingelogd);
        TikWacht.post("HuizenRegistry:40", (ServerTickEvent.Post e) -> tick(e.getServer()));
        // Clears all Figuranten when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> Figuranten.wisAlles(e.getServer()));
        Praat.luister("vr_kk", Menus::antwoord);
        QuestMotor.KLIK_VOOR.add(Menus::klik);
        Spelers.XP_EXTRA.add(RustXp::bonus);
        HuisdierEntity.ZELFSTANDIG.add(Figuranten::tuinTick);
        // vlak voor een karakterwissel de trofeeën verrekenen
        Karakter.VOOR_WISSEL.add(Figuranten::accountTrofeeen);
    }

    static void tick(MinecraftServer server) {
        // Offsets spread the work over ticks: rules run on ticks 3, 13, 23…, and the gate glow on
        // ticks 9, 29, 49…, so the two never share a tick; Figuranten and Poorten run on every
        // tick.
        long nu = server.getTickCount();
        // regels per speler om de 10 ticks
        if (nu % 10L == 3L) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                Regels.tick(p, nu);
            }
        }
        Figuranten.tick(server);
        Poorten.tick(server);
        // poortglans om de 20 ticks
        if (nu % 20L == 9L) Poortglans.tick(server);
    }
}
