/*
 * Network payload that carries one name, the thing the decor should play. The stream codec writes
 * and reads that single string as UTF-8, and type() returns the fixed id. Received names go to the
 * static ontvanger consumer, which starts out as a no-op.
 */
package nl.qualero.guhs.feature.vadsrijk.zone9.decor;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import nl.qualero.guhs.Guhs;

/**
 * Payload met de naam van wat er gespeeld moet worden.
 */
public record Z9DecorPayload(String wat) implements CustomPacketPayload {

  public static final CustomPacketPayload.Type<Z9DecorPayload> TYPE =
      new CustomPacketPayload.Type<>(Guhs.id("vr_z9_decor_speel"));

  public static final StreamCodec<ByteBuf, Z9DecorPayload> STREAM_CODEC =
      StreamCodec.composite(ByteBufCodecs.STRING_UTF8, Z9DecorPayload::wat, Z9DecorPayload::new);

  /** Krijgt de ontvangen naam; standaard doet hij niets. */
  public static Consumer<String> ontvanger = s -> {};

  @Override
  public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
