package de.valnevel.metronomenext.serializers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Custom serializer for [MutableStateFlow].
 * @param dataSerializer Serializer of the content of [MutableStateFlow].
 */
class MutableStateFlowSerializer<T>(private val dataSerializer : KSerializer<T>)
    : KSerializer<MutableStateFlow<T>> {
    /** Descriptor which tells how we are stored. */
    override val descriptor: SerialDescriptor = dataSerializer.descriptor

    /** Function which should serialize the MutableStateFlow.
     * @param encoder The encoder, which will take care of the serialization.
     * @param value MutableStateFlow which should be serialized
     */
    override fun serialize(encoder: Encoder, value: MutableStateFlow<T>) {
        // Only the current value is written. The descriptor is the element's own, so the output is
        // the same as for a bare T.
        dataSerializer.serialize(encoder, value.value)
    }

    /** Function which should deserialize the MutableStateFlow.
     * @param decoder The decoder which will take care of the deserialization.
     */
    override fun deserialize(decoder: Decoder): MutableStateFlow<T> {
        // Gives a new flow that starts at the decoded value. Collectors of the flow that was
        // written are not attached to it.
        return MutableStateFlow(dataSerializer.deserialize(decoder))
    }
}
