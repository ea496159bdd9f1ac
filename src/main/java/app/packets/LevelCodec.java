package app.packets;

/** Registry id 82, known by its id only. */
public final class LevelCodec extends IdOnlyCodec {
}
