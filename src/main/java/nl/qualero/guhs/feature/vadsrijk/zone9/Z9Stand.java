package nl.qualero.guhs.feature.vadsrijk.zone9;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import nl.qualero.guhs.feature.vadsrijk.kern.KernPayloads;
import nl.qualero.guhs.feature.vadsrijk.kern.Spelers;
import nl.qualero.guhs.feature.vadsrijk.kern.Vadsrijk;
import nl.qualero.guhs.feature.vadsrijk.npc.Questlog;
import nl.qualero.guhs.world.TikWacht;

/** De z9-stand van een speler: dertien sloten, extra vlaggen en 32 strookjes, bij verandering naar de client. */
public final class Z9Stand {

    /** Bits na de dertien slotbits in {@code slots}. */
    public static final int BIT_EZELSOOR = 13;
    public static final int BIT_DOORN = 14;
    public static final int BIT_BOEKENLEGGER = 15;
    /** Gezet als de quest {@code z9_bi3_vierde} klaar is. */
    public static final int BIT_VIERDE_HUIS = 16;

    /**
     * Low 13 bits, one per tale: (1 << 13) - 1 = 8191. Bits 13 to 16 above it hold the extra
     * flags.
     */
    private static final int MASKER = (1 << Z9Ids.SPROOKJES.size()) - 1;
    /**
     * Last {slots, strookjes} sent per player UUID, so stuur only sends a state that changed.
     */
    private static final Map<UUID, long[]> GESTUURD = new ConcurrentHashMap<>();

    /** Haken die afgaan als een slot nieuw gezet wordt. */
    public static final List<SlotHaak> BIJ_SLOT = new CopyOnWriteArrayList<>();

    private Z9Stand() {}

    /**
     * Rebuilds the state from the player's npc flags on every call. With no npc tag all flag bits
     * are 0, and only bit 16 can be set.
     */
    public static Z9StandPayload van(ServerPlayer p) {
        CompoundTag d = Spelers.data(p).extra.get("npc");
        int slots = 0;
        int strookjes = 0;
        if (d != null) {
            // Eén bit per slotvlag, in de volgorde van SPROOKJES.
            for (int i = 0; i < Z9Ids.SPROOKJES.size(); i++) {
                String sprookje = Z9Ids.SPROOKJES.get(i);
                slots |= bit(d, Z9Ids.slotVlag(sprookje), i);
            }
            slots |= bit(d, Z9Ids.VLAG_EZELSOOR, BIT_EZELSOOR)
                    | bit(d, Z9Ids.VLAG_DOORN, BIT_DOORN)
                    | bit(d, Z9Ids.VLAG_BOEKENLEGGER, BIT_BOEKENLEGGER);
            for (int i = 1; i <= Z9Ids.STROOKJES; i++) {
                // Strip i goes to bit i - 1, so strip 32 is the sign bit and strookjes can be
                // negative. bitCount still counts it.
                strookjes |= bit(d, Z9Ids.strookVlag(i), i - 1);
            }
        }
        if (Questlog.klaarLees(p, "z9_bi3_vierde")) {
            // This bit comes from the quest log rather than from a flag.
            slots |= 1 << BIT_VIERDE_HUIS;
        }
        return new Z9StandPayload(slots, strookjes);
    }

    private static int bit(CompoundTag d, String vlag, int i) {
        return d.getBooleanOr(vlag, false) ? 1 << i : 0;
    }

    /** Of de speler het {@code i}-de slot heeft (index in {@link Z9Ids#SPROOKJES}). */
    public static boolean slot(ServerPlayer p, int i) {
        return (van(p).slots() >> i & 1) != 0;
    }

    public static boolean slot(ServerPlayer p, String sprookje) {
        int i = Z9Ids.SPROOKJES.indexOf(sprookje);
        return i >= 0 && slot(p, i);
    }

    public static int aantal(ServerPlayer p) {
        // Masks off bits 13 to 16, so the extra flags never count as tales. All tales plus the
        // ezelsoor still gives 13.
        return Integer.bitCount(van(p).slots() & ((1 << Z9Ids.SPROOKJES.size()) - 1));
    }

    public static boolean alle(ServerPlayer p) {
        return aantal(p) == Z9Ids.AANTAL;
    }

    /** Of de speler strookje {@code i} (1..{@link Z9Ids#STROOKJES}) heeft. */
    public static boolean strook(ServerPlayer p, int i) {
        return i >= 1 && i <= Z9Ids.STROOKJES && (van(p).strookjes() >> (i - 1) & 1) != 0;
    }

    /** Het aantal behaalde strookjes. */
    public static int strookjes(ServerPlayer p) {
        return Integer.bitCount(van(p).strookjes());
    }

    public static boolean ezelsoor(ServerPlayer p) {
        return (van(p).slots() >> BIT_EZELSOOR & 1) != 0;
    }

    /** Zet of wist de slotvlag van een sprookje en stuurt de stand. */
    public static void zetSlot(ServerPlayer p, String sprookje, boolean aan) {
        int i = Z9Ids.SPROOKJES.indexOf(sprookje);
        if (i < 0) {
            throw new IllegalArgumentException("no tale " + sprookje);
        }
        // Read before the flag is written; afterwards slot() would already report true and the
        // hooks would never fire.
        boolean nieuw = aan && !slot(p, i);
        Questlog.zetVlag(p, Z9Ids.slotVlag(sprookje), aan);
        stuur(p, false);
        // Alleen een slot dat net voor het eerst gezet is, laat de haken afgaan.
        if (nieuw) {
            // Hooks run after the new state has gone to the client.
            BIJ_SLOT.forEach(h -> h.slot(p, i));
        }
    }

    /** Zet of wist het strookje {@code i} (1..{@link Z9Ids#STROOKJES}). */
    public static void zetStrook(ServerPlayer p, int i, boolean aan) {
        if (i < 1 || i > Z9Ids.STROOKJES) {
            throw new IllegalArgumentException("no strip " + i);
        }
        Questlog.zetVlag(p, Z9Ids.strookVlag(i), aan);
        stuur(p, false);
    }

    public static void zetEzelsoor(ServerPlayer p, boolean aan) {
        Questlog.zetVlag(p, Z9Ids.VLAG_EZELSOOR, aan);
        stuur(p, false);
    }

    /** Stuurt de stand als die veranderd is, of altijd met {@code altijd}. Geeft terug of er gestuurd is. */
    public static boolean stuur(ServerPlayer p, boolean altijd) {
        Z9StandPayload s = van(p);
        long[] oud = GESTUURD.get(p.getUUID());
        if (!altijd && oud != null && oud[0] == s.slots() && oud[1] == s.strookjes()) {
            return false;
        }
        // Stored before sending. A send that fails or is skipped without a connection still counts
        // as sent, and the same state is not sent again unless altijd is set.
        GESTUURD.put(p.getUUID(), new long[] {s.slots(), s.strookjes()});
        try {
            if (p.connection != null) {
                KernPayloads.stuur(p, s);
            }
        } catch (RuntimeException e) {
            // Een mislukte verzending wordt genegeerd.
        }
        return true;
    }

    /** Stuurt de stand bij inloggen en respawnen, ruimt op bij uitloggen en kijkt elke seconde op verandering. */
    public static void register(IEventBus modBus) {
        // Forced, because the cache says nothing about what this client holds.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                stuur(p, true);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer p) {
                stuur(p, true);
            }
        });
        // Removing the entry keeps the map from growing with players who left.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                GESTUURD.remove(e.getEntity().getUUID()));
        // Eén keer per seconde controleren volstaat.
        TikWacht.post("Z9Stand", e -> {
            // Runs once every 20 ticks (one second at 20 ticks per second), at offset 7.
            if (e.getServer().getTickCount() % 20 != 7) {
                return;
            }
            // Only players in this level are polled. Others get changes through the zet methods or
            // at login.
            ServerLevel sl = Vadsrijk.level(e.getServer());
            if (sl != null) {
                for (ServerPlayer p : sl.players()) {
                    stuur(p, false);
                }
            }
        });
    }

    /**
     * The handler hands the work to the client's main thread through enqueueWork.
     */
    public static void payloads(PayloadRegistrar r) {
        r.playToClient(Z9StandPayload.TYPE, Z9StandPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> Z9Stand.Client.zet(payload)));
    }

    /** Haak voor een nieuw gezet slot: {@code (speler, index in {@link Z9Ids#SPROOKJES})}. */
    public interface SlotHaak { void slot(ServerPlayer speler, int sprookje); }

    /** De cliënt-kant: laatst ontvangen stand + haken. */
    public static final class Client {

        private static Z9StandPayload nu = new Z9StandPayload(0, 0);

        public static final List<Consumer<Z9StandPayload[]>> BIJ = new CopyOnWriteArrayList<>();

        private Client() {}

        public static void zet(Z9StandPayload s) {
            Z9StandPayload oud = nu;
            // Hooks get {old, new} only on a real change, so a first state of (0, 0) fires
            // nothing.
            nu = s;
            if (!oud.equals(s)) {
                BIJ.forEach(h -> h.accept(new Z9StandPayload[] {oud, s}));
            }
        }

        public static boolean slot(int i) {
            return (nu.slots() >> i & 1) != 0;
        }

        public static int aantal() {
            return Integer.bitCount(nu.slots() & ((1 << Z9Ids.SPROOKJES.size()) - 1));
        }

        public static boolean alle() {
            return aantal() == Z9Ids.AANTAL;
        }

        public static boolean strook(int i) {
            return (nu.strookjes() >> (i - 1) & 1) != 0;
        }

        public static boolean ezelsoor() {
            return (nu.slots() >> BIT_EZELSOOR & 1) != 0;
        }

        public static boolean doornGevonden() {
            return (nu.slots() >> BIT_DOORN & 1) != 0;
        }

        public static boolean vierdeHuis() {
            return (nu.slots() >> BIT_VIERDE_HUIS & 1) != 0;
        }
    }
}
