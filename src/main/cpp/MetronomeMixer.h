#pragma once

#include <array>
#include <atomic>
#include <cstdint>
#include <functional>
#include <limits>
#include <mutex>
#include <random>
#include <string>
#include <thread>
#include <vector>

#include "SpscQueue.h"
#include "audio_device.h"

/** Value used for "no such cycle" in the effect status (Long.MAX_VALUE on the Kotlin side). */
constexpr int64_t kNoCycle = std::numeric_limits<int64_t>::max();

/**
 * The kinds of callbacks to Kotlin. The first kNumListenerTypes are switched on and off by the
 * listenTo... / stopListening... calls, each with its own delay; the others are always on.
 */
enum class CallbackType : int {
    NoteStarted = 0,       // noteStartedCallback
    NoteStarted2,          // noteStartedCallback2
    PositionUpdate,        // noteLinePositionUpdateCallback
    PlaybackTime,          // playbackTimeUpdate
    SpeedChange,           // speedChangeUpdate
    NoteListStopped,       // noteListStoppedUpdate
    EffectStatus,          // effectStatusChangeCallback
    PlayingChanged,        // onPlayingNoteListChanged
    HighAlertChanged,      // onHighAlertChanged
    ImmediateListeningChanged  // onListeningToImmediateNotesChanged
};
constexpr int kNumListenerTypes = 7;

/**
 * One callback to Kotlin, waiting in a queue until its due time.
 * The arguments are stored in the order of the Kotlin method:
 * - NoteStarted, NoteStarted2: l0 noteKey, f ticksPerSecond, l1 cycle, l2 position, l3 sceneKey
 * - PositionUpdate: l0 timestamp, f ticksPerSecond, l1 cycle, l2 position, l3 sceneKey
 * - PlaybackTime: l0 playbackTimeNanos, l1 intervalNanos, l2 cycle
 * - SpeedChange: f ticksPerSecond, l0 sceneKey
 * - NoteListStopped: l0 playId, l1 sceneKey
 * - EffectStatus: l0 effectId, z0 isAtLimit, z1 isInInvalidState, l1 nextUpdateInCycles,
 *   l2 startInCycles, l3 stopInCycles, z2 isCleared
 * - PlayingChanged, HighAlertChanged, ImmediateListeningChanged: z0
 */
struct CallbackEvent {
    CallbackType type = CallbackType::PlayingChanged;
    /** System.nanoTime() at which the event is delivered. */
    int64_t dueNanos = 0;
    /** Play session that produced the event; note, position and time events of a session that
     *  was stopped or restarted are dropped instead of delivered. */
    int64_t session = 0;
    int64_t l0 = 0, l1 = 0, l2 = 0, l3 = 0;
    float f = 0.0f;
    bool z0 = false, z1 = false, z2 = false;
};

/**
 * Receiver of the callbacks, implemented by the JNI glue. All three functions are called on the
 * mixer's callback thread, never on the audio thread.
 */
class CallbackSink {
public:
    virtual ~CallbackSink() = default;
    /** First call on the callback thread (attach it to the JVM). */
    virtual void onCallbackThreadStart() = 0;
    /** Last call on the callback thread (detach it from the JVM). */
    virtual void onCallbackThreadEnd() = 0;
    /** Deliver one event. */
    virtual void deliver(const CallbackEvent& event) = 0;
};

/** The effect kinds of OboeMetronome.EffectListDefinition.EffectType. */
enum class EffectType { StopPlayback, RandomMute, ModifySpeed };

/** Definition of one effect as sent by setEffects. Only the fields of its type are used. */
struct EffectDefinition {
    EffectType type = EffectType::StopPlayback;
    int64_t key = 0;
    /** StopPlayback: number of completed cycles after which playback stops. */
    int64_t stopAtCycle = 0;
    /** RandomMute: probability [0, 1] for a note to be muted, and 0-based first muted cycle. */
    float muteProbability = 0.0f;
    int64_t muteStartCycle = 0;
    /** ModifySpeed: every n cycles add the step (ticks/s) until the limit (ticks/s) is reached;
     *  optionally stop playback there. */
    int64_t changeEveryNthCycle = 0;
    float ticksPerSecondStep = 0.0f;
    float speedLimit = 0.0f;
    bool stopPlaybackAtLimit = false;

    bool operator==(const EffectDefinition& other) const;
};

/** The status values reported through effectStatusChangeCallback. */
struct EffectStatus {
    bool isAtLimit = false;
    bool isInInvalidState = false;
    int64_t nextUpdateInCycles = kNoCycle;
    int64_t startInCycles = 0;
    int64_t stopInCycles = kNoCycle;

    bool operator==(const EffectStatus& other) const;
    bool operator!=(const EffectStatus& other) const { return !(*this == other); }
};

/**
 * The metronome mixer: plays note lists in cycles through the audio device, mixes the sounds,
 * applies the effects and queues the callbacks to Kotlin.
 *
 * Threads:
 * - control threads (the JNI calls from Kotlin) change the state under mutex_, briefly;
 * - the audio thread (the device's) renders blocks under mutex_; it never calls into the JVM,
 *   never allocates and hands its callback events over through a lock-free queue;
 * - the callback thread delivers the events to the CallbackSink at their due time and closes
 *   the idle stream when no longer needed.
 */
class MetronomeMixer {
public:
    /**
     * @param sink Receiver of the callbacks; must outlive the mixer.
     * @param wavOutputPathProvider Called when the stream opens, gives the WAV output path for
     *   the device (empty for none). May be empty.
     */
    MetronomeMixer(CallbackSink* sink, std::function<std::string()> wavOutputPathProvider);
    ~MetronomeMixer();
    MetronomeMixer(const MetronomeMixer&) = delete;
    MetronomeMixer& operator=(const MetronomeMixer&) = delete;

    /** Stop everything and join all threads. Must not be called from a callback. */
    void shutdown();

    int32_t sampleRate();
    int32_t audioApi();
    double latencyMillis();

    /**
     * Set the note lists; the arrays hold all lists back to back, split by listSizes.
     * @return False on inconsistent input, the old lists then stay.
     */
    bool setNoteLists(const std::vector<int32_t>& listSizes, const std::vector<int32_t>& soundIndices,
                      const std::vector<int32_t>& durationsInTicks, const std::vector<float>& volumes,
                      const std::vector<int64_t>& keys, int64_t sceneKey,
                      int64_t positionUpdateIntervalInTicks);

    /**
     * Set the sounds: sound i has sampleRates[i] and the next lengths[i] values of samples.
     * @return False on inconsistent input, the old sounds then stay.
     */
    bool setSoundBank(const std::vector<int32_t>& sampleRates, const std::vector<int32_t>& lengths,
                      const std::vector<float>& samples);

    void setSpeed(float ticksPerSecond);
    void setVolume(float volume);

    /**
     * Set the effects. Effects are matched by key with the current ones: an unchanged definition
     * keeps its progress, a removed key is reported as cleared.
     * @return False on inconsistent input (e.g. a key used twice), the old effects then stay.
     */
    bool setEffects(const std::vector<EffectDefinition>& effects, float speedMultipleTicksPerSecond);

    void setPlaybackTimeStampPeriod(int64_t periodNanos);
    void synchronizeNoteList(int64_t beatDurationInTicks);

    void listenTo(CallbackType type, int64_t delayNanos);
    void stopListening(CallbackType type);

    void listenToImmediatePlaybackNotes();
    void stopListeningToImmediatePlaybackNotes();
    bool isListeningToImmediatePlaybackNotes();
    void setHighAlertMode(bool isHighAlert);
    bool isInHighAlertMode();
    bool isPlaying();

    void play(int64_t playId);
    void stop();
    void playNoteImmediately(int32_t soundIndex, float volume);

private:
    /** One note of a note list. */
    struct Note {
        int32_t soundIndex;
        int64_t durationInTicks;
        float volume;
        int64_t key;
    };
    struct NoteList {
        std::vector<Note> notes;
        int64_t totalTicks = 0;
    };
    /** Next note of a note list to be played in the current cycle, and its tick in the cycle. */
    struct ListCursor {
        size_t index = 0;
        int64_t tick = 0;
    };
    /** A sound queued to start at a frame. */
    struct ScheduledSound {
        int64_t frame;
        int32_t soundIndex;
        float volume;
    };
    /** A sound being played; position < 0 means it starts later within the block. */
    struct Voice {
        bool active = false;
        int32_t soundIndex = 0;
        float volume = 0.0f;
        int64_t position = 0;
    };
    /** An effect with its progress. */
    struct Effect {
        EffectDefinition definition;
        /** Cycle boundaries passed since play or since the effect was (re)defined. */
        int64_t cyclesDone = 0;
        EffectStatus lastStatus;
        bool statusSent = false;
    };

    static constexpr size_t kMaxScheduledSounds = 1024;
    static constexpr size_t kMaxVoices = 64;
    static constexpr size_t kMaxImmediateRequests = 64;

    // --- audio thread ---
    void render(float* frames, int32_t numFrames);
    void advanceSequencer(int64_t numFrames);
    void processTicksBefore(double& endTick);
    void playNote(const Note& note, int64_t tick);
    void onCycleBoundary();
    void stopFromEffect();
    void startVoice(int32_t soundIndex, float volume, int64_t startOffset);
    void scheduleSound(int32_t soundIndex, float volume);
    void pushAudioEvent(const CallbackEvent& event);
    int64_t audibleNanos(int64_t frame) const;
    int64_t lookaheadFrames() const;

    // --- any thread, with mutex_ held ---
    void resetCursors();
    void placeCursorsAt(double tick);
    void resetSequencer();
    void clearScheduledSounds();
    EffectStatus effectStatus(const Effect& effect) const;
    bool modifySpeedIsValid(const EffectDefinition& definition) const;
    bool modifySpeedIsAtLimit(const EffectDefinition& definition) const;
    /** Queue the status of every effect whose status changed; fromAudioThread selects the queue. */
    void emitChangedEffectStatuses(bool fromAudioThread, int64_t dueNanos);
    void pushControlEvent(const CallbackEvent& event);
    bool wantsStream() const;

    // --- control and callback threads ---
    void ensureStreamOpen();
    void callbackThreadLoop();
    void deliverIfWanted(const CallbackEvent& event);
    bool isEnabled(CallbackType type) const;
    int64_t delayOf(CallbackType type) const;

    CallbackSink* sink_;
    std::function<std::string()> wavOutputPathProvider_;

    /** Guards everything below up to the listener settings. */
    std::mutex mutex_;

    // Note lists.
    std::vector<NoteList> noteLists_;
    /** Cycle length: the longest list's total duration in ticks; 0 means nothing to play. */
    int64_t cycleTicks_ = 0;
    int64_t sceneKey_ = std::numeric_limits<int64_t>::max();
    int64_t positionUpdateIntervalInTicks_ = 0;

    // Sounds: the originals as given, and the same resampled to soundsRate_.
    std::vector<int32_t> originalSampleRates_;
    std::vector<std::vector<float>> originalSounds_;
    std::vector<std::vector<float>> sounds_;
    int32_t soundsRate_ = 0;

    float ticksPerSecond_ = 0.0f;
    float volume_ = 1.0f;

    std::vector<Effect> effects_;
    float speedMultipleTicksPerSecond_ = 0.0f;

    int64_t playbackTimePeriodNanos_ = 0;

    bool playing_ = false;
    int64_t playId_ = 0;
    bool highAlert_ = false;
    bool listeningImmediate_ = false;

    // Sequencer, running ahead of the rendered frames by lookaheadFrames().
    int64_t seqFrame_ = 0;         // next frame to be sequenced
    double position_ = 0.0;        // tick in the cycle at seqFrame_
    int64_t cycle_ = 0;
    std::vector<ListCursor> cursors_;
    int64_t nextPositionTick_ = 0;
    int64_t playStartFrame_ = 0;
    int64_t nextPlaybackTimeNanos_ = 0;   // playback time of the next time event

    // Rendering.
    int64_t renderFrame_ = 0;      // next frame to be rendered
    int64_t timeBaseFrame_ = 0;    // frame rendered first in the last block ...
    int64_t timeBaseNanos_ = 0;    // ... and its audible time
    int32_t streamRate_ = 0;
    int64_t latencyNanos_ = 0;
    std::vector<ScheduledSound> scheduled_;   // ring of kMaxScheduledSounds, in frame order
    size_t scheduledHead_ = 0;
    size_t scheduledCount_ = 0;
    std::array<Voice, kMaxVoices> voices_{};
    std::vector<std::pair<int32_t, float>> immediateRequests_;
    std::mt19937 random_;

    // Listener settings, read without the lock.
    std::array<std::atomic<bool>, kNumListenerTypes> listenerEnabled_{};
    std::array<std::atomic<int64_t>, kNumListenerTypes> listenerDelayNanos_{};
    /** Incremented by play and stop. */
    std::atomic<int64_t> session_{0};

    // Callback queues.
    SpscQueue<CallbackEvent, 4096> audioEvents_;
    std::mutex controlEventsMutex_;
    std::vector<CallbackEvent> controlEvents_;

    // Device and threads.
    std::mutex deviceMutex_;   // guards opening and closing the device
    AudioDevice device_;
    bool streamOpen_ = false;
    std::thread callbackThread_;
    std::atomic<bool> quit_{false};
    bool isShutDown_ = false;
};
