package nl.qualero.guhs.feature.droomwolkje;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import nl.qualero.guhs.entity.GuhClothes;
import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.entity.GuhPersonality;
import nl.qualero.guhs.entity.GuhVariant;
import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.dromen.DromenFeature;
import nl.qualero.guhs.feature.dromen.DroomEilanden;
import nl.qualero.guhs.feature.dromen.DroomSlapen;
import nl.qualero.guhs.feature.slaapzorg.Slapen;
import nl.qualero.guhs.registry.ModEntities;
import nl.qualero.guhs.registry.ModItems;
import nl.qualero.guhs.storage.GuhSavedData;
import nl.qualero.guhs.taal.Tekst;

/**
 * Bezoekende guhs: af en toe staat er in de droomwereld één van onze guhs
 * op het plein, en iedereen kan hem knuffelen of kaas-knabbels geven.
 *
 * Levende gasten staan per UUID in een lijst: vanzelf opgeruimd bij het
 * vertrek, en nooit opgeslagen — een gast die we niet meer kennen, wordt
 * bij het laden geweigerd.
 */
public final class Droomgasten {

    /** Markering in de persistente data van een gast: de UUID van zijn bron-guh. */
    static final String GAST = "guhs_droomgast";

    /** Hoeveel gasten er tegelijk mogen rondlopen. */
    public static final int MAX = 3;
    /** Hoe lang een gast blijft: 3 minuten, dan hebben we elkaar wel gezien. */
    static final int BLIJFT = 3600;
    /** Om de hoeveel ticks er naar een nieuwe gast gekeken wordt (30 s). */
    static final int ELKE = 600;
    /** Zélfde gast + zelfde soort liefde: 20 s afkoeling. */
    static final int RUST = 400;

    /**
     * eigenaar is the owner of the source guh and gets the messages. bron is the source guh's
     * UUID. naam is the source's name without the colour wrapper. weg is the game time at which
     * the guest leaves.
     */
    record Gast(UUID eigenaar, UUID bron, Component naam, long weg) {
    }

    /**
     * Keyed by the guest entity's UUID. Nothing here is saved, so after a restart every marked
     * guest is refused in opJoin.
     */
    private static final Map<UUID, Gast> LEVEND = new ConcurrentHashMap<>();
    /**
     * Last accepted click per "player/guest/kind" key, as game time. Entries are only removed by
     * allesWeg.
     */
    private static final Map<String, Long> LAATST = new HashMap<>();

    private Droomgasten() {
    }

    public static boolean isGast(Entity e) {
        return e.getPersistentData().contains(GAST);
    }

    public static int aantal() {
        return LEVEND.size();
    }

    // --- Levenscyclus ---------------------------------------------------------

    /** Ruimt vertrokken gasten op en werpt soms een nieuwe op het plein. */
    static void tick(MinecraftServer server) {
        ServerLevel droom = server.getLevel(DromenFeature.DIM);
        if (droom == null) {
            return;
        }
        long nu = droom.getGameTime();
        // Iterates over a snapshot, because entries are removed inside the loop.
        for (Map.Entry<UUID, Gast> e : List.copyOf(LEVEND.entrySet())) {
            Entity ent = droom.getEntity(e.getKey());
            // getEntity also returns null when the guest's chunk is unloaded. Such a guest is
            // forgotten here, and if it loads again, opJoin refuses it.
            if (ent == null || nu >= e.getValue().weg()) {
                // Al weg, niet geladen, of tijd om te gaan.
                LEVEND.remove(e.getKey());
                if (ent != null) {
                    poef(droom, ent);
                    ent.discard();
                }
            }
        }
        // Iemand op het plein, en ruimte over, en de toss valt goed?
        List<ServerPlayer> opPlein = new ArrayList<>();
        Vec3 plein = Vec3.atBottomCenterOf(DroomEilanden.midden("plein"));
        for (ServerPlayer p : droom.players()) {
            // Only players within 48 blocks of the bottom centre of the plein count.
            if (p.position().distanceTo(plein) < 48.0D) {
                opPlein.add(p);
            }
        }
        // At most one new guest per call, and only on half of the calls, even when there is room.
        if (opPlein.isEmpty() || LEVEND.size() >= MAX || droom.getRandom().nextInt(2) != 0) {
            return;
        }
        GuhEntity bron = kies(server, opPlein, droom.getRandom());
        if (bron != null) {
            maak(droom, bron);
        }
    }

    /** Een tamme, slapende guh buiten de droomwereld, die nog niet op bezoek is,
     *  terwijl er iemand op het plein staat die niet zijn eigenaar is. Gasten
     *  zelf tellen niet mee, zodat er geen gast-van-een-gast ontstaat. */
    @Nullable
    static GuhEntity kies(MinecraftServer server, List<ServerPlayer> opPlein, RandomSource rng) {
        List<GuhEntity> kandidaten = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (DromenFeature.isDroom(level)) {
                continue; // de droomwereld zelf levert geen gasten
            }
            // At most 64 matches are collected per level, so later guhs in a crowded level are
            // never considered. At least one player on the plein must not be the owner, so an
            // owner standing alone never gets his own guh as a guest.
            level.getEntities(EntityTypeTest.forClass(GuhEntity.class),
                    g -> g.isTame() && g.getOwnerUUID() != null
                            && !isGast(g) && !bezoekt(g.getUUID())
                            // slapend, óf in de droom ingestopt
                            && (Slapen.slaapt(g)
                                    || DroomSlapen.isIngestopt(g))
                            && opPlein.stream().anyMatch(p -> !p.getUUID().equals(g.getOwnerUUID())),
                    kandidaten, 64);
        }
        // Uniform pick over the candidates of all levels together.
        return kandidaten.isEmpty() ? null : kandidaten.get(rng.nextInt(kandidaten.size()));
    }

    private static boolean bezoekt(UUID bron) {
        return LEVEND.values().stream().anyMatch(g -> g.bron().equals(bron));
    }

    /**
     * Maakt de gast: een nieuwe guh met de look van de bron, een gekleurde
     * naam, en verdwijnt na [BLIJFT]. Ook het gast-commando gebruikt dit.
     */
    @Nullable
    public static GuhEntity maak(ServerLevel droom, GuhEntity bron) {
        // If creation fails, no guest is made and nothing is registered.
        GuhEntity g = ModEntities.GUH.get().create(droom, EntitySpawnReason.TRIGGERED);
        if (g == null) {
            return null;
        }
        CompoundTag looks = Band.looks(bron);
        g.setVariant(GuhVariant.byId(looks.getStringOr("Variant", "")));
        GuhPersonality aard = GuhPersonality.byId(looks.getStringOr("Personality", ""));
        // An unknown personality or clothing id leaves the guest's own default in place.
        if (aard != null) {
            g.setPersonality(aard);
        }
        CompoundTag kleren = looks.getCompoundOrEmpty("Clothes");
        for (GuhClothes.Slot slot : GuhClothes.Slot.values()) {
            GuhClothes c = GuhClothes.byId(kleren.getStringOr(slot.name(), ""));
            if (c != null) {
                g.wear(c);
            }
        }
        // Haarkleur en grootte van de bron, de grootte begrensd.
        if (bron.getHaarkleur() >= 0) {
            g.setHaarkleur(bron.getHaarkleur());
        }
        // Scale is capped: 2.0 becomes 1.4, while 0.8 stays 0.8.
        g.setGuhScale(Math.min(bron.getGuhScale(), 1.4F));
        // Een baby komt ook als baby op bezoek.
        if (bron.isBaby()) {
            // -24000 ticks is one game day before growing up. With BLIJFT at 3600, a baby guest
            // stays a baby for its whole visit.
            g.setAge(-24000);
        }
        // Naam in kleur, met de eigen naam van de bron erin.
        Component naam = bron.hasCustomName()
                ? bron.getCustomName().copy() : bron.getName().copy();
        g.setCustomName(Component.translatable("gui.guhs.droomwolkje.gast.naam", naam)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        BlockPos plek = plekje(droom);
        g.snapTo(plek.getX() + 0.5D, plek.getY(), plek.getZ() + 0.5D,
                droom.getRandom().nextFloat() * 360.0F, 0.0F);
        // Blijft in de buurt van zijn plekje.
        g.setHomeTo(plek, 6);
        // Alleen kijken en knuffelen, géén schade.
        g.setInvulnerable(true);
        // isGast only checks that this key is present. The stored source UUID is not read back
        // here.
        g.getPersistentData().putString(GAST, bron.getUUID().toString());
        // Must be registered before addFreshEntity. The spawn fires EntityJoinLevelEvent, and
        // opJoin would cancel a marked guest that LEVEND does not know yet. Example for weg: game
        // time 10000 gives a departure at 13600.
        LEVEND.put(g.getUUID(), new Gast(bron.getOwnerUUID(), bron.getUUID(),
                naam, droom.getGameTime() + BLIJFT));
        // A refused spawn is unregistered again, so the slot under MAX is not lost.
        if (!droom.addFreshEntity(g)) {
            LEVEND.remove(g.getUUID());
            return null;
        }
        droom.sendParticles(ParticleTypes.END_ROD, g.getX(), g.getY() + 0.6D, g.getZ(),
                14, 0.3D, 0.5D, 0.3D, 0.03D);
        droom.playSound(null, g.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 0.8F, 1.4F);
        return g;
    }

    /** Een vrij plekje met vaste grond rond het aankomstpunt van het plein,
     *  niet er pal op; lukt dat niet, dan het aankomstpunt zelf. */
    static BlockPos plekje(ServerLevel droom) {
        Vec3 a = DroomEilanden.wereld("plein",
                DroomEilanden.opzet("plein").aankomst().plek());
        BlockPos aankomst = BlockPos.containing(a);
        RandomSource rng = droom.getRandom();
        // Up to 24 tries. nextInt(13) - 6 gives offsets from -6 to 6 on x and z. Heights are tried
        // from +2 down to -2, the highest first.
        for (int i = 0; i < 24; i++) {
            BlockPos p = aankomst.offset(rng.nextInt(13) - 6, 0, rng.nextInt(13) - 6);
            for (int dy = 2; dy >= -2; dy--) {
                BlockPos q = p.above(dy);
                // Needs two free blocks for the body and a sturdy top face underneath. distSqr >=
                // 4 keeps the spot at least 2 blocks from the arrival point, so arriving players
                // are not blocked.
                if (droom.isEmptyBlock(q) && droom.isEmptyBlock(q.above())
                        && droom.getBlockState(q.below()).isFaceSturdy(droom, q.below(), Direction.UP)
                        && q.distSqr(aankomst) >= 4.0D) {
                    return q;
                }
            }
        }
        // The fallback is the arrival point itself, even if it is not free.
        return aankomst;
    }

    /**
     * Only particles; the caller discards the entity.
     */
    private static void poef(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.5D, e.getZ(),
                10, 0.3D, 0.4D, 0.3D, 0.02D);
        level.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY() + 0.8D, e.getZ(),
                8, 0.3D, 0.5D, 0.3D, 0.03D);
    }

    // --- Veiligheid -----------------------------------------------------------

    static void opJoin(EntityJoinLevelEvent event) {
        // Gasten die we niet (meer) kennen, komen de wereld niet meer in.
        if (!event.getLevel().isClientSide()
                && isGast(event.getEntity())
                && !LEVEND.containsKey(event.getEntity().getUUID())) {
            // Refuses marked guests that LEVEND no longer knows, for example ones loaded from disk
            // after a restart or dropped in tick while unloaded. The client side is left alone.
            event.setCanceled(true);
        }
    }

    /** Haalt alle bekende, geladen gasten weg en vergeet alles over gasten. */
    static void allesWeg(MinecraftServer server) {
        ServerLevel droom = server.getLevel(DromenFeature.DIM);
        for (UUID id : List.copyOf(LEVEND.keySet())) {
            // Without a dream level the guests are only forgotten. Any that load later are refused
            // by opJoin.
            Entity e = droom == null ? null : droom.getEntity(id);
            if (e != null) {
                e.discard();
            }
        }
        LEVEND.clear();
        LAATST.clear();
    }

    // --- Knuffelen en knabbels -------------------------------------------------

    /** Klik op een gast: met lege hand een knuffel, met kaas-knabbels een
     *  knabbel. Andere interactie met de gast gebeurt niet. */
    static boolean klik(Entity doel, Player speler, InteractionHand hand) {
        // Only a non-guest returns false and lets other handlers run. Every click on a guest is
        // consumed, on the client side too.
        if (!isGast(doel)) {
            return false;
        }
        if (speler instanceof ServerPlayer sp && doel.level() instanceof ServerLevel level) {
            Gast gast = LEVEND.get(doel.getUUID());
            if (gast == null) {
                return true; // markering zonder gast: gewoon negeren
            }
            ItemStack stack = sp.getItemInHand(hand);
            String soort;
            if (stack.is(ModItems.KAAS_KNABBELS.get())) {
                soort = "knabbel";
            } else if (stack.isEmpty()) {
                soort = "knuffel";
            } else {
                return true; // iets anders vasthouden: niets doen
            }
            // Zelfde gast + zelfde soort: even afkoelen.
            String sleutel = sp.getUUID() + "/" + doel.getUUID() + "/" + soort;
            long nu = level.getGameTime();
            Long eerder = LAATST.get(sleutel);
            // RUST is 400 ticks. A click at 1000 is accepted, 1399 is still cooling and 1400 is
            // accepted again. A refused click does not reset the time, so spamming does not extend
            // the wait.
            if (eerder != null && nu - eerder < RUST) {
                // Nog aan het afkoelen: alleen een klein hartje.
                level.sendParticles(ParticleTypes.HEART, doel.getX(), doel.getY() + 1.0D,
                        doel.getZ(), 1, 0.2D, 0.2D, 0.2D, 0.0D);
                return true;
            }
            LAATST.put(sleutel, nu);
            // Players with instabuild keep their nibbles.
            if (soort.equals("knabbel") && !sp.getAbilities().instabuild) {
                stack.shrink(1);
            }
            level.sendParticles(soort.equals("knabbel")
                            ? ParticleTypes.HAPPY_VILLAGER : ParticleTypes.HEART,
                    doel.getX(), doel.getY() + 1.0D, doel.getZ(), 6, 0.3D, 0.3D, 0.3D, 0.02D);
            level.playSound(null, doel.blockPosition(),
                    soort.equals("knabbel") ? SoundEvents.GENERIC_EAT.value()
                            : SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.NEUTRAL, 0.8F, 1.3F);
            sp.sendOverlayMessage(Component.translatable(
                    "gui.guhs.droomwolkje.gast." + soort + ".jij", gast.naam())
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // De eigenaar hoort het ook, als hij het niet zelf was.
            if (!sp.getUUID().equals(gast.eigenaar())) {
                // Sent directly or stored in the post, so an offline owner still hears about it.
                meld(level.getServer(), gast.eigenaar(),
                        bericht(soort, sp.getDisplayName(), gast.naam()));
            }
            return true;
        }
        return true;
    }

    /** Het bericht voor de eigenaar: wie gaf wat aan welke guh. */
    public static Component bericht(String soort, Component gever, Component guh) {
        return Component.translatable(
                        "gui.guhs.droomwolkje.gast.bericht." + soort, gever, guh)
                .withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    /** Is de eigenaar online, dan krijgt hij het bericht meteen; anders
     *  gaat het in de post. */
    public static void meld(MinecraftServer server, UUID eigenaar, Component bericht) {
        // An online owner gets the message at once, and nothing is stored.
        ServerPlayer p = server.getPlayerList().getPlayer(eigenaar);
        if (p != null) {
            p.sendSystemMessage(bericht);
            return;
        }
        Post post = Post.van(server);
        CompoundTag t = new CompoundTag();
        Tekst.put(t, "T", bericht);
        ListTag l = post.berichten
                .computeIfAbsent(eigenaar, k -> new ListTag());
        // Capped at 20 per owner. Messages 21 and later are dropped until bezorg empties the list.
        if (l.size() < 20) { // niet eindeloos opsparen
            l.add(t);
            post.setDirty();
        }
    }

    /** Haalt de opgespaarde berichten van een eigenaar op en leegt zijn post. */
    public static List<Component> bezorg(MinecraftServer server, UUID eigenaar) {
        Post post = Post.van(server);
        // The list is removed, so every stored message is delivered only once. Entries that are
        // not compound tags are skipped.
        ListTag l = post.berichten.remove(eigenaar);
        List<Component> uit = new ArrayList<>();
        if (l != null) {
            post.setDirty();
            for (Tag t : l) {
                if (t instanceof CompoundTag c) {
                    uit.add(Tekst.get(c, "T"));
                }
            }
        }
        return uit;
    }

    /** De opgespaarde berichten, per eigenaar. Wordt met de wereld opgeslagen. */
    public static final class Post extends SavedData {
        /**
         * Stored in the overworld's data storage, so there is one post for the whole server.
         */
        public static final SavedDataType<Post> TYPE = GuhSavedData.tagType(
                "droomgasten_post", Post::new, Post::load, Post::save);

        final Map<UUID, ListTag> berichten = new HashMap<>();

        private static Post load(CompoundTag tag) {
            Post p = new Post();
            for (String k : tag.keySet()) {
                try {
                    // Keys that are not valid UUIDs are skipped instead of failing the whole load.
                    p.berichten.put(UUID.fromString(k), tag.getListOrEmpty(k));
                } catch (IllegalArgumentException ignored) {
                    // onherkenbare sleutel: overslaan
                }
            }
            return p;
        }

        private CompoundTag save() {
            CompoundTag t = new CompoundTag();
            berichten.forEach((id, l) -> t.put(id.toString(), l));
            return t;
        }

        static Post van(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }
    }
}
