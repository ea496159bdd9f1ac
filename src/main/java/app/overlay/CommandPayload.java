package app.overlay;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutable holder for the fields of a parsed command.
 */
public final class CommandPayload
{
  /**
   * Strings start empty and sequence starts at -1, so unset fields are never null. kind starts at
   * 0.
   */
  public String tag = new String("");
  public String sender = new String("");
  public String recipient = new String("");
  public int sequence = -1;
  public String subject = new String("");
  public String body = new String("");
  public String signature = new String("");
  public String digest = new String("");
  public int kind;
  public Map<String, String> extras = new HashMap<>();
}
