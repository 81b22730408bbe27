// Stand-in for the dpp REST server as a whole: starts the JDK HttpServer on loopback with every
// area's routes; `main` runs it from the command line, tests use the class in-process.
package tech.dorvinix.dpp.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import tech.dorvinix.dpp.api.model.Error

/** Every area registers its routes here; part 2 adds its areas to this list. */
val areas: List<Routes.() -> Unit> = listOf(
    Routes::auth,
    Routes::properties,
    Routes::places,
    Routes::assets,
    Routes::media,
    Routes::drafts,
    Routes::digest,
    Routes::works,
    Routes::incidents,
    Routes::notes,
    Routes::documents,
    Routes::reminders,
    Routes::asks,
    Routes::problems,
    Routes::transcribe,
    Routes::shares,
    Routes::feedback,
)

class StubServer(
    val port: Int = 8480,
    val minVersion: Long = 0,
    val latestCode: Long = 1,
    val latestName: String = "0.1.0",
) {
    val store = Store()
    val routes = Routes().apply { areas.forEach { it() } }
    /** Where the app downloads a newer build (https, as the app requires). */
    val downloadUrl: String = System.getProperty("dpp.stub.downloadUrl") ?: "https://downloads.example.org/dpp/dpp.apk"
    private var http: HttpServer? = null
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "dpp-stub").apply { isDaemon = true } }

    fun start(): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.executor = pool
        s.createContext("/") { routes.handle(this, it) }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The mail outbox stand-in: the last one-time code mailed to [email], or null. */
    fun lastCode(email: String): String? = synchronized(store) { store.outbox[fold(email)] }

    /** Work in the background (recognition), holding the store's lock while it writes. */
    fun background(job: () -> Unit) {
        pool.execute {
            try { job() } catch (e: Exception) { e.printStackTrace() }
        }
    }

    internal fun checkVersion(call: Call) {
        if (minVersion <= 0) return
        val v = call.header("X-Client-Version")?.trim()?.toLongOrNull() ?: 0
        if (v < minVersion) throw Fail(
            426, Error.Code.upgrade_required, "Нужна новая версия приложения",
            detail = "Эта версия больше не поддерживается. Установите новую.", downloadUrl = downloadUrl,
        )
    }

    internal fun authenticate(call: Call) {
        val token = call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val s = token?.let { store.sessions[it] }
        if (s == null || s.expiresAt.isBefore(now())) throw Fail(401, Error.Code.unauthorized, "Войдите снова")
        call.token = token
        call.signIn(store.account(s.email))
    }
}

private fun setting(name: String, default: String): String = System.getProperty("dpp.stub.$name") ?: default

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: setting("port", "8480").toInt()
    val server = StubServer(
        port = port,
        minVersion = setting("minVersion", "0").toLong(),
        latestCode = setting("latestCode", "1").toLong(),
        latestName = setting("latestName", "0.1.0"),
    ).start()
    println("dpp stand-in server on http://127.0.0.1:$port/ (min client version ${server.minVersion})")
    Thread.currentThread().join()
}
