/*
 * Renders one still bitmap into a short H.264 MP4 by drawing it, scaled and shifted per frame,
 * onto an offscreen canvas and feeding those frames to a device encoder. encode walks the device's
 * encoders, picks a YUV input layout and an output size, and hands the first workable encoder to
 * write. A failed attempt falls through to the next encoder. write drives the encoder's input and
 * output queues in a single loop. It converts each drawn ARGB frame with convert and, for flexible
 * layouts, places it with copyPlane. Encoded samples go to a muxer that can only start after the
 * encoder reports its output format.
 */
package com.org.aksm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/** 将单张 Bitmap 编码为带缩放/平移效果的 H.264/MP4 短片。 */
final class TechMovie {
    /**
     * Sets the frame count, presentation timestamps and declared frame rate together, so 15 frames
     * always span one second of video.
     */
    private static final int FPS = 15;

    /** mode: 0=逐渐放大, 1=逐渐缩小, 2=固定放大并水平平移 */
    static void encode(File file, Bitmap src, int mode, int seconds) throws IOException {
        int width = src.getWidth(); int height = src.getHeight();
        // Output is landscape 640x384 when the source is at least as wide as tall, squares
        // included, and 384x640 otherwise; the source size only picks the orientation.
        int outWidth = width >= height ? 640 : 384; int outHeight = outWidth == 640 ? 384 : 640;
        Exception lastFailure = null;
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder()) continue; try {
                // The scan takes planar outright, lets semi-planar replace a flexible pick seen
                // earlier, and keeps flexible only when nothing else appeared, so [Flexible,
                // SemiPlanar] yields SemiPlanar; zero means no usable format. An encoder without
                // AVC support throws IllegalArgumentException here and is skipped.
                MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC); int chosen = 0;
                // 优先平面 YUV420，其次半平面，最后才用 Flexible
                for (int format : caps.colorFormats) { if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) { chosen = format; break; } if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) chosen = format; if (chosen == 0 && format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) chosen = format; }
                // Returns after the first complete write. An IOException from write, a timeout
                // included, is caught below, and the next encoder is then tried against the same
                // file.
                if (chosen != 0 && caps.getVideoCapabilities().isSizeSupported(outWidth, outHeight)) { write(file, src, mode, seconds, outWidth, outHeight, info.getName(), chosen); return; }
            } catch (IllegalArgumentException | IOException | IllegalStateException e) { lastFailure = e; }
        }
        // The cause is null when no encoder qualified at all.
        throw new IOException("此设备的 H.264 编码器未能生成短片", lastFailure);
    }

    private static void write(File target, Bitmap src, int mode, int seconds, int width, int height, String encoderName, int colorFormat) throws IOException {
        // Buffers are sized for 4:2:0 input, a full luma plane plus two quarter-size chroma
        // planes, so 640x384 needs 368640 bytes.
        MediaCodec encoder = MediaCodec.createByCodecName(encoderName); MediaMuxer muxer = null; Bitmap frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(frameBitmap); Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG); int[] pixels = new int[width * height]; byte[] yuv = new byte[width * height * 3 / 2];
        // Inside the loop, a 1000x800 source at scale 1 gets drawScale max(0.64, 0.48)=0.64, a
        // 640x512 rectangle at top -64, so the image covers the frame and the overflow is cropped
        // evenly. In mode 2, left moves from 0 to width minus drawWidth, panning across the image.
        // Timestamps are frame*1000000/15 microseconds, so frame 15 lands at one second. With zero
        // seconds, end-of-stream goes on the first input buffer.
        try { MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height); format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat); format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS); format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); format.setInteger(MediaFormat.KEY_BIT_RATE, 1_500_000); encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); encoder.start(); muxer = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4); int frameCount = seconds * FPS; long start = SystemClock.elapsedRealtime(); boolean inputDone = false, outputDone = false; int track = -1, frame = 0; MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // 超时从最近一次有进展时算起
            while (!outputDone) { if (SystemClock.elapsedRealtime() - start > 12_000) throw new IOException("视频编码超时"); if (!inputDone) { int index = encoder.dequeueInputBuffer(4_000); if (index >= 0) { long pts = (long) frame * 1_000_000L / FPS; if (frame == frameCount) { encoder.queueInputBuffer(index, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true; } else { float progress = frame / (float) (frameCount - 1); float scale = mode == 0 ? 1.0f + 0.22f * progress : mode == 1 ? 1.22f - 0.22f * progress : 1.25f; float drawScale = Math.max(width / (float) src.getWidth(), height / (float) src.getHeight()) * scale; float drawWidth = src.getWidth() * drawScale, drawHeight = src.getHeight() * drawScale; float left = (width - drawWidth) * (mode == 2 ? progress : 0.5f), top = (height - drawHeight) * 0.5f; canvas.drawBitmap(src, null, new RectF(left, top, left + drawWidth, top + drawHeight), paint); frameBitmap.getPixels(pixels, 0, width, 0, 0, width, height); convert(pixels, width, height, yuv, colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar); if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) { Image image = encoder.getInputImage(index); if (image == null) throw new IOException("编码器未提供 YUV 图像"); Image.Plane[] planes = image.getPlanes(); copyPlane(planes[0], yuv, 0, width, height); copyPlane(planes[1], yuv, width * height, width / 2, height / 2); copyPlane(planes[2], yuv, width * height * 5 / 4, width / 2, height / 2); } else { ByteBuffer input = encoder.getInputBuffer(index); if (input == null) throw new IOException("编码缓冲区不可用"); ((Buffer) input).clear(); input.put(yuv); } encoder.queueInputBuffer(index, 0, yuv.length, pts, 0); frame++; } start = SystemClock.elapsedRealtime(); } }
                // The format change arrives once, before any sample, and the muxer track is added
                // and started only then; a sample with no track fails. Codec-config buffers are
                // skipped, and each released buffer returns to the encoder.
                int outIndex = encoder.dequeueOutputBuffer(info, 4_000); if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) { track = muxer.addTrack(encoder.getOutputFormat()); muxer.start(); } else if (outIndex >= 0) { if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) { ByteBuffer output = encoder.getOutputBuffer(outIndex); if (output == null || track < 0) throw new IOException("视频封装失败"); ((Buffer) output).position(info.offset); ((Buffer) output).limit(info.offset + info.size); muxer.writeSampleData(track, output, info); } outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0; encoder.releaseOutputBuffer(outIndex, false); start = SystemClock.elapsedRealtime(); } }
            // A negative track means the encoder never announced its format, so nothing was muxed;
            // stop is reached only after end-of-stream.
            if (track < 0) throw new IOException("未能编码视频轨道"); muxer.stop();
        } finally { if (muxer != null) muxer.release(); encoder.release(); frameBitmap.recycle(); }
    }

    /**
     * Writes with absolute puts from the buffer's starting position, stepping by row and pixel
     * stride, so padded rows and interleaved chroma planes both fill from the packed I420 source.
     * Flexible input always comes from convert's I420 branch, with V at width*height*5/4.
     */
    private static void copyPlane(Image.Plane plane, byte[] yuv, int offset, int width, int height) { ByteBuffer out = plane.getBuffer(); int base = out.position(); for (int y = 0; y < height; y++) { for (int x = 0; x < width; x++) { int source = y * width + offset + x; out.put(base + y * plane.getRowStride() + x * plane.getPixelStride(), yuv[source]); } } }

    /**
     * Bounds a computed component to the byte range 0 to 255.
     */
    private static int clamp(int value) { return Math.max(0, Math.min(255, value)); }

    /** ARGB 转 YUV420：interleaved 为 true 时输出 NV12（UV 交错），否则输出 I420。 */
    private static void convert(int[] pixels, int width, int height, byte[] yuv, boolean interleaved) { int frameSize = width * height; for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) { int color = pixels[y * width + x], r = (color >> 16) & 255, g = (color >> 8) & 255, b = color & 255; yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16); if ((x & 1) == 0 && (y & 1) == 0) { int chroma = (y >> 1) * (width >> 1) + (x >> 1); int uIndex = interleaved ? frameSize + chroma * 2 : frameSize + chroma, vIndex = interleaved ? uIndex + 1 : frameSize + frameSize / 4 + chroma; yuv[uIndex] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128); yuv[vIndex] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128); } } }
}
