/*
 * Keeps a client in sync with a Firebase Realtime Database room and with the user's message,
 * server and friend feeds. switchLevels points the instance at one room under _rooms and publishes
 * the player's own move and display records there. It also attaches listeners whose callbacks feed
 * the synchronized handlers modifyData, onEvent and onFriend. Those handlers merge each remote
 * player's separate move and display records and queue RoomChange entries, events and friend rows.
 * The game polls these with getDelta, getEvents and getCurrentFriendsList, and each poll takes the
 * pending list while a new one starts. beginMessageListener must run with a user id before
 * personal messages, server broadcasts and friends arrive.
 */
package com.teldevia.MMO;

import android.util.Log;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the listener registrations and the buffers they fill. Every read and write of a buffer
 * goes through a synchronized method on this instance, so a poll and a callback never interleave
 * on the same list.
 */
public class Rooms {
    /**
     * Database root; every path used below is built from it.
     */
    private DatabaseReference root;

    /**
     * Current room node, null until the first switchLevels call; the methods that write to the
     * room return early while it is null.
     */
    private DatabaseReference roomNode = null;

    private static final String MOVE_REF = "PlayerList_Move";
    private static final String DATA_REF = "PlayerList_Data";

    /**
     * Room child carrying chat and other room events, read through EventListener.
     */
    private static final String EVENT_REF = "Event_Data";
    /**
     * Child holding the TimestampHolder that marks where personal message reading resumes.
     */
    private static final String TIMESTAMP_REF = "_lt";

    private static final String SERVER_COLLECTION = "_ser";

    /**
     * Per-user node that holds the message list under MESSAGE_REF and the read mark under
     * TIMESTAMP_REF.
     */
    private static final String MESSAGE_COLLECTION = "_dm";
    private static final String MESSAGE_REF = "_msg";

    private static final String FRIENDS_COLLECTION = "_friends";
    private static final String FRIEND_LIST_REF = "_list";

    private static final String ROOM_COLLECTION = "_rooms";

    /**
     * Listeners on the current room's move, data and event children; switchLevels detaches them
     * from the old room before creating new ones.
     */
    private ChildEventListener moveListener = null;
    private ChildEventListener dataListener = null;

    private ChildEventListener eventListener = null;

    /**
     * Each node is kept beside its listener so the stop methods can detach exactly the listener
     * that was attached.
     */
    private DatabaseReference messageNode = null;
    private ChildEventListener messageListener = null;

    private DatabaseReference serverNode = null;
    private ChildEventListener serverListener = null;

    private DatabaseReference friendNode = null;
    private ChildEventListener friendListener = null;

    private DatabaseReference guildMessageRoom = null;
    private ChildEventListener guildMessageListener = null;


    /**
     * Last known move and display record of each other player in the room, keyed by player key; a
     * player is reported only once both maps hold an entry.
     */
    private Map<String, MoveData> playerMoveMap = new HashMap<>();
    private Map<String, DisplayDataOut> playerEquipMap = new HashMap<>();

    /**
     * Pending events as string arrays whose first element is the event type; getEvents swaps this
     * list out.
     */
    private List<String []> eventList = new ArrayList<>();

    /**
     * Friend rows keyed by database key, each {key, ou, cu}; friendList is a cached array view,
     * rebuilt after it is set to null.
     */
    private Map<String, String []> friendMap = new HashMap<>();
    private String [][] friendList = null;
    /**
     * When true, updateMove, updateData and sendChat return without writing anything.
     */
    private boolean isSus = false;

    /**
     * Kind of child event passed to modifyData and onFriend.
     */
    private enum ChangeType{
        ADD,
        CHANGE,
        REMOVE
    }

    /**
     * Wrapper so a timestamp is stored and read as an object with a single field t.
     */
    @IgnoreExtraProperties
    public static class TimestampHolder {
        public long t;

        @SuppressWarnings("unused")
        public TimestampHolder() {}

        @SuppressWarnings("unused")
        public TimestampHolder(long t) {
            this.t = t;
        }

        @SuppressWarnings("unused")
        public long getT() {
            return t;
        }
    }

    // Short field names are the stored database keys:
    // a = current x, b = current node, c = destination x, d = destination node
    @IgnoreExtraProperties
    public static class MoveData {
        public float a, b;
        public float c, d;

        @SuppressWarnings("unused")
        public MoveData(){}

        /**
         * Only currentX, currentNode, destinationX and destinationNode are kept, in a, b, c and d;
         * both Y arguments are dropped. Example: MoveData(3, 9, 1, 7, 9, 4) holds a=3, b=1, c=7,
         * d=4.
         */
        public MoveData(float currentX, float currentY, int currentNode,
                        float destinationX, float destinationY, int destinationNode){
            this.a = currentX;
            this.b = currentNode;
            this.c = destinationX;
            this.d = destinationNode;
        }

        public float getA() {
            return a;
        }

        public float getB() {
            return b;
        }

        public float getC() {
            return c;
        }

        public float getD() {
            return d;
        }
        /**
         * Expands the short keys into named keys for PlayerData; the Y entries are written as 0.0f
         * because no Y is stored.
         */
        public Map toMap(){
            Map map = new HashMap<>();

            map.put("currentX", a);
            map.put("currentY", 0.0f);
            map.put("currentNode", b);

            map.put("destinationX", c);
            map.put("destinationY", 0.0f);
            map.put("destinationNode", d);

            return map;
        }

        // Only the destination decides whether a move needs to be sent
        public boolean sendEquals(MoveData other) {
            // Example: this c=7, d=4 against other c=7, d=4 with different a and b gives true, so
            // SendData.updateMove keeps its old move.
            return (c == other.c && d == other.d);
        }
    }

    // Short field names are the stored database keys:
    // a = player class, b = P0, c = P1, d = SAWLF stats, e/f = equipment order slots,
    // g = guild name, h = guild index, i = P
    @SuppressWarnings("unused")
    @IgnoreExtraProperties
    public static class DisplayData{
        /**
         * The defaults leave zeros, empty lists and nulls in any field whose child is absent from
         * the stored record.
         */
        public Double a = 0.0, b = 0.0, c = 0.0;
        public List<Double> d = new ArrayList<>();
        public List<String> e = new ArrayList<>();
        public List<String> f = new ArrayList<>();
        public String g = null;
        public int h = 0;
        public String i = null;

        public DisplayData(){}

        public DisplayData(Double playerClass, Double p0, Double p1,
                    List<Double> sawlfStats, List<String> equipment0, List<String> equipment1,
                    String guildName, int guildIndex, String pKey){
            this.a = playerClass;
            this.b = p0;
            this.c = p1;

            this.d = sawlfStats;
            this.e = equipment0;
            this.f = equipment1;

            this.g = guildName;
            this.h = guildIndex;
            this.i = pKey;
        }

        public Double getA() {
            return a;
        }

        public Double getB() {
            return b;
        }

        public Double getC() {
            return c;
        }

        public List<Double> getD() {
            return d;
        }

        public List<String> getE() {
            return e;
        }

        public List<String> getF() {
            return f;
        }

        public String getG() {
            return g;
        }

        public int getH() {
            return h;
        }

        public String getI() {
            return i;
        }

        /**
         * Builds the JSON shape the game reads: named scalar keys, the SAWLFstats array, and
         * PlayerEquipmentOrder as an array holding e's array, then f's array.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject base = new JSONObject();

            base.put("PlayerClass", a);
            base.put("P0", b);
            base.put("P1", c);

            // JSONArray(Collection) copies the list elements in order.
            JSONArray sawlfStatsJSON = new JSONArray(d);
            JSONArray equipment0JSON = new JSONArray(e);
            JSONArray equipment1JSON = new JSONArray(f);

            JSONArray buildArray = new JSONArray();
            buildArray.put(0, equipment0JSON);
            buildArray.put(1, equipment1JSON);

            // third slot is always left empty
            buildArray.put(2, new JSONArray());

            base.put("SAWLFstats", sawlfStatsJSON);
            base.put("PlayerEquipmentOrder", buildArray);

            base.put("GN", g);
            base.put("Gi", h);
            base.put("P", i);

            return base;
        }
    }

    // Same stored keys as DisplayData; list fields may arrive as a map or a list
    @SuppressWarnings("unused")
    @IgnoreExtraProperties
    public static class DisplayDataOut{
        public Double a = 0.0, b = 0.0, c = 0.0;
        /**
         * Typed as Object because the database returns integer-keyed children as a List when the
         * indices run densely from zero and as a Map otherwise; toJSONObject handles both forms.
         */
        public Object d = new HashMap<>();
        public Object e = new HashMap<>();
        public Object f = new HashMap<>();
        public String g = null;
        public int h = 0;
        public String i = null;

        @SuppressWarnings("unused")
        public DisplayDataOut(){}

        public DisplayDataOut(Double playerClass, Double p0, Double p1,
                    Object sawlfStats, Object equipment0, Object equipment1,
                              String guildName, int guildIndex, String pKey){
            this.a = playerClass;
            this.b = p0;
            this.c = p1;

            this.d = sawlfStats;
            this.e = equipment0;
            this.f = equipment1;

            this.g = guildName;
            this.h = guildIndex;
            this.i = pKey;
        }

        public Double getA() {
            return a;
        }

        public Double getB() {
            return b;
        }

        public Double getC() {
            return c;
        }

        public Object getD() {
            return d;
        }

        public Object getE() {
            return e;
        }

        public Object getF() {
            return f;
        }

        public String getG() {
            return g;
        }

        public int getH() {
            return h;
        }

        public String getI() {
            return i;
        }

        /**
         * Turns an index-keyed map into a JSONArray. Each numeric string key becomes a position,
         * non-numeric keys are logged and skipped, and the value "@" becomes "Blank".
         * JSONArray.put pads gaps with null, so {"0":"x","2":"@","k":1} gives ["x", null,
         * "Blank"].
         */
        private JSONArray mapToJSONArray(Map map) throws JSONException {
            JSONArray base = new JSONArray();

            for(Object keyO : map.keySet()) {
                // The cast assumes string keys, which database child keys are.
                String key = (String)keyO;
                try {
                    int keyI = Integer.parseInt(key);
                    Object value = map.get(key);
                    if (value instanceof String && "@".equals(value))
                        value = "Blank";

                    base.put(keyI, value);
                } catch (NumberFormatException nfe) {
                    Log.i("IdleMMO", "skipping key: " + key);
                }
            }

            Log.w("IdleMMO", "used Map");

            return base;
        }
        /**
         * Same output shape as DisplayData.toJSONObject, but each list field is converted from
         * whichever form arrived; any other type, including null, becomes an empty array.
         */
        public JSONObject toJSONObject() throws JSONException {
            JSONObject base = new JSONObject();

            base.put("PlayerClass", a);
            base.put("P0", b);
            base.put("P1", c);

            JSONArray sawlfStatsJSON;
            JSONArray equipment0JSON;
            JSONArray equipment1JSON;

            // Each of d, e and f is checked on its own, because one record can mix the Map and
            // List forms.
            if(d instanceof Map){
                sawlfStatsJSON = mapToJSONArray((Map)d);
            }
            else if(d instanceof List){
                sawlfStatsJSON = new JSONArray((List) d);
            }
            else {
                sawlfStatsJSON = new JSONArray();
            }

            if(e instanceof Map){
                equipment0JSON = mapToJSONArray((Map)e);
            }
            else if(e instanceof List){
                equipment0JSON = new JSONArray((List) e);
            }
            else {
                equipment0JSON = new JSONArray();
            }

            if(f instanceof Map){
                equipment1JSON = mapToJSONArray((Map)f);
            }
            else if(f instanceof List){
                equipment1JSON = new JSONArray((List) f);
            }
            else {
                equipment1JSON = new JSONArray();
            }

            JSONArray buildArray = new JSONArray();
            buildArray.put(0, equipment0JSON);
            buildArray.put(1, equipment1JSON);

            // third slot is always left empty
            buildArray.put(2, new JSONArray());

            base.put("SAWLFstats", sawlfStatsJSON);
            base.put("PlayerEquipmentOrder", buildArray);

            base.put("GN", g);
            base.put("Gi", h);
            base.put("P", i);

            return base;
        }
    }

    @IgnoreExtraProperties
    public static class PlayerData{
        public String name = "";
        public DisplayDataOut displayData = new DisplayDataOut();
        public Map<String, Object> moveData = new HashMap<>();

        @SuppressWarnings("unused")
        public PlayerData(){
        }

        public PlayerData(String name, DisplayDataOut displayData, Map<String, Object> moveData){
            this.name = name;
            this.displayData = displayData;
            this.moveData = moveData;
        }

        /**
         * Builds the merged record from the two halves that modifyData keeps separately.
         */
        public PlayerData(String key, MoveData value, DisplayDataOut displayDataOut) {
            this.name = key;
            this.displayData = displayDataOut;
            this.moveData = value.toMap();
        }

        /**
         * Serializes to a string with name, displayData and moveData objects. The moveData entries
         * are copied one by one into a JSONObject so the nested map comes out as a JSON object.
         */
        public String toJson() throws JSONException {
            JSONObject base = new JSONObject();

            JSONObject dataRoot = new JSONObject();

            for(String key : moveData.keySet()) {
                Object value = moveData.get(key);

                dataRoot.put(key, value);
            }
            base.put("name", name);
            base.put("displayData", displayData.toJSONObject());
            base.put("moveData", dataRoot);


            return base.toString();
        }

        public String getName() {
            return name;
        }

        public DisplayDataOut getDisplayData() {
            return displayData;
        }

        public Map<String, Object> getMoveData() {
            return moveData;
        }
    }

    /**
     * The local player's outgoing state. The default move sets every field to -1, which updateMove
     * treats as nothing to send because b is -1.
     */
    public static class SendData{
        public DisplayData displayData = new DisplayData();
        public MoveData move = new MoveData(-1, -1, -1, -1, -1, -1);

        public SendData(){}

        public DisplayData getDisplayData() {
            return displayData;
        }

        public MoveData getMove() {
            return move;
        }

        public SendData(MoveData move, DisplayData displayData){
            this.displayData = displayData;
            this.move = move;
        }

        /**
         * Replaces the stored move only when the destination changed and reports whether it did,
         * so callers can skip redundant writes.
         */
        public boolean updateMove(MoveData inMove){
            if(!inMove.sendEquals(this.move)) {
                this.move = inMove;
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * One queued room update; action is JOIN, CHANGE or REMOVE, and playerData is null for REMOVE.
     */
    public static class RoomChange{
        public final String action;
        public final String key;
        public final PlayerData playerData;


        public RoomChange(String action, String key, PlayerData playerData){
            this.action = action;
            this.key = key;
            this.playerData = playerData;
        }
    }

    /**
     * Event record read from the room event, message, server and guild chat feeds; type picks the
     * branch in onEvent, and the message and guild queries order by t.
     */
    @IgnoreExtraProperties
    public static class EventData{
        public String type;
        public String us;
        public String msg;
        public String v;
        public long t;

        public String fr;

        public EventData(){}

        public EventData(String type, String us, String msg, String v, long t, String fr){
            this.type = type;
            this.us = us;
            this.msg = msg;
            this.v = v;
            this.t = t;
            this.fr = fr;
        }

        public String getType() {
            return type;
        }

        public String getUs() {
            return us;
        }

        public String getMsg() {
            return msg;
        }

        public String getV() {
            return v;
        }

        public long getT() {
            return t;
        }

        public String getFr() {
            return fr;
        }
    }

    /**
     * Friend entry as stored under the user's friend list; only ou and cu are kept.
     */
    @IgnoreExtraProperties
    public static class FriendData{
        public String ou;
        public String cu;

        public FriendData(){}

        public FriendData(String ou, String cu, boolean isGuild){
            this.ou = ou;
            this.cu = cu;
        }

        public String getOu() {
            return ou;
        }

        public String getCu() {
            return cu;
        }
    }

    /**
     * Set by beginMessageListener and used by onEvent to advance the user's read marks.
     */
    public String currentUserId;
    /**
     * Static, so every instance filters out the same own key in modifyData.
     */
    public static String ownPlayerKey;

    /**
     * Only keeps the root; nothing is attached until beginMessageListener or switchLevels runs.
     */
    public Rooms(FirebaseDatabase database){
        root = database.getReference();
    }

    public void setSus(boolean isSus){
        this.isSus = isSus;
    }

    /**
     * Restarts the personal feeds. It detaches earlier listeners, reads the stored timestamp once,
     * then starts reading messages from that time, or from 0 when no timestamp exists. Server and
     * friend listeners attach at once, while message listening starts only after the timestamp
     * read returns.
     */
    public void beginMessageListener(final String userID){
        stopMessageListener();

        currentUserId = userID;

        root.child(MESSAGE_COLLECTION).child(userID).child(TIMESTAMP_REF).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                long time;
                if(dataSnapshot.exists()){
                    TimestampHolder timestamp = dataSnapshot.getValue(TimestampHolder.class);
                    time = timestamp.t;
                }
                else{
                    time = 0L;
                }

                startReadMessages(userID, time);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("IdleMMO", "Get Msg Timestamp Cancelled: " + databaseError.getMessage());
            }
        });

        // Server broadcasts use EventListener too, so they reach onEvent alongside personal
        // messages.
        serverListener = new EventListener();

        serverNode = root.child(SERVER_COLLECTION);
        serverNode.addChildEventListener(serverListener);

        friendListener = new FriendListener();

        friendNode = root.child(FRIENDS_COLLECTION).child(FRIEND_LIST_REF).child(userID);
        friendNode.addChildEventListener(friendListener);
    }

    /**
     * startAt on child t delivers messages whose t is at least time. Because onEvent stores t + 1
     * after certain events, those events are not delivered again on the next start. Example: a
     * stored mark of 101 skips a message with t = 100.
     */
    public void startReadMessages(String userID, long time){
        Log.w("IdleMMO", "startReadMessages " + time);

        messageListener = new EventListener();

        messageNode = root.child(MESSAGE_COLLECTION).child(userID).child(MESSAGE_REF);
        messageNode.orderByChild("t").startAt(time).addChildEventListener(messageListener);
    }

    /**
     * Same pattern for a guild's chat, with the caller supplying the start time.
     */
    public void startReadGuildMessages(String guildId, long time){
        guildMessageListener = new EventListener();

        guildMessageRoom = root.child(FirebaseStorageApi.GUILD_COLLECTION).child(guildId).child(FirebaseStorageApi.GUILD_CHAT_REF);

        guildMessageRoom.orderByChild("t").startAt(time).addChildEventListener(guildMessageListener);
    }

    public void stopGuildListen(){
        if(guildMessageRoom != null && guildMessageListener != null){
            guildMessageRoom.removeEventListener(guildMessageListener);
        }
    }

    /**
     * Detaches the personal message, server and friend listeners. Any pair still null is skipped,
     * so this can run before the first beginMessageListener.
     */
    public void stopMessageListener(){
        if(messageNode != null && messageListener != null){
            messageNode.removeEventListener(messageListener);
        }

        if(serverNode != null && serverListener != null){
            serverNode.removeEventListener(serverListener);
        }

        if(friendNode != null && friendListener != null){
            friendNode.removeEventListener(friendListener);
        }
    }

    /**
     * Deletes the player's move and data records from the current room; the other clients in the
     * room then receive removal events for that key.
     */
    public void removePlayer(String playerKey){
        if(roomNode != null) {
            roomNode.child(MOVE_REF).child(playerKey).removeValue();
            roomNode.child(DATA_REF).child(playerKey).removeValue();
        }
    }

    /**
     * Moves the player to another room, and the order of steps matters. The own key is recorded
     * before new listeners attach, so the initial replay of existing children skips it. Old
     * listeners are detached and own records deleted while roomNode still points at the old room.
     * The maps are reset so players from the old room are not merged with new ones. A null key or
     * level leaves everything unchanged.
     */
    public void switchLevels(String playerKey, SendData sendData, String newLevel){
        if(playerKey == null || newLevel == null){
            return;
        }

        ownPlayerKey = playerKey;

        if(roomNode != null){
            if(moveListener != null) {
                roomNode.child(MOVE_REF).removeEventListener(moveListener);
            }

            if(dataListener != null) {
                roomNode.child(DATA_REF).removeEventListener(dataListener);
            }

            if(eventListener != null) {
                roomNode.child(EVENT_REF).removeEventListener(eventListener);
            }

            roomNode.child(MOVE_REF).child(playerKey).removeValue();
            roomNode.child(DATA_REF).child(playerKey).removeValue();
        }

        playerMoveMap = new HashMap<>();
        playerEquipMap = new HashMap<>();

        roomNode = root.child(ROOM_COLLECTION).child(newLevel);

        moveListener = new MoveListener();
        roomNode.child(MOVE_REF).addChildEventListener(moveListener);

        dataListener = new DataListener();
        roomNode.child(DATA_REF).addChildEventListener(dataListener);

        eventListener = new EventListener();
        // Only the newest existing event and later additions are delivered, so joining a room does
        // not replay its event history.
        roomNode.child(EVENT_REF).orderByKey().limitToLast(1).addChildEventListener(eventListener);

        // Publishes the player's state into the new room once the listeners are in place.
        update(playerKey, sendData);
    }

    public void update(String playerKey, SendData sendData){
        updateMove(playerKey, sendData.move);
        updateData(playerKey, sendData.displayData);
    }

    public void updateMove(String playerKey, MoveData moveData){
        if(isSus){
            return;
        }

        if(roomNode == null){
            return;
        }

        // b holds currentNode; -1 is the SendData default, meaning no position has been set yet.
        if(moveData.b != -1)
            roomNode.child(MOVE_REF).child(playerKey).setValue(moveData);
    }

    public void updateData(String playerKey, DisplayData displayData){
        if(isSus){
            return;
        }


        // A record with no e entries is not written, and playerKey must be non-empty because it
        // becomes a child key.
        if(roomNode == null || playerKey == null || "".equals(playerKey) || displayData.e == null || displayData.e.size() == 0)
            return;

        roomNode.child(DATA_REF).child(playerKey).setValue(displayData);
    }

    /**
     * Sends the message through the sendMessageTest callable along with the room key. The
     * continuation returns an empty string and discards the call's result.
     */
    public void sendChat(FirebaseFunctions functions, String name, String message){
        if(isSus){
            return;
        }

        if(roomNode == null || name == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("username", name);
        data.put("key", roomNode.getKey());
        data.put("message", message);

        functions.getHttpsCallable("sendMessageTest")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "";
                    }
                });
    }

    private List<RoomChange> changeList = new ArrayList<>();

    /**
     *
     * @return the last changes of the room
     */
    public synchronized List<RoomChange> getDelta(){
        // Hands the caller the whole pending list and replaces it, so each change is returned
        // once; synchronization with modifyData keeps a change from landing in a list that was
        // already handed out.
        List<RoomChange> retList = changeList;

        changeList = new ArrayList<>();

        return retList;
    }

    /**
     * Merges move and data events that arrive separately for the same player. The snapshot value
     * is stored first even for REMOVE. A REMOVE queues a change only if both halves were known,
     * then clears both, so the second removal finds one half missing and queues nothing. ADD or
     * CHANGE queues JOIN or CHANGE only once both halves exist. Example: move added, then data
     * added gives one JOIN, and a later move change gives a CHANGE.
     */
    private synchronized void modifyData(boolean isMove, ChangeType type, String key, DataSnapshot dataSnapshot){
        // Skips the player's own records, which this client already holds.
        if(key == null || key.equals(ownPlayerKey))
            return;

        MoveData move = null;
        DisplayDataOut display = null;

        if(isMove){
            move = dataSnapshot.getValue(MoveData.class);

            playerMoveMap.put(key, move);
        }else{
            display = dataSnapshot.getValue(DisplayDataOut.class);

            playerEquipMap.put(key, display);
        }

        if(type == ChangeType.REMOVE){
            if(playerMoveMap.get(key) != null && playerEquipMap.get(key) != null) {
                changeList.add(new RoomChange("REMOVE", key, null));
            }
            playerMoveMap.remove(key);
            playerEquipMap.remove(key);
        }
        else{
            move = playerMoveMap.get(key);
            display = playerEquipMap.get(key);

            if(move != null && display != null){
                String action;

                // The action follows the event that completed the pair, so JOIN comes from
                // whichever half was added second.
                if(type == ChangeType.ADD){
                    action = "JOIN";
                }
                else{
                    action = "CHANGE";
                }

                changeList.add(new RoomChange(action, key,
                        new PlayerData(key, move, display)));
            }
        }
    }

    /**
     * Turns one event record into a string array chosen by type: CHAT gives {type, us, msg},
     * FRIEND_BONUS {type, us, msg, fr}, GUILD_CHAT {type, us, msg}, SERVER_CODE {type, msg, v} and
     * SERVER_MESSAGE {type, msg}. Any other type is only logged.
     */
    private synchronized void onEvent(DataSnapshot dataSnapshot){
        EventData eventData = dataSnapshot.getValue(EventData.class);

        if (eventData.getType().equals("CHAT")){
            eventList.add(new String[]{eventData.getType(), eventData.getUs(), eventData.getMsg()});
        }
        else if (eventData.getType().equals("FRIEND_BONUS")){
            // Stores t + 1 as the personal read mark so a later beginMessageListener starts after
            // this event; t must exceed 1 and a user id must be set.
            if(eventData.t > 1 && currentUserId != null){
                root.child(MESSAGE_COLLECTION).child(currentUserId).child(TIMESTAMP_REF).setValue(new TimestampHolder(eventData.t + 1));
            }
            eventList.add(new String[]{eventData.getType(), eventData.getUs(), eventData.getMsg(), eventData.getFr()});
        }
        else if (eventData.getType().equals("GUILD_CHAT")){
            if(eventData.t > 1 && currentUserId != null){
                // Same read mark for guild chat, stored under the user's guild record.
                root.child(FirebaseStorageApi.UID_GUILD_COLLECTION).child(currentUserId).child(FirebaseStorageApi.PERSONAL_LAST_MESSAGE_REF).setValue(new TimestampHolder(eventData.t + 1));
            }
            eventList.add(new String[]{eventData.getType(), eventData.getUs(), eventData.getMsg()});
        }
        else if (eventData.getType().equals("SERVER_CODE")) {
            String msg = eventData.getMsg();

            switch (msg){
                // A DUP_LOG event is passed on only when v equals this device's id; otherwise it
                // is dropped before the read mark moves.
                case "DUP_LOG":
                    Log.w("IdleMMO", "Logout? " + eventData.getV() + " " + FirebaseStorageApi.deviceId);
                    if (!eventData.getV().equals(FirebaseStorageApi.deviceId)){
                        Log.w("IdleMMO", "Skipped");
                        return;
                    }
                    break;
            }

            if(eventData.t > 1 && currentUserId != null){
                root.child(MESSAGE_COLLECTION).child(currentUserId).child(TIMESTAMP_REF).setValue(new TimestampHolder(eventData.t + 1));
            }
            eventList.add(new String[]{eventData.getType(), eventData.getMsg(), eventData.getV()});
        }
        else if (eventData.getType().equals("SERVER_MESSAGE")) {
            eventList.add(new String[]{eventData.getType(), eventData.getMsg()});
        }
        else{
            Log.e("TAG", "UNKNOWN TYPE in onEvent");
        }
    }

    /**
     * Keeps friendMap in step with the friend list node; any change sets friendList to null so the
     * next getCurrentFriendsList rebuilds it.
     */
    private synchronized void onFriend(ChangeType changeType, String key, DataSnapshot dataSnapshot){
        if(changeType == ChangeType.REMOVE){
            friendMap.remove(key);

            friendList = null;
        }
        else{
            FriendData fd = dataSnapshot.getValue(FriendData.class);
            friendMap.put(key, new String[]{key, fd.ou, fd.cu});

            friendList = null;
        }
    }

    /**
     * Same swap as getDelta, applied to events.
     */
    public synchronized List<String[]> getEvents(){
        List<String[]> retList = eventList;

        eventList = new ArrayList<>();

        return retList;
    }

    /**
     * Builds the array from friendMap only after the cache was cleared, then returns that same
     * array until the next friend change. The order follows HashMap iteration, and an empty map
     * gives a zero-length array.
     */
    public synchronized String [][] getCurrentFriendsList(){
        if(friendList == null){
            Collection<String[]> friends = friendMap.values();

            Iterator<String[]> iter = friends.iterator();

            friendList = new String[friends.size()][];

            int index = 0;

            while (iter.hasNext())
            {
                friendList[index++] = iter.next();
            }
        }
        return friendList;
    }


    /**
     * Routes friend node child events into onFriend; moves and cancellations are ignored.
     */
    private class FriendListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            onFriend(ChangeType.ADD, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            onFriend(ChangeType.CHANGE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            onFriend(ChangeType.REMOVE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Only additions are handled, so edits or removals of event records reach no buffer.
     */
    private class EventListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            onEvent(dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Feeds move children into modifyData with isMove set to true.
     */
    private class MoveListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            modifyData(true, ChangeType.ADD, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            modifyData(true, ChangeType.CHANGE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            modifyData(true, ChangeType.REMOVE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    /**
     * Feeds display data children into modifyData with isMove set to false.
     */
    private class DataListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s){
            modifyData(false, ChangeType.ADD, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            modifyData(false, ChangeType.CHANGE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            modifyData(false, ChangeType.REMOVE, dataSnapshot.getKey(), dataSnapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }
}
