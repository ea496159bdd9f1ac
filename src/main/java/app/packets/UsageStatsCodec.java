package app.packets;

/** Registry id 63, known by its id only. */
public final class UsageStatsCodec extends IdOnlyCodec {
}
