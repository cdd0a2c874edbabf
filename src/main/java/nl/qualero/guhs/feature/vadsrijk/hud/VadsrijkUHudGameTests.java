/*
 * Gametests that run PartyFrames and Emotes on mock players and round-trip their packets through a
 * byte buffer with overDeDraad. partyFramesSync builds a two-player party and checks the frame
 * contents, an offline member, the fake party, choosing a target and leaving the party. emoteSync
 * checks the emote lock, how movement ends a looping emote, hug pairing by distance, and the
 * EmoteSpeel codec. Each test clears party and emote state in finally, so leftover state does not
 * leak into the rest of the batch.
 */
package nl.qualero.guhs.feature.vadsrijk.hud;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

import nl.qualero.guhs.feature.vadsrijk.kern.Status;
import nl.qualero.guhs.feature.vadsrijk.kern.Statussen;
import nl.qualero.guhs.feature.vadsrijk.kern.party.Partijen;
import nl.qualero.guhs.gametest.GuhMockPlayer;
import nl.qualero.guhs.gametest.GuhTest;

/** Gametests voor de party-frames en emotes; de pakketten gaan ook door een buffer heen en terug. */
public class VadsrijkUHudGameTests {
    private static final String BATCH = "vadsrijk_u_hud";

    /**
     * The buffer carries the level's registry access, which RegistryFriendlyByteBuf requires.
     */
    private static <T> T overDeDraad(GameTestHelper helper, StreamCodec<RegistryFriendlyByteBuf, T> codec, T waarde) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                helper.getLevel().registryAccess());
        codec.encode(buf, waarde);
        T terug = codec.decode(buf);
        // Leftover bytes mean the decoder read fewer fields than the encoder wrote, even if the
        // decoded value happens to look right.
        helper.assertTrue(buf.readableBytes() == 0, "the whole message is read");
        return terug;
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void partyFramesSync(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper), b = GuhMockPlayer.of(helper);
        try {
            // Before any party exists, a gets no frames at all.
            helper.assertTrue(PartyFrames.frames(a).isEmpty(), "no party: nothing");

            // Twee spelers, een party: a ziet alleen b, en omgekeerd ook.
            Partijen.nodigUit(a, b);
            helper.assertTrue("vadsrijk.kern.party.erbij".equals(Partijen.accepteer(b)), "b joins a's party");
            // The buff is given to b so the frame's buff list can be checked further down.
            Statussen.geef(b, Status.VAHOEG, 200, 0.2, null);

            List<UHudPayloads.Frame> l = PartyFrames.frames(a);
            // Frames exclude the viewer, so a party of two gives a exactly one frame.
            helper.assertTrue(l.size() == 1, "a sees one other member, not itself: " + l.size());
            UHudPayloads.Frame f = l.get(0);
            helper.assertTrue(f.id().equals(b.getUUID()) && f.naam().equals(b.getGameProfile().name()),
                    "the frame is b");
            helper.assertTrue(!f.leider() && f.staat() == UHudPayloads.STAAT_OK, "b is no leader and fine");
            helper.assertTrue(f.max() > 0 && f.vads() > 0 && f.level() >= 1
                    && !f.klasse().isEmpty() && !f.spec().isEmpty(), "vads/level/class/spec filled");
            helper.assertTrue(f.buffs().contains(Status.VAHOEG.ordinal()), "b's buff is in the frame");
            helper.assertTrue(f.dim().equals(b.level().dimension().identifier().toString()), "b's world is sent");
            // b joined a's party by accepting a's invite, and b's frame list shows a as the
            // leader.
            helper.assertTrue(PartyFrames.frames(b).get(0).leider(), "b sees a as the leader");

            // Een lid dat niet online is, verschijnt als offline.
            var weg = UUID.randomUUID();
            // A random UUID is added straight to the member list, which skips the invite step and
            // stands for a member who is offline. It shows up as the second frame, after b.
            Partijen.party(a).leden.add(weg);
            List<UHudPayloads.Frame> l2 = PartyFrames.frames(a);
            helper.assertTrue(l2.size() == 2 && l2.get(1).staat() == UHudPayloads.STAAT_OFFLINE,
                    "offline member shows as offline");
            // It is removed again so the steps that follow see a party of just a and b.
            Partijen.party(a).leden.remove(weg);

            // Het bericht overleeft de draad.
            var p = overDeDraad(helper, UHudPayloads.Party.STREAM_CODEC, new UHudPayloads.Party(l2, false));
            // Record equality compares every field, including the buff lists, so this checks the
            // whole codec and not only the count.
            helper.assertTrue(p.leden().equals(l2), "the party message survives the wire");

            // De nep-party ook.
            var nep = overDeDraad(helper, UHudPayloads.Party.STREAM_CODEC,
                    new UHudPayloads.Party(PartyFrames.nepLeden(a, 4), true));
            // nepLeden(a, 4) yields four frames, and the nep flag must survive the round trip
            // together with them.
            helper.assertTrue(nep.nep() && nep.leden().size() == 4, "the fake party survives the wire");

            // Kiezen zet het doel.
            PartyFrames.kies(a, b.getUUID());
            helper.assertTrue(PartyFrames.gekozen(a) == b, "a chose b");

            // Wie de party verlaat, is geen doel meer.
            Partijen.verlaat(b.getUUID());
            // Once b has left, a has no other member, so both the frames and the chosen target are
            // gone.
            helper.assertTrue(PartyFrames.frames(a).isEmpty() && PartyFrames.gekozen(a) == null,
                    "b left: no frames, no target");
        } finally {
            // Cleanup runs even when an assertion throws, so later tests in the batch start with
            // no party or frame state.
            Partijen.verlaat(a.getUUID());
            Partijen.verlaat(b.getUUID());
            PartyFrames.vergeet(a.getUUID());
            PartyFrames.vergeet(b.getUUID());
        }
        helper.succeed();
    }

    @GuhTest(template = "empty", batch = BATCH)
    public static void emoteSync(GameTestHelper helper) {
        ServerPlayer a = GuhMockPlayer.of(helper), b = GuhMockPlayer.of(helper), c = GuhMockPlayer.of(helper);
        try {
            // b stands 1.5 blocks from a and c stands 20 blocks away, so only b is close enough to
            // be pulled into a's hug.
            b.snapTo(a.getX() + 1.5, a.getY(), a.getZ());
            c.snapTo(a.getX() + 20.0, a.getY(), a.getZ());

            // Een loop-emote, en de anti-spam.
            helper.assertTrue(Emotes.speel(c, Emote.DANS, false) == null
                    && Emotes.actief(c).emote() == Emote.DANS, "c dances");
            // A success returns null; a second emote straight after the first is refused with the
            // wait key instead.
            helper.assertTrue("vadsrijk.uhud.emote.even_wachten".equals(Emotes.speel(c, Emote.ZWAAI, false)),
                    "anti-spam");
            // The refused wave must not replace the dance that is already running.
            helper.assertTrue(Emotes.actief(c).emote() == Emote.DANS, "still dancing after the refused wave");

            // Stilstaan: de loop gaat door.
            Emotes.tick(helper.getLevel().getServer());
            // One tick without movement leaves a looping emote active.
            helper.assertTrue(Emotes.actief(c) != null, "standing still: the loop goes on");
            // Bewegen breekt de loop af.
            c.snapTo(c.getX() + 1.0, c.getY(), c.getZ());
            // After c moves one block, the next tick ends the loop.
            Emotes.tick(helper.getLevel().getServer());
            helper.assertTrue(Emotes.actief(c) == null, "moving stops the loop");

            helper.assertTrue(Emotes.speel(a, Emote.KNUFFEL, false) == null, "a hugs someone");
            // a's hug also starts the hug emote on b, the nearby player.
            helper.assertTrue(Emotes.actief(a).emote() == Emote.KNUFFEL
                    && Emotes.actief(b) != null && Emotes.actief(b).emote() == Emote.KNUFFEL, "a and b hug");
            // c staat te ver weg voor een knuffel.
            helper.assertTrue(Emotes.actief(c) == null, "c is too far to be hugged");
            // knuffelMaatje finds no partner for c within hug range.
            helper.assertTrue(Emotes.knuffelMaatje(c) == null, "nobody near c");

            // Het bericht overleeft de draad.
            UHudPayloads.EmoteSpeel s = overDeDraad(helper, UHudPayloads.EmoteSpeel.STREAM_CODEC,
                    new UHudPayloads.EmoteSpeel(a.getId(), "knuffel", 7));
            // The entity id, the name and the elapsed value 7 all come back unchanged.
            helper.assertTrue(s.entity() == a.getId() && Emote.van(s.emote()) == Emote.KNUFFEL
                    && s.verstreken() == 7, "the emote message survives the wire");

            helper.assertTrue(Emote.van("bestaat_niet") == null, "unknown emote");
            // Every emote must either loop or have a positive tick count.
            for (Emote e : Emote.values()) helper.assertTrue(e.loop || e.ticks > 0,
                    "timed emote has a length: " + e.id);
        } finally {
            // Every emote state is cleared through Emotes.vergeet, covering all three players.
            for (var p : new ServerPlayer[]{a, b, c}) Emotes.vergeet(p.getUUID());
        }
        helper.succeed();
    }
}
