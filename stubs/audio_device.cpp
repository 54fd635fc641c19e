// STAND-IN, NOT THE REAL THING: this is a plain replacement for the phone's audio output device
// (the Oboe output stream). It plays nothing. Its own thread pulls blocks of frames from the
// mixer's render callback in real time and, if asked to, writes them to a WAV file.
#include "audio_device.h"

#include <pthread.h>

#include <algorithm>
#include <chrono>
#include <cmath>
#include <cstdlib>

AudioDevice::~AudioDevice() {
    close();
}

bool AudioDevice::open(RenderCallback callback, const std::string& wavOutputPath) {
    if (isOpen_)
        return true;
    callback_ = std::move(callback);
    pcm_.assign(kFramesPerBlock, 0);

    // The path given by the caller wins; the environment variable is the fallback.
    std::string path = wavOutputPath;
    if (path.empty()) {
        const char* fromEnvironment = std::getenv("METRONOME_WAV_OUTPUT");
        if (fromEnvironment != nullptr)
            path = fromEnvironment;
    }
    if (!path.empty()) {
        wavFile_ = std::fopen(path.c_str(), "wb");
        // A file that cannot be written only means no WAV output; the stream still works.
        if (wavFile_ != nullptr) {
            wavDataBytes_ = 0;
            writeWavHeader(0);
            std::fflush(wavFile_);
        }
    }
    isOpen_ = true;
    return true;
}

bool AudioDevice::start() {
    if (!isOpen_)
        return false;
    if (running_)
        return true;
    running_ = true;
    thread_ = std::thread(&AudioDevice::run, this);
    return true;
}

void AudioDevice::stop() {
    running_ = false;
    if (thread_.joinable())
        thread_.join();
}

void AudioDevice::close() {
    stop();
    if (wavFile_ != nullptr) {
        std::fclose(wavFile_);
        wavFile_ = nullptr;
    }
    callback_ = nullptr;
    isOpen_ = false;
}

void AudioDevice::run() {
    pthread_setname_np(pthread_self(), "AudioDevice");
    std::vector<float> block(kFramesPerBlock, 0.0f);
    const auto blockDuration = std::chrono::nanoseconds(1000000000LL * kFramesPerBlock / kSampleRate);
    // steady_clock is CLOCK_MONOTONIC on Linux and Android, the clock of System.nanoTime.
    auto deadline = std::chrono::steady_clock::now();

    while (running_) {
        // The block is pulled at its deadline, as a real device asks for the next buffer one
        // block before it is heard.
        std::this_thread::sleep_until(deadline);
        callback_(block.data(), kFramesPerBlock);
        if (wavFile_ != nullptr)
            writeWavBlock(block.data(), kFramesPerBlock);

        deadline += blockDuration;
        // If the thread fell far behind (e.g. a slow debug build), continue from now instead of
        // pulling many blocks at once.
        const auto now = std::chrono::steady_clock::now();
        if (now - deadline > 10 * blockDuration)
            deadline = now;
    }
}

void AudioDevice::writeWavBlock(const float* frames, int32_t numFrames) {
    for (int32_t i = 0; i < numFrames; ++i) {
        const float clamped = std::max(-1.0f, std::min(1.0f, frames[i]));
        pcm_[i] = static_cast<int16_t>(std::lround(clamped * 32767.0f));
    }
    std::fseek(wavFile_, 0, SEEK_END);
    std::fwrite(pcm_.data(), sizeof(int16_t), numFrames, wavFile_);
    wavDataBytes_ += static_cast<uint32_t>(numFrames * sizeof(int16_t));
    // Keep the header sizes valid after every block, so the file can be read at any time.
    writeWavHeader(wavDataBytes_);
    std::fflush(wavFile_);
}

/** Write v as little-endian bytes. */
static void putLittleEndian(std::FILE* file, uint32_t v, int numBytes) {
    for (int i = 0; i < numBytes; ++i)
        std::fputc(static_cast<int>((v >> (8 * i)) & 0xff), file);
}

void AudioDevice::writeWavHeader(uint32_t dataBytes) {
    const uint32_t bytesPerFrame = 2;  // mono, 16 bit
    std::fseek(wavFile_, 0, SEEK_SET);
    std::fwrite("RIFF", 1, 4, wavFile_);
    putLittleEndian(wavFile_, 36 + dataBytes, 4);
    std::fwrite("WAVEfmt ", 1, 8, wavFile_);
    putLittleEndian(wavFile_, 16, 4);                  // fmt chunk size
    putLittleEndian(wavFile_, 1, 2);                   // PCM
    putLittleEndian(wavFile_, 1, 2);                   // channels
    putLittleEndian(wavFile_, kSampleRate, 4);
    putLittleEndian(wavFile_, kSampleRate * bytesPerFrame, 4);
    putLittleEndian(wavFile_, bytesPerFrame, 2);       // block align
    putLittleEndian(wavFile_, 16, 2);                  // bits per sample
    std::fwrite("data", 1, 4, wavFile_);
    putLittleEndian(wavFile_, dataBytes, 4);
}
