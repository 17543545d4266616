/*
 * Tests kotlinx.serialization of the config types. roundTrip decodes a JSON string and, when
 * given, compares the result with an expected object. It then encodes the value again and compares
 * it with the input as a JsonElement tree. Key order and spacing therefore don't matter, but every
 * field present in the input, explicit nulls included, has to come back.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.URI

class ConfigJsonTest {
  /**
   * Passing null as expected skips the equality check, so a value expected to be null cannot be
   * asserted this way.
   */
  private fun <T> roundTrip(serializer: KSerializer<T>, json: String, expected: Any? = null): T {
    val value = Json.decodeFromString(serializer, json)
    if (expected != null) assertEquals(expected, value)
    // Comparing parsed trees instead of strings ignores formatting but still catches missing,
    // extra or changed fields.
    assertEquals(Json.parseToJsonElement(json), Json.encodeToJsonElement(serializer, value))
    return value
  }

  /**
   * The server URI has a port, path, query and fragment, and all of them must survive as a
   * java.net.URI.
   */
  private val settings = """{"name":"n","serverUri":"wss://s:8443/p?q=1#f","clientUri":"tcp://c","settings":{"k":"v"},""" +
                         """"features":[],"participants":[{"name":"p"}],"port":5}"""

  @Test
  fun `top-level types round-trip with defaults`() {
    // Re-encoding must reproduce "clientArtifactName":null, so that field has to be written even
    // when its value is null.
    roundTrip(ClientConfig.serializer(),
              """{"productCode":"PC","buildNumber":"1.2","platform":"linux","clientUrl":"u","clientArtifactName":null,""" +
              """"jreArtifactName":"j","updateInfo":{"version":"2"},"mirrorUrls":["https://m"],"checksums":{"a":"b"},"features":["f"]}""",
              ClientConfig("PC", "1.2", platform = "linux", clientUrl = "u", clientArtifactName = null, jreArtifactName = "j",
                           updateInfo = UpdateInfo("2"), mirrorUrls = listOf(Artifact("https://m")),
                           checksums = Checksums(mapOf("a" to "b")), features = setOf(Feature("f"))))
    roundTrip(ConnectionInfo.serializer(), """{"host":"h","token":"t"}""", ConnectionInfo("h", token = "t"))
    val s = roundTrip(ConnectionSettings.serializer(), settings)
    assertEquals(ConnectionSettings("n", null, URI("wss://s:8443/p?q=1#f"), URI("tcp://c"), ClientSettings(mapOf("k" to "v")),
                                    emptySet(), null, listOf(Participant("p")), 5), s)
    roundTrip(ProductInfo.serializer(),
              """{"productCode":"P","name":"N","url":"u","buildNumber":null,"updateUrl":"v","platforms":["x"],"jreUrl":"j"}""",
              ProductInfo("P", "N", "u", null, "v", setOf(Feature("x")), jreUrl = "j"))
    roundTrip(SharedSession.serializer(), """{"id":"1","name":"s","kind":"k","from":"a","to":"b","enabled":true,"metadata":{"x":"y"}}""",
              SharedSession("1", "s", SessionKind("k"), from = Artifact("a"), to = Artifact("b"), enabled = true,
                            metadata = mapOf("x" to "y")))
  }

  @Test
  fun `missing field or malformed URI fails`() {
    // Omitting host must fail with SerializationException.
    assertThrows<SerializationException> { Json.decodeFromString(ConnectionInfo.serializer(), """{"token":"t"}""") }
    assertThrows<SerializationException> {
      // The space makes the URI malformed, and the failure must come out as
      // SerializationException, not as a URI parsing exception.
      Json.decodeFromString(ConnectionSettings.serializer(), settings.replace("tcp://c", "tcp://a b"))
    }
  }

  @Test
  fun `providers round-trip their models`() {
    roundTrip(RdSerializerProvider.getSerializer(), """{"name":"r"}""", RdModel("r"))
    roundTrip(RmSerializerProvider.getSerializer(), """{"name":"m"}""", RmModel("m"))
    // SessionKind is written as a bare JSON string, not as an object.
    roundTrip(SerializerFactory(), "\"k\"", SessionKind("k"))
  }
}
