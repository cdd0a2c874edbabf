package nl.qualero.guhs.feature.vadsrijk.kern.scene;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/**
 * Een scène: een pad van camerapunten in de tijd, en de titel die tijdens de
 * scène verschijnt. Puur data; wordt over het netwerk naar de client gestuurd.
 */
public record RijkScene(String id, int duur, List<Punt> punten, String titelKey, String ondertitelKey,
                        int titelOp, int titelDuur, int kleur) {

    /** Een camerapunt op het pad.
     *
     * @param volgEntity de entity die de camera volgt (entity-id, -1: geen)
     */
    public record Punt(int t, Vec3 pos, Vec3 kijk, int volgEntity) {
    }

    public static Builder maak(String id, int duur) {
        return new Builder(id, duur);
    }

    public static final class Builder {
        private final String id;
        private final int duur;
        private final List<Punt> punten = new ArrayList<>();
        private String titel = "";
        private String onder = "";
        private int titelOp;
        private int titelDuur;
        private int kleur = 0xFFFFFF;

        Builder(String id, int duur) {
            this.id = id;
            this.duur = duur;
        }

        public Builder camera(int t, Vec3 pos, Vec3 kijk) {
            punten.add(new Punt(t, pos, kijk, -1));
            return this;
        }

        /** Een camerapunt dat een entity volgt in plaats van naar een vaste plek te kijken. */
        public Builder cameraVolgt(int t, Vec3 pos, int entityId) {
            // A following point has no fixed look target, so kijk just repeats pos. Clients read
            // volgEntity instead.
            punten.add(new Punt(t, pos, pos, entityId));
            return this;
        }

        /** Titel en ondertitel in beeld, als vertaalsleutels. */
        public Builder titel(String titelKey, String ondertitelKey, int op, int duur, int kleur) {
            this.titel = titelKey;
            this.onder = ondertitelKey;
            this.titelOp = op;
            this.titelDuur = duur;
            this.kleur = kleur;
            return this;
        }

        public RijkScene bouw() {
            // List.copyOf gives an unmodifiable copy, so calling camera() on the builder after
            // bouw() does not change a scene already built.
            return new RijkScene(id, duur, List.copyOf(punten), titel, onder, titelOp, titelDuur, kleur);
        }
    }

    // --- netwerk ---

    public void schrijf(FriendlyByteBuf b) {
        b.writeUtf(id);
        b.writeVarInt(duur);
        b.writeVarInt(punten.size());
        for (Punt p : punten) {
            b.writeVarInt(p.t());
            vec(b, p.pos());
            vec(b, p.kijk());
            // Shifted by one so that "no entity" (-1) goes over as 0. lees subtracts the one
            // again.
            b.writeVarInt(p.volgEntity() + 1);
        }
        b.writeUtf(titelKey);
        b.writeUtf(ondertitelKey);
        b.writeVarInt(titelOp);
        b.writeVarInt(titelDuur);
        b.writeInt(kleur);
    }

    public static RijkScene lees(FriendlyByteBuf b) {
        String id = b.readUtf();
        int duur = b.readVarInt();
        int n = b.readVarInt();
        List<Punt> l = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Java evaluates arguments left to right, so these reads run in the same order as
            // schrijf: t, pos, kijk, volgEntity.
            l.add(new Punt(b.readVarInt(), vec(b), vec(b), b.readVarInt() - 1));
        }
        // These fields must be read in exactly the order schrijf writes them after the points.
        return new RijkScene(id, duur, l, b.readUtf(), b.readUtf(), b.readVarInt(), b.readVarInt(), b.readInt());
    }

    private static void vec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(FriendlyByteBuf b) {
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }
}
