/*
 * Robolectric tests of the client's side after logging in as the client account: map markers that
 * follow advertisers' locations, the marker popup, the classifieds and their filter, favourites,
 * editing the client's own profile, the chat popup and chat tab, the menu's tabs, and logging out.
 * Helpers read the flipper's current screen and the classified columns, and write advertiser
 * locations the way the advertiser app does; tests then assert on views, toasts, static ClientApp
 * fields and database values read back with read().
 */
package br.com.fenvofen.fenvofen;

import static br.com.fenvofen.fenvofen.LoginJobsTest.chooseInSpinner;
import static br.com.fenvofen.fenvofen.LoginJobsTest.notAPicture;
import static br.com.fenvofen.fenvofen.LoginJobsTest.pick;
import static br.com.fenvofen.fenvofen.LoginJobsTest.pickPhoto;
import static br.com.fenvofen.fenvofen.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ClientAppTest extends AppTest {

    private ClientApp client;

    private ClientApp logInAsClient() throws Exception {
        client = logIn("joao@example.com", "joao&123");
        return client;
    }

    private void tap(int id) {
        client.findViewById(id).performClick();
        run(1000);
    }

    /**
     * Screens used below: 0 map, 1 classifieds, 2 the client's profile with favourites, 3 chat, 4
     * an advertiser's profile.
     */
    private int screen() {
        return ((ViewFlipper) client.findViewById(R.id.clientappVF)).getDisplayedChild();
    }

    private LinearLayout column(int id) {
        return client.findViewById(id);
    }

    private static String itemText(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /** As AdvertiserApp does: the place first, then the photo. */
    private static void placeAdvertiser(String id, double latitude, double longitude) {
        Map<String, Object> place = new HashMap<>();
        place.put("latitude", latitude);
        place.put("longitude", longitude);
        FirebaseDatabase.getInstance().getReference().child("geolocation").child(id).updateChildren(place);
        run(100);
        // A fixed Base64 string stands as the advertiser's photo.
        FirebaseDatabase.getInstance().getReference().child("geolocation").child(id).child("userphoto").setValue("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAYAAADED76LAAAAEklEQVR42mOwqTjxHx9mGBkKAI2nnsHZaSQPAAAAAElFTkSuQmCC");
        run(100);
    }

    private ViewGroup map() {
        // Markers are child views of the map fragment's view, so counting children counts markers.
        return (ViewGroup) client.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** J11 */
    @Test
    public void mapFollowsAdvertisersLocations() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-23.9);
        here.setLongitude(-46.3);
        // A last known location for the client, set before login so the map can use it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        logInAsClient();
        placeAdvertiser("2", -23.96, -46.33);
        // One advertiser in geolocation gives exactly one marker.
        assertEquals(1, map().getChildCount());
        View marker = map().getChildAt(0);
        float x = marker.getTranslationX();

        // Moving the same id east (-46.33 to -46.20) must move the existing marker, not add a new
        // one, by more than 0.1 px.
        placeAdvertiser("2", -23.96, -46.20);
        assertSame(marker, map().getChildAt(0));
        assertNotEquals(x, marker.getTranslationX(), 0.1);

        // Removing the node must remove the marker too.
        FirebaseDatabase.getInstance().getReference().child("geolocation/2").removeValue();
        run(100);
        assertEquals(0, map().getChildCount());
    }

    /** J12 */
    @Test
    public void markerOpensTheAdvertisersPopup() throws Exception {
        logInAsClient();
        placeAdvertiser("2", -23.96, -46.33);
        map().getChildAt(0).performClick();
        run(100);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Bia Souza, 31", ((TextView) popup.findViewById(R.id.geotv_na)).getText().toString());
        assertEquals("Altura 1.72m", ((TextView) popup.findViewById(R.id.geotv_height)).getText().toString());

        popup.findViewById(R.id.geobt_like).performClick();
        run(100);
        assertEquals("Adicionada aos favoritos!", ShadowToast.getTextOfLatestToast());

        // The chat button opens a second dialog over the profile popup.
        popup.findViewById(R.id.geobt_chat).performClick();
        run(100);
        assertEquals("Bia Souza", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pchat_name)).getText().toString());

        // Tapping the popup's photo opens the full advertiser profile, screen 4.
        popup.findViewById(R.id.geo_photo).performClick();
        run(100);
        assertEquals(4, screen());
        assertEquals("Bia Souza, 31", text(client, R.id.adv_na));
    }

    /** J13 */
    @Test
    public void classifiedsListAndFilter() throws Exception {
        logInAsClient();
        tap(R.id.clas_btn);
        assertEquals(1, screen());
        // Three advertisers split over two columns: two cards on the left, one on the right.
        assertEquals(2, column(R.id.left_clasview).getChildCount());
        assertEquals(1, column(R.id.right_clasview).getChildCount());
        View ana = column(R.id.left_clasview).getChildAt(0);
        assertEquals("Ana", itemText(ana, R.id.clas_tv_name));
        // The age text carries its own leading comma so it reads on after the name.
        assertEquals(", 27", itemText(ana, R.id.clas_tv_age));
        assertEquals("PR, Curitiba", itemText(ana, R.id.clas_tv_location));
        assertEquals("offline", itemText(ana, R.id.clas_status_tx));
        assertEquals("online", itemText(column(R.id.right_clasview).getChildAt(0), R.id.clas_status_tx));

        // The filter applies only when its button is tapped.
        chooseInSpinner(client, R.id.clasfilter_states, "SP");
        tap(R.id.bt_clasfilter);
        assertEquals("Bia", itemText(column(R.id.left_clasview).getChildAt(0), R.id.clas_tv_name));
        assertEquals("Carla", itemText(column(R.id.right_clasview).getChildAt(0), R.id.clas_tv_name));

        // Choosing a state first matters: it fills the city spinner that Santos is picked from.
        chooseInSpinner(client, R.id.clasfilter_cities, "Santos");
        tap(R.id.bt_clasfilter);
        assertEquals(1, column(R.id.left_clasview).getChildCount());
        assertEquals("Bia", itemText(column(R.id.left_clasview).getChildAt(0), R.id.clas_tv_name));
        assertEquals(0, column(R.id.right_clasview).getChildCount());
    }

    /** J14 */
    @Test
    public void heartTogglesTheFavourite() throws Exception {
        logInAsClient();
        tap(R.id.clas_btn);
        // The right column's first card is the advertiser whose heart is toggled; the same button
        // adds and then removes.
        View bia = column(R.id.right_clasview).getChildAt(0).findViewById(R.id.clas_bt_like);
        bia.performClick();
        run(1000);
        assertEquals("Adicionada aos favoritos!", ShadowToast.getTextOfLatestToast());
        bia.performClick();
        run(1000);
        assertEquals("Removida dos favoritos!", ShadowToast.getTextOfLatestToast());
    }

    /** J15 */
    @Test
    public void classifiedPhotoOpensTheProfileAndBackReturns() throws Exception {
        logInAsClient();
        tap(R.id.clas_btn);
        // The second card of the left column opens that advertiser's profile.
        column(R.id.left_clasview).getChildAt(1).findViewById(R.id.clas_photo).performClick();
        run(1000);
        assertEquals(4, screen());
        assertEquals("Carla Dias, 24", text(client, R.id.adv_na));
        assertEquals("Nova em Campinas.", text(client, R.id.adv_description));
        assertEquals("Olhos Castanhos", text(client, R.id.tv_eyes));
        // Back from a profile returns to the list it was opened from, not to the map.
        client.onBackPressed();
        run(1000);
        assertEquals(1, screen());
    }

    /** J16 */
    @Test
    public void favouritesListTheLikedAdvertisers() throws Exception {
        logInAsClient();
        // Favourites show only the advertisers this client liked; here one card.
        tap(R.id.client_ep_btn);
        assertEquals(2, screen());
        assertEquals(1, column(R.id.left_favview).getChildCount());
        View ana = column(R.id.left_favview).getChildAt(0);
        assertEquals("Ana", itemText(ana, R.id.clas_tv_name));

        // Unliking from the favourites card must empty the list when the tabs are reopened.
        ana.findViewById(R.id.clas_bt_like).performClick();
        run(1000);
        tap(R.id.clas_btn);
        tap(R.id.client_ep_btn);
        assertEquals(0, column(R.id.left_favview).getChildCount());
        assertEquals(0, column(R.id.left_clasview).getChildCount());
    }

    /** J17 */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clientEditsNameAndPhoto() throws Exception {
        logInAsClient();
        tap(R.id.client_ep_btn);
        // A text file is offered first and must be ignored before the real picture is picked.
        pick(client, R.id.iv_clientphoto, notAPicture());
        pickPhoto(client, R.id.iv_clientphoto);
        ((EditText) client.findViewById(R.id.et_clientname)).setText("João Pedro");
        tap(R.id.bt_clientepsave);
        assertEquals("Perfil Alterado!", ShadowToast.getTextOfLatestToast());
        assertEquals("João Pedro", ClientApp.name);
        // Saving makes the picked bitmap the profile photo itself.
        assertSame(ClientApp.new_photo, ClientApp.photo);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Encodes the saved photo as JPEG at quality 100 to compare with what comes back after
        // logging in again.
        ClientApp.photo.compress(Bitmap.CompressFormat.JPEG, 100, sent);

        logIn("joao@example.com", "joao&123");
        assertEquals("João Pedro", ClientApp.name);
        // The reloaded photo must match the decoded JPEG pixel for pixel, so the check is against
        // the lossy encoding rather than the original bitmap.
        assertTrue(BitmapFactory.decodeByteArray(sent.toByteArray(), 0, sent.size()).sameAs(ClientApp.photo));
    }

    /** Logs in as the client and opens the chat popup under the first classified (Ana's). */
    private Dialog openChatWithAna() throws Exception {
        logInAsClient();
        tap(R.id.clas_btn);
        // The chat button of the first left card opens a chat popup with that advertiser.
        column(R.id.left_clasview).getChildAt(0).findViewById(R.id.clas_bt_chat).performClick();
        run(100);
        return ShadowDialog.getLatestDialog();
    }

    private void send(Dialog chat, String message) {
        ((EditText) chat.findViewById(R.id.et_pchat)).setText(message);
        chat.findViewById(R.id.bt_pchatsend).performClick();
        // 200 ms lets the write and the popup's listener run before assertions.
        run(200);
    }

    /** J18 */
    @Test
    public void chatPopupSendsMessagesAndCountsUnread() throws Exception {
        Dialog chat = openChatWithAna();
        send(chat, "Oi, Ana!");
        LinearLayout messages = chat.findViewById(R.id.pchat_view);
        assertEquals(1, messages.getChildCount());
        assertEquals("Oi, Ana!", itemText(messages.getChildAt(0), R.id.chat_sendmsg));
        // The time is formatted as dd/MM/yyyy HH:mm.
        assertTrue(itemText(messages.getChildAt(0), R.id.chat_sendtime).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        // Messages sit under generated keys, so the first value is taken without knowing its key.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) read("conversations/1-10/msgs")).values().iterator().next();
        assertEquals("Oi, Ana!", stored.get("msg"));
        // "10" is the client's user id.
        assertEquals("10", stored.get("sender_id"));
        assertEquals("1=1", read("conversations/1-10/notify"));

        send(chat, "Tudo bem?");
        assertEquals(2, messages.getChildCount());
        // The number after "=" rises from 1 to 2 with the second unread message.
        assertEquals("1=2", read("conversations/1-10/notify"));
    }

    /** J19 */
    @Test
    public void chatTabListsThePartnersWrittenTo() throws Exception {
        Dialog chat = openChatWithAna();
        send(chat, "Oi, Ana!");
        chat.onBackPressed();
        tap(R.id.bt_chat);
        assertEquals(3, screen());
        LinearLayout chats = client.findViewById(R.id.chat_list);
        // After one message the tab lists one partner, the advertiser written to.
        assertEquals(1, chats.getChildCount());
        assertEquals("Ana Lima", itemText(chats.getChildAt(0), R.id.chatitem_name));
    }

    /** J20 */
    @Test
    public void menuOpensTheTabsAndEachShowsItsScreen() throws Exception {
        logInAsClient();
        tap(R.id.menu_btn);
        // Opening the menu gives its toolbar tab a height of 70 dp, converted to pixels as the app
        // converts it.
        assertEquals(new TransformerClass(client).dpToPx(70), client.findViewById(R.id.clientToolbarTab).getHeight());
        tap(R.id.clas_btn);
        assertEquals(1, screen());
        tap(R.id.client_ep_btn);
        assertEquals(2, screen());
        tap(R.id.bt_chat);
        assertEquals(3, screen());
        tap(R.id.geo_btn);
        assertEquals(0, screen());
    }

    /** J21 */
    @Test
    public void backLogsOutAndTurnsAutoLoginOff() throws Exception {
        // Forces autologin on first, so the false read at the end proves logging out turned it
        // off.
        app.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).edit().putBoolean("autologin", true).apply();
        logInAsClient();
        client.onBackPressed();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Você deseja sair da sua conta?", ((TextView) popup.findViewById(R.id.popup_msg)).getText().toString());
        popup.findViewById(R.id.btn_yes).performClick();
        assertTrue(client.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(client).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).getBoolean("autologin", true));
    }
}
