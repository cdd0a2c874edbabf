/*
 * Builds the party-screen state for one player as an NBT compound and pushes it to the client,
 * runs the screen's button actions and the party chat command, and reports each outcome in chat.
 * The actions delegate to Partijen, to the dungeon and raid queues in Wachtrijen and to the
 * companion registry in NepSpelers. Most of them turn the returned translation key into a message
 * whose colour depends on the key's suffix. A static map of viewers links stuur and ververs: stuur
 * records the current server tick for a player, and ververs resends state only to players recorded
 * within the last 100 ticks. init must run once so that party changes trigger ververs.
 */
package nl.qualero.guhs.feature.vadsrijk.party;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;

/**
 * Serverkant van het party-scherm: bouwt de staat die naar de cliënt gaat (de leden, de
 * metgezellen, de spelers rond je, de openstaande uitnodiging en de dungeonrij) en voert
 * de knoppen en het party-commando uit. De partijen en uitnodigingen zelf leven in
 * {@link Partijen}.
 *
 * <p>{@link #ververs} stuurt de staat opnieuw naar wie hem kort geleden via {@link #stuur}
 * kreeg.
 */
public final class PartyDienst {

    /** Spelers die de staat kregen, met de server-tick van de laatste {@link #stuur}. */
    private static final java.util.Map<java.util.UUID, Integer> KIJKERS =
            new java.util.HashMap<>();

    /** Hoeveel spelers rond je hoogstens in de staat staan. */
    public static final int MAX_SPELERS = 40;

    /**
     * Holds only static members; no instances are made.
     */
    private PartyDienst() {}

    static void init() {
        // Each party change resends state to the current viewers; the party passed to the listener
        // is unused, because every viewer's state is rebuilt from scratch.
        Partijen.VERANDERD.add(p -> {
            // The lookup yields null when no server is running, and then the change is ignored.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) ververs(server);
        });
    }

    /** Stuurt de huidige staat naar {@code speler}; {@code open} vraagt de cliënt het
     * scherm te openen. */
    public static void stuur(ServerPlayer speler, boolean open) {
        // Recording the tick here is what keeps a player a viewer: ververs drops anyone whose last
        // stuur is more than 100 ticks old, and ververs itself never renews the tick. Calling
        // stuur again, as actie does after every button, restarts that window.
        KIJKERS.put(speler.getUUID(), speler.level().getServer().getTickCount());
        PacketDistributor.sendToPlayer(speler, new PartyPayloads.Staat(staat(speler), open));
    }

    /** Verstuurt de staat naar alle kijkers die nog online zijn; wie langer dan 100 ticks
     * geen staat kreeg, valt af. */
    public static void ververs(MinecraftServer server) {
        int nu = server.getTickCount();
        // Stale viewers are dropped first. Example: a player sent state at tick 1000 is still
        // refreshed at tick 1100 (difference 100) but dropped at tick 1101 (difference 101).
        KIJKERS.entrySet().removeIf(e -> nu - e.getValue() > 100);
        // Looping over a copy of the keys means a change to the map, such as vergeet, cannot
        // disturb the loop.
        for (java.util.UUID id : new java.util.ArrayList<>(KIJKERS.keySet())) {
            ServerPlayer speler = server.getPlayerList().getPlayer(id);
            // Viewers who went offline stay in the map until their window expires; they just
            // receive nothing.
            if (speler == null) continue;
            // Refreshes pass open as false, so an update never opens the screen by itself.
            PacketDistributor.sendToPlayer(speler, new PartyPayloads.Staat(staat(speler), false));
        }
    }

    /** De vertaalsleutel van de zone voor {@code gebied}, leeg als er geen is. */
    static String zone(@Nullable String gebied) {
        // Null and empty both give the empty string, so an empty zone means none; otherwise the
        // area id is appended, so area bos gives vadsrijk.kern.gebied.bos.
        return gebied == null || gebied.isEmpty() ? "" : "vadsrijk.kern.gebied." + gebied;
    }

    /**
     * Builds the whole state from live server data on every call; nothing is cached. Keys written:
     * inParty, leider, max, the two fake-player flags, leden (party members, then companions),
     * spelers (other players), the optional uitnodiging and rij, and dungeons.
     */
    public static CompoundTag staat(ServerPlayer speler) {
        MinecraftServer server = speler.level().getServer();
        CompoundTag tag = new CompoundTag();
        Partijen.Party party = Partijen.party(speler);
        tag.putBoolean("inParty", party != null);
        // Also true when there is no party, so a player on their own is reported as leader.
        tag.putBoolean("leider", party == null || party.leider.equals(speler.getUUID()));
        // The size limit is sent as a fixed 5.
        tag.putInt("max", 5);
        tag.putBoolean("nepServer", nl.qualero.guhs.feature.vadsrijk.party.nep.NepConfig.aan());
        tag.putBoolean("nepZelf", nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.magZien(speler));

        // de partyleden, online of niet
        ListTag leden = new ListTag();
        if (party != null) {
            // Partijen.namen supplies each member with a stored name, which is how offline members
            // still appear.
            for (java.util.Map.Entry<java.util.UUID, String> e : Partijen.namen(party).entrySet()) {
                java.util.UUID id = e.getKey();
                ServerPlayer lid = server.getPlayerList().getPlayer(id);
                CompoundTag t = new CompoundTag();
                t.putString("id", id.toString());
                t.putBoolean("leider", party.leider.equals(id));
                t.putBoolean("ik", id.equals(speler.getUUID()));
                // Only online members carry level, class, spec and zone; the offline branch writes
                // just the id, the stored name and the flags.
                if (lid != null) {
                    var data = Spelers.data(lid);
                    t.putString("naam", lid.getGameProfile().name());
                    t.putBoolean("online", true);
                    t.putInt("lv", Spelers.level(lid));
                    // The class becomes a translation key by prefixing the class id.
                    t.putString("klasse", "vadsrijk.klassen.klasse." + Spelers.klasse(lid).id());
                    t.putString("spec", nl.qualero.guhs.feature.vadsrijk.hud.PartyFrames.spec(lid));
                    // een lid buiten Vadsrijk krijgt de buiten-zone
                    t.putString("zone", Vadsrijk.in(lid) ? zone(data.gebied)
                            : "vadsrijk.party.tab.buiten");
                } else {
                    // offline: de naam zoals de party hem bewaart
                    t.putString("naam", e.getValue());
                    t.putBoolean("online", false);
                }
                leden.add(t);
            }
        }
        // de metgezellen; "min" is hun resterende tijd in minuten
        long nu = server.overworld().getGameTime();
        // Companions go into the same leden list after the real members, marked npc and always
        // online.
        for (nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler npc
                : nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.metgezellen(speler)) {
            CompoundTag t = new CompoundTag();
            t.putString("id", npc.getUUID().toString());
            t.putString("naam", npc.naam());
            t.putBoolean("npc", true);
            t.putBoolean("online", true);
            t.putInt("lv", npc.nepLevel());
            t.putString("klasse", "vadsrijk.klassen.klasse." + npc.rol().klasse);
            t.putString("spec", npc.rol().key());
            // eigen tells whether the viewer owns this companion, which nepWeg requires before
            // sending it away.
            t.putBoolean("eigen", speler.getUUID().equals(npc.eigenaar));
            // dungeon marks a companion inside a dungeon; nepWeg will not dismiss such a
            // companion.
            t.putBoolean("dungeon", npc.dungeon != null);
            // A negative tot means no time limit, and then no min key is written.
            if (npc.tot >= 0L) {
                // Remaining ticks are rounded up to whole minutes of 1200 ticks and clamped at
                // zero. Example: 1201 ticks left gives (1201 + 1199) / 1200 = 2, exactly 1200
                // gives 1, and 0 gives 1199 / 1200 = 0. An expired tot of nu - 5000 gives -3801 /
                // 1200 = -3, which is clamped to 0.
                t.putInt("min", (int) Math.max(0, (npc.tot - nu + 1199L) / 1200L));
            }
            leden.add(t);
        }
        tag.put("leden", leden);

        // de andere spelers, dichtstbijzijnde eerst; buiten de testmodus alleen wie in
        // Vadsrijk is
        java.util.List<ServerPlayer> rond = new java.util.ArrayList<>();
        // Candidates are all online players except the viewer; in test mode players outside
        // Vadsrijk are included too.
        for (ServerPlayer andere : server.getPlayerList().getPlayers()) {
            if (andere == speler) continue;
            if (!Wachtrijen.TEST && !Vadsrijk.in(andere)) continue;
            rond.add(andere);
        }
        // Players in another level sort as Double.MAX_VALUE, so they come after everyone in the
        // viewer's level. Squared distance gives the same order as distance without a square root.
        rond.sort(java.util.Comparator.comparingDouble(a -> a.level() == speler.level()
                ? a.distanceToSqr(speler) : Double.MAX_VALUE));
        ListTag spelers = new ListTag();
        // At most MAX_SPELERS entries are sent: with 55 candidates only the nearest 40 are kept,
        // and a shorter list is sent whole.
        for (ServerPlayer s : rond.subList(0, Math.min(MAX_SPELERS, rond.size()))) {
            var data = Spelers.data(s);
            CompoundTag t = new CompoundTag();
            t.putString("id", s.getUUID().toString());
            t.putString("naam", s.getGameProfile().name());
            t.putInt("lv", Spelers.level(s));
            t.putString("zone", zone(data.gebied));
            // Distance is in whole blocks, truncated, or -1 when the other player is in a
            // different level.
            t.putInt("afstand", s.level() == speler.level() ? (int) s.distanceTo(speler) : -1);
            Partijen.Party andereParty = Partijen.party(s);
            t.putBoolean("party", andereParty != null);
            // samen compares party objects by identity, and the null check keeps two players
            // without a party from counting as together.
            t.putBoolean("samen", andereParty != null && andereParty == party);
            // True when the other player's pending invitation came from the viewer; calling equals
            // on the viewer's UUID means a null lookup result needs no separate check.
            t.putBoolean("uitgenodigd", speler.getUUID().equals(Partijen.uitnodigingVan(s.getUUID())));
            spelers.add(t);
        }
        tag.put("spelers", spelers);

        // de openstaande uitnodiging, met de naam van wie uitnodigde
        java.util.UUID van = Partijen.uitnodigingVan(speler.getUUID());
        // Written only when the viewer has a pending invitation; an inviter who is offline shows
        // as ?.
        if (van != null) {
            ServerPlayer uitnodiger = server.getPlayerList().getPlayer(van);
            tag.putString("uitnodiging",
                    uitnodiger != null ? uitnodiger.getGameProfile().name() : "?");
        }

        // de dungeonrij — één voor de server, dus voor iedereen gelijk
        ListTag dungeons = new ListTag();
        // The shared dungeon queue may be absent; then dungeons is sent empty and rij is left out.
        DungeonWachtrij rij = Wachtrijen.DUNGEON;
        if (rij != null) {
            for (String dungeon : rij.dungeons()) {
                CompoundTag t = new CompoundTag();
                t.putString("id", dungeon);
                // The display name is a chat component, serialised to NBT with the component
                // codec; if encoding fails, an empty compound is sent instead of throwing.
                t.put("naam", net.minecraft.network.chat.ComponentSerialization.CODEC
                        .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, rij.naam(dungeon))
                        .result().orElse(new CompoundTag()));
                dungeons.add(t);
            }
            // wie in een rij staat krijgt de naam van die dungeon
            String rijId = rij.rijVan(speler.getUUID());
            // rij is written only while the viewer is in a queue, carrying that dungeon's display
            // name encoded the same way.
            if (rijId != null) {
                tag.put("rij", net.minecraft.network.chat.ComponentSerialization.CODEC
                        .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, rij.naam(rijId))
                        .result().orElse(new CompoundTag()));
            }
        }
        tag.put("dungeons", dungeons);
        return tag;
    }

    /** Voert een knop uit het scherm uit en stuurt daarna de nieuwe staat terug. */
    public static void actie(ServerPlayer speler, String actie, String arg) {
        // A malformed UUID leaves id null, and each action that needs an id then does nothing
        // instead of failing.
        java.util.UUID id = null;
        try {
            id = arg.isEmpty() ? null : java.util.UUID.fromString(arg);
        } catch (IllegalArgumentException ignoreer) {
        }
        MinecraftServer server = speler.level().getServer();
        // Unknown action names fall through to the empty default, but the state is still sent back
        // afterwards.
        switch (actie) {
            case "uitnodigen" -> {
                // An invitation needs the target online; an unknown or offline id is ignored.
                ServerPlayer doel = id == null ? null : server.getPlayerList().getPlayer(id);
                if (doel != null) nodigUit(speler, doel);
            }
            case "accepteer" -> accepteer(speler);
            case "weiger" -> weiger(speler);
            case "verlaat" -> verlaat(speler);
            case "verwijder" -> { if (id != null) verwijder(speler, id); }
            case "leider" -> { if (id != null) leider(speler, id); }
            // rij takes arg as a dungeon id, not as a UUID.
            case "rij" -> rij(speler, arg);
            case "raid" -> raid(speler, arg == null ? "" : arg);
            case "nepweg" -> { if (id != null) nepWeg(speler, id); }
            default -> { }
        }
        // na elke actie de nieuwe staat terug
        stuur(speler, false);
    }

    // ===== de acties, met meldingen in de chat ==============================================

    static void zeg(ServerPlayer speler, Component tekst, net.minecraft.ChatFormatting kleur) {
        // Styling a copy leaves the caller's component unchanged, so one component can be sent to
        // several players.
        speler.sendSystemMessage(tekst.copy().withStyle(kleur));
    }

    static MutableComponent knop(String key, String cmd, net.minecraft.ChatFormatting kleur) {
        // Builds a clickable chat button: the translated key in brackets, bold and coloured, which
        // runs cmd when clicked and shows the translation of key + .uitleg on hover.
        return Component.literal("[").append(Component.translatable(key)).append("]")
                .withStyle(kleur, net.minecraft.ChatFormatting.BOLD)
                .withStyle(s -> s
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand(cmd))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                                Component.translatable(key + ".uitleg"))));
    }

    static void aanParty(ServerPlayer speler, Component tekst) {
        // Sends to each player Partijen.leden returns except the acting player, who gets their own
        // message separately.
        for (ServerPlayer lid : Partijen.leden(speler)) {
            if (lid != speler) zeg(lid, tekst, net.minecraft.ChatFormatting.LIGHT_PURPLE);
        }
    }

    public static String nodigUit(ServerPlayer speler, ServerPlayer doel) {
        // Partijen.nodigUit returns a translation key. A key ending in uitgenodigd counts as
        // success; any other key is shown in gold, with the target's name as argument.
        String uitkomst = Partijen.nodigUit(speler, doel);
        zeg(speler, Component.translatable(uitkomst, doel.getGameProfile().name()),
                uitkomst.endsWith("uitgenodigd") ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                        : net.minecraft.ChatFormatting.GOLD);
        if (uitkomst.endsWith("uitgenodigd")) {
            String naam = speler.getGameProfile().name();
            // The invitee gets a chat line with accept and decline buttons that run the same party
            // subcommands as typing them, plus a payload for the client.
            doel.sendSystemMessage(Component.translatable("vadsrijk.party.uitnodiging", naam)
                    .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE).append(" ")
                    .append(knop("vadsrijk.party.knop.accepteer",
                            "/guhs vadsrijk party accepteer",
                            net.minecraft.ChatFormatting.GREEN))
                    .append(" ")
                    .append(knop("vadsrijk.party.knop.weiger",
                            "/guhs vadsrijk party weiger", net.minecraft.ChatFormatting.RED)));
            PacketDistributor.sendToPlayer(doel, new PartyPayloads.Uitnodiging(naam));
            // een geluidje bij de uitgenodigde
            doel.level().playSound(null, doel.blockPosition(),
                    net.minecraft.sounds.SoundEvents.NOTE_BLOCK_CHIME.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.4f);
            // Viewers are refreshed so screens still within their 100-tick window show the new
            // invitation.
            ververs(speler.level().getServer());
        }
        return uitkomst;
    }

    public static String accepteer(ServerPlayer speler) {
        // Success is recognised by the suffix erbij; the key gets an empty argument.
        String uitkomst = Partijen.accepteer(speler);
        zeg(speler, Component.translatable(uitkomst, ""),
                uitkomst.endsWith("erbij") ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                        : net.minecraft.ChatFormatting.GOLD);
        if (uitkomst.endsWith("erbij")) {
            // The other members are told who joined. This runs after Partijen.accepteer, and the
            // joining player, as the actor, is skipped by aanParty.
            aanParty(speler, Component.translatable("vadsrijk.party.erbij.ander",
                    speler.getGameProfile().name()));
        }
        return uitkomst;
    }

    public static String weiger(ServerPlayer speler) {
        // The inviter is looked up before Partijen.weiger runs, so they can still be told even if
        // refusing removes the invitation.
        java.util.UUID van = Partijen.uitnodigingVan(speler.getUUID());
        String uitkomst = Partijen.weiger(speler);
        zeg(speler, Component.translatable(uitkomst), net.minecraft.ChatFormatting.GRAY);
        ServerPlayer uitnodiger = van == null ? null
                : speler.level().getServer().getPlayerList().getPlayer(van);
        // With no invitation, or an inviter who is offline, only the refusing player gets a
        // message.
        if (uitnodiger != null) {
            zeg(uitnodiger, Component.translatable("vadsrijk.party.geweigerd.ander",
                    speler.getGameProfile().name()), net.minecraft.ChatFormatting.GRAY);
        }
        ververs(speler.level().getServer());
        return uitkomst;
    }

    public static void verlaat(ServerPlayer speler) {
        // Without a party nothing changes; the player only gets a gold notice.
        if (Partijen.party(speler) == null) {
            zeg(speler, Component.translatable("vadsrijk.kern.party.geen_party"),
                    net.minecraft.ChatFormatting.GOLD);
            return;
        }
        // The others are told before Partijen.verlaat runs, while the player is still a member and
        // aanParty can still find the party.
        aanParty(speler, Component.translatable("vadsrijk.party.weg.ander",
                speler.getGameProfile().name()));
        Partijen.verlaat(speler.getUUID());
        zeg(speler, Component.translatable("vadsrijk.kern.party.weg"),
                net.minecraft.ChatFormatting.LIGHT_PURPLE);
    }

    public static String verwijder(ServerPlayer speler, java.util.UUID wie) {
        Partijen.Party party = Partijen.party(speler);
        // The member's name is read before removal, falling back to ? when there is no party or no
        // stored name.
        String naam = party == null ? "?" : party.namen.getOrDefault(wie, "?");
        // bij een metgezel de naam ophalen vóór het verwijderen
        nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler npc
                = nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.van(wie);
        // A companion's own name overrides the stored member name.
        if (npc != null) naam = npc.naam();
        String uitkomst = Partijen.verwijder(speler, wie);
        zeg(speler, Component.translatable(uitkomst, naam),
                uitkomst.endsWith("verwijderd") ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                        : net.minecraft.ChatFormatting.GOLD);
        // On success the rest of the party and, if online, the removed player are told; on failure
        // only the actor sees the gold message.
        if (uitkomst.endsWith("verwijderd")) {
            aanParty(speler, Component.translatable("vadsrijk.party.verwijderd.ander", naam));
            ServerPlayer weg = speler.level().getServer().getPlayerList().getPlayer(wie);
            if (weg != null) {
                zeg(weg, Component.translatable("vadsrijk.party.verwijderd.jij",
                        speler.getGameProfile().name()), net.minecraft.ChatFormatting.GOLD);
            }
        }
        return uitkomst;
    }

    public static String leider(ServerPlayer speler, java.util.UUID wie) {
        // Leadership changes first; the name is then read from the caller's party, falling back to
        // ?.
        String uitkomst = Partijen.maakLeider(speler, wie);
        Partijen.Party party = Partijen.party(speler);
        String naam = party == null ? "?" : party.namen.getOrDefault(wie, "?");
        zeg(speler, Component.translatable(uitkomst, naam),
                uitkomst.endsWith("nieuwe_leider") ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                        : net.minecraft.ChatFormatting.GOLD);
        // Only a key ending in nieuwe_leider counts as success and is echoed to the other members.
        if (uitkomst.endsWith("nieuwe_leider")) {
            aanParty(speler, Component.translatable("vadsrijk.kern.party.nieuwe_leider", naam));
        }
        return uitkomst;
    }

    public static void rij(ServerPlayer speler, String dungeon) {
        Component bericht = Wachtrijen.dungeon(speler, dungeon);
        // A null or empty answer from the queue produces no chat line; only a non-empty message is
        // shown.
        if (bericht != null && !bericht.getString().isEmpty()) {
            zeg(speler, bericht, net.minecraft.ChatFormatting.GOLD);
        }
    }

    public static void raid(ServerPlayer speler) {
        // The form without an argument passes an empty choice to Wachtrijen.raid.
        raid(speler, "");
    }

    public static void raid(ServerPlayer speler, String welke) {
        Component bericht = Wachtrijen.raid(speler, welke);
        // Wachtrijen.raid returns null on success and a message on failure; on success each player
        // in Wachtrijen.groep is told they are in.
        if (bericht != null) {
            zeg(speler, bericht, net.minecraft.ChatFormatting.GOLD);
        } else {
            // gelukt: de hele groep krijgt het bericht
            for (ServerPlayer lid : Wachtrijen.groep(speler)) {
                zeg(lid, Component.translatable("vadsrijk.party.raid.erin"),
                        net.minecraft.ChatFormatting.LIGHT_PURPLE);
            }
        }
    }

    /** Alleen de eigenaar stuurt een metgezel weg, en niet zolang die in een dungeon is. */
    public static void nepWeg(ServerPlayer speler, java.util.UUID id) {
        var npc = nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.van(id);
        // Unknown ids and companions owned by someone else are ignored without a message, and so
        // is a companion that is in a dungeon.
        if (npc == null || !speler.getUUID().equals(npc.eigenaar)) return;
        if (npc.dungeon == null) nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers
                .afscheid(npc, "doei");
    }

    // ===== het commando =======================================================

    public static LiteralArgumentBuilder<CommandSourceStack> commando() {
        // Registers the party command tree: without an argument it opens the party menu, and most
        // subcommands call the same action methods as the screen buttons. Commands return 1 even
        // when the action fails, since failures are reported in chat; only a name that lid cannot
        // resolve returns 0.
        return Commands.literal("party")
                .executes(c -> {
                    // getPlayerOrException makes this subcommand usable only by players, as are
                    // the others.
                    ServerPlayer speler = c.getSource().getPlayerOrException();
                    // zonder argument: het party-menu openen
                    nl.qualero.guhs.feature.vadsrijk.menu.MenuServer.open(speler, "party");
                    return 1;
                })
                .then(Commands.literal("uitnodigen")
                        .then(Commands.argument("speler", EntityArgument.player())
                                .executes(c -> {
                                    nodigUit(c.getSource().getPlayerOrException(),
                                            EntityArgument.getPlayer(c, "speler"));
                                    return 1;
                                })))
                .then(Commands.literal("accepteer")
                        .executes(c -> {
                            accepteer(c.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("weiger")
                        .executes(c -> {
                            weiger(c.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("verlaat")
                        .executes(c -> {
                            verlaat(c.getSource().getPlayerOrException());
                            return 1;
                        }))
                .then(Commands.literal("verwijder")
                        .then(Commands.argument("speler", StringArgumentType.word())
                                .executes(c -> {
                                    ServerPlayer speler = c.getSource().getPlayerOrException();
                                    // Names are resolved through lid, which matches members and
                                    // companions of the caller's party, ignoring case.
                                    UUID id = lid(speler, StringArgumentType.getString(c, "speler"));
                                    if (id == null) {
                                        c.getSource().sendFailure(
                                                Component.translatable("vadsrijk.kern.party.geen_lid"));
                                        return 0;
                                    }
                                    verwijder(speler, id);
                                    return 1;
                                })))
                .then(Commands.literal("leider")
                        .then(Commands.argument("speler", StringArgumentType.word())
                                .executes(c -> {
                                    ServerPlayer speler = c.getSource().getPlayerOrException();
                                    UUID id = lid(speler, StringArgumentType.getString(c, "speler"));
                                    if (id == null) {
                                        c.getSource().sendFailure(
                                                Component.translatable("vadsrijk.kern.party.geen_lid"));
                                        return 0;
                                    }
                                    leider(speler, id);
                                    return 1;
                                })))
                // zonder argument een lege keuze, anders de genoemde raid
                .then(Commands.literal("raid")
                        .executes(c -> {
                            raid(c.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.argument("welke", StringArgumentType.word())
                                .suggests((c, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                        .suggest(Wachtrijen.RAIDS.stream()
                                                // z8 pas voorstellen als de zonepoort tot 8 open is
                                                .filter(r -> !r.equals("z8")
                                                        || nl.qualero.guhs.feature.vadsrijk
                                                        .zonepoort.ZonePoort.open() >= 8),
                                                builder))
                                .executes(c -> {
                                    // Suggestions only limit what is offered, so any word typed
                                    // reaches Wachtrijen.raid.
                                    raid(c.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(c, "welke"));
                                    return 1;
                                })))
                // in de rij voor een dungeon
                .then(Commands.literal("rij")
                        .then(Commands.argument("dungeon", StringArgumentType.word())
                                .suggests((c, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                        .suggest(Wachtrijen.DUNGEON == null
                                                ? java.util.List.of()
                                                : Wachtrijen.DUNGEON.dungeons(), builder))
                                .executes(c -> {
                                    // Suggestions are empty when the dungeon queue is absent.
                                    rij(c.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(c, "dungeon"));
                                    return 1;
                                })))
                // een metgezel rekruteren op id
                .then(Commands.literal("nepmee")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    ServerPlayer speler = c.getSource().getPlayerOrException();
                                    nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler npc
                                            = nep(StringArgumentType.getString(c, "id"));
                                    // An id that is malformed or unknown reports
                                    // vadsrijk.party.nep.weg; otherwise NepSpelers.rekruteer
                                    // returns the key, and the suffix .mee marks success.
                                    String uitkomst = npc == null ? "vadsrijk.party.nep.weg"
                                            : nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers
                                            .rekruteer(speler, npc);
                                    zeg(speler,
                                            Component.translatable(uitkomst,
                                                    npc == null ? "" : npc.naam()),
                                            uitkomst.endsWith(".mee")
                                                    ? net.minecraft.ChatFormatting.LIGHT_PURPLE
                                                    : net.minecraft.ChatFormatting.GOLD);
                                    return 1;
                                })))
                // een eigen metgezel wegsturen op id
                .then(Commands.literal("nepweg")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> {
                                    nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler npc
                                            = nep(StringArgumentType.getString(c, "id"));
                                    // Unknown ids are ignored without a message; nepWeg checks
                                    // ownership and dungeon state.
                                    if (npc != null) nepWeg(
                                            c.getSource().getPlayerOrException(), npc.getUUID());
                                    return 1;
                                })));
    }

    /** Zoekt een metgezel op id; {@code null} bij een ongeldig id. */
    @Nullable
    static nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpeler nep(String s) {
        try {
            // UUID.fromString throws IllegalArgumentException on malformed text, which becomes
            // null here, the same result as an unknown id.
            return nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers
                    .van(UUID.fromString(s));
        } catch (IllegalArgumentException ignoreer) {
            return null;
        }
    }

    /** Zoekt een party-lid of een metgezel in de party op naam, ongeacht hoofdletters. */
    @Nullable
    static UUID lid(ServerPlayer speler, String naam) {
        Partijen.Party party = Partijen.party(speler);
        // Without a party there is nothing to match.
        if (party == null) return null;
        // Members are checked before companions, so a member whose name equals a companion's name
        // wins.
        for (java.util.Map.Entry<UUID, String> e : Partijen.namen(party).entrySet()) {
            if (e.getValue().equalsIgnoreCase(naam)) return e.getKey();
        }
        // daarna de metgezellen in de party
        for (UUID npcId : party.npcs) {
            var npc = nl.qualero.guhs.feature.vadsrijk.party.nep.NepSpelers.van(npcId);
            if (npc != null && npc.naam().equalsIgnoreCase(naam)) return npcId;
        }
        return null;
    }

    /** Haalt {@code id} uit de kijkers. */
    static void vergeet(UUID id) {
        // Removing an id that is not present does nothing.
        KIJKERS.remove(id);
    }
}
