package com.galvonex.com.squareup.okhttp.internal.framed;

import com.galvonex.com.squareup.okhttp.Protocol;
import com.galvonex.okio.BufferedSink;
import com.galvonex.okio.BufferedSource;

/** A version and dialect of the framed socket protocol. */
public interface Variant {
  Protocol getProtocol();

  /**
   * client picks the endpoint role, since clients and servers follow different framing rules.
   */
  FrameReader newReader(BufferedSource source, boolean client);

  FrameWriter newWriter(BufferedSink sink, boolean client);
}
