// Stand-in binding: JNA mapping of quiche 0.21.0's quiche_send_info structure.
package com.jetbrains.quiche.stubs;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * {@code struct { struct sockaddr_storage from; socklen_t from_len; struct sockaddr_storage to; socklen_t to_len;
 * struct timespec at; }}, laid over caller-owned memory and filled in by {@code quiche_conn_send}.
 */
@Structure.FieldOrder({"from", "from_len", "to", "to_len", "at"})
public class quiche_send_info extends Structure {
  /** 128 bytes, aligned to 8 like the C {@code sockaddr_storage}. */
  @Structure.FieldOrder({"ss_family", "ss_padding", "ss_align"})
  public static class sockaddr_storage extends Structure {
    public short ss_family;
    public byte[] ss_padding = new byte[118];
    public long ss_align;
  }

  @Structure.FieldOrder({"tv_sec", "tv_nsec"})
  public static class timespec extends Structure {
    public long tv_sec;
    public long tv_nsec;
  }

  public sockaddr_storage from;
  public int from_len;
  public sockaddr_storage to;
  public int to_len;
  public timespec at;

  public quiche_send_info(Pointer p) {
    super(p);
  }
}
