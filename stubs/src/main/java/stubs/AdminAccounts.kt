// Part of the admin API replacement (see AdminApiServer): users with passwords, bearer tokens,
// password reset tokens and registered devices, kept in the server's data.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.util.UUID

internal class AdminAccounts(private val server: AdminApiServer) {

    private val users: JsonArray get() = server.data.getAsJsonArray("users")
    private val tokens = mutableMapOf<String, Int>()

    private fun userByEmail(email: String?) = users.map { it.asJsonObject }.firstOrNull { it["email"].asString.equals(email, true) }

    private fun userOf(ex: HttpExchange): JsonObject? {
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer ", "") ?: return null
        val id = tokens[token] ?: return null
        return users.map { it.asJsonObject }.first { it["id"].asInt == id }
    }

    private fun issueToken(user: JsonObject): AdminApiServer.Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asInt
        return AdminApiServer.Reply(200, JsonObject().apply {
            addProperty("status", 200)
            addProperty("access_token", token)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", 3600)
        })
    }

    fun login(form: Map<String, String>): AdminApiServer.Reply {
        val user = userByEmail(form["username"])
        return if (user != null && user["password"].asString == form["password"]) issueToken(user)
        else server.error(401, "Credenciales incorrectas")
    }

    fun register(form: Map<String, String>): AdminApiServer.Reply {
        val email = form["email"].orEmpty()
        if (form["name"].isNullOrBlank() || '@' !in email || form["password"].orEmpty().length < 6) {
            return server.error(422, "Datos de registro no válidos")
        }
        if (userByEmail(email) != null) return server.error(422, "El correo ya está registrado")
        val user = JsonObject().apply {
            addProperty("id", (users.maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1)
            addProperty("name", form["name"])
            addProperty("email", email)
            addProperty("password", form["password"])
            addProperty("active", 1)
            addProperty("premuim", 0)
            addProperty("verified", 0)
            add("devices", JsonArray())
        }
        users.add(user)
        return issueToken(user)
    }

    fun logout(ex: HttpExchange): AdminApiServer.Reply {
        val token = ex.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer ", "")
        return if (tokens.remove(token) != null) ok("Sesión cerrada") else server.error(401, "Unauthenticated.")
    }

    fun profile(ex: HttpExchange, wrapped: Boolean): AdminApiServer.Reply {
        val user = userOf(ex) ?: return server.error(401, "Unauthenticated.")
        val view = user.deepCopy().apply { remove("password"); remove("reset_token") }
        return AdminApiServer.Reply(200, if (wrapped) JsonObject().apply { add("data", view) } else view)
    }

    fun forgotPassword(form: Map<String, String>): AdminApiServer.Reply {
        val user = userByEmail(form["email"]) ?: return server.error(422, "No existe una cuenta con ese correo")
        // The token that the mail would carry is kept on the user as reset_token.
        user.addProperty("reset_token", UUID.randomUUID().toString().take(8))
        return ok("Te hemos enviado el enlace para restablecer tu contraseña")
    }

    fun resetPassword(form: Map<String, String>): AdminApiServer.Reply {
        val user = userByEmail(form["email"])
        if (user == null || user["reset_token"]?.asString != form["token"]) return server.error(422, "Token no válido")
        if (form["password"] != form["password_confirmation"]) return server.error(422, "Las contraseñas no coinciden")
        user.addProperty("password", form["password"])
        user.remove("reset_token")
        return ok("Contraseña actualizada correctamente")
    }

    fun devices(ex: HttpExchange): AdminApiServer.Reply {
        val user = userOf(ex) ?: return server.error(401, "Unauthenticated.")
        return AdminApiServer.Reply(200, JsonObject().apply {
            addProperty("status", 200)
            add("data", user.getAsJsonArray("devices"))
        })
    }

    fun createDevice(ex: HttpExchange, body: String): AdminApiServer.Reply {
        val user = userOf(ex) ?: return server.error(401, "Unauthenticated.")
        val devices = user.getAsJsonArray("devices")
        val max = server.activeSettings()["max_devices"]?.asInt ?: 3
        if (devices.size() >= max) {
            return AdminApiServer.Reply(200, JsonObject().apply {
                addProperty("status", 403)
                addProperty("message", "Has alcanzado el límite de $max dispositivos")
            })
        }
        val request = JsonParser.parseString(body).asJsonObject
        val now = java.time.Instant.now().toString()
        val device = JsonObject().apply {
            addProperty("id", (devices.maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1)
            addProperty("user_id", user["id"].asInt)
            addProperty("device_id", UUID.randomUUID().toString())
            addProperty("device_name", request["device_name"].asString)
            addProperty("device_model", request["device_model"].asString)
            addProperty("device_type", request["device_type"].asString)
            addProperty("created_at", now)
            addProperty("updated_at", now)
        }
        devices.add(device)
        return AdminApiServer.Reply(200, JsonObject().apply {
            addProperty("status", 200)
            addProperty("message", "Dispositivo registrado")
            add("data", device)
        })
    }

    fun deleteDevice(ex: HttpExchange, id: Int): AdminApiServer.Reply {
        val user = userOf(ex) ?: return server.error(401, "Unauthenticated.")
        val devices = user.getAsJsonArray("devices")
        val device = devices.firstOrNull { it.asJsonObject["id"].asInt == id } ?: return server.error(404, "Dispositivo no encontrado")
        devices.remove(device)
        return ok("Dispositivo eliminado")
    }

    /** A user's rating (0 to 10) of a title, kept on the user under the title's media id; a new one replaces it. */
    fun rate(ex: HttpExchange, form: Map<String, String>): AdminApiServer.Reply {
        val user = userOf(ex) ?: return server.error(401, "Unauthenticated.")
        val mediaId = form["media_id"].orEmpty()
        val rating = form["rating"]?.toDoubleOrNull()
        if (mediaId.isBlank() || rating == null || rating !in 0.0..10.0) return server.error(422, "Calificación no válida")
        val ratings = user.getAsJsonObject("ratings") ?: JsonObject().also { user.add("ratings", it) }
        ratings.add(mediaId, JsonObject().apply {
            addProperty("rating", rating)
            listOf("type", "title", "poster").forEach { addProperty(it, form[it]) }
        })
        return AdminApiServer.Reply(200, JsonObject().apply {
            addProperty("media_id", mediaId)
            addProperty("rating", rating)
        })
    }

    private fun ok(message: String) = AdminApiServer.Reply(200, JsonObject().apply {
        addProperty("status", 200)
        addProperty("message", message)
    })
}
