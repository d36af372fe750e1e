// Stand-in for the real back end (media objects, ad views, the current user), for tests and the
// example only: it keeps what it receives in memory and answers from it.
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class BackEndStandIn : Dispatcher() {

    class StoredMedia(val providerName: String, val bytes: ByteArray)

    val media = ConcurrentHashMap<String, StoredMedia>()
    private val nextId = AtomicInteger()
    private val gson = Gson()
    val server = MockWebServer().also {
        it.dispatcher = this
        it.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The base URL an app stores under upload_base_url. */
    val baseUrl: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization")?.removePrefix("Bearer")?.isBlank() != false) {
            return answer(401, json("message" to "no token"))
        }
        return when ("${request.method} ${request.path}") {
            "POST /api/media_objects" -> storeMedia(request)
            "POST /api/internal_views" -> createView(request, "canvas")
            "POST /api/v2/external_views" -> createView(request, "sourceMedia")
            "PUT /api/users/me" -> {
                val logo = mediaJson(body(request)["logo"]?.asString) ?: return answer(404, json("message" to "no such media"))
                answer(200, json().apply { add("logo", logo) })
            }
            else -> answer(404, json("message" to "no such resource"))
        }
    }

    private fun storeMedia(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = HashMap<String, ByteArray>()
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex(" name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                parts[name] = part.body.readByteArray()
            }
        }
        val providerName = parts["providerName"]?.decodeToString()
        val content = parts["binaryContent"]
        if (providerName == null || content == null) return answer(400, json("message" to "providerName and binaryContent are required"))
        val id = nextId.incrementAndGet().toString()
        media[id] = StoredMedia(providerName, content)
        return answer(201, mediaJson("/api/media/$id")!!)
    }

    private fun createView(request: RecordedRequest, mediaField: String): MockResponse {
        val view = body(request)
        mediaJson(view[mediaField]?.asString) ?: return answer(404, json("message" to "no such media"))
        return answer(201, json("id" to nextId.incrementAndGet().toString(), "adId" to view["adId"]?.asString).apply {
            add("meta", view["meta"])
        })
    }

    /** The stored media that a path such as /api/media/42 names, as JSON; null when there is none. */
    private fun mediaJson(path: String?): JsonObject? {
        val id = path?.removePrefix("/api/media/")
        val stored = media[id] ?: return null
        return json("id" to id, "type" to stored.providerName)
    }

    private fun body(request: RecordedRequest) = gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java)

    private fun json(vararg properties: Pair<String, String?>) = JsonObject().apply {
        properties.forEach { addProperty(it.first, it.second) }
    }

    private fun answer(code: Int, body: JsonObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(body.toString())
}
