package com.teldevia.MMO;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.haxe.extension.Extension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;

/**
 * Does the Haxe host's part, which no registry serves: under Robolectric it builds the host's
 * activity, hands it over as the host does, and calls the extension as the game would.
 * Run it with: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        Extension.mainActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FirebaseStorageApi.init();
        System.out.println("test(): " + FirebaseStorageApi.test());

        FirebaseStorageApi.signIn();
        System.out.println("sign-in screen: " + Shadows.shadowOf(Extension.mainActivity)
                .getNextStartedActivityForResult().intent.getExtras());
        // The player signs in on that screen; the sign-in stand-in takes the token as the uid.
        FirebaseAuth.getInstance().signInWithCustomToken("player-1");
        System.out.println("getSignInStatus(): " + FirebaseStorageApi.getSignInStatus());

        FirebaseStorageApi.setPlayerName("Ada");
        FirebaseStorageApi.setPlayerStatic(1, 2, 3, new double[]{4, 5}, new String[]{"hat"}, new String[]{"red"});
        FirebaseStorageApi.switchLevels("town");
        FirebaseStorageApi.updateMovement(10, 0, 1, 20, 0, 2);

        // A second player in the same level, written as that player's device would publish it.
        DatabaseReference town = FirebaseDatabase.getInstance().getReference().child("_rooms").child("town");
        town.child("PlayerList_Move").child("Bob").setValue(new Rooms.MoveData(1, 0, 3, 5, 0, 4));
        town.child("PlayerList_Data").child("Bob").setValue(new Rooms.DisplayData(2.0, 0.0, 1.0,
                Arrays.asList(1.0), Arrays.asList("cap"), Arrays.asList("blue"), null, 0, null));
        System.out.println("getDelta(): " + Arrays.deepToString(FirebaseStorageApi.getDelta()));

        FirebaseStorageApi.beginSave();
        FirebaseStorageApi.addSaveEntry("gold", 125);
        FirebaseStorageApi.addSaveEntryString("title", "Explorer");
        FirebaseStorageApi.addSaveEntryList("bag", "[[4,5],7]");
        FirebaseStorageApi.commitSave();
        System.out.println("saveStatus(): " + FirebaseStorageApi.saveStatus());

        FirebaseStorageApi.startLoad();
        System.out.println("loadStatus(): " + FirebaseStorageApi.loadStatus());
        System.out.println("getLoad(gold): " + FirebaseStorageApi.getLoad("gold"));
        System.out.println("getLoadString(title): " + FirebaseStorageApi.getLoadString("title"));
        System.out.println("getLoadList(bag): " + FirebaseStorageApi.getLoadList("bag"));
        System.out.println("getStorage(): " + FirebaseStorageApi.getStorage());
        System.out.println("getGuildEvents(): " + Arrays.deepToString(FirebaseStorageApi.getGuildEvents()));
    }
}
