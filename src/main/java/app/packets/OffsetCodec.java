package app.packets;

/** Registry id 61, known by its id only. */
public final class OffsetCodec extends IdOnlyCodec {
}
