/*
 * Declares the serializable config types for kotlinx.serialization. Each value class is written as
 * its one value: an Artifact as a bare URL string, and Checksums and ClientSettings as maps.
 * SessionKind and URI have hand-written serializers that write a plain string. The two internal
 * objects reuse the serializers the plugin generates for RdModel and RmModel.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.net.URI
import java.net.URISyntaxException

/** A downloadable item, written as its URL. */
@Serializable
@JvmInline
value class Artifact(val url: String)

@Serializable
data class UpdateInfo(val version: String)

/** Checksum per artifact name. */
@Serializable
@JvmInline
value class Checksums(val values: Map<String, String>)

@Serializable
@JvmInline
value class Feature(val name: String)

/** Setting values by key. */
@Serializable
@JvmInline
value class ClientSettings(val values: Map<String, String>)

@Serializable
data class Participant(val name: String)

/** Written as its name; [SerializerImpl] reads and writes it. */
@Serializable(with = SerializerImpl::class)
data class SessionKind(val name: String)

internal class SerializerImpl : KSerializer<SessionKind> {
  /**
   * A primitive STRING descriptor makes formats write the bare name, so SessionKind("pair")
   * becomes "pair" in JSON and not {"name":"pair"}.
   */
  override val descriptor: SerialDescriptor =
    PrimitiveSerialDescriptor("com.jetbrains.codeWithMe.config.SessionKind", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: SessionKind) = encoder.encodeString(value.name)

  /**
   * Takes any string, the empty one included, as the name.
   */
  override fun deserialize(decoder: Decoder): SessionKind = SessionKind(decoder.decodeString())
}

/** A [URI] as its string. */
object UriSerializer : KSerializer<URI> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("java.net.URI", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: URI) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): URI {
    val text = decoder.decodeString()
    return try {
      // Parsing follows java.net.URI: text such as "a b" has a space, so it fails here.
      URI(text)
    }
    catch (e: URISyntaxException) {
      // The syntax error is rethrown as SerializationException, so a bad URI fails the decode like
      // any other format error, and the message carries the text.
      throw SerializationException("Malformed URI: $text", e)
    }
  }
}

@Serializable
data class RdModel(val name: String)

/**
 * Delegates every call to the plugin-generated serializer, so it encodes exactly as
 * RdModel.serializer() does.
 */
internal object RdSerializerObject : KSerializer<RdModel> by RdModel.serializer()

@Serializable
data class RmModel(val name: String)

internal object RmSerializerObject : KSerializer<RmModel> by RmModel.serializer()
