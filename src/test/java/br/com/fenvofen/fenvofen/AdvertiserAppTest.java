/*
 * Robolectric tests of the advertiser's screens after a real login through Login: the photo
 * carousel's snapping, profile editing and its persistence, photo upload for review, location
 * sharing and its repeating alarm, the online status a client sees, the chat tab and logging out.
 * The tests click views, let the main looper's clock run with run(), then check widgets, toasts,
 * the database through read() and the loopback backend's recorded state.
 */
package br.com.fenvofen.fenvofen;

import static br.com.fenvofen.fenvofen.LoginJobsTest.chooseInSpinner;
import static br.com.fenvofen.fenvofen.LoginJobsTest.pick;
import static br.com.fenvofen.fenvofen.LoginJobsTest.pickPhoto;
import static br.com.fenvofen.fenvofen.LoginJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class AdvertiserAppTest extends AppTest {

    /**
     * Replaced on every login, so assertions after a second login read the new activity.
     */
    private AdvertiserApp adv;

    private void logInAsAna() throws Exception {
        adv = logIn("ana@example.com", "ana123");
    }

    /**
     * The 1000 ms wait lets animations and posted work from the click finish before the caller
     * asserts.
     */
    private void tap(int id) {
        adv.findViewById(id).performClick();
        run(1000);
    }

    private void setLastNetworkLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Must run before the code under test asks for a location, i.e. before login or before
        // firing the alarm.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** J22 */
    @Test
    public void photoCarouselSnapsToTheNearestPhoto() throws Exception {
        logInAsAna();
        OkeyHorizontalScroll carousel = adv.findViewById(R.id.hScrollView);
        int width = carousel.getWidth();
        // Each photo is as wide as the carousel, so one page equals one photo and snapping targets
        // are multiples of width.
        assertEquals(width, adv.findViewById(R.id.photo1).getWidth());

        // Scrolls 60% of a page; e.g. with width 1000 the position 600 is nearer 1000 than 0, so
        // the snap must go forward to the second photo.
        carousel.scrollTo(width * 6 / 10, 0);
        // Releasing the finger is what starts the snap; the touch coordinates do not matter here.
        carousel.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        run(200);
        // the screen's frames, which draw the smooth scroll on a phone
        for (int frame = 0; frame < 100; frame++) {
            // Robolectric draws no frames, so computeScroll is called by hand; 100 frames of 16 ms
            // give the smooth scroll about 1.6 s to finish.
            carousel.computeScroll();
            run(16);
        }
        assertEquals(width, carousel.getScrollX());
        // Which of c_pic1 and c_pic2 is enabled shows which photo the screen treats as current.
        assertTrue(adv.findViewById(R.id.c_pic2).isEnabled());
        assertFalse(adv.findViewById(R.id.c_pic1).isEnabled());
    }

    /** J23 */
    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        logInAsAna();
        tap(R.id.bt_adveperfil);
        // Child 1 of the flipper is the edit screen.
        assertEquals(1, ((ViewFlipper) adv.findViewById(R.id.advappVF)).getDisplayedChild());
        // The edit field starts empty and shows the saved name only as its hint.
        assertEquals("Ana Lima", ((EditText) adv.findViewById(R.id.et_adveditname)).getHint().toString());
        assertEquals("Castanho", ((Spinner) adv.findViewById(R.id.s_hair)).getSelectedItem());
        assertEquals("Peso 58.0kg", text(adv, R.id.tv_editweight));

        ((EditText) adv.findViewById(R.id.et_adveditname)).setText("Ana Paula");
        ((EditText) adv.findViewById(R.id.et_advdescription)).setText("Agora também em Londrina & região.");
        chooseInSpinner(adv, R.id.s_hair, "Ruivo");
        ((SeekBar) adv.findViewById(R.id.sb_editweight)).setProgress(20);
        // The live label shows whole kilos ("60kg") while the saved profile later shows a decimal
        // ("60.0kg").
        assertEquals("Peso 60kg", text(adv, R.id.tv_editweight));
        tap(R.id.bt_advepsave);
        assertEquals("Perfil Alterado!", ShadowToast.getTextOfLatestToast());

        tap(R.id.bt_advperfil);
        assertEquals("Ana Paula, 27", text(adv, R.id.adv_na));
        assertEquals("Cabelo Ruivo", text(adv, R.id.tv_hair));
        assertEquals("Peso 60.0kg", text(adv, R.id.tv_weight));

        // Logging in again reads the profile from the backend, so this proves the edit was stored
        // and not only held in memory.
        logInAsAna();
        assertEquals("Ana Paula, 27", text(adv, R.id.adv_na));
        // The ampersand and accents must survive the request encoding unchanged.
        assertEquals("Agora também em Londrina & região.", text(adv, R.id.adv_description));
    }

    /** J24 */
    @Test
    public void photoSlotSendsThePhotoForReview() throws Exception {
        logInAsAna();
        tap(R.id.bt_adveperfil);
        // A file that does not exist must be ignored: nothing is uploaded and no toast appears.
        pick(adv, R.id.iv_editphoto3, new File("gone.png"));
        run(100);
        assertNull(ShadowToast.getLatestToast());

        pickPhoto(adv, R.id.iv_editphoto3);
        run(100);
        assertEquals("Foto enviada para avaliação!", ShadowToast.getTextOfLatestToast());
        String photo = backend.pendingPhotos.get("foto_1_3_block");
        // Decoding and re-encoding gives the same string only if the app encoded with
        // Base64.DEFAULT, line breaks included.
        assertEquals(photo, Base64.encodeToString(Base64.decode(photo, Base64.DEFAULT), Base64.DEFAULT));
    }

    /** J25 */
    @Test
    public void locationToggleSharesAndHidesThePlace() throws Exception {
        setLastNetworkLocation(-25.43, -49.27);
        logInAsAna();
        tap(R.id.bt_adveperfil);
        // Starting from shared, the first tap hides the place: the node is removed and isOffline
        // is stored as true.
        tap(R.id.adv_geolocation);
        assertNull(read("geolocation/1"));
        assertTrue(adv.getSharedPreferences("GEO_PREFS", Context.MODE_PRIVATE).getBoolean("isOffline", false));

        // The second tap shares again, writing both coordinates and the user's photo.
        tap(R.id.adv_geolocation);
        Map<?, ?> place = (Map<?, ?>) read("geolocation/1");
        assertEquals(-25.43, place.get("latitude"));
        assertEquals(-49.27, place.get("longitude"));
        assertNotNull(place.get("userphoto"));
    }

    /** J26 */
    @Test
    public void alarmSendsTheLastLocationUnlessOffline() throws Exception {
        logInAsAna();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The location alarm repeats every 120000 ms, i.e. two minutes.
        assertEquals(120000, alarm.getIntervalMs());

        setLastNetworkLocation(-25.5, -49.3);
        alarms.fireAlarm(alarm);
        run(100);
        assertEquals(-25.5, ((Map<?, ?>) read("geolocation/1")).get("latitude"));

        // With isOffline set and the node emptied, a null afterwards proves the alarm wrote
        // nothing.
        adv.getSharedPreferences("GEO_PREFS", Context.MODE_PRIVATE).edit().putBoolean("isOffline", true).apply();
        FirebaseDatabase.getInstance().getReference().child("geolocation").removeValue();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        run(100);
        assertNull(read("geolocation"));
    }

    /** J27 */
    @Test
    public void onlineStatusFollowsTheAppsLifecycle() throws Exception {
        adv = logIn("bia@example.com", "bia123");
        // Pausing and stopping this advertiser's activity is what should mark her offline; the
        // next login's activity stays resumed.
        controller.pause().stop();
        logInAsAna();
        ClientApp client = logIn("joao@example.com", "joao&123");
        client.findViewById(R.id.clas_btn).performClick();
        run(1000);
        LinearLayout left = client.findViewById(R.id.left_clasview);
        LinearLayout right = client.findViewById(R.id.right_clasview);
        // The left column's first card belongs to the advertiser still in the foreground, the
        // right column's first to the one that was stopped.
        assertEquals("online", ((TextView) left.getChildAt(0).findViewById(R.id.clas_status_tx)).getText().toString());
        assertEquals("offline", ((TextView) right.getChildAt(0).findViewById(R.id.clas_status_tx)).getText().toString());
    }

    /** J28 */
    @Test
    public void chatTabListsTheClientsWhoWrote() throws Exception {
        // Seeds a conversation between advertiser 1 and client 10 before login, so the tab's
        // listener finds one partner.
        FirebaseDatabase.getInstance().getReference().child("conversations/1-10/notify").setValue("1=1");
        logInAsAna();
        tap(R.id.bt_advchat);
        // Child 3 of the flipper is the chat tab.
        assertEquals(3, ((ViewFlipper) adv.findViewById(R.id.advappVF)).getDisplayedChild());
        LinearLayout chats = adv.findViewById(R.id.chat_list);
        assertEquals("João Silva", ((TextView) chats.getChildAt(0).findViewById(R.id.chatitem_name)).getText().toString());
    }

    /** J29 */
    @Test
    public void backLogsOut() throws Exception {
        logInAsAna();
        adv.onBackPressed();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Back does not leave at once; it asks for confirmation in a dialog.
        assertEquals("Você deseja sair da sua conta?", ((TextView) popup.findViewById(R.id.popup_msg)).getText().toString());
        popup.findViewById(R.id.btn_yes).performClick();
        assertEquals(Login.class.getName(), shadowOf(adv).getNextStartedActivity().getComponent().getClassName());
        // Confirming also turns auto-login off, otherwise Login would sign straight back in.
        assertFalse(app.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).getBoolean("autologin", true));
    }
}
