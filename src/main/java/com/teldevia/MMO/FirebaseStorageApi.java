/*
 * Bridges the game to Firebase through static methods of a Haxe extension. The methods start
 * sign-in, save and load a player document in Firestore, and call named Cloud Functions. Realtime
 * listeners for the signed-in user fill static fields that the host polls. Once an auth user is
 * known, initialize starts the message, guild, party, companion and April Fools listeners, and
 * signout detaches them all and resets the shared state. No asynchronous result is returned
 * directly: each request sets a status or value field that a matching getter reads later, and
 * event queues are emptied as they are read. The guild and party sections follow one pattern: a
 * per-user value listener holds the current group id, and each change detaches the old group's
 * child listeners and attaches new ones.
 */
package com.teldevia.MMO;

import android.app.Activity;
import android.text.format.DateUtils;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.haxe.extension.Extension;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so there is one session per process; every public method returns at once
 * and any result arrives later through a listener callback that writes a static field.
 */
public class FirebaseStorageApi extends Extension {
	// Request code for the sign-in intent
    private static final int RC_SIGN_IN = 124;

    private static final boolean DEBUG_MODE = false;
    private static final String TAG = "IdleMMO";
    
    // Collection names
    private static final String FIRESTORE_COLLECTION = "_data";
    /**
     * _vars names both the collection and the single document that startServerVarLoad reads.
     */
    private static final String FIRESTORE_VARS = "_vars";
    private static final String SERVER_COLLECTION = "_ser";
    private static final String USERNAME_COLLECTION = "_uid";
    private static final String MESSAGE_COLLECTION = "_dm";
    private static final String FRIENDS_COLLECTION = "_friends";
    private static final String ONLINE_COLLECTION = "_usersOnline";
    public static final String GUILD_COLLECTION = "_guild";
    private static final String GUILD_STAT_COLLECTION = "_guildStat";
    private static final String GUILD_NAME_MAP_COLLECTION = "_guildNameMap";
    public static final String UID_GUILD_COLLECTION = "_usgu";
    public static final String PARTY_COLLECTION = "_party";
    public static final String UID_PARTY_COLLECTION = "_upt";
    public static final String COMPANION_DATABASE = "_comp";
    public static final int COMPANION_STORAGE_DEFAULT = 60;
    private static final String RAFFLE_FIRESTORE = "_raffleStore";
    private static final String RAFFLE_2_FIRESTORE = "_raffleStore2";
    private static final String RAFFLE_TICKETS = "tickets";

    /**
     * Created in the setupDone block of initialize; analyticsEvent drops events while it is still
     * null.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Public entry that only delegates to initialize; it may be called any number of times because
     * every step inside is guarded.
     */
    public static void init(){
        initialize();
    }

    /**
     * Idempotent setup: takes the host activity, registers one auth listener, starts the per-user
     * listeners if a user is already signed in, and creates the Functions and Analytics clients
     * once. The auth listener and the direct check below both test userID == null before doing
     * anything, so the per-user start-up runs only once per sign-in even when both paths see the
     * same user.
     */
    private static void initialize(){
        if(activity == null){
            activity = Extension.mainActivity;
        }
        if(mAuthListener == null){
            // Kept in mAuthListener so this block runs once per process; registering a second
            // listener would start every per-user listener twice on the next sign-in.
            mAuthListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    // Once a uid is known, further auth callbacks are ignored; signout clears
                    // userID, so the next sign-in is handled again.
                    if(userID != null){
                        //do nothing
                        return;
                    }
                    final FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        // User is signed in
                         userID = user.getUid();
                         // room is created lazily here and in many methods below, because any
                         // entry point may be the first one that needs it.
                         if(room == null){
                            room = new Rooms(FirebaseDatabase.getInstance());
                         }
                         // Called only to attach the username list listener; the returned array is
                         // not used here.
                         getUserNameList();
                         Log.e(TAG, "IdleMMO:signed_in"+userID);
                         // Order matters: beginGuildListen, beginPartyListen and
                         // beginCompanionListen create root, and startAprilFoolsListen uses root
                         // without a null check, so it has to stay last.
                         room.beginMessageListener(userID);
                         beginGuildListen(userID);
                         beginPartyListen(userID);
                         beginCompanionListen(userID);
                         startAprilFoolsListen(userID);
                    } else {
                        // User is signed out
                        Log.e(TAG, "IdleMMO:signed_out");
                    }
                }
            };
            FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);
        }
        // Handles a user restored from an earlier session without waiting for the auth listener,
        // repeating the same start-up sequence under the same userID guard.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if(currentUser != null && userID == null){
            userID = currentUser.getUid();
            if(room == null){
                room = new Rooms(FirebaseDatabase.getInstance());
            }
            getUserNameList();
            Log.e(TAG, "IdleMMO:signed_in v2 "+userID);
            room.beginMessageListener(userID);
            beginGuildListen(userID);
            beginPartyListen(userID);
            beginCompanionListen(userID);
            startAprilFoolsListen(userID);
        }
        // Runs once per process; signout does not reset setupDone, so deviceId stays the same
        // across sign-outs within one run.
        if(!setupDone){
        	// Math.random() lies in [0, 1), so the floor of it times 1000 is 0 to 999 and deviceId
        	// ranges from "A0" to "A999"; the value goes into online records and the
        	// newPlayerLogin call.
        	deviceId = "A"+(int)Math.floor(Math.random() * 1000);
            mFunctions = FirebaseFunctions.getInstance();
            mFirebaseAnalytics=FirebaseAnalytics.getInstance(activity);
            setupDone = true;
        }
    }
    
    /**
     * Does nothing when a uid is already known; otherwise it opens the FirebaseUI sign-in screen
     * with email and Google providers, and the auth listener picks up the user who signs in.
     */
    public static void signIn(){
        initialize();
        if(userID == null){
            // Choose authentication providers
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build(),
                    new AuthUI.IdpConfig.GoogleBuilder().build()
                    );

            // logoRes and themeRes start at -1, so the branded variant is used only after the host
            // has set both to positive resource ids.
            if(logoRes > 0 && themeRes > 0){
                activity.startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .setLogo(logoRes)
                                .setTheme(themeRes)
                                .build(),
                        RC_SIGN_IN);
            } else {
                // Create and launch sign-in intent
                activity.startActivityForResult(
                        AuthUI.getInstance()
                                .createSignInIntentBuilder()
                                .setAvailableProviders(providers)
                                .build(),
                        RC_SIGN_IN);
            }

        }
    }

    /**
     * Signs in with a custom token from the callable asil. It passes the id cut from claimed_id
     * together with the other four parameters unchanged, and the auth listener then starts the
     * per-user listeners.
     */
    public static void ssia(String claimed_id, String nonce, String assoc_handle, String signed, String sig){
        // Takes the id from the last path segment of the claimed id url

        int slashLoc = claimed_id.lastIndexOf("/");
        // skip is the length of the separator that was found: 1 for "/" and 3 for either
        // percent-encoded form, so the substring starts just past it.
        int skip = 1;
        if(slashLoc < 0){
            skip = 3;
            slashLoc = claimed_id.lastIndexOf("%2F");
            if(slashLoc < 0){
                slashLoc = claimed_id.lastIndexOf("%2f");
            }
        }
        // Worked examples: "a/b/42" gives slashLoc 3 and returns "42". "a%2Fb%2F42" has no "/",
        // finds the last "%2F" at 5 and returns the substring from 8, "42". With no separator
        // slashLoc is -1 and -1 + 1 = 0, so the whole string is sent.
        String claim_id_data = claimed_id.substring(slashLoc+(slashLoc!=-1?skip:1));
        Map<String, String> data = new HashMap<>();
        data.put("claimedId", claim_id_data);
        data.put("nonce", nonce);
        data.put("assocHandle", assoc_handle);
        data.put("signed", signed);
        data.put("sig", sig);
        // If the call failed, the failure is logged and signInWithCustomToken is not called.
        mFunctions.getHttpsCallable("asil").call(data)
        .continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(Task<HttpsCallableResult> task) throws Exception {
            	Log.e(TAG, mAuthListener == null?"nullList":"presentList");
                if(!task.isSuccessful()){
                    Log.e(TAG, "asil", task.getException());
                    return "";
                }
                String customToken = (String) task.getResult().getData();
                FirebaseAuth.getInstance().signInWithCustomToken(customToken);
                return "";
            }
        });
    }
    
    /**
     * Returns 1 once a uid is known, through either the auth listener or initialize, and 0
     * otherwise; it does not wait for a sign-in in progress.
     */
    public static int getSignInStatus(){
        return userID == null?0:1;
    }
    
    /**
     * The old name is passed to room.removePlayer before username is overwritten, since afterwards
     * it is no longer available. The current display data is then published under the new name and
     * the party is told about the rename.
     */
    public static void setPlayerName(String username_){
        if(FirebaseStorageApi.username != null && FirebaseStorageApi.room != null){
            FirebaseStorageApi.room.removePlayer(username);
        }
        FirebaseStorageApi.username = username_;
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        room.updateData(username, data.displayData);
        // partyAdjustUsername calls the server only when the party member list already holds this
        // uid under a different name.
        partyAdjustUsername(FirebaseStorageApi.username);
    }
    
    /**
     * Moves the player through room.switchLevels and records the level as lastLocation.
     * notifyOnline reads lastLocation, so the assignment must come before that call.
     */
    public static void switchLevels(String new_level){
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        room.switchLevels(username, data, new_level);
        lastLocation = new_level;
        // A null level still becomes lastLocation, which makes notifyOnline return early, but it
        // leaves the party event subscription on the previous location.
        if(new_level != null){
        	updatePartyNode(new_level);
        }
        notifyOnline();
    }
    
    /**
     * Writes one record per uid under _usersOnline, replacing the previous one. t holds the server
     * timestamp placeholder, so the server stores its own time.
     */
    public static void notifyOnline(){
        // All four values must be known; an empty lastLocation also blocks the write, so nothing
        // is published before the first switchLevels with a real level.
        if(userID == null || username == null || lastLocation == null || lastLocation.isEmpty()){
            return;
        }
        FirebaseDatabase.getInstance().getReference().child(ONLINE_COLLECTION).child(userID).setValue(
                new OnlineData(ServerValue.TIMESTAMP, lastLocation, username, deviceId)
        );
    }

    /**
     * Reports a login for the given name together with this device's deviceId; the callable's
     * result is ignored.
     */
    public static void playButton(String username_){
        Map<String, Object> data = new HashMap<>();
        data.put("username", username_);
        data.put("deviceId", deviceId);
        mFunctions.getHttpsCallable("newPlayerLogin").call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "";
                    }
                });
    }

    /**
     * Detaches everything tied to the current user and resets the shared state to its starting
     * values; it returns at once when no uid is known.
     */
    public static void signout(){
        if(userID == null){
            return;
        }
        // The old room's message and guild chat listeners are stopped before the reference is
        // replaced, because the old instance is unreachable afterwards.
        room.stopMessageListener();
        room.stopGuildListen();
        room = new Rooms(FirebaseDatabase.getInstance());
        currentSavingMap = new HashMap<>();
        currentLoadingMap = null;
        lastSaveStatus = STATUS_EMPTY;
        lastLoadStatus = STATUS_EMPTY;
        data = new Rooms.SendData();
        if(usernameListListener != null){
            FirebaseDatabase.getInstance().getReference().child(USERNAME_COLLECTION).child(userID)
                    .removeEventListener(usernameListListener);
        }
        // Clearing userID re-arms both the auth listener and initialize for the next sign-in.
        userID = null;
        username = null;
        usernameList = null;
        usernameListReq = false;
        setUsernameStatus = 0;
        lastLocation = null;
        // These teardown calls run after userID is already null, which works because none of them
        // reads userID; they use only their stored references.
        stopGuildListen();
        clearGuildStatus();
        stopPartyListen();
        clearPartyStatus();
        stopCompanionListen();
        stopAprilFoolsListen();
        FirebaseAuth.getInstance().signOut();
        Log.e(TAG, "IdleMMO:log_out");
    }

    /**
     * Chat goes through room together with the Functions client; nothing is sent until a username
     * has been chosen.
     */
    public static void sendChat(String chatS){
        if(username == null){
            return;
        }
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        room.sendChat(mFunctions, username, chatS);
    }

    /**
     * Sends through the sendFriendMessage callable with this player's name as fr. With no username
     * the message is dropped without any log.
     */
    public static void sendFriendMessage(String chatS, String toUsername_){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("message", chatS);
        data.put("to", toUsername_);
        data.put("fr", username);
        mFunctions.getHttpsCallable("sendFriendMessage").call(data)
        .continueWith(new Continuation<HttpsCallableResult, String>() {
           @Override
           public String then(Task<HttpsCallableResult> task) throws Exception {
               return "";
           }
        });
    }
    
    /**
     * Builds a MoveData from both coordinate sets and forwards data.move to room only when
     * data.updateMove(moveData) returns true.
     */
    public static void updateMovement(float toXVal, float toYVal, int toZInt, float aXVal, float aYVal, int aZInt){
        Rooms.MoveData moveData = new Rooms.MoveData(toXVal, toYVal, toZInt,aXVal, aYVal, aZInt);
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        if(data.updateMove(moveData)) {
            room.updateMove(username, data.move);
        }
    }

    /**
     * Copies room's event list into a two-dimensional array for the host; each row is the String[]
     * that room produced.
     */
    public static String[][] getEvents(){
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        List<String[]> events = room.getEvents();
        String[][] proc = new String[events.size()][];
        for(int i=0; i<events.size(); ++i){
            proc[i] = events.get(i);
        }
        return proc;
    }

    /**
     * Flattens room's changes into rows of [action, key, playerData as JSON]. The third cell stays
     * "{}" when there is no player data or when serialising it throws, so every row always has
     * three cells.
     */
    public static String[][] getDelta(){
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        List<Rooms.RoomChange> changes = room.getDelta();
        String[][] returnArray = new String[changes.size()][3];
        for(int i=0; i<changes.size(); ++i){
            returnArray[i][0] = changes.get(i).action;
            returnArray[i][1] = changes.get(i).key;
            returnArray[i][2] = "{}";
            try {
                if (changes.get(i).playerData != null) {
                    returnArray[i][2] = changes.get(i).playerData.toJson();
                }
            } catch (Exception e){
                Log.e("TeldeVia", "getDelta", e);
            }
        }
        return returnArray;
    }

    public static String test(){
        return currentValue;
    }

    /**
     * Attaches a persistent listener on _uid/<uid> the first time it is called and returns the
     * latest list. The snapshot arrives later, so the first call returns null and the caller has
     * to call again. It also returns null while no uid is known.
     */
    public static String[] getUserNameList(){
        if(userID == null){
            return null;
        }
        // usernameListReq keeps this from adding a second listener; signout resets the flag.
        if(!usernameListReq){
            FirebaseDatabase.getInstance().getReference().child(USERNAME_COLLECTION).child(userID).addValueEventListener(
                    usernameListListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            List<String> proc = new ArrayList<>();
                            // Children are taken in the snapshot's key order, and selectUserName
                            // indexes into that order.
                            if(dataSnapshot != null) {
                                for(DataSnapshot val:dataSnapshot.getChildren()){
                                    proc.add(val.getValue(String.class));
                                }
                                usernameList = proc.toArray(new String[0]);
                            } else {
                                usernameList = new String[0];
                            }
                        }
                        @Override
                        public void onCancelled(DatabaseError error) {
                            // Failed to read value
                            Log.w(TAG, "Failed to read value.", error.toException());
                        }
                    }
            );
            usernameListReq = true;
        }
        if(usernameList != null){
            return usernameList;
        }
        return null;
    }
    
    /**
     * Picks a registered name by its position in usernameList and applies it with setPlayerName.
     * If the list has not loaded yet or index is past its end, only a warning is logged.
     */
    public static void selectUserName(int index){
        if(usernameList != null && index < usernameList.length){
            setPlayerName(usernameList[index]);
        } else {
            Log.w(TAG, "Could not select username");
        }
    }
    
    /**
     * Asks registerUsername to claim attemptUserName for slot index. setUsernameStatus drops to 0
     * at once and later becomes the server's integer reply, or -1 when the call fails or replies
     * null.
     */
    public static void attemptRegisterPlayerName(String attemptUserName, int index){
        init();
        if(userID == null){
            return;
        }
        setUsernameStatus = 0;
        Map<String, Object> data =  new HashMap<>();
        data.put("desiredUsername", attemptUserName);
        data.put("index", index);
        mFunctions.getHttpsCallable("registerUsername").call(data)
        .continueWith(new Continuation<HttpsCallableResult, String>() {
            @Override
            public String then(Task<HttpsCallableResult> task) throws Exception {
                try {
                    // The cast expects an integer reply; any other type throws ClassCastException,
                    // and the catch below turns that into -1.
                    Integer response = (Integer) task.getResult().getData();
                    if (response != null) {
                        setUsernameStatus = response;
                    } else {
                        setUsernameStatus = -1;
                    }
                } catch (Exception e){
                    setUsernameStatus = -1;
                }
                return "";
            }
        });
    }
    
    public static int getRegisterPlayerNameStatus(){
        return setUsernameStatus;
    }
    
    /**
     * Fetches the server time from getTimeTest as a string and stores it as a double, which
     * getTime hands out once.
     */
    public static void requestTime(){
        init();
        if(userID == null){
            return;
        }
        mFunctions.getHttpsCallable("getTimeTest").call().
            continueWith(new Continuation<HttpsCallableResult, String>() {
                @Override
                public String then(Task<HttpsCallableResult> task) throws Exception {
                    String out = (String) task.getResult().getData();
                    // A reply that is not a numeric string throws here, so lastCurrentTime stays
                    // -1.
                    lastCurrentTime = Double.parseDouble(out);
                    return "";
                }
            });
    }
    
    /**
     * One-shot read: it returns the stored time and resets it to -1, so -1 means no new answer
     * since the last call. Example: after a reply of "1000.5", the first call returns 1000.5 and
     * the next returns -1.
     */
    public static double getTime(){
        double val = lastCurrentTime;
        lastCurrentTime = -1;
        return val;
    }

    /**
     * Friend changes go only through the callable; the current list is read back through
     * getCurrentFriendsList.
     */
    public static void addFriend(String friendUsername){
        if(userID == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("friendUsername", friendUsername);
        mFunctions.getHttpsCallable("addFriend").call(data)
            .continueWith(new Continuation<HttpsCallableResult, String>() {
                @Override
                public String then(Task<HttpsCallableResult> task) throws Exception {
                    return "";
                }
        });
    }

    public static void removeFriend(String friendUsername){
        if(userID == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("friendUsername", friendUsername);
        mFunctions.getHttpsCallable("removeFriend").call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        return "";
                    }
                });
    }

    public static String[][] getCurrentFriendsList(){
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        return room.getCurrentFriendsList();
    }
    
    /**
     * Logs an event with no parameters; calls made before initialize created the Analytics
     * instance are dropped.
     */
    public static void analyticsEvent(String eventName){
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventName, null);
        }
    }
    
    /**
     * Passes the flag straight to room.setSus, creating room first if needed.
     */
    public static void cleanMarkedFiles(boolean sus){
    	if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        room.setSus(sus);
    }

    // Saves
    private static Map<String, Object> currentSavingMap = new HashMap<>();
    /**
     * Whole user document from the last successful startLoad; every getLoad* reader returns its
     * default while this is null.
     */
    private static DocumentSnapshot currentLoadingMap = null;
    /**
     * Same role as currentLoadingMap, but for the shared _vars document that startServerVarLoad
     * reads.
     */
    private static DocumentSnapshot serverLoadingMap = null;
    /**
     * Status codes shared by save, load and server-variable load: 0 pending or not started, 1
     * success, 2 failure, 3 document missing, which only the loads use.
     */
    private static int STATUS_EMPTY = 0;
    private static int STATUS_SUCCESS = 1;
    private static int STATUS_FAIL = 2;
    private static int STATUS_NO_DATA = 3;
    private static int lastSaveStatus = STATUS_EMPTY;
    private static int lastLoadStatus = STATUS_EMPTY;
    private static int lastVarLoadStatus = STATUS_EMPTY;

    public static int saveStatus(){
        return lastSaveStatus;
    }
    
    public static int loadStatus(){
        return lastLoadStatus;
    }
    
    /**
     * Starts a new save batch: entries added afterwards collect in currentSavingMap until
     * commitSave writes them, and the previous status is reset to pending.
     */
    public static void beginSave(){
        lastSaveStatus = STATUS_EMPTY;
        currentSavingMap.clear();
    }
    
    /**
     * Numbers are stored as doubles; getLoad reads them back with getDouble.
     */
    public static void addSaveEntry(String title, double val){
        currentSavingMap.put(title, val);
    }
    
    public static void addSaveEntryString(String title, String val){
        currentSavingMap.put(title, val);
    }
    
    /**
     * Parses listString as a JSON array and stores it as a list under title. Firestore does not
     * accept an array directly inside another array, so each inner array becomes a map with keys
     * "0", "1", ... plus "length". getLoadList turns that map back into an array. Example:
     * "[[4,5],7]" is saved as [{"0":4,"1":5,"length":2}, 7]. Invalid JSON is logged and the entry
     * is skipped.
     */
    public static void addSaveEntryList(String title, String listString){
        try{
    		JSONArray arr = new JSONArray(listString);
    		List<Object> list = new ArrayList<Object>();
    		for(int i=0; i<arr.length(); i++){
    			Object val = arr.get(i);
    			if (val instanceof JSONArray) {
                    Map<String, Object> jsonValMap = new HashMap<>();
    				JSONArray multiArr = (JSONArray) val;
    				int len = multiArr.length();
    				for(int j=0; j<len; ++j){
    					jsonValMap.put(""+j, multiArr.get(j));
    				}
    				// Storing length lets getLoadList rebuild the array by index, including an
    				// empty inner array, which would otherwise be an empty map.
    				jsonValMap.put("length", len);
    				val = jsonValMap;
    			}
    			list.add(val);
    		}
    		currentSavingMap.put(title, list);
    	} catch(Exception e){
    		Log.e(TAG, "addSaveEntryList", e);
    	}
    }
    
    /**
     * Creates an empty map that the addPartSaveEntryMap* methods fill. Calling it again with the
     * same title replaces that map and discards the parts added so far.
     */
    public static void startSaveEntryMap(String title){
        currentSavingMap.put(title, new HashMap<String, Object>());
    }
    
    /**
     * Adds a string field to a map that startSaveEntryMap created; if no map exists under title,
     * the value is dropped without a log.
     */
    public static void addPartSaveEntryMapS(String title, String mapIdentifier, String strVal){
        Map<String, Object> map_ = (Map<String, Object>) currentSavingMap.get(title);
        if(map_ != null){
            map_.put(mapIdentifier, strVal);
        }
    }

    /**
     * Same as addPartSaveEntryMapS but for a number, which is stored as a double whatever the
     * parameter's name.
     */
    public static void addPartSaveEntryMapD(String title, String mapIdentifier, double intVal){
        Map<String, Object> map = (Map<String, Object>) currentSavingMap.get(title);
        if(map != null){
            map.put(mapIdentifier, intVal);
        }
    }
    
    /**
     * Stores a JSON array under mapIdentifier inside the title map. Elements are added as
     * JSONArray returns them; unlike addSaveEntryList, inner arrays are not converted to maps.
     */
    public static void addPartSaveEntryMapL(String title, String mapIdentifier, String listString){
    	Map<String, Object> map = (Map<String, Object>) currentSavingMap.get(title);
    	if(map != null){
            try{
            	JSONArray arr = new JSONArray(listString);
            	List<Object> list = new ArrayList<Object>();
            	for(int i=0; i<arr.length(); i++){
            		list.add(arr.get(i));
            	}
            	map.put(mapIdentifier, list);
        	} catch(Exception e){
			    Log.e(TAG, "addPartSaveEntryMapL", e);
		    }
    	}
    }
    
    /**
     * Writes the batch to _data/<uid> with merge, so fields absent from currentSavingMap keep
     * their stored values. lastSaveStatus moves from 0 to 1 or 2 when Firestore answers, and
     * saveStatus exposes it.
     */
    public static void commitSave(){
        lastSaveStatus = STATUS_EMPTY;
        // initialize may pick up a restored user here, so a save made right after start-up can
        // still find userID.
        initialize();
        if(userID == null){
            // No longer signed in!
            lastSaveStatus = STATUS_FAIL;
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(FIRESTORE_COLLECTION).document(userID)
                .set(currentSavingMap, SetOptions.merge())
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    Log.e(TAG, "save success ");
                    lastSaveStatus = STATUS_SUCCESS;
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.e(TAG, "save fail");
                    lastSaveStatus = STATUS_FAIL;
                }
            });
    }
    
    /**
     * Reads _data/<uid> once. lastLoadStatus becomes 1 and the snapshot is kept in
     * currentLoadingMap; it becomes 3 if the document does not exist, and 2 on failure or when no
     * uid is known.
     */
    public static void startLoad(){
        lastLoadStatus = STATUS_EMPTY;
        // The previous snapshot is cleared first, so readers return defaults rather than old
        // values while this load is pending.
        currentLoadingMap = null;
        initialize();
        if(userID == null){
            // No longer signed in!
            lastLoadStatus = STATUS_FAIL;
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection(FIRESTORE_COLLECTION).document(userID);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        currentLoadingMap = document;
                        lastLoadStatus = STATUS_SUCCESS;
                    } else {
                        Log.e(TAG, "No such document");
                        lastLoadStatus = STATUS_NO_DATA;
                    }
                } else {
                    Log.e(TAG, "get failed with ", task.getException());
                    lastLoadStatus = STATUS_FAIL;
                }
            }
        });
    }
    
    /**
     * Returns the field as a double, or -1.0 when nothing is loaded or the field is absent, so a
     * stored -1 reads the same as a missing field.
     */
    public static double getLoad(String varName){
        if(currentLoadingMap != null){
            Double res = currentLoadingMap.getDouble(varName);
            if (res != null) {
                return res;
            }
        }
        return -1.0;
    }
    
    /**
     * Returns "" when nothing is loaded or the field is absent.
     */
    public static String getLoadString(String varName){
        if(currentLoadingMap != null){
            String res = currentLoadingMap.getString(varName);
            if (res != null) {
                return res;
            }
        }
        return "";
    }
    
    /**
     * Inverse of addSaveEntryList: returns the stored list as JSON text, turning each map element
     * back into an array. Example: [{"0":4,"1":5,"length":2}, 7] becomes "[[4,5],7]". A missing
     * field, no snapshot or a JSON error gives "[]".
     */
    public static String getLoadList(String varName){
    	if(currentLoadingMap != null){
    		List<Object> list = (List<Object>) currentLoadingMap.get(varName);
    		if(list == null){
    			return "[]";
    		}
    		try{
    			JSONArray arr = new JSONArray();
    			for(int i=0; i<list.size(); i++){
    				Object val = list.get(i);
    				if(val instanceof Map){
    					Map<?, ?> map = (Map<?, ?>) val;
    					Object lObj = map.get("length");
    					int len = -1;
    					// Firestore returns whole numbers as Long and other numbers as Double, and
    					// Integer is accepted too; any other type leaves len at -1 and switches to
    					// the key-based rebuild.
    					if(lObj instanceof Double){
    						len = ((Double) lObj).intValue();
    					}else if(lObj instanceof Long){
    						len = ((Long) lObj).intValue();
    					}else if(lObj instanceof Integer){
    						len = (int) lObj;
    					}
    					JSONArray arr1 = new JSONArray();
    					// With a length, indices 0 to len-1 are read in order, so the inner array
    					// comes back with exactly len slots.
    					if(len != -1){
    						for(int j=0; j<len; ++j){
    							arr1.put(j, map.get(""+j));
    						}
    					} else {
    						// Without a length, each key is parsed as an index; JSONArray.put pads
    						// any gap below a key with nulls.
    						for(Map.Entry<?, ?> e: map.entrySet()){
    							String key = (String) e.getKey();
    							Object value = e.getValue();
    							arr1.put(Integer.parseInt(key), value);
    						}
    					}
    					arr.put(i, arr1);
    				}else{
    					arr.put(i, val);
    				}
    			}
    			return arr.toString();
    		} catch(JSONException e) {
    			Log.e("TeldeVia", "getLoadList", e);
    			return "[]";
    		}	
    	}
    	return "[]";
    }
    
    /**
     * Lets the host choose between getLoadString and getLoad for a field whose type it does not
     * know; it also returns false when nothing is loaded.
     */
    public static boolean isStringType(String varName){
        if(currentLoadingMap != null){
            return currentLoadingMap.get(varName) instanceof String;
        }
        return false;
    }
    
    /**
     * Lists the keys of a map field in the map's iteration order; the result is empty when the
     * field is missing or nothing is loaded.
     */
    public static String[] getMapKeyList(String title){
        String[] noData = new String[0];
        if(currentLoadingMap != null){
            Map<String, Object> map_ = (Map<String, Object>) currentLoadingMap.get(title);
            if(map_ == null){
                return noData;
            }
            return map_.keySet().toArray(new String[0]);
        }
        return noData;
    }
    
    /**
     * Returns one entry of a map field, encoded for the host. A single value comes back as two
     * cells with "A" first; a list comes back as one cell per element with no "A". Each value
     * carries "S" for a string or "D" for anything else. Examples: "sword" gives ["A","Ssword"],
     * 3L gives ["A","D3"], and the list ["x", 2.5] gives ["Sx","D2.5"].
     */
    public static String[] getMapEntry(String title, String mapId){
        String[] noData = new String[0];
        if(currentLoadingMap != null){
            Map<String, Object> map_ = (Map<String, Object>) currentLoadingMap.get(title);
            if(map_ == null){
                return noData;
            }
            Object tVal = map_.get(mapId);
            if(tVal instanceof String){
                return oneElementData(tVal);
            } else if (tVal instanceof List){
            	List<Object> list = (List<Object>) tVal;
            	String arr[] = new String[list.size()];
            	for(int i=0; i < list.size(); ++i){
            		arr[i] = singleValStringify(list.get(i));
            	}
            	return arr;
            }
            // A missing mapId also ends up here and gives ["A","Dnull"].
            return oneElementData(tVal);
        }
        return noData;
    }
    
    /* Preloads */
    private static String currentValue = "Hello World";
    /**
     * Shared by every section; it is created lazily wherever it is first needed and replaced by
     * signout.
     */
    private static Rooms room;
    /**
     * Display and movement data sent through room; the appearance, guild and companion setters
     * write into data.displayData and then call room.updateData.
     */
    private static Rooms.SendData data = new Rooms.SendData();
    /**
     * Stays null until initialize sets it the first time.
     */
    public static String deviceId = null;
    /**
     * Non-null while a user is signed in as far as this class knows; most network methods return
     * early while it is null.
     */
    private static String userID = null;
    private static String username = null;
    /**
     * -1 means no unread server time; see getTime.
     */
    private static double lastCurrentTime = -1;
    public static Activity activity;
    public static int logoRes = -1;
    public static int themeRes = -1;
    private static String[] usernameList = null;
    /**
     * True once the username list listener has been attached, which keeps getUserNameList from
     * adding another.
     */
    private static boolean usernameListReq = false;
    private static ValueEventListener usernameListListener = null;
    /**
     * 0 while a registration is pending or none was made; otherwise the server's reply, or -1 on
     * error.
     */
    private static int setUsernameStatus = 0;
    
    /**
     * Last level passed to switchLevels; notifyOnline, the party event subscription and
     * startPartyDungeon all read it.
     */
    private static String lastLocation = null;
    
    /**
     * Set by the first initialize and never removed, so the listener stays registered across
     * sign-outs and is re-armed by clearing userID.
     */
    private static FirebaseAuth.AuthStateListener mAuthListener = null;
    private static FirebaseFunctions mFunctions;
    private static boolean setupDone = false;
    
    /**
     * Copies appearance values into fields a to f of data.displayData and republishes them through
     * room. accentsNumIn is boxed into a List<Double> element by element, and the two string
     * arrays are wrapped by Arrays.asList, which stays backed by the caller's arrays.
     */
    public static void setPlayerStatic(double leftEyeHairIn, double rightEyeHairIn, double eyeColorIn, double[] accentsNumIn, String accessories[], String[] accessoryColor){
        List<Double> list = new ArrayList<Double>();
        for(int i=0; i<accentsNumIn.length; ++i){
            list.add(accentsNumIn[i]);
        }
        data.displayData.a = leftEyeHairIn;
        data.displayData.b = rightEyeHairIn;
        data.displayData.c = eyeColorIn;
        data.displayData.d = list;
        data.displayData.e = Arrays.asList(accessories);
        data.displayData.f = Arrays.asList(accessoryColor);
        if(room == null){
            room = new Rooms(FirebaseDatabase.getInstance());
        }
        room.updateData(username, data.displayData);
    }
    
    /**
     * Takes the appearance in the JSON form that Rooms.DisplayData.toJSONObject writes (PlayerClass,
     * P0, P1, SAWLFstats and the first two slots of PlayerEquipmentOrder) and hands it to
     * setPlayerStatic, which copies it into fields a to f of data.displayData and republishes it.
     * The guild and companion fields stay as their listeners set them. Invalid JSON is logged and
     * dropped.
     */
    public static void setPlayerDisplay(String json){
        try {
            JSONObject display = new JSONObject(json);
            JSONArray stats = display.getJSONArray("SAWLFstats");
            JSONArray equipmentOrder = display.getJSONArray("PlayerEquipmentOrder");
            double[] statArray = new double[stats.length()];
            for(int i=0; i<statArray.length; ++i){
                statArray[i] = stats.getDouble(i);
            }
            String[][] slots = new String[2][];
            for(int i=0; i<2; ++i){
                JSONArray slot = equipmentOrder.getJSONArray(i);
                slots[i] = new String[slot.length()];
                for(int j=0; j<slot.length(); ++j){
                    slots[i][j] = slot.getString(j);
                }
            }
            setPlayerStatic(display.getDouble("PlayerClass"), display.getDouble("P0"), display.getDouble("P1"),
                    statArray, slots[0], slots[1]);
        } catch(JSONException e){
            Log.e(TAG, "setPlayerDisplay", e);
        }
    }

    /*
     * Helper Method
     */
    public static String[] oneElementData(Object tVal){
        // Wraps a single value in the two-cell "A" form that getMapEntry returns.
        return new String[]{"A", singleValStringify(tVal)};
    }

    /**
     * Produces "S" followed by the string itself, or "D" followed by the toString of anything
     * else, so 5L becomes "D5", 2.5 becomes "D2.5" and null becomes "Dnull".
     */
    public static String singleValStringify(Object tVal){
        if(tVal instanceof String){
            return "S"+tVal;
        }
        return "D"+tVal;
    }

    /**
     * Returns a list field of the shared _vars document with each element prefixed as in
     * singleValStringify; the result is empty when nothing is loaded or the field is absent.
     */
    public static String[] getServerVarLoadList(String varName){
    	String[] arr = new String[0];
    	if(serverLoadingMap != null){
    		Object val = serverLoadingMap.get(varName);
    		if(val == null){
    		    return arr;
    		}
    		List<Object> list = (List<Object>) val;
    		arr = new String[list.size()];
    		for(int i=0; i < list.size(); ++i){
    			arr[i] = singleValStringify(list.get(i));
    		}
    		return arr;
    	}
    	return arr;
    }

    @IgnoreExtraProperties
    private static class OnlineData {
        public Map<String, String> t;
        public String l;
        public String u;
        public String d;

        public OnlineData(){

        }

        public OnlineData(Map<String, String> t, String l, String u, String d){
            this.t = t;
            this.l = l;
            this.u = u;
            this.d = d;
        }
    }

    /* Start IdleMMO Api */
    private static DatabaseReference root = null;
    /**
     * Each DatabaseReference is paired with the listener attached to it, so the stop methods can
     * detach exactly that listener.
     */
    private static DatabaseReference playerGuildIdRoom = null;
    private static ValueEventListener guildIdListener = null;
    private static DatabaseReference guildPlayerRoom = null;
    private static ChildEventListener guildPlayerListener = null;
    private static DatabaseReference guildApplicantRoom = null;
    private static ChildEventListener guildApplicantListener = null;
    private static DatabaseReference guildInviteChecker = null;
    private static ChildEventListener guildInviteListener = null;
    private static DatabaseReference guildPointChecker = null;
    private static ValueEventListener guildPointListener = null;
    /**
     * Firestore registration for the guild stats document; calling remove stops that snapshot
     * listener.
     */
    private static ListenerRegistration guildStatDocUnsubscribe = null;

    /**
     * Event type names placed in the first cell of each guild event row; see addGuildEvent and
     * getGuildEvents.
     */
    private static final String GUILD_EVENT_DISPLAY_LOAD = "GUILD_EVENT_DISPLAY_LOAD";
    private static final String GUILD_EVENT_RANK_CHANGE = "GUILD_EVENT_RANK_CHANGE";
    private static final String GUILD_EVENT_GUILD_INVITE = "GUILD_EVENT_GUILD_INVITE";
    private static final String GUILD_EVENT_GUILD_STAT_CHANGE = "GUILD_EVENT_GUILD_STAT_CHANGE";
    private static final String GUILD_EVENT_NOT_IN_GUILD = "GUILD_EVENT_NOT_IN_GUILD";

    /**
     * Values repeat between these constants, for example "i" for both the invite child and the
     * icon field. A constant must therefore be picked by where it is used, not by its value.
     */
    public static final String GUILD_MEMBER_REF = "m";
    public static final String GUILD_REQUEST_REF = "w";
    public static final String GUILD_CHAT_REF = "c";
    public static final String GUILD_POINTS_REF = "p";
    public static final String PERSONAL_CURRENT_GUILD_REF = "g";
    public static final String PERSONAL_GUILD_INVITE_REF = "i";
    public static final String PERSONAL_LAST_MESSAGE_REF = "t";
    public static final String PERSONAL_CONTRIBUTION_REF = "p";
    public static final String DISPLAY_GUILD_NAME = "n";
    public static final String DISPLAY_GUILD_ICON = "i";

    /**
     * Shared no-op continuation for callables whose results are ignored; its raw type lets it be
     * passed to any continueWith call here.
     */
    private static final Continuation EMPTY_CONTINUE = new Continuation<HttpsCallableResult, String>() {
        @Override
        public String then(Task<HttpsCallableResult> task) throws Exception {
            return "";
        }
    };

    /**
     * Child key in a party's member node that holds the leader's uid instead of a member record;
     * addPartyPlayer handles it separately.
     */
    public static final String LEADER_KEY = "_lead";
    
    // Activation status for Guilds
    private static int createGuildStatus = 0;
    
    // Current persisting data
    private static String currentGuildId = null;
    /**
     * Name and icon last seen in the guild stats document; each snapshot is compared with it to
     * decide whether to send a display event.
     */
    private static GuildDisplay currentDisplayGuild = null;
    /**
     * Guild members keyed by uid, each a String[] built by addGuildPlayer; memberLock guards it.
     */
    private static Map<String, String[]> guildPlayerList = new HashMap<String, String[]>();
    /**
     * A marker, not a cached value: getGuildMembers sets it to "A" and every member change resets
     * it to null, so guildMemberCached tells whether the list changed since it was last read.
     */
    private static String guildPlayerListCache = null;
    private static Map<String, String[]> guildApplicantList = new HashMap<String, String[]>();
    /**
     * Copy of the applicants built by getGuildApplicants; null means it has to be rebuilt from
     * guildApplicantList.
     */
    private static String[][] applicantListCache = null;

    // Events that need to be processed for user
    private static ArrayList<String[]> guildEventList = new ArrayList<String[]>();
    /**
     * -1 until a points value has arrived.
     */
    private static int guildPoints = -1;
    /**
     * This user's rank as last reported by the member listener; -1 when not in a guild.
     */
    private static int myRank = -1;

    /**
     * These locks guard the member and applicant maps, which listener callbacks write while the
     * host's getters read them.
     */
    private static Object memberLock = new Object();
    private static Object applicantLock = new Object();

    /**
     * Starts watching this user's guild id at _usgu/<uid>/g. Every value, including the first
     * read, goes to onGuildUpdated, which builds the rest of the guild listeners.
     */
    public static void beginGuildListen(String uid){
        Log.i(TAG, "Guild Start");
        clearGuildStatus();
        if(root == null) {
            root = FirebaseDatabase.getInstance().getReference();
        }
        playerGuildIdRoom = root.child(UID_GUILD_COLLECTION).child(uid).child(PERSONAL_CURRENT_GUILD_REF);
        guildIdListener = new GuildListener();
        playerGuildIdRoom.addValueEventListener(guildIdListener);
    }

    /**
     * Detaches the guild id listener and resets guild state to its not-loaded values;
     * stopGuildListen detaches the listeners for the guild itself.
     */
    public static void clearGuildStatus(){
        if(playerGuildIdRoom != null && guildIdListener != null) {
            playerGuildIdRoom.removeEventListener(guildIdListener);
        }
        createGuildStatus = 0;
        currentGuildId = null;
        currentDisplayGuild = null;
        guildPlayerList = new HashMap<String, String[]>();
        guildPlayerListCache = null;
        guildApplicantList = new HashMap<String, String[]>();
        applicantListCache = null;
        guildPoints = -1;
        myRank = -1;
        guildEventList = new ArrayList<String[]>();
    }

    /**
     * Detaches every listener tied to the current guild and tells room to stop guild chat. The
     * guild id listener stays attached, so a later id change can rebuild the rest.
     */
    public static void stopGuildListen(){
    	if(room != null){
    	    room.stopGuildListen();
    	}
        if(guildPlayerRoom != null && guildPlayerListener != null){
            guildPlayerRoom.removeEventListener(guildPlayerListener);
        }
        if(guildApplicantRoom != null && guildApplicantListener != null) {
            guildApplicantRoom.removeEventListener(guildApplicantListener);
            // Only guildApplicantRoom is nulled, because startReadApplicants treats null as
            // "attach the applicant listener again".
            guildApplicantRoom = null;
        }
        if(guildInviteChecker != null && guildInviteListener != null) {
            guildInviteChecker.removeEventListener(guildInviteListener);
        }
        if(guildPointChecker != null && guildPointListener != null) {
            guildPointChecker.removeEventListener(guildPointListener);
        }
        if(guildStatDocUnsubscribe != null){
            guildStatDocUnsubscribe.remove();
        }
    }


    /**
     * Runs on every guild id value. It first detaches the old guild's listeners and clears member,
     * applicant and point data. It then either waits for invites when there is no guild, or
     * attaches listeners for members, chat, points and the stats document.
     */
    public static void onGuildUpdated(String newGuildId){
        stopGuildListen();
        currentGuildId = newGuildId;
        guildPlayerList = new HashMap<String, String[]>();
        guildPlayerListCache = null;
        guildApplicantList = new HashMap<String, String[]>();
        applicantListCache = null;
        guildPoints = -1;
        // Not in a guild: sends NOT_IN_GUILD and a DISPLAY_LOAD with an empty name and icon "0".
        // It then sets the published g and h to "" and 0, resets myRank, and listens for invites
        // at _usgu/<uid>/i.
        if(currentGuildId == null) {
            addGuildEvent(GUILD_EVENT_NOT_IN_GUILD, "");
            addGuildEvent(GUILD_EVENT_DISPLAY_LOAD, "", "0");
            currentDisplayGuild = new GuildDisplay("", 0);
            data.displayData.g = currentDisplayGuild.name;
            data.displayData.h = currentDisplayGuild.icon;
            room.updateData(username, data.displayData);
            myRank = -1;
            guildInviteChecker = root.child(UID_GUILD_COLLECTION).child(userID).child(PERSONAL_GUILD_INVITE_REF);
            guildInviteListener = new GuildInviteListener();
            guildInviteChecker.addChildEventListener(guildInviteListener);
            return;
        }
        Log.i(TAG, "Joined "+currentGuildId);

        guildPlayerRoom = root.child(GUILD_COLLECTION).child(currentGuildId).child(GUILD_MEMBER_REF);
        guildPlayerListener = new GuildPlayerListener();
        guildPlayerRoom.addChildEventListener(guildPlayerListener);
        
        // Reads this user's last message time once and starts guild chat 30 minutes (1,800,000 ms)
        // before it. Example: a stored t of 10,000,000 starts reading at 8,200,000.
        // With no stored value the start is the local clock minus 30 minutes, and Math.max keeps
        // it from going below 0.
        root.child(UID_GUILD_COLLECTION).child(userID).child(PERSONAL_LAST_MESSAGE_REF).addListenerForSingleValueEvent(
                new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                long timeStart = System.currentTimeMillis();
                if(snapshot.exists()){
                    timeStart = snapshot.getValue(Rooms.TimestampHolder.class).t;
                }
                if(room == null){
                    room = new Rooms(FirebaseDatabase.getInstance());
                }
                timeStart = Math.max(0, timeStart-30*DateUtils.MINUTE_IN_MILLIS);
                room.startReadGuildMessages(currentGuildId, timeStart);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
        
        // Begin read point information
        guildPointListener = new GuildPointListener();
        guildPointChecker = root.child(GUILD_COLLECTION).child(currentGuildId).child(GUILD_POINTS_REF);
        guildPointChecker.addValueEventListener(guildPointListener);

        // The stats document must contain n and i, or the snapshot is logged and ignored. A
        // changed name or icon rebuilds currentDisplayGuild, sends DISPLAY_LOAD and republishes
        // the display data. Every valid snapshot then sends STAT_CHANGE with the non-null values
        // of stats, e.g. [GUILD_EVENT_GUILD_STAT_CHANGE, "3", "7"].
        guildStatDocUnsubscribe = FirebaseFirestore.getInstance().collection(GUILD_STAT_COLLECTION)
                .document(currentGuildId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot dSnap, FirebaseFirestoreException error) {
                        if(dSnap == null || !dSnap.contains(DISPLAY_GUILD_NAME) || !dSnap.contains(DISPLAY_GUILD_ICON)){
                            Log.e(TAG, "CRITICAL ERROR: Missing data for guild id "+currentGuildId);
                            return;
                        }
                        if(currentDisplayGuild == null ||
                            !Objects.equals(currentDisplayGuild.name, dSnap.get(DISPLAY_GUILD_NAME, String.class))
                            || currentDisplayGuild.icon != dSnap.get(DISPLAY_GUILD_ICON, Integer.class)){
                            currentDisplayGuild = new GuildDisplay(
                                dSnap.get(DISPLAY_GUILD_NAME, String.class),
                                dSnap.get(DISPLAY_GUILD_ICON, Integer.class)
                            );
                                
                            if(currentDisplayGuild.name != null){
                                addGuildEvent(GUILD_EVENT_DISPLAY_LOAD, currentDisplayGuild.name,
                                    ""+currentDisplayGuild.icon);
                                data.displayData.g = currentDisplayGuild.name;
                                data.displayData.h = currentDisplayGuild.icon;
                                room.updateData(username, data.displayData);
                            }
                        }
                        List<Long> stats = (List<Long>) dSnap.get("stats");
                        List<String> statStrings = new ArrayList<String>();
                        statStrings.add(GUILD_EVENT_GUILD_STAT_CHANGE);
                        for(Long n: stats){
                            if(n == null){
                                continue;
                            }
                            statStrings.add(n.toString());
                        }
                        addGuildEvent(statStrings.toArray(new String[0]));
                    }
        });
    }

    /**
     * Queues one event row whose first cell is the event type; rows wait until getGuildEvents
     * empties the queue.
     */
    public static synchronized void addGuildEvent(String ... args){
        Log.i(TAG, "GUILD_EVENT "+args[0]);
        guildEventList.add(args);
    }

    /**
     * Keeps guildPlayerList in step with the guild member node. An added or changed member becomes
     * [a, b, c, d, e, f, g, uid] with the numbers as strings, and records without a are ignored.
     * If the record is this user's and its g differs from myRank, myRank is updated and a
     * RANK_CHANGE event is sent. Every change resets guildPlayerListCache.
     */
    public static void addGuildPlayer(ChangeType changeType, String key, DataSnapshot snapshot){
        switch (changeType){
            case ADD:
            case CHANGE:
                GuildPlayer player = snapshot.getValue(GuildPlayer.class);
                if(player.a == null){
                    return;
                }
                if(key != null && key.equals(userID) && player.g != myRank){
                    myRank = player.g;
                    addGuildEvent(GUILD_EVENT_RANK_CHANGE, ""+player.g);
                }
                String[] arr = {
                        player.a,
                        player.b,
                        ""+player.c,
                        ""+player.d,
                        ""+player.e,
                        ""+player.f,
                        ""+player.g,
                        key
                };
                
                synchronized(memberLock){
                    guildPlayerList.put(key, arr);
                    guildPlayerListCache = null;
                }
                break;
            case REMOVE:
            	synchronized(memberLock){
            		guildPlayerList.remove(key);
            		guildPlayerListCache = null;
            	}
                break;
        }
    }

    /**
     * Same pattern for join requests: rows are [a, b, uid], and records missing a or b are
     * skipped.
     */
    public static void addGuildApplicant(ChangeType changeType, String key, DataSnapshot snapshot){
        switch (changeType){
            case ADD:
            case CHANGE:
                GuildApplicant applicant = snapshot.getValue(GuildApplicant.class);
                if(applicant.a == null || applicant.b == null){
                    return;
                }
                String[] arr = {
                        applicant.a,
                        applicant.b+"",
                        key
                };
                
                synchronized (applicantLock){
                    guildApplicantList.put(key, arr);
                    applicantListCache = null;
                }
                break;
            case REMOVE:
            	synchronized(applicantLock){
            		guildApplicantList.remove(key);
                    applicantListCache = null;
            	}
                break;
        }
    }

    /**
     * Attaches the applicant listener the first time getGuildApplicants runs while in a guild; it
     * stays attached until stopGuildListen clears guildApplicantRoom.
     */
    public static void startReadApplicants(){
        if(guildApplicantRoom == null && currentGuildId != null) {
            guildApplicantRoom = root.child(GUILD_COLLECTION).child(currentGuildId).child(GUILD_REQUEST_REF);
            guildApplicantListener = new GuildApplicantListener();
            guildApplicantRoom.addChildEventListener(guildApplicantListener);
        }
    }
    

    /**
     * Immutable name and icon pair, so a new snapshot can be compared with the last one.
     */
    private static class GuildDisplay {
        public final String name;
        public final int icon;

        public GuildDisplay(String name, int icon){
            this.name = name;
            this.icon = icon;
        }
    }

    /**
     * Says which child callback produced an update; the add* methods handle ADD and CHANGE the
     * same way.
     */
    private enum ChangeType {
        ADD,
        CHANGE,
        REMOVE
    }

    /**
     * Forwards every guild id value to onGuildUpdated, including null when the user has no guild.
     */
    private static class GuildListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String guildId = snapshot.getValue(String.class);
            onGuildUpdated(guildId);
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Routes member child events to addGuildPlayer; moves are ignored because the map keeps no
     * order.
     */
    private static class GuildPlayerListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            addGuildPlayer(ChangeType.ADD, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            addGuildPlayer(ChangeType.CHANGE, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            addGuildPlayer(ChangeType.REMOVE, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Keeps guildPoints at the last non-null value; a deleted or null node leaves the old value in
     * place.
     */
    private static class GuildPointListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Integer points = dataSnapshot.getValue(Integer.class);
            if(points != null){
                guildPoints = points;
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Member record that the database maps through the public no-argument constructor, fields and
     * getters; addGuildPlayer reads g as the member's rank.
     */
    public static class GuildPlayer {
        public String a = "";
        public String b = "";
        public int c = 0;
        public int d = 0;
        public int e = 0;
        public int f = 0;
        public int g = 0;

        public GuildPlayer(String a, String b, int c, int d, int e, int f, int g){
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
            this.f = f;
            this.g = g;
        }

        public GuildPlayer(){

        }

        public String getA(){
            return a;
        }

        public String getB(){
            return b;
        }

        public int getC(){
            return c;
        }

        public int getD(){
            return d;
        }

        public int getE(){
            return e;
        }

        public int getF(){
            return f;
        }

        public int getG(){
            return g;
        }
    }

    /**
     * Applicant record; b is a Long, so a missing value stays null and addGuildApplicant can skip
     * the record.
     */
    public static class GuildApplicant {
        public String a;
        public Long b;

        public GuildApplicant(String a, Long b){
            this.a = a;
            this.b = b;
        }

        public GuildApplicant(){

        }

        public String getA(){
            return a;
        }

        public Long getB(){
            return b;
        }
    }

    private static class GuildApplicantListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            addGuildApplicant(ChangeType.ADD, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            addGuildApplicant(ChangeType.CHANGE, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            addGuildApplicant(ChangeType.REMOVE, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Turns each new invite child into a GUILD_INVITE event [type, gid, n, i]; invalid records are
     * skipped, and changes or removals are not reported.
     */
    private static class GuildInviteListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            GuildInvite inv = snapshot.getValue(GuildInvite.class);
            if(inv == null || inv.gid == null || inv.n == null){
                return;
            }

            addGuildEvent(GUILD_EVENT_GUILD_INVITE, inv.gid, inv.n, ""+inv.i);

        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    public static class GuildInvite {
        public String gid;
        public String n;
        public int i;

        public GuildInvite(){

        }

        public GuildInvite(String gid_, String n_, int i_){
            gid = gid_;
            n = n_;
            i = i_;
        }

        public String getGid(){
            return gid;
        }

        public String getN(){
            return n;
        }

        public int getI(){
            return i;
        }
    }

    /**
     * Requests guild creation through gc. createGuildStatus is 0 while pending, then the server's
     * integer reply, or -1 on failure or a null reply. The username parameter shadows the field,
     * so the argument is what gets sent.
     */
    public static void requestCreateGuild(String guildName, String username, int classNumber, int levelCombatAt, int icon) {
        createGuildStatus = 0;
        Map<String, Object> data = new HashMap<>();
        data.put("guildName", guildName);
        data.put("username", username);
        data.put("classNum", classNumber);
        data.put("lvl", levelCombatAt);
        data.put("icon", icon);
        mFunctions.getHttpsCallable("gc").call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            Integer response = (Integer) task.getResult().getData();
                            if (response != null) {
                                createGuildStatus = response;
                            } else {
                                createGuildStatus = -1;
                            }
                        } catch (Exception e){
                            createGuildStatus = -1;
                        }
                        return "";
                    }
                });
    }

    public static int getCreateGuildStatus(){
        return createGuildStatus;
    }
    /**
     * The null check tests the parameter, which shadows the field of the same name.
     */
    public static void requestJoinGuild(String guildName, String username, int level){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("guildName", guildName);
        data.put("username", username);
        data.put("level", level);
        mFunctions.getHttpsCallable("gjr").call(data)
                .continueWith(EMPTY_CONTINUE);
    }

    /**
     * Guild management calls send currentGuildId and return early while it is null, so nothing
     * goes out before the guild id listener has delivered a guild.
     */
    public static void kickGuild(String kickUid){
        if(kickUid == null || currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("uid", kickUid);
        mFunctions.getHttpsCallable("gk").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void leaveGuild(){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        mFunctions.getHttpsCallable("gvl").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void levelUpGuild(int bonus){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("bonus", bonus);
        mFunctions.getHttpsCallable("gul").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void handleGuildRequest(String uid, boolean accepted){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("uid", uid);
        data.put("statusBool", accepted);
        mFunctions.getHttpsCallable("rgh").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void sendGuildMessage(String message){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("message", message);
        mFunctions.getHttpsCallable("mgs").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void guildPointAdjust(int amount){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("points", amount);
        mFunctions.getHttpsCallable("apg").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void guildChangeRank(String uid, int newRank){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("uid", uid);
        data.put("newRank", newRank);
        mFunctions.getHttpsCallable("rcg").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * True after getGuildMembers has been read and no member has changed since.
     */
    public static boolean guildMemberCached(){
        return guildPlayerListCache != null;
    }

    /**
     * Serialises all member rows into a JSON array of arrays, e.g. [[a, b, c, d, e, f, g, uid],
     * ...], in the map's iteration order, and marks the list as read. It returns "[]" when the
     * list is empty or on a JSON error.
     */
    public static String getGuildMembers(){
    	String procString = "[]";
    	synchronized(memberLock){
    		if(guildPlayerList != null && guildPlayerList.size() != 0){
            	try{
                	JSONArray arr = new JSONArray();
                	List<String[]> vals = new ArrayList<String[]>(guildPlayerList.values());
                	for(int i=0; i<vals.size(); ++i){
                		JSONArray tArr = new JSONArray();
                		for(int j=0; j<vals.get(i).length; ++j){
                			tArr.put(j, vals.get(i)[j]);
                		}
                		arr.put(i, tArr);
                	}
                	procString = arr.toString();
            	} catch(JSONException e){
            		Log.e("TeldeVia", "guildMembers", e);
            		return "[]";
            	}
            }
    		guildPlayerListCache = "A";
    	}
        if(procString == null){
            return "[]";
        }
        return procString;
    }

    /**
     * Returns the applicant rows, rebuilding the cached copy only after an applicant change has
     * cleared it. Each row is copied, so changes to a returned row do not reach
     * guildApplicantList.
     */
    public static String [][]getGuildApplicants(){
        // Calling this is what attaches the applicant listener while in a guild.
        startReadApplicants();
        if(applicantListCache == null) {
        	synchronized (applicantLock){
        		if(guildApplicantList != null && guildApplicantList.size() != 0){
        			List<String[]> tmp = new ArrayList<String[]>(guildApplicantList.values());
        			applicantListCache = new String[tmp.size()][];
        			for(int i=0; i < tmp.size(); ++i){
        				String prev[] = tmp.get(i);
        				String n[] = new String[prev.length];
        				for(int j=0; j < prev.length; ++j){
        					n[j] = prev[j];
        				}
        				applicantListCache[i] = n;
        			}
                } else {
                    applicantListCache = new String[0][0];
                }
        	}
        }
        if(applicantListCache == null){
            return new String[0][0];
        }
        return applicantListCache;
    }

    /**
     * Empties the event queue: it returns all queued rows in arrival order and replaces the list,
     * so each event is delivered once.
     */
    public static synchronized String [][]getGuildEvents(){
        if(guildEventList == null || guildEventList.size() == 0){
            return new String[0][0];
        }
        String[][] procList = new String[guildEventList.size()][];
        for(int i=0; i< procList.length; ++i){
        	procList[i] = guildEventList.get(i);
        }
        guildEventList = new ArrayList<>();
        return procList;
    }

    /**
     * Sends the invite's guild id with the player's name, class and level through iga; the
     * callable result is ignored.
     */
    public static void acceptGuildInvite(String gid_l, String username_l, int classNumber, int levelCombat){

        if(username_l == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", gid_l);
        data.put("username", username_l);
        data.put("classNum", classNumber);
        data.put("level", levelCombat);
        mFunctions.getHttpsCallable("iga").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void rejectGuildInvite(String gid_l){
        Map<String, Object> data = new HashMap<>();
        data.put("gid", gid_l);
        mFunctions.getHttpsCallable("igr").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void updateGuildRep(String username_l, int classNumber, int levelCombat){
        if(username_l == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("username", username_l);
        data.put("classNum", classNumber);
        data.put("level", levelCombat);
        mFunctions.getHttpsCallable("rgu").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * Looks up a member row by its map key, the member's uid.
     */
    public static String[] getFromGuild(String uid){
        if(guildPlayerList != null) {
            String row[] = guildPlayerList.get(uid);
            if(row == null){
                return new String[0];
            }
            return row;
        }
        return new String[0];
    }

    public static void sendGuildInvite(String targetUsername_){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("targetUsername", targetUsername_);
        mFunctions.getHttpsCallable("igs").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * -1 until the points listener has delivered a value.
     */
    public static int getGuildPoints(){
        return guildPoints;
    }

    public static void setWantedBonus(int bonus){
        if(currentGuildId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("gid", currentGuildId);
        data.put("bonus", bonus);
        mFunctions.getHttpsCallable("bws").call(data).continueWith(EMPTY_CONTINUE);
    }
    
    public static int loadVarStatus(){
        return lastVarLoadStatus;
    }
    
    /**
     * Reads the shared document _vars/_vars once, with the same status codes as startLoad but kept
     * in lastVarLoadStatus; it does not check userID.
     */
    public static void startServerVarLoad(){
        lastVarLoadStatus = STATUS_EMPTY;
        serverLoadingMap = null;
        initialize();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection(FIRESTORE_VARS).document(FIRESTORE_VARS);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        serverLoadingMap = document;
                        lastVarLoadStatus = STATUS_SUCCESS;
                    } else {
                        Log.e(TAG, "No such document");
                        lastVarLoadStatus = STATUS_NO_DATA;
                    }
                } else {
                    Log.e(TAG, "get failed with ", task.getException());
                    lastVarLoadStatus = STATUS_FAIL;
                }
            }
        });
    }
    
    /**
     * -1.0 for a missing field or no snapshot, as in getLoad.
     */
    public static double getServerVarLoad(String varName){
        if(serverLoadingMap != null){
            Double res = serverLoadingMap.getDouble(varName);
            if (res != null) {
                return res;
            }
        }
        return -1.0;
    }
    
    public static String getServerVarLoadString(String varName){
        if(serverLoadingMap != null){
            String res = serverLoadingMap.getString(varName);
            if (res != null) {
                return res;
            }
        }
        return "";
    }

    /**
     * Companion requests return early until a username is chosen; the callable result is ignored.
     */
    public static void buyCompanionBox(int rarity){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("boxNum", rarity);
        mFunctions.getHttpsCallable("bpb").call(data).continueWith(EMPTY_CONTINUE);
    }
    
    public static void freeCompanionBox(int type){
    	if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("boxSeries", type);
        mFunctions.getHttpsCallable("bpf").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void setCompanionFollower(int index){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("index", index);
        mFunctions.getHttpsCallable("fps").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void swapCompanionOrder(int a, int b){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("a", a);
        data.put("b", b);
        mFunctions.getHttpsCallable("ps").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void deleteCompanion(int index, String cString){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("index", index);
        data.put("compString", cString);
        mFunctions.getHttpsCallable("pd").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void sendTradeOffer(String uid, String sendCompS, String getCompS){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("otherUid", uid);
        data.put("username", username);
        data.put("sendC", sendCompS);
        data.put("getC", getCompS);
        mFunctions.getHttpsCallable("rts").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void acceptTradeOffer(String offerId){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("offerId", offerId);
        mFunctions.getHttpsCallable("rta").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * Decline and revoke use the same callable rtd and differ only in the inbound flag, which is
     * true here and false in revokeTradeOffer.
     */
    public static void declineTradeOffer(String offerId){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("offerId", offerId);
        data.put("inbound", true);
        mFunctions.getHttpsCallable("rtd").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void revokeTradeOffer(String offerId){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("offerId", offerId);
        data.put("inbound", false);
        mFunctions.getHttpsCallable("rtd").call(data).continueWith(EMPTY_CONTINUE);
    }
    
    /**
     * -1 until the rank listener has fired; stopAprilFoolsListen resets both values.
     */
    private static int aprilFoolsRank = -1;
    private static int lastPingAprilFoolsTimer = -1;
    
    private static DatabaseReference playerAprilFoolsRankNode = null;
    private static ValueEventListener playerAprilFoolsRankListener = null;

    /**
     * The timer node depends on the current rank and is chosen again whenever the rank changes.
     */
    private static DatabaseReference myRankTimeNode = null;
    private static ValueEventListener myRankTimeListener = null;

    private static final String APRIL_FOOLS_RTDB = "_apr";
	private static final String APRIL_FOOLS_RANK = "rank";
	private static final String APRIL_FOOLS_TIMERS = "timers";


    /**
     * On each rank value, a missing rank counts as 0. The listener detaches the timer listener for
     * the old rank and listens to _apr/timers/<rank> instead; for example, rank 2 gives the node
     * timers/2.
     */
    private static class AprilFoolsRankListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Integer rank = dataSnapshot.getValue(Integer.class);
            aprilFoolsRank = rank != null?rank:0;
            if(myRankTimeNode != null && myRankTimeListener != null){
                myRankTimeNode.removeEventListener(myRankTimeListener);
            }
            myRankTimeListener = new AprilFoolsTimerListener();
            myRankTimeNode = root.child(APRIL_FOOLS_RTDB).child(APRIL_FOOLS_TIMERS).child(""+aprilFoolsRank);
            myRankTimeNode.addValueEventListener(myRankTimeListener);
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Stores the timer value for the current rank, or 0 when absent.
     */
    private static class AprilFoolsTimerListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Integer timer = dataSnapshot.getValue(Integer.class);
            lastPingAprilFoolsTimer = timer != null?timer:0;
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Uses root without creating it, so it must run after one of the begin*Listen methods has set
     * root, as initialize arranges.
     */
    private static void startAprilFoolsListen(String uid){
        stopAprilFoolsListen();

        playerAprilFoolsRankListener = new AprilFoolsRankListener();
        playerAprilFoolsRankNode = root.child(APRIL_FOOLS_RTDB).child(APRIL_FOOLS_RANK).child(uid);
        playerAprilFoolsRankNode.addValueEventListener(playerAprilFoolsRankListener);
    }

    /**
     * Detaches both listeners and resets the values to -1; the node references are kept but are
     * only used together with a non-null listener.
     */
    private static void stopAprilFoolsListen(){
        if(playerAprilFoolsRankNode != null && playerAprilFoolsRankListener != null){
            playerAprilFoolsRankNode.removeEventListener(
                    playerAprilFoolsRankListener
            );
            playerAprilFoolsRankListener = null;
        }
        if(myRankTimeNode != null && myRankTimeListener != null){
            myRankTimeNode.removeEventListener(myRankTimeListener);
            myRankTimeListener = null;
        }
        aprilFoolsRank = -1;
        lastPingAprilFoolsTimer = -1;
    }

    public static int getAprilFoolsRank(){
        return aprilFoolsRank;
    }

    public static int getAprilFoolsTimer(){
        return lastPingAprilFoolsTimer;
    }

    public static void sendPingForRank(int selectedRank){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rank", selectedRank);
        mFunctions.getHttpsCallable("fas").call(data).continueWith(EMPTY_CONTINUE);
    }

    /* Start Companion Implementation */
    public static final String COMP_BOX_REF = "x";
    public static final String COMP_SPACE_REF = "p";
    public static final String COMP_LAST_TIME_REF = "t";
    public static final String COMP_DATA_LIST_REF = "l";
    public static final String IN_COMP_TRADE_REF = "a";
    public static final String OUT_COMP_TRADE_REF = "b";
    public static final String STAR_REF = "s";
    public static final String EQUIP_COMP_REF ="e";
    
    private static DatabaseReference playerCompanionNode = null;
    private static ValueEventListener playerCompanionListener = null;
    /**
     * Firestore registrations for the two raffle ticket documents; stopCompanionListen removes and
     * nulls them.
     */
    private static ListenerRegistration companionRaffleUnsubscribe = null;
    private static int companionRaffleTickets = 0;
    private static ListenerRegistration gemRaffleUnsubscribe = null;
    private static int gemRaffleTickets = 0;
    
    /**
     * Companion values use -1 or null for "not loaded yet" and 0 for "loaded, nothing stored".
     * stopCompanionListen sets the first state, and onCompanionListUpdate with no record sets the
     * second.
     */
    private static int currentStars = -1;
    private static String equipPet = null;
    private static String[] currentPetList = new String[0];
    private static int totalBoxes = -1;
    private static int companionGuarantee = -1;
    private static int companionGuarantee22 = -1;
    private static int companionGuarantee23 = -1;
    private static int companionGuarantee24 = -1;
    /**
     * Guarantee counters for box types that the fixed fields do not cover, keyed "b" plus the box
     * type.
     */
    private static Map<String, Integer> companionGuaranteeMap = new HashMap<>();
    private static int companionStorage = -1;
    /**
     * Last free claim times in milliseconds: 0 means never claimed and -1 means not loaded.
     */
    private static double companionLastFree = -1;
    private static double companionLastFreeDaily = -1;
    private static String[][] companionInboundTrades = new String[0][];
    private static String[][] companionOutboundTrades = new String[0][];

    /**
     * Attaches the companion record listener at _comp/<uid> and the two raffle document listeners.
     * The old ones are removed first, so repeated calls do not stack listeners.
     */
    private static void beginCompanionListen(String uid){
    	if(root == null){
    		root = FirebaseDatabase.getInstance().getReference();
    	}
        stopCompanionListen();
        playerCompanionNode = root.child(COMPANION_DATABASE).child(uid);
        playerCompanionListener = new CompanionListener();
        playerCompanionNode.addValueEventListener(playerCompanionListener);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        companionRaffleUnsubscribe = db.collection(RAFFLE_FIRESTORE).document(uid).addSnapshotListener(
            new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot dSnap, FirebaseFirestoreException error) {
                    // A missing document or a missing field counts as zero tickets.
                    if(dSnap == null || !dSnap.contains(RAFFLE_TICKETS)){
                        companionRaffleTickets = 0;
                        return;
                    }
                    companionRaffleTickets = dSnap.get(RAFFLE_TICKETS, Integer.class);
                }
            }
        );

        gemRaffleUnsubscribe = db.collection(RAFFLE_2_FIRESTORE).document(uid).addSnapshotListener(
            new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot dSnap, FirebaseFirestoreException error) {
                    if(dSnap == null || !dSnap.contains(RAFFLE_TICKETS)){
                        gemRaffleTickets = 0;
                        return;
                    }
                    gemRaffleTickets = dSnap.get(RAFFLE_TICKETS, Integer.class);
                }
            }
        );
    }

    /**
     * Removes the listeners and resets every companion value to the not-loaded state. When a
     * username exists, it also clears the equipped companion from the published display data.
     */
    private static void stopCompanionListen(){
        if(playerCompanionNode != null && playerCompanionListener != null){
            playerCompanionNode.removeEventListener(playerCompanionListener);
        }
        if(companionRaffleUnsubscribe != null) {
            companionRaffleUnsubscribe.remove();
            companionRaffleUnsubscribe = null;
        }
        if(gemRaffleUnsubscribe != null) {
            gemRaffleUnsubscribe.remove();
            gemRaffleUnsubscribe = null;
        }
        currentStars = -1;
        equipPet = null;
        currentPetList = new String[0];
        totalBoxes = -1;
        companionStorage = -1;
        companionLastFree = -1;
        companionLastFreeDaily = -1;
        companionGuarantee = -1;
        companionGuarantee22 = -1;
        companionGuarantee23 = -1;
        companionGuarantee24 = -1;
        companionGuaranteeMap = new HashMap<>();
        companionInboundTrades = new String[0][];
        companionOutboundTrades = new String[0][];
        if(data != null && data.displayData != null && username != null){
            data.displayData.i = null;
            room.updateData(username, data.displayData);
        }
    }

    /**
     * Copies a companion record into the static fields and publishes the equipped companion. A
     * null record means the node is empty, so each value gets its empty default, with storage at
     * COMPANION_STORAGE_DEFAULT.
     */
    private static void onCompanionListUpdate(CompanionData dataUpdated){
        if(dataUpdated == null){
            currentStars = 0;
            currentPetList = new String[0];
            equipPet = null;
            totalBoxes = 0;
            companionStorage = COMPANION_STORAGE_DEFAULT;
            companionLastFree = 0.0;
            companionLastFreeDaily = 0.0;
            companionGuarantee = 0;
            companionGuarantee22 = 0;
            companionGuarantee23 = 0;
            companionGuarantee24 = 0;
            companionGuaranteeMap = new HashMap<>();
            companionInboundTrades = new String[0][];
            companionOutboundTrades = new String[0][];
            return;
        }
        currentStars = dataUpdated.s;
        currentPetList = dataUpdated.l == null?new String[0]:dataUpdated.l.toArray(new String[0]);
        equipPet = dataUpdated.e;
        totalBoxes = dataUpdated.x;
        companionGuarantee = dataUpdated.y;
        companionGuarantee22 = dataUpdated.z22;
        companionGuarantee23 = dataUpdated.z23;
        companionGuarantee24 = dataUpdated.z24;
        companionGuaranteeMap = dataUpdated.zm == null?new HashMap<String, Integer>():dataUpdated.zm;
        companionStorage = dataUpdated.p;
        // Negative claim times are clamped to 0, which the remaining-time getters treat as never
        // claimed.
        companionLastFree = dataUpdated.t > 0?dataUpdated.t:0;
        companionLastFreeDaily = dataUpdated.d > 0?dataUpdated.d:0;
        companionInboundTrades = parseTrades(dataUpdated.a);
        companionOutboundTrades = parseTrades(dataUpdated.b);
        if(data != null && data.displayData != null && username != null){
            data.displayData.i = equipPet;
            room.updateData(username, data.displayData);
        }
    }

    /**
     * Turns a trade map into rows, one per entry, each row being the entry's list as a String[].
     * The map keys are dropped and the rows follow the map's iteration order.
     */
    private static String[][] parseTrades(Map<String, List<String>> inTrades){
        if(inTrades == null){
            return new String[0][];
        }
        Set<Map.Entry<String, List<String>>> inEntries = inTrades.entrySet();
        String[][] target = new String[inEntries.size()][];
        Iterator<Map.Entry<String, List<String>>> it = inEntries.iterator();
        int index = 0;
        while(it.hasNext()){
            target[index] = it.next().getValue().toArray(new String[0]);
            ++index;
        }
        return target;
    }

    public static int getMyStars(){
        return currentStars;
    }
    
    public static String[] getCompanionInfoMe(){
        return currentPetList;
    }

    public static int getStorage(){
        return companionStorage;
    }

    public static String getCurrentCompanion(){
        return equipPet;
    }

    public static int getTotalBoxesOpened(){
        return totalBoxes;
    }

    /**
     * Picks the counter for a box type. Anything below 201 shares companionGuarantee, and 202 to
     * 204 have their own fields. Any other type, 201 included, is looked up as "b" plus the type
     * in companionGuaranteeMap, so 205 reads "b205"; a type absent there returns -1.
     */
    public static int getCompanionGuarantee(int boxType){
        if(boxType < 201){
            return companionGuarantee;
        } else if(boxType == 202) {
            return companionGuarantee22;
        } else if(boxType == 203) {
            return companionGuarantee23;
        } else if(boxType == 204) {
            return companionGuarantee24;
        }
        Integer value = companionGuaranteeMap.get("b"+boxType);
        if(value != null){
            return value;
        }
        return -1;
    }

    public static String[][] getInboundTrades(){
        return companionInboundTrades;
    }

    public static String[][] getOutboundTrades(){
        return companionOutboundTrades;
    }
    /**
     * Milliseconds left before the next free companion, given curTime on the same millisecond
     * clock as the stored claim time. -1 means not loaded and 0 means never claimed. The window is
     * 165 * 3,600,000 = 594,000,000 ms, so 100,000,000 ms after a claim the result is 494,000,000,
     * and it never drops below 0.
     */
    public static double getFreeCompanionRemainingTime(double curTime){
        if(companionLastFree == -1.0){
            return -1.0;
        }
        if(companionLastFree == 0.0){
            return 0.0;
        }
        // 165 hours
        return Math.max(0, (165 * DateUtils.HOUR_IN_MILLIS) - (curTime - companionLastFree));
    }

    /**
     * Same calculation with a 23-hour window of 82,800,000 ms; for example, 80,000,000 ms after a
     * claim it returns 2,800,000.
     */
    public static double getFreeCompanionRemainingTimeDaily(double curTime){
        if(companionLastFreeDaily == -1.0){
            return -1.0;
        }
        if(companionLastFreeDaily == 0.0){
            return 0.0;
        }
        // 23 hours
        return Math.max(0, (23 * DateUtils.HOUR_IN_MILLIS) - (curTime - companionLastFreeDaily));
    }

    /**
     * Rarity 1 or lower reads the _raffleStore tickets; anything higher reads the _raffleStore2
     * tickets.
     */
    public static int getCompanionRaffleTickets(int rarity){
        if(rarity <= 1){
            return companionRaffleTickets;
        }
        return gemRaffleTickets;
    }

    @IgnoreExtraProperties
    public static class CompanionData {
        public int s = 0;
        public String e = null;
        public List<String> l;
        public int x = -1;
        public int y = -1;
        public int z22 = 0;
        public int z23 = 0;
        public int z24 = 0;
        public Map<String, Integer> zm;
        public int p = COMPANION_STORAGE_DEFAULT;
        public double t = 0.0;
        public double d = 0.0;
        public Map<String, List<String>> a;
        public Map<String, List<String>> b;

        public CompanionData(){

        }

        public CompanionData(int star, String equipTmp, List<String> companionData, int totalBoxesTmp, int spaceAllotted,
                             double lastFreeCompanionLock, double lastFreeDailyCompanionLock, int g, int g22, int g23,
                             int g24, Map<String, List<String>> a_, Map<String, List<String>> b_,
                             Map<String, Integer>zm_){
            s = star;
            e = equipTmp;
            l = companionData;
            x = totalBoxesTmp;
            y = g;
            p = spaceAllotted;
            t = lastFreeCompanionLock;
            d = lastFreeDailyCompanionLock;
            z22 = g22;
            z23 = g23;
            z24 = g24;
            zm = zm_;
        }
        
        public int getS(){
            return s;
        }
        
        public String getE(){
            return e;
        }
        
        public List<String> getL(){
            return l;
        }
        
        public int getX(){
            return x;
        }
        
        public int getY(){
            return y;
        }

        public int getZ22(){
            return z22;
        }

        public int getZ23(){
            return z23;
        }

        public int getZ24(){
            return z24;
        }
        
        public int getP(){
            return p;
        }
        
        public double getT(){
            return t;
        }

        public double getD(){
            return d;
        }

        public Map<String, List<String>> getA(){
            return a;
        }

        public Map<String, List<String>> getB(){
            return b;
        }

        public Map<String, Integer> getZM(){
            return zm;
        }
    }

    /**
     * Maps each value of the companion node to CompanionData, which is null when the node is
     * empty, and hands it to onCompanionListUpdate.
     */
    private static class CompanionListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            CompanionData dataUpdated = dataSnapshot.getValue(CompanionData.class);
            onCompanionListUpdate(dataUpdated);
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Sends a number through stns; like the two vote methods below, it needs a username and
     * ignores the result.
     */
    public static void sendNumberToServer(int num){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("num", num);
        mFunctions.getHttpsCallable("stns").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void sendUserVote(int val){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("num", val);
        mFunctions.getHttpsCallable("vus").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void sendUserVote2(int val){
        if(username == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("num", val);
        mFunctions.getHttpsCallable("vusb").call(data).continueWith(EMPTY_CONTINUE);
    }

    // Parties
    public static final String PARTY_MEMBER_REF = "m";
    /**
     * Child keys inside party nodes on the party database and inside per-user party nodes on the
     * main database.
     */
    public static final String PARTY_REQ_REF = "r";
    public static final String PARTY_EVENT_REF = "e";
    public static final String PARTY_MEMCOUNT_REF = "x";
    public static final String PARTY_START_TIMER_REF = "p";
    public static final String PERSONAL_PARTY_CURRENT_REF = "c";
    public static final String PERSONAL_PARTY_INVITE_REF = "i";
    /**
     * Event type codes stored in field a of each party event, one per upload helper.
     */
    public static final int PARTY_DEAL_DAMAGE = 1;
    public static final int PARTY_CAST_ABILITY = 2;
    public static final int PARTY_OTHER = 3;

    //PARTY PLAYER LIST
    public static String currentPartyId = null;
    /**
     * Each node reference is paired with its listener so that exactly that listener can be
     * detached.
     */
    private static DatabaseReference playerPartyNode = null;
    private static ValueEventListener partyCurrentListener = null;
    private static DatabaseReference playerTimerNode = null;
    private static ValueEventListener partyTimerListener = null;
    private static DatabaseReference partyEventNode = null;
    private static ChildEventListener partyEventListener = null;
    private static DatabaseReference partyMemberNode = null;
    private static ChildEventListener partyMemberListener = null;
    private static DatabaseReference partyRequestNode = null;
    private static ChildEventListener partyApplicantListener = null;
    private static DatabaseReference partyInviteChecker = null;
    private static ChildEventListener partyInviteListener = null;

    /**
     * 0 while a createParty call is pending or none was made, then the server's reply or -1.
     */
    public static int createPartyStatus = 0;
    /**
     * Uid read from the _lead child of the member node; getPartyMembers uses it to flag the
     * leader's row.
     */
    public static String partyLeaderUid = null;
    /**
     * Party members keyed by uid as [name, uid]; partyPlayerLock guards it.
     */
    private static Map<String, String[]> partyPlayerList = new HashMap<String, String[]>();
    /**
     * Rows that getPartyMembers builds from partyPlayerList; null means rebuild.
     */
    private static String[][] partyPlayerListCache = null;
    private static Map<String, String[]> partyApplicantList = new HashMap<String, String[]>();
    /**
     * Invites queued as [n, partyId] until getPartyInvites empties the list.
     */
    private static ArrayList<String[]> partyInviteList = new ArrayList<String[]>();
    /**
     * Events received from the party, waiting for getPartyEvents to empty the list.
     */
    private static ArrayList<PartyEventData> partyUpdateList = new ArrayList<PartyEventData>();
    /**
     * Keys of events this client pushed itself; the event listener skips each such key once and
     * then forgets it.
     */
    private static Map<String, Boolean> partyIgnoreKeys = new HashMap<String, Boolean>();

    private static Object partyPlayerLock = new Object();
    private static Object partyRequestLock = new Object();
    /**
     * lastPartyTime is the newest event time seen, or the start time derived from the timer;
     * lastPartyStart is the lower bound of the current event query. Both start at 0.
     */
    private static long lastPartyTime = 0;
    private static long lastPartyStart = 0;
    /**
     * Separate database instance for party data, created on first use by getPartyRoot.
     */
    private static DatabaseReference partyDatabaseRoot = null;

    /**
     * Forwards every value of _upt/<uid>/c, the current party id or null, to onPartyUpdated.
     */
    private static class PartyStartListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            String partyId = snapshot.getValue(String.class);
            onPartyUpdated(partyId);
        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Queues an invite as [n, partyId] for each new child under _upt/<uid>/i, with the child key
     * as the party id; invalid records are skipped.
     */
    private static class PartyInviteListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            String partyId = snapshot.getKey();
            PartyInvite invite = snapshot.getValue(PartyInvite.class);
            if(partyId == null || invite == null || invite.n == null){
                return;
            }
            synchronized(partyInviteList){
                partyInviteList.add(new String[]{
                        invite.n,
                        partyId
                });
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * One-shot listener on the timer node that onPartyUpdated has just set to the server
     * timestamp. The first non-null value moves lastPartyTime to 5 seconds before the server time
     * and re-subscribes the event node. It then deletes the timer node and detaches itself.
     * Example: a server time of 1,000,000 gives lastPartyTime 995,000 and events from 995,001 on.
     */
    private static class PartyTimerListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Long lastTimer = dataSnapshot.getValue(Long.class);
            if (lastTimer != null) {
                // The time only moves forward; an older timer value keeps the current start point.
                if (lastTimer > lastPartyTime) {
                    lastPartyTime = lastTimer - DateUtils.SECOND_IN_MILLIS * 5;
                    if (lastLocation != null) {
                        updatePartyNode(lastLocation);
                    }
                }
                if (playerTimerNode != null && partyTimerListener != null) {
                    playerTimerNode.removeValue();
                    playerTimerNode.removeEventListener(partyTimerListener);
                }
            }
        }
        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    private static class PartyPlayerListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            addPartyPlayer(ChangeType.ADD, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            addPartyPlayer(ChangeType.CHANGE, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            addPartyPlayer(ChangeType.REMOVE, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Filters events for the current query. Events older than lastPartyStart are dropped, and
     * lastPartyTime tracks the newest time seen, so a later re-subscription begins after it.
     * Events this client pushed are skipped once through partyIgnoreKeys, and everything else is
     * queued for getPartyEvents.
     */
    private static class PartyEventListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            PartyEventData pd = snapshot.getValue(PartyEventData.class);
            long timeStamp = pd.getT();
            if(timeStamp < lastPartyStart){
                return;
            }
            if(timeStamp > lastPartyTime){
                lastPartyTime = timeStamp;
            }
            String ignoreKey = snapshot.getKey();
            // The time update above runs for own events too, so re-subscribing never replays them.
            if(partyIgnoreKeys.containsKey(ignoreKey)){
                partyIgnoreKeys.remove(ignoreKey);
                return;
            }
            synchronized(partyUpdateList){
                partyUpdateList.add(pd);
            }
        }

        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onChildRemoved(DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Routes join request child events to addPartyApplicant; this listener is attached only while
     * this user is leader.
     */
    private static class PartyApplicantListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
            addPartyApplicant(ChangeType.ADD, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            addPartyApplicant(ChangeType.CHANGE, snapshot.getKey(), snapshot);
        }
        @Override
        public void onChildRemoved(DataSnapshot snapshot) {
            addPartyApplicant(ChangeType.REMOVE, snapshot.getKey(), snapshot);
        }

        @Override
        public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError error) {

        }
    }

    /**
     * Starts watching this user's party id at _upt/<uid>/c on the main database; onPartyUpdated
     * builds the rest.
     */
    private static void beginPartyListen(String uid){
    	if(root == null) {
            root = FirebaseDatabase.getInstance().getReference();
        }
        clearPartyStatus();
        playerPartyNode = root.child(UID_PARTY_COLLECTION).child(uid).child(PERSONAL_PARTY_CURRENT_REF);
        partyCurrentListener = new PartyStartListener();
        playerPartyNode.addValueEventListener(partyCurrentListener);
    }

    /**
     * Detaches the party id and timer listeners and resets party data; stopPartyListen detaches
     * the event, member and request listeners.
     */
    private static void clearPartyStatus(){
        if(playerPartyNode != null && partyCurrentListener != null){
            playerPartyNode.removeEventListener(partyCurrentListener);
        }
        if(playerTimerNode != null && partyTimerListener != null){
            playerTimerNode.removeEventListener(partyTimerListener);
        }
    	
        currentPartyId = null;
        createPartyStatus = 0;
        partyLeaderUid = null;
        partyPlayerList = new HashMap<String, String[]>();
        partyPlayerListCache = null;
        partyApplicantList = new HashMap<String, String[]>();
        partyInviteList = new ArrayList<String[]>();
        partyUpdateList = new ArrayList<PartyEventData>();
        partyIgnoreKeys = new HashMap<String, Boolean>();
    }

    /**
     * Detaches the listeners tied to the current party or to the invite check. partyRequestNode is
     * nulled so that becomeLeader can attach its listener again.
     */
    private static void stopPartyListen(){
        if(partyEventNode != null && partyEventListener != null){
            partyEventNode.removeEventListener(partyEventListener);
            partyEventNode = null;
        }
        
        if(partyMemberNode != null && partyMemberListener != null){
            partyMemberNode.removeEventListener(partyMemberListener);
        }

        if(partyRequestNode != null && partyApplicantListener != null) {
            partyRequestNode.removeEventListener(partyApplicantListener);
            partyRequestNode = null;
        }
        if(partyInviteChecker != null && partyInviteListener != null) {
            partyInviteChecker.removeEventListener(partyInviteListener);
        }
    }

    /**
     * Runs on every party id value. It tears down the old party's listeners and clears its data. A
     * null id then listens for invites. Otherwise it writes the server timestamp to _upt/<uid>/p,
     * whose echo sets the event start time, and listens to the party's members on the party
     * database.
     */
    private static void onPartyUpdated(String newPartyId){
        stopPartyListen();
        createPartyStatus = 0;
        partyLeaderUid = null;
        partyPlayerList = new HashMap<String, String[]>();
        partyPlayerListCache = null;
        partyApplicantList = new HashMap<String, String[]>();
        partyInviteList = new ArrayList<String[]>();
        partyUpdateList = new ArrayList<PartyEventData>();
        partyIgnoreKeys = new HashMap<String, Boolean>();
        currentPartyId = newPartyId;
        if(currentPartyId == null) {
            partyInviteChecker = root.child(UID_PARTY_COLLECTION).child(userID).child(PERSONAL_PARTY_INVITE_REF);
            partyInviteListener = new PartyInviteListener();
            partyInviteChecker.addChildEventListener(partyInviteListener);
            return;
        }
        playerTimerNode = root.child(UID_PARTY_COLLECTION).child(userID).child(PARTY_START_TIMER_REF);
        // setValue with the timestamp placeholder makes the server store its own time, which the
        // timer listener then reads back.
        playerTimerNode.setValue(ServerValue.TIMESTAMP);
        partyTimerListener = new PartyTimerListener();
        playerTimerNode.addValueEventListener(partyTimerListener);
        
        partyMemberNode = getPartyRoot()
            .child(PARTY_COLLECTION).child(currentPartyId).child(PARTY_MEMBER_REF);
        partyMemberListener = new PartyPlayerListener();
        partyMemberNode.addChildEventListener(partyMemberListener);
        // While lastPartyTime is still 0, updatePartyNode returns early and the timer listener
        // subscribes later.
        if(lastLocation != null){
        	updatePartyNode(lastLocation);
        }
    }
    
    /**
     * Points the event listener at one location of the current party, ordered by t and starting
     * just after lastPartyTime. The old listener and any queued or ignored events are dropped
     * first, even when no new subscription follows, so nothing from the previous location reaches
     * the host.
     */
    private static void updatePartyNode(String location){
    	if(partyEventNode != null && partyEventListener != null){
            partyEventNode.removeEventListener(partyEventListener);
            partyUpdateList = new ArrayList<PartyEventData>();
            partyIgnoreKeys = new HashMap<String, Boolean>();
        }
    	if(currentPartyId == null){
    		return;
    	}
    	// Below 1 means no server time has arrived yet; without this check the query would start
    	// at the beginning of the event history.
    	if(lastPartyTime < 1){
    		return;
    	}
        partyEventNode = getPartyRoot().child(PARTY_COLLECTION).child(currentPartyId)
            .child(PARTY_EVENT_REF).child(location);
        partyEventListener = new PartyEventListener();
        // Starting one millisecond after the newest time seen keeps an event already delivered
        // from being delivered again.
        lastPartyStart = lastPartyTime + 1;
        partyEventNode.orderByChild("t").startAt(lastPartyStart).addChildEventListener(partyEventListener);
    }

    /**
     * Attaches the join request listener once when this user becomes leader; a null
     * partyRequestNode is the not-attached marker.
     */
    private static void becomeLeader(){
        if(partyRequestNode == null && currentPartyId != null) {
            partyRequestNode = getPartyRoot()
                .child(PARTY_COLLECTION).child(currentPartyId).child(PARTY_REQ_REF);
            partyApplicantListener = new PartyApplicantListener();
            partyRequestNode.addChildEventListener(partyApplicantListener);
        }
    }

    private static void stopLeaderListen(){
        if(partyRequestNode != null && partyApplicantListener != null) {
            partyRequestNode.removeEventListener(partyApplicantListener);
            partyRequestNode = null;
        }
    }

    /**
     * Party event as read back, with t already holding the server time; toStringArray gives [a, b,
     * c, d, e] as strings and leaves out t.
     */
    public static class PartyEventData {
        public int a = 0;
        public Object b;
        public int c = 0;
        public int d = 0;
        public Object e;
        public long t;

        public PartyEventData(){

        }

        public PartyEventData(int meth, Object id, int level, int boss, Object seed, long time){
            a = meth;
            b = id;
            c = level;
            d = boss;
            e = seed;
            t = time;
        }

        public int getA(){
            return a;
        }

        public Object getB(){
            return b;
        }

        public int getC(){
            return c;
        }

        public int getD(){
            return d;
        }

        public Object getE(){
            return e;
        }

        public long getT(){
            return t;
        }

        public String[] toStringArray(){
            return new String[]{
                    a+"",
                    b+"",
                    c+"",
                    d+"",
                    e+""
            };
        }
    }

    /**
     * Upload form of a party event: the same fields, but t is the ServerValue.TIMESTAMP map, which
     * the server replaces with its time so PartyEventData can read it as a long.
     */
    public static class PartyEventUploader {
        public int a = 0;
        public Object b;
        public int c = 0;
        public int d = 0;
        public Object e;
        public Map<String, String> t;

        public PartyEventUploader(){

        }

        public PartyEventUploader(int meth, Object id, int level, int boss, Object seed, Map<String, String> time){
            a = meth;
            b = id;
            c = level;
            d = boss;
            e = seed;
            t = time;
        }

        public int getA(){
            return a;
        }

        public Object getB(){
            return b;
        }

        public int getC(){
            return c;
        }

        public int getD(){
            return d;
        }

        public Object getE(){
            return e;
        }

        public Map<String, String> getT(){
            return t;
        }

        public String[] toStringArray(){
            return new String[]{
                    a+"",
                    b+"",
                    c+"",
                    d+"",
                    e+""
            };
        }
    }

    /**
     * Sets the party id directly, without the listeners that onPartyUpdated attaches, and
     * re-subscribes the event node for lastLocation.
     */
    public static void setPartyId(String newPartyId){
        currentPartyId = newPartyId;
        if(lastLocation != null){
            updatePartyNode(lastLocation);
        }
    }

    /**
     * Each helper tags the event with its type in a and the server timestamp in t; the other
     * arguments fill b to e in order.
     */
    public static void partyDealDamage(int playerTarget, int target, int percentMulti, int elementalType){
        addPartyData(new PartyEventUploader(PARTY_DEAL_DAMAGE, playerTarget, target, percentMulti, elementalType,
                ServerValue.TIMESTAMP));
    }

    public static void partyCastAbility(int playerTarget, int target, int abilityId, int stickAbility){
        addPartyData(new PartyEventUploader(PARTY_CAST_ABILITY, playerTarget, target, abilityId, stickAbility,
                ServerValue.TIMESTAMP));
    }

    public static void partyOther(String type, int target, int num, int num2){
        addPartyData(new PartyEventUploader(PARTY_OTHER, type, target, num, num2,
                ServerValue.TIMESTAMP));
    }

    /**
     * Pushes an event under the current location node. Without a subscribed event node the event
     * is only logged as cancelled.
     */
    private static void addPartyData(PartyEventUploader data){
        if(currentPartyId == null || partyEventNode == null){
            Log.w(TAG, "Tried to update party data without a party node! Cancelled operation");
        } else {
            DatabaseReference node = partyEventNode.push();
            String key = node.getKey();
            // The key is recorded before setValue because a local write can fire onChildAdded
            // right away, and the listener must already know to skip it.
            partyIgnoreKeys.put(key, true);
            node.setValue(data);
        }
    }

    /**
     * Empties the received-event list into string rows in arrival order, so each event is returned
     * once.
     */
    public static String[][] getPartyEvents(){
        if(partyUpdateList == null || partyUpdateList.size() == 0){
            return new String[0][];
        }
        synchronized(partyUpdateList){
            String[][] initial = new String[partyUpdateList.size()][];
            for(int i=0; i < initial.length; ++i){
                initial[i] = partyUpdateList.get(i).toStringArray();
            }
            partyUpdateList.clear();
            return initial;
        }
    }

    public static void partySendInvite(String otherUsername){
        if(username == null || currentPartyId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("otherUsername", otherUsername);
        data.put("pid", currentPartyId);
        data.put("username", username);
        mFunctions.getHttpsCallable("isp").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void partyAcceptInvite(String partyIdLocal){
        if(username == null || partyIdLocal == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("partyId", partyIdLocal);
        data.put("username", username);
        mFunctions.getHttpsCallable("iapab").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void partyRejectInvite(String partyIdLocal){
        if(partyIdLocal == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("partyId", partyIdLocal);
        mFunctions.getHttpsCallable("irp").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void leaveCurrentParty(){
        if(currentPartyId == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("partyId", currentPartyId);
        mFunctions.getHttpsCallable("pclab").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * Same status pattern as requestCreateGuild, kept in createPartyStatus.
     */
    public static void createParty(){
        if(username == null){
            return;
        }
        createPartyStatus = 0;
        Map<String, Object> data = new HashMap<>();
        data.put("username", username);
        mFunctions.getHttpsCallable("pcab").call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            Integer response = (Integer) task.getResult().getData();
                            if (response != null) {
                                createPartyStatus = response;
                            } else {
                                createPartyStatus = -1;
                            }
                        } catch (Exception e){
                            createPartyStatus = -1;
                        }
                        return "";
                    }
                });
    }

    /**
     * The uid argument is sent under the key otherUsername.
     */
    public static void givePartyLeader(String uid){
        if(currentPartyId == null || uid == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("currentPartyId", currentPartyId);
        data.put("otherUsername", uid);
        mFunctions.getHttpsCallable("lpgab").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void requestPartyInvite(String username_){
        if(username == null || username_ == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("username", username);
        data.put("otherUsername", username_);
        mFunctions.getHttpsCallable("iprab").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * Builds rows of [name, uid, leader flag] from the member map, rebuilding only after a change
     * has cleared the cache. Example: with partyLeaderUid "u1", the entry ["Ann","u1"] becomes
     * ["Ann","u1","1"] and ["Bo","u2"] becomes ["Bo","u2","0"].
     */
    public static String[][] getPartyMembers(){
        if(partyPlayerListCache == null) {
        	synchronized (partyPlayerLock) {
	        	if(partyPlayerList != null && partyPlayerList.size() != 0){
	                List<String[]> tmp = new ArrayList<String[]>(partyPlayerList.values());
	                partyPlayerListCache = new String[tmp.size()][];
	                for(int i=0; i < tmp.size(); ++i){
	                    String prev[] = tmp.get(i);
	                    String n[] = new String[prev.length+1];
	                    for(int j=0; j < prev.length; ++j){
	                        n[j] = prev[j];
	                    }
	                    // Index 2 is the extra slot added above, and prev[1] is the uid.
	                    n[2] = ""+((partyLeaderUid != null && partyLeaderUid.equals(prev[1]))?1:0);
	                    partyPlayerListCache[i] = n;
	                }
	            } else {
	                partyPlayerListCache = new String[0][0];
	            }
            }
        }
        if(partyPlayerListCache == null){
            return new String[0][0];
        }
        return partyPlayerListCache;
    }

    /**
     * Empties the queued invites, so each invite is returned once.
     */
    public static String[][] getPartyInvites(){
        synchronized(partyInviteList){
            if(partyInviteList == null || partyInviteList.size() == 0){
                return new String[0][];
            }
            String[][] data = new String[partyInviteList.size()][];
            for(int i=0; i < data.length; ++i){
                data[i] = partyInviteList.get(i);
            }
            partyInviteList.clear();
            return data;
        }
    }

    /**
     * Returns copies of the pending join requests and then empties the map, so each request is
     * returned once unless the listener reports it again.
     */
    public static String[][] getPartyRequests(){
        synchronized(partyRequestLock){
            if(partyApplicantList == null || partyApplicantList.size() == 0){
                return new String[0][];
            }
            List<String[]> copyList = new ArrayList<String[]>(partyApplicantList.values());
            String[][] data = new String[copyList.size()][];
            for(int i=0; i < data.length; ++i){
                String v[] = copyList.get(i);
                String n[] = new String[v.length];
                for(int j=0; j < v.length; ++j){
                    n[j] = v[j];
                }
                data[i] = n;
            }
            partyApplicantList = new HashMap<String, String[]>();
            return data;
        }
    }

    /**
     * Sends lastLocation as destination, so nothing goes out before the player has entered a
     * level.
     */
    public static void startPartyDungeon(int dungeon){
        if(currentPartyId == null || lastLocation == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("currentPartyId", currentPartyId);
        data.put("dungeonId", dungeon);
        data.put("destination", lastLocation);
        mFunctions.getHttpsCallable("dpsab").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void kickParty(String uid){
        if(currentPartyId == null || uid == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("currentPartyId", currentPartyId);
        data.put("otherUsername", uid);
        mFunctions.getHttpsCallable("pkab").call(data).continueWith(EMPTY_CONTINUE);
    }

    public static void removePartyRequest(String uid){
       if(currentPartyId == null || uid == null){
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("currentPartyId", currentPartyId);
        data.put("otherUsername", uid);
        mFunctions.getHttpsCallable("rprab").call(data).continueWith(EMPTY_CONTINUE);
    }
    
    /**
     * Asks the server to rename this member only when the member list holds this uid under a name
     * different from newUsername.
     */
    public static void partyAdjustUsername(String newUsername){
    	if(partyPlayerList == null || currentPartyId == null){
    		return;
    	}
    	String[] myInfo = partyPlayerList.get(userID);
    	if(myInfo == null || myInfo.length <= 0){
    		return;
    	}
    	String oldUsername = myInfo[0];
    	if(newUsername == null || newUsername.equals(oldUsername)){
    		return;
    	}
    	partyUpdateUsername(newUsername);
    }

    /**
     * Sends the rename for the current party through uupab without consulting the member list.
     */
    public static void partyUpdateUsername(String usernameNew){
        if(currentPartyId == null || usernameNew == null){
    		return;
    	}
    	Map<String, Object> data = new HashMap<>();
        data.put("partyId", currentPartyId);
        data.put("usernameNew", usernameNew);
        mFunctions.getHttpsCallable("uupab").call(data).continueWith(EMPTY_CONTINUE);
    }

    /**
     * Keeps partyPlayerList in step with the member node. The _lead child holds the leader uid: it
     * sets partyLeaderUid, then attaches or detaches the request listener depending on whether
     * that uid is this user. Every other child becomes an [a, uid] row, and records without a are
     * ignored.
     */
    public static void addPartyPlayer(ChangeType changeType, String key, DataSnapshot snapshot){
        if(key != null && key.equals(LEADER_KEY)){
            String leader = snapshot.getValue(String.class);
            switch (changeType){
                case ADD:
                case CHANGE:
                    partyLeaderUid = leader;
                    partyPlayerListCache = null;
                    if(leader != null && leader.equals(userID)){
	                    becomeLeader();
	                } else {
	                	stopLeaderListen();
	                }
                    break;
                // Removal of the leader key is only logged; partyLeaderUid keeps its last value.
                case REMOVE:
                    //Possible error. Default behavior should keep the data here.
                    Log.e(TAG, "Error Code L7R");
                    break;
            }
        } else {
            switch (changeType){
                case ADD:
                case CHANGE:
                    PartyPlayer player = snapshot.getValue(PartyPlayer.class);
                    if(player.a == null){
                        return;
                    }
                    String[] arr = {
                            player.a,
                            key
                    };
                    
                    synchronized(partyPlayerLock){
                        partyPlayerList.put(key, arr);
                        partyPlayerListCache = null;
                    }
                    // When this user is first added under a name different from the one now
                    // chosen, the party is sent the current name.
                    if(key != null && key.equals(userID) && changeType == ChangeType.ADD && !player.a.equals(username)){
                        partyUpdateUsername(username);
                    }
                    break;
                case REMOVE:
                	synchronized(partyPlayerLock){
                		partyPlayerList.remove(key);
                		partyPlayerListCache = null;
                	}
                    break;
            }
        }
    }

    /**
     * Join requests as [a, uid], guarded by partyRequestLock; getPartyRequests empties the map.
     */
    public static void addPartyApplicant(ChangeType changeType, String key, DataSnapshot snapshot){
        switch (changeType){
            case ADD:
            case CHANGE:
                PartyApplicant applicant = snapshot.getValue(PartyApplicant.class);
                if(applicant.a == null){
                    return;
                }
                String[] arr = {
                        applicant.a,
                        key
                };
                
                synchronized (partyRequestLock){
                    partyApplicantList.put(key, arr);
                }
                break;
            case REMOVE:
            	synchronized (partyRequestLock){
            		partyApplicantList.remove(key);
            	}
                break;
        }
    }

    /**
     * Member record; a becomes the first cell of the member row.
     */
    public static class PartyPlayer {
        public String a;

        public PartyPlayer(){

        }

        public PartyPlayer(String a){
            this.a = a;
        }

        public String getA(){
            return a;
        }
    }

    public static class PartyApplicant {
        public String a;

        public PartyApplicant(){

        }

        public PartyApplicant(String a){
            this.a = a;
        }

        public String getA(){
            return a;
        }
    }

    /**
     * Invite record; n becomes the first cell of an invite row.
     */
    public static class PartyInvite {
        public String n;

        public PartyInvite(){

        }

        public PartyInvite(String n){
            this.n = n;
        }

        public String getN(){
            return n;
        }
    }

    /**
     * Party data lives in a separate database instance chosen by its address; the reference is
     * created once and reused for members, requests and events.
     */
    private static DatabaseReference getPartyRoot(){
        if(partyDatabaseRoot == null){
            partyDatabaseRoot = FirebaseDatabase.getInstance("https://party-database.example").getReference();
        }
        return partyDatabaseRoot;
    }
}
