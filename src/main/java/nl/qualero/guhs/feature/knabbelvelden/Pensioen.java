package nl.qualero.guhs.feature.knabbelvelden;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import nl.qualero.guhs.Guhs;
import nl.qualero.guhs.block.GuhWheelBlock;
import nl.qualero.guhs.block.entity.GuhWheelBlockEntity;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.BandData;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.Plek;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.band.Roepen;
import nl.qualero.guhs.feature.band.UitItem;
import nl.qualero.guhs.feature.guhkamer.Guhkamer;
import nl.qualero.guhs.feature.guhkamer.GuhkamerData;
import nl.qualero.guhs.feature.guhpixel.GuhOpslag;
import nl.qualero.guhs.feature.huisje.Huisjes;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.network.ModNetworking;
import nl.qualero.guhs.quest.GuhNummers;
import nl.qualero.guhs.registry.ModSounds;
import nl.qualero.guhs.taal.Tekst;

/**
 * De logica van het pensioen: wat was thuis, wat is hier; wie mag, wie wacht; wat wordt geroepen
 * en wat wordt opgehaald.
 */
public final class Pensioen {
    /**
     * Action codes sent by the client screen; actie ignores any other value.
     */
    public static final int STUUR = 0;
    public static final int HAAL = 1;
    public static final int NAAR_VELDEN = 2;
    public static final int NAAR_HUIS = 3;

    /** hoe dicht je bij het portaal moet staan. */
    public static final double BEREIK = 8.0;
    /** hoeveel ticks we hoogstens wachten op iets dat onderweg is. */
    static final int WACHT_MAX = 1400;

    public enum Uitkomst { OK, BEVESTIGEN, ONDERWEG, NIET_JOUW, NIET_NU, KWIJT }

    /**
     * The tick counter is a one-element array, so tick can raise it in place without replacing the
     * map entry.
     */
    private record Wacht(UUID speler, int[] ticks) {} // alleen geroepen bandguhs; maatjes wachten in MAATJES
    /**
     * Keyed by guh id, so one guh has at most one waiter; a second send while it waits returns
     * ONDERWEG.
     */
    private static final Map<UUID, Wacht> ONDERWEG = new ConcurrentHashMap<>();

    /** de wachtrij voor de maatjes: vadsjes en items, met de plek waar we ze zoeken en het soort plek. */
    private record MaatjeWacht(UUID speler, ServerLevel level, BlockPos pos, PlekSoort soort, int[] ticks) {}
    /**
     * Each entry holds a radius-2 chunk ticket around its position, which must be released with
     * the same arguments whenever the entry is removed.
     */
    private static final Map<UUID, MaatjeWacht> MAATJES = new ConcurrentHashMap<>();

    /**
     * Player to the portal whose screen they opened; actions for any other portal are refused.
     */
    private static final Map<UUID, BlockPos> OPEN = new ConcurrentHashMap<>();

    private Pensioen() {}

    /** het pensioen voor deze speler openen, bij dit poortje. */
    public static void open(ServerPlayer p, BlockPos portaal) {
        OPEN.put(p.getUUID(), portaal.immutable());
        // The stored portal is what later actions are checked against, so a mutable position
        // passed in must not change under the key.
        ModNetworking.sendTo(p, new KnabbelPayloads.Open(data(p, portaal, null)));
    }

    /** de actuele lijst opnieuw sturen als het scherm open is; {@code melding} mag null zijn. */
    static void ververs(ServerPlayer p, @Nullable Component melding) {
        var portaal = OPEN.get(p.getUUID());
        if (portaal != null) ModNetworking.sendTo(p, new KnabbelPayloads.Open(data(p, portaal, melding)));
    }

    /** staat er nog een portaal op die plek, en staat de speler er dichtbij genoeg? */
    static boolean bijPortaal(ServerPlayer p, BlockPos portaal) {
        // Compares squared distances: a reach of 8 blocks means at most 64.
        return p.level().getBlockState(portaal).is(KnabbelveldenFeature.PORTAAL.get())
                && p.position().distanceToSqr(Vec3.atCenterOf(portaal)) <= BEREIK * BEREIK;
    }

    /** de momentopname: wie er thuis is en wie in de velden. */
    public static CompoundTag data(ServerPlayer p, BlockPos portaal, @Nullable Component melding) {
        MinecraftServer s = p.level().getServer();
        KnabbelveldenData velden = KnabbelveldenData.get(s);
        CompoundTag root = new CompoundTag();
        root.putLong("Pos", portaal.asLong());
        root.putBoolean("InVelden", Knabbelvelden.echt(p.level()));
        root.putLong("Dag", Band.dag(s));
        if (melding != null) Tekst.put(root, "Melding", melding);
        ListTag thuis = new ListTag();
        for (BandData.Rec r : BandData.get(s).van(p.getUUID())) {
            // Dead records are never listed.
            if (r.dood) continue;
            // al in de velden staat in 'Velden'; een maatje zonder bekende plek laten we weg
            if (velden.vind(p.getUUID(), r.id) != null
                    || !r.guh && (r.plek == null || r.plek.soort() == PlekSoort.ONBEKEND)) continue;
            CompoundTag t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, r.id);
            // het Guhdex-nummer (alleen voor onze guhs)
            t.putInt("Nr", r.guh ? GuhNummers.nummer(s, p.getUUID(), r.id) : 0);
            t.putString("Soort", r.guh ? "guh" : r.soort);
            // de gegeven naam, anders de naam van de soort
            Tekst.put(t, "Naam", r.guh ? r.weergave()
                    : !Tekst.empty(r.naam) ? r.naam : Component.translatable("entity.guhs." + r.soort));
            if (r.plek != null) Tekst.put(t, "Plek", GuhVolger.tekst(r.plek));
            t.put("Looks", r.looks.copy());
            t.putLong("Sinds", r.sindsDag);
            String bezig = bezig(s, p.getUUID(), r.id);
            String niet = nietNu(s, p.getUUID(), r.id);
            // NBT has no null, so an empty string means nothing applies.
            t.putString("Bezig", bezig == null ? "" : bezig);
            t.putString("Niet", niet == null ? "" : niet);
            t.putBoolean("Onderweg", ONDERWEG.containsKey(r.id));
            thuis.add(t);
        }
        root.put("Thuis", thuis);

        ListTag hier = new ListTag();
        for (KnabbelveldenData.Rust r : velden.van(p.getUUID())) {
            CompoundTag t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, r.id());
            t.putInt("Nr", r.nr());
            t.putString("Soort", r.soort());
            Tekst.put(t, "Naam", GuhOpslag.naam(r.opslag()));
            t.put("Looks", r.opslag().getCompoundOrEmpty("Looks").copy());
            t.putLong("Sinds", r.sindsDag());
            hier.add(t);
        }
        root.put("Velden", hier);
        return root;
    }

    /**
     * Een actie op een selectie: sturen, ophalen, naar of van de velden.
     * Een guh die bezig is vraagt eerst om bevestiging.
     *
     * @param bevestigd of de speler al bevestigd heeft
     */
    static void actie(ServerPlayer p, BlockPos portaal, int soort, List<UUID> ids, boolean bevestigd) {
        var open = OPEN.get(p.getUUID());
        // The portal must be the one this player opened, must still exist, and the player must
        // still be within reach.
        if (open == null || !open.equals(portaal) || !bijPortaal(p, portaal)) {
            p.sendOverlayMessage(Component.translatable("gui.guhs.knabbelvelden.te_ver")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            return;
        }
        switch (soort) {
            case STUUR -> {
                int ok = 0, onderweg = 0, niet = 0;
                // Each id is judged on its own; confirmation requests count as failures here.
                for (UUID id : ids) switch (stuur(p, id, bevestigd)) {
                    case OK -> ok++;
                    case ONDERWEG -> onderweg++;
                    default -> niet++;
                }
                // Guhs still on their way count as sent in the message.
                ververs(p, ok + onderweg == 0
                        ? Component.translatable("gui.guhs.knabbelvelden.melding.niks")
                        : Component.translatable("gui.guhs.knabbelvelden.melding.weg", ok + onderweg)
                        .append(niet > 0 ? Component.translatable("gui.guhs.knabbelvelden.melding.niet", niet)
                                : Component.empty()));
            }
            case HAAL -> {
                int ok = 0;
                // Guhs that don't fit in the inventory drop at the portal centre, raised 0.2.
                for (UUID id : ids) if (!terug(p, id, Vec3.atCenterOf(portaal).add(0, 0.2, 0)).isEmpty()) ok++;
                ververs(p, Component.translatable(ok == 0 ? "gui.guhs.knabbelvelden.melding.niks"
                        : "gui.guhs.knabbelvelden.melding.thuis", ok));
            }
            case NAAR_VELDEN -> { // je stapt door, dus het scherm is niet meer open
                OPEN.remove(p.getUUID());
                Knabbelvelden.naar(p);
            }
            case NAAR_HUIS -> {
                OPEN.remove(p.getUUID());
                Knabbelvelden.terug(p);
            }
            default -> { }
        }
    }

    /** waarom hij nu niet naar de velden kan. {@code null} als het gaat. */
    @Nullable
    public static String nietNu(MinecraftServer s, UUID eigenaar, UUID id) {
        // Already being in the fields is checked before ownership, so such a guh reports "al".
        if (KnabbelveldenData.get(s).vind(eigenaar, id) != null) return "al";
        BandData.Rec r = BandData.get(s).vind(eigenaar, id);
        if (r == null) return "niet_jouw";
        if (r.dood) return "dood";
        // als hij geladen is gaat alles
        if (r.guh ? Band.zoekGeladen(s, id) == null
                : Vadsjes.zoekGeladen(s, id) == null) {
            return switch (r.plek.soort()) {
                case OP_VAKANTIE, OP_KANTOOR -> "weg";
                case IN_DE_WOLKJES -> "dood";
                case ONBEKEND -> "kwijt";
                default -> null;
            };
        } else {
            return null;
        }

    }

    /** wat hij nu aan het doen is, of {@code null}. */
    @Nullable
    public static String bezig(MinecraftServer s, UUID eigenaar, UUID id) {
        // A loaded guh is judged by its live state; the record is then not consulted.
        Entity e = Band.zoekGeladen(s, id);
        if (e instanceof GuhEntity guh) {
            if (Huisjes.isBewoner(guh)) return "huisje";
            if (Guhkamer.isGast(guh)) return "guhkamer";
            if (guh.isPassenger() || guh.isVehicle()) return "rijdt";
            return null;
        }
        BandData.Rec r = BandData.get(s).vind(eigenaar, id);
        if (r == null) return null;
        // For a maatje, being held as an item is the only busy state.
        if (!r.guh) return Roepen.isItem(r.plek.soort()) ? "opgepakt" : null;
        return switch (r.plek.soort()) {
            case ITEM_SPELER, ITEM_KIST, ITEM_RUGZAK, ITEM_BANK, ITEM_GROND -> "opgepakt";
            case HUISJE, SLAAPT_IN_HUISJE -> "huisje";
            case GUHWIEL -> "guhwiel";
            case GUHKAMER -> "guhkamer";
            case RIJDT_OP, RIJDT_MEE -> "rijdt";
            // anders kijken of hij nog bij een huisje hoort
            default -> Huisjes.vanBewoner(s, eigenaar, id) != null ? "huisje" : null;
        };
    }

    /** een guh of maatje naar de velden sturen: een geladen guh meteen, een guh uit zijn wiel
     *  halen, anders roepen en wachten tot hij aankomt. */
    public static Uitkomst stuur(ServerPlayer p, UUID id, boolean bevestigd) {
        MinecraftServer s = p.level().getServer();
        // de maatjes: vadsjes en items
        BandData.Rec rec = BandData.get(s).vind(p.getUUID(), id);
        // Maatjes take their own path before any entity lookup.
        if (rec != null && !rec.guh) return stuurMaatje(p, rec, bevestigd);
        // geladen, maar niet onze bandguh
        Entity e = Band.zoekGeladen(s, id);
        // A loaded entity with this id that is not this player's band guh is refused before any
        // other check.
        if (e != null && !(e instanceof GuhEntity g && Band.isBandGuh(g)
                && p.getUUID().equals(g.getOwnerUUID()))) return Uitkomst.NIET_JOUW;
        String niet = nietNu(s, p.getUUID(), id);
        if (niet != null) return niet.equals("niet_jouw") ? Uitkomst.NIET_JOUW
                : niet.equals("kwijt") ? Uitkomst.KWIJT : Uitkomst.NIET_NU;
        // Confirmation is asked before the waiting check, so a busy guh asks again even if already
        // on its way.
        if (!bevestigd && bezig(s, p.getUUID(), id) != null) return Uitkomst.BEVESTIGEN;
        if (ONDERWEG.containsKey(id)) return Uitkomst.ONDERWEG; // een dubbele druk, of tweemaal hetzelfde lijstje
        // geladen: meteen bewaren
        if (e instanceof GuhEntity guh) {
            bewaar(p.getUUID(), guh);
            return Uitkomst.OK;
        }
        // ligt hij in een wiel, dan halen we hem eruit
        BandData.Rec wiel = BandData.get(s).vind(p.getUUID(), id);
        // A guh in a wheel is taken out of the block directly instead of being called.
        if (wiel != null && wiel.plek.soort() == PlekSoort.GUHWIEL)
            return uitHetWiel(s, p.getUUID(), wiel) ? Uitkomst.OK : Uitkomst.NIET_NU;
        Roepen.Uitkomst u = Roepen.roep(p, id);
        // Called successfully but still not loaded means it cannot be found.
        if (u == Roepen.Uitkomst.OK) { // is hij nu geladen, dan meteen bewaren
            Entity n = Band.zoekGeladen(s, id);
            if (n instanceof GuhEntity guh) {
                bewaar(p.getUUID(), guh);
                return Uitkomst.OK;
            }
            return Uitkomst.KWIJT;
        }
        if (u == Roepen.Uitkomst.BEZIG) {
            // Still being called: tick stores it once it arrives, or gives up after WACHT_MAX
            // ticks.
            ONDERWEG.put(id, new Wacht(p.getUUID(), new int[1]));
            return Uitkomst.ONDERWEG;
        }
        return u == Roepen.Uitkomst.NIET_JOUW ? Uitkomst.NIET_JOUW
                : u == Roepen.Uitkomst.KWIJT ? Uitkomst.KWIJT : Uitkomst.NIET_NU;
    }

    /** een maatje (vadsje of item) naar de velden sturen. */
    static Uitkomst stuurMaatje(ServerPlayer p, BandData.Rec r, boolean bevestigd) {
        MinecraftServer s = p.level().getServer();
        String niet = nietNu(s, p.getUUID(), r.id);
        if (niet != null) {
            return niet.equals("kwijt") ? Uitkomst.KWIJT
                    : niet.equals("niet_jouw") ? Uitkomst.NIET_JOUW : Uitkomst.NIET_NU;
        }
        if (!bevestigd && bezig(s, p.getUUID(), r.id) != null) return Uitkomst.BEVESTIGEN;
        if (MAATJES.containsKey(r.id)) return Uitkomst.ONDERWEG;
        // geladen: meteen bewaren
        TamableAnimal dier = Vadsjes.zoekGeladen(s, r.id);
        if (dier != null) {
            // A loaded vadsje must belong to this player.
            if (!p.getUUID().equals(Band.eigenaar(dier))) return Uitkomst.NIET_JOUW;
            Vadsjes.bewaar(p.getUUID(), dier);
            return Uitkomst.OK;
        }
        // een item bij een speler pakken we meteen
        if (Roepen.isItem(r.plek.soort())) {
            ItemStack item = UitItem.uitSpelers(s, p.getUUID(), r.id);
            if (item != null) {
                Vadsjes.bewaarItem(s, p.getUUID(), r.id, item, p.level().dimension(), p.blockPosition());
                return Uitkomst.OK;
            }
        }
        // de rest: de chunk bij de laatst bekende plek laden en wachten tot hij gevonden wordt
        ServerLevel level = s.getLevel(r.plek.dim());
        if (level == null || r.plek.soort() == PlekSoort.ONBEKEND) return Uitkomst.KWIJT;
        // Keeps the chunks around the last known place loaded while waiting; tickMaatjes or
        // stopAlles releases this ticket.
        level.getChunkSource().addTicketWithRadius(Roepen.ticket(), ChunkPos.containing(r.plek.pos()), 2);
        MAATJES.put(r.id, new MaatjeWacht(p.getUUID(), level, r.plek.pos(), r.plek.soort(), new int[1]));
        return Uitkomst.ONDERWEG;
    }

    private static void tickMaatjes(MinecraftServer s) {
        for (var it = MAATJES.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            UUID id = e.getKey();
            MaatjeWacht w = e.getValue();
            // Counted every tick, but searched only every tenth tick and only when the position is
            // loaded.
            w.ticks()[0]++;
            ServerPlayer p = s.getPlayerList().getPlayer(w.speler());
            boolean klaar = false;
            if (w.ticks()[0] % 10 == 0 && w.level().isLoaded(w.pos())) {
                TamableAnimal dier = Vadsjes.zoekGeladen(s, id);
                if (dier != null && w.speler().equals(Band.eigenaar(dier))) {
                    Vadsjes.bewaar(w.speler(), dier);
                    klaar = true;
                } else if (Roepen.isItem(w.soort())) {
                    ItemStack item = UitItem.uitWereld(w.level(), w.pos(), w.soort(), id);
                    // The item may have been picked up by a player meanwhile.
                    if (item == null) item = UitItem.uitSpelers(s, w.speler(), id); // anders bij een speler
                    if (item != null) {
                        Vadsjes.bewaarItem(s, w.speler(), id, item, w.level().dimension(), w.pos());
                        klaar = true;
                    }
                }
            }
            // Ends when found, when the owner is offline, or after WACHT_MAX ticks (1400 ticks, 70
            // seconds at 20 ticks per second); the chunk ticket is released in every case.
            if (klaar || p == null || w.ticks()[0] > WACHT_MAX) {
                it.remove();
                w.level().getChunkSource().removeTicketWithRadius(Roepen.ticket(), ChunkPos.containing(w.pos()), 2);
                // On success the list is refreshed without a message.
                if (p != null) ververs(p, klaar ? null
                        : Component.translatable("gui.guhs.knabbelvelden.melding.kwijt"));
            }
        }
    }

    /** de guh naar de velden halen: uit een guhkamer, deeltjes en geluid, en opslaan. */
    static void bewaar(UUID eigenaar, GuhEntity guh) {
        ServerLevel level = (ServerLevel) guh.level();
        MinecraftServer s = level.getServer();
        UUID id = guh.getUUID();
        // A guhkamer guest is removed from its room and unmarked before being stored.
        if (Guhkamer.isGast(guh)) {
            GuhkamerData kamers = GuhkamerData.get(s);
            GuhkamerData.Kamer kamer = kamers.vanGast(id);
            if (kamer != null) {
                kamer.gasten.remove(id);
                kamers.setDirty();
            }
            Guhkamer.markeer(guh, false);
        }
        level.sendParticles(ParticleTypes.POOF, guh.getX(), guh.getY() + 0.4, guh.getZ(), 14, 0.3, 0.3, 0.3, 0.02);
        level.sendParticles(ParticleTypes.END_ROD, guh.getX(), guh.getY() + 0.8, guh.getZ(), 10, 0.3, 0.5, 0.3, 0.04);
        level.playSound(null, guh.blockPosition(), ModSounds.GUH_HAPPY.get(), SoundSource.NEUTRAL, 1, 1.3f);
        int nr = GuhNummers.nummer(s, eigenaar, id);
        var opslag = GuhOpslag.bewaar(guh, PlekSoort.IN_DE_KNABBELVELDEN,
                Component.translatable("gui.guhs.knabbelvelden.naam"));
        KnabbelveldenData.get(s).zet(eigenaar, new KnabbelveldenData.Rust(opslag, Band.dag(s), nr));
    }

    /** een guh uit zijn guhwiel halen en zo in de velden zetten. */
    private static boolean uitHetWiel(MinecraftServer s, UUID eigenaar, BandData.Rec r) {
        ServerLevel level = s.getLevel(r.plek.dim());
        if (level == null) return false;
        BlockPos pos = r.plek.pos();
        // Loads the chunk so the block entity exists; shifting by 4 gives chunk coordinates, e.g.
        // x 37 is chunk 2.
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (!(level.getBlockEntity(pos) instanceof GuhWheelBlockEntity wiel) || !wiel.hasGuh()) return false;
        CompoundTag data = wiel.takeOut();
        // Data from a different guh goes back into the wheel, leaving it unchanged.
        if (data == null || !r.id.equals(data.read("UUID", UUIDUtil.CODEC).orElse(null))) {
            if (data != null) wiel.insert(data); // niet de juiste, dan maar terug
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients.
        if (level.getBlockState(pos).hasProperty(GuhWheelBlock.RUNNING))
            level.setBlock(pos, level.getBlockState(pos).setValue(GuhWheelBlock.RUNNING, false), 3);
        // de opslag voor de velden zelf opbouwen
        CompoundTag opslag = new CompoundTag();
        opslag.store("Id", UUIDUtil.CODEC, r.id);
        opslag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        Tekst.put(opslag, "Naam", r.weergave());
        opslag.put("Looks", r.looks.copy());
        opslag.putString("Soort", PlekSoort.IN_DE_KNABBELVELDEN.id());
        CompoundTag d = data.copy();
        // Data without an entity type id is given the guh type.
        if (!d.contains("id")) d.putString("id", Guhs.id("guh").toString());
        d.putBoolean("Sitting", false);
        opslag.put("Data", d);
        GuhVolger.zet(eigenaar, r.id, new Plek(PlekSoort.IN_DE_KNABBELVELDEN, level.dimension(),
                pos, Component.translatable("gui.guhs.knabbelvelden.naam"), level.getGameTime()));
        KnabbelveldenData.get(s).zet(eigenaar, new KnabbelveldenData.Rust(opslag, Band.dag(s), GuhNummers.nummer(s, eigenaar, r.id)));
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 12, 0.4, 0.4, 0.4, 0.02);
        return true;
    }

    static void tick(ServerTickEvent.Post event) {
        // Maatjes are ticked before the early return, so they keep waiting even when no guh is on
        // its way.
        if (!MAATJES.isEmpty()) tickMaatjes(event.getServer());
        if (ONDERWEG.isEmpty()) return;
        MinecraftServer s = event.getServer();
        for (var it = ONDERWEG.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            UUID id = e.getKey();
            Wacht w = e.getValue();
            w.ticks()[0]++;
            ServerPlayer p = s.getPlayerList().getPlayer(w.speler());
            Entity guh = Band.zoekGeladen(s, id);
            // Arrived means loaded, no longer being called, and still a band guh of the same
            // owner.
            if (guh instanceof GuhEntity g && !Roepen.bezig(id) && Band.isBandGuh(g)
                    && w.speler().equals(g.getOwnerUUID())) {
                // aangekomen: meteen opslaan
                it.remove();
                bewaar(w.speler(), g);
                if (p != null) {
                    p.sendOverlayMessage(Component.translatable("gui.guhs.knabbelvelden.aangekomen",
                                    GuhOpslag.naam(KnabbelveldenData.get(s).vind(w.speler(), id).opslag()))
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                    ververs(p, null);
                }
            } else if (p == null || (!Roepen.bezig(id) && guh == null) || w.ticks()[0] > WACHT_MAX) {
                // speler weg, guh kwijt, of de tijd op
                it.remove();
                if (p != null) ververs(p, Component.translatable("gui.guhs.knabbelvelden.melding.kwijt"));
            }
        }
    }

    /** onderweg naar de velden, ook een maatje. */
    public static boolean onderweg(UUID id) {
        return ONDERWEG.containsKey(id) || MAATJES.containsKey(id);
    }

    /**
     * Een guh of maatje uit de velden terughalen, als item in de inventaris of anders op de grond.
     *
     * @return lege stack als het niet kon
     */
    public static ItemStack terug(ServerPlayer p, UUID id, @Nullable Vec3 drop) {
        MinecraftServer s = p.level().getServer();
        KnabbelveldenData velden = KnabbelveldenData.get(s);
        KnabbelveldenData.Rust r = velden.vind(p.getUUID(), id);
        // Refused while an entity with this id is loaded, so the stored record is not turned into
        // a second copy.
        if (r == null || (r.isMaatje() ? Vadsjes.zoekGeladen(s, id) != null
                : Band.zoekGeladen(s, id) != null)) return ItemStack.EMPTY;
        ItemStack stack = r.isMaatje() ? Vadsjes.item(s, r.opslag())
                : PickedUpGuhItem.of(itemData(p, r));
        // If no item can be made, the record stays in the fields.
        if (stack.isEmpty()) return ItemStack.EMPTY;
        velden.haalWeg(p.getUUID(), id);
        Geesten.weg(s, id); // een eventuele geest opruimen
        // Inventory.add can shrink the stack it is given, so the copy keeps the full item for
        // tracking and for the return value.
        ItemStack kopie = stack.copy();
        if (p.getInventory().add(stack)) {
            GuhVolger.item(kopie, PlekSoort.ITEM_SPELER, p.level().dimension(),
                    p.blockPosition(), p.getGameProfile().name(), p.level().getGameTime());
        } else {
            Vec3 plek = drop == null ? p.position() : drop;
            ItemEntity item = new ItemEntity(p.level(), plek.x, plek.y, plek.z, stack);
            // The standard pickup delay applies to the dropped item.
            item.setDefaultPickUpDelay();
            item.setDeltaMovement(Vec3.ZERO);
            p.level().addFreshEntity(item);
            GuhVolger.item(kopie, PlekSoort.ITEM_GROND, p.level().dimension(),
                    item.blockPosition(), "", p.level().getGameTime());
            p.sendOverlayMessage(Component.translatable("gui.guhs.knabbelvelden.zakken_vol", GuhOpslag.naam(r.opslag()))
                    .withStyle(ChatFormatting.GOLD));
        }
        p.level().playSound(null, p.blockPosition(), ModSounds.GUH_HAPPY.get(),
                SoundSource.NEUTRAL, 1, 1);
        return kopie;
    }

    /** de entity-data voor het opgepakte-guh-item, zonder huisje- en zitstaat. */
    static CompoundTag itemData(ServerPlayer p, KnabbelveldenData.Rust r) {
        // Works on a copy so the stored record is left unchanged.
        var t = r.opslag().getCompoundOrEmpty("Data").copy();
        var nf = t.getCompoundOrEmpty("NeoForgeData");
        boolean binnen = nf.getBooleanOr("guhs_huisje_binnen", false);
        nf.remove("guhs_huisje_thuis");
        nf.remove("guhs_huisje_dim");
        nf.remove("guhs_huisje_binnen");
        nf.remove("guhs_px_bezet");
        t.put("NeoForgeData", nf);
        if (binnen) { // zat ze binnen in een huisje: zwaartekracht weer aan en de binnen-vlag weg
            t.putBoolean("NoGravity", false);
            // Clears only bit 0x2000 and keeps the other bits; e.g. 0x2003 becomes 0x0003.
            t.putInt("KnusVlaggen", t.getIntOr("KnusVlaggen", 0) & ~0x2000);
        }
        // geen passagiers mee, en niet zitten
        t.remove("Passengers");
        t.putBoolean("Sitting", false);
        CompoundTag looks = r.opslag().getCompoundOrEmpty("Looks");
        if (looks.contains("Naam")) Tekst.put(t, "GuhDisplayName", Tekst.get(looks, "Naam"));
        t.putString("GuhEigenaar", p.getUUID().toString());
        t.putString("GuhEigenaarNaam", p.getGameProfile().name());
        // A number of 0 means none and is not written.
        if (r.nr() > 0) t.putInt("GuhdexNr", r.nr());
        // de hartjes meenemen
        t.putInt("GuhHartjes", Band.hartjes(p.level().getServer(), p.getUUID(), r.id()));
        return t;
    }

    /** het open scherm van deze speler vergeten. */
    static void vergeet(UUID speler) {
        OPEN.remove(speler);
    }

    /** alles stoppen en de chunktickets van de maatjes vrijgeven. */
    static void stopAlles() {
        // Waiting guhs hold no tickets; maatje tickets are released before their entries are
        // dropped.
        ONDERWEG.clear();
        for (MaatjeWacht w : MAATJES.values())
            w.level().getChunkSource().removeTicketWithRadius(Roepen.ticket(), ChunkPos.containing(w.pos()), 2);
        MAATJES.clear();
        OPEN.clear();
    }

    /** de ids van alles wat deze speler in de velden heeft. */
    public static List<UUID> inVelden(ServerPlayer p) {
        List<UUID> uit = new ArrayList<>();
        for (KnabbelveldenData.Rust r : KnabbelveldenData.get(p.level().getServer()).van(p.getUUID())) uit.add(r.id());
        return uit;
    }
}
