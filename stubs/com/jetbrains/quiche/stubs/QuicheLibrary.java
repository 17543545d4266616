// Stand-in binding: JNA mapping of the quiche 0.21.0 C API (quiche.h), as far as the QUIC transport uses it.
package com.jetbrains.quiche.stubs;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Declared in Java on purpose: the pointers quiche returns are platform types in Kotlin, so a NULL
 * {@code quiche_connect} result fails the caller's null check instead of reaching quiche again.
 * C {@code bool} is mapped to {@code byte}, {@code ssize_t}/{@code size_t} to {@link NativeSize},
 * {@code uint64_t} to {@code long}.
 */
public interface QuicheLibrary extends Library {
  int QUICHE_PROTOCOL_VERSION = 0x00000001;

  Pointer quiche_config_new(int version);

  int quiche_config_set_application_protos(Pointer config, byte[] protos, NativeSize protos_len);

  void quiche_config_set_max_idle_timeout(Pointer config, long v);

  void quiche_config_set_max_recv_udp_payload_size(Pointer config, NativeSize v);

  void quiche_config_set_max_send_udp_payload_size(Pointer config, NativeSize v);

  void quiche_config_set_initial_max_data(Pointer config, long v);

  void quiche_config_set_initial_max_stream_data_bidi_local(Pointer config, long v);

  void quiche_config_set_initial_max_stream_data_bidi_remote(Pointer config, long v);

  void quiche_config_set_initial_max_streams_bidi(Pointer config, long v);

  void quiche_config_set_disable_active_migration(Pointer config, byte v);

  void quiche_config_free(Pointer config);

  PointerByReference quiche_connect(String server_name,
                                    byte[] scid, NativeSize scid_len,
                                    Pointer local, NativeSize local_len,
                                    Pointer peer, NativeSize peer_len,
                                    Pointer config);

  NativeSize quiche_conn_recv(PointerByReference conn, ByteBuffer buf, NativeSize buf_len, quiche_recv_info info);

  NativeSize quiche_conn_send(PointerByReference conn, ByteBuffer out, NativeSize out_len, quiche_send_info out_info);

  NativeSize quiche_conn_stream_recv(PointerByReference conn, long stream_id, ByteBuffer out, NativeSize buf_len, ByteBuffer fin);

  NativeSize quiche_conn_stream_send(PointerByReference conn, long stream_id, byte[] buf, NativeSize buf_len, byte fin);

  int quiche_conn_close(PointerByReference conn, byte app, long err, Pointer reason, NativeSize reason_len);

  long quiche_conn_timeout_as_nanos(PointerByReference conn);

  long quiche_conn_timeout_as_millis(PointerByReference conn);

  void quiche_conn_on_timeout(PointerByReference conn);

  byte quiche_conn_is_established(PointerByReference conn);

  byte quiche_conn_is_in_early_data(PointerByReference conn);

  byte quiche_conn_is_closed(PointerByReference conn);

  Pointer quiche_conn_readable(PointerByReference conn);

  byte quiche_stream_iter_next(Pointer iter, LongByReference stream_id);

  void quiche_stream_iter_free(Pointer iter);

  void quiche_conn_free(PointerByReference conn);
}
