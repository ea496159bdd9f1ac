package app.packets;

/** Registry id 44, known by its id only. */
public final class RangeCodec extends IdOnlyCodec {
}
