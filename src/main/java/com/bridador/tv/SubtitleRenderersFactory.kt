/*
 * Routes SubRip subtitle tracks through a custom decoder during Media3 playback. The factory
 * builds a single TextRenderer. Its decoder factory forwards all members to
 * SubtitleDecoderFactory.DEFAULT except createDecoder, which returns SubRipOrWebVttDecoder for the
 * SubRip MIME type. That decoder checks each sample for a WebVTT header and sends it to
 * WebvttParser or SubripParser accordingly.
 */
package com.bridador.tv

import android.content.Context
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.text.SubtitleDecoderFactory
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.text.TextRenderer
import androidx.media3.extractor.text.SimpleSubtitleDecoder
import androidx.media3.extractor.text.Subtitle
import androidx.media3.extractor.text.SubtitleDecoder
import androidx.media3.extractor.text.subrip.SubripParser
import androidx.media3.extractor.text.webvtt.WebvttParser
import androidx.media3.extractor.text.webvtt.WebvttParserUtil

/**
 * Renderers factory whose text renderer decodes `application/x-subrip` tracks with
 * [SubRipOrWebVttDecoder] and leaves every other subtitle format to Media3's default decoders.
 */
internal class SubtitleRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>,
    ) {
        // super is never called, so this is the only text renderer added and the superclass's
        // usual one is not built.
        out.add(TextRenderer(output, outputLooper, decoderFactory))
    }

    private companion object {
        val decoderFactory: SubtitleDecoderFactory = object :
            SubtitleDecoderFactory by SubtitleDecoderFactory.DEFAULT {
            override fun createDecoder(format: Format): SubtitleDecoder =
                when (format.sampleMimeType) {
                    MimeTypes.APPLICATION_SUBRIP -> SubRipOrWebVttDecoder()
                    else -> SubtitleDecoderFactory.DEFAULT.createDecoder(format)
                }
        }
    }

    /** Preserves Media3's SRT parser while using its WebVTT parser when the data starts with a WebVTT header. */
    private class SubRipOrWebVttDecoder : SimpleSubtitleDecoder("SubRipOrWebVttDecoder") {
        /**
         * Both parsers are created once per decoder instance and reused for every sample.
         */
        private val subRip = SubripParser()
        private val webVtt = WebvttParser()

        /**
         * The header check runs on every sample and is bounded by length, so trailing buffer bytes
         * are ignored; reset is unused.
         */
        override fun decode(data: ByteArray, length: Int, reset: Boolean): Subtitle =
            (if (WebvttParserUtil.isWebvttHeaderLine(ParsableByteArray(data, length))) webVtt else subRip)
                .parseToLegacySubtitle(data, 0, length)
    }
}
