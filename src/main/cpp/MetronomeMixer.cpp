#include "MetronomeMixer.h"

#include <pthread.h>
#include <time.h>

#include <algorithm>
#include <chrono>
#include <cmath>

namespace {

/** The stream is closed after it was not needed for this long (unless in high alert mode). */
constexpr int64_t kIdleCloseNanos = 2000000000LL;

/** Current time on the clock of System.nanoTime(), CLOCK_MONOTONIC. */
int64_t monotonicNanos() {
    timespec now{};
    clock_gettime(CLOCK_MONOTONIC, &now);
    return static_cast<int64_t>(now.tv_sec) * 1000000000LL + now.tv_nsec;
}

/**
 * Resample a mono sound linearly.
 * @param input Samples at fromRate.
 * @param fromRate Sample rate of input in Hz.
 * @param toRate Sample rate of the result in Hz.
 * @return The sound at toRate.
 */
std::vector<float> resample(const std::vector<float>& input, int32_t fromRate, int32_t toRate) {
    if (fromRate == toRate || input.empty())
        return input;
    // Input samples per output sample. E.g. 44100 -> 48000 gives 0.91875.
    const double step = static_cast<double>(fromRate) / toRate;
    const size_t outputLength = static_cast<size_t>(std::ceil(input.size() / step));
    std::vector<float> output(outputLength);
    for (size_t i = 0; i < outputLength; ++i) {
        const double x = i * step;
        const size_t i0 = std::min(static_cast<size_t>(x), input.size() - 1);
        const double fraction = x - static_cast<double>(i0);
        const float a = input[i0];
        // After the last input sample the sound fades to zero.
        const float b = i0 + 1 < input.size() ? input[i0 + 1] : 0.0f;
        output[i] = static_cast<float>(a + (b - a) * fraction);
    }
    return output;
}

/** Callback types whose events are dropped once their play session is stopped or restarted. */
bool belongsToSession(CallbackType type) {
    return type == CallbackType::NoteStarted || type == CallbackType::NoteStarted2 ||
           type == CallbackType::PositionUpdate || type == CallbackType::PlaybackTime;
}

/** A PlayingChanged, HighAlertChanged or ImmediateListeningChanged event with its new value. */
CallbackEvent stateChange(CallbackType type, bool value, int64_t dueNanos) {
    CallbackEvent event;
    event.type = type;
    event.dueNanos = dueNanos;
    event.z0 = value;
    return event;
}

}  // namespace

bool EffectDefinition::operator==(const EffectDefinition& other) const {
    return type == other.type && key == other.key && stopAtCycle == other.stopAtCycle &&
           muteProbability == other.muteProbability && muteStartCycle == other.muteStartCycle &&
           changeEveryNthCycle == other.changeEveryNthCycle &&
           ticksPerSecondStep == other.ticksPerSecondStep && speedLimit == other.speedLimit &&
           stopPlaybackAtLimit == other.stopPlaybackAtLimit;
}

bool EffectStatus::operator==(const EffectStatus& other) const {
    return isAtLimit == other.isAtLimit && isInInvalidState == other.isInInvalidState &&
           nextUpdateInCycles == other.nextUpdateInCycles && startInCycles == other.startInCycles &&
           stopInCycles == other.stopInCycles;
}

// ------------------------------------------------------------------------------------------------
// Lifecycle

MetronomeMixer::MetronomeMixer(CallbackSink* sink, std::function<std::string()> wavOutputPathProvider)
    : sink_(sink), wavOutputPathProvider_(std::move(wavOutputPathProvider)),
      random_(std::random_device{}()) {
    streamRate_ = device_.sampleRate();
    soundsRate_ = streamRate_;
    latencyNanos_ = std::llround(device_.latencyMillis() * 1e6);
    scheduled_.resize(kMaxScheduledSounds);
    immediateRequests_.reserve(kMaxImmediateRequests);
    for (int i = 0; i < kNumListenerTypes; ++i) {
        listenerEnabled_[i] = false;
        listenerDelayNanos_[i] = 0;
    }
    callbackThread_ = std::thread(&MetronomeMixer::callbackThreadLoop, this);
}

MetronomeMixer::~MetronomeMixer() {
    shutdown();
}

void MetronomeMixer::shutdown() {
    {
        std::lock_guard<std::mutex> deviceLock(deviceMutex_);
        if (isShutDown_)
            return;
        isShutDown_ = true;
    }
    // The callback thread goes first: it may be closing the stream itself.
    quit_ = true;
    if (callbackThread_.joinable())
        callbackThread_.join();
    {
        std::lock_guard<std::mutex> deviceLock(deviceMutex_);
        device_.close();
        streamOpen_ = false;
    }
    std::lock_guard<std::mutex> lock(mutex_);
    playing_ = false;
}

// ------------------------------------------------------------------------------------------------
// Device information

int32_t MetronomeMixer::sampleRate() {
    std::lock_guard<std::mutex> deviceLock(deviceMutex_);
    return device_.sampleRate();
}

int32_t MetronomeMixer::audioApi() {
    std::lock_guard<std::mutex> deviceLock(deviceMutex_);
    return device_.audioApi();
}

double MetronomeMixer::latencyMillis() {
    std::lock_guard<std::mutex> deviceLock(deviceMutex_);
    return device_.latencyMillis();
}

// ------------------------------------------------------------------------------------------------
// Data

bool MetronomeMixer::setNoteLists(const std::vector<int32_t>& listSizes,
                                  const std::vector<int32_t>& soundIndices,
                                  const std::vector<int32_t>& durationsInTicks,
                                  const std::vector<float>& volumes,
                                  const std::vector<int64_t>& keys, int64_t sceneKey,
                                  int64_t positionUpdateIntervalInTicks) {
    const size_t total = soundIndices.size();
    if (durationsInTicks.size() != total || volumes.size() != total || keys.size() != total)
        return false;
    // 0 means no position updates.
    if (positionUpdateIntervalInTicks < 0)
        return false;

    // Split the flat arrays, e.g. sizes [3, 2]: list 0 is entries 0..2, list 1 entries 3..4.
    std::vector<NoteList> lists(listSizes.size());
    int64_t cycleTicks = 0;
    size_t next = 0;
    for (size_t i = 0; i < listSizes.size(); ++i) {
        if (listSizes[i] < 0 || next + static_cast<size_t>(listSizes[i]) > total)
            return false;
        for (int32_t j = 0; j < listSizes[i]; ++j, ++next) {
            if (durationsInTicks[next] < 0)
                return false;
            lists[i].notes.push_back(
                Note{soundIndices[next], durationsInTicks[next], volumes[next], keys[next]});
            lists[i].totalTicks += durationsInTicks[next];
        }
        // The cycle is as long as the longest list. Shorter lists are silent for the rest of
        // the cycle and start again with the next one, so all lists stay aligned at tick 0.
        cycleTicks = std::max(cycleTicks, lists[i].totalTicks);
    }
    if (next != total)
        return false;

    std::lock_guard<std::mutex> lock(mutex_);
    noteLists_.swap(lists);
    cycleTicks_ = cycleTicks;
    sceneKey_ = sceneKey;
    positionUpdateIntervalInTicks_ = positionUpdateIntervalInTicks;
    // A running playback goes on with the new lists from its current cycle and position; the
    // position is clamped to the new cycle length (reaching the end starts the next cycle).
    position_ = cycleTicks_ > 0 ? std::min(position_, static_cast<double>(cycleTicks_)) : 0.0;
    placeCursorsAt(position_);
    return true;
}

bool MetronomeMixer::setSoundBank(const std::vector<int32_t>& sampleRates,
                                  const std::vector<int32_t>& lengths,
                                  const std::vector<float>& samples) {
    if (sampleRates.size() != lengths.size())
        return false;
    size_t total = 0;
    for (size_t i = 0; i < lengths.size(); ++i) {
        if (lengths[i] < 0 || sampleRates[i] <= 0)
            return false;
        total += static_cast<size_t>(lengths[i]);
    }
    if (total != samples.size())
        return false;

    // Sound i is the next lengths[i] samples, e.g. lengths [100, 50]: sound 1 starts at 100.
    std::vector<std::vector<float>> originals(lengths.size());
    size_t start = 0;
    for (size_t i = 0; i < lengths.size(); ++i) {
        originals[i].assign(samples.begin() + start, samples.begin() + start + lengths[i]);
        start += lengths[i];
    }
    std::vector<int32_t> rates = sampleRates;

    int32_t targetRate;
    {
        std::lock_guard<std::mutex> lock(mutex_);
        targetRate = streamRate_;
    }
    // Resampling happens outside the lock, so the audio thread is not held up.
    std::vector<std::vector<float>> resampled(originals.size());
    for (size_t i = 0; i < originals.size(); ++i)
        resampled[i] = resample(originals[i], rates[i], targetRate);

    std::lock_guard<std::mutex> lock(mutex_);
    // Swapping leaves the old sounds in the locals, freed after the lock is released. Playing
    // voices refer to sounds by index, so they go on with the new sound of the same index.
    originalSampleRates_.swap(rates);
    originalSounds_.swap(originals);
    sounds_.swap(resampled);
    soundsRate_ = targetRate;
    return true;
}

void MetronomeMixer::setSpeed(float ticksPerSecond) {
    if (!std::isfinite(ticksPerSecond) || ticksPerSecond < 0.0f)
        return;
    std::lock_guard<std::mutex> lock(mutex_);
    // The sequencer continues from its current position with the new speed, so there is no jump.
    ticksPerSecond_ = ticksPerSecond;
}

void MetronomeMixer::setVolume(float volume) {
    if (!std::isfinite(volume) || volume < 0.0f)
        return;
    std::lock_guard<std::mutex> lock(mutex_);
    volume_ = volume;
}

void MetronomeMixer::setPlaybackTimeStampPeriod(int64_t periodNanos) {
    std::lock_guard<std::mutex> lock(mutex_);
    playbackTimePeriodNanos_ = std::max<int64_t>(0, periodNanos);
    if (playing_ && playbackTimePeriodNanos_ > 0) {
        // Continue with the next multiple of the new period after the current playback time.
        const double elapsedNanos = (seqFrame_ - playStartFrame_) * 1e9 / streamRate_;
        nextPlaybackTimeNanos_ = static_cast<int64_t>(std::ceil(elapsedNanos / playbackTimePeriodNanos_)) *
                                 playbackTimePeriodNanos_;
    }
}

// ------------------------------------------------------------------------------------------------
// Effects

bool MetronomeMixer::setEffects(const std::vector<EffectDefinition>& definitions,
                                float speedMultipleTicksPerSecond) {
    for (size_t i = 0; i < definitions.size(); ++i)
        for (size_t j = i + 1; j < definitions.size(); ++j)
            if (definitions[i].key == definitions[j].key)
                return false;

    std::lock_guard<std::mutex> lock(mutex_);
    const int64_t now = monotonicNanos();

    std::vector<Effect> effects;
    effects.reserve(definitions.size());
    for (const auto& definition : definitions) {
        Effect effect;
        effect.definition = definition;
        // An unchanged definition keeps its progress; a new or changed one starts counting now.
        for (const auto& old : effects_)
            if (old.definition == definition)
                effect = old;
        effects.push_back(effect);
    }
    // Keys that are gone are reported as cleared.
    for (const auto& old : effects_) {
        bool kept = false;
        for (const auto& definition : definitions)
            kept = kept || definition.key == old.definition.key;
        if (!kept && isEnabled(CallbackType::EffectStatus)) {
            CallbackEvent event;
            event.type = CallbackType::EffectStatus;
            event.dueNanos = now + delayOf(CallbackType::EffectStatus);
            event.l0 = old.definition.key;
            event.l1 = kNoCycle;
            event.l2 = kNoCycle;
            event.l3 = kNoCycle;
            event.z2 = true;
            pushControlEvent(event);
        }
    }
    effects_.swap(effects);
    speedMultipleTicksPerSecond_ =
        std::isfinite(speedMultipleTicksPerSecond) && speedMultipleTicksPerSecond > 0.0f
            ? speedMultipleTicksPerSecond : 0.0f;

    // Report the status of every effect once they are set.
    for (auto& effect : effects_)
        effect.statusSent = false;
    emitChangedEffectStatuses(false, now + delayOf(CallbackType::EffectStatus));
    return true;
}

bool MetronomeMixer::modifySpeedIsValid(const EffectDefinition& definition) const {
    const float step = definition.ticksPerSecondStep;
    const float limit = definition.speedLimit;
    if (definition.changeEveryNthCycle < 1 || !std::isfinite(step) || step == 0.0f ||
        !std::isfinite(limit))
        return false;
    // The step must point towards the limit (or the speed be at the limit).
    const float tolerance = 1e-4f * std::max(1.0f, std::fabs(limit));
    return step > 0.0f ? ticksPerSecond_ <= limit + tolerance : ticksPerSecond_ >= limit - tolerance;
}

bool MetronomeMixer::modifySpeedIsAtLimit(const EffectDefinition& definition) const {
    const float limit = definition.speedLimit;
    // Tolerance, since the speed comes back from Kotlin after a round trip through bpm.
    const float tolerance = 1e-4f * std::max(1.0f, std::fabs(limit));
    return definition.ticksPerSecondStep > 0.0f ? ticksPerSecond_ >= limit - tolerance
                                                : ticksPerSecond_ <= limit + tolerance;
}

EffectStatus MetronomeMixer::effectStatus(const Effect& effect) const {
    const EffectDefinition& definition = effect.definition;
    EffectStatus status;
    switch (definition.type) {
        case EffectType::StopPlayback: {
            if (definition.stopAtCycle < 1) {
                status.isInInvalidState = true;
                break;
            }
            status.stopInCycles = std::max<int64_t>(0, definition.stopAtCycle - effect.cyclesDone);
            // The count down changes with every cycle.
            status.nextUpdateInCycles = status.stopInCycles > 0 ? 1 : kNoCycle;
            break;
        }
        case EffectType::RandomMute: {
            const float p = definition.muteProbability;
            status.isInInvalidState = !(p >= 0.0f && p <= 1.0f);
            status.startInCycles =
                std::max<int64_t>(0, definition.muteStartCycle - effect.cyclesDone);
            status.nextUpdateInCycles = status.startInCycles > 0 ? status.startInCycles : kNoCycle;
            break;
        }
        case EffectType::ModifySpeed: {
            if (!modifySpeedIsValid(definition)) {
                status.isInInvalidState = true;
                break;
            }
            const int64_t everyN = definition.changeEveryNthCycle;
            const int64_t cyclesToNextStep = everyN - effect.cyclesDone % everyN;
            status.isAtLimit = modifySpeedIsAtLimit(definition);
            if (definition.stopPlaybackAtLimit) {
                // Playback stops at the first step point after the limit was reached, i.e. the
                // limit speed is played for everyN cycles.
                const double remaining = std::fabs(definition.speedLimit - ticksPerSecond_);
                const int64_t stepsToLimit = status.isAtLimit ? 0 : static_cast<int64_t>(
                    std::ceil(remaining / std::fabs(definition.ticksPerSecondStep)));
                status.stopInCycles = cyclesToNextStep + stepsToLimit * everyN;
                status.nextUpdateInCycles = cyclesToNextStep;
            } else {
                status.nextUpdateInCycles = status.isAtLimit ? kNoCycle : cyclesToNextStep;
            }
            break;
        }
    }
    return status;
}

void MetronomeMixer::emitChangedEffectStatuses(bool fromAudioThread, int64_t dueNanos) {
    for (auto& effect : effects_) {
        const EffectStatus status = effectStatus(effect);
        if (effect.statusSent && status == effect.lastStatus)
            continue;
        effect.lastStatus = status;
        effect.statusSent = true;
        if (!isEnabled(CallbackType::EffectStatus))
            continue;
        CallbackEvent event;
        event.type = CallbackType::EffectStatus;
        event.dueNanos = dueNanos;
        event.l0 = effect.definition.key;
        event.z0 = status.isAtLimit;
        event.z1 = status.isInInvalidState;
        event.l1 = status.nextUpdateInCycles;
        event.l2 = status.startInCycles;
        event.l3 = status.stopInCycles;
        event.z2 = false;
        if (fromAudioThread)
            pushAudioEvent(event);
        else
            pushControlEvent(event);
    }
}

// ------------------------------------------------------------------------------------------------
// Playback control

void MetronomeMixer::play(int64_t playId) {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        // Also a restart when already playing: cycle 0, position 0, with the new playId.
        playId_ = playId;
        playing_ = true;
        ++session_;
        resetSequencer();
        for (auto& effect : effects_)
            effect.cyclesDone = 0;

        const int64_t now = monotonicNanos();
        pushControlEvent(stateChange(CallbackType::PlayingChanged, true, now));
        emitChangedEffectStatuses(false, now + delayOf(CallbackType::EffectStatus));
    }
    ensureStreamOpen();
}

void MetronomeMixer::stop() {
    std::lock_guard<std::mutex> lock(mutex_);
    const bool wasPlaying = playing_;
    playing_ = false;
    // Pending note and time callbacks of this session are dropped, queued sounds are discarded.
    ++session_;
    clearScheduledSounds();
    if (wasPlaying)
        pushControlEvent(stateChange(CallbackType::PlayingChanged, false, monotonicNanos()));
}

bool MetronomeMixer::isPlaying() {
    std::lock_guard<std::mutex> lock(mutex_);
    return playing_;
}

void MetronomeMixer::playNoteImmediately(int32_t soundIndex, float volume) {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        // Started by the audio thread at the beginning of its next block.
        if (immediateRequests_.size() < kMaxImmediateRequests)
            immediateRequests_.emplace_back(soundIndex, volume);
    }
    ensureStreamOpen();
}

void MetronomeMixer::listenToImmediatePlaybackNotes() {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        if (!listeningImmediate_) {
            listeningImmediate_ = true;
            pushControlEvent(stateChange(CallbackType::ImmediateListeningChanged, true, monotonicNanos()));
        }
    }
    // Listening keeps the stream open, so an immediate note starts without opening delay.
    ensureStreamOpen();
}

void MetronomeMixer::stopListeningToImmediatePlaybackNotes() {
    std::lock_guard<std::mutex> lock(mutex_);
    if (listeningImmediate_) {
        listeningImmediate_ = false;
        pushControlEvent(stateChange(CallbackType::ImmediateListeningChanged, false, monotonicNanos()));
    }
}

bool MetronomeMixer::isListeningToImmediatePlaybackNotes() {
    std::lock_guard<std::mutex> lock(mutex_);
    return listeningImmediate_;
}

void MetronomeMixer::setHighAlertMode(bool isHighAlert) {
    {
        std::lock_guard<std::mutex> lock(mutex_);
        if (highAlert_ != isHighAlert) {
            highAlert_ = isHighAlert;
            pushControlEvent(stateChange(CallbackType::HighAlertChanged, isHighAlert, monotonicNanos()));
        }
    }
    // In high alert mode the stream is kept open; otherwise it is closed once idle.
    if (isHighAlert)
        ensureStreamOpen();
}

bool MetronomeMixer::isInHighAlertMode() {
    std::lock_guard<std::mutex> lock(mutex_);
    return highAlert_;
}

void MetronomeMixer::synchronizeNoteList(int64_t beatDurationInTicks) {
    std::lock_guard<std::mutex> lock(mutex_);
    if (!playing_ || beatDurationInTicks <= 0 || cycleTicks_ <= 0 || ticksPerSecond_ <= 0.0f)
        return;
    const int64_t now = monotonicNanos();
    const double beat = static_cast<double>(beatDurationInTicks);

    // Audible time of the sequencer's next frame. If nothing was rendered for a while (stream
    // just opened), the next rendered frame is taken to be heard after the latency.
    int64_t headNanos = audibleNanos(seqFrame_);
    if (now - timeBaseNanos_ > 500000000LL)
        headNanos = now + latencyNanos_ + std::llround((seqFrame_ - renderFrame_) * 1e9 / streamRate_);

    // Position heard now, and its distance to the previous beat boundary.
    const double positionNow = position_ - (headNanos - now) * 1e-9 * ticksPerSecond_;
    double sincePreviousBeat = std::fmod(positionNow, beat);
    if (sincePreviousBeat < 0.0)
        sincePreviousBeat += beat;

    // Of the shifts 0, +1 beat and -1 beat (as the old Kotlin mixer), take the one that puts the
    // nearest beat boundary at now.
    if (sincePreviousBeat <= beat / 2) {
        // Back to the previous boundary: the coming notes are just reached later.
        position_ = std::max(0.0, position_ - sincePreviousBeat);
        return;
    }
    // Forward to the next boundary. The notes jumped over are not played, except the last group
    // (notes at the same tick) of each list, which sounds right away: dropping the older ones
    // avoids a pile-up of accents.
    const double newPosition = position_ + (beat - sincePreviousBeat);
    const double jumpEnd = std::min(newPosition, static_cast<double>(cycleTicks_));
    for (size_t i = 0; i < noteLists_.size(); ++i) {
        const auto& notes = noteLists_[i].notes;
        ListCursor cursor = cursors_[i];
        ListCursor lastGroup = cursor;
        bool skipped = false;
        while (cursor.index < notes.size() && cursor.tick < jumpEnd) {
            if (!skipped || cursor.tick != lastGroup.tick)
                lastGroup = cursor;
            skipped = true;
            cursor.tick += notes[cursor.index].durationInTicks;
            ++cursor.index;
        }
        if (skipped)
            cursors_[i] = lastGroup;
    }
    // Likewise only the last position update within the jump is reported.
    const int64_t interval = positionUpdateIntervalInTicks_;
    if (interval > 0) {
        const int64_t lastInJump = (static_cast<int64_t>(std::ceil(jumpEnd / interval)) - 1) * interval;
        nextPositionTick_ = std::max(nextPositionTick_, lastInJump);
    }
    // Reaching the cycle end starts the next cycle at the next frame as usual.
    position_ = newPosition;
}

void MetronomeMixer::listenTo(CallbackType type, int64_t delayNanos) {
    const int index = static_cast<int>(type);
    if (index >= kNumListenerTypes)
        return;
    // Calling again only updates the delay.
    listenerDelayNanos_[index] = delayNanos;
    listenerEnabled_[index] = true;
}

void MetronomeMixer::stopListening(CallbackType type) {
    const int index = static_cast<int>(type);
    if (index < kNumListenerTypes)
        listenerEnabled_[index] = false;
}

bool MetronomeMixer::isEnabled(CallbackType type) const {
    const int index = static_cast<int>(type);
    return index >= kNumListenerTypes || listenerEnabled_[index];
}

int64_t MetronomeMixer::delayOf(CallbackType type) const {
    const int index = static_cast<int>(type);
    return index < kNumListenerTypes ? listenerDelayNanos_[index].load() : 0;
}

// ------------------------------------------------------------------------------------------------
// Sequencer state (mutex_ held)

void MetronomeMixer::resetCursors() {
    // No allocation: this also runs on the audio thread.
    for (auto& cursor : cursors_)
        cursor = ListCursor{};
    nextPositionTick_ = 0;
}

void MetronomeMixer::placeCursorsAt(double tick) {
    // Notes starting before tick count as played in this cycle.
    cursors_.assign(noteLists_.size(), ListCursor{});
    for (size_t i = 0; i < noteLists_.size(); ++i) {
        const auto& notes = noteLists_[i].notes;
        ListCursor& cursor = cursors_[i];
        while (cursor.index < notes.size() && cursor.tick < tick) {
            cursor.tick += notes[cursor.index].durationInTicks;
            ++cursor.index;
        }
    }
    const int64_t interval = positionUpdateIntervalInTicks_;
    nextPositionTick_ = interval > 0 ? static_cast<int64_t>(std::ceil(tick / interval)) * interval : 0;
}

void MetronomeMixer::resetSequencer() {
    seqFrame_ = renderFrame_;
    playStartFrame_ = renderFrame_;
    position_ = 0.0;
    cycle_ = 0;
    nextPlaybackTimeNanos_ = 0;
    resetCursors();
    clearScheduledSounds();
}

void MetronomeMixer::clearScheduledSounds() {
    scheduledHead_ = 0;
    scheduledCount_ = 0;
}

bool MetronomeMixer::wantsStream() const {
    if (playing_ || highAlert_ || listeningImmediate_ || scheduledCount_ > 0 ||
        !immediateRequests_.empty())
        return true;
    for (const auto& voice : voices_)
        if (voice.active)
            return true;
    return false;
}

void MetronomeMixer::pushControlEvent(const CallbackEvent& event) {
    std::lock_guard<std::mutex> lock(controlEventsMutex_);
    controlEvents_.push_back(event);
}

// ------------------------------------------------------------------------------------------------
// Audio thread

void MetronomeMixer::render(float* frames, int32_t numFrames) {
    std::lock_guard<std::mutex> lock(mutex_);
    // A frame is heard one output latency after its block is rendered.
    timeBaseFrame_ = renderFrame_;
    timeBaseNanos_ = monotonicNanos() + latencyNanos_;
    const int64_t blockEnd = renderFrame_ + numFrames;

    for (const auto& request : immediateRequests_)
        startVoice(request.first, request.second, 0);
    immediateRequests_.clear();

    // The sequencer runs ahead of the rendered frames far enough that callbacks with a negative
    // delay can still be delivered on time.
    if (playing_) {
        const int64_t target = blockEnd + lookaheadFrames();
        if (seqFrame_ < target)
            advanceSequencer(target - seqFrame_);
    }
    if (!playing_)
        seqFrame_ = std::max(seqFrame_, blockEnd);

    // Queued sounds starting in this block become voices.
    while (scheduledCount_ > 0 && scheduled_[scheduledHead_].frame < blockEnd) {
        const ScheduledSound& sound = scheduled_[scheduledHead_];
        startVoice(sound.soundIndex, sound.volume, std::max<int64_t>(0, sound.frame - renderFrame_));
        scheduledHead_ = (scheduledHead_ + 1) % kMaxScheduledSounds;
        --scheduledCount_;
    }

    // Mix: sum of sample x note volume, times the global volume, clamped to [-1, 1].
    std::fill(frames, frames + numFrames, 0.0f);
    for (auto& voice : voices_) {
        if (!voice.active)
            continue;
        if (voice.soundIndex < 0 || static_cast<size_t>(voice.soundIndex) >= sounds_.size()) {
            voice.active = false;
            continue;
        }
        const std::vector<float>& sound = sounds_[voice.soundIndex];
        const int64_t length = static_cast<int64_t>(sound.size());
        for (int64_t i = std::max<int64_t>(0, -voice.position); i < numFrames; ++i) {
            const int64_t index = voice.position + i;
            if (index >= length)
                break;
            frames[i] += sound[index] * voice.volume;
        }
        voice.position += numFrames;
        if (voice.position >= length)
            voice.active = false;
    }
    for (int32_t i = 0; i < numFrames; ++i)
        frames[i] = std::max(-1.0f, std::min(1.0f, frames[i] * volume_));

    renderFrame_ = blockEnd;
}

int64_t MetronomeMixer::lookaheadFrames() const {
    int64_t mostNegativeDelay = 0;
    for (int i = 0; i < kNumListenerTypes; ++i)
        if (listenerEnabled_[i])
            mostNegativeDelay = std::min(mostNegativeDelay, listenerDelayNanos_[i].load());
    return static_cast<int64_t>(std::ceil(-mostNegativeDelay * 1e-9 * streamRate_));
}

int64_t MetronomeMixer::audibleNanos(int64_t frame) const {
    return timeBaseNanos_ + std::llround((frame - timeBaseFrame_) * 1e9 / streamRate_);
}

void MetronomeMixer::advanceSequencer(int64_t numFrames) {
    // Events happen at the frame during which the position passes their tick. The loop jumps
    // from one such frame to the next and handles all events of that frame.
    while (numFrames > 0 && playing_) {
        const double ticksPerFrame =
            (cycleTicks_ > 0 && ticksPerSecond_ > 0.0f) ? ticksPerSecond_ / streamRate_ : 0.0;

        // Frames until the next frame holding a note, a position update or the cycle end.
        int64_t framesToEvent = numFrames;
        if (ticksPerFrame > 0.0) {
            double nextTick = static_cast<double>(cycleTicks_);
            for (size_t i = 0; i < noteLists_.size(); ++i)
                if (cursors_[i].index < noteLists_[i].notes.size())
                    nextTick = std::min(nextTick, static_cast<double>(cursors_[i].tick));
            if (positionUpdateIntervalInTicks_ > 0 && nextPositionTick_ < cycleTicks_)
                nextTick = std::min(nextTick, static_cast<double>(nextPositionTick_));
            const double frames = std::floor((nextTick - position_) / ticksPerFrame);
            if (frames < static_cast<double>(numFrames))
                framesToEvent = frames > 0.0 ? static_cast<int64_t>(frames) : 0;
        }
        // ... or a playback time update.
        int64_t playbackTimeFrame = 0;
        if (playbackTimePeriodNanos_ > 0) {
            playbackTimeFrame = playStartFrame_ + std::llround(nextPlaybackTimeNanos_ * 1e-9 * streamRate_);
            framesToEvent = std::min(framesToEvent, std::max<int64_t>(0, playbackTimeFrame - seqFrame_));
        }

        position_ += framesToEvent * ticksPerFrame;
        seqFrame_ += framesToEvent;
        numFrames -= framesToEvent;
        if (numFrames == 0)
            break;

        // The frame seqFrame_ holds at least one event.
        if (playbackTimePeriodNanos_ > 0 && seqFrame_ >= playbackTimeFrame) {
            if (isEnabled(CallbackType::PlaybackTime)) {
                CallbackEvent event;
                event.type = CallbackType::PlaybackTime;
                event.dueNanos = audibleNanos(seqFrame_) + delayOf(CallbackType::PlaybackTime);
                event.session = session_;
                event.l0 = nextPlaybackTimeNanos_;
                event.l1 = playbackTimePeriodNanos_;
                event.l2 = cycle_;
                pushAudioEvent(event);
            }
            nextPlaybackTimeNanos_ += playbackTimePeriodNanos_;
        }
        double endTick = position_ + ticksPerFrame;
        if (ticksPerFrame > 0.0)
            processTicksBefore(endTick);
        position_ = endTick;
        seqFrame_ += 1;
        numFrames -= 1;
    }
}

void MetronomeMixer::processTicksBefore(double& endTick) {
    for (;;) {
        for (size_t i = 0; i < noteLists_.size(); ++i) {
            const auto& notes = noteLists_[i].notes;
            ListCursor& cursor = cursors_[i];
            while (cursor.index < notes.size() && cursor.tick < endTick) {
                playNote(notes[cursor.index], cursor.tick);
                cursor.tick += notes[cursor.index].durationInTicks;
                ++cursor.index;
            }
        }
        const int64_t interval = positionUpdateIntervalInTicks_;
        while (interval > 0 && nextPositionTick_ < endTick && nextPositionTick_ < cycleTicks_) {
            if (isEnabled(CallbackType::PositionUpdate)) {
                CallbackEvent event;
                event.type = CallbackType::PositionUpdate;
                event.dueNanos = audibleNanos(seqFrame_) + delayOf(CallbackType::PositionUpdate);
                event.session = session_;
                event.l0 = event.dueNanos;
                event.f = ticksPerSecond_;
                event.l1 = cycle_;
                event.l2 = nextPositionTick_;
                event.l3 = sceneKey_;
                pushAudioEvent(event);
            }
            nextPositionTick_ += interval;
        }
        if (endTick < static_cast<double>(cycleTicks_))
            return;

        // The cycle ends within this frame: the next one starts here.
        endTick -= static_cast<double>(cycleTicks_);
        ++cycle_;
        resetCursors();
        onCycleBoundary();
        if (!playing_)
            return;
    }
}

void MetronomeMixer::playNote(const Note& note, int64_t tick) {
    // Each active RandomMute effect mutes the note with its probability. A muted note is neither
    // heard nor reported.
    std::uniform_real_distribution<float> uniform(0.0f, 1.0f);
    for (const auto& effect : effects_) {
        const EffectDefinition& definition = effect.definition;
        if (definition.type == EffectType::RandomMute &&
            effect.cyclesDone >= definition.muteStartCycle && definition.muteProbability > 0.0f &&
            uniform(random_) < definition.muteProbability)
            return;
    }
    scheduleSound(note.soundIndex, note.volume);

    const int64_t audible = audibleNanos(seqFrame_);
    for (CallbackType type : {CallbackType::NoteStarted, CallbackType::NoteStarted2}) {
        if (!isEnabled(type))
            continue;
        CallbackEvent event;
        event.type = type;
        event.dueNanos = audible + delayOf(type);
        event.session = session_;
        event.l0 = note.key;
        event.f = ticksPerSecond_;
        event.l1 = cycle_;
        event.l2 = tick;
        event.l3 = sceneKey_;
        pushAudioEvent(event);
    }
}

void MetronomeMixer::onCycleBoundary() {
    // Effects count completed cycles; the cycle starting now has index cyclesDone.
    bool stopNow = false;
    for (auto& effect : effects_) {
        ++effect.cyclesDone;
        const EffectDefinition& definition = effect.definition;
        if (definition.type == EffectType::StopPlayback && definition.stopAtCycle >= 1 &&
            effect.cyclesDone >= definition.stopAtCycle)
            stopNow = true;
    }
    // Speed changes, chained: each effect starts from the speed left by the previous one.
    for (auto& effect : effects_) {
        const EffectDefinition& definition = effect.definition;
        if (stopNow || definition.type != EffectType::ModifySpeed ||
            !modifySpeedIsValid(definition) || effect.cyclesDone % definition.changeEveryNthCycle != 0)
            continue;
        if (modifySpeedIsAtLimit(definition)) {
            if (definition.stopPlaybackAtLimit)
                stopNow = true;
            continue;
        }
        const float step = definition.ticksPerSecondStep;
        const float limit = definition.speedLimit;
        float next = ticksPerSecond_ + step;
        if (speedMultipleTicksPerSecond_ > 0.0f)
            next = std::round(next / speedMultipleTicksPerSecond_) * speedMultipleTicksPerSecond_;
        if (step > 0.0f ? next >= limit : next <= limit)
            next = limit;
        ticksPerSecond_ = next;
        if (isEnabled(CallbackType::SpeedChange)) {
            CallbackEvent event;
            event.type = CallbackType::SpeedChange;
            event.dueNanos = audibleNanos(seqFrame_) + delayOf(CallbackType::SpeedChange);
            event.f = next;
            event.l0 = sceneKey_;
            pushAudioEvent(event);
        }
    }
    emitChangedEffectStatuses(true, audibleNanos(seqFrame_) + delayOf(CallbackType::EffectStatus));
    if (stopNow)
        stopFromEffect();
}

void MetronomeMixer::stopFromEffect() {
    playing_ = false;
    // Sounds already queued still play; the stop is reported when the stop point is heard
    // (plus the stop listener's delay): first the stopped note list, then the playing state.
    const bool reportStop = isEnabled(CallbackType::NoteListStopped);
    const int64_t due = audibleNanos(seqFrame_) +
                        (reportStop ? std::max<int64_t>(0, delayOf(CallbackType::NoteListStopped)) : 0);
    if (reportStop) {
        CallbackEvent event;
        event.type = CallbackType::NoteListStopped;
        event.dueNanos = due;
        event.l0 = playId_;
        event.l1 = sceneKey_;
        pushAudioEvent(event);
    }
    pushAudioEvent(stateChange(CallbackType::PlayingChanged, false, due));
}

void MetronomeMixer::scheduleSound(int32_t soundIndex, float volume) {
    if (scheduledCount_ == kMaxScheduledSounds)
        return;  // far more notes ahead than any rhythm needs: drop
    scheduled_[(scheduledHead_ + scheduledCount_) % kMaxScheduledSounds] =
        ScheduledSound{seqFrame_, soundIndex, volume};
    ++scheduledCount_;
}

void MetronomeMixer::startVoice(int32_t soundIndex, float volume, int64_t startOffset) {
    // A free voice, or else the one that has played longest.
    Voice* chosen = &voices_[0];
    for (auto& voice : voices_) {
        if (!voice.active) {
            chosen = &voice;
            break;
        }
        if (voice.position > chosen->position)
            chosen = &voice;
    }
    chosen->active = true;
    chosen->soundIndex = soundIndex;
    chosen->volume = volume;
    chosen->position = -startOffset;
}

void MetronomeMixer::pushAudioEvent(const CallbackEvent& event) {
    // If the callback thread lags so far that the queue is full, the event is dropped rather
    // than blocking the audio thread.
    audioEvents_.push(event);
}

// ------------------------------------------------------------------------------------------------
// Device and callback thread

void MetronomeMixer::ensureStreamOpen() {
    std::lock_guard<std::mutex> deviceLock(deviceMutex_);
    if (streamOpen_ || isShutDown_)
        return;
    const std::string wavPath = wavOutputPathProvider_ ? wavOutputPathProvider_() : std::string();
    if (!device_.open([this](float* frames, int32_t numFrames) { render(frames, numFrames); }, wavPath))
        return;

    const int32_t rate = device_.sampleRate();
    std::vector<int32_t> originalRates;
    std::vector<std::vector<float>> originals;
    {
        std::lock_guard<std::mutex> lock(mutex_);
        streamRate_ = rate;
        latencyNanos_ = std::llround(device_.latencyMillis() * 1e6);
        if (soundsRate_ != rate) {
            originalRates = originalSampleRates_;
            originals = originalSounds_;
        }
    }
    // The sounds were resampled for another rate: resample them for this stream.
    if (!originals.empty()) {
        std::vector<std::vector<float>> resampled(originals.size());
        for (size_t i = 0; i < originals.size(); ++i)
            resampled[i] = resample(originals[i], originalRates[i], rate);
        std::lock_guard<std::mutex> lock(mutex_);
        sounds_.swap(resampled);
        soundsRate_ = rate;
    }
    device_.start();
    streamOpen_ = true;
}

void MetronomeMixer::callbackThreadLoop() {
    pthread_setname_np(pthread_self(), "MetronomeCallbk");
    sink_->onCallbackThreadStart();

    std::vector<CallbackEvent> pending;     // in order of due time
    std::vector<CallbackEvent> incoming;
    int64_t idleSinceNanos = -1;

    while (!quit_) {
        {
            std::lock_guard<std::mutex> lock(controlEventsMutex_);
            incoming.swap(controlEvents_);
        }
        CallbackEvent event;
        while (audioEvents_.pop(event))
            incoming.push_back(event);
        if (!incoming.empty()) {
            pending.insert(pending.end(), incoming.begin(), incoming.end());
            incoming.clear();
            // Stable, so events due at the same time keep their order.
            std::stable_sort(pending.begin(), pending.end(),
                             [](const CallbackEvent& a, const CallbackEvent& b) {
                                 return a.dueNanos < b.dueNanos;
                             });
        }

        const int64_t now = monotonicNanos();
        size_t numDue = 0;
        while (numDue < pending.size() && pending[numDue].dueNanos <= now)
            ++numDue;
        for (size_t i = 0; i < numDue; ++i)
            deliverIfWanted(pending[i]);
        pending.erase(pending.begin(), pending.begin() + static_cast<std::ptrdiff_t>(numDue));

        // Close the stream once it was not needed for a while (never in high alert mode).
        bool wanted;
        {
            std::lock_guard<std::mutex> lock(mutex_);
            wanted = wantsStream();
        }
        if (wanted) {
            idleSinceNanos = -1;
        } else if (idleSinceNanos < 0) {
            idleSinceNanos = now;
        } else if (now - idleSinceNanos > kIdleCloseNanos) {
            idleSinceNanos = -1;
            std::lock_guard<std::mutex> deviceLock(deviceMutex_);
            bool stillIdle;
            {
                std::lock_guard<std::mutex> lock(mutex_);
                stillIdle = !wantsStream();
            }
            if (stillIdle && streamOpen_) {
                device_.close();
                streamOpen_ = false;
            }
        }
        std::this_thread::sleep_for(std::chrono::milliseconds(1));
    }
    sink_->onCallbackThreadEnd();
}

void MetronomeMixer::deliverIfWanted(const CallbackEvent& event) {
    // A listener switched off meanwhile gets nothing more; note and time events of a stopped or
    // restarted playback are dropped.
    if (!isEnabled(event.type))
        return;
    if (belongsToSession(event.type) && event.session != session_)
        return;
    sink_->deliver(event);
}
