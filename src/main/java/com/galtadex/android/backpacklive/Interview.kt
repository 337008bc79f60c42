/*
 * Models one interview room whose fields mirror a Firestore document in the interviews collection.
 * loadRoom attaches a snapshot listener to the document named by the room code and copies its
 * fields into these properties on every update, and exitRoom removes that listener.
 * getTokenWithCallback sends the current sessionId and standardServer to the callable function
 * named token, so it uses whatever values the latest snapshot has set.
 */
package com.galtadex.android.backpacklive

import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions

class Interview {
    private var db = FirebaseFirestore.getInstance()
    private var fn = FirebaseFunctions.getInstance()

    var title: String? = null
    var hostDisplayName: String? = null
    var hostImageUrl: String? = null
    var audioOnly: Boolean? = false
    var date: java.util.Date? = null
    var url: String? = null
    var bgimageFilename: String? = null
    var sessionId: String? = ""
    var roomcode: String? = null
    var recording: Boolean? = false
    var streaming: Boolean? = false
    var paused: Boolean? = false
    var parentId: String? = ""
    var lastStartTimeStamp: java.util.Date? = null

    var prevTimeSeconds: Double? = 0.0
    var micOn: Boolean? = false
    var standardServer: Boolean? = false
    var listener: ListenerRegistration? = null
    internal var hostLayout: HostRoomLayout? = null
    internal var padBackground: RoomPad? = null

    fun exitRoom() {
        listener?.remove()
    }

    /**
     * On success the result is read as a string map and its token entry goes to successHandler;
     * any failure reports the fixed text fail.
     */
    fun getTokenWithCallback(successHandler:(String) -> Unit, failureHandler:(String) -> Unit){
        val data = hashMapOf(
                "sessionId" to sessionId,
                "standard" to standardServer
        )

        FirebaseFunctions.getInstance().getHttpsCallable("token").call(data).continueWith {
            val result = it.result?.data as Map<String, String>
            val token = result.getValue("token")
            successHandler(token)
        }.addOnFailureListener  { failureHandler("fail") }


    }

    fun loadRoom(code: String, displayName: String, successHandler:() -> Unit, failureHandler:() -> Unit) {
        val docRef = db.collection("interviews").document(code)

       // The listener fires on every change to the document, so the success handler runs once per
       // update, not once per load. Calling loadRoom again removes the earlier registration first.
       listener?.remove()
       listener = docRef.addSnapshotListener { snapshot, error ->
            if (snapshot != null && !snapshot.exists()) {
                failureHandler()
           }else if (error != null) {
                failureHandler()
            } else {

                roomcode = code
                val data = snapshot?.data ?: emptyMap<String, Any?>()
                // Fields nested under room win over top-level ones, so room.title "A" beats title
                // "B"; a missing or non-map room becomes empty and every lookup falls back.
                val room = data["room"] as? Map<String, Any?> ?: emptyMap<String, Any?>()

                title = (room["title"] as? String)
                    ?: (data["title"] as? String)
                hostDisplayName = (room["hostDisplayName"] as? String)
                    ?: (data["hostDisplayName"] as? String)
                hostImageUrl = (room["hostImageUrl"] as? String)
                    ?: (data["hostImageUrl"] as? String)
                // Falls back to false when neither place holds a Boolean.
                audioOnly = (room["audioOnly"] as? Boolean)
                    ?: (data["audioOnly"] as? Boolean)
                    ?: false

                date = snapshot?.getDate("date")
                url = data["url"] as? String
                // Four keys are tried in order, nested URL first and top-level backgroundImage
                // last; the first string found is used.
                bgimageFilename = (room["backgroundImageUrl"] as? String)
                    ?: room["backgroundImage"] as? String
                    ?: data["backgroundImageUrl"] as? String
                    ?: data["backgroundImage"] as? String
                sessionId = data["sessionId"] as? String
                // One state string drives two flags: "recording" sets only recording, "paused"
                // sets only paused, and any other or missing value clears both.
                val state = data["state"] as? String
                recording = state == "recording"
                streaming = data["streaming"] as? Boolean ?: false
                paused = state == "paused"
                parentId = data["parentId"] as? String
                lastStartTimeStamp = snapshot?.getDate("lastStartTimestamp")

                // Any numeric type, such as Long or Double, is accepted; a missing value leaves
                // null rather than zero.
                prevTimeSeconds = (data["prevTimeSeconds"] as? Number)?.toDouble()
                // Unlike the other flags, the microphone defaults to on when the field is absent.
                micOn =  data["micOn"] as? Boolean ?: true
                standardServer =  data["standard"] as? Boolean ?: false
                hostLayout = HostRoomLayout.decode(data["layout"])
                val padBackgroundData = data["padBackground"] as? Map<String, Any?>
                val padUrl = padBackgroundData?.get("url") as? String
                // startedAt may arrive as a Firestore Timestamp or a Date; either becomes epoch
                // milliseconds.
                val padStartedAt = (padBackgroundData?.get("startedAt") as? Timestamp)?.toDate()?.time
                    ?: (padBackgroundData?.get("startedAt") as? java.util.Date)?.time
                // The pad is kept only with an https URL and a start time; photo is true only when
                // kind is exactly "photo".
                padBackground = if (padUrl?.startsWith("https://") == true && padStartedAt != null) {
                    RoomPad(
                        url = padUrl,
                        photo = padBackgroundData?.get("kind") == "photo",
                        startedAtMillis = padStartedAt
                    )
                } else {
                    null
                }
                Log.d(
                    "Interview",
                    "hydrate code=$code nestedRoom=${room.isNotEmpty()} title=$title host=$hostDisplayName audioOnly=$audioOnly"
                )


                // Runs after every property is updated, so callers see a consistent snapshot.
                successHandler()
            }
       }
        
    }
}
