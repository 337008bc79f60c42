/*
 * Runs a room client: the user enters a room code and name, Interview loads the room and reports
 * every change to roomUpdated, and the first update enters the room and asks for a token that
 * opens a video Session. Once connected, the own Publisher goes into publisherFrame and each
 * accepted remote stream gets a Subscriber in the first free frame. relayout pairs those frames
 * with tiles from the host layout or ParticipantLayout. The session, subscribers, slots, roster
 * and inRoom are shared by all of these paths and reset together in leaveRoom. Session callbacks
 * are ignored unless they come from the current session, so late events from a torn-down session
 * change nothing.
 */
package com.galtadex.android.backpacklive

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber

class MainActivity : Activity(), Session.SessionListener {
    private lateinit var preferences: SharedPreferences
    private lateinit var profileStore: ProfileStore
    private lateinit var audioDevice: AdvancedAudioDevice
    private val interview = Interview()
    private val microphonePolicy = MicrophonePolicy()
    private val headphoneAlert = HeadphoneAlertPolicy()
    private val roster = ParticipantRoster()
    /**
     * Main-looper handler that runs the pad re-check and the settings sheet's mic level polling.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set on each join and used as the publisher's name and for cloud recording.
     */
    private var displayName = ""
    /**
     * True from enterRoom until leaveRoom; it gates the token callback, the pad and whether
     * roomUpdated must enter the room first.
     */
    private var inRoom = false
    private var session: Session? = null
    private var publisher: Publisher? = null
    // Subscribers and their slots by connection id, in arrival order.
    private val subscribers = linkedMapOf<String, Subscriber>()
    /**
     * Frame used by each subscriber; a subscriber frame counts as free while it is not among these
     * values.
     */
    private val slots = mutableMapOf<String, FrameLayout>()
    /**
     * Both dialogs are kept so the headphone alert is never shown over either one.
     */
    private var headphoneDialog: Dialog? = null
    private var settingsSheet: Dialog? = null
    /**
     * True between onResume and onPause, and passed to the headphone policy with the window focus.
     */
    private var resumed = false

    /**
     * Compared by equality in showPad, so an equal pad from a later room update keeps playing
     * instead of restarting.
     */
    private var shownPad: RoomPad? = null
    private var padView: View? = null
    private var padPlayer: MediaPlayer? = null
    /**
     * Natural size of the pad image or video; stays 0 until it is known, and placePad then uses
     * the stage size instead.
     */
    private var padWidth = 0f
    private var padHeight = 0f
    /**
     * Posted every 60 seconds while a pad is shown, so an expiry is noticed without a room update.
     */
    private val padCheck = Runnable { showPad() }

    /**
     * These lazy lookups are valid only after setContentView in onCreate; the !! throws if the
     * layout lacks the id.
     */
    private val container by lazy { findViewById<FrameLayout>(R.id.main_container)!! }
    private val codeField by lazy { findViewById<EditText>(R.id.editTextCode)!! }
    private val nameField by lazy { findViewById<EditText>(R.id.editTextDisplayName)!! }
    private val joinButton by lazy { findViewById<Button>(R.id.buttonJoin)!! }
    private val exitButton by lazy { findViewById<Button>(R.id.buttonExit)!! }
    private val muteToggle by lazy { findViewById<Button>(R.id.localMuteToggle)!! }
    private val loader by lazy { findViewById<ProgressBar>(R.id.progress_loader)!! }
    private val titleView by lazy { findViewById<TextView>(R.id.textViewTitle)!! }
    private val statusView by lazy { findViewById<TextView>(R.id.labelStatus)!! }
    private val backgroundView by lazy { findViewById<ImageView>(R.id.imageViewBackground)!! }
    private val publisherFrame by lazy { findViewById<FrameLayout>(R.id.publisher_view_id)!! }
    /**
     * The order of ids in the array resource decides which frame the next subscriber takes,
     * because the first free frame is used.
     */
    private val subscriberFrames by lazy {
        val ids = resources.obtainTypedArray(R.array.subscriber_view_ids)
        val frames = List(ids.length()) { findViewById<FrameLayout>(ids.getResourceId(it, 0))!! }
        // The TypedArray is recycled once every id has been read into the list.
        ids.recycle()
        frames
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        preferences = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
        profileStore = ProfileStore(this, preferences)
        // The session drives this device once it is registered.
        audioDevice = AdvancedAudioDevice(this).also { it.ui = this }
        // Registered in onCreate, before enterRoom can build any Session.
        AudioDeviceManager.setAudioDevice(audioDevice)
        nameField.setText(preferences.getString("displayName", ""))
        joinButton.setOnClickListener { join() }
        exitButton.setOnClickListener { leaveRoom() }
        muteToggle.setOnClickListener { toggleMic() }
        findViewById<View>(R.id.buttonSettings)!!.setOnClickListener { openSettings() }
        // relayout sets new layout params on children, which starts another layout pass; reacting
        // only to a size change keeps this from repeating.
        container.addOnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            if (r - l != or - ol || b - t != ob - ot) relayout()
        }
        // Applies the policy's initial mute state to the audio device and the button.
        showMic()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        session?.onResume()
        // Resuming can meet a condition that shouldPresent needs, so the alert is re-checked here.
        presentHeadphoneAlert()
    }

    override fun onPause() {
        resumed = false
        session?.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        presentHeadphoneAlert()
    }

    override fun onDestroy() {
        // A session can exist even when inRoom is false, so either one leads to a full teardown.
        if (inRoom || session != null) leaveRoom()
        super.onDestroy()
    }

    private fun join() {
        val code = codeField.text.toString().trim()
        // An empty code stops the join and shows an error with the keyboard open.
        if (code.isEmpty()) {
            codeField.error = getString(R.string.room_code)
            KeyboardUtils.showKeyboard(codeField)
            return
        }
        KeyboardUtils.hideKeyboard(codeField)
        displayName = nameField.text.toString().trim()
        profileStore.saveDisplayName(displayName)
        loader.visibility = View.VISIBLE
        joinButton.isEnabled = false
        val missing = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Permissions are requested with code 1, and the room load continues at once without
        // waiting for the answer.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        interview.loadRoom(code, displayName, ::roomUpdated, ::joinFailed)
    }

    /** Runs for the first load and for every later change of the room document. */
    private fun roomUpdated() {
        // Only the first update enters the room; later ones just refresh the title, status,
        // background, mic, recording, pad and tiles.
        if (!inRoom) enterRoom()
        titleView.text = interview.title
        // A null flag counts as off, since only true passes the comparison.
        val recording = interview.recording == true
        val streaming = interview.streaming == true
        statusView.setText(
            when {
                recording && streaming -> R.string.status_recording_on_air
                recording -> R.string.status_recording
                streaming -> R.string.status_on_air
                else -> R.string.status_off_air
            }
        )
        showBackground(interview.bgimageFilename)
        audioDevice.micOn = interview.micOn == true
        // Called on every update, so the recording state always follows the room document.
        audioDevice.startCloudRecording(recording, displayName, interview)
        showPad()
        relayout()
    }

    private fun joinFailed() {
        // Before the room is entered there is no session or UI to tear down, so only the interview
        // is exited.
        if (inRoom) leaveRoom() else interview.exitRoom()
        loader.visibility = View.GONE
        joinButton.isEnabled = true
        Toast.makeText(this, R.string.join_failed, Toast.LENGTH_LONG).show()
    }

    private fun enterRoom() {
        inRoom = true
        audioDevice.setRoomActive(true)
        setRoomVisible(true)
        val speaker = audioDevice.isSpeaker()
        microphonePolicy.routeChanged(speaker)
        headphoneAlert.roomJoined(speaker)
        showMic()
        presentHeadphoneAlert()
        // The token may arrive late. A session is built only while still in the room and while
        // none exists, so a leave in the meantime or a repeated callback does nothing. A null
        // sessionId is passed on as an empty string.
        interview.getTokenWithCallback({ token ->
            if (inRoom && session == null) {
                session = Session.Builder(this, OpenTokConfig.API_KEY, interview.sessionId ?: "").build().also {
                    it.setSessionListener(this)
                    it.connect(token)
                }
            }
        }, { if (inRoom) joinFailed() })
    }

    private fun leaveRoom() {
        interview.exitRoom()
        audioDevice.startCloudRecording(false, displayName, interview)
        // The own and remote streams are unpublished, unsubscribed and destroyed before the
        // disconnect. Clearing session afterwards makes the identity checks in the listener
        // methods drop any later callbacks from this session.
        session?.let { current ->
            publisher?.let { current.unpublish(it); it.destroy() }
            subscribers.values.forEach { current.unsubscribe(it); it.destroy() }
            current.disconnect()
        }
        session = null
        publisher = null
        subscribers.clear()
        slots.clear()
        (subscriberFrames + publisherFrame).forEach { it.removeAllViews(); it.visibility = View.GONE }
        audioDevice.setRoomActive(false)
        microphonePolicy.reset()
        headphoneAlert.reset()
        roster.clear()
        headphoneDialog?.dismiss()
        clearPad()
        inRoom = false
        setRoomVisible(false)
        showMic()
    }

    private fun setRoomVisible(room: Boolean) {
        val formState = if (room) View.GONE else View.VISIBLE
        val roomState = if (room) View.VISIBLE else View.GONE
        listOf(codeField, nameField, joinButton).forEach { it.visibility = formState }
        listOf(titleView, statusView, muteToggle, exitButton).forEach { it.visibility = roomState }
        loader.visibility = View.GONE
        joinButton.isEnabled = true
        // A null name selects the plain background colour branch of showBackground.
        if (!room) showBackground(null)
    }

    override fun onConnected(session: Session) {
        if (session !== this.session) return
        // Video is turned off only when audioOnly is true; a null value keeps the video track.
        publisher = Publisher.Builder(this).name(displayName).videoTrack(interview.audioOnly != true).build().also {
            // Index 0 puts the video beneath the name plate, which namePlate appends later.
            publisherFrame.addView(it.view, 0)
            namePlate(publisherFrame).text = displayName
            session.publish(it)
        }
        relayout()
    }

    override fun onDisconnected(session: Session) {}

    override fun onError(session: Session, error: OpentokError) {
        if (session === this.session) joinFailed()
    }

    override fun onStreamReceived(session: Session, stream: Stream) {
        if (session !== this.session) return
        val connectionId = stream.connection.connectionId
        // The roster decides, given this device's own connection id, whether the stream is taken
        // at all.
        if (!roster.accepts(session.connection?.connectionId, connectionId, stream.streamId)) return
        // A new stream from the same connection replaces its old one.
        roster.put(connectionId, stream.streamId)?.let { dropSubscriber(connectionId) }
        // When every frame is taken, no subscriber is created; relayout skips such ids because
        // they have no subscriber.
        val frame = subscriberFrames.firstOrNull { it !in slots.values } ?: return
        val subscriber = Subscriber.Builder(this, stream).build()
        session.subscribe(subscriber)
        subscribers[connectionId] = subscriber
        slots[connectionId] = frame
        frame.addView(subscriber.view, 0)
        namePlate(frame).text = stream.name
        relayout()
    }

    override fun onStreamDropped(session: Session, stream: Stream) {
        if (session !== this.session) return
        val connectionId = stream.connection.connectionId
        // The subscriber is torn down only when roster.remove returns true; otherwise nothing
        // changes.
        if (roster.remove(connectionId, stream.streamId)) {
            dropSubscriber(connectionId)
            relayout()
        }
    }

    /**
     * Safe for an id with no subscriber or slot, since both removals then return null.
     */
    private fun dropSubscriber(connectionId: String) {
        subscribers.remove(connectionId)?.let { session?.unsubscribe(it); it.destroy() }
        slots.remove(connectionId)?.let { it.removeAllViews(); it.visibility = View.GONE }
    }

    /**
     * The plate is found by its "name" tag, or else created and appended after the media view so
     * it draws on top.
     */
    private fun namePlate(frame: FrameLayout): TextView =
        frame.findViewWithTag("name") ?: TextView(this).also {
            it.tag = "name"
            it.setTextColor(getColor(R.color.colorWhite))
            it.setBackgroundColor(getColor(R.color.colorPrimaryDark))
            frame.addView(it)
        }

    /** Places the own tile and each subscriber's tile in the pane. */
    private fun relayout() {
        val width = container.width.toFloat()
        val height = container.height.toFloat()
        val own = publisher?.let { session?.connection }
        val frames = mutableListOf<FrameLayout>()
        val people = mutableListOf<HostRoomLayout.Person>()
        if (own != null) {
            frames.add(publisherFrame)
            people.add(HostRoomLayout.Person(own.connectionId, own.data, interview.audioOnly != true))
        }
        roster.connectionIds().forEach { id ->
            val stream = subscribers[id]?.stream ?: return@forEach
            frames.add(slots[id] ?: return@forEach)
            people.add(HostRoomLayout.Person(id, stream.connection.data, stream.hasVideo()))
        }
        val tiles = interview.hostLayout?.scene(width, height, people)?.tiles
            ?: ParticipantLayout.tiles(
                width, height, people.size,
                (titleView.parent as View).bottom.toFloat(),
                height - (exitButton.parent as View).top.toFloat()
            )
        frames.forEachIndexed { index, frame ->
            val tile = tiles.getOrNull(index)
            frame.visibility = if (tile == null) View.GONE else View.VISIBLE
            if (tile != null) {
                place(frame, tile.media, 0f, 0f)
                // The plate is a child of the frame, so its position is made relative to the media
                // origin; media at (100,50) and name at (100,250) give the plate margins (0,200).
                place(namePlate(frame), tile.name, tile.media.x, tile.media.y)
            }
        }
        placePad()
    }

    /**
     * Size and margins are truncated to whole pixels, and the rect's origin is shifted by originX
     * and originY.
     */
    private fun place(view: View, rect: ParticipantLayout.Rect, originX: Float, originY: Float) {
        view.layoutParams = FrameLayout.LayoutParams(rect.width.toInt(), rect.height.toInt()).apply {
            leftMargin = (rect.x - originX).toInt()
            topMargin = (rect.y - originY).toInt()
        }
    }

    private fun toggleMic() {
        microphonePolicy.toggle()
        // The headphone alert is requested only when the toggle leaves the microphone on the
        // speaker route.
        if (microphonePolicy.speakerRoute) headphoneAlert.request()
        showMic()
        presentHeadphoneAlert()
    }

    private fun showMic() {
        audioDevice.muteMic = microphonePolicy.muted
        val muted = microphonePolicy.muted
        muteToggle.setText(if (muted) R.string.mic_muted else R.string.mic_on)
        muteToggle.contentDescription = getString(if (muted) R.string.unmute_mic else R.string.mute_mic)
        muteToggle.setCompoundDrawablesWithIntrinsicBounds(
            if (muted) R.drawable.ic_baseline_mic_off_24 else R.drawable.ic_baseline_mic_24, 0, 0, 0
        )
    }

    /** Called by AdvancedAudioDevice on the main looper when the output route or microphone changes. */
    fun routeChange() {
        val speaker = audioDevice.isSpeaker()
        microphonePolicy.routeChanged(speaker)
        headphoneAlert.routeChanged(speaker)
        showMic()
        presentHeadphoneAlert()
        settingsSheet?.let { showSettingsState(it) }
    }

    private fun presentHeadphoneAlert() {
        val blocked = headphoneDialog?.isShowing == true || settingsSheet?.isShowing == true
        // The policy gets resume, focus and dialog state and decides whether to show the alert.
        if (!headphoneAlert.shouldPresent(resumed, hasWindowFocus(), blocked)) return
        headphoneDialog = Dialog(this).apply {
            setContentView(R.layout.dialog_headphones)
            findViewById<View>(R.id.headphoneAlertOk)!!.setOnClickListener {
                dismiss()
                // presented() is reported only from the OK button, not when the dialog is closed
                // another way.
                headphoneAlert.presented()
            }
            show()
        }
    }

    private fun openSettings() {
        val sheet = Dialog(this)
        sheet.setContentView(R.layout.bottom_sheet)
        sheet.window?.setGravity(Gravity.BOTTOM)
        sheet.findViewById<EditText>(R.id.settingsDisplayName)!!.setText(preferences.getString("displayName", ""))
        val avatar = sheet.findViewById<ImageView>(R.id.settingsAvatar)!!
        preferences.getString("imageUrl", null)?.let { url -> loadImage(url) { avatar.setImageBitmap(it) } }
        sheet.findViewById<View>(R.id.settingsDone)!!.setOnClickListener {
            val name = sheet.findViewById<EditText>(R.id.settingsDisplayName)!!.text.toString().trim()
            profileStore.saveDisplayName(name)
            nameField.setText(name)
            sheet.dismiss()
        }
        sheet.findViewById<View>(R.id.settingsAddAvatar)!!.setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_AVATAR)
        }
        sheet.findViewById<View>(R.id.settingsAvatarButton)!!.setOnClickListener {
            profileStore.removeAvatar()
            avatar.setImageResource(R.drawable.ic_avatar_placeholder)
        }
        sheet.findViewById<View>(R.id.settingsSelectMic)!!.setOnClickListener { chooseMicrophone(it) }
        sheet.findViewById<View>(R.id.settingsMonitor)!!.setOnClickListener {
            audioDevice.setMonitor(!audioDevice.monitor)
            showSettingsState(sheet)
        }
        // Only this same sheet clears the field, so closing an older sheet cannot forget a newer
        // one.
        sheet.setOnDismissListener { if (settingsSheet === sheet) settingsSheet = null }
        settingsSheet = sheet
        showSettingsState(sheet)
        sheet.show()
        // Polls the monitor level every 100 ms, scaled to percent (0.42 shows as 42), and stops
        // once this sheet is no longer the current settings sheet.
        handler.post(object : Runnable {
            override fun run() {
                if (settingsSheet !== sheet) return
                sheet.findViewById<ProgressBar>(R.id.settingsMicLevel)!!.progress = (audioDevice.monitorLevel * 100).toInt()
                handler.postDelayed(this, 100)
            }
        })
    }

    private fun showSettingsState(sheet: Dialog) {
        sheet.findViewById<TextView>(R.id.settingsCurrentMic)!!.text = audioDevice.getActiveMicrophoneLabel()
        sheet.findViewById<Button>(R.id.settingsMonitor)!!
            .setText(if (audioDevice.monitor) R.string.monitor_mic_on else R.string.monitor_mic_off)
    }

    private fun chooseMicrophone(anchor: View) {
        val menu = PopupMenu(this, anchor)
        // Item 0 stands for the automatic choice, and selectMicrophone receives 0 for it; the
        // other items carry the device's microphone ids.
        menu.menu.add(0, 0, 0, R.string.automatic_mic)
        audioDevice.getAvailableMicrophones().forEach { menu.menu.add(0, it.id, 0, it.label) }
        menu.setOnMenuItemClickListener { item ->
            if (!audioDevice.selectMicrophone(item.itemId)) {
                Toast.makeText(this, R.string.mic_selection_failed, Toast.LENGTH_LONG).show()
            }
            settingsSheet?.let { showSettingsState(it) }
            true
        }
        menu.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        val sheet = settingsSheet
        // The result is used only for an avatar pick with a URI while a settings sheet is still
        // open; otherwise it is dropped.
        if (requestCode != PICK_AVATAR || resultCode != RESULT_OK || uri == null || sheet == null) return
        val addButton = sheet.findViewById<Button>(R.id.settingsAddAvatar)!!
        addButton.setText(R.string.uploading_avatar)
        addButton.isEnabled = false
        // The button stays disabled until the upload reports back, and a null URL means the upload
        // failed.
        profileStore.uploadAvatar(uri) { url ->
            addButton.setText(R.string.add_avatar)
            addButton.isEnabled = true
            if (url == null) {
                Toast.makeText(this, R.string.avatar_upload_failed, Toast.LENGTH_LONG).show()
            } else {
                loadImage(url) { sheet.findViewById<ImageView>(R.id.settingsAvatar)!!.setImageBitmap(it) }
            }
        }
    }

    /** Loads an image through Glide into a plain target (Glide's jar has no R for view targets). */
    private fun loadImage(url: String, loaded: (Bitmap) -> Unit) {
        // Requests go through the application context, so they are tied to the application's
        // lifetime rather than this activity's.
        Glide.with(applicationContext).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = loaded(resource)
            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    private fun showBackground(name: String?) {
        // Local names are matched without their extension, so "bricks.jpg" looks up the "bricks"
        // drawable; unknown names fall back to the background colour.
        val drawable = name?.let { BACKGROUNDS[it.substringBeforeLast('.')] }
        when {
            name != null && (name.startsWith("https://") || name.startsWith("http://")) ->
                loadImage(name) { if (interview.bgimageFilename == name) backgroundView.setImageBitmap(it) }
            drawable != null -> backgroundView.setImageResource(drawable)
            else -> backgroundView.setImageDrawable(ColorDrawable(getColor(R.color.backpacklive_background)))
        }
    }

    /** Shows the room's pad while it is set and not expired; checked on updates and each minute while shown. */
    private fun showPad() {
        handler.removeCallbacks(padCheck)
        // No pad counts as shown outside the room or once the pad reports itself expired at the
        // current time.
        val pad = interview.padBackground?.takeIf { inRoom && !it.expired(System.currentTimeMillis()) }
        if (pad != shownPad) {
            clearPad()
            if (pad != null) startPad(pad)
        }
        // The check is rescheduled only while a pad is shown; clearPad also removes it.
        if (shownPad != null) handler.postDelayed(padCheck, 60_000)
    }

    private fun startPad(pad: RoomPad) {
        shownPad = pad
        val view: View
        if (pad.photo) {
            view = ImageView(this)
            loadImage(pad.url) {
                // A bitmap arriving after the pad was replaced or cleared is dropped.
                if (shownPad !== pad) return@loadImage
                view.setImageBitmap(it)
                padWidth = it.width.toFloat()
                padHeight = it.height.toFloat()
                placePad()
            }
        } else {
            view = SurfaceView(this)
            val player = MediaPlayer()
            padPlayer = player
            view.holder.addCallback(object : SurfaceHolder.Callback {
                // The player draws only once the surface exists, so its display is set in
                // surfaceCreated.
                override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)
                override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                override fun surfaceDestroyed(holder: SurfaceHolder) {}
            })
            player.setDataSource(this, Uri.parse(pad.url))
            player.setOnPreparedListener {
                it.isLooping = true
                // Playback loops and starts at the position the pad computes from the current time
                // and the video's duration.
                it.seekTo(pad.position(System.currentTimeMillis(), it.duration))
                it.start()
                padWidth = it.videoWidth.toFloat()
                padHeight = it.videoHeight.toFloat()
                placePad()
            }
            player.prepareAsync()
        }
        padView = view
        // Behind the participants, in front of the background image.
        container.addView(view, container.indexOfChild(backgroundView) + 1, ViewGroup.LayoutParams(0, 0))
        placePad()
    }

    private fun clearPad() {
        handler.removeCallbacks(padCheck)
        // Releasing the player stops video playback; the natural size is reset so the next pad
        // starts from the stage size.
        padPlayer?.release()
        padPlayer = null
        padView?.let { container.removeView(it) }
        padView = null
        shownPad = null
        padWidth = 0f
        padHeight = 0f
    }

    private fun placePad() {
        val view = padView ?: return
        val width = container.width.toFloat()
        val height = container.height.toFloat()
        val layout = interview.hostLayout
        // The stage is the host layout's scene with no people, or the whole container when there
        // is no host layout.
        val stage = layout?.scene(width, height, emptyList())?.stage ?: ParticipantLayout.Rect(0f, 0f, width, height)
        val media = RoomPad.mediaRect(
            stage.width, stage.height,
            padWidth.takeIf { it > 0f } ?: stage.width, padHeight.takeIf { it > 0f } ?: stage.height,
            layout?.pad
        )
        // mediaRect is relative to the stage, so the stage origin is added; a stage at (0,100) and
        // media at y 50 put the view at y 150.
        place(view, media.copy(x = media.x + stage.x, y = media.y + stage.y), 0f, 0f)
    }

    private companion object {
        /**
         * Request code matched in onActivityResult for the avatar picker.
         */
        const val PICK_AVATAR = 7
        /**
         * Keys are background file names without their extension, as showBackground strips it
         * before the lookup.
         */
        val BACKGROUNDS = mapOf(
            "blue_canvas" to R.drawable.blue_canvas, "bricks" to R.drawable.bricks,
            "california_sunset" to R.drawable.california_sunset, "clouds" to R.drawable.clouds,
            "dive_bar" to R.drawable.dive_bar, "foam" to R.drawable.foam, "mars" to R.drawable.mars,
            "nyc" to R.drawable.nyc, "red_canvas" to R.drawable.red_canvas, "roundheads" to R.drawable.roundheads,
            "supernova" to R.drawable.supernova, "vaporwave" to R.drawable.vaporwave, "wood" to R.drawable.wood,
        )
    }
}
