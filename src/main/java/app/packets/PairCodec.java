package app.packets;

/** Registry id 9, known by its id only. */
public final class PairCodec extends IdOnlyCodec {
}
