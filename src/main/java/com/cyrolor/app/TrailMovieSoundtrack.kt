/*
 * Builds the soundtrack for a trail movie and muxes it under a silent video. addToVideo copies
 * three bundled WAV resources to temporary files, decodes and cleans each stop's narration
 * recordings, and then passes everything to encodeAudio. encodeAudio calls sample once per output
 * sample to mix intro, outro, looped music and timed narrations into mono AAC. remux then copies
 * the video track and the new audio track into the output MP4. Narration is the shared in-memory
 * form of mono 16-bit audio that every decoder here produces and the mixer reads by time.
 */
package com.cyrolor.app

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Fixes the output audio at 44,100 Hz mono AAC at 96,000 bit/s; sampleRate also sets the time step
 * of every mixed sample.
 */
object TrailMovieSoundtrack {
    private const val sampleRate = 44100
    private const val bitRate = 96000

    internal fun addToVideo(
        context: Context,
        silentVideo: File,
        output: File,
        durationSeconds: Double,
        stops: List<MovieStop>,
        narrationStarts: List<Double>,
        travelNarrationStarts: List<Double>
    ) {
        // Temporary files sit beside the output and take its base name, so two exports into the
        // same folder with different output names do not clash.
        val audioFile = File(output.parentFile, "${output.nameWithoutExtension}-audio.m4a")
        val introResource = File(output.parentFile, "${output.nameWithoutExtension}-intro.wav")
        val outroResource = File(output.parentFile, "${output.nameWithoutExtension}-outro.wav")
        val musicResource = File(output.parentFile, "${output.nameWithoutExtension}-music.wav")
        // The finally block deletes all four temporary files whether encoding succeeds or throws;
        // only the output file is kept.
        try {
            copyRawResource(context, R.raw.trail_movie_intro, introResource)
            copyRawResource(context, R.raw.trail_movie_outro, outroResource)
            copyRawResource(context, R.raw.trail_movie_music, musicResource)
            // Both narration lists are built from the same stops list, and a start time is looked
            // up by the stop's own index, not by its position among stops that have a recording. A
            // missing user narration start falls back to 0.0 and a missing travel start to -1.0.
            val userNarrations = stops.mapIndexedNotNull { index, stop ->
                stop.narrationFile ?: return@mapIndexedNotNull null
                TimedNarration(
                    start = narrationStarts.getOrElse(index) { 0.0 },
                    audio = prepareNarration(decodeNarration(stop.narrationFile, stop.narrationDuration))
                )
            }
            val travelNarrations = stops.mapIndexedNotNull { index, stop ->
                stop.travelNarrationFile ?: return@mapIndexedNotNull null
                TimedNarration(
                    start = travelNarrationStarts.getOrElse(index) { -1.0 },
                    audio = prepareNarration(decodeNarration(stop.travelNarrationFile, stop.travelNarrationDuration))
                )
            }
            // Both lists are joined into one, and the mixer sums them, so overlapping narrations
            // add rather than replace each other.
            encodeAudio(
                output = audioFile,
                duration = durationSeconds,
                intro = readWave(introResource),
                outro = readWave(outroResource),
                music = readWave(musicResource),
                custom = userNarrations + travelNarrations
            )
            remux(silentVideo, audioFile, output, durationSeconds)
        } finally {
            audioFile.delete()
            introResource.delete()
            outroResource.delete()
            musicResource.delete()
        }
    }

    /**
     * Holds mono 16-bit samples at their own rate; readers address it in seconds, so sources at
     * different rates can be mixed at 44,100 Hz without resampling them first.
     */
    private data class Narration(val sampleRate: Int, val samples: ShortArray) {
        val duration: Double get() = samples.size.toDouble() / sampleRate

        /**
         * Linearly interpolates between the two neighbouring samples and scales the result to
         * about -1..1. For example, at 22,050 Hz, 0.5 s gives position 11025.0 and returns sample
         * 11025 as is. Times before zero, or at or past the second-to-last sample, return silence,
         * so the mixer can ask any clip for any time.
         */
        operator fun get(seconds: Double): Double {
            val position = seconds * sampleRate
            if (position < 0 || position >= samples.size - 1) return 0.0
            val index = position.toInt()
            val fraction = position - index
            return (samples[index] * (1.0 - fraction) + samples[index + 1] * fraction) / Short.MAX_VALUE
        }
    }

    private data class TimedNarration(val start: Double, val audio: Narration)

    /**
     * Decodes the first audio track into mono 16-bit samples, cut to at most maxDuration seconds.
     */
    private fun decodeNarration(file: File, maxDuration: Double): Narration {
        val extractor = MediaExtractor()
        var format: MediaFormat
        // The extractor is released when the file has no audio track or no decoder for it.
        val decoder = try {
            extractor.setDataSource(file.path)
            val index = extractor.firstTrack("audio/")
            extractor.selectTrack(index)
            format = extractor.getTrackFormat(index)
            MediaCodec.createDecoderByType(requireNotNull(format.getString(MediaFormat.KEY_MIME)))
        } catch (error: Throwable) {
            extractor.release()
            throw error
        }
        val info = MediaCodec.BufferInfo()
        val output = ByteArrayOutputStream()
        /**
         * These track values are only a starting guess; the decoder's reported output format
         * replaces them below, and the sample conversion uses those replaced values.
         */
        var sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        var encoding = AudioFormat.ENCODING_PCM_16BIT
        try {
            decoder.configure(format, null, null, 0)
            decoder.start()
            var inputDone = false
            var outputDone = false
            // Input and output are polled in the same loop with 10 ms timeouts, so the decoder can
            // release output while it still takes input; the loop ends only when an output buffer
            // carries the end-of-stream flag.
            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = decoder.getInputBuffer(inputIndex)!!
                        input.clear()
                        val size = extractor.readSampleData(input, 0)
                        // A negative read means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued once and no more input is offered.
                        if (size < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, extractor.sampleFlags)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = decoder.outputFormat
                    sourceRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // The PCM encoding key is optional, so 16-bit stays the default when the
                    // decoder does not report it.
                    if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                } else if (outputIndex >= 0) {
                    if (info.size > 0) {
                        val buffer = decoder.getOutputBuffer(outputIndex)!!
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        val bytes = ByteArray(info.size)
                        buffer.get(bytes)
                        output.write(bytes)
                    }
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
            }
        } finally {
            extractor.release()
            runCatching { decoder.stop() }
            decoder.release()
        }

        val bytes = output.toByteArray()
        /**
         * Only 16-bit integer and float PCM are converted; any other encoding throws after
         * decoding.
         */
        if (encoding != AudioFormat.ENCODING_PCM_16BIT && encoding != AudioFormat.ENCODING_PCM_FLOAT) {
            error("Film anlatımının ses biçimi desteklenmiyor.")
        }
        val bytesPerSample = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
        /**
         * Frame count is the smaller of the duration limit and the whole frames decoded. For
         * example, at 48,000 Hz with a 2.5 s limit the cap is 120,000 frames; stereo 16-bit output
         * of 400,000 bytes gives only 100,000, so 100,000 frames are kept.
         */
        val frames = minOf((sourceRate * maxDuration).roundToInt(), bytes.size / (bytesPerSample * channels))
            .coerceAtLeast(0)
        if (sourceRate <= 0 || channels <= 0 || frames <= 0) error("Film anlatımı çözülemedi.")
        val input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val samples = ShortArray(frames)
        /**
         * Each frame averages all of its channels; float samples are clamped to -1..1 first, and
         * the average is clamped again before it is scaled back to 16-bit.
         */
        for (frame in samples.indices) {
            var sum = 0.0
            repeat(channels) {
                sum += if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    input.getFloat().coerceIn(-1f, 1f).toDouble()
                } else {
                    input.getShort().toDouble() / Short.MAX_VALUE
                }
            }
            samples[frame] = ((sum / channels).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).roundToInt().toShort()
        }
        return Narration(sourceRate, samples)
    }

    private fun copyRawResource(context: Context, resource: Int, target: File) {
        context.resources.openRawResource(resource).use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        }
    }

    // Yüksek ve alçak geçiren süzgeç, gürültü kapısı, seviye ayarı ve kenarlarda yumuşak geçiş.
    private fun prepareNarration(source: Narration): Narration {
        // The first filter is a one-pole high-pass on the difference between samples, and its
        // output feeds a one-pole smoother. Both coefficients come from the fixed time constants
        // and the clip's own sample rate.
        val leveled = DoubleArray(source.samples.size)
        var highPass = 0.0
        var previousHighInput = 0.0
        val highAlpha = 0.002122065907891938 / (1.0 / source.sampleRate + 0.002122065907891938)
        var smoothed = 0.0
        val smoothAlpha = (1.0 / source.sampleRate) / (1.0 / source.sampleRate + 1.5157613627799558e-05)
        source.samples.forEachIndexed { index, sample ->
            val input = sample.toDouble() / Short.MAX_VALUE
            highPass = highAlpha * (highPass + input - previousHighInput)
            previousHighInput = input
            smoothed += smoothAlpha * (highPass - smoothed)
            val magnitude = abs(smoothed)
            // The gate multiplies very quiet smoothed signal by 0.12 and ramps linearly up to full
            // level. For example, a magnitude of 0.005 gives 0.12 + 0.88 × 0.5 = 0.56.
            val noiseGate = when {
                magnitude < 0.0025 -> 0.12
                magnitude < 0.0075 -> 0.12 + 0.88 * (magnitude - 0.0025) / 0.005
                else -> 1.0
            }
            leveled[index] = smoothed * noiseGate
        }

        // The RMS floor of 0.0001 and the peak fallback of 1.0 keep the gain finite for silent or
        // empty input.
        val rms = sqrt(leveled.sumOf { it * it } / leveled.size.coerceAtLeast(1)).coerceAtLeast(0.0001)
        val peak = leveled.maxOfOrNull { abs(it) }
        // The gain is the smallest of three limits. For example, peak 0.3 and RMS 0.05 give 4.5,
        // 3.0 and 4.0, so the gain is 3.0, which puts the peak at 0.9.
        val gain = minOf(
            4.5,
            0.90 / (peak?.coerceAtLeast(0.0001) ?: 1.0),
            0.20 / rms
        )
        // At 44,100 Hz this is 1,543.5 rounded to 1,544 samples of linear ramp at each end; the
        // lower bound of 1 avoids dividing by zero at very low rates.
        val fade = (source.sampleRate * 0.035).roundToInt().coerceAtLeast(1)
        val output = ShortArray(leveled.size) { index ->
            val edge = minOf(index, leveled.lastIndex - index).toDouble()
            val envelope = (edge / fade).coerceIn(0.0, 1.0)
            ((leveled[index] * gain * envelope).coerceIn(-0.92, 0.92) * Short.MAX_VALUE)
                .roundToInt()
                .toShort()
        }
        return source.copy(samples = output)
    }

    /**
     * Reads a 16-bit PCM WAV into a Narration, averaging channels with integer division that
     * truncates toward zero. For example, samples -3 and 0 give -1.
     */
    private fun readWave(file: File): Narration {
        RandomAccessFile(file, "r").use { wave ->
            check(wave.readInt() == 0x52494646 && wave.readIntLE() >= 0 && wave.readInt() == 0x57415645) {
                "Seslendirme biçimi okunamadı."
            }
            var rate = 0
            var channels = 0
            var bits = 0
            var data = ByteArray(0)
            // Walks the chunks while a full 8-byte header remains. Chunks it does not know are
            // skipped, and negative sizes are treated as 0.
            while (wave.filePointer + 8 <= wave.length()) {
                val id = wave.readInt()
                val size = wave.readIntLE().coerceAtLeast(0)
                val start = wave.filePointer
                when (id) {
                    0x666d7420 -> {
                        check(wave.readShortLE() == 1) { "Seslendirme PCM değil." }
                        channels = wave.readShortLE()
                        rate = wave.readIntLE()
                        // The bytes between the rate and the bit depth are skipped unread.
                        wave.skipBytes(6)
                        bits = wave.readShortLE()
                    }
                    0x64617461 -> {
                        data = ByteArray(size)
                        wave.readFully(data)
                    }
                }
                // Chunk bodies are padded to an even length, so an odd size skips one extra byte.
                // The seek is capped at the file length, so a size that runs past the end stops
                // the loop instead of seeking beyond the file.
                wave.seek((start + size + (size and 1)).coerceAtMost(wave.length()))
            }
            // Any missing format field, a bit depth other than 16, or an empty data chunk is
            // rejected here.
            check(rate > 0 && channels > 0 && bits == 16 && data.isNotEmpty()) { "Seslendirme verisi eksik." }
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val frames = buffer.remaining() / channels
            return Narration(rate, ShortArray(frames) { frame ->
                var sum = 0
                repeat(channels) { sum += buffer.get().toInt() }
                (sum / channels).toShort()
            })
        }
    }

    /**
     * RandomAccessFile reads big-endian, so the bytes are reversed to get WAV's little-endian
     * values. The short version is masked to an unsigned 0..65535.
     */
    private fun RandomAccessFile.readIntLE(): Int = Integer.reverseBytes(readInt())
    private fun RandomAccessFile.readShortLE(): Int = java.lang.Short.reverseBytes(readShort()).toInt() and 0xffff

    /**
     * Gives a narration a 90 ms fade-in and a 140 ms fade-out and is zero outside the clip. For
     * example, 1.93 s into a 2 s clip gives an outFade of 0.07 / 0.14 = 0.5.
     */
    private fun narrationEnvelope(time: Double, narration: TimedNarration): Double {
        val localTime = time - narration.start
        if (localTime < 0 || localTime >= narration.audio.duration) return 0.0
        val inFade = minOf(1.0, localTime / 0.090)
        val outFade = minOf(1.0, (narration.audio.duration - localTime) / 0.140)
        return inFade * outFade
    }

    /**
     * Mixes one output sample at the given time: the intro starts at 0.55 s, the outro starts 5.10
     * s before the end, and the music loops. The whole mix fades in over 0.35 s and out over the
     * last 1.25 s. For example, at 29.5 s of a 30 s film the fade-out factor is 0.4.
     */
    private fun sample(time: Double, duration: Double, intro: Narration, outro: Narration, music: Narration, custom: List<TimedNarration>): Short {
        val fadeIn = minOf(1.0, time / 0.35)
        val fadeOut = minOf(1.0, maxOf(0.0, duration - time) / 1.25)
        val globalEnvelope = fadeIn * fadeOut
        // Music of 0.1 s or less is not looped; with indexing in seconds it then plays once and
        // falls silent.
        val loopedTime = if (music.duration > 0.1) time % music.duration else time
        val introValue = intro[time - 0.55]
        val outroValue = outro[time - (duration - 5.10)]
        val customValue = custom.sumOf { it.audio[time - it.start] * narrationEnvelope(time, it) }
        // Müzik her zaman kısık çalar.
        val musicGain = 0.40
        val narrationBoost = 1.18
        val voice = (introValue + outroValue) * 0.98 + customValue * narrationBoost
        // The sum is clamped to ±0.94 before the global fade is applied, so the fades scale the
        // already limited mix.
        return ((music[loopedTime] * musicGain + voice).coerceIn(-0.94, 0.94) * globalEnvelope * Short.MAX_VALUE)
            .roundToInt().toShort()
    }

    private fun encodeAudio(output: File, duration: Double, intro: Narration, outro: Narration, music: Narration, custom: List<TimedNarration>) {
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val info = MediaCodec.BufferInfo()
        var muxerStarted = false
        var audioTrack = -1
        var presentationSample = 0L
        var inputDone = false
        var outputDone = false
        // Rounds up so a partial last sample is still produced. For example, 10.5 s gives 463,050
        // samples.
        val totalSamples = kotlin.math.ceil(duration * sampleRate).toLong()
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
            }
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = encoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val input = encoder.getInputBuffer(inputIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                        input.clear()
                        // Each input buffer takes as many 2-byte mono samples as it can hold, but
                        // never more than remain.
                        val count = minOf((input.capacity() / 2).toLong(), totalSamples - presentationSample).toInt()
                        repeat(count) { offset ->
                            val time = (presentationSample + offset) / sampleRate.toDouble()
                            input.putShort(sample(time, duration, intro, outro, music, custom))
                        }
                        val nextSample = presentationSample + count
                        // The buffer that reaches the total carries the end-of-stream flag along
                        // with its data. A zero duration queues one empty end-of-stream buffer.
                        val flags = if (nextSample >= totalSamples) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        // Timestamps are in microseconds from the sample count. For example,
                        // sample 44,100 is stamped 1,000,000 µs.
                        encoder.queueInputBuffer(inputIndex, 0, count * 2, presentationSample * 1_000_000L / sampleRate, flags)
                        presentationSample = nextSample
                        inputDone = flags != 0
                    }
                }
                val outputIndex = encoder.dequeueOutputBuffer(info, 10_000)
                // The muxer can only get its track from the encoder's actual output format, so it
                // starts here, and a second format change is rejected.
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    check(!muxerStarted) { "Ses kodlayıcısı biçimi iki kez değiştirdi." }
                    audioTrack = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    muxerStarted = true
                } else if (outputIndex >= 0) {
                    val output = encoder.getOutputBuffer(outputIndex)!!
                    // Codec-config buffers are not written as samples, because the muxer takes
                    // that data from the track format it was given.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0) {
                        check(muxerStarted) { "Ses dosyası başlatılamadı." }
                        output.position(info.offset)
                        output.limit(info.offset + info.size)
                        muxer.writeSampleData(audioTrack, output, info)
                    }
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    encoder.releaseOutputBuffer(outputIndex, false)
                    if (outputDone) {
                        check(muxerStarted) { "Ses dosyası oluşturulamadı." }
                        muxer.stop()
                        muxerStarted = false
                    }
                }
            }
        } finally {
            runCatching { encoder.stop() }
            encoder.release()
            runCatching { if (muxerStarted) muxer.stop() }
            muxer.release()
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with the prefix; when none
     * matches it throws, naming "Video" only for the video prefix.
     */
    private fun MediaExtractor.firstTrack(prefix: String): Int = (0 until trackCount)
        .firstOrNull { getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true }
        ?: error((if (prefix == "video/") "Video" else "Müzik") + " parçası bulunamadı.")

    /**
     * Both tracks are added before start, as the muxer requires. Video is copied whole, and audio
     * is cut at the requested duration in microseconds.
     */
    private fun remux(videoFile: File, audioFile: File, output: File, duration: Double) {
        val videoExtractor = MediaExtractor()
        val audioExtractor = MediaExtractor()
        videoExtractor.setDataSource(videoFile.path)
        audioExtractor.setDataSource(audioFile.path)
        val videoIndex = videoExtractor.firstTrack("video/")
        val audioIndex = audioExtractor.firstTrack("audio/")
        videoExtractor.selectTrack(videoIndex)
        audioExtractor.selectTrack(audioIndex)
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var started = false
        try {
            val outputVideo = muxer.addTrack(videoExtractor.getTrackFormat(videoIndex))
            val outputAudio = muxer.addTrack(audioExtractor.getTrackFormat(audioIndex))
            muxer.start()
            started = true
            copyTrack(videoExtractor, muxer, outputVideo, Long.MAX_VALUE)
            copyTrack(audioExtractor, muxer, outputAudio, (duration * 1_000_000).toLong())
            muxer.stop()
            started = false
        } finally {
            videoExtractor.release()
            audioExtractor.release()
            runCatching { if (started) muxer.stop() }
            muxer.release()
        }
    }

    /**
     * Works out the source track from the extractor's current sample, so a track must be selected
     * first. The buffer is at least 1 MiB, or the track's maximum input size if that is larger.
     */
    private fun copyTrack(extractor: MediaExtractor, muxer: MediaMuxer, track: Int, endExclusive: Long) {
        val source = extractor.sampleTrackIndex
        check(source >= 0) { "Medya parçası okunamadı." }
        val format = extractor.getTrackFormat(source)
        val bufferSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            maxOf(1_048_576, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
        } else 1_048_576
        val buffer = ByteBuffer.allocateDirect(bufferSize)
        val info = MediaCodec.BufferInfo()
        while (true) {
            val size = extractor.readSampleData(buffer, 0)
            val pts = extractor.sampleTime
            // Copying stops at the first sample at or past the limit, or at the end of the track,
            // so later samples are dropped even if their timestamps are out of order.
            if (size < 0 || pts < 0 || pts >= endExclusive) break
            info.set(0, size, pts, extractor.sampleFlags)
            muxer.writeSampleData(track, buffer, info)
            extractor.advance()
            buffer.clear()
        }
    }
}
