package com.cyrolor.app;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's muxer writes samples, its extractor reads only registered
 * tracks, so what a muxer wrote is handed to the extractor for that path when it stops.
 */
@Implements(MediaMuxer.class)
public class DeviceMediaMuxer extends ShadowMediaMuxer {
  private static final class Muxed {
    final String path;
    final List<MediaFormat> formats = new ArrayList<>();
    final List<ByteArrayOutputStream> samples = new ArrayList<>();

    Muxed(String path) {
      this.path = path;
    }
  }

  private static final Map<Long, Muxed> muxers = new ConcurrentHashMap<>();

  @RealObject private MediaMuxer muxer;

  @Override
  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    super.__constructor__(path, format);
    long id = ReflectionHelpers.getField(muxer, "mNativeObject");
    muxers.put(id, new Muxed(path));
  }

  @Implementation
  protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
    int track = ShadowMediaMuxer.nativeAddTrack(id, keys, values);
    MediaFormat format = new MediaFormat();
    for (int i = 0; i < keys.length; i++) {
      Object value = values[i];
      if (value instanceof Integer) format.setInteger(keys[i], (Integer) value);
      else if (value instanceof Long) format.setLong(keys[i], (Long) value);
      else if (value instanceof Float) format.setFloat(keys[i], (Float) value);
      else if (value instanceof String) format.setString(keys[i], (String) value);
      else if (value instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) value);
    }
    Muxed muxed = muxers.get(id);
    muxed.formats.add(format);
    muxed.samples.add(new ByteArrayOutputStream());
    return track;
  }

  @Implementation
  protected static void nativeWriteSampleData(
      long id, int track, ByteBuffer buffer, int offset, int size, long presentationTimeUs, int flags) {
    byte[] sample = new byte[size];
    ByteBuffer copy = buffer.duplicate();
    copy.position(offset);
    copy.get(sample);
    muxers.get(id).samples.get(track).write(sample, 0, size);
    ShadowMediaMuxer.nativeWriteSampleData(id, track, buffer, offset, size, presentationTimeUs, flags);
  }

  @Implementation
  protected static void nativeStop(long id) {
    ShadowMediaMuxer.nativeStop(id);
    Muxed muxed = muxers.remove(id);
    for (int track = 0; track < muxed.formats.size(); track++) {
      ShadowMediaExtractor.addTrack(
          DataSource.toDataSource(muxed.path), muxed.formats.get(track), muxed.samples.get(track).toByteArray());
    }
  }
}
