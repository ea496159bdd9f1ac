package app.packets;

/** Registry id 19, known by its id only. */
public final class EncoderProfile extends IdOnlyCodec {
}
