/*
 * Runs the advertiser's main screen: a ViewFlipper with four pages (profile, profile editor, page
 * 2, chat) chosen from a slide-down toolbar tab and a chat button. On creation it saves the user
 * id, schedules a repeating broadcast to the Geolocation receiver, and pushes the first profile
 * photo into the Firebase "geolocation" node when the user already has an entry there. Profile
 * data comes from the public static fields. The editor turns SeekBar positions back into
 * measurements and posts them, together with the new name, description, hair and eyes, through
 * Connection. It also uploads photos picked from the gallery, toggles the user's presence in the
 * geolocation node, and reports online or offline status from onResume and onStop.
 */
package br.com.fenvofen.fenvofen;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose click, scroll and result handlers all share the fields below, so the menu flag
 * and the photo slot id must stay in step with what the views show.
 */
public class AdvertiserApp extends AppCompatActivity {

    /**
     * Holds the "userid" entry written in onCreate.
     */
    private SharedPreferences loginPrefs;
    /**
     * Holds the "isOffline" flag behind the geolocation toggle; a missing flag counts as online.
     */
    private SharedPreferences geoPrefs;

    private FrameLayout bt_advmenu, bt_advchat;

    private LinearLayout advToolbarTab;
    private ImageView adv_top_line, adv_middle_line, adv_bottom_line;

    /**
     * True while the toolbar tab is hidden; every menu toggle flips it and picks the matching
     * slide and icon animation from it.
     */
    private boolean menuIsClosed;

    private TransformerClass transformer;

    /**
     * One press-feedback fade, from half to full opacity, shared by several buttons; its 500 ms
     * duration is set in onCreate.
     */
    private AlphaAnimation pressButtonAnimation = new AlphaAnimation(0.5f, 1);

    /**
     * Slide animations that move the toolbar tab between 1 dp and 70 dp; both are built once in
     * onCreate and reused on every toggle.
     */
    private OkeyAnimation.VerticalSlideAnimation showTab, hideTab;

    private LinearLayout bt_advperfil, bt_adveperfil, bt_advsign;

    private ImageView advperfil_ic, adveperfil_ic, advsign_ic;

    /**
     * Five full-width photo views in the horizontal carousel, and five iv_cpic views of which only
     * the one for the current carousel page stays enabled.
     */
    private ImageView[] iv_photos, iv_cpic;
    private OkeyHorizontalScroll hScrollView;
    /**
     * Gallery slot being replaced, from 1 to 5; it is also the request code, so onActivityResult
     * only accepts the reply for the slot picked last.
     */
    private int photoId;

    /**
     * Static so code outside this instance can switch pages. Children: 0 profile, 1 editor, 2 the
     * page opened by bt_advsign, 3 chat.
     */
    public static ViewFlipper advappVF;

    /**
     * Profile data for the signed-in advertiser. This activity only reads these fields, apart from
     * the new_* values below; photos may hold nulls for empty slots.
     */
    public static Bitmap[] photos;
    public static int app_id;
    public static String name;
    public static int age;
    public static String description;
    public static double height;
    public static double weight;
    public static String hair;
    public static String eyes;
    public static int feets;
    public static double bust;
    public static double waist;
    public static double hip;
    public static int likes;
    /**
     * When true, the measurement rows (weight, height, hair, eyes, bust, waist, hip, feets) are
     * left unfilled on the profile page.
     */
    public static boolean isPreRegister;

    /**
     * Values collected by the editor's save button just before they are posted; they are not
     * copied back into the fields above here.
     */
    public static String new_advname;
    public static String new_advdescription;
    public static String new_hair;
    public static String new_eyes;
    public static int new_weight;
    public static double new_height;
    public static int new_bust;
    public static int new_waist;
    public static int new_hip;
    public static int new_feets;

    private TextView adveperfil_label, advperfil_label, advsign_label;

    /**
     * Shared reference to the top-level "geolocation" node; each user's entry is the child keyed
     * by Connection.userID.
     */
    private static DatabaseReference geo = FirebaseDatabase.getInstance().getReference().getRoot().child("geolocation");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertiser_app);

        // Two separate preference files: one for login data, one for the geolocation toggle.
        loginPrefs = getSharedPreferences("LOGIN_PREFS", MODE_PRIVATE);
        geoPrefs = getSharedPreferences("GEO_PREFS", MODE_PRIVATE);

        // Saves the current user id so code that runs without this activity, such as the alarm
        // receiver, can read it from LOGIN_PREFS.
        SharedPreferences.Editor loginPrefsEditor = loginPrefs.edit();
        loginPrefsEditor.putString("userid", Connection.userID);
        loginPrefsEditor.apply();

        // The PendingIntent has request code 0 and the same target each time. Cancelling it first
        // drops any alarm left from an earlier launch, so only one schedule stays active.
        Intent alarmIntent = new Intent(AdvertiserApp.this, Geolocation.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AdvertiserApp.this, 0, alarmIntent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);
        // Fires right away and then every 120000 ms (2 minutes), waking the device if needed.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 120000, pendingIntent);

        // Reads the whole geolocation node once. It uploads photo 1 only when this user already
        // has an entry, so the upload never creates an entry for someone who turned location off.
        geo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(Connection.userID) && photos[0] != null) {
                    Log.d("oc_log", "enviando foto para o firebase..");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // JPEG at quality 100, then Base64 with the default flags, stored as a string
                    // under "userphoto".
                    photos[0].compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                    geo.child(Connection.userID).child("userphoto").setValue(encodedImage);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });

        // Applies the app fonts to every text view under the root layout.
        FontsController.findAllTexts(findViewById(R.id.main_advapp));

        // Records this activity in LoadingController's static fields so it can act on the current
        // screen.
        LoadingController.activity = AdvertiserApp.this;
        LoadingController.activityName = "Advertiser";

        pressButtonAnimation.setDuration(500);
        transformer = new TransformerClass(AdvertiserApp.this);

        advappVF = findViewById(R.id.advappVF);

        // Each page switch cross-fades over 300 ms.
        AlphaAnimation vfFadeIn = new AlphaAnimation(0.0f, 1.0f);
        AlphaAnimation vfFadeOut = new AlphaAnimation(1.0f, 0.0f);
        vfFadeIn.setDuration(300);
        vfFadeOut.setDuration(300);
        advappVF.setInAnimation(vfFadeIn);
        advappVF.setOutAnimation(vfFadeOut);

        bt_advmenu = findViewById(R.id.bt_advmenu);
        bt_advchat = findViewById(R.id.bt_advchat);

        advToolbarTab = findViewById(R.id.advToolbarTab);
        adv_top_line = findViewById(R.id.adv_top_line);
        adv_middle_line = findViewById(R.id.adv_middle_line);
        adv_bottom_line = findViewById(R.id.adv_bottom_line);

        menuIsClosed = true;

        // Both slides run 600 ms and speed up as they go; dpToPx keeps the 1 dp and 70 dp heights
        // the same across screen densities.
        showTab = new OkeyAnimation.VerticalSlideAnimation(advToolbarTab, transformer.dpToPx(1), transformer.dpToPx(70), 600, new AccelerateInterpolator());
        hideTab = new OkeyAnimation.VerticalSlideAnimation(advToolbarTab, transformer.dpToPx(70), transformer.dpToPx(1), 600, new AccelerateInterpolator());

        bt_advmenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_advmenu.startAnimation(pressButtonAnimation);

                // Open: the icon turns into an X and the tab slides down. Close: the reverse. The
                // flag is flipped only after the animations start.
                if (menuIsClosed) {
                    menuAnimation(true);
                    advToolbarTab.startAnimation(showTab);
                    menuIsClosed = false;
                } else {
                    menuAnimation(false);
                    advToolbarTab.startAnimation(hideTab);
                    menuIsClosed = true;
                }
            }
        });

        //Tab Menu
        bt_advperfil = findViewById(R.id.bt_advperfil);
        bt_adveperfil = findViewById(R.id.bt_adveperfil);
        bt_advsign = findViewById(R.id.bt_advsign);

        advperfil_ic = findViewById(R.id.advperfil_ic);
        adveperfil_ic = findViewById(R.id.adveperfil_ic);
        advsign_ic = findViewById(R.id.advsign_ic);

        advperfil_label = findViewById(R.id.advperfil_label);
        adveperfil_label = findViewById(R.id.adveperfil_label);
        advsign_label = findViewById(R.id.advsign_label);

        bt_advperfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Does nothing if the profile page is already shown. Otherwise it highlights this
                // tab, greys the others, closes the menu and refreshes the profile text before
                // switching.
                if (advappVF.getDisplayedChild() != 0) {
                    tabAnimation(advperfil_ic, adveperfil_ic, advsign_ic);

                    // Active tabs use the pink tint (232, 28, 72); inactive ones use light grey
                    // (204, 204, 204). tabAnimation uses the same colours for the icons.
                    advperfil_label.setTextColor(Color.argb(255, 232, 28, 72));

                    adveperfil_label.setTextColor(Color.argb(255, 204, 204, 204));
                    advsign_label.setTextColor(Color.argb(255, 204, 204, 204));

                    // Runs the menu button's handler, which flips menuIsClosed and slides the tab
                    // back up when it was open.
                    bt_advmenu.callOnClick();

                    CreateAdvProfile();
                    // The chat button hides itself on the chat page, so every other tab restores
                    // it.
                    bt_advchat.setVisibility(View.VISIBLE);

                    advappVF.setDisplayedChild(0);
                }

            }
        });

        bt_adveperfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the editor each time it is opened: views, spinners and SeekBars are
                // reloaded from the static fields, and all listeners are attached again.
                if (advappVF.getDisplayedChild() != 1) {
                    tabAnimation(adveperfil_ic, advperfil_ic, advsign_ic);

                    adveperfil_label.setTextColor(Color.argb(255, 232, 28, 72));

                    advperfil_label.setTextColor(Color.argb(255, 204, 204, 204));
                    advsign_label.setTextColor(Color.argb(255, 204, 204, 204));

                    bt_advmenu.callOnClick();

                    CreateAdvEditProfile();
                    bt_advchat.setVisibility(View.VISIBLE);

                    advappVF.setDisplayedChild(1);
                }

            }
        });

        bt_advsign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switches to page 2 without refreshing any data first.
                if (advappVF.getDisplayedChild() != 2) {
                    tabAnimation(advsign_ic, adveperfil_ic, advperfil_ic);

                    advsign_label.setTextColor(Color.argb(255, 232, 28, 72));

                    adveperfil_label.setTextColor(Color.argb(255, 204, 204, 204));
                    advperfil_label.setTextColor(Color.argb(255, 204, 204, 204));

                    bt_advmenu.callOnClick();

                    bt_advchat.setVisibility(View.VISIBLE);

                    advappVF.setDisplayedChild(2);
                }

            }
        });

        // Built with this activity and the "advapp" tag; no reference is kept here.
        new Chat(AdvertiserApp.this, "advapp");

        bt_advchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_advchat.startAnimation(pressButtonAnimation);

                // Chat has no tab, so no tab is highlighted (null) and all three are greyed. The
                // menu is closed only if it is open, because callOnClick would otherwise open it.
                if (advappVF.getDisplayedChild() != 3) {
                    if (!menuIsClosed) {
                        bt_advmenu.callOnClick();
                    }

                    bt_advchat.startAnimation(pressButtonAnimation);

                    tabAnimation(null, advperfil_ic, adveperfil_ic, advsign_ic);

                    advperfil_label.setTextColor(Color.argb(255, 204, 204, 204));
                    adveperfil_label.setTextColor(Color.argb(255, 204, 204, 204));
                    advsign_label.setTextColor(Color.argb(255, 204, 204, 204));

                    advappVF.setDisplayedChild(3);

                    // Hidden while chat is shown; any tab button brings it back.
                    bt_advchat.setVisibility(View.GONE);
                }

            }
        });

        //Creating Profile
        iv_photos = new ImageView[5];
        // Index i of iv_photos pairs with index i of iv_cpic. Only the first iv_cpic starts
        // enabled, matching the carousel's start at page 0.
        iv_cpic = new ImageView[5];

        iv_photos[0] = findViewById(R.id.photo1);
        iv_photos[1] = findViewById(R.id.photo2);
        iv_photos[2] = findViewById(R.id.photo3);
        iv_photos[3] = findViewById(R.id.photo4);
        iv_photos [4] = findViewById(R.id.photo5);

        iv_cpic[0] = findViewById(R.id.c_pic1);
        iv_cpic[1] = findViewById(R.id.c_pic2);
        iv_cpic[2] = findViewById(R.id.c_pic3);
        iv_cpic[3] = findViewById(R.id.c_pic4);
        iv_cpic[4] = findViewById(R.id.c_pic5);

        iv_cpic[1].setEnabled(false);
        iv_cpic[2].setEnabled(false);
        iv_cpic[3].setEnabled(false);
        iv_cpic[4].setEnabled(false);

        // Screen width in pixels. Every carousel photo is made this wide, so page i begins at
        // scrollX = i × width.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        for (int i = 0; i < iv_photos.length; i++) {

            iv_photos[i].getLayoutParams().width = width;

            // Empty slots keep whatever image the layout gives them.
            if (photos != null && photos[i] != null) {
                iv_photos[i].setImageBitmap(photos[i]);
            }

        }

        hScrollView = findViewById(R.id.hScrollView);

        // On finger lift it starts the scroll view's own stop-detection task. Returning false lets
        // the scroll view still handle the touch itself.
        hScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        hScrollView.startScrollerTask();
                        break;
                }
                return false;
            }
        });

        // Snaps to the nearest photo once scrolling stops. Each boundary sits half a page past a
        // page start. With width 1080, scrollX 1700 fails 3780 and 2700 but passes 1620, so page 2
        // is picked, iv_cpic[2] alone is enabled, and the view scrolls to 2160.
        hScrollView.setOnScrollStoppedListener(new OkeyHorizontalScroll.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {

                int px = 0;
                int imgCenter = width / 2;

                // Checked from the last page down, so the first boundary exceeded gives the page.
                // Anything at or below width / 2 falls through to page 0.
                if (hScrollView.getScrollX() > (width * 3) + imgCenter) {
                    for (ImageView iv : iv_cpic) {
                        iv.setEnabled(false);
                    }
                    iv_cpic[4].setEnabled(true);

                    px = width * 4;
                } else if (hScrollView.getScrollX() > (width * 2) + imgCenter) {
                    for (ImageView iv : iv_cpic) {
                        iv.setEnabled(false);
                    }
                    iv_cpic[3].setEnabled(true);

                    px = width * 3;
                } else if (hScrollView.getScrollX() > width + imgCenter) {
                    for (ImageView iv : iv_cpic) {
                        iv.setEnabled(false);
                    }
                    iv_cpic[2].setEnabled(true);

                    px = width * 2;
                } else if (hScrollView.getScrollX() > imgCenter) {
                    for (ImageView iv : iv_cpic) {
                        iv.setEnabled(false);
                    }
                    iv_cpic[1].setEnabled(true);

                    px = width;
                } else {
                    for (ImageView iv : iv_cpic) {
                        iv.setEnabled(false);
                    }
                    iv_cpic[0].setEnabled(true);

                    px = 0;
                }

                // Scrolls smoothly to the start of the chosen page.
                hScrollView.smoothScrollTo(px, 0);
            }
        });

        // Same fill as CreateAdvProfile, done once at start so the profile page has content before
        // any tab is pressed.
        TextView adv_na = findViewById(R.id.adv_na);
        TextView adv_description = findViewById(R.id.adv_description);
        TextView adv_likes = findViewById(R.id.adv_likes);

        adv_na.setText(name + ", " + age);
        adv_description.setText(description);
        adv_likes.setText(likes + "");

        if (!isPreRegister) {

            TextView tv_weight = findViewById(R.id.tv_weight);
            TextView tv_height = findViewById(R.id.tv_height);
            TextView tv_hair = findViewById(R.id.tv_hair);
            TextView tv_eyes = findViewById(R.id.tv_eyes);
            TextView tv_bust = findViewById(R.id.tv_bust);
            TextView tv_waist = findViewById(R.id.tv_waist);
            TextView tv_hip = findViewById(R.id.tv_hip);
            TextView tv_feets = findViewById(R.id.tv_feets);

            // Doubles are joined in Java's default format, so a weight of 60 shows as "60.0".
            tv_weight.setText("Peso " + weight + "kg");
            tv_height.setText("Altura " + height + "m");
            tv_hair.setText("Cabelo " + hair);
            tv_eyes.setText("Olhos " + eyes);
            tv_bust.setText("Busto " + bust + "cm");
            tv_waist.setText("Cintura " + waist + "cm");
            tv_hip.setText("Quadril " + hip + "cm");
            tv_feets.setText("Pés " + feets);

        }

    }

    /**
     * Morphs the three-line menu icon into an X (toX true) or back over 250 ms: the middle line
     * fades while the outer lines turn +45° and −45°. Below Lollipop the icon stays still, but the
     * tab slide still runs.
     */
    private void menuAnimation(boolean toX) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(toX) {
                OkeyAnimation.AlphaAnimation adv_middle_line_fadeOut = new OkeyAnimation.AlphaAnimation(adv_middle_line, 1, 0, 250);
                OkeyAnimation.RotateAnimation adv_top_line_rot45 = new OkeyAnimation.RotateAnimation(adv_top_line, 0, 45, 250);
                OkeyAnimation.RotateAnimation adv_bottom_line_rotm45 = new OkeyAnimation.RotateAnimation(adv_bottom_line, 0, -45, 250);

                adv_middle_line.startAnimation(adv_middle_line_fadeOut);
                adv_top_line.startAnimation(adv_top_line_rot45);
                adv_bottom_line.startAnimation(adv_bottom_line_rotm45);
            } else {
                OkeyAnimation.AlphaAnimation adv_middle_line_fadeIn = new OkeyAnimation.AlphaAnimation(adv_middle_line, 0, 1, 250);
                OkeyAnimation.RotateAnimation adv_top_line_rot45 = new OkeyAnimation.RotateAnimation(adv_top_line, 45, 0, 250);
                OkeyAnimation.RotateAnimation adv_bottom_line_rotm45 = new OkeyAnimation.RotateAnimation(adv_bottom_line, -45, 0, 250);

                adv_middle_line.startAnimation(adv_middle_line_fadeIn);
                adv_top_line.startAnimation(adv_top_line_rot45);
                adv_bottom_line.startAnimation(adv_bottom_line_rotm45);
            }
        }

    }

    /**
     * Shrinks each viewToDown icon from full size to 80 % and greys it. It then grows viewToUp
     * from 80 % to full and tints it pink; a null viewToUp just greys every icon given.
     */
    private void tabAnimation(ImageView viewToUp, ImageView... viewToDown) {

        for (ImageView iv : viewToDown) {
            iv.startAnimation(new OkeyAnimation.ScaleAnimation(iv, 1, 0.8f, 1, 0.8f, 500, new AccelerateInterpolator()));
            iv.setColorFilter(Color.argb(255, 204, 204, 204));
        }

        if (viewToUp != null) {
            viewToUp.startAnimation(new OkeyAnimation.ScaleAnimation(viewToUp, 0.8f, 1, 0.8f, 1, 500, new AccelerateInterpolator()));
            viewToUp.setColorFilter(Color.argb(255, 232, 28, 72));
        }

    }

    /**
     * Rewrites the profile page text from the static fields; the measurement rows are skipped for
     * pre-registered users.
     */
    private void CreateAdvProfile() {

        TextView adv_na = findViewById(R.id.adv_na);
        TextView adv_description = findViewById(R.id.adv_description);
        TextView adv_likes = findViewById(R.id.adv_likes);

        adv_na.setText(name + ", " + age);
        adv_description.setText(description);
        adv_likes.setText("" + likes);

        if (!isPreRegister) {

            TextView tv_weight = findViewById(R.id.tv_weight);
            TextView tv_height = findViewById(R.id.tv_height);
            TextView tv_hair = findViewById(R.id.tv_hair);
            TextView tv_eyes = findViewById(R.id.tv_eyes);
            TextView tv_bust = findViewById(R.id.tv_bust);
            TextView tv_waist = findViewById(R.id.tv_waist);
            TextView tv_hip = findViewById(R.id.tv_hip);
            TextView tv_feets = findViewById(R.id.tv_feets);

            tv_weight.setText("Peso " + weight + "kg");
            tv_height.setText("Altura " + height + "m");
            tv_hair.setText("Cabelo " + hair);
            tv_eyes.setText("Olhos " + eyes);
            tv_bust.setText("Busto " + bust + "cm");
            tv_waist.setText("Cintura " + waist + "cm");
            tv_hip.setText("Quadril " + hip + "cm");
            tv_feets.setText("Pés " + feets);

        }

    }

    /**
     * Fills the editor from the static fields each time it is called. Each SeekBar stores its
     * value minus a fixed floor, and the listeners and save button add that floor back; a slot
     * click starts the gallery picker for that slot.
     */
    private void CreateAdvEditProfile() {

        ImageView[] iv_editphoto = new ImageView[5];

        iv_editphoto[0] = findViewById(R.id.iv_editphoto1);
        iv_editphoto[1] = findViewById(R.id.iv_editphoto2);
        iv_editphoto[2] = findViewById(R.id.iv_editphoto3);
        iv_editphoto[3] = findViewById(R.id.iv_editphoto4);
        iv_editphoto[4] = findViewById(R.id.iv_editphoto5);

        final EditText et_adveditname = findViewById(R.id.et_adveditname);
        final EditText et_advdescription = findViewById(R.id.et_advdescription);
        final TextView tv_editweight = findViewById(R.id.tv_editweight);
        final TextView tv_editheight = findViewById(R.id.tv_editheight);
        final TextView tv_editbust = findViewById(R.id.tv_editbust);
        final TextView tv_editwaist = findViewById(R.id.tv_editwaist);
        final TextView tv_edithip = findViewById(R.id.tv_edithip);
        final TextView tv_editfeets = findViewById(R.id.tv_editfeets);

        SeekBar sb_editweight = findViewById(R.id.sb_editweight);
        SeekBar sb_editheight = findViewById(R.id.sb_editheight);
        SeekBar sb_editbust = findViewById(R.id.sb_editbust);
        SeekBar sb_editwaist = findViewById(R.id.sb_editwaist);
        SeekBar sb_edithip = findViewById(R.id.sb_edithip);
        SeekBar sb_editfeets = findViewById(R.id.sb_editfeets);

        final Spinner s_hair = findViewById(R.id.s_hair);
        final Spinner s_eyes = findViewById(R.id.s_eyes);

        // Walks photos by its own length, so it must not hold more than the five edit views.
        for (int i = 0; i < photos.length; i++) {
            if (photos[i] != null) {
                iv_editphoto[i].setImageBitmap(photos[i]);
            }
        }

        for (int i = 0; i < iv_editphoto.length; i++) {
            final int finalI = i;
            iv_editphoto[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Slots are numbered from 1, and that number becomes the request code for the
                    // gallery result.
                    photoId = finalI + 1;
                    OpenGallery();
                    Log.d("oc_log", photoId + "");
                }
            });
        }

        // Both spinners use the string arrays R.array.hair and R.array.eyes, with app-styled item
        // and dropdown layouts.
        ArrayAdapter<CharSequence> hairAdapter = ArrayAdapter.createFromResource(this, R.array.hair, R.layout.spinner_item);
        hairAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_hair.setAdapter(hairAdapter);

        ArrayAdapter<CharSequence> eyesAdapter = ArrayAdapter.createFromResource(this, R.array.eyes, R.layout.spinner_item);
        eyesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        s_eyes.setAdapter(eyesAdapter);

        et_adveditname.setHint(name);
        et_advdescription.setHint(description);

        // Selects the entry whose text equals the saved value exactly. If none matches, the
        // spinner stays on its first entry, and saving will send that entry.
        for (int i = 0; i < s_hair.getCount(); i++) {
            if (s_hair.getItemAtPosition(i).toString().equals(hair)) {
                s_hair.setSelection(i);
                break;
            }
        }

        for (int i = 0; i < s_eyes.getCount(); i++) {
            if (s_eyes.getItemAtPosition(i).toString().equals(eyes)) {
                s_eyes.setSelection(i);
                break;
            }
        }

        // Bust, waist and hip are cut to whole centimetres here to match the whole steps of their
        // SeekBars.
        tv_editweight.setText("Peso " + weight + "kg");
        tv_editheight.setText("Altura " + height + "m");
        tv_editbust.setText("Busto " + (int)bust + "cm");
        tv_editwaist.setText("Cintura " + (int)waist + "cm");
        tv_edithip.setText("Quadril " + (int)hip + "cm");
        tv_editfeets.setText("Pés " + feets);

        // Floors: weight 40 kg, bust 60, waist 50, hip 65, feets 30. For example, weight 58 sets
        // progress 18, and the listener shows 18 + 40 = 58 kg again.
        sb_editweight.setProgress((int)(weight - 40));
        // Height is stored in centimetres above 1 m: 1.72 m becomes about 172 − 100 = 72, and the
        // listener turns 72 back into (72 + 100) / 100 = 1.72 m.
        sb_editheight.setProgress((int)(height * 100 - 100));
        sb_editbust.setProgress((int)(bust - 60));
        sb_editwaist.setProgress((int)(waist - 50));
        sb_edithip.setProgress((int)(hip - 65));
        sb_editfeets.setProgress(feets - 30);

        sb_editweight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on user drags and on the setProgress calls above. Each label always shows
                // the floor-adjusted value.
                tv_editweight.setText("Peso " + (progress + 40) + "kg");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_editheight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_editheight.setText("Altura " + ((progress + 100f) / 100) + "m");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_editbust.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_editbust.setText("Busto " + (progress + 60) + "cm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_editwaist.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_editwaist.setText("Cintura " + (progress + 50) + "cm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_edithip.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_edithip.setText("Quadril " + (progress + 65) + "cm");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_editfeets.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_editfeets.setText("Pés " + (progress + 30));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Captured by the click handler below.
        Button bt_advepsave = findViewById(R.id.bt_advepsave);

        bt_advepsave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bt_advepsave.startAnimation(pressButtonAnimation);

                // The hints hold the current name and description, so an empty or short input
                // keeps the old value.
                new_advname = et_adveditname.getHint().toString();
                new_advdescription = et_advdescription.getHint().toString();

                // Typed text replaces the old value only if the name has at least 4 characters or
                // the description at least 11.
                if (et_adveditname.getText().length() > 3) { new_advname = et_adveditname.getText().toString(); }
                if (et_advdescription.getText().length() > 10) { new_advdescription = et_advdescription.getText().toString(); }

                new_hair = s_hair.getSelectedItem().toString();
                new_eyes = s_eyes.getSelectedItem().toString();

                // Same offsets as the listeners, so what is sent matches what the labels show;
                // height leaves as metres, e.g. progress 65 gives 1.65.
                new_weight = sb_editweight.getProgress() + 40;
                new_height = (sb_editheight.getProgress() + 100.0) / 100.0;
                new_bust = sb_editbust.getProgress() + 60;
                new_waist = sb_editwaist.getProgress() + 50;
                new_hip = sb_edithip.getProgress() + 65;
                new_feets = sb_editfeets.getProgress() + 30;

                // Posts the edited profile with the user id and app_id. Free-text fields and
                // spinner texts are URL-encoded; the numbers are added as they are.
                new Connection(AdvertiserApp.this, AdvertiserApp.this, "http://api.example/mob/adv_ep.php",
                                    "id=" + Connection.userID + "&app_id=" + app_id + "&name=" + encodeParam(new_advname) + "&description=" + encodeParam(new_advdescription) +
                                    "&hair=" + encodeParam(new_hair) + "&eyes=" + encodeParam(new_eyes) + "&weight=" + new_weight + "&height=" + new_height + "&bust=" + new_bust +
                                    "&waist=" + new_waist + "&hip=" + new_hip + "&feets=" + new_feets);

            }
        });

        // Set before its listener is attached, so loading the saved state does not write to
        // Firebase or preferences.
        ToggleButton adv_geolocation = findViewById(R.id.adv_geolocation);

        if (geoPrefs.getBoolean("isOffline", false)) {
            adv_geolocation.setChecked(false);
        } else {
            adv_geolocation.setChecked(true);
        }

        // On: clears isOffline and publishes the last network-provider location under the user's
        // entry, then re-sends photo 1. Off: deletes the user's whole entry and marks the user
        // offline.
        adv_geolocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor geoPrefsEditor = geoPrefs.edit();
                    geoPrefsEditor.putBoolean("isOffline", false);
                    geoPrefsEditor.apply();

                    LocationManager lManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    // Returns a cached fix without starting any location updates. It can be null,
                    // and then nothing is written to Firebase even though the preference already
                    // says online.
                    Location location = lManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                    // updateChildren changes only latitude and longitude and creates the entry if
                    // it is missing, so the photo check below can find it.
                    if (location != null) {
                        Map<String, Object> new_location = new HashMap<>();
                        new_location.put("latitude", location.getLatitude());
                        new_location.put("longitude", location.getLongitude());
                        geo.child(Connection.userID).updateChildren(new_location);

                        Log.d("oc_log", "new location " + location.getLatitude() + " | " + location.getLongitude());

                        // Same one-time photo upload as in onCreate, now that the user's entry
                        // exists again.
                        geo.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild(Connection.userID) && photos[0] != null) {
                                    Log.d("oc_log", "enviando foto para o firebase..");
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    photos[0].compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                    String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
                                    geo.child(Connection.userID).child("userphoto").setValue(encodedImage);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                } else {
                    geo.child(Connection.userID).removeValue();

                    SharedPreferences.Editor geoPrefsEditor = geoPrefs.edit();
                    geoPrefsEditor.putBoolean("isOffline", true);
                    geoPrefsEditor.apply();
                }
            }
        });

    }

    /**
     * Form-encodes a value as UTF-8. Every Java platform must support UTF-8, so the checked
     * exception is turned into an unchecked one.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens any app that can pick an image, using the current photoId as the request code.
     */
    private void OpenGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        startActivityForResult(photoPickerIntent, photoId);
    }

    /**
     * Handles the picked image. The rotation stored in MediaStore is read, the bitmap is scaled to
     * 500 px high, rotated, and then uploaded under a name that carries the slot number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the reply for the slot picked last is handled; a cancelled pick does nothing.
        if (requestCode == photoId) {
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                Bitmap image = null;
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                // managedQuery ties the cursor to the activity lifecycle. If the column or row is
                // missing, orientation stays −1, which leaves the rotation matrix empty.
                Cursor cur = managedQuery(selectedImage, orientationColumn, null, null, null);
                int orientation = -1;

                if (cur != null && cur.moveToFirst()) {
                    orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                }

                // The stream is closed when the block ends. A failed decode or a read error
                // returns before any upload.
                try (InputStream stream = getContentResolver().openInputStream(selectedImage)) {
                    image = BitmapFactory.decodeStream(stream);
                    if (image == null) {
                        return;
                    }

                    // Keeps the aspect ratio at a fixed 500 px height using integer maths. For
                    // example, 2000 × 1500 gives 2000 × 500 / 1500 = 666 px wide.
                    int newHeight = 500;
                    int originalWidth = image.getWidth();
                    int originalHeight = image.getHeight();
                    int newWidth = (originalWidth * newHeight) / originalHeight;
                    Matrix matrix = new Matrix();

                    // Only 90, 180 and 270 rotate; 0 and any other value leave the matrix as
                    // identity.
                    switch (orientation) {
                        case 90:
                            matrix.postRotate(90);
                            break;
                        case 180:
                            matrix.postRotate(180);
                            break;
                        case 270:
                            matrix.postRotate(270);
                            break;
                        case 0:
                            matrix.postRotate(0);
                            break;
                    }

                    // Scaling happens before rotating, so a 90° photo scaled to 666 × 500 ends up
                    // 500 × 666.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
                    image = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, false);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                // Slots 1 to 5 map to "foto_<userID>_<slot>_block"; any other request code is not
                // uploaded.
                switch (requestCode) {
                    case 1: {
                        UploadImage(image, "foto_" + Connection.userID + "_1_block");
                        break;
                    }
                    case 2: {
                        UploadImage(image, "foto_" + Connection.userID + "_2_block");
                        break;
                    }
                    case 3: {
                        UploadImage(image, "foto_" + Connection.userID + "_3_block");
                        break;
                    }
                    case 4: {
                        UploadImage(image, "foto_" + Connection.userID + "_4_block");
                        break;
                    }
                    case 5: {
                        UploadImage(image, "foto_" + Connection.userID + "_5_block");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG quality 100 and then Base64. The default flags add line breaks
     * and use '+', '/' and '=', so the result is URL-encoded before being posted.
     */
    private void UploadImage(Bitmap image, String imageName) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        // The image name is sent as it is; only the Base64 payload is encoded.
        new Connection(AdvertiserApp.this, AdvertiserApp.this, "http://api.example/mob/newphoto.php",
                "imageName=" + imageName + "&image=" + encodeParam(encodedImage));
    }

    /**
     * Replaces the default back action with a sign-out prompt. super is not called, so back never
     * simply closes this screen.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(AdvertiserApp.this);
        View mView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_tem_certeza, null);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        // The dialog's views are looked up after show(), because AlertDialog only installs its
        // content view at that point.
        dialog.show();

        final TextView popup_msg = dialog.findViewById(R.id.popup_msg);
        Button btn_yes = dialog.findViewById(R.id.btn_yes);
        Button btn_no = dialog.findViewById(R.id.btn_no);

        popup_msg.setText("Você deseja sair da sua conta?");

        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turns off auto-login in the LOGIN_PREFERENCES file, then opens Login and
                // finishes this activity so back does not return here.
                SharedPreferences loginPreferences = getSharedPreferences("LOGIN_PREFERENCES", Context.MODE_PRIVATE);
                SharedPreferences.Editor loginEditor = loginPreferences.edit();
                loginEditor.putBoolean("autologin", false);
                loginEditor.apply();

                Intent intent = new Intent(AdvertiserApp.this, Login.class);
                startActivity(intent);

                finish();

            }
        });

        // Declining only closes the dialog.
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("oc_log", "resume..");

        // Reports the advertiser as online (isonline=1) each time the screen comes to the
        // foreground.
        new Connection(this, AdvertiserApp.this, "http://api.example/mob/advstatus.php",
                "id=" + Connection.userID + "&isonline=1");
    }

    @Override
    protected void onStop() {
        Log.d("oc_log", "stop..");

        // Sends the offline status (isonline=0) before the superclass stop. It runs whenever the
        // screen is no longer visible, not only on sign-out.
        new Connection(this, AdvertiserApp.this, "http://api.example/mob/advstatus.php",
                "id=" + Connection.userID + "&isonline=0");

        super.onStop();
    }

}
