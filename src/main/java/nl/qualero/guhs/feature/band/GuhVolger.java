/*
 * Tracks where each band member was last seen, writing into BandData from live entities and from
 * items that carry a member. wie reads the stable id and the owner from an item's data. item and
 * inZakken use that to create a record when needed and store a Plek. zet does the same for
 * entities, refreshing guhs through Band.bijwerken and other entities through maatje. tekst and
 * dimensie turn a stored Plek into text for the player. Every write needs a running server and
 * does nothing without one.
 */
package nl.qualero.guhs.feature.band;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import nl.qualero.guhs.entity.GuhEntity;
import nl.qualero.guhs.item.PickedUpGuhItem;
import nl.qualero.guhs.registry.ModDataComponents;

/**
 * Houdt bij waar elk lid van de band is: in de wereld, bij een speler, als item in een kist of op
 * de grond, in een huisje of weg. "Waar is hij?" leest dat terug.
 */
public final class GuhVolger {

    /** Wie er in een item zit: zijn band-id en, als bekend, zijn eigenaar. */
    public record Wie(UUID id, @Nullable UUID eigenaar) {}

    private GuhVolger() {}

    /** Wie er in dit item zit (een opgepakte guh of een vadsje), of null voor een gewoon item. */
    @Nullable
    public static Wie wie(ItemStack s) {
        // An empty stack carries no member.
        if (s.isEmpty()) return null;
        CompoundTag data;
        if (s.getItem() instanceof PickedUpGuhItem) {
            data = PickedUpGuhItem.guhData(s);
            // Items flagged VOORBEELD are previews, not real members, and are never tracked.
            if (data.getBooleanOr(PickedUpGuhItem.VOORBEELD, false)) return null;
        } else {
            CustomData c = s.get(DataComponents.CUSTOM_DATA);
            if (c == null) return null;
            // copyTag gives a copy, so reading never changes the item.
            data = c.copyTag();
        }
        // The band id in the persistent data wins over the entity UUID, which an item may drop.
        UUID id = data.getCompoundOrEmpty("NeoForgeData").read(Band.ID, UUIDUtil.CODEC)
                .orElse(data.read("UUID", UUIDUtil.CODEC).orElse(null));
        // Without either id there is nothing to track.
        if (id == null) return null;
        UUID eigenaar = data.read("Owner", UUIDUtil.CODEC).orElse(null);
        // Owner as a UUID is tried first; the string under GuhEigenaar is the fallback.
        if (eigenaar == null) {
            try {
                String e = data.getStringOr("GuhEigenaar", "");
                if (!e.isEmpty()) eigenaar = UUID.fromString(e);
            } catch (IllegalArgumentException ignored) {
                // An unreadable owner counts as unknown.
            }
        }
        return new Wie(id, eigenaar);
    }

    /** Zet de plek van dit wezen (een guh of vadsje van de band) op {@code soort}, hier in zijn level. */
    public static void zet(Entity e, PlekSoort soort, String tekst) {
        // Wraps the text as a literal component; an empty string gives empty text.
        zet(e, soort, Component.literal(tekst));
    }

    /** Zet de plek van dit wezen (een guh of vadsje van de band) op {@code soort}, hier in zijn level. */
    public static void zet(Entity e, PlekSoort soort, Component tekst) {
        UUID eigenaar = Band.eigenaar(e);
        // Entities without an owner are not tracked.
        if (eigenaar == null) return;
        UUID id = Band.id(e);
        // Guhs get a full record refresh; other owned entities are written as a maatje with the
        // path of their entity type.
        if (e instanceof GuhEntity g) Band.bijwerken(g);
        else maatje(eigenaar, id, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath(),
                e.hasCustomName() ? e.getCustomName() : Component.empty());
        // The place is written last, so it overrides any place bijwerken has just filled in.
        zet(eigenaar, id, new Plek(soort, e.level().dimension(), e.blockPosition(), tekst, e.level().getGameTime()));
    }

    /** Zet de plek van lid {@code id} van de band van {@code eigenaar}. */
    public static void zet(UUID eigenaar, UUID id, Plek plek) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        BandData data = BandData.get(s);
        BandData.Rec r = data.vind(eigenaar, id);
        // Creates the record when it is missing, which also takes the id out of any other owner's
        // band.
        if (r == null) r = data.rec(eigenaar, id);
        r.plek = plek;
        // dood follows the place kind: IN_DE_WOLKJES sets it, and any other kind clears it.
        r.dood = plek.soort() == PlekSoort.IN_DE_WOLKJES;
        data.setDirty();
    }

    /** Noteert dat lid van de band in dit item nu ligt op een plek van soort {@code soort}, bij {@code houder}. */
    public static void item(ItemStack stack, PlekSoort soort, ResourceKey<Level> dim, BlockPos pos, String houder, long tijd) {
        Wie w = wie(stack);
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (w == null || s == null) return;
        BandData data = BandData.get(s);
        // When the item carries no owner, the band that already lists this id is used; if neither
        // knows the owner, the item is ignored.
        UUID eigenaar = w.eigenaar() != null ? w.eigenaar() : data.eigenaarVan(w.id());
        if (eigenaar == null) return;
        // The first sighting as an item creates the record: a picked-up guh becomes a guh that
        // joins today, and anything else becomes a maatje.
        if (data.vind(eigenaar, w.id()) == null) {
            if (stack.getItem() instanceof PickedUpGuhItem) {
                BandData.Rec r = data.rec(eigenaar, w.id());
                r.guh = true;
                r.sindsDag = Band.dag(s);
            } else {
                CompoundTag d = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                String type = d.getStringOr("id", "");
                // Only the path of the stored entity id is kept, so "a:b" becomes "b"; with no id,
                // maatje leaves soort unchanged.
                maatje(eigenaar, w.id(), type.isEmpty() ? "" : Identifier.parse(type).getPath(),
                        stack.has(DataComponents.CUSTOM_NAME) ? stack.getHoverName() : Component.empty());
            }
        }
        // immutable() stops a mutable position passed in from changing the stored place later.
        zet(eigenaar, w.id(), new Plek(soort, dim, pos.immutable(), Component.literal(houder), tijd));
    }

    /** Noteert dat het lid van de band in dit item in de zakken van {@code p} zit. */
    public static void inZakken(ItemStack stack, ServerPlayer p) {
        // The holder text is the player's profile name, and the time is the player's level game
        // time.
        item(stack, PlekSoort.ITEM_SPELER, p.level().dimension(), p.blockPosition(), p.getGameProfile().name(),
                p.level().getGameTime());
    }

    /** Waar lid {@code id} van de band van {@code eigenaar} het laatst was; {@link Plek#ONBEKEND} als niemand het weet. */
    public static Plek plek(MinecraftServer s, UUID eigenaar, UUID id) {
        BandData.Rec r = BandData.get(s).vind(eigenaar, id);
        // A null place is treated like no record at all.
        return r == null || r.plek == null ? Plek.ONBEKEND : r.plek;
    }

    /** De plek in woorden, voor de speler: wat voor plek, bij wie of wat, en waar. */
    public static Component tekst(Plek plek) {
        // The translation key is gui.guhs.plek. plus the kind's id, with the place's text as its
        // argument.
        var t = Component.translatable("gui.guhs.plek." + plek.soort().id(), plek.tekst());
        // Coordinates and the dimension are added only when both are known: for example, " (10,
        // 64, -3, " then the dimension name, then ")".
        if (plek.pos() != null && plek.dim() != null) {
            t.append(Component.literal(" (" + plek.pos().getX() + ", " + plek.pos().getY() + ", " + plek.pos().getZ() + ", "))
                    .append(dimensie(plek.dim())).append(Component.literal(")"));
        }
        return t;
    }

    /** De naam van een dimensie, voor de speler. */
    public static Component dimensie(ResourceKey<Level> dim) {
        Identifier id = dim.identifier();
        // Without a translation, the bare path shows: minecraft:the_nether falls back to
        // "the_nether".
        return Component.translatableWithFallback("dimension." + id.getNamespace() + "." + id.getPath(), id.getPath());
    }

    /** Schrijft een maatje (een vadsje of item) in de band van {@code eigenaar}. */
    private static void maatje(UUID eigenaar, UUID id, String soort, Component naam) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        BandData data = BandData.get(s);
        // Checked before rec, which always returns a record, to tell whether this member is new.
        boolean nieuw = data.vind(eigenaar, id) == null;
        // rec marks the data dirty before the fields below change.
        BandData.Rec r = data.rec(eigenaar, id);
        r.guh = false;
        // An empty soort keeps the existing one, which is "guh" by default.
        if (!soort.isEmpty()) r.soort = soort;
        // The name is always overwritten, so an item without a custom name clears a given name.
        r.naam = naam;
        // The join day is set only for new records, so a member seen again keeps its first day.
        if (nieuw) r.sindsDag = Band.dag(s);
    }
}
