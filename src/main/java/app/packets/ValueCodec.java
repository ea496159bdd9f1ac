package app.packets;

/** Registry id 80, known by its id only. */
public final class ValueCodec extends IdOnlyCodec {
}
