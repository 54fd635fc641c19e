package de.valnevel.metronomenext.serializers

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Custom serializer for [PersistentList].
 * @param dataSerializer Serilalizer of elements of the [PersistentList].
 */
class PersistentListSerializer<T>(dataSerializer: KSerializer<T>) : KSerializer<PersistentList<T>> {
    /** Serializer which will do the work for us. */
    private val delegateSerializer = ListSerializer(dataSerializer)
    /** Descriptor which tells how we are stored. */
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        SerialDescriptor("de.valnevel.metronome.persistent_list", ListSerializer(dataSerializer).descriptor)

    /** Function which should serialize the PersistentList.
     * @param encoder The encoder, which will take care of the serialization.
     * @param value The value which should be serialized.
     */
    override fun serialize(encoder: Encoder, value: PersistentList<T>) {
        // Written exactly like a plain List, so the stored form holds the elements in order and
        // nothing marks the persistent type.
        delegateSerializer.serialize(encoder, value.toList())
    }

    /** Function which should deserialize the PersistentList.
     * @param decoder The decoder which will take care of the deserialization.
     * @return Deserialized list.
     */
    override fun deserialize(decoder: Decoder): PersistentList<T> {
        // The plain list from the delegate is converted back, keeping element order. Any data that
        // decodes as a List is accepted.
        return delegateSerializer.deserialize(decoder).toPersistentList()
    }
}
