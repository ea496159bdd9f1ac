package app.packets;

/** Registry id 55, known by its id only. */
public final class ProgressCodec extends IdOnlyCodec {
}
