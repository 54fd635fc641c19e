package de.valnevel.metronomenext.serializers

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Custom serializer for [ImmutableList].
 * @param dataSerializer Serializer of elements of the [ImmutableList].
 */
class ImmutableListSerializer<T>(dataSerializer: KSerializer<T>) : KSerializer<ImmutableList<T>> {
    /** Serializer which will do the work for us. */
    private val delegateSerializer = ListSerializer(dataSerializer)
    /** Descriptor which tells how we are stored. */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        SerialDescriptor("de.valnevel.metronome.immutable_list", ListSerializer(dataSerializer).descriptor)

    /** Function which should serialize the ImmutableList.
     * @param encoder The encoder, which will take care of the serialization.
     * @param value The value which should be serialized.
     */
    override fun serialize(encoder: Encoder, value: ImmutableList<T>) {
        // Written exactly like a plain List, so the stored form holds the elements in order and
        // nothing marks the immutable type.
        delegateSerializer.serialize(encoder, value.toList())
    }

    /** Function which should deserialize the ImmutableList.
     * @param decoder The decoder which will take care of the deserialization.
     * @return Deserialized list.
     */
    override fun deserialize(decoder: Decoder): ImmutableList<T> {
        // The plain list from the delegate is converted back, keeping element order. Any data that
        // decodes as a List is accepted.
        return delegateSerializer.deserialize(decoder).toImmutableList()
    }
}
