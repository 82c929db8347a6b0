/*
 * Exercises the static bridge methods of FirebaseStorageApi the way the game calls them, and
 * checks the results through the same getters the game polls. Before each test, the setup signs
 * out, empties the default database, builds a new activity and runs init. It then signs in a uid
 * built from a static counter, which starts the per-user listeners. Tests feed data by writing
 * database nodes and Firestore documents or by answering callables, and they observe outgoing
 * calls through the calls and sent recorders that capture fills. Many getters drain queued rows,
 * so a second read comes back empty.
 */
package com.teldevia.MMO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;

import org.haxe.extension.Extension;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each job as the host runs it: the activity set, init, a signed-in user. The server's part is
 * played through the stand-ins: data written to the in-memory databases, handlers for callables.
 */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStorageApiTest {
    /**
     * Pre-incremented in every setup, so the first uid is "user1", the next "user2", and no two
     * setups in one class load share a uid, Firestore document or uid-suffixed level or party
     * name.
     */
    private static int users = 0;

    /**
     * Root of the default database; setup removes everything under it, while the party database
     * returned by party() is not cleared, which is why party ids carry the uid.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    /**
     * Each setHandler on this instance replaces any earlier handler for the same callable name, so
     * a test can override what capture registered.
     */
    private final FirebaseFunctions functions = FirebaseFunctions.getInstance();
    /**
     * Callable names in the order they were invoked, so a list assertion checks both which server
     * calls an action makes and their sequence.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Keeps only the last payload per callable name; a second call to the same name overwrites the
     * first, as the rtd assertions rely on.
     */
    private final Map<String, Map<String, Object>> sent = new HashMap<>();
    private String uid;

    /**
     * Runs before every test so each one starts from a signed-out API, an empty default database
     * and a new signed-in user.
     */
    @Before
    public void signInFreshUser() {
        // Signing out first detaches listeners and resets state left by the previous test, before
        // any of its nodes are removed or rewritten.
        FirebaseStorageApi.signout();
        // Clears all default-database nodes so values such as stars, names or room entries from
        // earlier tests cannot reach this user's listeners.
        db.removeValue();
        // The activity has to be in place before init, since sign-in screens are started from
        // Extension.mainActivity, as the sign-in test shows.
        Extension.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseStorageApi.init();
        uid = "user" + (++users);
        // Sign-in comes after init, and the startup test shows that user-bound getters then
        // already have values, such as storage 60 and rank 0.
        FirebaseAuth.getInstance().signInWithCustomToken(uid);
    }

    /** Registers handlers that record each call's name and data and answer null. */
    private void capture(String... names) {
        for (String name : names) {
            // The lambda captures the loop variable name, so each handler records its own callable
            // name even when several are registered in one call.
            functions.setHandler(name, data -> {
                calls.add(name);
                // The payload is cast to a map without a check; the assertions compare it with
                // maps built by map(), so key names and boxed value types must match exactly.
                sent.put(name, (Map<String, Object>) data);
                // Answering null lets the call succeed without a result, enough for actions whose
                // outcome the tests do not read.
                return null;
            });
        }
    }

    /**
     * Reads a node by attaching a one-shot listener and returning what the callback stored by the
     * time the call returns. If the callback has not run by then, the node is empty or the read is
     * cancelled, the result is null, which the signout tests use to show nothing was written.
     */
    private static Object read(DatabaseReference ref, Class<?> type) {
        Object[] out = new Object[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Snapshot conversion gives numbers back as Long rather than Integer, which is why
                // assertions compare with values such as 20L.
                out[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return out[0];
    }

    /**
     * Builds a HashMap from alternating keys and values, for example map("s", 9) gives {s=9}. An
     * odd number of arguments throws ArrayIndexOutOfBoundsException, a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Renders a row table as nested brackets, such as [[f1, Bob, online]], so order and content
     * are checked in one string compare; an empty table gives [].
     */
    private static String rows(String[][] rows) {
        return Arrays.deepToString(rows);
    }

    /**
     * Name and static data are set before switching levels, so the room entry and the online
     * record are published with them; the level tests all go through this order.
     */
    private void enterLevel(String name, String level) {
        FirebaseStorageApi.setPlayerName(name);
        // The static values match every level test, so the first of them, 1, is the value the
        // display assertions expect to find under key a.
        FirebaseStorageApi.setPlayerStatic(1, 2, 3, new double[]{4}, new String[]{"hat"}, new String[]{"red"});
        FirebaseStorageApi.switchLevels(level);
    }

    /**
     * The party nodes sit in a second database addressed by its own URL, under _party, and the
     * setup does not clear them.
     */
    private DatabaseReference party(String partyId) {
        return FirebaseDatabase.getInstance("https://party-database.example").getReference().child("_party").child(partyId);
    }

    /**
     * Membership is signalled only by the guild id written under the user's _usgu node; the id is
     * built from the uid, so guild nodes and the _guildStat document never collide between tests.
     */
    private String joinGuild() {
        String guildId = "g-" + uid;
        db.child("_usgu").child(uid).child("g").setValue(guildId);
        return guildId;
    }

    // Jobs

    @Test
    public void startUpAnswersTheBridgeAndStartsTheUserListeners() {
        // Before any companion record exists, storage reads 60 and the rank reads 0, while after
        // signout the signout test expects -1 for the rank.
        assertEquals("Hello World", FirebaseStorageApi.test());
        assertEquals(60, FirebaseStorageApi.getStorage());
        assertEquals(0, FirebaseStorageApi.getAprilFoolsRank());
        // With no guild id under _usgu, the guild listener queues the not-in-guild event right
        // after sign-in.
        assertTrue(rows(FirebaseStorageApi.getGuildEvents()).contains("GUILD_EVENT_NOT_IN_GUILD"));
    }

    @Test
    public void signInOpensTheSignInScreenAndTheSignedInUserCounts() {
        FirebaseStorageApi.signout();
        assertEquals(0, FirebaseStorageApi.getSignInStatus());
        FirebaseStorageApi.activity = null; // as in a new process: initialize takes this test's activity
        // With logo and theme at -1, the intent carries only the providers list; the second signIn
        // shows that other values are passed as the logo and theme extras.
        FirebaseStorageApi.signIn();
        Intent screen = shadowOf(Extension.mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("password", "google.com"), screen.getStringArrayListExtra("providers"));
        assertFalse(screen.hasExtra("logo"));
        FirebaseStorageApi.logoRes = 5;
        FirebaseStorageApi.themeRes = 6;
        FirebaseStorageApi.signIn();
        // These are static fields that outlive the test, so they are put back to -1 straight after
        // the second signIn to keep later sign-in intents free of them.
        FirebaseStorageApi.logoRes = -1;
        FirebaseStorageApi.themeRes = -1;
        screen = shadowOf(Extension.mainActivity).getNextStartedActivityForResult().intent;
        assertEquals(5, screen.getIntExtra("logo", 0));
        assertEquals(6, screen.getIntExtra("theme", 0));
        // The user signs in the way the sign-in screen would, and the status follows the current
        // user without the screen returning a result.
        FirebaseAuth.getInstance().signInWithCustomToken(uid);
        assertEquals(1, FirebaseStorageApi.getSignInStatus());
    }

    @Test
    public void openIdClaimSignsInWithTheTokenThatAsilReturns() {
        FirebaseStorageApi.signout();
        // The asil handler registered here is replaced by the next setHandler, so calls stays
        // empty and only the replacement records the payload.
        capture("asil");
        functions.setHandler("asil", data -> {
            sent.put("asil", (Map<String, Object>) data);
            // Returns a token derived from the claimed id, so the uid check below shows that ssia
            // signed in with exactly what asil returned.
            return "token-" + ((Map<?, ?>) data).get("claimedId");
        });
        FirebaseStorageApi.ssia("https://openid.example/id/42", "n", "h", "s", "sig");
        assertEquals(map("claimedId", "42", "nonce", "n", "assocHandle", "h", "signed", "s", "sig", "sig"),
                sent.get("asil"));
        assertEquals(1, FirebaseStorageApi.getSignInStatus());
        assertEquals("token-42", FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void signOutDetachesTheListenersAndResetsTheState() {
        // Reading 9 first proves the companion listener was attached, so the unchanged getters
        // after signout show detachment rather than a listener that never ran.
        db.child("_comp").child(uid).setValue(map("s", 9));
        assertEquals(9, FirebaseStorageApi.getMyStars());
        String guildId = joinGuild();
        FirebaseStorageApi.signout();
        assertEquals(0, FirebaseStorageApi.getSignInStatus());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Each write after signout hits a node a signed-in user's listeners watch: companion
        // record, rank, direct inbox and guild chat.
        db.child("_comp").child(uid).setValue(map("s", 3));
        db.child("_apr/rank").child(uid).setValue(4);
        db.child("_dm").child(uid).child("_msg").push().setValue(map("type", "CHAT", "t", 5));
        db.child("_guild").child(guildId).child("c").push()
                .setValue(map("type", "GUILD_CHAT", "us", "Ann", "t", System.currentTimeMillis()));
        // Nothing appears under the user's _usgu t key even though guild chat was pushed, so no
        // guild listener reacted after signout.
        assertNull(read(db.child("_usgu").child(uid).child("t"), Map.class));
        // Signed out, stars and rank read -1 and the event queue is empty, even though their nodes
        // were just rewritten.
        assertEquals(-1, FirebaseStorageApi.getMyStars());
        assertEquals(-1, FirebaseStorageApi.getAprilFoolsRank());
        assertEquals(0, FirebaseStorageApi.getEvents().length);
    }

    @Test
    public void signOutDetachesThePlayerNameList() {
        db.child("_uid").child(uid).setValue(Arrays.asList("Wren"));
        // The first call attaches a listener for the first user's name list.
        FirebaseStorageApi.getUserNameList();
        FirebaseStorageApi.signout();
        String next = "next-" + uid;
        FirebaseAuth.getInstance().signInWithCustomToken(next);
        db.child("_uid").child(next).setValue(Arrays.asList("Sable"));
        // This call starts reading under the second uid.
        FirebaseStorageApi.getUserNameList();
        // Writing under the old uid afterwards must not replace the list; only Sable is returned,
        // so the old listener was detached.
        db.child("_uid").child(uid).setValue(Arrays.asList("Corvid"));
        assertArrayEquals(new String[]{"Sable"}, FirebaseStorageApi.getUserNameList());
    }

    @Test
    public void playerNamesAreListedRegisteredSelectedAndPlayed() {
        db.child("_uid").child(uid).setValue(Arrays.asList("Ann", "Bob"));
        assertArrayEquals(new String[]{"Ann", "Bob"}, FirebaseStorageApi.getUserNameList());
        // A handler that answers 1 makes the register status read 1; the failed-calls test shows
        // -1 when the call fails.
        functions.setHandler("registerUsername", data -> 1);
        FirebaseStorageApi.attemptRegisterPlayerName("Cat", 2);
        assertEquals(1, FirebaseStorageApi.getRegisterPlayerNameStatus());
        capture("newPlayerLogin");
        FirebaseStorageApi.selectUserName(1);
        // The name sent to newPlayerLogin comes from this argument, together with the static
        // deviceId of the API.
        FirebaseStorageApi.playButton("Bob");
        assertEquals("Bob", sent.get("newPlayerLogin").get("username"));
        assertEquals(FirebaseStorageApi.deviceId, sent.get("newPlayerLogin").get("deviceId"));
        FirebaseStorageApi.setPlayerStatic(1, 2, 3, new double[]{4}, new String[]{"hat"}, new String[]{"red"});
        FirebaseStorageApi.switchLevels("names-" + uid);
        // No setPlayerName call was made, yet the online record carries Bob, so the name chosen
        // through selection and play is the one switchLevels publishes.
        assertEquals("Bob", ((Map<?, ?>) read(db.child("_usersOnline").child(uid), Map.class)).get("u"));
    }

    @Test
    public void levelRoomPublishesMeAndShowsOthersJoinChangeAndRemove() throws Exception {
        String level = "room-" + uid;
        enterLevel("Me", level);
        // The fourth argument, 20, is what appears under key c of this player's move entry, read
        // back as a Long.
        FirebaseStorageApi.updateMovement(10, 0, 1, 20, 0, 2);
        DatabaseReference room = db.child("_rooms").child(level);
        assertEquals(20L, ((Map<?, ?>) read(room.child("PlayerList_Move/Me"), Map.class)).get("c"));
        Map<?, ?> online = (Map<?, ?>) read(db.child("_usersOnline").child(uid), Map.class);
        assertEquals(level, online.get("l"));
        // The online record's t comes back as a Long, so a server-resolved timestamp was written
        // rather than left as a placeholder.
        assertTrue(online.get("t") instanceof Long);

        // Bob gets both a move and a display entry, and together they are reported as a single
        // JOIN row carrying both parts as JSON.
        room.child("PlayerList_Move/Bob").setValue(new Rooms.MoveData(1, 0, 5, 2, 0, 6));
        room.child("PlayerList_Data/Bob").setValue(new Rooms.DisplayData(7.0, 0.0, 0.0, Arrays.asList(1.0),
                Arrays.asList("cap"), Arrays.asList("blue"), null, 0, null));
        String[][] delta = FirebaseStorageApi.getDelta();
        assertEquals("JOIN", delta[0][0]);
        assertEquals("Bob", delta[0][1]);
        JSONObject bob = new JSONObject(delta[0][2]);
        // Each equipment string list is wrapped one level deeper in the JSON, so the first element
        // of the first array is "cap".
        assertEquals("cap", bob.getJSONObject("displayData").getJSONArray("PlayerEquipmentOrder")
                .getJSONArray(0).getString(0));
        // The last MoveData argument, 6, is reported as destinationNode.
        assertEquals(6, bob.getJSONObject("moveData").getInt("destinationNode"));
        room.child("PlayerList_Move/Bob").setValue(new Rooms.MoveData(2, 0, 6, 3, 0, 7));
        // A later move write for a player who already joined comes back as CHANGE instead of a
        // second JOIN.
        assertEquals("CHANGE", FirebaseStorageApi.getDelta()[0][0]);
        room.child("PlayerList_Move/Bob").removeValue();
        // Removing only the move entry is enough for a REMOVE row, whose data part is an empty
        // JSON object.
        assertEquals("[[REMOVE, Bob, {}]]", rows(FirebaseStorageApi.getDelta()));

        // After this call with true, movement is no longer published: c keeps 20 although the next
        // update gives 30.
        FirebaseStorageApi.cleanMarkedFiles(true);
        FirebaseStorageApi.updateMovement(10, 0, 1, 30, 0, 3);
        assertEquals(20L, ((Map<?, ?>) read(room.child("PlayerList_Move/Me"), Map.class)).get("c"));
    }

    @Test
    public void aDepartureIsOneRemoveAndOnlyForAPlayerWhoJoined() {
        String level = "leave-" + uid;
        enterLevel("Me", level);
        DatabaseReference room = db.child("_rooms").child(level);
        room.child("PlayerList_Move/Bob").setValue(new Rooms.MoveData(1, 0, 5, 2, 0, 6));
        room.child("PlayerList_Data/Bob").setValue(new Rooms.DisplayData(7.0, 0.0, 0.0, Arrays.asList(1.0),
                Arrays.asList("cap"), Arrays.asList("blue"), null, 0, null));
        room.child("PlayerList_Data/Eve").setValue(new Rooms.DisplayData(7.0, 0.0, 0.0, Arrays.asList(1.0),
                Arrays.asList("cap"), Arrays.asList("blue"), null, 0, null));
        FirebaseStorageApi.getDelta();
        room.child("PlayerList_Move/Bob").removeValue();
        room.child("PlayerList_Data/Bob").removeValue();
        // Eve had only a display entry and never a move entry, so her removal adds no row, and
        // Bob's two removals give one REMOVE, not two.
        room.child("PlayerList_Data/Eve").removeValue();
        assertEquals("[[REMOVE, Bob, {}]]", rows(FirebaseStorageApi.getDelta()));
    }

    @Test
    public void setPlayerDisplayPublishesTheAppearanceToOthersInTheLevel() throws Exception {
        String level = "display-" + uid;
        enterLevel("Me", level);
        // Movement is sent first so Me has a move entry as well as display data, the same pair
        // that made Bob show up as a JOIN.
        FirebaseStorageApi.updateMovement(1, 0, 1, 2, 0, 2);
        FirebaseStorageApi.setPlayerDisplay("{\"PlayerClass\":3,\"P0\":1.5,\"P1\":2,\"SAWLFstats\":[1,2],"
                + "\"PlayerEquipmentOrder\":[[\"sword\"],[\"gold\"],[]]}");
        // A second Rooms on the same database enters the level as another player, so the display
        // is read the way other devices see it.
        Rooms other = new Rooms(FirebaseDatabase.getInstance());
        other.switchLevels("Other", new Rooms.SendData(), level);
        JSONObject me = new JSONObject(other.getDelta().get(0).playerData.toJson()).getJSONObject("displayData");
        // The integer 3 in the JSON comes back as 3.0, since the numbers are read as doubles.
        assertEquals(3.0, me.getDouble("PlayerClass"), 0);
        assertEquals(1.5, me.getDouble("P0"), 0);
        assertEquals("[1,2]", me.getJSONArray("SAWLFstats").toString());
        // Nested arrays keep their shape, including the empty third one.
        assertEquals("[[\"sword\"],[\"gold\"],[]]", me.getJSONArray("PlayerEquipmentOrder").toString());
    }

    @Test
    public void eventsBringEachMessageKindOnce() {
        String level = "chat-" + uid;
        enterLevel("Me", level);
        // The handler writes the chat into the room's Event_Data under the key it receives, which
        // switchLevels set to the current level, so the CHAT row reaches the room listener.
        functions.setHandler("sendMessageTest", data -> {
            Map<?, ?> chat = (Map<?, ?>) data;
            db.child("_rooms").child((String) chat.get("key")).child("Event_Data").push()
                    .setValue(map("type", "CHAT", "us", chat.get("username"), "msg", chat.get("message")));
            return null;
        });
        FirebaseStorageApi.sendChat("hi all");
        // Inbox messages carry the current time because direct messages older than the stored
        // last-seen time are skipped, as the resume test shows.
        long now = System.currentTimeMillis();
        DatabaseReference inbox = db.child("_dm").child(uid).child("_msg");
        inbox.push().setValue(map("type", "FRIEND_BONUS", "us", "Bob", "msg", "gift", "fr", "Bob", "t", now));
        inbox.push().setValue(map("type", "SERVER_CODE", "msg", "BAN", "v", "1", "t", now));
        db.child("_ser").push().setValue(map("type", "SERVER_MESSAGE", "msg", "restart"));
        db.child("_guild").child(joinGuild()).child("c").push()
                .setValue(map("type", "GUILD_CHAT", "us", "Ann", "msg", "yo", "t", now));
        // Rows come out in arrival order across all sources, and each kind keeps a different set
        // of fields: friend bonus adds the sender, server code its value.
        assertEquals("[[CHAT, Me, hi all], [FRIEND_BONUS, Bob, gift, Bob], [SERVER_CODE, BAN, 1], "
                + "[SERVER_MESSAGE, restart], [GUILD_CHAT, Ann, yo]]", rows(FirebaseStorageApi.getEvents()));
        // The first read drains the queue, so each message is reported once.
        assertEquals(0, FirebaseStorageApi.getEvents().length);
        capture("sendFriendMessage");
        FirebaseStorageApi.sendFriendMessage("hello", "Bob");
        // The sender field fr is filled from the current player name, Me, set in enterLevel.
        assertEquals(map("message", "hello", "to", "Bob", "fr", "Me"), sent.get("sendFriendMessage"));
    }

    @Test
    public void friendsComeFromTheFriendList() {
        functions.setHandler("addFriend", data -> {
            db.child("_friends/_list").child(uid).child("f1")
                    .setValue(new Rooms.FriendData((String) ((Map<?, ?>) data).get("friendUsername"), "online", false));
            return null;
        });
        functions.setHandler("removeFriend", data -> {
            db.child("_friends/_list").child(uid).child("f1").removeValue();
            return null;
        });
        FirebaseStorageApi.addFriend("Bob");
        assertEquals("[[f1, Bob, online]]", rows(FirebaseStorageApi.getCurrentFriendsList()));
        FirebaseStorageApi.removeFriend("Bob");
        // Deleting the entry empties the list.
        assertEquals(0, FirebaseStorageApi.getCurrentFriendsList().length);
    }

    @Test
    public void serverTimeIsReadOnce() {
        // The callable answers with a numeric string, and getTime parses it to 1000.5.
        functions.setHandler("getTimeTest", data -> "1000.5");
        FirebaseStorageApi.requestTime();
        assertEquals(1000.5, FirebaseStorageApi.getTime(), 0);
        // The time can be read once; after that getTime returns -1 until another requestTime.
        assertEquals(-1, FirebaseStorageApi.getTime(), 0);
    }

    @Test
    public void analyticsEventIsLogged() {
        FirebaseStorageApi.analyticsEvent("level_up");
        // ShadowLog captures the log line written for the event, which is how the test sees that
        // logging happened.
        assertEquals("logEvent level_up", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }

    @Test
    public void saveWritesTheBatchToThePlayerDocument() {
        // Entries collect between beginSave and commitSave and are written as one merge into the
        // _data document named by the uid.
        FirebaseStorageApi.beginSave();
        FirebaseStorageApi.addSaveEntry("gold", 12.5);
        FirebaseStorageApi.addSaveEntryString("title", "Hero");
        // Firestore cannot hold an array directly inside another array, so the inner [4,5] is
        // stored as a map with keys "0", "1" and "length", as the assertion below expects.
        FirebaseStorageApi.addSaveEntryList("bag", "[[4,5],7]");
        FirebaseStorageApi.startSaveEntryMap("gear");
        FirebaseStorageApi.addPartSaveEntryMapS("gear", "head", "hat");
        // Integer 3 given to the double variant is stored as 3.0; list numbers from the L variant
        // are stored as Long, e.g. 2 in the gems list.
        FirebaseStorageApi.addPartSaveEntryMapD("gear", "level", 3);
        FirebaseStorageApi.addPartSaveEntryMapL("gear", "gems", "[\"ruby\",2]");
        FirebaseStorageApi.commitSave();
        // A status of 1 follows a commit with the signed-in user present, and the save-and-load
        // test shows 2 after signout.
        assertEquals(1, FirebaseStorageApi.saveStatus());
        DocumentSnapshot doc = FirebaseFirestore.getInstance().collection("_data").document(uid).get().getResult();
        assertEquals(12.5, doc.getDouble("gold"), 0);
        assertEquals("Hero", doc.getString("title"));
        assertEquals(Arrays.asList(map("0", 4L, "1", 5L, "length", 2L), 7L), doc.get("bag"));
        assertEquals(map("head", "hat", "level", 3.0, "gems", Arrays.asList("ruby", 2L)), doc.get("gear"));
    }

    @Test
    public void loadReadsThePlayerDocumentBack() {
        // The document is written directly, with the inner list in the same index-map shape that a
        // save produces.
        FirebaseFirestore.getInstance().collection("_data").document(uid).set(map("level", 7, "title", "Hero",
                "bag", Arrays.asList(map("0", 4, "1", 5, "length", 2), 7),
                "gear", map("head", "hat", "gems", Arrays.asList("ruby", 2.5))), SetOptions.merge());
        FirebaseStorageApi.startLoad();
        assertEquals(1, FirebaseStorageApi.loadStatus());
        assertEquals(7.0, FirebaseStorageApi.getLoad("level"), 0);
        assertEquals("Hero", FirebaseStorageApi.getLoadString("title"));
        // The index map with length turns back into a nested array, giving the same JSON string
        // that was saved.
        assertEquals("[[4,5],7]", FirebaseStorageApi.getLoadList("bag"));
        assertTrue(FirebaseStorageApi.isStringType("title"));
        assertFalse(FirebaseStorageApi.isStringType("level"));
        // Map key order is not fixed, so keys are sorted before comparing.
        assertEquals(Arrays.asList("gems", "head"), sortedList(FirebaseStorageApi.getMapKeyList("gear")));
        // A single map value comes back as two strings, "A" then the value prefixed S for a
        // string; list values come back one string each, prefixed S or D.
        assertArrayEquals(new String[]{"A", "Shat"}, FirebaseStorageApi.getMapEntry("gear", "head"));
        assertArrayEquals(new String[]{"Sruby", "D2.5"}, FirebaseStorageApi.getMapEntry("gear", "gems"));
    }

    private static List<String> sortedList(String[] values) {
        // Copied into an ArrayList because Arrays.asList writes through to the array, and sorting
        // it would reorder the caller's array.
        List<String> list = new ArrayList<>(Arrays.asList(values));
        // Sorting with null uses natural String order.
        list.sort(null);
        return list;
    }

    @Test
    public void serverVariablesAreReadFromTheVarsDocument() {
        // Server variables come from the single document _vars in collection _vars, read with the
        // same type handling as the player document.
        FirebaseFirestore.getInstance().collection("_vars").document("_vars")
                .set(map("rate", 2.5, "motd", "Welcome", "bosses", Arrays.asList("orc", 3)), SetOptions.merge());
        FirebaseStorageApi.startServerVarLoad();
        assertEquals(1, FirebaseStorageApi.loadVarStatus());
        assertEquals(2.5, FirebaseStorageApi.getServerVarLoad("rate"), 0);
        assertEquals("Welcome", FirebaseStorageApi.getServerVarLoadString("motd"));
        // List elements are prefixed by type, and the integer 3 prints as D3 without a decimal
        // point.
        assertArrayEquals(new String[]{"Sorc", "D3"}, FirebaseStorageApi.getServerVarLoadList("bosses"));
    }

    @Test
    public void guildStateFollowsTheGuildNodesAndStatsDocument() throws Exception {
        String guildId = "g-" + uid;
        // Guild member, points, applicant and stats are all in place before the user joins, so
        // joining reports them together.
        db.child("_guild").child(guildId).child("m").child(uid)
                .setValue(new FirebaseStorageApi.GuildPlayer("Me", "warrior", 1, 2, 3, 4, 2));
        db.child("_guild").child(guildId).child("p").setValue(50);
        db.child("_guild").child(guildId).child("w/u9").setValue(map("a", "Newbie", "b", 12));
        FirebaseFirestore.getInstance().collection("_guildStat").document(guildId)
                .set(map("n", "Knights", "i", 3, "stats", Arrays.asList(5, 6)), SetOptions.merge());
        // Draining here drops the not-in-guild event queued at sign-in, so the checks below see
        // only what joining produced.
        FirebaseStorageApi.getGuildEvents();
        joinGuild();
        String events = rows(FirebaseStorageApi.getGuildEvents());
        // The display-load row carries the name and icon from the stats document fields n and i.
        assertTrue(events, events.contains("[GUILD_EVENT_DISPLAY_LOAD, Knights, 3]"));
        assertTrue(events, events.contains("[GUILD_EVENT_GUILD_STAT_CHANGE, 5, 6]"));
        // The rank reported is the last GuildPlayer argument, 2.
        assertTrue(events, events.contains("[GUILD_EVENT_RANK_CHANGE, 2]"));
        // Members are cached only by getGuildMembers; before that call the cache flag is false.
        assertFalse(FirebaseStorageApi.guildMemberCached());
        // Each member is one JSON array of strings, numbers included, with the member's uid
        // appended last.
        assertEquals("[[\"Me\",\"warrior\",\"1\",\"2\",\"3\",\"4\",\"2\",\"" + uid + "\"]]",
                FirebaseStorageApi.getGuildMembers());
        assertTrue(FirebaseStorageApi.guildMemberCached());
        assertEquals("warrior", FirebaseStorageApi.getFromGuild(uid)[1]);
        assertEquals(50, FirebaseStorageApi.getGuildPoints());
        // Applicant rows are built from fields a and b plus the applicant's key, giving [Newbie,
        // 12, u9].
        assertEquals("[[Newbie, 12, u9]]", rows(FirebaseStorageApi.getGuildApplicants()));

        // Removing the guild id acts as leaving, and an entry under i is reported as an invite
        // with its gid, n and i values.
        db.child("_usgu").child(uid).child("g").removeValue();
        db.child("_usgu").child(uid).child("i/x").setValue(map("gid", "g2", "n", "Mages", "i", 4));
        events = rows(FirebaseStorageApi.getGuildEvents());
        assertTrue(events, events.contains("GUILD_EVENT_NOT_IN_GUILD"));
        assertTrue(events, events.contains("[GUILD_EVENT_GUILD_INVITE, g2, Mages, 4]"));
        // Leaving also clears the applicant list that came from the old guild.
        assertEquals(0, FirebaseStorageApi.getGuildApplicants().length);
    }

    @Test
    public void guildActionsCallTheServerWithTheCurrentGuild() {
        capture("gjr", "gk", "gvl", "gul", "rgh", "mgs", "apg", "rcg", "iga", "igr", "rgu", "igs", "bws");
        // With no guild id set, kickGuild makes no server call.
        FirebaseStorageApi.kickGuild("u2");
        assertTrue(calls.isEmpty());
        String guildId = joinGuild();
        FirebaseStorageApi.requestJoinGuild("Knights", "Me", 3);
        FirebaseStorageApi.kickGuild("u2");
        FirebaseStorageApi.leaveGuild();
        FirebaseStorageApi.levelUpGuild(1);
        FirebaseStorageApi.handleGuildRequest("u3", true);
        FirebaseStorageApi.sendGuildMessage("hi");
        FirebaseStorageApi.guildPointAdjust(5);
        FirebaseStorageApi.guildChangeRank("u2", 1);
        FirebaseStorageApi.acceptGuildInvite("g2", "Me", 1, 2);
        FirebaseStorageApi.rejectGuildInvite("g2");
        FirebaseStorageApi.updateGuildRep("Me", 1, 2);
        FirebaseStorageApi.sendGuildInvite("Bob");
        FirebaseStorageApi.setWantedBonus(2);
        // The list shows that every action made one call to its own callable, in the order the
        // actions ran.
        assertEquals(Arrays.asList("gjr", "gk", "gvl", "gul", "rgh", "mgs", "apg", "rcg", "iga", "igr", "rgu",
                "igs", "bws"), calls);
        // The current guild id is added to the payload as gid.
        assertEquals(map("gid", guildId, "uid", "u2", "newRank", 1), sent.get("rcg"));
        // A handler answering 1 gives a create status of 1; a non-numeric answer gives -1, as the
        // failed-calls test shows.
        functions.setHandler("gc", data -> 1);
        FirebaseStorageApi.requestCreateGuild("Knights", "Me", 1, 10, 3);
        assertEquals(1, FirebaseStorageApi.getCreateGuildStatus());
    }

    @Test
    public void aprilFoolsRankAndTimerFollowTheirNodes() {
        // The timer getter reads the node _apr/timers/2, and the rank getter reads the user's
        // entry under _apr/rank.
        db.child("_apr/timers/2").setValue(30);
        db.child("_apr/rank").child(uid).setValue(2);
        assertEquals(2, FirebaseStorageApi.getAprilFoolsRank());
        assertEquals(30, FirebaseStorageApi.getAprilFoolsTimer());
        capture("fas");
        FirebaseStorageApi.setPlayerName("Me");
        FirebaseStorageApi.sendPingForRank(3);
        // The ping carries only the rank, not the player name, though a name has to be set first.
        assertEquals(map("rank", 3), sent.get("fas"));
    }

    @Test
    public void companionsFollowTheCompanionRecord() {
        // Claim times are one second in the past, so passing claimed + 1000 as the current time
        // leaves exactly 1000 ms elapsed.
        long claimed = System.currentTimeMillis() - 1000;
        db.child("_comp").child(uid).setValue(map("s", 5, "e", "cat", "l", Arrays.asList("cat", "dog"), "x", 3,
                "y", 1, "p", 80, "t", claimed, "d", claimed,
                "a", map("o1", Arrays.asList("Bob", "cat", "dog")), "b", map("o2", Arrays.asList("Ann", "eel"))));
        FirebaseFirestore.getInstance().collection("_raffleStore").document(uid).set(map("tickets", 3), SetOptions.merge());
        FirebaseFirestore.getInstance().collection("_raffleStore2").document(uid).set(map("tickets", 7), SetOptions.merge());
        assertEquals(5, FirebaseStorageApi.getMyStars());
        assertEquals("cat", FirebaseStorageApi.getCurrentCompanion());
        assertArrayEquals(new String[]{"cat", "dog"}, FirebaseStorageApi.getCompanionInfoMe());
        assertEquals(3, FirebaseStorageApi.getTotalBoxesOpened());
        // Storage follows field p of the companion record, replacing the 60 seen before the record
        // existed.
        assertEquals(80, FirebaseStorageApi.getStorage());
        // With box type 1 the guarantee comes from field y; the guarantee test shows which fields
        // other box types use.
        assertEquals(1, FirebaseStorageApi.getCompanionGuarantee(1));
        assertEquals("[[Bob, cat, dog]]", rows(FirebaseStorageApi.getInboundTrades()));
        assertEquals("[[Ann, eel]]", rows(FirebaseStorageApi.getOutboundTrades()));
        // The results equal 165 hours and 23 hours in milliseconds, less the 1000 ms between the
        // record times and the time passed in.
        assertEquals(165 * 3600000.0 - 1000, FirebaseStorageApi.getFreeCompanionRemainingTime(claimed + 1000), 0);
        assertEquals(23 * 3600000.0 - 1000, FirebaseStorageApi.getFreeCompanionRemainingTimeDaily(claimed + 1000), 0);
        // Raffle tickets come from the first or second raffle store collection, depending on the
        // argument 1 or 2.
        assertEquals(3, FirebaseStorageApi.getCompanionRaffleTickets(1));
        assertEquals(7, FirebaseStorageApi.getCompanionRaffleTickets(2));

        capture("bpb", "bpf", "fps", "ps", "pd", "rts", "rta", "rtd");
        FirebaseStorageApi.buyCompanionBox(2);
        // Before a player name is set, buyCompanionBox makes no call.
        assertTrue(calls.isEmpty());
        FirebaseStorageApi.setPlayerName("Me");
        FirebaseStorageApi.buyCompanionBox(2);
        FirebaseStorageApi.freeCompanionBox(1);
        FirebaseStorageApi.setCompanionFollower(0);
        FirebaseStorageApi.swapCompanionOrder(0, 1);
        FirebaseStorageApi.deleteCompanion(1, "dog");
        FirebaseStorageApi.sendTradeOffer("u2", "cat", "eel");
        FirebaseStorageApi.acceptTradeOffer("o1");
        FirebaseStorageApi.declineTradeOffer("o1");
        // Declining and revoking both call rtd and differ only in the inbound flag.
        assertEquals(map("offerId", "o1", "inbound", true), sent.get("rtd"));
        FirebaseStorageApi.revokeTradeOffer("o2");
        assertEquals(map("offerId", "o2", "inbound", false), sent.get("rtd"));
        assertEquals(Arrays.asList("bpb", "bpf", "fps", "ps", "pd", "rts", "rta", "rtd", "rtd"), calls);
    }

    @Test
    public void votesAndNumbersGoToTheServer() {
        // No player-name precondition is tested here; the name is set first so every call goes
        // out.
        capture("stns", "vus", "vusb");
        FirebaseStorageApi.setPlayerName("Me");
        FirebaseStorageApi.sendNumberToServer(7);
        FirebaseStorageApi.sendUserVote(1);
        FirebaseStorageApi.sendUserVote2(2);
        assertEquals(Arrays.asList("stns", "vus", "vusb"), calls);
        // Only the number passed to sendUserVote2 is sent.
        assertEquals(map("num", 2), sent.get("vusb"));
    }

    @Test
    public void partyStateShowsMembersInvitesRequestsAndEvents() {
        String partyId = "p-" + uid;
        db.child("_upt").child(uid).child("i").child("p-other").setValue(map("n", "Bob"));
        // Invites are rows of inviter name and party id, and reading them drains them, so the
        // second call returns nothing.
        assertEquals("[[Bob, p-other]]", rows(FirebaseStorageApi.getPartyInvites()));
        assertEquals(0, FirebaseStorageApi.getPartyInvites().length);

        String level = "party-" + uid;
        enterLevel("Me", level);
        party(partyId).child("m").child(uid).setValue(map("a", "Me"));
        party(partyId).child("m/u2").setValue(map("a", "Ann"));
        // The _lead entry names the leader, and member rows end in 1 for that uid and 0 for the
        // others.
        party(partyId).child("m/_lead").setValue(uid);
        party(partyId).child("r/u9").setValue(map("a", "Req"));
        // The current party id is written last; the member and request assertions below show that
        // this write makes the party's nodes readable.
        db.child("_upt").child(uid).child("c").setValue(partyId);
        // Row order is not fixed, so each row is turned into a string and sorted before comparing.
        assertEquals(Arrays.asList("[Ann, u2, 0]", "[Me, " + uid + ", 1]"),
                sortedList(rowStrings(FirebaseStorageApi.getPartyMembers())));
        assertEquals("[[Req, u9]]", rows(FirebaseStorageApi.getPartyRequests()));
        assertEquals(0, FirebaseStorageApi.getPartyRequests().length);
        party(partyId).child("e").child(level).push()
                .setValue(new FirebaseStorageApi.PartyEventUploader(3, "boss", 1, 2, 9, ServerValue.TIMESTAMP));
        assertEquals("[[3, boss, 1, 2, 9]]", rows(FirebaseStorageApi.getPartyEvents()));
    }

    /**
     * Turns each row into its bracket form so rows can be sorted and compared as strings.
     */
    private static String[] rowStrings(String[][] rows) {
        String[] strings = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            strings[i] = Arrays.toString(rows[i]);
        }
        return strings;
    }

    @Test
    public void partyEventsAreWrittenUnderTheCurrentLocation() {
        String partyId = "p-" + uid;
        String level = "events-" + uid;
        enterLevel("Me", level);
        db.child("_upt").child(uid).child("c").setValue(partyId);
        // Each party action pushes one event under e and the current level, with a Server
        // timestamp that comes back as a Long.
        FirebaseStorageApi.partyDealDamage(1, 2, 3, 4);
        FirebaseStorageApi.partyCastAbility(1, 2, 5, 0);
        FirebaseStorageApi.partyOther("loot", 2, 6, 7);
        Map<?, ?> events = (Map<?, ?>) read(party(partyId).child("e").child(level), Map.class);
        List<String> types = new ArrayList<>();
        for (Object event : events.values()) {
            types.add(((Map<?, ?>) event).get("a") + ":" + ((Map<?, ?>) event).get("b"));
            assertTrue(((Map<?, ?>) event).get("t") instanceof Long);
        }
        types.sort(null);
        // Keys a and b hold the action number and the second argument: 1:1, 2:1 and 3:loot.
        assertEquals(Arrays.asList("1:1", "2:1", "3:loot"), types);
        // The player's own events are written but not returned to them by getPartyEvents.
        assertEquals(0, FirebaseStorageApi.getPartyEvents().length);

        // setPartyId redirects later event writes to the given party, even though the _upt node
        // still names the old one.
        FirebaseStorageApi.setPartyId("p-elsewhere");
        FirebaseStorageApi.partyOther("moved", 0, 0, 0);
        assertTrue(read(party("p-elsewhere").child("e").child(level), Map.class) != null);
    }

    @Test
    public void signOutForgetsThePartyEventNode() {
        String level = "old-" + uid;
        enterLevel("Me", level);
        db.child("_upt").child(uid).child("c").setValue("p-" + uid);
        // The new user's party id differs from the old one, so any write to the old party's level
        // node would have to come from a reference kept across signout.
        FirebaseStorageApi.signout();
        String next = "next-" + uid;
        FirebaseAuth.getInstance().signInWithCustomToken(next);
        db.child("_upt").child(next).child("c").setValue("p-" + next);
        FirebaseStorageApi.partyDealDamage(1, 2, 3, 4);
        // The old party's node stays empty, so the reference kept from the previous user was
        // dropped at signout.
        assertNull(read(party("p-" + uid).child("e").child(level), Map.class));
    }

    @Test
    public void partyActionsCallTheServer() {
        capture("isp", "iapab", "irp", "pclab", "lpgab", "iprab", "dpsab", "pkab", "rprab", "uupab");
        // createParty calls pcab, and its answer sets the static createPartyStatus directly rather
        // than going through a getter.
        functions.setHandler("pcab", data -> 1);
        enterLevel("Me", "actions-" + uid);
        FirebaseStorageApi.createParty();
        assertEquals(1, FirebaseStorageApi.createPartyStatus);
        FirebaseStorageApi.partyAcceptInvite("p2");
        FirebaseStorageApi.partyRejectInvite("p2");
        FirebaseStorageApi.requestPartyInvite("Bob");
        String partyId = "p-" + uid;
        party(partyId).child("m").child(uid).setValue(map("a", "Me"));
        db.child("_upt").child(uid).child("c").setValue(partyId);
        FirebaseStorageApi.partySendInvite("Bob");
        FirebaseStorageApi.givePartyLeader("u2");
        FirebaseStorageApi.startPartyDungeon(4);
        FirebaseStorageApi.kickParty("u2");
        FirebaseStorageApi.removePartyRequest("u9");
        // Renaming to the name already set makes no call; only the change to Neo reaches uupab.
        FirebaseStorageApi.partyAdjustUsername("Me");
        FirebaseStorageApi.partyAdjustUsername("Neo");
        FirebaseStorageApi.leaveCurrentParty();
        // The list has no isp before the party id is set, so invites are sent only after the user
        // has a current party.
        assertEquals(Arrays.asList("iapab", "irp", "iprab", "isp", "lpgab", "dpsab", "pkab", "rprab", "uupab",
                "pclab"), calls);
        // Starting the dungeon sends the current party id and the current level as destination.
        assertEquals(map("currentPartyId", partyId, "dungeonId", 4, "destination", "actions-" + uid),
                sent.get("dpsab"));
        assertEquals(map("partyId", partyId, "usernameNew", "Neo"), sent.get("uupab"));
    }

    // Rules the jobs rest on

    @Test
    public void ssiaCutsTheIdAfterTheLastSeparator() {
        functions.setHandler("asil", data -> {
            calls.add((String) ((Map<?, ?>) data).get("claimedId"));
            return uid;
        });
        // The id is URL-decoded first, so an encoded slash in either letter case counts as a
        // separator.
        FirebaseStorageApi.ssia("https%3A%2F%2Fopenid.example%2Fid%2F77", "n", "h", "s", "sig");
        FirebaseStorageApi.ssia("https%3a%2fopenid.example%2fid%2f78", "n", "h", "s", "sig");
        // Without any separator the whole string is sent as the claimed id.
        FirebaseStorageApi.ssia("79", "n", "h", "s", "sig");
        assertEquals(Arrays.asList("77", "78", "79"), calls);
    }

    @Test
    public void failedCallsLeaveMinusOneInTheStatusGetters() {
        // A null handler makes the call fail, and a non-numeric answer is handled like a failure;
        // every status then stays -1.
        functions.setHandler("registerUsername", null);
        functions.setHandler("gc", data -> "not a number");
        functions.setHandler("pcab", null);
        functions.setHandler("getTimeTest", null);
        FirebaseStorageApi.setPlayerName("Me");
        FirebaseStorageApi.attemptRegisterPlayerName("Me", 0);
        FirebaseStorageApi.requestCreateGuild("Knights", "Me", 1, 10, 3);
        FirebaseStorageApi.createParty();
        FirebaseStorageApi.requestTime();
        assertEquals(-1, FirebaseStorageApi.getRegisterPlayerNameStatus());
        assertEquals(-1, FirebaseStorageApi.getCreateGuildStatus());
        assertEquals(-1, FirebaseStorageApi.createPartyStatus);
        assertEquals(-1, FirebaseStorageApi.getTime(), 0);
    }

    @Test
    public void savedListsOfListsComeBackAsTheyWere() {
        FirebaseStorageApi.beginSave();
        FirebaseStorageApi.addSaveEntryList("bag", "[[4,5],[],\"x\",2.5]");
        // Invalid JSON does not stop the batch and loads back as an empty list.
        FirebaseStorageApi.addSaveEntryList("broken", "[1,");
        FirebaseStorageApi.commitSave();
        // A second batch merges with the document, so bag and broken survive the write of gold.
        FirebaseStorageApi.beginSave();
        FirebaseStorageApi.addSaveEntry("gold", 3);
        FirebaseStorageApi.commitSave();
        FirebaseFirestore.getInstance().collection("_data").document(uid)
                .set(map("old", Arrays.asList(map("1", 5, "0", 4))), SetOptions.merge());
        FirebaseStorageApi.startLoad();
        assertEquals("[[4,5],[],\"x\",2.5]", FirebaseStorageApi.getLoadList("bag"));
        assertEquals("[[4,5]]", FirebaseStorageApi.getLoadList("old"));
        assertEquals("[]", FirebaseStorageApi.getLoadList("broken"));
        assertEquals(3.0, FirebaseStorageApi.getLoad("gold"), 0);
        // A missing key gives -1.0 for numbers and an empty string for strings.
        assertEquals(-1.0, FirebaseStorageApi.getLoad("missing"), 0);
        assertEquals("", FirebaseStorageApi.getLoadString("missing"));
    }

    @Test
    public void mapEntriesAreEncodedForTheHost() {
        FirebaseFirestore.getInstance().collection("_data").document(uid).set(map("gear", map("count", 3)),
                SetOptions.merge());
        FirebaseStorageApi.startLoad();
        assertArrayEquals(new String[]{"A", "D3"}, FirebaseStorageApi.getMapEntry("gear", "count"));
        // A key missing from an existing map still gives two strings, with the value printed as
        // Dnull; a missing map gives an empty array.
        assertArrayEquals(new String[]{"A", "Dnull"}, FirebaseStorageApi.getMapEntry("gear", "none"));
        assertEquals(0, FirebaseStorageApi.getMapEntry("nothing", "name").length);
    }

    @Test
    public void saveAndLoadNeedASignedInUserAndADocument() {
        FirebaseStorageApi.startLoad();
        // Signed in without a _data document, the load status is 3.
        assertEquals(3, FirebaseStorageApi.loadStatus());
        FirebaseStorageApi.signout();
        FirebaseStorageApi.commitSave();
        // Signed out, both save and load give 2 and touch nothing.
        assertEquals(2, FirebaseStorageApi.saveStatus());
        FirebaseStorageApi.startLoad();
        assertEquals(2, FirebaseStorageApi.loadStatus());
    }

    @Test
    public void companionGuaranteeIsPickedByBoxType() {
        // Box types 202 to 204 read fields z22 to z24, 201 reads b201 inside zm, and an unlisted
        // type like 206 gives -1.
        db.child("_comp").child(uid).setValue(map("y", 1, "z22", 2, "z23", 3, "z24", 4, "zm", map("b201", 9)));
        assertEquals(9, FirebaseStorageApi.getCompanionGuarantee(201));
        assertEquals(2, FirebaseStorageApi.getCompanionGuarantee(202));
        assertEquals(3, FirebaseStorageApi.getCompanionGuarantee(203));
        assertEquals(4, FirebaseStorageApi.getCompanionGuarantee(204));
        assertEquals(-1, FirebaseStorageApi.getCompanionGuarantee(206));
    }

    @Test
    public void freeCompanionWindowsCountDownToZero() {
        // Signed in without a companion record, the remaining time is 0.
        assertEquals(0, FirebaseStorageApi.getFreeCompanionRemainingTime(5000), 0);
        db.child("_comp").child(uid).setValue(map("t", 1000, "d", -5));
        // A time far past the record's t gives 0, never a negative value.
        assertEquals(0, FirebaseStorageApi.getFreeCompanionRemainingTime(1000 + 600000000.0), 0);
        assertEquals(0, FirebaseStorageApi.getFreeCompanionRemainingTimeDaily(80000000), 0);
        FirebaseStorageApi.signout();
        // After signout the daily getter gives -1 instead.
        assertEquals(-1, FirebaseStorageApi.getFreeCompanionRemainingTimeDaily(80000000), 0);
    }

    @Test
    public void partyEventsStartAtTheServerTimeAndFollowTheLocation() {
        String partyId = "p-" + uid;
        String level = "time-" + uid;
        DatabaseReference events = party(partyId).child("e").child(level);
        // An event older than the user's arrival is pushed first, and it is never reported.
        events.push().setValue(new FirebaseStorageApi.PartyEventData(1, 1, 1, 1, 1, System.currentTimeMillis() - 60000));
        enterLevel("Me", level);
        db.child("_upt").child(uid).child("c").setValue(partyId);
        events.push().setValue(new FirebaseStorageApi.PartyEventUploader(2, 7, 0, 0, 0, ServerValue.TIMESTAMP));
        assertEquals("[[2, 7, 0, 0, 0]]", rows(FirebaseStorageApi.getPartyEvents()));
        // After moving to another level, new events under the old level's node are not reported.
        enterLevel("Me", "elsewhere-" + uid);
        events.push().setValue(new FirebaseStorageApi.PartyEventUploader(3, 8, 0, 0, 0, ServerValue.TIMESTAMP));
        assertEquals(0, FirebaseStorageApi.getPartyEvents().length);
    }

    @Test
    public void guildRankChangeIsReportedOnlyWhenMyRankChanges() {
        DatabaseReference me = db.child("_guild").child("g-" + uid).child("m").child(uid);
        me.setValue(new FirebaseStorageApi.GuildPlayer("Me", "mage", 1, 1, 1, 1, 1));
        joinGuild();
        FirebaseStorageApi.getGuildEvents();
        // A change to a field other than my rank, or to another member's rank, produces no event.
        me.setValue(new FirebaseStorageApi.GuildPlayer("Me", "mage", 2, 1, 1, 1, 1));
        db.child("_guild").child("g-" + uid).child("m/u2").setValue(new FirebaseStorageApi.GuildPlayer("Ann", "rogue", 1, 1, 1, 1, 3));
        assertEquals(0, FirebaseStorageApi.getGuildEvents().length);
        me.setValue(new FirebaseStorageApi.GuildPlayer("Me", "mage", 2, 1, 1, 1, 4));
        // Only a change to my own rank, here to 4, queues a rank event.
        assertEquals("[[GUILD_EVENT_RANK_CHANGE, 4]]", rows(FirebaseStorageApi.getGuildEvents()));
    }

    @Test
    public void guildStatsWithoutNameOrIconAreIgnored() {
        String guildId = "g-" + uid;
        FirebaseFirestore.getInstance().collection("_guildStat").document(guildId)
                .set(map("n", "Knights", "stats", Arrays.asList(1)), SetOptions.merge());
        FirebaseStorageApi.getGuildEvents();
        joinGuild();
        assertEquals(0, FirebaseStorageApi.getGuildEvents().length);
    }

    @Test
    public void anUnchangedGuildNameSendsOnlyTheStats() {
        DocumentReference stats = FirebaseFirestore.getInstance().collection("_guildStat").document("g-" + uid);
        stats.set(map("n", "Ember Guard", "i", 8, "stats", Arrays.asList(1)), SetOptions.merge());
        joinGuild();
        FirebaseStorageApi.getGuildEvents();
        // A new String with equal text counts as the same name, so the name is compared by
        // content, and only the stats row is queued.
        stats.set(map("n", new String("Ember Guard"), "stats", Arrays.asList(2)), SetOptions.merge());
        assertEquals("[[GUILD_EVENT_GUILD_STAT_CHANGE, 2]]", rows(FirebaseStorageApi.getGuildEvents()));
    }

    @Test
    public void directMessagesResumeAfterTheLastOneSeen() {
        FirebaseStorageApi.signout();
        long now = System.currentTimeMillis();
        DatabaseReference inbox = db.child("_dm").child(uid);
        // The last-seen time is stored before sign-in, so on sign-in the listener skips OLD and
        // delivers only NEW.
        inbox.child("_lt").setValue(new Rooms.TimestampHolder(now));
        inbox.child("_msg").push().setValue(map("type", "SERVER_CODE", "msg", "OLD", "v", "0", "t", now - 10));
        inbox.child("_msg").push().setValue(map("type", "SERVER_CODE", "msg", "NEW", "v", "0", "t", now + 10));
        FirebaseAuth.getInstance().signInWithCustomToken(uid);
        assertEquals("[[SERVER_CODE, NEW, 0]]", rows(FirebaseStorageApi.getEvents()));
        // After delivery the stored last-seen time becomes now + 11, one past the newest message's
        // time.
        assertEquals(now + 11, ((Rooms.TimestampHolder) read(inbox.child("_lt"), Rooms.TimestampHolder.class)).t);
    }

    @Test
    public void onlyAChangedDestinationIsPublishedAndInvalidDisplayIsDropped() {
        String level = "moves-" + uid;
        enterLevel("Me", level);
        DatabaseReference move = db.child("_rooms").child(level).child("PlayerList_Move/Me");
        FirebaseStorageApi.updateMovement(1, 0, 1, 5, 0, 2);
        // Only the first argument differs from the previous update, so nothing is written and key
        // a keeps 1.
        FirebaseStorageApi.updateMovement(3, 0, 1, 5, 0, 2);
        assertEquals(1L, ((Map<?, ?>) read(move, Map.class)).get("a"));
        // Invalid JSON is dropped, and after both setPlayerDisplay calls the display entry's a is
        // still 1, the value from setPlayerStatic.
        FirebaseStorageApi.setPlayerDisplay("{\"PlayerClass\":");
        FirebaseStorageApi.setPlayerDisplay("{\"PlayerClass\":9}");
        DatabaseReference display = db.child("_rooms").child(level).child("PlayerList_Data/Me");
        assertEquals(1L, ((Map<?, ?>) read(display, Map.class)).get("a"));
    }
}
