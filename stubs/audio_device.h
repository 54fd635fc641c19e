// STAND-IN, NOT THE REAL THING: this is a plain replacement for the phone's audio output device
// (the Oboe output stream). It plays nothing. Its own thread pulls blocks of frames from the
// mixer's render callback in real time and, if asked to, writes them to a WAV file, so that the
// mixer can be built and checked on a machine without a phone.
#pragma once

#include <atomic>
#include <cstdint>
#include <cstdio>
#include <functional>
#include <string>
#include <thread>
#include <vector>

/**
 * Mono float output stream at a fixed sample rate.
 * Usage: open, start, ..., stop, close. open and close must not be called from the render
 * callback.
 */
class AudioDevice {
public:
    /** Called on the device thread to fill numFrames mono frames. */
    using RenderCallback = std::function<void(float* frames, int32_t numFrames)>;

    AudioDevice() = default;
    ~AudioDevice();
    AudioDevice(const AudioDevice&) = delete;
    AudioDevice& operator=(const AudioDevice&) = delete;

    /**
     * Open the stream.
     * @param callback Render callback, called on the device thread once the stream is started.
     * @param wavOutputPath If not empty, every pulled frame is also written to this file as a
     *   16-bit PCM mono WAV. If empty, the environment variable METRONOME_WAV_OUTPUT is used
     *   instead, if set. A new file is started on every open.
     * @return True on success.
     */
    bool open(RenderCallback callback, const std::string& wavOutputPath);

    /** Start pulling frames on the device thread. */
    bool start();

    /** Stop pulling frames and join the device thread. */
    void stop();

    /** Stop, and close the WAV file. */
    void close();

    bool isOpen() const { return isOpen_; }

    /** Sample rate in Hz; the same whether the stream is open or not. */
    int32_t sampleRate() const { return kSampleRate; }

    /** Audio API code: 0 = unspecified (neither OpenSL ES, 1, nor AAudio, 2). */
    int32_t audioApi() const { return 0; }

    /** Output latency in milliseconds: one block. */
    double latencyMillis() const { return 1000.0 * kFramesPerBlock / kSampleRate; }

private:
    static constexpr int32_t kSampleRate = 48000;
    static constexpr int32_t kFramesPerBlock = 480;

    /** Body of the device thread. */
    void run();

    /** Append one block to the WAV file and rewrite the header sizes. */
    void writeWavBlock(const float* frames, int32_t numFrames);

    /** Write the 44-byte WAV header for the given number of data bytes at the file start. */
    void writeWavHeader(uint32_t dataBytes);

    RenderCallback callback_;
    bool isOpen_ = false;
    std::thread thread_;
    std::atomic<bool> running_{false};

    std::FILE* wavFile_ = nullptr;
    uint32_t wavDataBytes_ = 0;
    std::vector<int16_t> pcm_;
};
