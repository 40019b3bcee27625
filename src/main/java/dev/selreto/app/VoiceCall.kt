/*
 * Runs a two-way voice stream. Microphone PCM is encoded to Opus and handed to a callback, while
 * Opus packets passed in through playFrame are decoded and played. start puts the audio manager
 * into communication mode and brings up playback before capture; stop tears them down in reverse
 * order and restores normal mode. Capture and playback each own a worker thread, a MediaCodec and
 * an audio endpoint. Each side is guarded by its own AtomicBoolean, so repeated start or stop
 * calls on that side do nothing.
 */
package dev.selreto.app

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onEncodedFrame runs on the capture thread, once per Opus packet, always with a 20 ms duration;
 * anything it throws is logged and capture continues.
 */
class VoiceCall(
    private val context: Context,
    private val onEncodedFrame: (opus: ByteArray, durationUs: Long) -> Unit,
) {
    /**
     * These flags are both the run condition of the worker loops and the guard that lets only the
     * first start and the first stop of each side proceed.
     */
    private val capturing = AtomicBoolean(false)
    private val playing = AtomicBoolean(false)

    private var audioRecord: AudioRecord? = null
    private var encoder: MediaCodec? = null
    private var captureThread: Thread? = null

    private var decoder: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    private var playThread: Thread? = null
    /**
     * Written only by playFrame and never reset by stopPlayback, so a restarted decoder continues
     * timestamps from where the previous one stopped.
     */
    private var ptsInUs = 0L
    private var fedFrames = 0L
    private var droppedFrames = 0L

    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /**
     * Volatile because it is written by callers and read on the capture thread; muting keeps
     * encoding running and only discards the packets.
     */
    @Volatile private var muted = false

    fun setMuted(m: Boolean) { muted = m; Log.i(TAG, if (m) "micro SILENCIADO" else "micro activo") }

    /**
     * Each start step catches its own failures, so a capture failure still leaves playback
     * running.
     */
    fun start() {
        setCommunicationMode(true)
        startPlayback()
        startCapture()
    }

    fun stop() {
        stopCapture()
        stopPlayback()
        setCommunicationMode(false)
    }

    private fun setCommunicationMode(on: Boolean) {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = if (on) AudioManager.MODE_IN_COMMUNICATION
                      else AudioManager.MODE_NORMAL
            // Leaving communication mode also turns speakerphone off, so a setSpeaker(true) choice
            // does not outlast stop.
            if (!on) am.isSpeakerphoneOn = false
        }.onFailure { Log.e(TAG, "setCommunicationMode falló", it) }
    }

    fun setSpeaker(on: Boolean) {
        runCatching {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.isSpeakerphoneOn = on
            Log.i(TAG, if (on) "altavoz (manos libres) ON" else "auricular (manos libres OFF)")
        }.onFailure { Log.e(TAG, "setSpeaker falló", it) }
    }

    @SuppressLint("MissingPermission")
    private fun startCapture() {
        if (capturing.getAndSet(true)) return
        runCatching {
            val minBuf = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // Buffer holds at least four 20 ms frames (4 × 1920 = 7680 bytes), or the device
            // minimum if that is larger.
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, PCM_FRAME_BYTES * 4))
            audioRecord = rec
            // Effects attach to the recorder's session before recording starts.
            enableEffects(rec.audioSessionId)

            val enc = MediaCodec.createEncoderByType(MIME)
            val fmt = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                // Two frames (3840 bytes), so one full read of 1920 bytes always fits in an input
                // buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, PCM_FRAME_BYTES * 2)
            }
            enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()
            encoder = enc

            rec.startRecording()
            val t = Thread({ captureLoop(rec, enc) }, "nv-voice-capture")
            t.start()
            captureThread = t
            Log.i(TAG, "captura de voz arrancada")
        }.onFailure { Log.e(TAG, "startCapture falló", it); stopCapture() }
    }

    /**
     * Each pass blocks reading up to one frame, queues it if an input buffer frees within 10 ms,
     * then drains every ready output without waiting. A chunk that finds no input buffer is
     * dropped and pts is not advanced, so timestamps count queued chunks at 20 ms each, whatever n
     * was.
     */
    private fun captureLoop(rec: AudioRecord, enc: MediaCodec) {
        val pcm = ByteArray(PCM_FRAME_BYTES)
        val info = MediaCodec.BufferInfo()
        var pts = 0L
        var encoded = 0L

        while (capturing.get()) {
            val n = rec.read(pcm, 0, pcm.size)
            // Read errors and empty reads are skipped without feeding the encoder.
            if (n <= 0) continue

            val inIdx = enc.dequeueInputBuffer(10_000)
            if (inIdx >= 0) {
                enc.getInputBuffer(inIdx)!!.apply { clear(); put(pcm, 0, n) }
                enc.queueInputBuffer(inIdx, 0, n, pts, 0)
                pts += FRAME_US
            }

            var outIdx = enc.dequeueOutputBuffer(info, 0)
            while (outIdx >= 0) {
                // Codec-config buffers are never sent; while muted, encoded frames are discarded
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && !muted) {
                    val outBuf = enc.getOutputBuffer(outIdx)!!
                    val opus = ByteArray(info.size)
                    outBuf.position(info.offset)
                    outBuf.get(opus)
                    runCatching { onEncodedFrame(opus, FRAME_US) }
                        .onFailure { Log.e(TAG, "onEncodedFrame lanzó", it) }
                    encoded++
                    if (encoded % 250L == 0L) Log.i(TAG, "capturados/encodeados $encoded frames Opus")
                }
                enc.releaseOutputBuffer(outIdx, false)
                outIdx = enc.dequeueOutputBuffer(info, 0)
            }
        }
    }

    private fun stopCapture() {
        // Clearing the flag first is what ends captureLoop; the join then waits up to 500 ms
        // before the recorder and encoder are released.
        if (!capturing.getAndSet(false)) return
        runCatching { captureThread?.join(500) }
        captureThread = null
        runCatching { audioRecord?.stop() }; runCatching { audioRecord?.release() }; audioRecord = null
        runCatching { encoder?.stop() }; runCatching { encoder?.release() }; encoder = null
        releaseEffects()
    }

    private fun enableEffects(sessionId: Int) {
        // All three effects share one runCatching, so an exception from one skips those after it;
        // create may return null, leaving that field null.
        runCatching {
            if (AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(sessionId)?.apply { enabled = true }
            }
            if (NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(sessionId)?.apply { enabled = true }
            }
            if (AutomaticGainControl.isAvailable()) {
                agc = AutomaticGainControl.create(sessionId)?.apply { enabled = true }
            }
        }.onFailure { Log.w(TAG, "no se pudieron activar efectos de audio", it) }
    }

    private fun releaseEffects() {
        runCatching { aec?.release() }; aec = null
        runCatching { ns?.release() }; ns = null
        runCatching { agc?.release() }; agc = null
    }

    private fun startPlayback() {
        // Same pattern as startCapture: a failure inside calls stopPlayback, which releases
        // whatever was already built because the flag is set.
        if (playing.getAndSet(true)) return
        runCatching {
            val dec = MediaCodec.createDecoderByType(MIME)
            val fmt = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, CHANNELS).apply {
                // csd-0: OpusHead; csd-1 / csd-2: codec delay and seek pre-roll in nanoseconds
                setByteBuffer("csd-0", ByteBuffer.wrap(buildOpusHead()))
                // 80_000_000 ns is 80 ms, matching the 3840-sample pre-skip in OpusHead (3840 / 48
                // 000 Hz = 0.08 s).
                setByteBuffer("csd-1", ByteBuffer.wrap(longLe(80_000_000L)))
                setByteBuffer("csd-2", ByteBuffer.wrap(longLe(80_000_000L)))
            }
            dec.configure(fmt, null, null, 0)
            dec.start()
            decoder = dec

            val minTrackBuf = AudioTrack.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minTrackBuf, PCM_FRAME_BYTES * 4))
                .setTransferMode(AudioTrack.MODE_STREAM).build()
            audioTrack = track
            track.play()

            val t = Thread({ drainDecoderLoop(dec, track) }, "nv-voice-play")
            t.start()
            playThread = t
            Log.i(TAG, "reproducción de voz arrancada")
        }.onFailure { Log.e(TAG, "startPlayback falló", it); stopPlayback() }
    }

    /**
     * Runs on the caller's thread and returns silently when playback is not running. If no input
     * buffer frees within 5 ms the packet is counted as dropped and not queued; every queued
     * packet advances the timestamp by 20 ms.
     */
    fun playFrame(opus: ByteArray) {
        val dec = decoder ?: return
        runCatching {
            val inIdx = dec.dequeueInputBuffer(5_000)
            if (inIdx >= 0) {
                dec.getInputBuffer(inIdx)!!.apply { clear(); put(opus) }
                dec.queueInputBuffer(inIdx, 0, opus.size, ptsInUs, 0)
                ptsInUs += FRAME_US
                fedFrames++
                if (fedFrames % 250L == 0L) Log.i(TAG, "alimentados al decoder $fedFrames (drops $droppedFrames)")
            } else droppedFrames++
        }.onFailure { Log.e(TAG, "playFrame (enqueue) falló", it) }
    }

    /**
     * Waits up to 10 ms per dequeue; negative indices other than a format change (such as
     * try-again) just loop. Any exception ends the loop for good, and playback resumes only after
     * stopPlayback and startPlayback.
     */
    private fun drainDecoderLoop(dec: MediaCodec, track: AudioTrack) {
        val info = MediaCodec.BufferInfo()
        var played = 0L
        var loggedFormat = false
        while (playing.get()) {
            try {
                val outIdx = dec.dequeueOutputBuffer(info, 10_000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // Only the first format change is logged.
                        if (!loggedFormat) { loggedFormat = true; Log.i(TAG, "decoder OUTPUT_FORMAT_CHANGED → ${dec.outputFormat}") }
                    }
                    outIdx >= 0 -> {
                        if (info.size > 0) {
                            val outBuf = dec.getOutputBuffer(outIdx)!!
                            val pcm = ByteArray(info.size)
                            outBuf.position(info.offset)
                            outBuf.get(pcm)
                            // In stream mode this write blocks until the track accepts the data,
                            // which paces the loop to playback speed.
                            track.write(pcm, 0, pcm.size)
                            played++
                            if (played % 250L == 0L) Log.i(TAG, "reproducidos $played frames (decode+AudioTrack)")
                        }
                        // The buffer is returned to the decoder even when empty, or the decoder
                        // would run out of output buffers.
                        dec.releaseOutputBuffer(outIdx, false)
                    }
                }
            } catch (t: Throwable) { Log.e(TAG, "drainDecoderLoop", t); break }
        }
    }

    private fun stopPlayback() {
        if (!playing.getAndSet(false)) return
        // Clearing the flag ends drainDecoderLoop; the join waits up to 500 ms before the track
        // and decoder are released.
        runCatching { playThread?.join(500) }; playThread = null
        runCatching { audioTrack?.stop() }; runCatching { audioTrack?.release() }; audioTrack = null
        runCatching { decoder?.stop() }; runCatching { decoder?.release() }; decoder = null
    }

    // OpusHead: magic, version, channel count, pre-skip, input sample rate, output gain, mapping family
    private fun buildOpusHead(): ByteArray {
        val buf = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("OpusHead".toByteArray(Charsets.US_ASCII))
        buf.put(1)
        buf.put(CHANNELS.toByte())
        // Pre-skip in 48 kHz samples: 3840 samples is 80 ms, which csd-1 and csd-2 repeat in
        // nanoseconds.
        buf.putShort(3840)
        buf.putInt(SAMPLE_RATE)
        buf.putShort(0)
        buf.put(0)
        return buf.array()
    }

    private fun longLe(v: Long): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()

    companion object {
        private const val TAG = "SelreToVoice"
        private const val SAMPLE_RATE = 48_000
        private const val CHANNELS = 1
        private const val FRAME_US = 20_000L
        // 48 samples per ms × 20 ms × 2 bytes = 1920 bytes, that is 960 mono 16-bit samples per
        // frame.
        private const val PCM_FRAME_BYTES = SAMPLE_RATE / 1000 * (FRAME_US.toInt() / 1000) * 2
        private const val BITRATE = 24_000
        private const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS
    }
}
