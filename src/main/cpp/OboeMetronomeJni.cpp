// JNI glue between de.valnevel.metronomenext.audio.OboeMetronome (Kotlin) and MetronomeMixer.
// The function names and signatures must match the `external fun` declarations of OboeMetronome;
// the callbacks go to its instance methods (noteStartedCallback, ...).
#include <jni.h>

#include <memory>
#include <string>
#include <vector>

#include "MetronomeMixer.h"

namespace {

/**
 * Delivers the mixer's callbacks to the Kotlin object. Lives on the mixer's callback thread,
 * which it attaches to the JVM once.
 */
class JniCallbackSink : public CallbackSink {
public:
    JavaVM* vm = nullptr;
    /** Global reference to the OboeMetronome object. */
    jobject target = nullptr;
    /** Method ids, indexed by CallbackType. */
    jmethodID methods[10] = {};

    void onCallbackThreadStart() override {
        JavaVMAttachArgs args{JNI_VERSION_1_6, const_cast<char*>("MetronomeCallbacks"), nullptr};
        // As a daemon, so that a forgotten cleanupJNI does not keep the JVM from exiting.
#ifdef __ANDROID__
        if (vm->AttachCurrentThreadAsDaemon(&env_, &args) != JNI_OK)
            env_ = nullptr;
#else
        if (vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env_), &args) != JNI_OK)
            env_ = nullptr;
#endif
    }

    void onCallbackThreadEnd() override {
        if (env_ != nullptr)
            vm->DetachCurrentThread();
        env_ = nullptr;
    }

    void deliver(const CallbackEvent& e) override {
        if (env_ == nullptr || target == nullptr)
            return;
        // Arguments in the order of the Kotlin method, see CallbackEvent.
        jvalue a[7];
        switch (e.type) {
            case CallbackType::NoteStarted:
            case CallbackType::NoteStarted2:
            case CallbackType::PositionUpdate:
                a[0].j = e.l0;
                a[1].f = e.f;
                a[2].j = e.l1;
                a[3].j = e.l2;
                a[4].j = e.l3;
                break;
            case CallbackType::PlaybackTime:
                a[0].j = e.l0;
                a[1].j = e.l1;
                a[2].j = e.l2;
                break;
            case CallbackType::SpeedChange:
                a[0].f = e.f;
                a[1].j = e.l0;
                break;
            case CallbackType::NoteListStopped:
                a[0].j = e.l0;
                a[1].j = e.l1;
                break;
            case CallbackType::EffectStatus:
                a[0].j = e.l0;
                a[1].z = e.z0 ? JNI_TRUE : JNI_FALSE;
                a[2].z = e.z1 ? JNI_TRUE : JNI_FALSE;
                a[3].j = e.l1;
                a[4].j = e.l2;
                a[5].j = e.l3;
                a[6].z = e.z2 ? JNI_TRUE : JNI_FALSE;
                break;
            case CallbackType::PlayingChanged:
            case CallbackType::HighAlertChanged:
            case CallbackType::ImmediateListeningChanged:
                a[0].z = e.z0 ? JNI_TRUE : JNI_FALSE;
                break;
        }
        env_->CallVoidMethodA(target, methods[static_cast<int>(e.type)], a);
        // An exception thrown by a listener must not end the callback thread.
        if (env_->ExceptionCheck()) {
            env_->ExceptionDescribe();
            env_->ExceptionClear();
        }
    }

private:
    JNIEnv* env_ = nullptr;
};

/** What the Kotlin side holds as cppObject. */
struct NativeMetronome {
    JniCallbackSink sink;
    std::unique_ptr<MetronomeMixer> mixer;
};

MetronomeMixer* mixerOf(jlong cppObject) {
    auto* native = reinterpret_cast<NativeMetronome*>(cppObject);
    return native != nullptr ? native->mixer.get() : nullptr;
}

/**
 * Read the Java system property metronome.wavOutput (empty if not set). Called when the stream
 * opens, on the calling Java thread.
 */
std::string readWavOutputProperty(JavaVM* vm) {
    JNIEnv* env = nullptr;
    if (vm->GetEnv(reinterpret_cast<void**>(&env), JNI_VERSION_1_6) != JNI_OK)
        return {};
    std::string result;
    jclass system = env->FindClass("java/lang/System");
    jmethodID getProperty = system != nullptr
        ? env->GetStaticMethodID(system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;")
        : nullptr;
    if (getProperty != nullptr) {
        jstring key = env->NewStringUTF("metronome.wavOutput");
        auto value = static_cast<jstring>(env->CallStaticObjectMethod(system, getProperty, key));
        if (value != nullptr && !env->ExceptionCheck()) {
            const char* chars = env->GetStringUTFChars(value, nullptr);
            if (chars != nullptr) {
                result = chars;
                env->ReleaseStringUTFChars(value, chars);
            }
            env->DeleteLocalRef(value);
        }
        env->DeleteLocalRef(key);
    }
    if (env->ExceptionCheck())
        env->ExceptionClear();
    if (system != nullptr)
        env->DeleteLocalRef(system);
    return result;
}

// Copy Java arrays into vectors; a null array gives false.

bool readInts(JNIEnv* env, jintArray array, std::vector<int32_t>& out) {
    if (array == nullptr)
        return false;
    std::vector<jint> values(env->GetArrayLength(array));
    if (!values.empty())
        env->GetIntArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    out.assign(values.begin(), values.end());
    return true;
}

bool readLongs(JNIEnv* env, jlongArray array, std::vector<int64_t>& out) {
    if (array == nullptr)
        return false;
    std::vector<jlong> values(env->GetArrayLength(array));
    if (!values.empty())
        env->GetLongArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    out.assign(values.begin(), values.end());
    return true;
}

bool readFloats(JNIEnv* env, jfloatArray array, std::vector<float>& out) {
    if (array == nullptr)
        return false;
    std::vector<jfloat> values(env->GetArrayLength(array));
    if (!values.empty())
        env->GetFloatArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    out.assign(values.begin(), values.end());
    return true;
}

bool readBooleans(JNIEnv* env, jbooleanArray array, std::vector<bool>& out) {
    if (array == nullptr)
        return false;
    std::vector<jboolean> values(env->GetArrayLength(array));
    if (!values.empty())
        env->GetBooleanArrayRegion(array, 0, static_cast<jsize>(values.size()), values.data());
    out.clear();
    for (jboolean value : values)
        out.push_back(value != JNI_FALSE);
    return true;
}

void listenTo(jlong cppObject, CallbackType type, jlong delayNanos) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->listenTo(type, delayNanos);
}

void stopListening(jlong cppObject, CallbackType type) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->stopListening(type);
}

}  // namespace

#define JNI_METHOD(returnType, name) \
    extern "C" JNIEXPORT returnType JNICALL Java_de_valnevel_metronomenext_audio_OboeMetronome_##name

// Every function below is a no-op returning a default when cppObject is 0 (after cleanupJNI).

JNI_METHOD(jlong, initJNI)(JNIEnv* env, jobject thiz) {
    auto native = std::make_unique<NativeMetronome>();
    if (env->GetJavaVM(&native->sink.vm) != JNI_OK)
        return 0;

    // In the order of CallbackType.
    static const char* const methods[10][2] = {
        {"noteStartedCallback", "(JFJJJ)V"},
        {"noteStartedCallback2", "(JFJJJ)V"},
        {"noteLinePositionUpdateCallback", "(JFJJJ)V"},
        {"playbackTimeUpdate", "(JJJ)V"},
        {"speedChangeUpdate", "(FJ)V"},
        {"noteListStoppedUpdate", "(JJ)V"},
        {"effectStatusChangeCallback", "(JZZJJJZ)V"},
        {"onPlayingNoteListChanged", "(Z)V"},
        {"onHighAlertChanged", "(Z)V"},
        {"onListeningToImmediateNotesChanged", "(Z)V"},
    };
    jclass cls = env->GetObjectClass(thiz);
    for (int i = 0; i < 10; ++i) {
        native->sink.methods[i] = env->GetMethodID(cls, methods[i][0], methods[i][1]);
        // A missing method leaves a NoSuchMethodError pending, thrown in Kotlin on return.
        if (native->sink.methods[i] == nullptr)
            return 0;
    }
    env->DeleteLocalRef(cls);
    native->sink.target = env->NewGlobalRef(thiz);

    // The sink is complete before the mixer starts its callback thread.
    JavaVM* vm = native->sink.vm;
    native->mixer = std::make_unique<MetronomeMixer>(
        &native->sink, [vm]() { return readWavOutputProperty(vm); });
    return reinterpret_cast<jlong>(native.release());
}

JNI_METHOD(void, cleanupJNI)(JNIEnv* env, jobject, jlong cppObject) {
    auto* native = reinterpret_cast<NativeMetronome*>(cppObject);
    if (native == nullptr)
        return;
    // Stops audio and joins the audio and callback threads before anything is freed.
    native->mixer->shutdown();
    native->mixer.reset();
    env->DeleteGlobalRef(native->sink.target);
    native->sink.target = nullptr;
    delete native;
}

JNI_METHOD(jint, getSampleRate)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr ? mixer->sampleRate() : 0;
}

JNI_METHOD(jint, getAudioApi)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr ? mixer->audioApi() : 0;
}

JNI_METHOD(jdouble, getLatencyMillis)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr ? mixer->latencyMillis() : 0.0;
}

JNI_METHOD(jboolean, setNoteLists)(JNIEnv* env, jobject, jlong cppObject,
                                   jintArray individualNoteListLengths,
                                   jintArray typeIndicesFlattened, jintArray tickDurationsFlattened,
                                   jfloatArray volumesFlattened, jlongArray keysFlattened,
                                   jlong sceneKey, jlong positionUpdateIntervalInTicks) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    if (mixer == nullptr)
        return JNI_FALSE;
    std::vector<int32_t> sizes, types, durations;
    std::vector<float> volumes;
    std::vector<int64_t> keys;
    if (!readInts(env, individualNoteListLengths, sizes) || !readInts(env, typeIndicesFlattened, types) ||
        !readInts(env, tickDurationsFlattened, durations) || !readFloats(env, volumesFlattened, volumes) ||
        !readLongs(env, keysFlattened, keys))
        return JNI_FALSE;
    return mixer->setNoteLists(sizes, types, durations, volumes, keys, sceneKey,
                               positionUpdateIntervalInTicks) ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(jboolean, setSoundBank)(JNIEnv* env, jobject, jlong cppObject, jintArray sampleRates,
                                   jintArray individualSampleLengths, jfloatArray samples) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    if (mixer == nullptr)
        return JNI_FALSE;
    std::vector<int32_t> rates, lengths;
    std::vector<float> values;
    if (!readInts(env, sampleRates, rates) || !readInts(env, individualSampleLengths, lengths) ||
        !readFloats(env, samples, values))
        return JNI_FALSE;
    return mixer->setSoundBank(rates, lengths, values) ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(void, setSpeed)(JNIEnv*, jobject, jlong cppObject, jfloat ticksPerSecond) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->setSpeed(ticksPerSecond);
}

JNI_METHOD(void, setVolume)(JNIEnv*, jobject, jlong cppObject, jfloat volume) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->setVolume(volume);
}

JNI_METHOD(jboolean, setEffects)(JNIEnv* env, jobject, jlong cppObject,
                                 jlongArray stopEffectKeys, jlongArray stopCycles,
                                 jlongArray randomMuteEffectKeys, jfloatArray randomMuteProbabilities,
                                 jlongArray randomMuteStartCycles,
                                 jlongArray modifySpeedKeys, jlongArray modifySpeedChangeEveryNthCycle,
                                 jfloatArray modifySpeedTicksPerSecondSteps,
                                 jfloatArray modifySpeedSpeedLimits,
                                 jbooleanArray modifySpeedStopPlaybacks,
                                 jfloat enforceSpeedAsMultipleOfGivenTicks) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    if (mixer == nullptr)
        return JNI_FALSE;
    std::vector<int64_t> stopKeys, stopAt, muteKeys, muteStart, speedKeys, everyN;
    std::vector<float> muteProbabilities, steps, limits;
    std::vector<bool> stopAtLimit;
    if (!readLongs(env, stopEffectKeys, stopKeys) || !readLongs(env, stopCycles, stopAt) ||
        !readLongs(env, randomMuteEffectKeys, muteKeys) ||
        !readFloats(env, randomMuteProbabilities, muteProbabilities) ||
        !readLongs(env, randomMuteStartCycles, muteStart) ||
        !readLongs(env, modifySpeedKeys, speedKeys) ||
        !readLongs(env, modifySpeedChangeEveryNthCycle, everyN) ||
        !readFloats(env, modifySpeedTicksPerSecondSteps, steps) ||
        !readFloats(env, modifySpeedSpeedLimits, limits) ||
        !readBooleans(env, modifySpeedStopPlaybacks, stopAtLimit))
        return JNI_FALSE;
    // Index k of all arrays of one group describes one effect.
    if (stopAt.size() != stopKeys.size() || muteProbabilities.size() != muteKeys.size() ||
        muteStart.size() != muteKeys.size() || everyN.size() != speedKeys.size() ||
        steps.size() != speedKeys.size() || limits.size() != speedKeys.size() ||
        stopAtLimit.size() != speedKeys.size())
        return JNI_FALSE;

    std::vector<EffectDefinition> effects;
    for (size_t k = 0; k < stopKeys.size(); ++k) {
        EffectDefinition effect;
        effect.type = EffectType::StopPlayback;
        effect.key = stopKeys[k];
        effect.stopAtCycle = stopAt[k];
        effects.push_back(effect);
    }
    for (size_t k = 0; k < muteKeys.size(); ++k) {
        EffectDefinition effect;
        effect.type = EffectType::RandomMute;
        effect.key = muteKeys[k];
        effect.muteProbability = muteProbabilities[k];
        effect.muteStartCycle = muteStart[k];
        effects.push_back(effect);
    }
    for (size_t k = 0; k < speedKeys.size(); ++k) {
        EffectDefinition effect;
        effect.type = EffectType::ModifySpeed;
        effect.key = speedKeys[k];
        effect.changeEveryNthCycle = everyN[k];
        effect.ticksPerSecondStep = steps[k];
        effect.speedLimit = limits[k];
        effect.stopPlaybackAtLimit = stopAtLimit[k];
        effects.push_back(effect);
    }
    return mixer->setEffects(effects, enforceSpeedAsMultipleOfGivenTicks) ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(void, setPlaybackTimeStampPeriod)(JNIEnv*, jobject, jlong cppObject, jlong durationNanos) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->setPlaybackTimeStampPeriod(durationNanos);
}

JNI_METHOD(void, synchronizeNoteList)(JNIEnv*, jobject, jlong cppObject, jlong beatDurationInTicks) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->synchronizeNoteList(beatDurationInTicks);
}

JNI_METHOD(void, listenToNoteStartedEvents)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::NoteStarted, delayNanos);
}

JNI_METHOD(void, stopListeningToNoteStartedEvents)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::NoteStarted);
}

JNI_METHOD(void, listenToNoteStartedEvents2)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::NoteStarted2, delayNanos);
}

JNI_METHOD(void, stopListeningToNoteStartedEvents2)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::NoteStarted2);
}

JNI_METHOD(void, listenToNotePositionUpdates)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::PositionUpdate, delayNanos);
}

JNI_METHOD(void, stopListeningToNoteLinePositionUpdates)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::PositionUpdate);
}

JNI_METHOD(void, listenToSpeedChangeUpdates)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::SpeedChange, delayNanos);
}

JNI_METHOD(void, stopListeningToSpeedChangeUpdates)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::SpeedChange);
}

JNI_METHOD(void, listenToPlaybackTimeUpdates)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::PlaybackTime, delayNanos);
}

JNI_METHOD(void, stopListeningToPlaybackTimeUpdates)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::PlaybackTime);
}

JNI_METHOD(void, listenToNoteListStoppedUpdates)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::NoteListStopped, delayNanos);
}

JNI_METHOD(void, stopListeningToNoteListStoppedUpdates)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::NoteListStopped);
}

JNI_METHOD(void, listenToEffectStatusUpdates)(JNIEnv*, jobject, jlong cppObject, jlong delayNanos) {
    listenTo(cppObject, CallbackType::EffectStatus, delayNanos);
}

JNI_METHOD(void, stopListeningToEffectStatusUpdates)(JNIEnv*, jobject, jlong cppObject) {
    stopListening(cppObject, CallbackType::EffectStatus);
}

JNI_METHOD(void, listenToImmediatePlaybackNotes)(JNIEnv*, jobject, jlong cppObject) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->listenToImmediatePlaybackNotes();
}

JNI_METHOD(void, stopListeningToImmediatePlaybackNotes)(JNIEnv*, jobject, jlong cppObject) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->stopListeningToImmediatePlaybackNotes();
}

JNI_METHOD(void, setHighAlertMode)(JNIEnv*, jobject, jlong cppObject, jboolean isHighAlert) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->setHighAlertMode(isHighAlert != JNI_FALSE);
}

JNI_METHOD(jboolean, isInHighAlertMode)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr && mixer->isInHighAlertMode() ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(jboolean, isPlaying)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr && mixer->isPlaying() ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(jboolean, isListeningToImmediatePlaybackNotes)(JNIEnv*, jobject, jlong cppObject) {
    MetronomeMixer* mixer = mixerOf(cppObject);
    return mixer != nullptr && mixer->isListeningToImmediatePlaybackNotes() ? JNI_TRUE : JNI_FALSE;
}

JNI_METHOD(void, play)(JNIEnv*, jobject, jlong cppObject, jlong playId) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->play(playId);
}

JNI_METHOD(void, stop)(JNIEnv*, jobject, jlong cppObject) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->stop();
}

JNI_METHOD(void, playNoteImmediately)(JNIEnv*, jobject, jlong cppObject, jint noteType, jfloat noteVolume) {
    if (MetronomeMixer* mixer = mixerOf(cppObject))
        mixer->playNoteImmediately(noteType, noteVolume);
}
