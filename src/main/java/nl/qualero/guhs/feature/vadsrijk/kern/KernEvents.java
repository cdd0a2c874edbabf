/*
 * Wires the Vadsrijk realm core into NeoForge events and a server tick hook. register adds
 * listeners that cancel vanilla death, damage, block breaking and placing, sweep attacks and some
 * container clicks for players inside the realm, and sends those cases to realm systems instead.
 * verzoen carries a player's state across the realm border by comparing Vadsrijk.in with
 * SpelerData.binnen. It runs on login, dimension change and respawn, and every 20 ticks from tick.
 * tick keeps realm players topped up every tick, with slower cycles every 5, 10 and 20 ticks.
 * Attack and movement speed are applied as transient attribute modifiers under two fixed ids, and
 * the last attack-speed stat is cached per UUID.
 */
package nl.qualero.guhs.feature.vadsrijk.kern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.SweepAttackEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.feature.vadsrijk.kern.loot.LootBundel;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.feature.vadsrijk.kern.scene.RijkScenes;
import nl.qualero.guhs.feature.vadsrijk.klassen.ridder.Knuffelridder;
import nl.qualero.guhs.world.TikWacht;

// Event-koppelingen van de Vadsrijk-kern.
final class KernEvents {

    private KernEvents() {}

    /**
     * Each call adds every listener again, so a second call would make each event run twice.
     */
    static void register() {
        TikWacht.post("KernEvents.tick", KernEvents::tick);

        Buitenstaanders.init();
        NeoForge.EVENT_BUS.addListener(VadsrijkCommando::register);

        // Inloggen: rijkstatus van de speler verzoenen.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) verzoen(p);
        });
        // Van dimensie wisselen: de wissel volgt de dimensie.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                verzoen(p);
                // In het rijk de sieraden opnieuw sturen.
                if (Vadsrijk.in(p)) Sieraden.stuur(p);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) verzoen(p);
        });
        // Bij uitloggen de xp-telling wegschrijven, vóór de andere uitlog-luisteraars.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p)
                TikWacht.veilig("xp tally logout", () -> Spelers.schrijfXpTelling(p));
        });
        // Periodiek verlopen tellingen wegschrijven. 1200 ticks = 1 min.
        TikWacht.post("xp tally", e -> {
            // Runs only on ticks that are multiples of 1200, for example 1200 and 2400, and on
            // none in between.
            if (e.getServer().getTickCount() % 1200 == 0) Spelers.schrijfVerlopenTellingen(e.getServer());
        });
        // On shutdown, the tally of each player still online is written.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.server.ServerStoppingEvent e) ->
            TikWacht.veilig("xp tally stop", () -> { for (var sp : e.getServer().getPlayerList().getPlayers()) Spelers.schrijfXpTelling(sp); }));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Clears every per-UUID cache so the maps do not keep logged-out players. Leaving the
            // party needs a server, so that step is skipped without one.
            var id = e.getEntity().getUUID();
            if (e.getEntity().level().getServer() != null) Partijen.uitgelogd(e.getEntity().level().getServer(), id);
            AANVALSSNELHEID.remove(id);
            Schade.VOLGENDE_KLAP.remove(id);
            Schade.WACHTEND.remove(id);
            Knuffelsprong.vergeet(id);
        });
        // Alle partijen wissen wanneer de overworld van de server ontlaadt.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.LevelEvent.Unload e) -> {
            // Unloading any other dimension leaves the parties as they are.
            if (e.getLevel() instanceof ServerLevel sl && sl.dimension() == net.minecraft.world.level.Level.OVERWORLD)
                Partijen.wisAlles();
        });

        NeoForge.EVENT_BUS.addListener(KernEvents::schade);

        NeoForge.EVENT_BUS.addListener((LivingDeathEvent e) -> {
            // Deaths of non-players, of players outside the realm and of creative players go
            // through as normal.
            if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p) || p.isCreative()) return;
            e.setCanceled(true);
            // Health is restored because the cancelled death would otherwise leave the player at
            // zero health; fainting replaces dying.
            p.setHealth(p.getMaxHealth());
            Flauwvallen.flauw(p);
        });
        NeoForge.EVENT_BUS.addListener((BreakBlockEvent e) -> {
            // Only players in creative mode can break blocks in the realm.
            if (Vadsrijk.in(e.getPlayer()) && !e.getPlayer().isCreative()) e.setCanceled(true);
        });
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent e) -> {
            if (e.getEntity() instanceof Player p && Vadsrijk.in(p) && !p.isCreative()) e.setCanceled(true);
        });
        // Enderkisten en shulkerdozen zijn in het rijk geblokkeerd; andere klikken
        // gaan door naar de kampvuren.
        NeoForge.EVENT_BUS.addListener((PlayerInteractEvent.RightClickBlock e) -> {
            if (!Vadsrijk.in(e.getEntity())) return;
            Block b = e.getLevel().getBlockState(e.getPos()).getBlock();
            // These blocks are cancelled before Kampvuren.opKlik, so campfire handling never sees
            // them.
            if (b instanceof net.minecraft.world.level.block.EnderChestBlock
                    || b instanceof net.minecraft.world.level.block.ShulkerBoxBlock) {
                e.setCanceled(true);
                return;
            }
            Kampvuren.opKlik(e);
        });
        NeoForge.EVENT_BUS.addListener((SweepAttackEvent e) -> {
            // With sweeping off, a realm player's attack strikes only the target it hits.
            if (Vadsrijk.in(e.getEntity())) e.setSweeping(false);
        });

        // Entiteiten met de tag guhs_vr_getal worden niet opnieuw van schijf geladen.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> {
            // Only loads from disk are stopped, so tagged entities that are spawned fresh still
            // join.
            if (e.loadedFromDisk() && e.getEntity().entityTags().contains("guhs_vr_getal")) e.setCanceled(true);
        });
        // Vallende blokken in het rijk meteen op hun plek zetten in plaats van ze te laten vallen.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) -> {
            // HIGHEST priority runs this before other join listeners. Falling blocks loaded from
            // disk are skipped, and so are client levels and levels outside the realm.
            if (e.loadedFromDisk() || !(e.getEntity() instanceof net.minecraft.world.entity.item.FallingBlockEntity f)) return;
            if (e.getLevel().isClientSide() || !Vadsrijk.in(e.getLevel())) return;
            var pos = f.blockPosition();
            // The block is set only on air or a replaceable state. Otherwise nothing is placed,
            // yet the entity is cancelled either way. Flag 2 sends the change to clients.
            if (e.getLevel().getBlockState(pos).isAir() || e.getLevel().getBlockState(pos).canBeReplaced())
                e.getLevel().setBlock(pos, f.getBlockState(), 2);
            e.setCanceled(true);
        });

        // Schade die een speler van een baas incasseert telt als tank-bijdrage.
        Schade.NA_KLAP.add(u -> {
            // Only hits from a VadsrijkBaas on a player count; the damage amount is credited as
            // tank work.
            if (u.klap().doel() instanceof ServerPlayer p
                    && u.klap().bron() instanceof nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas b)
                b.bijdragen().tank(p.getUUID(), u.schade());
        });
        Schade.NA_HEAL.add((bron, doel, n) -> {
            // A healer standing in an arena credits that arena's boss. Loose bosses are then
            // searched within a 48-block box around the healer, so a losseStraal larger than 48
            // only counts inside that box.
            if (!(bron instanceof ServerPlayer p)) return;
            if (!(p.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
            var a = nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(p.getX(), p.getY(), p.getZ());
            var b = a == null ? null
                    : nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.baas(sl, a.id());
            if (b != null) b.bijdragen().heal(p.getUUID(), n);
            // Losse bazen zonder arena: genezing telt binnen hun straal.
            for (var lb : sl.getEntitiesOfClass(nl.qualero.guhs.feature.vadsrijk.kern.baas.VadsrijkBaas.class,
                    p.getBoundingBox().inflate(48.0),
                    x -> x.arena() == null && x.losseStraal() > 0 && !x.geplofd()
                            && x.distanceTo(p) <= x.losseStraal()))
                lb.bijdragen().heal(p.getUUID(), n);
        });
        // Checkpoint bij flauwvallen: de deur van de arena waar de speler staat.
        nl.qualero.guhs.feature.vadsrijk.kern.Flauwvallen.CHECKPOINT_KIEZER.add(p -> {
            // Outside any arena this chooser gives null.
            var a = nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.op(p.getX(), p.getY(), p.getZ());
            return a == null ? null : a.deur();
        });
    }

    // Zet de speler over bij binnenkomst in of vertrek uit het rijk.
    static void verzoen(ServerPlayer p) {
        // Acts only on a change of side, so the 20-tick calls from tick do nothing while the state
        // matches. On entry the inventory swap comes first, then the hooks get true. On exit,
        // statuses and speed modifiers are cleared before the hooks get false.
        SpelerData d = Spelers.data(p);
        boolean in = Vadsrijk.in(p);
        if (in && !d.binnen) {
            Inventaris.naarRijk(p);
            Haken.BINNEN.forEach(h -> h.accept(p, true));
            snelheid(p);
            Spelers.sync(p);
            Sieraden.stuur(p);
            Tips.toon(p, "vadsrijk.kern.tip.welkom");
        } else if (!in && d.binnen) {
            Inventaris.naarThuis(p);
            Statussen.wisAlles(p);
            snelheidUit(p);
            Haken.BINNEN.forEach(h -> h.accept(p, false));
            KernPayloads.stuurHud(p);
            Sieraden.stuur(p);
        }
    }

    // In het rijk doet vanilla-schade niets: leegte en /kill laten flauwvallen,
    // vallen gaat naar Knuffelsprong en omgevingsschade kost 5% van de max-vads.
    private static void schade(LivingIncomingDamageEvent e) {
        // Damage to non-players, or to players outside the realm, is left to vanilla.
        if (!(e.getEntity() instanceof ServerPlayer p) || !Vadsrijk.in(p)) return;
        var s = e.getSource();
        // The cancel comes before the creative check, so creative and spectator players take no
        // damage at all. Damage types not named below are dropped without any effect.
        e.setCanceled(true);
        if (p.isCreative() || p.isSpectator()) return;
        if (s.is(DamageTypes.FELL_OUT_OF_WORLD) || s.is(DamageTypes.GENERIC_KILL)) {
            Flauwvallen.flauw(p);
        } else if (s.is(DamageTypes.FALL)) {
            Knuffelsprong.valSchade(p, e.getAmount());
        } else if ((s.is(DamageTypes.LAVA) || s.is(DamageTypes.IN_FIRE) || s.is(DamageTypes.ON_FIRE)
                || s.is(DamageTypes.DROWN)) && p.invulnerableTime <= 0) {
            // Costs 5% of max vads as true damage, for example 10 when the max is 200.
            Schade.doe(new Schade.Klap(null, p, Spelers.maxVads(p) * 0.05, Element.GEEN,
                    Schade.Soort.WAAR, false, "omgeving"));
            // Ten ticks of invulnerability limit repeated lava, fire or drowning damage to one hit
            // per window.
            p.invulnerableTime = 10;
        }
    }

    /**
     * The global systems tick before the per-player loop.
     */
    private static void tick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        Statussen.tick();
        nl.qualero.guhs.feature.vadsrijk.kern.baas.Telegraaf.tick();
        Getallen.tick();
        Knuffelridder.tick(server);
        long t = server.getTickCount();

        if (t % 5 == 0) {
            LootBundel.tick();
            nl.qualero.guhs.feature.vadsrijk.kern.baas.Arenas.tick(server);
        }

        ServerLevel sl = Vadsrijk.level(server);
        // Spawners tick once per 20 ticks, and only while the realm level exists.
        if (t % 20 == 0 && sl != null) nl.qualero.guhs.feature.vadsrijk.kern.mob.Spawners.tick(sl);

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Runs for every player, including those outside the realm, so that leaving the realm
            // is caught within 20 ticks.
            if (t % 20 == 0) verzoen(p);
            if (!Vadsrijk.in(p)) continue;

            // Vanilla health, food and air stay pinned to full inside the realm; saturation is
            // kept at 0.
            if (p.getHealth() < p.getMaxHealth()) p.setHealth(p.getMaxHealth());
            p.getFoodData().setFoodLevel(20);
            p.getFoodData().setSaturation(0);
            p.setAirSupply(p.getMaxAirSupply());

            // Runs every tick with the cached stat. The early return in aanvalTempo keeps this
            // cheap when nothing has changed.
            aanvalTempo(p);
            Schade.wachtendeKlap(p);
            Knuffelsprong.tick(p);

            if (t % 20 == 0) {
                SpelerData d = Spelers.data(p);
                // Regen is capped at the maximum: with max 100, energy 95 and regen 8, the result
                // is 100.
                d.energie = Math.min(Spelers.maxEnergie(p),
                        Spelers.energie(p) + Spelers.klasse(p).energieRegen(Spelers.klasseLevel(p)));
                double max = Spelers.maxVads(p);
                // Gevecht.regen is a fraction of max vads per cycle: with max 200 and regen 0.02,
                // vads gains 4.
                d.vads = Math.min(max, Spelers.vads(p) + max * Gevecht.regen(p));
                gebied(p, d);
                snelheid(p);
            }
            // The HUD is sent every 5 ticks. Party data is sent every 10 ticks, and only to
            // players in a party.
            if (t % 5 == 0) KernPayloads.stuurHud(p);
            if (t % 10 == 0 && Partijen.party(p) != null) KernPayloads.stuurParty(p);
        }
    }

    // ── Snelheidsstatistieken ──
    // Aanvalstempo als ADD_VALUE op ATTACK_SPEED, loopsnelheid als percentage op
    // MOVEMENT_SPEED, gekapt op ±60%. Alle modifiers zijn transient en worden bij
    // het verlaten van het rijk weggehaald.
    private static final Identifier LOOP_ID = Guhs.id("vr_loopsnelheid");
    private static final Identifier AANVAL_ID = Guhs.id("vr_aanvalssnelheid");

    /** Laatst berekende aanvalssnelheid-stat per speler; gewist bij uitloggen. */
    private static final java.util.Map<java.util.UUID, Double> AANVALSSNELHEID = new java.util.concurrent.ConcurrentHashMap<>();

    /** Zet ATTACK_SPEED zo dat één aanval {@code Aanvalstempo.seconden} duurt. */
    static void aanvalTempo(net.minecraft.server.level.ServerPlayer p) {
        var attr = p.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED);
        if (attr == null) return;
        // The attribute target is attacks per second. A cycle of 0.8 s gives 1.25. A player with
        // nothing cached is passed 0.0.
        double doel = 1.0 / Aanvalstempo.seconden(p,
                AANVALSSNELHEID.getOrDefault(p.getUUID(), 0.0));
        var oud = attr.getModifier(AANVAL_ID);
        // The base is the current value minus this code's own modifier. The new amount is doel
        // minus that base, so with a base of 4.0 and doel 1.25 the modifier is -2.75.
        double zonder = attr.getValue() - (oud == null ? 0 : oud.amount());
        // When the total already matches within 1e-4, the modifier is left alone instead of being
        // replaced every tick.
        if (oud != null && java.lang.Math.abs(zonder + oud.amount() - doel) < 1e-4) return;
        attr.removeModifier(AANVAL_ID);
        attr.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                AANVAL_ID, doel - zonder, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes both realm modifiers on leaving the realm; calling it when they are absent does no
     * harm.
     */
    static void snelheidUit(ServerPlayer p) {
        AttributeInstance loop = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (loop != null) loop.removeModifier(LOOP_ID);
        AttributeInstance aanval = p.getAttribute(Attributes.ATTACK_SPEED);
        if (aanval != null) aanval.removeModifier(AANVAL_ID);
    }

    private static void snelheid(ServerPlayer p) {
        // Refreshes the cache from the stats before applying it, so later ticks use this value.
        AANVALSSNELHEID.put(p.getUUID(), Spelers.stats(p).get(Stat.AANVALSSNELHEID));
        aanvalTempo(p);
        AttributeInstance attr = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;
        Identifier id = LOOP_ID;
        // The stat is capped to ±60 and turned into a fraction. A stat of 75 gives 0.6, which
        // multiplies speed by 1.6. A stat of -80 gives -0.6, which multiplies speed by 0.4.
        double pct = java.lang.Math.max(-60, java.lang.Math.min(60, Spelers.stats(p).get(Stat.LOOPSNELHEID))) / 100.0;
        attr.removeModifier(id);
        // Values within 0.001 of zero leave no modifier at all.
        if (java.lang.Math.abs(pct) > 0.001)
            attr.addTransientModifier(new AttributeModifier(id, pct, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // Gebiedswissel: bij het betreden van een nieuw gebied een titel tonen.
    private static void gebied(ServerPlayer p, SpelerData d) {
        var g = Gebieden.op(p.getX(), p.getY(), p.getZ());
        // Outside every area the id is "". Leaving all areas therefore resets the stored id, and
        // entering an area again shows its title again.
        String id = g == null ? "" : g.id();
        if (id.equals(d.gebied)) return;
        d.gebied = id;
        if (g != null) {
            // Cities get the safe subtitle; other areas show their level range.
            Component sub = g.stad()
                    ? Component.translatable("vadsrijk.kern.gebied.veilig")
                    : Component.translatable("vadsrijk.kern.gebied.levels", g.minLevel(), g.maxLevel());
            RijkScenes.titel(p, Component.translatable(g.naamKey()).withStyle(ChatFormatting.WHITE),
                    sub, 40, 0xFFC2E8);
            // The hooks fire only on entering a real area, never on leaving to none.
            Haken.GEBIED_BETREDEN.forEach(h -> h.accept(p, g.id()));
        }
    }

}
