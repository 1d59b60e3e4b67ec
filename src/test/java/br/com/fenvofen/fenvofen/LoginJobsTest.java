/*
 * Login-screen tests: client and advertiser logins, a pre-registered advertiser, refused and
 * failed logins, an offline attempt, auto-login across starts, client registration with a gallery
 * photo, the state and city spinners, advertiser registration on the website, and refused
 * permissions. It also holds static helpers the other test classes import: reading a TextView's
 * text, choosing a spinner item, and answering the gallery pick with a file, a generated picture
 * or a text file.
 */
package br.com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class LoginJobsTest extends AppTest {

    /** J2 */
    @Test
    public void clientLogsIntoClientApp() throws Exception {
        ClientApp client = logIn("joao@example.com", "joao&123");
        assertEquals("João Silva", ((EditText) client.findViewById(R.id.et_clientname)).getText().toString());
        // A successful login leaves the user's id in Connection.userID, which Chat and others
        // compare against.
        assertEquals("10", Connection.userID);
    }

    /** J3 */
    @Test
    public void advertiserLogsIntoHerProfile() throws Exception {
        AdvertiserApp adv = logIn("ana@example.com", "ana123");
        assertEquals("Ana Lima, 27", text(adv, R.id.adv_na));
        assertEquals("Atendimento em Curitiba, agende pelo chat.", text(adv, R.id.adv_description));
        assertEquals("1", text(adv, R.id.adv_likes));
        assertEquals("Peso 58.0kg", text(adv, R.id.tv_weight));
        assertEquals("Cabelo Castanho", text(adv, R.id.tv_hair));
        assertEquals("Pés 36", text(adv, R.id.tv_feets));
    }

    /** J4 */
    @Test
    public void preRegisteredAdvertiserGetsPlaceholderMeasures() throws Exception {
        AdvertiserApp adv = logIn("duda@example.com", "duda123");
        // A pre-registered advertiser gets placeholder measures (weight 40.0, feet 30) and an
        // empty weight label.
        assertTrue(AdvertiserApp.isPreRegister);
        assertEquals("Duda Reis, 29", text(adv, R.id.adv_na));
        assertEquals(40.0, AdvertiserApp.weight, 0);
        assertEquals(30, AdvertiserApp.feets);
        assertEquals("", text(adv, R.id.tv_weight));
    }

    /** J5 */
    @Test
    public void refusedLoginsTellWhy() {
        grantPermissions();
        Login login = startLogin();
        typeLogin(login, "joao@example.com", "errada");
        // trim() because the toast may carry surrounding whitespace.
        assertEquals("E-mail ou senha incorretos!", ShadowToast.getTextOfLatestToast().trim());
        assertNull(shadowOf(login).getNextStartedActivity());

        // An account not yet confirmed is refused with a toast and the confirmation link opened in
        // a browser.
        typeLogin(login, "novo@example.com", "novo123");
        assertEquals("Confirme seu cadastro pelo link enviado ao seu e-mail.", ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.example/class/confirm.php?code=c0nf1rm-paulo", browser.getDataString().trim());

        // An empty password is refused locally, and the loading indicator must be hidden again.
        typeLogin(login, "joao@example.com", "");
        assertEquals("Login Inválido!", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.login_loading).isShown());

        // With the backend down the request fails, and the generic error toast must appear with
        // the indicator hidden.
        backend.stop();
        typeLogin(login, "joao@example.com", "joao&123");
        assertEquals("Ocorreu um erro em sua solicitação, tente novamente.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.findViewById(R.id.login_loading).isShown());
    }

    /** J5: without a network nothing is sent. */
    @Test
    public void offlineLoginSendsNothing() {
        grantPermissions();
        Login login = startLogin();
        // A null active network means no connection, so the app must stop before sending anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeLogin(login, "joao@example.com", "joao&123");
        assertEquals("Sem conexão com a internet!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** J6 */
    @Test
    public void autoLoginLogsInOnTheNextStart() throws Exception {
        grantPermissions();
        Login login = startLogin();
        login.findViewById(R.id.auto_login).performClick();
        // 600 ms lets the toggle's animation finish before its background is checked.
        run(600);
        assertTrue(login.findViewById(R.id.auto_login_bg).isShown());
        typeLogin(login, "joao@example.com", "joao&123");
        assertEquals(ClientApp.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The next start logs in by itself: it starts ClientApp and finishes.
        Login next = startLogin();
        assertEquals(ClientApp.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());

        // Tapping the toggle on a later start turns the stored preference off.
        next = startLogin();
        next.findViewById(R.id.auto_login).performClick();
        run(600);
        assertFalse(app.getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE).getBoolean("autologin", true));
    }

    /** J7 */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clientRegistersWithPhotoFromGallery() throws Exception {
        grantPermissions();
        Login login = startLogin();
        login.findViewById(R.id.client_register).performClick();
        run(100);
        ViewFlipper flipper = login.findViewById(R.id.init_vf);
        // Child 2 of the login flipper is the client registration form.
        assertEquals(2, flipper.getDisplayedChild());

        ((EditText) login.findViewById(R.id.creg_name)).setText("Maria Clara");
        ((EditText) login.findViewById(R.id.creg_email)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.creg_pass)).setText("maria+1");
        ((DatePicker) login.findViewById(R.id.creg_birth)).updateDate(1990, 4, 20);
        // All fields are filled but there is no photo yet, so registration must be refused.
        login.findViewById(R.id.bt_creg).performClick();
        assertEquals("Preencha todos os campos e adicione uma foto!", ShadowToast.getTextOfLatestToast());

        // a picture that is gone, then a file that is no picture: still no photo
        pick(login, R.id.creg_photo, new File("gone.png"));
        pick(login, R.id.creg_photo, notAPicture());
        // Clears the last toast so the assertion below proves a new one was shown.
        ShadowToast.reset();
        login.findViewById(R.id.bt_creg).performClick();
        assertEquals("Preencha todos os campos e adicione uma foto!", ShadowToast.getTextOfLatestToast());

        pickPhoto(login, R.id.creg_photo);
        chooseInSpinner(login, R.id.creg_state, "RJ");
        chooseInSpinner(login, R.id.creg_city, "Niterói");
        login.findViewById(R.id.bt_creg).performClick();
        // The loading text is set at once, before the request's reply is processed.
        assertEquals("criando sua nova conta...", text(login, R.id.tv_loginload));
        run(100);
        assertEquals("E-mail de confirmação enviado!", ShadowToast.getTextOfLatestToast());
        // After success the flipper returns to child 1.
        assertEquals(1, flipper.getDisplayedChild());

        // Submitting the same data again hits an address already registered.
        login.findViewById(R.id.bt_creg).performClick();
        run(100);
        assertEquals("E-mail em uso..", ShadowToast.getTextOfLatestToast());

        // The new account is unconfirmed, so logging in opens its confirmation link.
        typeLogin(login, "maria@example.com", "maria+1");
        assertTrue(shadowOf(login).getNextStartedActivity().getDataString().contains("confirm.php?code="));
    }

    /** J8 */
    @Test
    public void stateFillsTheCitySpinner() {
        grantPermissions();
        Login login = startLogin();
        chooseInSpinner(login, R.id.creg_state, "BA");
        Spinner city = login.findViewById(R.id.creg_city);
        // Four entries for BA: a blank first item, then the state's cities.
        assertEquals(4, city.getCount());
        assertEquals("", city.getItemAtPosition(0));
        assertEquals("Salvador", city.getItemAtPosition(1));

        // With no state chosen only the blank entry is left.
        chooseInSpinner(login, R.id.creg_state, "");
        assertEquals(1, city.getCount());
    }

    /** J9 */
    @Test
    public void advertiserRegistrationOpensTheSite() {
        grantPermissions();
        Login login = startLogin();
        login.findViewById(R.id.adv_register).performClick();
        Intent site = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.portal.example/cadastro", site.getDataString());
    }

    /** J10 */
    @Test
    public void refusingPermissionsClosesTheApp() {
        // Permissions are not granted here, so Login asks for them with request code 1.
        Login login = startLogin();
        assertEquals(1, shadowOf(login).getLastRequestedPermission().requestCode);
        login.onRequestPermissionsResult(1, shadowOf(login).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permissões negadas, aplicativo finalizado.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void chooseInSpinner(Activity activity, int id, String item) {
        // Selects the last item whose text matches; with no match the selection is left unchanged.
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
            }
        }
        // 100 ms lets the spinner's selection listener run, e.g. to fill a dependent city spinner.
        run(100);
    }

    /** Taps the view, which opens the gallery, and answers with a picture file: a colour gradient. */
    static void pickPhoto(Activity activity, int id) throws Exception {
        // A 40×30 gradient keeps every channel in range: red reaches 39×6 = 234 and green 29×8 =
        // 232.
        Bitmap gradient = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                gradient.setPixel(x, y, Color.rgb(x * 6, y * 8, 128));
            }
        }
        // A temporary PNG so the app reads it back through a file URI.
        File picture = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            gradient.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(activity, id, picture);
    }

    /** Taps the view, which opens the gallery, and answers with the file. */
    static void pick(Activity activity, int id, File file) {
        activity.findViewById(id).performClick();
        // getNextStartedActivityForResult consumes the gallery intent that the click started.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers RESULT_OK with the file's URI as the gallery's answer to the activity.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static File notAPicture() throws Exception {
        // A real, readable file whose content is no image, for checking that such picks are
        // ignored.
        File text = File.createTempFile("notes", ".txt");
        Files.write(text.toPath(), "not a picture".getBytes());
        return text;
    }
}
