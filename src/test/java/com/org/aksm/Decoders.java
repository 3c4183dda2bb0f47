package com.org.aksm;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The device's part: Robolectric's host has no H.264 decoder, which ExoPlayer needs, nor an
 * encoder, which the studio's motion tool needs, so tests give both through Robolectric's own
 * shadow codec API. Each hands its input on as its output.
 */
final class Decoders {
    static void install() {
        codec("robolectric.avc.decoder", false, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        codec("robolectric.avc.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    private static void codec(String name, boolean encoder, int colorFormat) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(encoder)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).setColorFormats(new int[]{colorFormat}).build())
                .build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(400_000, 400_000, (in, out) -> out.put(in));
        if (encoder) ShadowMediaCodec.addEncoder(name, config);
        else ShadowMediaCodec.addDecoder(name, config);
    }
}
