/*
 * Drives the launcher activity through its lifecycle under Robolectric, checks that its
 * ViewFlipper moves from the splash page to the login page, and then renders the whole window to a
 * PNG file; it relies on AppTest for app, grantPermissions and run.
 */
package br.com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

public class LoginTest extends AppTest {

    /** J1: the splash logo, then the login screen; its picture goes to target/login.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startsOnSplashThenShowsLogin() throws Exception {
        grantPermissions();
        // Only create runs here, so the first checks see the splash page before the rest of the
        // lifecycle.
        ActivityController<Login> start = Robolectric.buildActivity(Login.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        Login login = start.get();
        ViewFlipper flipper = login.findViewById(R.id.init_vf);
        assertEquals(0, flipper.getDisplayedChild());
        assertNotNull(login.findViewById(R.id.oc_logo).getAnimation());

        start.start().postCreate(null).resume().visible();
        run(1000);
        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(login.findViewById(R.id.login_btn).isShown());

        View screen = login.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the decor view must already have a
        // size; NATIVE graphics mode is what makes draw paint real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // FileOutputStream throws if the target folder is missing; the path is relative to the
        // working directory.
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
