/*
 * Wires the Snoes story into the mod by connecting SnoesVerhaal handlers to game events, server
 * ticks, login and logout, commands and dream progress. It also fills the static hooks in
 * DroomSlapen and Wekkerguh and gives each dream NPC kind its talk handler. payloads registers the
 * HUD network payloads, and register does the rest, calling SnoesScenes.init before any listener
 * is added.
 */
package nl.qualero.guhs.feature.snoesverhaal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.entity.GuhNpcEntity;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.dromen.DroomVoortgang;
import nl.qualero.guhs.feature.dromen.Wekkerguh;
import nl.qualero.guhs.feature.droomwezens.DroomNpc;
import nl.qualero.guhs.feature.molentje.Molen;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.world.TikWacht;

/**
 * Bedrading van Snoes Verhaal: events, haken in DroomSlapen, HUD en de droom-NPC's.
 */
public final class SnoesVerhaalFeature {

    private SnoesVerhaalFeature() {
    }

    public static void payloads(PayloadRegistrar reg) {
        SnoesHud.register(reg);
    }

    public static void register(IEventBus bus) {
        SnoesScenes.init();
        // Klik en opladen.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> SnoesVerhaal.onKlik(e));
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> SnoesVerhaal.opladen(e));
        // Haken in DroomSlapen.
        DroomSlapen.SNOES_BIJ_BED = SnoesVerhaal::snoesBijBed;
        // These hooks are static fields of DroomSlapen, so they stay unset until register has run.
        DroomSlapen.DROOM_MET_SNOES = SnoesVerhaal::droomMetSnoes;
        // Dimensiewissel, tick, HUD en servercommando.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> SnoesVerhaal.onDimensie(e));
        // The string is only the label given to TikWacht.post; the lambda runs the story tick on
        // each server tick it delivers.
        TikWacht.post("SnoesVerhaalFeature:39", e -> SnoesVerhaal.tick(e));
        // HUD eens per seconde bijwerken.
        TikWacht.post("SnoesVerhaalFeature:40", e -> {
            // Tick count modulo 20 equal to 9 fires on ticks 9, 29, 49 and so on, which is once
            // every 20 ticks.
            if (e.getServer().getTickCount() % 20 == 9) SnoesHud.tick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only ServerPlayer instances get a HUD sync; other player entities are ignored.
            if (e.getEntity() instanceof ServerPlayer sp) SnoesHud.sync(sp, true);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer sp) SnoesHud.uitgelogd(sp);
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> SnoesCommando.register(e));
        // Luister naar voortgang in de droom en antwoord de droom-NPC's.
        DroomVoortgang.luister(SnoesVerhaal::opVoortgang);
        // Each DroomNpc.zet call links one GuhNpcEntity kind to the handler that answers when a
        // player talks to that NPC.
        DroomNpc.zet(GuhNpcEntity.Kind.SNOES, SnoesVerhaal::praatSnoes);
        DroomNpc.zet(GuhNpcEntity.Kind.SNOES_BLIJ, SnoesVerhaal::praatSnoesBlij);
        // Zandguh: eerst de molen, anders een hint.
        DroomNpc.zet(GuhNpcEntity.Kind.ZANDGUH, (p, n) -> Molen.praatZandguh(p, n)
                || SnoesVerhaal.hint(p, n, DroomVoortgang.Stukje.DROOMZAND));
        // DROOM_OMAGUH and ROMMELGUH give the same hint, toward the HERINNERING piece.
        DroomNpc.zet(GuhNpcEntity.Kind.DROOM_OMAGUH, (p, n) -> SnoesVerhaal.hint(p, n, DroomVoortgang.Stukje.HERINNERING));
        DroomNpc.zet(GuhNpcEntity.Kind.ROMMELGUH, (p, n) -> SnoesVerhaal.hint(p, n, DroomVoortgang.Stukje.HERINNERING));
        DroomNpc.zet(GuhNpcEntity.Kind.KUSSENGEVECHT_GUH, (p, n) -> SnoesVerhaal.hint(p, n, DroomVoortgang.Stukje.STER));
        DroomNpc.zet(GuhNpcEntity.Kind.WEKKERGUH, SnoesVerhaal::praatWekker);
        // Maakt de WekkerGuh-NPC.
        Wekkerguh.MAKER = dimensie -> {
            // create can return null, so the kind is set only on a real entity, and null is passed
            // back to whoever calls MAKER.
            GuhNpcEntity npc = ModEntities.GUH_NPC.get().create(dimensie, EntitySpawnReason.STRUCTURE);
            if (npc != null) npc.setKind(GuhNpcEntity.Kind.WEKKERGUH);
            return npc;
        };
    }

}
