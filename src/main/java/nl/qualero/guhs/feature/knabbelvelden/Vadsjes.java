/*
 * Finds which of this mod's entity types are vadsjes, stores such a creature as an item inside a
 * KnabbelveldenData record, and later rebuilds an invisible ghost from that record. bewaar turns a
 * live animal into an item and passes it to bewaarItem. bewaarItem writes the record and sets the
 * creature's place to IN_DE_KNABBELVELDEN. item decodes the stored stack again, and geest uses it
 * to make the ghost animal. The registry scan is cached in one shared static map that is built on
 * the first call and reused afterwards.
 */
package nl.qualero.guhs.feature.knabbelvelden;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import nl.qualero.guhs.feature.band.Band;
import nl.qualero.guhs.feature.band.GuhVolger;
import nl.qualero.guhs.feature.band.Plek;
import nl.qualero.guhs.feature.band.PlekSoort;
import nl.qualero.guhs.feature.guhpixel.GuhOpslag;
import nl.qualero.guhs.feature.piep.PiepDierItem;
import nl.qualero.guhs.feature.piep.PiepMaatje;
import nl.qualero.guhs.taal.Tekst;

/**
 * Vadsjes in de knabbelvelden. Piep, schilly, wie er nog komt: de soort komt
 * uit het register zelf. Een vadsje wordt als item bewaard en kan als geest
 * weer in de knabbeltuin verschijnen.
 */
public final class Vadsjes {

    private Vadsjes() {}

    /**
     * Key under which bewaarItem stores the encoded item stack; item reads it back from the same
     * key.
     */
    public static final String ITEM = "Item";

    /** Sleutel voor de soort van het vadsje in de opslag. */
    public static final String SOORT = "Kind";

    /**
     * De vadsjes uit het register: elk entitytype van deze mod dat een
     * PiepMaatje maakt.
     */
    private static Map<String, EntityType<?>> soorten;

    /**
     * Built once, lazily: each entity type in the "guhs" namespace is instantiated with the level
     * of the first call, and it counts as a kind when the instance is a PiepMaatje. A type whose
     * creation throws is skipped, and each test instance is discarded. The result is immutable,
     * and synchronized keeps concurrent first calls from building it twice.
     */
    public static synchronized Map<String, EntityType<?>> soorten(Level level) {
        if (soorten == null) {
            Map<String, EntityType<?>> m = new HashMap<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                Identifier key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                if (!"guhs".equals(key.getNamespace())) continue;
                Entity e;
                try {
                    e = type.create(level, EntitySpawnReason.TRIGGERED);
                } catch (Exception ex) {
                    continue;
                }
                if (e instanceof PiepMaatje) m.put(key.getPath(), type);
                if (e != null) e.discard();
            }
            soorten = Map.copyOf(m);
        }
        return soorten;
    }

    /** Het band-id van dit dier, of anders zijn eigen UUID. */
    public static UUID bandId(Entity e) {
        // Reads "guhs_band_id" from the entity's persistent data with the UUID codec and falls
        // back to the entity's own UUID when it is absent.
        return e.getPersistentData().read("guhs_band_id", UUIDUtil.CODEC).orElse(e.getUUID());
    }

    /** Het geladen vadsje met dit band-id; geesten tellen niet mee. */
    @Nullable
    public static TamableAnimal zoekGeladen(net.minecraft.server.MinecraftServer s, UUID id) {
        // Walks every level's entities through TikWacht.alle and returns the first non-ghost
        // PiepMaatje whose band id matches, as its dier(); without a match it returns null.
        for (var level : s.getAllLevels())
            for (Entity e : nl.qualero.guhs.world.TikWacht.alle(level.getAllEntities()))
                if (e instanceof PiepMaatje m && !Geesten.isGeest(e) && id.equals(bandId(e)))
                    return m.dier();
        return null;
    }

    /**
     * Neemt een vadsje uit de wereld en bewaart het als item in de
     * knabbelvelden.
     */
    static void bewaar(UUID eigenaar, TamableAnimal dier) {
        ServerLevel level = (ServerLevel) dier.level();
        PiepMaatje m = (PiepMaatje) dier;
        UUID id = Band.id(dier);

        // Riders, mount and leash are released first, then the item is made from the still-live
        // animal, and only then is the animal discarded; making the item after discard would read
        // a removed entity.
        dier.stopRiding();
        dier.ejectPassengers();
        if (dier.isLeashed()) dier.removeLeash();
        ItemStack item = PiepDierItem.van(dier, m.oppakItem());
        level.sendParticles(ParticleTypes.POOF, dier.getX(), dier.getY() + 0.3, dier.getZ(), 10, 0.2, 0.2, 0.2, 0.02);
        level.sendParticles(ParticleTypes.END_ROD, dier.getX(), dier.getY() + 0.5, dier.getZ(), 8, 0.2, 0.3, 0.2, 0.04);
        dier.discard();
        bewaarItem(level.getServer(), eigenaar, id, item, level.dimension(), dier.blockPosition());
    }

    /**
     * Bewaart een vadsje dat al als item bestaat in de knabbelvelden en zet
     * zijn plek daarheen.
     */
    static void bewaarItem(MinecraftServer s, UUID eigenaar, UUID id, ItemStack item,
                           net.minecraft.resources.ResourceKey<Level> dim, BlockPos pos) {
        CompoundTag opslag = new CompoundTag();
        opslag.store("Id", UUIDUtil.CODEC, id);
        opslag.store("Eigenaar", UUIDUtil.CODEC, eigenaar);
        // A custom item name is kept; otherwise a translation key is built from the kind, for
        // example kind "schilly" gives "entity.guhs.schilly".
        Component naam = item.has(DataComponents.CUSTOM_NAME) ? item.getHoverName().copy() : Component.translatable("entity.guhs." + soortVan(item));
        Tekst.put(opslag, "Naam", naam);
        opslag.put("Looks", new CompoundTag());
        opslag.putString("Soort", PlekSoort.IN_DE_KNABBELVELDEN.id());
        opslag.putString(SOORT, soortVan(item));
        // Stored with a registry-aware NBT context and a count of 1; getOrThrow throws if encoding
        // fails, and in that case no record is written.
        opslag.put(ITEM, ItemStack.CODEC.encodeStart(
            s.registryAccess().createSerializationContext(NbtOps.INSTANCE), item.copyWithCount(1)).getOrThrow());

        // The record is saved under the owner together with the current Band.dag, and the place is
        // then pointed at the knabbelvelden, keeping the dimension and position the creature came
        // from.
        KnabbelveldenData.get(s).zet(eigenaar, new KnabbelveldenData.Rust(opslag, Band.dag(s), 0));
        GuhVolger.zet(eigenaar, id, new Plek(PlekSoort.IN_DE_KNABBELVELDEN,
            dim, pos,
            Component.translatable("gui.guhs.knabbelvelden.naam"), s.overworld().getGameTime()));
    }

    /** De soort van dit dier, uit zijn item. */
    static String soortVan(ItemStack item) {
        // Only a PiepDierItem has a kind, taken as the path of its entity type's registry key; any
        // other item gives an empty string.
        if (item.getItem() instanceof PiepDierItem p)
            return BuiltInRegistries.ENTITY_TYPE.getKey(p.type()).getPath();
        return "";
    }

    static ItemStack item(MinecraftServer s, CompoundTag opslag) {
        // Decodes the stored stack; when the key is missing or parsing fails, the result is
        // ItemStack.EMPTY.
        return ItemStack.CODEC.parse(
            s.registryAccess().createSerializationContext(NbtOps.INSTANCE),
            opslag.getCompoundOrEmpty(ITEM)).result().orElse(ItemStack.EMPTY);
    }

    /**
     * Maakt van het bewaarde item een onzichtbaar, onkwetsbaar dier voor de
     * knabbeltuin, zonder eigenaar en band-id.
     */
    @Nullable
    static TamableAnimal geest(net.minecraft.server.level.ServerLevel level,
                               KnabbelveldenData.Rust r, double x, double z) {
        // Only a stored PiepDierItem can become a ghost; any other stored item gives null.
        ItemStack item = item(level.getServer(), r.opslag());
        if (item.getItem() instanceof PiepDierItem p) {
            // Eigenaar, zitten en band-id gaan eraf.
            ItemStack kopie = item.copy();
            CustomData data = kopie.get(DataComponents.CUSTOM_DATA);
            if (data != null) {
                CompoundTag t = data.copyTag();
                t.remove("Owner");
                t.remove("Sitting");
                t.remove("OrderedToSit");
                CompoundTag nf = t.getCompoundOrEmpty("NeoForgeData");
                nf.remove("guhs_band_id");
                t.put("NeoForgeData", nf);
                kopie.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            }
            // The ghost stands at height 1.0 with a random yaw between 0 and 360 degrees. When it
            // has no custom name, it takes the name stored in the record.
            TamableAnimal dier = PiepDierItem.naar(kopie, level, p.type());
            if (dier == null) return null;
            dier.snapTo(x, 1.0, z, level.getRandom().nextFloat() * 360F, 0f);
            dier.setInvisible(true);
            dier.setInvulnerable(true);
            dier.setPersistenceRequired();
            dier.setOrderedToSit(false);
            dier.setInSittingPose(false);
            if (!dier.hasCustomName()) dier.setCustomName(GuhOpslag.naam(r.opslag()).copy());
            return dier;
        }
        return null;
    }

    /** Alle soorten vadsjes, op naam gesorteerd. */
    public static List<String> alleSoorten(Level level) {
        // A sorted copy of the cached keys, so callers such as the tests always see the kinds in
        // the same order.
        List<String> uit = new ArrayList<>(soorten(level).keySet());
        uit.sort(String::compareTo);
        return uit;
    }
}
