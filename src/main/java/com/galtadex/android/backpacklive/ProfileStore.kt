/*
 * Keeps the display name and avatar in local preferences and mirrors them, with merge writes, into
 * a Firestore users document keyed by profileUserId. An avatar is decoded, cropped and compressed
 * to JPEG on one background thread. The upload to Firebase Storage then starts on the main thread,
 * and the resulting download URL is saved. A request counter shared by all instances lets a later
 * upload, or removeAvatar, make an earlier upload report null.
 */
package com.galtadex.android.backpacklive

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageMetadata
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ProfileStore(
    context: Context,
    private val preferences: SharedPreferences,
) {
    private val applicationContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    fun saveDisplayName(name: String) {
        preferences.edit().putString("displayName", name).apply()
        updateRemoteProfile(mapOf("displayName" to name))
    }

    fun uploadAvatar(uri: Uri, callback: (String?) -> Unit) {
        // Each call takes a new request number, and both later checks compare it with the counter,
        // so only the newest request stores a URL.
        val requestId = avatarRequest.incrementAndGet()
        imageExecutor.execute {
            var target: FutureTarget<Bitmap>? = null
            val jpeg = try {
                // Loads without disk or memory caching and center-crops to 640×640; get() blocks
                // this executor thread until the bitmap is ready.
                target = Glide.with(applicationContext)
                    .asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .submit(640, 640)
                ByteArrayOutputStream().use { output ->
                    val compressed = target.get()
                        .compress(Bitmap.CompressFormat.JPEG, 90, output)
                    if (compressed) output.toByteArray() else null
                }
            } catch (_: Exception) {
                // Any load or compression failure becomes null, which the next step reports as
                // callback(null).
                null
            } finally {
                // Clears the Glide request whether the load succeeded or failed.
                target?.let { Glide.with(applicationContext).clear(it) }
            }
            // Hands the bytes to the main thread, so the upload starts there and the callback runs
            // there.
            mainHandler.post { uploadAvatarBytes(jpeg, requestId, callback) }
        }
    }

    private fun uploadAvatarBytes(
        jpeg: ByteArray?,
        requestId: Int,
        callback: (String?) -> Unit,
    ) {
        // A newer upload or removal supersedes this request.
        if (jpeg == null || requestId != avatarRequest.get()) {
            callback(null)
            return
        }
        try {
            val userId = profileUserId()
            // Each upload goes to a new random file name under the user id, so it never writes
            // over an earlier image path.
            val reference = FirebaseStorage.getInstance()
                .reference.child("$userId/${UUID.randomUUID()}.jpg")
            val metadata = StorageMetadata.Builder().setContentType("image/jpeg").build()
            // A failed put becomes a failed task; a successful one goes on to fetch the download
            // URL.
            reference.putBytes(jpeg, metadata)
                .continueWithTask { task ->
                    if (!task.isSuccessful) {
                        throw task.exception ?: IllegalStateException("Avatar upload failed")
                    }
                    reference.downloadUrl
                }
                .addOnCompleteListener { task ->
                    val imageUrl = if (task.isSuccessful && requestId == avatarRequest.get()) {
                        task.result?.toString()
                    } else {
                        null
                    }
                    if (!imageUrl.isNullOrEmpty()) {
                        preferences.edit().putString("imageUrl", imageUrl).apply()
                        // Passes the userId captured before the upload, so the Firestore write
                        // targets the same id used in the storage path.
                        updateRemoteProfile(
                            mapOf("backgroundImageUrl" to imageUrl),
                            userId,
                        )
                    }
                    callback(imageUrl)
                }
        } catch (_: Exception) {
            callback(null)
        }
    }

    fun removeAvatar() {
        // Bumping the counter makes an upload still in flight report null instead of writing the
        // removed URL back.
        avatarRequest.incrementAndGet()
        preferences.edit().remove("imageUrl").apply()
        updateRemoteProfile(mapOf("backgroundImageUrl" to FieldValue.delete()))
    }

    /**
     * Prefers the signed-in Firebase uid. Without one, it reuses or creates a random id kept in
     * preferences, under a lock so that concurrent first calls share one id.
     */
    fun profileUserId(): String =
        FirebaseAuth.getInstance().currentUser?.uid?.takeIf { it.isNotEmpty() }
            ?: synchronized(userIdLock) {
                preferences.getString("profileUserId", null)
                    ?.takeIf { it.isNotEmpty() }
                    ?: UUID.randomUUID().toString().also {
                        preferences.edit().putString("profileUserId", it).apply()
                    }
            }

    /**
     * Merge writes change only the given fields, and exceptions from the write are swallowed.
     * userId falls back to profileUserId().
     */
    private fun updateRemoteProfile(fields: Map<String, Any?>, userId: String? = null) {
        try {
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(userId ?: profileUserId())
                .set(fields, SetOptions.merge())
                .addOnFailureListener { }
        } catch (_: Exception) {
        }
    }

    /**
     * These values are shared by every ProfileStore instance, including the single avatar thread.
     */
    private companion object {
        val avatarRequest = AtomicInteger()
        val userIdLock = Any()
        val imageExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "backpack-avatar").apply { isDaemon = true }
        }
    }
}
