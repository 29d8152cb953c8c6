/*
 * Signs the player out of a games sign-in client built for the given client id, working on the
 * Unity activity's UI thread. When done, it notifies a Unity object chosen by the caller through
 * UnitySendMessage. The message always carries an empty string, whatever the sign-out outcome.
 */
package com.dalrolio.android.util;

import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class GoogleAuthUtils {
    final private static String TAG  ="GoogleAuthUtils";

    public static void SignOut(final String clientId, final String recieverObjName, final String recieverObjMethod ) {
        // The work is posted to the UI thread, so SignOut returns before the sign-out has
        // happened.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleSignInOptions gso =  new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                        .requestIdToken(clientId)
                        .build();
                GoogleSignInClient signInClient = GoogleSignIn.getClient(UnityPlayer.currentActivity, gso);
                Task<Void> task = signInClient.signOut();
                // A task that has already succeeded notifies at once. Otherwise a completion
                // listener sends the same message later, on failure as well as on success.
                if(task.isSuccessful())
                {
                    UnityPlayer.UnitySendMessage(recieverObjName, recieverObjMethod, "");
                }
                else 
                {
                    task.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            UnityPlayer.UnitySendMessage(recieverObjName, recieverObjMethod, "");
                        }
                    });
                }
            }
        });
    }
}
