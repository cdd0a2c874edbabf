package nl.qualero.guhs.feature.guhwinter.tekenen;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** One door for everything that touches the drawing editor.
 *
 *  The editor is server-driven: opening it records a session here, the canvas
 *  sends pixels back, and saving runs a chain of checks before anything lands.
 *  Callers only ask {@link #openEditor}; the rules live in one place.
 *
 *  Save limits:
 *
 *    · a player may save at most once every 2 seconds,
 *    · and 20 times per rolling 10 minutes. */
public final class Tekeningen {

    /** Minimum gap between two saves. */
    private static final long OPSLAAN_PAUZE_MS = 2_000;
    /** Hard ceiling: at most this many saves per rolling window. */
    private static final long OPSLAAN_VENSTER_MS = 10 * 60_000;
    private static final int OPSLAAN_MAX = 20;

    /** Drawing requests are rate-limited per player: at most {@code VRAAG_MAX}
     *  per {@code VRAAG_VENSTER_MS}. */
    private static final long VRAAG_VENSTER_MS = 10_000;
    private static final int VRAAG_MAX = 60;

    /** A session the editor is working on, matched back to its canvas.
     *  {@code bestaande} is the drawing being edited, or null for a fresh one;
     *  {@code klaar} is called with the saved drawing after a successful save. */
    private record Sessie(int token, Doel doel, @Nullable UUID bestaande, @Nullable java.util.function.Consumer<Tekening> klaar) {}
    private static final Map<UUID, Sessie> SESSIES = new HashMap<>();
    private static final Map<UUID, Deque<Long>> OPSLAGEN = new HashMap<>();
    private static final Map<UUID, long[]> VRAGEN = new HashMap<>();
    private static int volgende = 1;

    private Tekeningen() {}

    /** Open the editor, optionally on an existing drawing — e.g. re-editing the
     *  tree you already placed. */
    public static void openEditor(ServerPlayer speler, Doel doel, @Nullable UUID bestaande) {
        openEditor(speler, doel, bestaande, null);
    }

    /** The one way anything gets a canvas. Opens the editor, optionally onto an
     *  existing drawing of the player's own, and hands the saved drawing to
     *  {@code klaar} when its save succeeds.
     *
     *  A coat of arms is not drawn here. */
    public static void openEditor(ServerPlayer speler, Doel doel, @Nullable UUID bestaande, @Nullable java.util.function.Consumer<Tekening> klaar) {
        // A coat of arms is refused outright rather than opened, so callers must route WAPEN
        // elsewhere before calling.
        if (doel == Doel.WAPEN) throw new IllegalArgumentException("a coat of arms is zone8.wapen.Z8Wapens' own");
        var server = speler.level().getServer();
        var data = TekeningenData.get(server);
        // With no drawing named, a Christmas tree reopens the player's current tree, so re-editing
        // keeps its id instead of adding a second tree.
        if (doel == Doel.KERSTBOOM && bestaande == null) bestaande = data.kerstboomVan(speler.getUUID());

        // Only your own drawing can be re-edited; someone else's map is a fresh canvas.
        var eigenOud = bestaande == null ? null : data.get(bestaande);
        if (eigenOud != null && !eigenOud.maker().equals(speler.getUUID())) eigenOud = null;

        // Tokens count up across all players; each open gets a new one, so a canvas from an
        // earlier open no longer matches.
        int token = volgende++;
        // One session per player: opening again replaces the previous session and its klaar
        // callback.
        SESSIES.put(speler.getUUID(), new Sessie(token, doel, eigenOud == null ? null : eigenOud.id(), klaar));
        // An empty pixel array tells the canvas to start blank.
        PacketDistributor.sendToPlayer(speler, new TekenPayloads.Open(token, doel.id(),
                eigenOud == null ? new byte[0] : TekenPixels.pak(eigenOud.pixels())));
    }

    /** The item standing for a saved drawing. The stored maker name rides
     *  along so the tooltip holds with nobody online; an unknown drawing
     *  gets "?" as maker.
     *
     *  <p>The one-argument form reads the running server. The two-argument
     *  form skips the lookup. */
    public static net.minecraft.world.item.ItemStack maakItem(UUID id) {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        var t = server == null ? null : get(server, id);
        // Without a running server, or for an unknown id, the maker shows as "?".
        return maakItem(id, t == null ? "?" : t.makerNaam());
    }

    public static net.minecraft.world.item.ItemStack maakItem(UUID id, String maker) {
        var stack = new net.minecraft.world.item.ItemStack(TekenenFeature.TEKENING.get());
        stack.set(TekenenFeature.TEKENING_REF.get(), new TekeningRef(id, maker));
        return stack;
    }

    @Nullable public static Tekening get(net.minecraft.server.MinecraftServer server, UUID id) {
        return TekeningenData.get(server).get(id);
    }

    /** Hand a stack to a player; whatever does not fit lands at their feet. */
    public static void geef(ServerPlayer speler, net.minecraft.world.item.ItemStack stack) {
        // add may take part of the stack and shrink it; only a non-empty remainder is dropped.
        if (!speler.getInventory().add(stack) && !stack.isEmpty())
            speler.drop(stack, false);
    }

    // -------------------------------------------------------------- flow -----

    /** The canvas finished; verify, save, play the confirmation. */
    static void opslaan(ServerPlayer speler, int token, byte[] pak) {
        var sessie = SESSIES.get(speler.getUUID());
        // A stale or unknown token is answered, not ignored, so the canvas is never left waiting.
        if (sessie == null || sessie.token() != token) { antwoord(speler, token, false, "guhwinter.tekenen.fout.sessie"); return; }

        // The limit is checked and recorded before unpacking, so a save later refused for bad
        // pixels or by the Doel still counts against it.
        if (!magOpslaan(speler.getUUID())) { antwoord(speler, token, false, "guhwinter.tekenen.fout.rustig"); return; }

        var px = TekenPixels.pakUit(pak);
        if (px == null) { antwoord(speler, token, false, "guhwinter.tekenen.fout.kapot"); return; }

        // weiger gives a translation key to refuse with, or null to allow.
        var weiger = sessie.doel().weiger(speler, sessie.bestaande());
        if (weiger != null) { antwoord(speler, token, false, weiger); return; }

        var server = speler.level().getServer();
        var data = TekeningenData.get(server);
        long nu = System.currentTimeMillis();
        String naam = speler.getGameProfile().name();

        // Re-editing your own map updates in place: same id, so everything that
        // references it follows along by itself.
        var oud = sessie.bestaande() == null ? null : data.get(sessie.bestaande());
        // Ownership is checked again at save time; if the old drawing is gone, the save becomes a
        // new drawing with a fresh id.
        var t = oud != null && oud.maker().equals(speler.getUUID())
                ? oud.bewerkt(naam, px, nu)
                : new Tekening(UUID.randomUUID(), speler.getUUID(), naam, sessie.doel(), 1, nu, nu, px);

        data.zet(t);
        // The session ends only on success; every refusal above keeps it, so the same canvas can
        // retry with its token.
        SESSIES.remove(speler.getUUID());
        // Only edits in place broadcast this, so clients drop pixels they cached for that id.
        if (oud != null) PacketDistributor.sendToAllPlayers(new TekenPayloads.Vergeet(t.id()));

        if (t.doel() == Doel.KERSTBOOM) data.zetKerstboom(speler.getUUID(), t.id());

        antwoord(speler, token, true, "");
        speler.level().playSound(null, speler.blockPosition(),
                net.minecraft.sounds.SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
        // The Doel hook and klaar both run after the drawing is stored and the reply sent.
        t.doel().opgeslagen(speler, t);
        // Handed back once the drawing exists.
        if (sessie.klaar() != null) sessie.klaar().accept(t);
    }

    /** Drawn and discarded. */
    static void annuleer(ServerPlayer speler, int token) {
        var sessie = SESSIES.get(speler.getUUID());
        // A late cancel from an older canvas cannot end a newer session.
        if (sessie != null && sessie.token() == token) SESSIES.remove(speler.getUUID());
    }

    /** A client asked for one drawing; answer with its maker and pixels, or an
     *  empty answer if it does not exist. Rate-limited per player; requests
     *  over the limit are dropped silently. */
    static void vraag(ServerPlayer speler, UUID id) {
        long nu = System.currentTimeMillis();
        var v = VRAGEN.computeIfAbsent(speler.getUUID(), k -> new long[]{nu, 0});
        // Fixed window, not rolling: it restarts at the first request more than 10 s after the
        // last restart. Example: 60 requests at 0 s, the 61st at 5 s is dropped, one at 10.5 s is
        // allowed.
        if (nu - v[0] > VRAAG_VENSTER_MS) { v[0] = nu; v[1] = 0; }
        if (++v[1] > VRAAG_MAX) return;
        var t = get(speler.level().getServer(), id);
        PacketDistributor.sendToPlayer(speler, t == null
                ? new TekenPayloads.Data(id, "", new byte[0])
                : new TekenPayloads.Data(id, t.makerNaam(), TekenPixels.pak(t.pixels())));
    }

    /** Whether {@code speler} may save again right now, recording the attempt if
     *  they may. */
    public static boolean magOpslaan(UUID speler) {
        long nu = System.currentTimeMillis();
        var d = OPSLAGEN.computeIfAbsent(speler, k -> new ArrayDeque<>());

        while (!d.isEmpty() && nu - d.peekFirst() > OPSLAAN_VENSTER_MS) d.pollFirst();
        // Example: a save at 0 s blocks any save until 2 s.
        if (!d.isEmpty() && nu - d.peekLast() < OPSLAAN_PAUZE_MS) return false;
        // Counting is done before adding, so the 21st save inside the window is refused.
        if (d.size() >= OPSLAAN_MAX) return false;

        d.addLast(nu);
        return true;
    }

    private static void antwoord(ServerPlayer speler, int token, boolean ok, String sleutel) {
        PacketDistributor.sendToPlayer(speler, new TekenPayloads.Antwoord(token, ok, sleutel));
    }

    /**
     * Save history in OPSLAGEN is kept, so logging out and back in does not reset the save limits.
     */
    static void uitgelogd(UUID speler) {
        SESSIES.remove(speler);
        VRAGEN.remove(speler);
    }

    /** Forget the in-memory sessions and limits. */
    static void wis() {
        SESSIES.clear();
        OPSLAGEN.clear();
        VRAGEN.clear();
    }

    /** A chat line in the feature's colour. */
    static net.minecraft.network.chat.Component melding(String sleutel, Object... args) {
        return net.minecraft.network.chat.Component.translatable(sleutel, args)
                .withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
    }
}
