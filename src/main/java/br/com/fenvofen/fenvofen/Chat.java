/*
 * Keeps a chat tab's list of conversation partners in step with the database. The constructor's
 * listener fires on every change anywhere under conversations/, collects the ids paired with
 * Connection.userID, resizes the two shared arrays to that count and, when there is at least one
 * partner, starts a Connection with the comma-joined ids. createChatList later turns the arrays
 * into one inflated row per partner. Both methods share the static activity and arrays, so
 * createChatList needs a constructor to have run first and shows whatever the latest change left.
 */
package br.com.fenvofen.fenvofen;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The chat tab (screen 3 of ClientApp and AdvertiserApp). While its activity lives, it follows the
 * user's conversations, named "<lowId>-<highId>" under conversations/, and on each change asks
 * chatlist.php for the partners' names and photos in the background; Connection fills chatusername
 * and chatuserphoto from the reply, in the order asked, and calls createChatList.
 */
public class Chat {
    /**
     * Indexed like chatuserphoto; both are replaced, empty, on every database change and sized to
     * that change's partner count.
     */
    public static String[] chatusername;
    public static String[] chatuserphoto;
    /**
     * Static and overwritten by each new Chat, so createChatList always draws into the activity of
     * the most recent constructor.
     */
    private static Activity activity;

    public Chat(final Activity host_activity, String screen) {
        activity = host_activity;

        final DatabaseReference conversations = FirebaseDatabase.getInstance().getReference().getRoot().child("conversations");
        conversations.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A destroyed host is only noticed on the next change; the listener then
                // unregisters itself instead of touching dead views.
                if (host_activity.isDestroyed()) {
                    conversations.removeEventListener(this);
                    return;
                }
                StringBuilder ids = new StringBuilder();
                int partners = 0;
                for (DataSnapshot conversation : dataSnapshot.getChildren()) {
                    // Keys are read as two ids joined by "-".
                    String[] chat_ids = conversation.getKey().split("-");
                    if (chat_ids[0].equals(Connection.userID) || chat_ids[1].equals(Connection.userID)) {
                        // For user "10", keys "1-10" and "2-10" give ids "1,2": the other half of
                        // each key is appended, with a comma before every id but the first.
                        ids.append(partners++ == 0 ? "" : ",").append(chat_ids[0].equals(Connection.userID) ? chat_ids[1] : chat_ids[0]);
                    }
                }
                chatusername = new String[partners];
                chatuserphoto = new String[partners];

                // With no partners no request is made and the arrays stay empty, so a later
                // createChatList shows no rows.
                if (partners > 0) {
                    new Connection(activity, activity, "http://api.example/mob/chatlist.php", "ids=" + ids);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void createChatList() {
        LinearLayout chat_list = activity.findViewById(R.id.chat_list);
        // Clears the old rows so repeated calls rebuild the list rather than append to it.
        chat_list.removeAllViews();

        for (int i = 0; i < chatusername.length; i++) {
            View item = View.inflate(activity, R.layout.chat_item, null);
            ((TextView) item.findViewById(R.id.chatitem_name)).setText(chatusername[i]);

            // Without a photo the row keeps the layout's placeholder.
            if (chatuserphoto[i] != null && !chatuserphoto[i].isEmpty()) {
                // The photo arrives as Base64 text and is decoded to bytes before BitmapFactory
                // turns it into an image.
                byte[] photo_decode = Base64.decode(chatuserphoto[i], Base64.DEFAULT);
                ((CircleImageView) item.findViewById(R.id.chatitem_photo)).setImageBitmap(BitmapFactory.decodeByteArray(photo_decode, 0, photo_decode.length));
            }
            chat_list.addView(item);
        }
    }
}
