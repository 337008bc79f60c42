/*
 * Robolectric tests of MainActivity's settings sheet, the dialog opened by the settings button,
 * run against in-memory Firebase classes. They check that a new display name reaches the
 * preferences, the users profile document and the join form, and that an avatar is picked,
 * uploaded, shown and removed. They also check that a microphone is chosen from a popup menu and a
 * vanished one refused, and that the headphone monitor toggles with a level meter. A last test
 * drives ProfileStore directly for its id and upload-cancel rules. Every UI test assigns app
 * before touching activity, device or the sheet. All tests share the preferences file the app
 * itself uses, where profileUserId locates the profile document.
 */
package com.galtadex.android.backpacklive

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.opentok.android.AudioDeviceManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Read through app on every access, so it is only valid after a test has assigned app.
     */
    private val activity get() = app.get()
    /**
     * Throws ClassCastException if the registered audio device is not an AdvancedAudioDevice.
     */
    private val device get() = AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice
    /**
     * The same private file the app uses, so a test can preset values before start and read back
     * what the app saved.
     */
    private val preferences get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    @After
    fun leave() {
        // profileStoreRules never starts the app, so teardown runs only when app was set; the
        // calls follow the Android lifecycle order.
        if (::app.isInitialized) app.pause().stop().destroy()
        idle()
    }

    private fun openSheet(): Dialog {
        activity.findViewById<Button>(R.id.buttonSettings)!!.performClick()
        // Takes the most recently created dialog, so it relies on the click showing the sheet
        // before this returns.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Reads users/<profileUserId>; taking result at once needs the get task to be complete
     * already, and !! throws if no id was saved yet.
     */
    private fun profile() = FirebaseFirestore.getInstance().collection("users")
        .document(preferences.getString("profileUserId", null)!!).get().result

    private fun picture(): Uri {
        val png = ByteArrayOutputStream()
        // An 800 by 600 PNG; the test below expects a JPEG upload and a 640 by 640 avatar made
        // from it.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://photos/picture.png")
        // Each open gets a fresh stream over the same bytes, so the picture can be read more than
        // once.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png.toByteArray()) }
        return uri
    }

    @Test
    fun nameIsSavedToPreferenceProfileAndJoinForm() {
        // commit writes at once, so the activity finds Ada when it starts.
        preferences.edit().putString("displayName", "Ada").commit()
        app = startApp()
        val sheet = openSheet()
        val name = sheet.findViewById<EditText>(R.id.settingsDisplayName)!!
        assertEquals("Ada", name.text.toString())
        name.setText("Zoe")
        sheet.findViewById<Button>(R.id.settingsDone)!!.performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertEquals("Zoe", preferences.getString("displayName", null))
        assertEquals("Zoe", profile().getString("displayName"))
        assertEquals("Zoe", activity.findViewById<EditText>(R.id.editTextDisplayName)!!.text.toString())
    }

    @Test
    fun avatarIsUploadedThenRemoved() {
        app = startApp()
        val sheet = openSheet()
        sheet.findViewById<Button>(R.id.settingsAddAvatar)!!.performClick()
        // Takes the recorded pick request so its intent can be answered below with the chosen
        // picture.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture()))
        // While the upload runs the button shows the uploading text; it goes back to add_avatar
        // when done.
        assertEquals(activity.getString(R.string.uploading_avatar), sheet.findViewById<Button>(R.id.settingsAddAvatar)!!.text)

        until("the upload") { preferences.getString("imageUrl", null) != null }
        val url = preferences.getString("imageUrl", null)!!
        assertEquals(url, profile().getString("backgroundImageUrl"))
        val stored = FirebaseStorage.getInstance().reference
            .child(preferences.getString("profileUserId", null)!!).child(Uri.parse(url).lastPathSegment!!)
        assertEquals("image/jpeg", stored.metadata.result.contentType)
        assertEquals(activity.getString(R.string.add_avatar), sheet.findViewById<Button>(R.id.settingsAddAvatar)!!.text)
        val avatar = sheet.findViewById<ImageView>(R.id.settingsAvatar)!!
        // Waits until the shown bitmap is the 640-pixel one rather than expecting it at once.
        until("the uploaded avatar") { (avatar.drawable as? BitmapDrawable)?.bitmap?.width == 640 }
        assertEquals(640, (avatar.drawable as BitmapDrawable).bitmap.height)

        sheet.findViewById<Button>(R.id.settingsAvatarButton)!!.performClick()
        idle()
        assertNull(preferences.getString("imageUrl", null))
        assertFalse(profile().data!!.containsKey("backgroundImageUrl"))
        // createdFromResId shows the placeholder resource is back in the image.
        assertEquals(R.drawable.ic_avatar_placeholder, shadowOf(avatar.drawable).createdFromResId)
    }

    @Test
    fun microphoneIsChosenAndAMissingOneRefused() {
        // Robolectric's builder gives every device id 0 and no role: set them as a phone would.
        fun mic(type: Int, id: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // These private field names must match the Android version Robolectric loads, or
            // ReflectionHelpers fails.
            val port = ReflectionHelpers.getField<Any>(it, "mPort")
            ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        }
        val headset = mic(AudioDeviceInfo.TYPE_WIRED_HEADSET, 11)
        val usb = mic(AudioDeviceInfo.TYPE_USB_HEADSET, 12)
        app = startApp()
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        // Set before the menu is opened, so the menu lists both microphones.
        audio.setInputDevices(listOf(headset, usb))
        val sheet = openSheet()
        sheet.findViewById<Button>(R.id.settingsSelectMic)!!.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // Item ids are device ids, after id 0 for automatic: 0, 11, 12.
        assertEquals(listOf(0, 11, 12), List(menu.size()) { menu.getItem(it).itemId })
        assertEquals(activity.getString(R.string.automatic_mic), menu.getItem(0).title)
        menu.performIdentifierAction(12, 0)
        assertEquals(12, device.selectedMicrophoneId)

        // The USB headset is unplugged, but the open menu still holds id 12, so choosing it again
        // must fail with a toast.
        audio.setInputDevices(listOf(headset))
        menu.performIdentifierAction(12, 0)
        assertEquals(activity.getString(R.string.mic_selection_failed), ShadowToast.getTextOfLatestToast())
        // Id 0 returns to automatic choice.
        menu.performIdentifierAction(0, 0)
        assertEquals(0, device.selectedMicrophoneId)
        assertEquals(device.activeMicrophoneLabel, sheet.findViewById<TextView>(R.id.settingsCurrentMic)!!.text)
    }

    @Test
    fun headphoneMonitorTurnsOnShowsItsLevelAndTurnsOff() {
        steadyMicrophone()
        setRoom("monitor", mapOf("sessionId" to "s-monitor"))
        app = startApp()
        activity.headphones(true)
        activity.joinRoom("monitor", "Ada")
        val sheet = openSheet()
        val monitor = sheet.findViewById<Button>(R.id.settingsMonitor)!!
        assertEquals(activity.getString(R.string.monitor_mic_off), monitor.text)
        monitor.performClick()
        assertTrue(device.monitor)
        assertEquals(activity.getString(R.string.monitor_mic_on), monitor.text)
        // Polled because the level rises only once readings arrive while the monitor is on.
        until("the monitor level") { sheet.findViewById<ProgressBar>(R.id.settingsMicLevel)!!.progress > 0 }
        monitor.performClick()
        assertFalse(device.monitor)
        assertEquals(activity.getString(R.string.monitor_mic_off), monitor.text)
    }

    @Test
    fun profileStoreRules() {
        // No app is started here, so leave() skips the lifecycle teardown.
        val store = ProfileStore(RuntimeEnvironment.getApplication(), preferences)
        // The id is made once, kept in the preferences and reused by a new store.
        val id = store.profileUserId()
        assertEquals(id, ProfileStore(RuntimeEnvironment.getApplication(), preferences).profileUserId())
        assertEquals(id, preferences.getString("profileUserId", null))

        // A removal while an upload runs makes that upload report null and save nothing.
        var result: String? = "pending"
        store.uploadAvatar(picture()) { result = it }
        // Called right after starting the upload, before its callback has run.
        store.removeAvatar()
        until("the stale upload") { result != "pending" }
        assertNull(result)
        assertNull(preferences.getString("imageUrl", null))
    }
}
