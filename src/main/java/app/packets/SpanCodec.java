package app.packets;

/** Registry id 81, known by its id only. */
public final class SpanCodec extends IdOnlyCodec {
}
