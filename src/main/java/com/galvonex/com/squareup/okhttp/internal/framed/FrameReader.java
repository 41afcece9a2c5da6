package com.galvonex.com.squareup.okhttp.internal.framed;

import com.galvonex.okio.BufferedSource;
import com.galvonex.okio.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Reads transport frames for streams of the HTTP/2 or SPDY protocol versions.
 * Use {@link Variant} to create instances of this interface.
 */
public interface FrameReader extends Closeable {
  /**
   * Consumes the connection preface that must come before any frame, so it has to run before the
   * first nextFrame call.
   */
  void readConnectionPreface() throws IOException;

  /**
   * Read and deliver a single frame. Returns true if a frame was read. Returns
   * false if the connection is closed normally before the next frame is read.
   */
  boolean nextFrame(Handler handler) throws IOException;

  /**
   * Callbacks that nextFrame invokes with the decoded content of each frame it reads.
   */
  interface Handler {
    /**
     * length bytes of payload for streamId are readable from source; inFinished marks the sender's
     * last frame on that stream.
     */
    void data(boolean inFinished, int streamId, BufferedSource source, int length)
        throws IOException;

    /**
     * associatedStreamId ties a pushed stream to the stream it came from; inFinished means no data
     * frames follow on streamId.
     */
    void headers(boolean inFinished, boolean reset, int streamId, int associatedStreamId,
        List<Header> headerBlock, HeadersMode headersMode);

    /**
     * Only streamId is terminated with errorCode; other streams on the connection carry on.
     */
    void rstStream(int streamId, ErrorCode errorCode);

    /**
     * clearPrevious means these settings replace earlier ones rather than being merged into them.
     */
    void settings(boolean clearPrevious, Settings settings);

    /** Receive an acknowledgement of our settings. */
    void ackSettings();

    /**
     * HTTP/2 only. Receive a ping. If the client receives this, the client
     * should acknowledge it by setting the second parameter to true.
     */
    void ping(boolean ack, int payload1, int payload2);

    /**
     * The peer tells us to stop creating streams. Streams with IDs greater
     * than {@code lastGoodStreamId} are safe to replay.
     */
    void goAway(int lastGoodStreamId, ErrorCode errorCode, ByteString debugData);

    /**
     * HTTP/2 only. Receive a connection-wide or stream-wide
     * {@linkplain FrameWriter#windowUpdate window update}. A stream ID of
     * {@code 0} applies to the whole connection.
     */
    void windowUpdate(int streamId, long windowSizeIncrement);

    /**
     * weight and exclusive describe how streamId depends on streamDependency; HTTP/2 weights run
     * from 1 to 256.
     */
    void priority(int streamId, int streamDependency, int weight, boolean exclusive);

    /**
     * HTTP/2 only. Receive notification that a remote peer has reserved a stream
     * to send us a PUSH_PROMISE.
     */
    void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders)
        throws IOException;

    /**
     * HTTP/2 only. Receive notification of alternative services that can be used.
     * @param streamId Indicates the stream or 0 for the connection.
     * @param origin The origin URL as ASCII, or empty if the origin is the same
     *     as that of stream.
     * @param protocol An ALPN protocol or, if no ALPN protocol is involved, an
     *     empty string if this is an (ASCII) URL (determines how to parse
     *     {@code host}).
     * @param host An (ASCII) URL if {@code protocol.isEmpty()}, otherwise an
     *     authority (host:port).
     * @param port The port to connect to
     * @param maxAge The age this information is valid in seconds
     */
    void alternateService(
        int streamId, String origin, ByteString protocol, String host, int port, long maxAge);
  }
}
