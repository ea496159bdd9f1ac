package app.overlay;

import protocol.ClassRegistry;
import protocol.HeartbeatMessage;

import app.packets.AlertCodec;
import app.packets.AttachStateCodec;
import app.packets.BoundsCodec;
import app.packets.BrushCodec;
import app.packets.ChunkCodec;
import app.packets.ColorCodec;
import app.packets.CountedCodec;
import app.packets.CodecProfiles;
import app.packets.CursorCodec;
import app.packets.CharFieldFactory;
import app.packets.DigestPairFactory;
import app.packets.DismissCodec;
import app.packets.EncoderProfile;
import app.packets.EmptyBlockFactory;
import app.packets.EntryListFactory;
import app.packets.EnumCodec;
import app.packets.ExtendedCodec;
import app.packets.FieldSetCodec;
import app.packets.FirstFrameMessage;
import app.packets.FlaggedBlobFactory;
import app.packets.FlagCodec;
import app.packets.FrameSpecFactory;
import app.packets.GridCodec;
import app.packets.HeaderRecordFactory;
import app.packets.ImageFrameMessage;
import app.packets.IndexedEntryFactory;
import app.packets.IndexedHeaderFactory;
import app.packets.IntCodec;
import app.packets.LabelCodec;
import app.packets.LevelCodec;
import app.packets.ListCodec;
import app.packets.MaskCodec;
import app.packets.ModeCodec;
import app.packets.OffsetCodec;
import app.packets.PagedRecordFactory;
import app.packets.PairCodec;
import app.packets.PairedBlobFactory;
import app.packets.PaintCodec;
import app.packets.PaintStyleCodec;
import app.packets.ParityCodec;
import app.packets.PostCodec;
import app.packets.ProgressCodec;
import app.packets.RangeCodec;
import app.packets.ReportCodecB;
import app.packets.ReportCodecC;
import app.packets.ReportCodecD;
import app.packets.SecondaryCodec;
import app.packets.ShapeCodec;
import app.packets.ShortCodec;
import app.packets.SignedRecordFactory;
import app.packets.SingleBlobFactory;
import app.packets.SizedCodec;
import app.packets.SnapshotCodecA;
import app.packets.SnapshotCodecB;
import app.packets.SnapshotCodecE;
import app.packets.SpanCodec;
import app.packets.StatusRecordFactory;
import app.packets.StatusStringFactory;
import app.packets.StringFieldFactory;
import app.packets.StrokeCodec;
import app.packets.TagCodec;
import app.packets.TextCodec;
import app.packets.ToggleCodec;
import app.packets.TripleCodec;
import app.packets.TypedCodec;
import app.packets.UsageStatsCodec;
import app.packets.ValueCodec;
import app.packets.ValuePairFactory;

/**
 * Maps a message type byte to the class that decodes it. Type bytes with no entry, such as 5, 15
 * and 16, resolve to no class.
 */
public class MessageRegistry extends ClassRegistry
{
  private static MessageRegistry INSTANCE = new MessageRegistry();

  private MessageRegistry()
  {
    // HeartbeatMessage and CountedCodec share id 0. Which one classesById keeps depends on
    // ClassRegistry.register.
    register((byte) 0, HeartbeatMessage.class);
    register((byte) 0, CountedCodec.class);
    register((byte) 1, SignedRecordFactory.class);
    register((byte) 2, ShapeCodec.class);
    register((byte) 3, ColorCodec.class);
    register((byte) 4, FirstFrameMessage.class);
    register((byte) 6, StringFieldFactory.class);
    register((byte) 7, ReportCodecD.class);
    register((byte) 8, HeaderRecordFactory.class);
    register((byte) 9, PairCodec.class);
    register((byte) 10, ShortCodec.class);
    register((byte) 11, SizedCodec.class);
    register((byte) 12, ParityCodec.class);
    register((byte) 13, DigestPairFactory.class);
    register((byte) 14, TagCodec.class);
    register((byte) 17, TextCodec.class);
    register((byte) 18, ExtendedCodec.class);
    register((byte) 19, EncoderProfile.class);
    register((byte) 21, CharFieldFactory.class);
    register((byte) 23, EmptyBlockFactory.class);
    register((byte) 24, IndexedHeaderFactory.class);
    register((byte) 26, SnapshotCodecB.class);
    register((byte) 27, ListCodec.class);
    register((byte) 32, LabelCodec.class);
    register((byte) 33, SingleBlobFactory.class);
    register((byte) 34, StatusStringFactory.class);
    register((byte) 35, StatusRecordFactory.class);
    register((byte) 36, MaskCodec.class);
    register((byte) 37, FlagCodec.class);
    register((byte) 38, IntCodec.class);
    register((byte) 39, ReportCodecB.class);
    register((byte) 40, PagedRecordFactory.class);
    register((byte) 41, ToggleCodec.class);
    register((byte) 43, CodecProfiles.class);
    register((byte) 44, RangeCodec.class);
    // Ids 45 and 47 to 50 must stay in line with the type cases in OverlayController, which casts
    // by these numbers.
    register((byte) 45, DismissCodec.class);
    register((byte) 46, EnumCodec.class);
    register((byte) 47, BrushCodec.class);
    register((byte) 48, StrokeCodec.class);
    register((byte) 49, PaintCodec.class);
    register((byte) 50, PaintStyleCodec.class);
    register((byte) 51, AlertCodec.class);
    register((byte) 52, ReportCodecC.class);
    register((byte) 53, SnapshotCodecA.class);
    register((byte) 54, FrameSpecFactory.class);
    register((byte) 55, ProgressCodec.class);
    register((byte) 56, PairedBlobFactory.class);
    register((byte) 58, CursorCodec.class);
    register((byte) 59, TripleCodec.class);
    register((byte) 60, GridCodec.class);
    register((byte) 61, OffsetCodec.class);
    register((byte) 62, ChunkCodec.class);
    register((byte) 63, UsageStatsCodec.class);
    register((byte) 64, ValuePairFactory.class);
    register((byte) 65, PostCodec.class);
    register((byte) 66, FlaggedBlobFactory.class);
    register((byte) 67, ImageFrameMessage.class);
    register((byte) 69, EntryListFactory.class);
    // Registration order does not follow id order. Apart from 0, every id appears once, so the
    // order carries no meaning.
    register((byte) 68, FieldSetCodec.class);

    // Every id here is at most 127, so the byte cast keeps its value. A larger id would wrap to a
    // negative byte.
    register((byte) 80, ValueCodec.class);
    register((byte) 81, SpanCodec.class);
    register((byte) 82, LevelCodec.class);
    register((byte) 74, SnapshotCodecE.class);
    register((byte) 75, AttachStateCodec.class);
    register((byte) 78, SecondaryCodec.class);
    register((byte) 85, IndexedEntryFactory.class);
    register((byte) 86, ModeCodec.class);
    register((byte) 87, TypedCodec.class);
    register((byte) 88, BoundsCodec.class);
  }

  /**
   * For an unregistered id the name is built from the signed byte. For example, byte 0x90 gives
   * "UNKNOWN_CLASS_ID_-112".
   */
  public static String getClassNameById(byte playType)
  {
    ClassRegistry m = MessageRegistry.getInstance();
    return m.classesById.containsKey(playType) ?
        m.classesById.get(playType).getSimpleName() : "UNKNOWN_CLASS_ID_" + (int) playType;
  }

  /**
   * INSTANCE is already built when the class loads, so the null check only matters if the field
   * were ever cleared.
   */
  public static synchronized MessageRegistry getInstance()
  {
    if (INSTANCE == null)
      INSTANCE = new MessageRegistry();
    return INSTANCE;
  }
}
